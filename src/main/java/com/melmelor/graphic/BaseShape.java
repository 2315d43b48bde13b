package com.melmelor.graphic;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import com.melmelor.graphic.element.ControlPoint;
import com.melmelor.graphic.element.ShapeLabel;
import com.melmelor.toolbar.GraphicLayer;
import com.melmelor.toupview.GraphicType;
import com.melmelor.toupview.LineColor;
import com.melmelor.toupview.LineThickness;

import java.util.Locale;
import java.util.Vector;

/**
 * A shape on the overlay: control points in layer coordinates, an outline path, a hit region and
 * a measurement label. scale is image pixels per layer pixel; unit (index into GraphicLayer.units)
 * and calibrationScale (image pixels per unit) give the label's unit.
 */
public abstract class BaseShape {
    /** Line widths of LineThickness S..XXL, in layer pixels. */
    private static final float[] WIDTHS = {2f, 4f, 6f, 9f, 12f};
    private static final float TOUCH_WIDTH = 40f;

    public int unit = 0;
    public double calibrationScale = 1.0;

    protected GraphicType type = GraphicType.TYPE_NONE;
    protected Vector<ControlPoint> controlPoints = new Vector<>();
    protected ShapeLabel label;
    protected Path path = new Path();
    protected Region region = new Region();
    protected int color = GraphicFactory.colorLine1;
    protected float lineWidth = WIDTHS[1];
    protected float scale;
    protected boolean labelVisible = false;
    protected boolean editing = false;
    protected boolean moveAll = true;
    protected PointF lastPoint = new PointF();
    protected float boundLeft, boundRight, boundTop, boundBottom;
    protected String text = "";
    private boolean selected = false;
    private boolean moving = false;
    private boolean tapped = false;
    protected boolean labelDrag = false;
    private LineChangeListener lineChangeListener;

    protected BaseShape(float scale) {
        this.scale = scale;
    }

    public abstract void updateLabel();

    public abstract void updatePath();

    public abstract BaseShape copy();

    public abstract PointF getCenter();

    public abstract void draw(Canvas canvas);

    /**
     * Drags the selected control point to (x, y); a drag that started on the shown label moves
     * only the label; otherwise the whole shape and its label move by the step since lastPoint,
     * pushed back inside the bounds. Touches outside the bounds are ignored.
     */
    public void move(float x, float y) {
        if (x < boundLeft || x > boundRight || y < boundTop || y > boundBottom) {
            return;
        }
        ControlPoint picked = null;
        if (!moveAll) {
            for (ControlPoint cp : controlPoints) {
                if (cp.isSelected()) {
                    picked = cp;
                    break;
                }
            }
        }
        if (picked != null) {
            picked.setPoint(new PointF(x, y));
        } else if (labelDrag) {
            label.moveBy(x - lastPoint.x, y - lastPoint.y);
        } else {
            float dx = x - lastPoint.x;
            float dy = y - lastPoint.y;
            RectF rect = pointBounds();
            rect.offset(dx, dy);
            if (rect.left < boundLeft) dx += boundLeft - rect.left;
            else if (rect.right > boundRight) dx += boundRight - rect.right;
            if (rect.top < boundTop) dy += boundTop - rect.top;
            else if (rect.bottom > boundBottom) dy += boundBottom - rect.bottom;
            for (ControlPoint cp : controlPoints) {
                cp.offset(dx, dy);
            }
            if (label != null) label.moveBy(dx, dy);
            x = lastPoint.x + dx;
            y = lastPoint.y + dy;
        }
        updatePath();
        lastPoint = new PointF(x, y);
    }

    private RectF pointBounds() {
        PointF p0 = controlPoints.get(0).getPoint();
        RectF rect = new RectF(p0.x, p0.y, p0.x, p0.y);
        for (ControlPoint cp : controlPoints) {
            rect.union(cp.getPoint().x, cp.getPoint().y);
        }
        return rect;
    }

    /**
     * Hit test on the control points, the outline region and the shown label. It also starts a
     * drag: through hitsControlPoint it keeps (x, y) as lastPoint, and it picks what the drag
     * moves (the point, the label or all).
     */
    public boolean contains(float x, float y) {
        boolean pointHit = hitsControlPoint(x, y);
        moveAll = !pointHit;
        labelDrag = !pointHit && labelVisible && label.contains(x, y);
        return pointHit || labelDrag || region.contains((int) x, (int) y);
    }

