package com.melmelor.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.melmelor.WifiConnector;
import com.optika.mobileview.R;

/**
 * Adds a camera by hand: its Wi-Fi name and password are handed to WifiConnector, as the QR path
 * does; the camera then shows up through the list's refresh.
 */
public class CameraAddPopup extends PopupWindow {
    public CameraAddPopup(final Context context, int width, int height) {
        super(LayoutInflater.from(context).inflate(R.layout.panel_cameraadd, null), width, height, true);
        View view = getContentView();
        final EditText ssidText = view.findViewById(R.id.add_ssid);
        final EditText passwordText = view.findViewById(R.id.add_password);
        view.findViewById(R.id.add_connect).setOnClickListener(v -> {
            String ssid = ssidText.getText().toString().trim();
            if (ssid.isEmpty()) {
                return;
            }
            new WifiConnector(context).connect(ssid, passwordText.getText().toString());
            dismiss();
        });
    }
}
