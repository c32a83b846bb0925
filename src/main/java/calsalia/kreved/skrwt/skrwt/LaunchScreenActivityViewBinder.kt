/*
 * ButterKnife view binder that wires the three import buttons of the launch layout to their
 * handlers on LaunchScreenActivity.
 */
package calsalia.kreved.skrwt.skrwt

import android.view.View
import butterknife.ButterKnife
import butterknife.internal.DebouncingOnClickListener

// ButterKnife finds this binder by its class name
class `LaunchScreenActivity$$ViewBinder`<T : LaunchScreenActivity> : ButterKnife.ViewBinder<T> {
    override fun bind(finder: ButterKnife.Finder, target: T, source: Any): Unit {
        // findRequiredView fails with the given description if the view is absent, and the
        // debouncing listener lets only one of several rapid taps reach doClick, so the gallery is
        // not opened twice.
        finder.findRequiredView<View>(source, R.id.import_to_mrrw, "method 'onImportToMRRW'").setOnClickListener(object : DebouncingOnClickListener() {
            override fun doClick(view: View): Unit {
                target.onImportToMRRW()
            }

        })
        finder.findRequiredView<View>(source, R.id.import_to_4pnts, "method 'onImportTo4PNTS'").setOnClickListener(object : DebouncingOnClickListener() {
            override fun doClick(view: View): Unit {
                target.onImportTo4PNTS()
            }

        })
        finder.findRequiredView<View>(source, R.id.import_to_skrwt, "method 'onImportToSKRWT'").setOnClickListener(object : DebouncingOnClickListener() {
            override fun doClick(view: View): Unit {
                target.onImportToSKRWT()
            }

        })
    }

    /**
     * bind keeps no view references, so unbind has nothing to release.
     */
    override fun unbind(target: T): Unit {
    }
}
