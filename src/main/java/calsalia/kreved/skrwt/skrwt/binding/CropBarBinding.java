/*
 * Binds the crop bar layout, whose only tracked view is its root LinearLayout, handed to the base
 * class as cropBarLayout. The constructor maps the views, clears the root's tag, links the binding
 * to the root and marks it dirty. mDirtyFlags is the only state: invalidateAll() sets it,
 * executeBindings() clears it and hasPendingBindings() reports it.
 */
package calsalia.kreved.skrwt.skrwt.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

public class CropBarBinding extends CropBarBindingBase {
    /**
     * No includes and no mapped ids, so mapBindings is asked for a single slot, which holds the
     * root.
     */
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = null;

    private long mDirtyFlags = -1L;

    public CropBarBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 1, sIncludes, sViewsWithIds));
    }

    private CropBarBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0, (LinearLayout) bindings[0]);

        this.cropBarLayout.setTag(null);
        setRootTag(root);
        // Runs last in the constructor so that setup is done before the flag is set and requestRebind() is
        // called.
        invalidateAll();
    }

    @Override
    protected void executeBindings() {
        // Only clears the flag, because the layout has no binding expressions to evaluate.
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
     * Sets the flag and then calls requestRebind(); executeBindings() clears it again.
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
