/*
 * Turns USB broadcasts into listener calls and opens USB devices for the app. One receiver,
 * registered on the application context, handles attach, detach and the app's own
 * permission-result action. It fans each event out to every registered UsbEventListener and also
 * passes detaches to a single UsbDeviceListener. Registering either kind of listener starts the
 * receiver and stop() unregisters it. openDevice either returns an open session or starts the
 * permission request whose answer arrives through the same receiver.
 */
package com.melmelor.camlist;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;

import java.util.ArrayList;

/**
 * Watches USB attach/detach and permission results and opens USB devices. Listeners are called
 * on the main thread (from the broadcast receiver).
 */
public class CameraManager {
    /**
     * Action of the permission broadcast; the same string is used in the filter and in the
     * PendingIntent given to requestPermission, so the answer reaches this receiver.
     */
    static final String ACTION_USB_PERMISSION = "com.melmelor.USB_PERMISSION";

    private final Context context;
    private final UsbManager usbManager;
    private final ArrayList<UsbEventListener> listeners = new ArrayList<>();
    private UsbDeviceListener deviceListener;
    private boolean started = false;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            // Every handled action carries the device in EXTRA_DEVICE; broadcasts without it are
            // ignored.
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device == null) {
                return;
            }
            String action = intent.getAction();
            // Iterates over a copy so a listener can register or unregister from inside its
            // callback without a ConcurrentModificationException.
            for (UsbEventListener l : new ArrayList<>(listeners)) {
                if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                    l.onDeviceAttached(device);
                } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                    l.onDeviceDetached(device);
                } else if (ACTION_USB_PERMISSION.equals(action)) {
                    l.onPermissionResult(device, intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
                }
            }
            if (deviceListener != null && UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                deviceListener.onDeviceDetached(device);
            }
        }
    };

    public CameraManager(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.usbManager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);
    }

    /** Registers the USB receiver; does nothing while already started. */
    public void start() {
        if (started) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(ACTION_USB_PERMISSION);
        // From API 33 the receiver is registered with RECEIVER_NOT_EXPORTED, declaring it is not
        // meant for broadcasts from other apps; older releases have no such flag.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
        // The flag keeps start and stop balanced, so the receiver is never registered twice or
        // unregistered while not registered.
        started = true;
    }

    /** Unregisters the receiver; a later start(), setDeviceListener or registerListener restarts it. */
    public void stop() {
        if (!started) {
            return;
        }
        context.unregisterReceiver(receiver);
        started = false;
    }

    public void setDeviceListener(UsbDeviceListener listener) {
        this.deviceListener = listener;
        start();
    }

    public void registerListener(UsbEventListener listener) {
        // Duplicates are skipped so one listener is not called twice per event.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        start();
    }

    public void unregisterListener(UsbEventListener listener) {
        // Removing the last listener leaves the receiver registered; only stop() unregisters it.
        listeners.remove(listener);
    }

    public Iterable<UsbDevice> getDeviceList() {
        // Returns the values of UsbManager's device map, which is keyed by device name.
        return usbManager.getDeviceList().values();
    }

    /**
     * Opens the device. Without permission it asks for it (the answer comes as onPermissionResult)
     * and throws IllegalStateException; it also throws when the device cannot be opened.
     */
    public UsbSession openDevice(UsbDevice device) throws IllegalStateException {
        if (!usbManager.hasPermission(device)) {
            // setPackage makes the broadcast explicit to this app, and request code 0 means every
            // request shares one PendingIntent.
            Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
            // From API 31 a PendingIntent must state its mutability; this one is mutable because
            // the system adds the device and the grant result as extras when it fires.
            int flags = Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0;
            usbManager.requestPermission(device, PendingIntent.getBroadcast(context, 0, intent, flags));
            throw new IllegalStateException("USB permission requested for " + device.getDeviceName());
        }
        UsbDeviceConnection connection = usbManager.openDevice(device);
        if (connection == null) {
            throw new IllegalStateException("Cannot open " + device.getDeviceName());
        }
        return new UsbSession(connection);
    }

    /**
     * An opened USB device connection.
     */
    public static class UsbSession {
        private final UsbDeviceConnection connection;

        UsbSession(UsbDeviceConnection connection) {
            this.connection = connection;
        }
    }

    /** The activity-level listener: only the detach of a device. */
    public interface UsbDeviceListener {
        void onDeviceDetached(UsbDevice device);
    }

    public interface UsbEventListener {
        void onPermissionResult(UsbDevice device, boolean granted);

        void onDeviceDetached(UsbDevice device);

        void onDeviceAttached(UsbDevice device);
    }
}
