/*
 * Static helpers that route work either to one process-wide scheduled pool of four core threads or
 * to the main looper. execute, submit, runDelayed and scheduleAtFixedRate run their tasks on the
 * pool, while runOnUiThread and postDelayed queue them on the main thread.
 */
package com.melmelor.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Shared background thread pool plus main-thread posting.
 */
public class BackgroundExecutor {
    /**
     * Every caller shares this pool, so long-running tasks delay each other once four threads are
     * busy.
     */
    private static final ScheduledExecutorService executor = new ScheduledThreadPoolExecutor(4);
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void execute(Runnable task) {
        executor.execute(task);
    }

    /**
     * Unlike execute, an exception thrown by the task is captured in the returned Future.
     */
    public static Future<?> submit(Runnable task) {
        return executor.submit(task);
    }

    public static void runOnUiThread(Runnable task) {
        mainHandler.post(task);
    }

    /** Runs the task on the main thread after delayMs. */
    public static void postDelayed(Runnable task, long delayMs) {
        mainHandler.postDelayed(task, delayMs);
    }

    /** Runs the task on a background thread after delayMs. */
    public static void runDelayed(Runnable task, long delayMs) {
        executor.schedule(task, delayMs, TimeUnit.MILLISECONDS);
    }

    /**
     * The task repeats until the returned future is cancelled; if one run throws, later runs are
     * suppressed.
     */
    public static ScheduledFuture<?> scheduleAtFixedRate(Runnable task, long initialDelay, long period, TimeUnit unit) {
        return executor.scheduleAtFixedRate(task, initialDelay, period, unit);
    }
}
