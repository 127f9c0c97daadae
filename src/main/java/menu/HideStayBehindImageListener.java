/*
 * Hides stayBehindImg (visibility 4, INVISIBLE) when the forward slide-in of parentMenu ends,
 * removing the snapshot of the previous level that updatePreview(false) drew.
 */
package menu;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.widget.ImageView;

public class HideStayBehindImageListener extends AnimatorListenerAdapter {
    public final MenuFragment menu;

    public HideStayBehindImageListener(MenuFragment menu) {
        this.menu = menu;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        ImageView stayBehindImg = menu.binding.stayBehindImg;
        stayBehindImg.setVisibility(4);
    }
}
