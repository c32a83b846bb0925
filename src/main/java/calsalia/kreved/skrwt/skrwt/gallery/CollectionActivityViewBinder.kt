/*
 * Wires the sort, columns and left buttons of CollectionActivity to its internal click handlers.
 * Each button gets a debouncing listener that calls the matching method on the bound activity. No
 * fields are bound.
 */
package calsalia.kreved.skrwt.skrwt.gallery

import calsalia.kreved.skrwt.skrwt.R

import android.view.View

import butterknife.ButterKnife
import butterknife.internal.DebouncingOnClickListener

// ButterKnife finds this binder by its class name
class `CollectionActivity$$ViewBinder`<T: CollectionActivity> : ButterKnife.ViewBinder<T> {

    /**
     * findRequiredView fails with the given description if a view is missing from the layout.
     * DebouncingOnClickListener drops rapid repeat clicks before doClick is reached.
     */
    override fun bind(finder: ButterKnife.Finder, target: T, source: Any) {
        finder.findRequiredView<View>(source, R.id.sort_button, "method 'onSortButtonClick\$app_compileReleaseKotlin'")
                .setOnClickListener(object : DebouncingOnClickListener() {
                    override fun doClick(view: View) {
                        target.onSortButtonClick()
                    }
                })
        finder.findRequiredView<View>(source, R.id.columns_button, "method 'onColumnsButtonClick\$app_compileReleaseKotlin'")
                .setOnClickListener(object : DebouncingOnClickListener() {
                    override fun doClick(view: View) {
                        target.onColumnsButtonClick()
                    }
                })
        finder.findRequiredView<View>(source, R.id.left_button, "method 'onLeftButtonClick\$app_compileReleaseKotlin'")
                .setOnClickListener(object : DebouncingOnClickListener() {
                    override fun doClick(view: View) {
                        target.onLeftButtonClick()
                    }
                })
    }

    /**
     * Nothing to clear, because only listeners were set and no fields were bound.
     */
    override fun unbind(target: T) {}
}
