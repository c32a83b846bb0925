/*
 * Lets callers reach a live page fragment by its position. instantiateItem records each fragment
 * that the base adapter hands out, destroyItem drops it again, and getFragment returns null for
 * any page that is not currently instantiated.
 */
package calsalia.kreved.skrwt.skrwt.gallery.activity

import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

// Keeps the currently instantiated fragments by position.
abstract class CachedFragmentPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {

    private val fragments = LinkedHashMap<Int, Fragment>()

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        // The entry is removed before super runs, so a destroyed page is never returned by
        // getFragment.
        fragments.remove(position)
        super.destroyItem(container, position, obj)
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any = (super.instantiateItem(container, position) as Fragment)
        .also { fragments[position] = it }

    fun getFragment(position: Int) = fragments[position]
}
