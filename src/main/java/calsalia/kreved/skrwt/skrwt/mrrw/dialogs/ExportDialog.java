/*
 * Presents export and open actions for the current image and forwards each choice to the hosting
 * activity through ExportListener, which findListener looks up again on every click. Most actions
 * dismiss first and then call the listener. Import instead may swap the dialog's content to an
 * import layout with cancel, import and save-and-import buttons when the host reports unsaved
 * changes. Tapping the root area also dismisses the dialog. The open item for the activity that
 * already hosts the dialog is hidden.
 */
package calsalia.kreved.skrwt.skrwt.mrrw.dialogs;

import calsalia.kreved.skrwt.skrwt.R;
import calsalia.kreved.skrwt.skrwt.activity.SKRWTActivity;
import calsalia.kreved.skrwt.skrwt.dialog.BaseDialogFragment;
import calsalia.kreved.skrwt.skrwt.dialog.InfoDialog;
import calsalia.kreved.skrwt.skrwt.four_point.FourPointActivity;
import calsalia.kreved.skrwt.skrwt.mirror.MRRWActivity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.HashMap;

public final class ExportDialog extends BaseDialogFragment {

    private HashMap viewCache;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearViewCache();
    }

    @Override
    public void onResume() {
        super.onResume();
        final View v = getView();
        if (v != null) {
            View root = v.findViewById(R.id.dialog_root);
            if (root != null) {
                root.setOnClickListener(
                        new View.OnClickListener() {
                            public final void onClick(View it) {
                                ExportDialog.this.dismiss();
                            }
                        }
                );
            }
        }

    }

    @Override
    public void clearViewCache() {
        // Reads the field once into a local and clears it only when non-null, so a call before any
        // cache exists does nothing.
        HashMap cache = this.viewCache;
        if (cache != null) {
            cache.clear();
        }

    }

    // The hosting activity handles the dialog's actions, if it implements the listener.
    /*package*/ ExportDialog.ExportListener findListener() {
        return getActivity() instanceof ExportDialog.ExportListener ? (ExportDialog.ExportListener) getActivity() : null;
    }

    /*package*/ void setupImportView() {
        // Replaces the dialog window's whole content with the import layout, so the export items
        // are no longer shown. requireDialog() throws if the fragment has no dialog.
        requireDialog().setContentView(R.layout.mrrw_import_dialog);

        View import_button = requireDialog().findViewById(R.id.import_button);
        View save_and_import_button = requireDialog().findViewById(R.id.save_and_import_button);

        // Each button is looked up in the new content and wired only if found, so a layout without
        // one of these ids leaves that choice inert instead of throwing.
        View cancel = requireDialog().findViewById(R.id.cancel);
        if (cancel != null) {
            cancel.setOnClickListener(
                    new View.OnClickListener() {
                        public final void onClick(View it) {
                            ExportDialog.this.dismiss();
                        }
                    });
        }

        if (import_button != null) {
            View importView = import_button;
            importView.setOnClickListener(
                    new View.OnClickListener() {
                        public final void onClick(View it) {
                            // Dismisses before notifying, like the other actions. When the host
                            // does not implement ExportListener, the click only closes the dialog.
                            ExportDialog.this.dismiss();
                            ExportDialog.ExportListener listener = ExportDialog.this.findListener();
                            if (listener != null) {
                                listener.onImport();
                            }
                        }
                    });
        }

        if (save_and_import_button != null) {
            View saveAndImportView = save_and_import_button;
            saveAndImportView.setOnClickListener(
                    new View.OnClickListener() {
                        public final void onClick(View it) {
                            ExportDialog.this.dismiss();
                            ExportDialog.ExportListener listener = ExportDialog.this.findListener();
                            if (listener != null) {
                                listener.onSaveAndImport();
                            }
                        }
                    });
        }

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        setupWindowStyle();
        applyWindowStyle();
        View v = inflater.inflate(R.layout.dialog_mrrw_export, container, false);
        // Tapping the root area dismisses the dialog; onResume sets the same handler again.
        View root = v.findViewById(R.id.dialog_root);
        if (root != null) {
            root.setOnClickListener(
                    new View.OnClickListener() {
                        public final void onClick(View it) {
                            ExportDialog.this.dismiss();
                        }
                    }
            );
        }

        // With no listener host, none of the action items gets a handler and both open-in items
        // stay visible; only the root tap works.
        if (findListener() == null) return v;

        ((LinearLayout) v.findViewById(R.id.import_item)).setOnClickListener(
                new View.OnClickListener() {
                    public final void onClick(View it) {
                        ExportDialog.ExportListener listener = ExportDialog.this.findListener();
                        // Example: the host reports unsaved changes, so the dialog stays open and
                        // offers the import choices. With no changes, or with no listener, it
                        // dismisses and calls onImport only if a listener exists.
                        if (listener != null && listener.hasUnsavedChanges()) {
                            // Switch this dialog to the import choices instead of closing it
                            ExportDialog.showImportView(ExportDialog.this);
                        } else {
                            ExportDialog.this.dismiss();
                            // Looked up again after dismiss rather than reusing the earlier value;
                            // the same null check guards the call.
                            listener = ExportDialog.this.findListener();
                            if (listener != null) {
                                listener.onImport();
                            }
                        }
                    }
                }
        );
        ((LinearLayout) v.findViewById(R.id.replace_item)).setOnClickListener(
                new View.OnClickListener() {
                    public final void onClick(View it) {
                        ExportDialog.this.dismiss();
                        ExportDialog.ExportListener listener = ExportDialog.this.findListener();
                        if (listener != null) {
                            listener.onReplace();
                        }

                    }
                }
        );
        ((LinearLayout) v.findViewById(R.id.open_default)).setOnClickListener(
                new View.OnClickListener() {

                    public final void onClick(View it) {
                        ExportDialog.this.dismiss();
                        ExportDialog.ExportListener listener = ExportDialog.this.findListener();
                        if (listener != null) {
                            listener.onOpenDefault();
                        }

                    }
                }
        );
        ((LinearLayout) v.findViewById(R.id.open_in_skrwt)).setOnClickListener(
                new View.OnClickListener() {
                    public final void onClick(View it) {
                        ExportDialog.this.dismiss();
                        ExportDialog.ExportListener listener = ExportDialog.this.findListener();
                        if (listener != null) {
                            // Each open-in item passes its target activity class and leaves
                            // starting that activity to the host.
                            listener.openActivity(SKRWTActivity.class);
                        }

                    }
                }
        );
        // These ids must exist in dialog_mrrw_export as LinearLayouts, or the cast or the call
        // throws while the view is built. The local item is reused for the four-point item and for
        // the visibility changes below.
        LinearLayout item = (LinearLayout) v.findViewById(R.id.open_in_mrrw);
        item.setOnClickListener(
                new View.OnClickListener() {
                    public final void onClick(View it) {
                        ExportDialog.this.dismiss();
                        ExportDialog.ExportListener listener = ExportDialog.this.findListener();
                        if (listener != null) {
                            listener.openActivity(MRRWActivity.class);
                        }

                    }
                }
        );
        item = (LinearLayout) v.findViewById(R.id.open_in_4pnts);
        item.setOnClickListener(
                new View.OnClickListener() {

                    public final void onClick(View it) {
                        ExportDialog.this.dismiss();
                        ExportDialog.ExportListener listener = ExportDialog.this.findListener();
                        if (listener != null) {
                            listener.openActivity(FourPointActivity.class);
                        }

                    }
                }
        );
        // When the host is the mirror or four-point activity, the item that would reopen that same
        // activity is hidden. The SKRWT item is never hidden here.
        if (findListener() instanceof MRRWActivity) {
            item = (LinearLayout) v.findViewById(R.id.open_in_mrrw);
            item.setVisibility(View.GONE);
        }

        if (findListener() instanceof FourPointActivity) {
            item = (LinearLayout) v.findViewById(R.id.open_in_4pnts);
            item.setVisibility(View.GONE);
        }

        ((LinearLayout) v.findViewById(R.id.backup)).setOnClickListener(
                new View.OnClickListener() {

                    public final void onClick(View it) {
                        ExportDialog.this.dismiss();
                        ExportDialog.ExportListener listener = ExportDialog.this.findListener();
                        if (listener != null) {
                            listener.onBackup();
                        }

                    }
                }
        );
        ((LinearLayout) v.findViewById(R.id.share)).setOnClickListener(
                new View.OnClickListener() {

                    public final void onClick(View it) {
                        ExportDialog.this.dismiss();
                        ExportDialog.ExportListener listener = ExportDialog.this.findListener();
                        if (listener != null) {
                            listener.onShare();
                        }

                    }
                }
        );
        // Ported from the older MRRWReadyDialog: share straight to Instagram.
        ((LinearLayout) v.findViewById(R.id.send_to_instagram)).setOnClickListener(
                new View.OnClickListener() {

                    public final void onClick(View it) {
                        ExportDialog.this.dismiss();
                        ExportDialog.ExportListener listener = ExportDialog.this.findListener();
                        if (listener != null) {
                            listener.onOpenInInstagram();
                        }

                    }
                }
        );
        ((ImageView) v.findViewById(R.id.info_button)).setOnClickListener(new View.OnClickListener() {

            public final void onClick(View it) {
                // Hands the inflater, container, this dialog and the activity to the InfoDialog
                // helper. This click does not dismiss the export dialog.
                InfoDialog.helper.show(inflater, container, requireDialog(), requireActivity());
            }
        });
        return v;
    }

    /**
     * Static access to findListener; returns null when the host does not implement ExportListener.
     */
    public static final ExportDialog.ExportListener listenerOf(ExportDialog dialog) {
        return dialog.findListener();
    }

    /**
     * Switches an existing dialog to the import choices. The dialog must already exist, because
     * setupImportView calls requireDialog().
     */
    public static final void showImportView(ExportDialog dialog) {
        dialog.setupImportView();
    }

    /**
     * Implemented by the hosting activity. hasUnsavedChanges decides whether import first offers the
     * save-and-import choice.
     */
    public interface ExportListener {

        void onBackup();

        void onImport();

        void onSaveAndImport();

        void onReplace();

        void onOpenDefault();

        void onShare();

        void onOpenInInstagram();

        /**
         * Receives SKRWTActivity, MRRWActivity or FourPointActivity from the open-in items.
         */
        void openActivity(Class<?> targetActivityClass);

        boolean hasUnsavedChanges();
    }
}
