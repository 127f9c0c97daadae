/*
 * Holds the views of the file information screen so the screen's code can reach them through one
 * object. It looks nothing up: every field keeps the view the caller passed, and getRoot hands
 * back the top ConstraintLayout.
 */
package app.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

/**
 * Views of fragment_take_file_information, in the order TakeFileInformationFragment passes them.
 */
public final class TakeFileInformationBinding {
    public final ConstraintLayout root;
    public final TextView btnPlay;
    public final ImageView btnReturn;
    /**
     * These are ConstraintLayout guidelines. They only mark positions that other views are
     * constrained to, and draw nothing.
     */
    public final Guideline guildBottom;
    public final Guideline guildLeft;
    public final Guideline guildRight;
    public final TextView menuTitle;
    /**
     * This is a second TextView kept next to menuTitle. Both are separate views, so text set on
     * one does not reach the other.
     */
    public final TextView menuTitleAnime;
    public final FrameLayout pathParent;
    public final View separator2;
    public final View separator3;
    public final FrameLayout titleParent;
    public final TextView txtDate;
    public final TextView txtDateVal;
    public final TextView txtFormat;
    public final TextView txtFormatVal;
    public final TextView txtLength;
    public final TextView txtLengthVal;
    public final TextView txtPath;
    public final TextView txtPathColon;
    public final TextView txtPathVal;
    /**
     * This is a separate TextView from txtPathVal. The two do not share their text.
     */
    public final TextView txtPathValAnime;
    public final TextView txtTime;
    public final TextView txtTimeVal;
    public final View viewTitle;

    /**
     * The arguments are stored in the order the fields are declared. Most of them are TextViews,
     * so passing two in swapped order, such as txtDate and txtDateVal, still compiles but binds
     * the wrong views. A caller must follow the layout's order exactly.
     */
    public TakeFileInformationBinding(ConstraintLayout root, TextView btnPlay, ImageView btnReturn, Guideline guildBottom,
                                      Guideline guildLeft, Guideline guildRight, TextView menuTitle, TextView menuTitleAnime,
                                      FrameLayout pathParent, View separator2, View separator3, FrameLayout titleParent,
                                      TextView txtDate, TextView txtDateVal, TextView txtFormat, TextView txtFormatVal,
                                      TextView txtLength, TextView txtLengthVal, TextView txtPath, TextView txtPathColon,
                                      TextView txtPathVal, TextView txtPathValAnime, TextView txtTime, TextView txtTimeVal,
                                      View viewTitle) {
        this.root = root;
        this.btnPlay = btnPlay;
        this.btnReturn = btnReturn;
        this.guildBottom = guildBottom;
        this.guildLeft = guildLeft;
        this.guildRight = guildRight;
        this.menuTitle = menuTitle;
        this.menuTitleAnime = menuTitleAnime;
        this.pathParent = pathParent;
        this.separator2 = separator2;
        this.separator3 = separator3;
        this.titleParent = titleParent;
        this.txtDate = txtDate;
        this.txtDateVal = txtDateVal;
        this.txtFormat = txtFormat;
        this.txtFormatVal = txtFormatVal;
        this.txtLength = txtLength;
        this.txtLengthVal = txtLengthVal;
        this.txtPath = txtPath;
        this.txtPathColon = txtPathColon;
        this.txtPathVal = txtPathVal;
        this.txtPathValAnime = txtPathValAnime;
        this.txtTime = txtTime;
        this.txtTimeVal = txtTimeVal;
        this.viewTitle = viewTitle;
    }

    /**
     * Returns the ConstraintLayout given as root, which is the screen's top view.
     */
    public ConstraintLayout getRoot() {
        return root;
    }
}
