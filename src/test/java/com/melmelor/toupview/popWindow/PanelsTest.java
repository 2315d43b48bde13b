/*
 * Robolectric tests that open each camera panel from the panel picker and check that sliders, mode
 * buttons and the TpLib parameter values stay in step both ways. open restarts the activity with
 * JVM system properties choosing the camera count and panel type, optionally wipes saved settings
 * and static panel state, seeds camera values, then opens a camera and waits for its progress bar
 * to go. picker, tap, bar and cameraSide then work on that activity and CameraFragment, each
 * followed by AppHost.idle so assertions see the settled UI. The tables read as (slider id, camera
 * parameter id) pairs, stepped through by two.
 */
package com.melmelor.toupview.popWindow;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;

import com.melmelor.AppHost;
import com.melmelor.MainActivity;
import com.melmelor.MyApp;
import com.melmelor.camlist.CameraItem;
import com.melmelor.toupview.CameraFragment;
import com.melmelor.toupview.TpLib;
import com.optika.mobileview.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The camera panels, opened from the panel picker of a stand-in network camera. */
@RunWith(RobolectricTestRunner.class)
public class PanelsTest {
    /** Slider id and camera parameter id, per panel. */
    private static final int[] WB = {R.id.sb_wbtemp, 9, R.id.sb_wbtint, 10};
    private static final int[] RGB = {R.id.sb_wbr, 2, R.id.sb_wbg, 3, R.id.sb_wbb, 4};
    private static final int[] AWB = {R.id.awb_temp_seekbar, 9};
    /**
     * sb_exposure (parameter 8) is the one slider here that slidersAndButtonsSendToTheCamera
     * expects to be disabled under CAM's manual exposure, so that test skips it.
     */
    private static final int[] EXP = {R.id.sb_exposure, 8, R.id.sb_exptime, 6, R.id.sb_gain, 7};
    private static final int[] LLEX = {R.id.sb_llextime, 6, R.id.sb_llexgain, 7};
    private static final int[] COLOR = {R.id.sb_hue, 12, R.id.sb_saturation, 13, R.id.sb_brightness, 14,
            R.id.sb_contrast, 11, R.id.sb_gamma, 15};
    private static final int[] MISC = {R.id.sb_sharpness, 1, R.id.sb_denoise, 5};
    /**
     * GetPanelType values, the sliders of the white-balance and exposure panels they give, and whether the
     * camera is in its auto modes when the panels are first shown.
     */
    private static final Object[][] VARIANTS = {{0x00, WB, EXP, false}, {0x31, RGB, LLEX, true}, {0x22, RGB, EXP, false},
            {0x03, RGB, null, false}, {0x04, AWB, null, true}, {0x26, WB, EXP, true}, {0x07, RGB, null, false}};
    /** Mode buttons of the white-balance and exposure panels, with their camera parameter. */
    private static final int[][] MODES = {{R.id.btn_autowb, 17, R.id.auto_awb, 17}, {R.id.auto_exp, 16, R.id.auto_llex, 16}};
    /** Camera values before the camera opens: manual exposure and white balance, none a default. */
    private static final int[] CAM = {16, 0, 17, 0, 9, 7000, 10, 1500, 2, 20, 3, -30, 4, 40, 6, 50000, 7, 400,
            8, 150, 11, 10, 12, -20, 13, 200, 14, 5, 15, 150, 1, 300, 5, 60, 20, 0, 19, 1};

    /**
     * The same TpLib object is read and written across every restart within a test, so values set
     * here are what the next open sees.
     */
    private final TpLib cam = TpLib.getInstance();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private CameraFragment fragment;

    @After
    public void tearDown() {
        // System properties are JVM-wide, so they are cleared after each test to keep one test's
        // camera count and panel type out of the next.
        System.clearProperty("tplib.cameras");
        System.clearProperty("tplib.panelType");
    }

