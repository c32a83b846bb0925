/*
 * Offers a full reset and, when the host is using a bank, a reset to that bank, sending each
 * choice to the host activity through IResetDialogHandler. onAttach stores the host only if it
 * implements the interface. onCreateView asks isUsingBank once while building the view, so a later
 * change in that state does not show or hide the button for this view. Cancel works either way;
 * the reset buttons work only with a handler.
 */
package calsalia.kreved.skrwt.skrwt.mrrw.dialogs;

import calsalia.kreved.skrwt.skrwt.R;
import calsalia.kreved.skrwt.skrwt.dialogs.CommonDialog;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MRRWResetDialog extends CommonDialog {

    private IResetDialogHandler mActivity = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof IResetDialogHandler) {
            mActivity = (IResetDialogHandler) activity;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        updateWindowParams();
        makeFitBottom();

        View view = inflater.inflate(R.layout.mrrw_reset_dialog, container, false);

        view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        if (mActivity != null) {
            view.findViewById(R.id.full_reset).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each reset runs the handler first and dismisses after.
                    mActivity.fullReset();
                    dismiss();
                }
            });

            // The bank button is made visible only here; otherwise it keeps the visibility set in
            // the layout.
            if (mActivity.isUsingBank()) {
                View resetToBankButton = view.findViewById(R.id.reset_to_bank);
                resetToBankButton.setVisibility(View.VISIBLE);
                resetToBankButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mActivity.resetToBank();
                        dismiss();
                    }
                });
            }
        }

        return view;
    }

    public interface IResetDialogHandler {
        void fullReset();
        boolean isUsingBank();
        void resetToBank();
    }
}
