/*
 * Resets the output volume on a double tap: the level goes first to the view's listener, cast to
 * ControlActions, and then to the OutputView so the control shows it.
 */
package jp.co.galsalin.f3control.controls;

import android.view.GestureDetector;
import android.view.MotionEvent;

import app.ui2.ControlActions;

public class OutputGestureListener extends GestureDetector.SimpleOnGestureListener {
    public final OutputView outputView;

    @Override
    public boolean onDoubleTap(MotionEvent e) {

        int volume;
        if (outputView.useDbScale) {
            // With the dB scale the reset level is 80/2.0 + 9 = 49.0, truncated to 49; on the
            // other scale it is 80.
            volume = (int) ((80/2.0) + 9);
        } else {
            volume = (int) ((80));
        }

        ((ControlActions) outputView.outputListener).sendVolume(volume);

        if (outputView.useDbScale) {
            outputView.setVolume((int) ((80/2.0) + 9));
        } else {
            outputView.setVolume((int) ((80)));
        }
        return super.onDoubleTap(e);
    }
    public OutputGestureListener(OutputView outputView) {
        this.outputView = outputView;
    }
}
