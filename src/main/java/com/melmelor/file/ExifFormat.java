/*
 * Defines the byte layout of the annotation payload and the little-endian helpers that read and
 * write it. Most record types offer a constructor or read method that decodes from an array at an
 * offset and a write method that encodes at an offset and returns the offset just past it, so a
 * caller can chain writes and advance reads through one buffer. The enums map annotation kinds to
 * the integer codes stored in entries; most codes start at 1, LabelType at 0.
 */
package com.melmelor.file;

/**
 * Binary layout of the annotation payload that AnnotationExporter writes into a photo. All
 * numbers are little-endian; int 4 bytes, float 4 bytes, double 8 bytes.
 */
public class ExifFormat {
    public static final int SEGMENT_HEADER = 0x544E4E41; // "ANNT"

    public static int readInt(byte[] b, int off) {
        // Each byte is masked to 0 to 255 before shifting so sign extension cannot set higher
        // bits; the bytes 01 02 03 04 read as 0x04030201.
        return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16 | (b[off + 3] & 0xFF) << 24;
    }

    public static int writeInt(byte[] b, int off, int v) {
        // Writes the lowest byte first, so 0x04030201 becomes 01 02 03 04, the inverse of readInt.
        for (int i = 0; i < 4; i++) b[off + i] = (byte) (v >> (8 * i));
        return off + 4;
    }

    public static double readDouble(byte[] b, int off) {
        // The low word is masked to unsigned before joining; otherwise a negative low int would
        // sign-extend and overwrite the high 32 bits.
        long v = (readInt(b, off) & 0xFFFFFFFFL) | ((long) readInt(b, off + 4) << 32);
        return Double.longBitsToDouble(v);
    }

    public static int writeDouble(byte[] b, int off, double d) {
        long v = Double.doubleToLongBits(d);
        writeInt(b, off, (int) v);
        // The low 32 bits go first, then the high ones, matching readDouble; the returned offset
        // is off plus 8.
        return writeInt(b, off + 4, (int) (v >>> 32));
    }

    static float readFloat(byte[] b, int off) {
        return Float.intBitsToFloat(readInt(b, off));
    }

    static int writeFloat(byte[] b, int off, float f) {
        return writeInt(b, off, Float.floatToIntBits(f));
    }

    /** ARGB to the stored ABGR order (red and blue swapped); the swap is its own inverse. */
    public static int encodeColor(int argb) {
        // Example: 0xFF112233 keeps alpha and green (0xFF002200), moves 0x11 to the low byte and
        // 0x33 to bits 16 to 23, giving 0xFF332211.
        return (argb & 0xFF00FF00) | ((argb >> 16) & 0xFF) | ((argb & 0xFF) << 16);
    }

    public static int decodeColor(int stored) {
        return encodeColor(stored);
    }

    public static class Preamble {
        static final byte[] BYTES = {'T', 'P', 'A', 'N', 'N', 'O', 'T', '1'};

        public static int length() {
            return BYTES.length;
        }
    }

    public static class Signature {
        public static boolean matches(byte[] b) {
            // Only the first eight bytes of the array are compared, so the preamble must sit at
            // offset 0 of the buffer passed in; shorter or null arrays do not match.
            if (b == null || b.length < Preamble.length()) return false;
            for (int i = 0; i < Preamble.length(); i++)
                if (b[i] != Preamble.BYTES[i]) return false;
            return true;
        }

        public static int write(byte[] dst, int off) {
            System.arraycopy(Preamble.BYTES, 0, dst, off, Preamble.length());
            return off + Preamble.length();
        }
    }

    /** header, body length, MD5 digest (16 bytes). */
    public static class Segment {
        public int header;
        public int length;
        public byte[] digest = new byte[16];

        public Segment() {
        }

        /**
         * Reads 24 bytes from off: header, length, then 16 digest bytes copied into this segment's
         * own array.
         */
        public Segment(byte[] b, int off) {
            header = readInt(b, off);
            length = readInt(b, off + 4);
            System.arraycopy(b, off + 8, digest, 0, 16);
        }

        public static int size() {
            return 24;
        }

        public int write(byte[] b, int off) {
            off = writeInt(b, off, header);
            off = writeInt(b, off, length);
            System.arraycopy(digest, 0, b, off, 16);
            return off + 16;
        }
    }

    /** double unit, 8 reserved bytes. */
    public static class InfoBlock {
        /**
         * Sized by size(), so the array holds exactly one 16-byte block; the unit fills the first
         * 8 bytes and the rest stays zero.
         */
        public byte[] data = new byte[size()];

        public InfoBlock(double unit) {
            writeDouble(data, 0, unit);
        }

        public InfoBlock(byte[] b, int off) {
            // Copies the raw block; the unit is not decoded here but can be read with
            // readDouble(data, 0).
            System.arraycopy(b, off, data, 0, size());
        }

        public static int size() {
            return 16;
        }

        public int write(byte[] b, int off) {
            System.arraycopy(data, 0, b, off, size());
            return off + size();
        }
    }

    /** entry count, 4 reserved bytes. */
    public static class ListHeader {
        public int count;

        public ListHeader(int count) {
            this.count = count;
        }

        public ListHeader(byte[] b, int off) {
            count = readInt(b, off);
        }

        public static int size() {
            return 8;
        }

        public int write(byte[] b, int off) {
            off = writeInt(b, off, count);
            // The reserved word is written as 0; the reading constructor ignores it.
            return writeInt(b, off, 0);
        }
    }

    public static class PointRecord {
        public float x, y;

        public PointRecord() {
        }

