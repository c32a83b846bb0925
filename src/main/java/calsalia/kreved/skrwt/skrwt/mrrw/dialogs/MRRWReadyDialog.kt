/*
 * Shows a bottom-fitted action sheet for a finished image. Each button dismisses the dialog and
 * then calls the matching IReadyDialogHandler method on the host activity, or passes one of the
 * three editor activity classes to sendToAnotherEditor. Buttons other than Cancel stay unwired if
 * the host lacks the interface. Import first asks isUnsaved and, when that is true, swaps the
 * dialog's content for a second choice between importing directly and saving before importing.
 */
package calsalia.kreved.skrwt.skrwt.mrrw.dialogs

import calsalia.kreved.skrwt.skrwt.EditorActivity
import calsalia.kreved.skrwt.skrwt.R
import calsalia.kreved.skrwt.skrwt.dialogs.CommonDialog
import calsalia.kreved.skrwt.skrwt.four_point.FourPointActivity
import calsalia.kreved.skrwt.skrwt.mrrw.MRRWActivity

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

class MRRWReadyDialog : CommonDialog() {

  interface IReadyDialogHandler {
    fun importImage()

    fun openIn()

    fun replace()

    fun saveImage()

    fun saveAndImportImage()

    fun sendToInstagram()

    fun isUnsaved(): Boolean

    fun sendToAnotherEditor(activityClass: Class<*>)
  }

  /**
   * The cast is evaluated on every access, so it is null while the dialog is detached or when the
   * host does not implement the interface.
   */
  private val mActivity: IReadyDialogHandler?
    get() = activity as? IReadyDialogHandler

  private fun showImportDialog() {
    val dialog = dialog
    // This replaces the whole window content in place, so the ready-dialog buttons disappear while
    // the dialog stays open until one of the new choices is made.
    dialog.setContentView(R.layout.mrrw_import_dialog)
    val justImport = dialog.findViewById<View>(R.id.just_import_button)
    val saveAndImport = dialog.findViewById<View>(R.id.save_and_import_button)
    dialog.findViewById<View>(R.id.cancel).setOnClickListener { dismiss() }

    justImport.setOnClickListener { dismiss(); mActivity?.importImage() }
    saveAndImport.setOnClickListener { dismiss(); mActivity?.saveAndImportImage() }
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

    updateWindowParams()
    makeFitBottom()
    val view = inflater.inflate(R.layout.mrrw_ready_dialog, container, false)

    view.findViewById<View>(R.id.cancel).setOnClickListener { dismiss() }
    if (mActivity != null) {
      view.findViewById<View>(R.id.import_new_image).setOnClickListener {
        // A null handler counts as saved, so the import goes ahead without the extra dialog.
        if (mActivity?.isUnsaved() ?: false) {
          showImportDialog()
        } else {
          dismiss()
          mActivity?.importImage()
        }
      }
      view.findViewById<View>(R.id.send_to_instagram).setOnClickListener {
        dismiss()
        mActivity?.sendToInstagram()
      }
      view.findViewById<View>(R.id.save_image).setOnClickListener {
        dismiss()
        mActivity?.saveImage()
      }
      view.findViewById<View>(R.id.open_in_skrwt).setOnClickListener {
        dismiss()
        mActivity?.sendToAnotherEditor(EditorActivity::class.java)
      }
      view.findViewById<View>(R.id.open_in_mrrw).setOnClickListener {
        dismiss()
        mActivity?.sendToAnotherEditor(MRRWActivity::class.java)
      }
      view.findViewById<View>(R.id.open_in_4pnts).setOnClickListener {
        dismiss()
        mActivity?.sendToAnotherEditor(FourPointActivity::class.java)
      }
      // This hides the entry for the editor the host already is; the 4pnts and MRRW entries are
      // checked separately, while the SKRWT entry is never hidden here.
      if (mActivity is MRRWActivity) {
        view.findViewById<View>(R.id.open_in_mrrw).visibility = View.GONE
      }
      if (mActivity is FourPointActivity) {
        view.findViewById<View>(R.id.open_in_4pnts).visibility = View.GONE
      }
      view.findViewById<View>(R.id.replace).setOnClickListener {
        dismiss()
        mActivity?.replace()
      }

      view.findViewById<View>(R.id.open_in).setOnClickListener {
        dismiss()
        mActivity?.openIn()
      }
    }

    return view
  }
}
