package app.fragment;

import android.app.Instrumentation;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.savedstate.SavedStateRegistry;

/**
 * A saved-state provider that brings the fragments down to CREATED and stops the activity before
 * their state is stored. It runs the activity's own save, so it is called directly rather than
 * registered in that activity's registry.
 */
public class SavedStateSaver implements SavedStateRegistry.SavedStateProvider {
    public final FragmentActivity activity;

    @Override
    public Bundle saveState() {
        Bundle bundle = new Bundle();
        // The activity's own save marks its fragments CREATED, sends ON_STOP to them and stores
        // saveAllState() in its saved-state registry's bundle.
        new Instrumentation().callActivityOnSaveInstanceState(activity, bundle);
        // Restoring must read the fragment state under this same key. Nothing is stored when
        // saveAllState returns null.
        return bundle.getBundle("androidx.lifecycle.BundlableSavedStateRegistry.key").getBundle("android:support:fragments");
    }

    public SavedStateSaver(FragmentActivity activity) {
        this.activity = activity;
    }
}
