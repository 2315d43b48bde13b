/*
 * Adds a single vertical fling gesture to an image button. Every touch goes first to a
 * GestureDetector, and a recognized fling fires the listener and ends the button's own touch
 * handling.
 */
package com.melmelor.toupview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageButton;

/** Image button that also reports a vertical fling in one direction (0 up, 1 down). */
public class FlingButton extends ImageButton {
    public interface OnFlingListener {
        void onFling();
    }

    private OnFlingListener flingListener;
    private int flingDirect = 0;
    private final GestureDetector detector;

    public FlingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Fires only when a listener is set, the button is enabled and the fling is mostly
                // vertical in the set direction. flingDirect 0 wants upward (negative velocityY),
                // and any other value wants downward. For example, velocityY -800 and velocityX
                // 100 with flingDirect 0 passes.
                if (flingListener == null || !isEnabled() || Math.abs(velocityY) <= Math.abs(velocityX)
                        || (velocityY < 0) != (flingDirect == 0))
                    return false;
                flingListener.onFling();
                return true;
            }
        });
    }

    public void setOnFlingListener(OnFlingListener listener) {
        flingListener = listener;
    }

    public void setFlingDirect(int direct) {
        flingDirect = direct;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (detector.onTouchEvent(event)) {
            // A fling is not also a click
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(cancel);
            cancel.recycle();
            return true;
        }
        return super.onTouchEvent(event);
    }
}
