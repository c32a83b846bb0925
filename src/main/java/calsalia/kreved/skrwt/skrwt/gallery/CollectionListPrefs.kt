/*
 * Stores collection order and visibility as space-separated strings in the order_prefs store, and
 * exposes them as typed lists.
 */
package calsalia.kreved.skrwt.skrwt.gallery

import com.chibatching.kotpref.KotprefModel

object CollectionListPrefs : KotprefModel() {
    override val kotprefName = "order_prefs"

    var order by stringNullablePrefVar()

    var orderList: List<Long>?
        get() = order?.split(" ")?.filter { it.isNotEmpty() }?.map(String::toLong)
        set(value) {
            // Null is stored as an empty string, so reading it back gives an empty list rather
            // than null, and a non-numeric token makes the getter throw.
            order = value?.joinToString(" ") ?: listOf<Long>().joinToString(" ")
        }

    var visibility by stringNullablePrefVar()

    var visibilityList: List<Boolean>?
        get() = visibility?.split(" ")?.filter { it.isNotEmpty() }?.map(String::toBoolean)
        set(value) {
            visibility = value?.joinToString(" ") ?: listOf<Boolean>().joinToString(" ")
        }

    var google_photos_visible by booleanPrefVar(true)
}
