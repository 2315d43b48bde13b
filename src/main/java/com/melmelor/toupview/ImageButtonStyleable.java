package com.melmelor.toupview;

import com.optika.mobileview.R;

/**
 * Styleable attribute arrays of the app's custom views (res/values/attrs.xml).
 */
public class ImageButtonStyleable {
    public static final int[] ATTRS = R.styleable.ExpandTouchImageButton;
    public static final int[] seekbarAttrs = R.styleable.PanelSeekbar;
}
