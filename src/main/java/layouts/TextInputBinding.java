/*
 * Holds the views of the text input screen, stored as the caller passes them.
 */
package layouts;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * Views of fragment_text_input, in the order TextInputFragment passes them.
 */
public final class TextInputBinding {
    public final ConstraintLayout root;
    public final ImageView btnReturn;
    /**
     * editCount is a TextView, kept apart from the EditText that the user types into.
     */
    public final TextView editCount;
    public final EditText editText;
    public final ImageButton enterButton;
    public final ConstraintLayout listL;
    /**
     * returnFake is an ImageButton, while btnReturn is an ImageView. The two are separate views.
     */
    public final ImageButton returnFake;
    public final TextView txtTitle;
    public final View viewTitle;

    /**
     * The arguments are stored in field order. Both ConstraintLayouts, root and listL, and both
     * ImageButtons compile when swapped, so the caller must keep the declared order.
     */
    public TextInputBinding(ConstraintLayout root, ImageView btnReturn, TextView editCount, EditText editText,
                            ImageButton enterButton, ConstraintLayout listL, ImageButton returnFake,
                            TextView txtTitle, View viewTitle) {
        this.root = root;
        this.btnReturn = btnReturn;
        this.editCount = editCount;
        this.editText = editText;
        this.enterButton = enterButton;
        this.listL = listL;
        this.returnFake = returnFake;
        this.txtTitle = txtTitle;
        this.viewTitle = viewTitle;
    }
}
