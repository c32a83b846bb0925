/*
 * Shows a non-cancelable failure notice. Its OK button only dismisses it and reports nothing back
 * to the host.
 */
package calsalia.kreved.skrwt.skrwt.mrrw.dialogs;

import calsalia.kreved.skrwt.skrwt.R;
import calsalia.kreved.skrwt.skrwt.dialog.BaseDialogFragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class FailedDialog extends BaseDialogFragment{

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setupWindowStyle();
        setFullWidth();
        View v = inflater.inflate(R.layout.mrrw_failed_dialog, container, false);
        // The layout must contain ok_button, otherwise this call throws while the view is created.
        v.findViewById(R.id.ok_button).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                }
        );
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Disables dismissal by the back key and by outside taps, so OK is the only way to close
        // it.
        setCancelable(false);
    }

}
