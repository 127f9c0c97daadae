/*
 * Host object given to a TextInputFragment opened from a menu row; it stores the menu, that
 * fragment and the menu hierarchy, and declares no methods of its own.
 */
package menu;

import app.ble.ResponseParser;
import app.ui2.TextInputFragment;

public class InputCallback implements TextInputFragment.TextInputHost {

    public final MenuFragment menu;
    public final TextInputFragment fragment;
    public final ResponseParser.MenuHierarchy session;

    public InputCallback(MenuFragment menu, TextInputFragment fragment, ResponseParser.MenuHierarchy session) {
        this.menu = menu;
        this.fragment = fragment;
        this.session = session;
    }

}
