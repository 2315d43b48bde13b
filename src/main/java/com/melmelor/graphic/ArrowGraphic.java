/*
 * Draws a straight arrow: updatePath lays the shaft plus two barbs at control point 1 and gives
 * the shape a 40 px touch band along all three strokes, then writes the length label.
 */
package com.melmelor.graphic;

import android.graphics.Canvas;
import android.graphics.PointF;

import com.melmelor.graphic.element.ControlPoint;
import com.melmelor.graphic.element.ShapeLabel;
import com.melmelor.toupview.GraphicType;

/** A segment from control point 0 with an arrow head at point 1; the label shows its length. */
public class ArrowGraphic extends BaseShape {

    public ArrowGraphic(PointF point1, PointF point2, float scale) {
        super(scale);
        this.type = GraphicType.TYPE_ARROWLINE;
        controlPoints.add(new ControlPoint(point1));
        controlPoints.add(new ControlPoint(point2));
        PointF c = getCenter();
        // The label starts 10 px right of and below the midpoint.
        label = new ShapeLabel(new PointF(c.x + 10, c.y + 10));
        updatePath();
    }

    @Override
    public void updateLabel() {
        label.setText(GraphicFactory.lengthLabel + " " + formatLength(segmentLength()));
    }

    /** The head's two barbs are 30° off the shaft, 4 line widths plus 16 px long. */
    @Override
    public void updatePath() {
        PointF p1 = controlPoints.get(0).getPoint();
        PointF p2 = controlPoints.get(1).getPoint();
        path = segmentPath();
        // The angle points from the head back toward the tail, so the barbs open backwards; e.g.
        // tail (0,0), head (100,0) at line width 4 gives len 32 and barb tips near (72.3, 16) and
        // (72.3, -16).
        double angle = Math.atan2(p1.y - p2.y, p1.x - p2.x);
        float len = lineWidth * 4 + 16;
        for (double side : new double[]{Math.PI / 6, -Math.PI / 6}) {
            path.moveTo(p2.x, p2.y);
            path.lineTo(p2.x + (float) (len * Math.cos(angle + side)), p2.y + (float) (len * Math.sin(angle + side)));
        }
        setStrokeRegion(path);
        updateLabel();
    }

    @Override
    public ArrowGraphic copy() {
        // copyStyle carries colour, width, label and calibration over to the new arrow.
        return copyStyle(new ArrowGraphic(controlPoints.get(0).getPoint(), controlPoints.get(1).getPoint(), scale));
    }

    @Override
    public PointF getCenter() {
        return segmentCenter();
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawPath(path, strokePaint());
        drawDecorations(canvas);
    }
}
