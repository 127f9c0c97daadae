/*
 * Groups the views of the menu screen so a fragment can reach them through one object. It looks
 * nothing up itself: each field holds exactly what the caller passed in.
 */
package app.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Views of fragment_menu_f3, in the order MenuFragment passes them.
 */
public final class MenuBinding {
    public final FrameLayout root;
    public final ImageView btnReturn;
    /**
     * HideFadeOutImageListener makes this view invisible when the back slide ends, so it must stay
     * set while that animation runs.
     */
    public final ImageView fadeOutImg;
    public final ProgressBar progressBar;
    public final RecyclerView menuRecycle;
    public final ConstraintLayout parentMenu;
    /**
     * HideStayBehindImageListener makes this view invisible when the forward slide ends.
     */
    public final ImageView stayBehindImg;
    public final TextView txtTitle;
    public final View viewTitle;

    /**
     * The arguments are stored in declaration order. Two ImageViews, btnReturn and fadeOutImg, sit
     * side by side, and swapping them still compiles.
     */
    public MenuBinding(FrameLayout root, ImageView btnReturn, ImageView fadeOutImg, ProgressBar progressBar,
                       RecyclerView menuRecycle, ConstraintLayout parentMenu, ImageView stayBehindImg,
                       TextView txtTitle, View viewTitle) {
        this.root = root;
        this.btnReturn = btnReturn;
        this.fadeOutImg = fadeOutImg;
        this.progressBar = progressBar;
        this.menuRecycle = menuRecycle;
        this.parentMenu = parentMenu;
        this.stayBehindImg = stayBehindImg;
        this.txtTitle = txtTitle;
        this.viewTitle = viewTitle;
    }
}
