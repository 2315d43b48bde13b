/*
 * A lazily created singleton that writes debug lines under one tag and shows short toasts through
 * the application context.
 */
package com.melmelor.util;

import android.util.Log;
import android.widget.Toast;

import com.melmelor.MyApp;

/**
 * Log output and short user-visible messages.
 */
public class Logger {
    private static final String TAG = "MobileView";
    private static Logger instance;

    /**
     * synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized Logger getInstance() {
        if (instance == null) {
            instance = new Logger();
        }
        return instance;
    }

    public void log(Object msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public void showMessage(String msg) {
        // Uses the application context in MyApp.appContext, so no activity is needed.
        Toast.makeText(MyApp.appContext, msg, Toast.LENGTH_SHORT).show();
    }
}
