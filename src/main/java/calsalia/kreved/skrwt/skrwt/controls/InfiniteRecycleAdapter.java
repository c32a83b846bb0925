/*
 * Feeds a RecyclerView with tool buttons that appear to repeat endlessly: it reports
 * Integer.MAX_VALUE items and maps each adapter position to a Tool constant by taking it modulo
 * the number of constants. Binding sets each button's icon and click handling, and tracks the
 * button currently bound to Autocrop so setAutocropOn can cross-fade its on/off icon in place.
 * Clicks give short visual feedback, either a forward-then-reverse drawable transition or a brief
 * selected state, and then pass the tool's enum index to the OnItemSelectedListener. The autocrop
 * flag is the only state saved to and restored from a Bundle.
 */
package calsalia.kreved.skrwt.skrwt.controls;

import calsalia.kreved.skrwt.skrwt.R;
import calsalia.kreved.skrwt.skrwt.Tool;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import java.lang.ref.WeakReference;

public class InfiniteRecycleAdapter extends RecyclerView.Adapter<InfiniteRecycleAdapter.ToolItemViewHolder> implements View.OnClickListener {
    /**
     * Integer.MAX_VALUE / 2 is 1073741823, a starting point near the middle of the list so users
     * can scroll far in either direction.
     */
    public static final int HALF_MAX_VALUE = Integer.MAX_VALUE / 2;
    public static final String KEY_ADAPTER_AUTOCROP = "adapter_autocrop";

    private WeakReference<ImageButton> mAutocropView;
    private boolean mAutocropOn = true;
    private Context mContext;
    private Runnable mLastCallback = null;
    /**
     * Remembers the pending reverse-transition task and the view it was posted on, so a repeat tap
     * on the same button can cancel it; a weak reference avoids keeping the view alive.
     */
    private WeakReference<View> mLastCallbackView = null;
    private OnItemSelectedListener mOnItemSelectedListener;
    /**
     * Rounds HALF_MAX_VALUE down to a multiple of the tool count, so position MIDDLE maps to the
     * first Tool constant; with 15 constants, for example, 1073741823 % 15 = 3 and MIDDLE =
     * 1073741820. This initializer calls the instance method getToolsCount during construction.
     */
    public final int MIDDLE = HALF_MAX_VALUE - HALF_MAX_VALUE % this.getToolsCount();

    public InfiniteRecycleAdapter(Context context, OnItemSelectedListener listener) {
        super();
        mContext = context;
        mOnItemSelectedListener = listener;
    }

    private int getResourceForAutocrop(boolean autocropOn) {
        return autocropOn ? R.drawable.menu_limit_on : R.drawable.menu_limit_off;
    }

    private int getToolsCount() {
        return Tool.values().length;
    }

    private void setProperIcon(ImageButton button, Tool tool) {
        switch (tool) {
            case Autocrop:
                button.setImageResource(getResourceForAutocrop(mAutocropOn));
                break;
            case Bank:
                button.setImageResource(R.drawable.menu_bank);
                break;
            case Crop:
                button.setImageResource(R.drawable.menu_crop);
                break;
            case Grid:
                button.setImageResource(R.drawable.menu_grid);
                break;
            case Lens:
                button.setImageResource(R.drawable.menu_lens);
                break;
            case Mirror:
                button.setImageResource(R.drawable.menu_mirror);
                break;
            case OrangeSeparator:
                button.setImageResource(R.drawable.xhdpi_marker_yellow);
                break;
            case Reset:
                button.setImageResource(R.drawable.menu_reset);
                break;
            case RedSeparator:
                button.setImageResource(R.drawable.xhdpi_marker_red);
                break;
            case Rotate90:
                button.setImageResource(R.drawable.menu_rotate90);
                break;
            case Roty:
                button.setImageResource(R.drawable.menu_vertical);
                break;
            case Rotx:
                button.setImageResource(R.drawable.menu_horizontal);
                break;
            case Rotz:
                button.setImageResource(R.drawable.menu_rotate);
                break;
            case Stretch:
                button.setImageResource(R.drawable.menu_ratio);
                break;
            case Vignette:
                button.setImageResource(R.drawable.menu_vignette);
                break;
        }
        // Autocrop is skipped because its two-state drawable is built by setAutocropOn, which
        // already enables cross-fading.
        if (tool != Tool.Autocrop) {
            Drawable buttonDrawable = button.getDrawable();
            if (buttonDrawable instanceof TransitionDrawable) {
                ((TransitionDrawable) buttonDrawable).setCrossFadeEnabled(true);
            }
        }
    }

    @Override
    public int getItemCount() {
        return Integer.MAX_VALUE;
    }

