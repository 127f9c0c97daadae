/*
 * Finds a view by id below a root view. The root itself is excluded.
 */
package app.view;

import android.view.View;
import android.view.ViewGroup;

/**
 * Looks a view up by id among the children of a root view.
 */
public final class ViewFinder {
    private ViewFinder() {
    }

    public static <T extends View> T find(View rootView, int id) {
        return findChildView(rootView, id);
    }

    /**
     * Returns null when the root is not a ViewGroup. Otherwise it asks each child's findViewById
     * in index order and returns the first hit. A match deep inside child 0 wins over one in child
     * 1.
     */
    public static <T extends View> T findChildView(View rootView, int id) {
        if (!(rootView instanceof ViewGroup)) {
            return null;
        }
        ViewGroup rootViewGroup = (ViewGroup) rootView;
        for (int i = 0; i < rootViewGroup.getChildCount(); i++) {
            T view = rootViewGroup.getChildAt(i).findViewById(id);
            if (view != null) {
                return view;
            }
        }
        return null;
    }
}
