package com.melmelor.graphic.element;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;

import com.melmelor.toupview.HandlerState;

/**
 * Round handle above the first count mark: its left half is "+" (add marks), its right half "-"
 * (remove marks, only while enabled), its middle a grip. A tap on a half switches that state on,
 * or back to normal when it is already on.
 */
public class PointHandler {
    private static final float OFFSET = 90f;
    private static final float RADIUS = 48f;
    private static final float GRIP = 16f;
    private final ControlPoint anchor;
    private HandlerState state = HandlerState.STATE_NORMAL;
    private boolean enabled = true;

    public PointHandler(ControlPoint anchor) {
        this.anchor = anchor;
    }

    private PointF center() {
        PointF p = anchor.getPoint();
        return new PointF(p.x, p.y - OFFSET);
    }

    /** Removing needs more than one mark, so disabling also leaves the remove state. */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!enabled && state == HandlerState.STATE_SUB) state = HandlerState.STATE_NORMAL;
    }

    public HandlerState getState() {
        return state;
    }

    public void reset() {
        state = HandlerState.STATE_NORMAL;
    }

    /** Anywhere on the handle; a drag from there moves all marks. */
    public boolean isCenterHit(float x, float y) {
        PointF c = center();
        return Math.hypot(x - c.x, y - c.y) <= RADIUS;
    }

    public boolean isHandleHit(float x, float y) {
        PointF c = center();
        if (!isCenterHit(x, y) || Math.hypot(x - c.x, y - c.y) <= GRIP) return false;
        HandlerState hit = x < c.x ? HandlerState.STATE_ADD : HandlerState.STATE_SUB;
        if (hit == HandlerState.STATE_SUB && !enabled) return true;
        state = (state == hit) ? HandlerState.STATE_NORMAL : hit;
        return true;
    }

    public void draw(Canvas canvas) {
        PointF c = center();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0x80000000);
        canvas.drawCircle(c.x, c.y, RADIUS, paint);
        paint.setColor(0xFF2E6FD8);
        if (state == HandlerState.STATE_ADD)
            canvas.drawArc(c.x - RADIUS, c.y - RADIUS, c.x + RADIUS, c.y + RADIUS, 90, 180, true, paint);
        if (state == HandlerState.STATE_SUB)
            canvas.drawArc(c.x - RADIUS, c.y - RADIUS, c.x + RADIUS, c.y + RADIUS, -90, 180, true, paint);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(4f);
        float a = RADIUS / 2, s = RADIUS / 5;
        canvas.drawLine(c.x - a - s, c.y, c.x - a + s, c.y, paint);
        canvas.drawLine(c.x - a, c.y - s, c.x - a, c.y + s, paint);
        canvas.drawLine(c.x, c.y - RADIUS, c.x, c.y + RADIUS, paint);
        paint.setColor(enabled ? Color.WHITE : Color.GRAY);
        canvas.drawLine(c.x + a - s, c.y, c.x + a + s, c.y, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(c.x, c.y, GRIP, paint);
    }
}
