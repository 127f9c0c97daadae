/*
 * Hides fadeOutImg (visibility 4, INVISIBLE) when the back-navigation slide ends, so the snapshot
 * of the level just left no longer shows.
 */
package menu;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.widget.ImageView;

public class HideFadeOutImageListener extends AnimatorListenerAdapter {
    public final MenuFragment menu;

    public HideFadeOutImageListener(MenuFragment menu) {
        this.menu = menu;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        ImageView fadeOutImg = menu.binding.fadeOutImg;
        fadeOutImg.setVisibility(4);
    }
}
