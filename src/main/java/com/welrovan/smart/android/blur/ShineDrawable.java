/*
 * Wraps a base drawable and, while indeterminate, draws a second drawable as a band sweeping left
 * to right across it. Bounds, alpha and colour filter go to the base only. The band is placed anew
 * on each frame, and draw keeps invalidating itself to run the animation while indeterminate.
 */
package com.welrovan.smart.android.blur;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 * Draws an icon with a shine sweeping across it. While indeterminate, the sweep repeats every
 * SWEEP_MS.
 */
public class ShineDrawable extends Drawable {
    private static final long SWEEP_MS = 1500;
    private final Drawable base;
    private final Drawable shine;
    private boolean indeterminate;
    private long start;

    public ShineDrawable(Drawable base, Drawable shine) {
        this.base = base;
        this.shine = shine;
    }

    public void setIndeterminate(boolean indeterminate) {
        this.indeterminate = indeterminate;
        // Restarting the clock makes each new sweep begin at the left edge.
        start = SystemClock.uptimeMillis();
        invalidateSelf();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        if (base != null) base.setBounds(bounds);
    }

    @Override
    public int getIntrinsicWidth() {
        return base == null ? -1 : base.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return base == null ? -1 : base.getIntrinsicHeight();
    }

    @Override
    public void draw(Canvas canvas) {
        if (base != null) base.draw(canvas);
        if (!indeterminate || shine == null) return;
        Rect b = getBounds();
        // Gives the fraction of the current sweep, from 0 up to just below 1; e.g. 2250 ms after
        // start gives 750/1500 = 0.5.
        float progress = ((SystemClock.uptimeMillis() - start) % SWEEP_MS) / (float) SWEEP_MS;
        int width = b.width() / 3;
        // The band is a third of the width and travels from just left of the bounds to the right
        // edge. For a 90px-wide icon at left 0, width 30 and progress 0.5 give left = -30 + 60 =
        // 30.
        int left = b.left - width + (int) ((b.width() + width) * progress);
        canvas.save();
        // Clipping stops any part of the band outside the bounds from being drawn.
        canvas.clipRect(b);
        shine.setBounds(left, b.top, left + width, b.bottom);
        shine.draw(canvas);
        canvas.restore();
        // Requesting another frame keeps the sweep moving; once indeterminate is false, draw
        // returns earlier and the animation stops.
        invalidateSelf();
    }

    @Override
    public void setAlpha(int alpha) {
        if (base != null) base.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        if (base != null) base.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
