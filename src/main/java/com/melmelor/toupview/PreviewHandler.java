package com.melmelor.toupview;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Main-looper handler that passes the camera's preview events to CameraFragment: 1438-1440 record,
 * 1441-1443 capture, 1415 frame size (arg1 width, arg2 height), 1416 parameter change (arg1 id,
 * arg2 value). The fragment is held weakly.
 */
public class PreviewHandler extends Handler {
    private final WeakReference<CameraFragment> fragmentRef;

    public PreviewHandler(CameraFragment fragment) {
        super(Looper.getMainLooper());
        fragmentRef = new WeakReference<>(fragment);
    }

    @Override
    public void handleMessage(Message msg) {
        CameraFragment fragment = fragmentRef.get();
        if (fragment == null)
            return;

        switch (msg.what) {
            case 1438:
            case 1439:
            case 1440:
                fragment.onRecordEvent(msg.what);
                break;
            case 1441:
            case 1442:
            case 1443:
                fragment.onCaptureEvent(msg.what);
                break;
            case 1415:
                fragment.onFrameSizeChanged(msg.arg1, msg.arg2);
                break;
            case 1416:
                fragment.onPanelValueChanged(msg.arg1, msg.arg2);
                break;
        }
    }
}
