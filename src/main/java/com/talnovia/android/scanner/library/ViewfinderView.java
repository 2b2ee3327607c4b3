/*
 * Base view for the laser overlays: it reads the display size once at construction and derives a
 * centered scan frame from it. It also holds a shared paint, the laser color and a pulsing alpha
 * table that subclasses step through with alphaIndex on each draw.
 */
package com.talnovia.android.scanner.library;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;

class ViewfinderView extends View {
    /**
     * Eight steps rising from transparent to opaque and back, so the index wraps with modulo to
     * repeat the pulse.
     */
    protected final static int[] ALPHA_LEVELS = {
            0x00,
            0x40,
            0x80,
            0xc0,
            0xff,
            0xc0,
            0x80,
            0x40
    };

    protected final WindowManager windowManager;
    protected final Context context;
    protected final Rect frame;
    protected final Paint paint;
    protected final int laserColor = 0xffff0015;
    protected final int maskColor = 0x60000000;
    protected int alphaIndex;
    protected int width;
    protected int height;

    public ViewfinderView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.context = context;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point point = new Point();
        readDisplaySize(point);
        width = point.x;
        height = point.y;
        // The frame spans the full width and is width/4 tall, centered vertically; for 1080 by
        // 1920, v is 960 - 135 = 825, giving a top of 825 and a bottom of 1095.
        int v = height / 2 - width / 8;
        frame = new Rect(0, v, width, height - v);
        paint = new Paint();
    }

    private void readDisplaySize(Point point) {
        windowManager.getDefaultDisplay().getSize(point);
    }
}
