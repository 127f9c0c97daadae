package app.ble;

import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.util.List;

import jp.co.galsalin.f3control.MyApplication;

/**
 * Result of the runtime permission request made by BleScanner.checkAndStart. With every permission
 * granted the checks run again and the scan starts when they pass; otherwise the settings dialog
 * is shown.
 */
public final class PermissionRequestListener implements MultiplePermissionsListener {
    public final BleScanner scanner;

    public PermissionRequestListener(BleScanner scanner) {
        this.scanner = scanner;
    }

    @Override
    public void onPermissionsChecked(MultiplePermissionsReport report) {
        if (report.areAllPermissionsGranted()) {
            scanner.checkAndStart();
            if (scanner.scanReady && MyApplication.resumed) {
                scanner.bleManager.startScan(scanner.activity);
            }
        } else {
            scanner.permissionDialog.show();
        }
    }

    @Override
    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
        token.continuePermissionRequest();
    }
}
