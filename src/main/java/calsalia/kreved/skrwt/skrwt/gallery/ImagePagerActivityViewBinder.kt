/*
 * Connects the import and back buttons of an ImagePagerActivity to its onImportClick and
 * onBackClick, using debouncing click listeners. bind looks up each button as a required view.
 * unbind does nothing.
 */
package calsalia.kreved.skrwt.skrwt.gallery

import calsalia.kreved.skrwt.skrwt.R

import android.view.View

import butterknife.ButterKnife
import butterknife.internal.DebouncingOnClickListener

class `ImagePagerActivity$$ViewBinder`<T : ImagePagerActivity> : ButterKnife.ViewBinder<T> {
    override fun unbind(target: T) {}

    override fun bind(finder: ButterKnife.Finder, target: T, source: Any) {
        // The description string names the handler that needs the view.
        finder.findRequiredView<View>(source, R.id.import_button, "method 'onImportClick'").setOnClickListener(object : DebouncingOnClickListener() {
            override fun doClick(view: View) {
                target.onImportClick()
            }
        })

        finder.findRequiredView<View>(source, R.id.back_button, "method 'onBackClick'").setOnClickListener(object : DebouncingOnClickListener() {
            override fun doClick(view: View) {
                target.onBackClick()
            }
        })
    }
}
