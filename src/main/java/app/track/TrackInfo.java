package app.track;

import app.ble.ResponseParser;

/**
 * The track shown on the PFL screen: its 0-based index and its settings in the device state.
 */
public class TrackInfo {
    public final int index;
    public final ResponseParser.RecorderState.TrackSettings state;

    public TrackInfo(int index, ResponseParser.RecorderState.TrackSettings state) {
        this.index = index;
        this.state = state;
    }
}
