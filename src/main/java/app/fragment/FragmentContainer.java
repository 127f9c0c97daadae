package app.fragment;

import android.view.View;

/**
 * Defines the view lookup and attachment check a fragment host provides.
 */
public abstract class FragmentContainer {

    /**
     * Finds the view with the given resource ID in this container.
     *
     * @param id resource ID to search for
     */
    public abstract View findViewById(int id);

    /**
     * Returns whether this container is attached.
     */
    public abstract boolean isAttached();
}
