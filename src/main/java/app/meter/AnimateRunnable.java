/*
 * Restarts the level meter's fall-off animations from a new value. Kind 0 drives the peak bar
 * (peakView) and its dot marker through widthAnimator1 and marginAnimator1. Any other kind drives
 * segmentViewA and segmentViewB through widthAnimator2 and marginAnimator2. Each run snaps the bar
 * to targetWidth and lets it shrink to 0 over 2000 ms. When withMargin is set, it also snaps the
 * marker to marginValue and slides it left over the same time. LevelAnimatorListener applies the
 * animated frames.
 */
package app.meter;

public final class AnimateRunnable
implements Runnable {
    public final int kind;
    public final float marginValue;
    public final float targetWidth;
    public final LevelMeterView view;
    public final boolean withMargin;

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                // Cleared first, because while marginAnimating is true the kind-0 frame listener
                // cancels widthAnimator1 on its next frame, which would stop the restart below.
                this.view.marginAnimating = false;
                this.view.peakParams.width = (int)this.targetWidth;
                this.view.peakView.setLayoutParams(this.view.peakParams);
                this.view.widthAnimator1.cancel();
                // Starts from the truncated width, so a target of 120.7 px animates from 120 down
                // to 0.
                this.view.widthAnimator1.setFloatValues(new float[]{this.view.peakParams.width, 0.0f});
                this.view.widthAnimator1.setDuration(2000L);
                this.view.widthAnimator1.start();
                if (!this.withMargin) return;
                this.view.marginNow = this.marginValue;
                this.view.dotParams.leftMargin = (int)this.view.marginNow;
                this.view.dotView.setLayoutParams(this.view.dotParams);
                this.view.marginAnimator1.cancel();
                // Ends at minus the dot's own width, which puts it just past the left edge; the
                // copied duration makes dot and bar finish together.
                this.view.marginAnimator1.setFloatValues(new float[]{this.view.dotParams.leftMargin, - this.view.dotParams.width});
                this.view.marginAnimator1.setDuration(this.view.widthAnimator1.getDuration());
                this.view.marginAnimator1.start();
                return;
            }
        }
        this.view.widthAnimating = false;
        this.view.segmentParamsA.width = (int)this.targetWidth;
        this.view.segmentViewA.setLayoutParams(this.view.segmentParamsA);
        this.view.widthAnimator2.cancel();
        this.view.widthAnimator2.setFloatValues(new float[]{this.view.segmentParamsA.width, 0.0f});
        this.view.widthAnimator2.setDuration(2000L);
        this.view.widthAnimator2.start();
        if (!this.withMargin) return;
        this.view.marginA = this.marginValue;
        this.view.segmentParamsB.leftMargin = (int)this.view.marginA;
        this.view.segmentViewB.setLayoutParams(this.view.segmentParamsB);
        this.view.marginAnimator2.cancel();
        this.view.marginAnimator2.setFloatValues(new float[]{this.view.segmentParamsB.leftMargin, - this.view.segmentParamsB.width});
        this.view.marginAnimator2.setDuration(this.view.widthAnimator2.getDuration());
        this.view.marginAnimator2.start();
    }

    public AnimateRunnable(LevelMeterView levelMeterView, float targetWidth, boolean withMargin, float marginValue, int kind) {
        this.kind = kind;
        this.view = levelMeterView;
        this.targetWidth = targetWidth;
        this.withMargin = withMargin;
        this.marginValue = marginValue;
    }
}
