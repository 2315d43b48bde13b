package com.melmelor.toupview;

/** Line thicknesses in ThicknessPicker order. */
public enum LineThickness {
    THICKNESS_S, THICKNESS_M, THICKNESS_L, THICKNESS_XL, THICKNESS_XXL
}
