package app.fragment;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.lifecycle.Lifecycle;
import androidx.savedstate.SavedStateRegistry;

/**
 * A saved-state provider that brings the fragments down to CREATED and stops the activity before
 * their state is stored.
 */
public class SavedStateSaver implements SavedStateRegistry.SavedStateProvider {
    public final FragmentActivity fragment;

    @Override
    public Bundle saveState() {
        Bundle bundle = new Bundle();
        FragmentActivity activity = fragment;
        // Repeat while markState keeps reporting a change
        do {
        } while (FragmentActivity.markState(activity.getSupportFragmentManager(), Lifecycle.State.CREATED));
        fragment.lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        Parcelable parcelable = fragment.fragmentHolder.host.fragmentManager.saveAllState();
        if (parcelable != null) {
            // Restoring must read the fragment state under this same key. Nothing is stored when
            // saveAllState returns null.
            bundle.putParcelable("android:support:fragments", parcelable);
        }
        return bundle;
    }

    public SavedStateSaver(FragmentActivity fragment) {
        this.fragment = fragment;
    }
}
