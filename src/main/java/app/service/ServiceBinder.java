/*
 * Wraps binding to and unbinding from Android services for callers that pass their own
 * ServiceConnection.
 */
package app.service;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;

import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import javax.annotation.Nullable;

public class ServiceBinder {
    public static final Object lock = new Object();
    @Nullable
    public static volatile ServiceBinder instance;
    public ConcurrentHashMap<ServiceConnection, ServiceConnection> connections = new ConcurrentHashMap<>();

    public static final boolean bind(Context context, Intent serviceIntent, ServiceConnection conn, int flags, @Nullable Executor executor) {
        // The executor overload is used only on API 29 (Q) or later with a non-null executor;
        // otherwise the flags-and-connection overload runs and executor is ignored.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && executor != null ? context.bindService(serviceIntent, flags, executor, conn) : context.bindService(serviceIntent, conn, flags);
    }

    public void unbind(Context context, ServiceConnection conn) {
        // The three exceptions caught here are dropped, so a failed unbind never reaches the
        // caller.
        try {
            context.unbindService(conn);
        } catch (IllegalArgumentException | IllegalStateException | NoSuchElementException ex) {
        }
    }
}
