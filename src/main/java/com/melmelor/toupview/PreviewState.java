package com.melmelor.toupview;

/**
 * Whether a page is shown, hidden or not yet known.
 */
public enum PreviewState {
    STATE_UNCERTAIN, STATE_SHOW, STATE_HIDE
}
