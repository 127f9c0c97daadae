/*
 * Holds the views of one list row so callers can reach them through one object. A caller can fill
 * every slot through the constructor, or use bind, which fills only a few and leaves the rest
 * null.
 */
package app.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import androidx.constraintlayout.widget.Guideline;

import app.view.ViewFinder;
import jp.co.galsalin.f3control.R;

/**
 * Views of one list row: a menu row (recycleview_menu_item, built by MenuFragment) or a PFL row
 * (pfl_recycleview_item, built by bind). Views a row layout lacks stay null.
 */
public final class ItemBinding {
    public final View root;
    public final ImageView arrow;
    public final View itemContainer;
    public final Guideline guildL;
    public final Guideline guildR;
    public final View menuSeparator;
    public final Space spacer;
    public final TextView txtTitle;
    public final TextView txtVal;
    /**
     * This field is neither final nor a constructor argument, so only bind sets it. Objects built
     * through the constructor keep it null until a caller assigns it.
     */
    public View pflSeparator;

    public ItemBinding(View root, ImageView arrow, View itemContainer, Guideline guildL, Guideline guildR,
                       View menuSeparator, Space spacer, TextView txtTitle, TextView txtVal) {
        this.root = root;
        this.arrow = arrow;
        this.itemContainer = itemContainer;
        this.guildL = guildL;
        this.guildR = guildR;
        this.menuSeparator = menuSeparator;
        this.spacer = spacer;
        this.txtTitle = txtTitle;
        this.txtVal = txtVal;
    }

    /**
     * The row view fills both the root and itemContainer slots. ViewFinder searches only the
     * children of view, so an id carried by the row view itself is never matched and leaves that
     * field null.
     */
    public static ItemBinding bind(View view) {
        ItemBinding binding = new ItemBinding(view, null, view, null, null, null, null,
                (TextView) ViewFinder.find(view, R.id.txtTitle), (TextView) ViewFinder.find(view, R.id.txtVal));
        binding.pflSeparator = ViewFinder.find(view, R.id.pfl_separator);
        return binding;
    }
}
