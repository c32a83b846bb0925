/*
 * Stand-in for the app's vendored copy of ExifInterface (minified as g.a.a.a), whose source is not
 * in the tree: it was androidx's ExifInterface with some internals made public. This class opens
 * those internals of the served androidx ExifInterface 1.3.7: it sits in the library's package for
 * the package-private tag tables (ExifTag, EXIF_TAGS) and reaches the private members that parse
 * and write (getExifAttribute, mExifByteOrder, saveJpegAttributes, ExifAttribute's fields) by
 * reflection. Its ExifAttribute holds what the library's private ExifAttribute holds, and its
 * create* methods encode values as the library's do.
 */
package androidx.exifinterface.media;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class ExifInterfaceFork extends ExifInterface {

    /** ExifInterface.IFD_EXIF_TAGS and IFD_GPS_TAGS (EXIF_TAGS rows IFD_TYPE_EXIF and IFD_TYPE_GPS). */
    public static final ExifTag[] IFD_EXIF_TAGS = tags(EXIF_TAGS[1]);
    public static final ExifTag[] IFD_GPS_TAGS = tags(EXIF_TAGS[2]);

    public ExifInterfaceFork(InputStream inputStream) throws IOException {
        super(inputStream);
    }

    public ExifInterfaceFork(String filename) throws IOException {
        super(filename);
    }

    /** Writes the JPEG read from inputStream to outputStream with this object's attributes. */
    public void saveJpegAttributes(InputStream inputStream, OutputStream outputStream) throws IOException {
        invoke(method("saveJpegAttributes", InputStream.class, OutputStream.class), this, inputStream, outputStream);
    }

    /**
     * The attribute that setAttribute(tag, value) makes, encoded in the given byte order; null when
     * the tag is unknown or the value does not parse.
     */
    public static ExifAttribute parseAttribute(String tag, String value, ByteOrder order) {
        try {
            ExifInterface exif = new ExifInterface(new ByteArrayInputStream(new byte[0]));
            Field byteOrder = ExifInterface.class.getDeclaredField("mExifByteOrder");
            byteOrder.setAccessible(true);
            byteOrder.set(exif, order);
            exif.setAttribute(tag, value);
            Object attribute = invoke(method("getExifAttribute", String.class), exif, tag);
            if (attribute == null) {
                return null;
            }
            return new ExifAttribute((Integer) field(attribute, "format"),
                    (Integer) field(attribute, "numberOfComponents"), (byte[]) field(attribute, "bytes"));
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The tag number of a tag name of any IFD, or -1. */
    public static int getTagNumber(String name) {
        for (ExifInterface.ExifTag[] tags : EXIF_TAGS) {
            for (ExifInterface.ExifTag tag : tags) {
                if (forkName(tag.name).equals(name)) {
                    return tag.number;
                }
            }
        }
        return -1;
    }

    private static ExifTag[] tags(ExifInterface.ExifTag[] source) {
        ExifTag[] tags = new ExifTag[source.length];
        for (int i = 0; i < source.length; i++) {
            tags[i] = new ExifTag(forkName(source[i].name), source[i].number);
        }
        return tags;
    }

    /**
     * The fork, like ExifInterface before androidx 1.1, names tag 34855 ISOSpeedRatings, the name
     * the app's EXIF maps use; androidx now calls it PhotographicSensitivity and takes both.
     */
    @SuppressWarnings("deprecation")
    private static String forkName(String name) {
        return TAG_PHOTOGRAPHIC_SENSITIVITY.equals(name) ? TAG_ISO_SPEED_RATINGS : name;
    }

    private static Object field(Object target, String name) throws ReflectiveOperationException {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    private static Method method(String name, Class<?>... types) {
        try {
            Method method = ExifInterface.class.getDeclaredMethod(name, types);
            method.setAccessible(true);
            return method;
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object invoke(Method method, Object target, Object... args) throws IOException {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof IOException) {
                throw (IOException) e.getCause();
            }
            throw new IllegalStateException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public static final class ExifTag {
        public final String name;
        public final int number;

        ExifTag(String name, int number) {
            this.name = name;
            this.number = number;
        }
    }

    public static final class Rational {
        public final long numerator;
        public final long denominator;

        public Rational(long numerator, long denominator) {
            this.numerator = numerator;
            this.denominator = denominator;
        }
    }

    /** A TIFF field value: its type, its count and its bytes in the chosen byte order. */
    public static final class ExifAttribute {
        public final int format;
        public final int numberOfComponents;
        public final byte[] bytes;

        public ExifAttribute(int format, int numberOfComponents, byte[] bytes) {
            this.format = format;
            this.numberOfComponents = numberOfComponents;
            this.bytes = bytes;
        }

        public static ExifAttribute createULong(long value, ByteOrder order) {
            return new ExifAttribute(4, 1, ByteBuffer.allocate(4).order(order).putInt((int) value).array());
        }

        public static ExifAttribute createUShort(int value, ByteOrder order) {
            return createUShort(new int[]{value}, order);
        }

        public static ExifAttribute createUShort(int[] values, ByteOrder order) {
            ByteBuffer buffer = ByteBuffer.allocate(2 * values.length).order(order);
            for (int value : values) {
                buffer.putShort((short) value);
            }
            return new ExifAttribute(3, values.length, buffer.array());
        }

        public static ExifAttribute createURational(Rational value, ByteOrder order) {
            ByteBuffer buffer = ByteBuffer.allocate(8).order(order);
            buffer.putInt((int) value.numerator).putInt((int) value.denominator);
            return new ExifAttribute(5, 1, buffer.array());
        }

        /** An ASCII value with its terminating NUL. */
        public static ExifAttribute createString(String value) {
            byte[] bytes = (value + '\0').getBytes(StandardCharsets.US_ASCII);
            return new ExifAttribute(2, bytes.length, bytes);
        }
    }
}
