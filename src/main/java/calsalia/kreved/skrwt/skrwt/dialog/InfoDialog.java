package calsalia.kreved.skrwt.skrwt.dialog;

import calsalia.kreved.skrwt.skrwt.R;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Help text about the export choices, with an OK button. It opens on its own (the perspective
 * editor calls it HelpDialog), or through helper in place of an open dialog's content.
 */
public final class InfoDialog extends BaseDialogFragment {
    public static final Helper helper = new Helper();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setupWindowStyle();
        setFullWidth();
        return helper.inflate(inflater, container, requireActivity(), new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        });
    }

    public static final class Helper {
        private Helper() {
        }

        /**
         * Replaces the content of the shown dialog with the help text; OK closes that dialog.
         */
        public final void show(LayoutInflater inflater, ViewGroup container, final Dialog dialog, Activity activity) {
            dialog.setContentView(inflate(inflater, container, activity, new Runnable() {
                @Override
                public void run() {
                    dialog.dismiss();
                }
            }));
        }

        final View inflate(LayoutInflater inflater, ViewGroup container, Activity activity, final Runnable close) {
            View view = inflater.inflate(R.layout.dialog_info, container, false);
            ((TextView) view.findViewById(R.id.info_text)).setText(activity.getString(R.string.export_info));
            view.findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    close.run();
                }
            });
            return view;
        }
    }
}
