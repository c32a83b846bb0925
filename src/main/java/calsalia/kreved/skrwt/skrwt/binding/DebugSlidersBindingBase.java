/*
 * Holds the debug sliders' views as public final fields: two LinearLayouts, two SeekBars and two
 * TextViews, each set once by the constructor.
 */
package calsalia.kreved.skrwt.skrwt.binding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

public abstract class DebugSlidersBindingBase extends ViewDataBinding {
    public final LinearLayout debugLayout1;
    public final LinearLayout debugLayout2;
    public final SeekBar debugSlider1;
    public final SeekBar debugSlider2;
    public final TextView debugText1;
    public final TextView debugText2;

    /**
     * Parameters are positional and share types in pairs, so swapping two arguments still
     * compiles. DebugSlidersBinding passes them in the order layouts, sliders, texts.
     */
    protected DebugSlidersBindingBase(Object _bindingComponent, View _root, int _localFieldCount,
                                      LinearLayout debugLayout1, LinearLayout debugLayout2,
                                      SeekBar debugSlider1, SeekBar debugSlider2, TextView debugText1,
                                      TextView debugText2) {
        super(_bindingComponent, _root, _localFieldCount);
        this.debugLayout1 = debugLayout1;
        this.debugLayout2 = debugLayout2;
        this.debugSlider1 = debugSlider1;
        this.debugSlider2 = debugSlider2;
        this.debugText1 = debugText1;
        this.debugText2 = debugText2;
    }
}
