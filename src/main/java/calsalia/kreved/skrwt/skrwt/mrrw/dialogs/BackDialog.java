/*
 * Shows a non-cancelable confirmation with a cancel button and a back button. Cancel only
 * dismisses, while back dismisses and then calls close() on the hosting activity. The activity is
 * picked up in onAttach, which runs before onCreateView, so the view can tell whether a listener
 * exists.
 */
package calsalia.kreved.skrwt.skrwt.mrrw.dialogs;

import calsalia.kreved.skrwt.skrwt.R;
import calsalia.kreved.skrwt.skrwt.dialog.BaseDialogFragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class BackDialog extends BaseDialogFragment {

    private BackListener listener = null;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        setupWindowStyle();
        setFullWidth();
        View v = inflater.inflate(R.layout.dialog_back, container, false);
        v.findViewById(R.id.cancel).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                }
        );
        
        // Without a listener the back button gets no click handler, so only cancel responds.
        if (listener == null) return v;

        v.findViewById(R.id.back).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                        listener.close();
                    }
                }
        );
        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof BackListener) {
            listener = (BackListener) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The back key and outside taps no longer dismiss it, so the user must choose a button.
        setCancelable(false);
    }

    public interface BackListener {
        void close();
    }
}
