/*
 * Connects the device to a given Wi-Fi network by SSID and optional WPA2 passphrase, choosing the
 * mechanism by API level. On API 29 and later it files a Wi-Fi network request that does not
 * require internet and, while that network is available, binds the whole process to it. Below that
 * it adds a WifiManager configuration and switches to it.
 */
package com.melmelor;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;

/**
 * Joins a camera's Wi-Fi network: API 29+ through a network request (the app's traffic is then
 * bound to that network), older through WifiManager.
 */
public class WifiConnector {
    private final Context context;

    public WifiConnector(Context context) {
        // Keeps the application context, so the connector does not hold on to the calling
        // activity.
        this.context = context.getApplicationContext();
    }

    public void connect(String ssid, String password) {
        if (Build.VERSION.SDK_INT >= 29) {
            WifiNetworkSpecifier.Builder builder = new WifiNetworkSpecifier.Builder().setSsid(ssid);
            if (password != null && !password.isEmpty()) {
                builder.setWpa2Passphrase(password);
            }
            // Removing the internet capability lets the request match an access point that offers
            // no internet route.
            NetworkRequest request = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .setNetworkSpecifier(builder.build())
                    .build();
            final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            cm.requestNetwork(request, new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    // Binding routes every socket the process opens through this network until
                    // onLost unbinds it with null.
                    cm.bindProcessToNetwork(network);
                }

                @Override
                public void onLost(Network network) {
                    cm.bindProcessToNetwork(null);
                }
            });
        } else {
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiConfiguration config = new WifiConfiguration();
            // WifiConfiguration expects the SSID and passphrase wrapped in double quotes when they
            // are plain text.
            config.SSID = "\"" + ssid + "\"";
            if (password == null || password.isEmpty()) {
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            } else {
                config.preSharedKey = "\"" + password + "\"";
            }
            int id = wm.addNetwork(config);
            wm.disconnect();
            // Passing true attempts a connection to this network and disables the others for it,
            // after the disconnect above.
            wm.enableNetwork(id, true);
            wm.reconnect();
        }
    }
}
