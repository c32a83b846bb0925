/*
 * Holds the crop bar's root LinearLayout as a public final field. The constructor sets it once and
 * passes the root view and field count on to ViewDataBinding.
 */
package calsalia.kreved.skrwt.skrwt.binding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.databinding.ViewDataBinding;

public abstract class CropBarBindingBase extends ViewDataBinding {
    public final LinearLayout cropBarLayout;

    protected CropBarBindingBase(Object _bindingComponent, View _root, int _localFieldCount,
                                 LinearLayout cropBarLayout) {
        super(_bindingComponent, _root, _localFieldCount);
        this.cropBarLayout = cropBarLayout;
    }
}
