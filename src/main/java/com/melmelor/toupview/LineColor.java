package com.melmelor.toupview;

/** Line colours in ColorPicker order; GraphicFactory.colorLine1..7 hold the ARGB values. */
public enum LineColor {
    COLOR_LINE1, COLOR_LINE2, COLOR_LINE3, COLOR_LINE4, COLOR_LINE5, COLOR_LINE6, COLOR_LINE7
}
