/*
 * Works as a vertical snapping picker like ColorPicker, but over five items from
 * lyt_thicknesspicker with indexes fixed at 0..4. A drag moves the scroll position directly. On
 * release, the nearest index is animated to through a Scroller driven from computeScroll and sent
 * as the what of an empty message to the handler given to setHandler. selectItem animates without
 * sending.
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

public class ThicknessPicker extends ScrollView
{
	private final Scroller scroller;
	private final float titleHeight;
	private final float iconGap;
	private float lastTouchY;
	private Handler handler;
	/**
	 * An int, unlike ColorPicker's float; it is promoted to float in scrollToIndex.
	 */
	private int switchHeight;

	public ThicknessPicker(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		switchHeight = 0;
		setVerticalScrollBarEnabled(false);
		LayoutInflater.from(context).inflate(R.layout.lyt_thicknesspicker, this,
				true);
		this.scroller = new Scroller(context);
		titleHeight = getResources().getDimensionPixelSize(
				R.dimen.popWindow_titleHeight);
		// getDimensionPixelOffset truncates the pixel size, while the other two dimensions use
		// getDimensionPixelSize, which rounds.
		switchHeight = getResources().getDimensionPixelOffset(
				R.dimen.switch_height);
		iconGap = getResources().getDimensionPixelSize(R.dimen.icon_gap);
	}

	private int getCurrentIndex()
	{
		// With titleHeight 40 and iconGap 10, a scrollY of 180 gives 3.6 + 0.5, which truncates to
		// 4; anything past that is clamped to 4.
		double index = getScrollY() / (titleHeight + iconGap) + 0.5;
		if (index < 0)
		{
			index = 0;
		}
		if (index >= 5)
		{
			index = 4;
		}
		return (int) index;
	}

	private void scrollToIndex(int index)
	{
		// The target is one slot beyond the index, shifted by half the height difference: with 40,
		// 10 and a switch height of 60, index 0 gives 50 - 10 = 40.
		float scrollY = titleHeight + iconGap + index * (titleHeight + iconGap);
		scrollY += -(switchHeight - titleHeight) / 2;
		scroller.startScroll(0, getScrollY(), 0, (int) scrollY - getScrollY());
	}

	public boolean selectItem(int index)
	{
		if (index < 0 || index >= 5)
		{
			return false;
		}
		scrollToIndex(index);
		return true;
	}

	@Override
	public void computeScroll()
	{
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
		switch(ev.getAction())
		{
			// Every move is claimed, so children never receive drags; downs still reach them.
			case MotionEvent.ACTION_MOVE:
			{
				return true;
			}
			case MotionEvent.ACTION_DOWN:
			{
				lastTouchY = ev.getRawY();
				break;
			}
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
				// Raw screen coordinates keep the delta independent of this view's own scroll
				// offset.
				scrollBy(0, (int) (lastTouchY - event.getRawY()));
				lastTouchY = event.getRawY();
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
		// Every event is consumed here, as in ColorPicker, so ScrollView does not scroll it again.
		return true;
	}

	public void setHandler(Handler handler)
	{
		this.handler = handler;
	}

}
