/*
 * Robolectric tests of the drawing tools on a landscape screen. Each test opens a camera from the
 * list, presses toolbar buttons and sends touch events to the GraphicLayer, then reads shapes,
 * labels, buttons and dialogs. The helpers share one synthetic clock, time, and each click or
 * touch idles the main looper for 20 ms so work posted by the views runs before the next check.
 * storeCalibrations seeds calibrations in shared preferences before open, and two tests destroy
 * the controller and open again to show the stored entries survive a new activity. tearDown stops
 * any started activity and clears the camera property.
 */
package com.melmelor.graphic;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.melmelor.AppHost;
import com.melmelor.MainActivity;
import com.melmelor.toolbar.GraphicLayer;
import com.melmelor.toupview.GraphicType;
import com.melmelor.toupview.LineColor;
import com.melmelor.toupview.LineThickness;
import com.optika.mobileview.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The drawing jobs, reached through the demo camera's toolbar, panels and GraphicLayer touches. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "land")
public class GraphicJobsTest {
    // 470x320 screen, 1920x1080 demo frame: bounds x 0..470, y 27.8..292.2; new shapes sit around (235, 160), d = 60.
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private GraphicLayer layer;
    /**
     * Event clock in milliseconds, advanced by touch; it starts at 1000 and only grows, except
     * where a test pulls it back to fake a quick second press.
     */
    private long time = 1000;

    @After
    public void tearDown() {
        // Pausing, stopping and destroying the started activity, then clearing the property, keeps
        // each test from seeing the previous one's activity or camera choice.
        if (controller != null) controller.pause().stop().destroy();
        System.clearProperty("tplib.cameras");
    }

    private void open() {
        // Camera set "0" is the default; only flippingTheImageMirrorsTheShapes asks for "1".
        open("0");
    }

    private void open(String cameras) {
        // The property is set before AppHost.start, so it is in place when the activity is
        // created.
        System.setProperty("tplib.cameras", cameras);
        controller = AppHost.start();
        activity = controller.get();
        ((GridView) activity.findViewById(R.id.grid_camlist)).getChildAt(0).performClick();
        AppHost.idle();
        layer = activity.findViewById(R.id.videographicview);
        // Waits until the layer reports a bottom bound: 1920x1080 fitted to 470 px wide is 264.4
        // px tall, centred in 320 px from 27.8 to 292.2.
        assertTrue(AppHost.waitFor(() -> layer.getBoundBottom() > 0));
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Idling 20 ms lets work posted by the click run before the caller checks anything.
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
    }

    private BaseShape add(int buttonId) {
        click(buttonId);
        List<BaseShape> list = layer.getGraphicList();
        // The newest shape is the last in the list, which is also the one drawn on top.
        return list.get(list.size() - 1);
    }

    private boolean touch(View v, int action, float x, float y) {
        // Each press jumps 1000 ms and every other event 60 ms, so separate taps are far apart in
        // time and no press is held long.
        time += action == MotionEvent.ACTION_DOWN ? 1000 : 60;
        MotionEvent e = MotionEvent.obtain(time, time, action, x, y, 0);
        // The returned flag shows whether the view took the event; dragsStayInsideTheImage relies
        // on a refused press.
        boolean handled = v.dispatchTouchEvent(e);
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        return handled;
    }

    private void tap(float x, float y) {
        touch(layer, MotionEvent.ACTION_DOWN, x, y);
        touch(layer, MotionEvent.ACTION_UP, x, y);
    }

    private void drag(View v, float x0, float y0, float x1, float y1) {
        touch(v, MotionEvent.ACTION_DOWN, x0, y0);
        // A single move goes straight to the end point, so the view sees the whole offset in one
        // step.
        touch(v, MotionEvent.ACTION_MOVE, x1, y1);
        touch(v, MotionEvent.ACTION_UP, x1, y1);
    }

    /** One screen frame of the layer; its draw also brings the toolbar up to date. */
    private Bitmap frame() {
        Bitmap b = Bitmap.createBitmap(layer.getWidth(), layer.getHeight(), Bitmap.Config.ARGB_8888);
        layer.draw(new Canvas(b));
        AppHost.idle();
        return b;
    }

