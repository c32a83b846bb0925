/*
 * Binds the main screen layout: twenty views found by id or as roots, plus the bindings it owns
 * for two included layouts, the debug sliders and the crop bar. mapBindings fills 22 slots: slots
 * 0 and 1 hold the root and the container, 2 and 3 the include bindings, and 4 to 21 the views in
 * viewIdMap. Invalidation, rebinding and the pending check all reach down to both includes, so the
 * main binding counts as pending while either include is.
 */
package calsalia.kreved.skrwt.skrwt.binding;

import calsalia.kreved.skrwt.skrwt.R;
import calsalia.kreved.skrwt.skrwt.controls.RulerView;
import calsalia.kreved.skrwt.skrwt.gl.GLSurfaceViewExt;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

public class MainBinding extends MainBindingBase {

    private static final ViewDataBinding.IncludedLayouts includes;
    private static final SparseIntArray viewIdMap;

    static {
        // Sized to the 22 slots. The first entry puts the debug_sliders layout, under the root in
        // slot 0, into slot 3. The second puts crop_bar, under the container in slot 1, into slot
        // 2.
        includes = new ViewDataBinding.IncludedLayouts(22);
        includes.setIncludes(0, new String[]{"debug_sliders"}, new int[]{3}, new int[]{R.layout.debug_sliders});
        includes.setIncludes(1, new String[]{"crop_bar"}, new int[]{2}, new int[]{R.layout.crop_bar});
        // Maps each view id to its slot; slots 4 to 21 are the plain views passed to the base
        // constructor.
        viewIdMap = new SparseIntArray();
        viewIdMap.put(R.id.gl_surface, 4);
        viewIdMap.put(R.id.left_edge_indicator, 5);
        viewIdMap.put(R.id.right_edge_indicator, 6);
        viewIdMap.put(R.id.topBar, 7);
        viewIdMap.put(R.id.skrwt_text, 8);
        viewIdMap.put(R.id.right_separator, 9);
        viewIdMap.put(R.id.bottom_layout, 10);
        viewIdMap.put(R.id.lens_correction_buttons, 11);
        viewIdMap.put(R.id.lens1, 12);
        viewIdMap.put(R.id.lens2, 13);
        viewIdMap.put(R.id.lens3, 14);
        viewIdMap.put(R.id.lens4, 15);
        viewIdMap.put(R.id.ruler, 16);
        viewIdMap.put(R.id.recycler, 17);
        viewIdMap.put(R.id.buttons_bar, 18);
        viewIdMap.put(R.id.left_button, 19);
        viewIdMap.put(R.id.right_button, 20);
        viewIdMap.put(R.id.autocrop_text, 21);
    }

    /**
     * The include bindings from slots 3 and 2, held by their base types.
     */
    private final DebugSlidersBindingBase debugSlidersBinding;
    private final CropBarBindingBase cropBarBinding;
    private long mDirtyFlags = -1L;

    public MainBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 22, includes, viewIdMap));
    }

    private MainBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The arguments are positional, so each cast slot must line up with the base constructor's
        // parameter order. In that order containerLayout (slot 1) comes after skrwtText, not in
        // its field position.
        super(bindingComponent, root, 0, (TextView) bindings[21], (LinearLayout) bindings[10], (LinearLayout) bindings[18], (GLSurfaceViewExt) bindings[4], (ImageView) bindings[19], (ImageView) bindings[5], (TextView) bindings[12], (TextView) bindings[13], (TextView) bindings[14], (TextView) bindings[15], (LinearLayout) bindings[11], (RecyclerView) bindings[17], (ImageView) bindings[20], (ImageView) bindings[6], (View) bindings[9], (ConstraintLayout) bindings[0], (RulerView) bindings[16], (ImageView) bindings[8], (FrameLayout) bindings[1], (ConstraintLayout) bindings[7]);
        this.debugSlidersBinding = (DebugSlidersBindingBase) bindings[3];
        // Makes this binding the include's container, so the include's rebind requests are routed
        // through it.
        setContainedBinding(this.debugSlidersBinding);
        this.cropBarBinding = (CropBarBindingBase) bindings[2];
        setContainedBinding(this.cropBarBinding);

        // Clears the tags of the root and of the container, the two views that hold the includes.
        this.rootLayout.setTag(null);
        this.containerLayout.setTag(null);

        setRootTag(root);
        // Must run after both include fields are assigned, since invalidateAll() calls into them.
        invalidateAll();
    }

    @Override
    protected void executeBindings() {
        // The main layout has no expressions of its own. After clearing its flag it only runs the
        // pending bindings of the crop bar and then of the debug sliders.
        synchronized (this) {
            this.mDirtyFlags = 0;
        }
        ViewDataBinding.executeBindingsOn(cropBarBinding);
        ViewDataBinding.executeBindingsOn(debugSlidersBinding);
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (this.mDirtyFlags != 0) {
                return true;
            }
        }
        // Pending if this binding's own flag or either include's flag is set; the checks stop at
        // the first hit.
        if (cropBarBinding.hasPendingBindings()) {
            return true;
        }
        if (debugSlidersBinding.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            this.mDirtyFlags = 1;
        }
        // Marks both includes before calling requestRebind().
        cropBarBinding.invalidateAll();
        debugSlidersBinding.invalidateAll();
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
