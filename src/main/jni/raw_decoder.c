/*
 * libRAWDecoder: the JNI side of pw.calsalia.skrwt.libraw.LibRaw over LibRaw's C API (Debian's
 * libraw-dev). Both natives take the whole file in a byte array and return an ARGB_8888
 * android.graphics.Bitmap, or null when LibRaw can't open or decode the data.
 */
#include <jni.h>
#include <stdlib.h>
#include <libraw/libraw.h>

/* Bitmap.createBitmap(int[] colors, width, height, Bitmap.Config.ARGB_8888); frees pixels. */
static jobject create_bitmap(JNIEnv *env, jint *pixels, int width, int height)
{
    jintArray colorsArray = (*env)->NewIntArray(env, width * height);
    if (colorsArray == NULL) {
        free(pixels);
        return NULL;
    }
    (*env)->SetIntArrayRegion(env, colorsArray, 0, width * height, pixels);
    free(pixels);

    jclass bitmapClass = (*env)->FindClass(env, "android/graphics/Bitmap");
    jclass configClass = (*env)->FindClass(env, "android/graphics/Bitmap$Config");
    jfieldID argb = (*env)->GetStaticFieldID(env, configClass, "ARGB_8888",
                                             "Landroid/graphics/Bitmap$Config;");
    jobject config = (*env)->GetStaticObjectField(env, configClass, argb);
    jmethodID createBitmap = (*env)->GetStaticMethodID(env, bitmapClass, "createBitmap",
            "([IIILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;");
    return (*env)->CallStaticObjectMethod(env, bitmapClass, createBitmap, colorsArray, width, height,
                                          config);
}

/*
 * 8- or 16-bit RGB (or grey) samples as LibRaw hands them out; skip 2 takes every second pixel of
 * every second row.
 */
static jobject bitmap_from_samples(JNIEnv *env, const unsigned char *data, int width, int height,
                                   int colors, int bits, int skip)
{
    int outWidth = width / skip, outHeight = height / skip;
    jint *pixels = malloc(sizeof(jint) * (size_t) outWidth * outHeight);
    if (pixels == NULL) {
        return NULL;
    }
    int step = bits == 16 ? 2 : 1;
    for (long i = 0; i < (long) outWidth * outHeight; i++) {
        const unsigned char *p = data + ((i / outWidth) * skip * width + (i % outWidth) * skip) * colors * step;
        /* 16-bit samples are native-endian; their high byte is the 8-bit value. */
        int r = step == 2 ? ((const unsigned short *) p)[0] >> 8 : p[0];
        int g = colors < 3 ? r : step == 2 ? ((const unsigned short *) p)[1] >> 8 : p[1];
        int b = colors < 3 ? r : step == 2 ? ((const unsigned short *) p)[2] >> 8 : p[2];
        pixels[i] = (jint) (0xFF000000u | (unsigned) r << 16 | (unsigned) g << 8 | (unsigned) b);
    }
    return create_bitmap(env, pixels, outWidth, outHeight);
}

static unsigned tiff_value(const unsigned char *p, int size, int bigEndian)
{
    unsigned v = 0;
    for (int i = 0; i < size; i++) {
        v |= (unsigned) p[bigEndian ? i : size - 1 - i] << 8 * (size - 1 - i);
    }
    return v;
}

/*
 * The app's own TIFFs (tiff.TiffWriter, exif2.TiffWriter): one uncompressed strip of 8-bit RGB in
 * the first IFD. LibRaw 0.20 opens a DNG only when its image is CFA or LinearRaw data, and these
 * files say RGB, so they are read here; halfSize takes every second pixel of every second row.
 */
static jobject decode_skrwt_tiff(JNIEnv *env, const unsigned char *buf, size_t length, int halfSize)
{
    if (length < 8 || (buf[0] != 'M' && buf[0] != 'I') || buf[1] != buf[0]) {
        return NULL;
    }
    int be = buf[0] == 'M';
    size_t ifd = tiff_value(buf + 4, 4, be);
    if (ifd + 2 > length) {
        return NULL;
    }
    unsigned count = tiff_value(buf + ifd, 2, be);
    unsigned width = 0, height = 0, samples = 1, offset = 0, compression = 1;
    for (unsigned i = 0; i < count && ifd + 2 + 12 * (i + 1) <= length; i++) {
        const unsigned char *entry = buf + ifd + 2 + 12 * i;
        unsigned tag = tiff_value(entry, 2, be);
        /* SHORT (type 3) values sit in the first two bytes of the field, LONG ones fill it. */
        unsigned value = tiff_value(entry + 8, tiff_value(entry + 2, 2, be) == 3 ? 2 : 4, be);
        if (tag == 256) width = value;
        if (tag == 257) height = value;
        if (tag == 259) compression = value;
        if (tag == 273) offset = value;
        if (tag == 277) samples = value;
    }
    if (width == 0 || height == 0 || samples != 3 || compression != 1 || width > 0x10000
            || height > 0x10000 || offset + (size_t) width * height * 3 > length) {
        return NULL;
    }
    int step = halfSize ? 2 : 1;
    int outWidth = (int) width / step, outHeight = (int) height / step;
    jint *pixels = malloc(sizeof(jint) * (size_t) outWidth * outHeight + 1);
    if (pixels == NULL) {
        return NULL;
    }
    for (int y = 0; y < outHeight; y++) {
        for (int x = 0; x < outWidth; x++) {
            const unsigned char *p = buf + offset + ((size_t) y * step * width + (size_t) x * step) * 3;
            pixels[y * outWidth + x] = (jint) (0xFF000000u | (unsigned) p[0] << 16 | (unsigned) p[1] << 8 | p[2]);
        }
    }
    return create_bitmap(env, pixels, outWidth, outHeight);
}

