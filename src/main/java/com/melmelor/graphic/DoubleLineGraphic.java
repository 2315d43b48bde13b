package com.melmelor.graphic;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PointF;

import com.melmelor.graphic.element.ControlPoint;
import com.melmelor.graphic.element.ShapeLabel;
import com.melmelor.toupview.GraphicType;

/**
 * Two parallel lines and the distance between them. Control points: 0-1 the first line, 2-3 the
 * second (kept parallel: point 3 slides onto the line through 2), 4 on the first line and 5 its
 * foot on the second, the measured gap. The constructor takes them in the order 0, 5, 1, 4, 2, 3,
 * the order the EXIF reader passes them, so saving and loading keep each point's index.
 */
public class DoubleLineGraphic extends BaseShape {

    public DoubleLineGraphic(PointF p0, PointF p5, PointF p1, PointF p4, PointF p2, PointF p3, float scale) {
        super(scale);
        this.type = GraphicType.TYPE_DOUBLELINE;
        for (PointF p : new PointF[]{p0, p1, p2, p3, p4, p5}) controlPoints.add(new ControlPoint(p));
        label = new ShapeLabel(getCenter());
        updatePath();
    }

    private PointF pt(int i) {
        return controlPoints.get(i).getPoint();
    }

    /** Foot of p on the line through a with direction (dx, dy). */
    private static PointF project(PointF p, PointF a, float dx, float dy) {
        float len2 = dx * dx + dy * dy;
        if (len2 == 0) return new PointF(a.x, a.y);
        float t = ((p.x - a.x) * dx + (p.y - a.y) * dy) / len2;
        return new PointF(a.x + t * dx, a.y + t * dy);
    }

    @Override
    public void updateLabel() {
        label.setText(GraphicFactory.distanceLabel + " " + formatLength(Math.hypot(pt(4).x - pt(5).x, pt(4).y - pt(5).y)));
    }

    /** Puts points 3, 4 and 5 back on their lines (5 leads when it is the one dragged), then draws. */
    @Override
    public void updatePath() {
        float dx = pt(1).x - pt(0).x;
        float dy = pt(1).y - pt(0).y;
        controlPoints.get(3).setPoint(project(pt(3), pt(2), dx, dy));
        if (controlPoints.get(5).isSelected()) {
            controlPoints.get(5).setPoint(project(pt(5), pt(2), dx, dy));
            controlPoints.get(4).setPoint(project(pt(5), pt(0), dx, dy));
        } else {
            controlPoints.get(4).setPoint(project(pt(4), pt(0), dx, dy));
            controlPoints.get(5).setPoint(project(pt(4), pt(2), dx, dy));
        }
        path = new Path();
        for (int i = 0; i < 6; i += 2) {
            path.moveTo(pt(i).x, pt(i).y);
            path.lineTo(pt(i + 1).x, pt(i + 1).y);
        }
        setStrokeRegion(path);
        updateLabel();
    }

    @Override
    public DoubleLineGraphic copy() {
        return copyStyle(new DoubleLineGraphic(pt(0), pt(5), pt(1), pt(4), pt(2), pt(3), scale));
    }

    @Override
    public PointF getCenter() {
        return new PointF((pt(4).x + pt(5).x) / 2, (pt(4).y + pt(5).y) / 2);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawPath(path, strokePaint());
        drawDecorations(canvas);
    }
}
