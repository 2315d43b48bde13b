/*
 * Measures the soft keyboard with a zero-width, full-height transparent popup whose window resizes
 * when the input method appears. Each global layout of its content view compares the display
 * height with the bottom of the popup's visible frame and reports changes to the listener. The
 * popup must be shown with start() once the activity's content view has a window token. close()
 * only hides the popup, while release() detaches the layout listener and drops the callback.
 */
package com.melmelor;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * Reports the soft keyboard height. An invisible, zero-width, full-height popup resizes with the
 * input method; the height is the screen height minus the bottom of its visible frame.
 */
public class KeyboardHeightProvider extends PopupWindow implements ViewTreeObserver.OnGlobalLayoutListener {
    public interface HeightListener {
        void onHeightChanged(int height);
    }

    private final Activity activity;
    private final View probe;
    private HeightListener heightListener;
    /**
     * Starts at -1, which no computed height equals, so the first layout pass with a listener set
     * always reports, even a height of 0.
     */
    private int lastHeight = -1;

    public KeyboardHeightProvider(Activity activity) {
        super(activity);
        this.activity = activity;
        probe = new View(activity);
        setContentView(probe);
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        setWidth(0);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setBackgroundDrawable(new ColorDrawable(0));
        probe.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    public void setHeightListener(HeightListener listener) {
        heightListener = listener;
    }

    public void start() {
        View parent = activity.findViewById(android.R.id.content);
        // Showing needs the content view's window token; before the activity window is attached
        // the token is null and the call is skipped, so start() has to be called again later.
        if (!isShowing() && parent != null && parent.getWindowToken() != null)
            showAtLocation(parent, Gravity.NO_GRAVITY, 0, 0);
    }

    public void close() {
        dismiss();
    }

    public void release() {
        probe.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        heightListener = null;
    }

    @Override
    public void onGlobalLayout() {
        Point screen = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(screen);
        Rect frame = new Rect();
        // Example: a display height of 2340 and a frame bottom of 1440 give a keyboard height of
        // 900; a frame bottom at or below the display height clamps to 0.
        probe.getWindowVisibleDisplayFrame(frame);
        // An empty frame means nothing is measured yet
        int height = frame.bottom == 0 ? 0 : Math.max(0, screen.y - frame.bottom);

        // lastHeight only moves when a listener receives the value, so a height measured while no
        // listener is set is reported once one is.
        if (height != lastHeight && heightListener != null) {
            lastHeight = height;
            heightListener.onHeightChanged(height);
        }
    }
}
