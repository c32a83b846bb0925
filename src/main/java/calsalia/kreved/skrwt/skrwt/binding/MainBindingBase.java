/*
 * Holds every view of the main screen as a public final field, including the GLSurfaceViewExt, the
 * RulerView and the RecyclerView. It passes the root view and field count on to ViewDataBinding.
 * The constructor sets each field once, from the argument of the same name.
 */
package calsalia.kreved.skrwt.skrwt.binding;

import calsalia.kreved.skrwt.skrwt.controls.RulerView;
import calsalia.kreved.skrwt.skrwt.gl.GLSurfaceViewExt;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

public abstract class MainBindingBase extends ViewDataBinding {
    public final TextView autoCropText;
    public final LinearLayout bottomLayout;
    public final LinearLayout buttonsBar;
    public final FrameLayout containerLayout;
    public final GLSurfaceViewExt glSurface;
    public final ImageView leftButton;
    public final ImageView leftEdgeIndicator;
    public final TextView lens1;
    public final TextView lens2;
    public final TextView lens3;
    public final TextView lens4;
    public final LinearLayout lensCorrectionButtons;
    public final RecyclerView recycler;
    public final ImageView rightButton;
    public final ImageView rightEdgeIndicator;
    public final View rightSeparator;

    /**
     * The layout's root view, which MainBinding passes from slot 0.
     */
    public final ConstraintLayout rootLayout;
    public final RulerView ruler;
    public final ImageView skrwtText;
    public final ConstraintLayout topBar;

    /**
     * Parameters are positional and many share a type (four lens TextViews, several ImageViews and
     * LinearLayouts), so a swapped argument still compiles. MainBinding's call must match this
     * order, in which containerLayout sits between skrwtText and topBar.
     */
    protected MainBindingBase(Object _bindingComponent, View _root, int _localFieldCount, TextView autoCropText, LinearLayout bottomLayout, LinearLayout buttonsBar, GLSurfaceViewExt glSurface, ImageView leftButton, ImageView leftEdgeIndicator, TextView lens1, TextView lens2, TextView lens3, TextView lens4, LinearLayout lensCorrectionButtons, RecyclerView recycler, ImageView rightButton, ImageView rightEdgeIndicator, View rightSeparator, ConstraintLayout rootLayout, RulerView ruler, ImageView skrwtText, FrameLayout containerLayout, ConstraintLayout topBar) {
        super(_bindingComponent, _root, _localFieldCount);
        this.autoCropText = autoCropText;
        this.bottomLayout = bottomLayout;
        this.buttonsBar = buttonsBar;
        this.glSurface = glSurface;
        this.leftButton = leftButton;
        this.leftEdgeIndicator = leftEdgeIndicator;
        this.lens1 = lens1;
        this.lens2 = lens2;
        this.lens3 = lens3;
        this.lens4 = lens4;
        this.lensCorrectionButtons = lensCorrectionButtons;
        this.recycler = recycler;
        this.rightButton = rightButton;
        this.rightEdgeIndicator = rightEdgeIndicator;
        this.rightSeparator = rightSeparator;

        this.rootLayout = rootLayout;
        this.ruler = ruler;
        this.skrwtText = skrwtText;
        this.topBar = topBar;
        this.containerLayout = containerLayout;
    }
}