    @Override
    public void onBindViewHolder(ToolItemViewHolder holder, int position) {
        // The real position taken modulo the tool count is what is stored in the tag and later
        // reported to the listener, not the huge adapter position.
        int realPosition = position % this.getToolsCount();
        Tool tool = Tool.values()[realPosition];
        setProperIcon(holder.icon, tool);
        // Holders are recycled, so the listener is cleared first; otherwise a separator could keep
        // the click handler of the tool it last showed.
        holder.itemView.setOnClickListener(null);
        if (tool != Tool.OrangeSeparator && tool != Tool.RedSeparator) {
            holder.itemView.setTag(realPosition);
            holder.itemView.setOnClickListener(this);
        }
        // Only the most recently bound Autocrop button is tracked; if this holder is rebound to
        // another tool, the reference is dropped so setAutocropOn does not animate the wrong icon.
        if (tool == Tool.Autocrop) {
            mAutocropView = new WeakReference<>(holder.icon);
        } else if (mAutocropView != null && mAutocropView.get() == holder.icon) {
            mAutocropView = null;
        }
    }

    @Override
    public void onClick(View view) {
        if (mOnItemSelectedListener != null) {
            final ImageButton button = (ImageButton) view;
            int position = (int) (Integer) view.getTag();
            Tool selected = Tool.values()[position];
            // Autocrop gets no click animation here; its icon changes only when setAutocropOn is
            // called with a different value.
            if (selected == Tool.Autocrop) {
                mOnItemSelectedListener.onItemSelected(position);
            } else {
                Drawable buttonDrawable = button.getDrawable();
                // special case - icon that has 2 states
                if (buttonDrawable instanceof TransitionDrawable) {
                    final TransitionDrawable transitionDrawable = ((TransitionDrawable) buttonDrawable);
                    transitionDrawable.resetTransition();
                    transitionDrawable.startTransition(150);
                    // A pending reverse is cancelled only when the same view is tapped again, so
                    // the transition restarts cleanly; a reverse pending on a different button
                    // still runs.
                    if (mLastCallbackView != null && mLastCallbackView.get() != null && mLastCallbackView.get() == view) {
                        mLastCallbackView.get().removeCallbacks(mLastCallback);
                    }
                    mLastCallback = new Runnable() {
                        @Override
                        public void run() {
                            transitionDrawable.reverseTransition(150);
                        }
                    };
                    mLastCallbackView = new WeakReference<>(view);
                    // The forward fade takes 150 ms, and the reverse starts 450 ms after the tap,
                    // so the second state stays visible for about 300 ms.
                    view.postDelayed(mLastCallback, 450);
                } else {
                    switch (selected) {
                        case Roty:
                        case Rotx:
                        case Rotz:
                        case Crop:
                        case Vignette:
                        case Stretch:
                        case Lens:
                            // Tools without a two-state drawable get a 400 ms selected-state flash
                            // instead, and only those listed here; the others get no visual
                            // feedback.
                            view.setSelected(true);
                            view.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    button.setSelected(false);
                                }
                            }, 400);
                    }
                }
                // This is reached for every non-Autocrop tool after its feedback has been
                // scheduled, with the enum index from the tag.
                mOnItemSelectedListener.onItemSelected(position);
            }
        }
    }

    @Override
    public ToolItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.tool_item, parent, false);
        return new ToolItemViewHolder(rootView);
    }

    public void restoreState(Bundle savedState) {
        boolean autocropOn = savedState.getBoolean(KEY_ADAPTER_AUTOCROP);
        setAutocropOn(autocropOn);
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(KEY_ADAPTER_AUTOCROP, mAutocropOn);
    }

    /**
     * Does nothing when the value is unchanged; otherwise the flag is always updated, but the icon
     * animates only while the tracked button is still alive.
     */
    public void setAutocropOn(final boolean autocropOn) {
        if (autocropOn != mAutocropOn) {
            if (mAutocropView != null) {
                ImageButton button = mAutocropView.get();
                if (button != null) {
                    // The transition goes from the old state's icon (layer 0) to the new state's
                    // icon (layer 1) over 400 ms, so the button ends on the icon for the new
                    // value.
                    Drawable[] drawables = new Drawable[]{ContextCompat.getDrawable(mContext, getResourceForAutocrop(mAutocropOn)), ContextCompat.getDrawable(mContext, getResourceForAutocrop(autocropOn))};
                    final TransitionDrawable transitionDrawable = new TransitionDrawable(drawables);
                    transitionDrawable.setCrossFadeEnabled(true);
                    button.setImageDrawable(transitionDrawable);
                    transitionDrawable.startTransition(400);
                }
            }
            mAutocropOn = autocropOn;
        }
    }

    public interface OnItemSelectedListener {
        void onItemSelected(int position);
    }

    public class ToolItemViewHolder extends RecyclerView.ViewHolder {
        private final ImageButton icon;

        public ToolItemViewHolder(View itemView) {
            super(itemView);
            // The inflated tool_item root must itself be an ImageButton, because both this cast
            // and the cast in onClick depend on it.
            this.icon = (ImageButton) itemView;
        }
    }
}
