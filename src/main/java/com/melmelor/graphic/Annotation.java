/*
 * Keeps an axis-aligned rectangle on the overlay, built from two opposite corners in either order.
 * Each point change goes through updatePath, which rebuilds the outline, sets an enclosed-area hit
 * region and refreshes the label, so setText and setEditable only need to refresh the label. A
 * non-editable rectangle swaps the perimeter-and-area text for its bare caption and draws that
 * caption itself, whatever labelVisible says.
 */
package com.melmelor.graphic;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.SpannableString;

import com.melmelor.graphic.element.ControlPoint;
import com.melmelor.graphic.element.ShapeLabel;
import com.melmelor.toupview.GraphicType;

/**
 * A rectangle between two opposite corners (control points 0 and 1). The label shows perimeter
 * and area under an optional caption; a shape that is not editable (a device ROI) shows just its
 * caption, always.
 */
public class Annotation extends BaseShape {
    private boolean editable = true;

    public Annotation(PointF point1, PointF point2, float scale) {
        super(scale);
        this.type = GraphicType.TYPE_RECTANGLE;
        controlPoints.add(new ControlPoint(point1));
        controlPoints.add(new ControlPoint(point2));
        RectF r = segmentRect();
        // The label must exist before updatePath, which ends in updateLabel; it starts 10 px below
        // the lower-left corner.
        label = new ShapeLabel(new PointF(r.left, r.bottom + 10));
        updatePath();
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
        updateLabel();
    }

    @Override
    public void setText(String text) {
        super.setText(text);
        updateLabel();
    }

    @Override
    public void updateLabel() {
        if (!editable) {
            label.setText(text);
            return;
        }
        RectF r = segmentRect();
        String caption = text.isEmpty() ? "" : text + "\n";
        // For a 30 by 20 box at scale 1 in unit 0 this gives perimeter 100 and area 600.
        label.setText(withArea(caption + GraphicFactory.perimeterLabel + " " + formatLength(2 * (r.width() + r.height())),
                r.width() * r.height()));
    }

    @Override
    public void updatePath() {
        path = new Path();
        path.addRect(segmentRect(), Path.Direction.CW);
        setRegion(path);
        updateLabel();
    }

    @Override
    public Annotation copy() {
        Annotation a = copyStyle(new Annotation(controlPoints.get(0).getPoint(), controlPoints.get(1).getPoint(), scale));
        a.setEditable(editable);
        return a;
    }

    @Override
    public PointF getCenter() {
        RectF r = segmentRect();
        return new PointF(r.centerX(), r.centerY());
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawPath(path, strokePaint());
        drawDecorations(canvas);
        // Draws the label here only when drawDecorations did not, so a non-editable caption
        // appears exactly once.
        if (!editable && !labelVisible) label.draw(canvas, editing, scale);
    }
}
