/*
 * Runs one of two actions on a PflFragment when the callback registry notifies it, chosen by
 * actionType; the notification arguments are not read.
 */
package app.picker;

import java.util.ArrayList;

import app.ui2.HomeFragment;
import app.ui3.CallbackRegistry;
import app.ui3.FragmentNavigator;

public final class ActionCallback implements CallbackRegistry.Callback {
    public final int actionType;
    public final PflFragment owner;

    public ActionCallback(PflFragment owner, int actionType) {
        this.actionType = actionType;
        this.owner = owner;
    }

    @Override
    public final void onNotify(ArrayList args) {
        switch (this.actionType) {
            default: {
                PflFragment fragment = this.owner;
                fragment.trackNumber = HomeFragment.selectedProfile;
                return;
            }
            case 0: {
                PflFragment fragment = this.owner;
                // Type 0 acts only on the PFL screen, by clicking the fragment's return button as
                // a user would.
                if (FragmentNavigator.currentScreen == FragmentNavigator.Screen.PFL) {
                    fragment.binding.btnReturn.performClick();
                }
                return;
            }
        }
    }
}
