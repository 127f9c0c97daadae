/*
 * Service-side Binder that registers itself under the given descriptor. It sends incoming calls to
 * handleTransaction in mode 0 and to handleOtherTransaction in other modes. Both return false
 * here, so calls stay unhandled unless a subclass overrides them.
 */
package ipc.remote;

public class RemoteStub extends android.os.Binder implements android.os.IInterface {

    public final int mode;

    public boolean handleOtherTransaction(int code, android.os.Parcel data, android.os.Parcel reply, int flags) {
        return false;
    }

    public RemoteStub(java.lang.String descriptor, int mode) {
        this.mode = mode;
        if (mode != 1) {
            // attachInterface lets queryLocalInterface with this descriptor return this object
            // when the caller is in the same process.
            attachInterface(this, descriptor);
        } else {
            attachInterface(this, descriptor);
        }
    }

    @Override
    public final android.os.IBinder asBinder() {
        return this;
    }

    @Override
    public final boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
        int mode = this.mode;
        boolean handled = true;
        switch (mode) {
            case 0:
                // Codes above LAST_CALL_TRANSACTION go to Binder's own handling first. Only if
                // that declines do they reach the mode handler, and they do so without an
                // interface check.
                if (code > android.os.IBinder.LAST_CALL_TRANSACTION) {
                    if (super.onTransact(code, data, reply, flags))
                        break;
                } else {
                    // User call codes must carry this descriptor as their interface token; if they
                    // don't, enforceInterface throws SecurityException.
                    data.enforceInterface(getInterfaceDescriptor());
                }
                handled = handleTransaction(code, data, reply, flags);
                break;
            default:
                if (code > android.os.IBinder.LAST_CALL_TRANSACTION) {
                    if (super.onTransact(code, data, reply, flags))
                        break;
                } else {
                    data.enforceInterface(getInterfaceDescriptor());
                }
                handled = handleOtherTransaction(code, data, reply, flags);
                break;
        }
        return handled;
    }

    public boolean handleTransaction(int code, android.os.Parcel data, android.os.Parcel reply, int flags) {
        return false;
    }
}
