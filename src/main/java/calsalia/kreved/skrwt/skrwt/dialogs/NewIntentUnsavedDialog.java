/*
 * Shows a bottom-aligned dialog asking whether to import a newly delivered image, with cancel,
 * import, and save-then-import choices. Butter Knife fills the button fields, and each choice
 * calls the inherited mEditorActivity before dismissing.
 */
package calsalia.kreved.skrwt.skrwt.dialogs;

import calsalia.kreved.skrwt.skrwt.R;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

public class NewIntentUnsavedDialog extends EditorDialog {

    @Bind(R.id.cancel) View mCancel;
    @Bind(R.id.import_button) View mImport;
    @Bind(R.id.save_and_import_button) View mSaveAndImport;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Window parameters are adjusted before inflation.
        updateWindowParams();
        makeFitBottom();

        View view = inflater.inflate(R.layout.unsaved_image_dialog, container, false);
        ((TextView) view.findViewById(R.id.unsaved_description)).setText(R.string.want_to_import);

        // Binding must come before the listeners below, since it is what fills mCancel, mImport
        // and mSaveAndImport.
        ButterKnife.bind(this, view);

        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        mImport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mEditorActivity is null unless the host is an EditorActivity.
                mEditorActivity.restartWithUpdatedIntent();
                dismiss();
            }
        });

        mSaveAndImport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves first, then restarts with the new intent.
                mEditorActivity.saveAndRestartWithUpdatedIntent();
                dismiss();
            }
        });

        return view;
    }
}
