/*
 * Inflates the reset layout, replaces its description text, and wires cancel, save-and-reset and
 * full-reset to the hosting SKRWTActivity, each dismissing afterward. The reset-to-bank choice is
 * added only when the activity reports it is using a bank.
 */
package calsalia.kreved.skrwt.skrwt.dialogs;

import calsalia.kreved.skrwt.skrwt.R;
import calsalia.kreved.skrwt.skrwt.activity.SKRWTActivity;
import calsalia.kreved.skrwt.skrwt.dialog.ActivityDialogFragment;

import android.os.Bundle;
import androidx.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Asks how to reset: save and reset, fully reset, or reset to the bank state when one is in use.
 * The perspective editor hosts it (it calls it ToolInfoDialog).
 */
public class ResetDialog extends ActivityDialogFragment {
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        setupWindowStyle();
        applyWindowStyle();
        // Captured once as a final local so every listener below uses the same activity.
        final SKRWTActivity mEditorActivity = getSkrwtActivity();

        View view = inflater.inflate(R.layout.reset_dialog, container, false);
        ((TextView) view.findViewById(R.id.unsaved_description)).setText(R.string.want_to_reset);

        view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        view.findViewById(R.id.save_and_reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEditorActivity.saveAndRevert();
                dismiss();
            }
        });

        view.findViewById(R.id.full_reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEditorActivity.revertChanges();
                dismiss();
            }
        });

        // Only here is reset_to_bank made visible and given a listener; otherwise it keeps the
        // layout's own visibility and does nothing when tapped.
        if (mEditorActivity.isUsingBank()) {
            View viewById = view.findViewById(R.id.reset_to_bank);
            viewById.setVisibility(View.VISIBLE);
            viewById.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mEditorActivity.resetEdits();
                    dismiss();
                }
            });
        }

        return view;
    }
}
