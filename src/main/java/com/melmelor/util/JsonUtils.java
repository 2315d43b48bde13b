package com.melmelor.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;
import android.util.Size;

import com.melmelor.file.FileManager;
import com.melmelor.toupview.DecoderLib;

import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.zip.CRC32;

/**
 * String form of Parcelables (magic, CRC32, then the parcelled class name and fields; Base64), time
 * text and media thumbnails.
 */
public class JsonUtils {
    private static final int MAGIC = 0x504A5331; // "PJS1"

    public static String toJson(Parcelable value) {
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeString(value.getClass().getName());
            value.writeToParcel(parcel, 0);
            byte[] data = parcel.marshall();
            CRC32 crc = new CRC32();
            crc.update(data);
            return Base64.encodeToString(ByteBuffer.allocate(8 + data.length).putInt(MAGIC)
                    .putInt((int) crc.getValue()).put(data).array(), Base64.NO_WRAP);
        } finally {
            parcel.recycle();
        }
    }

    /** Null for null, "" or anything toJson did not make for this creator's type. */
    public static <T> T fromJson(String json, Parcelable.Creator<T> creator) {
        if (json == null || json.isEmpty()) return null;
        Parcel parcel = Parcel.obtain();
        try {
            byte[] bytes = Base64.decode(json, Base64.NO_WRAP);
            if (bytes.length < 8 || ByteBuffer.wrap(bytes).getInt() != MAGIC) return null;
            CRC32 crc = new CRC32();
            crc.update(bytes, 8, bytes.length - 8);
            if (ByteBuffer.wrap(bytes).getInt(4) != (int) crc.getValue()) return null;
            parcel.unmarshall(bytes, 8, bytes.length - 8);
            parcel.setDataPosition(0);
            String type = creator.newArray(0).getClass().getComponentType().getName();
            if (!type.equals(parcel.readString())) return null;
            T value = creator.createFromParcel(parcel);
            return parcel.dataAvail() == 0 ? value : null;
        } catch (Exception e) {
            return null;
        } finally {
            parcel.recycle();
        }
    }

    /** Called after files are saved or deleted; nothing derived from the file list is kept here. */
    public static void invalidate() {
    }

    public static class Formatter {
        /** ms as m:ss, e.g. 75000 gives "1:15". */
        public static String formatTime(int ms) {
            int seconds = Math.max(ms, 0) / 1000;
            return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
        }
    }

    public static class ThumbnailProvider {
        /** The grid thumbnail: the same picture decodeBitmap gives for this size. */
        public static Bitmap createThumbnail(FileManager.FileItem item, Size size) {
            return decodeBitmap(item, size);
        }

        /**
         * The picture of an image, or the first frame of a video, cropped and scaled to exactly
         * size; a null size gives it at full size. Null when it cannot be decoded.
         */
        public static Bitmap decodeBitmap(FileManager.FileItem item, Size size) {
            Bitmap full;
            if (item.getType() == FileManager.FileType.TYPE_VIDEO) {
                try {
                    DecoderLib decoder = new DecoderLib(item.getPath());
                    try {
                        full = decoder.decodeFrame(0);
                    } finally {
                        decoder.close();
                    }
                } catch (Exception e) {
                    return null;
                }
            } else if (size == null) {
                full = BitmapFactory.decodeFile(item.getPath());
            } else {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(item.getPath(), options);
                int sample = 1;
                while (options.outWidth / (sample * 2) >= size.getWidth()
                        && options.outHeight / (sample * 2) >= size.getHeight()) sample *= 2;
                options.inJustDecodeBounds = false;
                options.inSampleSize = sample;
                full = BitmapFactory.decodeFile(item.getPath(), options);
            }
            if (full == null || size == null) return full;
            return ThumbnailUtils.extractThumbnail(full, size.getWidth(), size.getHeight(), ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        }
    }
}
