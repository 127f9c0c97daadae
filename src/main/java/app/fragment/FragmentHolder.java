/*
 * Keeps a fragment host callback and, on request, wraps it in a new FragmentController so that the
 * host's queued fragment transactions run at once.
 */
package app.fragment;

import androidx.fragment.app.FragmentController;
import androidx.fragment.app.FragmentHostCallback;

public class FragmentHolder {

    public final FragmentHostCallback<?> host;

    public FragmentHolder(FragmentHostCallback<?> host) {
        this.host = host;
    }

    public void flushPending() {
        FragmentController.createController(this.host).execPendingActions();
    }

}
