/*
 * A full-width dialog with cancel and confirm image buttons. Both buttons run b2(). Confirm then
 * also finishes the host SKRWTActivity and sets its exit transition. Window styling is applied in
 * onCreateView before the layout is inflated, because it works on the dialog's window and not on
 * the inflated view.
 */
package calsalia.kreved.skrwt.skrwt.dialog;

import calsalia.kreved.skrwt.skrwt.R;
import calsalia.kreved.skrwt.skrwt.ViewIds;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.HashMap;

public final class BackDialogFragment extends ActivityDialogFragment {
    private HashMap viewCache;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        setupWindowStyle();
        setFullWidth();
        View inflate = layoutInflater.inflate(R.layout.dialog_back, viewGroup, false);
        ((ImageView) inflate.findViewById(ViewIds.cancelButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                BackDialogFragment.this.b2();
            }
        });
        ((ImageView) inflate.findViewById(ViewIds.confirmButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                BackDialogFragment.this.b2();
                // The activity is fetched again and null-checked before each step, so a detached
                // fragment skips both steps without throwing.
                Activity activity = BackDialogFragment.this.getSkrwtActivity();
                if (activity != null) {
                    activity.finish();
                }
                // overridePendingTransition comes after finish(). Its first argument is the enter
                // animation for the screen that becomes visible and its second is the exit
                // animation for the finishing one.
                Activity activity1 = BackDialogFragment.this.getSkrwtActivity();
                if (activity1 != null) {
                    activity1.overridePendingTransition(R.anim.empty, R.anim.bottom_slide_out);
                }
            }
        });
        return inflate;
    }

    @Override
    public void E0() {
        // This class declares its own viewCache, which hides the parent's field. This call clears
        // that field after super.E0() has run.
        super.E0();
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
