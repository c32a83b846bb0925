/*
 * Wires the activity's two buttons to onLeftButtonClick and onRightButtonClick through debouncing
 * click listeners, looking each view up by its numeric resource id.
 */
package calsalia.kreved.skrwt.skrwt.gallery

import android.view.View
import butterknife.ButterKnife
import butterknife.internal.DebouncingOnClickListener

class `CollectionsListActivity$$ViewBinder`<T : CollectionsListActivity> : ButterKnife.ViewBinder<T> {
    override fun bind(finder: ButterKnife.Finder, target: T, o: Any) {
        val view = finder.findRequiredView<View>(o, 2131689584, "method 'onLeftButtonClick'")
        view.setOnClickListener(object : DebouncingOnClickListener() {
            override fun doClick(view: View) {
                target.onLeftButtonClick()
            }
        })
        val view1 = finder.findRequiredView<View>(o, 2131689592, "method 'onRightButtonClick'")
        view1.setOnClickListener(object : DebouncingOnClickListener() {
            override fun doClick(view: View) {
                target.onRightButtonClick()
            }
        })
    }

    /**
     * Nothing is released on unbind, so the listeners stay on the views and keep the target
     * referenced.
     */
    override fun unbind(target: T) {
    }
}
