/*
 * Converts a list of drawn annotation shapes to and from a custom binary record stored in an
 * image's EXIF, and can also burn the shapes into a bitmap. On save, writeExif works out a
 * screen-to-picture mapping and calls buildExifBytes. That method sizes the body with
 * computeExifSize, writes an InfoBlock, a ListHeader and one EntryRecord plus a type-specific
 * payload per shape, and prefixes a Segment carrying an MD5 digest. On load, loadAnnotations calls
 * extractExif and then parseAnnotations, which walks the same layout back into shapes and fills an
 * ExportState with the unit code and scale. The per-type byte counts in writeLabelEntry,
 * computeExifSize, buildExifBytes and parseAnnotations must stay in step.
 */
package com.melmelor.file;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;

import com.melmelor.MainActivity;
import com.melmelor.MyApp;
import com.melmelor.file.ExifFormat.CircleType;
import com.melmelor.file.ExifFormat.EntryHeader;
import com.melmelor.file.ExifFormat.EntryRecord;
import com.melmelor.file.ExifFormat.EntryType;
import com.melmelor.file.ExifFormat.InfoBlock;
import com.melmelor.file.ExifFormat.LabelType;
import com.melmelor.file.ExifFormat.Line2Type;
import com.melmelor.file.ExifFormat.ListHeader;
import com.melmelor.file.ExifFormat.PointRecord;
import com.melmelor.file.ExifFormat.Preamble;
import com.melmelor.file.ExifFormat.RectRecord;
import com.melmelor.file.ExifFormat.RectType;
import com.melmelor.file.ExifFormat.Segment;
import com.melmelor.file.ExifFormat.Signature;
import com.melmelor.file.ExifFormat.StyleRecord;
import com.melmelor.file.ExifFormat.TextEntry;
import com.melmelor.graphic.Annotation;
import com.melmelor.graphic.ArrowGraphic;
import com.melmelor.graphic.BaseShape;
import com.melmelor.graphic.CircleShape;
import com.melmelor.graphic.CornerShape;
import com.melmelor.graphic.DotShape;
import com.melmelor.graphic.DoubleLineGraphic;
import com.melmelor.graphic.GraphicFactory;
import com.melmelor.graphic.LineGraphic;
import com.melmelor.graphic.PolygonGraphic;
import com.melmelor.graphic.ScaleBarGraphic;
import com.melmelor.graphic.TextGraphic;
import com.melmelor.graphic.element.ControlPoint;
import com.melmelor.toupview.GraphicType;
import com.melmelor.toupview.LineColor;
import com.melmelor.toupview.LineThickness;
import com.melmelor.toupview.TpLib;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import static com.melmelor.file.ExifFormat.readDouble;
import static com.melmelor.file.ExifFormat.readInt;
import static com.melmelor.file.ExifFormat.writeDouble;
import static com.melmelor.file.ExifFormat.writeInt;

/** 批注从 EXIF 体读取与写入的工具类 + 简单的批注绘制方法 */
public class AnnotationExporter {
    /** 读取 EXIF 时得到的单位信息：单位编号与比例 */
    public static class ExportState {
        /**
         * Defaults used when nothing is loaded: a scale of 1.0 and unit code 0, which both unit
         * tables treat as an unknown unit with factor 1.
         */
        private double scale = 1.0;
        private int unit = 0;
        public double getScale() { return scale; }
        public int getUnit() { return unit; }
        public void setScale(double sc) { scale = sc; }
        public void setUnit(int u) { unit = u; }
    }

    /** 持有读取到的 EXIF 数据体（不含前导签名） */
    static class RawExif {
        /**
         * Stays 0 and null when extraction fails, and parseAnnotations then returns an empty list.
         */
        int length = 0;
        byte[] data = null;
    }

    /** 从文件提取 EXIF 体，剥离前导。 */
    private static void extractExif(String src, RawExif exif) {
        // TpLib returns the raw EXIF block, which must begin with the Signature preamble; anything
        // 16 bytes or shorter is treated as having no annotations.
        byte[] fileBytes = TpLib.getInstance().ExtractExifFromFile(src);
        if (null == fileBytes || fileBytes.length <= 16) return;

        ByteBuffer buffer = ByteBuffer.wrap(fileBytes);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        fileBytes = buffer.array();

        // Only blocks whose leading bytes match Signature are accepted, so ordinary camera EXIF
        // leaves exif.data null.
        if (!Signature.matches(fileBytes)) return;

        // The stored body is everything after the preamble, so data starts at the Segment header
        // that buildExifBytes writes first.
        exif.length = fileBytes.length - Preamble.length();
        exif.data = new byte[exif.length];
        if (null == exif.data) {
            exif.length = 0;
            return;
        }

        if (fileBytes.length - Preamble.length() >= 0)
            System.arraycopy(fileBytes, Preamble.length(), 
                    exif.data, 0, fileBytes.length - Preamble.length());
    }

    /**
     * Decodes the stored colour and matches it exactly against palette colours 2 to 7; any other
     * value, including palette colour 1 itself, falls back to COLOR_LINE1. This is the inverse of
     * colorLineToCode followed by ExifFormat.encodeColor.
     */
    private static LineColor mapColorLine(int cc) {
        int c = ExifFormat.decodeColor(cc);
        if (GraphicFactory.colorLine2 == c) return LineColor.COLOR_LINE2;
        if (GraphicFactory.colorLine3 == c) return LineColor.COLOR_LINE3;
        if (GraphicFactory.colorLine4 == c) return LineColor.COLOR_LINE4;
        if (GraphicFactory.colorLine5 == c) return LineColor.COLOR_LINE5;
        if (GraphicFactory.colorLine6 == c) return LineColor.COLOR_LINE6;
        if (GraphicFactory.colorLine7 == c) return LineColor.COLOR_LINE7;
        return LineColor.COLOR_LINE1;
    }

