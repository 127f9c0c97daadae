/*
 * Shows nearby Bluetooth LE devices in a list that slides up into view. Devices arrive as EventBus
 * events in foundBLE, and each address keeps one entry whose lastSeen time is refreshed on every
 * sighting. startScanning empties the list and starts a timer whose ScanCleanupTask drops entries
 * unseen for a second, so the list follows devices still advertising; onPause empties it and stops
 * that timer. Row clicks reach EventRouter through the adapter's listener.
 */
package jp.co.galsalin.f3control.screen;

import android.animation.ObjectAnimator;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Timer;

import app.ble.EventRouter;
import app.meter.ViewUpdateTask;
import app.ui3.CallbackRegistry;
import jp.co.galsalin.f3control.MyApplication;
import jp.co.galsalin.f3control.R;

import events.BleEventHandler;
import org.greenrobot.eventbus.EventBus;

public class BLEListView extends Fragment {
    public DeviceAdapter adapter;
    /**
     * Stays true until the slide-in animation starts; once false, animateListIn only runs again
     * while MyApplication.resumed is set.
     */
    public boolean animationPending = true;
    public Handler handler = new Handler();
    public View bleListContainer;
    public RecyclerView recyclerView;
    public Timer scanTimer;
    public DeviceEntry selected;

    /**
     * Entries are matched by address and name; label is the only text a row shows, and lastSeen,
     * in epoch milliseconds, is what ScanCleanupTask compares against to drop silent devices.
     */
    public static class DeviceEntry {
        public String address;
        public String label;
        public long lastSeen;
        public String name;
    }

    public static class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.DeviceViewHolder> {
        public OnDeviceClickListener listener;
        public ArrayList<BLEListView.DeviceEntry> items = new ArrayList<>();

        public interface OnDeviceClickListener {
            void onItemClick(View v, int position);
        }

        public class DeviceViewHolder extends RecyclerView.ViewHolder {
            public TextView nameText;

            public DeviceViewHolder(View itemView) {
                super(itemView);

                this.nameText = (TextView) itemView.findViewById(R.id.txtDeviceName);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) {

                            // The position is NO_POSITION when the holder is no longer bound, for
                            // example while its row is being removed after a data change, so such
                            // clicks are ignored.
                            int position = getBindingAdapterPosition();
                            if (position != RecyclerView.NO_POSITION) {
                                listener.onItemClick(itemView, position);
                            }
                        }
                    }
                });
            }
        }

        @Override
        public void onBindViewHolder(DeviceViewHolder holder, int position) {
            BLEListView.DeviceEntry device = items.get(position);
            holder.nameText.setText(device.label);
        }

        @Override
        public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.screen_ble_list_view_recycleview_item, parent, false);
            return new DeviceViewHolder(v);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    public void animateListIn() {
        if (!animationPending && !MyApplication.resumed) {
            return;
        }

        // the container has no height until it is laid out, so retry later
        if (bleListContainer == null || bleListContainer.getHeight() == 0) {
            Log.i("D378", "ANIMEEEE AAA " + (bleListContainer == null ? 0 : bleListContainer.getHeight()));
            handler.postDelayed(new ViewUpdateTask(this), 300);
            return;
        }

        animationPending = false;

        // Animates translationY from the container's height to zero, so a container 600 px tall
        // starts 600 px below its place and slides up to rest.
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(
                bleListContainer,
                "translationY",
                new float[]{(float) bleListContainer.getHeight(), 0.0F});

        Log.i("D378", "ANIMEEEE GOGO " + bleListContainer.getHeight());

        bleListContainer.setTranslationY(bleListContainer.getHeight());
        objectAnimator.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Emptying the list and cancelling the timer here means nothing is pruned while paused;
        // only startScanning creates a new timer, so it must be called again after resuming.
        adapter.items.clear();
        adapter.notifyDataSetChanged();

        if (scanTimer != null) {
            scanTimer.cancel();
            scanTimer = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // foundBLE is delivered only between this registration and the unregister in onStop().
        EventBus.getDefault().register(BLEListView.this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(BLEListView.this);
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        recyclerView = (RecyclerView)view.findViewById(R.id.scan_list);
        bleListContainer = view.findViewById(R.id.bleList);

        this.adapter = new DeviceAdapter();
        this.recyclerView.setAdapter(this.adapter);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        this.adapter.listener = new EventRouter(this);
        // Registers handlers for the BLE.POWER_OFF and BLE.SUSPEND keys, each bound to this
        // fragment with its own int argument; this runs every time the view is created.
        CallbackRegistry.getInstance().register("BLE.POWER_OFF", new BleEventHandler(BLEListView.this, 0));
        CallbackRegistry.getInstance().register("BLE.SUSPEND", new BleEventHandler(BLEListView.this, 1));
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = org.greenrobot.eventbus.ThreadMode.MAIN)
    public void foundBLE(BluetoothDevice device) {
        if (!isAdded()) return;

        // Math.min below keeps short names from throwing: a one-character name becomes the empty
        // string.
        String bleName = device.getName();
        String bleAddress = device.getAddress();
        // drop the first two characters of the advertised name
        String safeName = bleName.substring(Math.min(2, bleName.length()));

        boolean exists = false;
        BLEListView.DeviceEntry toReplace = null;

        ArrayList<BLEListView.DeviceEntry> items = adapter.items;

        // An entry with the same address and name only gets its lastSeen refreshed; one with the
        // same address but another name is marked for replacement, so a device that starts
        // advertising a new name gets a fresh entry instead of a second one.
        for (int i = 0; i < items.size(); i++) {
            BLEListView.DeviceEntry item = items.get(i);

            if (item.address.equals(bleAddress)) {
                if (item.name.equals(safeName)) {
                    exists = true;
                    item.lastSeen = System.currentTimeMillis();
                    break;
                }
                toReplace = item;
            }
        }

        if (toReplace != null) {
            items.remove(toReplace);
        }

        // A refreshed entry keeps its label, so the method returns here without notifying the
        // adapter.
        if (exists) return;

        BLEListView.DeviceEntry newItem = new BLEListView.DeviceEntry();
        newItem.address = bleAddress;
        newItem.lastSeen = System.currentTimeMillis();
        newItem.name = safeName;
        // The label comes from the address alone, so AA:BB:CC:DD:EE:FF shows as F3_AABBCCDDEEFF
        // whatever name the device advertises.
        newItem.label = "F3_" + bleAddress.replace(":", "");

        items.add(newItem);
        adapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        return inflater.inflate(R.layout.screen_ble_list_view, viewGroup, false);
    }

    /**
     * Does nothing until onViewCreated has built the adapter. Cancelling any earlier timer keeps a
     * single cleanup task running, and the list is emptied so only devices seen after this call
     * appear.
     */
    public void startScanning() {
        if (adapter == null || adapter.items == null)
            return;

        if (scanTimer != null) {
            scanTimer.cancel();
            scanTimer = null;
        }

        // prune stale entries every 500 ms, starting after one second
        scanTimer = new Timer();
        scanTimer.schedule(new ScanCleanupTask(BLEListView.this), 1000, 500);

        adapter.items.clear();
        adapter.notifyDataSetChanged();
    }
}