    /**
     * Starts the app and opens camera `index` from the list (-1: the demo entry of an empty list). Given
     * camera values (id, value pairs) mean a fresh start: no saved settings, then the camera holds these values.
     */
    private void open(int panelType, int index, int... values) {
        // open may be called several times in one test; the previous activity is taken through
        // pause, stop and destroy before a new one starts.
        if (controller != null) controller.pause().stop().destroy();
        // A negative index gives zero cameras, so the list holds only its demo entry, and
        // Math.max(index, 0) below then picks item 0.
        System.setProperty("tplib.cameras", index < 0 ? "0" : "2");
        System.setProperty("tplib.panelType", String.valueOf(panelType));
        controller = AppHost.start();
        activity = controller.get();
        // Only a call with values wipes saved settings; open(0x00, 1) with no values keeps them,
        // which valuesAreSavedPerCameraAndRestored needs.
        if (values.length > 0) {
            // as a new process would have them
            MyApp.preferences.getEditor().clear().commit();
            // These static fields outlive the activity, so they are reset by hand; lightMode 2 is
            // the third check (check_dc) in panelsShowTheCameraValues.
            BasePanelFragment.lightMode = 2;
            BasePanelFragment.compensationOn = false;
        }
        // Values go in as (id, value) pairs after the app starts but before the camera opens, e.g.
        // CAM's first pair puts 0 into parameter 16.
        for (int i = 0; i < values.length; i += 2) cam.SetValue(values[i], values[i + 1]);
        GridView grid = activity.findViewById(R.id.grid_camlist);
        activity.openCamera((CameraItem) grid.getAdapter().getItem(Math.max(index, 0)));
        // waitFor's result is asserted, so a progress bar that never hides fails the test here
        // rather than later.
        assertTrue(AppHost.waitFor(() -> activity.findViewById(R.id.process_bar).getVisibility() != View.VISIBLE));
        // Kept for cameraSide, which calls into this fragment directly.
        fragment = (CameraFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    /** Clicks panel button `index` of the panel picker (a second click closes the panel). */
    private void picker(int index) {
        ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.toolScroller)).getChildAt(0)).getChildAt(index).performClick();
        // Idling lets the panel's show or hide finish before anything looks for its views.
        AppHost.idle();
    }

    /**
     * Returns null when the slider's panel is not in the layout.
     */
    private PanelSeekbar bar(int id) {
        return activity.findViewById(id);
    }

    /** A finger tap: press and release, then the click. */
    private void tap(int id) {
        View v = activity.findViewById(id);
        long t = SystemClock.uptimeMillis();
        // A real down/up pair, 20 ms apart at (1, 1), runs the view's own touch handling, not just
        // its click listener as performClick would.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 1, 1, 0));
        AppHost.idle();
    }

    /** The camera reports a change of its own (event 1416). */
    private void cameraSide(int id, int value) {
        // Goes straight to the handler that a camera report would reach, then idles so the panel
        // redraws.
        fragment.onPanelValueChanged(id, value);
        AppHost.idle();
    }

    /**
     * want is indexed by camera parameter id, so want[2] is the red value for RGB's sb_wbr.
     */
    private void assertBars(int[] bars, int[] want) {
        for (int k = 0; k < bars.length; k += 2)
            assertEquals("param " + bars[k + 1], want[bars[k + 1]], bar(bars[k]).getCurrentValue());
    }

    /** The auto buttons of panel `index` (if it has one) show the camera's mode. */
    private void assertModes(int index, int[] want) {
        // Only panels 0 and 1 have mode buttons; for any other index the loop body never runs. A
        // button absent from this panel variant is skipped.
        for (int k = 0; index < 2 && k < 4; k += 2) {
            View button = activity.findViewById(MODES[index][k]);
            // A button must be activated exactly when its parameter is non-zero, e.g. parameter 16
            // at 1 means auto exposure on.
            if (button != null) assertEquals(want[MODES[index][k + 1]] != 0, button.isActivated());
        }
    }

    @Test
    public void panelsShowTheCameraValues() {
        for (Object[] v : VARIANTS) {
            // Four extra slots are added after CAM's 38 entries; for auto variants they become
            // 16→1 and 17→1, otherwise they stay 0, 0 and just set parameter 0 to 0.
            int[] values = Arrays.copyOf(CAM, CAM.length + 4);
            if ((boolean) v[3]) System.arraycopy(new int[]{16, 1, 17, 1}, 0, values, CAM.length, 4);
            open((int) v[0], 0, values);
            int[] want = new int[21];
            // The reference is read back from the camera after opening, not taken from CAM, so
            // whatever the camera holds is what the sliders must show.
            for (int id = 0; id < 21; id++) want[id] = cam.GetValue(id);
            // Only the first variant (type 0x00) also gets the color and misc panels, at picker
            // indices 2 and 3.
            int[][] panels = v == VARIANTS[0] ? new int[][]{(int[]) v[1], (int[]) v[2], COLOR, MISC} : new int[][]{(int[]) v[1], (int[]) v[2]};
            for (int i = 0; i < panels.length; i++) {
                // Variants without an exposure panel have null there.
                if (panels[i] == null) continue;
                picker(i);
                assertBars(panels[i], want);
                assertModes(i, want);
                picker(i);
                // Shown again after camera-side changes made while it was hidden: values, and auto modes off.
                for (int k = 1; k < panels[i].length; k += 2) cameraSide(panels[i][k], want[panels[i][k]] += 3);
                // i = 0 sets parameter 17 (white-balance mode) and i = 1 sets 16 (exposure mode)
                // to 0 while the panel is hidden, so the reopened panel must show its auto mode
                // off.
                if (i < 2) cameraSide(16 + 1 - i, want[16 + 1 - i] = 0);
                picker(i);
                assertBars(panels[i], want);
                assertModes(i, want);
                picker(i);
            }
            if (v != VARIANTS[0]) continue;
            picker(4);
            int[] checks = {R.id.check_ac60, R.id.check_ac50, R.id.check_dc};
            // Exactly one check is visible, the one at lightMode, which open set to 2.
            for (int m = 0; m < 3; m++)
                assertEquals(m == BasePanelFragment.lightMode, activity.findViewById(checks[m]).getVisibility() == View.VISIBLE);
            picker(5);
            // CAM sets 20 to 0 and 19 to 1, so horizontal starts unchecked and vertical checked.
            assertFalse(((CheckBox) activity.findViewById(R.id.cb_horizontal)).isChecked());
            assertTrue(((CheckBox) activity.findViewById(R.id.cb_vertical)).isChecked());
            picker(5);
            // Both flips are swapped while the panel is hidden; reopening must show the new state.
            cameraSide(20, 1);
            cameraSide(19, 0);
            picker(5);
            assertTrue(((CheckBox) activity.findViewById(R.id.cb_horizontal)).isChecked());
            assertFalse(((CheckBox) activity.findViewById(R.id.cb_vertical)).isChecked());
        }
    }

    @Test
    public void slidersAndButtonsSendToTheCamera() {
        for (Object[] v : VARIANTS) {
            open((int) v[0], 0, CAM);
            int[][] panels = v == VARIANTS[0] ? new int[][]{(int[]) v[1], (int[]) v[2], COLOR, MISC} : new int[][]{(int[]) v[1], (int[]) v[2]};
            for (int i = 0; i < panels.length; i++) {
                if (panels[i] == null) continue;
                picker(i);
                for (int k = 0; k < panels[i].length; k += 2) {
                    PanelSeekbar b = bar(panels[i][k]);
                    if (panels[i][k] == R.id.sb_exposure) {
                        assertFalse(b.isEnabled());
                        continue;
                    }
                    SeekBar s = b.findViewById(R.id.seekbar_bar);
                    // The target comes from the slider's value, not its progress: seven progress
                    // steps must move the value by seven, e.g. hue -20 to -13.
                    int want = b.getCurrentValue() + 7;
                    s.setProgress(s.getProgress() + 7);
                    AppHost.idle();
                    assertEquals("param " + panels[i][k + 1], want, cam.GetValue(panels[i][k + 1]));
                    // The slider's own display must follow the value sent.
                    assertEquals(want, b.getCurrentValue());
                }
                picker(i);
            }
            // Only variant 0x31 has the low-light exposure panel; its plus button adds 100 to
            // parameter 6, e.g. 50000 to 50100.
            if (v[2] == LLEX) {
                picker(1);
                int time = cam.GetValue(6);
                bar(R.id.sb_llextime).findViewById(R.id.seekbar_plus).performClick();
                AppHost.idle();
                assertEquals(time + 100, cam.GetValue(6));
            }
            if (v != VARIANTS[0]) continue;
            picker(1);
            int gain = cam.GetValue(7);
            // The gain minus button takes one off parameter 7, e.g. 400 to 399.
            bar(R.id.sb_gain).findViewById(R.id.seekbar_minus).performClick();
            AppHost.idle();
            assertEquals(gain - 1, cam.GetValue(7));
            picker(4);
            // AC50 sets parameter 18 to 1 and AC60 back to 0; the AC50 check becomes INVISIBLE,
            // not GONE.
            tap(R.id.btn_AC50);
            assertEquals(1, cam.GetValue(18));
            assertEquals(View.VISIBLE, activity.findViewById(R.id.check_ac50).getVisibility());
            tap(R.id.btn_AC60);
            assertEquals(0, cam.GetValue(18));
            assertEquals(View.INVISIBLE, activity.findViewById(R.id.check_ac50).getVisibility());
            picker(5);
            // Each tap toggles its flip: horizontal goes from 0 to 1, vertical from 1 to 0 and its
            // box unchecks.
            tap(R.id.linear_horizontal);
            assertEquals(1, cam.GetValue(20));
            tap(R.id.linear_vertical);
            assertEquals(0, cam.GetValue(19));
            assertFalse(((CheckBox) activity.findViewById(R.id.cb_vertical)).isChecked());
        }
    }

    @Test
    public void resetAsksThenSendsTheDefaults() {
        // type, then per panel: picker index, reset button, sliders reset
        Object[][] cases = {{0x00, 0, R.id.default_wb, WB, 1, R.id.default_exp, new int[]{R.id.sb_exptime, 6, R.id.sb_gain, 7},
                2, R.id.default_color, COLOR, 3, R.id.default_misc, MISC},
                {0x33, 0, R.id.default_rgbwb, RGB, 1, R.id.default_llex, LLEX}, {0x04, 0, R.id.default_awb, new int[0]}};
        for (Object[] c : cases) {
            open((int) c[0], 0, CAM);
            for (int p = 1; p < c.length; p += 3) {
                // The exposure case lists only time and gain; the auto white-balance case lists
                // none, so only the dialog and mode are checked.
                int[] bars = (int[]) c[p + 2];
                picker((int) c[p]);
                tap((int) c[p + 1]);
                Dialog dialog = ShadowDialog.getLatestDialog();
                assertTrue(dialog.isShowing());
                // Cancel must change nothing: parameter 17 stays at CAM's 0, and each parameter
                // still differs from its default, which holds because CAM sets none to a default.
                dialog.findViewById(R.id.btn_cancel).performClick();
                AppHost.idle();
                assertEquals(0, cam.GetValue(17));
                for (int k = 1; k < bars.length; k += 2)
                    assertTrue("param " + bars[k], cam.GetValue(bars[k]) != cam.getParam(bars[k], true).defaultValue);
                tap((int) c[p + 1]);
                // Confirming sends each listed parameter's default, and the sliders must show
                // those defaults.
                ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
                AppHost.idle();
                int[] want = new int[21];
                for (int k = 1; k < bars.length; k += 2) {
                    want[bars[k]] = cam.getParam(bars[k], true).defaultValue;
                    assertEquals("param " + bars[k], want[bars[k]], cam.GetValue(bars[k]));
                }
                assertBars(bars, want);
                picker((int) c[p]);
            }
        }
        // The auto white balance panel resets to auto mode, where the camera sets the temperature.
        assertEquals(1, cam.GetValue(17));
        assertFalse(bar(R.id.awb_temp_seekbar).isEnabled());
        assertEquals(cam.GetValue(9), bar(R.id.awb_temp_seekbar).getCurrentValue());
    }

    @Test
    public void autoAndOnePushModesSwitch() {
        open(0x00, 0, CAM);
        picker(0);
        // Turning auto white balance on lets the camera change the temperature away from CAM's
        // 7000; the slider must follow.
        tap(R.id.auto_wb);
        assertEquals(1, cam.GetValue(17));
        assertTrue(cam.GetValue(9) != 7000);
        assertEquals(cam.GetValue(9), bar(R.id.sb_wbtemp).getCurrentValue());
        picker(1);
        // The first tap turns auto exposure on, the second off; sb_exposure is enabled only in
        // auto, time and gain only in manual.
        for (int auto = 1; auto >= 0; auto--) {
            tap(R.id.auto_exp);
            assertEquals(auto, cam.GetValue(16));
            assertEquals(auto == 1, activity.findViewById(R.id.auto_exp).isActivated());
            assertEquals(auto == 1, bar(R.id.sb_exposure).isEnabled());
            assertEquals(auto == 0, bar(R.id.sb_exptime).isEnabled());
            assertEquals(auto == 0, bar(R.id.sb_gain).isEnabled());
            assertEquals(cam.GetValue(6), bar(R.id.sb_exptime).getCurrentValue());
            assertEquals(cam.GetValue(7), bar(R.id.sb_gain).getCurrentValue());
        }

        // Parameter 17 is traced through these taps: autowb 0→1, roiwb 1→2, onepush 2→3, roiwb
        // 3→1, autowb 1→0.
        open(0x31, 1, CAM);
        picker(0);
        tap(R.id.btn_autowb);
        assertEquals(1, cam.GetValue(17));
        assertFalse(bar(R.id.sb_wbr).isEnabled());
        assertEquals(cam.GetValue(2), bar(R.id.sb_wbr).getCurrentValue());
        assertEquals(cam.GetValue(4), bar(R.id.sb_wbb).getCurrentValue());
        tap(R.id.btn_roiwb);
        assertEquals(2, cam.GetValue(17));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_onepush_wb).getVisibility());
        tap(R.id.btn_onepush_wb);
        assertEquals(3, cam.GetValue(17));
        tap(R.id.btn_roiwb);
        assertEquals(1, cam.GetValue(17));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_autowb).getVisibility());
        tap(R.id.btn_autowb);
        assertEquals(0, cam.GetValue(17));
        assertTrue(bar(R.id.sb_wbg).isEnabled());
        picker(1);
        tap(R.id.auto_llex);
        assertEquals(1, cam.GetValue(16));
        assertFalse(bar(R.id.sb_llexgain).isEnabled());
        // The compensation button sets parameter 0 to 1 while auto exposure is on.
        tap(R.id.conpensation_llex);
        assertEquals(1, cam.GetValue(0));
        tap(R.id.auto_llex);
        assertEquals(0, cam.GetValue(16));
        assertTrue(bar(R.id.sb_llextime).isEnabled());

        open(0x03, 0, CAM);
        picker(0);
        // One push sets parameter 17 to 1, and the green slider shows the value the camera then
        // holds.
        tap(R.id.push_rgbwb);
        assertEquals(1, cam.GetValue(17));
        assertEquals(cam.GetValue(3), bar(R.id.sb_wbg).getCurrentValue());

        open(0x04, 1, CAM);
        picker(0);
        // auto_awb toggles parameter 17 to 1 then 0; the temperature slider is enabled only at 0.
        for (int auto = 1; auto >= 0; auto--) {
            tap(R.id.auto_awb);
            assertEquals(auto, cam.GetValue(17));
            assertEquals(auto == 0, bar(R.id.awb_temp_seekbar).isEnabled());
            assertEquals(cam.GetValue(9), bar(R.id.awb_temp_seekbar).getCurrentValue());
        }
    }

    @Test
    public void cameraSideChangesMoveTheSliders() {
        Object[][] cases = {{0x00, WB, EXP, COLOR, MISC}, {0x31, RGB, LLEX}, {0x03, RGB}, {0x04, AWB}};
        for (Object[] c : cases) {
            open((int) c[0], 0, CAM);
            // c[0] is the panel type, so panel i's slider table is c[i + 1].
            for (int i = 0; i + 1 < c.length; i++) {
                int[] bars = (int[]) c[i + 1];
                // Opened, closed and opened again: the panel is listening once more.
                picker(i);
                picker(i);
                picker(i);
                for (int k = 0; k < bars.length; k += 2) {
                    // The range is taken from the camera's parameter, so each slider is tested at
                    // and beyond its own limits.
                    int id = bars[k + 1], min = cam.getParam(id, true).minValue, max = cam.getParam(id, true).maxValue;
                    cameraSide(id, min + 1);
                    assertEquals("param " + id, min + 1, bar(bars[k]).getCurrentValue());
                    // Values outside the range are clamped, on the slider and in the value kept.
                    fragment.onPanelValueChanged(id, max + 1000);
                    AppHost.idle();
                    assertEquals("param " + id, max, bar(bars[k]).getCurrentValue());
                    // The clamped maximum is also what the parameter itself keeps.
                    assertEquals(max, cam.getParam(id, true).value);
                    fragment.onPanelValueChanged(id, min - 1000);
                    AppHost.idle();
                    assertEquals("param " + id, min, bar(bars[k]).getCurrentValue());
                }
                // Compared by reference to the shared tables, so only the full exposure panel gets
                // the auto-mode check.
                if (bars == EXP) {
                    cameraSide(16, 1);
                    assertTrue(activity.findViewById(R.id.auto_exp).isActivated());
                    assertTrue(bar(R.id.sb_exposure).isEnabled());
                }
                if (bars == LLEX) {
                    cameraSide(0, 1);
                    assertTrue(activity.findViewById(R.id.conpensation_llex).isActivated());
                }
                picker(i);
            }
            // For 0x31 and 0x04, a camera-side auto white balance activates the auto button and
            // disables the panel's first slider (sb_wbr or awb_temp_seekbar).
            if (c[0].equals(0x31) || c[1] == AWB) {
                picker(0);
                cameraSide(17, 1);
                assertTrue(activity.findViewById(c[1] == AWB ? R.id.auto_awb : R.id.btn_autowb).isActivated());
                assertFalse(bar(((int[]) c[1])[0]).isEnabled());
            }
            if (c != cases[0]) continue;
            picker(4);
            picker(4);
            picker(4);
            // Parameter 18 at 1 shows the AC50 check and hides the DC one.
            cameraSide(18, 1);
            assertEquals(View.VISIBLE, activity.findViewById(R.id.check_ac50).getVisibility());
            assertEquals(View.INVISIBLE, activity.findViewById(R.id.check_dc).getVisibility());
            picker(5);
            picker(5);
            picker(5);
            cameraSide(20, 1);
            cameraSide(19, 0);
            assertTrue(((CheckBox) activity.findViewById(R.id.cb_horizontal)).isChecked());
            assertFalse(((CheckBox) activity.findViewById(R.id.cb_vertical)).isChecked());
        }
    }

    @Test
    public void panelsComeBackWithTheCamera() {
        // A saturation range wider than the slider's first one shows the value within it.
        open(0x00, 0, CAM);
        // Parameter 5, shown on sb_denoise, gets its maximum raised to 200 before its panel first
        // opens; the slider must still show 150.
        cam.getParam(5, true).maxValue = 200;
        cam.SetValue(5, 150);
        picker(3);
        assertEquals(150, bar(R.id.sb_denoise).getCurrentValue());
        picker(3);
        // type, then per panel: picker index and the controls it disables while the camera is down
        Object[][] cases = {{0x00, 0, new int[]{R.id.default_wb}, 1, new int[]{R.id.auto_exp, R.id.default_exp},
                2, new int[]{R.id.default_color}, 3, new int[]{R.id.default_misc}, 4, new int[]{R.id.btn_AC50},
                5, new int[]{R.id.linear_vertical}}, {0x31, 0, new int[]{R.id.btn_autowb, R.id.btn_roiwb, R.id.sb_wbr},
                1, new int[]{R.id.auto_llex, R.id.default_llex}}, {0x03, 0, new int[]{R.id.default_rgbwb}},
                {0x04, 0, new int[]{R.id.default_awb}}};
        // Failures are gathered by resource name so one assertion lists every control left
        // disabled.
        List<String> wrong = new ArrayList<>();
        for (Object[] c : cases) {
            open((int) c[0], 0, CAM);
            CameraItem item = (CameraItem) ((GridView) activity.findViewById(R.id.grid_camlist)).getAdapter().getItem(0);
            for (int p = 1; p < c.length; p += 2) {
                picker((int) c[p]);
                for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                    if (!(f instanceof BasePanelFragment) || !f.isVisible()) continue;
                    // For each visible panel, a refresh with the camera released and another after
                    // it is reopened must leave the listed controls enabled.
                    cam.ReleaseCamera();
                    ((BasePanelFragment) f).refreshPanel();
                    cam.OpenCamera(item);
                    ((BasePanelFragment) f).refreshPanel();
                }
                for (int id : (int[]) c[p + 1])
                    if (!activity.findViewById(id).isEnabled()) wrong.add(activity.getResources().getResourceEntryName(id));
                picker((int) c[p]);
            }
            if (c != cases[0]) continue;
            // Shown again, the flip panel checks the flip the camera still has.
            picker(5);
            // CAM set parameter 19 to 1, and the flip panel must still show it checked after the
            // camera came back.
            if (!((CheckBox) activity.findViewById(R.id.cb_vertical)).isChecked()) wrong.add("cb_vertical");
        }
        assertEquals(new ArrayList<>(), wrong);
    }

    @Test
    public void valuesAreSavedPerCameraAndRestored() {
        open(0x00, 0, CAM);
        picker(2);
        SeekBar hue = bar(R.id.sb_hue).findViewById(R.id.seekbar_bar);
        // Hue moves seven steps from CAM's -20 to -13.
        hue.setProgress(hue.getProgress() + 7);
        AppHost.idle();
        picker(4);
        tap(R.id.btn_AC50);
        // The camera is left through the list button before the next restart.
        tap(R.id.btn_camlist);
        int[] want = CAM.clone();
        // Index 2 * 11 + 1 = 23 is the value slot of CAM's twelfth pair, (12, -20).
        want[2 * 11 + 1] = -13; // id 12, the hue

        // Restarted: the camera starts at its defaults. Camera 1 has nothing saved and keeps them.
        open(0x00, 1);
        // With no values, nothing is wiped; camera 1 had nothing saved, so every CAM parameter
        // must be at its default.
        for (int i = 0; i < want.length; i += 2)
            assertEquals("param " + want[i], cam.getParam(want[i], true).defaultValue, cam.GetValue(want[i]));
        // Camera 0 must get back CAM's values with hue -13, then show -13 and the AC50 check.
        open(0x00, 0);
        for (int i = 0; i < want.length; i += 2)
            assertEquals("param " + want[i], want[i + 1], cam.GetValue(want[i]));
        picker(2);
        assertEquals(-13, bar(R.id.sb_hue).getCurrentValue());
        picker(4);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.check_ac50).getVisibility());
    }

    @Test
    public void demoPanelsOpenAgainWithTheirControlsDisabled() {
        for (int type : new int[]{0x00, 0x30}) {
            // as in a new process: no camera was opened yet
            BasePanelFragment.autoExposureParam = null;
            open(type, -1, CAM);
            // Each of the six panel buttons is clicked four times, so every panel is shown twice.
            for (int i = 0; i < 6; i++) {
                picker(i);
                picker(i);
                picker(i);
                picker(i);
            }
            // The exposure-time slider differs by type: sb_exptime for 0x00, sb_llextime for 0x30.
            for (int id : new int[]{R.id.sb_wbtemp, type == 0 ? R.id.sb_exptime : R.id.sb_llextime, R.id.sb_hue, R.id.sb_denoise}) {
                assertFalse(bar(id).isEnabled());
            }
            assertFalse(activity.findViewById(R.id.linear_vertical).isEnabled());
        }
    }
}
