package app.binding;

import android.view.View;

/**
 * Root of the home screen layout; the views themselves are looked up by the fragment.
 */
public final class HomeViews {
    public final View root;

    public HomeViews(View root) {
        this.root = root;
    }

    public static HomeViews bind(View v) {
        return new HomeViews(v);
    }

    public View getRoot() {
        return root;
    }
}
