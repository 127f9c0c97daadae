package app.ble;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.karumi.dexter.Dexter;

import java.util.Objects;
import java.util.function.Function;

import app.ui.BleStateTask;
import app.ui3.CallbackRegistry;
import app.ui3.FragmentNavigator;
import jp.co.galsalin.f3control.ActivityCallback;
import jp.co.galsalin.f3control.MyApplication;

/**
 * BLE scan manager that handles Android permissions (location/bluetooth/nearby),
 * system service checks (Bluetooth ON, GPS ON), and triggers BLE scanning when ready.
 * It also listens for Bluetooth state changes and retries scanning when required.
 * <p>
 * Các bước kiểm tra trước khi scan:
 * - Android 12+ chỉ cần quyền BLUETOOTH_SCAN/BLUETOOTH_CONNECT.
 * - Android cũ cần quyền location và bật GPS để scan BLE.
 */
public class BleScanner {

    /**
     * Quyền location cần cấp cho Android cũ.
     */
    public static final String[] LOCATION_PERMISSIONS = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };
    /**
     * Quyền runtime bắt buộc cho Android 12+.
     */
    public static final String[] BLUETOOTH_PERMISSIONS = {
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT
    };
    /**
     * Handler của scanner.
     */
    public final Handler handler = new Handler();
    /**
     * Kiểm tra lại điều kiện scan rồi gọi callback.
     */
    public Runnable checkRunnable = new Runnable() {
        @Override
        public void run() {
            checkAndStart();
            callback.apply(null);
        }
    };
    /**
     * Nhận broadcast Bluetooth adapter/device để cập nhật/ghi log trạng thái BLE.
     */
    public final BroadcastReceiver bleStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                    case BluetoothAdapter.STATE_OFF: {
                        ActivityCallback activityCallback = (ActivityCallback) listener;
                        Objects.requireNonNull(activityCallback);
                        FragmentNavigator.post(new BleStateTask(activityCallback, 1));
                        break;
                    }
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Log.i("UI_LOG", "BluetoothAdapter.STATE_TURNING_OFF");
                        break;
                    case BluetoothAdapter.STATE_ON:
                        Log.i("UI_LOG", "BluetoothAdapter.STATE_ON");
                        Objects.requireNonNull(listener);
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        Log.i("UI_LOG", "BluetoothAdapter.STATE_ON-ING");
                        break;
                }
            }
            if (action != null && action.equals(BluetoothDevice.ACTION_FOUND)) {
                Log.i("UI_LOG", "BLE Device found");
            }
            if (action != null && action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
                /* Bluetooth Device Now Connected */
                Log.i("UI_LOG", "BLE Device now connected");
            }
            if (action != null && action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
                Log.i("UI_LOG", "BLE Device searching done");
            }
            if (action != null && action.equals(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED)) {
                Log.i("UI_LOG", "BLE Device about to disconnect");
            }
            if (action != null && action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                Log.i("UI_LOG", "BLE Device ACTION_ACL_DISCONNECTED");
            }
        }
    };
    /**
     * Activity host.
     */
    public final AppCompatActivity activity;
    /**
     * Nhắc người dùng bật vị trí/GPS cho Android cũ.
     */
    public final AlertDialog locationServiceDialog;
    /**
     * Nhắc người dùng cấp quyền runtime.
     */
    public final AlertDialog permissionDialog;
    /**
     * Callback gọi sau khi kiểm tra lại điều kiện scan.
     */
    public Function<Void, Void> callback;
    /**
     * Launcher bật Bluetooth hệ thống.
     */
    public final ActivityResultLauncher<Intent> bluetoothEnableLauncher;
    /**
     * Listener nhận thay đổi trạng thái Bluetooth.
     */
    public ScanListener listener;
    /**
     * BleManager để scan và connect.
     */
    public BleManager bleManager;
    /**
     * Flag dialog location đang mở.
     */
    public boolean locationDialogShowing = false;
    /**
     * Đã yêu cầu bật Bluetooth; giữ cho đến khi Bluetooth được bật.
     */
    public boolean bluetoothTurnOnRequested = false;
    /**
     * Đã đủ điều kiện để scan.
     */
    public boolean scanReady = false;
    /**
     * Đang scan hay không.
     */
    public boolean scanning = false;
    /**
     * bleStateReceiver đã được đăng ký hay chưa.
     */
    public boolean receiverRegistered = false;

    /**
     * Khởi tạo BleScanner và callback/launcher hệ thống.
     */
    public BleScanner(BleManager bleManager, AppCompatActivity activity) {
        this.bleManager = bleManager;
        this.activity = activity;

        DialogInterface.OnClickListener permDialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                permissionDialog.dismiss();
                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                intent.setData(uri);
                activity.startActivity(intent);
            }
        };
        DialogInterface.OnClickListener locationDialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                locationDialogShowing = false;
                locationServiceDialog.dismiss();
                Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                activity.startActivity(intent);
            }
        };

        AlertDialog.Builder permDialogBuilder = new AlertDialog.Builder(activity)
                .setCancelable(false)
                .setPositiveButton("", permDialogClickListener);
        if (isAndroid12OrLater()) {
            permDialogBuilder
                    .setTitle("Nearby Device permission required")
                    .setMessage("Starting from Android S (12.0), the system requires apps to be granted nearby device access in order to scan for BLE devices.\nYou can grant them in app settings.");
        } else {
            permDialogBuilder
                    .setTitle("Location permission required")
                    .setMessage("Starting from Android M (6.0), the system requires apps to be granted location access in order to scan for BLE devices.\nYou can grant them in app settings.");
        }
        permissionDialog = permDialogBuilder.create();


        if (isAndroid12OrLater()) {
            locationServiceDialog = null;
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setCancelable(false)
                    .setPositiveButton("", locationDialogClickListener)
                    .setTitle("Location service required")
                    .setMessage("The system requires apps to be granted location service in order to scan for BLE devices.\nYou can grant them in app settings.");
            locationServiceDialog = builder.create();
        }

        // Launcher mở màn hình bật Bluetooth và nhận kết quả.
        bluetoothEnableLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            bluetoothTurnOnRequested = false;
                            checkAndStart();
                        }
                    }
                }
        );
        CallbackRegistry.getInstance().register("SCAN_FOUND_NOTHING", allFoundDevices -> {
            if (bleManager.state != BleManager.BleState.SCAN) {
                return;
            }
            try {
                if (isGpsEnabled()) {
                    return;
                }
                bleManager.stopScan();
                bleManager.disconnect();
                checkAndStart();
                if (scanReady && MyApplication.resumed) {
                    bleManager.startScan(activity);
                    return;
                }
                Log.i("UI_LOG", "NOT ENOUGH PERMISSION -> dont scan");
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        });
    }

    /**
     * Thiết lập trạng thái sẵn sàng scan sau khi cấp quyền/bật BLE/GPS.
     */
    public void checkAndStart() {
        scanReady = false;
        if (permissionDialog.isShowing()) {
            return;
        }
        if (locationDialogShowing) {
            return;
        }
        // A declined request holds the check only while Bluetooth stays off, so it is not asked
        // again at once, and a Bluetooth switched on later lets the check through.
        if (bluetoothTurnOnRequested && !this.bleManager.bluetoothAdapter.isEnabled()) {
            return;
        }
        if (locationServiceDialog != null && locationServiceDialog.isShowing()) {
            return;
        }

        // Bước khởi tạo: chưa có kết nối thì mới cần kiểm tra quyền ngay.
        boolean isInitialSetup = !BleManager.getInstance().isConnected();

        if (isInitialSetup) {
            boolean permissionOK = true;
            String[] its = isAndroid12OrLater() ? BLUETOOTH_PERMISSIONS : LOCATION_PERMISSIONS;

            for (String p : its) {
                if (!(ContextCompat.checkSelfPermission(this.activity, p) == PackageManager.PERMISSION_GRANTED)) {
                    permissionOK = false;
                    break;
                }
            }
            if (!permissionOK) {
                Log.i("UI_LOG", "BLE: BLUETOOTH PERMISSION NOT GRANT");
                Dexter.withContext(this.activity)
                        .withPermissions(its)
                        .withListener(new PermissionRequestListener(this))
                        .check();
                return;
            }
        }

        Log.i("UI_LOG", "BLE: BLUETOOTH PERMISSION OK -> CHECK BLUETOOTH IS ON?");

        bluetoothTurnOnRequested = false;
        if (!this.bleManager.bluetoothAdapter.isEnabled()) {
            bluetoothTurnOnRequested = true;

            Log.i("UI_LOG", "BLE: BLUETOOTH IS OFF -> ask to TURN ON");

            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            bluetoothEnableLauncher.launch(enableBtIntent, null);
            return;
        }

        Log.i("UI_LOG", "BLE: BLUETOOTH IS ON -> ask for LOCATION");

        if (isAndroid12OrLater()) {
            Log.i("UI_LOG", "BLE: LOCATION IS NO NEED on ANDROID 12-> start to scan");
        } else {
            if (isInitialSetup) {
                if (!isGpsEnabled()) {
                    if (!locationDialogShowing) {
                        locationDialogShowing = true;
                        try {
                            if (locationServiceDialog != null) {
                                locationServiceDialog.show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    return;
                }
            }
            Log.i("UI_LOG", "BLE: LOCATION IS OK on OLD Android -> start to scan");
        }

        scanReady = true;
    }

    public interface ScanListener {
    }

    public static boolean isAndroid12OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }

    public final boolean isGpsEnabled() {
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        return gpsEnabled;
    }
}
