/*
 * Reports whether the device runs API level 26 (Android O) or later.
 */
package app.wear;

import android.os.Build;

public final class SdkVersion {
    public static boolean isOreoOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }
}
