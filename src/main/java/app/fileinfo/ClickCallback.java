/*
 * Reacts to registry notifications for the file-information fragment and ignores the list it
 * receives. Mode 0 presses the fragment's return button, but only while the navigator shows the
 * finder-info screen. Any other mode posts a TaskRunnable, built from the fragment and a null
 * list, to the UI thread.
 */
package app.fileinfo;

import app.ui2.TaskRunnable;
import app.ui3.CallbackRegistry;
import app.ui3.FragmentNavigator;

import java.util.ArrayList;
import java.util.Objects;

public final class ClickCallback implements CallbackRegistry.Callback {

    public final TakeFileInformationFragment owner;
    public final int mode;

    public ClickCallback(TakeFileInformationFragment takeFileInformationFragment, int mode) {
        this.mode = mode;
        this.owner = takeFileInformationFragment;
    }
    @Override
    public final void onNotify(ArrayList arrayList) {
        FragmentNavigator.Screen screen = FragmentNavigator.Screen.FINDER_INFO;
        switch (mode) {
            case 0 :
                TakeFileInformationFragment fragment = this.owner;
                Objects.requireNonNull(fragment);
                if (FragmentNavigator.currentScreen == screen)
                    fragment.binding.btnReturn.performClick();
                break;

            default:
                TakeFileInformationFragment fragment2 = owner;
                Objects.requireNonNull(fragment2);
                FragmentNavigator.Screen screen2 = FragmentNavigator.currentScreen;
                // Outside the editor and finder-info screens this notification does nothing.
                if (screen2 == FragmentNavigator.Screen.EDITOR || screen2 == screen) {
                    FragmentNavigator.runOnUiThread(new TaskRunnable(fragment2, (ArrayList)null));
                    break;
                }
        }
    }
}
