package calsalia.kreved.skrwt.skrwt.gallery;

/**
 * Row kinds of the album list; the ordinal is the adapter's item type.
 */
public enum ViewType {
  Regular,
  RegularHeader,
  SDCard,
  SDCardHeader,
  GooglePhotos,
  GooglePhotosHeader
}
