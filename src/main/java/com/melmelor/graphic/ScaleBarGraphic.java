package com.melmelor.graphic;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PointF;

import com.melmelor.graphic.element.ControlPoint;
import com.melmelor.graphic.element.ShapeLabel;
import com.melmelor.toolbar.GraphicLayer;
import com.melmelor.toupview.GraphicType;

import java.math.BigDecimal;

/**
 * A horizontal bar starting at control point 0 whose length is a round 1, 2 or 5 × 10^n in the
 * current unit, chosen so the bar is about TARGET layer pixels long; the length is written under
 * it.
 */
public class ScaleBarGraphic extends BaseShape {
    private static final double TARGET = 200;
    private double barPx;

    public ScaleBarGraphic(PointF point, float scale) {
        super(scale);
        this.type = GraphicType.TYPE_SCALEBAR;
        this.labelVisible = true;
        controlPoints.add(new ControlPoint(point));
        label = new ShapeLabel(new PointF(point.x, point.y + 8));
        label.setBackgroundVisible(false);
        updatePath();
    }

    /** Bar length in image pixels. */
    public double getLength() {
        return toImagePixels(barPx);
    }

    /** Picks the round length for the current unit and rebuilds bar and text. */
    @Override
    public void updateLabel() {
        double unitsPerPx = toImagePixels(1) / (unit == 0 ? 1 : calibrationScale);
        double target = TARGET * unitsPerPx;
        double step = Math.pow(10, Math.floor(Math.log10(target)));
        double n = target / step;
        double nice = (n >= 5 ? 5 : n >= 2 ? 2 : 1) * step;
        barPx = nice / unitsPerPx;

        PointF p = controlPoints.get(0).getPoint();
        path = new Path();
        path.moveTo(p.x, p.y - 10);
        path.lineTo(p.x, p.y);
        path.lineTo(p.x + (float) barPx, p.y);
        path.lineTo(p.x + (float) barPx, p.y - 10);
        setStrokeRegion(path);
        label.setText(BigDecimal.valueOf(nice).stripTrailingZeros().toPlainString() + " " + GraphicLayer.units[unit]);
    }

    @Override
    public void updatePath() {
        updateLabel();
    }

    @Override
    public ScaleBarGraphic copy() {
        return copyStyle(new ScaleBarGraphic(controlPoints.get(0).getPoint(), scale));
    }

    @Override
    public PointF getCenter() {
        PointF p = controlPoints.get(0).getPoint();
        return new PointF(p.x + (float) barPx / 2, p.y);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawPath(path, strokePaint());
        label.draw(canvas, editing, scale);
    }
}
