package app.picker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.ble.BleManager;
import app.ble.CategorySender;
import app.ble.ResponseParser;
import app.databinding.PflBinding;
import app.model.ListItem;
import app.ui2.HomeFragment;
import app.picker.PflFragment.Category;
import app.ui3.FragmentNavigator;
import app.ui3.FragmentNavigator.Screen;
import jp.co.galsalin.f3control.MainActivity;
import jp.co.galsalin.f3control.R;
import standin.Recorder;
import standin.Start;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PflTest {
    Recorder rec;
    MainActivity activity;

    // Jobs 17 and 18 from the connected home screen. The app keeps its link and screens in statics,
    // so both jobs share one launch and run in the order a user would take them.

    @Test
    public void pflScreenShowsTheTrackAndItsPickersChangeTheRecorder() throws Exception {
        rec = new Recorder(RuntimeEnvironment.getApplication(), "00:11:22:33:44:55", "RC0001");
        rec.delay[1] = 180; // above 127: both 7-bit halves are used
        activity = Start.launch(rec);
        Start.run(20);
        ((RecyclerView) activity.findViewById(R.id.scan_list)).getChildAt(0).performClick();
        Start.run(40);

        // 17: the PFL button asks the recorder, whose answer opens track 2's settings with its values.
        tap(activity.findViewById(R.id.btnPfl2));
        assertEquals(1, rec.pfl);
        assertEquals(Screen.PFL, FragmentNavigator.currentScreen);
        PflFragment pfl = (PflFragment) Screen.PFL.fragment;
        assertEquals("Tr2 Settings", pfl.binding.txtTitle.getText().toString());
        assertEquals("2", pfl.binding.btnSelect.getText().toString());
        assertEquals(Arrays.asList("Source Mic(+48V)", "Phantom Voltage +48V", "HPF 30Hz", "Invert Phase Off", "Input Delay 18.0ms"), rows(pfl.binding.listL));
        assertEquals("x4", pfl.binding.txtOffset.getText().toString());
        float last = pfl.binding.wavePfl.getPlusList().get(93);
        Start.run(5);
        assertTrue(pfl.binding.wavePfl.getPlusList().get(93) != last); // the track's levels stream in
        tap(pfl.binding.btnZoomPlus);
        assertEquals(3, rec.zoom[1]);
        assertEquals("x8", pfl.binding.txtOffset.getText().toString());

        // 18: a list pick moves the check and sets the recorder's source.
        pfl.binding.listL.getChildAt(0).performClick();
        Start.run(5);
        ListPickerFragment list = (ListPickerFragment) activity.getSupportFragmentManager().findFragmentByTag("ListFragment");
        assertEquals(Arrays.asList("Mic", "Mic(+48V) >", "Line", "Line(+48V)"), rows(list.binding.listFrag));
        list.binding.listFrag.getChildAt(2).performClick();
        Start.run(5);
        assertEquals(Arrays.asList("Mic", "Mic(+48V)", "Line >", "Line(+48V)"), rows(list.binding.listFrag));
        assertArrayEquals(new byte[]{(byte) 0xA1, 3, 0x34, 1, 2}, lastWrite(0xA1));
        assertEquals(2, rec.source[1]);
        activity.onBackPressed();
        Start.run(5);
        assertEquals(Screen.PFL, FragmentNavigator.currentScreen);
        assertEquals("Source Line", rows(pfl.binding.listL).get(0));

        // 18: the wheel starts at the track's delay, and a tapped row is sent as two 7-bit bytes.
        pfl.binding.listL.getChildAt(4).performClick();
        Start.run(5);
        PickerFragment wheel = (PickerFragment) activity.getSupportFragmentManager().findFragmentByTag("PFLPickerFrag");
        RecyclerView rows = wheel.binding.recyclePicker;
        assertEquals("18.0ms", ((TextView) rows.getChildAt(3).findViewById(R.id.picker_item_text)).getText().toString());
        rows.getChildAt(4).performClick();
        Start.run(10);
        assertArrayEquals(new byte[]{(byte) 0xA1, 4, 0x11, 1, 0x35, 1}, lastWrite(0xA1));
        assertEquals(181, rec.delay[1]);
        activity.onBackPressed();
        Start.run(5);
        assertEquals("Input Delay 18.1ms", rows(pfl.binding.listL).get(4));

        // 17: return closes the screen and turns the recorder's PFL off.
        pfl.binding.btnReturn.performClick();
        Start.run(10);
        assertEquals(Screen.HOME, FragmentNavigator.currentScreen);
        assertTrue(pfl.isHidden());
        assertArrayEquals(new byte[]{(byte) 0xC7, 2, 0, 0}, lastWrite(0xC7));
        assertEquals(-1, rec.pfl);
    }

    // The rules the screen rests on, without a launch.

    @Test
    public void eachRowShowsItsTableEntryForTheRecordersValue() {
        ResponseParser.init();
        ResponseParser.instance.pflRequest.track = 2;
        MainActivity.instance = Robolectric.buildActivity(MainActivity.class).get(); // runs the row tasks, no launch
        frame(0xA1, 3, 52, 1, 0);
        PflFragment.pflAdapter = null;
        PflFragment pfl = new PflFragment();
        pfl.waveLists = new ArrayList<>();
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, pfl).commitNow();
        pfl.refreshTimer.cancel();

        // Wire value -> row text, per row; a value past a table shows its first entry.
        frame(0xA1, 2, 14, 1);
        String[][] source = {{"0", "Mic"}, {"1", "Mic(+48V)"}, {"2", "Line"}, {"3", "Line(+48V)"}};
        check(pfl, Category.PFL_CATEGORY_INPUT_SOURCE, source, 52);
        frame(0xA1, 2, 14, 0);
        check(pfl, Category.PFL_CATEGORY_INPUT_SOURCE, new String[][]{{"1", "Mic(+24V)"}, {"3", "Line(+24V)"}}, 52);
        check(pfl, Category.PFL_CATEGORY_PHANTOM_VOLTAGE, new String[][]{{"0", "+24V"}, {"1", "+48V"}, {"2", "+24V"}}, 14);
        check(pfl, Category.PFL_CATEGORY_HPF, new String[][]{{"0", "Off"}, {"1", "10Hz"}, {"24", "240Hz"}, {"25", "Off"}}, 7);
        check(pfl, Category.PFL_CATEGORY_PHASE_INVERT, new String[][]{{"0", "Off"}, {"1", "On"}, {"2", "Off"}}, 11);
        check(pfl, Category.PFL_CATEGORY_INPUT_DELAY, new String[][]{{"0", "0.0ms"}, {"125", "12.5ms"}, {"300", "30.0ms"}, {"301", "0.0ms"}}, 17);
        // A wheel sends the entry's value id: it is the recorder's value the entry shows.
        assertEquals(Arrays.asList(25, 301), Arrays.asList(Category.PFL_CATEGORY_HPF.items.size(), Category.PFL_CATEGORY_INPUT_DELAY.items.size()));
        for (Category wheel : new Category[]{Category.PFL_CATEGORY_HPF, Category.PFL_CATEGORY_INPUT_DELAY}) {
            for (int i = 0; i < wheel.items.size(); i++) assertEquals(i, wheel.items.get(i).valueId);
        }
        pfl.setBackKeyListening(false);
        host.getSupportFragmentManager().beginTransaction().remove(pfl).commitNow();
        PflFragment.pflAdapter = null; // the launch builds its own
    }

    @Test
    public void delayIsSentAndReadAsTwoSevenBitBytes() {
        ResponseParser.init();
        BleManager ble = BleManager.getInstance();
        ble.ready = false; // each write is parked in pendingRaw
        int[][] values = {{127, 0x7F, 0}, {128, 0, 1}, {300, 0x2C, 2}};
        for (int[] v : values) {
            CategorySender.sendCategory(v[0], (byte) 1, Category.PFL_CATEGORY_INPUT_DELAY);
            assertArrayEquals(new byte[]{(byte) 0xA1, 4, 0x11, 1, (byte) v[1], (byte) v[2]}, ble.pendingRaw);
            ResponseParser.instance.recorderState.tracks[1].inputDelay = 0;
            frame(0xA1, 4, 0x11, 1, v[1], v[2]);
            assertEquals(v[0], ResponseParser.instance.recorderState.tracks[1].inputDelay);
        }
        // The parameter dump carries both tracks.
        frame(0xA1, 16, 16, 0x7F, 0, 0x2C, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        assertEquals(127, ResponseParser.instance.recorderState.tracks[0].inputDelay);
        assertEquals(300, ResponseParser.instance.recorderState.tracks[1].inputDelay);
    }

    @Test
    public void theRecordersZeroBasedTrackIsShownOneBasedAndPicksItsCodes() {
        ResponseParser.init();
        BleManager ble = BleManager.getInstance();
        ble.ready = false;
        ResponseParser.instance.homeFragment = new HomeFragment(); // the PFL frame tells home
        FragmentNavigator.setCurrentScreen(Screen.PFL); // which sees the screen already open
        ResponseParser.instance.recorderState.track1Zoom = 2;
        ResponseParser.instance.recorderState.track2Zoom = 16;
        PflFragment pfl = new PflFragment();
        pfl.binding = PflBinding.bind(LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.fragment_pfl, null));
        // Per wire track: title, zoom label, and the zoom and select press/release codes.
        String[][] shown = {{"Tr1 Settings", "x2"}, {"Tr2 Settings", "x16"}};
        int[][] codes = {{0x18, 0x04, 0x0C}, {0x1A, 0x05, 0x0D}};
        for (int wire = 0; wire < 2; wire++) {
            frame(0xC7, 2, wire, 1);
            pfl.updateTrackInfo();
            assertEquals(wire, PflFragment.currentTrack.index);
            new UiUpdateTask(pfl, 0).run();
            assertEquals(shown[wire][0], pfl.binding.txtTitle.getText().toString());
            assertEquals(shown[wire][1], pfl.binding.txtOffset.getText().toString());
            pfl.touchListener.onPress(pfl.binding.btnZoomPlus);
            assertArrayEquals(new byte[]{(byte) 0xA2, 1, (byte) codes[wire][0]}, ble.pendingRaw);
            pfl.touchListener.onPress(pfl.binding.btnSelect);
            assertArrayEquals(new byte[]{(byte) 0xA2, 1, (byte) codes[wire][1]}, ble.pendingRaw);
            pfl.touchListener.onRelease(pfl.binding.btnSelect);
            assertArrayEquals(new byte[]{(byte) 0xA3, 1, (byte) codes[wire][2]}, ble.pendingRaw);
        }
    }

    /** Sends each wire value of a row's parameter and checks the row's text and the entry marked for its picker. */
    void check(PflFragment pfl, Category row, String[][] table, int parameter) {
        for (String[] entry : table) {
            int value = Integer.parseInt(entry[0]);
            if (parameter == 17) frame(0xA1, 4, 17, 1, value & 0x7F, value >> 7);
            else if (parameter == 14) frame(0xA1, 2, 14, value);
            else frame(0xA1, 3, parameter, 1, value);
            pfl.refreshPresets(true, true);
            ListItem shown = PflFragment.pflAdapter.items.get(row.index);
            assertEquals(row + " " + value, entry[1], shown.value);
            for (ListItem item : row.items) {
                if (item.selected) assertEquals(row + " " + value, entry[1], item.title);
            }
        }
    }

    /** A frame as the recorder's notification delivers it to the app's parser. */
    void frame(int... bytes) {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) data[i] = (byte) bytes[i];
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(Recorder.NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        c.setValue(data);
        BleManager.getInstance().gattCallback.onCharacteristicChanged(null, c);
    }

    /** Presses and releases a button as a finger does. */
    static void tap(View button) throws Exception {
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 5, 5, 0));
        Start.run(10);
    }

    /** Each row as its title, its value if any, and ">" where its check shows. */
    static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            String value = ((TextView) row.findViewById(R.id.txtVal)).getText().toString();
            View check = row.findViewById(R.id.check);
            rows.add(((TextView) row.findViewById(R.id.txtTitle)).getText() + (value.isEmpty() ? "" : " " + value)
                    + (check != null && check.getVisibility() == View.VISIBLE ? " >" : ""));
        }
        return rows;
    }

    byte[] lastWrite(int command) {
        byte[] last = null;
        for (byte[] write : rec.writes) {
            if ((write[0] & 0xFF) == command) last = write;
        }
        return last;
    }
}
