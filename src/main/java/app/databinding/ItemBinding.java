/*
 * Holds the views of one PFL list row. bind looks up the separator, title and value views inside
 * the inflated row.
 */
package app.databinding;

import android.view.View;
import android.widget.TextView;

import jp.co.galsalin.f3control.R;

/**
 * Views of one pfl_recycleview_item row; the row itself is itemContainer.
 */
public final class ItemBinding {
    public final View itemContainer;
    public final View pflSeparator;
    public final TextView txtTitle;
    public final TextView txtVal;

    public ItemBinding(View itemContainer, View pflSeparator, TextView txtTitle, TextView txtVal) {
        this.itemContainer = itemContainer;
        this.pflSeparator = pflSeparator;
        this.txtTitle = txtTitle;
        this.txtVal = txtVal;
    }

    /**
     * itemContainer is the row view that bind received, so it also serves as the root.
     */
    public View getRoot() {
        return itemContainer;
    }

    /**
     * findViewById also checks the row view itself. An id that the row lacks yields null for that
     * field.
     */
    public static ItemBinding bind(View view) {
        return new ItemBinding(view, view.findViewById(R.id.pfl_separator),
                view.findViewById(R.id.txtTitle), view.findViewById(R.id.txtVal));
    }
}
