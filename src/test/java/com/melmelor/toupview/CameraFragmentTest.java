/*
 * Drives MainActivity under Robolectric in a landscape 640x360 dp screen with native graphics,
 * opening the first entry of the camera list. start() launches the app, reads the first list item,
 * and writes preferences whose keys may name that camera. open() opens it and waits until the
 * progress bar is hidden. The tests then check the logged open states, applied settings, saved
 * photos and videos, the resolution popup, zoom and pan gestures, the disconnect dialog, panels,
 * bars and the magnifier. Touches are built as MotionEvents and sent through the activity at
 * window coordinates, and pictures are compared by summed RGB distance.
 */
package com.melmelor.toupview;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.melmelor.AppHost;
import com.melmelor.MainActivity;
import com.melmelor.MyApp;
import com.melmelor.camlist.CameraItem;
import com.melmelor.camlist.CameraListFragment;
import com.melmelor.file.AnnotationExporter;
import com.melmelor.file.FileManager;
import com.melmelor.toolbar.GraphicLayer;
import com.melmelor.toupview.popWindow.AddCalibrationFragment;
import com.melmelor.toupview.popWindow.ColorPanel;
import com.melmelor.toupview.popWindow.ExposurePanel;
import com.melmelor.toupview.popWindow.FlipPanel;
import com.melmelor.toupview.popWindow.LightPanel;
import com.melmelor.toupview.popWindow.MiscPanel;
import com.melmelor.toupview.popWindow.PropsetPanelFragment;
import com.melmelor.toupview.popWindow.WhiteBalancePanel;
import com.melmelor.util.JsonUtils;
import com.optika.mobileview.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The camera screen as MainActivity opens it from the camera list (stand-in network camera, or the demo entry). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
public class CameraFragmentTest {
    /**
     * Held so tearDown can pause, stop and destroy the activity; it stays null if a test fails
     * before start().
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private CameraFragment fragment;
    private CameraItem item;

    @After
    public void tearDown() {
        // System properties belong to the whole JVM, so without clearing, one test's camera
        // setting would carry into the next.
        System.clearProperty("tplib.cameras");
        if (controller != null)
            controller.pause().stop().destroy();
    }

    /** Starts the app and takes the first entry of the camera list; prefs are written before the camera opens. */
    private void start(boolean demo, Object... prefs) {
        if (demo)
            System.setProperty("tplib.cameras", "0");
        // currentPage is static, so it is reset here to keep a previous test's page from leaking
        // in.
        MainActivity.currentPage = PageType.PAGE_NONE;
        controller = AppHost.start();
        activity = controller.get();
        GridView grid = activity.findViewById(R.id.grid_camlist);
        // The first grid entry is the camera every test opens; the demo tests assert that it is
        // disabled in the list.
        item = (CameraItem) grid.getAdapter().getItem(0);
        android.content.SharedPreferences.Editor editor = MyApp.preferences.getEditor();
        // prefs holds key/value pairs. For example, ("<cam>", 2) stores 2 under the camera's
        // unique key, which the resolution test later reads back as the live size index.
        for (int i = 0; i < prefs.length; i += 2) {
            // "<cam>" is replaced by the item's unique key, so "<cam>_Param20" becomes that
            // camera's saved value for parameter 20.
            String key = ((String) prefs[i]).replace("<cam>", item.getUniqueKey());
            // The value's type picks the editor call; anything that is not a Boolean or Integer is
            // cast to String and fails with ClassCastException if it is another type.
            if (prefs[i + 1] instanceof Boolean) editor.putBoolean(key, (Boolean) prefs[i + 1]);
            else if (prefs[i + 1] instanceof Integer) editor.putInt(key, (Integer) prefs[i + 1]);
            else editor.putString(key, (String) prefs[i + 1]);
        }
        // commit() writes synchronously, so the values are in place before open() lets the camera
        // read them.
        editor.commit();
    }

