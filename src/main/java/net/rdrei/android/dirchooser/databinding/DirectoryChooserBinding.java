/*
 * Typed handle for the directory_chooser layout. Eleven final fields expose its buttons, sections,
 * dividers, title, path text and directory list, and the protected constructor sets each one once.
 * The static inflate methods create the binding through the data binding library, with an optional
 * parent.
 */
package net.rdrei.android.dirchooser.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import net.rdrei.android.dirchooser.R;

public abstract class DirectoryChooserBinding extends ViewDataBinding {
    public final Button cancelButton;
    public final Button confirmButton;
    public final ImageButton createbutt;
    public final ImageButton homebutt;
    public final RelativeLayout innerSection;
    public final ListView listDirectories;
    public final View listDivider;
    public final RelativeLayout mainSection;
    public final View mainSectionDivider;
    public final TextView mainSectionTitle;
    public final TextView pathText;

    /**
     * The parameter order is fixed by the subclass call: button is cancelButton, button2
     * confirmButton, imageButton createbutt and imageButton2 homebutt, then innerSection,
     * listDirectories, listDivider, mainSection, mainSectionDivider, mainSectionTitle and
     * pathText. Swapping two arguments of the same type would silently swap fields.
     */
    protected DirectoryChooserBinding(Object obj, View view, int i, Button button, Button button2, ImageButton imageButton, ImageButton imageButton2, RelativeLayout relativeLayout, ListView listView, View view2, RelativeLayout relativeLayout2, View view3, TextView textView, TextView textView2) {
        super(obj, view, i);
        this.cancelButton = button;
        this.confirmButton = button2;
        this.createbutt = imageButton;
        this.homebutt = imageButton2;
        this.innerSection = relativeLayout;
        this.listDirectories = listView;
        this.listDivider = view2;
        this.mainSection = relativeLayout2;
        this.mainSectionDivider = view3;
        this.mainSectionTitle = textView;
        this.pathText = textView2;
    }

    @Deprecated
    public static DirectoryChooserBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean z, Object obj) {
        // z is attachToParent: true adds the root to viewGroup, while false uses viewGroup only
        // for layout parameters.
        return (DirectoryChooserBinding) ViewDataBinding.inflateInternal(layoutInflater, R.layout.directory_chooser, viewGroup, z, obj);
    }

    public static DirectoryChooserBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean z) {
        return inflate(layoutInflater, viewGroup, z, DataBindingUtil.getDefaultComponent());
    }
}