    /**
     * Inverse of thicknessToCode: 1 maps to S, 3 to L, 4 to XL and 6 to XXL, and everything else
     * (2, 5, garbage) maps to M.
     */
    private static LineThickness mapThickness(int cc) {
        if (1 == cc) return LineThickness.THICKNESS_S;
        if (6 == cc) return LineThickness.THICKNESS_XXL;
        if (3 == cc) return LineThickness.THICKNESS_L;
        if (4 == cc) return LineThickness.THICKNESS_XL;
        return LineThickness.THICKNESS_M;
    }

    /**
     * Uses the same unit table as unitFactorFor but rounds the result through float.
     * parseAnnotations inverts it: for mm (code 3) and a stored unit of 2.0, it returns 1000 / 2 =
     * 500, and the state scale becomes 1 / 500 = 0.002. Unknown codes return 1.
     */
    private static double scaleUnit(double unit, int unitCode) {
        double factor = 1.0f;
        if (unitCode == 1) factor = 1000 * 1000 * 1000;     // nm
        else if (unitCode == 2) factor = 1000 * 1000;       // um
        else if (unitCode == 3) factor = 1000;              // mm
        else if (unitCode == 4) factor = 100;               // cm
        else if (unitCode == 5) factor = 1;                 // m
        else if (unitCode == 6) factor = 39.37;             // inch
        else return (float) factor;
        // The float cast drops precision, so a scale read back can differ slightly from the
        // calibrationScale that was written.
        return (float)(factor / unit);
    }

    /**
     * Returns the units-per-metre factor for the code divided by unit. writeExif passes 1 /
     * calibrationScale, so the result is factor * calibrationScale; for example, cm (code 4) with
     * calibrationScale 0.05 gives 100 * 0.05 = 5. Unknown codes return 1.0 whatever unit is.
     */
    private static double unitFactorFor(double unit, int unitCode) {
        double factor = 1.0f;
        if (unitCode == 1) factor = 1000 * 1000 * 1000;     // nm
        else if (unitCode == 2) factor = 1000 * 1000;       // um
        else if (unitCode == 3) factor = 1000;              // mm
        else if (unitCode == 4) factor = 100;               // cm
        else if (unitCode == 5) factor = 1;                 // m
        else if (unitCode == 6) factor = 39.37;             // inch
        else return factor;
        return factor / unit;
    }

    /**
     * Maps the enum to the palette colour int that goes into the record through
     * ExifFormat.encodeColor; COLOR_LINE1 and any unlisted value both give colorLine1.
     */
    private static int colorLineToCode(LineColor color) {
        int colorCode;
        switch (color) {
            case COLOR_LINE2:
                colorCode = GraphicFactory.colorLine2;
                break;
            case COLOR_LINE3:
                colorCode = GraphicFactory.colorLine3;
                break;
            case COLOR_LINE4:
                colorCode = GraphicFactory.colorLine4;
                break;
            case COLOR_LINE5:
                colorCode = GraphicFactory.colorLine5;
                break;
            case COLOR_LINE6:
                colorCode = GraphicFactory.colorLine6;
                break;
            case COLOR_LINE7:
                colorCode = GraphicFactory.colorLine7;
                break;
            default:
                colorCode = GraphicFactory.colorLine1;
                break;
        }
        return colorCode;
    }

    /**
     * Codes written into StyleRecord.thickness: S=1, M=2 (also the default), L=3, XL=4 and XXL=6.
     * mapThickness must agree with these values.
     */
    private static int thicknessToCode(LineThickness thickness) {
        int thicknessCode;
        switch (thickness) {
            case THICKNESS_S:
                thicknessCode = 1;
                break;
            case THICKNESS_L:
                thicknessCode = 3;
                break;
            case THICKNESS_XL:
                thicknessCode = 4;
                break;
            case THICKNESS_XXL:
                thicknessCode = 6;
                break;
            default:
                thicknessCode = 2;
                break;
        }
        return thicknessCode;
    }

