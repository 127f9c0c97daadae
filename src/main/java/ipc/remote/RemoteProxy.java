/*
 * Client-side IInterface that keeps the remote IBinder and its interface descriptor. Both
 * constructor branches store the same two values, and asBinder returns the stored binder for every
 * mode.
 */
package ipc.remote;

public class RemoteProxy implements android.os.IInterface {

    public final int mode;
    public final android.os.IBinder binder;

    public final String descriptor;

    public RemoteProxy(android.os.IBinder binder, String descriptor, int mode) {
        this.mode = mode;
        if (mode != 1) {
            this.binder = binder;
            this.descriptor = descriptor;
        } else {
            this.binder = binder;
            this.descriptor = descriptor;
        }
    }

    @Override
    public final android.os.IBinder asBinder() {
        switch (mode) {
            case 0:
                return binder;
            default:
                return binder;
        }
    }
}
