/*
 * Models a closed polygon measurement with any number of vertices. updatePath rebuilds the outline
 * and hit region from the control points in list order, then recomputes the perimeter and area
 * text.
 */
package com.melmelor.graphic;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PointF;

import com.melmelor.graphic.element.ControlPoint;
import com.melmelor.graphic.element.ShapeLabel;
import com.melmelor.toupview.GraphicType;

import java.util.Vector;

/** A closed polygon through its control points; the label shows perimeter and area. */
public class PolygonGraphic extends BaseShape {

    public PolygonGraphic(Vector<PointF> points, float scale) {
        super(scale);
        this.type = GraphicType.TYPE_POLYGON;
        for (PointF p : points) controlPoints.add(new ControlPoint(p));
        label = new ShapeLabel(getCenter());
        updatePath();
    }

    @Override
    public void updateLabel() {
        int n = controlPoints.size();
        double perimeter = 0, area = 0;
        // One pass sums the edge lengths and the shoelace cross products, and (i + 1) % n wraps
        // the last vertex back to the first so the closing edge counts. For the unit square
        // (0,0),(1,0),(1,1),(0,1) the perimeter is 4, the cross sum is 2 and the area is 1.
        for (int i = 0; i < n; i++) {
            PointF a = controlPoints.get(i).getPoint();
            PointF b = controlPoints.get((i + 1) % n).getPoint();
            perimeter += Math.hypot(a.x - b.x, a.y - b.y);
            area += a.x * b.y - b.x * a.y;
        }
        // abs makes the area the same whether the vertices run clockwise or counterclockwise.
        label.setText(withArea(GraphicFactory.perimeterLabel + " " + formatLength(perimeter), Math.abs(area) / 2));
    }

    @Override
    public void updatePath() {
        path = new Path();
        for (int i = 0; i < controlPoints.size(); i++) {
            PointF p = controlPoints.get(i).getPoint();
            if (i == 0) path.moveTo(p.x, p.y);
            else path.lineTo(p.x, p.y);
        }
        // close adds the edge from the last vertex back to the first, which matches the wrapped
        // edge counted in updateLabel.
        path.close();
        setRegion(path);
        updateLabel();
    }

    @Override
    public PolygonGraphic copy() {
        Vector<PointF> points = new Vector<>();
        for (ControlPoint cp : controlPoints) points.add(cp.getPoint());
        return copyStyle(new PolygonGraphic(points, scale));
    }

    /** Mean of the vertices. */
    @Override
    public PointF getCenter() {
        float x = 0, y = 0;
        for (ControlPoint cp : controlPoints) {
            x += cp.getPoint().x;
            y += cp.getPoint().y;
        }
        return new PointF(x / controlPoints.size(), y / controlPoints.size());
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawPath(path, strokePaint());
        drawDecorations(canvas);
    }
}
