/*
 * Holds the root FrameLayout of directory_chooser_activity, set once by the constructor.
 */
package net.rdrei.android.dirchooser.databinding;

import android.view.View;
import android.widget.FrameLayout;

import androidx.databinding.ViewDataBinding;

public abstract class DirectoryChooserActivityBinding extends ViewDataBinding {
    public final FrameLayout frameLayout;

    protected DirectoryChooserActivityBinding(Object obj, View view, int i, FrameLayout frameLayout) {
        super(obj, view, i);
        this.frameLayout = frameLayout;
    }
}
