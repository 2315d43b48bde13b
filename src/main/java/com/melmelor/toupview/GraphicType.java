package com.melmelor.toupview;

/** Kind of overlay shape; TYPE_FOUCSGRAPHIC (sic) reports an active focus graphic. */
public enum GraphicType {
    TYPE_NONE, TYPE_LINE, TYPE_DOUBLELINE, TYPE_ARROWLINE, TYPE_RECTANGLE, TYPE_CIRCLE, TYPE_TEXT,
    TYPE_SCALEBAR, TYPE_CALIBRATION, TYPE_DOT, TYPE_CORNER, TYPE_POLYGON, TYPE_FOUCSGRAPHIC
}
