/*
 * Robolectric tests of the file page, opened from MainActivity's file-list button. filePage saves
 * four files through MyApp.fileStorage before it opens the page: three photos and one video, in
 * the formats written by savePhoto and saveVideo. The plain JPEG without annotation data is
 * expected to stay off the grid. The tests act on the GridView through its adapter, building cells
 * with cell and clicking them with tap, then check selection mode, the delete and share buttons,
 * the confirm dialogs, thumbnail loading and the intents started.
 */
package com.melmelor.file;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.melmelor.AppHost;
import com.melmelor.MainActivity;
import com.melmelor.MyApp;
import com.melmelor.graphic.BaseShape;
import com.optika.mobileview.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.DataOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The file page of MainActivity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FileFragmentTest {
    private MainActivity activity;
    private GridView grid;

    /** A photo saved as the camera saves it: with the payload (shapes optional) or, if payload is false, a plain JPEG. */
    static void savePhoto(String name, boolean payload, List<BaseShape> shapes) throws Exception {
        // AnnotationFormatTest.jpeg writes the source JPEG into the cache directory, and the same
        // src.jpg is reused for every photo before it is copied in under name.
        File f = AnnotationFormatTest.jpeg(MyApp.getCacheDirectory(), "src.jpg");
        // Width and height are twice the screen's long and short sides, and the same pair is
        // passed twice to writeExif.
        int w = MainActivity.screenLongSide * 2, h = MainActivity.screenShortSide * 2;
        if (payload) AnnotationExporter.writeExif(w, h, w, h, f.getPath(), shapes, 1.0, 0);
        // The copy is stored through the images collection of the media store, with or without the
        // annotation payload.
        MyApp.fileStorage.saveFile(f, name, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    }

    /** A video in the stand-in format: frames of 100 ms, frame k filled with grey level 8k. */
    static void saveVideo(String name, int frames) throws Exception {
        // The video is written straight into the cache under its final name, then handed to
        // saveFile with the video collection.
        File f = new File(MyApp.getCacheDirectory(), name);
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(f))) {
            // The header is four ASCII bytes, then the frame time as a 4-byte big-endian int.
            out.writeBytes("TPV1");
            out.writeInt(100);
            for (int k = 0; k < frames; k++) {
                Bitmap b = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
                // 0x80808 * k puts 8k into each colour byte: k = 2 gives 0x101010, k = 29 gives
                // 0xE8E8E8. The product stays below 0x1000000 up to k = 31, so for the 30 frames
                // used here the alpha byte from the OR is untouched.
                b.eraseColor(0xFF000000 | 0x80808 * k);
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                b.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
                // Each frame is its length as an int followed by its JPEG bytes, so frames can be
                // read one after another.
                out.writeInt(jpeg.size());
                jpeg.writeTo(out);
            }
        }
        MyApp.fileStorage.saveFile(f, name, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
    }

    /** Starts the app with three listed files (IMG_0012, IMG_0003 with these shapes, a 3 s video) and a foreign photo; opens the file page. */
    static GridView filePage(List<BaseShape> shapes) throws Exception {
        MainActivity activity = AppHost.start().get();
        // The files are saved in this order: 0003, 0005 without payload, the 30-frame video (3 s
        // at 100 ms), and 0012 last. The grid is expected to show 0012, 0003 and the video, which
        // is the save order reversed, with 0005 left out.
        savePhoto("IMG_0003.JPG", true, shapes);
        savePhoto("IMG_0005.JPG", false, null);
        saveVideo("VID_0001.MP4", 30);
        savePhoto("IMG_0012.JPG", true, shapes);
        activity.findViewById(R.id.btn_filelist).performClick();
        AppHost.idle();
        Fragment page = null;
        // The page is found by type among the activity's fragments; if several matched, the last
        // one would be used.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) if (f instanceof FileFragment) page = f;
        GridView grid = page.getView().findViewById(R.id.file_grid);
        // The list fills in later, so the test waits until it holds exactly three items.
        assertTrue(AppHost.waitFor(() -> grid.getAdapter().getCount() == 3));
        return grid;
    }

    private void open() throws Exception {
        grid = filePage(new ArrayList<>());
        // The grid's context is the activity itself, cast back to MainActivity.
        activity = (MainActivity) grid.getContext();
    }

    private View cell(int i) {
        // A null convertView makes the adapter build a new cell, so each call shows the adapter's
        // state at that moment and not a cell on screen.
        return grid.getAdapter().getView(i, null, grid);
    }

    private void tap(int i) {
        // Goes through the grid's item click listener, with position and id both i.
        grid.performItemClick(cell(i), i, i);
    }

    private View button(int id) {
        return activity.findViewById(id);
    }

    private static void answer(int button) {
        // Answers the most recently shown dialog, which in these tests is the delete confirmation.
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
    }

    @Test
    public void listsTheAppsPhotosAndVideosAsThumbnailsNewestFirst() throws Exception {
        open();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < 3; i++) names.add(((FileManager.FileItem) grid.getAdapter().getItem(i)).getName());
        assertEquals(Arrays.asList("IMG_0012.JPG", "IMG_0003.JPG", "VID_0001.MP4"), names);
        View[] cells = {cell(0), cell(1), cell(2)};
        // Thumbnails arrive asynchronously, so the test waits for the first photo's and the
        // video's images before reading the cells.
        assertTrue(AppHost.waitFor(() -> ((ImageView) cells[0].findViewById(R.id.grid_img)).getDrawable() != null
                && ((ImageView) cells[2].findViewById(R.id.grid_img)).getDrawable() != null));
        assertEquals("IMG_0012.JPG", ((TextView) cells[0].findViewById(R.id.grid_name)).getText().toString());
        // Only the video cell shows the video icon; photo cells keep it invisible, not gone.
        assertEquals(View.INVISIBLE, cells[0].findViewById(R.id.icon_video).getVisibility());
        assertEquals(View.VISIBLE, cells[2].findViewById(R.id.icon_video).getVisibility());
    }

    @Test
    public void aRecycledCellKeepsItsOwnThumbnail() throws Exception {
        open();
        View first = cell(0), second = cell(1);
        ImageView image = first.findViewById(R.id.grid_img);
        assertTrue(AppHost.waitFor(() -> image.getDrawable() != null
                && ((ImageView) second.findViewById(R.id.grid_img)).getDrawable() != null));
        // IMG_0012's thumbnail is dropped from the cache, so asking for position 0 must start a
        // real load.
        ThumbnailAdapter.thumbnailCache.remove("IMG_0012.JPG");
        grid.getAdapter().getView(0, first, grid); // starts loading IMG_0012 into the cell
        grid.getAdapter().getView(1, first, grid); // the cell is reused for IMG_0003 at once
        // IMG_0003's thumbnail is already cached from the wait above, so the cell shows it at
        // once, and the late IMG_0012 result must not replace it.
        Bitmap own = ThumbnailAdapter.thumbnailCache.get("IMG_0003.JPG");
        // A null tag means the cell no longer waits on any load; only then is its drawable
        // compared.
        assertTrue(AppHost.waitFor(() -> image.getTag() == null)); // no load pending on the cell
        assertEquals(own, ((BitmapDrawable) image.getDrawable()).getBitmap());
    }

    @Test
    public void selectModeThenDeleteAfterConfirming() throws Exception {
        open();
        View choose = button(R.id.btn_chose);
        // The choose button turns selection mode on and shows each cell's check box.
        choose.performClick();
        assertEquals(View.VISIBLE, cell(0).findViewById(R.id.grid_check).getVisibility());
        // A long press on an item toggles selection mode: the first turns it off and hides the
        // boxes, the second turns it back on.
        grid.getOnItemLongClickListener().onItemLongClick(grid, cell(1), 1, 1);
        assertFalse(choose.isActivated());
        assertEquals(View.INVISIBLE, cell(0).findViewById(R.id.grid_check).getVisibility());
        grid.getOnItemLongClickListener().onItemLongClick(grid, cell(1), 1, 1);
        assertTrue(choose.isActivated());

        // In selection mode a tap checks the item instead of opening it, and any checked item
        // enables delete.
        tap(1);
        assertTrue(((CheckBox) cell(1).findViewById(R.id.grid_check)).isChecked());
        assertTrue(button(R.id.btn_delete).isEnabled());
        FileManager.FileItem doomed = (FileManager.FileItem) grid.getAdapter().getItem(1);
        button(R.id.btn_delete).performClick();
        // OK removes the file from the grid and from storage, ends selection mode and disables
        // delete.
        answer(R.id.btn_ok);
        assertEquals(2, grid.getAdapter().getCount());
        assertFalse(new File(doomed.getPath()).exists());
        // listFiles(null) still holds IMG_0005, which the grid never shows, so storage has one
        // more item than the grid.
        assertEquals(2, MyApp.fileStorage.listFiles(null).size() - 1); // the foreign photo stays
        assertFalse(choose.isActivated());
        assertFalse(button(R.id.btn_delete).isEnabled());
    }

    @Test
    public void cancellingTheDeleteClearsTheSelection() throws Exception {
        open();
        button(R.id.btn_chose).performClick();
        tap(0);
        tap(2);
        button(R.id.btn_delete).performClick();
        // Cancel keeps selection mode but clears every check and disables delete and share.
        answer(R.id.btn_cancel);
        assertTrue(button(R.id.btn_chose).isActivated());
        assertFalse(((CheckBox) cell(0).findViewById(R.id.grid_check)).isChecked());
        assertFalse(button(R.id.btn_delete).isEnabled());
        assertFalse(button(R.id.btn_share).isEnabled());

        tap(1);
        // A second tap on the same item unchecks it, leaving nothing to delete.
        tap(1);
        assertFalse(button(R.id.btn_delete).isEnabled());
        tap(2);
        button(R.id.btn_delete).performClick();
        answer(R.id.btn_ok);
        assertEquals(2, grid.getAdapter().getCount());
        // Only the video was checked, so IMG_0012 and IMG_0003 remain, in that order.
        assertEquals("IMG_0003.JPG", ((FileManager.FileItem) grid.getAdapter().getItem(1)).getName());
    }

    @Test
    public void onlyTheAppsFolderIsListedAndAFailedCopyIsNotSaved() throws Exception {
        open();
        String app = activity.getString(R.string.str_app_org);
        // A photo under Pictures plus the app name is registered in the media store and created on
        // disk; it shares the folder name but not the DCIM path.
        File root = Environment.getExternalStorageDirectory(), other = new File(root, "Pictures/" + app + "/IMG_0020.JPG");
        ContentValues row = new ContentValues();
        row.put(MediaStore.MediaColumns.DISPLAY_NAME, other.getName());
        row.put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/" + app);
        activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        other.getParentFile().mkdirs();
        assertTrue(other.createNewFile());
        // Four is the three grid items plus IMG_0005; the Pictures entry is not counted, and
        // listing leaves it on disk.
        assertEquals(4, MyApp.fileStorage.listFiles(null).size());
        assertTrue(other.exists()); // a folder of the same name elsewhere is left alone

        // Copying a source that does not exist leaves no file in DCIM and adds no entry.
        MyApp.fileStorage.saveFile(new File(root, "missing.jpg"), "IMG_0030.JPG", MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        assertFalse(new File(root, "DCIM/" + app + "/IMG_0030.JPG").exists());
        assertEquals(4, MyApp.fileStorage.listFiles(null).size());
    }

    @Test
    public void shareSendsTheCheckedFiles() throws Exception {
        open();
        button(R.id.btn_chose).performClick();
        tap(0);
        tap(2);
        button(R.id.btn_share).performClick();
        // Share starts a chooser that wraps a multiple-send intent; its streams are the checked
        // items' URIs in grid order.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        List<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(Arrays.asList(((FileManager.FileItem) grid.getAdapter().getItem(0)).getUri(),
                ((FileManager.FileItem) grid.getAdapter().getItem(2)).getUri()), uris);
    }

    @Test
    public void tappingACellOpensTheBrowserAtIt() throws Exception {
        open();
        // Intents queued before the tap are cleared, so the next one read comes from the tap.
        shadowOf(activity).clearNextStartedActivities();
        tap(2);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(BrowserActivity.class.getName(), intent.getComponent().getClassName());
        // The browser receives the tapped position as its index extra.
        assertEquals(2, intent.getIntExtra("index", -1));
        button(R.id.btn_chose).performClick();
        // In selection mode the same tap only checks the cell and starts nothing.
        tap(2);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
