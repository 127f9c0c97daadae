/*
 * Hosts the app's single activity: it switches screen fragments inside one container, ties the
 * shared BLE manager and scanner to its lifecycle, and reacts to connection events through a
 * shared callback registry. onCreate must run before showScreen, because it publishes the static
 * instance, binds the HOME, PFL and MENU screens to this activity's fragments and refills the
 * static list that showScreen hides. onResume registers the connect and popup listeners and the
 * Bluetooth broadcast receiver, and it schedules the scanner's check. onPause and onDestroy undo
 * parts of that. Font scale is pinned to 1.0 both when the base context is attached and on
 * configuration changes.
 */
package jp.co.galsalin.f3control;

import android.animation.ValueAnimator;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import androidx.appcompat.app.AppCompatActivity;

import app.ble.BleManager;
import app.ble.BleScanner;
import app.ble.ResponseParser;
import app.ui.BleEventListener;
import app.ui.BleStateTask;
import app.fileinfo.FinderFragment;
import app.fileinfo.TakeFileInformationFragment;
import menu.MenuFragment;
import app.ui3.CallbackRegistry;
import app.ui3.FragmentNavigator;
import app.ui3.ScreenMetrics;
import app.picker.PflFragment;
import app.ui2.ConnectingFragment;
import app.ui2.HomeFragment;

import app.util.LogText;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.function.Function;

import jp.co.galsalin.f3control.screen.BLEListView;

public class MainActivity extends AppCompatActivity {

    /**
     * Fragments that showScreen hides before it shows another. onCreate clears and refills the
     * list, so it holds only the latest activity's three screen fragments.
     */
    public static final ArrayList<Fragment> fragments = new ArrayList<>();
    /**
     * Assigned at the start of onCreate; showScreen reads it without a null check.
     */
    public static MainActivity instance;
    /**
     * Shared dialog that hideDialogs dismisses when it is non-null.
     */
    public static AlertDialog dialog;
    public BLEListView bleListView;
    public BleManager bleManager;
    /**
     * Scanner built at the end of onCreate; the lifecycle methods register and unregister its
     * receiver and schedule or cancel its check runnable.
     */
    public BleScanner locationHelper;
    public CallbackRegistry.Callback connectStartListener, disconnectedListener;
    public CallbackRegistry.Callback connectEndListener;
    public CallbackRegistry.Callback showPopupListener, hidePopupListener;
    public HomeFragment homeFragment;
    public PflFragment pflFragment;
    public MenuFragment menuFragment;
    public FrameLayout dialogLayout;
    public ConnectingFragment dialogFragment;
    public FrameLayout overlayLayout;
    public LinearLayout containerLayout;
    public TextView firstLabel;
    public TextView secondLabel;
    public TextView thirdLabel;
    public TextView fourthLabel;
    public TextView fifthLabel;
    public View spacerView;

    /**
     * Each listener is created once per activity with its own code from 0 to 4, so later register
     * and unregister calls pass the same objects. The fragments are created here so that onCreate
     * can bind them to screens.
     */
    public MainActivity() {
        connectStartListener = new BleEventListener(this, 0);
        connectEndListener = new BleEventListener(this, 1);
        showPopupListener = new BleEventListener(this, 2);
        hidePopupListener = new BleEventListener(this, 3);
        homeFragment = new HomeFragment();
        pflFragment = new PflFragment();
        menuFragment = new MenuFragment();
        disconnectedListener = new BleEventListener(this, 4);
    }

