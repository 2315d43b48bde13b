/*
 * Frame layout holding a panel that the user can fling sideways to dock it beside the left or the
 * right bar of its RelativeLayout parent. Every touch it receives goes to a gesture detector, and
 * onFling is the only callback that acts; the others decline or do nothing.
 */
package com.melmelor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.optika.mobileview.R;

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
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // The cast requires the parent to be a RelativeLayout.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)this.getLayoutParams();
        // A fast horizontal fling docks the panel next to the left or the right bar
        if(Math.abs(velocityX) > Math.abs(velocityY) && Math.abs(velocityX) > 150f) {
            // A negative velocity is leftward. For example, velocityX -400 with velocityY 100
            // docks the panel right of leftBar, and 400 docks it left of rightBar. The opposite
            // rule is removed first so that both are never set together.
            if(velocityX < 0f) {
                params.removeRule(RelativeLayout.LEFT_OF);
                params.addRule(RelativeLayout.RIGHT_OF, R.id.leftBar);
            } else {
                params.removeRule(RelativeLayout.RIGHT_OF);
                params.addRule(RelativeLayout.LEFT_OF, R.id.rightBar);
            }
        }
        // The params are set again even when no fling qualified, which requests a layout either
        // way.
        setLayoutParams(params);
        postInvalidate();
        return true;
    }

    @Override
    public void onLongPress(MotionEvent motionevent) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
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
        // Returning true claims the gesture, so its later events reach this view and the detector.
        return true;
    }
}
