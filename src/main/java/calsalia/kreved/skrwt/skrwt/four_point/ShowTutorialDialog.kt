/*
 * Shows a dialog that cannot be cancelled, with cancel and show-tutorial buttons and a don't-show
 * switch, and builds its first line from a title passed in the fragment arguments. Create it
 * through create so the title survives recreation. Either button dismisses the dialog and then
 * passes the choice and the switch state to the hosting activity, if that activity implements the
 * nested handler interface.
 */
package calsalia.kreved.skrwt.skrwt.four_point

import calsalia.kreved.skrwt.skrwt.R
import calsalia.kreved.skrwt.skrwt.dialogs.CommonDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView

class ShowTutorialDialog : CommonDialog() {

    interface IShowTutorialDialogHandler {
        fun onTutorialDialogDismissed(show: Boolean, dontShowFlag: Boolean)
    }

    companion object {
        val title_key = "title"

        fun create(title: String): ShowTutorialDialog {
            val result = ShowTutorialDialog()
            result.arguments = Bundle().apply {
                putString(title_key, title)
            }
            return result
        }
    }

    private val mActivity: IShowTutorialDialogHandler?
        get() = activity as? IShowTutorialDialogHandler

    /**
     * This is empty when the arguments or the key are missing, so the first line is then formatted
     * with an empty string.
     */
    val title: String
        get() = arguments?.getString(title_key) ?: ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Back presses and outside taps cannot close the dialog, so the host learns of a dismissal
        // only through the two buttons.
        isCancelable = false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        updateWindowParams()
        makeFitWidth()
        val view = inflater.inflate(R.layout.show_4pnts_tutorial_dialog, container, false)
        val dont_show_switch = view.findViewById<View>(R.id.don_t_show_switch) as Switch
        (view.findViewById<View>(R.id.tutorial_dialog_first_line) as TextView).text =
                getString(R.string.tutor_line0, title)
        view.findViewById<View>(R.id.cancel).setOnClickListener {
            dismiss()
            mActivity?.onTutorialDialogDismissed(false, dont_show_switch.isChecked)
        }
        view.findViewById<View>(R.id.show_tutorial).setOnClickListener {
            dismiss()
            mActivity?.onTutorialDialogDismissed(true, dont_show_switch.isChecked)
        }
        return view
    }

}
