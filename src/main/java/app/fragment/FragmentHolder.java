package app.fragment;

public class FragmentHolder {

    public final FragmentHost<?> host;

    public FragmentHolder(FragmentHost<?> fragment) {
        this.host = fragment;
    }

    /**
     * Hands the work to the host's fragment manager, which is fixed at construction.
     */
    public void flushPending() {
        this.host.fragmentManager.executePendingActions();
    }

}
