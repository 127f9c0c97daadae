package app.picker;

import app.ble.ResponseParser;
import app.core.EnumTables;

import jp.co.galsalin.f3control.R;

/**
 * Run on the UI thread. taskType 0 refreshes the offset label, 1 updates the level meter, and any
 * other value updates the track state button.
 */
public final class UiUpdateTask implements Runnable {
    public final int taskType;
    public final PflFragment owner;

    public UiUpdateTask(PflFragment owner, int taskType) {
        this.taskType = taskType;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (this.taskType) {
            default: {
                PflFragment fragment = this.owner;
                // Status codes are 1-based. Ordinal 1, which is code 2, shows the red border; any
                // other status clears the meter. A status of 0 throws.
                if (EnumTables.minusOne(ResponseParser.instance.finderState.trackStates[PflFragment.currentTrack.index].status) == 1) {
                    fragment.binding.btnTrackState.setBackgroundResource(R.drawable.border_btn_red);
                } else {
                    fragment.binding.levelMeter.clear();
                    fragment.binding.btnTrackState.setBackgroundResource(R.drawable.border_btn);
                }
                return;
            }
            case 1: {
                PflFragment fragment = this.owner;
                if (EnumTables.minusOne(ResponseParser.instance.finderState.trackStates[PflFragment.currentTrack.index].status) != 0) {
                    // trackNumber is 1-based and trackIndex is 0-based, so the meter updates only
                    // for the selected track.
                    if (fragment.trackNumber == fragment.trackIndex + 1) {
                        fragment.binding.levelMeter.update(fragment.minLevelA, fragment.minLevelB, fragment.waveState, fragment.trackOffset, fragment.newFirmware);
                    }
                }
                return;
            }
            case 0: {
                PflFragment fragment = this.owner;
                // Track 1 shows primaryOffset and any other track shows secondaryOffset. An offset
                // of 4, for example, is shown as "x4".
                if (fragment.trackNumber == 1) {
                    fragment.trackOffset = ResponseParser.instance.finderState.primaryOffset;
                } else {
                    fragment.trackOffset = ResponseParser.instance.finderState.secondaryOffset;
                }
                fragment.binding.txtOffset.setText("x" + String.valueOf(fragment.trackOffset));
                return;
            }

        }
    }
}
