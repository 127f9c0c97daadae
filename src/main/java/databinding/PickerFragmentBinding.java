/*
 * Holds the views of the picker screen, stored as the caller passes them.
 */
package databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Views of picker_frag.
 */
public final class PickerFragmentBinding {
    public final ConstraintLayout rootView;
    public final ImageView btnReturn;
    /**
     * This is a plain View rather than a RecyclerView row, so it stays the same object while the
     * list below it scrolls.
     */
    public final View highLightItem;
    public final RecyclerView recyclePicker;
    public final TextView txtTitle;
    public final View viewTitle;

    /**
     * The arguments are stored in field order, so the caller must pass them exactly as declared.
     */
    public PickerFragmentBinding(ConstraintLayout rootView, ImageView btnReturn, View highLightItem,
                                 RecyclerView recyclePicker, TextView txtTitle, View viewTitle) {
        this.rootView = rootView;
        this.btnReturn = btnReturn;
        this.highLightItem = highLightItem;
        this.recyclePicker = recyclePicker;
        this.txtTitle = txtTitle;
        this.viewTitle = viewTitle;
    }

    public ConstraintLayout getRoot() {
        return rootView;
    }
}
