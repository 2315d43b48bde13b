/*
 * View pager whose dragging is switched by a paging flag that its owner sets. While paging is off,
 * moves are neither intercepted from child views nor handled by the pager, so the page under the
 * finger keeps them. Down events still reach the pager, so a drag can continue once paging is
 * turned on.
 */
package com.melmelor.file;

import androidx.viewpager.widget.ViewPager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class TpPageView extends ViewPager {
    
    private boolean paging = false;

    public TpPageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean getPaging() {
        return paging;
    }

    public void setPaging(boolean paging) {
        this.paging = paging;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // While paging is false the pager takes no drag from its pages either.
        if (event.getAction() == MotionEvent.ACTION_MOVE && !paging) return false;
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action =  event.getAction() ;
        switch(action) {
            case  MotionEvent.ACTION_DOWN:                
                break ;
            case  MotionEvent.ACTION_MOVE:
                if(!paging) return false ;
                break ;
            // Up is passed on so the pager can finish a drag, and it counts as consumed only while
            // paging.
            case  MotionEvent.ACTION_UP:
                super.onTouchEvent(event)  ;            
                return paging ;
            default:
                // Other actions are passed through but reported as not consumed.
                super.onTouchEvent(event) ;
                return false ;
        }
        return super.onTouchEvent(event) ;
    }

}
