package app.host;

/**
 * Marks the activity that hosts the fragments a CommandRunner reports on.
 */
public interface FragmentHost {
}