/* A JPEG (embedded thumbnails are mostly JPEG) goes through BitmapFactory.decodeByteArray. */
static jobject bitmap_from_jpeg(JNIEnv *env, const unsigned char *data, int size)
{
    jbyteArray bytes = (*env)->NewByteArray(env, size);
    if (bytes == NULL) {
        return NULL;
    }
    (*env)->SetByteArrayRegion(env, bytes, 0, size, (const jbyte *) data);
    jclass factory = (*env)->FindClass(env, "android/graphics/BitmapFactory");
    jmethodID decode = (*env)->GetStaticMethodID(env, factory, "decodeByteArray",
                                                 "([BII)Landroid/graphics/Bitmap;");
    return (*env)->CallStaticObjectMethod(env, factory, decode, bytes, 0, size);
}

static jobject bitmap_from_image(JNIEnv *env, const libraw_processed_image_t *image, int skip)
{
    if (image->type == LIBRAW_IMAGE_JPEG) {
        return bitmap_from_jpeg(env, image->data, (int) image->data_size);
    }
    return bitmap_from_samples(env, image->data, image->width, image->height, image->colors,
                               image->bits, skip);
}

/* Copies the Java array: LibRaw reads the buffer until libraw_close. */
static unsigned char *copy_bytes(JNIEnv *env, jbyteArray arr, jsize *length)
{
    *length = (*env)->GetArrayLength(env, arr);
    unsigned char *buffer = malloc(*length > 0 ? (size_t) *length : 1);
    if (buffer != NULL) {
        (*env)->GetByteArrayRegion(env, arr, 0, *length, (jbyte *) buffer);
    }
    return buffer;
}

/*
 * halfSize: half width and height (LibRaw's half-size decode, where each 2x2 sensor block gives
 * one pixel), for previews.
 * isSkrwt: the data is one of the app's own TIFFs (its Software tag says so).
 */
JNIEXPORT jobject JNICALL
Java_pw_calsalia_skrwt_libraw_LibRaw_decodeRawToBitmap(JNIEnv *env, jobject thiz, jbyteArray arr,
                                                       jboolean halfSize, jboolean isSkrwt)
{
    jsize length;
    unsigned char *buffer = copy_bytes(env, arr, &length);
    if (buffer != NULL && isSkrwt) {
        jobject bitmap = decode_skrwt_tiff(env, buffer, (size_t) length, halfSize);
        free(buffer);
        return bitmap;
    }
    libraw_data_t *raw = buffer != NULL ? libraw_init(0) : NULL;
    jobject bitmap = NULL;
    if (raw != NULL) {
        raw->params.half_size = halfSize ? 1 : 0;
        int error;
        /* LibRaw halves only sensor (CFA) data; other RAWs, such as a LinearRaw DNG, are halved here. */
        int skip = 1;
        if (libraw_open_buffer(raw, buffer, (size_t) length) == LIBRAW_SUCCESS
                && libraw_unpack(raw) == LIBRAW_SUCCESS
                && (skip = halfSize && raw->idata.filters == 0 ? 2 : 1)
                && libraw_dcraw_process(raw) == LIBRAW_SUCCESS) {
            libraw_processed_image_t *image = libraw_dcraw_make_mem_image(raw, &error);
            if (image != NULL) {
                bitmap = bitmap_from_image(env, image, skip);
                libraw_dcraw_clear_mem(image);
            }
        }
        libraw_close(raw);
    }
    free(buffer);
    return bitmap;
}

/* The preview that the file carries (a camera's embedded JPEG, or a DNG's RGB preview). */
JNIEXPORT jobject JNICALL
Java_pw_calsalia_skrwt_libraw_LibRaw_decodeThumbToBitmap(JNIEnv *env, jobject thiz, jbyteArray arr)
{
    jsize length;
    unsigned char *buffer = copy_bytes(env, arr, &length);
    libraw_data_t *raw = buffer != NULL ? libraw_init(0) : NULL;
    jobject bitmap = NULL;
    if (raw != NULL) {
        int error;
        if (libraw_open_buffer(raw, buffer, (size_t) length) == LIBRAW_SUCCESS
                && libraw_unpack_thumb(raw) == LIBRAW_SUCCESS) {
            libraw_processed_image_t *image = libraw_dcraw_make_mem_thumb(raw, &error);
            if (image != NULL) {
                bitmap = bitmap_from_image(env, image, 1);
                libraw_dcraw_clear_mem(image);
            }
        }
        libraw_close(raw);
    }
    free(buffer);
    return bitmap;
}
