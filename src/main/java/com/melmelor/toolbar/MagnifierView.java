package com.melmelor.toolbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Frame of the magnifier; the camera renderer draws the magnified image inside it. Hidden until a
 * long press shows it.
 */
public class MagnifierView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MagnifierView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4f);
        setVisibility(INVISIBLE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(2, 2, getWidth() - 2, getHeight() - 2, paint);
    }
}
