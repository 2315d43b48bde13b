/*
 * Creates measuring shapes of each supported type, sized and placed from the screen's short and
 * long sides so a new shape appears around the centre. It also keeps the shared label words, which
 * reload fills from string resources, and the fixed line colours that BaseShape maps to and from
 * LineColor. The scale bar is made once and the same object is returned on later requests.
 */
package com.melmelor.graphic;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PointF;

import com.melmelor.MainActivity;
import com.melmelor.toupview.GraphicType;
import com.optika.mobileview.R;

import java.util.Vector;

/**
 * Builds new shapes in the middle of the screen and holds the label words (read from resources;
 * English defaults until then) and the seven line colours (the same as res graphic_line1..7, the
 * ColorPicker items).
 */
public class GraphicFactory {
    /**
     * Opaque ARGB values; their order here and in colors() is the LineColor ordinal order that
     * BaseShape uses to map between colour and enum.
     */
    public static final int colorLine1 = 0xFFFF3030;
    public static final int colorLine2 = 0xFF30D030;
    public static final int colorLine3 = 0xFF3070FF;
    public static final int colorLine4 = 0xFFFFE030;
    public static final int colorLine5 = 0xFF30E0E0;
    public static final int colorLine6 = 0xFFE040E0;
    public static final int colorLine7 = 0xFFFFFFFF;

    /**
     * Static, so every shape reads the same words and any reload, from any factory, replaces them
     * for all.
     */
    public static String diameterLabel = "Diameter";
    public static String circumferenceLabel = "Circumference";
    public static String areaLabel = "Area";
    public static String angleLabel = "Angle";
    public static String countLabel = "Count";
    public static String lengthLabel = "Length";
    public static String perimeterLabel = "Perimeter";
    public static String distanceLabel = "Distance";
    public static String textLabel = "Text";

    /** The one scale bar of the layer, handed out again instead of a second one. */
    public ScaleBarGraphic scaleBar;
    private final Context context;

    public GraphicFactory(Context context) {
        this.context = context;
        reload();
    }

    /** Colours in LineColor order. */
    static int[] colors() {
        // A fresh array each call, so changing it cannot alter the shared colours.
        return new int[]{colorLine1, colorLine2, colorLine3, colorLine4, colorLine5, colorLine6, colorLine7};
    }

    /** Rereads the label words, e.g. after a language change. */
    public void reload() {
        Resources res = context.getResources();
        diameterLabel = res.getString(R.string.graphic_diameter);
        circumferenceLabel = res.getString(R.string.graphic_circumference);
        areaLabel = res.getString(R.string.graphic_area);
        angleLabel = res.getString(R.string.graphic_angle);
        countLabel = res.getString(R.string.graphic_count);
        lengthLabel = res.getString(R.string.graphic_length);
        perimeterLabel = res.getString(R.string.graphic_perimeter);
        distanceLabel = res.getString(R.string.graphic_distance);
        textLabel = res.getString(R.string.graphic_text);
    }

    /** A new shape of that type around the screen centre; null for TYPE_NONE and TYPE_FOUCSGRAPHIC. */
    public BaseShape create(GraphicType type, float scale) {
        // The centre takes the long side as width and the short side as height.
        float cx = MainActivity.screenLongSide / 2f;
        float cy = MainActivity.screenShortSide / 2f;
        // Half-size of the new shape: an eighth of the short side, at least 60 px; e.g. short side
        // 1080 gives 135, short side 400 gives 60.
        float d = Math.max(60f, MainActivity.screenShortSide / 8f);
        switch (type) {
            case TYPE_LINE:
                return new LineGraphic(new PointF(cx - d, cy), new PointF(cx + d, cy), scale);
            case TYPE_ARROWLINE:
                return new ArrowGraphic(new PointF(cx - d, cy + d / 2), new PointF(cx + d, cy - d / 2), scale);
            case TYPE_DOUBLELINE:
                return new DoubleLineGraphic(new PointF(cx - d, cy - d / 2), new PointF(cx, cy + d / 2),
                        new PointF(cx + d, cy - d / 2), new PointF(cx, cy - d / 2),
                        new PointF(cx - d, cy + d / 2), new PointF(cx + d, cy + d / 2), scale);
            case TYPE_RECTANGLE:
                return new Annotation(new PointF(cx - d, cy - d / 2), new PointF(cx + d, cy + d / 2), scale);
            case TYPE_CIRCLE:
                // Centre plus a rim point d to its right.
                return new CircleShape(new PointF(cx, cy), new PointF(cx + d, cy), scale);
            case TYPE_CORNER:
                return new CornerShape(new PointF(cx - d / 2, cy + d / 2), new PointF(cx + d, cy + d / 2),
                        new PointF(cx + d / 2, cy - d), scale);
            case TYPE_DOT:
                return new DotShape(new PointF(cx, cy), scale);
            case TYPE_POLYGON: {
                Vector<PointF> points = new Vector<>();
                for (int i = 0; i < 5; i++) {
                    // Vertices of a regular pentagon of radius d, starting straight up and
                    // stepping 72 degrees clockwise on screen, since y grows downward.
                    double a = -Math.PI / 2 + i * 2 * Math.PI / 5;
                    points.add(new PointF(cx + (float) (d * Math.cos(a)), cy + (float) (d * Math.sin(a))));
                }
                return new PolygonGraphic(points, scale);
            }
            case TYPE_TEXT:
                return new TextGraphic(new PointF(cx - d, cy - d / 3), new PointF(cx + d, cy + d / 3), scale);
            case TYPE_CALIBRATION:
                return new CalibrationGraphic(new PointF(cx - d, cy), new PointF(cx + d, cy), scale);
            case TYPE_SCALEBAR:
                // Later calls get this same bar back, and the scale they pass is then not used.
                if (scaleBar == null) scaleBar = new ScaleBarGraphic(new PointF(cx - d, cy + d), scale);
                return scaleBar;
            default:
                return null;
        }
    }
}
