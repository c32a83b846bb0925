/*
 * Offers a full reset and, when the host reports a bank as available, a reset to bank. Each calls
 * the hosting activity's ResetListener and then dismisses. Unlike its sibling dialogs it does not
 * call setCancelable(false), so the back key and outside taps can close it. It takes the listener
 * in onAttach(Context).
 */
package calsalia.kreved.skrwt.skrwt.mrrw.dialogs;

import calsalia.kreved.skrwt.skrwt.R;
import calsalia.kreved.skrwt.skrwt.dialog.BaseDialogFragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class ResetDialog extends BaseDialogFragment {

    private ResetListener listener = null;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        setupWindowStyle();
        applyWindowStyle();
        View v = inflater.inflate(R.layout.mrrw_reset_dialog, container, false);
        v.findViewById(R.id.cancel).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                }
        );

        // Without a listener, neither reset action is wired and reset_to_bank keeps the visibility
        // set by the layout.
        if (listener == null) return v;

        v.findViewById(R.id.full_reset).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onFullReset();
                        dismiss();
                    }
                }
        );

        // Asked once while the view is built, so a later change in bank availability does not
        // update a dialog that is already open.
        if (listener.isBankAvailable()) {
            View resetToBank = v.findViewById(R.id.reset_to_bank);
            resetToBank.setVisibility(View.VISIBLE);
            resetToBank.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            listener.onResetToBank();
                            dismiss();
                        }
                    }
            );
        }

        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A context that does not implement ResetListener leaves listener null, which onCreateView
        // checks.
        if (context instanceof ResetListener) {
            listener = (ResetListener) context;
        }
    }

    public interface ResetListener {
        void onFullReset();

        void onResetToBank();

        boolean isBankAvailable();
    }
}
