/*
 * Runs when a Sequence finishes, then posts a TaskRunnable built from the stored menu hierarchy
 * and text input fragment to the UI thread through FragmentNavigator.
 */
package menu;

import app.ble.Sequence;
import app.ble.ResponseParser;
import app.ui2.TaskRunnable;
import app.ui2.TextInputFragment;
import app.ui3.FragmentNavigator;

public final class FragmentCallback implements Sequence.SequenceCallback {

    public final ResponseParser.MenuHierarchy session;
    public final TextInputFragment fragment;

    public FragmentCallback(ResponseParser.MenuHierarchy session, TextInputFragment fragment) {
        this.session = session;
        this.fragment = fragment;
    }

    @Override
    public final void onComplete(Object[] args) {
        // The completion arguments are not used; the task gets only the session and fragment given
        // at construction.
        FragmentNavigator.runOnUiThread(new TaskRunnable(session, fragment));
    }
}
