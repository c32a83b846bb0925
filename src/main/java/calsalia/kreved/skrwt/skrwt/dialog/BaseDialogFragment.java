/*
 * A shared DialogFragment base with no title and a transparent window background. It copies the
 * host activity's system UI visibility flags onto the dialog's decor view. onStart runs
 * setupWindowStyle, which makes the window non-focusable while the dialog is not yet showing; an
 * onShow listener then makes it focusable again. Subclasses choose a width through setFullWidth,
 * setFullSize or applyWindowStyle. When the dialog is dismissed, a host activity that implements
 * Listener is notified.
 */
package calsalia.kreved.skrwt.skrwt.dialog;

import calsalia.kreved.skrwt.skrwt.util.WindowUtils;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import kotlin.Unit;

import java.util.HashMap;

public class BaseDialogFragment extends DialogFragment {
    private HashMap viewCache;

    /**
     * The host activity implements this interface; it is never passed in. getListener finds it
     * with a type check on getActivity().
     */
    public interface Listener {
        void onDismissed();
    }

    private final Listener getListener() {
        FragmentActivity activity = getActivity();
        // Returns null when the fragment is detached or the activity does not implement Listener.
        return (Listener) (!(activity instanceof Listener) ? null : activity);
    }

    private final void setupDialog() {
        copySystemUiVisibility();
        // The window stays non-focusable until it is shown. onShow then clears the flag so the
        // dialog can receive input. A dialog that is already showing is left focusable.
        Dialog dialog = getDialog();
        if (dialog != null && !dialog.isShowing()) {
            setNotFocusable();
        }
        if (dialog != null) {
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public final void onShow(DialogInterface dialogInterface) {
                    clearNotFocusable();
                }
            });
        }
    }

    /**
     * Returns Unit.INSTANCE when the bottom full-width layout was applied. Returns null when there
     * is no dialog or no window, so callers can tell whether the layout took effect.
     */
    protected final Unit applyWindowStyle() {
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                WindowUtils.instance.setBottomFullWidth(window);
                return Unit.INSTANCE;
            }
        }
        return null;
    }

    public void clearViewCache() {
        HashMap hashMap = this.viewCache;
        if (hashMap != null) {
            hashMap.clear();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearViewCache();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The window style is applied again on every onStart(), which also re-registers the show
        // listener.
        setupWindowStyle();
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
        // getListener is called a second time for the call itself. Both calls read the same
        // activity, so the null check also covers the second one.
        if (getListener() != null) {
            Listener listener = getListener();
            listener.onDismissed();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Theme 0 keeps the default theme.
        setStyle(STYLE_NO_TITLE, 0);
    }

    private final void clearNotFocusable() {
        Window window;
        Dialog dialog = getDialog();
        if (dialog != null && (window = dialog.getWindow()) != null) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
    }

    private final void setNotFocusable() {
        Window window;
        Dialog dialog = getDialog();
        if (dialog != null && (window = dialog.getWindow()) != null) {
            // The flag is passed as both value and mask, so only FLAG_NOT_FOCUSABLE is set and
            // every other window flag stays as it was.
            window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
    }

    private final void copySystemUiVisibility() {
        Window window;
        View decorView;
        Dialog dialog = getDialog();
        if (!(dialog == null || (window = dialog.getWindow()) == null || (decorView = window.getDecorView()) == null)) {
            // requireActivity throws IllegalStateException if the fragment is detached. It is
            // reached only once a dialog window and decor view exist.
            Activity activity = requireActivity();
            Window activityWindow = activity.getWindow();
            View activityDecorView = activityWindow.getDecorView();
            // This takes a snapshot of the activity's flags at call time. Later changes in the
            // activity are not copied until setupWindowStyle runs again.
            decorView.setSystemUiVisibility(activityDecorView.getSystemUiVisibility());
        }
    }

    /**
     * Sets both dimensions to MATCH_PARENT on the window's current attributes. setAttributes must
     * then be called for the window to apply the change.
     */
    protected final void setFullSize() {
        WindowManager.LayoutParams layoutParams;
        Window window;
        Dialog dialog = getDialog();
        if (dialog == null || (window = dialog.getWindow()) == null) {
            layoutParams = null;
        } else {
            layoutParams = window.getAttributes();
        }
        if (layoutParams != null) {
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        }
        if (layoutParams != null) {
            layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        }
        // If there was no window, layoutParams stayed null and this guard skips the write, so
        // nothing happens.
        if (!(dialog == null || (window = dialog.getWindow()) == null)) {
            window.setAttributes(layoutParams);
        }
    }

    /**
     * Same as setFullSize, but only the width changes; the height keeps its current value.
     */
    protected final void setFullWidth() {
        WindowManager.LayoutParams layoutParams;
        Window window;
        Dialog dialog = getDialog();
        if (dialog == null || (window = dialog.getWindow()) == null) {
            layoutParams = null;
        } else {
            layoutParams = window.getAttributes();
        }
        if (layoutParams != null) {
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        }
        if (!(dialog == null || (window = dialog.getWindow()) == null)) {
            window.setAttributes(layoutParams);
        }
    }

    /**
     * Runs from onCreateView in subclasses and again on every onStart. Each call sets the focus
     * flag only while the dialog is not showing and replaces the earlier show listener.
     */
    protected final void setupWindowStyle() {
        setupDialog();
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                WindowUtils.instance.setTransparentBackground(window);
            }
        }
    }
}
