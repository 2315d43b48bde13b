/*
 * Opens the app's private preferences file once per instance and hands out both the
 * SharedPreferences object and new editors for it.
 */
package com.melmelor.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's one SharedPreferences file.
 */
public class AppPreferences {
    private final SharedPreferences preferences;

    public AppPreferences(Context context) {
        this.preferences = context.getSharedPreferences("mobileview_prefs", Context.MODE_PRIVATE);
    }

    public SharedPreferences getPreferences() {
        return this.preferences;
    }

    /**
     * Each call returns a fresh Editor, and its changes take effect only when apply or commit is
     * called on that same editor.
     */
    public SharedPreferences.Editor getEditor() {
        return this.preferences.edit();
    }
}
