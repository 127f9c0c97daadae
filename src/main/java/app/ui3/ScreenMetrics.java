/*
 * Reads the display size from the system display metrics and classifies its width-to-height ratio.
 * It also links two ConstraintLayout children side by side and holds app-wide static lists of
 * ListItem objects. screenHeight is a snapshot taken when the class loads and is refreshed only by
 * refreshScreenSize, while the getters read live values on each call.
 */
package app.ui3;

import android.content.res.Resources;
import android.os.Environment;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Objects;

public class ScreenMetrics {
    public static int screenHeight;

    static {
        Objects.toString(Environment.getExternalStorageDirectory());
        String separator = File.separator;
        screenHeight = getScreenHeight();
        getScreenWidth();
    }

    /**
     * Narrow means width over height at or below 0.42. A 1080 by 2640 display gives about 0.41 and
     * counts as narrow; 1080 by 2400 gives 0.45 and does not.
     */
    public static boolean isNarrow() {
        return ((float) getScreenWidth() / (float) getScreenHeight()) <= 0.42f;
    }

    /**
     * At or above 0.85, so any landscape size is wide, and so is a 1080 by 1200 display (0.9).
     * Between 0.42 and 0.85 a display is neither narrow nor wide.
     */
    public static boolean isWide() {
        return ((float) getScreenWidth() / (float) getScreenHeight()) >= 0.85f;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    /**
     * Both views need ConstraintLayout params, or the casts throw ClassCastException. The params
     * are edited in place: second wraps its content and starts after first with a 20 px left
     * margin, and first's end is tied to second's start.
     */
    public static void linkViews(View first, View second) {
        ConstraintLayout.LayoutParams lp1 = (ConstraintLayout.LayoutParams) first.getLayoutParams();
        ConstraintLayout.LayoutParams lp2 = (ConstraintLayout.LayoutParams) second.getLayoutParams();

        lp2.width = ConstraintLayout.LayoutParams.WRAP_CONTENT;
        lp2.leftMargin = 20;
        lp2.startToEnd = first.getId();

        lp1.endToStart = second.getId();
        first.requestLayout();
    }

    /**
     * Call after the display size changes, such as on rotation, since screenHeight otherwise keeps
     * its old value.
     */
    public static void refreshScreenSize() {
        screenHeight = ScreenMetrics.getScreenHeight();
        ScreenMetrics.getScreenWidth();
    }

    public static boolean expanded = false;
    public static ArrayList<app.model.ListItem> items = new ArrayList<>();
    public static ArrayList<app.model.ListItem> pendingItems = new ArrayList<>();
    public static ArrayList<app.model.ListItem> selectedItems = new ArrayList<>();
    public static ArrayList<app.model.ListItem> hiddenItems = new ArrayList<>();
    public static ArrayList<app.model.ListItem> visibleItems = new ArrayList<>();

}
