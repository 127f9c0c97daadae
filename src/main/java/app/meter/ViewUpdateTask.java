/*
 * Runs one of twelve small UI updates, picked by kind, on the object given to the constructor.
 * Kind 0 lays out LevelMeterView's bar rectangles and child bars, and kind 1 sizes OutputView's
 * track and thumb. Kind 7 fills FinderFragment's card details from ResponseParser. The other kinds
 * each make a short call, such as refreshing an adapter, toggling a button background or starting
 * an animation. The target is stored as Object and cast back in each case, so only the
 * constructors keep kind and target matched.
 */
package app.meter;

import android.content.res.Resources;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import app.ble.ResponseParser;
import app.fileinfo.FinderFragment;
import app.fileinfo.MenuDelayCallback;
import app.ui2.ConnectingFragment;
import app.ui2.HomeFragment;
import app.ui2.TextInputFragment;
import app.ui3.FragmentNavigator;

import jp.co.galsalin.f3control.controls.OutputView;
import jp.co.galsalin.f3control.controls.SwitchView;
import jp.co.galsalin.f3control.screen.BLEListView;
import jp.co.galsalin.f3control.screen.ScanCleanupTask;

import menu.MenuFragment;

public final class ViewUpdateTask
implements Runnable {
    /**
     * Selects the switch case; any value outside 0 to 10 falls through to the ScanCleanupTask code
     * at the end.
     */
    public final int kind;
    public final Object target;

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                // Lays out the meter bars once the view has its size.
                LevelMeterView levelMeterView = (LevelMeterView)this.target;
                // Drops any still-queued post of this layout task so it does not run a second
                // time.
                levelMeterView.removeCallbacks(levelMeterView.drawTask);
                RectF bounds = new RectF(0.0f, 0.0f, levelMeterView.getWidth(), levelMeterView.getHeight());
                // Leaves a band at the top for the labels: a 104 px view gets min(20, 28) + 4 = 24
                // px, and the 28 cap limits taller views to 32.
                float top = Math.min(levelMeterView.getHeight() / 5.2f, 28.0f) + 4.0f;
                // The left inset is height × 1.7 / 6, about 29.5 px for a 104 px view; the right
                // side also keeps 8 dp, converted with the system density.
                float left = bounds.height() / 2.0f / 3.0f * 1.7f;
                float right = levelMeterView.getWidth() - left - (int)(8 * Resources.getSystem().getDisplayMetrics().density);
                levelMeterView.barRect = new RectF(left, top, right, levelMeterView.getHeight());
                // Gap between the two rows: a twentieth of the bar height, but at least 1 px.
                float gap = Math.max(levelMeterView.barRect.height() / 20.0f, 1.0f);
                RectF barRect = levelMeterView.barRect;
                // The upper row fills the upper half of the bar less the gap; with top 24 in a 104
                // px view (bar 80, gap 4) it spans 24 to 60.
                levelMeterView.topRect = new RectF(barRect.left, barRect.top, barRect.right, barRect.height() / 2.0f + barRect.top - gap);
                RectF topRect = levelMeterView.topRect;
                float bottomTop = topRect.bottom + gap;
                // The lower row starts one gap below and copies the upper row's height, giving 64
                // to 100 in the same example.
                levelMeterView.bottomRect = new RectF(topRect.left, bottomTop, topRect.right, topRect.height() + bottomTop);
                levelMeterView.barParams.width = (int)levelMeterView.barRect.width();
                levelMeterView.barParams.height = (int)levelMeterView.barRect.height();
                levelMeterView.barParams.leftMargin = (int)levelMeterView.barRect.left;
                levelMeterView.barParams.topMargin = (int)levelMeterView.barRect.top;
                levelMeterView.barView.setLayoutParams(levelMeterView.barParams);
                // Segments A and peak start at zero width, so the meter shows empty until the
                // first animation.
                levelMeterView.segmentParamsA.width = 0;
                levelMeterView.segmentParamsA.height = (int)levelMeterView.topRect.height();
                levelMeterView.segmentParamsA.leftMargin = 0;
                levelMeterView.segmentParamsA.topMargin = 0;
                levelMeterView.segmentViewA.setLayoutParams(levelMeterView.segmentParamsA);
                levelMeterView.segmentParamsB.width = 0;
                levelMeterView.segmentParamsB.height = levelMeterView.segmentParamsA.height;
                // A margin of -500 keeps segment B off to the left until AnimateRunnable places
                // it; the dot gets the same treatment below.
                levelMeterView.segmentParamsB.leftMargin = -500;
                levelMeterView.segmentParamsB.topMargin = 0;
                levelMeterView.segmentViewB.setLayoutParams(levelMeterView.segmentParamsB);
                levelMeterView.peakParams.width = 0;
                levelMeterView.peakParams.height = (int)levelMeterView.bottomRect.height();
                levelMeterView.peakParams.leftMargin = 0;
                // Puts the peak row one gap below segment A, matching the gap between the two
                // drawn rows.
                levelMeterView.peakParams.topMargin = (int)(levelMeterView.segmentParamsA.height + gap);
                levelMeterView.peakView.setLayoutParams(levelMeterView.peakParams);
                levelMeterView.dotParams.width = 0;
                levelMeterView.dotParams.height = levelMeterView.peakParams.height;
                levelMeterView.dotParams.leftMargin = -500;
                levelMeterView.dotParams.topMargin = levelMeterView.peakParams.topMargin;
                levelMeterView.dotView.setLayoutParams(levelMeterView.dotParams);
                // Redraws now that barRect is set, since onDraw drew nothing while it was null.
                levelMeterView.invalidate();
                return;
            }
            case 1: {
                // Sizes the track and the thumb once the view has its size.
                OutputView outputView = (OutputView)this.target;
                // The track bounds start as the whole view and are inset by the thumb size below.
                outputView.bounds = new RectF(0.0f, 0.0f, outputView.getWidth(), outputView.getHeight());
                RectF trackRect = outputView.bounds;
                float left = trackRect.left;
                float top = trackRect.top;
                // frameBounds is a square with side height / 2.5 at the top-left; a 75 px view
                // gives 30 px, so thumbSize = 30 / 3 × 1.7 = 17.
                outputView.frameBounds = new RectF(left, top, trackRect.height() / 2.5f + left, outputView.bounds.height() / 2.5f + outputView.bounds.top);
                float thumbSize = outputView.frameBounds.width() / 3.0f * 1.7f;
                outputView.thumbSize = thumbSize;
                // Insetting by thumbSize lets the thumb, 2 × thumbSize wide, stay inside the view
                // when it is centered on either end of the track.
                outputView.bounds.left += thumbSize;
                outputView.bounds.right -= thumbSize;
                outputView.outlinePaint.setStrokeWidth(thumbSize / 5.0f);
                outputView.frameBounds.top = outputView.bounds.top;
                outputView.thumbParams.height = outputView.thumbParams.width = (int)(2.0f * outputView.thumbSize);
                outputView.thumbParams.topMargin = (int)outputView.bounds.top;
                // When stateRestored is set, the current left margin is kept. Otherwise the thumb
                // is centered on the left end of the track: 17 − 17 = 0 in the example.
                if (!outputView.stateRestored) {
                    outputView.thumbParams.leftMargin = (int)(outputView.bounds.left - outputView.thumbSize);
                }
                outputView.thumb.setLayoutParams(outputView.thumbParams);
                outputView.updateTouchBounds();
                outputView.invalidate();
                return;
            }
            case 2: {
                SwitchView switchView = (SwitchView)this.target;
                // Drops any pending posts of updateRunnable before redrawing the switch.
                switchView.removeCallbacks(switchView.updateRunnable);
                switchView.invalidate();
                return;
            }
            case 3: {
                ((ConnectingFragment)this.target).startPulseAnimation();
                return;
            }
            case 4: {
                HomeFragment.RefreshTask refreshTask = (HomeFragment.RefreshTask)this.target;
                ImageButton button = refreshTask.button;
                Drawable background = button.getBackground();
                Drawable primary = refreshTask.onDrawable;
                // Compares by reference, so only the exact onDrawable instance turns into
                // offDrawable; any other background becomes onDrawable, and repeated runs
                // alternate the two.
                button.setBackground(background == primary ? refreshTask.offDrawable : primary);
                return;
            }
            case 5: {
                TextInputFragment.submit((TextInputFragment)this.target);
                return;
            }
            case 6: {
                FinderFragment finderFragment = (FinderFragment)this.target;
                // INVISIBLE hides the spinner but keeps its space in the layout.
                finderFragment.progressBar.setVisibility(View.INVISIBLE);
                finderFragment.adapter.notifyDataSetChanged();
                return;
            }
            case 7: {
                FinderFragment finderFragment = ((MenuDelayCallback)this.target).owner;
                Log.i("amz", "updateScreen");
                ResponseParser.MediaInfo cardInfo = ResponseParser.instance.mediaInfo;
                // Nothing on screen changes while the media info is not valid.
                if (cardInfo.valid) {
                    View infoView = finderFragment.cardInfo;
                    if (infoView != null) {
                        infoView.setVisibility(View.VISIBLE);
                    }
                    // The two sizes are looked up separately because free size and card size each
                    // carry their own unit code.
                    String freeUnit = FragmentNavigator.unitName(cardInfo.freeSizeUnit);
                    String sizeUnit = FragmentNavigator.unitName(cardInfo.cardSizeUnit);
                    finderFragment.txtFreeVal.setText(" : " + cardInfo.freeSize + freeUnit);
                    // 16383 marks a value that is not available
                    if (cardInfo.cardSize == 16383) {
                        finderFragment.txtSizeVal.setText(" : ---");
                    } else {
                        finderFragment.txtSizeVal.setText(" : " + cardInfo.cardSize + sizeUnit);
                    }
                    String seconds = "--";
                    // Each part of the remaining time shows as two digits, or as -- when it holds
                    // 16383 (hours) or 127 (minutes, seconds).
                    String hours = cardInfo.remainHours != 16383 ? String.format("%02d", Integer.valueOf(cardInfo.remainHours)) : "--";
                    String minutes = cardInfo.remainMinutes != 127 ? String.format("%02d", Integer.valueOf(cardInfo.remainMinutes)) : "--";
                    if (cardInfo.remainSeconds != 127) {
                        seconds = String.format("%02d", Integer.valueOf(cardInfo.remainSeconds));
                    }
                    // An hour or more shows hours and minutes, so 2 h 5 min reads : 02h05. Under
                    // an hour shows minutes and seconds, so 7 min with seconds at 127 reads :
                    // 07m--. An hours value of 16383 also takes the hours branch.
                    if (cardInfo.remainHours >= 1) {
                        finderFragment.txtRemainVal.setText(" : " + hours + "h" + minutes);
                    } else {
                        finderFragment.txtRemainVal.setText(" : " + minutes + "m" + seconds);
                    }
                }
                return;
            }
            case 8: {
                ((MenuFragment)this.target).refreshMenu();
                return;
            }
            case 9: {
                MenuFragment.EnableRunnable enableRunnable = (MenuFragment.EnableRunnable)this.target;
                try {
                    // Any exception here is ignored, and the list's enabled state stays as it was.
                    enableRunnable.owner.binding.menuRecycle.setEnabled(true);
                }
                catch (Exception exception) {
                }
                return;
            }
            case 10: {
                ((BLEListView)this.target).animateListIn();
                return;
            }
        }
        ((ScanCleanupTask)this.target).listView.adapter.notifyDataSetChanged();
    }

    /**
     * Constructors: OutputView 1, SwitchView 2, BLEListView 10, ScanCleanupTask 11, LevelMeterView
     * 0, ConnectingFragment 3, RefreshTask 4, TextInputFragment 5, FinderFragment 6,
     * MenuDelayCallback 7, EnableRunnable 9, MenuFragment 8. Kind 11 is handled by the code after
     * the switch.
     */
    public ViewUpdateTask(OutputView outputView) {
        this.kind = 1;
        this.target = outputView;
    }

    public ViewUpdateTask(SwitchView switchView) {
        this.kind = 2;
        this.target = switchView;
    }

    public ViewUpdateTask(BLEListView bLEListView) {
        this.kind = 10;
        this.target = bLEListView;
    }

    public ViewUpdateTask(ScanCleanupTask scanCleanupTask) {
        this.kind = 11;
        this.target = scanCleanupTask;
    }

    public ViewUpdateTask(LevelMeterView levelMeterView) {
        this.kind = 0;
        this.target = levelMeterView;
    }

    public ViewUpdateTask(ConnectingFragment connectingFragment) {
        this.kind = 3;
        this.target = connectingFragment;
    }

    public ViewUpdateTask(HomeFragment.RefreshTask refreshTask) {
        this.kind = 4;
        this.target = refreshTask;
    }

    public ViewUpdateTask(TextInputFragment textInputFragment) {
        this.kind = 5;
        this.target = textInputFragment;
    }

    public ViewUpdateTask(FinderFragment finderFragment) {
        this.kind = 6;
        this.target = finderFragment;
    }

    public ViewUpdateTask(MenuDelayCallback menuDelayCallback) {
        this.kind = 7;
        this.target = menuDelayCallback;
    }

    public ViewUpdateTask(MenuFragment.EnableRunnable enableRunnable) {
        this.kind = 9;
        this.target = enableRunnable;
    }

    public ViewUpdateTask(MenuFragment menuFragment) {
        this.kind = 8;
        this.target = menuFragment;
    }
}
