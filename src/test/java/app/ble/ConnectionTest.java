package app.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.ui3.CallbackRegistry;
import app.ui3.FragmentNavigator;
import app.ui3.FragmentNavigator.Screen;
import jp.co.galsalin.f3control.MainActivity;
import jp.co.galsalin.f3control.R;
import jp.co.galsalin.f3control.screen.BLEListView;
import jp.co.galsalin.f3control.screen.ScanCleanupTask;
import standin.Recorder;
import standin.Start;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ConnectionTest {
    Recorder rec;
    MainActivity activity;
    int errors;

    // Jobs 2 to 5 as a user meets them. The link, the queue and the screens live in statics, so
    // the jobs share one launch.

    @Test
    public void findConnectPopupAndRecover() throws Exception {
        rec = new Recorder(RuntimeEnvironment.getApplication(), "00:11:22:33:44:55", "RC0001");
        activity = Start.launch(rec);
        Start.run(20);
        BleManager ble = BleManager.getInstance();

        // 2: the advertiser is listed as F3_ + address, and a tap connects to it. The first
        // attempt is refused with status 133 and tried again 2 s later.
        assertEquals(Arrays.asList("F3_001122334455"), shown(list()));
        rec.refusals = 1;
        list().getChildAt(0).performClick();
        Start.run(30);

        // 3: the dialog pulsed and is hidden again; the handshake ran up to the root menu and
        // its closing CA 00; the controls are unlocked and show the recorder's take.
        assertTrue(ble.isConnected());
        assertEquals(1, ble.recoveryCount);
        assertNotNull(activity.dialogFragment.pulseAnimator);
        assertFalse(activity.dialogLayout.isShown());
        assertFalse(list().isShown());
        assertEquals(Arrays.asList(0xB0, 0xBA, 0x80, 0xD1, 0xD2, 0x80, 0xA0), commands().subList(0, 7));
        assertArrayEquals(new byte[]{(byte) 0xCA, 0}, rec.writes.get(rec.writes.size() - 1));
        assertTrue(activity.homeFragment.recButton.isEnabled());
        assertEquals("240501_001", activity.homeFragment.fileNameAnimeText.getText().toString());
        // linked, the recorder no longer advertises, so its row drops off
        assertEquals(0, list().getAdapter().getItemCount());

        // 5: the recorder's popup shows its lines and buttons; a button press is sent and the
        // recorder's DE hides it.
        rec.popup(1, 1, "DELETE TAKE?");
        Start.run(2);
        assertTrue(activity.overlayLayout.isShown());
        assertEquals(Arrays.asList("DELETE TAKE?", "Are you sure?", "YES", "NO"), shown(activity.containerLayout));
        activity.fourthLabel.performClick();
        Start.run(2);
        assertEquals(0, rec.popupAnswer);
        assertFalse(activity.overlayLayout.isShown());

        // 4: the link drops while the menu is open: home, controls locked, the list shown and the
        // recorder found again by the new scan.
        View menuButton = activity.findViewById(R.id.btnMenu);
        long now = SystemClock.uptimeMillis();
        menuButton.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        menuButton.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 5, 5, 0));
        Start.run(10);
        assertEquals(Screen.MENU, FragmentNavigator.currentScreen);
        rec.dropLink();
        Start.run(20);
        assertEquals(Screen.HOME, FragmentNavigator.currentScreen);
        assertFalse(activity.homeFragment.recButton.isEnabled());
        assertTrue(list().isShown());
        assertEquals(BleManager.BleState.SCAN, ble.state);
        assertEquals(Arrays.asList("F3_001122334455"), shown(list()));

        // 4: Bluetooth switched off clears the list.
        shadowOf(ble.bluetoothAdapter).setEnabled(false);
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        Start.run(1);
        assertEquals(0, list().getAdapter().getItemCount());

        // 4: the request to switch it on back is declined and not made again at once; switched
        // on later, the next check lets the scan start again.
        Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
        shadowOf(activity).receiveResult(ask, Activity.RESULT_CANCELED, null);
        activity.locationHelper.checkAndStart();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        shadowOf(ble.bluetoothAdapter).setEnabled(true);
        activity.locationHelper.checkAndStart();
        assertTrue(activity.locationHelper.scanReady);
    }

    // 2: a row goes stale while the list is drawn; the list shrinks on the UI thread alone, where
    // the view reads it.
    @Test
    public void staleRowsLeaveOnTheUiThread() throws Exception {
        rec = new Recorder(RuntimeEnvironment.getApplication(), "00:11:22:33:44:55", "RC0001");
        activity = Start.launch(rec);
        Start.run(20);
        BLEListView view = activity.bleListView;
        view.scanTimer.cancel();
        view.adapter.items.get(0).lastSeen = 0;
        Thread timer = new Thread(new ScanCleanupTask(view));
        timer.start();
        timer.join();
        assertEquals(1, view.adapter.items.size());
        Start.run(1);
        assertEquals(0, list().getChildCount());
    }

    // 3 to 5 on a screen created again (turned): it alone hears connect, popup and disconnect.
    @Test
    public void aScreenCreatedAgainAloneListens() {
        CallbackRegistry.instance = null;
        activity = Robolectric.buildActivity(MainActivity.class).setup().recreate().get();
        CallbackRegistry registry = CallbackRegistry.getInstance();
        assertEquals(Arrays.asList(activity.showPopupListener), registry.listeners.get("Show_Popup"));
        assertEquals(Arrays.asList(activity.disconnectedListener), registry.listeners.get("BLE.DISCONNECTED"));
    }

    // The handshake's rules, without a launch: each write is parked in pendingRaw, and a
    // timeout is delivered as the queue's timer delivers it.

    @Test
    public void productNameDecidesWhetherTheHandshakeGoesOn() {
        BleManager ble = parkedWrites();
        ConnectController connect = connectedUpToTheNameRequest();
        ResponseParser.instance.productName.text = ConnectController.PRODUCT_NAME;
        connect.handleFrame(new byte[]{(byte) 0xBB, 0});
        assertArrayEquals(new byte[]{(byte) 0x80, 0}, ble.pendingRaw);

        // another product: the link is torn down and the UI told, the handshake goes no further
        connect = connectedUpToTheNameRequest();
        ResponseParser.instance.productName.text = "OTHER";
        connect.handleFrame(new byte[]{(byte) 0xBB, 0});
        assertEquals(1, errors);
        assertEquals(BleManager.BleState.IDLE, ble.state);
        assertArrayEquals(new byte[]{(byte) 0xBA, 0}, ble.pendingRaw);
    }

    @Test
    public void timeoutsTellTheUiOrSkipAheadAsEachStepSays() {
        BleManager ble = parkedWrites();
        // no ACK to the connect request: the UI is told
        ConnectController connect = new ConnectController();
        connect.start(null);
        timeout(connect);
        assertEquals(1, errors);

        // no product name: straight to the initial information, skipping versions and parameters
        connect = connectedUpToTheNameRequest();
        timeout(connect);
        assertArrayEquals(new byte[]{(byte) 0x91, 0}, ble.pendingRaw);

        // no parameter at all within a second: on to the initial information too
        connect = connectedUpToTheNameRequest();
        ResponseParser.instance.productName.text = ConnectController.PRODUCT_NAME;
        for (int reply : new int[]{0xBB, 0xD0, 0x80}) connect.handleFrame(new byte[]{(byte) reply, 0});
        connect.handleFrame(new byte[]{(byte) 0xD3, 5, '0', '2', '.', '0', '0'});
        assertArrayEquals(new byte[]{(byte) 0xA0, 0}, ble.pendingRaw);
        timeout(connect);
        assertArrayEquals(new byte[]{(byte) 0x91, 0}, ble.pendingRaw);
        assertEquals(1, errors);
    }

    @Test
    public void status133IsTriedAgainFourTimesThenReported() {
        BleManager ble = parkedWrites();
        BluetoothGatt gatt = ble.bluetoothAdapter.getRemoteDevice("00:11:22:33:44:66").connectGatt(RuntimeEnvironment.getApplication(), false, ble.gattCallback);
        ble.recoveryCount = 0;
        for (int attempt = 1; attempt <= 5; attempt++) {
            ble.gattCallback.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
            assertTrue(shadowOf(gatt).isClosed());
            assertEquals(Math.min(attempt, 4), ble.recoveryCount);
            assertEquals(attempt <= 4 ? 0 : 1, errors);
        }
        ble.recoveryTimer.cancel();
    }

    @Test
    public void aFailedWriteStillLetsTheNextOneGo() {
        BleManager ble = parkedWrites();
        ble.gattCallback.onCharacteristicWrite(null, null, BluetoothGatt.GATT_FAILURE);
        ble.sendData(new byte[]{(byte) 0x91, 0});
        assertNull(ble.pendingRaw);
    }

    /** A launch in the same class needs its writes to go out. */
    @After
    public void writesGoOutAgain() {
        BleManager.getInstance().ready = true;
    }

    BleManager parkedWrites() {
        ResponseParser.init();
        BleManager ble = BleManager.getInstance();
        ble.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        ble.ready = false;
        ble.listener = new BleManager.BleListener() {
            @Override
            public void onGattError() {
                errors++;
            }

            @Override
            public void onDisconnected() {
            }
        };
        return ble;
    }

    /** A controller that has had its connect request acknowledged and asked for the product name. */
    ConnectController connectedUpToTheNameRequest() {
        ConnectController connect = new ConnectController();
        connect.start(null);
        connect.handleFrame(new byte[]{(byte) 0x80, 0});
        assertArrayEquals(new byte[]{(byte) 0xBA, 0}, BleManager.getInstance().pendingRaw);
        return connect;
    }

    /** What the queue's timer does once the step's second has passed. */
    static void timeout(Sequence sequence) {
        Sequence.resetTimer();
        Sequence.aborted = true;
        sequence.handleFrame(new byte[]{0});
    }

    RecyclerView list() {
        return activity.findViewById(R.id.scan_list);
    }

    List<Integer> commands() {
        List<Integer> commands = new ArrayList<>();
        for (byte[] write : rec.writes) commands.add(write[0] & 0xFF);
        return commands;
    }

    /** The texts of the shown text views under a group, in order. */
    static List<String> shown(ViewGroup group) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ViewGroup) texts.addAll(shown((ViewGroup) child));
            else if (child instanceof TextView && child.isShown()) texts.add(((TextView) child).getText().toString());
        }
        return texts;
    }
}
