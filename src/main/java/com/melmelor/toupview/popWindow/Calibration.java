package com.melmelor.toupview.popWindow;

/** One calibration: unit is an index into GraphicLayer.units, scale is image pixels per unit. */
public class Calibration {
    public String name;
    public int unit;
    public float scale;

    /** The default entry: plain pixels. */
    public Calibration() {
        this("pixels", 0, 1.0f);
    }

    public Calibration(String name, int unit, float scale) {
        this.name = name;
        this.unit = unit;
        this.scale = scale;
    }
}
