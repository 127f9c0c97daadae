/*
 * Routes sequence completions, result callbacks and device-list clicks through one class that
 * implements three listener interfaces. Each constructor fixes kind and stores the object it was
 * given as target, and each callback casts target back to the type it needs. The connect path
 * writes to BleManager and notifies CallbackRegistry listeners, while the list path sets
 * BleManager's target address and restarts scanning.
 */
package app.ble;

import android.os.Handler;
import android.util.Log;
import android.view.View;

import app.meter.ViewUpdateTask;
import app.ui2.HomeFragment;
import app.ui3.CallbackRegistry;
import app.ui3.FragmentNavigator;
import java.util.Timer;

import jp.co.galsalin.f3control.controls.SwitchView;
import jp.co.galsalin.f3control.screen.BLEListView;
import menu.MenuFragment;
import scan.ScanRestartRunnable;

public final class EventRouter implements Sequence.SequenceCallback, SwitchView.OnSwitchViewChangedListener, BLEListView.DeviceAdapter.OnDeviceClickListener {
	/**
	 * Set once by the constructor: 0 ConnectController, 1 BleScanner, 2 HomeFragment, 3
	 * MenuFragment, 4 BLEListView.
	 */
	public final int kind;
	public final Object target;
	public EventRouter(ConnectController c) {
		this.kind = 0;
		this.target = c;
	}
	public EventRouter(BleScanner b) {
		this.kind = 1;
		this.target = b;
	}
	public EventRouter(HomeFragment h) {
		this.kind = 2;
		this.target = h;
	}
	public EventRouter(MenuFragment m) {
		this.kind = 3;
		this.target = m;
	}
	public EventRouter(BLEListView v) {
		this.kind = 4;
		this.target = v;
	}
	public void onComplete(Object[] obj) {
		switch (kind) {
			case 0: {
				BleManager mgr = BleManager.getInstance();
				mgr.sendData(new byte[] { (byte)0xCA, (byte)0 });
				Log.i("D378", "Connect Seq End");
				CallbackRegistry.getInstance().notifyListeners("ConnectEnd");
				break;
			}
			// Any kind other than 0 treats target as a MenuFragment and posts a ViewUpdateTask for
			// it.
			default: {
				MenuFragment m = (MenuFragment)target;
				FragmentNavigator.post(new ViewUpdateTask(m));
				break;
			}
		}
	}
	public void onResult(Object result) {
		// This assumes a router built from a BleScanner.
		BleScanner b = (BleScanner)target;
		b.bluetoothTurnOnRequested = false;
		Log.i("UI_LOG", "requestBT_ON did selected");
	}
	public void onItemClick(View v, int pos) {
		BLEListView b = (BLEListView)target;
		// Because && binds tighter than ||, this returns when the view is not added while the
		// manager is outside SCAN, or when pos is outside the list; with three items, pos 3
		// returns.
		if (!b.isAdded() && BleManager.getInstance().state != BleManager.BleState.SCAN
				|| pos < 0
				|| pos >= b.adapter.items.size()) return;
		BLEListView.DeviceEntry d = b.adapter.items.get(pos);
		BleManager.getInstance().targetAddress = d.address;
		// With a selection present, the scan timer is stopped, the list is emptied, and a
		// ScanRestartRunnable is posted 3000 ms later on the current thread's Looper.
		if (b.selected != null) {
			Timer timer = b.scanTimer;
			if (timer != null) {
				timer.cancel();
				b.scanTimer = null;
			}
			b.adapter.items.clear();
			b.adapter.notifyDataSetChanged();
			new Handler().postDelayed(new ScanRestartRunnable(b), 3000);
		}
	}
}
