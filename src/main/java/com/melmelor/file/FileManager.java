/*
 * Stores the app's media in a DCIM subfolder named by the str_app_org string and reaches it
 * through the MediaStore external files collection. saveFile copies a file in, using a pending
 * insert with RELATIVE_PATH from Android Q on and an insert with a DATA path before that.
 * listFiles and hasUnwritableFiles share queryMedia, which walks the matching rows and hands each
 * one to a callback until the callback returns false. Write access is probed by opening a URI for
 * writing, and only on Android R and later when the app lacks all-files access. FileItem wraps one
 * row's URI, name and path, together with a serial parsed from the name and checked and locked
 * flags for the UI.
 */
package com.melmelor.file;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;

import com.optika.mobileview.R;
import com.melmelor.util.JsonUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileManager {

    /**
     * Folder name, also matched against BUCKET_DISPLAY_NAME in queries.
     */
    private final String appName;
    /**
     * Path below the storage root, written as RELATIVE_PATH on Q and later.
     */
    private final String relativePath;
    /**
     * Absolute folder path, used for DATA on legacy inserts, for the LIKE match and for the
     * existence checks in readRow.
     */
    private final String appDirPath;
    private final ContentResolver resolver;

    /**
     * Return true to continue queryMedia's walk and false to stop it.
     */
    public interface CursorCallback {
        boolean onRow(Cursor cursor);
    }

    /**
     * Return true to keep the item in the listFiles result.
     */
    public interface FileFilter {
        boolean accept(FileItem item);
    }

    public enum FileType {
        TYPE_IMAGE,
        TYPE_VIDEO
    }

    /**
     * IS_PENDING is set to 1 to keep the row hidden from other apps while it is written. It is
     * cleared only after a full copy, and on any failure the row is deleted instead.
     */
    @TargetApi(Build.VERSION_CODES.Q)
    private boolean insertViaMediaStore(File src, String name, Uri collection) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.RELATIVE_PATH, relativePath);
        values.put(MediaStore.Images.Media.IS_PENDING, 1);
        Uri newUri = this.resolver.insert(collection, values );
        // insert returns null when the provider refuses the row, and there is nothing to clean up
        // then.
        if (newUri == null) return false;
        try (OutputStream os = this.resolver.openOutputStream(newUri);
             FileInputStream is = new FileInputStream(src)) {
            byte[] buffer = new byte[1024]; // Adjust buffer size as needed
            int length;
            // Copies in 1 KiB chunks until read returns -1 at the end of the stream.
            while ((length = is.read(buffer)) > 0) {
                os.write(buffer, 0, length);
            }
        } catch (Exception e) {
            Log.e("ImageManager", "insertWithQApi: "+e);
            // A failed copy is removed, not published half written.
            this.resolver.delete(newUri, null, null);
            return false;
        }
        // Reuses values with IS_PENDING switched to 0; the update resends the name and the
        // relative path as well.
        values.put(MediaStore.Images.Media.IS_PENDING, 0);
        this.resolver.update(newUri, values, null, null);
        return true;
    }

    /**
     * Path used before Q: DATA is set to the absolute target inside appDirPath, the bytes go
     * through the returned URI, and a failed copy deletes the row.
     */
    private boolean insertLegacy(File srcFile, String name, Uri collection) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.DATA, appDirPath + File.separator + name);
        Uri insertedUri = resolver.insert(collection, values);
        if (insertedUri == null) return false;
        try (OutputStream os = resolver.openOutputStream(insertedUri);
             FileInputStream is = new FileInputStream(srcFile)) {
            byte[] buffer = new byte[1024]; // Adjust buffer size as needed
            int length;
            while ((length = is.read(buffer)) > 0) {
                os.write(buffer, 0, length);
            }
        } catch (Exception e) {
            Log.e("ImageManager", "insertWithOldApi: "+e);
            resolver.delete(insertedUri, null, null);
            return false;
        }
        return true;
    }

    /**
     * Column 1 is _ID in queryMedia's projection. A failed write probe sets notGrant and returns
     * false, so the walk stops at the first unwritable file.
     */
    private boolean checkRow(Uri collection, AtomicBoolean notGrant, Cursor cursor) {
        int id = cursor.getInt(1);
        boolean test = canWriteUri(ContentUris.withAppendedId(collection, id));
        if(!test) {
            notGrant.set(true);
        }
        return test;
    }

    /**
     * Columns 0 and 1 are DISPLAY_NAME and _ID in the projection. The path is rebuilt as
     * appDirPath plus the name, and a row whose file no longer exists is deleted from MediaStore
     * rather than listed. Returns true every time, so every row is visited.
     */
    private boolean readRow(Uri collection, FileFilter filter, ArrayList<FileItem> list, Cursor cursor) {
        String name = cursor.getString(0);
        int id = cursor.getInt(1);
        Uri uri = ContentUris.withAppendedId(collection, id);
        String path = appDirPath + File.separator + name;
        String type = cursor.getString(2);
        File file = new File(path);
        if (file.exists()) {
            FileItem item = new FileItem(uri, name, path);
            if (filter != null) {
                if (filter.accept(item)) {
                    list.add(item);
                }
            } else {
                list.add(item);
            }
        } else {
            resolver.delete(uri, null, null);
        }
        return true;
    }

    /**
     * The projection order fixes the column indexes that checkRow and readRow read. Rows arrive
     * sorted by display name in descending order. Any exception, including one from a null cursor,
     * is logged and ends the walk, keeping whatever the callback collected so far.
     */
    private void queryMedia(Uri collection, String selection, String[] selectArgs, CursorCallback callback) {
        String[] projection = new String[]{
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.MIME_TYPE
        };
        try (Cursor cursor = resolver.query(collection, projection,
                    selection, selectArgs,
                    MediaStore.Images.Media.DISPLAY_NAME + " DESC")) {
            while (cursor.moveToNext()) {
                if (!callback.onRow(cursor)) {
                    break;
                }
            }
        } catch (Exception e) {
            Log.e("ImageManager", "requestQuery: "+e);
        }
    }

    /**
     * Creates the app folder if it is missing.
     */
    public FileManager(Context context) {
        appName = context.getResources().getString(R.string.str_app_org);
        relativePath = "DCIM/" + appName;
        // With an app string "Foo", relativePath is "DCIM/Foo" and appDirPath is the external
        // storage root followed by "/DCIM/Foo".
        appDirPath = Environment.getExternalStorageDirectory() + File.separator + relativePath;
        this.resolver = context.getContentResolver();
        File file = new File(appDirPath);
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    /**
     * Writes the file's bytes through the item's existing URI. Errors are only logged and no
     * result is returned.
     */
    public void overwriteItem(FileItem item, File file) {
        try (OutputStream os = resolver.openOutputStream(item.uri);
             FileInputStream is = new FileInputStream(file)) {
            byte[] buffer = new byte[1024]; // Adjust buffer size as needed
            int length;
            while ((length = is.read(buffer)) > 0) {
                os.write(buffer, 0, length);
            }
        } catch (Exception e) {
            Log.e("ImageManager", "insertWithQApi: "+e);
        }
    }

    /**
     * Removes the MediaStore row. Failures are logged and swallowed, so callers can't tell whether
     * the delete happened.
     */
    public void deleteItem(FileItem item) {
        try {
            resolver.delete(item.getUri(), null, null);
        } catch (Exception e) {
            Log.e("ImageManager", "deleteImageFileItem: "+e);
        }
    }

    /**
     * True when at least one file in the app folder can't be opened for writing. This is checked
     * only on R and later without all-files access; otherwise the result is false.
     */
    public boolean hasUnwritableFiles() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if(!Environment.isExternalStorageManager()) {
                AtomicBoolean hasNotGrant = new AtomicBoolean(false);
                ArrayList<FileItem> list = new ArrayList<>();
                Uri collection = MediaStore.Files.getContentUri("external");
                queryMedia(collection,  MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " =? AND " + MediaStore.Images.Media.DATA + " LIKE ?",
                        new String[]{appName, appDirPath + File.separator + "%"}, (Cursor cursor) -> {
                            return checkRow(collection, hasNotGrant, cursor);
                        });
                return hasNotGrant.get();
            }
        }
        return false;
    }
    /** False when the copy failed; the file is then not added. */
    public boolean saveFile(File src, String name, Uri collection) {
        boolean saved;
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            saved = insertLegacy(src, name, collection);
        } else {
            saved = insertViaMediaStore(src, name, collection);
        }
        // Runs whether or not the copy succeeded.
        JsonUtils.invalidate();
        return saved;
    }

    /**
     * On R and later without all-files access, opening a "w" descriptor is the test, and any
     * exception counts as not writable. The probe descriptor is closed at once by the
     * try-with-resources. In every other case the result is true.
     */
    public boolean canWriteUri(Uri uri) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if(!Environment.isExternalStorageManager()) {
                try (ParcelFileDescriptor probe = resolver.openFileDescriptor(uri, "w")) {
                    return true;
                } catch (Exception e) {
                    return false;
                }
            }
        }
        return true;
    }

    // 查询图像列表并转换为Item后添加至列表中
    public ArrayList<FileItem> listFiles(FileFilter filter) {
        ArrayList<FileItem> list = new ArrayList<>();
        Uri collection = MediaStore.Files.getContentUri("external");
        // Matches rows whose bucket, meaning the folder name, equals appName and whose file lies in
        // appDirPath, so a folder of the same name elsewhere is left alone.
        queryMedia(collection,  MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " =? AND " + MediaStore.Images.Media.DATA + " LIKE ?",
                new String[]{appName, appDirPath + File.separator + "%"}, (Cursor cursor) -> {
                    // readRow also deletes stale rows as a side effect of listing.
                    return readRow(collection, filter, list, cursor);
                });
        return list;
    }

    // 图像文件
    public static class FileItem {
        /**
         * Defaults to image; only names ending in ".mp4" or ".MP4" become video.
         */
        FileType type = FileType.TYPE_IMAGE;
        int serialNumber;
        String path;
        String name;
        Uri uri;
        boolean checked = false;
        boolean locked = false;
        public FileType getType() {
            return type;
        }

        // 将名字通过正则表达式反向解析为索引号
        private int parseSerial(final String codeString) {
            // Takes the first run of digits in the name, so "IMG_0042_7.jpg" gives 42 and a name
            // with no digits gives 0. A run too long for a long throws, which is logged and falls
            // back to 0; a value beyond int range is narrowed by the cast.
            Pattern p = Pattern.compile("\\d+");
            Matcher m = p.matcher(codeString);
            if (m.find()) {
                try {
                    return (int) Long.parseLong(m.group());
                }catch (Exception e) {
                    Log.e("ImageManager", "getSerialNumberFromString: "+e);
                }
            }
            return 0;
        }

        public String getName() {
            return name;
        }

        public String getPath() {
            return path;
        }

        public int getSerial() {
            return serialNumber;
        }

        /**
         * The id parameter is the content URI. The extension check is case sensitive, so
         * "clip.Mp4" stays an image.
         */
        public FileItem(Uri id, String name, String path) {
            this.uri = id;
            this.name = name;
            serialNumber = parseSerial(name);
            this.path = path;
            if (name.endsWith(".mp4") || name.endsWith(".MP4")) {
                type = FileType.TYPE_VIDEO;
            }
        }

        /**
         * Equality compares only serialNumber and path, and hashCode hashes the same two fields;
         * uri, name and the flags are ignored.
         */
        @Override
        public boolean equals(Object other) {
            boolean result = false;
            if (this == other) {
                // self check
                result = true;
            } else if (other != null && FileItem.class == other.getClass()) {
                // cast to test vars
                FileItem otherImage = (FileItem) other;
                // now compare values for equality on each field that matters
                result = serialNumber == otherImage.serialNumber && this.path.equals(otherImage.path);
            }
            return result;
        }

        @Override
        public int hashCode() {
            return Objects.hash(path, serialNumber);
        }

        @Override
        public String toString() {
            // Formats the URI and the path, printing "null" for a missing URI.
            return String.format(Locale.getDefault(), "uri:%s\npath:%s\n", uri == null ? "null":uri.toString(), path);
        }

        public Uri getUri() {
            return uri;
        }

        public boolean isChecked() {
            return checked;
        }

        public boolean isLocked() {
            return locked;
        }

        public void setChecked(boolean checked) {
            this.checked = checked;
        }

        public void setLocked(boolean locked) {
            this.locked = locked;
        }
    }
}
