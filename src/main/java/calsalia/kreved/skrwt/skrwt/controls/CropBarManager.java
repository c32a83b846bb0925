/*
 * Drives a row of text items that pick a crop aspect ratio, reporting each choice to one
 * CropRatioChangedListener as a CropRatio. Each child is tagged with its index, and the index is
 * used for the label arrays, the RATIOS table and the highlight color. The selection and an
 * orientation flag together define the ratio: tapping the selected item again flips the
 * orientation, while tapping another item only moves the highlight. State can be written to and
 * read from a Bundle, snapshotted with pushState and put back with popState, or reset to the
 * "free" item.
 */
package calsalia.kreved.skrwt.skrwt.controls;

import calsalia.kreved.skrwt.skrwt.R;
import calsalia.kreved.skrwt.skrwt.gl.autocrop.CropRatio;

import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CropBarManager implements View.OnClickListener {
    private static final String[] ORIG_TEXTS = new String[]{"free", "1:1", "2:3", "3:4", "4:5", "9:16"};
    private static final String[] SWITCHED_TEXTS = new String[]{"free", "1:1", "3:2", "4:3", "5:4", "16:9"};
    /**
     * Ratios line up index by index with the label arrays; index 0 is "free", and its 1.0 has no
     * effect on cropping because CropRatio is also told the ratio is free.
     */
    private static final float[] RATIOS = new float[]{1.0f, 1.0f, 2.0f / 3, 3.0f / 4, 4.0f / 5, 9.0f / 16};
    public static final String KEY_CROP_BAR_SWITCHED = "crop_bar_switched";
    public static final String KEY_CROP_BAR_SELECTED = "crop_bar_selected";

    private LinearLayout mCropBar;
    private boolean mSwitched = false;
    private int mSelected;
    private CropRatioChangedListener mListener;
    /**
     * Snapshot written by pushState and read by popState; before any push it holds false and 0,
     * the "free" unswitched state.
     */
    private boolean mShadowSwitched;
    private int mShadowSelected;

    public CropBarManager(LinearLayout cropBar) {
        mCropBar = cropBar;
        String free = mCropBar.getContext().getString(R.string.free);
        // The arrays are static, so this localized label is shared by every instance and
        // overwrites the built-in "free" text.
        ORIG_TEXTS[0] = free;
        SWITCHED_TEXTS[0] = free;
        initViews();
    }

    private void initViews() {
        for (int i = 0; i < mCropBar.getChildCount(); i++) {
            View cropItem = mCropBar.getChildAt(i);
            // The tag is the index that onClick reads back, so the bar must have no more children
            // than the six-entry arrays, and every child must be a TextView.
            cropItem.setTag(i);
            cropItem.setOnClickListener(this);
        }
        mSelected = 0;
        @ColorInt int accentColor = ContextCompat.getColor(mCropBar.getContext(), R.color.yellowDark);
        ((TextView)mCropBar.getChildAt(mSelected)).setTextColor(accentColor);
    }

    private void notifyRatioChanged() {
        if (mListener != null) {
            mListener.onCropRatioChanged(getCropRatio());
        }
    }

    private void switchViews() {
        mSwitched = !mSwitched;
        updateWithCurrentSwitchState();
    }

    private void updateWithCurrentSelectedItem() {
        for (int i = 0; i < mCropBar.getChildCount(); i++) {
            TextView child = ((TextView) mCropBar.getChildAt(i));
            @ColorInt int accentColor = ContextCompat.getColor(mCropBar.getContext(), R.color.yellowDark);
            @ColorInt int normalColor = ContextCompat.getColor(mCropBar.getContext(), R.color.white);
            if (i == mSelected) {
                child.setTextColor(accentColor);
            } else {
                child.setTextColor(normalColor);
            }
        }
    }

    private void updateWithCurrentSwitchState() {
        String[] texts = mSwitched ? SWITCHED_TEXTS : ORIG_TEXTS;
        for (int i = 0; i < mCropBar.getChildCount(); i++) {
            ((TextView) mCropBar.getChildAt(i)).setText(texts[i]);
        }
    }

    public CropRatio getCropRatio() {
        float ratio = RATIOS[mSelected];
        if (mSwitched) {
            // Switching inverts the portrait ratio, so index 2 gives 2/3 ≈ 0.667 normally and 1.5
            // (the "3:2" label) when switched.
            ratio = 1 / ratio;
        }
        return new CropRatio(mSelected == 0, ratio);
    }

    @Override
    public void onClick(View v) {
        // Tapping the already-selected item flips orientation, except for "free" and "1:1", where
        // flipping changes nothing; the listener is still notified.
        if (mSelected == ((int) (Integer) v.getTag())) {
            if (!(mSelected == 0 || mSelected == 1)) {
                switchViews();
            }
            notifyRatioChanged();
        } else {
            // Choosing a new item keeps the current orientation, so the labels already show the
            // matching direction.
            mSelected = (Integer) v.getTag();
            updateWithCurrentSelectedItem();
            notifyRatioChanged();
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(KEY_CROP_BAR_SELECTED, mSelected);
        outState.putBoolean(KEY_CROP_BAR_SWITCHED, mSwitched);
    }

    /**
     * Restores the snapshot and redraws highlight and labels, but does not notify the listener;
     * callers must read getCropRatio themselves if they need it.
     */
    public void popState() {
        mSwitched = mShadowSwitched;
        mSelected = mShadowSelected;
        updateWithCurrentSelectedItem();
        updateWithCurrentSwitchState();
    }

    public void pushState() {
        mShadowSwitched = mSwitched;
        mShadowSelected = mSelected;
    }

    /**
     * Like popState, this redraws without calling the listener.
     */
    public void reset() {
        mSwitched = false;
        mSelected = 0;
        updateWithCurrentSelectedItem();
        updateWithCurrentSwitchState();
    }

    public void restoreState(Bundle savedState) {
        // Missing keys fall back to Bundle defaults, 0 and false, which is the same as reset.
        mSelected = savedState.getInt(KEY_CROP_BAR_SELECTED);
        mSwitched = savedState.getBoolean(KEY_CROP_BAR_SWITCHED);
        updateWithCurrentSwitchState();
        updateWithCurrentSelectedItem();
    }

    public void setListener(CropRatioChangedListener listener) {
        mListener = listener;
    }

    public interface CropRatioChangedListener {
        void onCropRatioChanged(CropRatio ratio);
    }
}
