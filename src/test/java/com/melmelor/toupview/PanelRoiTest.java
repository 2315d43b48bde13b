package com.melmelor.toupview;

import android.graphics.PointF;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.melmelor.AppHost;
import com.melmelor.MainActivity;
import com.melmelor.MyApp;
import com.melmelor.camlist.CameraItem;
import com.melmelor.toolbar.GraphicLayer;
import com.melmelor.util.JsonUtils;
import com.optika.mobileview.R;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The ROI rectangles that the white-balance and exposure panels put on the overlay (panel type 0x26). */
@RunWith(RobolectricTestRunner.class)
public class PanelRoiTest {
    private final TpLib cam = TpLib.getInstance();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private GraphicLayer layer;

    @After
    public void tearDown() {
        System.clearProperty("tplib.panelType");
    }

    /** Starts the app and opens the camera; saved ROI corners (l, t, r, b per rectangle) are set first if given. */
    private void open(int panelType, float[] wb, float[] exp) {
        System.setProperty("tplib.panelType", String.valueOf(panelType));
        if (controller != null) controller.pause().stop().destroy();
        controller = AppHost.start();
        activity = controller.get();
        CameraItem item = (CameraItem) ((GridView) activity.findViewById(R.id.grid_camlist)).getAdapter().getItem(0);
        if (wb != null)
            MyApp.preferences.getEditor().clear().putString(item.getUniqueKey() + "roi_wb", corners(wb))
                    .putString(item.getUniqueKey() + "roi_exp", corners(exp)).commit();
        activity.openCamera(item);
        assertTrue(AppHost.waitFor(() -> activity.findViewById(R.id.process_bar).getVisibility() != View.VISIBLE));
        layer = activity.findViewById(R.id.videographicview);
    }

    private static String corners(float[] r) {
        return new JSONArray().put(JsonUtils.toJson(new PointF(r[0], r[1]))).put(JsonUtils.toJson(new PointF(r[2], r[3]))).toString();
    }

    private void picker(int index) {
        ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.toolScroller)).getChildAt(0)).getChildAt(index).performClick();
        AppHost.idle();
    }

    /** A finger drag on the overlay, from (x, y) by (dx, dy), in overlay coordinates. */
    private void drag(float x, float y, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        layer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 4; i++)
            layer.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x + dx * i / 4, y + dy * i / 4, 0));
        layer.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        AppHost.idle();
    }

    /** Camera pixels of a rectangle given in overlay coordinates (no flip). */
    private void assertRoi(int type, float[] r) {
        float s = layer.scale, l = layer.getBoundLeft(), t = layer.getBoundTop();
        Rect roi = cam.roi.get(type);
        float[] got = {roi.left, roi.top, roi.right, roi.bottom};
        float[] want = {(r[0] - l) * s, (r[1] - t) * s, (r[2] - l) * s, (r[3] - t) * s};
        for (int i = 0; i < 4; i++) assertEquals("ROI " + type + " " + roi, want[i], got[i], 1);
    }

    @Test
    public void roiRectanglesGoToTheCameraInItsPixels() {
        float[] wb = {100, 80, 200, 150}, exp = {250, 100, 330, 200};
        open(0x26, wb, exp);
        // The saved rectangles are sent when the camera starts.
        assertRoi(17, wb);
        assertRoi(16, exp);
        // Shown with its panel, each drag of a rectangle is sent.
        picker(0);
        drag(150, 115, 40, 20);
        wb = new float[]{140, 100, 240, 170};
        assertRoi(17, wb);
        picker(0);
        drag(190, 135, -40, -20);
        assertRoi(17, wb);
        picker(1);
        drag(290, 150, -30, 10);
        exp = new float[]{220, 110, 300, 210};
        assertRoi(16, exp);

        // Both flips mirror the rectangles on the overlay (once), over the same part of the image.
        picker(5);
        activity.findViewById(R.id.linear_horizontal).performClick();
        activity.findViewById(R.id.linear_vertical).performClick();
        AppHost.idle();
        assertEquals(1, cam.GetValue(20));
        assertEquals(1, cam.GetValue(19));
        picker(0);
        float mx = layer.getBoundLeft() + layer.getBoundRight(), my = layer.getBoundTop() + layer.getBoundBottom();
        // A drag of the mirrored rectangle moves the camera's ROI the other way.
        drag(mx - 190, my - 135, 20, 10);
        wb = new float[]{120, 90, 220, 160};
        assertRoi(17, wb);

        // Saved with the flips and restored on the next start.
        activity.findViewById(R.id.btn_camlist).performClick();
        AppHost.idle();
        open(0x26, null, null);
        assertRoi(17, wb);
        assertRoi(16, exp);
    }

    @Test
    public void roiWhiteBalancePanelShowsItsRectangleInRoiMode() {
        float[] wb = {100, 80, 200, 150};
        open(0x07, wb, wb);
        assertRoi(17, wb);
        picker(0);
        activity.findViewById(R.id.btn_autowb).performClick();
        drag(150, 115, 40, 20);
        assertRoi(17, wb);
        activity.findViewById(R.id.btn_roiwb).performClick();
        AppHost.idle();
        assertEquals(2, cam.GetValue(17));
        drag(150, 115, 40, 20);
        assertRoi(17, new float[]{140, 100, 240, 170});
    }
}
