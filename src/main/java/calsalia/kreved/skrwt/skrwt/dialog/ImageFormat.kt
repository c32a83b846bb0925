package calsalia.kreved.skrwt.skrwt.dialog

/**
 * The format a save is asked for (callers also name it dialogs.SaveOptions and model.SaveFormat).
 * ImageSaver writes Tiff through exif2.TiffWriter and the others through Bitmap.compress.
 */
enum class ImageFormat(val mimeType: String?) {
    Jpg("image/jpeg"),
    Png("image/png"),
    Webp("image/webp"),
    Tiff("image/tiff")
}
