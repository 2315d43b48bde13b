package com.melmelor.graphic;

import android.graphics.Canvas;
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
        return toImagePixels(segmentLength());
    }

    @Override
    public void updateLabel() {
        label.setText(Math.round(getPixelLength()) + " " + GraphicLayer.units[0]);
    }

    @Override
    public void updatePath() {
        path = segmentPath();
        setStrokeRegion(path);
        updateLabel();
    }

    @Override
    public CalibrationGraphic copy() {
        return copyStyle(new CalibrationGraphic(controlPoints.get(0).getPoint(), controlPoints.get(1).getPoint(), scale));
    }

    @Override
    public PointF getCenter() {
        return segmentCenter();
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawPath(path, strokePaint());
        for (ControlPoint cp : controlPoints) cp.draw(canvas);
        label.draw(canvas, false, scale);
    }
}