    private static PointF point(BaseShape s, int i) {
        return s.getControlPoints().get(i).getPoint();
    }

    private static String label(BaseShape s) throws Exception {
        // The label keeps its text in a private field named text, which is read here by
        // reflection.
        Field f = s.label.getClass().getDeclaredField("text");
        f.setAccessible(true);
        return f.get(s.label).toString();
    }

    private void storeCalibrations(int selected, String... nameUnitScale) {
        SharedPreferences.Editor e = RuntimeEnvironment.getApplication()
                .getSharedPreferences("calibration_items", Context.MODE_PRIVATE).edit();
        // Entries come as name, unit, scale triples. For example, storeCalibrations(1, "obj10x",
        // "3", "100") writes a count of 1, item_0 = obj10x, obj10x_unit = 3 and obj10x_scale =
        // 100. Row 0 of the calibration list is the plain-pixel entry, so stored items are
        // selected from index 1.
        e.putInt("cali_count", nameUnitScale.length / 3).putInt("Config_CaliIndex", selected);
        for (int i = 0; i < nameUnitScale.length; i += 3) {
            String name = nameUnitScale[i];
            e.putString("item_" + i / 3, name).putInt(name + "_unit", Integer.parseInt(nameUnitScale[i + 1]))
                    .putFloat(name + "_scale", Float.parseFloat(nameUnitScale[i + 2]));
        }
        e.commit();
    }

    @Test
    public void toolbarDrawsEachOfTheTenShapes() {
        open();
        int[] buttons = {R.id.btn_dot, R.id.btn_line, R.id.btn_doubleline, R.id.btn_arrowline, R.id.btn_corner,
                R.id.btn_rectangle, R.id.btn_polygon, R.id.btn_circle, R.id.btn_text, R.id.btn_scalebar};
        GraphicType[] types = {GraphicType.TYPE_DOT, GraphicType.TYPE_LINE, GraphicType.TYPE_DOUBLELINE,
                GraphicType.TYPE_ARROWLINE, GraphicType.TYPE_CORNER, GraphicType.TYPE_RECTANGLE, GraphicType.TYPE_POLYGON,
                GraphicType.TYPE_CIRCLE, GraphicType.TYPE_TEXT, GraphicType.TYPE_SCALEBAR};
        for (int i = 0; i < buttons.length; i++) {
            BaseShape shape = add(buttons[i]);
            // Each button adds exactly one shape, of its own kind and with a non-empty hit region.
            assertEquals(i + 1, layer.getGraphicList().size());
            assertEquals(types[i], shape.getType());
            assertFalse(shape.region.isEmpty());
            // A tap on its first point selects it, and the layer reports its kind to the panels.
            PointF p = point(shape, 0);
            // Tapping the shape's first control point selects it.
            tap(p.x, p.y);
            assertEquals(types[i], layer.getSelectedType());
        }
        Bitmap b = frame();
        int red = 0;
        for (int x = 0; x < b.getWidth(); x++)
            for (int y = 0; y < b.getHeight(); y++)
                if (b.getPixel(x, y) == GraphicFactory.colorLine1) red++;
        assertTrue(red > 1000);
        // A second scale bar is not made; the one there is selected.
        click(R.id.btn_scalebar);
        assertEquals(10, layer.getGraphicList().size());
        assertEquals(GraphicType.TYPE_SCALEBAR, layer.getSelectedType());
    }

