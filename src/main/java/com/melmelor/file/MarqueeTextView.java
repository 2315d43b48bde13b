/*
 * Text view whose marquee scrolling can be turned on and off at run time. While enabled, it
 * reports itself focused and passes that state into its focus callbacks, so the marquee keeps
 * running without real focus. setMarqueeEnable switches the ellipsize mode between marquee and
 * end, then replays a window focus change with the new state.
 */
package com.melmelor.file;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 添加一个功能 enable/disable marquee, 便于动态确定
 * 
 * marquee 开启时视为一直有焦点，文字才会滚动。
 */
public class MarqueeTextView extends TextView {
    private boolean marqueeEnabled = true ;
    public MarqueeTextView(Context context, AttributeSet attrs) {
        this(context,attrs, 0);
    }
    public MarqueeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        }

    @Override
    public boolean isFocused() {
        // The reported focus is the marquee flag, not the view's real focus.
        return marqueeEnabled;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(this.marqueeEnabled, direction, previouslyFocusedRect); 
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(this.marqueeEnabled);
    }    

    public void setMarqueeEnable(boolean e) {
        if (this.marqueeEnabled != e) {
            this.marqueeEnabled = e;
            this.setEllipsize(e ? TextUtils.TruncateAt.MARQUEE : TextUtils.TruncateAt.END);
            this.onWindowFocusChanged(e); 
        }
    }
}
