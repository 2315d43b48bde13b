// Stand-in for the host's media store (authority "media"): rows in SQLite, bytes under external storage + RELATIVE_PATH + DISPLAY_NAME.
package com.melmelor.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Every collection (files, images, video) is one table, so an id is valid in all of them.
 * Register with Robolectric.setupContentProvider(MediaStoreProvider.class, "media").
 */
public class MediaStoreProvider extends ContentProvider {
    private static final String TABLE = "files";
    private static final String ID = MediaStore.MediaColumns._ID;
    private static final String NAME = MediaStore.MediaColumns.DISPLAY_NAME;
    private static final String RELATIVE_PATH = MediaStore.MediaColumns.RELATIVE_PATH;
    private static final String DATA = MediaStore.MediaColumns.DATA;
    private static final String BUCKET = MediaStore.MediaColumns.BUCKET_DISPLAY_NAME;
    private static final String MIME = MediaStore.MediaColumns.MIME_TYPE;
    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "media_standin.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + NAME + " TEXT, " + RELATIVE_PATH + " TEXT, " + BUCKET + " TEXT, " + DATA + " TEXT, "
                        + MIME + " TEXT, " + MediaStore.MediaColumns.IS_PENDING + " INTEGER DEFAULT 0)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** The row id at the end of the uri, or -1 for a collection uri. */
    private static long idOf(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && last.matches("\\d+") ? Long.parseLong(last) : -1;
    }

    private static String where(Uri uri, String selection) {
        if (idOf(uri) < 0) return selection;
        return ID + "=?" + (selection == null || selection.isEmpty() ? "" : " AND (" + selection + ")");
    }

    private static String[] whereArgs(Uri uri, String[] args) {
        if (idOf(uri) < 0) return args;
        String[] all = new String[1 + (args == null ? 0 : args.length)];
        all[0] = String.valueOf(idOf(uri));
        if (args != null) System.arraycopy(args, 0, all, 1, args.length);
        return all;
    }

    /** Fills the file path, bucket and MIME type from the name and relative path (or from DATA). */
    private static void derive(ContentValues v) {
        File root = Environment.getExternalStorageDirectory();
        if (!v.containsKey(RELATIVE_PATH) && v.getAsString(DATA) != null) {
            File data = new File(v.getAsString(DATA));
            String parent = data.getParentFile().getPath();
            v.put(RELATIVE_PATH, parent.startsWith(root.getPath()) ? parent.substring(root.getPath().length()) : parent);
            if (!v.containsKey(NAME)) v.put(NAME, data.getName());
        }
        String name = v.getAsString(NAME), relative = v.getAsString(RELATIVE_PATH);
        if (name == null || relative == null) return;
        String bucket = "";
        for (String p : relative.split("/")) if (!p.isEmpty()) bucket = p;
        v.put(BUCKET, bucket);
        // DATA is rebuilt as the external storage root plus the relative path plus the name, with
        // no check on the relative path, whereas the platform media store rejects a RELATIVE_PATH
        // outside the top-level folders allowed for the collection.
        v.put(DATA, new File(new File(root, relative), name).getPath());
        String lower = name.toLowerCase();
        // Only .mp4 and .png are told apart here; every other name, .gif or .webp included, gets
        // image/jpeg, and any MIME_TYPE the caller passed is overwritten, whereas the platform
        // media store takes the type from the real format of the extension.
        v.put(MIME, lower.endsWith(".mp4") ? "video/mp4" : lower.endsWith(".png") ? "image/png" : "image/jpeg");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return helper.getReadableDatabase().query(TABLE, projection, where(uri, selection),
                whereArgs(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        try (Cursor c = query(uri, new String[]{MIME}, null, null, null)) {
            return idOf(uri) >= 0 && c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues v = new ContentValues(values);
        derive(v);
        // A second row with the same name and relative path is inserted as it is and shares one
        // file with the first; the platform media store instead makes the name unique, for example
        // by adding a number in parentheses.
        long id = helper.getWritableDatabase().insert(TABLE, null, v);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ContentValues v = new ContentValues(values);
        if (idOf(uri) >= 0) {
            try (Cursor c = query(uri, new String[]{NAME, RELATIVE_PATH}, null, null, null)) {
                if (!c.moveToFirst()) return 0;
                if (!v.containsKey(NAME)) v.put(NAME, c.getString(0));
                if (!v.containsKey(RELATIVE_PATH) && !v.containsKey(DATA)) v.put(RELATIVE_PATH, c.getString(1));
            }
            derive(v);
        }
        // Only the row changes: with an id uri, a new name or relative path rewrites DATA, but the
        // bytes stay at the old path, whereas the platform media store moves the file to match.
        return helper.getWritableDatabase().update(TABLE, v, where(uri, selection), whereArgs(uri, selectionArgs));
    }

    /** Removes the rows and their files. */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        try (Cursor c = query(uri, new String[]{DATA}, selection, selectionArgs, null)) {
            while (c.moveToNext()) {
                if (c.getString(0) != null) new File(c.getString(0)).delete();
            }
        }
        return helper.getWritableDatabase().delete(TABLE, where(uri, selection), whereArgs(uri, selectionArgs));
    }

    /** Like the platform media store, "w" writes without truncating; "wt" and "rwt" truncate. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path = null;
        if (idOf(uri) >= 0) {
            try (Cursor c = query(uri, new String[]{DATA}, null, null, null)) {
                if (c.moveToFirst()) path = c.getString(0);
            }
        }
        if (path == null) throw new FileNotFoundException("no media row for " + uri);
        File file = new File(path);
        if (!mode.equals("r")) file.getParentFile().mkdirs();
        int flags = ParcelFileDescriptor.parseMode(mode);
        if (mode.equals("w")) flags &= ~ParcelFileDescriptor.MODE_TRUNCATE;
        return ParcelFileDescriptor.open(file, flags);
    }
}
