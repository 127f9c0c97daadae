/*
 * Receives the end of a command sequence for the finder. On the menu screen it posts a
 * TaskRunnable carrying the results to the fragment's handler 50 ms later; on any other screen it
 * runs a ViewUpdateTask on the UI thread.
 */
package app.fileinfo;

import app.ble.Sequence;
import app.meter.ViewUpdateTask;
import app.ui2.TaskRunnable;
import app.ui3.FragmentNavigator;

public class MenuDelayCallback implements Sequence.SequenceCallback {

    public final FinderFragment owner;

    public MenuDelayCallback(FinderFragment finderFragment) {
        this.owner = finderFragment;
    }

    @Override
    public void onComplete(Object[] objects) {
        // Any exception is printed and swallowed, so none reaches the caller of onComplete.
        try {
            if (FragmentNavigator.currentScreen == FragmentNavigator.Screen.MENU) {
                owner.handler.postDelayed(new TaskRunnable(this, objects), 50);
            } else {
                try {
                    FragmentNavigator.runOnUiThread(new ViewUpdateTask(this));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
