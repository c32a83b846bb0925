/*
 * Shows a bottom-fitted choice sheet whose three buttons either close it or pass the import
 * request to the host activity. onAttach keeps the host as an MRRWReadyDialog.IReadyDialogHandler
 * when it implements that interface. onCreateView, which runs after attachment, wires the buttons
 * only when that capture succeeded.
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

public class MRRWImportDialog extends CommonDialog {

    /**
     * Stays null when the host does not implement the handler interface; onCreateView then leaves
     * all three buttons, cancel included, without listeners.
     */
    private MRRWReadyDialog.IReadyDialogHandler mActivity = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof MRRWReadyDialog.IReadyDialogHandler) {
            mActivity = (MRRWReadyDialog.IReadyDialogHandler) activity;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        updateWindowParams();
        makeFitBottom();

        View dialogView = inflater.inflate(R.layout.mrrw_import_dialog, container, false);

        if (mActivity != null) {

            dialogView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });

            dialogView.findViewById(R.id.import_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Both action buttons dismiss first and only then call the handler, so the
                    // handler runs with this dialog already on its way out.
                    dismiss();
                    mActivity.importImage();
                }
            });

            dialogView.findViewById(R.id.save_and_import_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                    mActivity.saveAndImportImage();
                }
            });
        }

        return dialogView;
    }
}
