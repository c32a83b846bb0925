package calsalia.kreved.skrwt.skrwt.dialogs;

import calsalia.kreved.skrwt.skrwt.R;
import calsalia.kreved.skrwt.skrwt.four_point.FourPointActivity;
import calsalia.kreved.skrwt.skrwt.mrrw.MRRWActivity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Menu offered once an image is ready: share, save, import, replace, or open in another editor or
 * app.
 */
public class ReadyDialog extends EditorDialog {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        updateWindowParams();
        makeFitBottom();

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
                // Import and the two open-in actions dismiss first and then act. The other
                // handlers act first and dismiss afterwards.
                dismiss();
                mEditorActivity.onImportButtonClicked();
            }
        });

        //save picture call
        view.findViewById(R.id.save_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEditorActivity.saveToCameraRoll();
                dismiss();
            }
        });

        // The SKRWT entry is always hidden, so only the other two editors are offered.
        view.findViewById(R.id.open_in_skrwt).setVisibility(View.GONE);
        //open in MRRW dialog
        view.findViewById(R.id.open_in_mrrw).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                mEditorActivity.openInAnotherActivity(MRRWActivity.class);
            }
        });

        //open in 4 Pnts dialog
        view.findViewById(R.id.open_in_4pnts).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                mEditorActivity.openInAnotherActivity(FourPointActivity.class);
            }
        });

        //replace picture call
        view.findViewById(R.id.replace).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEditorActivity.replaceImage();
                dismiss();
            }
        });

        //open image in call
        view.findViewById(R.id.open_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEditorActivity.openImageIn();
                dismiss();
            }
        });

        return view;
    }
}
