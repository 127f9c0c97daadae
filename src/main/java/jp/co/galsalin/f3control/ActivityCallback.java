/*
 * Scan listener that holds the main activity for the BLE scanner.
 */
package jp.co.galsalin.f3control;

import app.ble.BleScanner;

public class ActivityCallback implements BleScanner.ScanListener {
    public final MainActivity activity;

    public ActivityCallback(MainActivity activity) {
        this.activity = activity;
    }
}
