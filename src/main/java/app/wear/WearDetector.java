/*
 * Answers device-type questions from package-manager features. Each answer is cached in a static
 * Boolean, so a feature lookup happens only once per process; null means it has not been asked
 * yet.
 */
package app.wear;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;

public final class WearDetector {
    public static Boolean googleFlag = null;
    public static Boolean extraFlag = null;
    public static Boolean watchFlag = null;
    public static Boolean reservedFlag = null;

    @TargetApi(26)
    public static boolean needsGoogleCompat(Context context) {
        // Returns true only on a watch that has the queried feature and runs below API 26; on
        // other devices it returns before googleFlag is looked up.
        if (!WearDetector.isWatch(context)) {
            return false;
        }
        if (googleFlag == null) {
            googleFlag = context.getPackageManager().hasSystemFeature("cn.google");
        }
        if (!googleFlag.booleanValue()) {
            return false;
        }
        if (SdkVersion.isOreoOrLater()) {
            return false;
        }
        return true;
    }

    @TargetApi(20)
    public static boolean isWatch(Context context) {
        PackageManager packageManager = context.getPackageManager();
        if (watchFlag == null) {
            watchFlag = packageManager.hasSystemFeature("android.hardware.type.watch");
        }
        return watchFlag;
    }
}
