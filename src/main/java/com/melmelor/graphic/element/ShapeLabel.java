/*
 * Draws a shape's multi-line text. The StaticLayout is built lazily and cached until the text or
 * wrap width changes. Touch testing and drawing measure the same bounds, the text block plus a
 * fixed margin.
 */
package com.melmelor.graphic.element;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

/**
 * Measurement text of a shape, laid out over several lines (spans kept) from its top-left
 * position. The padding widens only the touch area; setBackgroundVisible switches the dark
 * background box.
 */
public class ShapeLabel {
    private static final float MARGIN = 6f;
    private final PointF position;
    private final TextPaint paint;
    private CharSequence text = "";
    private StaticLayout layout;
    private int wrapWidth = 600;
    private int padding = 0;
    private boolean backgroundVisible = true;

    public ShapeLabel(PointF position) {
        // Copies the coordinates so later edits to the caller's point do not move the label.
        this.position = new PointF(position.x, position.y);
        paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        // Converts 14 scaled pixels to pixels so the text follows the system font size.
        paint.setTextSize(14 * Resources.getSystem().getDisplayMetrics().scaledDensity);
    }

    public void setText(CharSequence text) {
        this.text = text;
        // Dropping the cached layout makes the next getLayout rebuild it with the new text.
        layout = null;
    }

    public void setWrapWidth(int wrapWidth) {
        this.wrapWidth = wrapWidth;
        layout = null;
    }

    public void setPadding(int padding) {
        this.padding = padding;
    }

    public void setBackgroundVisible(boolean visible) {
        this.backgroundVisible = visible;
    }

    public PointF getPosition() {
        // Returns a copy, so callers cannot move the label by changing the result.
        return new PointF(position.x, position.y);
    }

    public void setPosition(PointF p) {
        position.set(p.x, p.y);
    }

    public void moveBy(float dx, float dy) {
        position.offset(dx, dy);
    }

    private StaticLayout getLayout() {
        if (layout == null) {
            int width = (int) Math.ceil(Layout.getDesiredWidth(text, paint));
            // The box is as wide as the single-line text, but no wider than wrapWidth and at least
            // 1. With wrapWidth 600, text 250 wide gets width 250, while text 900 wide wraps at
            // 600.
            width = Math.max(1, Math.min(width, wrapWidth));
            layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
        }
        return layout;
    }

    private RectF getBounds() {
        StaticLayout l = getLayout();
        return new RectF(position.x - MARGIN, position.y - MARGIN,
                position.x + l.getWidth() + MARGIN, position.y + l.getHeight() + MARGIN);
    }

    public boolean contains(float x, float y) {
        RectF r = getBounds();
        // A negative inset grows the rectangle by padding on every side.
        r.inset(-padding, -padding);
        return r.contains(x, y);
    }

    /** editing adds a white frame, showing that the label is part of the selected shape. */
    public void draw(Canvas canvas, boolean editing, float scale) {
        RectF r = getBounds();
        Paint box = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (backgroundVisible) {
            box.setColor(0x80000000);
            canvas.drawRect(r, box);
        }
        if (editing) {
            box.setColor(Color.WHITE);
            box.setStyle(Paint.Style.STROKE);
            canvas.drawRect(r, box);
        }
        canvas.save();
        // StaticLayout draws from the origin, so the canvas is shifted to the label position and
        // restored afterwards.
        canvas.translate(position.x, position.y);
        getLayout().draw(canvas);
        canvas.restore();
    }
}
