/*
 * Keeps a typed reference to the host when it is an EditorActivity; otherwise mEditorActivity
 * stays null for subclasses.
 */
package calsalia.kreved.skrwt.skrwt.dialogs;

import calsalia.kreved.skrwt.skrwt.EditorActivity;

import android.app.Activity;

public class EditorDialog extends CommonDialog {
    protected EditorActivity mEditorActivity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof EditorActivity) {
            mEditorActivity = (EditorActivity) activity;
        }
    }
}
