/*
 * Holds the rate-us views, the root ScrollView and one TextView, as public final fields. The
 * constructor sets them once and passes the root view and field count to ViewDataBinding.
 */
package calsalia.kreved.skrwt.skrwt.binding;

import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

public abstract class RateUsBindingBase extends ViewDataBinding {
    public final ScrollView scrollView;
    public final TextView textView;

    protected RateUsBindingBase(Object _bindingComponent, View _root, int _localFieldCount,
                                ScrollView scrollView, TextView textView) {
        super(_bindingComponent, _root, _localFieldCount);
        this.scrollView = scrollView;
        this.textView = textView;
    }
}
