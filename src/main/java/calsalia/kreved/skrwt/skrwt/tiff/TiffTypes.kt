/*
 * Ordered so each ordinal is its TIFF type code; NO_SUCH_TYPE fills code 0.
 */
package calsalia.kreved.skrwt.skrwt.tiff

enum class TiffTypes {
    NO_SUCH_TYPE,
    BYTE,
    ASCII,
    SHORT,
    LONG,
    RATIONAL,
    SBYTE,
    UNDEFINED,
    SSHORT,
    SLONG,
    SRATIONAL,
    FLOAT,
    DOUBLE,
}
