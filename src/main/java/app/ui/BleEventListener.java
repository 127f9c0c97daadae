/*
 * Turns registry notifications into UI work on the main activity. The kind fixed at construction
 * picks a UiTask action, and the event payload is ignored. Any kind outside 0–3 is handled as a
 * disconnect.
 */
package app.ui;

import android.util.Log;

import app.ui3.CallbackRegistry;
import app.ui3.FragmentNavigator;
import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

import jp.co.galsalin.f3control.MainActivity;

public final class BleEventListener implements CallbackRegistry.Callback {
    public final int kind;
    public final MainActivity activity;

    public BleEventListener(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onNotify(ArrayList event) {
        // Kinds 0, 1, 2 and 3 map to UiTask actions 3, 1, 4 and 0 in that order. For example, kind
        // 2 builds the status popup and kind 0 shows the pulsing dialog.
        switch (kind) {
            case 0:
                activity.runOnUiThread(new UiTask(activity, 3));
                break;
            case 1:
                activity.runOnUiThread(new UiTask(activity, 1));
                break;
            case 2:
                activity.runOnUiThread(new UiTask(activity, 4));
                break;
            case 3:
                activity.runOnUiThread(new UiTask(activity, 0));
                break;
            default:
                MainActivity owner = activity;
                FragmentNavigator.Screen cur = FragmentNavigator.currentScreen;
                Log.i("", "NOTIFY_BLE_DISCONNECTED");
                // Every other kind runs the disconnect action (UiTask 2) and broadcasts the
                // disconnect string on the default EventBus.
                FragmentNavigator.runOnUiThread(new UiTask(owner, 2));
                EventBus.getDefault().post("BLE.DISCONNECTED");
                break;
        }
    }
}
