/*
 * Forwards a registry notification to the home screen. It posts a UiUpdateRunnable on the UI
 * thread with a code chosen by kind.
 */
package app.ui2;

import android.graphics.Point;

import java.util.ArrayList;

import app.ui3.CallbackRegistry;
import app.ui3.FragmentNavigator;

public final class LockScreenCallback implements CallbackRegistry.Callback {
    /**
     * kind is fixed at construction, so one instance always posts the same code.
     */
    public final int kind;
    public final HomeFragment screen;

    public LockScreenCallback(HomeFragment recorderFragment, int kind) {
        this.kind = kind;
        this.screen = recorderFragment;
    }

    /**
     * The list is ignored. Kind 0 posts UiUpdateRunnable code 10, and every other kind posts code
     * 4.
     */
    @Override
    public final void onNotify(ArrayList list) {
        // Kind 0 returns right after its post and never reaches the code 4 post below. For
        // example, kind 3 falls through default and posts code 4.
        switch (kind) {
            case 0:
                Point point = HomeFragment.displaySize;
                FragmentNavigator.runOnUiThread(new UiUpdateRunnable(this.screen, 10));
                return;
            default:
        }
        Point point = HomeFragment.displaySize;
        FragmentNavigator.runOnUiThread(new UiUpdateRunnable(this.screen, 4));
    }
}
