/*
 * One animation-frame listener shared by four targets; the constructor that is used fixes kind and
 * target. Kind 0 moves a SwitchView thumb vertically, and kind 1 fades and scales
 * ConnectingFragment's dialog. Kind 2 scrolls HomeFragment's file name text, and kind 3 scrolls a
 * FinderAdapter marquee text. Each reads the animator's value as a Float, so the animator has to
 * produce float values.
 */
package app.meter;

import android.animation.ValueAnimator;
import android.widget.TextView;

import app.fileinfo.FinderFragment;
import app.ui2.ConnectingFragment;
import app.ui2.HomeFragment;
import jp.co.galsalin.f3control.controls.SwitchView;

public final class SwitchAnimatorListener
implements ValueAnimator.AnimatorUpdateListener {
    public final int kind;
    public final Object target;

    @Override
    public final void onAnimationUpdate(ValueAnimator object) {
        switch (this.kind) {
            case 0: {
                ((SwitchView)this.target).thumb.setTranslationY(((Float)object.getAnimatedValue()).floatValue());
                return;
            }
            case 1: {
                ConnectingFragment connectingFragment = (ConnectingFragment)this.target;
                float value = ((Float)object.getAnimatedValue()).floatValue();
                // One value drives opacity and both scales, so 0.5 shows the dialog half
                // transparent at half size.
                connectingFragment.dialogView.setAlpha(value);
                connectingFragment.dialogView.setScaleX(value);
                connectingFragment.dialogView.setScaleY(value);
                return;
            }
            case 2: {
                // Any exception from this frame is dropped, and the text stays where it was.
                try {
                    ((HomeFragment)this.target).fileNameAnimeText.setTranslationX(((Float)object.getAnimatedValue()).floatValue());
                    return;
                }
                catch (Exception exception) {
                    return;
                }
            }
        }
        try {
            TextView scrollText = ((FinderFragment.FinderAdapter)this.target).marqueeView;
            // With no marquee view left, the animator is cancelled so no further frames arrive.
            if (scrollText == null) {
                ((FinderFragment.FinderAdapter)this.target).marqueeAnimator.cancel();
            } else {
                scrollText.setTranslationX(((Float)object.getAnimatedValue()).floatValue());
            }
            return;
        }
        catch (Exception exception) {
            // After any failure the marquee animator is cancelled as well, and a failure in that
            // cancel is also dropped.
            try {
                ((FinderFragment.FinderAdapter)this.target).marqueeAnimator.cancel();
            }
            catch (Exception exception2) {
            }
            return;
        }
    }

    public SwitchAnimatorListener(SwitchView switchView) {
        this.kind = 0;
        this.target = switchView;
    }

    public SwitchAnimatorListener(ConnectingFragment connectingFragment) {
        this.kind = 1;
        this.target = connectingFragment;
    }

    public SwitchAnimatorListener(HomeFragment homeFragment) {
        this.kind = 2;
        this.target = homeFragment;
    }

    public SwitchAnimatorListener(FinderFragment.FinderAdapter finderAdapter) {
        this.kind = 3;
        this.target = finderAdapter;
    }
}
