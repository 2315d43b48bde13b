// Stand-in for the vendor camera SDK wrapper: emulated network cameras, generated frames, JPEG payload segments.
package com.melmelor.toupview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Size;

import com.melmelor.camlist.CameraItem;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * A single shared instance emulates cameras. The camera count comes from the tplib.cameras system
 * property (default 1) and is re-read every 200 ms on the main looper; when it changes, message
 * 1411 goes to the camera callback. OpenCamera selects a network index or a USB-backed item, then
 * startCameraStream schedules nextFrame at 25 fps: each frame paints a test pattern into the back
 * bitmap and swaps it with front under the instance lock. render, TakeSnapShot and the Recorder
 * read front, or staticBitmap when one is set. SetValue also adjusts linked parameters and posts
 * message 1416 to the preview handler for each value that actually changed. Every callback is
 * delivered on the main looper through post, which drops it when the target handler is null;
 * SaveExifToFile and ExtractExifFromFile store and recover a byte payload as indexed APP9 segments
 * in a JPEG header.
 */
public class TpLib {
    private static final int FPS = 25;
    private static final int RECORD_INTERVAL_MS = 100;
    private static final List<Size> SIZES = Arrays.asList(new Size(1920, 1080), new Size(1280, 720), new Size(640, 480));
    /** min, max, default for the parameter ids 0..20 (see ParamValue users in the panels). */
    private static final int[][] RANGES = {
            {0, 1, 0}, {0, 500, 0}, {-127, 127, 0}, {-127, 127, 0}, {-127, 127, 0}, {0, 100, 0},
            {100, 1000000, 33333}, {100, 1600, 100}, {16, 235, 120}, {2000, 15000, 6503}, {200, 2500, 1000},
            {-100, 100, 0}, {-180, 180, 0}, {0, 255, 128}, {-64, 64, 0}, {20, 180, 100},
            {0, 1, 1}, {0, 3, 0}, {0, 2, 2}, {0, 1, 0}, {0, 1, 0}};
    private static final int APP9 = 0xE9;
    private static final byte[] PAYLOAD_ID = {'T', 'P', 'L', 'I', 'B', 0};
    private static final int PART_HEADER = PAYLOAD_ID.length + 4;
    private static final int CHUNK = 65533 - PART_HEADER;

    private static final TpLib INSTANCE = new TpLib();

    private final Handler main = new Handler(Looper.getMainLooper());
    private final ScheduledExecutorService worker = Executors.newScheduledThreadPool(2, r -> {
        Thread t = new Thread(r, "TpLib");
        t.setDaemon(true);
        return t;
    });
    private final ParamValue[] params = new ParamValue[RANGES.length];
    final Map<Integer, Rect> roi = new HashMap<>();

    private volatile Handler camCallback;
    private volatile Handler previewHandler;
    private boolean open, usb, streaming, paused;
    private int activeIndex, openIndex, liveSizeIndex;
    private String openName = "";
    private Bitmap front, back, staticBitmap;
    private long frameCounter;
    private ScheduledFuture<?> source;
    private Recorder recorder;
    private float pressX = 0.5f, pressY = 0.5f;
    private float[] magnifierRect;
    private boolean magnifierShow;
    private volatile int knownCameras;

    private TpLib() {
        reset();
        // The emulated network changes when tplib.cameras does: the camera list changed (1411).
        worker.scheduleWithFixedDelay(() -> main.post(() -> {
            int count = EnumCams();
            if (count != knownCameras) {
                knownCameras = count;
                post(camCallback, 1411, 0, 0, null, null);
            }
        }), 200, 200, TimeUnit.MILLISECONDS);
    }

    public static TpLib getInstance() {
        return INSTANCE;
    }

    public void Init() {
        reset();
    }

    public void Fini() {
        reset();
    }

    private void reset() {
        StopRecord();
        synchronized (this) {
            stopSource();
            open = usb = streaming = paused = magnifierShow = false;
            activeIndex = openIndex = liveSizeIndex = 0;
            openName = "";
            front = back = staticBitmap = null;
            frameCounter = 0;
            camCallback = previewHandler = null;
            pressX = pressY = 0.5f;
            magnifierRect = null;
            knownCameras = EnumCams();
            roi.clear();
            for (int id = 0; id < RANGES.length; id++) {
                if (params[id] == null) params[id] = new ParamValue(RANGES[id][0], RANGES[id][1], RANGES[id][2], true);
                ParamValue p = params[id];
                p.minValue = RANGES[id][0];
                p.maxValue = RANGES[id][1];
                p.defaultValue = p.value = RANGES[id][2];
                p.enabled = true;
            }
            updateAutoFlags();
        }
    }

