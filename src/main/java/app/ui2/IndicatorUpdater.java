/*
 * Swaps the left and right indicator images on HomeFragment when run, choosing the limit pair for
 * kind 0 and the clip pair for any other kind, with each side on or off by its own flag.
 */
package app.ui2;

import jp.co.galsalin.f3control.R;

public final class IndicatorUpdater implements Runnable {
    public final int kind;
    public final HomeFragment screen;
    /**
     * Captured at construction, so the images show the state when the updater was built, not when
     * it runs.
     */
    public final boolean leftActive, rightActive;

    public IndicatorUpdater(HomeFragment recorderFragment, boolean leftActive, boolean rightActive, int kind) {
        this.kind = kind;
        this.screen = recorderFragment;
        this.leftActive = leftActive;
        this.rightActive = rightActive;
    }

    @Override
    public final void run() {
        switch (kind) {
            // Both branches use clip_indicator_off for the off state, so an inactive limit
            // indicator looks the same as an inactive clip one.
            case 0:
                // limit
                this.screen.limitIndicatorLeft.setImageDrawable(
                        this.screen.getResources().getDrawable(leftActive ? R.drawable.limit_indicator_on : R.drawable.clip_indicator_off)
                );
                this.screen.limitIndicatorRight.setImageDrawable(
                        this.screen.getResources().getDrawable(rightActive ? R.drawable.limit_indicator_on : R.drawable.clip_indicator_off)
                );
                break;
            default:

                // clip
                this.screen.clipIndicatorLeft.setImageDrawable(
                        this.screen.getResources().getDrawable(leftActive ? R.drawable.clip_indicator_on : R.drawable.clip_indicator_off)
                );
                this.screen.clipIndicatorRight.setImageDrawable(
                        this.screen.getResources().getDrawable(rightActive ? R.drawable.clip_indicator_on : R.drawable.clip_indicator_off)
                );
                break;
        }
    }
}
