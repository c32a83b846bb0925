/*
 * Resolves an album's folder path, by bucket lookup when it has a bucket id and otherwise from the
 * stored rawDirectory preference.
 */
package calsalia.kreved.skrwt.skrwt.gallery

import calsalia.kreved.skrwt.skrwt.prefs.AboutPrefs
import android.content.ContentResolver

fun AlbumItem.getCollectionPath(contentResolver: ContentResolver): String? {
    return if (hasBucketId) {
        contentResolver.getBucketPath(bucketId)
    } else {
        AboutPrefs.instance.rawDirectory
    }
}
