/*
 * Holds the views of one list row, stored as the caller passes them.
 */
package databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

/**
 * Views of one list_frag_item row.
 */
public final class ListItemBinding {
    /**
     * rootView and itemContainer are both ConstraintLayouts. The constructor stores each as given
     * and does not check whether they differ.
     */
    public final ConstraintLayout rootView;
    public final ImageView arrow;
    public final ConstraintLayout itemContainer;
    public final ImageView check;
    public final Guideline guildL;
    public final Guideline guildR;
    public final View separator;
    public final Space spacer;
    public final TextView txtTitle;
    public final TextView txtVal;

    /**
     * The arguments follow field order. Neighbours of the same type, such as arrow and check, or
     * guildL and guildR, compile when swapped, so the caller must keep the layout's order.
     */
    public ListItemBinding(ConstraintLayout rootView, ImageView arrow, ConstraintLayout itemContainer, ImageView check,
                           Guideline guildL, Guideline guildR, View separator, Space spacer, TextView txtTitle,
                           TextView txtVal) {
        this.rootView = rootView;
        this.arrow = arrow;
        this.itemContainer = itemContainer;
        this.check = check;
        this.guildL = guildL;
        this.guildR = guildR;
        this.separator = separator;
        this.spacer = spacer;
        this.txtTitle = txtTitle;
        this.txtVal = txtVal;
    }

    /**
     * Returns rootView, not itemContainer.
     */
    public ConstraintLayout getRoot() {
        return rootView;
    }
}
