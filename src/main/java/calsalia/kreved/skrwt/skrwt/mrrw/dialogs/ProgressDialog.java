/*
 * Shows a full-size, non-cancelable progress screen whose title and hashtag texts come from
 * fragment arguments set by newInstance. Nothing in the view dismisses it, so the host must.
 */
package calsalia.kreved.skrwt.skrwt.mrrw.dialogs;

import calsalia.kreved.skrwt.skrwt.R;
import calsalia.kreved.skrwt.skrwt.dialog.BaseDialogFragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ProgressDialog extends BaseDialogFragment {

    /**
     * Stores both strings as fragment arguments under "title" and "hashtag", so they are kept if
     * the fragment is recreated.
     */
    public static ProgressDialog newInstance(String title, String hashtag) {
        ProgressDialog dialog = new ProgressDialog();
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("hashtag", hashtag);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setupWindowStyle();
        setFullSize();
        View v = inflater.inflate(R.layout.mrrw_progress_dialog, container, false);
        // A dialog created with the plain constructor has no arguments and keeps the layout's own
        // texts. Each key is applied only if it is present.
        if (getArguments() != null) {
            if (getArguments().containsKey("title")) {
                TextView title = (TextView) v.findViewById(R.id.text);
                title.setText(getArguments().getString("title"));
            }
            if (getArguments().containsKey("hashtag")) {
                TextView hashtag = (TextView) v.findViewById(R.id.mrrwgram);
                hashtag.setText(getArguments().getString("hashtag"));
            }
        }
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back-key and outside-tap dismissal are turned off.
        setCancelable(false);
    }
}
