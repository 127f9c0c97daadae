/*
 * Base for frame-driven exchanges: subclasses implement handleFrame, while start and end log the
 * class name and toggle running. timestamp, aborted and timeout are static and guarded by
 * timeLock, so every Sequence shares one timer state.
 */
package app.ble;

import android.util.Log;

import app.util.LogText;

public abstract class Sequence {
    public static final Object timeLock = new Object();
    public static long timestamp = 0L;
    public static boolean aborted = false;
    public static int timeout = 1000;
    public boolean running = false;
    public SequenceCallback owner = null;

    public abstract void handleFrame(byte[] data);

    public Sequence(SequenceCallback owner) {
        this.owner = owner;
    }

    public void start(Object args[]) {
        Log.i("D378", LogText.withPrefix("START SEQ: ").append(this.getClass().getName()).toString());
        resetTimer();
        aborted = false;
        running = true;
    }

    public void end() {
        Log.i("D378", LogText.withPrefix("END SEQ: ").append(this.getClass().getName()).toString());
        running = false;
    }

    public static void setTimeout(int t) {
        synchronized (timeLock) {
            timestamp = System.currentTimeMillis();
            timeout = t;
        }
    }

    public static void resetTimer() {
        synchronized (timeLock) {
            // Parks timestamp near Long.MAX_VALUE; timeout * 3 is int arithmetic, giving 3000 for
            // the default timeout of 1000.
            timestamp = Long.MAX_VALUE - timeout * 3;
            aborted = false;
        }
    }

    public interface SequenceCallback {
        void onComplete(Object args[]);
    }
}
