/*
 * Holds the state of one entry in the camera grid: display name, preview bitmap, enumeration
 * index, id strings, feature flags and, for USB cameras, the device and its open session. Items
 * are built from a name and an optional bitmap for library cameras and the demo entry, or from a
 * UsbDevice for attached USB cameras. Each reload then updates them through the setters. copyFrom
 * and the copy constructor copy every field by reference, and equals can match either another item
 * or the UsbDevice it wraps.
 */
package com.melmelor.camlist;

import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;

import java.util.Objects;

public class CameraItem implements Cloneable {
    private Bitmap preview = null;
    /**
     * Stays -1 until setIndex gives the camera's position in the library enumeration.
     */
    private int index = -1;
    private UsbDevice usbDevice = null;
    private CameraManager.UsbSession connection = null;
    private boolean supportsSta = false;
    private boolean hasPreview = false;
    /**
     * Default for non-USB items; the USB constructor replaces it with the value the fragment
     * passes.
     */
    private int maxSize = 4096;
    private boolean open = false;
    private boolean usbBacked = false;
    private boolean enabled = true;
    private String name = "";
    private String camId = "";
    private String productId = "";

    /**
     * hasPreview becomes true only for a non-null bitmap, so an item built with null shows the
     * name-only cell.
     */
    CameraItem(String name, Bitmap bitmap) {
        this.name = name;
        this.preview = bitmap;
        if (bitmap != null) {
            this.hasPreview = true;
        }
    }

    CameraItem(CameraItem camData) {
        copyFrom(camData);
    }

    CameraItem(UsbDevice dev, String customName, int maxSize) {
        // An empty custom name falls back to the device's product name; customName must be
        // non-null because isEmpty is called on it.
        this.name = customName.isEmpty() ? dev.getProductName() : customName;
        this.productId = String.valueOf(dev.getProductId());
        // The camera id is the vendor id in decimal, e.g. vendor 1234 gives "1234", so two devices
        // from one vendor get the same id.
        this.camId = "" + dev.getVendorId();
        this.usbDevice = dev;
        this.usbBacked = true;
        this.maxSize = maxSize;
    }

    /**
     * Shallow copy: the bitmap, device and session references are shared with the original.
     */
    @Override public CameraItem clone() {
        try {
            return (CameraItem) super.clone();
        } catch (CloneNotSupportedException e) {
            return new CameraItem(this);
        }
    }

    public String getCamId() { return this.camId; }
    public int getIndex() { return this.index; }
    public String getName() { return this.name; }
    public Bitmap getPreview() { return this.preview; }

    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        // A UsbDevice argument matches when it equals the wrapped device; the fragment's
        // permission callback uses this to find the item for a device.
        if (obj instanceof UsbDevice) {
            return obj.equals(this.usbDevice);
        }
        if (obj instanceof CameraItem) {
            CameraItem other = (CameraItem) obj;
            // Preview, productId, enabled and connection are not compared, so a new preview image
            // leaves an item equal to its old state.
            return this.index == other.index &&
                Objects.equals(this.name, other.name) &&
                Objects.equals(this.camId, other.camId) &&
                this.maxSize == other.maxSize &&
                this.open == other.open &&
                this.usbBacked == other.usbBacked &&
                this.supportsSta == other.supportsSta &&
                Objects.equals(this.usbDevice, other.usbDevice);
        }
        return false;
    }

    /**
     * Example: name "Cam1", productId "" and camId "42" give "Cam_Cam1__42".
     */
    public String getUniqueKey() {
        return "Cam_" + this.name + "_" + this.productId + "_" + this.camId;
    }

    public int getMaxSize() { return this.maxSize; }
    public CameraManager.UsbSession getConnection() { return this.connection; }

    /**
     * Hashes the same fields equals compares, so equal items get equal hashes.
     */
    public int hashCode() {
        return Objects.hash(this.name, this.camId, this.index, this.maxSize, this.usbDevice, this.open,
            this.usbBacked, this.supportsSta);
    }

    public UsbDevice getUsbDevice() { return this.usbDevice; }
    public boolean isOpen() { return this.open; }
    public boolean isEnabled() { return this.enabled; }
    /** True for a real camera; false for the demo entry, the only disabled item. */
    public boolean isValid() { return this.enabled; }
    public boolean isPreviewSupported() { return this.hasPreview; }

    public boolean isSupportSta() { return this.supportsSta; }
    public boolean isUsbBacked() { return this.usbBacked; }

    /**
     * Every field is assigned, and objects such as the bitmap and session are shared, not
     * duplicated.
     */
    public void copyFrom(CameraItem camData) {
        this.name = camData.name;
        this.camId = camData.camId;
        this.productId = camData.productId;
        this.preview = camData.preview;
        this.index = camData.index;
        this.supportsSta = camData.supportsSta;
        this.hasPreview = camData.hasPreview;
        this.usbBacked = camData.usbBacked;
        this.enabled = camData.enabled;
        this.usbDevice = camData.usbDevice;
        this.connection = camData.connection;
        this.open = camData.open;
        this.maxSize = camData.maxSize;
    }

    public void setOpen(boolean open) { this.open = open; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public void setCamId(String id) { this.camId = id; }
    public void setPreview(Bitmap img) { this.preview = img; }
    public void setIndex(int i) { this.index = i; }
    public void setName(String n) { this.name = n; }
    public void setPreviewSupported(boolean supported) { this.hasPreview = supported; }
    public void setSupportSta(boolean supportsSta) { this.supportsSta = supportsSta; }
    public void setConnection(CameraManager.UsbSession session) { this.connection = session; }
}
