package com.melmelor.file;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;

/**
 * Disk store of grid thumbnails (one PNG per key in a "thumbnails" folder of the given
 * directory) with a small memory layer. Thread-safe.
 */
public class ThumbnailCache {
    private final File dir;
    private final LruCache<String, Bitmap> memory = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    public ThumbnailCache(File dir) {
        this.dir = new File(dir, "thumbnails");
    }

    /** A file-name-safe key: the MD5 of the name in hex. */
    public static String toKey(String name) {
        try {
            StringBuilder key = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(name.getBytes("UTF-8")))
                key.append(String.format("%02x", b));
            return key.toString();
        } catch (Exception e) {
            return Integer.toHexString(name.hashCode());
        }
    }

    public synchronized Bitmap get(String key) {
        Bitmap bitmap = memory.get(key);
        if (bitmap == null) {
            File file = new File(dir, key + ".png");
            if (file.exists()) bitmap = BitmapFactory.decodeFile(file.getPath());
            if (bitmap != null) memory.put(key, bitmap);
        }
        return bitmap;
    }

    /** Stores the thumbnail in memory and on disk; null drops the stored one. */
    public synchronized void put(String key, Bitmap bitmap) {
        File file = new File(dir, key + ".png");
        if (bitmap == null) {
            memory.remove(key);
            file.delete();
            return;
        }
        memory.put(key, bitmap);
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            file.delete();
        }
    }

    public synchronized void clearMemory() {
        memory.evictAll();
    }

    public synchronized void clearDisk() {
        File[] files = dir.listFiles();
        if (files != null) for (File f : files) f.delete();
    }
}
