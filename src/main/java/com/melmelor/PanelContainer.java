package com.melmelor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.optika.mobileview.R;

/**
 * Frame whose horizontal flings move it between anchors next to the left and right bars; the
 * parent must be a RelativeLayout for the layout params cast.
 */
public class PanelContainer extends FrameLayout implements GestureDetector.OnGestureListener {
    private GestureDetector gestureDetector = new GestureDetector(this);

    public PanelContainer(Context context, AttributeSet attributeset) {
        super(context, attributeset);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent motionevent) {
        return super.dispatchTouchEvent(motionevent);
    }

    @Override
    public boolean onDown(MotionEvent motionevent) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent motionevent, MotionEvent motionevent1, float f, float f1) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)this.getLayoutParams();
        // A fast horizontal fling docks the panel next to the left or the right bar
        if(Math.abs(f) > Math.abs(f1) && Math.abs(f) > 150f) {
            if(f < 0f) {
                // The opposite rule is removed first, so only one anchor is set at a time.
                params.removeRule(0);
                params.addRule(1, R.id.leftBar);
            } else {
                params.removeRule(1);
                params.addRule(0, R.id.rightBar);
            }
        }
        setLayoutParams(params);
        postInvalidate();
        return true;
    }

    @Override
    public void onLongPress(MotionEvent motionevent) {
    }

    @Override
    public boolean onScroll(MotionEvent motionevent, MotionEvent motionevent1, float f, float f1) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent motionevent) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent motionevent) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionevent) {
        gestureDetector.onTouchEvent(motionevent);
        // Always consuming keeps the rest of the gesture coming to this view, so the detector sees
        // the full sequence up to the fling.
        return true;
    }
}
