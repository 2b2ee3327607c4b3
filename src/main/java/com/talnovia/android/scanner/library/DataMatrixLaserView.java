package com.talnovia.android.scanner.library;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

/**
 * This laser draws a line with brackets around the center.
 */
public class DataMatrixLaserView extends ViewfinderView {
    public DataMatrixLaserView(Context context, AttributeSet attrs) {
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
        paint.setStrokeWidth(2);
        // Moves through the eight ALPHA_LEVELS, one step per frame, which makes the laser pulse.
        alphaIndex = ++alphaIndex % ALPHA_LEVELS.length;

        int y = canvas.getHeight() / 2;
        int x = canvas.getWidth() / 2;
        // Example: a frame 720 wide gives len 60, ll 30 and cc 15.
        int len = frame.width() / 12;            // leg length, the vertical length for the half-bracket
        int ll = len / 2;                        // leg length from outside
        int cc = ll / 2;                        // center mark offset

        // Draw the horizontal laser lines
        canvas.drawLine(frame.left, y, x - len, y, paint);
        canvas.drawLine(x + len, y, frame.right, y, paint);

        // Draw the brackets
        canvas.drawLine(x - len, y - ll, x - len, y - len, paint);
        canvas.drawLine(x - len, y + ll, x - len, y + len, paint);
        canvas.drawLine(x - len, y - len, x - ll, y - len, paint);
        canvas.drawLine(x - len, y + len, x - ll, y + len, paint);
        canvas.drawLine(x + len, y - len, x + len, y - ll, paint);
        canvas.drawLine(x + len, y + ll, x + len, y + len, paint);
        canvas.drawLine(x + ll, y - len, x + len, y - len, paint);
        canvas.drawLine(x + ll, y + len, x + len, y + len, paint);

        // Draw center mark
        canvas.drawLine(x, y - cc, x, y + cc, paint);
        canvas.drawLine(x - cc, y, x + cc, y, paint);

        // Redraws every 200 ms to keep the animation running; with eight alpha steps, one pulse
        // takes 1.6 s.
        postInvalidateDelayed(200, 0, 0, width - 1, height - 1);
    }
}
