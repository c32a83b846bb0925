/*
 * Shows a bottom-fitted dialog with an item name and price taken from its argument bundle, and
 * forwards Purchase or Restore taps to the hosting activity. Build it with create so the bundle
 * carries both strings; a missing value reads as an empty string. Purchase and Restore are wired
 * only when the activity implements IPurchaseDialogHandler; otherwise only Cancel responds.
 */
package calsalia.kreved.skrwt.skrwt.mrrw.dialogs

import calsalia.kreved.skrwt.skrwt.R
import calsalia.kreved.skrwt.skrwt.dialogs.CommonDialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

class MRRWPurchaseDialog : CommonDialog() {

  companion object {
    val key_price = "price"
    val key_item = "item"

    fun create(price: String, item: String): MRRWPurchaseDialog {
      val dialog = MRRWPurchaseDialog()
      val args = Bundle()
      args.putString(key_price, price)
      args.putString(key_item, item)
      dialog.arguments = args

      return dialog
    }

  }

  interface IPurchaseDialogHandler {
    fun purchase()
    fun restore()
  }

  private val price: String
    get() = arguments?.getString(key_price) ?: ""

  private val item: String
    get() = arguments?.getString(key_item) ?: ""

  /**
   * The cast is re-evaluated on each access, so it yields null while the dialog is detached or
   * when the host lacks the interface.
   */
  private val mActivity: IPurchaseDialogHandler?
    get() = activity as? IPurchaseDialogHandler

  override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    updateWindowParams()
    makeFitBottom()
    // The inflater must be non-null; the !! throws otherwise.
    val view = inflater!!.inflate(R.layout.mrrw_purchase_dialog, container, false)
    (view.findViewById<View>(R.id.string_purchase) as TextView).text = getString(R.string.purchase_template, item, price)

    view.findViewById<View>(R.id.cancel).setOnClickListener { dismiss() }
    if (mActivity != null) {
      view.findViewById<View>(R.id.purchase).setOnClickListener {
        dismiss()
        mActivity?.purchase()
      }
      view.findViewById<View>(R.id.restore).setOnClickListener {
        dismiss()
        mActivity?.restore()
      }
    }
    return view
  }


}
