package jp.co.galsalin.f3control.screen;

import android.os.Looper;

import java.util.ArrayList;
import java.util.TimerTask;

import app.meter.ViewUpdateTask;

public class ScanCleanupTask extends TimerTask {
    public final BLEListView listView;

    public ScanCleanupTask(BLEListView listView) {
        this.listView = listView;
    }

    @Override
    public void run() {
        // The timer thread only hands the pass to the UI thread, where the view reads the list.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            listView.handler.post(this);
            return;
        }
        if (!listView.isAdded())
            return;

        // Entries are gathered first and removed afterwards, so the index loop skips none.
        ArrayList<BLEListView.DeviceEntry> staleEntries = new ArrayList<>();

        // collect devices that have not been seen for at least a second
        for (int i = 0; i < listView.adapter.items.size(); i++) {
            if (System.currentTimeMillis() - listView.adapter.items.get(i).lastSeen < 1000)
                continue;

            staleEntries.add(listView.adapter.items.get(i));
        }

        // This runs on the UI thread, so the view refresh runs at once, and only when something
        // was removed.
        if (staleEntries.size() > 0) {
            listView.adapter.items.removeAll(staleEntries);
            BLEListView bleListView = listView;
            bleListView.requireActivity().runOnUiThread(new ViewUpdateTask(this));
        }
    }
}