    @Test
    public void tapSelectsAndRaisesAShapeAndDragMovesItOrOnePoint() {
        open();
        BaseShape rect = add(R.id.btn_rectangle);   // (175,130)-(295,190)
        BaseShape line = add(R.id.btn_line);        // (175,160)-(295,160), on top
        // (235, 133) is 3 px from the rectangle's top edge at y 130 and 27 px from the line at y
        // 160, so the rectangle is hit even though the line lies above it. Selecting it moves it
        // to the end of the list, and the line stays unselected.
        tap(235, 133);
        assertEquals(GraphicType.TYPE_RECTANGLE, layer.getSelectedType());
        assertEquals(Arrays.asList(line, rect), layer.getGraphicList());
        assertFalse(line.isSelected());

        // A press on the selected rectangle's edge moved by (20, 10) shifts both corners: (175,
        // 130) to (195, 140) and (295, 190) to (315, 200).
        drag(layer, 235, 135, 255, 145);
        assertEquals(new PointF(195, 140), point(rect, 0));
        assertEquals(new PointF(315, 200), point(rect, 1));

        // A press on the corner at (315, 200) moves only that corner, by (15, 20).
        drag(layer, 315, 200, 330, 220);
        assertEquals(new PointF(195, 140), point(rect, 0));
        assertEquals(new PointF(330, 220), point(rect, 1));
    }

    @Test
    public void dragsStayInsideTheImage() {
        open();
        BaseShape rect = add(R.id.btn_rectangle);   // (175,130)-(295,190); image x 0..470, y 27.8..292.2
        tap(235, 133);
        // y 20 is above the image's top at 27.8, so the press is refused and the selection stays.
        assertFalse(touch(layer, MotionEvent.ACTION_DOWN, 235, 20));   // above the image: not taken
        assertEquals(GraphicType.TYPE_RECTANGLE, layer.getSelectedType());
        // The requested shift of 225 would put the right edge at 520; it is cut to 175, so the
        // right edge stops at 470, the left at 350, and y is unchanged.
        drag(layer, 235, 135, 460, 135);
        assertEquals(new PointF(350, 130), point(rect, 0));
        assertEquals(new PointF(470, 190), point(rect, 1));

        BaseShape circle = add(R.id.btn_circle);    // centre (235,160), rim (295,160)
        tap(295, 160);
        // Radius 165 around (235, 160) would reach y -5, above the top bound, so the rim stays;
        // radius 95 fits (x 140..330, y 65..255) and is taken.
        drag(layer, 295, 160, 400, 160);            // radius 165 would leave the image: refused
        assertEquals(new PointF(295, 160), point(circle, 1));
        drag(layer, 295, 160, 330, 160);
        assertEquals(new PointF(330, 160), point(circle, 1));
    }

    @Test
    public void labelsUseTheSelectedCalibrationUnit() throws Exception {
        // Selects the one stored entry, unit 3 at 100 px per unit, which the labels show as mm.
        storeCalibrations(1, "obj10x", "3", "100");
        open();
        // 120 layer px at 1920/470 image px each = 490.2 image px = 4.90 mm at 100 px/mm.
        BaseShape line = add(R.id.btn_line);
        assertEquals("Length 4.90 mm", label(line));
        BaseShape circle = add(R.id.btn_circle);
        // The circle's label starts with its diameter, and its last line ends in mm2.
        assertTrue(label(circle), label(circle).startsWith("Diameter 4.90 mm\n"));
        assertTrue(label(circle).endsWith(" mm2"));
        // The scale bar takes a round length: about 200 layer px = 8.17 mm, so 5 mm.
        BaseShape bar = add(R.id.btn_scalebar);
        assertEquals("5 mm", label(bar));
        // Picking the plain-pixel entry relabels the shapes already drawn.
        click(R.id.btn_calibration);
        ViewGroup list = activity.findViewById(R.id.list_calibration);
        list.getChildAt(0).findViewById(R.id.calibration_view).performClick();
        AppHost.idle();
        // Relabelled in image pixels, 490.2 shows as 490; the bar reads 500 pixels, the same
        // length as 5 mm at 100 px per mm.
        assertEquals("Length 490 pixels", label(line));
        assertTrue(label(circle).startsWith("Diameter 490 pixels\n"));
        assertEquals("500 pixels", label(bar));
    }

