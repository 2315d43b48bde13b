/*
 * Holds one camera parameter as mutable public fields and lets it travel in Parcels. A new value
 * starts at its default, and refresh clamps value into the range. The Parcel constructor reads six
 * ints in exactly the order writeToParcel writes them, with the booleans stored as 1 or 0, so the
 * two methods must change together.
 */
package com.melmelor.toupview;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One camera parameter: current value, its range and default, whether the camera has the control
 * and whether the camera currently sets it itself (auto mode).
 */
public class ParamValue implements Parcelable {
    public int value;
    public int minValue;
    public int maxValue;
    public int defaultValue;
    public boolean enabled;
    public boolean auto;

    public ParamValue(int minValue, int maxValue, int defaultValue, boolean enabled) {
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.defaultValue = defaultValue;
        // The value starts at its default, so it lies within range only if defaultValue does.
        this.value = defaultValue;
        this.enabled = enabled;
    }

    protected ParamValue(Parcel in) {
        value = in.readInt();
        minValue = in.readInt();
        maxValue = in.readInt();
        defaultValue = in.readInt();
        // Any non-zero int reads as true, which matches the 1 or 0 that writeToParcel writes.
        enabled = in.readInt() != 0;
        auto = in.readInt() != 0;
    }

    /** Keeps value inside [minValue, maxValue]. */
    public void refresh() {
        // If minValue exceeds maxValue, the second check wins; e.g. min 10, max 5, value 7 becomes
        // 5, then 10.
        if (value > maxValue) value = maxValue;
        if (value < minValue) value = minValue;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(value);
        dest.writeInt(minValue);
        dest.writeInt(maxValue);
        dest.writeInt(defaultValue);
        dest.writeInt(enabled ? 1 : 0);
        dest.writeInt(auto ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ParamValue> CREATOR = new Creator<ParamValue>() {
        @Override
        public ParamValue createFromParcel(Parcel in) {
            return new ParamValue(in);
        }

        @Override
        public ParamValue[] newArray(int size) {
            return new ParamValue[size];
        }
    };
}
