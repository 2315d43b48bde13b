/*
 * Holds one shape vertex together with its selection flag and color. contains tests touches
 * against a radius three times the drawn one, and draw paints the vertex as a ring, or as a disc
 * while selected.
 */
package com.melmelor.graphic.element;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

import com.melmelor.graphic.GraphicFactory;

/** A draggable vertex of a shape, drawn as a ring (filled while selected). */
public class ControlPoint {
    public static final float RADIUS = 10f;
    public static final float TOUCH_RADIUS = 30f;
    private final PointF point;
    private boolean selected;
    private int color = GraphicFactory.colorLine1;

    public ControlPoint(PointF point) {
        // Copies the coordinates so the caller's PointF stays independent of this vertex.
        this.point = new PointF(point.x, point.y);
    }

    /**
     * Returns the live point, not a copy, so changing it moves the vertex.
     */
    public PointF getPoint() {
        return point;
    }

    public void setPoint(PointF p) {
        point.set(p.x, p.y);
    }

    public void offset(float dx, float dy) {
        point.offset(dx, dy);
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public boolean contains(float x, float y) {
        // The hit test uses TOUCH_RADIUS: a touch 25 units away hits even though the drawn ring
        // has radius 10.
        return Math.hypot(x - point.x, y - point.y) <= TOUCH_RADIUS;
    }

    public void draw(Canvas canvas) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStrokeWidth(3f);
        paint.setStyle(selected ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
        canvas.drawCircle(point.x, point.y, RADIUS, paint);
    }
}
