/*
 * Image button that stretches its drawable, ignoring aspect ratio, to fill the measured view area
 * minus an inset read from the layout's inset attribute. The image matrix is rebuilt on every
 * measure pass, so the image follows size changes.
 */
package com.melmelor;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

import com.optika.mobileview.R;

public class ExpandTouchImageButton extends AppCompatImageButton {
    /**
     * Inset in pixels, 0 when the attribute is absent; it is subtracted once from each measured
     * size and is also the left and top offset of the target rectangle.
     */
    private final int padding;

    public ExpandTouchImageButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ExpandTouchImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ExpandTouchImageButton);
        padding = a.getDimensionPixelSize(R.styleable.ExpandTouchImageButton_inset, 0);
        a.recycle();
        // The MATRIX scale type is needed so that the matrix set in onMeasure is used.
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        float dwidth = getMeasuredWidth() - padding;
        float dheight = getMeasuredHeight() - padding;
        Drawable d = getDrawable();
        // With a 100x60 view and an inset of 10, the target is (10,10)-(90,50), an 80x40 area.
        // When either size minus the inset is zero or less, or there is no drawable, the previous
        // matrix is kept.
        if (!(dwidth <= 0 || dheight <= 0)  && d != null) {
            // Stretch the drawable into the view area inset by the padding
            RectF drawableRect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            int i = padding;
            RectF controlRect = new RectF(i, i, dwidth, dheight);
            Matrix m = new Matrix(getImageMatrix());
            // FILL scales each axis on its own, so the drawable can be distorted.
            m.setRectToRect(drawableRect, controlRect, Matrix.ScaleToFit.FILL);
            setImageMatrix(m);
        }
    }
}
