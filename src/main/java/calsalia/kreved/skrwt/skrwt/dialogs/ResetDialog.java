package calsalia.kreved.skrwt.skrwt.dialogs;

import calsalia.kreved.skrwt.skrwt.R;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Asks how to reset: save and reset, fully reset, or reset to the bank state when one is in use.
 */
public class ResetDialog extends EditorDialog {
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        updateWindowParams();
        makeFitBottom();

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
                mEditorActivity.saveAndReset();
                dismiss();
            }
        });

        view.findViewById(R.id.full_reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEditorActivity.fullReset();
                dismiss();
            }
        });

        // The bank option is made visible and wired only in bank mode. Otherwise it keeps its
        // layout visibility and has no listener.
        if (mEditorActivity.isUsingBank()) {
            View viewById = view.findViewById(R.id.reset_to_bank);
            viewById.setVisibility(View.VISIBLE);
            viewById.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mEditorActivity.resetToBank();
                    dismiss();
                }
            });
        }

        return view;
    }
}
