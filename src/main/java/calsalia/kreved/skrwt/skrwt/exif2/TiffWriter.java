/*
 * Serializes an Android Bitmap as an uncompressed, big-endian TIFF with a single strip of 8-bit
 * RGB pixels, plus a main IFD and EXIF and GPS sub-IFDs filled from an ExifAttributes map.
 * writeImage is the public entry point: it runs writeTiff and turns any exception into a false
 * return. writeTiff makes two passes over the same three tag lists. The first pass works out where
 * each IFD, each value longer than four bytes and the pixel strip will sit, then patches those
 * offsets into placeholder attributes and into ExifTag.offset. The second pass writes the header,
 * the IFDs, the out-of-line value area and the pixels, in that order.
 */
package calsalia.kreved.skrwt.skrwt.exif2;

import calsalia.kreved.skrwt.skrwt.AppUtilsKt;
import calsalia.kreved.skrwt.skrwt.exif.ExifAttributes;
import calsalia.kreved.skrwt.skrwt.util.ViewUtilsKt;

import android.graphics.Bitmap;

import androidx.exifinterface.media.ExifInterfaceFork;
import androidx.exifinterface.media.ExifInterfaceFork.ExifAttribute;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Holds no state beyond its constants, so the one shared instance can serve every caller; the
 * private constructor leaves that static field as the only way to obtain it.
 */
public final class TiffWriter {

    public static final TiffWriter instance = new TiffWriter();
    private static final String softwareName = "SKRWT";
    private static final ByteOrder byteOrder = ByteOrder.BIG_ENDIAN;

    private TiffWriter() {
    }

    /**
     * One IFD entry as it will be written: the tag name, resolved to a tag number at write time;
     * the encoded value; and, for values over four bytes, the absolute file offset where writeTiff
     * placed them. For inline values the offset stays 0.
     */
    public static final class ExifTag {
        
        private final String name;
        private final ExifAttribute attr;
        /**
         * Mutable because the layout pass assigns it after every tag has been constructed.
         */
        private int offset;

        public ExifTag(String name, ExifAttribute attr, int offset) {
            Intrinsics.checkNotNullParameter(name, "name");
            Intrinsics.checkNotNullParameter(attr, "attr");
            this.name = name;
            this.attr = attr;
            this.offset = offset;
        }

        // Offset falls back to 0 when bit 4 of the mask is set
        public ExifTag(String name, ExifAttribute attr, int offset, int mask, DefaultConstructorMarker marker) {
            this(name, attr, (mask & 4) != 0 ? 0 : offset);
        }

        public final ExifAttribute getAttr() {
            return attr;
        }

        public final String getName() {
            return name;
        }

        public final int getOffset() {
            return offset;
        }

        public final void setOffset(int offset) {
            this.offset = offset;
        }

        /**
         * Equality covers name, attr and offset.
         */
        public boolean equals(Object obj) {
            if (this != obj) {
                if (obj instanceof ExifTag) {
                    ExifTag exifTag = (ExifTag) obj;
                    if (Intrinsics.areEqual(name, exifTag.name) && Intrinsics.areEqual(attr, exifTag.attr) && (offset == exifTag.offset)) {
                        return true;
                    }
                }
                return false;
            }
            return true;
        }

        /**
         * Offset is part of the hash, so a tag's hash changes once setOffset runs during layout.
         */
        public int hashCode() {
            String tagName = name;
            int attrHash = 0;
            int hashCode = (tagName != null ? tagName.hashCode() : 0) * 31;
            ExifAttribute attribute = this.attr;
            if (attribute != null) {
                attrHash = attribute.hashCode();
            }
            return ((hashCode + attrHash) * 31) + offset;
        }

        public String toString() {
            return "FullTag(name=" + name + ", attr=" + attr + ", offset=" + offset + ")";
        }
    }

