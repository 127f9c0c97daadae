/*
 * Forwards a click to onDebouncedClick only if more than 500 ms of uptime have passed since the
 * last forwarded click on this instance. After one at 1000 ms, a click at 1500 is dropped and one
 * at 1501 passes.
 */
package app.ui3;

import android.os.SystemClock;
import android.view.View;

public abstract class DebouncedClickListener implements View.OnClickListener {

    public long lastClickTime = 0;

    public abstract void onDebouncedClick(View v);

    @Override
    public final void onClick(View v) {
        long clickTime = SystemClock.uptimeMillis();
        if ((clickTime - lastClickTime) <= 500L) {
            return;
        }

        lastClickTime = clickTime;
        onDebouncedClick(v);
    }
}
