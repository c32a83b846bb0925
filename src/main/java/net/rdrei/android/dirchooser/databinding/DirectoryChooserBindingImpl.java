/*
 * Concrete binding for directory_chooser. mapBindings walks the inflated tree and fills a 12-slot
 * array, with the root at index 0 and each view with an id at the index sViewsWithIds gives it.
 * The private constructor then casts those slots into the DirectoryChooserBinding fields. With no
 * variables, the rebind cycle only sets and clears dirtyFlags.
 */
package net.rdrei.android.dirchooser.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import net.rdrei.android.dirchooser.R;

public class DirectoryChooserBindingImpl extends DirectoryChooserBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps each view id to its slot in the mapBindings array; the indices 1 to 11 must be distinct
     * and below the array size.
     */
    private static final SparseIntArray sViewsWithIds;
    private long dirtyFlags;
    private final RelativeLayout rootLayout;

    static {
        SparseIntArray sparseIntArray = new SparseIntArray();
        sViewsWithIds = sparseIntArray;
        sparseIntArray.put(R.id.mainSection, 1);
        sViewsWithIds.put(R.id.mainSectionDivider, 2);
        sViewsWithIds.put(R.id.cancelButton, 3);
        sViewsWithIds.put(R.id.confirmButton, 4);
        sViewsWithIds.put(R.id.innerSection, 5);
        sViewsWithIds.put(R.id.homebutt, 6);
        sViewsWithIds.put(R.id.pathText, 7);
        sViewsWithIds.put(R.id.mainSectionTitle, 8);
        sViewsWithIds.put(R.id.createbutt, 9);
        sViewsWithIds.put(R.id.listDivider, 10);
        sViewsWithIds.put(R.id.listDirectories, 11);
    }

    public DirectoryChooserBindingImpl(DataBindingComponent bindingComponent, View view) {
        // 12 is the root plus the eleven entries of sViewsWithIds.
        this(bindingComponent, view, ViewDataBinding.mapBindings(bindingComponent, view, 12, sIncludes, sViewsWithIds));
    }

    private DirectoryChooserBindingImpl(DataBindingComponent bindingComponent, View view, Object[] objArr) {
        // Slots are passed in the superclass parameter order, not in index order: cancelButton is
        // slot 3, confirmButton 4, createbutt 9 and homebutt 6. Each cast narrower than View
        // throws ClassCastException if the layout gives that id another widget type.
        super(bindingComponent, view, 0, (Button) objArr[3], (Button) objArr[4], (ImageButton) objArr[9], (ImageButton) objArr[6], (RelativeLayout) objArr[5], (ListView) objArr[11], (View) objArr[10], (RelativeLayout) objArr[1], (View) objArr[2], (TextView) objArr[8], (TextView) objArr[7]);
        // The -1 is replaced by 1 when invalidateAll runs below.
        this.dirtyFlags = -1L;
        RelativeLayout relativeLayout = (RelativeLayout) objArr[0];
        this.rootLayout = relativeLayout;
        // Removes the layout tag from the root before setRootTag stores this binding on view.
        relativeLayout.setTag(null);
        setRootTag(view);
        invalidateAll();
    }

    @Override // androidx.databinding.ViewDataBinding
    protected void executeBindings() {
        synchronized (this) {
            this.dirtyFlags = 0L;
        }
    }

    @Override // androidx.databinding.ViewDataBinding
    public boolean hasPendingBindings() {
        synchronized (this) {
            // Returns true from construction, or after any invalidateAll, until executeBindings
            // runs.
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
