/*
 * Checks the scan screen under Robolectric. The first test builds a QR image in the camera's
 * preview format and feeds it through the shadow camera's preview callback, then checks the Wi-Fi
 * result intent. It also checks that a second instance cancels on back. The second test checks the
 * static Wi-Fi text parser against accepted and rejected inputs.
 */
package com.melmelor.activity;

import android.app.Activity;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.melmelor.AppHost;
import com.optika.mobileview.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Field;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {
    @Test
    public void wifiQrCodeEndsTheScanWithSsidAndPasswordAndBackCancels() throws Exception {
        ActivityController<ScanActivity> controller = Robolectric.buildActivity(ScanActivity.class).setup();
        ScanActivity activity = controller.get();
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) activity.findViewById(R.id.scan_preview)).getFakeSurfaceHolder();
        // Robolectric's fake holder never creates a surface on its own, so each registered
        // callback is told by hand, and the activity's surface setup runs before the camera field
        // is read.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // The camera is a private field. It is read by reflection so the test can learn the
        // preview size and reach the camera's shadow.
        Field field = ScanActivity.class.getDeclaredField("camera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(activity);
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The QR matrix is encoded at the full preview size, so each matrix pixel maps to one luma
        // byte. The password holds an escaped semicolon, which the parser must unescape to
        // "se;cret".
        BitMatrix code = new QRCodeWriter().encode("WIFI:T:WPA;P:se\\;cret;S:Lab Cam;;", BarcodeFormat.QR_CODE, size.width, size.height);
        // A YUV 4:2:0 frame holds width*height luma bytes followed by half as many chroma bytes.
        // For example, 640x480 gives 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // 128 is neutral chroma. The luma part is overwritten below.
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Dark modules become luma 0 and light ones 255, row by row.
                frame[y * size.width + x] = (byte) (code.get(x, y) ? 0 : 255);
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
        // The test waits for the activity to finish before reading its result, instead of
        // asserting right after the callback returns.
        assertTrue(AppHost.waitFor(activity::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("Lab Cam", shadowOf(activity).getResultIntent().getStringExtra("SSID"));
        assertEquals("se;cret", shadowOf(activity).getResultIntent().getStringExtra("Password"));
        controller.pause().stop().destroy();

        ScanActivity second = Robolectric.buildActivity(ScanActivity.class).setup().get();
        second.onBackPressed();
        assertTrue(second.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(second).getResultCode());
    }

    @Test
    public void wifiQrTextParsing() {
        assertArrayEquals(new String[]{"Lab", "pass"}, ScanActivity.parseWifi("WIFI:S:Lab;T:WPA;P:pass;;"));
        // Fields may come in any order. The backslash escapes ':', ';' and itself, so the text
        // p\\w decodes to p\w.
        assertArrayEquals(new String[]{"My:Cam;1", "p\\w"}, ScanActivity.parseWifi("WIFI:P:p\\\\w;T:WPA;S:My\\:Cam\\;1;;"));
        // A missing P field yields an empty password, not null.
        assertArrayEquals(new String[]{"Open", ""}, ScanActivity.parseWifi("WIFI:S:Open;T:nopass;;"));
        // An empty SSID is kept as "". A missing S field, text that is not a WIFI: string, or null
        // gives null.
        assertArrayEquals(new String[]{"", "x"}, ScanActivity.parseWifi("WIFI:S:;P:x;;"));
        assertNull(ScanActivity.parseWifi("WIFI:T:WPA;P:x;;"));
        assertNull(ScanActivity.parseWifi("https://example.com/S:Lab;"));
        assertNull(ScanActivity.parseWifi(null));
    }
}
