/*
 * ItemTouchHelper asks getMovementFlags whether a row may be dragged, calls onMove as it passes
 * over other rows, and calls onSelectedChanged and clearView at the start and end of a drag. Those
 * two calls reach only holders that implement GalleryCallback.
 */
package calsalia.kreved.skrwt.skrwt.gallery;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Drag handling of the album list: album rows move up and down, nothing swipes. Each move is
 * passed on as (from, to) adapter positions.
 */
public final class GalleryItemTouchCallback extends ItemTouchHelper.Callback {
  private final Function2<? super Integer, ? super Integer, Unit> onMove;

  public GalleryItemTouchCallback(Function2<? super Integer, ? super Integer, Unit> onMove) {
    this.onMove = onMove;
  }

  private static boolean isAlbum(RecyclerView.ViewHolder holder) {
    return holder.getItemViewType() == ViewType.Regular.ordinal();
  }

  @Override
  public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
    // Any row that is not an album gets 0, so it can be neither dragged nor swiped.
    return isAlbum(viewHolder) ? makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) : 0;
  }

  @Override
  public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
    // Returning false keeps the dragged album from swapping places with a row of another view
    // type.
    if (!isAlbum(target)) {
      return false;
    }
    // Dragging the row at 3 above the row at 2 passes (3, 2); returning true tells ItemTouchHelper
    // that the swap took place.
    onMove.invoke(viewHolder.getAdapterPosition(), target.getAdapterPosition());
    return true;
  }

  @Override
  public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
  }

  @Override
  public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
    super.onSelectedChanged(viewHolder, actionState);
    if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder instanceof GalleryCallback) {
      ((GalleryCallback) viewHolder).onPick();
    }
  }

  @Override
  public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
    super.clearView(recyclerView, viewHolder);
    if (viewHolder instanceof GalleryCallback) {
      ((GalleryCallback) viewHolder).onClear();
    }
  }
}
