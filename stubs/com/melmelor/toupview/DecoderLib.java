// Stand-in for the native video decoder: reads the stand-in video format ("TPV1", frame interval, length-prefixed JPEG frames).
package com.melmelor.toupview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class DecoderLib {
    /** Player state callbacks, all empty by default; they arrive on the main thread. */
    public static class EmptyStateListener {
        public void onPrepare() {
        }

        public void onPlay() {
        }

        public void onPause() {
        }

        public void onFinish() {
        }

        public void onError(String msg) {
        }
    }

    private final RandomAccessFile file;
    private final int interval;
    private final List<Long> offsets = new ArrayList<>();
    private final List<Integer> lengths = new ArrayList<>();

    /** Opens the file and indexes its frames; throws if it is not in the stand-in format. */
    public DecoderLib(String path) throws IOException {
        file = new RandomAccessFile(path, "r");
        try {
            byte[] magic = new byte[4];
            file.readFully(magic);
            if (!"TPV1".equals(new String(magic, "US-ASCII"))) throw new IOException("not a TPV1 video: " + path);
            interval = file.readInt();
            if (interval <= 0) throw new IOException("bad frame interval: " + interval);
            long pos = 8, size = file.length();
            while (pos + 4 <= size) {
                file.seek(pos);
                int len = file.readInt();
                if (len <= 0 || pos + 4 + len > size) break;
                offsets.add(pos + 4);
                lengths.add(len);
                pos += 4 + len;
            }
            if (offsets.isEmpty()) throw new IOException("no frames: " + path);
        } catch (IOException e) {
            file.close();
            throw e;
        }
    }

    /** Length in ms: frame count times the frame interval. */
    public int getDuration() {
        return offsets.size() * interval;
    }

    public int getFrameInterval() {
        return interval;
    }

    /** Decodes the frame shown at position ms (clamped into the video). */
    public synchronized Bitmap decodeFrame(int position) throws IOException {
        int index = Math.max(0, Math.min(offsets.size() - 1, position / interval));
        byte[] jpeg = new byte[lengths.get(index)];
        file.seek(offsets.get(index));
        file.readFully(jpeg);
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    public synchronized void close() {
        try {
            file.close();
        } catch (IOException ignored) {
        }
    }
}