        public PointRecord(byte[] b, int off) {
            x = readFloat(b, off);
            y = readFloat(b, off + 4);
        }

        public static int size() {
            return 8;
        }

        public int write(byte[] b, int off) {
            off = writeFloat(b, off, x);
            return writeFloat(b, off, y);
        }
    }

    public static class RectRecord {
        public float left, top, right, bottom;

        RectRecord read(byte[] b, int off) {
            left = readFloat(b, off);
            top = readFloat(b, off + 4);
            right = readFloat(b, off + 8);
            bottom = readFloat(b, off + 12);
            // Returns this so a read can be chained; EntryRecord reads its bounds in place.
            return this;
        }

        int write(byte[] b, int off) {
            off = writeFloat(b, off, left);
            off = writeFloat(b, off, top);
            off = writeFloat(b, off, right);
            return writeFloat(b, off, bottom);
        }
    }

    public static class StyleRecord {
        public int thickness;
        public int lineStyle;
    }

    /** kind, thickness, line style, colour: 16 bytes. */
    public static class EntryHeader {
        public int kind;
        /**
         * StyleRecord has no read or write of its own; EntryHeader encodes its thickness and line
         * style at offsets 4 and 8.
         */
        public StyleRecord style = new StyleRecord();
        public int color;

        public EntryHeader() {
        }

        public EntryHeader(byte[] b, int off) {
            kind = readInt(b, off);
            style.thickness = readInt(b, off + 4);
            style.lineStyle = readInt(b, off + 8);
            color = readInt(b, off + 12);
        }

        public static int size() {
            return 16;
        }

        public int write(byte[] b, int off) {
            off = writeInt(b, off, kind);
            off = writeInt(b, off, style.thickness);
            off = writeInt(b, off, style.lineStyle);
            return writeInt(b, off, color);
        }
    }

    /** length, type, bounds, flags, header, reserved, visible, label offset: 60 bytes. */
    public static class EntryRecord {
        public int length;
        public int type;
        public RectRecord bounds = new RectRecord();
        public int flags;
        public EntryHeader header = new EntryHeader();
        public int reserved;
        public int visible;
        public PointRecord labelOffset = new PointRecord();

        public EntryRecord() {
        }

        /**
         * Field offsets: length 0, type 4, bounds 8 to 23, flags 24, header 28 to 43, reserved 44,
         * visible 48, label offset 52 to 59, 60 bytes in total.
         */
        public EntryRecord(byte[] b, int off) {
            length = readInt(b, off);
            type = readInt(b, off + 4);
            bounds.read(b, off + 8);
            flags = readInt(b, off + 24);
            // header and labelOffset are replaced with freshly read objects, while bounds is
            // filled in place.
            header = new EntryHeader(b, off + 28);
            reserved = readInt(b, off + 44);
            visible = readInt(b, off + 48);
            labelOffset = new PointRecord(b, off + 52);
        }

        public static int size() {
            return 60;
        }

        public int write(byte[] b, int off) {
            off = writeInt(b, off, length);
            off = writeInt(b, off, type);
            off = bounds.write(b, off);
            off = writeInt(b, off, flags);
            off = header.write(b, off);
            off = writeInt(b, off, reserved);
            off = writeInt(b, off, visible);
            return labelOffset.write(b, off);
        }
    }

    /** Text style block: font height and weight, 0 = default. */
    public static class TextEntry {
        int height;
        int weight;

        public TextEntry() {
        }

        public TextEntry(byte[] b, int off) {
            height = readInt(b, off);
            weight = readInt(b, off + 4);
        }

        public static int size() {
            return 8;
        }

        public int write(byte[] b, int off) {
            off = writeInt(b, off, height);
            return writeInt(b, off, weight);
        }
    }

    public enum EntryType {
        eTYPE_POINT, eTYPE_POINTCOUNT, eTYPE_ANGLE, eTYPE_RECT, eTYPE_CIRCLE, eTYPE_PARALLEL2, eTYPE_POLY, eTYPE_TEXT, eTYPE_SCALEBAR;

        public int code() {
            // Codes start at 1: eTYPE_POINT is 1 and eTYPE_SCALEBAR is 9; reordering or inserting
            // constants changes the stored codes.
            return ordinal() + 1;
        }

        public static EntryType fromCode(int code) {
            // A linear search; an unknown code, including 0, gives null, so callers must check the
            // result.
            for (EntryType t : values()) if (t.code() == code) return t;
            return null;
        }
    }

    public enum LabelType {
        LabelTypeNone, LabelTypePerimeter, LabelTypeAngle, LabelTypeLength, LabelTypeDiameter, LabelTypeDistance;

        public int code() {
            // Unlike the other enums, the label codes start at 0, so LabelTypeNone is 0.
            return ordinal();
        }
    }

    public enum CircleType {
        CIRCLETYPE_CIRCLE1;

        public int code() {
            return ordinal() + 1;
        }

        public static CircleType fromCode(int code) {
            // Returns null for any code but 1.
            for (CircleType t : values()) if (t.code() == code) return t;
            return null;
        }
    }

    public enum RectType {
        RECTTYPE_RECTANGLE, RECTTYPE_LINE;

        public int code() {
            return ordinal() + 1;
        }

        public static RectType fromCode(int code) {
            // RECTTYPE_RECTANGLE is 1 and RECTTYPE_LINE is 2; other codes give null.
            for (RectType t : values()) if (t.code() == code) return t;
            return null;
        }
    }

    public enum Line2Type {
        LINE2TYPE_PARALLEL2;

        public int code() {
            // The only code is 1.
            return ordinal() + 1;
        }
    }
}
