/*
 * Shows a full-screen progress view that the user cannot cancel, with a caption and a hashtag
 * line. Callers create it through getDialogWithTitle, which stores both strings in the fragment
 * arguments. onCreateView reads them back and insets the content by the renderer's top and bottom
 * bar heights. Since the user cannot cancel it, it stays up until code dismisses it.
 */
package calsalia.kreved.skrwt.skrwt.mrrw.dialogs;

import calsalia.kreved.skrwt.skrwt.R;
import calsalia.kreved.skrwt.skrwt.dialogs.CommonDialog;
import calsalia.kreved.skrwt.skrwt.mrrw.MRRWRenderer;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MRRWProgressDialog extends CommonDialog {

    private static final String KEY_TITLE = "title";
    private static final String KEY_HASHTAG = "hashtag";

    public static MRRWProgressDialog getDialogWithTitle(String title, String hashtag) {
        MRRWProgressDialog dialog = new MRRWProgressDialog();
        Bundle arguments = new Bundle();
        arguments.putString(KEY_TITLE, title);
        arguments.putString(KEY_HASHTAG, hashtag);
        // Arguments, unlike fields, are kept by the framework when the fragment is recreated, so
        // both texts survive that.
        dialog.setArguments(arguments);

        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        updateWindowParams();
        makeFitScreen();

        View dialogView = inflater.inflate(R.layout.mrrw_progress_dialog, container, false);

        // Without arguments, or without a given key, the layout's own text stays in that view.
        if (getArguments() != null) {
            if (getArguments().containsKey(KEY_TITLE)) {
                ((TextView) dialogView.findViewById(R.id.text)).setText(getArguments().getString(KEY_TITLE));
            }

            if (getArguments().containsKey(KEY_HASHTAG)) {
                ((TextView) dialogView.findViewById(R.id.mrrwgram)).setText(getArguments().getString(KEY_HASHTAG));
            }
        }

        View viewsContainer = dialogView.findViewById(R.id.views);
        // The cast requires the views container to sit inside a LinearLayout; any other parent
        // makes it throw ClassCastException.
        LinearLayout.LayoutParams viewsContainerParams = (LinearLayout.LayoutParams) viewsContainer.getLayoutParams();
        viewsContainerParams.setMargins(0, MRRWRenderer.topBar, 0, MRRWRenderer.bottomBar);
        viewsContainer.requestLayout();
        return dialogView;
    }

}
