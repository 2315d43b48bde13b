/*
 * Drives BrowserActivity as opened from the file page. open() builds that page with a saved line
 * and circle, captures the intent that the item click starts, and builds the browser from it.
 * Touches go through the activity's dispatchTouchEvent with explicit pointers, so taps, swipes,
 * drags, pinches and double taps reach the views as a user's would. saved() reads the shapes back
 * from the opened file, so the measure, burn and discard tests can check what reached disk. The
 * video tests pause the choreographer and advance the main looper to control playback time.
 */
package com.melmelor.file;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.melmelor.AppHost;
import com.melmelor.MainActivity;
import com.melmelor.MyApp;
import com.melmelor.graphic.BaseShape;
import com.melmelor.graphic.GraphicFactory;
import com.melmelor.toolbar.GraphicLayer;
import com.melmelor.toupview.GraphicType;
import com.melmelor.toupview.VideoView;
import com.melmelor.toupview.popWindow.PropsetPanelFragment;
import com.optika.mobileview.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** BrowserActivity opened from the file page at IMG_0012 (0), IMG_0003 (1) or the video (2). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrowserActivityTest {
    private ActivityController<BrowserActivity> controller;
    private BrowserActivity browser;
    /**
     * This is the file of the opened entry, set by open(). saved() and the burn check read it.
     */
    private String path;

    private void open(int index) throws Exception {
        // Both shapes are saved into the image entries, as layerWithShapes(2) later confirms.
        GraphicFactory factory = new GraphicFactory(MyApp.appContext);
        GridView grid = FileFragmentTest.filePage(Arrays.asList(factory.create(GraphicType.TYPE_LINE, 1f),
                factory.create(GraphicType.TYPE_CIRCLE, 1f)));
        MainActivity main = (MainActivity) grid.getContext();
        // Clears earlier starts so the next started activity is the browser's intent.
        shadowOf(main).clearNextStartedActivities();
        grid.performItemClick(grid.getAdapter().getView(index, null, grid), index, index);
        path = ((FileManager.FileItem) grid.getAdapter().getItem(index)).getPath();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Robolectric does not launch started activities by itself, so the browser is built from
        // the captured intent.
        controller = Robolectric.buildActivity(BrowserActivity.class, intent).setup();
        browser = controller.get();
        AppHost.idle();
    }

    private ThumbnailView page() {
        return ((PageAdapter) ((TpPageView) browser.findViewById(R.id.viewpager)).getAdapter()).getCurrentView();
    }

    private GraphicLayer layerWithShapes(int n) {
        // Polled until the current page is an image page whose layer holds n shapes.
        assertTrue(AppHost.waitFor(() -> page() instanceof ImagePageView
                && ((ImagePageView) page()).getGraphicLayer().getGraphicList().size() == n));
        return ((ImagePageView) page()).getGraphicLayer();
    }

    private List<BaseShape> saved() {
        // Uses a fresh state on every read so earlier reads do not carry over.
        return AnnotationExporter.loadAnnotations(path, 940, 640, new AnnotationExporter.ExportState());
    }

    /** A finger tap on the view, so the activity sees it as a user's touch. */
    private void click(int id) {
        View v = browser.findViewById(id);
        v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true); // scrolls the toolbar to it
        AppHost.idle();
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // This is the view's centre in window coordinates. For example, a 40x40 view at (100, 20)
        // gives (120, 40).
        float[] xy = {at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f};
        long t = SystemClock.uptimeMillis();
        send(t, t, MotionEvent.ACTION_DOWN, xy);
        // Down and up 50 ms apart at the same point make a tap.
        send(t, t + 50, MotionEvent.ACTION_UP, xy);
        AppHost.idle();
    }

    private static void answer(int button) {
        // Presses a button in the newest dialog and lets the work from the click run.
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        AppHost.idle();
    }

    /** Fingers go down at the first step, move through the steps (x,y per finger) and go up. */
    private void gesture(float[]... steps) {
        long t = SystemClock.uptimeMillis();
        float[] last = steps[steps.length - 1];
        send(t, t, MotionEvent.ACTION_DOWN, steps[0]);
        // With two fingers in the last step, the second finger goes down as pointer index 1; 0x100
        // is index 1 shifted into the action's index bits.
        if (last.length > 2) send(t, t, MotionEvent.ACTION_POINTER_DOWN | 0x100, steps[0]);
        // Moves are 10 ms apart, and every step, the first included, is sent as a move.
        for (int i = 0; i < steps.length; i++) send(t, t + 10 * i, MotionEvent.ACTION_MOVE, steps[i]);
        if (last.length > 2) send(t, t + 10 * steps.length, MotionEvent.ACTION_POINTER_UP | 0x100, last);
        send(t, t + 10 * steps.length, MotionEvent.ACTION_UP, last);
        AppHost.idle();
    }

    /** Lets the pager's page animation run to its end: time passes and frames are drawn. */
    private void settle() {
        // One second of looper time runs the posts due within it. Drawing the decor twice then
        // lets frame-driven scrolling advance to its end.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        View decor = browser.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 2; i++) {
            decor.draw(canvas);
            AppHost.idle();
        }
    }

    private void send(long down, long t, int action, float[] xy) {
        // DOWN and UP carry one pointer. Every other action carries one pointer per x,y pair, so
        // {60,230,260,230} gives two.
        int m = action & MotionEvent.ACTION_MASK, n = m == MotionEvent.ACTION_DOWN || m == MotionEvent.ACTION_UP ? 1 : xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            // Pointer ids follow their index, so finger i keeps id i across events.
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Sent through the activity, so its own touch handling sees the event before the views do.
        browser.dispatchTouchEvent(MotionEvent.obtain(down, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void pagesThroughTheFilesAndStopsADroppedVideo() throws Exception {
        // Index 2 is the video, and the measure button is hidden on it.
        open(2);
        assertTrue(AppHost.waitFor(() -> page() instanceof VideoBrowserView));
        VideoView video = page().findViewById(R.id.video_view);
        View measure = browser.findViewById(R.id.btn_measure);
        assertEquals(View.INVISIBLE, measure.getVisibility());
        page().findViewById(R.id.btn_play).performClick();
        assertTrue(video.isPlaying());

        // A 220 px rightward swipe goes to the previous page: from the video at 2 to 1, then to 0.
        float[][] swipeRight = {{70, 200}, {110, 200}, {170, 200}, {230, 200}, {290, 200}};
        gesture(swipeRight);
        settle();
        assertEquals(1, ((TpPageView) browser.findViewById(R.id.viewpager)).getCurrentItem());
        layerWithShapes(2);
        assertEquals(View.VISIBLE, measure.getVisibility());
        gesture(swipeRight);
        settle();
        assertEquals(0, ((TpPageView) browser.findViewById(R.id.viewpager)).getCurrentItem());
        assertFalse(video.isStarted()); // released, not just at its end
    }

    @Test
    public void zoomsAndPansAnImageWithItsSavedShapes() throws Exception {
        open(0);
        GraphicLayer layer = layerWithShapes(2);
        assertEquals(GraphicType.TYPE_LINE, layer.getGraphicList().get(0).getType());
        assertEquals(GraphicType.TYPE_CIRCLE, layer.getGraphicList().get(1).getType());
        BitmapView image = page().findViewById(R.id.bitmap_view);
        assertTrue(AppHost.waitFor(() -> image.getDrawable() != null && image.getWidth() > 0));

        // The fingers move from 200 px apart to 300 px apart. This pinch-out must zoom the image
        // above 1.2, with the shape layer at the same scale.
        gesture(new float[]{60, 230, 260, 230}, new float[]{40, 230, 280, 230}, new float[]{20, 230, 300, 230}, new float[]{10, 230, 310, 230});
        float zoom = image.getScale();
        assertTrue(zoom > 1.2f);
        assertEquals(zoom, layer.getMatrixValues()[Matrix.MSCALE_X], 1e-4);
        float transX = layer.getMatrixValues()[Matrix.MTRANS_X];

        // A one-finger drag of 50 px to the right pans both views without changing the zoom. The
        // translation must grow by more than 20.
        gesture(new float[]{150, 200}, new float[]{170, 200}, new float[]{200, 200});
        assertEquals(zoom, image.getScale(), 1e-4);
        assertTrue(layer.getMatrixValues()[Matrix.MTRANS_X] > transX + 20);

        long t = SystemClock.uptimeMillis();
        // Two taps 100 ms apart at one point form a double tap, which resets the image and the
        // layer to scale 1.
        send(t, t, MotionEvent.ACTION_DOWN, new float[]{150, 200});
        send(t, t + 50, MotionEvent.ACTION_UP, new float[]{150, 200});
        send(t + 100, t + 100, MotionEvent.ACTION_DOWN, new float[]{150, 200});
        send(t + 100, t + 150, MotionEvent.ACTION_UP, new float[]{150, 200});
        assertEquals(1f, image.getScale(), 1e-4);
        assertEquals(1f, layer.getMatrixValues()[Matrix.MSCALE_X], 1e-4);
    }

    @Test
    @Config(qualifiers = "w1280dp-h720dp-land")
    public void measureModeEditsTheShapesAndSavesThemIntoTheFile() throws Exception {
        open(0);
        GraphicLayer layer = layerWithShapes(2);
        // Measure mode shows the tool bar and the confirm button and makes the layer take touches.
        click(R.id.btn_measure);
        assertEquals(View.VISIBLE, browser.findViewById(R.id.toolButtonView).getVisibility());
        assertEquals(View.VISIBLE, browser.findViewById(R.id.btn_confirm).getVisibility());
        assertTrue(layer.isClickable());
        // A sideways drag of a shape moves it by the drag, and the page stays.
        click(R.id.btn_circle);
        // The new circle is third in the list, after the two saved shapes.
        BaseShape circle = layer.getGraphicList().get(2);
        PointF c = circle.getCenter();
        float[][] drag = new float[21][];
        // The drag starts 40 px right of and below the centre and moves 200 px in 20 steps of 10.
        // The centre must move by 200 within 1 px.
        for (int i = 0; i <= 20; i++) drag[i] = new float[]{c.x + 40 + 10 * i, c.y + 40};
        gesture(drag);
        settle();
        assertEquals(c.x + 200, circle.getCenter().x, 1);
        assertEquals(0, ((TpPageView) browser.findViewById(R.id.viewpager)).getCurrentItem());
        click(R.id.btn_dot);
        assertEquals(4, layer.getGraphicList().size());

        click(R.id.btn_prop);
        // The property panel toggles: the first click shows it and the second hides it.
        Fragment panel = browser.getSupportFragmentManager().findFragmentById(R.id.proppanel_container);
        assertTrue(panel instanceof PropsetPanelFragment && !panel.isHidden());
        click(R.id.btn_prop);
        assertTrue(panel.isHidden());

        // Confirm asks first. OK leaves measure mode and writes all four shapes to the file, with
        // the dot last.
        click(R.id.btn_confirm);
        answer(R.id.btn_ok);
        assertEquals(View.GONE, browser.findViewById(R.id.toolButtonView).getVisibility());
        assertFalse(layer.isClickable());
        List<BaseShape> saved = saved();
        assertEquals(4, saved.size());
        assertEquals(GraphicType.TYPE_DOT, saved.get(3).getType());
    }

    @Test
    public void burnModeDrawsTheShapesIntoThePixels() throws Exception {
        open(0);
        GraphicLayer layer = layerWithShapes(2);
        click(R.id.btn_measure);
        // Burn mode announces itself with a toast. Confirming draws the shapes into the image,
        // empties the layer and leaves no saved annotations.
        click(R.id.btn_burn);
        assertEquals(browser.getString(R.string.str_measure_burn), ShadowToast.getTextOfLatestToast());
        click(R.id.btn_dot);
        click(R.id.btn_confirm);
        answer(R.id.btn_ok);
        assertTrue(AppHost.waitFor(() -> layer.getGraphicList().isEmpty()));
        assertTrue(saved().isEmpty());
        // More than 50 red pixels in the decoded file shows that the shapes reached the stored
        // image.
        assertTrue(CaptureTest.redPixels(BitmapFactory.decodeFile(path)) > 50);
    }

    @Test
    public void aHurriedReloadOfAFileThatNoLongerDecodesClearsItsThumbnail() throws Exception {
        open(0);
        layerWithShapes(2);
        String name = new File(path).getName();
        // A thumbnail is cached under the file's name, then the file is truncated to zero bytes so
        // it no longer decodes.
        ThumbnailAdapter.thumbnailCache.put(name, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        new FileOutputStream(path).close();
        // A forced reload of a file that no longer decodes must drop the cached thumbnail.
        page().loadThumbnail(true);
        assertNull(ThumbnailAdapter.thumbnailCache.get(name));
    }

    @Test
    public void aBitmapViewTakesTheImageSourceOfItsLayout() {
        // Builds attributes with android:src, so the custom view must take its drawable from them.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(android.R.attr.src, "@drawable/measure_burn").build();
        assertNotNull(new BitmapView(RuntimeEnvironment.getApplication(), attrs).getDrawable());
    }

    @Test
    public void unsavedChangesAreAskedAboutOnConfirmAndOnReturn() throws Exception {
        open(0);
        GraphicLayer layer = layerWithShapes(2);
        click(R.id.btn_measure);
        click(R.id.btn_dot);
        click(R.id.btn_confirm);
        // Cancelling at confirm discards the added dot and leaves the two saved shapes.
        answer(R.id.btn_cancel);
        assertEquals(2, layer.getGraphicList().size());

        click(R.id.btn_measure);
        click(R.id.btn_dot);
        // Return with unsaved changes asks first. Cancelling there finishes without saving, so the
        // file still holds two shapes.
        click(R.id.btn_return);
        assertFalse(browser.isFinishing());
        answer(R.id.btn_cancel);
        assertTrue(browser.isFinishing());
        assertEquals(2, saved().size());
    }

    @Test
    public void videoPagePlaysPausesStopsRestartsAndSeeks() throws Exception {
        open(2);
        assertTrue(AppHost.waitFor(() -> page() instanceof VideoBrowserView));
        ShadowChoreographer.setPaused(true); // else each redraw moves the clock on
        View v = page();
        VideoView video = v.findViewById(R.id.video_view);
        TextView time = v.findViewById(R.id.currentTime);
        View play = v.findViewById(R.id.btn_play);
        // The clip is 3 s long, and the time text reads position/duration as m:ss.
        assertTrue(AppHost.waitFor(() -> "0:00/0:03".contentEquals(time.getText())));

        play.performClick();
        assertTrue(video.isPlaying());
        assertEquals(View.GONE, play.getVisibility());
        // 1.5 s of looper time moves playback to 0:01.
        shadowOf(Looper.getMainLooper()).idleFor(1500, TimeUnit.MILLISECONDS);
        assertTrue(AppHost.waitFor(() -> "0:01/0:03".contentEquals(time.getText())));

        v.findViewById(R.id.pause).performClick();
        assertFalse(video.isPlaying());
        assertEquals(View.VISIBLE, play.getVisibility());
        int paused = video.getPos();
        // While paused, a second of time leaves the position unchanged.
        shadowOf(Looper.getMainLooper()).idleFor(1000, TimeUnit.MILLISECONDS);
        assertEquals(paused, video.getPos());

        SeekBar bar = v.findViewById(R.id.seek_progress);
        SeekBar.OnSeekBarChangeListener user = shadowOf(bar).getOnSeekBarChangeListener();
        // A user seek starts tracking and moves to 2500 ms, shown as 0:02. On release, playback
        // resumes from there.
        user.onStartTrackingTouch(bar);
        user.onProgressChanged(bar, 2500, true);
        assertEquals("0:02/0:03", time.getText().toString());
        user.onStopTrackingTouch(bar);
        assertTrue(video.isPlaying());
        assertEquals(2500, video.getPos());

        // Stop rewinds to 0 and resets the time text.
        v.findViewById(R.id.stop).performClick();
        AppHost.idle();
        assertFalse(video.isPlaying());
        assertEquals(0, video.getPos());
        assertEquals("0:00/0:03", time.getText().toString());

        // Restart plays from the start, so 500 ms of time gives position 500.
        v.findViewById(R.id.restart).performClick();
        assertTrue(video.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
        assertEquals(500, video.getPos());

        // Finishing the browser while the video plays stops it.
        browser.finish();
        controller.pause().stop().destroy();
        assertFalse(video.isStarted());
    }
}
