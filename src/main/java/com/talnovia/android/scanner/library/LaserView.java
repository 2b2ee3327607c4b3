/*
 * Draws a pulsing horizontal laser line across the shared frame as three bars, with a short
 * vertical tick at the center, stepping the alpha each pass and redrawing every 200 ms.
 */
package com.talnovia.android.scanner.library;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

/**
 * This class draws the laser line that scans.
 */
public class LaserView extends ViewfinderView {
    public LaserView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (frame == null) {
            return;
        }

        paint.setColor(laserColor);

        int alpha = ALPHA_LEVELS[alphaIndex];
        paint.setAlpha(alpha);
        alphaIndex = ++alphaIndex % ALPHA_LEVELS.length;

        int y = canvas.getHeight() / 2;
        int x = canvas.getWidth() / 2;
        // For a width of 1080 the bars run from frame.left to 504, 522 to 557 and 576 to
        // frame.right, and the tick spans 17 pixels above and below center.
        canvas.drawRect(frame.left, y - 1, width * 7 / 15, y + 1, paint);
        canvas.drawRect(width * 15 / 31, y - 1, width * 16 / 31, y + 1, paint);
        canvas.drawRect(width * 8 / 15, y - 1, frame.right, y + 1, paint);
        canvas.drawRect(x - 1, y - width / 62, x + 1, y + width / 62, paint);

        postInvalidateDelayed(200, 0, 0, width - 1, height - 1);
    }
}
