/*
 * Shared mutable bar heights; the derived values are recomputed on every read.
 */
package calsalia.kreved.skrwt.skrwt

object Bars {

    @JvmStatic
    var bottomBarHeight = 0

    @JvmStatic
    var topBarHeight = 0

    @JvmStatic
    val barSum: Int
        get() = bottomBarHeight + topBarHeight

    @JvmStatic
    val centerShift: Int
        get() = (bottomBarHeight - topBarHeight) / 2
}
