package scan;

import app.ble.BleManager;
import jp.co.galsalin.f3control.screen.BLEListView;

/**
 * Posted after a device was chosen: clears the found-devices list and scans again.
 */
public final class ScanRestartRunnable implements Runnable {
    public final BLEListView listView;

    public ScanRestartRunnable(BLEListView listView) {
        this.listView = listView;
    }

    @Override
    public void run() {
        listView.startScanning();
        BleManager.getInstance().startScan(listView.requireContext());
    }
}
