/*
 * Application whose static flag tracks whether the main activity is resumed.
 */
package jp.co.galsalin.f3control;

import android.app.Application;

public class MyApplication extends Application {
    public static boolean resumed = true;
}
