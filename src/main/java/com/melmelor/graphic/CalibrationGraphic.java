package com.melmelor.graphic;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PointF;

import com.melmelor.graphic.element.ControlPoint;
import com.melmelor.graphic.element.ShapeLabel;
import com.melmelor.toolbar.GraphicLayer;
import com.melmelor.toupview.GraphicType;

/**
 * The line laid over a known length while a calibration is added; its ends are always shown so
 * they can be dragged, and the label gives its length in image pixels.
 */
public class CalibrationGraphic extends BaseShape {

    public CalibrationGraphic(PointF point1, PointF point2, float scale) {
        super(scale);
        this.type = GraphicType.TYPE_CALIBRATION;
        this.labelVisible = true;
        controlPoints.add(new ControlPoint(point1));
        controlPoints.add(new ControlPoint(point2));
        label = new ShapeLabel(new PointF(point2.x + 20, point2.y + 20));
        updatePath();
    }

    /** Length of the line in image pixels. */
    public double getPixelLength() {
        PointF p1 = controlPoints.get(0).getPoint();
        PointF p2 = controlPoints.get(1).getPoint();
        return toUnits(Math.hypot(p1.x - p2.x, p1.y - p2.y));
    }

    @Override
    public void updateLabel() {
        label.setText(Math.round(getPixelLength()) + " " + GraphicLayer.units[0]);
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
    public CalibrationGraphic copy() {
        return copyStyle(new CalibrationGraphic(controlPoints.get(0).getPoint(), controlPoints.get(1).getPoint(), scale));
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
        for (ControlPoint cp : controlPoints) cp.draw(canvas);
        label.draw(canvas, false, scale);
    }
}
