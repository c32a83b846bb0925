/*
 * Base for dialogs that call back into their host activity: it hands out the host as an
 * SKRWTActivity when it is one, and empties its view cache once the view is destroyed.
 */
package calsalia.kreved.skrwt.skrwt.dialog;

import calsalia.kreved.skrwt.skrwt.activity.SKRWTActivity;

import androidx.fragment.app.FragmentActivity;

import java.util.HashMap;

public class ActivityDialogFragment extends BaseDialogFragment {
    private HashMap viewCache;

    protected final SKRWTActivity getSkrwtActivity() {
        FragmentActivity activity = getActivity();
        // The result is null when the fragment is detached or is hosted by any other activity
        // type, so callers must check for null.
        return (SKRWTActivity) (!(activity instanceof SKRWTActivity) ? null : activity);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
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
