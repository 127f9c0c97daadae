package app.picker;

import app.ble.ResponseParser;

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
                // Status codes are 1-based. Code 2 shows the red border; any other status, 0
                // included, clears the meter.
                if (ResponseParser.instance.recorderState.tracks[PflFragment.currentTrack.index].mode == 2) {
                    fragment.binding.btnTrackState.setBackgroundResource(R.drawable.border_btn_red);
                } else {
                    fragment.binding.wavePfl.resetLists();
                    fragment.binding.btnTrackState.setBackgroundResource(R.drawable.border_btn);
                }
                return;
            }
            case 1: {
                PflFragment fragment = this.owner;
                if (ResponseParser.instance.recorderState.tracks[PflFragment.currentTrack.index].mode != 1) {
                    // trackNumber is 1-based and selectedTrack is 0-based, so the meter updates only
                    // for the selected track.
                    if (fragment.trackNumber == fragment.selectedTrack + 1) {
                        fragment.binding.wavePfl.addSample(fragment.minLevelA, fragment.minLevelB, fragment.waveState, fragment.trackOffset, fragment.newFirmware);
                    }
                }
                return;
            }
            case 0: {
                PflFragment fragment = this.owner;
                // Track 1 shows track1Zoom and any other track shows track2Zoom. An offset
                // of 4, for example, is shown as "x4".
                if (fragment.trackNumber == 1) {
                    fragment.trackOffset = ResponseParser.instance.recorderState.track1Zoom;
                } else {
                    fragment.trackOffset = ResponseParser.instance.recorderState.track2Zoom;
                }
                fragment.binding.txtOffset.setText("x" + String.valueOf(fragment.trackOffset));
                return;
            }

        }
    }
}
