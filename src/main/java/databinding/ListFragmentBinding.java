/*
 * Holds the views of the list screen, stored as the caller passes them.
 */
package databinding;

import android.widget.ImageView;
import android.widget.TextView;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Views of list_fragment.
 */
public final class ListFragmentBinding {
    public final ConstraintLayout rootView;
    public final ImageView btnReturn;
    public final ImageView btnReturnFake;
    public final RecyclerView listFrag;
    /**
     * listL is a ConstraintLayout, not the list itself. The RecyclerView is listFrag.
     */
    public final ConstraintLayout listL;
    public final TextView txtTitle;
    public final View viewTitle;

    /**
     * Two ImageViews, btnReturn and btnReturnFake, sit next to each other, and swapping them still
     * compiles but binds the wrong views.
     */
    public ListFragmentBinding(ConstraintLayout rootView, ImageView btnReturn, ImageView btnReturnFake,
                               RecyclerView listFrag, ConstraintLayout listL, TextView txtTitle, View viewTitle) {
        this.rootView = rootView;
        this.btnReturn = btnReturn;
        this.btnReturnFake = btnReturnFake;
        this.listFrag = listFrag;
        this.listL = listL;
        this.txtTitle = txtTitle;
        this.viewTitle = viewTitle;
    }

    /**
     * Returns the ConstraintLayout passed as rootView.
     */
    public ConstraintLayout getRoot() {
        return rootView;
    }
}
