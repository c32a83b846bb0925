/*
 * Maps tag names to their 16-bit TIFF, EXIF and DNG tag numbers. TiffWriter writes an entry's id
 * from the constant, and TiffTag turns a number back into a name. The entries are not in numeric
 * order, so lookup is a linear scan, and writeExifData sorts by id itself before writing.
 */
package calsalia.kreved.skrwt.skrwt.tiff

/**
 * id holds the tag number unsigned, up to 0xFFFF; writeTag emits only its low 16 bits.
 */
enum class TiffTags private constructor(val id: Int) {
    ExposureTime(0x829A),
    FNumber(0x829D),
    ExposureProgram(0x8822),
    ISOSpeedRatings(0x8827),
    ExifVersion(0x9000),
    DateTimeOriginal(0x9003),
    DateTimeDigitized(0x9004),
    FocalLength(0x920A),
    ShutterSpeedValue(0x9201),
    ApertureValue(0x9202),
    BrightnessValue(0x9203),
    ExposureBiasValue(0x9204),
    MaxApertureValue(0x9205),
    SubjectDistance(0x9206),
    MeteringMode(0x9207),
    LightSource(0x9208),
    Flash(0x9209),
    CFARepeatPatternDim(0x828D),
    CFAPattern(0x828E),
    ExifIFD(0x8769),
    Copyright(0x8298),
    DNGVersion(0xC612),
    DNGBackwardVersion(0xC613),
    UniqueCameraModel(0xC614),
    CFAPlaneColor(0xC616),
    CFALayout(0xC617),
    SubIFDs(0x014A),
    TIFF_EPStandardID(0x9216),
    Make(0x10f),
    Model(0x110),
    BlackLevelRepeatDim(0xC619),
    BlackLevel(0xC61A),
    WhiteLevel(0xC61D),
    DefaultScale(0xC61E),
    DefaultCropOrigin(0xC61F),
    DefaultCropSize(0xC620),
    ColorMatrix1(0xC621),
    ColorMatrix2(0xC622),
    CameraCalibration1(0xC623),
    CameraCalibration2(0xC624),
    AsShotNeutral(0xC628),
    CalibrationIlluminant1(0xC65A),
    CalibrationIlluminant2(0xC65B),
    ForwardMatrix1(0xC714),
    ForwardMatrix2(0xC715),
    OpcodeList1(0xC740),
    OpcodeList2(0xC741),
    OpcodeList3(0xC74E),
    NoiseProfile(0xC761),
    NEW_SUBFILE_TYPE(0xFE),
    SUBFILE_TYPE(0xFF),
    IMAGE_WIDTH(0x100),
    IMAGE_LENGTH(0x101),
    BITS_PER_SAMPLE(0x102),
    COMPRESSION(0x103),
    PHOTO_INTERP(0x106),
    IMAGE_DESCRIPTION(0x10E),
    STRIP_OFFSETS(0x111),
    ORIENTATION(0x112),
    SAMPLES_PER_PIXEL(0x115),
    ROWS_PER_STRIP(0x116),
    STRIP_BYTE_COUNT(0x117),
    X_RESOLUTION(0x11A),
    Y_RESOLUTION(0x11B),
    PLANAR_CONFIGURATION(0x11C),
    RESOLUTION_UNIT(0x128),
    SOFTWARE(0x131),
    DATE_TIME(0x132),
    ARTEST(0x13B),
    HOST_COMPUTER(0x13C),
    PREDICTOR(0x13D),
    COLOR_MAP(0x140),
    TILE_WIDTH(0x142),
    SAMPLE_FORMAT(0x153),
    JPEG_TABLES(0x15B);

    companion object {

        /**
         * Short is signed, so tag 0x829A arrives as -32102 and toInt() sign-extends it to
         * 0xFFFF829A. Masking with 0xFFFF restores 0x829A, which matches ExposureTime. An unknown
         * number gives null.
         */
        fun tagForId(id: Short): TiffTags? {
            return TiffTags.values().firstOrNull { it.id == 0xFFFF and id.toInt() }
        }
    }

}
