/*
 * Checks the annotation payload that AnnotationExporter writes into a JPEG's EXIF and reads back.
 * Shapes of every type must round-trip with colour, thickness, label flag, text, points, label
 * point, unit and scale. Entries whose subtype is changed to an unknown value must be dropped one
 * by one while the entries after them still load. A JPEG without the payload must yield no shapes
 * and leave the caller's state unchanged. Each test starts the app first, before jpeg() reads
 * MainActivity's screen sides.
 */
package com.melmelor.file;

import android.graphics.Bitmap;
import android.graphics.PointF;

import com.melmelor.AppHost;
import com.melmelor.MainActivity;
import com.melmelor.graphic.BaseShape;
import com.melmelor.graphic.DotShape;
import com.melmelor.graphic.GraphicFactory;
import com.melmelor.graphic.element.ControlPoint;
import com.melmelor.toupview.GraphicType;
import com.melmelor.toupview.LineColor;
import com.melmelor.toupview.LineThickness;
import com.melmelor.toupview.TpLib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

/** The payload format under writeExif / loadAnnotations. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnnotationFormatTest {
    /**
     * These are the eleven types written in the first test. The index into this array also picks
     * each shape's colour and thickness. Index 8 is the calibration line, which is removed before
     * comparing.
     */
    private static final GraphicType[] TYPES = {GraphicType.TYPE_CIRCLE, GraphicType.TYPE_DOT, GraphicType.TYPE_CORNER,
            GraphicType.TYPE_RECTANGLE, GraphicType.TYPE_LINE, GraphicType.TYPE_ARROWLINE, GraphicType.TYPE_DOUBLELINE,
            GraphicType.TYPE_POLYGON, GraphicType.TYPE_CALIBRATION, GraphicType.TYPE_TEXT, GraphicType.TYPE_SCALEBAR};

    /**
     * Writes a solid-colour JPEG of twice the screen's long side by twice its short side at
     * quality 90, so the exporter has a real file to add EXIF to.
     */
    static File jpeg(File dir, String name) throws Exception {
        File f = new File(dir, name);
        Bitmap b = Bitmap.createBitmap(MainActivity.screenLongSide * 2, MainActivity.screenShortSide * 2, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFF406080);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }

    @Test
    public void everyShapeTypeRoundTripsWithUnitAndCalibration() throws Exception {
        MainActivity activity = AppHost.start().get();
        GraphicFactory factory = new GraphicFactory(activity);
        List<BaseShape> shapes = new ArrayList<>();
        for (int i = 0; i < TYPES.length; i++) {
            // Dots are built with three explicit points; every other type comes from the factory.
            BaseShape s = TYPES[i] == GraphicType.TYPE_DOT
                    ? new DotShape(new PointF[]{new PointF(100, 80), new PointF(140, 90), new PointF(120, 150)}, 1f)
                    : factory.create(TYPES[i], 1f);
            // i % 7 and i % 5 cycle through colours and thicknesses, so LineColor needs at least 7
            // values and LineThickness at least 5. For example, i = 9 gets colour 2 and thickness
            // 4.
            s.setLineColor(LineColor.values()[i % 7]);
            s.setThickness(LineThickness.values()[i % 5]);
            // Labels are shown for even indices only.
            s.setLabelVisible(i % 2 == 0);
            s.setText(TYPES[i] == GraphicType.TYPE_TEXT ? "note 1" : "");
            shapes.add(s);
        }
        int w = MainActivity.screenLongSide * 2, h = MainActivity.screenShortSide * 2;
        File file = jpeg(activity.getCacheDir(), "a.jpg");
        // Image and view sizes are equal, so points come back at the same coordinates. The
        // read-back state must return 2.5 as the scale and 2 as the unit.
        AnnotationExporter.writeExif(w, h, w, h, file.getPath(), shapes, 2.5, 2);

        AnnotationExporter.ExportState state = new AnnotationExporter.ExportState();
        List<BaseShape> read = AnnotationExporter.loadAnnotations(file.getPath(), w, h, state);
        shapes.remove(8); // the calibration line is not saved
        assertEquals(shapes.size(), read.size());
        for (int i = 0; i < shapes.size(); i++) {
            BaseShape a = shapes.get(i), b = read.get(i);
            String t = a.getType().toString();
            assertEquals(t, a.getType(), b.getType());
            assertEquals(t, a.getColor(), b.getColor());
            assertEquals(t, a.getThickness(), b.getThickness());
            assertEquals(t, a.isLabelVisible(), b.isLabelVisible());
            assertEquals(t, a.getText(), b.getText());
            List<ControlPoint> pa = a.getControlPoints(), pb = b.getControlPoints();
            assertEquals(t, pa.size(), pb.size());
            for (int j = 0; j < pa.size(); j++) {
                // Each point coordinate must match within 0.01.
                assertEquals(t + j, pa.get(j).getPoint().x, pb.get(j).getPoint().x, 0.01);
                assertEquals(t + j, pa.get(j).getPoint().y, pb.get(j).getPoint().y, 0.01);
            }
            // Text and scale-bar shapes have their label point left out of the comparison.
            if (a.getType() != GraphicType.TYPE_TEXT && a.getType() != GraphicType.TYPE_SCALEBAR) {
                assertEquals(t, a.getLabelPoint().x, b.getLabelPoint().x, 0.01);
                assertEquals(t, a.getLabelPoint().y, b.getLabelPoint().y, 0.01);
            }
        }
        assertEquals(2, state.getUnit());
        assertEquals(2.5, state.getScale(), 1e-4);
    }

    @Test
    public void entriesOfAnUnknownSubtypeAreSkippedWhole() throws Exception {
        MainActivity activity = AppHost.start().get();
        GraphicFactory factory = new GraphicFactory(activity);
        List<BaseShape> shapes = new ArrayList<>();
        for (GraphicType t : new GraphicType[]{GraphicType.TYPE_CIRCLE, GraphicType.TYPE_LINE, GraphicType.TYPE_CORNER})
            shapes.add(factory.create(t, 1f));
        int w = MainActivity.screenLongSide * 2, h = MainActivity.screenShortSide * 2;
        File file = jpeg(activity.getCacheDir(), "b.jpg");
        AnnotationExporter.writeExif(w, h, w, h, file.getPath(), shapes, 2.5, 3);
        // Another writer's circle and rect subtypes: the first entry starts after preamble, segment, info and list header.
        byte[] b = TpLib.getInstance().ExtractExifFromFile(file.getPath());
        // e is the offset of the first entry. Each entry's first int is its byte length, which
        // steps e to the next entry, and 60 bytes in sits its subtype.
        int e = 8 + 24 + 16 + 8;
        // Overwrites the subtypes of the circle and line entries. Both are then skipped whole, and
        // the corner's first point must still match, which shows the reader stayed aligned past
        // them.
        ExifFormat.writeInt(b, e + 60, 2);
        e += ExifFormat.readInt(b, e);
        ExifFormat.writeInt(b, e + 60, 9);
        // Writes the changed EXIF back into the file through a temporary path.
        TpLib.getInstance().SaveExifToFile(file.getPath(), file.getPath() + ".tmp", b);

        AnnotationExporter.ExportState state = new AnnotationExporter.ExportState();
        List<BaseShape> read = AnnotationExporter.loadAnnotations(file.getPath(), w, h, state);
        assertEquals(1, read.size());
        assertEquals(GraphicType.TYPE_CORNER, read.get(0).getType());
        assertEquals(shapes.get(2).getFirstPoint().x, read.get(0).getFirstPoint().x, 0.01);
        // The unit is still read even though two entries were skipped.
        assertEquals(3, state.getUnit());
    }

    @Test
    public void aJpegWithoutThePayloadIsRejected() throws Exception {
        AppHost.start();
        File file = jpeg(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), "plain.jpg");
        AnnotationExporter.ExportState state = new AnnotationExporter.ExportState();
        // A unit preset to 3 must survive, because a file without the payload leaves the state
        // untouched.
        state.setUnit(3);
        assertTrue(AnnotationExporter.loadAnnotations(file.getPath(), 100, 100, state).isEmpty());
        assertEquals(3, state.getUnit());
    }
}
