/*
 * Reacts to a registry notification by clearing the found-devices list of a BLEListView.
 */
package events;

import java.util.ArrayList;

import app.ui3.CallbackRegistry;
import app.ui3.FragmentNavigator;
import jp.co.galsalin.f3control.screen.BLEListView;

/**
 * Clears the found-devices list on BLE.POWER_OFF (mode 0) and BLE.SUSPEND (mode 1).
 */
public final class BleEventHandler implements CallbackRegistry.Callback {
    public final BLEListView listView;
    public final int mode;

    public BleEventHandler(BLEListView listView, int mode) {
        this.listView = listView;
        this.mode = mode;
    }

    @Override
    public void onNotify(ArrayList args) {
        // The work is posted through FragmentNavigator.runOnUiThread, so the list change runs on
        // the UI thread whichever thread sent the notification.
        FragmentNavigator.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listView.startScanning();
            }
        });
    }
}
