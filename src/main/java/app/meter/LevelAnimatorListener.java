/*
 * Applies each animation frame of the level meter to its layout. Kind 0 sets the peak bar width,
 * kind 1 the dot's left margin, kind 2 segmentViewA's width, and any other kind segmentViewB's
 * left margin. Each also keeps the float in a LevelMeterView field (widthNow, marginNow, widthA,
 * marginA) and then truncates it to whole pixels. AnimateRunnable loads the animators with float
 * values, which is what lets the Float casts hold.
 */
package app.meter;

import android.animation.ValueAnimator;

public final class LevelAnimatorListener
implements ValueAnimator.AnimatorUpdateListener {
    public final int kind;
    public final LevelMeterView owner;

    @Override
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        switch (this.kind) {
            case 0: {
                // A set marginAnimating flag turns this frame into a one-shot stop: the flag is
                // cleared and widthAnimator1 cancelled, and no width is applied.
                if (this.owner.marginAnimating) {
                    this.owner.marginAnimating = false;
                    this.owner.widthAnimator1.cancel();
                    return;
                }
                this.owner.widthNow = ((Float)valueAnimator.getAnimatedValue()).floatValue();
                this.owner.peakParams.width = (int)this.owner.widthNow;
                this.owner.peakView.setLayoutParams(this.owner.peakParams);
                return;
            }
            case 1: {
                LevelMeterView levelMeterView = this.owner;
                levelMeterView.marginNow = ((Float)valueAnimator.getAnimatedValue()).floatValue();
                levelMeterView.dotParams.leftMargin = (int)levelMeterView.marginNow;
                levelMeterView.dotView.setLayoutParams(levelMeterView.dotParams);
                return;
            }
            case 2: {
                // Same one-shot stop as kind 0, here with widthAnimating and widthAnimator2.
                if (this.owner.widthAnimating) {
                    this.owner.widthAnimating = false;
                    this.owner.widthAnimator2.cancel();
                    return;
                }
                this.owner.widthA = ((Float)valueAnimator.getAnimatedValue()).floatValue();
                this.owner.segmentParamsA.width = (int)this.owner.widthA;
                this.owner.segmentViewA.setLayoutParams(this.owner.segmentParamsA);
                return;
            }
        }
        LevelMeterView levelMeterView = this.owner;
        levelMeterView.marginA = ((Float)valueAnimator.getAnimatedValue()).floatValue();
        levelMeterView.segmentParamsB.leftMargin = (int)levelMeterView.marginA;
        levelMeterView.segmentViewB.setLayoutParams(levelMeterView.segmentParamsB);
    }

    public LevelAnimatorListener(LevelMeterView levelMeterView, int kind) {
        this.kind = kind;
        this.owner = levelMeterView;
    }
}
