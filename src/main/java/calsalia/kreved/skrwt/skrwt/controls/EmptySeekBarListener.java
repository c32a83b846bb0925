/*
 * Implements all three SeekBar callbacks as no-ops, so subclasses can override only the events
 * they need.
 */
package calsalia.kreved.skrwt.skrwt.controls;

import android.widget.SeekBar;

public class EmptySeekBarListener implements SeekBar.OnSeekBarChangeListener {
    @Override
    public void onProgressChanged(SeekBar seekBar, int prog, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
