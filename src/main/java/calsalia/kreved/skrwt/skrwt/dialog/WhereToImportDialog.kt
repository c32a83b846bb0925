package calsalia.kreved.skrwt.skrwt.dialog

import calsalia.kreved.skrwt.skrwt.IWhereToImportHandler
import calsalia.kreved.skrwt.skrwt.R
import calsalia.kreved.skrwt.skrwt.ThemeVariant
import calsalia.kreved.skrwt.skrwt.currentTheme
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

/**
 * Asks which editor the next image opens in (the perspective editor calls it NewImageDialog).
 */
class WhereToImportDialog : BaseDialogFragment() {

    companion object {

        @JvmStatic
        fun show(activity: FragmentActivity) {
            // commitAllowingStateLoss lets the dialog be added even after the activity has saved
            // its state, though then it may not come back after recreation.
            activity.supportFragmentManager.beginTransaction()
                .add(WhereToImportDialog(), null)
                .commitAllowingStateLoss()
        }
    }

    /**
     * Read from the hosting activity on every access; null when the host does not implement the
     * handler, so the choice is then only stored in currentTheme.
     */
    private val mImportHandler: IWhereToImportHandler?
            get() {
                return activity as? IWhereToImportHandler
            }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        setupWindowStyle()
        applyWindowStyle()
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.where_to_import_dialog, container, false)
        view.findViewById<View>(R.id.import_to_skrwt).setOnClickListener {
            dismiss()
            // The global editor type is set before the handler is notified, so it is already
            // updated when the handler runs.
            currentTheme = ThemeVariant.SKRWT
            mImportHandler?.onEditorTypeChosen()
        }
        view.findViewById<View>(R.id.import_to_mrrw).setOnClickListener {
            dismiss()
            currentTheme = ThemeVariant.MRRW
            mImportHandler?.onEditorTypeChosen()
        }
        view.findViewById<View>(R.id.import_to_4pnts).setOnClickListener {
            dismiss()
            currentTheme = ThemeVariant.FPNTS
            mImportHandler?.onEditorTypeChosen()
        }
        return view
    }
}
