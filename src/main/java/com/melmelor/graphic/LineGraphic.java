package com.melmelor.graphic;

import android.graphics.Canvas;
import android.graphics.Path;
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
        label = new ShapeLabel(new PointF(c.x + 10, c.y + 10));
        updatePath();
    }

    @Override
    public void updateLabel() {
        PointF p1 = controlPoints.get(0).getPoint();
        PointF p2 = controlPoints.get(1).getPoint();
        label.setText(GraphicFactory.lengthLabel + " " + formatLength(Math.hypot(p1.x - p2.x, p1.y - p2.y)));
    }

    @Override
    public void updatePath() {
        PointF p1 = controlPoints.get(0).getPoint();
        PointF p2 = controlPoints.get(1).getPoint();
        path = new Path();
        path.moveTo(p1.x, p1.y);
        path.lineTo(p2.x, p2.y);
        setStrokeRegion(path);
        updateLabel();
    }

    @Override
    public LineGraphic copy() {
        return copyStyle(new LineGraphic(controlPoints.get(0).getPoint(), controlPoints.get(1).getPoint(), scale));
    }

    @Override
    public PointF getCenter() {
        PointF p1 = controlPoints.get(0).getPoint();
        PointF p2 = controlPoints.get(1).getPoint();
        return new PointF((p1.x + p2.x) / 2, (p1.y + p2.y) / 2);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawPath(path, strokePaint());
        drawDecorations(canvas);
    }
}
