/*
 * Turns the recorder state in ResponseParser.instance into changes on HomeFragment widgets, with
 * one refresh for each kind from 0 to 13. Any other kind appends the latest level samples to the
 * two track waveforms. Several cases write host fields that other cases read: case 2 stores
 * playState, case 4 sets newFirmware and starts the level timer, and case 7 stores the track zoom
 * values. The default case combines these with the host's level fields. Cases 2 and 5 also refresh
 * the menu fragment while the menu screen is current, and case 12 opens the PFL screen with copies
 * of one track's wave lists.
 */
package app.ui2;

import android.animation.ValueAnimator;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.ble.ResponseParser;
import app.core.EnumTables;
import app.meter.AnimateRunnable;
import app.meter.LevelAnimatorListener;
import app.meter.LevelMeterView;
import app.picker.PflFragment;
import app.ui3.FragmentNavigator;
import jp.co.galsalin.f3control.MainActivity;
import jp.co.galsalin.f3control.R;
import jp.co.galsalin.f3control.controls.WaveFormView;

import java.util.ArrayList;
import java.util.Timer;

/**
 * Runs one HomeFragment refresh chosen by kind. Every case reads ResponseParser.instance when it
 * runs, not when the runnable is created, so it shows the state current at that moment.
 */
public final class UiUpdateRunnable implements Runnable {
    /**
     * Chooses the refresh that run performs; values outside 0 to 13 take the default branch.
     */
    public final int kind;
    /**
     * Fragment whose widgets and fields each case reads or writes.
     */
    public final HomeFragment host;

