package app.fileinfo;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

public class HideOnAnimationEnd extends AnimatorListenerAdapter {

    public final FinderFragment owner;

    public HideOnAnimationEnd(FinderFragment finderFragment) {
        this.owner = finderFragment;
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        super.onAnimationEnd(animator);
        // The image is hidden but still takes layout space, unlike GONE.
        owner.fadeOutImage.setVisibility(View.INVISIBLE);
    }
}