    /**
     * Returns 1 when the screen has no fragment and nothing is done, 2 when the fragment is newly
     * added, and 3 when an added fragment is shown again. For example, the first call in onCreate
     * with HOME finds homeFragment not yet added, adds it under the tag screen.toString() and
     * returns 2.
     */
    public static int showScreen(FragmentNavigator.Screen screen) {
        Fragment fragment = screen.fragment;
        int result = 1;
        if (fragment != null) {
            FragmentManager fragmentManager = instance.getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // HOME uses the left-entry animations, the mirror of every other screen, so going home
            // plays like moving backward.
            if (screen == FragmentNavigator.Screen.HOME) {
                fragmentTransaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right, R.anim.enter_from_right, R.anim.exit_to_left);
            } else {
                fragmentTransaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
            }
            // addToBackStack(null), so back navigation can reverse the switch.
            fragmentTransaction.addToBackStack(null);
            // hide every added fragment that belongs to the known screens
            Iterator<Fragment> it = fragmentManager.getFragments().iterator();
            while (it.hasNext()) {
                Fragment next = it.next();
                if (next.isAdded()) {
                    // Compared by identity, so only the exact instances in the list are hidden.
                    for (Fragment listed : fragments) {
                        if (listed == next) {
                            fragmentTransaction.hide(next);
                            break;
                        }
                    }
                }
            }
            if (fragment.isAdded()) {
                // Shows the existing instance, so its state is kept instead of being re-added.
                fragmentTransaction.show(fragment);
                result = 3;
            } else {
                fragmentTransaction.add(R.id.dynamicView, fragment, screen.toString());
                result = 2;
            }
            // commit only schedules the transaction, but currentScreen is updated at once, so
            // readers see the new screen before the views change.
            fragmentTransaction.commit();
            FragmentNavigator.setCurrentScreen(screen);
            StringBuilder message = LogText.of("SHOW FRAGMENT:");
            message.append(screen.toString());
            Log.i("UI_LOG", message.toString());
        }
        return result;
    }

    /**
     * Only request code 1 is handled. The dialog flag is cleared whatever the result, but
     * checkAndStart runs only on RESULT_OK.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        BleScanner scanner = locationHelper;
        if (requestCode == 1) {
            scanner.locationDialogShowing = false;
            if (resultCode == RESULT_OK) {
                Log.i("UI_LOG", "LOCATION IS ON");
                scanner.checkAndStart();
            }
        }
    }

    /**
     * Away from HOME, back is broadcast as "PRESS_BACK" for registry listeners to handle, and
     * super is never called, so the back stack is not popped here. On HOME, the task is sent to
     * the background rather than finishing the activity.
     */
    @Override
    public void onBackPressed() {
        if (FragmentNavigator.currentScreen != FragmentNavigator.Screen.HOME) {
            CallbackRegistry.getInstance().notifyListeners("PRESS_BACK");
            return;
        }
        moveTaskToBack(true);
    }

    /**
     * Works on a copy, so the passed configuration is left unchanged. If the font scale differs
     * from 1.0, it is reset and scaledDensity is set equal to density. For example, a fontScale of
     * 1.3 with a density of 3.0 yields a scaledDensity of 3.0, not 3.9, so text sizes ignore the
     * user's font setting.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        Configuration configuration2 = new Configuration(configuration);
        Context applicationContext = getApplicationContext();
        if (configuration2.fontScale != 1.0f) {
            configuration2.fontScale = 1.0f;
            DisplayMetrics displayMetrics = applicationContext.getResources().getDisplayMetrics();
            WindowManager windowManager = (WindowManager) applicationContext.getSystemService("window");
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);
            displayMetrics.scaledDensity = configuration2.fontScale * displayMetrics.density;
            applicationContext.getResources().updateConfiguration(configuration2, displayMetrics);
        }
    }

    /**
     * The static instance, the tablet flag and the parser are set up before super.onCreate, so
     * they are already in place while it runs.
     */
    @Override
    public void onCreate(Bundle bundle) {
        instance = this;
        ScreenMetrics.expanded = getResources().getBoolean(R.bool.isTablet);
        ResponseParser.init();
        super.onCreate(bundle);
        setContentView(R.layout.activity_main);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.dynamicView);
        // The BLE list container starts invisible, and its fragment is still looked up and kept.
        findViewById(R.id.fragment_blelist).setVisibility(View.INVISIBLE);
        this.bleListView = (BLEListView) getSupportFragmentManager().findFragmentById(R.id.fragment_blelist);
        int color = getResources().getColor(R.color.HomeBG);
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
        window.setNavigationBarColor(color);
        // onDestroy removes the disconnect listener again, so an activity created again keeps a
        // single one.
        CallbackRegistry.getInstance().unregister("BLE.DISCONNECTED", this.disconnectedListener);
        CallbackRegistry registry = CallbackRegistry.getInstance();
        registry.register("BLE.DISCONNECTED", this.disconnectedListener);
        // Reset before showScreen, so a re-created activity starts from HOME.
        FragmentNavigator.currentScreen = FragmentNavigator.Screen.HOME;
        this.dialogLayout = (FrameLayout) findViewById(R.id.main_dialog);
        // The connecting fragment goes into its own container and is not in the static list, so
        // showScreen never hides it.
        this.dialogFragment = new ConnectingFragment();
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = manager.beginTransaction();
        fragmentTransaction.add(R.id.main_dialog, this.dialogFragment);
        fragmentTransaction.commit();
        // The screens' fragment fields are reassigned on each onCreate, so showScreen always uses
        // this activity's instances.
        FragmentNavigator.Screen.HOME.fragment = this.homeFragment;
        FragmentNavigator.Screen.PFL.fragment = this.pflFragment;
        FragmentNavigator.Screen.MENU.fragment = this.menuFragment;
        // Cleared first, so fragments from a destroyed activity are not hidden or matched any
        // more.
        ArrayList<Fragment> arrayList = fragments;
        arrayList.clear();
        arrayList.add(this.pflFragment);
        arrayList.add(this.homeFragment);
        arrayList.add(this.menuFragment);
        showScreen(FragmentNavigator.Screen.HOME);
        BleManager bleInstance = BleManager.getInstance();
        this.bleManager = bleInstance;
        // Both callbacks log the event and post a BleStateTask with code 0 for the scanner's
        // listener. They read locationHelper when they fire, so they rely on the scanner and its
        // ActivityCallback assigned at the end of onCreate.
        bleInstance.listener = new BleManager.BleListener() {

            @Override
            public void onGattError() {
                StringBuilder message = LogText.of("BLEManager_");
                message.append("GattError");
                Log.i("D378", message.toString());
                ActivityCallback callback = (ActivityCallback) locationHelper.listener;
                FragmentNavigator.post(new BleStateTask(callback, 0));
            }

            @Override
            public void onDisconnected() {
                StringBuilder message = LogText.of("BLEManager_");
                message.append("Disconnected");
                Log.i("D378", message.toString());
                ActivityCallback callback = (ActivityCallback) locationHelper.listener;
                FragmentNavigator.post(new BleStateTask(callback, 0));
            }
        };
        bleInstance.bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BleManager current = this.bleManager;
        current.bluetoothAdapter = current.bluetoothManager.getAdapter();
        // Created after the manager has its Bluetooth adapter. Its listener must stay an
        // ActivityCallback, because the manager callbacks above cast it to that type.
        this.locationHelper = new BleScanner(this.bleManager, this);
        this.locationHelper.listener = new ActivityCallback(this);
    }

    /**
     * Unregistering is guarded by the flag, because unregistering a receiver that is not
     * registered throws IllegalArgumentException. The pending check is removed so that it does not
     * run after the activity is gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The listeners and the receiver go with this instance, so one created again takes them
        // over.
        setConnectListeners(false);
        CallbackRegistry.getInstance().unregister("BLE.DISCONNECTED", this.disconnectedListener);
        if (this.locationHelper.receiverRegistered) {
            unregisterReceiver(this.locationHelper.bleStateReceiver);
            this.locationHelper.receiverRegistered = false;
        }
        this.locationHelper.handler.removeCallbacks(this.locationHelper.checkRunnable);
        StringBuilder message = LogText.of("onDestroy MAIN ACTIVITY");
        Log.i("UI_LOG", message.toString());
    }

    /**
     * Scanning, the connection attempt, the receiver and the check are torn down only while the
     * manager is in SCAN. In any other state they stay as they are. Failures are only printed.
     */
    @Override
    public void onPause() {
        super.onPause();
        MyApplication.resumed = false;
        BleManager manager = this.bleManager;
        if (manager.state == BleManager.BleState.SCAN) {
            manager.stopScan();
            manager.disconnect();
            try {
                BleScanner location = this.locationHelper;
                try {
                    if (location.receiverRegistered) {
                        location.activity.unregisterReceiver(location.bleStateReceiver);
                        location.receiverRegistered = false;
                    }
                    location.handler.removeCallbacks(location.checkRunnable);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * Unregistering first removes this activity's listeners, so the register call below adds them
     * again unless some other listener still holds "ConnectStart".
     */
    @Override
    public void onResume() {
        super.onResume();
        setConnectListeners(false);
        setConnectListeners(true);
        ScreenMetrics.refreshScreenSize();
        BleScanner scanner = this.locationHelper;
        // The scanner keeps this callback. Whenever it runs and the manager is not CONNECTED, it
        // hides the dialogs, goes back to HOME through hideMenu when on another screen, and
        // broadcasts BLE.DISCONNECTED.
        Function<Void, Void> callback = new Function<Void, Void>() {

            @Override
            public Void apply(Void ignored) {
                if (bleManager.state != BleManager.BleState.CONNECTED) {
                    hideDialogs();
                    if (FragmentNavigator.currentScreen != FragmentNavigator.Screen.HOME) {
                        CallbackRegistry.getInstance().notifyListeners("GoBack");
                        hideMenu();
                    }
                    CallbackRegistry registry = CallbackRegistry.getInstance();
                    registry.notifyListeners("BLE.DISCONNECTED");
                }
                return null;
            }
        };
        // Any pending check is cancelled before it is posted again below, so resuming twice still
        // leaves one check queued.
        scanner.handler.removeCallbacks(scanner.checkRunnable);
        scanner.callback = callback;
        try {
            if (scanner.receiverRegistered) {
                scanner.activity.unregisterReceiver(scanner.bleStateReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The flag is cleared even if unregistering threw, so the registration below is always
        // attempted.
        scanner.receiverRegistered = false;
        try {
            // Listens for adapter state changes and for ACL connect, disconnect-request and
            // disconnect events.
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
            filter.addAction("android.bluetooth.device.action.ACL_CONNECTED");
            filter.addAction("android.bluetooth.device.action.ACL_DISCONNECT_REQUESTED");
            filter.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
            scanner.activity.registerReceiver(scanner.bleStateReceiver, filter);
            scanner.receiverRegistered = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The scanner's check runs one second after resume.
        scanner.handler.postDelayed(scanner.checkRunnable, 1000L);
        MyApplication.resumed = true;
    }

    /**
     * Acts only on gaining focus: it refreshes whatever runs on the current screen. HOME shows the
     * file name again, FINDER restarts its animation, and FINDER_INFO re-arms its pending flags
     * and scrolls the name and title again. Fragments are looked up by tag and skipped when they
     * are absent.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Log.i("amz", "onWindowFocusChanged " + hasFocus + " screen " + FragmentNavigator.currentScreen);
        if (hasFocus && FragmentNavigator.currentScreen == FragmentNavigator.Screen.HOME) {
            this.homeFragment.showFileName();
        }
        if (hasFocus && FragmentNavigator.currentScreen == FragmentNavigator.Screen.FINDER) {
            FinderFragment finderFragment = (FinderFragment) getSupportFragmentManager().findFragmentByTag("FinderFragment");
            if (finderFragment != null) {
                finderFragment.restartAnimation();
            }
        }
        if (hasFocus && FragmentNavigator.currentScreen == FragmentNavigator.Screen.FINDER_INFO) {
            TakeFileInformationFragment takeFileInformationFragment = (TakeFileInformationFragment) getSupportFragmentManager().findFragmentByTag("InformationFileFragment");
            if (takeFileInformationFragment != null) {
                takeFileInformationFragment.firstLayoutPending = true;
                takeFileInformationFragment.startDelayPending = true;
                // The displayed name is formatted from the file format in the parsed media info,
                // which relies on ResponseParser having been initialised in onCreate.
                String formatName = TakeFileInformationFragment.formatName(ResponseParser.instance.mediaInfo.fileFormat);
                takeFileInformationFragment.scrollFileName(formatName);
                takeFileInformationFragment.scrollTitle(true);
            }
        }
    }

    /**
     * Each tag that finds a fragment gets its own committed transaction, and tags that find
     * nothing are skipped. Only the first removal that actually happens is animated. For example,
     * with tags "A" and "B" both present, A slides out and B is removed without an animation.
     */
    public final void removeFragments(String... tags) {
        FragmentManager manager = getSupportFragmentManager();
        int first = 1;
        for (String tag : tags) {
            Fragment fragment = manager.findFragmentByTag(tag);
            if (fragment != null) {
                FragmentTransaction transaction = manager.beginTransaction();
                // only the first removal is animated
                if (first != 0) {
                    transaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right, R.anim.enter_from_right, R.anim.exit_to_left);
                    first = 0;
                }
                transaction.remove(fragment);
                transaction.commit();
            }
        }
    }

    /**
     * Cancels the home file-name fade and resets the text's offset to 0, tells every attached
     * MenuHideListener fragment, removes the overlay fragments by tag and then shows HOME.
     */
    public void hideMenu() {
        StringBuilder message = LogText.of("");
        message.append("HIDE MENU");
        Log.i("D378", message.toString());
        if (this.homeFragment != null) {
            HomeFragment homeFragment2 = this.homeFragment;
            ValueAnimator valueAnimator = homeFragment2.fadeAnimator;
            if (valueAnimator != null) {
                valueAnimator.cancel();
                homeFragment2.fileNameAnimeText.setTranslationX(0.0f);
            }
        }
        // Only fragments currently known to the fragment manager are notified.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MenuHideListener) {
                ((MenuHideListener) fragment).onMenuHide();
            }
        }
        removeFragments("FinderFragment", "TextInputFragment", "InformationSDCardFragment", "InformationFileFragment", "TextInputFragment");
        showScreen(FragmentNavigator.Screen.HOME);
    }

    /**
     * Registering is all or nothing, keyed on "ConnectStart". If that event already has any
     * listener, none of the four is added, so calling it twice does not register duplicates.
     */
    public final void setConnectListeners(boolean register) {
        if (register) {
            boolean registered = false;
            ArrayList<CallbackRegistry.Callback> arrayList = CallbackRegistry.getInstance().listeners.get("ConnectStart");
            if (arrayList != null && arrayList.size() > 0) {
                registered = true;
            }
            if (!registered) {
                CallbackRegistry.getInstance().register("ConnectStart", this.connectStartListener);
                CallbackRegistry.getInstance().register("ConnectEnd", this.connectEndListener);
                CallbackRegistry.getInstance().register("Show_Popup", this.showPopupListener);
                CallbackRegistry.getInstance().register("Hide_Popup", this.hidePopupListener);
                return;
            }
            return;
        }
        // All four are unregistered whatever state the registry is in.
        CallbackRegistry.getInstance().unregister("ConnectStart", this.connectStartListener);
        CallbackRegistry.getInstance().unregister("ConnectEnd", this.connectEndListener);
        CallbackRegistry.getInstance().unregister("Show_Popup", this.showPopupListener);
        CallbackRegistry.getInstance().unregister("Hide_Popup", this.hidePopupListener);
    }

    /**
     * Pins the font scale to 1.0 and sets densityDpi from the horizontal physical dpi, truncated
     * to an int. For example, an xdpi of 403.4 gives a densityDpi of 403. The activity then runs
     * on a context built from that configuration.
     */
    @Override
    public void attachBaseContext(Context context) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.fontScale = 1.0f;
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService("window");
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        displayMetrics.scaledDensity = configuration.fontScale * displayMetrics.density;
        configuration.densityDpi = (int) displayMetrics.xdpi;
        super.attachBaseContext(context.createConfigurationContext(configuration));
    }

    /**
     * INVISIBLE hides the overlays but keeps their layout space. A failing dismiss is only
     * printed, so the overlays stay hidden regardless.
     */
    public final void hideDialogs() {
        if (this.dialogLayout != null) {
            this.dialogLayout.setVisibility(View.INVISIBLE);
        }
        if (this.overlayLayout != null) {
            this.overlayLayout.setVisibility(View.INVISIBLE);
        }
        try {
            AlertDialog current = dialog;
            if (current != null) {
                current.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Implemented by fragments that must reset their state when hideMenu returns to HOME.
     */
    public interface MenuHideListener {
        void onMenuHide();
    }
}
