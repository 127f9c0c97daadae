/*
 * Turns a CallbackRegistry notification into a simulated tap on one fragment's return button and
 * never reads the list it is given. The constructor overload fixes kind and target together.
 * onNotify switches on kind, casts target back and clicks only when that fragment can take it: the
 * text-input fragment when returnFake is enabled, and the other three only while
 * FragmentNavigator.currentScreen names their screen.
 */
package app.ui2;

import java.util.ArrayList;
import java.util.Objects;

import app.picker.ListPickerFragment;
import app.picker.PickerFragment;
import app.ui3.CallbackRegistry;
import app.ui3.FragmentNavigator;
import menu.MenuFragment;

/*  Forwards a callback as a click on the target fragment's back button.  */
public final class ClickDispatcher implements CallbackRegistry.Callback {
    /**
     * kind is fixed by the constructor overload, and onNotify casts target to the matching type.
     */
    public final int kind;
    /**
     * Typed as Object so one field serves all four constructors; both fields are final and set in
     * pairs, so the cast in onNotify always matches the kind.
     */
    public final Object target;

    public ClickDispatcher(TextInputFragment textInputFragment) {
        this.kind = 0;
        this.target = textInputFragment;
    }

    public ClickDispatcher(MenuFragment menuFragment) {
        this.kind = 1;
        this.target = menuFragment;
    }

    public ClickDispatcher(ListPickerFragment listPickerFragment) {
        this.kind = 2;
        this.target = listPickerFragment;
    }

    public ClickDispatcher(PickerFragment pickerFragment) {
        this.kind = 3;
        this.target = pickerFragment;
    }

    @Override
    public final void onNotify(ArrayList list) {
        switch (kind) {
            case 0:
                TextInputFragment textInputFragment = (TextInputFragment) this.target;
                // This case is gated by the view's enabled state alone; the current screen is not
                // checked.
                if (textInputFragment.binding.returnFake.isEnabled()) {
                    (textInputFragment.binding.returnFake).performClick();
                    return;
                }            
                return;
            case 1:

                MenuFragment menuFragment = (MenuFragment) this.target;
                Objects.requireNonNull(menuFragment);
                // Compared against the navigator's static current screen, so a notification that
                // arrives while any other screen is shown does nothing.
                if (FragmentNavigator.currentScreen == FragmentNavigator.Screen.MENU) {
                    menuFragment.binding.btnReturn.performClick();
                }
                return;
            case 2:

                ListPickerFragment listPickerFragment = (ListPickerFragment) this.target;
                Objects.requireNonNull(listPickerFragment);
                if (FragmentNavigator.currentScreen == FragmentNavigator.Screen.PFL_LIST) {
                    listPickerFragment.binding.btnReturn.performClick();
                }
                return;
            // Reached only by kind 3, the one value left, since the constructors set nothing but 0
            // to 3.
            default:


                PickerFragment pickerFragment = (PickerFragment) this.target;
                Objects.requireNonNull(pickerFragment);
                if (FragmentNavigator.currentScreen == FragmentNavigator.Screen.PFL_PICKER) {
                    pickerFragment.binding.btnReturn.performClick();
                }
        }
    }
}
