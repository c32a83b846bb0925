/*
 * Typed handle for the dialog_new_folder layout, exposing its EditText and title TextView as final
 * fields set once by the constructor.
 */
package net.rdrei.android.dirchooser.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import net.rdrei.android.dirchooser.R;

public abstract class DialogNewFolderBinding extends ViewDataBinding {
    public final EditText editText;
    public final TextView titleText;

    protected DialogNewFolderBinding(Object obj, View view, int i, EditText editText, TextView textView) {
        super(obj, view, i);
        this.editText = editText;
        this.titleText = textView;
    }

    @Deprecated
    public static DialogNewFolderBinding inflate(LayoutInflater layoutInflater, Object obj) {
        // Inflates with no parent and attachToParent false, so the caller must attach the returned
        // root view itself.
        return (DialogNewFolderBinding) ViewDataBinding.inflateInternal(layoutInflater, R.layout.dialog_new_folder, null, false, obj);
    }

    public static DialogNewFolderBinding inflate(LayoutInflater layoutInflater) {
        // Uses the default DataBindingComponent held by DataBindingUtil.
        return inflate(layoutInflater, DataBindingUtil.getDefaultComponent());
    }
}
