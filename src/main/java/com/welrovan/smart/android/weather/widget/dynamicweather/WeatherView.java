/*
 * Draws a vertical gradient for the current sky type, with a faint circle crossing left to right
 * every 20 seconds. onResume starts redrawing on every animation frame; onPause and onDestroy stop
 * it after the next frame. The shader is built lazily and cleared whenever the type or size
 * changes, so it is rebuilt with the right colours and height.
 */
package com.welrovan.smart.android.weather.widget.dynamicweather;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * The sky behind the weather screen: a gradient of the condition, with a light that drifts across
 * it while the screen is resumed.
 */
public class WeatherView extends View {
    private static final long DRIFT_MS = 20000;
    private final Paint sky = new Paint();
    private final Paint light = new Paint(Paint.ANTI_ALIAS_FLAG);
    private BaseDrawer.Type type = BaseDrawer.Type.UNKNOWN_D;
    private boolean running;

    public WeatherView(Context context, AttributeSet attrs) {
        super(context, attrs);
        light.setColor(0x22FFFFFF);
    }

    public void setDrawerType(BaseDrawer.Type type) {
        this.type = type;
        sky.setShader(null);
        invalidate();
    }

    public void onResume() {
        running = true;
        invalidate();
    }

    public void onPause() {
        running = false;
    }

    public void onDestroy() {
        running = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Math.max(1, ...) keeps the gradient from having zero length before layout gives the view
        // a height.
        if (sky.getShader() == null) sky.setShader(new LinearGradient(0, 0, 0, Math.max(1, getHeight()), type.top, type.bottom, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, getWidth(), getHeight(), sky);
        // progress runs from 0 to 1 over each DRIFT_MS of uptime: 5000 ms into a cycle gives 0.25,
        // so the circle sits a quarter of the way across.
        float progress = (SystemClock.uptimeMillis() % DRIFT_MS) / (float) DRIFT_MS;
        canvas.drawCircle(getWidth() * progress, getHeight() * 0.2f, getWidth() * 0.3f, light);
        if (running) postInvalidateOnAnimation();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        sky.setShader(null);
    }
}
