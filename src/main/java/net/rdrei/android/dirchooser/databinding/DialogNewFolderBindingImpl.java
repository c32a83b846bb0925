/*
 * Concrete binding for dialog_new_folder. The public constructor has mapBindings gather the
 * inflated views into a three-slot array: the root at index 0, and titleText and editText at the
 * indices sViewsWithIds gives them. The private constructor casts those slots into the
 * DialogNewFolderBinding fields. With no variables, a rebind only clears dirtyFlags.
 */
package net.rdrei.android.dirchooser.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import net.rdrei.android.dirchooser.R;

public class DialogNewFolderBindingImpl extends DialogNewFolderBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;
    private long dirtyFlags;
    private final LinearLayout rootLayout;

    static {
        SparseIntArray sparseIntArray = new SparseIntArray();
        sViewsWithIds = sparseIntArray;
        sparseIntArray.put(R.id.titleText, 1);
        sViewsWithIds.put(R.id.editText, 2);
    }

    public DialogNewFolderBindingImpl(DataBindingComponent bindingComponent, View view) {
        // Size 3 holds the root plus the two views with ids and must exceed every index in
        // sViewsWithIds.
        this(bindingComponent, view, ViewDataBinding.mapBindings(bindingComponent, view, 3, sIncludes, sViewsWithIds));
    }

    private DialogNewFolderBindingImpl(DataBindingComponent bindingComponent, View view, Object[] objArr) {
        // The indices must agree with sViewsWithIds, where 2 is editText and 1 is titleText; a
        // mismatch would throw ClassCastException.
        super(bindingComponent, view, 0, (EditText) objArr[2], (TextView) objArr[1]);
        this.dirtyFlags = -1L;
        LinearLayout linearLayout = (LinearLayout) objArr[0];
        this.rootLayout = linearLayout;
        // Removes the layout tag from the root before setRootTag stores this binding on view.
        linearLayout.setTag(null);
        setRootTag(view);
        invalidateAll();
    }

    @Override // androidx.databinding.ViewDataBinding
    protected void executeBindings() {
        synchronized (this) {
            // There is nothing to copy into the views, so clearing the flags is the whole rebind
            // and makes hasPendingBindings false.
            this.dirtyFlags = 0L;
        }
    }

    @Override // androidx.databinding.ViewDataBinding
    public boolean hasPendingBindings() {
        synchronized (this) {
            return this.dirtyFlags != 0;
        }
    }

    @Override // androidx.databinding.ViewDataBinding
    public void invalidateAll() {
        synchronized (this) {
            this.dirtyFlags = 1L;
        }
        requestRebind();
    }

    @Override // androidx.databinding.ViewDataBinding
    public boolean setVariable(int variableId, Object variable) {
        // No variables in this layout, so none is accepted.
        return false;
    }

    @Override // androidx.databinding.ViewDataBinding
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
