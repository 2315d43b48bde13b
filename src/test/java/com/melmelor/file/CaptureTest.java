/*
 * Drives the app through Robolectric from the camera list to a saved photo or video, then checks
 * what lands in the external DCIM folder under the app's name. Each test first calls openCamera,
 * which sets the two save options and one calibration entry, opens the first listed camera and
 * returns its GraphicLayer. takePhoto and dcim rely on the activity and root view that openCamera
 * stores. redPixels counts shape colour in the saved pixels, which tells a burned-in photo apart
 * from one that keeps its shapes only as data AnnotationExporter can read back.
 */
package com.melmelor.file;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;

import com.melmelor.AppHost;
import com.melmelor.MainActivity;
import com.melmelor.MyApp;
import com.melmelor.camlist.CameraItem;
import com.melmelor.graphic.BaseShape;
import com.melmelor.toolbar.GraphicLayer;
import com.optika.mobileview.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

/** Photos and videos taken in the live view of the stand-in camera. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureTest {
    private MainActivity activity;
    private View root;

    /**
     * layer and burn become the save-with-layer and save-with-burn preferences, committed before
     * AppHost starts the activity.
     */
    private GraphicLayer openCamera(boolean layer, boolean burn) {
        MyApp.preferences.getEditor().putBoolean("Config_SaveWithLayer", layer).putBoolean("Config_SaveWithBurn", burn).commit();
        activity = AppHost.start().get();
        // One calibration entry (unit 2, scale 0.5, selected with index 1) is stored before the
        // camera opens; both photo tests expect these values back from the saved file.
        activity.getSharedPreferences("calibration_items", Context.MODE_PRIVATE).edit().putInt("cali_count", 1)
                .putString("item_0", "c1").putInt("c1_unit", 2).putFloat("c1_scale", 0.5f).putInt("Config_CaliIndex", 1).commit();
        GridView grid = activity.findViewById(R.id.grid_camlist);
        activity.openCamera((CameraItem) grid.getAdapter().getItem(0));
        AppHost.idle();
        root = activity.getSupportFragmentManager().findFragmentById(R.id.main_container).getView();
        // The camera page counts as ready once its progress bar is no longer visible; waitFor
        // returns false if that never happens, and the test fails here.
        assertTrue(AppHost.waitFor(() -> root.findViewById(R.id.process_bar).getVisibility() != View.VISIBLE));
        return root.findViewById(R.id.videographicview);
    }

    private File dcim() {
        return new File(Environment.getExternalStorageDirectory(), "DCIM/" + activity.getString(R.string.str_app_org));
    }

    private File takePhoto() {
        root.findViewById(R.id.btn_capture).performClick();
        File photo = new File(dcim(), "IMG_0000.JPG");
        // Capture is finished when the button is enabled again and the file exists; the fixed name
        // IMG_0000.JPG fits only the first photo in an empty folder, so each test takes at most
        // one.
        assertTrue(AppHost.waitFor(() -> root.findViewById(R.id.btn_capture).isEnabled() && photo.exists()));
        return photo;
    }

    /** Pixels of the shapes' default colour above the test pattern's colour bars. */
    static int redPixels(Bitmap b) {
        int n = 0;
        // Only every second row and column of the top 70 percent is checked: a 1920x1080 photo
        // gives rows 0 to 754, so at most 960 x 378 samples.
        for (int y = 0; y < b.getHeight() * 7 / 10; y += 2)
            for (int x = 0; x < b.getWidth(); x += 2)
                if (red(b.getPixel(x, y))) n++;
        return n;
    }

    /**
     * Loose thresholds rather than one exact colour, so pixels changed by JPEG compression still
     * count as red.
     */
    private static boolean red(int c) {
        return Color.red(c) > 180 && Color.green(c) < 90 && Color.blue(c) < 90;
    }

    @Test
    public void photoCarriesItsShapesAndUnitInTheFile() {
        GraphicLayer layer = openCamera(true, false);
        root.findViewById(R.id.btn_line).performClick();
        root.findViewById(R.id.btn_circle).performClick();
        Bitmap photo = BitmapFactory.decodeFile(takePhoto().getPath());
        // With the layer saved but not burned in, no shape colour may appear in the pixels.
        assertEquals(0, redPixels(photo));

        AnnotationExporter.ExportState state = new AnnotationExporter.ExportState();
        // The shapes are read back using the photo's own width and height and must match the
        // layer's list in order, kind and first point, within 0.05.
        List<BaseShape> shapes = AnnotationExporter.loadAnnotations(new File(dcim(), "IMG_0000.JPG").getPath(),
                photo.getWidth(), photo.getHeight(), state);
        assertEquals(2, shapes.size());
        for (int i = 0; i < 2; i++) {
            BaseShape a = layer.getGraphicList().get(i), b = shapes.get(i);
            assertEquals(a.getType(), b.getType());
            assertEquals(a.getFirstPoint().x, b.getFirstPoint().x, 0.05);
            assertEquals(a.getFirstPoint().y, b.getFirstPoint().y, 0.05);
        }
        // Unit and scale come from the calibration stored by openCamera and travel in the same
        // file.
        assertEquals(2, state.getUnit());
        assertEquals(0.5, state.getScale(), 1e-4);
    }

    @Test
    @Config(qualifiers = "w1280dp-h720dp-land")
    public void photoHasItsShapesBurnedIn() {
        // The qualifier gives a 1280x720 dp landscape screen; the drag below moves the rectangle
        // away from the centre before capture.
        GraphicLayer layer = openCamera(true, true);
        root.findViewById(R.id.btn_rectangle).performClick();
        BaseShape shape = layer.getGraphicList().get(0);
        PointF c = shape.getCenter();
        long t = SystemClock.uptimeMillis();
        // A press on the shape's centre, four moves of (90, -30) each and a release at (+360,
        // -120) drag the rectangle up and to the right.
        layer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, c.x, c.y, 0));
        for (int i = 1; i <= 4; i++)
            layer.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, c.x + 90 * i, c.y - 30 * i, 0));
        layer.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, c.x + 360, c.y - 120, 0));
        File file = takePhoto();
        Bitmap photo = BitmapFactory.decodeFile(file.getPath());
        // With burn on, shape colour shows up in the saved pixels.
        assertTrue(redPixels(photo) > 50);
        // The shape lands on the spot of the picture where it was shown.
        float shownX = shape.getCenter().x / root.findViewById(R.id.gl_view_container).getWidth() * photo.getWidth();
        // left starts at the width and right at 0, so the first red pixel sets both; the midpoint
        // of the red span is then compared with the shown centre, scaled from the view's width to
        // the photo's.
        int left = photo.getWidth(), right = 0;
        for (int x = 0; x < photo.getWidth(); x++)
            for (int y = 0; y < photo.getHeight() * 7 / 10; y++)
                if (red(photo.getPixel(x, y))) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                }
        assertEquals(shownX, (left + right) / 2f, 2);

        AnnotationExporter.ExportState state = new AnnotationExporter.ExportState();
        // A burned photo carries no shapes as data, but the calibration unit is still stored.
        assertTrue(AnnotationExporter.loadAnnotations(file.getPath(), 1920, 1080, state).isEmpty());
        assertEquals(2, state.getUnit());
    }

    @Test
    public void photosAndVideosGoThroughTheMediaStoreIntoDcim() {
        // Neither option is set; only the media-store path and the listing are under test here.
        openCamera(false, false);
        takePhoto();
        View record = root.findViewById(R.id.btn_record);
        record.performClick();
        assertTrue(AppHost.waitFor(record::isActivated));
        // A one-element array lets the lambda hand back the file it found, because a local
        // variable used in a lambda must be effectively final.
        File[] temp = new File[1];
        assertTrue(AppHost.waitFor(() -> {
            // Recording first writes a .MP4 into the app's files directory; the test waits until
            // that file holds more than 8 bytes before stopping.
            File[] f = MyApp.getFilesDirectory().listFiles((d, n) -> n.endsWith(".MP4"));
            temp[0] = f != null && f.length > 0 ? f[0] : null;
            return temp[0] != null && temp[0].length() > 8;
        }));
        record.performClick();
        File video = new File(dcim(), temp[0].getName());
        // On stop the video is moved: it must appear in DCIM under the same name, and the file in
        // the files directory must be gone.
        assertTrue(AppHost.waitFor(() -> video.exists() && !temp[0].exists()));

        List<String> listed = new ArrayList<>();
        for (FileManager.FileItem item : MyApp.fileStorage.listFiles(null))
            listed.add(item.getType() + " " + item.getPath());
        // listFiles(null) yields exactly the photo and the video, each with its media type and
        // DCIM path.
        assertEquals(2, listed.size());
        assertTrue(listed.contains("TYPE_IMAGE " + new File(dcim(), "IMG_0000.JPG").getPath()));
        assertTrue(listed.contains("TYPE_VIDEO " + video.getPath()));
    }
}