    /**
     * Preconditions: getPixels supplies ARGB ints, and every value in exifAttributes.getData() is
     * a String, since each one is cast before parseAttribute. A tag that is missing from the map,
     * or that parseAttribute returns null for, is left out rather than written empty.
     */
    private final void writeTiff(Bitmap bitmap, OutputStream outputStream, ExifAttributes exifAttributes) throws IOException {
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();
        List mainTags = new ArrayList();
        List exifTags = new ArrayList();
        List gpsTags = new ArrayList();
        ExifAttribute subfileTypeAttr = ExifAttribute.createULong(0, byteOrder);
        Intrinsics.checkNotNullExpressionValue(subfileTypeAttr, "ExifInterface.ExifAttribute.createULong(0, order)");
        mainTags.add(new ExifTag("NewSubfileType", subfileTypeAttr, 0, 4, null));
        ExifAttribute widthAttr = ExifAttribute.createULong((long) width, byteOrder);
        Intrinsics.checkNotNullExpressionValue(widthAttr, "ExifInterface.ExifAttrib\u2026ng(width.toLong(), order)");
        mainTags.add(new ExifTag("ImageWidth", widthAttr, 0, 4, null));
        ExifAttribute heightAttr = ExifAttribute.createULong((long) height, byteOrder);
        Intrinsics.checkNotNullExpressionValue(heightAttr, "ExifInterface.ExifAttrib\u2026g(height.toLong(), order)");
        mainTags.add(new ExifTag("ImageLength", heightAttr, 0, 4, null));
        // Three shorts make six bytes, so this value goes to the out-of-line data area instead of
        // fitting in its entry.
        ExifAttribute bitsPerSampleAttr = ExifAttribute.createUShort(new int[]{8, 8, 8}, byteOrder);
        Intrinsics.checkNotNullExpressionValue(bitsPerSampleAttr, "ExifInterface.ExifAttrib\u2026tArrayOf(8, 8, 8), order)");
        mainTags.add(new ExifTag("BitsPerSample", bitsPerSampleAttr, 0, 4, null));
        ExifAttribute compressionAttr = ExifAttribute.createUShort(1, byteOrder);
        Intrinsics.checkNotNullExpressionValue(compressionAttr, "ExifInterface.ExifAttribute.createUShort(1, order)");
        mainTags.add(new ExifTag("Compression", compressionAttr, 0, 4, null));
        ExifAttribute photometricAttr = ExifAttribute.createULong(2, byteOrder);
        Intrinsics.checkNotNullExpressionValue(photometricAttr, "ExifInterface.ExifAttribute.createULong(2, order)");
        mainTags.add(new ExifTag("PhotometricInterpretation", photometricAttr, 0, 4, null));
        // Make and Model are copied only when present and parsable. Each one that is absent
        // shrinks the main IFD by 12 bytes and shifts every later offset, which is why offsets are
        // computed only after all lists are complete.
        for (String tagName : CollectionsKt.listOf("Make", "Model")) {
            if (exifAttributes.getData().containsKey(tagName)) {
                ExifAttribute parsed = ExifInterfaceFork.parseAttribute(tagName, (String) exifAttributes.getData().get(tagName), byteOrder);
                if (parsed != null) {
                    mainTags.add(new ExifTag(tagName, parsed, 0, 4, null));
                }
            }
        }
        // Placeholder 0, overwritten in place once the data-area size is known; it stays four
        // bytes and inline, so patching it cannot change the layout.
        ExifAttribute stripOffsetAttr = ExifAttribute.createULong(0, byteOrder);
        Intrinsics.checkNotNullExpressionValue(stripOffsetAttr, "stripOffsetAttr");
        mainTags.add(new ExifTag("StripOffsets", stripOffsetAttr, 0, 4, null));
        ExifAttribute samplesPerPixelAttr = ExifAttribute.createUShort(3, byteOrder);
        Intrinsics.checkNotNullExpressionValue(samplesPerPixelAttr, "ExifInterface.ExifAttribute.createUShort(3, order)");
        mainTags.add(new ExifTag("SamplesPerPixel", samplesPerPixelAttr, 0, 4, null));
        ExifAttribute rowsPerStripAttr = ExifAttribute.createULong((long) height, byteOrder);
        Intrinsics.checkNotNullExpressionValue(rowsPerStripAttr, "ExifInterface.ExifAttrib\u2026g(height.toLong(), order)");
        mainTags.add(new ExifTag("RowsPerStrip", rowsPerStripAttr, 0, 4, null));
        // One strip holds every row at three bytes per pixel; a 100 by 50 bitmap gives 15000.
        ExifAttribute stripByteCountsAttr = ExifAttribute.createULong(height * width * 3L, byteOrder);
        Intrinsics.checkNotNullExpressionValue(stripByteCountsAttr, "ExifInterface.ExifAttrib\u2026ight * width * 3L, order)");
        mainTags.add(new ExifTag("StripByteCounts", stripByteCountsAttr, 0, 4, null));
        ExifAttribute xResolutionAttr = ExifAttribute.createURational(new ExifInterfaceFork.Rational(1L, 1L), byteOrder);
        Intrinsics.checkNotNullExpressionValue(xResolutionAttr, "ExifInterface.ExifAttrib\u2026ce.Rational(1, 1), order)");
        mainTags.add(new ExifTag("XResolution", xResolutionAttr, 0, 4, null));
        ExifAttribute yResolutionAttr = ExifAttribute.createURational(new ExifInterfaceFork.Rational(1L, 1L), byteOrder);
        Intrinsics.checkNotNullExpressionValue(yResolutionAttr, "ExifInterface.ExifAttrib\u2026ce.Rational(1, 1), order)");
        mainTags.add(new ExifTag("YResolution", yResolutionAttr, 0, 4, null));
        ExifAttribute resolutionUnitAttr = ExifAttribute.createUShort(1, byteOrder);
        Intrinsics.checkNotNullExpressionValue(resolutionUnitAttr, "ExifInterface.ExifAttribute.createUShort(1, order)");
        mainTags.add(new ExifTag("ResolutionUnit", resolutionUnitAttr, 0, 4, null));
        ExifAttribute softwareAttr = ExifAttribute.createString(softwareName);
        Intrinsics.checkNotNullExpressionValue(softwareAttr, "ExifInterface.ExifAttrib\u2026teString(SOFTWARE_STRING)");
        mainTags.add(new ExifTag("Software", softwareAttr, 0, 4, null));
        for (String tagName : CollectionsKt.listOf("DateTime")) {
            if (exifAttributes.getData().containsKey(tagName)) {
                ExifAttribute parsed = ExifInterfaceFork.parseAttribute(tagName, (String) exifAttributes.getData().get(tagName), byteOrder);
                if (parsed != null) {
                    mainTags.add(new ExifTag(tagName, parsed, 0, 4, null));
                }
            }
        }
        // Both pointers start at 0 and are patched in place once the IFD sizes are known.
        ExifAttribute exifIfdAttr = ExifAttribute.createULong(0, byteOrder);
        ExifAttribute gpsIfdAttr = ExifAttribute.createULong(0, byteOrder);
        Intrinsics.checkNotNullExpressionValue(exifIfdAttr, "exifIFDAttr");
        mainTags.add(new ExifTag("ExifIFDPointer", exifIfdAttr, 0, 4, null));
        Intrinsics.checkNotNullExpressionValue(gpsIfdAttr, "gpsIFDAttr");
        mainTags.add(new ExifTag("GPSInfoIFDPointer", gpsIfdAttr, 0, 4, null));
        // Byte format with four components, exactly four bytes, so it is written inline in its
        // entry.
        ExifAttribute dngVersionAttr = new ExifAttribute(1, 4, new byte[]{1, 4, 0, 0});
        mainTags.add(new ExifTag("DNGVersion", dngVersionAttr, 0, 4, null));
        // The EXIF sub-IFD gets each tag from ExifInterfaceFork's EXIF table that the map
        // contains, in table order.
        ExifInterfaceFork.ExifTag[] exifTagDefs = ExifInterfaceFork.IFD_EXIF_TAGS;
        Intrinsics.checkNotNullExpressionValue(exifTagDefs, "ExifInterface.IFD_EXIF_TAGS");
        for (ExifInterfaceFork.ExifTag tagDef : exifTagDefs) {
            String tagName = tagDef.name;
            if (exifAttributes.getData().containsKey(tagName)) {
                ExifAttribute parsed = ExifInterfaceFork.parseAttribute(tagName, (String) exifAttributes.getData().get(tagName), byteOrder);
                if (ViewUtilsKt.isNotNull(parsed)) {
                    Intrinsics.checkNotNullExpressionValue(tagName, "tagname");
                    Intrinsics.checkNotNullExpressionValue(parsed, "parsed");
                    exifTags.add(new ExifTag(tagName, parsed, 0, 4, null));
                }
            }
        }
        // The GPS sub-IFD is built the same way from the GPS table; it may end up empty, which
        // still costs six bytes.
        ExifInterfaceFork.ExifTag[] gpsTagDefs = ExifInterfaceFork.IFD_GPS_TAGS;
        Intrinsics.checkNotNullExpressionValue(gpsTagDefs, "ExifInterface.IFD_GPS_TAGS");
        for (ExifInterfaceFork.ExifTag tagDef : gpsTagDefs) {
            String tagName = tagDef.name;
            if (exifAttributes.getData().containsKey(tagName)) {
                ExifAttribute parsed = ExifInterfaceFork.parseAttribute(tagName, (String) exifAttributes.getData().get(tagName), byteOrder);
                if (ViewUtilsKt.isNotNull(parsed)) {
                    Intrinsics.checkNotNullExpressionValue(tagName, "tagname");
                    Intrinsics.checkNotNullExpressionValue(parsed, "parsed");
                    gpsTags.add(new ExifTag(tagName, parsed, 0, 4, null));
                }
            }
        }
        // Example layout: 17 main tags take 17*12+6 = 210 bytes, so the EXIF IFD starts at 218; 5
        // EXIF tags (66 bytes) put the GPS IFD at 284; 0 GPS tags (6 bytes, only the count and the
        // next offset) put the data area at 290.
        int mainTagCount = mainTags.size();
        int exifTagCount = exifTags.size();
        int gpsTagCount = gpsTags.size();
        // IFDs follow the 8-byte header back to back; values longer than 4 bytes go after them
        int exifIfdOffset = ifdByteSize(mainTagCount) + 8;
        int gpsIfdOffset = exifIfdOffset + ifdByteSize(exifTagCount);
        int dataAreaOffset = gpsIfdOffset + ifdByteSize(gpsTagCount);
        // Writes straight into the attribute's own byte array; a ULong is four bytes, so the
        // pointer stays inline and no layout shifts.
        ByteBuffer.wrap(exifIfdAttr.bytes).order(byteOrder).putInt(exifIfdOffset);
        ByteBuffer.wrap(gpsIfdAttr.bytes).order(byteOrder).putInt(gpsIfdOffset);
        // This pass assigns offsets in the same list and tag order the writing pass uses, so each
        // entry's offset lands on its own value.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] padding = {0};
        Iterator it = CollectionsKt.listOf(mainTags, exifTags, gpsTags).iterator();
        while (it.hasNext()) {
            Iterator it2 = ((List) it.next()).iterator();
            while (it2.hasNext()) {
                ExifTag exifTag = (ExifTag) it2.next();
                byte[] valueBytes = exifTag.getAttr().bytes;
                // Only values over four bytes leave the entry. For example, a 7-byte value at
                // data-area size 0 gets offset dataAreaOffset, and the pad byte makes the next
                // value start at dataAreaOffset+8.
                if (valueBytes.length > 4) {
                    exifTag.setOffset(dataAreaOffset + byteArrayOutputStream.size());
                    byteArrayOutputStream.write(valueBytes);
                    // keep values word-aligned
                    if (valueBytes.length % 2 != 0) {
                        byteArrayOutputStream.write(padding);
                    }
                }
            }
        }
        byte[] extraData = byteArrayOutputStream.toByteArray();
        // The pixel strip begins right after the out-of-line values, so this must be set after the
        // loop has sized the data area.
        int stripOffset = dataAreaOffset + extraData.length;
        ByteBuffer.wrap(stripOffsetAttr.bytes).order(byteOrder).putInt(stripOffset);
        DataOutputStream dataOutputStream = new DataOutputStream(outputStream);
        // TIFF header: "MM" (big-endian), magic 42, first IFD at offset 8
        dataOutputStream.writeShort(19789);
        dataOutputStream.writeShort(42);
        dataOutputStream.writeInt(8);
        Iterator it3 = CollectionsKt.listOf(mainTags, exifTags, gpsTags).iterator();
        while (it3.hasNext()) {
            List list = (List) it3.next();
            // Each IFD is written as its entry count, then 12-byte entries, then a 4-byte next
            // offset, which is the size ifdByteSize assumed.
            dataOutputStream.writeShort(list.size());
            Iterator it4 = list.iterator();
            while (it4.hasNext()) {
                ExifTag exifTag2 = (ExifTag) it4.next();
                // The tag number is looked up from the name at this point, so a name unknown to
                // ExifInterfaceFork would still produce an entry here.
                dataOutputStream.writeShort(ExifInterfaceFork.getTagNumber(exifTag2.getName()));
                dataOutputStream.writeShort(exifTag2.getAttr().format);
                dataOutputStream.writeInt(exifTag2.getAttr().numberOfComponents);
                int valueLength = exifTag2.getAttr().bytes.length;
                // Values over four bytes write only the offset assigned in the first pass.
                if (valueLength > 4) {
                    dataOutputStream.writeInt(exifTag2.getOffset());
                } else {
                    dataOutputStream.write(exifTag2.getAttr().bytes);
                    // Inline values are left-justified and zero-filled to four bytes; a 2-byte
                    // UShort is followed by two zero bytes.
                    int paddingLength = 4 - valueLength;
                    for (int padIndex = 0; padIndex < paddingLength; padIndex++) {
                        dataOutputStream.writeByte(0);
                    }
                }
            }
            // Each IFD ends with a next-IFD offset of 0; the EXIF and GPS IFDs are reached only
            // through the pointer tags in the main IFD, not by chaining.
            dataOutputStream.writeInt(0);
        }
        // Written directly after the last IFD, exactly where dataAreaOffset pointed.
        dataOutputStream.write(extraData);
        // A large buffer, because the pixels below are written one byte at a time.
        BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(dataOutputStream, 256 * 1024);
        // Only one row of ints is held at a time instead of a copy of the whole bitmap.
        int[] rowPixels = new int[width];
        for (int row = 0; row < height; row++) {
            // Logs progress every 100 rows.
            if (row % 100 == 0) {
                AppUtilsKt.logDebug("Writing line " + row);
            }
            bitmap.getPixels(rowPixels, 0, width, 0, row, width, 1);
            for (int column = 0; column < width; column++) {
                int pixel = rowPixels[column];
                // Alpha is dropped and R, G, B are written in that order, matching SamplesPerPixel
                // 3 and BitsPerSample 8,8,8.
                bufferedOutputStream.write((pixel >> 16) & 255);
                bufferedOutputStream.write((pixel >> 8) & 255);
                bufferedOutputStream.write(pixel & 255);
            }
        }
        // Closing flushes the buffer and, through the DataOutputStream, closes the caller's
        // stream; if an exception occurs earlier, the stream is left open.
        bufferedOutputStream.close();
    }

    // 2-byte entry count, 12 bytes per entry, 4-byte next-IFD offset
    private final int ifdByteSize(int tagCount) {
        return (tagCount * 12) + 6;
    }

    /**
     * The same name is written as the Software tag of every file.
     */
    public final String getSoftwareName() {
        return softwareName;
    }

    /**
     * Returns true only when the whole file was written. Any exception, whether an IOException or
     * a runtime failure from parsing or pixel access, is printed and gives false, possibly after
     * part of the file has already reached the stream.
     */
    public final boolean writeImage(Bitmap bitmap, OutputStream outputStream, ExifAttributes exifAttributes) {
        Intrinsics.checkNotNullParameter(bitmap, "bitmap");
        Intrinsics.checkNotNullParameter(outputStream, "ostream");
        Intrinsics.checkNotNullParameter(exifAttributes, "exif");
        try {
            writeTiff(bitmap, outputStream, exifAttributes);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
