/*
 * Inflates the export menu layout and wires each button to one action of the hosting
 * SKRWTActivity, and every button dismisses the dialog. Window styling is set up before the layout
 * is inflated. Some handlers dismiss before calling into the activity and others after. Save-as
 * goes through getActivity() as a SaveHandler instead of the captured activity.
 */
package calsalia.kreved.skrwt.skrwt.dialog;

import calsalia.kreved.skrwt.skrwt.R;
import calsalia.kreved.skrwt.skrwt.activity.SKRWTActivity;
import calsalia.kreved.skrwt.skrwt.dialogs.SaveHandler;
import calsalia.kreved.skrwt.skrwt.four_point.FourPointActivity;
import calsalia.kreved.skrwt.skrwt.mirror.MRRWActivity;
import calsalia.kreved.skrwt.skrwt.mrrw.dialogs.ReplaceWarningDialog;

import android.os.Bundle;
import androidx.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Menu offered once an image is ready: share, save, save as, import, replace, or open in another
 * editor or app. The perspective editor hosts it.
 */
public class ExportDialog extends ActivityDialogFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Window style is prepared and applied before inflation so the inflated view appears in
        // the styled window.
        setupWindowStyle();
        applyWindowStyle();
        // Captured once as a final local so every click listener below can reach the same
        // activity.
        final SKRWTActivity mEditorActivity = getSkrwtActivity();

        View view = inflater.inflate(R.layout.ready_dialog, container, false);

        //cancel call
        view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        //send to instagram dialog
        view.findViewById(R.id.send_to_instagram).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEditorActivity.sendToInstagram();
                dismiss();
            }
        });

        //import new picture dialog
        view.findViewById(R.id.import_new_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                mEditorActivity.showNewImageDialog();
            }
        });

        //save picture call
        view.findViewById(R.id.save_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEditorActivity.save();
                dismiss();
            }
        });

        //save picture as call: the location comes from the system's document picker
        view.findViewById(R.id.save_as).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // A host that is not a SaveHandler gets no save-as action at all; the format
                // passed is always JPEG.
                if (getActivity() instanceof SaveHandler) {
                    ((SaveHandler) getActivity()).onSaveAs(ImageFormat.Jpg);
                }
            }
        });

        // This entry is hidden and given no listener, so it never appears in this menu.
        view.findViewById(R.id.open_in_skrwt).setVisibility(View.GONE);
        //open in MRRW dialog
        view.findViewById(R.id.open_in_mrrw).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                mEditorActivity.openEditor(MRRWActivity.class);
            }
        });

        //open in 4 Pnts dialog
        view.findViewById(R.id.open_in_4pnts).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                mEditorActivity.openEditor(FourPointActivity.class);
            }
        });

        //replace picture call, confirmed first
        view.findViewById(R.id.replace).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the warning on the activity's fragment manager with no tag; any
                // replacement is left to that dialog, while this menu closes right away.
                new ReplaceWarningDialog().show(requireActivity().getSupportFragmentManager(), null);
                dismiss();
            }
        });

        //open image in call
        view.findViewById(R.id.open_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands the image to another app through the activity, then closes the menu.
                mEditorActivity.openInOtherApp();
                dismiss();
            }
        });

        return view;
    }
}