    @Test
    public void countMarksAreAddedAndRemovedByTaps() throws Exception {
        open();
        BaseShape dots = add(R.id.btn_dot);   // first mark (235,160), its handle centred at (235,70)
        // Tapping the first mark selects the shape, which counts that mark as one.
        tap(235, 160);
        assertEquals("Count 1", label(dots));
        // The left half of the handle makes taps on the image add marks; two taps give three
        // marks, with (150, 250) stored at index 1.
        tap(215, 70);                         // "+" half of the handle
        tap(150, 250);
        tap(200, 280);
        assertEquals("Count 3", label(dots));
        assertEquals(new PointF(150, 250), point(dots, 1));
        // The right half switches to removing: a tap on (150, 250) removes that mark, and the
        // later mark moves down to index 1.
        tap(255, 70);                         // "-" half
        tap(150, 250);
        assertEquals("Count 2", label(dots));
        assertEquals(new PointF(200, 280), point(dots, 1));
        tap(235, 160);                        // the first mark is never removed
        assertEquals(2, dots.getPointCount());
        // Undo restores the removed mark, so the count is back to 3.
        click(R.id.btn_undo);
        assertEquals("Count 3", label(dots));
    }

    @Test
    public void doubleTapOnATextShapeEditsItsText() throws Exception {
        open();
        BaseShape text = add(R.id.btn_text);  // box (175,140)-(295,180)
        tap(235, 160);
        // After the tap, time is T. Pulling it back 900 ms makes the next press (+1000) land at T
        // + 100, which is 100 ms after the release.
        time -= 900;                          // the second press follows within the double-tap time
        touch(layer, MotionEvent.ACTION_DOWN, 235, 160);
        // The second press opens the text dialog at once, before any release.
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText input = dialog.findViewById(R.id.edt_input);
        assertEquals(View.VISIBLE, input.getVisibility());
        input.setText("Cell A");
        dialog.findViewById(R.id.btn_ok).performClick();
        // OK sets both the shape's text and its label, and closes the dialog.
        AppHost.idle();
        assertEquals("Cell A", text.getText());
        assertEquals("Cell A", label(text));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void deleteRemovesTheSelectedShapeAndLongPressClearsAllAfterConfirm() {
        open();
        BaseShape line = add(R.id.btn_line);
        add(R.id.btn_rectangle);
        tap(235, 133);
        // Delete is checked only after a frame, because the toolbar follows the selection when the
        // layer draws.
        frame();
        assertTrue(activity.findViewById(R.id.btn_delete).isEnabled());
        click(R.id.btn_delete);
        assertEquals(Arrays.asList(line), layer.getGraphicList());
        // Delete removes only the selected shape and leaves nothing selected.
        assertEquals(GraphicType.TYPE_NONE, layer.getSelectedType());

        // A press and hold on delete, with the line selected, then Cancel keeps it.
        View delete = activity.findViewById(R.id.btn_delete);
        tap(235, 160);
        assertEquals(GraphicType.TYPE_LINE, layer.getSelectedType());
        touch(delete, MotionEvent.ACTION_DOWN, 5, 5);
        // Holding the press on delete past the long-press timeout opens the clear-all
        // confirmation.
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100, TimeUnit.MILLISECONDS);
        touch(delete, MotionEvent.ACTION_UP, 5, 5);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
        assertEquals(Arrays.asList(line), layer.getGraphicList());
        // performLongClick takes the same path directly; OK empties the list.
        delete.performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        AppHost.idle();
        assertTrue(layer.getGraphicList().isEmpty());
        // Clearing everything is one history step, so a single undo brings the line back.
        click(R.id.btn_undo);
        assertEquals(Arrays.asList(line), layer.getGraphicList());
    }