    private void open() {
        activity.openCamera(item);
        AppHost.idle();
        // The camera screen is looked up after idling, once the fragment transaction has run.
        fragment = (CameraFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
        // A hidden progress bar marks the end of opening; the assertion fails if the wait gives up
        // first.
        assertTrue(AppHost.waitFor(() -> view(R.id.process_bar).getVisibility() != View.VISIBLE));
    }

    private <T extends View> T view(int id) {
        return fragment.getView().findViewById(id);
    }

    /**
     * Alpha is ignored and the result runs from 0 to 765; for example, pure red against black
     * gives 255.
     */
    private static int dist(int a, int b) {
        return Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b)) + Math.abs(Color.blue(a) - Color.blue(b));
    }

    private void idleFor(long ms) {
        // Advances the paused main looper's clock, running every post that falls due within ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private Fragment shownPanel() {
        // Idling first applies pending fragment transactions; the first added, unhidden fragment
        // in panelContainer is returned, or null if there is none.
        AppHost.idle();
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f.getId() == R.id.panelContainer && f.isAdded() && !f.isHidden())
                return f;
        return null;
    }

    private List<String> savedNames(FileManager.FileType type) {
        List<String> names = new ArrayList<>();
        for (FileManager.FileItem f : MyApp.fileStorage.listFiles(f -> f.getType() == type))
            names.add(f.getName());
        return names;
    }

    private String path(String name) {
        // Gives the path of the first stored file whose name matches exactly, or null.
        for (FileManager.FileItem f : MyApp.fileStorage.listFiles(f -> true))
            if (f.getName().equals(name)) return f.getPath();
        return null;
    }

    private String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Gives null when no dialog was ever shown or the latest one is dismissed; otherwise it
        // gives the note text of that dialog.
        return dialog == null || !dialog.isShowing() ? null : ((TextView) dialog.findViewById(R.id.editNote_text)).getText().toString();
    }

    /** One touch event at t ms after down; points are x,y pairs (two pairs = two fingers). */
    private boolean touch(long down, long t, int action, float... xy) {
        // Integer division drops an odd trailing value; four floats make two pointers.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            // Pointer ids equal their indices, which pinch() relies on when it puts index 1 into
            // the pointer-index bits.
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = coords[i].size = 1;
        }
        // The event time is down + t, so one gesture's events share a down time and keep their
        // relative timing; the precisions are 1 and the other fields are 0.
        MotionEvent e = MotionEvent.obtain(down, down + t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        // Sending through the activity lets the view under the point receive the event, as a real
        // touch would.
        return activity.dispatchTouchEvent(e);
    }

    private void tap(float x, float y) {
        long down = SystemClock.uptimeMillis();
        touch(down, 0, MotionEvent.ACTION_DOWN, x, y);
        // Down and up come 50 ms apart at the same point.
        touch(down, 50, MotionEvent.ACTION_UP, x, y);
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("MobileView"))
            if (log.msg.matches("[A-Z_]+")) states.add(log.msg);
        return states;
    }

    @Test
    public void liveCameraOpensStreamAndAppliesSavedSettings() {
        ParamValue hflip = new ParamValue(0, 1, 0, true);
        // Value 1 is saved as JSON under "<cam>_Param20", and the test then expects GetValue(20)
        // to be 1 after opening.
        hflip.value = 1;
        start(false, "<cam>", 2, "<cam>_Param20", JsonUtils.toJson(hflip));
        open();

        TpLib camera = TpLib.getInstance();
        assertEquals(Arrays.asList("OPEN_OK", "STREAM_OK", "INIT_PARA"), states());
        assertEquals(1, CameraFragment.glViewContainer.getChildCount());
        assertEquals(2, camera.GetLiveSizeIndex());
        assertEquals(1, camera.GetValue(20));
        // Parameter 7 has no saved preference, so it must be left at its default.
        assertEquals(camera.getParam(7, true).defaultValue, camera.GetValue(7));
        // The first child of the tool scroller's content holds the panel picker buttons.
        ViewGroup picker = (ViewGroup) ((ViewGroup) view(R.id.toolScroller)).getChildAt(0);
        assertTrue(picker.getChildAt(0).isEnabled());
        assertTrue(fragment.isCameraAlive());
    }

    @Test
    public void openFailureShowsTheDialogAndRetryGoesBackToTheList() {
        start(false);
        // The property changes after the list has loaded; the test waits until the first item
        // turns disabled and then opens the item read earlier.
        System.setProperty("tplib.cameras", "0");
        GridView grid = activity.findViewById(R.id.grid_camlist);
        assertTrue(AppHost.waitFor(() -> !((CameraItem) grid.getAdapter().getItem(0)).isEnabled()));
        activity.openCamera(item);
        assertTrue(AppHost.waitFor(() -> dialogText() != null));
        fragment = (CameraFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_container);

        assertEquals(activity.getString(R.string.str_open_cam_fail), dialogText());
        assertEquals(Arrays.asList("OPEN_FAIL"), states());
        // Opening never finished, so the progress bar is still showing behind the dialog.
        assertEquals(View.VISIBLE, view(R.id.process_bar).getVisibility());
        // OK on the failure dialog removes the camera screen, activates the list tab and disables
        // the main view tab.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        AppHost.idle();
        assertFalse(fragment.isAdded());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof CameraListFragment);
        assertTrue(activity.findViewById(R.id.btn_camlist).isActivated());
        assertFalse(activity.findViewById(R.id.btn_mainview).isEnabled());
    }

    @Test
    public void demoCameraShowsItsStaticPicture() throws Exception {
        start(true);
        assertFalse(item.isEnabled());
        open();

        Bitmap demo = CameraListFragment.demoBitmap;
        GlPreviewView gl = (GlPreviewView) CameraFragment.glViewContainer.getChildAt(0);
        // The preview's video size is the demo bitmap's size.
        assertEquals(demo.getWidth(), gl.getCurrentVideoSize().x);
        assertEquals(demo.getHeight(), gl.getCurrentVideoSize().y);
        Bitmap shot = drawn(gl);
        // The same relative spots are compared in the drawn preview and in the bitmap, with a
        // tolerance of 60 in summed RGB distance.
        for (float[] p : new float[][]{{0.25f, 0.25f}, {0.5f, 0.5f}, {0.75f, 0.8f}}) {
            assertTrue(dist(shot.getPixel((int) (p[0] * shot.getWidth()), (int) (p[1] * shot.getHeight())), demo.getPixel((int) (p[0] * demo.getWidth()), (int) (p[1] * demo.getHeight()))) < 60);
        }
        assertFalse(fragment.isCameraAlive());
        // With no live camera, the main view tab's long click, which opens the resolution popup in
        // the live test, is off.
        assertFalse(activity.findViewById(R.id.btn_mainview).isLongClickable());

        // A camera found later shows its own frames, also after the list polled the other camera.
        activity.findViewById(R.id.btn_camlist).performClick();
        System.setProperty("tplib.cameras", "2");
        GridView grid = activity.findViewById(R.id.grid_camlist);
        // After the property change, the test waits until the list shows the first entry as
        // enabled before opening it.
        assertTrue(AppHost.waitFor(() -> ((CameraItem) grid.getAdapter().getItem(0)).isEnabled()));
        item = (CameraItem) grid.getAdapter().getItem(0);
        open();
        // At most one of the five top spots may match the demo picture, so the preview is not
        // still showing it.
        assertTrue(alike(drawn((GlPreviewView) CameraFragment.glViewContainer.getChildAt(0)), demo) < 2);
        activity.findViewById(R.id.btn_camlist).performClick();
        assertTrue(AppHost.waitFor(() -> ((CameraItem) grid.getAdapter().getItem(0)).getPreview() != null
                && ((CameraItem) grid.getAdapter().getItem(1)).getPreview() != null));
        activity.findViewById(R.id.btn_mainview).performClick();
        idleFor(300);
        shot = drawn((GlPreviewView) CameraFragment.glViewContainer.getChildAt(0));
        // More than two spots match item 0's preview and fewer than two match item 1's, so the
        // preview shows the opened camera even after the list fetched the other one's picture.
        assertTrue(alike(shot, ((CameraItem) grid.getAdapter().getItem(0)).getPreview()) > 2);
        assertTrue(alike(shot, ((CameraItem) grid.getAdapter().getItem(1)).getPreview()) < 2);
    }

    /** The preview as it draws itself now (after the camera stand-in's next frame). */
    private Bitmap drawn(GlPreviewView gl) throws InterruptedException {
        // Real time passes here, not looper time.
        Thread.sleep(100);
        Bitmap shot = Bitmap.createBitmap(gl.getWidth(), gl.getHeight(), Bitmap.Config.ARGB_8888);
        gl.draw(new Canvas(shot));
        return shot;
    }

    /** How many of five spots along the top of a picture have the colour of the same spot in the other. */
    private static int alike(Bitmap a, Bitmap b) {
        int n = 0;
        // i runs 1, 3, 5, 7, 9, giving spots at 10% to 90% of the width at 10% of the height, with
        // a tolerance of 40; the result is 0 to 5.
        for (int i = 1; i < 10; i += 2)
            if (dist(a.getPixel(a.getWidth() * i / 10, a.getHeight() / 10), b.getPixel(b.getWidth() * i / 10, b.getHeight() / 10)) < 40) n++;
        return n;
    }

    @Test
    public void livePhotoIsSavedWithTheShapesInItsPictureData() {
        // With image_index 6 and prefix "LAB" the photo is named LAB_0007.JPG. Layers are saved
        // but not burned in, so the shape goes into the picture's data.
        start(false, "Config_Prefx", "LAB", "image_index", 6, "Config_SaveWithLayer", true, "Config_SaveWithBurn", false);
        open();
        view(R.id.btn_rectangle).performClick();
        GraphicLayer layer = view(R.id.videographicview);
        assertEquals(1, layer.getGraphicList().size());

        View capture = view(R.id.btn_capture);
        capture.performClick();
        // The capture button stays disabled until the save finishes.
        assertFalse(capture.isEnabled());
        assertTrue(AppHost.waitFor(() -> capture.isEnabled()));
        assertEquals(activity.getString(R.string.str_picsave_success), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("LAB_0007.JPG"), savedNames(FileManager.FileType.TYPE_IMAGE));
        String saved = path("LAB_0007.JPG");
        // One rectangle is read back from the saved JPEG's data, and the pixels themselves are
        // full 1920-wide frames.
        assertEquals(1, AnnotationExporter.loadAnnotations(saved, 1920, 1080, new AnnotationExporter.ExportState()).size());
        assertEquals(1920, BitmapFactory.decodeFile(saved).getWidth());

        // Leaving the camera screen stores the advanced index 7 and the prefix in preferences.
        activity.findViewById(R.id.btn_camlist).performClick();
        AppHost.idle();
        assertEquals(7, MyApp.preferences.getPreferences().getInt("image_index", -1));
        assertEquals("LAB", MyApp.preferences.getPreferences().getString("Config_Prefx", null));
    }

    @Test
    public void demoPhotoIsTheDemoPictureWithTheShapesBurnedIn() throws Exception {
        start(true, "Config_Prefx", "IMG", "Config_SaveWithLayer", true, "Config_SaveWithBurn", true);
        File old = new File(MyApp.getFilesDirectory(), "old.jpg");
        try (FileOutputStream out = new FileOutputStream(old)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        // No image_index is written, and the next saved name is IMG_0042.JPG, one past this
        // existing file.
        MyApp.fileStorage.saveFile(old, "IMG_0041.JPG", android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        open();
        view(R.id.btn_rectangle).performClick();

        view(R.id.btn_capture).performClick();
        assertTrue(AppHost.waitFor(() -> activity.getString(R.string.str_picsave_success).equals(ShadowToast.getTextOfLatestToast())));
        String saved = path("IMG_0042.JPG");
        assertNotNull(saved);
        // With burning on, no shapes remain in the picture's data.
        assertEquals(0, AnnotationExporter.loadAnnotations(saved, 1920, 1080, new AnnotationExporter.ExportState()).size());
        Bitmap photo = BitmapFactory.decodeFile(saved), demo = CameraListFragment.demoBitmap;
        assertEquals(demo.getWidth(), photo.getWidth());
        int changed = 0;
        // Only every other row and column is visited, about a quarter of the pixels.
        for (int y = 0; y < demo.getHeight(); y += 2)
            for (int x = 0; x < demo.getWidth(); x += 2)
                if (dist(photo.getPixel(x, y), demo.getPixel(x, y)) > 150) changed++;
        // More than 20 strongly changed samples show the rectangle was drawn, while the 1/40 bound
        // keeps the change to a small part of the picture.
        assertTrue(changed > 20 && changed < demo.getWidth() * demo.getHeight() / 40);
    }

    @Test
    public void recordingRunsTheClockAndSavesTheVideo() throws Exception {
        start(false);
        open();
        View capture = view(R.id.btn_capture), record = view(R.id.btn_record), mainTab = activity.findViewById(R.id.btn_mainview);
        TextView clock = view(R.id.text_mode);
        // An upward fling on the capture button switches to recording mode, showing the record
        // button and the downward hint.
        fling(capture, -1);
        assertEquals(View.GONE, capture.getVisibility());
        assertEquals(View.VISIBLE, record.getVisibility());
        assertEquals(View.VISIBLE, view(R.id.hint_down).getVisibility());

        record.performClick();
        assertTrue(AppHost.waitFor(() -> record.isActivated()));
        assertEquals(View.VISIBLE, clock.getVisibility());
        assertFalse(mainTab.isLongClickable());
        // A downward fling during recording does not leave recording mode.
        fling(record, 1);
        assertEquals(View.VISIBLE, record.getVisibility());
        // The clock needs a real second to pass; advancing the looper afterwards lets its text
        // update, e.g. to "00:00:01".
        Thread.sleep(1100);
        idleFor(200);
        assertTrue(clock.getText().toString(), clock.getText().toString().matches("00:00:0[1-9]"));

        record.performClick();
        // Stopping hides the clock and restores the tab's long click at once, while the success
        // toast waits for the save.
        assertEquals(View.INVISIBLE, clock.getVisibility());
        assertTrue(mainTab.isLongClickable());
        assertTrue(AppHost.waitFor(() -> activity.getString(R.string.str_recordsave_success).equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(record.isActivated());
        List<String> videos = savedNames(FileManager.FileType.TYPE_VIDEO);
        assertEquals(1, videos.size());
        // The name is "VIDEO_" followed by fourteen digits and ".MP4".
        assertTrue(videos.get(0), videos.get(0).matches("VIDEO_\\d{14}\\.MP4"));
        // Once recording has stopped, a downward fling brings the capture button back.
        fling(record, 1);
        assertEquals(View.VISIBLE, capture.getVisibility());
    }

    @Test
    public void pausingWhileRecordingDropsTheVideoAndBringsBackTheFpsMode() {
        start(false);
        open();
        View record = view(R.id.btn_record), mainTab = activity.findViewById(R.id.btn_mainview);
        fling(view(R.id.btn_capture), -1);
        record.performClick();
        assertTrue(AppHost.waitFor(() -> record.isActivated()));

        // Leaving the camera screen mid-recording stops it, and neither a listed video nor an MP4
        // file in the files directory remains.
        activity.findViewById(R.id.btn_camlist).performClick();
        AppHost.idle();
        assertFalse(TpLib.getInstance().IsRecording());
        assertTrue(AppHost.waitFor(() -> !record.isActivated()));
        mainTab.performClick();
        AppHost.idle();
        assertEquals(View.INVISIBLE, view(R.id.text_mode).getVisibility());
        assertTrue(mainTab.isLongClickable());
        assertEquals(0, savedNames(FileManager.FileType.TYPE_VIDEO).size());
        assertEquals(0, MyApp.getFilesDirectory().list((d, name) -> name.endsWith(".MP4")).length);
    }

    /** A vertical fling on a button: dir -1 up, 1 down. */
    private void fling(View button, int dir) {
        long down = SystemClock.uptimeMillis();
        // Events are sent straight to the button, so coordinates are its own. The finger starts
        // 100 px below its middle at x 10 and moves 40 px per step, 10 ms apart: down at y, then
        // y+40·dir, y+80·dir, and up at y+120·dir.
        float y = button.getHeight() / 2f + 100;
        for (int i = 0; i <= 3; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 3 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            button.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * i, action, 10, y + dir * 40 * i, 0));
        }
        AppHost.idle();
    }

    @Test
    public void resolutionPopupSwitchesTheLiveSizeAndShowsTheFps() throws Exception {
        start(false, "<cam>", 2);
        open();
        GlPreviewView gl = (GlPreviewView) CameraFragment.glViewContainer.getChildAt(0);
        // The saved size index 2 gives 640x480.
        assertEquals(new Point(640, 480), gl.getCurrentVideoSize());
        // The 4:3 picture is drawn just in the overlay's bounds.
        GraphicLayer layer = view(R.id.videographicview);
        Bitmap shot = drawn(gl);
        int y = shot.getHeight() / 2, left = (int) layer.getBoundLeft(), right = (int) layer.getBoundRight();
        // Alpha 2 px outside each overlay bound is 0 and 2 px inside is 255, so at mid height the
        // picture fills exactly the overlay's horizontal bounds.
        assertEquals(Arrays.asList(0, 255, 255, 0), Arrays.asList(Color.alpha(shot.getPixel(left - 2, y)), Color.alpha(shot.getPixel(left + 2, y)),
                Color.alpha(shot.getPixel(right - 2, y)), Color.alpha(shot.getPixel(right + 2, y))));
        assertTrue(activity.findViewById(R.id.btn_mainview).performLongClick());
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        idleFor(200);
        // The popup's info line needs 200 ms of looper time to show the frame rate.
        assertEquals("FPS:25.0", ((TextView) popup.getContentView().findViewById(R.id.tv_info)).getText().toString());
        RecyclerView list = popup.getContentView().findViewById(R.id.list);
        // Only the third row, index 2, is activated, matching the current size.
        assertEquals(Arrays.asList(false, false, true), rowsActivated(list));

        // Choosing row 1 switches to 1280x720, shows it in a toast, closes the popup and re-marks
        // the rows.
        list.getChildAt(1).findViewById(R.id.content).performClick();
        assertTrue(AppHost.waitFor(() -> "1280x720".equals(ShadowToast.getTextOfLatestToast()) && !popup.isShowing()));
        assertEquals(new Point(1280, 720), gl.getCurrentVideoSize());
        assertEquals(1, TpLib.getInstance().GetLiveSizeIndex());
        assertEquals(Arrays.asList(false, true, false), rowsActivated(list));

        activity.findViewById(R.id.btn_camlist).performClick();
        AppHost.idle();
        // Leaving the screen saves the chosen index 1 under the camera's unique key.
        assertEquals(1, MyApp.preferences.getPreferences().getInt(item.getUniqueKey(), -1));
    }

    private List<Boolean> rowsActivated(RecyclerView list) {
        // The list is measured and laid out by hand so its rows exist as children; only rows that
        // fit in 600 px are read.
        list.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 300, 600);
        List<Boolean> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            rows.add(list.getChildAt(i).findViewById(R.id.content).isActivated());
        return rows;
    }

    @Test
    public void pinchZoomsOneToFourTimesPansAndDoubleTapResets() {
        start(true);
        open();
        GlPreviewView gl = (GlPreviewView) CameraFragment.glViewContainer.getChildAt(0);
        GraphicLayer layer = view(R.id.videographicview);
        float x = centre()[0], y = centre()[1];
        int[] at = new int[2];
        gl.getLocationInWindow(at);
        // px and py place the pinch centre in GL coordinates, from -1 to 1 across the view, with y
        // pointing up.
        float fx = x - 40 - at[0], fy = y - 40 - at[1], px = 2 * fx / gl.getWidth() - 1, py = 1 - 2 * fy / gl.getHeight();
        // The spans run 150, 200, 1600/3; the expected scale 8/3 equals the last span over the
        // first moved span of 200.
        pinch(x - 40, y - 40, 150, 200, 1600f / 3);
        // The picture point under the fingers stays there.
        assertEquals(8f / 3, gl.getScale(), 1e-3);
        // The picture point under the fingers maps back to the same view pixel within 2 px: x =
        // (s·px + tx + 1)/2·width.
        assertEquals(fx, (gl.getScale() * px + gl.getTranslation().x + 1) / 2 * gl.getWidth(), 2);
        assertEquals(fy, (1 - gl.getScale() * py - gl.getTranslation().y) / 2 * gl.getHeight(), 2);
        // The span grows sixteenfold, yet the scale stops at 4.
        pinch(x, y, 50, 100, 200, 300, 500, 800);
        assertEquals(4f, gl.getScale(), 1e-4);
        assertOverlayFollows(gl, layer);

        PointF before = gl.getTranslation();
        long down = SystemClock.uptimeMillis();
        touch(down, 0, MotionEvent.ACTION_DOWN, x, y);
        touch(down, 10, MotionEvent.ACTION_MOVE, x + 30, y - 10);
        // A drag of +30 px right and 10 px up moves the translation by 2·30/width in x and
        // 2·10/height in y, since GL y points up.
        assertEquals(before.x + 60f / gl.getWidth(), gl.getTranslation().x, 1e-4);
        assertEquals(before.y + 20f / gl.getHeight(), gl.getTranslation().y, 1e-4);
        assertOverlayFollows(gl, layer);
        touch(down, 20, MotionEvent.ACTION_MOVE, x + 3000, y - 10);
        // An oversized drag stops at s − 1, which is 3 at scale 4.
        assertEquals(3f, gl.getTranslation().x, 1e-4);
        assertOverlayFollows(gl, layer);
        touch(down, 30, MotionEvent.ACTION_UP, x + 3000, y - 10);

        down = SystemClock.uptimeMillis();
        touch(down, 0, MotionEvent.ACTION_DOWN, x, y);
        touch(down, 50, MotionEvent.ACTION_UP, x, y);
        // A second tap 150 ms after the first is a double tap, which resets scale and translation.
        touch(down + 150, 0, MotionEvent.ACTION_DOWN, x, y);
        touch(down + 150, 50, MotionEvent.ACTION_UP, x, y);
        assertEquals(1f, gl.getScale(), 1e-4);
        assertEquals(new PointF(0, 0), gl.getTranslation());
        assertOverlayFollows(gl, layer);

        // Bringing the fingers from 200 to 190 apart at scale 1 keeps the scale at 1.
        pinch(x - 200, y, 200, 300, 600, 190);
        assertEquals(1f, gl.getScale(), 1e-4);
        assertOverlayFollows(gl, layer);
    }

    /** Two fingers either side of (x, y), moving apart or together through the spans. */
    private void pinch(float x, float y, float... spans) {
        long down = SystemClock.uptimeMillis();
        int shift = MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        // Both lifting events use half the last span, so the fingers lift where they last moved.
        float last = spans[spans.length - 1] / 2;
        touch(down, 0, MotionEvent.ACTION_DOWN, x - spans[0] / 2, y);
        // The pointer-index bits hold 1, marking the second finger as the one going down.
        touch(down, 10, MotionEvent.ACTION_POINTER_DOWN | (1 << shift), x - spans[0] / 2, y, x + spans[0] / 2, y);
        for (int i = 1; i < spans.length; i++)
            touch(down, 10 + 10 * i, MotionEvent.ACTION_MOVE, x - spans[i] / 2, y, x + spans[i] / 2, y);
        touch(down, 100, MotionEvent.ACTION_POINTER_UP | (1 << shift), x - last, y, x + last, y);
        // The final up reports only the first finger, the one still down.
        touch(down, 110, MotionEvent.ACTION_UP, x - last, y);
    }

    private void assertOverlayFollows(GlPreviewView gl, GraphicLayer layer) {
        // The overlay matrix must match the GL view's transform.
        float[] m = layer.getMatrixValues();
        PointF t = gl.getTranslation();
        float s = gl.getScale();
        assertEquals(s, m[Matrix.MSCALE_X], 1e-4);
        // GL translation becomes pixels, e.g. s = 4 and t.x = 3 give (3 + 1 − 4)·w/2 = 0.
        assertEquals((t.x + 1 - s) * layer.getWidth() / 2f, m[Matrix.MTRANS_X], 0.5f);
        assertEquals((1 - s - t.y) * layer.getHeight() / 2f, m[Matrix.MTRANS_Y], 0.5f);
        // Translation may not exceed s − 1 in either axis.
        assertTrue(Math.abs(t.x) <= s - 1 + 1e-4 && Math.abs(t.y) <= s - 1 + 1e-4);
    }

    @Test
    public void disconnectedCameraBringsTheDialog() throws Exception {
        start(false);
        open();
        // Nothing changes for 500 ms after the property is set to "2", so no dialog shows; only
        // after "0" does the connection error dialog appear.
        System.setProperty("tplib.cameras", "2");
        Thread.sleep(500);
        AppHost.idle();
        assertNull(dialogText());
        System.setProperty("tplib.cameras", "0");
        assertTrue(AppHost.waitFor(() -> dialogText() != null));
        assertEquals(activity.getString(R.string.str_error_connect), dialogText());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        AppHost.idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof CameraListFragment);
    }

    @Test
    public void panelPickerAndToolbarOpenAndCloseEachPanel() {
        start(false);
        open();
        ViewGroup picker = (ViewGroup) ((ViewGroup) view(R.id.toolScroller)).getChildAt(0);
        Class<?>[] panels = {WhiteBalancePanel.class, ExposurePanel.class, ColorPanel.class, MiscPanel.class, LightPanel.class, FlipPanel.class};
        // Each picker button opens its panel in this order, and a second click on it closes it
        // again.
        for (int i = 0; i < panels.length; i++) {
            picker.getChildAt(i).performClick();
            assertEquals(panels[i], shownPanel().getClass());
            picker.getChildAt(i).performClick();
            assertNull(shownPanel());
        }
        View calibration = view(R.id.btn_calibration), prop = view(R.id.btn_prop);
        // The calibration and properties buttons share the panel container: opening one
        // deactivates the other, and clicking the open one closes it.
        calibration.performClick();
        assertTrue(shownPanel() instanceof AddCalibrationFragment);
        assertTrue(calibration.isActivated());
        prop.performClick();
        assertTrue(shownPanel() instanceof PropsetPanelFragment);
        assertFalse(calibration.isActivated());
        prop.performClick();
        assertNull(shownPanel());
        assertFalse(prop.isActivated());
    }

    @Test
    public void singleTapTogglesTheBarsAndLongPressShowsTheMagnifier() {
        start(true);
        open();
        View left = view(R.id.leftBar), right = view(R.id.rightBar), tabs = activity.findViewById(R.id.tab_menu);
        float[] c = centre();
        tap(c[0], c[1]);
        // 400 ms of looper time lets the bar toggle take effect before visibility is read.
        idleFor(400);
        assertEquals(View.GONE, left.getVisibility());
        assertEquals(View.GONE, right.getVisibility());
        assertEquals(View.GONE, tabs.getVisibility());
        c = centre();
        tap(c[0], c[1]);
        idleFor(400);
        assertEquals(View.VISIBLE, left.getVisibility());
        assertEquals(View.VISIBLE, tabs.getVisibility());

        View magnifier = view(R.id.magnifier);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) magnifier.getLayoutParams();
        c = centre();
        long down = SystemClock.uptimeMillis();
        touch(down, 0, MotionEvent.ACTION_DOWN, c[0], c[1]);
        // Holding still for 700 ms shows the magnifier aligned to the top.
        idleFor(700);
        assertEquals(View.VISIBLE, magnifier.getVisibility());
        assertTrue(CameraFragment.magnifierShown);
        assertTrue(params.getRule(RelativeLayout.ALIGN_PARENT_TOP) != 0);
        // With the bars shown the frame sits beside the right bar, where the magnified picture is drawn.
        assertEquals(right.getLeft(), magnifier.getRight());
        int[] at = new int[2];
        magnifier.getLocationInWindow(at);
        // Moving the finger to 5 px below the magnifier's top centre sends the magnifier to the
        // bottom.
        touch(down, 750, MotionEvent.ACTION_MOVE, at[0] + magnifier.getWidth() / 2f, at[1] + 5);
        assertTrue(params.getRule(RelativeLayout.ALIGN_PARENT_BOTTOM) != 0 && params.getRule(RelativeLayout.ALIGN_PARENT_TOP) == 0);
        touch(down, 800, MotionEvent.ACTION_UP, c[0], c[1]);
        // Lifting the finger hides the magnifier and clears the static flag.
        assertEquals(View.INVISIBLE, magnifier.getVisibility());
        assertFalse(CameraFragment.magnifierShown);
    }

    /** The middle of the camera screen, in window coordinates. */
    private float[] centre() {
        int[] at = new int[2];
        // Window coordinates are used because touch() sends events through the activity.
        fragment.getView().getLocationInWindow(at);
        return new float[]{at[0] + fragment.getView().getWidth() / 2f, at[1] + fragment.getView().getHeight() / 2f};
    }
}