    /** 写入一条 EntryRecord 并返回写入后的偏移。 */
    private static int writeLabelEntry(byte[] pool, GraphicType type, List<ControlPoint> vertices, int color, PointF labelPt, int vis, int thickness, int textLen, float sc, float offX, float offY, int start) {
        // Writes the common EntryRecord for one shape and returns the offset just past it, where
        // the caller then writes the payload. stride is the record size plus that payload's size,
        // stored in entRec.length. parseAnnotations uses it to skip entries it cannot turn into a
        // shape, so each branch must match exactly what buildExifBytes writes afterwards. vertices
        // must hold at least one point, and at least two for the rect/line and text branches.
        int stride = 0;
        RectRecord bounds = new RectRecord();
        EntryType entType = EntryType.eTYPE_POINT;
        LabelType labelT = LabelType.LabelTypeNone;
        // Bounds start as a degenerate box at the first vertex, mapped to picture space as x * sc
        // + offX. Only the rect/line and text branches widen it to the second vertex, and
        // parseAnnotations reads those corners back for exactly those types.
        bounds.left = vertices.get(0).getPoint().x * sc + offX;
        bounds.top = vertices.get(0).getPoint().y * sc + offY;
        bounds.right = vertices.get(0).getPoint().x * sc + offX;
        bounds.bottom = vertices.get(0).getPoint().y * sc + offY;
        // For dot, the payload is a 4-byte count followed by one PointRecord per dot.
        if (type == GraphicType.TYPE_DOT) {
            entType = EntryType.eTYPE_POINTCOUNT;
            labelT = LabelType.LabelTypePerimeter;
            stride += (4 + vertices.size() * PointRecord.size());
        }
        else if (type == GraphicType.TYPE_CORNER) {
            entType = EntryType.eTYPE_ANGLE;
            labelT = LabelType.LabelTypeAngle;
            // For angle, the payload is exactly three PointRecords, so corner shapes are expected
            // to have three control points.
            stride += (3 * PointRecord.size());
        }
        else if (type == GraphicType.TYPE_LINE ||
                type == GraphicType.TYPE_ARROWLINE ||
                type == GraphicType.TYPE_RECTANGLE) {
            entType = EntryType.eTYPE_RECT;
            labelT = (type == GraphicType.TYPE_LINE || type == GraphicType.TYPE_ARROWLINE) ? LabelType.LabelTypeLength : LabelType.LabelTypePerimeter;
            // For rect/line/arrow, the payload is three ints (12 bytes) and two PointRecords.
            stride += (12 + 2 * PointRecord.size());
            bounds.right = vertices.get(1).getPoint().x * sc + offX;
            bounds.bottom = vertices.get(1).getPoint().y * sc + offY;
        }
        else if (type == GraphicType.TYPE_CIRCLE) {
            entType = EntryType.eTYPE_CIRCLE;
            labelT = LabelType.LabelTypeDiameter;
            // For circle, the payload is two ints (8 bytes) and eight PointRecords: two
            // centre/edge points, then one point, an int, and five more points.
            stride += (8 + 8 * PointRecord.size());
        }
        else if (type == GraphicType.TYPE_DOUBLELINE) {
            entType = EntryType.eTYPE_PARALLEL2;
            labelT = LabelType.LabelTypeDistance;
            // For double line, the payload is two leading ints, eight points, a trailing int (12
            // bytes in total), an EntryHeader and one more point, which is 9 points in all.
            stride += (12 + 9 * PointRecord.size() + EntryHeader.size());
        }
        else if (type == GraphicType.TYPE_POLYGON) {
            entType = EntryType.eTYPE_POLY;
            labelT = LabelType.LabelTypePerimeter;
            stride += (4 + vertices.size() * PointRecord.size());
        }
        else if (type == GraphicType.TYPE_TEXT) {
            entType = EntryType.eTYPE_TEXT;
            // For text, the payload is a TextEntry, then colour, zero and length ints (12 bytes),
            // then textLen bytes of text.
            stride += (12 + TextEntry.size() + textLen * 1);
            bounds.right = vertices.get(1).getPoint().x * sc + offX;
            bounds.bottom = vertices.get(1).getPoint().y * sc + offY;
        }
        else  if (type == GraphicType.TYPE_SCALEBAR) {
            entType = EntryType.eTYPE_SCALEBAR;
            labelT = LabelType.LabelTypeLength;
            // For scale bar, the 36 bytes are three ints (12), two doubles (16) and two ints (8),
            // matching the scale-bar branch of buildExifBytes.
            stride += 36;
        }

        stride += EntryRecord.size();
        EntryRecord entRec = new EntryRecord();
        EntryHeader headRec = new EntryHeader();
        headRec.kind = 0;
        StyleRecord labelStyle = new StyleRecord();
        headRec.style = labelStyle;
        labelStyle.thickness = thickness;
        labelStyle.lineStyle = 1;
        // The colour goes into the header in encoded form, and mapColorLine decodes it on load.
        headRec.color = ExifFormat.encodeColor(color);
        PointRecord textPt = new PointRecord();
        // The label offset is a delta from the first point, so it is only scaled and not shifted
        // by offX/offY. For text and scale bars it stays at a fresh PointRecord's values; for
        // every other type labelPt must be non-null here.
        if (type != GraphicType.TYPE_TEXT && type != GraphicType.TYPE_SCALEBAR) {
            textPt.x = labelPt.x * sc;
            textPt.y = labelPt.y * sc;
        }
        entRec.length = stride;
        entRec.type = entType.code();
        entRec.bounds = bounds;
        entRec.flags = 1;
        entRec.header = headRec;
        entRec.reserved = 0;
        // buildExifBytes passes -1 for a visible label and 0 for a hidden one; the reader treats
        // any non-zero value as visible.
        entRec.visible = vis;
        labelT.code();
        entRec.labelOffset = textPt;
        return entRec.write(pool, start);
    }

    /** 计算整个 EXIF 体长度（不含 ExifSegment 头）。 */
    private static int computeExifSize(List<BaseShape> shapes) {
        // The size covers the info block and list header plus, for each non-calibration shape, an
        // EntryRecord and its payload, using the same per-type counts as writeLabelEntry. The
        // Segment header and the trailing 8 unit bytes are not included.
        int size = InfoBlock.size() + ListHeader.size();
        int stride;
        for (int i = 0; i < shapes.size(); i++) {
            BaseShape shape = shapes.get(i);
            stride = 0;
            // Calibration shapes are never stored, which keeps this size equal to what
            // buildExifBytes writes and to the count in the ListHeader.
            if (shape.getType() == GraphicType.TYPE_CALIBRATION)
                continue;

            stride += EntryRecord.size();
            switch (shape.getType()) {
                case TYPE_DOT:
                    stride += (4 + shape.getPointCount() * PointRecord.size());
                    break;
                case TYPE_CORNER:
                    stride += (PointRecord.size() * 3);
                    break;
                case TYPE_RECTANGLE:
                case TYPE_LINE:
                case TYPE_ARROWLINE:
                    stride += (12 + 2 * PointRecord.size());
                    break;
                case TYPE_CIRCLE:
                    stride += (8 + 8 * PointRecord.size());
                    break;
                case TYPE_DOUBLELINE:
                    stride += (12 + 9 * PointRecord.size() + EntryHeader.size());
                    break;
                case TYPE_POLYGON:
                    stride += (4 + shape.getPointCount() * PointRecord.size());
                    break;
                case TYPE_TEXT:
                    // The text is measured with getBytes() in the platform charset, the same call
                    // buildExifBytes uses to write it, so the reserved length matches the written
                    // bytes.
                    stride += (12 + TextEntry.size() + shape.getText().getBytes().length * 1);
                    break;
                case TYPE_SCALEBAR:
                    stride += 36;
                    break;
                default:
                    break;
            }
            size += stride;
        }
        return size;
    }

