/*
 * Binds the debug sliders layout: two groups of a LinearLayout, a SeekBar and a TextView, exposed
 * through the base class. The constructor fills seven slots with mapBindings, passes slots 1 to 6
 * up and keeps the root from slot 0 privately. It then marks itself dirty; invalidateAll() sets
 * mDirtyFlags and executeBindings() clears it.
 */
package calsalia.kreved.skrwt.skrwt.binding;

import calsalia.kreved.skrwt.skrwt.R;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

public class DebugSlidersBinding extends DebugSlidersBindingBase {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(R.id.debug1, 1);
        sViewsWithIds.put(R.id.debug_slider1, 2);
        sViewsWithIds.put(R.id.debug_text1, 3);
        sViewsWithIds.put(R.id.debug2, 4);
        sViewsWithIds.put(R.id.debug_slider2, 5);
        sViewsWithIds.put(R.id.debug_text2, 6);
    }

    /**
     * The root view from slot 0; it has no id in the map and the base class does not expose it.
     */
    private final LinearLayout mboundView0;
    private long mDirtyFlags = -1L;

    public DebugSlidersBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
    }

    private DebugSlidersBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The arguments follow the base constructor's order: the layouts come from slots 1 and 4,
        // the sliders from 2 and 5, and the texts from 3 and 6.
        super(bindingComponent, root, 0, (LinearLayout) bindings[1], (LinearLayout) bindings[4], (SeekBar) bindings[2], (SeekBar) bindings[5], (TextView) bindings[3], (TextView) bindings[6]);
        this.mboundView0 = (LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    protected void executeBindings() {
        // Only clears the flag, since no view is bound to an expression.
        synchronized (this) {
            this.mDirtyFlags = 0;
        }
    }

    /**
     * Returns true while the flag set by invalidateAll() is still set.
     */
    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (this.mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            this.mDirtyFlags = 1;
        }
        requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
