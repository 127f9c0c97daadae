/*
 * Loops a horizontal scroll of the file-name text: when HomeFragment's fadeAnimator ends, it gets
 * a new range and duration and is started again.
 */
package app.ui2;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;

public class ScrollAnimationListener extends AnimatorListenerAdapter {
    public final HomeFragment screen;

    public ScrollAnimationListener(HomeFragment recorderFragment) {
        this.screen = recorderFragment;
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        super.onAnimationEnd(animator);
        // Restarts the scroll only while fileNameScrollStopped is false. It runs from pw to -w_text, so the
        // text enters at the right edge and leaves fully past the left.
        if (!this.screen.fileNameScrollStopped) {
            try {
                int w_text = this.screen.fileNameAnimeText.getMeasuredWidth();
                int pw = this.screen.fileNameParentWidth;
                HomeFragment recorderFragment = this.screen;
                ValueAnimator valueAnimator = recorderFragment.fadeAnimator;
                float[] fArr = new float[2];
                fArr[0] = (float) pw;
                fArr[1] = ((float) w_text) * -1.0f;
                valueAnimator.setFloatValues(fArr);
                // Example: pw 400 and w_text 200 give 0.5 × 20000 = 10000 ms, then 10000 × 400 /
                // 600 adds 6666, for 16666 ms; wider text scrolls longer.
                long duration_base = (long) (Math.abs(((float) w_text) / ((float) pw)) * 20000.f);
                duration_base += (long) ((duration_base) * ((float) pw / ((float) (pw + w_text))));
                this.screen.fadeAnimator.setDuration(duration_base);
                // Each pass waits 200 ms before it moves.
                this.screen.fadeAnimator.setStartDelay(200);
                this.screen.fadeAnimator.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
