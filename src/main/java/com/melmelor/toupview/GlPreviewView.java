package com.melmelor.toupview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.view.View;

/**
 * Camera preview: draws the current frame through TpLib.render under the zoom and pan transform
 * screen = scale * p + translation, in normalised coordinates (-1..1, y up).
 */
public class GlPreviewView extends View {
    public interface OnCreateListener {
        void onCreated();
    }

    // About 25 frames per second while resumed
    private static final long FRAME_INTERVAL = 40L;

    private OnCreateListener createListener;
    private boolean resumed = true;
    private float scale = 1f;
    private final PointF translation = new PointF();
    private final Point videoSize = new Point();

    public GlPreviewView(Context context) {
        super(context);
    }

    public void setOnCreateListener(OnCreateListener listener) {
        createListener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (createListener != null)
            createListener.onCreated();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        TpLib.getInstance().render(canvas, getWidth(), getHeight(), scale, translation.x, translation.y);
        if (resumed)
            postInvalidateDelayed(FRAME_INTERVAL);
    }

    public void onPause() {
        resumed = false;
    }

    public void onResume() {
        resumed = true;
        invalidate();
    }

    public void requestRender() {
        postInvalidate();
    }

    public float getScale() {
        return scale;
    }

    public PointF getTranslation() {
        return new PointF(translation.x, translation.y);
    }

    /** Scales by factor about (cx, cy), so the point under the focus stays in place. */
    public void scaleAt(float factor, float cx, float cy) {
        scale *= factor;
        translation.set(factor * translation.x + (1 - factor) * cx, factor * translation.y + (1 - factor) * cy);
    }

    /** Moves by dx, dy pixels, y up, keeping the image covering the view. */
    public void translate(float dx, float dy) {
        translation.offset(2 * dx / Math.max(1, getWidth()), 2 * dy / Math.max(1, getHeight()));
        clampTranslation();
    }

    /** Keeps the image covering the view: |translation| <= scale - 1 on each axis. */
    public void clampTranslation() {
        float limit = scale - 1;
        translation.set(Math.max(-limit, Math.min(limit, translation.x)), Math.max(-limit, Math.min(limit, translation.y)));
        updateMatrix();
    }

    public void resetTransform() {
        scale = 1f;
        translation.set(0f, 0f);
        updateMatrix();
    }

    public void updateMatrix() {
        postInvalidate();
    }

    /** Region of the magnifier in normalised coordinates, y up (yUpper > yLower). */
    public void setMagnifierRegion(float x0, float x1, float yUpper, float yLower) {
        TpLib.getInstance().setMagnifierRect(x0, x1, yUpper, yLower);
        postInvalidate();
    }

    public void setVideoSize(int width, int height) {
        synchronized (videoSize) {
            videoSize.set(width, height);
        }
        postInvalidate();
    }

    public Point getCurrentVideoSize() {
        synchronized (videoSize) {
            return new Point(videoSize);
        }
    }
}
