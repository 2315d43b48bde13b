package com.melmelor;

import android.os.Looper;

import com.melmelor.stubs.MediaStoreProvider;
import com.melmelor.toupview.PageType;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** The host's part of a start under Robolectric: external storage, the media-store stand-in, then MainActivity. */
public final class AppHost {
    private AppHost() {
    }

    public static void prepare() {
        MainActivity.currentPage = PageType.PAGE_NONE;
        ShadowEnvironment.addExternalDir("sdcard");
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    public static ActivityController<MainActivity> start() {
        prepare();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background work of the app runs on real threads). */
    public static boolean waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 200; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }
}