    @Test
    public void undoAndRedoButtonsStepThroughTheHistory() {
        open();
        View undo = activity.findViewById(R.id.btn_undo);
        View redo = activity.findViewById(R.id.btn_redo);
        assertFalse(undo.isEnabled());
        BaseShape line = add(R.id.btn_line);
        assertTrue(undo.isEnabled());
        assertFalse(redo.isEnabled());
        // A press on the line's middle drags it by (20, 20), moving its start from (175, 160) to
        // (195, 180).
        drag(layer, 235, 160, 255, 180);
        assertEquals(new PointF(195, 180), point(line, 0));

        // Each undo takes back one step: first the move, then the add.
        click(R.id.btn_undo);
        assertEquals(new PointF(175, 160), point(line, 0));
        assertTrue(redo.isEnabled());
        click(R.id.btn_undo);
        assertTrue(layer.getGraphicList().isEmpty());
        assertFalse(undo.isEnabled());
        // Two redos replay the add and then the move, after which nothing is left to redo.
        click(R.id.btn_redo);
        click(R.id.btn_redo);
        assertEquals(Arrays.asList(line), layer.getGraphicList());
        assertEquals(new PointF(195, 180), point(line, 0));
        assertFalse(redo.isEnabled());

        // A new step drops what could still be redone.
        click(R.id.btn_undo);
        add(R.id.btn_circle);
        assertFalse(redo.isEnabled());
        // The dropped move cannot come back, so redo leaves the line at its start.
        click(R.id.btn_redo);
        assertEquals(new PointF(175, 160), point(line, 0));
    }

    @Test
    public void propertyPanelSetsColourThicknessAndInfo() throws Exception {
        open();
        BaseShape circle = add(R.id.btn_circle);   // centre (235,160), radius 60
        // (235, 130) lies inside the circle, 30 px above its centre, and selects it.
        tap(235, 130);
        frame();
        assertTrue(activity.findViewById(R.id.btn_prop).isEnabled());
        click(R.id.btn_prop);
        View info = activity.findViewById(R.id.showInfo_prop);
        assertTrue(info.isEnabled());
        // The info switch shows the circle's label and sets the layer's info flag.
        info.performClick();
        AppHost.idle();
        assertTrue(circle.isLabelVisible());
        assertTrue(layer.isInfoShown());

        // The pickers are dragged until the wanted item is in their window (one slot = 48 px).
        View colors = activity.findViewById(R.id.scroller_colorpicker);
        // The finger moves up by 96 minus the current scroll, so a picker that follows it ends at
        // 96, two slots in (COLOR_LINE3); the thickness picker ends at 144, three slots in
        // (THICKNESS_XL).
        drag(colors, 50, 200, 50, 200 - (2 * 48 - colors.getScrollY()));
        assertEquals(LineColor.COLOR_LINE3, circle.getColor());
        View thickness = activity.findViewById(R.id.scroller_thicknesspicker);
        drag(thickness, 50, 200, 50, 200 - (3 * 48 - thickness.getScrollY()));
        assertEquals(LineThickness.THICKNESS_XL, circle.getThickness());

        // With its info shown the circle still drags, its label with it.
        PointF labelAt = circle.getLabelPoint();
        // A press at (235, 115), inside the circle, moved by (20, 20) shifts the centre to (255,
        // 180) and the label by the same offset.
        drag(layer, 235, 115, 255, 135);
        assertEquals(new PointF(255, 180), point(circle, 0));
        assertEquals(new PointF(labelAt.x + 20, labelAt.y + 20), circle.getLabelPoint());

        // The first three undos take back the move, the thickness and the colour, in that order;
        // the fourth hides the info again.
        click(R.id.btn_undo);
        click(R.id.btn_undo);
        click(R.id.btn_undo);
        assertEquals(LineColor.COLOR_LINE1, circle.getColor());
        click(R.id.btn_undo);
        assertFalse(circle.isLabelVisible());
    }

