/*
 * Debounced click handler for the first popup button. While the popup content container is
 * visible, it sends a fixed three-byte command through the activity's BLE manager, and any
 * exception is swallowed.
 */
package app.ui;

import android.view.View;

import app.ui3.DebouncedClickListener;

import jp.co.galsalin.f3control.MainActivity;

public class PopupButtonOneListener extends DebouncedClickListener {
    public final MainActivity activity;

    public PopupButtonOneListener(MainActivity a) {
        this.activity = a;
    }

    @Override
    public void onDebouncedClick(View v) {
        try {
            if (activity.containerLayout.getVisibility() == View.VISIBLE) {
                activity.bleManager.sendData(new byte[]{(byte) 0xD5, 0x01, 0x00});
            }
        } catch (Exception e) {
        }
    }
}