    /** 由 shapes 构造 EXIF 段（头 + MD5 校验 + 数据体 + 单位）并返回字节数组。 */
    private static byte[] buildExifBytes(List<BaseShape> shapes, double unit, int unitCode, float scale, float offX, float offY) {
        // EXIF头部：ExifSegment
        Segment head = new Segment();
        head.header = ExifFormat.SEGMENT_HEADER;

        // 整个EXIF体
        head.length = computeExifSize(shapes);
        // The output holds the Segment header, the body of head.length bytes, and 8 more bytes for
        // the unit code and a trailing zero int.
        byte[] exif = new byte[head.length + Segment.size() + 8];
        byte[] body = new byte[head.length];

        // 信息块InfoBlock
        int offset = new InfoBlock(unit).write(body, 0);

        // 列表头Header
        int count = 0;
        for (BaseShape shape : shapes) {
            if (shape.getType() == GraphicType.TYPE_CALIBRATION)
                continue;
            count++;
        }
        // The count excludes calibration shapes, so parseAnnotations reads exactly as many entries
        // as are written below.
        offset = new ListHeader(count).write(body, offset);

        // 列表项，逐个写每个批注
        for (int i = 0; i < shapes.size(); i++) {
            // Every shape goes through this loop, but only the types with a branch below write
            // anything. Calibration shapes fall through all branches and add no bytes, which is
            // consistent with computeExifSize.
            BaseShape shape = shapes.get(i);
            Vector<ControlPoint> vertices = shape.getControlPoints();

            // 公共属性
            int colorCode = colorLineToCode(shape.getColor());
            int thickness = thicknessToCode(shape.getThickness());
            // -1 marks a visible label and 0 a hidden one; the reader only tests for non-zero.
            int visibility = shape.isLabelVisible() ? -1 : 0;
            PointF labelPoint = shape.getLabelPoint();
            PointF firstPoint = shape.getFirstPoint();
            // The label position is stored relative to the first point, in screen units. It stays
            // null when either point is missing, which writeLabelEntry accepts only for text and
            // scale bars.
            PointF labelOffset = null;
            if (labelPoint != null && firstPoint != null)
                labelOffset = new PointF(labelPoint.x - firstPoint.x, labelPoint.y - firstPoint.y);
            if (shape.getType() == GraphicType.TYPE_DOT) {
                // 标记
                offset = writeLabelEntry(body, GraphicType.TYPE_DOT, vertices, colorCode, labelOffset, visibility, thickness, 0, scale, offX, offY, offset);
                // 圆点数量
                offset = writeInt(body, offset, vertices.size());
                // 圆点坐标
                for (int j = 0; j < vertices.size(); j++) {
                    PointRecord pt = new PointRecord();
                    // Each dot is mapped to picture space by the same scale and offset as the
                    // entry bounds, and parseAnnotations inverts this as p / scale + offX.
                    pt.x = vertices.get(j).getPoint().x * scale + offX;
                    pt.y = vertices.get(j).getPoint().y * scale + offY;
                    offset = pt.write(body, offset);
                }
            } else if (shape.getType() == GraphicType.TYPE_CORNER) {
                offset = writeLabelEntry(body, GraphicType.TYPE_CORNER, vertices, colorCode, labelOffset, visibility, thickness, 0, scale, offX, offY, offset);
                for (int j = 0; j < vertices.size(); j++) {
                    PointRecord pt = new PointRecord();
                    pt.x = vertices.get(j).getPoint().x * scale + offX;
                    pt.y = vertices.get(j).getPoint().y * scale + offY;
                    offset = pt.write(body, offset);
                }
            } else if (shape.getType() == GraphicType.TYPE_RECTANGLE ||
                    shape.getType() == GraphicType.TYPE_LINE ||
                    shape.getType() == GraphicType.TYPE_ARROWLINE) {
                // Lines and arrows are passed as TYPE_RECTANGLE so they get the rect record size
                // and two-corner bounds; the real kind is encoded in the rectType and arrow ints
                // that follow.
                offset = writeLabelEntry(body, GraphicType.TYPE_RECTANGLE, vertices, colorCode, labelOffset, visibility, thickness, 0, scale, offX, offY, offset);
                int rectType = 0;
                if (shape.getType() == GraphicType.TYPE_LINE || shape.getType() == GraphicType.TYPE_ARROWLINE)
                    rectType = RectType.RECTTYPE_LINE.code();
                else if (shape.getType() == GraphicType.TYPE_RECTANGLE)
                    rectType = RectType.RECTTYPE_RECTANGLE.code();
                offset = writeInt(body, offset, rectType);
                int arrowType = 0;
                if (shape.getType() == GraphicType.TYPE_ARROWLINE)
                    arrowType = 1;
                // The three ints are rect type, a zero and the arrow flag (1 for an arrow line).
                // parseAnnotations reads them back in this order and ignores the middle one.
                offset = writeInt(body, offset, 0);
                offset = writeInt(body, offset, arrowType);
                PointRecord pt = new PointRecord();
                // These two point records are written as fresh records only to keep the layout
                // size; the reader skips them and rebuilds the geometry from the entry bounds.
                offset = pt.write(body, offset);
                offset = new PointRecord().write(body, offset);
            } else if (shape.getType() == GraphicType.TYPE_CIRCLE) {
                offset = writeLabelEntry(body, GraphicType.TYPE_CIRCLE, vertices, colorCode, labelOffset, visibility, thickness, 0, scale, offX, offY, offset);
                // CIRCLE1 is the only circle subtype written, and the reader only rebuilds a
                // circle for this subtype.
                offset = writeInt(body, offset, CircleType.CIRCLETYPE_CIRCLE1.code());
                PointRecord pt1 = new PointRecord();
                pt1.x = vertices.get(0).getPoint().x * scale + offX;
                pt1.y = vertices.get(0).getPoint().y * scale + offY;
                offset = pt1.write(body, offset);
                PointRecord pt2 = new PointRecord();
                pt2.x = vertices.get(1).getPoint().x * scale + offX;
                pt2.y = vertices.get(1).getPoint().y * scale + offY;
                offset = pt2.write(body, offset);
                PointRecord pt = new PointRecord();
                offset = pt.write(body, offset);
                offset = writeInt(body, offset, 0);
                // The single point above, the zero int and these five copies fill out the eight
                // points and two ints that computeExifSize reserves for a circle.
                for (int j = 0; j < 5; j++)
                    offset = pt.write(body, offset);
            } else if (shape.getType() == GraphicType.TYPE_DOUBLELINE) {
                offset = writeLabelEntry(body, GraphicType.TYPE_DOUBLELINE, vertices, colorCode, labelOffset, visibility, thickness, 0, scale, offX, offY, offset);
                offset = writeInt(body, offset, Line2Type.LINE2TYPE_PARALLEL2.code());
                // The ints are the PARALLEL2 subtype and the constant 4. The reader skips both and
                // takes the points positionally.
                offset = writeInt(body, offset, 4);
                // Exactly eight slots are always written. Missing vertices leave fresh records, so
                // a shape with fewer than eight control points still matches the reserved size.
                for (int j = 0; j < 8; j++) {
                    PointRecord pt = new PointRecord();
                    if (j < vertices.size()) {
                        pt.x = vertices.get(j).getPoint().x * scale + offX;
                        pt.y = vertices.get(j).getPoint().y * scale + offY;
                    }
                    offset = pt.write(body, offset);
                }
                offset = writeInt(body, offset, 0);
                EntryHeader lineHeader = new EntryHeader();
                lineHeader.kind = 2;
                // A second EntryHeader of kind 2 repeats the line thickness and colour inside the
                // double-line payload.
                lineHeader.style.thickness = thickness;
                lineHeader.color = ExifFormat.encodeColor(colorCode);
                offset = lineHeader.write(body, offset);
                PointRecord p = new PointRecord();
                offset = p.write(body, offset);
            } else if (shape.getType() == GraphicType.TYPE_POLYGON) {
                offset = writeLabelEntry(body, GraphicType.TYPE_POLYGON, vertices, colorCode, labelOffset, visibility, thickness, 0, scale, offX, offY, offset);
                offset = writeInt(body, offset, vertices.size());
                for (int j = 0; j < vertices.size(); j++) {
                    PointRecord pt = new PointRecord();
                    pt.x = vertices.get(j).getPoint().x * scale + offX;
                    pt.y = vertices.get(j).getPoint().y * scale + offY;
                    offset = pt.write(body, offset);
                }
            } else if (shape.getType() == GraphicType.TYPE_TEXT) {
                // The bytes are written raw, without a terminator, and are prefixed by their
                // length in the payload so the reader knows how many to copy.
                byte[] textBytes = shape.getText().getBytes();
                offset = writeLabelEntry(body, GraphicType.TYPE_TEXT, vertices, colorCode, labelOffset, visibility, thickness, textBytes.length, scale, offX, offY, offset);
                offset = new TextEntry().write(body, offset);
                offset = writeInt(body, offset, ExifFormat.encodeColor(colorCode));
                offset = writeInt(body, offset, 0);
                offset = writeInt(body, offset, textBytes.length);
                for (int j = 0; j < textBytes.length; j++)
                    body[offset++] = textBytes[j];
            } else if (shape.getType() == GraphicType.TYPE_SCALEBAR) {
                offset = writeLabelEntry(body, GraphicType.TYPE_SCALEBAR, vertices, colorCode, labelOffset, visibility, thickness, 0, scale, offX, offY, offset);
                // The fields are a constant 25, the line colour, black, the length divided by the
                // unit factor, the raw length, then 1 and 0. On load all of them are skipped and
                // only the bar's position is restored.
                offset = writeInt(body, offset, 25);
                offset = writeInt(body, offset, ExifFormat.encodeColor(colorCode));
                offset = writeInt(body, offset, ExifFormat.encodeColor(Color.BLACK));
                double len = ((ScaleBarGraphic)shape).getLength();
                offset = writeDouble(body, offset, len / unit);
                offset = writeDouble(body, offset, len);
                offset = writeInt(body, offset, 1);
                offset = writeInt(body, offset, 0);
            }
        }

        // 长度字节与数据体的 MD5 校验，之后写入数据体和单位
        byte[] lengthBytes = new byte[4];
        // The digest covers the 4-byte little-endian length first and then the first head.length -
        // Segment.size() bytes of the body, in that order.
        writeInt(lengthBytes, 0, head.length);
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("MD5");
            digest.update(lengthBytes);
            digest.update(body, 0, head.length - Segment.size());
            head.digest = digest.digest();
            // head.write places the length, digest and header at the start of the output and
            // returns the offset where the body copy begins.
            offset = head.write(exif, 0);
            for (int i = 0; i < head.length; i++)
                exif[offset++] = body[i];
            // The unit code and a zero int follow the body; parseAnnotations reads the unit code
            // right after the last entry.
            offset = writeInt(exif, offset, unitCode);
            offset = writeInt(exif, offset, 0);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return exif;
    }

