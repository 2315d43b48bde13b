/*
 * Runs a camera preview on a SurfaceView and decodes one frame at a time for a QR code. Each frame
 * is decoded and parsed on a background thread, and the outcome returns to the UI thread, which
 * either finishes with the network name and password or asks for the next frame. The camera is
 * opened in onResume and released in onPause. The preview starts from whichever of onResume and
 * surfaceCreated runs second, since both the camera and the surface holder must be present.
 */
package com.melmelor.activity;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.melmelor.util.BackgroundExecutor;
import com.optika.mobileview.R;

import java.io.IOException;

/**
 * Scans a Wi-Fi QR code (WIFI:S:<ssid>;T:<type>;P:<password>;;) with the device camera and ends
 * with RESULT_OK and the extras "SSID" and "Password". Back cancels.
 */
public class ScanActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private Camera camera;
    private SurfaceHolder holder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lyt_scan);
        ((SurfaceView) findViewById(R.id.scan_preview)).getHolder().addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Camera.open() returns null when there is no back-facing camera and throws when the
            // camera is busy or not permitted; both cases end the activity.
            camera = Camera.open();
        } catch (RuntimeException e) {
            camera = null;
        }
        if (camera == null) {
            finish();
            return;
        }
        Camera.Parameters params = camera.getParameters();
        if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            camera.setParameters(params);
        }
        if (holder != null) {
            startPreview();
        }
    }

    @Override
    protected void onPause() {
        if (camera != null) {
            // The callback is cleared before release so no frame is delivered for a camera that no
            // longer exists.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        super.onPause();
    }

    private void startPreview() {
        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            e.printStackTrace();
        }
        camera.startPreview();
        // A one-shot callback delivers a single frame; onDecoded re-arms it, so only one decode
        // runs at a time.
        camera.setOneShotPreviewCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        holder = surfaceHolder;
        if (camera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        holder = null;
    }

    @Override
    public void onPreviewFrame(final byte[] data, Camera cam) {
        // The preview size is read before handing off, since the camera may already be released by
        // the time the background task runs.
        final Camera.Size size = cam.getParameters().getPreviewSize();
        final int width = size.width;
        final int height = size.height;
        BackgroundExecutor.execute(() -> {
            final String[] wifi = parseWifi(decode(data, width, height));
            BackgroundExecutor.runOnUiThread(() -> onDecoded(wifi));
        });
    }

    private void onDecoded(String[] wifi) {
        if (wifi != null) {
            Intent data = new Intent();
            data.putExtra("SSID", wifi[0]);
            data.putExtra("Password", wifi[1]);
            setResult(RESULT_OK, data);
            finish();
        } else if (camera != null) {
            camera.setOneShotPreviewCallback(this);
        }
    }

    /** The text of a QR code in an NV21 frame, or null. */
    static String decode(byte[] data, int width, int height) {
        // The luminance source reads the first width times height bytes, which in an NV21 frame
        // are the Y plane; the crop is the whole frame and nothing is mirrored.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        try {
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (ReaderException e) {
            return null;
        }
    }

    /**
     * {ssid, password} from a Wi-Fi QR text (fields in any order, '\' escapes the next char);
     * null when the text is not a Wi-Fi code or has no SSID. A missing password gives "".
     */
    static String[] parseWifi(String text) {
        if (text == null || !text.startsWith("WIFI:")) {
            return null;
        }
        String ssid = null;
        String password = "";
        StringBuilder field = new StringBuilder();
        // Starts at 5 to skip the WIFI: prefix. Example: WIFI:S:Cam\;1;T:WPA;P:pw;; yields the
        // fields S:Cam;1, T:WPA, P:pw and an empty one, giving {Cam;1, pw}. The first S field
        // wins, a later P field overrides an earlier one, and text after the last semicolon is
        // dropped, so WIFI:S:abc gives null.
        for (int i = 5; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' && i + 1 < text.length()) {
                field.append(text.charAt(++i));
            } else if (c == ';') {
                String f = field.toString();
                if (f.startsWith("S:") && ssid == null) {
                    ssid = f.substring(2);
                } else if (f.startsWith("P:")) {
                    password = f.substring(2);
                }
                field.setLength(0);
            } else {
                field.append(c);
            }
        }
        return ssid == null ? null : new String[]{ssid, password};
    }
}
