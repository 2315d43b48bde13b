/*
 * Shows one drawable through an image matrix that is fitted once after layout and then changed by
 * zooming and panning. Setting a new image resets the matrix and marks a fit as pending. The next
 * global layout with a drawable present scales the drawable to fit whole and centred, and records
 * that scale and translation as the initial state. zoomBy and translateBy change the matrix and
 * then call clampTranslation, which keeps a larger image flush with the view edges and centres a
 * smaller one. getScale, getTransX, getTransY and getTranslation report the state relative to the
 * recorded fit.
 */
package com.melmelor.file;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * 使得bitmap居中顯示, 長邊適應
 * 
 *  縮放,可能會越界, translate 就需要調整
 */
public class BitmapView extends AppCompatImageView 
                            implements ViewTreeObserver.OnGlobalLayoutListener {
private Matrix matrix;
/**
 * Absolute matrix scale and translation of the fitted state. getScale and the getTrans methods
 * measure against them, and zoomBy uses initialScale as its lower zoom bound.
 */
private float initialScale = 1 ;
private float initialTransX = 0 ;
private float initialTransY = 0 ;
/**
 * Set by setImageBitmap and setImageDrawable, and cleared only after onGlobalLayout has applied a
 * fit.
 */
private boolean fitPending = true ;
public BitmapView(Context context, AttributeSet attrs) {
    super(context, attrs);        
    setScaleType(ImageView.ScaleType.MATRIX) ;
    matrix = new Matrix();
    // The listener stays registered while the view is attached, but it acts only while fitPending
    // is set.
    getViewTreeObserver().addOnGlobalLayoutListener(this); 
    }

/**
 * 如果已經越界，則調整到可見
 */
private void clampTranslation() {
    RectF r = getMatrixRectF();
    int w = getWidth();
    int h = getHeight();
    float dx = 0, dy = 0;        
        
    // On an axis where the image is at least as large as the view, a gap at either edge is closed:
    // with w 1000 and the image's left at 50, dx becomes -50.
    if (r.width() >= w) {
        if (r.left > 0) {
            dx = - r .left;}
        if (r.right < w) {
            dx = w - r.right;}
        }
    if (r.height() >= h) {
        if (r.top > 0)   {
            dy =  -r.top ;}
        if (r.bottom < h) {
            dy =  h - r.bottom ;
            } 
        }
    // An image no wider than the view is centred instead, dx = w/2 - (right - width/2); with w
    // 1000, left 100 and right 600 that is 150, so left lands at 250. An image exactly as wide as
    // the view passes both tests, and this centring wins.
    if (r.width() <= w) {
        dx = w * 0.5f - r .right;
        dx += r.width() * 0.5f;}
    
    if (r.height() <= h) {
        dy = h * 0.5f - r .bottom;
        dy += r.height() * 0.5f ;
        }
        
    matrix.postTranslate(dx, dy) ;
    setImageMatrix(matrix);
    }

/**
 * 縮放倍數限制在初始倍數和 4 倍之間
 */
public void zoomBy (float scale, float px, float py) {
    float m[] = new float[9] ;
    matrix.getValues(m);
    float originScale = m[Matrix.MSCALE_X] ;
        
    Drawable d = getDrawable();
    if ( d == null) return ;        
    // Zooming in is taken only while the absolute matrix scale is under 4, and zooming out only
    // while it is above initialScale. The bound 4 is absolute, not relative to the fitted scale.
    if (originScale < 4 && scale > 1
        || originScale > initialScale && scale < 1) {
        float ts = scale * originScale ;
        // The factor is cut so the result lands on a bound: with initialScale 0.25 and a current
        // scale of 3.5, a factor of 1.5 would give 5.25, so the factor becomes 4 / 3.5, about
        // 1.14.
        if (ts < initialScale) {
            scale = initialScale / originScale ;}
        if (scale * originScale > 4) {
            scale = 4f / originScale ;
            }
        matrix.postScale(scale, scale, px, py) ;
        clampTranslation () ;
        }        
    }

/**
 * 復原初始狀態，比較適合顯示的狀態
 */
public void restoreInitialMatrix () {
    float m[] = new float[9] ;
    matrix.getValues(m) ;
    Drawable d = getDrawable();
    if ( d == null) return ;        
    // Only the scale and translation entries are overwritten; the other matrix entries keep their
    // values, and no clamping follows.
    m[Matrix.MSCALE_X] = m[Matrix.MSCALE_Y] = initialScale ;
    m[Matrix.MTRANS_X] = initialTransX ;
    m[Matrix.MTRANS_Y] = initialTransY ;
    matrix.setValues(m) ;
    setImageMatrix(matrix) ;
    }

public void translateBy (float dx, float dy) {
    float m[] = new float[9] ;
    matrix.getValues(m);
    m[Matrix.MTRANS_X] += dx;
    // Y is subtracted, so a positive dy moves the image up, while X is added as given.
    m[Matrix.MTRANS_Y] -= dy;
    matrix.setValues(m) ;
    clampTranslation ();
    }

/**
 * return the rect area of drawable after apply the matrix
 */
public RectF getMatrixRectF() {
    Drawable d = getDrawable();
    RectF rect = new RectF();
    if (d != null) {
    rect .set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
    matrix.mapRect(rect);    
    }
    return rect;
    }

/**
 * 獲得目前的縮放倍數，對於初始的縮放倍數而言。
 */
public float getScale() {
    float []m = new float[9] ;
    matrix.getValues(m);
    return m[Matrix.MSCALE_X] / initialScale;
    }

public float getTransX() {
    float []m = new float[9] ;
    matrix.getValues(m);
    // The translation is reported net of the fitted offset scaled by the current relative scale,
    // so it is 0 in the fitted state.
    float v = m[Matrix.MTRANS_X] - initialTransX * getScale();
    return v;
    }

public float getTransY() {
    float []m = new float[9] ;
    matrix.getValues(m);
    float v = m[Matrix.MTRANS_Y] - initialTransY * getScale();
    return v;
}

/**
 * return the rate of translation
 */
public PointF getTranslation() {
    // Each axis mixes the net translation, normalised by 2 / view size, with the relative scale.
    // In the fitted state x = 0 + 1 - 1 = 0 and y = 1 - 1 - 0 = 0, and as the scale rises x grows
    // and y falls.
    float x = (getTransX() * 2) / getWidth() + getScale() - 1;
    float y = 1 - getScale() - getTransY() * 2 / getHeight() ;
    return new PointF(x , y) ;
    }

@Override
public void onGlobalLayout() {
    if (fitPending) {
        Drawable d = getDrawable() ;
        if ( d == null) return ;
        int viewWidth = getWidth(), viewHeight =  getHeight();
        int drawableWidth = d.getIntrinsicWidth(), drawableHeight = d.getIntrinsicHeight() ;
    
        // The smaller ratio makes the whole drawable fit: a 1000x500 view and a 2000x2000 drawable
        // give min(0.5, 0.25) = 0.25.
        float scale = Math.min(1f * viewWidth / drawableWidth, 1f * viewHeight / drawableHeight) ;
        initialScale = scale ;        
        // The drawable's centre is first moved onto the view centre and then scaled about that
        // centre, so it stays centred. In the example above the translation becomes (250, 0),
        // giving a 500x500 image at left 250 and top 0.
        matrix.postTranslate((viewWidth - drawableWidth) / 2f, (viewHeight - drawableHeight) / 2f) ;
        matrix.postScale(scale, scale, getWidth() / 2f, getHeight() / 2f);
        setImageMatrix(matrix);        
        float m[] = new float[9] ;
        matrix.getValues(m) ;
        // The fitted offsets are read back from the matrix after both steps, because the scale
        // about the centre changes the translation.
        initialTransX = m[Matrix.MTRANS_X] ;
        initialTransY = m[Matrix.MTRANS_Y] ;                
        fitPending = false;    
        }
    }

@Override
protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // The window's observer would otherwise keep the view and go on calling it.
    getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }

@Override
public void setImageBitmap(Bitmap bm) {
    super.setImageBitmap(bm) ;
    // The matrix and initial values are reset, so the next global layout fits the new bitmap
    // starting from an identity matrix.
    fitPending = true ;        
    matrix.reset() ;
    initialScale = 1 ;
    initialTransX = 0 ;
    initialTransY = 0 ;
    }

@Override
public void setImageDrawable(Drawable drawable) {
    super.setImageDrawable(drawable) ;
    fitPending = true ;        
    // The parent constructor sets a layout's image source before matrix is assigned.
    if (matrix != null) matrix.reset() ;
    initialScale = 1 ;
    initialTransX = 0 ;
    initialTransY = 0 ;            
    }    

}