    // 将 shapes 批注及单位信息写入文件的 EXIF
    public static void writeExif(int picWidth, int picHeight, int viewWidth, int viewHeight,
                                 String destFile, List<BaseShape> shapes,
                                 double calibrationScale, int unitCode) {
        // The scale is the larger of the view-to-screen ratios on each axis, so the screen
        // rectangle covers the view and is centred with a negative offset on one axis. For a
        // 1920x1080 screen and a 1280x960 view: scale = max(0.667, 0.889) = 0.889, offX = (1280 -
        // 1706.7) / 2 = -213.3, offY = 0.
        float scale = viewWidth / (float)MainActivity.screenLongSide;
        float scaleV = viewHeight / (float)MainActivity.screenShortSide;
        if (scaleV > scale) scale = scaleV;
        float offX = (viewWidth - MainActivity.screenLongSide * scale) / 2;
        float offY = (viewHeight - MainActivity.screenShortSide * scale) / 2;

        // picScale converts view pixels to picture pixels using the width ratio only. The extra x
        // term in the call below therefore works out to zero, and the y term centres the view
        // vertically when the picture's aspect ratio differs.
        float picScale = picWidth / (float)viewWidth;
        // The combined mapping is picture = screen * scale * picScale + offset. The unit factor
        // stored in the InfoBlock is the unit table factor times calibrationScale.
        byte[] exif = buildExifBytes(shapes, unitFactorFor(1 / calibrationScale, unitCode), unitCode, scale * picScale, offX * picScale + (picWidth - viewWidth * picScale) / 2, offY * picScale + (picHeight - viewHeight * picScale) / 2);
        byte[] exifWithHeader = new byte[exif.length + Preamble.length()];
        // Signature.write returns the offset just past the signature bytes, and the built EXIF is
        // copied to that position.
        System.arraycopy(exif, 0, exifWithHeader, Signature.write(exifWithHeader, 0), exif.length);
        ByteBuffer b = ByteBuffer.wrap(exifWithHeader);
        b.order(ByteOrder.LITTLE_ENDIAN);
        // TpLib writes the block into destFile, and is also given a scratch path from MyApp.
        TpLib.getInstance().SaveExifToFile(destFile, MyApp.getFilePath("tmp.jpg"), b.array());
    }

