package com.github.anastr.speedviewlib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for speedviewlib's PointerSpeedometer (not served): a plain gauge, a grey arc with the
 * part up to the current speed in green and the speed written below it. speedTo moves at once.
 */
public class PointerSpeedometer extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arc = new RectF();
    private float maxSpeed = 100;
    private float speed;

    public PointerSpeedometer(Context context) {
        this(context, null);
    }

    public PointerSpeedometer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public float getMaxSpeed() {
        return maxSpeed;
    }

    public void setMaxSpeed(float maxSpeed) {
        this.maxSpeed = maxSpeed;
        invalidate();
    }

    /**
     * moveDuration is ignored in this stub, so the speed is clamped to 0..maxSpeed and drawn at
     * once, unlike speedviewlib, which animates the gauge to the new speed over that duration.
     */
    public void speedTo(float speed, long moveDuration) {
        this.speed = Math.max(0, Math.min(speed, maxSpeed));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = Math.max(8, getWidth() / 12f);
        arc.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(Color.GRAY);
        canvas.drawArc(arc, 135, 270, false, paint);
        paint.setColor(Color.GREEN);
        canvas.drawArc(arc, 135, 270 * speed / maxSpeed, false, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(stroke * 2);
        canvas.drawText(Math.round(speed) + " Mbps", getWidth() / 2f, getHeight() * 0.85f, paint);
    }
}
