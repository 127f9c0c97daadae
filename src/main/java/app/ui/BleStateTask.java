/*
 * Tears down the BLE session after a disconnect or an adapter power-off, depending on the kind
 * given at construction. Both paths stop scanning, disconnect, reset the shared command queue,
 * restart the location check only while the app is resumed, and tell registry listeners about the
 * disconnect. They differ in when list scanning restarts and in whether a power-off event is also
 * sent.
 */
package app.ui;

import android.util.Log;

import app.ble.BleManager;
import app.ble.CommandQueue;
import app.ui3.CallbackRegistry;
import app.ui3.FragmentNavigator;

import java.util.Objects;

import jp.co.galsalin.f3control.ActivityCallback;
import jp.co.galsalin.f3control.MyApplication;

public final class BleStateTask implements Runnable {
    public final int kind;
    public final ActivityCallback receiver;

    public BleStateTask(ActivityCallback receiver, int kind) {
        this.kind = kind;
        this.receiver = receiver;
    }

    @Override
    public final void run() {
        // Kind 0 restarts list scanning first. Every other kind restarts it last and also sends
        // the power-off event.
        switch (kind) {
            case 0:
                ActivityCallback cb = receiver;
                // Fails fast with a NullPointerException when no receiver was given.
                Objects.requireNonNull(cb);
                // A failure to restart the list scan is printed and swallowed so the teardown
                // below still runs.
                try {
                    cb.activity.bleListView.startScanning();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                BleManager mgr = cb.activity.bleManager;
                mgr.stopScan();
                mgr.disconnect();

                CommandQueue.getInstance().reset();
                if (MyApplication.resumed) {
                    cb.activity.locationHelper.checkAndStart();
                }

                CallbackRegistry registry = CallbackRegistry.getInstance();
                FragmentNavigator.Screen screen = FragmentNavigator.currentScreen;
                registry.notifyListeners("BLE.DISCONNECTED");
                break;
            default:
                ActivityCallback cb2 = receiver;
                BleManager mgr2 = cb2.activity.bleManager;
                mgr2.stopScan();
                mgr2.disconnect();

                CommandQueue.getInstance().reset();
                if (MyApplication.resumed) {
                    cb2.activity.locationHelper.checkAndStart();
                }

                FragmentNavigator.Screen cur = FragmentNavigator.currentScreen;
                Log.i("UI_LOG", "BluetoothAdapter.STATE_OFF OFF");

                // The disconnect event goes out before the power-off event, so listeners that
                // handle both see them in that order.
                CallbackRegistry.getInstance().notifyListeners("BLE.DISCONNECTED");
                CallbackRegistry.getInstance().notifyListeners("BLE.POWER_OFF");

                try {
                    cb2.activity.bleListView.startScanning();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }
}