    public static void saveAnnotatedImage(Bitmap src, int camWidth, int camHeight, File fileFrom, List<BaseShape> shapes, double calibrationScale, int unitCode) {
        // Annotations are drawn into the pixels and the file is re-encoded only when there is
        // something to draw; otherwise the existing file is left as it is.
        if (shapes.size() > 0) {
            // This uses the same cover-scale rule as writeExif, and sc converts camera pixels to
            // bitmap pixels. The offsets are in scaled screen units and centre the screen
            // rectangle. For example, with a 1920x1080 screen, a 2560x1920 camera and a bitmap of
            // the same size: scale = 1.778, offX = (1440 - 1920) / 2 = -240, offY = 0.
            float scale = camWidth / (float)MainActivity.screenLongSide;
            float scaleV = camHeight / (float)MainActivity.screenShortSide;
            if (scaleV > scale) scale = scaleV;
            float sc = src.getWidth() / (float)camWidth;
            float totalScale = scale * sc;
            drawAnnotations(src, shapes, scale, sc,
                    (src.getWidth() / totalScale - MainActivity.screenLongSide) / 2,
                    (src.getHeight() / totalScale - MainActivity.screenShortSide) / 2);
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(fileFrom, false);
                // Quality 100 JPEG overwrites fileFrom completely, because the stream is opened
                // with append set to false.
                src.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // An empty list is written because the shapes are now part of the pixels, so the EXIF
        // carries only the unit factor and unit code with zero entries.
        AnnotationExporter.writeExif(src.getWidth(), src.getHeight(), camWidth, camHeight, fileFrom.getPath(), new ArrayList<BaseShape>(), calibrationScale, unitCode);
    }

    /** 将 shapes 绘制到 Bitmap 上（用于保存批注图时）。 */
    public static void drawAnnotations(Bitmap bitmap, List<BaseShape> shapes, float scale, float picScale, float offX, float offY) {
        if (null == bitmap) return;
        // A Canvas can only wrap a mutable bitmap, so callers must pass one.
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(scale * picScale, scale * picScale);
        // The translation is applied after scaling, so it is in screen units: a screen point x
        // lands at (x + offX) * scale * picScale bitmap pixels.
        canvas.translate(offX, offY);
        for (BaseShape shape : shapes) {
            if (shape.getType() == GraphicType.TYPE_CALIBRATION)
                continue;
            // Selection is cleared so each shape draws in its unselected state; this changes the
            // shape objects themselves.
            shape.setSelected(false);
            shape.draw(canvas);
        }
    }

    // 从文件的 EXIF 中加载批注，单位信息写入 state
    public static List<BaseShape> loadAnnotations(String fileFrom, int screenWidth, int screenHeight, AnnotationExporter.ExportState state) {
        RawExif ext = new RawExif();
        // If extraction fails, ext.data stays null and the parse step returns an empty list with
        // the state untouched.
        extractExif(fileFrom, ext);
        return parseAnnotations(ext, screenWidth, screenHeight, state);
    }

    /** 解析 EXIF 字节流为 shapes 列表，并填充 ExportState。 */
    private static List<BaseShape> parseAnnotations(RawExif ext, int screenWidth, int screenHeight, ExportState result) {
        // This inverts the writeExif mapping when given the picture's dimensions: screen = stored
        // / scale + offX, with offX = (screenLongSide - width / scale) / 2. For a 1920x1080 screen
        // and a 2560x1920 picture: scale = 1.778, offX = 240, offY = 0, so a stored x of 0 becomes
        // screen x 240.
        float scale = screenWidth / (float)(MainActivity.screenLongSide);
        float scaleV = screenHeight / (float)(MainActivity.screenShortSide);
        if (scaleV > scale) scale = scaleV;
        float scaledWidth = screenWidth / scale;
        float scaledHeight = screenHeight / scale;
        float offX = (MainActivity.screenLongSide - scaledWidth) / 2;
        float offY = (MainActivity.screenShortSide - scaledHeight) / 2;

        byte[] exif = ext.data;
        if (null == exif) return new ArrayList<BaseShape>();

        int offset = 0;
        // The Segment header, including its digest, is only stepped over here; parsing starts at
        // the InfoBlock.
        new Segment(exif, offset);
        offset += Segment.size();
        InfoBlock info = new InfoBlock(exif, offset);
        offset += InfoBlock.size();
        // The first double of the InfoBlock is the unit factor written by writeExif, and it is
        // used at the end to derive the state scale.
        double unit = readDouble(info.data, 0);

        ListHeader list = new ListHeader(exif, offset);
        offset += ListHeader.size();

        List<BaseShape> shapes = new ArrayList<BaseShape>();
        for (int i = 0; i < list.count; i++) {
            // Each entry start is checked so that a whole EntryRecord fits. A truncated or corrupt
            // list ends parsing and keeps the shapes already read.
            if (offset < 0 || offset > exif.length - EntryRecord.size())
                return shapes;
            int entryStart = offset;
            EntryRecord entry = new EntryRecord(exif, offset);
            offset += EntryRecord.size();
            // An unknown entry type stops parsing entirely, because without a known type there is
            // no way to know where the next entry starts.
            EntryType type = EntryType.fromCode(entry.type);
            if (null == type)
                return shapes;

            BaseShape shape = null;
            // The bounds are mapped back to screen space. Rectangles, lines, arrows, text and
            // scale bars are rebuilt from these corners, not from their payload points.
            float x1 = entry.bounds.left / scale + offX;
            float x2 = (entry.bounds.right / scale) + offX;
            float y1 = (entry.bounds.top / scale) + offY;
            float y2 = (entry.bounds.bottom / scale) + offY;
            switch (type) {
                case eTYPE_POINTCOUNT: {
                    int nPt = readInt(exif, offset);
                    offset += 4;
                    // The count is rejected if negative or if that many PointRecords cannot fit in
                    // the remaining bytes, which keeps the array size within the buffer.
                    if (nPt < 0 || nPt > (exif.length - offset) / PointRecord.size())
                        return shapes;
                    PointF[] pts = new PointF[nPt];
                    for (int j = 0; j < nPt; j++) {
                        PointRecord p = new PointRecord(exif, offset);
                        float x = (p.x / scale) + offX;
                        float y = (p.y / scale) + offY;
                        pts[j] = new PointF(x, y);
                        offset += PointRecord.size();
                    }

                    shape = new DotShape(pts, scale);
                }
                break;
                case eTYPE_POLY:
                {
                    int n = readInt(exif, offset);
                    offset += 4;
                    if (n < 0 || n > (exif.length - offset) / PointRecord.size())
                        return shapes;
                    Vector<PointF> pts = new Vector<PointF>();
                    for(int j=0; j<n; j++) {
                        PointRecord p = new PointRecord(exif, offset);
                        offset += PointRecord.size();
                        float x = (p.x / scale) + offX;
                        float y = (p.y / scale) + offY;
                        pts.add(new PointF(x, y));
                    }
                    shape = new PolygonGraphic(pts, scale);
                }
                break;
                case eTYPE_ANGLE:
                {
                    PointRecord p1 = new PointRecord(exif, offset);
                    offset += PointRecord.size();
                    PointRecord p2 = new PointRecord(exif, offset);
                    offset += PointRecord.size();
                    PointRecord p3 = new PointRecord(exif, offset);
                    offset += PointRecord.size();

                    PointF p2_ = new PointF(p2.x / scale + offX, p2.y / scale + offY);
                    PointF p1_ = new PointF(p1.x / scale + offX, p1.y / scale + offY);
                    PointF p3_ = new PointF(p3.x / scale + offX, p3.y / scale + offY);
                    // The order passed is second, first, third, so the middle stored point goes to
                    // the constructor first.
                    shape = new CornerShape(p2_, p1_, p3_, scale);
                }
                break;
                case eTYPE_CIRCLE:
                {
                    CircleType circleType = CircleType.fromCode(readInt(exif, offset));
                    offset += 4;
                    // Other circle subtypes leave shape null, and the whole entry is then skipped
                    // using its stored length.
                    if (circleType == CircleType.CIRCLETYPE_CIRCLE1) {
                        PointRecord p1 = new PointRecord(exif, offset);
                        offset += PointRecord.size();
                        PointRecord p2 = new PointRecord(exif, offset);
                        offset += PointRecord.size();
                        // Six points and one int are skipped: the extra point, zero int and five
                        // filler points written by buildExifBytes, in a different order but the
                        // same total size.
                        for (int j=0; j<6; j++)
                            offset += PointRecord.size();
                        offset += 4;

                        PointF p1_ = new PointF(p1.x / scale + offX, p1.y / scale + offY);
                        PointF p2_ = new PointF(p2.x / scale + offX, p2.y / scale + offY);
                        shape = new CircleShape(p1_, p2_, scale);
                    }
                }
                    break;
                case eTYPE_RECT:
                    RectType rectType = RectType.fromCode(readInt(exif, offset));
                    offset += 4;
                    readInt(exif, offset);
                    offset += 4;
                    // The arrow flag written as the third int selects ArrowGraphic when it equals
                    // 1, otherwise LineGraphic.
                    int arrow = readInt(exif, offset);
                    offset += 4;
                    offset += 2 * PointRecord.size();
                    // A null or unknown rect type leaves shape null, so the entry is skipped by
                    // its length.
                    if (null != rectType) switch(rectType) {
                        case RECTTYPE_RECTANGLE:
                        {
                            PointF p1 = new PointF(x1, y1);
                            PointF p2 = new PointF(x2, y2);
                            shape = new Annotation(p1, p2, scale);
                            break;
                        }
                        case RECTTYPE_LINE:
                        {
                            if (1 == arrow) {
                                PointF p1 = new PointF(x1, y1);
                                PointF p2 = new PointF(x2, y2);
                                shape = new ArrowGraphic(p1, p2, scale);
                            }
                            else {
                                PointF p1 = new PointF(x1, y1);
                                PointF p2 = new PointF(x2, y2);
                                shape = new LineGraphic(p1, p2, scale);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                case eTYPE_PARALLEL2:
                {
                    readInt(exif, offset);
                    offset += 4;
                    readInt(exif, offset);
                    offset += 4;
                    // All eight stored points are read, but only the first six are used below; the
                    // trailing int, EntryHeader and point are stepped over.
                    PointRecord[] pr = new PointRecord[8];
                    for(int j=0; j<8; j++) {
                        pr[j] = new PointRecord(exif, offset);
                        offset += PointRecord.size();
                    }
                    readInt(exif, offset);
                    offset += 4;

                    new EntryHeader(exif, offset);
                    offset += EntryHeader.size();
                    new PointRecord(exif, offset);
                    offset += PointRecord.size();

                    PointF p0 = new PointF(pr[0].x / scale + offX, pr[0].y / scale + offY);
                    PointF p1 = new PointF(pr[1].x / scale + offX, pr[1].y / scale + offY);
                    PointF p2 = new PointF(pr[2].x / scale + offX, pr[2].y / scale + offY);
                    PointF p3 = new PointF(pr[3].x / scale + offX, pr[3].y / scale + offY);
                    PointF p4 = new PointF(pr[4].x / scale + offX, pr[4].y / scale + offY);
                    PointF p5 = new PointF(pr[5].x / scale + offX, pr[5].y / scale + offY);
                    // The stored points are handed over in the order 0, 5, 1, 4, 2, 3.
                    shape = new DoubleLineGraphic(p0, p5, p1, p4, p2, p3, scale);
                }
                    break;
                case eTYPE_SCALEBAR:
                {
                    // Every scale-bar field is skipped, so only the bar's position (the bounds'
                    // first corner) is restored.
                    readInt(exif, offset);
                    offset += 4;
                    readInt(exif, offset);
                    offset += 4;
                    readInt(exif, offset);
                    offset += 4;
                    readDouble(exif, offset);
                    offset += 8;
                    readDouble(exif, offset);
                    offset += 8;
                    readInt(exif, offset);
                    offset += 4;
                    readInt(exif, offset);
                    offset += 4;
                    PointF pt1 = new PointF(x1, y1);
                    shape = new ScaleBarGraphic(pt1, scale);
                }
                    break;
                case eTYPE_TEXT:
                {
                    new TextEntry(exif, offset);
                    offset += TextEntry.size();
                    readInt(exif, offset);
                    offset += 4;
                    readInt(exif, offset);
                    offset += 4;
                    int nText = readInt(exif, offset);
                    offset += 4;
                    // The text length must be non-negative and fit in the remaining bytes before
                    // the copy.
                    if (nText < 0 || nText > exif.length - offset)
                        return shapes;
                    byte[] t = new byte[nText];
                    for(int j=0; j<nText; j++) {
                        t[j] = exif[offset];
                        offset++;
                    }
                    // Decoding uses the platform default charset, matching the getBytes() used
                    // when writing.
                    String text = new String(t);
                    PointF pt1 = new PointF(x1, y1);
                    PointF pt2 = new PointF(x2, y2);
                    shape = new TextGraphic(pt1, pt2, scale);
                    shape.setText(text);
                }
                    break;
                default:
                    break;
            }

            if (null != shape) {
                // The label position is the shape's first point plus the stored delta divided by
                // scale, which inverts the scaling done in writeLabelEntry.
                PointF point = shape.getFirstPoint();
                point.x = point.x + (entry.labelOffset.x / scale);
                point.y += (entry.labelOffset.y / scale);
                shape.setLabelVisible(entry.visible != 0);
                shape.setLabelPosition(point);
                shape.setLineColor(mapColorLine(entry.header.color));
                shape.setThickness(mapThickness(entry.header.style.thickness));
                shapes.add(shape);
            }
            else {
                // For entries with no shape, the reader jumps to entryStart plus the stored
                // length. When a shape is built, the offset is wherever its payload read ended.
                offset = entryStart + entry.length;
            }
        }

        // read unit code
        int unitCode = readInt(exif, offset);
        // After the last entry come the unit code and a zero int; this relies on every parsed
        // payload having been consumed exactly.
        readInt(exif, offset + 4);
        result.setUnit(unitCode);
        // The state scale is unit divided by the table factor, rounded through float. With a
        // stored unit of factor * calibrationScale, this gives back calibrationScale; unknown
        // codes give 1.
        result.setScale(1 / scaleUnit(unit, unitCode));
        return shapes;
    }
}
