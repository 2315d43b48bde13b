/*
 * Application subclass that, at process start, publishes the app context and creates the camera
 * manager, preferences and file manager as static singletons for the whole app. It also decides
 * where app files and cache live. The static helpers need appContext, so they work only after
 * onCreate has run.
 */
package com.melmelor;

import android.app.Application;
import android.content.Context;
import android.os.Environment;

import com.melmelor.camlist.CameraManager;
import com.melmelor.file.FileManager;
import com.melmelor.util.AppPreferences;

import java.io.File;

public class MyApp extends Application {
    public static Context appContext;
    public static CameraManager cameraManager;
    public static AppPreferences preferences;
    public static FileManager fileStorage;

    public static File getFileInFilesDir(String filename) {
        return new File(getFilesDirectory(), filename);
    }

    /**
     * Same location as getFileInFilesDir, returned as a string joined with the platform separator.
     */
    public static String getFilePath(String filename) {
        return getFilesDirectory().toString() + File.separator + filename;
    }

    /**
     * Uses the app-specific external directory when external storage is emulated, otherwise
     * internal storage.
     */
    public static File getCacheDirectory() {
        if(Environment.isExternalStorageEmulated()) {
            return appContext.getExternalCacheDir();
        }
        return appContext.getCacheDir();
    }

    /**
     * Chosen by the same rule as getCacheDirectory.
     */
    public static File getFilesDirectory() {
        if(Environment.isExternalStorageEmulated()) {
            return appContext.getExternalFilesDir(null);
        }
        return appContext.getFilesDir();
    }

    public static File getDefaultImageFile() {
        return getFileInFilesDir("000.jpg");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        cameraManager = new CameraManager(this);
        // The camera manager is started before the preferences and file storage are created.
        cameraManager.start();
        preferences = new AppPreferences(this);
        fileStorage = new FileManager(this);
    }
}