    @Override
	public final void run() {
        // HOME and MENU are compared with FragmentNavigator.currentScreen in cases 2, 5 and 12.
        FragmentNavigator.Screen screen = FragmentNavigator.Screen.HOME;
        FragmentNavigator.Screen screen2 = FragmentNavigator.Screen.MENU;
        switch (this.kind) {
            case 0:
                HomeFragment homeFragment = this.host;
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) homeFragment.fileNameAnimeText.getLayoutParams();
                // The width is reset to 0, and then the text is measured with unspecified size by
                // measure(0, 0) to get its natural width.
                layoutParams.width = 0;
                homeFragment.fileNameAnimeText.setLayoutParams(layoutParams);
                homeFragment.fileNameAnimeText.setText(FragmentNavigator.trimTrailingNulls(ResponseParser.instance.recorderState.fileName.toString()));
                homeFragment.fileNameAnimeText.measure(0, 0);
                // Back to the start position, in case an earlier scroll left the text shifted.
                homeFragment.fileNameAnimeText.setTranslationX(0.0f);
                int measuredWidth = homeFragment.fileNameAnimeText.getMeasuredWidth();
                int parentWidth = homeFragment.fileNameParentWidth;
                // fileNameScrollStopped stays true only when the name fits; the scrolling path clears it
                // after starting.
                homeFragment.fileNameScrollStopped = true;
                // Stops any scroll in progress before the fit test decides whether a new one runs.
                homeFragment.fadeAnimator.cancel();
                // For example, a 300 px name in a 400 px parent shows in the static fileNameText
                // and no scroll starts.
                if (measuredWidth <= parentWidth) {
                    homeFragment.fileNameText.setText(homeFragment.fileNameAnimeText.getText());
                    homeFragment.fileNameText.setVisibility(View.VISIBLE);
                    return;
                }
                // The name does not fit: scroll it through the visible area
                homeFragment.fileNameText.setVisibility(4);
                // The scrolling copy gets the full measured width so none of the text is clipped.
                layoutParams.width = measuredWidth;
                homeFragment.fileNameAnimeText.setLayoutParams(layoutParams);
                float textWidth = (float) measuredWidth;
                // Slides from 0 to minus the text width, moving the whole name out to the left.
                homeFragment.fadeAnimator.setFloatValues(0.0f, -textWidth);
                // The duration is 20 s for each parent width of text, e.g. 600 px in a 400 px
                // parent gives 20000 * 1.5 = 30000 ms.
                homeFragment.fadeAnimator.setDuration((long) (20000.0f * Math.abs(textWidth / ((float) parentWidth))));
                ValueAnimator valueAnimator = homeFragment.fadeAnimator;
                // A newly shown name gives a one-time 1500 ms delay; the flag is cleared so later
                // scrolls wait 200 ms.
                valueAnimator.setStartDelay(homeFragment.fileNameRefreshed ? 1500L : 200L);
                homeFragment.fileNameRefreshed = false;
                homeFragment.fadeAnimator.start();
                homeFragment.fileNameScrollStopped = false;
                return;
            // Cases 1 and 8 pass the line output and main output volumes to their meter views.
            case 1:
                this.host.outputVolumeLineView.setVolume(ResponseParser.instance.recorderState.outputLineVolume);
                return;
            case 2:
                HomeFragment homeFragment2 = this.host;
                int drawableId;
                // playState is stored before branching so the default case can pass it to
                // addSample; the value chooses the controls, blink timers and status icon below.
                switch (homeFragment2.playState = ResponseParser.instance.recorderState.transportState) {
                    // Clears every waveform and stops both blink timers; menu and slate are
                    // re-enabled only while the lock switch is off, but they return to full alpha
                    // either way.
                    case 0:
                        WaveFormView waveFormView = homeFragment2.playWaveMain;
                        waveFormView.plusList.clear();
                        waveFormView.minusList.clear();
                        waveFormView.statusList.clear();
                        waveFormView.invalidate();
                        homeFragment2.volumeWaveTop.clearStatus();
                        homeFragment2.volumeWaveBottom.clearStatus();
                        homeFragment2.showRecordWave(true);
                        Timer timer = homeFragment2.playTimer;
                        if (timer != null) {
                            timer.cancel();
                        }
                        timer = homeFragment2.recordTimer;
                        if (timer != null) {
                            timer.cancel();
                        }
                        if (!homeFragment2.lockScreenSwitch.getCheck()) {
                            homeFragment2.menuButton.setEnabled(true);
                            homeFragment2.slateButton.setEnabled(true);
                        }
                        homeFragment2.menuButton.setAlpha(1.0f);
                        homeFragment2.slateButton.setAlpha(1.0f);
                        homeFragment2.recButton.setBackground(homeFragment2.recOffDrawable);
                        homeFragment2.playButton.setBackground(homeFragment2.playOffDrawable);
                        drawableId = R.drawable.status_stop_pad2x;
                        break;
                    // Stops both timers and shows the record button on, without blinking.
                    case 1:
                        homeFragment2.showRecordWave(true);
                        if (homeFragment2.playTimer != null) {
                            homeFragment2.playTimer.cancel();
                        }
                        if (homeFragment2.recordTimer != null) {
                            homeFragment2.recordTimer.cancel();
                        }
                        homeFragment2.playButton.setBackground(homeFragment2.playOffDrawable);
                        homeFragment2.recButton.setBackground(homeFragment2.recOnDrawable);
                        drawableId = R.drawable.status_rec_pad2x;
                        break;
                    case 2:
                        if (homeFragment2.recordTimer != null) {
                            homeFragment2.recordTimer.cancel();
                        }
                        // A new Timer is created each time because a cancelled Timer cannot be
                        // scheduled again; RefreshTask runs at once and then every 500 ms with the
                        // record drawables.
                        homeFragment2.recordTimer = new Timer();
                        homeFragment2.recordTimer.schedule(homeFragment2.new RefreshTask(homeFragment2.recButton, homeFragment2.recOnDrawable, homeFragment2.recOffDrawable), 0, 500);
                        homeFragment2.playButton.setBackground(homeFragment2.playOffDrawable);
                        drawableId = R.drawable.status_rec_pause;
                        break;
                    // Switches to the play waveform, clears both track waves, stops the timers and
                    // disables menu and slate at half alpha.
                    case 3:
                        homeFragment2.showRecordWave(false);
                        homeFragment2.volumeWaveBottom.resetLists();
                        homeFragment2.volumeWaveTop.resetLists();
                        if (homeFragment2.playTimer != null) {
                            homeFragment2.playTimer.cancel();
                        }
                        if (homeFragment2.recordTimer != null) {
                            homeFragment2.recordTimer.cancel();
                        }
                        homeFragment2.menuButton.setEnabled(false);
                        homeFragment2.menuButton.setAlpha(0.5f);
                        homeFragment2.slateButton.setEnabled(false);
                        homeFragment2.slateButton.setAlpha(0.5f);
                        homeFragment2.playButton.setBackground(homeFragment2.playOnDrawable);
                        homeFragment2.recButton.setBackground(homeFragment2.recOffDrawable);
                        drawableId = R.drawable.status_play_pad2x;
                        break;
                    case 4:
                        Log.i("amz", "status play pause");
                        homeFragment2.showRecordWave(false);
                        homeFragment2.menuButton.setEnabled(false);
                        homeFragment2.menuButton.setAlpha(0.5f);
                        homeFragment2.slateButton.setEnabled(false);
                        homeFragment2.slateButton.setAlpha(0.5f);
                        if (homeFragment2.playTimer != null) {
                            homeFragment2.playTimer.cancel();
                        }
                        // Same new-Timer pattern as state 2, this time blinking the play button
                        // with the play drawables.
                        homeFragment2.playTimer = new Timer();
                        homeFragment2.playTimer.schedule(homeFragment2.new RefreshTask(homeFragment2.playButton, homeFragment2.playOnDrawable, homeFragment2.playOffDrawable), 0, 500);
                        homeFragment2.recButton.setBackground(homeFragment2.recOffDrawable);
                        drawableId = R.drawable.status_play_pause_pad2x;
                        break;
                    // States 5 and 6 only change the status icon; buttons and timers keep their
                    // previous state.
                    case 5:
                        drawableId = R.drawable.status_bk_pad2x;
                        break;
                    case 6:
                        drawableId = R.drawable.status_fw_pad2x;
                        break;
                    // -1 marks an unlisted state and leaves the current status icon in place.
                    default:
                        drawableId = -1;
                        break;
                }
                if (drawableId != -1) {
                    homeFragment2.imgStatus.setImageDrawable(homeFragment2.getResources().getDrawable(drawableId, null));
                }
                // While the menu screen is showing, its list is reloaded from the new recorder
                // status.
                if (FragmentNavigator.currentScreen == screen2 && homeFragment2.menuFragment != null) {
                    homeFragment2.menuFragment.loadRecorderStatus();
                    homeFragment2.menuFragment.adapter.notifyDataSetChanged();
                    return;
                }
                return;
            case 3:
                homeFragment = this.host;
                // A full screen of play data has arrived
                if (ResponseParser.instance.recorderState.playData.size() == 94) {
                    homeFragment.playWaveMain.setPlayData(ResponseParser.instance.recorderState.playData);
                    // Clearing after the hand-off lets the next screen of samples build up from an
                    // empty list.
                    ResponseParser.instance.recorderState.playData.clear();
                }
                return;
            case 4:
                homeFragment = this.host;
                // Case 10 is where this class enables the controls again.
                homeFragment.setControlsEnabled(false);
                // Only device version "02.00", after trailing NULs are stripped, sets
                // newFirmware; the default case passes it to appendLevels.
                homeFragment.newFirmware = FragmentNavigator.trimTrailingNulls(ResponseParser.instance.version).equals("02.00");
                // The previous level timer is cancelled and replaced, so only one LevelSmoother is
                // scheduled; it fires at once and then every refreshDelayMs at a fixed rate.
                if (homeFragment.levelTimer != null) {
                    homeFragment.levelTimer.cancel();
                }
                homeFragment.levelTimer = new Timer();
                homeFragment.levelTimer.scheduleAtFixedRate(new LevelSmoother(homeFragment), 0, (long) homeFragment.refreshDelayMs);
                return;
            case 5:
                homeFragment = this.host;
                // Away from the home screen, only the menu list is reloaded, and only when the
                // menu is current.
                if (FragmentNavigator.currentScreen != screen) {
                    Fragment fragment = homeFragment.pflFragment;
                    if (fragment != null && fragment.isVisible()) {
                    }
                    if (FragmentNavigator.currentScreen == screen2 && homeFragment.menuFragment != null) {
                        homeFragment.menuFragment.loadRecorderStatus();
                        homeFragment.menuFragment.adapter.notifyDataSetChanged();
                    }
                }
                ResponseParser.RecorderState recorderState2 = ResponseParser.instance.recorderState;
                // The track buttons are set only when non-null; tracks[0] drives the first select
                // and PFL buttons and tracks[1] the second pair.
                if (homeFragment.select1Button != null) {
                    homeFragment.select1Button.setEnabled(recorderState2.tracks[0].selectEnabled);
                }
                if (homeFragment.select2Button != null) {
                    homeFragment.select2Button.setEnabled(recorderState2.tracks[1].selectEnabled);
                }
                if (homeFragment.pfl1Button != null) {
                    homeFragment.pfl1Button.setEnabled(recorderState2.tracks[0].pflEnabled);
                }
                if (homeFragment.pfl2Button != null) {
                    homeFragment.pfl2Button.setEnabled(recorderState2.tracks[1].pflEnabled);
                }
                homeFragment.menuButton.setEnabled(recorderState2.menuEnabled);
                homeFragment.slateButton.setEnabled(recorderState2.slateEnabled);
                return;
            case 6:
                homeFragment = this.host;
                String str = ResponseParser.instance.recorderState.fileFormat;
                homeFragment.fileFormatText.setText(str);
                // Asks for a new layout so the label can resize to the new format text.
                homeFragment.fileFormatText.requestLayout();
                return;
            case 7:
                homeFragment = this.host;
                ResponseParser.RecorderState recorderState3 = ResponseParser.instance.recorderState;
                homeFragment.track1Zoom = recorderState3.track1Zoom;
                homeFragment.track2Zoom = recorderState3.track2Zoom;
                // Zoom is shown as "x" plus the value, e.g. 2 gives "x2". track1Zoom and
                // track2Zoom also gate the default case, where 0 stops appending.
                homeFragment.zoomText1.setText("x" + String.valueOf(homeFragment.track1Zoom));
                homeFragment.zoomText2.setText("x" + String.valueOf(homeFragment.track2Zoom));
                return;
            case 8:
                this.host.outputVolumeView.setVolume(ResponseParser.instance.recorderState.outputVolume);
                return;
            case 9:
                HomeFragment homeFragment3 = this.host;
                ResponseParser.RecorderState recorderState4 = ResponseParser.instance.recorderState;
                // Formats the counter as HH:MM:SS with two-digit fields, e.g. 1 h 5 min 9 s gives
                // "01:05:09".
                homeFragment3.playingCounterText.setText(String.format("%02d", Integer.valueOf(recorderState4.hours)) + ":" + String.format("%02d", Integer.valueOf(recorderState4.minutes)) + ":" + String.format("%02d", Integer.valueOf(recorderState4.seconds)));
                int hourSeconds = recorderState4.hours * 3600;
                // Position of the elapsed time on the 94-column waveform
                int playCount = (int) (((recorderState4.minutes * 60 + hourSeconds + recorderState4.seconds) * 1000 + recorderState4.millis) * 94.0f / (homeFragment3.volumeLevel * 1000.0f));
                // For example, 0:00:30 plus 500 ms with volumeLevel 60 gives 30500 * 94 / 60000 =
                // 47.78, truncated to column 47.
                WaveFormView playWave = homeFragment3.playWaveMain;
                playWave.playCount = playCount;
                playWave.invalidate();
                return;
            case 10:
                homeFragment = this.host;
                // Reverses the disabling done in case 4.
                homeFragment.setControlsEnabled(true);
                return;
            case 11:
                homeFragment = this.host;
                // Convert the meter levels to indices on the tick scale
                int index1 = 49 - Math.abs(ResponseParser.instance.recorderState.level1 - 1);
                // Levels are dB values of 0 or below: 0 dB maps to the top index 48 and -9 dB to
                // 39; levels below -48 clamp to 0, so the 49 grid entries suffice.
                if (index1 < 0) {
                    index1 = 0;
                }
                int index2 = 49 - Math.abs(ResponseParser.instance.recorderState.level2 - 1);
                if (index2 < 0) {
                    index2 = 0;
                }
                // The meter update is skipped when the host has no meter view.
                LevelMeterView levelMeterView = homeFragment.levelMeterView;
                if (levelMeterView != null) {
                    float[] tickX = levelMeterView.gridX;
                    // The bar width is the pixel distance from the first grid tick to the level's
                    // tick, truncated to whole pixels.
                    float width1 = (int) (tickX[index1] - tickX[0]);
                    // Animates only when the new width is not below widthA and the two are not
                    // both zero, so this path only raises the bar.
                    if ((width1 != 0.0f || levelMeterView.widthA != 0.0f) && !(width1 < levelMeterView.widthA)) {
                        // The margin mark sits one segment width behind the bar end and never
                        // below 0, e.g. width 120 with segment 10 gives 110; showMargin1 is true
                        // when that reaches the previous marginA.
                        float margin1 = Math.max(width1 - levelMeterView.segmentParamsB.width, 0.0f);
                        boolean showMargin1 = margin1 >= levelMeterView.marginA;
                        // The animators are built once per meter and then reused; the margin
                        // animator waits 1900 ms before it moves.
                        if (levelMeterView.widthAnimator2 == null) {
                            levelMeterView.widthAnimator2 = new ValueAnimator();
                            levelMeterView.widthAnimator2.setInterpolator(null);
                            levelMeterView.widthAnimator2.addUpdateListener(new LevelAnimatorListener(levelMeterView, 2));
                            levelMeterView.marginAnimator2 = new ValueAnimator();
                            levelMeterView.marginAnimator2.setInterpolator(null);
                            levelMeterView.marginAnimator2.setStartDelay(1900);
                            levelMeterView.marginAnimator2.addUpdateListener(new LevelAnimatorListener(levelMeterView, 3));
                        }
                        levelMeterView.widthAnimating = true;
                        // widthA takes the new target before the animation runs, so the next level
                        // is compared against it.
                        levelMeterView.widthA = width1;
                        // runOnUiThread runs the animation at once when already on the UI thread
                        // and otherwise posts it there.
                        MainActivity.instance.runOnUiThread(new AnimateRunnable(levelMeterView, width1, showMargin1, margin1, 1));
                    }
                    // The second level repeats these steps with widthNow, marginNow, dotParams and
                    // animator modes 0 and 1.
                    LevelMeterView levelMeterView2 = homeFragment.levelMeterView;
                    float[] tickX2 = levelMeterView2.gridX;
                    float width2 = (int) (tickX2[index2] - tickX2[0]);
                    if ((width2 != 0.0f || levelMeterView2.widthNow != 0.0f) && !(width2 < levelMeterView2.widthNow)) {
                        float margin2 = Math.max(width2 - levelMeterView2.dotParams.width, 0.0f);
                        boolean showMargin2 = margin2 >= levelMeterView2.marginNow;
                        if (levelMeterView2.widthAnimator1 == null) {
                            levelMeterView2.widthAnimator1 = new ValueAnimator();
                            levelMeterView2.widthAnimator1.setInterpolator(null);
                            levelMeterView2.widthAnimator1.addUpdateListener(new LevelAnimatorListener(levelMeterView2, 0));
                            levelMeterView2.marginAnimator1 = new ValueAnimator();
                            levelMeterView2.marginAnimator1.setInterpolator(null);
                            levelMeterView2.marginAnimator1.setStartDelay(1900);
                            levelMeterView2.marginAnimator1.addUpdateListener(new LevelAnimatorListener(levelMeterView2, 1));
                        }
                        levelMeterView2.marginAnimating = true;
                        levelMeterView2.widthNow = width2;
                        MainActivity.instance.runOnUiThread(new AnimateRunnable(levelMeterView2, width2, showMargin2, margin2, 0));
                    }
                }
                return;
            case 12:
                HomeFragment homeFragment4 = this.host;
                if (ResponseParser.instance.pflRequest.active) {
                    Log.i("D378", "openPFl");
                    // Acts only from the home screen, and only while the PFL fragment is not
                    // already opening.
                    if (FragmentNavigator.currentScreen == screen && !FragmentNavigator.isFragmentOpening(homeFragment4.pflFragment)) {
                        // If EnumTables.minusOne returns 0, the top wave is used; any other value
                        // uses the bottom wave.
                        int minusOne = EnumTables.minusOne(ResponseParser.instance.pflRequest.track);
                        FragmentNavigator.Screen pflScreen = FragmentNavigator.Screen.PFL;
                        PflFragment pflFragment = (PflFragment) pflScreen.fragment;
                        homeFragment4.pflFragment = pflFragment;
                        // baseHeight is half the home play wave height and is set before the
                        // screen is shown.
                        pflFragment.baseHeight = homeFragment4.playWaveView.getHeight() / 2;
                        Log.i("amz", "home " + homeFragment4.playWaveView.getHeight());
                        int shownState = MainActivity.showScreen(pflScreen);
                        int transportState = ResponseParser.instance.recorderState.transportState;
                        ArrayList plusList;
                        ArrayList minusList;
                        WaveFormView sourceWave;
                        if (minusOne == 0) {
                            // Cloning gives the PFL fragment its own lists, but ArrayList.clone
                            // copies only the list, not the elements it holds.
                            plusList = (ArrayList) homeFragment4.volumeWaveTop.getPlusList().clone();
                            minusList = (ArrayList) homeFragment4.volumeWaveTop.getMinusList().clone();
                            sourceWave = homeFragment4.volumeWaveTop;
                        } else {
                            plusList = (ArrayList) homeFragment4.volumeWaveBottom.getPlusList().clone();
                            minusList = (ArrayList) homeFragment4.volumeWaveBottom.getMinusList().clone();
                            sourceWave = homeFragment4.volumeWaveBottom;
                        }
                        ArrayList statusList = (ArrayList) sourceWave.getStatusList().clone();
                        // The PFL fragment receives the plus, minus and status lists in that
                        // order.
                        ArrayList waveLists = new ArrayList<>();
                        waveLists.add(plusList);
                        waveLists.add(minusList);
                        waveLists.add(statusList);
                        PflFragment pflFragment2 = homeFragment4.pflFragment;
                        pflFragment2.waveState = transportState;
                        pflFragment2.waveLists = (ArrayList) waveLists.clone();
                        Log.i("amz", "size " + pflFragment2.waveLists.size() + " sizes " + pflFragment2.waveLists.get(0).size());
                        pflFragment2.trackNumber = minusOne;
                        // Only a showScreen result of 3 refreshes the track info and presets at
                        // once.
                        if (shownState == 3) {
                            homeFragment4.pflFragment.updateTrackInfo();
                            homeFragment4.pflFragment.refreshPresets(true, false);
                        }
                    }
                }
                return;
            case 13:
                homeFragment = this.host;
                ResponseParser.RecorderState recorderState6 = ResponseParser.instance.recorderState;
                // Battery indicators stay visible only when powerSource is 0 and batteryType is
                // not 3.
                if (recorderState6.powerSource != 0 || recorderState6.batteryType == 3) {
                    homeFragment.batteryStatusView.setImageAlpha(0);
                    homeFragment.batteryTypeText.setAlpha(0.0f);
                    return;
                }
                homeFragment.batteryStatusView.setImageAlpha(255);
                homeFragment.batteryTypeText.setAlpha(1.0f);
                TextView textView;
                String batteryName;
                // Type 1 shows Ni-MH, type 2 shows Lithium, and any other value shows Alkaline.
                switch (recorderState6.batteryType) {
                    case 1:
                        textView = homeFragment.batteryTypeText;
                        batteryName = "Ni-MH";
                        break;
                    case 2:
                        textView = homeFragment.batteryTypeText;
                        batteryName = "Lithium";
                        break;
                    default:
                        textView = homeFragment.batteryTypeText;
                        batteryName = "Alkaline";
                        break;
                }
                textView.setText(batteryName);
                int batteryDrawable = R.drawable.battery0_3x;
                // Levels 2 to 4 choose the fuller icons, and any other level, including 1, keeps
                // battery0.
                switch (recorderState6.batteryLevel) {
                    case 2:
                        batteryDrawable = R.drawable.battery1_3x;
                        break;
                    case 3:
                        batteryDrawable = R.drawable.battery2_3x;
                        break;
                    case 4:
                        batteryDrawable = R.drawable.battery3_3x;
                        break;
                }
                homeFragment.batteryStatusView.setImageDrawable(homeFragment.getResources().getDrawable(batteryDrawable));
                return;
            default:
                // Appends one sample to a track only when that track's mode is also non-zero,
                // using the host's stored level fields and the playState from case 2.
                homeFragment = this.host;
                int topZoom = homeFragment.track1Zoom;
                if (topZoom != 0 && homeFragment.modeA != 0) {
                    homeFragment.volumeWaveTop.addSample(homeFragment.leftLevelA, homeFragment.leftLevelB, homeFragment.playState, topZoom, homeFragment.newFirmware);
                }
                int bottomZoom = homeFragment.track2Zoom;
                if (bottomZoom != 0 && homeFragment.modeB != 0) {
                    homeFragment.volumeWaveBottom.addSample(homeFragment.leftLevelC, homeFragment.rightLevelA, homeFragment.playState, bottomZoom, homeFragment.newFirmware);
                }
        }
    }

    public UiUpdateRunnable(HomeFragment host, int kind) {
        this.kind = kind;
        this.host = host;
    }
}
