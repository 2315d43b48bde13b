package com.melmelor.toupview;

/**
 * The pages of MainActivity's tab bar.
 */
public enum PageType {
    PAGE_NONE, PAGE_CAMLIST, PAGE_TOUPVIEW, PAGE_BROWSER, PAGE_INFO
}
