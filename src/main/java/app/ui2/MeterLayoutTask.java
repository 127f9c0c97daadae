/*
 * Lays out parts of the home screen from measured view sizes. Kind 0 builds the level meter inside
 * inputArea and fits the clip/limit column and its spacer to inputArea's height. Any other kind
 * centres the output thumb icon and its spacer under the lock screen switch. Both branches read
 * sizes or screen positions, which are zero before layout has run. Kind 0 adds a LevelMeterView
 * and a bar FrameLayout holding four zero-sized coloured views. It then hands each view, with the
 * layout params it was added under, to the meter, which can resize it by changing those params.
 */
package app.ui2;

import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import app.meter.LevelMeterView;
import app.ui3.ScreenMetrics;
import jp.co.galsalin.f3control.MainActivity;
import jp.co.galsalin.f3control.R;

public final class MeterLayoutTask implements Runnable {
    public final HomeFragment screen;
    public final View root;
    /**
     * 0 selects the meter build; any other value selects thumb alignment.
     */
    public final int kind;

    public MeterLayoutTask(HomeFragment recorderFragment, View root, int kind) {
        this.kind = kind;
        this.screen = recorderFragment;
        this.root = root;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                // Each run of kind 0 creates and adds a new meter and bar, so running it again
                // adds another set of views to inputArea.
                this.screen.levelMeterView = new LevelMeterView(this.screen.getContext(), null);
                final HomeFragment recorderFragment = this.screen;
                int width = recorderFragment.inputArea.getWidth();
                int height = this.screen.inputArea.getHeight();
                // The meter takes inputArea's current pixel size at zero offset.
                FrameLayout.LayoutParams frame_layout_params_remain =
                        new FrameLayout.LayoutParams(width, height);
                frame_layout_params_remain.leftMargin = 0;
                frame_layout_params_remain.topMargin = 0;
                boolean isSevenIn = ScreenMetrics.expanded || ScreenMetrics.isWide() || ScreenMetrics.isNarrow();
                if (isSevenIn) {
                    ConstraintLayout root = this.root.findViewById(R.id.contentVi);
                    ConstraintSet set = new ConstraintSet();
                    set.clone(root);
                    // Narrow screens give the column 4% of the parent width; the other matching
                    // layouts give it 1.7%.
                    float ratio = ScreenMetrics.isNarrow() ? 0.04f : 0.017f;
                    // Adds the clipLimitView entry when it is absent.
                    set.constrainPercentWidth(R.id.clipLimitView, ratio);
                    set.applyTo(root);
                    root.setConstraintSet(null);
                    // applyTo writes the new width into the children's layout params, and
                    // requestLayout schedules a pass that uses it.
                    root.requestLayout();
                }

                ConstraintLayout.LayoutParams lpLimitView =
                        (ConstraintLayout.LayoutParams) recorderFragment.clipLimitView.getLayoutParams();

                // Example: height 100 gives min(19.23, 28) + 4 = 23.23, truncated to 23; from
                // height 145.6 up, the 28 cap holds and the margin is 32.
                int topMargin = (int) (Math.min(height / 5.2f, 28.f) + 4.f);
                lpLimitView.topMargin = topMargin;
                // Example: height 100 gives a bottom gap of max(5, 1) = 5 and a column height of
                // 100 - 23 - 5 = 72. Below height 20, integer division gives 0, so the gap stays
                // 1.
                lpLimitView.height =
                        frame_layout_params_remain.height - topMargin - Math.max(height / 20, 1);

                lpLimitView.bottomMargin = Math.max(height / 20, 1);

                recorderFragment.clipLimitView.setLayoutParams(lpLimitView);

                ConstraintLayout.LayoutParams spacer_layout_params;
                {
                    View spacer = this.root.findViewById(R.id.spacer_clip);
                    spacer_layout_params = (ConstraintLayout.LayoutParams) spacer.getLayoutParams();
                    // Copies the column's bottom margin, so the spacer height equals it after this
                    // runs.
                    spacer_layout_params.height = lpLimitView.bottomMargin;
                    spacer.setLayoutParams(spacer_layout_params);

                }
                
                // Added before the bar, so the bar, a later child of the same FrameLayout, is
                // drawn over the meter.
                this.screen.inputArea.addView(this.screen.levelMeterView, frame_layout_params_remain);

                FrameLayout frameLayout = new FrameLayout(this.screen.getContext(), null);
                // The bar and its four children start at zero size at the origin, so they cover no
                // area until their params change.
                FrameLayout.LayoutParams frame_layout_params_bar =
                        new FrameLayout.LayoutParams(0, 0);
                frame_layout_params_bar.leftMargin = 0;
                frame_layout_params_bar.topMargin = 0;
                this.screen.inputArea.addView(frameLayout, frame_layout_params_bar);

                View view = new View(this.screen.getContext(), null);
                FrameLayout.LayoutParams frame_layout_params_seg_a =
                        new FrameLayout.LayoutParams(0, 0);
                frame_layout_params_seg_a.leftMargin = 0;
                frame_layout_params_seg_a.topMargin = 0;
                // All four children share the inputlevelFG colour; only their params tell them
                // apart.
                view.setBackgroundColor(this.screen.getResources().getColor(R.color.inputlevelFG));
                frameLayout.addView(view, frame_layout_params_seg_a);

                View view2 = new View(this.screen.getContext(), null);
                FrameLayout.LayoutParams frame_layout_params_seg_b =
                        new FrameLayout.LayoutParams(0, 0);
                frame_layout_params_seg_b.leftMargin = 0;
                frame_layout_params_seg_b.topMargin = 0;
                view2.setBackgroundColor(this.screen.getResources().getColor(R.color.inputlevelFG));
                frameLayout.addView(view2, frame_layout_params_seg_b);

                View peak = new View(this.screen.getContext(), null);
                FrameLayout.LayoutParams frame_layout_params_peak =
                        new FrameLayout.LayoutParams(0, 0);
                frame_layout_params_peak.leftMargin = 0;
                frame_layout_params_peak.topMargin = 0;
                peak.setBackgroundColor(this.screen.getResources().getColor(R.color.inputlevelFG));
                frameLayout.addView(peak, frame_layout_params_peak);

                View dot = new View(this.screen.getContext(), null);
                FrameLayout.LayoutParams frame_layout_params_dot = new FrameLayout.LayoutParams(0, 0);
                frame_layout_params_dot.leftMargin = 0;
                frame_layout_params_dot.topMargin = 0;
                dot.setBackgroundColor(this.screen.getResources().getColor(R.color.inputlevelFG));
                frameLayout.addView(dot, frame_layout_params_dot);

                // Each view is stored with the very params object it was added under, so editing
                // those fields and setting them back moves or resizes it.
                LevelMeterView levelMeterView = this.screen.levelMeterView;
                levelMeterView.segmentViewA = view;
                levelMeterView.segmentParamsA = frame_layout_params_seg_a;

                levelMeterView.segmentViewB = view2;
                levelMeterView.segmentParamsB = frame_layout_params_seg_b;

                levelMeterView.barView = frameLayout;
                levelMeterView.barParams = frame_layout_params_bar;

                levelMeterView.peakView = peak;
                levelMeterView.peakParams = frame_layout_params_peak;

                levelMeterView.dotView = dot;
                levelMeterView.dotParams = frame_layout_params_dot;


                break;
            default:

                // centre the output thumb icon on the lock screen switch
                DisplayMetrics metrics = new DisplayMetrics();
                MainActivity.instance.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                int height_display = metrics.heightPixels;
                int w_SlideRecord = this.screen.lockScreenSwitch.getWidth();
                View slideRecord = this.screen.lockScreenSwitch;
                int[] location = new int[2];
                slideRecord.getLocationOnScreen(location);
                // getLocationOnScreen yields the switch's top-left corner; adding half its width
                // moves x to the switch's horizontal centre.
                Point gripCenter = new Point(location[0], location[1]);

                gripCenter.x += w_SlideRecord / 2;

                View grip = this.root.findViewById(R.id.outputThumb_icon);
                ConstraintLayout.LayoutParams _lp = (ConstraintLayout.LayoutParams) grip.getLayoutParams();
                double ratio = 0.055;
                // The icon width is taken as 5.5% of the display height, so half of that is
                // subtracted. Example: a switch centre at x 540 on a 2000-pixel-tall display gives
                // 540 - 55 = 485.
                _lp.leftMargin = (int) (gripCenter.x - (height_display * ratio) / 2.d);
                grip.setLayoutParams(_lp);

                View spacer = this.root.findViewById(R.id.spacer_lineout);
                ConstraintLayout.LayoutParams lp_spacer = (ConstraintLayout.LayoutParams) spacer.getLayoutParams();
                // The spacer takes the same left margin, so it stays in line with the icon.
                lp_spacer.leftMargin = _lp.leftMargin;
                spacer.setLayoutParams(lp_spacer);

                break;
        }
    }
}
