/*
 * Asks the user to confirm a replace in a non-cancelable, full-width dialog. Cancel just
 * dismisses, while replace calls onReplace on the hosting activity and then dismisses. The
 * activity becomes the listener in onAttach only if it implements ReplaceListener.
 */
package calsalia.kreved.skrwt.skrwt.mrrw.dialogs;

import calsalia.kreved.skrwt.skrwt.R;
import calsalia.kreved.skrwt.skrwt.dialog.BaseDialogFragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class ReplaceWarningDialog extends BaseDialogFragment {

    private ReplaceListener listener = null;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        setupWindowStyle();
        setFullWidth();
        View v = inflater.inflate(R.layout.dialog_mrrw_replace_warning, container, false);
        v.findViewById(R.id.cancel).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                }
        );

        // With no listener the replace button gets no handler, so only cancel reacts.
        if (listener == null) return v;

        v.findViewById(R.id.replace).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener runs before dismiss(), the reverse of the order in BackDialog.
                        listener.onReplace();
                        dismiss();
                    }
                }
        );
        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof ReplaceListener) {
            // Set only when the attaching activity implements the interface; otherwise the field
            // stays null.
            listener = (ReplaceListener) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The back key and outside taps are ignored, so the user must choose a button.
        setCancelable(false);
    }

    public interface ReplaceListener {
        void onReplace();
    }
}
