/*
 * Binds the rate-us layout: a ScrollView root and one TextView with the id tv_rate_us, both
 * exposed through the base class. The constructor maps two slots, clears the root's tag, links the
 * binding to the root and marks it dirty. hasPendingBindings() reports the flag until
 * executeBindings() clears it.
 */
package calsalia.kreved.skrwt.skrwt.binding;

import calsalia.kreved.skrwt.skrwt.R;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

public class RateUsBinding extends RateUsBindingBase {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(R.id.tv_rate_us, 1);
    }

    /**
     * Starts at -1 so every flag is set until executeBindings() clears them.
     */
    private long mDirtyFlags = -1L;

    public RateUsBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
    }

    private RateUsBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The ScrollView comes from slot 0 and the TextView from slot 1, in the base constructor's
        // order.
        super(bindingComponent, root, 0, (ScrollView) bindings[0], (TextView) bindings[1]);
        this.scrollView.setTag(null);

        setRootTag(root);
        invalidateAll();
    }

    @Override
    protected void executeBindings() {
        // Only clears the flag, because the layout has no expressions.
        synchronized (this) {
            this.mDirtyFlags = 0;
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (this.mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets the flag and only then calls requestRebind().
     */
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
