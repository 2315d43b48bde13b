/*
 * Makes ListView rows swipe sideways: a horizontal drag scrolls the touched row's child view, and
 * on release the row snaps either back to 0 or to a third of the list width. onInterceptTouchEvent
 * records the down point and the touched row, closes a previously opened row, and claims moves
 * past the touch slop. onTouchEvent then applies the drag. updateSwipeState decides from the
 * dominant axis whether the gesture is a swipe (canScroll) or a vertical list scroll.
 * selectedPosition is an index among visible children, not an adapter position, and the child at
 * index 0 never swipes because every swipe branch needs it above 0.
 */
package com.melmelor.toupview.popWindow;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ListView;

import com.optika.mobileview.R;

public class CalibrationList extends ListView {
    /**
     * During a swipe x is moved to the last event, so each move scrolls by the delta since the
     * previous one, while y stays at the down point.
     */
    private final PointF touchDownPoint;
    /**
     * Starts from the dimension resource and is replaced by the list's measured width on each
     * measure pass.
     */
    private int itemWidth;
    private Boolean canScroll = true;
    /**
     * Set on each intercepted down; until then updateSwipeState does nothing.
     */
    private Boolean touchMoved = false;
    private int selectedPosition;
    private final int touchSlop;

    public CalibrationList(Context context, AttributeSet attrs) {
        this(context, attrs, 0, 0);
    }

    public CalibrationList(Context context, AttributeSet attrs, int defStyle,
            int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        itemWidth = context.getResources().getDimensionPixelSize(
                R.dimen.popWindow_width);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        touchDownPoint = new PointF(0.0f, 0.0f);
    }

    private void updateSwipeState(MotionEvent event) {
        if (!touchMoved) {
            return;
        }

        // Mostly vertical movement turns swiping off and mostly horizontal turns it on; when both
        // axes pass the slop, canScroll keeps its last value.
        if ((Math.abs(event.getX() - touchDownPoint.x) < touchSlop)
                && (Math.abs(event.getY() - touchDownPoint.y) > touchSlop)) {
            canScroll = false;
        }

        if ((Math.abs(event.getX() - touchDownPoint.x) > touchSlop)
                && (Math.abs(event.getY() - touchDownPoint.y) < touchSlop)) {
            canScroll = true;
        }
    }

    private void settleScroll() {
        // With itemWidth 600 the threshold is 150: a scrollX of 140 closes the row to 0, and 200
        // opens it to 200 (600 / 3, integer division).
        if (getChildAt(selectedPosition).getScrollX() < itemWidth / 4) {
            getChildAt(selectedPosition).scrollTo(0, 0);
        } else {
            getChildAt(selectedPosition).scrollTo(itemWidth / 3, 0);
        }
    }

    public void resetSelection() {
        selectedPosition = 0;
    }

    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                touchDownPoint.set(event.getX(), event.getY());
                // pointToPosition gives -1 off any row; subtracting the first visible position
                // turns a hit into a child index for getChildAt.
                int position = pointToPosition((int)touchDownPoint.x, (int)touchDownPoint.y);
                position -= getFirstVisiblePosition();
                if (position != selectedPosition) {
                    if (getChildAt(selectedPosition) != null) {
                        getChildAt(selectedPosition).scrollTo(0, 0);
                    }
                    selectedPosition = position;
                }
                touchMoved = true;
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                // Moves beyond the slop on either axis over a row above index 0 are claimed, so
                // the row's own children do not get them.
                if ((selectedPosition > 0)
                        && !((Math.abs(event.getX() - touchDownPoint.x) < touchSlop)
                        && (Math.abs(event.getY() - touchDownPoint.y) < touchSlop))) {
                    updateSwipeState(event);
                    return true;
                }
            }
        }
        return super.onInterceptTouchEvent(event);
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
        }

        // Children are measured with the list's own specs first, then the row width follows the
        // list's measured width.
        itemWidth = getMeasuredWidth();
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                touchDownPoint.set(event.getX(), event.getY());
                // The touched row is recomputed here without closing the old one; closing is done
                // in onInterceptTouchEvent.
                selectedPosition = pointToPosition((int)touchDownPoint.x, (int)touchDownPoint.y)
                        - getFirstVisiblePosition();
                break;
            }

            case MotionEvent.ACTION_UP: {
                if (selectedPosition > 0) {
                    settleScroll();
                }

                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (selectedPosition > 0) {
                    if (canScroll) {
                        // Clamps the row's scroll to 0..itemWidth: with scrollX 550 and width 600,
                        // a leftward move of 80 becomes 50. Returning true keeps the list itself
                        // from scrolling.
                        int dX = (int) (touchDownPoint.x - event.getX());
                        if (getChildAt(selectedPosition).getScrollX() + dX < 0) {
                            dX = -getChildAt(selectedPosition).getScrollX();
                        }
                        if (getChildAt(selectedPosition).getScrollX() + dX > itemWidth) {
                            dX = itemWidth - getChildAt(selectedPosition).getScrollX();
                        }
                        getChildAt(selectedPosition).scrollBy(dX, 0);
                        touchDownPoint.x = event.getX();
                        return true;
                    } else if (getChildAt(selectedPosition).getScrollX() != 0) {
                        getChildAt(selectedPosition).scrollTo(0, 0);
                    }
                }
            }
        }

        return super.onTouchEvent(event);
    }

    public void setListener(ScrollListener listener) {
    }

    public interface ScrollListener {

    }
}
