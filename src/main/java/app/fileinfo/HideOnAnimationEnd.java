package app.fileinfo;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

public class HideOnAnimationEnd extends AnimatorListenerAdapter {

    public final FinderFragment owner;

    public HideOnAnimationEnd(FinderFragment finderFragment) {
        this.owner = finderFragment;
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        super.onAnimationEnd(animator);
        // 4 is View.INVISIBLE: the image is hidden but still takes layout space, unlike GONE.
        owner.fadeOutImage.setVisibility(4);
    }
}
