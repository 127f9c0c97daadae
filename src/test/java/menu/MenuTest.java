package menu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.ble.BleManager;
import app.ble.MenuReceiver;
import app.ble.ResponseParser;
import app.ui2.TaskRunnable;
import app.ui2.TextInputFragment;
import app.ui3.CallbackRegistry;
import app.ui3.FragmentNavigator;
import app.ui3.FragmentNavigator.Screen;
import jp.co.galsalin.f3control.MainActivity;
import jp.co.galsalin.f3control.R;
import standin.Recorder;
import standin.Start;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class MenuTest {
    Recorder rec;
    MainActivity activity;

    // Jobs 11-14 and 19 from the connected home screen. The app keeps its link and menu state in
    // statics, so the jobs share one launch and run in the order a user would take them.

    @Test
    public void menuJobsFromTheConnectedHomeScreen() throws Exception {
        rec = new Recorder(RuntimeEnvironment.getApplication(), "00:11:22:33:44:55", "RC0001");
        activity = openMenu(rec);
        // 11: the recorder's root level, a submenu and back.
        assertEquals(Screen.MENU, FragmentNavigator.currentScreen);
        assertEquals("MENU", title());
        assertEquals(Arrays.asList("SYSTEM >", "SAMPLE RATE 48kHz >", "NOTE FIELD NOTE >", "DATE/TIME 24/05/01 09:00", "FINDER >"), rows());
        tap(0);
        assertEquals("SYSTEM", title());
        assertEquals(Arrays.asList("FIRMWARE 02.00"), rows());
        menu().binding.btnReturn.performClick();
        Start.run(10);
        assertEquals("MENU", title());

        // 12: an option moves the checkmark and is sent.
        tap(1);
        assertEquals(Arrays.asList("44.1kHz", "48kHz >", "96kHz", "192kHz"), rows());
        tap(2);
        assertEquals(Arrays.asList("44.1kHz", "48kHz", "96kHz >", "192kHz"), rows());
        assertArrayEquals(new byte[]{(byte) 0xE4, 4, 2, 0, 0x12, 7}, lastWrite(0xE4));
        assertEquals(7, rec.rate);
        pressBack();
        assertEquals("SAMPLE RATE 96kHz >", rows().get(1));

        // 13: the editor shows the value and n/max, keeps to the limit, and Enter sends the text.
        tap(2);
        assertEquals(Screen.EDITOR, FragmentNavigator.currentScreen);
        TextInputFragment editor = editor();
        assertEquals("NOTE", editor.binding.txtTitle.getText().toString());
        assertEquals("FIELD NOTE", editor.binding.editText.getText().toString());
        assertEquals("10/16", editor.binding.editCount.getText().toString());
        editor.binding.editText.onEditorAction(EditorInfo.IME_ACTION_NEXT); // comes with no key event
        editor.binding.editText.setText("SCENE 12 TAKE 3 ROOFTOP");
        assertEquals("16/16", editor.binding.editCount.getText().toString());
        editor.binding.enterButton.performClick();
        Start.run(20);
        assertEquals("SCENE 12 TAKE 3", rec.note);
        assertEquals(Screen.MENU, FragmentNavigator.currentScreen);
        assertFalse(editor.isAdded());
        assertEquals("NOTE SCENE 12 TAKE 3 >", rows().get(2));

        // 19: back leaves the editor unsent.
        tap(2);
        editor = editor();
        pressBack();
        assertEquals(Screen.MENU, FragmentNavigator.currentScreen);
        assertFalse(editor.isAdded());
        assertEquals("SCENE 12 TAKE 3", rec.note);

        // 14: the date/time dialog sends the phone's time.
        list().getChildAt(3).performClick();
        Start.run(2);
        assertTrue(MainActivity.dialog.isShowing());
        MainActivity.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Start.run(2);
        Calendar phone = Calendar.getInstance();
        byte[] sent = lastWrite(0xA9);
        assertArrayEquals(new byte[]{(byte) 0xA9, 6, (byte) phone.get(Calendar.HOUR_OF_DAY), (byte) phone.get(Calendar.DAY_OF_MONTH),
                (byte) (phone.get(Calendar.MONTH) + 1), (byte) (phone.get(Calendar.YEAR) % 100)}, new byte[]{sent[0], sent[1], sent[4], sent[5], sent[6], sent[7]});
        Calendar recorder = Calendar.getInstance(TimeZone.getTimeZone("UTC")); // it keeps the fields it is sent
        recorder.setTimeInMillis(rec.clock());
        assertEquals(phone.get(Calendar.YEAR), recorder.get(Calendar.YEAR));
        assertEquals(phone.get(Calendar.MINUTE), recorder.get(Calendar.MINUTE));

        // 19: back from the top level goes home, and on home the app goes to the background.
        pressBack();
        assertEquals(Screen.HOME, FragmentNavigator.currentScreen);
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        pressBack();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    // The rules the menu rests on, without a launch.

    @Test
    public void aBackListenerThatUnregistersItselfLetsTheNextOneRun() {
        CallbackRegistry registry = new CallbackRegistry();
        List<String> seen = new ArrayList<>();
        CallbackRegistry.Callback[] once = {null};
        once[0] = args -> { seen.add("once"); registry.unregister("PRESS_BACK", once[0]); };
        registry.register("PRESS_BACK", once[0]);
        registry.register("PRESS_BACK", args -> seen.add("next"));
        registry.notifyListeners("PRESS_BACK");
        assertEquals(Arrays.asList("once", "next"), seen);
    }

    @Test
    public void rowsAreLockedAndDimmedByRecorderStatusAndMode() {
        ResponseParser.init();
        MenuFragment menu = new MenuFragment();
        RecyclerView parent = new RecyclerView(RuntimeEnvironment.getApplication());
        parent.setLayoutManager(new LinearLayoutManager(RuntimeEnvironment.getApplication()));
        RecyclerView.ViewHolder holder = menu.adapter.onCreateViewHolder(parent, 0);
        TextView title = holder.itemView.findViewById(R.id.txtTitle);
        MenuFragment.MenuItem row = new MenuFragment.MenuItem("ROW", "");
        row.detail = new ResponseParser.MenuItem();
        menu.adapter.items.add(row);
        ResponseParser.RecorderState state = ResponseParser.instance.recorderState;
        state.menuEnabled = true;
        // Transport stop, rec, rec pause, play, play pause: the modes each one locks.
        String[] locked = {"", "13", "13", "23", "23"};
        for (int transport = 0; transport < locked.length; transport++) {
            for (int mode = 0; mode < 4; mode++) {
                state.transportState = transport;
                row.detail.mode = mode;
                menu.loadRecorderStatus();
                menu.adapter.onBindViewHolder(holder, 0);
                boolean open = !locked[transport].contains(String.valueOf(mode));
                assertEquals(transport + "/" + mode, open, holder.itemView.isEnabled());
                assertEquals(transport + "/" + mode, open ? 1f : 0.5f, title.getAlpha(), 0f);
            }
        }

        state.menuEnabled = false;
        state.transportState = 0;
        row.detail.mode = 0;
        menu.loadRecorderStatus();
        menu.adapter.onBindViewHolder(holder, 0);
        assertFalse(holder.itemView.isEnabled());
        assertEquals(0.5f, title.getAlpha(), 0f);
    }

    @Test
    public void aLevelIsCheckedByItsFrameCountAndRequestedAgainUpToElevenTimes() {
        ResponseParser.init();
        BleManager ble = BleManager.getInstance();
        ble.ready = false; // each write is parked in pendingRaw
        final int[] errors = {0};
        ble.listener = new BleManager.BleListener() {
            @Override
            public void onGattError() {
                errors[0]++;
            }

            @Override
            public void onDisconnected() {
            }
        };
        byte[] e1 = {(byte) 0xE1, 11, 2, 0, 1, 0, 0, 0, 5, 2, 0, 1, 0};
        byte[] e3 = Arrays.copyOf(new byte[]{(byte) 0xE3, 17, 2, 0, 0, 2, 5}, 19);
        byte[] levelRequest = {(byte) 0xE0, 2, 2, 0};

        MenuReceiver receiver = new MenuReceiver(null);
        receiver.start(new Object[]{(byte) 2, (byte) 0});
        assertArrayEquals(levelRequest, ble.pendingRaw);
        receiver.handleFrame(new byte[]{(byte) 0xE6, 0});
        assertArrayEquals(new byte[]{(byte) 0x80, 0}, ble.pendingRaw);
        receiver.handleFrame(e1);
        receiver.handleFrame(e3);
        receiver.handleFrame(new byte[]{(byte) 0xE7, 3, 2, 2, 0});
        // Two frames counted: the level's item 1 is asked for next.
        assertArrayEquals(new byte[]{(byte) 0xE0, 2, 2, 5}, ble.pendingRaw);

        receiver = new MenuReceiver(null);
        receiver.start(new Object[]{(byte) 2, (byte) 0});
        for (int tries = 1; tries <= 11; tries++) {
            receiver.handleFrame(new byte[]{(byte) 0xE6, 0});
            receiver.handleFrame(e1);
            receiver.handleFrame(new byte[]{(byte) 0xE7, 3, 2, 2, 0});
            // One frame counted, two announced: the request goes out again with the next frame.
            ble.pendingRaw = null;
            receiver.handleFrame(new byte[]{(byte) 0x83, 0});
            assertArrayEquals(tries < 11 ? levelRequest : null, ble.pendingRaw);
            assertEquals(tries < 11 ? 0 : 1, errors[0]);
        }
        assertFalse(receiver.running);

        // A level of no items has none to ask for: the sequence ends and tells its owner.
        final int[] completed = {0};
        receiver = new MenuReceiver(args -> completed[0]++);
        receiver.start(new Object[]{(byte) 2, (byte) 0});
        receiver.handleFrame(new byte[]{(byte) 0xE6, 0});
        e1[11] = 0;
        receiver.handleFrame(e1);
        receiver.handleFrame(new byte[]{(byte) 0xE7, 3, 1, 2, 0});
        assertEquals(1, completed[0]);
        assertFalse(receiver.running);
    }

    @Test
    public void editorTextStopsAtTheFirstNulDropsFillersAndKeepsToTheLimit() {
        ResponseParser.init();
        TextInputFragment editor = new TextInputFragment();
        editor.onCreateView(LayoutInflater.from(RuntimeEnvironment.getApplication()), null, null);
        ResponseParser.MenuHierarchy hierarchy = new ResponseParser.MenuHierarchy();
        ResponseParser.MenuLevel level = hierarchy.currentLevel();
        level.lastIndex = 1;
        level.items.get(1).value.append("FIELD\u0005 NOTE\0\0\0OLD");

        editor.maxLength = 16;
        new TaskRunnable(hierarchy, editor).run();
        assertTrue(editor.canGoBack);
        assertEquals("FIELD NOTE", editor.binding.editText.getText().toString());
        assertEquals("10/16", editor.binding.editCount.getText().toString());

        editor.maxLength = 8;
        new TaskRunnable(hierarchy, editor).run();
        assertEquals("FIELD NO", editor.binding.editText.getText().toString());
        assertEquals("8/8", editor.binding.editCount.getText().toString());
    }

    /** Launches the app, connects to the stand-in from the found list and opens the menu from home. */
    public static MainActivity openMenu(Recorder rec) throws Exception {
        MainActivity activity = Start.launch(rec);
        Start.run(20);
        ((RecyclerView) activity.findViewById(R.id.scan_list)).getChildAt(0).performClick();
        Start.run(40);
        View button = activity.findViewById(R.id.btnMenu);
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 5, 5, 0));
        Start.run(10);
        return activity;
    }

    MenuFragment menu() {
        return (MenuFragment) Screen.MENU.fragment;
    }

    RecyclerView list() {
        return menu().binding.menuRecycle;
    }

    TextInputFragment editor() {
        return (TextInputFragment) activity.getSupportFragmentManager().findFragmentById(R.id.dynamicView);
    }

    String title() {
        return menu().binding.txtTitle.getText().toString();
    }

    /** Each row as its title, its value if any, and ">" when its arrow or checkmark shows. */
    List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list().getChildCount(); i++) {
            View row = list().getChildAt(i);
            String value = ((TextView) row.findViewById(R.id.txtVal)).getText().toString();
            rows.add(((TextView) row.findViewById(R.id.txtTitle)).getText() + (value.isEmpty() ? "" : " " + value)
                    + (row.findViewById(R.id.arrow).getVisibility() == View.VISIBLE ? " >" : ""));
        }
        return rows;
    }

    void tap(int row) throws Exception {
        list().getChildAt(row).performClick();
        Start.run(20);
    }

    void pressBack() throws Exception {
        activity.onBackPressed();
        Start.run(10);
    }

    byte[] lastWrite(int command) {
        byte[] last = null;
        for (byte[] write : rec.writes) {
            if ((write[0] & 0xFF) == command) last = write;
        }
        return last;
    }
}
