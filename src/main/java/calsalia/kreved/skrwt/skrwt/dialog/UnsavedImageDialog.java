package calsalia.kreved.skrwt.skrwt.dialog;

import calsalia.kreved.skrwt.skrwt.R;
import calsalia.kreved.skrwt.skrwt.activity.SKRWTActivity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;

/**
 * Offers save, discard or cancel for an image that has not been saved.
 */
public final class UnsavedImageDialog extends ActivityDialogFragment {
    private HashMap viewCache;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        setupWindowStyle();
        // Runs after setupWindowStyle(); the window is then stretched full width at the bottom.
        applyWindowStyle();
        View view = layoutInflater.inflate(R.layout.unsaved_image_dialog, viewGroup, false);
        // The fragment's view is not set yet while it is being created, so look up in the inflated layout.
        ((TextView) view.findViewById(R.id.messageText)).setText(R.string.want_to_import);
        ((LinearLayout) view.findViewById(R.id.cancelButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                UnsavedImageDialog.this.dismiss();
            }
        });
        ((LinearLayout) view.findViewById(R.id.saveButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // The activity callback runs before dismiss(). If the host is not an SKRWTActivity,
                // only dismiss() runs.
                SKRWTActivity activity = UnsavedImageDialog.this.getSkrwtActivity();
                if (activity != null) {
                    activity.saveAndRestart();
                }
                UnsavedImageDialog.this.dismiss();
            }
        });
        ((LinearLayout) view.findViewById(R.id.discardButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                SKRWTActivity activity = UnsavedImageDialog.this.getSkrwtActivity();
                if (activity != null) {
                    activity.restart();
                }
                UnsavedImageDialog.this.dismiss();
            }
        });
        return view;
    }

    /**
     * Looks up views by id through a lazily created cache. Returns null without caching when getView()
     * is null. A null result from findViewById is stored but reads as a miss, so the next call
     * searches again.
     */
    public View findCachedView(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(Integer.valueOf(id));
        if (view == null) {
            View root = getView();
            if (root == null) {
                return null;
            }
            view = root.findViewById(id);
            this.viewCache.put(Integer.valueOf(id), view);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cached views belong to the old view hierarchy, so they are dropped after super.onDestroyView().
        clearViewCache();
    }

    @Override
    public void clearViewCache() {
        HashMap hashMap = this.viewCache;
        if (hashMap != null) {
            hashMap.clear();
        }
    }
}
