/*
 * Runs Robolectric tests on SDK 35 against the equation, service, remote binder, wear, shell and
 * fragment helpers. Each test builds real framework objects, calls one helper and checks a visible
 * outcome. Examples are the shadow's list of bound connections, a reply parcel, dump text or a
 * fragment's lifecycle state. The wear test writes the static WearDetector.watchFlag, so it clears
 * that field first.
 */
package app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentController;
import androidx.fragment.app.FragmentHostCallback;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

import app.core.ClientRow;
import app.core.EquationSystem;
import app.core.EquationVariable;
import app.fragment.FragmentHolder;
import app.fragment.SavedStateSaver;
import app.host.FragmentHost;
import app.host.FragmentManagerProvider;
import app.service.ServiceBinder;
import app.shell.CommandRunner;
import app.wear.SdkVersion;
import app.wear.WearDetector;
import ipc.remote.RemoteProxy;
import ipc.remote.RemoteStub;
import ipc.remote.TelemetryConstants;

/** The library-like pieces kept from the first commit: each call does what it says. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class LibraryPiecesTest {

    // app.core: a row is listed once; fixing the value hands it to each row, then the list empties;
    // reset leaves the variable unassigned.
    @Test
    public void equationVariableNotifiesItsClientRows() {
        List<Object> seen = new ArrayList<>();
        ClientRow row = new ClientRow() {
            public void updateFromVariable(EquationSystem s, EquationVariable v, boolean r) { seen.add(v.value); }
            public void updateFromRow(EquationSystem s, ClientRow r, boolean b) { seen.add(r); }
        };
        EquationVariable variable = new EquationVariable(1);
        variable.addClientRow(row);
        // The same row is added twice, yet seen must end with a single entry. Only one
        // notification reaches the row.
        variable.addClientRow(row);
        variable.setValueAndNotify(new EquationSystem(), 2f);
        assertEquals(Arrays.asList((Object) 2f), seen);
        // After notifying, the variable must hold no client rows.
        assertEquals(0, variable.clientCount);
        variable.reset();
        // After reset, uniqueId is expected to be -1.
        assertEquals(-1, variable.uniqueId);
    }

    // app.service: bind reaches bindService (with and without an executor), unbind twice is quiet.
    @Test
    public void serviceBinderBindsAndUnbinds() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadow = shadowOf(app);
        ServiceConnection conn = new ServiceConnection() {
            public void onServiceConnected(ComponentName n, IBinder b) { }
            public void onServiceDisconnected(ComponentName n) { }
        };
        Intent intent = new Intent().setComponent(new ComponentName(app, "app.service.Remote"));
        assertTrue(ServiceBinder.bind(app, intent, conn, Context.BIND_AUTO_CREATE, null));
        // The second call passes Runnable::run as the executor, so that path is covered as well as
        // the null one.
        assertTrue(ServiceBinder.bind(app, intent, conn, Context.BIND_AUTO_CREATE, Runnable::run));
        assertTrue(shadow.getBoundServiceConnections().contains(conn));
        new ServiceBinder().unbind(app, conn);
        assertTrue(shadow.getUnboundServiceConnections().contains(conn));
        // The shadow now throws IllegalArgumentException on unbind. The test passes only if unbind
        // does not let it escape.
        shadow.setUnbindServiceShouldThrowIllegalArgument(true);
        new ServiceBinder().unbind(app, conn);
    }

    // ipc.remote: a transaction reaches the stub's handler through the proxy's binder, token enforced.
    @Test
    public void remoteTransactionReachesTheStub() throws Exception {
        RemoteStub stub = new RemoteStub("app.IRemote", 0) {
            @Override
            public boolean handleTransaction(int code, Parcel data, Parcel reply, int flags) {
                // The handler writes the incoming int plus the code. Sending 40 with code 2 gives
                // 42.
                reply.writeInt(data.readInt() + code);
                return true;
            }
        };
        IBinder binder = new RemoteProxy(stub, "app.IRemote", 0).asBinder();
        Parcel data = Parcel.obtain(), reply = Parcel.obtain(), wrong = Parcel.obtain(), error = Parcel.obtain();
        // The interface token must match the descriptor given to RemoteStub, or the call is
        // refused.
        data.writeInterfaceToken("app.IRemote");
        data.writeInt(40);
        assertTrue(binder.transact(2, data, reply, 0));
        assertEquals(42, reply.readInt());
        wrong.writeInterfaceToken("app.IOther");
        // With the token for another interface, the binder writes an exception into the error
        // parcel. readException must then throw SecurityException.
        binder.transact(2, wrong, error, 0);
        assertThrows(SecurityException.class, error::readException);
        // queryLocalInterface with the stub's descriptor must return the stub itself.
        assertSame(stub, binder.queryLocalInterface("app.IRemote"));
        assertEquals("CLIENT_TELEMETRY", TelemetryConstants.clientTelemetryAll[0].name);
    }

    // app.wear: the watch feature is read once and then kept.
    @Test
    public void wearChecksAreCached() {
        Application app = RuntimeEnvironment.getApplication();
        // Clearing the cached flag makes the next isWatch read the package manager.
        WearDetector.watchFlag = null;
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.type.watch", true);
        assertTrue(WearDetector.isWatch(app));
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.type.watch", false);
        // The feature is now false, but isWatch still returns true. This shows the first answer is
        // kept.
        assertTrue(WearDetector.isWatch(app));
        // Under SDK 35 the Oreo check must be true.
        assertTrue(SdkVersion.isOreoOrLater());
        assertFalse(WearDetector.needsGoogleCompat(app));
    }

    // app.shell: runCommand dumps the host's fragment manager.
    @Test
    public void commandRunnerDumpsTheFragments() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(new Fragment(), "shown").commitNow();
        // The local Host implements both FragmentHost and FragmentManagerProvider, so
        // CommandRunner.create can take its FragmentManager from it.
        class Host implements FragmentHost, FragmentManagerProvider {
            public FragmentManager getManager() { return activity.getSupportFragmentManager(); }
        }
        StringWriter out = new StringWriter();
        CommandRunner.create(new Host()).runCommand("  ", null, new PrintWriter(out), new String[0]);
        // The dump of the fragment manager lists the added fragment's tag as tag=shown.
        assertTrue(out.toString().contains("tag=shown"));
    }

    // app.fragment: flushPending runs the host's pending transactions.
    @Test
    public void fragmentHolderFlushesPendingActions() {
        FragmentHostCallback<Object> host = new FragmentHostCallback<Object>(
                RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()), 0) {
            @Override public Object onGetHost() { return null; }
        };
        FragmentController controller = FragmentController.createController(host);
        // attachHost gives the manager its host, so commit can queue work on it.
        controller.attachHost(null);
        FragmentManager manager = controller.getSupportFragmentManager();
        manager.beginTransaction().add(new Fragment(), "pending").commit();
        // commit only queues the transaction, so the fragment is absent until flushPending runs
        // it.
        assertNull(manager.findFragmentByTag("pending"));
        new FragmentHolder(host).flushPending();
        assertNotNull(manager.findFragmentByTag("pending"));
    }

    // app.fragment: saveState brings the fragments down to CREATED and stores their state.
    @Test
    public void savedStateSaverStoresTheFragments() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Fragment fragment = new Fragment();
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "kept").commitNow();
        Bundle state = new SavedStateSaver(activity).saveState();
        // The fragments' saved state is stored under android:support:fragments. The fragment's
        // lifecycle must have come down to CREATED.
        assertNotNull(state.getParcelable("android:support:fragments"));
        assertEquals(Lifecycle.State.CREATED, fragment.getLifecycle().getCurrentState());
    }
}
