package calsalia.kreved.skrwt.skrwt.gallery

import calsalia.kreved.skrwt.skrwt.prefs.AboutPrefs
import android.content.ContentResolver

/**
 * Collections without a bucket map to the raw directory preference.
 */
fun CollectionItem.getCollectionPath(contentResolver: ContentResolver): String? {
    return if (hasBucketId) {
        getBucketPath(contentResolver, bucketId)
    } else {
        AboutPrefs.raw_directory
    }
}