    public void setCamCallback(Handler handler) {
        camCallback = handler;
    }

    public void setPreviewHandler(Handler handler) {
        previewHandler = handler;
    }

    private void post(Handler h, int what, int arg1, int arg2, Object obj, Bundle data) {
        if (h == null) return;
        Message msg = Message.obtain(h, what, arg1, arg2, obj);
        if (data != null) msg.setData(data);
        main.post(() -> h.dispatchMessage(msg));
    }

    // ---- camera list ----

    public int EnumCams() {
        return Math.max(0, Integer.getInteger("tplib.cameras", 1));
    }

    private boolean validIndex(int i) {
        return i >= 0 && i < EnumCams();
    }

    public String GetCamID(int i) {
        return validIndex(i) ? "NETCAM" + i : "";
    }

    public String GetCamName(int i) {
        return validIndex(i) ? "Camera " + (i + 1) : "";
    }

    public boolean GetSupportSTA(int i) {
        return validIndex(i);
    }

    public boolean GetSupportPreview(int i) {
        return validIndex(i);
    }

    public synchronized boolean ChangeActiveCamera(int i) {
        if (!validIndex(i)) return false;
        activeIndex = i;
        return true;
    }

    public void CapturePreviewImg() {
        int i;
        long n;
        synchronized (this) {
            i = activeIndex;
            n = frameCounter;
        }
        if (!validIndex(i)) return;
        Bitmap b = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
        drawPattern(b, GetCamName(i), i, n);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 80, bytes);
        Bundle data = new Bundle();
        data.putString("CameraID", GetCamID(i));
        data.putByteArray(GetCamID(i), bytes.toByteArray());
        post(camCallback, 1412, 0, 0, null, data);
    }

    public int isSupportCam(int vid, int pid) {
        return 4096;
    }

    public String getUsbCameraName(int vid, int pid) {
        return "";
    }

    // ---- open and stream ----

    public boolean OpenCamera(CameraItem item) {
        if (item == null) return false;
        boolean isUsb = item.isUsbBacked();
        if (isUsb ? item.getConnection() == null : !validIndex(item.getIndex())) return false;
        String name = isUsb ? item.getName() : GetCamName(item.getIndex());
        synchronized (this) {
            stopSource();
            streaming = paused = false;
            front = back = staticBitmap = null;
            open = true;
            usb = isUsb;
            if (!isUsb) activeIndex = openIndex = item.getIndex();
            openName = name;
        }
        return true;
    }

    public int GetPanelType() {
        return Integer.getInteger("tplib.panelType", 0);
    }

    public List<Size> GetSupportPreviewSize() {
        return new ArrayList<>(SIZES);
    }

    public synchronized int GetLiveSizeIndex() {
        return liveSizeIndex;
    }

    public synchronized Size GetLiveSize() {
        return SIZES.get(liveSizeIndex);
    }

    public synchronized Point GetCaptureSize() {
        return open ? new Point(SIZES.get(liveSizeIndex).getWidth(), SIZES.get(liveSizeIndex).getHeight()) : new Point(0, 0);
    }

    public synchronized void SetLiveSize(int index) {
        boolean ok = index >= 0 && index < SIZES.size();
        if (ok) liveSizeIndex = index;
        if (!streaming) return;
        if (ok) post(previewHandler, 1415, SIZES.get(index).getWidth(), SIZES.get(index).getHeight(), null, null);
        post(camCallback, 1417, 0, 0, ok, null);
    }

    public synchronized boolean startCameraStream() {
        if (!open) return false;
        streaming = true;
        paused = false;
        startSource();
        Size s = SIZES.get(liveSizeIndex);
        post(previewHandler, 1415, s.getWidth(), s.getHeight(), null, null);
        return true;
    }

    public synchronized boolean RestartCamera() {
        if (!open) return false;
        if (streaming) {
            paused = false;
            startSource();
        }
        return true;
    }

    public synchronized void PauseCamera() {
        paused = true;
        stopSource();
    }

    public void ReleaseCamera() {
        StopRecord();
        synchronized (this) {
            stopSource();
            open = usb = streaming = paused = false;
            front = back = null;
        }
    }

    public synchronized boolean IsAlive() {
        return open;
    }

    public synchronized double GetFps() {
        return open && streaming && !paused ? FPS : 0;
    }

    private void startSource() {
        if (source == null) source = worker.scheduleAtFixedRate(this::nextFrame, 0, 1000 / FPS, TimeUnit.MILLISECONDS);
    }

    private void stopSource() {
        if (source != null) source.cancel(false);
        source = null;
    }

    private void nextFrame() {
        Bitmap b;
        String name;
        int index;
        long n;
        synchronized (this) {
            if (!streaming || paused) return;
            Size s = SIZES.get(liveSizeIndex);
            b = back;
            back = null;
            if (b == null || b.getWidth() != s.getWidth() || b.getHeight() != s.getHeight())
                b = Bitmap.createBitmap(s.getWidth(), s.getHeight(), Bitmap.Config.ARGB_8888);
            name = openName;
            index = usb ? -1 : openIndex;
            n = ++frameCounter;
        }
        drawPattern(b, name, index, n);
        synchronized (this) {
            back = front;
            front = b;
        }
    }

    private static void drawPattern(Bitmap b, String name, int index, long n) {
        Canvas c = new Canvas(b);
        int w = b.getWidth(), h = b.getHeight();
        c.drawColor(Color.HSVToColor(new float[]{(index + 1) * 67 % 360, 0.35f, 0.45f}));
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        for (int k = 0; k < 8; k++) {
            p.setColor(Color.HSVToColor(new float[]{k * 45, 0.8f, 0.9f}));
            c.drawRect(k * w / 8f, h * 0.75f, (k + 1) * w / 8f, h, p);
        }
        p.setColor(Color.WHITE);
        float x = (n * 8) % w;
        c.drawRect(x, 0, x + w / 50f, h * 0.75f, p);
        p.setTextSize(h / 10f);
        p.setTextAlign(Paint.Align.CENTER);
        c.drawText(name, w / 2f, h * 0.35f, p);
        c.drawText("#" + n, w / 2f, h * 0.55f, p);
    }

    // ---- parameters ----

    public synchronized ParamValue getParam(int id, boolean create) {
        return id >= 0 && id < params.length ? params[id] : new ParamValue(0, 0, 0, false);
    }

    public synchronized int GetValue(int id) {
        return id >= 0 && id < params.length ? params[id].value : 0;
    }

    public void SetValue(int id, int value) {
        List<int[]> changes = new ArrayList<>();
        synchronized (this) {
            if (id < 0 || id >= params.length) return;
            params[id].value = value;
            params[id].refresh();
            if ((id == 16 || id == 8) && params[16].value == 1) {
                long t = 33333L * params[8].value / 120;
                change(6, (int) t, changes);
                change(7, 100, changes);
            }
            if (id == 17 && params[17].value != 0) {
                int i = usb ? 0 : openIndex;
                change(9, 5200 + 300 * i, changes);
                change(10, 1000, changes);
                change(2, 12, changes);
                change(3, 0, changes);
                change(4, -12, changes);
            }
            updateAutoFlags();
        }
        for (int[] c : changes) post(previewHandler, 1416, c[0], c[1], null, null);
    }

    private void change(int id, int value, List<int[]> changes) {
        ParamValue p = params[id];
        int old = p.value;
        p.value = value;
        p.refresh();
        if (p.value != old) changes.add(new int[]{id, p.value});
    }

    private void updateAutoFlags() {
        boolean ae = params[16].value == 1, awb = params[17].value == 1 || params[17].value == 2;
        params[6].auto = params[7].auto = ae;
        params[2].auto = params[3].auto = params[4].auto = params[9].auto = params[10].auto = awb;
    }

    public synchronized void setROI(int type, int left, int top, int right, int bottom) {
        roi.put(type, new Rect(left, top, right, bottom));
    }

    // ---- photo and video ----

    public void TakeSnapShot(String path, boolean flag) {
        synchronized (this) {
            Bitmap f = staticBitmap != null ? staticBitmap : front;
            if (f == null && open) {
                Size s = SIZES.get(liveSizeIndex);
                f = Bitmap.createBitmap(s.getWidth(), s.getHeight(), Bitmap.Config.ARGB_8888);
                drawPattern(f, openName, usb ? -1 : openIndex, frameCounter);
            }
            boolean ok = false;
            if (f != null) {
                try (OutputStream out = new BufferedOutputStream(new FileOutputStream(path))) {
                    ok = f.compress(Bitmap.CompressFormat.JPEG, 95, out);
                } catch (IOException e) {
                    ok = false;
                }
            }
            if (!ok) new File(path).delete();
        }
        post(previewHandler, 1441, 0, 0, null, null);
    }

    public void StartRecord(String path) {
        synchronized (this) {
            if (recorder != null && !recorder.closed) return;
            if (open) {
                try {
                    Recorder rec = new Recorder(path);
                    recorder = rec;
                    post(previewHandler, 1438, 0, 0, null, null);
                    rec.task = worker.scheduleAtFixedRate(rec, 0, RECORD_INTERVAL_MS, TimeUnit.MILLISECONDS);
                    return;
                } catch (IOException e) {
                    new File(path).delete();
                }
            }
        }
        post(previewHandler, 1440, 0, 0, null, null);
    }

    public void StopRecord() {
        Recorder rec;
        synchronized (this) {
            rec = recorder;
            recorder = null;
        }
        if (rec != null) rec.finish(false);
    }

    public synchronized boolean IsRecording() {
        return recorder != null && !recorder.closed;
    }

    /** Writes "TPV1", the frame interval (ms) and then length-prefixed JPEG frames, all big-endian. */
    private final class Recorder implements Runnable {
        final DataOutputStream out;
        volatile boolean closed;
        volatile ScheduledFuture<?> task;
        int frames;

        Recorder(String path) throws IOException {
            out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(path)));
            out.writeBytes("TPV1");
            out.writeInt(RECORD_INTERVAL_MS);
        }

        @Override
        public void run() {
            Bitmap f;
            synchronized (TpLib.this) {
                Bitmap c = staticBitmap != null ? staticBitmap : front;
                f = c == null ? null : c.copy(Bitmap.Config.ARGB_8888, false);
            }
            if (f == null) return;
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            f.compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
            synchronized (this) {
                if (closed) return;
                try {
                    out.writeInt(jpeg.size());
                    jpeg.writeTo(out);
                    frames++;
                } catch (IOException e) {
                    finish(true);
                }
            }
        }

        synchronized void finish(boolean failed) {
            if (closed) return;
            closed = true;
            if (task != null) task.cancel(false);
            try {
                out.close();
            } catch (IOException e) {
                failed = true;
            }
            post(previewHandler, failed || frames == 0 ? 1440 : 1439, 0, 0, null, null);
        }
    }

    // ---- demo frame, magnifier and drawing ----

    public synchronized void setStaticBitmap(Bitmap bitmap) {
        staticBitmap = bitmap;
    }

    public synchronized void setPressPt(float x, float y) {
        pressX = x;
        pressY = y;
    }

    public synchronized void setMagnifierRect(float x0, float x1, float yUpper, float yLower) {
        magnifierRect = new float[]{x0, x1, yUpper, yLower};
    }

    public synchronized void setMagnifierShow(boolean show) {
        magnifierShow = show;
    }

    /**
     * Draws the current frame, fitted into the view and centred, at screen_ndc = scale * p + T (p in
     * [-1,1] over the fitted area, y up), then the magnifier.
     */
    public synchronized void render(Canvas canvas, int width, int height, float scale, float translateX, float translateY) {
        Bitmap f = staticBitmap != null ? staticBitmap : front;
        if (f == null || f.isRecycled() || width <= 0 || height <= 0) return;
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        float fit = Math.min((float) width / f.getWidth(), (float) height / f.getHeight());
        float sx = scale * f.getWidth() * fit / width, sy = scale * f.getHeight() * fit / height;
        RectF picture = new RectF((translateX - sx + 1) / 2 * width, (1 - translateY - sy) / 2 * height,
                (translateX + sx + 1) / 2 * width, (1 - translateY + sy) / 2 * height);
        canvas.drawBitmap(f, null, picture, paint);
        if (!magnifierShow || magnifierRect == null || scale <= 0) return;
        float[] m = magnifierRect;
        RectF dst = new RectF((m[0] + 1) / 2 * width, (1 - m[2]) / 2 * height, (m[1] + 1) / 2 * width, (1 - m[3]) / 2 * height);
        if (dst.width() <= 0 || dst.height() <= 0) return;
        int bw = f.getWidth(), bh = f.getHeight();
        // Twice the current display zoom, centred on the press point and kept inside the frame.
        float cw = Math.min(bw, dst.width() * bw / (2 * picture.width()));
        float ch = Math.min(bh, dst.height() * bh / (2 * picture.height()));
        float cx = Math.max(cw / 2, Math.min(bw - cw / 2, pressX * bw));
        float cy = Math.max(ch / 2, Math.min(bh - ch / 2, pressY * bh));
        Rect src = new Rect(Math.round(cx - cw / 2), Math.round(cy - ch / 2), Math.round(cx + cw / 2), Math.round(cy + ch / 2));
        canvas.drawBitmap(f, src, dst, paint);
    }

    // ---- picture payload in APP9 segments: "TPLIB\0", part index, part count (u16 BE each), bytes ----

    public void SaveExifToFile(String dest, String tmpPath, byte[] exif) {
        File d = new File(dest), t = new File(tmpPath);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(d)))) {
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            int[] insertAt = {-1};
            int end = readHeader(in, new ArrayList<>(), head, insertAt);
            if (end < 0) return;
            byte[] h = head.toByteArray();
            int split = insertAt[0] < 0 ? h.length : insertAt[0];
            try (OutputStream out = new BufferedOutputStream(new FileOutputStream(t))) {
                out.write(0xFF);
                out.write(0xD8);
                out.write(h, 0, split);
                if (exif != null) writePayload(out, exif);
                out.write(h, split, h.length - split);
                out.write(0xFF);
                out.write(end);
                copy(in, out);
            }
        } catch (IOException e) {
            t.delete();
            return;
        }
        if (!t.renameTo(d)) {
            try (InputStream in = new FileInputStream(t); OutputStream out = new FileOutputStream(d)) {
                copy(in, out);
            } catch (IOException ignored) {
            }
            t.delete();
        }
    }

    public byte[] ExtractExifFromFile(String path) {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(path)))) {
            List<byte[]> parts = new ArrayList<>();
            if (readHeader(in, parts, null, null) < 0 || parts.isEmpty()) return null;
            int count = ((parts.get(0)[PAYLOAD_ID.length + 2] & 0xFF) << 8) | (parts.get(0)[PAYLOAD_ID.length + 3] & 0xFF);
            byte[][] chunks = new byte[count][];
            for (byte[] part : parts) {
                int idx = ((part[PAYLOAD_ID.length] & 0xFF) << 8) | (part[PAYLOAD_ID.length + 1] & 0xFF);
                if (idx < count) chunks[idx] = part;
            }
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            for (byte[] c : chunks) {
                if (c == null) return null;
                all.write(c, PART_HEADER, c.length - PART_HEADER);
            }
            return all.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    public boolean IsPrivatePicture(String path) {
        return ExtractExifFromFile(path) != null;
    }

    /**
     * Reads the segments up to the first scan. Payload parts go to parts; other segments are copied
     * to head (if given), and insertAt gets head's offset after the leading APPn segments.
     * Returns the marker that ended the header (SOS or EOI), or -1 when this is no JPEG.
     */
    private static int readHeader(DataInputStream in, List<byte[]> parts, ByteArrayOutputStream head, int[] insertAt) throws IOException {
        if (in.readUnsignedShort() != 0xFFD8) return -1;
        while (true) {
            if (in.readUnsignedByte() != 0xFF) return -1;
            int m;
            do {
                m = in.readUnsignedByte();
            } while (m == 0xFF);
            if (m == 0xDA || m == 0xD9) return m;
            byte[] data = new byte[0];
            if (m != 0x01 && (m < 0xD0 || m > 0xD7)) {
                int len = in.readUnsignedShort();
                if (len < 2) return -1;
                data = new byte[len - 2];
                in.readFully(data);
                if (m == APP9 && isPayload(data)) {
                    parts.add(data);
                    continue;
                }
            }
            if (head == null) continue;
            if (insertAt[0] < 0 && (m < 0xE0 || m > 0xEF)) insertAt[0] = head.size();
            head.write(0xFF);
            head.write(m);
            if (m != 0x01 && (m < 0xD0 || m > 0xD7)) {
                head.write((data.length + 2) >> 8);
                head.write((data.length + 2) & 0xFF);
                head.write(data);
            }
        }
    }

    private static boolean isPayload(byte[] data) {
        return data.length >= PART_HEADER && Arrays.equals(Arrays.copyOf(data, PAYLOAD_ID.length), PAYLOAD_ID);
    }

    private static void writePayload(OutputStream out, byte[] exif) throws IOException {
        int count = Math.max(1, (exif.length + CHUNK - 1) / CHUNK);
        for (int i = 0; i < count; i++) {
            int n = Math.min(CHUNK, exif.length - i * CHUNK);
            int len = 2 + PART_HEADER + n;
            out.write(new byte[]{(byte) 0xFF, (byte) APP9, (byte) (len >> 8), (byte) len});
            out.write(PAYLOAD_ID);
            out.write(new byte[]{(byte) (i >> 8), (byte) i, (byte) (count >> 8), (byte) count});
            out.write(exif, i * CHUNK, n);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[65536];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
    }
}
