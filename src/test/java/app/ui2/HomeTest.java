package app.ui2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGattCharacteristic;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.ble.BleManager;
import app.ble.ResponseParser;
import jp.co.galsalin.f3control.MainActivity;
import jp.co.galsalin.f3control.R;
import jp.co.galsalin.f3control.controls.WaveFormView;
import standin.Recorder;
import standin.Start;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class HomeTest {
    /** Each launch gets its own recorder: the app reconnects to its last address without listing it. */
    static int launches;
    /**
     * Set by launch() and read by every helper below, so each test calls launch() or connect()
     * before anything else.
     */
    Recorder recorder;
    MainActivity activity;
    HomeFragment home;

    void launch() throws Exception {
        // JUnit builds a new test instance per test, so the counter is static to outlive it; it
        // fills the last address byte, giving "00:11:22:33:44:00" on the first launch and "…:01"
        // on the next.
        recorder = new Recorder(RuntimeEnvironment.getApplication(), String.format("00:11:22:33:44:%02X", launches++), "RC0001");
        activity = Start.launch(recorder);
        Start.run(5);
        home = (HomeFragment) activity.getSupportFragmentManager().findFragmentById(R.id.dynamicView);
    }

    /** Launches, taps the found recorder and runs until the home screen unlocks (its level timer starts). */
    void connect() throws Exception {
        launch();
        RecyclerView list = activity.findViewById(R.id.scan_list);
        // Waits up to 30 run steps for a scan row; if none appears, getChildAt(0) returns null and
        // the click below throws.
        for (int i = 0; i < 30 && list.getChildCount() == 0; i++) Start.run(1);
        list.getChildAt(0).performClick();
        // A non-null levelTimer marks the unlock; after at most 50 steps the assertion fails if
        // the record button is still disabled.
        for (int i = 0; i < 50 && home.levelTimer == null; i++) Start.run(1);
        assertTrue(home.recButton.isEnabled());
        Start.run(5);
    }

    static void touch(View v, int action, float x, long at) {
        // Down time and event time are both set to the given time, and y is fixed at 5; recycle()
        // returns the event to the pool after dispatch.
        MotionEvent e = MotionEvent.obtain(at, at, action, x, 5, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Presses and releases a button as a finger does. */
    static void tap(View v) throws Exception {
        long t = SystemClock.uptimeMillis();
        touch(v, MotionEvent.ACTION_DOWN, 5, t);
        // Release comes 50 ms later at the same x, so the view sees a press and release without
        // movement.
        touch(v, MotionEvent.ACTION_UP, 5, t + 50);
        Start.run(3);
    }

    byte[] lastWrite() {
        // Throws IndexOutOfBoundsException when the recorder has received no write yet.
        return recorder.writes.get(recorder.writes.size() - 1);
    }

    static int resId(Drawable d) {
        // Robolectric records the resource a drawable was loaded from, which lets icon and
        // background checks compare resource ids.
        return shadowOf(d).getCreatedFromResId();
    }

    /** A frame as the recorder's notification delivers it to the app's parser. */
    void frame(int... bytes) {
        byte[] data = new byte[bytes.length];
        // Ints are narrowed so bytes such as 0x83 can be written without casts; 200 becomes -56 as
        // a signed byte and the parser must read it back unsigned.
        for (int i = 0; i < bytes.length; i++) data[i] = (byte) bytes[i];
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(Recorder.NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        c.setValue(data);
        BleManager.getInstance().gattCallback.onCharacteristicChanged(recorder.gatt, c);
    }

    /** One connect serves jobs 6 to 10, each checked in its own step below. */
    @Test
    public void homeControlsDriveTheRecorderAndShowItsState() throws Exception {
        connect();
        // The order matters: the transport step ends with a stop tap, and the lock step relies on
        // that when it expects transport 0 after a blocked record tap.
        readoutsShowTheStreamedState();
        transportButtonsMoveTheRecorderAndTheStatusIconFollows();
        selectArmsTheTrackAndZoomShowsTheFactor();
        outputSlidersSendTheValueAndFollowTheEcho();
        lockSwitchDisablesAndEnablesTheControls();
        recorder.dropLink();
        Start.run(3);
        meterRisesToTheLevelOfAFrame();
    }

    /** Drawn views only (the host draws none by itself): the meter once, the sliders for their ticks. */
    static void draw(View v) {
        // Bitmap.createBitmap throws for a zero width or height, so the view must already be laid
        // out before this is called.
        v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** Last, with the link down: the meter's animations make every later host frame slow. */
    void meterRisesToTheLevelOfAFrame() {
        draw(home.levelMeterView);
        // Each peak triple 1,0,0 reads as 1 << 14 = 16384, and both output bytes 126 map to 0 dB,
        // so the meter gets a strong level on every channel.
        frame(0x83, 14, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 126, 126);
        float[] grid = home.levelMeterView.gridX;
        // The expected width is the span from grid column 0 to column 48, truncated to int.
        assertEquals((int) (grid[48] - grid[0]), home.levelMeterView.widthA, 0);
        // Needed because an unlaid grid of zeros would also pass the equality above with a width
        // of 0.
        assertTrue(home.levelMeterView.widthA > 0);
    }

    void transportButtonsMoveTheRecorderAndTheStatusIconFollows() throws Exception {
        tap(home.stopButton);
        assertEquals(0, recorder.transport);
        assertArrayEquals(new byte[]{(byte) 0xA3, 1, 2}, lastWrite());
        assertEquals(R.drawable.status_stop_pad2x, resId(home.imgStatus.getDrawable()));
        tap(home.playButton);
        assertEquals(R.drawable.status_play_pad2x, resId(home.imgStatus.getDrawable()));
        assertArrayEquals(new byte[]{(byte) 0xA2, 1, 1}, lastWrite());
        // The play tap's 0xA2 write is followed within five run steps by a 0xA3 write with the
        // same operand.
        Start.run(5);
        assertArrayEquals(new byte[]{(byte) 0xA3, 1, 1}, lastWrite());
        // A second play tap while playing pauses: transport 4, matching the order stop, rec, rec
        // pause, play, play pause.
        tap(home.playButton);
        assertEquals(4, recorder.transport);
        assertEquals(R.drawable.status_play_pause_pad2x, resId(home.imgStatus.getDrawable()));
        // Stops first so the record tap starts from the stopped state.
        tap(home.stopButton);
        tap(home.recButton);
        assertEquals(1, recorder.transport);
        assertEquals(R.drawable.status_rec_pad2x, resId(home.imgStatus.getDrawable()));
        tap(home.recButton);
        assertEquals(2, recorder.transport);
        assertEquals(R.drawable.status_rec_pause, resId(home.imgStatus.getDrawable()));
        tap(home.stopButton);
        assertEquals(R.drawable.status_stop_pad2x, resId(home.imgStatus.getDrawable()));
    }

    void readoutsShowTheStreamedState() throws Exception {
        Start.run(20);
        assertEquals(recorder.take.name, home.fileNameText.getText().toString());
        assertEquals("48kHz/32bit Float", home.fileFormatText.getText().toString());
        assertEquals(1f, home.fileFormatText.getAlpha(), 0);
        assertEquals("Lithium", home.batteryTypeText.getText().toString());
        assertEquals(R.drawable.battery3_3x, resId(home.batteryStatusView.getDrawable()));
        assertTrue(home.sdcardRemainTimeText.getText().toString().matches("\\d\\d:\\d\\d:\\d\\d"));
        // 95 seconds, the take length the mark columns below are measured against.
        assertEquals("00:01:35", home.homeFileLenText.getText().toString());
        // Level bytes of the short frame: a sample below full height, (7 log2(zoom) + v - 70) / 58 < 1.
        WaveFormView wave = home.volumeWaveBottom;
        // subList is end-exclusive, so this takes the ten points 84 through 93.
        float quietest = Collections.min(wave.getPlusList().subList(84, 94));
        assertTrue((WaveFormView.log2(wave.pointCount) * 7 + quietest - 70) / 58 < 1);
        tap(home.playButton);
        Start.run(12);
        // After twelve run steps the play counter has advanced to somewhere between one and nine
        // seconds.
        assertTrue(home.playingCounterText.getText().toString().matches("00:00:0[1-9]"));
        assertEquals(94, home.playWaveMain.playData.size());
        assertTrue(home.playWaveMain.playCount > 0);
        // Marks at 10 s and 40 s of the 95 s take stand at columns 9 and 39 of 94.
        assertEquals(Arrays.asList(9, 39), home.playWaveMain.markData);
    }

    void selectArmsTheTrackAndZoomShowsTheFactor() throws Exception {
        assertEquals(R.drawable.border_btn, resId(home.select1Button.getBackground()));
        tap(home.select1Button);
        assertEquals(1, recorder.arm[0]);
        assertEquals(R.drawable.border_btn_red, resId(home.select1Button.getBackground()));
        tap(home.select1Button);
        assertEquals(R.drawable.border_btn, resId(home.select1Button.getBackground()));
        assertEquals("x1", home.zoomText1.getText().toString());
        // The label is two to the power of the zoom step: step 0 shows x1 and step 1 shows x2.
        tap(home.zoomPlus1Button);
        assertEquals(1, recorder.zoom[0]);
        assertEquals("x2", home.zoomText1.getText().toString());
        tap(home.zoomMinus2Button);
        assertEquals(1, recorder.zoom[1]);
        assertEquals("x2", home.zoomText2.getText().toString());
    }

    void outputSlidersSendTheValueAndFollowTheEcho() throws Exception {
        // Drawing lays out the tick positions the drag below is measured with.
        draw(home.outputVolumeView);
        draw(home.outputVolumeLineView);
        // Puts the thumb at the recorder's current value so the drag starts from the thumb.
        home.outputVolumeView.setVolume(recorder.headphone);
        Start.run(1);
        // The thumb's left margin plus its size is a point the slider reads as a touch on the
        // thumb.
        float from = home.outputVolumeView.thumbParams.leftMargin + home.outputVolumeView.thumbSize;
        float step = home.outputVolumeView.tickPositions[1] - home.outputVolumeView.tickPositions[0];
        long t = SystemClock.uptimeMillis();
        touch(home.outputVolumeView, MotionEvent.ACTION_DOWN, from, t);
        // Ten tick spacings plus one pixel, so the finger ends just past the tenth tick rather
        // than on a boundary between two ticks.
        touch(home.outputVolumeView, MotionEvent.ACTION_MOVE, from + 10 * step + 1, t + 400);
        touch(home.outputVolumeView, MotionEvent.ACTION_UP, from + 10 * step + 1, t + 450);
        Start.run(3);
        assertEquals(70, recorder.headphone);
        assertArrayEquals(new byte[]{(byte) 0xA1, 2, 0x37, 70}, lastWrite());
        assertEquals(70, home.outputVolumeView.selectedIndex);
        // The inverse of how from was computed: the thumb settles at tick 70 minus the thumb size.
        assertEquals((int) (home.outputVolumeView.tickPositions[70] - home.outputVolumeView.thumbSize), home.outputVolumeView.thumbParams.leftMargin);

        t = SystemClock.uptimeMillis();
        // Two press-release pairs at x = 5, 100 ms apart; the line slider answers by sending 49
        // with selector 0x38.
        touch(home.outputVolumeLineView, MotionEvent.ACTION_DOWN, 5, t);
        touch(home.outputVolumeLineView, MotionEvent.ACTION_UP, 5, t + 50);
        touch(home.outputVolumeLineView, MotionEvent.ACTION_DOWN, 5, t + 150);
        touch(home.outputVolumeLineView, MotionEvent.ACTION_UP, 5, t + 200);
        Start.run(3);
        assertArrayEquals(new byte[]{(byte) 0xA1, 2, 0x38, 49}, lastWrite());
        assertEquals(49, recorder.lineOut);
        assertEquals(49, home.outputVolumeLineView.selectedIndex);
    }

    void lockSwitchDisablesAndEnablesTheControls() throws Exception {
        tap(home.lockScreenSwitch);
        assertTrue(home.lockScreenSwitch.getCheck());
        assertFalse(home.recButton.isEnabled());
        assertFalse(home.outputVolumeView.isEnabled());
        // Counting writes before the locked record tap proves afterwards that the tap sent
        // nothing.
        int writes = recorder.writes.size();
        tap(home.recButton);
        assertEquals(writes, recorder.writes.size());
        assertEquals(0, recorder.transport);
        tap(home.lockScreenSwitch);
        assertTrue(home.recButton.isEnabled());
        tap(home.recButton);
        assertEquals(1, recorder.transport);
    }

    @Test
    public void countersAreSevenBitPairsAndTheRemainingTimeStopsAt99Hours() throws Exception {
        launch();
        // A card-state frame first: with no card the remaining time shows dashes, as the card test
        // below checks.
        frame(0x96, 3, 0, 2, 0);
        // hours 2 + (1 << 7) = 130, 5 min, 7 s, millis 3 + (2 << 7) = 259
        frame(0x86, 6, 2, 1, 5, 7, 3, 2);
        // Runs the UI updates the parser posted to the main looper before the text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("130:05:07", home.playingCounterText.getText().toString());
        assertEquals(259, ResponseParser.instance.recorderState.millis);
        // 9 s, 8 min, hours 1 + (0 << 7)
        frame(0x89, 5, 0, 9, 8, 1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("01:08:09", home.sdcardRemainTimeText.getText().toString());
        // Hours 0 + (1 << 7) = 128 exceed the display, so the readout holds at 99:59:59.
        frame(0x89, 5, 0, 9, 8, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("99:59:59", home.sdcardRemainTimeText.getText().toString());
    }

    @Test
    public void onlyACardGoingInOrOutCountsAsACardChange() throws Exception {
        launch();
        ResponseParser parser = ResponseParser.instance;
        // The first card-state frame counts as a change from the start state.
        frame(0x96, 3, 0, 2, 0);
        assertTrue(parser.cardChanged);
        parser.cardChanged = false;
        // The card byte moves from 2 to 1, yet this is not a change and the format text stays
        // fully opaque.
        frame(0x96, 3, 0, 1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(parser.cardChanged);
        assertEquals(1f, home.fileFormatText.getAlpha(), 0);
        frame(0x96, 3, 1, 0, 2);
        assertEquals(1, parser.recorderState.cardState.status);
        assertEquals(1, parser.recorderState.card2State.lockFlag);
        // All card bytes zero counts as a change, and the format text dims to half opacity.
        frame(0x96, 3, 0, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(parser.cardChanged);
        assertEquals(0.5f, home.fileFormatText.getAlpha(), 0);
        frame(0x89, 5, 0, 9, 8, 1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("   --:--:--", home.sdcardRemainTimeText.getText().toString());
    }

    @Test
    public void longAndShortLevelFramesCarryTheOutputLevelsAtTheirOwnPlaces() throws Exception {
        launch();
        ResponseParser.RecorderState state = ResponseParser.instance.recorderState;
        // Long frame: four 21-bit peaks as 7-bit triples, output levels at 14 and 15.
        frame(0x83, 14, 1, 1, 2, 0, 0, 3, 0, 0, 0, 0, 0, 0, 126, 63);
        // The triple 1,1,2 reads as (1 << 14) + (1 << 7) + 2 = 16386.
        assertEquals(16384 + 128 + 2, state.levels.get(0), 0);
        assertEquals(3, state.levels.get(1), 0);
        assertEquals(0, state.level1);
        // Output byte 63 is half of 126, giving -6 dB.
        assertEquals(-6, state.level2);
        // Short frame: four plain bytes, output levels at 6 and 7.
        frame(0x83, 6, 200, 7, 0, 0, 1, 126);
        assertEquals(200, state.levels.get(0), 0);
        assertEquals(7, state.levels.get(1), 0);
        assertEquals(-42, state.level1);
        assertEquals(0, state.level2);
    }

    @Test
    public void levelBytesConvertToDecibelsClampedToMinus49AndZero() {
        // No launch here, so the parser singleton must be set up by hand.
        ResponseParser.init();
        ResponseParser parser = ResponseParser.instance;
        assertEquals(0, parser.toDecibel(126));
        // The expected values agree with 20·log10(v / 126) rounded: 63 gives -6.02 and 1 gives
        // -42.0, while 0 is held at -49 and 127 at 0.
        assertEquals(-6, parser.toDecibel(63));
        assertEquals(-42, parser.toDecibel(1));
        assertEquals(-49, parser.toDecibel(0));
        assertEquals(0, parser.toDecibel(127));
    }
}
