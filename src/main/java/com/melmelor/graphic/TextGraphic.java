/*
 * Models an editable text box. The two control points span a rectangle that serves as path and
 * touch region, and updateLabel places the label at its top-left corner and wraps the text to its
 * width. Editing goes through showEditDialog, whose OK button stores the new text, refreshes the
 * label and notifies the optional handler.
 */
package com.melmelor.graphic;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melmelor.graphic.element.ControlPoint;
import com.melmelor.graphic.element.ShapeLabel;
import com.melmelor.toupview.GraphicType;
import com.optika.mobileview.R;

/** Free text in the box between control points 0 and 1, wrapped to the box width. */
public class TextGraphic extends BaseShape {
    private Handler handler;

    public TextGraphic(PointF point1, PointF point2, float scale) {
        super(scale);
        this.type = GraphicType.TYPE_TEXT;
        // The shape starts with the default text until the user edits it.
        this.text = GraphicFactory.textLabel;
        controlPoints.add(new ControlPoint(point1));
        controlPoints.add(new ControlPoint(point2));
        // The label starts at point1, and updatePath then moves it to the rectangle's top-left
        // corner.
        label = new ShapeLabel(point1);
        updatePath();
    }

    /** Gets a message (what 0) after the text was edited; may stay null. */
    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void setText(String text) {
        // The label is refreshed right away so the next draw shows the new text.
        super.setText(text);
        updateLabel();
    }

    /** Edit dialog on panel_edit with its input field shown. */
    public void showEditDialog(Context context) {
        View v = View.inflate(context, R.layout.panel_edit, null);
        final Dialog dialog = new Dialog(context, R.style.dialog);
        dialog.setContentView(v);
        final EditText edit = v.findViewById(R.id.edt_input);
        edit.setVisibility(View.VISIBLE);
        edit.setText(text);
        ((TextView) v.findViewById(R.id.editTitle_text)).setText(R.string.graphic_edit_text);
        v.findViewById(R.id.btn_ok).setOnClickListener(view -> {
            setText(edit.getText().toString());
            // The handler is told only after the text was stored, so a receiver sees the new
            // label.
            if (handler != null) handler.sendEmptyMessage(0);
            dialog.dismiss();
        });
        v.findViewById(R.id.btn_cancel).setOnClickListener(view -> dialog.dismiss());
        dialog.show();
    }

    @Override
    public void updateLabel() {
        RectF r = segmentRect();
        label.setPosition(new PointF(r.left, r.top));
        // The cast truncates and max keeps the width positive: a box 0.6 wide gives 0, which is
        // raised to 1.
        label.setWrapWidth(Math.max(1, (int) r.width()));
        label.setText(text);
    }

    @Override
    public void updatePath() {
        path = new Path();
        path.addRect(segmentRect(), Path.Direction.CW);
        setRegion(path);
        updateLabel();
    }

    @Override
    public TextGraphic copy() {
        return copyStyle(new TextGraphic(controlPoints.get(0).getPoint(), controlPoints.get(1).getPoint(), scale));
    }

    @Override
    public PointF getCenter() {
        RectF r = segmentRect();
        return new PointF(r.centerX(), r.centerY());
    }

    /** The box outline shows only while the text is selected. */
    @Override
    public void draw(Canvas canvas) {
        // The 1-unit outline and the control points appear only while editing, so an unselected
        // text box shows just its text.
        if (editing) {
            Paint paint = strokePaint();
            paint.setStrokeWidth(1f);
            canvas.drawPath(path, paint);
            for (ControlPoint cp : controlPoints) cp.draw(canvas);
        }
        // Passing false leaves out the label's white frame, since the box outline already marks
        // the selection.
        label.draw(canvas, false, scale);
    }
}