    /** Selects the first control point under (x, y), deselects the others, keeps (x, y) as lastPoint. */
    public boolean hitsControlPoint(float x, float y) {
        lastPoint = new PointF(x, y);
        boolean hit = false;
        for (ControlPoint cp : controlPoints) {
            boolean h = !hit && cp.contains(x, y);
            cp.setSelected(h);
            hit |= h;
        }
        return hit;
    }

    public void setControlPointSelected(boolean pointHit) {
        moveAll = !pointHit;
    }

    /** Selection and editing go together: a selected shape shows its control points. */
    public void setSelected(boolean value) {
        selected = value;
        editing = value;
        if (!value) {
            for (ControlPoint cp : controlPoints) cp.setSelected(false);
        }
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isEditing() {
        return editing;
    }

    public GraphicType getType() {
        return type;
    }

    public void setBounds(float left, float right, float top, float bottom) {
        boundLeft = left;
        boundRight = right;
        boundTop = top;
        boundBottom = bottom;
    }

    public void setScale(float scale) {
        this.scale = scale;
        updatePath();
    }

    /** The segment from control point 0 to 1 of a two-point shape. */
    protected Path segmentPath() {
        PointF p1 = controlPoints.get(0).getPoint();
        PointF p2 = controlPoints.get(1).getPoint();
        Path p = new Path();
        p.moveTo(p1.x, p1.y);
        p.lineTo(p2.x, p2.y);
        return p;
    }

    /** Length of that segment in layer pixels. */
    protected double segmentLength() {
        PointF p1 = controlPoints.get(0).getPoint();
        PointF p2 = controlPoints.get(1).getPoint();
        return Math.hypot(p1.x - p2.x, p1.y - p2.y);
    }

    /** The box spanned by control points 0 and 1. */
    protected RectF segmentRect() {
        PointF p1 = controlPoints.get(0).getPoint();
        PointF p2 = controlPoints.get(1).getPoint();
        return new RectF(Math.min(p1.x, p2.x), Math.min(p1.y, p2.y), Math.max(p1.x, p2.x), Math.max(p1.y, p2.y));
    }

    protected PointF segmentCenter() {
        PointF p1 = controlPoints.get(0).getPoint();
        PointF p2 = controlPoints.get(1).getPoint();
        return new PointF((p1.x + p2.x) / 2, (p1.y + p2.y) / 2);
    }

    /** Layer pixels to image pixels. */
    protected double toImagePixels(double px) {
        return px * scale;
    }

    /** A length in layer pixels as label text: whole pixels, or two decimals in the unit. */
    protected String formatLength(double px) {
        double v = toImagePixels(px);
        if (unit == 0) return Math.round(v) + " " + GraphicLayer.units[0];
        return String.format(Locale.getDefault(), "%.2f", v / calibrationScale) + " " + GraphicLayer.units[unit];
    }

    /** text plus an area line (area in layer pixels²), the unit's "2" raised. */
    protected SpannableString withArea(String text, double area) {
        double v = toImagePixels(toImagePixels(area));
        if (unit == 0) {
            return new SpannableString(text + "\n" + GraphicFactory.areaLabel + " " + Math.round(v) + " " + GraphicLayer.units[0]);
        }
        String s = text + "\n" + GraphicFactory.areaLabel + " "
                + String.format(Locale.getDefault(), "%.2f", v / (calibrationScale * calibrationScale)) + " " + GraphicLayer.units[unit];
        SpannableString styled = new SpannableString(s + "2");
        styled.setSpan(new SuperscriptSpan(0.2f), s.length(), s.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return styled;
    }

    protected Paint strokePaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeWidth(lineWidth);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        return paint;
    }

    /** Hit region = the area the (closed) path encloses. */
    protected void setRegion(Path p) {
        RectF r = new RectF();
        p.computeBounds(r, true);
        region.setPath(p, new Region((int) Math.floor(r.left) - 1, (int) Math.floor(r.top) - 1,
                (int) Math.ceil(r.right) + 1, (int) Math.ceil(r.bottom) + 1));
    }

    /** Hit region = a touch-wide band along the path, for open lines. */
    protected void setStrokeRegion(Path p) {
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(TOUCH_WIDTH);
        Path band = new Path();
        paint.getFillPath(p, band);
        setRegion(band);
    }

    /** Control points while editing, then the label if shown. */
    protected void drawDecorations(Canvas canvas) {
        if (editing) {
            for (ControlPoint cp : controlPoints) cp.draw(canvas);
        }
        if (labelVisible) label.draw(canvas, editing, scale);
    }

    /** Carries label, style and calibration over to a copy. */
    protected <T extends BaseShape> T copyStyle(T shape) {
        shape.setLabelVisible(labelVisible);
        shape.setLabelPosition(label.getPosition());
        shape.color = color;
        shape.lineWidth = lineWidth;
        shape.unit = unit;
        shape.calibrationScale = calibrationScale;
        shape.setText(text);
        shape.updateLabel();
        return shape;
    }

    /** The label ("info") shown or not. */
    public boolean isLabelVisible() {
        return labelVisible;
    }

    public void setLabelVisible(boolean visible) {
        labelVisible = visible;
    }

    public void setLabelPosition(PointF p) {
        label.setPosition(p);
    }

    public PointF getLabelPoint() {
        return label.getPosition();
    }

    public PointF getFirstPoint() {
        PointF p = controlPoints.get(0).getPoint();
        return new PointF(p.x, p.y);
    }

    public int getPointCount() {
        return controlPoints.size();
    }

    /** Copies of the control points. */
    public Vector<ControlPoint> getControlPoints() {
        Vector<ControlPoint> points = new Vector<>();
        for (ControlPoint cp : controlPoints) points.add(new ControlPoint(cp.getPoint()));
        return points;
    }

    /** Moves the control points to the given positions; notify tells the LineChangeListener. */
    public void setPoints(Vector<ControlPoint> points, boolean notify) {
        for (int i = 0; i < points.size() && i < controlPoints.size(); i++) {
            controlPoints.get(i).setPoint(points.get(i).getPoint());
        }
        updatePath();
        if (notify && lineChangeListener != null) lineChangeListener.onLineChanged(this);
    }

    public void addPoint(int index, ControlPoint point) {
        controlPoints.add(index, point);
        updatePath();
    }

    public void removePoint(int index) {
        controlPoints.remove(index);
        updatePath();
    }

    public LineColor getColor() {
        int[] colors = GraphicFactory.colors();
        for (int i = 0; i < colors.length; i++) {
            if (colors[i] == color) return LineColor.values()[i];
        }
        return LineColor.COLOR_LINE1;
    }

    public void setLineColor(LineColor lineColor) {
        color = GraphicFactory.colors()[lineColor.ordinal()];
        for (ControlPoint cp : controlPoints) cp.setColor(color);
    }

    public LineThickness getThickness() {
        int best = 0;
        for (int i = 1; i < WIDTHS.length; i++) {
            if (Math.abs(WIDTHS[i] - lineWidth) < Math.abs(WIDTHS[best] - lineWidth)) best = i;
        }
        return LineThickness.values()[best];
    }

    public void setThickness(LineThickness thickness) {
        lineWidth = WIDTHS[thickness.ordinal()];
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
    }

    public void setMoving(boolean moving) {
        this.moving = moving;
    }

    public boolean isMoving() {
        return moving;
    }

    /** End of a drag: the LineChangeListener hears of the new place. */
    public void endMove() {
        moving = false;
        if (lineChangeListener != null) lineChangeListener.onLineChanged(this);
    }

    public void setTapped(boolean tapped) {
        this.tapped = tapped;
    }

    /** Maps the control points and the label through m (e.g. a mirror). */
    public void transform(Matrix m) {
        float[] xy = new float[2];
        for (ControlPoint cp : controlPoints) {
            xy[0] = cp.getPoint().x;
            xy[1] = cp.getPoint().y;
            m.mapPoints(xy);
            cp.setPoint(new PointF(xy[0], xy[1]));
        }
        PointF p = label.getPosition();
        xy[0] = p.x;
        xy[1] = p.y;
        m.mapPoints(xy);
        label.setPosition(new PointF(xy[0], xy[1]));
        updatePath();
    }

    public void setLineChangeListener(LineChangeListener listener) {
        lineChangeListener = listener;
    }

    public interface LineChangeListener {
        void onLineChanged(BaseShape graphic);
    }

    /** Raises a character and makes it smaller; ratio tunes both (0.2: raised 0.4, size 0.6). */
    public static class SuperscriptSpan extends MetricAffectingSpan {
        private final float ratio;

        public SuperscriptSpan(float ratio) {
            this.ratio = ratio;
        }

        @Override
        public void updateDrawState(TextPaint tp) {
            apply(tp);
        }

        @Override
        public void updateMeasureState(TextPaint tp) {
            apply(tp);
        }

        private void apply(TextPaint tp) {
            float size = tp.getTextSize();
            tp.baselineShift -= (int) (size * ratio * 2);
            tp.setTextSize(size * (1 - ratio * 2));
        }
    }
}
