/*
 * Shows a dialog that asks whether to show the tutorial, with a title taken from its arguments and
 * a don't-show-again switch. Create it through newInstance so that titleText has a value. The
 * hosting activity gets the choice only if it implements TutorialListener.
 */
package calsalia.kreved.skrwt.skrwt.four_point

import calsalia.kreved.skrwt.skrwt.R
import calsalia.kreved.skrwt.skrwt.dialog.BaseDialogFragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView

/**
 * Dialog that asks whether to show the tutorial (the perspective editor calls it TutorialDialog).
 * The caller learns the answer through TutorialListener.
 */
class TutorialDialogFragment : BaseDialogFragment() {
    interface TutorialListener {
        fun onTutorialChoice(showTutorial: Boolean, dontShowAgain: Boolean)
    }

    /**
     * This is looked up on every access. It is null when the fragment is detached or when the
     * activity does not implement the interface, and in that case the button's choice is dropped.
     */
    private val listener: TutorialListener?
        get() = activity as? TutorialListener

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?, savedInstanceState: Bundle?): View {
        setupWindowStyle()

        setFullWidth()

        val view = inflater.inflate(R.layout.dialog_tutorial, container, false)

        val dontShowSwitch: Switch = view.findViewById(R.id.don_t_show_switch)

        val tutorialDialogLine: TextView = view.findViewById(R.id.tutorial_dialog_first_line)
        tutorialDialogLine.text = getString(R.string.tutor_line0, titleText)

        view.findViewById<View>(R.id.cancel).setOnClickListener {
            dismiss()
            // Both buttons pass the switch state as it is at click time, so the don't-show flag is
            // reported whether the tutorial is shown or skipped.
            listener?.onTutorialChoice(false, dontShowSwitch.isChecked)
        }

        view.findViewById<View>(R.id.show_tutorial).setOnClickListener {
            dismiss()
            listener?.onTutorialChoice(true, dontShowSwitch.isChecked)
        }

        return view
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Back presses and outside taps cannot close the dialog, so it closes only through the two
        // buttons.
        isCancelable = false
    }

    val titleText
        get() = arguments?.getString(titleKey) ?: ""

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        val titleKey: String = "title"

        fun newInstance(title: String): TutorialDialogFragment {
            val fragment = TutorialDialogFragment()

            val args = Bundle()
            args.putString(titleKey, title)
            fragment.arguments = args

            return fragment
        }
    }
}
