/*
 * Offers three choices before an import: cancel, import, or save and then import. The last two
 * dismiss the dialog and are forwarded to the hosting activity's ExportDialog.ExportListener, so
 * the host implements that interface. It uses the same mrrw_import_dialog layout that ExportDialog
 * can show inline.
 */
package calsalia.kreved.skrwt.skrwt.mrrw.dialogs;

import calsalia.kreved.skrwt.skrwt.R;
import calsalia.kreved.skrwt.skrwt.dialog.BaseDialogFragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.HashMap;

public final class ImportDialog extends BaseDialogFragment {

    /**
     * Shared factory; each create() call returns a new dialog with no arguments.
     */
    public static final Factory FACTORY = new Factory();

    private HashMap viewCache;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearViewCache();
    }

    @Override
    public void clearViewCache() {
        // Clears the cache only if one exists; onDestroyView runs this after the superclass has
        // handled the view.
        HashMap cache = this.viewCache;
        if (cache != null) {
            cache.clear();
        }

    }

    public static final class Factory {

        private Factory() {
        }

        public final ImportDialog create() {
            return new ImportDialog();
        }
    }

    // The hosting activity handles the dialog's actions, if it implements the listener.
    /*package*/ ExportDialog.ExportListener findListener() {
        return getActivity() instanceof ExportDialog.ExportListener ? (ExportDialog.ExportListener) getActivity() : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setupWindowStyle();
        applyWindowStyle();
        // The three ids must be LinearLayouts in this layout. Unlike ExportDialog's inline version
        // there is no null check, so a missing id throws while the view is created.
        View v = inflater.inflate(R.layout.mrrw_import_dialog, container, false);
        ((LinearLayout) v.findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View it) {
                        ImportDialog.this.dismiss();
                    }
                }
        );
        ((LinearLayout) v.findViewById(R.id.import_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                ImportDialog.this.dismiss();
                // Looked up after dismiss; if the host does not implement ExportListener, the
                // click only closes the dialog.
                ExportDialog.ExportListener listener = ImportDialog.this.findListener();
                if (listener != null) {
                    listener.onImport();
                }

            }
        });
        ((LinearLayout) v.findViewById(R.id.save_and_import_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                ImportDialog.this.dismiss();
                ExportDialog.ExportListener listener = ImportDialog.this.findListener();
                if (listener != null) {
                    listener.onSaveAndImport();
                }

            }
        });
        return v;
    }

    /**
     * Static route to findListener; returns null when the host lacks the listener.
     */
    public static final ExportDialog.ExportListener listenerOf(ImportDialog dialog) {
        return dialog.findListener();
    }
}