    @Test
    public void calibrationIsAddedFromTheDraggedLineAndKeptAcrossRuns() throws Exception {
        open();
        click(R.id.btn_calibration);
        EditText name = activity.findViewById(R.id.name_calibration);
        // The calibration line runs from (175,160) to (295,160); its end is dragged to (355,160).
        drag(layer, 295, 160, 355, 160);
        click(R.id.add_calibration);
        // Adding with an empty name stores nothing.
        assertEquals(0, layer.calibrationStore.count);   // no name: refused
        name.setText("obj10x");
        ((EditText) activity.findViewById(R.id.length_calibration)).setText("0");
        click(R.id.add_calibration);
        assertEquals(0, layer.calibrationStore.count);   // zero length: refused
        ((EditText) activity.findViewById(R.id.length_calibration)).setText("0.5");
        ((NumberPicker) activity.findViewById(R.id.npv_unitpicker)).setValue(2);
        click(R.id.add_calibration);
        assertEquals(1, layer.calibrationStore.count);
        assertEquals(3, layer.getUnit());          // mm
        // 180 layer px = 735.3 image px over 0.5 mm.
        assertEquals(1470.6, layer.getScale(), 0.1);
        // 490.2 image px at 1470.6 px per mm is 0.333, shown as 0.33 mm.
        assertEquals("Length 0.33 mm", label(add(R.id.btn_line)));

        // A new activity reads the saved entry back with the same count, name and unit.
        controller.pause().stop().destroy();
        open();
        assertEquals(1, layer.calibrationStore.count);
        assertEquals("obj10x", layer.calibrationStore.current().name);
        assertEquals(3, layer.getUnit());
    }

    @Test
    public void calibrationListPicksAndDeletesEntries() {
        // Entries a (unit 3, scale 100) and b (unit 2, scale 2) are stored with the plain-pixel
        // entry selected, so the list shows three rows.
        storeCalibrations(0, "a", "3", "100", "b", "2", "2");
        open();
        click(R.id.btn_calibration);
        ViewGroup list = activity.findViewById(R.id.list_calibration);
        assertEquals(3, list.getChildCount());
        // A longer rate is laid out again, though the row keeps its size.
        TextView rate = list.getChildAt(2).findViewById(R.id.rate_calibration);
        // A wider rate text must still be laid out again: after idling, the view's width equals
        // its measured width.
        rate.setText("20000.00 px/um");
        AppHost.idle();
        assertEquals(rate.getMeasuredWidth(), rate.getWidth());
        // Picking row 2 selects b and its unit 2.
        list.getChildAt(2).findViewById(R.id.calibration_view).performClick();
        AppHost.idle();
        assertEquals(2, layer.getUnit());
        assertEquals("b", layer.calibrationStore.current().name);

        click(R.id.btn_calibration);
        // Deleting a leaves one stored entry, and b stays current.
        list.getChildAt(1).findViewById(R.id.delete_calibration).performClick();
        AppHost.idle();
        assertEquals(1, layer.calibrationStore.count);
        assertEquals("b", layer.calibrationStore.current().name);
        // Row 0, the plain-pixel entry, is not removed, and items still holds two entries.
        list.getChildAt(0).findViewById(R.id.delete_calibration).performClick();
        AppHost.idle();
        assertEquals(2, layer.calibrationStore.items.size());

        controller.pause().stop().destroy();
        // After a new activity the single entry b is still stored and selected.
        open();
        assertEquals(1, layer.calibrationStore.count);
        assertEquals("b", layer.calibrationStore.current().name);
    }

    @Test
    public void flippingTheImageMirrorsTheShapes() {
        // Opens with camera set "1"; child 5 of the tool scroller's first row then opens the panel
        // with the flip buttons.
        open("1");
        BaseShape arrow = add(R.id.btn_arrowline);  // (175,190) -> (295,130)
        ViewGroup tools = activity.findViewById(R.id.toolScroller);
        ((ViewGroup) tools.getChildAt(0)).getChildAt(5).performClick();
        AppHost.idle();
        // The horizontal flip maps x to 470 - x: 175 and 295 swap, and y is unchanged.
        click(R.id.linear_horizontal);
        assertEquals(new PointF(295, 190), point(arrow, 0));
        assertEquals(new PointF(175, 130), point(arrow, 1));
        // The vertical flip maps y to 320 - y, about the image's middle at 160 (27.8 + 292.2 =
        // 320), so 190 becomes 130.
        click(R.id.linear_vertical);
        assertEquals(295, point(arrow, 0).x, 0.01);
        assertEquals(320 - 190, point(arrow, 0).y, 0.01);
    }
}
