/*
 * Timer job that derives the fragment's two meter levels from its displayed track values and
 * ranges, then hands the drawing to the UI thread.
 */
package app.picker;

import java.util.TimerTask;

import jp.co.galsalin.f3control.MainActivity;

public class InterpolationTask extends TimerTask {
    public final PflFragment owner;

    public InterpolationTask(PflFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        PflFragment fragment = this.owner;
        // The trackSelected flag is consumed once. Newer firmware then takes the larger value, and
        // otherwise the average, so 10 and 20 give 15.
        if (fragment.trackSelected) {
            fragment.trackSelected = false;
            if (fragment.newFirmware) {

                fragment.minLevelA = Math.max(fragment.displayTrackA, fragment.rangeA);
                fragment.minLevelB = Math.max(fragment.displayTrackB, fragment.rangeB);
            } else {
                fragment.minLevelA = fragment.displayTrackA;
                fragment.minLevelB = fragment.displayTrackB;
            }
        } else if (fragment.newFirmware) {
            fragment.minLevelA = (fragment.displayTrackA  + fragment.rangeA) / 2.0F;
            fragment.minLevelB = (fragment.displayTrackB  + fragment.rangeB) / 2.0F;
        } else {
            fragment.minLevelA = fragment.displayTrackA;
            fragment.minLevelB = fragment.displayTrackB;
        }
        // Views may only be changed on the main thread, so the meter update is posted there.
        MainActivity.instance.runOnUiThread(new UiUpdateTask(fragment, 1));
    }
}
