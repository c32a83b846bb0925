package calsalia.kreved.skrwt.skrwt.dialogs

import calsalia.kreved.skrwt.skrwt.CURRENT_EDITOR
import calsalia.kreved.skrwt.skrwt.EditorType
import calsalia.kreved.skrwt.skrwt.IWhereToImportHandler
import calsalia.kreved.skrwt.skrwt.R
import android.os.Bundle
import android.support.v4.app.FragmentActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

class WhereToImportDialog : CommonDialog() {

    companion object {

        fun showNew(activity: FragmentActivity) {
            // commitAllowingStateLoss lets the dialog be added even after the activity has saved
            // its state, though then it may not come back after recreation.
            activity.supportFragmentManager.beginTransaction()
                .add(WhereToImportDialog(), null)
                .commitAllowingStateLoss()
        }
    }

    /**
     * Read from the hosting activity on every access; null when the host does not implement the
     * handler, so the choice is then only stored in CURRENT_EDITOR.
     */
    private val mImportHandler: IWhereToImportHandler?
            get() {
                return activity as? IWhereToImportHandler
            }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        updateWindowParams()
        makeFitBottom()
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.where_to_import_dialog, container, false)
        view.findViewById<View>(R.id.import_to_skrwt).setOnClickListener {
            dismiss()
            // The global editor type is set before the handler is notified, so it is already
            // updated when the handler runs.
            CURRENT_EDITOR = EditorType.SKRWT
            mImportHandler?.onEditorTypeChosen()
        }
        view.findViewById<View>(R.id.import_to_mrrw).setOnClickListener {
            dismiss()
            CURRENT_EDITOR = EditorType.MRRW
            mImportHandler?.onEditorTypeChosen()
        }
        view.findViewById<View>(R.id.import_to_4pnts).setOnClickListener {
            dismiss()
            CURRENT_EDITOR = EditorType.FPNTS
            mImportHandler?.onEditorTypeChosen()
        }
        return view
    }
}
