/*
 * Implements a vertical snapping picker over seven stacked items inflated from lyt_colorpicker.
 * The finger moves the scroll position directly. On release, the nearest index is computed, a
 * Scroller animates to it through computeScroll, and the index is sent as the what of an empty
 * message to the handler given to setHandler. selectItem animates the same way but sends no
 * message.
 */
package com.melmelor.toupview.popWindow;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.ScrollView;
import android.widget.Scroller;

import com.optika.mobileview.R;

public class ColorPicker extends ScrollView
{
	private final Scroller scroller;
	private final float titleHeight;
	private final float iconGap;
	private final float switchHeight;
	private float lastTouchY;
	private Handler handler;
	/**
	 * Bounds getCurrentIndex and selectItem; the slot size is titleHeight + iconGap.
	 */
	int itemCount = 7;

	public ColorPicker(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.lyt_colorpicker, this,
				true);
		titleHeight = getResources().getDimensionPixelSize(
				R.dimen.popWindow_titleHeight);
		this.scroller = new Scroller(context);
		switchHeight = context.getResources().getDimensionPixelSize(
				R.dimen.switch_height);
		iconGap = getResources().getDimensionPixelSize(R.dimen.icon_gap);
		setVerticalScrollBarEnabled(false);
		setOverScrollMode(OVER_SCROLL_ALWAYS);
	}

	private int getCurrentIndex()
	{
		// Rounds to the nearest slot, then clamps to 0..6. With titleHeight 40 and iconGap 10, a
		// scrollY of 120 gives 2.4 + 0.5, which truncates to 2.
		double index = getScrollY() / (titleHeight + iconGap) + 0.5;
		if (index < 0)
		{
			index = 0;
		}
		if (index >= itemCount)
		{
			index = itemCount-1;
		}
		return (int) index;
	}

	private void scrollToIndex(int index)
	{
		// The target is one slot further than the index, then shifted up by half the
		// switch-to-item height difference. With 40, 10 and a switch height of 60, index 2 gives
		// 150 - 10 = 140.
		float scrollY = titleHeight + iconGap + index * (titleHeight + iconGap);
				
		scrollY += -(switchHeight - titleHeight) / 2;
		scroller.startScroll(0, getScrollY(), 0, (int) scrollY - getScrollY());
	}

	public boolean selectItem(int index)
	{
		if (index < 0 || index >= itemCount)
		{
			return false;
		}
		scrollToIndex(index);

		return true;
	}

	@Override
	public void computeScroll()
	{
		// Applying the Scroller position here and invalidating steps the animation frame by frame.
		if (scroller.computeScrollOffset())
		{
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
		}
		invalidate();
		super.computeScroll();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		if (ev.getAction() == MotionEvent.ACTION_DOWN)
		{
			lastTouchY = ev.getRawY();
		}
		if (ev.getAction() == MotionEvent.ACTION_MOVE)
		{
			// Every move is claimed, so child views never see drags; downs still pass through to
			// them.
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
			{
				lastTouchY = event.getRawY();
				break;
			}
			case MotionEvent.ACTION_MOVE:
			{
				// Raw screen coordinates keep the delta unaffected by this view's own scrolling.
				scrollBy(0, (int) (lastTouchY - event.getRawY()));
				lastTouchY = event.getRawY();
				invalidate();
				break;
			}
			case MotionEvent.ACTION_UP:
			{
				int index = getCurrentIndex();
				scrollToIndex(index);
				if (handler != null)
				{
					handler.sendEmptyMessage(index);
				}
				invalidate();
				break;
			}
		}
		return true;
	}

	public void setHandler(Handler handler)
	{
		this.handler = handler;
	}
}
