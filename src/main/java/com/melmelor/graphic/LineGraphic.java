/*
 * Models a two-point line measurement. The constructor stores copies of both ends, then updatePath
 * builds the stroke path and hit region from the segment and refreshes the length text. Any edit
 * that moves a point should therefore end with updatePath.
 */
package com.melmelor.graphic;

import android.graphics.Canvas;
import android.graphics.PointF;

import com.melmelor.graphic.element.ControlPoint;
import com.melmelor.graphic.element.ShapeLabel;
import com.melmelor.toupview.GraphicType;

/** A segment from control point 0 to 1; the label shows its length. */
public class LineGraphic extends BaseShape {

    public LineGraphic(PointF point1, PointF point2, float scale) {
        super(scale);
        this.type = GraphicType.TYPE_LINE;
        controlPoints.add(new ControlPoint(point1));
        controlPoints.add(new ControlPoint(point2));
        PointF c = getCenter();
        // The label starts 10 units right of and below the center, so both points must be added
        // before this call.
        label = new ShapeLabel(new PointF(c.x + 10, c.y + 10));
        updatePath();
    }

    @Override
    public void updateLabel() {
        label.setText(GraphicFactory.lengthLabel + " " + formatLength(segmentLength()));
    }

    @Override
    public void updatePath() {
        path = segmentPath();
        setStrokeRegion(path);
        updateLabel();
    }

    @Override
    public LineGraphic copy() {
        // The new line gets fresh control points built from these coordinates, so moving the copy
        // leaves this one unchanged.
        return copyStyle(new LineGraphic(controlPoints.get(0).getPoint(), controlPoints.get(1).getPoint(), scale));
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
