/*
 * Warns before a replace and, on confirmation, asks the host activity to carry it out through
 * IReplaceDialogHandler. onAttach keeps the host only when it implements that interface.
 * onCreateView always wires cancel, but wires the replace button only when a handler was found.
 * The dialog is not cancelable, so the user can close it only with its buttons.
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

public class MRRWReplaceWarningDialog extends CommonDialog {

    /**
     * Stays null if the host lacks the interface, and the replace button then has no listener.
     */
    private IReplaceDialogHandler mActivity = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof IReplaceDialogHandler) {
            mActivity = (IReplaceDialogHandler) activity;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        updateWindowParams();
        makeFitWidth();

        View view = inflater.inflate(R.layout.mrrw_replace_warning_dialog, container, false);

        view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        if (mActivity != null) {
            view.findViewById(R.id.replace).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The handler runs before dismiss, so it is called while this dialog is still
                    // showing.
                    mActivity.performReplacing();
                    dismiss();
                }
            });
        }

        return view;
    }

    public interface IReplaceDialogHandler {
        void performReplacing();
    }
}
