/*
 * Runs one of several UI actions on the main activity, picked by the integer given at
 * construction. The actions hide the overlay, hide the dialog and unlock the home screen, handle a
 * disconnect, show the pulsing dialog, or build the status popup. The disconnect action resets
 * navigation and BLE state and may restart scanning. The popup action reads the parser's shared
 * status record to decide which lines and buttons appear. Every action touches views, and the BLE
 * listener posts instances through runOnUiThread.
 */
package app.ui;

import android.util.Log;
import android.util.SizeF;
import android.view.View;
import android.widget.FrameLayout;

import app.ble.BleManager;
import app.ble.ResponseParser;
import app.ui2.HomeFragment;
import app.ui3.CallbackRegistry;
import app.ui3.FragmentNavigator;

import jp.co.galsalin.f3control.MainActivity;
import jp.co.galsalin.f3control.MyApplication;
import jp.co.galsalin.f3control.R;

public final class UiTask implements Runnable {
    public final MainActivity activity;
    public final int action;

    public UiTask(MainActivity activity, int action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public final void run() {
        // Actions 0 and 1 run unconditionally, while 2 and 3 check the current state first. Any
        // value other than 0–3 falls through to the popup builder.
        switch (action) {
            case 0:
                activity.overlayLayout.setVisibility(View.INVISIBLE);
                break;
            case 1:
                activity.dialogLayout.setVisibility(View.INVISIBLE);
                CallbackRegistry.getInstance().notifyListeners(HomeFragment.UNLOCK_SCREEN_EVENT);
                break;
            case 2:
                MainActivity owner = activity;
                // The whole flow is skipped while the manager still reports a connection. A
                // disconnect notice arriving then changes nothing.
                if (!owner.bleManager.isConnected()) {
                    // GoBack listeners are notified once and then all removed, so a later GoBack
                    // notification reaches none of them.
                    CallbackRegistry.getInstance().notifyListeners("GoBack");

                    FragmentNavigator.Screen cur = FragmentNavigator.currentScreen;
                    Log.i("", "DISCONNECTED, ShowList");

                    CallbackRegistry.getInstance().unregisterAll("GoBack");

                    Log.i("", "DISCONNECTED, SHOW LIST");

                    CallbackRegistry.getInstance().unregisterAll("GoBack");

                    FragmentNavigator.Screen cur2 = FragmentNavigator.currentScreen;
                    FragmentNavigator.Screen goHome = FragmentNavigator.Screen.HOME;
                    // Navigation happens only from a screen other than HOME.
                    if (cur2 != goHome) {
                        Log.i("", "Fire Goback");
                        MainActivity.showScreen(goHome);
                    }

                    CallbackRegistry.getInstance().notifyListeners(HomeFragment.LOCK_SCREEN_EVENT);
                    owner.hideDialogs();

                    // The BLE list is shown and animated in only when hidden, so repeated
                    // disconnects don't replay the animation.
                    boolean listVisible = owner.findViewById(R.id.fragment_blelist).getVisibility() == View.VISIBLE;
                    if (!listVisible) {
                        owner.findViewById(R.id.fragment_blelist).setVisibility(View.VISIBLE);
                        owner.bleListView.animateListIn();
                    }

                    // Scanning is stopped and the link dropped before the list restarts its own
                    // scan and the stored target address is cleared.
                    BleManager mgr = owner.bleManager;
                    mgr.stopScan();
                    mgr.disconnect();
                    owner.bleListView.startScanning();
                    owner.bleManager.targetAddress = null;

                    BleManager manager = owner.bleManager;
                    // A manager scan starts only from IDLE, and only when the location helper is
                    // ready and the app is resumed. Otherwise the skip is just logged.
                    if (manager.state == BleManager.BleState.IDLE) {
                        if (owner.locationHelper.scanReady && MyApplication.resumed) {
                            manager.startScan(owner);
                        } else {
                            Log.i("UI_LOG", "NOT ENOUGH PERMISSION -> dont scan");
                        }
                    }
                }
                break;
            case 3:
                MainActivity host = activity;
                // The visibility guard keeps a repeated show from restarting the pulse animation.
                if (host.dialogLayout.getVisibility() != View.VISIBLE) {
                    host.dialogLayout.setVisibility(View.VISIBLE);
                    host.dialogFragment.startPulseAnimation();
                }
                break;
            default:
                MainActivity activity1 = activity;
                // Popup views are looked up once. A null overlayLayout marks them as unbound, and
                // later builds reuse the cached references.
                if (activity1.overlayLayout == null) {
                    activity1.overlayLayout = activity1.findViewById(R.id.popup);
                    activity1.containerLayout = activity1.findViewById(R.id.popupContent);
                    activity1.firstLabel = activity1.findViewById(R.id.popup_line_1);
                    activity1.secondLabel = activity1.findViewById(R.id.popup_line_2);
                    activity1.thirdLabel = activity1.findViewById(R.id.popup_line_3);
                    activity1.fourthLabel = activity1.findViewById(R.id.popup_btn_1);
                    activity1.fifthLabel = activity1.findViewById(R.id.popup_btn_2);
                    activity1.spacerView = activity1.findViewById(R.id.popup_btn_group);
                }
                // Listeners are set again on every build. fourthLabel and fifthLabel hold the two
                // popup buttons.
                activity1.fourthLabel.setOnClickListener(new PopupButtonOneListener(activity1));
                activity1.fifthLabel.setOnClickListener(new PopupButtonTwoListener(activity1));

                ResponseParser.StatusData data = ResponseParser.instance.statusState;
                // Everything starts hidden, so only what the chosen mode enables is shown. Text
                // from a previous popup stays in hidden views.
                activity1.firstLabel.setVisibility(View.GONE);
                activity1.secondLabel.setVisibility(View.GONE);
                activity1.thirdLabel.setVisibility(View.GONE);
                activity1.fifthLabel.setVisibility(View.GONE);
                activity1.fourthLabel.setVisibility(View.GONE);
                activity1.spacerView.setVisibility(View.GONE);
                activity1.containerLayout.setVisibility(View.INVISIBLE);
                activity1.overlayLayout.setBackgroundColor(activity1.getResources().getColor(R.color.PopupBG));
                // A clickable, focusable overlay consumes touches, so views underneath get none
                // while it is up.
                activity1.overlayLayout.setClickable(true);
                activity1.overlayLayout.setFocusable(true);
                int type = data.index;
                int subtype = data.count;

                String s1 = FragmentNavigator.trimTrailingNulls(data.line1.toString());
                String s2 = FragmentNavigator.trimTrailingNulls(data.line2.toString());
                String s3 = FragmentNavigator.trimTrailingNulls(data.line3.toString());
                String s4 = FragmentNavigator.trimTrailingNulls(data.line4.toString());
                String s5 = FragmentNavigator.trimTrailingNulls(data.line5.toString());
                // A fourth or fifth line longer than five characters, measured after trimming,
                // selects the wider content width.
                boolean big = (s4.length() > 5) || (s5.length() > 5);

                SizeF size = new SizeF(activity1.overlayLayout.getWidth(), activity1.overlayLayout.getHeight());
                // pw is one ninetieth of the overlay width in pixels. Wide content takes 80 of
                // those parts, and normal content takes the width divided by 1.3. For a 900 px
                // overlay, wide gives 10 * 80 = 800, and normal gives about 692.3, which is
                // truncated to 692 when assigned.
                float pw = size.getWidth() / 90f;
                float contentWidth = big ? pw * 80f : size.getWidth() / 1.3f;

                // -1 means no layout matched. The content then stays invisible and the overlay's
                // visibility is left unchanged.
                int mode = -1;

                // Type 0 with subtype 1, 2 or 3 gives modes 0, 1 or 2 (one to three text lines).
                // Type 2 with subtype 1, 2 or 3 gives modes 3, 4 or 5 (one to three lines plus
                // both buttons). Any other subtype of these types, and any other type, leaves -1.
                if (type == 0) {
                    switch (subtype) {
                        case 1:
                            mode = 0;
                            break;
                        case 2:
                            mode = 1;
                            break;
                        case 3:
                            mode = 2;
                            break;
                    }
                } else if (type == 1) {
                    // Subtype 1 gives mode 6, which is one line and only the first button. Any
                    // other subtype, such as 0 or 5, gives mode 1, which is two lines and no
                    // buttons.
                    mode = subtype == 1 ? 6 : 1;
                } else if (type == 2) {
                    switch (subtype) {
                        case 1:
                            mode = 3;
                            break;
                        case 2:
                            mode = 4;
                            break;
                        case 3:
                            mode = 5;
                            break;
                    }
                }

                if (mode != -1) {
                    // The width is fixed to the computed value, and the height wraps the visible
                    // content.
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) activity1.containerLayout.getLayoutParams();
                    params.width = (int) contentWidth;
                    params.height = FrameLayout.LayoutParams.WRAP_CONTENT;
                    activity1.containerLayout.setLayoutParams(params);
                    activity1.containerLayout.setVisibility(View.VISIBLE);

                    switch (mode) {
                        case 0:
                            activity1.firstLabel.setText(s1);
                            activity1.firstLabel.setVisibility(View.VISIBLE);
                            break;
                        case 1:
                            activity1.firstLabel.setText(s1);
                            activity1.firstLabel.setVisibility(View.VISIBLE);
                            activity1.secondLabel.setText(s2);
                            activity1.secondLabel.setVisibility(View.VISIBLE);
                            break;
                        case 2:
                            activity1.firstLabel.setText(s1);
                            activity1.firstLabel.setVisibility(View.VISIBLE);
                            activity1.secondLabel.setText(s2);
                            activity1.secondLabel.setVisibility(View.VISIBLE);
                            activity1.thirdLabel.setText(s3);
                            activity1.thirdLabel.setVisibility(View.VISIBLE);
                            break;
                        case 3:
                            activity1.firstLabel.setText(s1);
                            activity1.firstLabel.setVisibility(View.VISIBLE);
                            activity1.fourthLabel.setVisibility(View.VISIBLE);
                            activity1.fourthLabel.setText(s4);
                            activity1.fifthLabel.setVisibility(View.VISIBLE);
                            activity1.fifthLabel.setText(s5);
                            break;
                        case 4:
                            activity1.firstLabel.setText(s1);
                            activity1.firstLabel.setVisibility(View.VISIBLE);
                            activity1.secondLabel.setText(s2);
                            activity1.secondLabel.setVisibility(View.VISIBLE);
                            activity1.fourthLabel.setVisibility(View.VISIBLE);
                            activity1.fourthLabel.setText(s4);
                            activity1.fifthLabel.setVisibility(View.VISIBLE);
                            activity1.fifthLabel.setText(s5);
                            break;
                        case 5:
                            activity1.firstLabel.setText(s1);
                            activity1.firstLabel.setVisibility(View.VISIBLE);
                            activity1.secondLabel.setText(s2);
                            activity1.secondLabel.setVisibility(View.VISIBLE);
                            activity1.thirdLabel.setText(s3);
                            activity1.thirdLabel.setVisibility(View.VISIBLE);
                            activity1.fourthLabel.setVisibility(View.VISIBLE);
                            activity1.fourthLabel.setText(s4);
                            activity1.fifthLabel.setVisibility(View.VISIBLE);
                            activity1.fifthLabel.setText(s5);
                            break;
                        case 6:
                            activity1.firstLabel.setText(s1);
                            activity1.firstLabel.setVisibility(View.VISIBLE);
                            activity1.fourthLabel.setVisibility(View.VISIBLE);
                            activity1.fourthLabel.setText(s4);
                            break;
                    }

                    // The button group is shown only when at least one button is visible, which is
                    // in modes 3 to 6.
                    if (activity1.fourthLabel.getVisibility() == View.VISIBLE || activity1.fifthLabel.getVisibility() == View.VISIBLE) {
                        activity1.spacerView.setVisibility(View.VISIBLE);
                    }

                    // The overlay becomes visible only after the content is sized and filled.
                    activity1.overlayLayout.setVisibility(View.VISIBLE);
                }
                break;
        }
    }
}
