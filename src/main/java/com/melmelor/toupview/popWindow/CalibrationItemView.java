package com.melmelor.toupview.popWindow;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Lays children side by side in one row, each as wide as this view.
 */
public class CalibrationItemView extends RelativeLayout {
    private int itemWidth;

    public CalibrationItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children are laid out on every pass, also when the row keeps its size, so a child that
        // asked for a new layout gets it.
        for (int i = 0; i < getChildCount(); i++) {
            // Child i spans i*itemWidth to (i+1)*itemWidth. With itemWidth 300 the second
            // child sits at 300..600, out of sight until the row is scrolled.
            getChildAt(i).layout(i * itemWidth, 0,
                    (i + 1) * itemWidth, getMeasuredHeight());
        }
        getChildAt(0).getLeft();
        getChildAt(getChildCount() - 1).getRight();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        for (int i = 0; i < getChildCount(); i++) {
            measureChild(getChildAt(i), widthMeasureSpec, heightMeasureSpec);
        }

        // The width is this view's own measured width, so every child gets the full row width.
        itemWidth = getMeasuredWidth();
    }
}
