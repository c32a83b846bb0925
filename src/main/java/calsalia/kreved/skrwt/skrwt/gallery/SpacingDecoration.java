/*
 * Gives every RecyclerView child the same inset on all four sides.
 */
package calsalia.kreved.skrwt.skrwt.gallery;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class SpacingDecoration extends RecyclerView.ItemDecoration {

    private final int spacing;

    @Override
    public void getItemOffsets(final Rect outRect, final View view, final RecyclerView parent, final RecyclerView.State state) {
        int spacing = this.spacing;
        // Neighbouring items each add their own inset, so with spacing 8 the gap between two items
        // is 16 px, while the list edge gets 8.
        outRect.set(spacing, spacing, spacing, spacing);
    }

    public SpacingDecoration(final int spacing) {
        super();
        this.spacing = spacing;
    }
}
