/*
 * Abstract base for panels that place a labelled, non-editable line on the graphic layer and turn
 * its first two control points into a rectangle passed to tpLib.setROI. roiType selects the label
 * and colour in attachLine and is also the type sent with the rectangle. The points field is
 * shared state: loadPoints fills it from JSON, the line's change listener replaces it, flip
 * mirrors it, and pointsToJson writes it out. updateRoi maps the points from layer coordinates by
 * removing the bounds offset, applying the global flip parameters and scaling by layer.scale.
 */
package com.melmelor.toupview.popWindow;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import com.optika.mobileview.R;
import com.melmelor.graphic.Annotation;
import com.melmelor.graphic.BaseShape;
import com.melmelor.graphic.element.ControlPoint;
import com.melmelor.toolbar.GraphicLayer;
import com.melmelor.toupview.LineColor;
import com.melmelor.util.JsonUtils;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;

public abstract class CalibrationTool extends BasePanelFragment {

    Annotation lineItem;
    /**
     * The default 17 selects the second branch in attachLine.
     */
    int roiType = 17;
    GraphicLayer layer;
    /**
     * Control points in layer coordinates, of which updateRoi reads only the first two, as
     * opposite corners.
     */
    protected Vector<ControlPoint> points;

    CalibrationTool(GraphicLayer layer) {
        super();
        this.layer = layer;
    }

    /**
     * Shows the line: it becomes the layer's floating graphic until
     * clearLayer takes it off.
     */
    protected void showLine() {
        if (layer != null && lineItem != null) {
            layer.selectGraphic(lineItem);
        }
    }

    // flipCode 0 mirrors horizontally, 1 mirrors vertically; any other value does nothing
    public void flip(int flipCode) {
        if (layer == null) return;
        Matrix m = new Matrix();
        float[] values;
        switch (flipCode) {
            case 0:
                // This maps x to (left + right) - x, mirroring about the bounds' vertical centre
                // line: with left 100 and right 500, x 150 becomes 450.
                values = new float[]{-1, 0, layer.getBoundLeft() + layer.getBoundRight(), 0,
                        1, 0, 0, 0, 1};
                m.setValues(values);
                break;
            case 1:
                // This maps y to (top + bottom) - y, mirroring about the bounds' horizontal centre
                // line.
                values = new float[]{1, 0, 0, 0, -1, layer.getBoundTop() + layer.getBoundBottom(),
                        0, 0, 1};
                m.setValues(values);
                break;
            default:
                return;
        }

        // The line and the kept corners are mirrored, so updateRoi and the saved points match it.
        if (lineItem != null) lineItem.transform(m);
        if (points != null) {
            for (ControlPoint point : points) {
                float[] xy = {point.getPoint().x, point.getPoint().y};
                m.mapPoints(xy);
                point.setPoint(new PointF(xy[0], xy[1]));
            }
        }
    }

    public String pointsToJson() {
        if (points == null) {
            // An empty string means no points, and loadPoints skips it, so saving and loading
            // empty points round-trips.
            return "";
        } else {
            JSONArray array = new JSONArray();
            for (ControlPoint point : points) {
                array.put(JsonUtils.toJson(point.getPoint()));
            }
            return array.toString();
        }
    }

    protected void attachLine() {
        if (null != layer) {
            switch (roiType) {
                // Only types 16 and 17 create a line here; any other type leaves lineItem as it
                // was.
                case 16:
                    lineItem = layer.createLabel(getContext().getString(R.string.str_lbl_aexp),
                            LineColor.COLOR_LINE4);
                    break;
                case 17:
                    lineItem = layer.createLabel(getContext().getString(R.string.str_lbl_wb),
                            LineColor.COLOR_LINE3);
                    break;
                default:
                    break;
            }
            lineItem.setEditable(false);
            // Every change to the line replaces points with the graphic's control points and sends
            // the new region at once.
            lineItem.setLineChangeListener(new BaseShape.LineChangeListener() {
                @Override
                public void onLineChanged(BaseShape graphic) {
                    points = graphic.getControlPoints();
                    updateRoi();
                }
            });
            // Points loaded before the line existed are applied to the new line.
            if (points != null) lineItem.setPoints(points, false);
        }
    }

    protected void clearLayer() {
        if (layer != null) layer.clearFloatingGraphic();
    }

    public void loadPoints(String json) {
        // Null or empty input leaves the current points untouched.
        if (json == null || "".equals(json)) return;
        JSONArray array = null;
        try {
            array = new JSONArray(json);
            // points is replaced before parsing, so a failure midway leaves it holding the entries
            // read before the error.
            points = new Vector<>();
            for (int i = 0; i < array.length(); i++) {
                PointF point = JsonUtils.fromJson(array.getString(i), PointF.CREATOR);
                points.add(new ControlPoint(point));
            }
            if (lineItem != null) lineItem.setPoints(points, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void updateRoi() {
        if (points == null) return;
        float left, top, right, bottom;
        PointF p1 = points.get(0).getPoint();
        PointF p2 = points.get(1).getPoint();
        // Subtracting the bound offsets makes the corners relative to the layer's bounds origin.
        left = Math.min(p1.x, p2.x) - layer.getBoundLeft();
        top = Math.min(p1.y, p2.y) - layer.getBoundTop();
        right = Math.max(p1.x, p2.x) - layer.getBoundLeft();
        bottom = Math.max(p1.y, p2.y) - layer.getBoundTop();

        Matrix m = new Matrix();
        float[] values = new float[]{1, 0, 0, 0, 1, 0, 0, 0, 1};
        if (BasePanelFragment.horizontalFlipParam.value == 1) {
            values[0] = -1;
            // With the horizontal flip on, x becomes width - x: with a width of 400, x 50 becomes
            // 350.
            values[2] = layer.getBoundRight() - layer.getBoundLeft();
        }
        if (BasePanelFragment.verticalFlipParam.value == 1) {
            values[4] = -1;
            values[5] = layer.getBoundBottom() - layer.getBoundTop();
        }
        m.setValues(values);
        m.postScale(layer.scale, layer.scale);
        RectF rect = new RectF(left, top, right, bottom);
        // mapRect returns the bounding box of the mapped corners, so left stays below right even
        // after a mirror.
        m.mapRect(rect);

        // The int casts truncate the scaled edges toward zero.
        BasePanelFragment.tpLib.setROI(roiType, (int) rect.left, (int) rect.top, (int) rect.right,
                (int) rect.bottom);
    }


}
