/*
 * Adds a TextView extension that empties its text by setting it to null.
 */
package calsalia.kreved.skrwt.skrwt.gallery

import android.widget.TextView

fun TextView.clear() {
    text = null
}
