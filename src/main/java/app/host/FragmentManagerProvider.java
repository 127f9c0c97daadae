/*
 * Gives a caller the FragmentManager to act on.
 */
package app.host;

import androidx.fragment.app.FragmentManager;

public interface FragmentManagerProvider {
    FragmentManager getManager();
}
