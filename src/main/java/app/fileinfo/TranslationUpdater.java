/*
 * Moves one view of the file-information fragment sideways on each animator tick. Mode 0 shifts
 * menuTitleAnime, and any other mode shifts txtPathValAnime.
 */
package app.fileinfo;

import android.animation.ValueAnimator;

public final class TranslationUpdater implements ValueAnimator.AnimatorUpdateListener {

    public final TakeFileInformationFragment owner;
    public final int mode;

    public TranslationUpdater(TakeFileInformationFragment takeFileInformationFragment, int mode) {
        this.mode = mode;
        this.owner = takeFileInformationFragment;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {

        switch (mode) {
            case 0:
                // The cast needs an animator that produces floats, such as one from
                // ValueAnimator.ofFloat; any other value type throws ClassCastException.
                owner.binding.menuTitleAnime.setTranslationX((float) animation.getAnimatedValue());
                break;
            default:
                owner.binding.txtPathValAnime.setTranslationX((float) animation.getAnimatedValue());
                break;
        }
    }
}
