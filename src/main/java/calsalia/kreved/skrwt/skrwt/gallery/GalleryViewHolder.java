/*
 * Holds the views of one gallery row and switches between the browse layout (arrow shown) and the
 * edit layout (eye and drag handle shown). Items call setModeVisible and setEyeVisible from
 * bindView. onPick and onClear are the GalleryCallback hooks that scale the row up and back, and
 * they swap the theme's light and dark background colours.
 */
package calsalia.kreved.skrwt.skrwt.gallery;

import calsalia.kreved.skrwt.skrwt.R;
import calsalia.kreved.skrwt.skrwt.ThemeResolver;
import calsalia.kreved.skrwt.skrwt.util.ViewUtilsKt;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class GalleryViewHolder extends RecyclerView.ViewHolder implements GalleryCallback {

    private final ImageView icon;
    private final TextView text;
    private final ImageView arrow;
    private final ImageView eye;
    private final ImageView sandwich;

    public final ImageView getIcon() {
        return this.icon;
    }

    public final TextView getText() {
        return this.text;
    }

    public final ImageView getEye() {
        return this.eye;
    }

    /**
     * Selected rows use a fixed drawable, and unselected rows use whatever the current theme gives
     * for eye_invisible_icon.
     */
    public final void setEyeVisible(final boolean visible) {
        eye.setImageResource(visible
                ? R.drawable.xhdpi_gallery_visible_icon
                : resolveEyeIconRes(eye));
    }

    /**
     * true is edit mode: the arrow is hidden and the eye and the sandwich handle are shown; false
     * restores the arrow and hides both.
     */
    public final void setModeVisible(final boolean visible) {
        if (visible) {
            ViewUtilsKt.makeGone(arrow);
            ViewUtilsKt.makeVisible(eye);
            ViewUtilsKt.makeVisible(sandwich);
        } else {
            ViewUtilsKt.makeVisible(arrow);
            ViewUtilsKt.makeGone(eye);
            ViewUtilsKt.makeGone(sandwich);
        }
    }

    @Override
    public void onPick() {
        // The light colour is applied at once and again when the animation ends; the row grows 3%
        // wide and 10% tall over 200 ms.
        final int color = ThemeResolver.INSTANCE.resolveThemeAttr(itemView.getContext(), R.attr.color_light);
        itemView.setBackgroundColor(color);
        itemView.animate()
                .scaleX(1.03F)
                .scaleY(1.1F)
                .setDuration(200L)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(final Animator animation) {
                        itemView.setBackgroundColor(color);
                    }
                });
    }

    @Override
    public void onClear() {
        // Unlike onPick, the dark background is set only after the 200 ms shrink back to full size
        // ends, so the light colour stays during the animation.
        final int color = ThemeResolver.INSTANCE.resolveThemeAttr(itemView.getContext(), R.attr.color_dark);
        itemView.animate()
                .scaleX(1.0F)
                .scaleY(1.0F)
                .setDuration(200L)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(final Animator animation) {
                        itemView.setBackgroundColor(color);
                    }
                });
    }

    /**
     * Each id must exist in item_collection_list; the views are looked up once here and reused on
     * every rebind.
     */
    public GalleryViewHolder(final View view) {
        super(view);

        ImageView iconTemp = view.findViewById(R.id.icon);
        icon = iconTemp;

        TextView textTemp = view.findViewById(R.id.text);
        text = textTemp;

        ImageView arrowTemp = view.findViewById(R.id.arrow);
        arrow = arrowTemp;

        ImageView eyeTemp = view.findViewById(R.id.eye);
        eye = eyeTemp;

        ImageView sandwichTemp = view.findViewById(R.id.sandwich);
        sandwich = sandwichTemp;
    }

    private int resolveEyeIconRes(final View view) {
        final TypedValue typedValue = new TypedValue();
        // If the theme lacks the attribute, resolveAttribute returns false and resourceId stays 0,
        // so setImageResource clears the eye image.
        view.getContext().getTheme().resolveAttribute(R.attr.eye_invisible_icon, typedValue, true);
        return typedValue.resourceId;
    }
}
