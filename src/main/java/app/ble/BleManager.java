/*
 * Keeps one Bluetooth LE link to a device. It scans for devices that advertise a fixed service,
 * connects to the one whose address matches targetAddress, turns on notifications on one
 * characteristic, and writes commands to another. The link moves through startScan, a matching
 * scan result, connectGatt, service discovery, the notification descriptor write, and then
 * CONNECTED, where a ConnectController sequence is started. Each notification frame is decoded by
 * its first byte into shared ResponseParser state and home or PFL screen updates, then handed to
 * the running command sequence. Writes go out one at a time: a send made while a write is in
 * flight is parked and sent from onCharacteristicWrite. Failures close the client, return to IDLE
 * and report through BleListener, with up to four timed reconnects after status 133.
 */
package app.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import app.core.EnumTables;
import org.greenrobot.eventbus.EventBus;
import app.picker.PflFragment;
import app.ui2.HomeFragment;
import app.ui2.TaskRunnable;
import app.ui2.UiUpdateRunnable;
import app.ui3.CallbackRegistry;
import app.ui3.FragmentNavigator;
import jp.co.galsalin.f3control.MainActivity;
import jp.co.galsalin.f3control.R;

/**
 * Holds the whole link as public mutable state on one object. The callbacks reach it both as
 * BleManager.this and as instance, so the object in use is expected to be the one getInstance
 * returns.
 */
public class BleManager {
    /**
     * Told when the link ends: onDisconnected for a clean disconnect, onGattError for a failure or
     * a teardown the app starts itself.
     */
    public interface BleListener {
        /**
         * Called when discovery, the descriptor write or the connection fails, after the state is
         * set to IDLE and disconnect() has run.
         */
        void onGattError();

        /**
         * Called when the link drops with a success status, after the client is closed and the
         * state is set to IDLE.
         */
        void onDisconnected();
    }

    /**
     * The service that discovery looks for. A device without it ends with onGattError. The next
     * two UUIDs pick the write and notify characteristics inside this service.
     */
    public static final UUID serviceUuid = UUID.fromString("7febb150-44fb-d9ca-493f-8fffb2574d20");
    public static final UUID writeCharUuid = UUID.fromString("2866f660-aedd-2021-c708-493758f0c9a6");
    public static final UUID notifyCharUuid = UUID.fromString("724b03bb-f1de-1942-acb9-a444d02f4424");
    /**
     * Holds the same value as serviceUuid, wrapped for ScanFilter, so the scan only reports
     * devices that advertise the service discovery later looks for.
     */
    public static final ParcelUuid scanFilterUuid = ParcelUuid.fromString("7febb150-44fb-d9ca-493f-8fffb2574d20");

    public static BleManager instance = null;

    /**
     * Creates the object on the first call and returns the same one afterwards. startScan,
     * sendPacket, sendData, disconnect and stopScan reach fields through instance, so it must
     * exist before they run.
     */
    public static BleManager getInstance() {

        if (instance == null) {
            instance = new BleManager();
        }
        return instance;
    }

    /**
     * Set when discovery finds writeCharUuid and cleared by startScan. sendPacket and sendData
     * write through it once the state is CONNECTED.
     */
    public BluetoothGattCharacteristic writeCharacteristic = null;

    public BleListener listener;
    /**
     * The current client. connectGatt in a scan result or a reconnect sets it,
     * onConnectionStateChange replaces it with the connected client, and startScan closes and
     * nulls it. disconnect closes it but keeps the reference.
     */
    public BluetoothGatt gatt = null;
    /**
     * The scanned device that matched targetAddress. It is kept so the 133 recovery can call
     * connectGatt on it again.
     */
    public BluetoothDevice targetDevice;
    public BluetoothAdapter bluetoothAdapter = null;
    public BluetoothManager bluetoothManager = null;
    public BluetoothLeScanner scanner;
    /**
     * Saved by startScan and passed to every connectGatt call.
     */
    public Context context;
    /**
     * Counts reconnect attempts after status 133. startScan resets it to 0, four retries are
     * allowed, and the fifth such failure since then gives up.
     */
    public int recoveryCount;
    /**
     * One-shot Timer for the pending reconnect. It is cancelled before a new one is made, after
     * the reconnect runs, and by startScan.
     */
    public Timer recoveryTimer;
    /**
     * pendingPacket and pendingExtra hold one pair given to sendPacket while a write was in
     * flight. A pair parked later replaces them.
     */
    public byte[] pendingPacket;
    public byte[] pendingExtra;
    /**
     * Second half of the pair whose first half is being written. onCharacteristicWrite sends it
     * before anything that is parked.
     */
    public byte[] pendingSecond;
    /**
     * Bytes given to sendData while a write was in flight. They are sent after any pending pair.
     */
    public byte[] pendingRaw;
    /**
     * Moves from IDLE to SCAN, to FOUND, back to IDLE in stopScan, then to CONNECTING and
     * CONNECTED. Each failure path shown returns to IDLE. isConnected is true only in CONNECTED.
     */
    public BleState state = BleState.IDLE;
    public String targetAddress = "";
    /**
     * Made with the no-argument constructor, so it posts to the looper of the thread that builds
     * the instance. startScan and a matching scan result remove all its callbacks.
     */
    public Handler handler = new Handler();
    /**
     * Run by sendData right after each write it actually issues, while the lock is still held.
     */
    public Runnable afterWriteTask = ActionTask.NO_ACTION;
    /**
     * False from the moment a write is issued until onCharacteristicWrite reports it. Sends made
     * while it is false are parked, not written.
     */
    public boolean ready = true;

    /**
     * Uptime in milliseconds of the latest scan result from any device, named or not. startScan
     * also sets it when the scan begins.
     */
    public long lastResultTime = 0;

    public Runnable scanTimeoutTask = new Runnable() {
        @Override
        public void run() {
            // Checks every 8 s whether results still arrive. Example: last result at 100000 ms
            // uptime and a check at 109000 ms gives 9000 > 8000, so SCAN_FOUND_NOTHING is sent and
            // the task is not posted again. A result within the last 8 s posts it for another
            // round.
            if (SystemClock.uptimeMillis() - lastResultTime > 8000) {

                CallbackRegistry.getInstance().notifyListeners("SCAN_FOUND_NOTHING");
            } else {
                Log.i("D378", "LET CHECK AGAIN AFTER 8 seconds");
                BleManager.this.handler.postDelayed(BleManager.this.scanTimeoutTask, 8000);
            }

        }
    };
    public ScanCallback scanCallback = new ScanCallback() {

        @Override
        public void onScanFailed(int errorCode) {
            // Failures are only logged. The state stays SCAN, and a posted timeout task keeps
            // running.
            super.onScanFailed(errorCode);

            Log.i("D378", "onScanFailed " + errorCode);
            if (errorCode == SCAN_FAILED_APPLICATION_REGISTRATION_FAILED) {
                Log.i("D378", "SCAN_FAILED_APPLICATION_REGISTRATION_FAILED");
            }
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {

            super.onScanResult(callbackType, result);
            // Updated before the name check, so devices without a name also keep the scan timeout
            // from firing.
            BleManager.this.lastResultTime = SystemClock.uptimeMillis();
            BluetoothDevice device = result.getDevice();
            // Devices without a name are neither connected to nor posted.
            if (device.getName() == null) return;

            if (device.getAddress().equals(targetAddress)) {
                // Removes every pending handler callback, including scanTimeoutTask, so no
                // SCAN_FOUND_NOTHING follows a match.
                handler.removeCallbacksAndMessages(null);
                setState(BleState.FOUND);

                // stopScan sets the state back to IDLE, so FOUND lasts only until here. CONNECTING
                // is set once the link comes up.
                BleManager.instance.stopScan();

                targetDevice = device;
                // autoConnect is false, so this is a direct connection attempt. Its outcome
                // arrives in onConnectionStateChange.
                gatt = device.connectGatt(context, false, gattCallback);
            } else {

                // Each other named device is posted as a BluetoothDevice on the default EventBus,
                // once per scan result, so the same device can be posted many times.
                EventBus.getDefault().post(device);
            }
        }
    };

    /**
     * Drives the link after connectGatt: connection state, then discovery, then the descriptor
     * write, and after that notification frames and write completions.
     */
    public final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // A frame of one byte skips decoding but still reaches the running sequence at the
            // end. Empty or null values return here.
            byte[] data = characteristic.getValue();
            if (data == null || data.length == 0) return;
            // level, time and power packets arrive constantly and are not logged
            if (data[0] != (byte) 0x83 && data[0] != (byte) 0x87 && data[0] != (byte) 0x88) {
                StringBuilder sb = new StringBuilder(data.length);
                sb.append("RECV:");

                for (byte b : data) {
                    sb.append(String.format("%02X ", b));
                }
                String e = sb.toString();

                Log.i("D378", e);
            }

            // ResponseParser.instance is the shared store each case writes into. Most cases then
            // call a HomeFragment method to show the change.
            CommandQueue queue = CommandQueue.getInstance();
            ResponseParser parser = ResponseParser.instance;
            int length = data.length;
            if (length >= 2) {
                // The 255 mask reads the byte as unsigned, so 0x88 becomes 136 rather than -120.
                int command = data[0] & 255;
                boolean isFSeries = FragmentNavigator.trimTrailingNulls(ResponseParser.instance.version).equals("02.00");
                switch (command) {
                    case 136: // kRcvCommand_PowerStatus
                        Log.i("D378", "kRcvCommand_PowerStatus");
                        // data[2], data[3] and data[4] are stored as power source, battery level
                        // and battery type. Shorter frames are only logged.
                        if (length >= 5) {
                            parser.recorderState.powerSource = data[2];
                            parser.recorderState.batteryLevel = data[3];
                            parser.recorderState.batteryType = data[4];
                            ((HomeFragment) parser.homeFragment).updateBattery();
                        }
                        break;
                    case 137:
                        // Only status 0 in data[2] is decoded. Hours come in two 7-bit parts, low
                        // part first: data[5] = 3 and data[6] = 2 give (2 << 7) + 3 = 259.
                        if (length >= 7 && data[2] == 0) {
                            int low = data[5] & 0xff;
                            int high = data[6] & 0xff;
                            parser.recorderState.remainSeconds = data[3];
                            parser.recorderState.remainMinutes = data[4];
                            parser.recorderState.remainHours = (high << 7) + low;
                            // The eighth byte is optional. Without it, remainExtra keeps its old
                            // value.
                            if (length >= 8) {
                                parser.recorderState.remainExtra = data[7];
                            }
                            ((HomeFragment) parser.homeFragment).updateTimeDisplay();
                        }
                        break;
                    case 211:
                        // Only logged. The frame still reaches the running sequence.
                        Log.i("D378", "kRcvCommand_FseriesVersion");
                        break;
                    case 212: { // popup shown by the recorder
                        // A popup needs at least four bytes: layout in data[2], style in data[3],
                        // and text from data[4] on.
                        if (length <= 3) break;

                        // Clearing first keeps lines from the previous popup out of this one.
                        parser.statusState.clear();
                        FragmentNavigator.appendAscii(data, 4, data.length, parser.statusState.line1);
                        // Style 1 when data[3] is 0, otherwise 2. In each known layout, style 2
                        // adds the confirmation line to line2.
                        int style = data[3] == 0 ? 1 : 2;
                        parser.statusState.count = style;

                        // data[2] selects the button layout. An unknown value leaves type and
                        // choices as clear() left them, and the popup is still shown.
                        switch (data[2]) {
                            // No buttons: index is 0 and no labels are set.
                            case 0:
                                parser.statusState.index = 0;
                                if (style == 2)
                                    parser.statusState.line2.append("Are you sure?");
                                break;
                            // Two buttons labelled YES and NO. Index 2 matches the two labels.
                            case 1:
                                parser.statusState.index = 2;
                                if (style == 2)
                                    parser.statusState.line2.append("Are you sure?");
                                parser.statusState.line4.append("YES");
                                parser.statusState.line5.append("NO");
                                break;
                            // Two buttons labelled -1 and +1, again with index 2.
                            case 2:
                                parser.statusState.index = 2;
                                if (style == 2)
                                    parser.statusState.line2.append("Are you sure?");
                                parser.statusState.line4.append("-1");
                                parser.statusState.line5.append("+1");
                                break;
                            // One button labelled Cancel, with index 1.
                            case 3:
                                parser.statusState.index = 1;
                                if (style == 2)
                                    parser.statusState.line2.append("Are you sure?");
                                parser.statusState.line4.append("Cancel");
                                break;
                        }
                        // Sent for every popup frame that gets this far, whether the layout was
                        // known or not.
                        CallbackRegistry.getInstance().notifyListeners("Show_Popup");
                        break;
                    }
                    case 222:
                        // Any 222 frame clears the popup text and asks listeners to hide it,
                        // whatever its length beyond two bytes.
                        parser.statusState.clear();
                        CallbackRegistry.getInstance().notifyListeners("Hide_Popup");
                        break;
                    case 239:
                        // Bytes from index 3 on are appended as signed values, so 0xFF is stored
                        // as -1. The list grows across frames and is not cleared here.
                        for (int i = 3; i < length; i++) {
                            parser.recorderState.playData.add(Integer.valueOf(data[i]));
                        }
                        // Update code 3 runs on the UI thread through MainActivity.
                        MainActivity.instance.runOnUiThread(new UiUpdateRunnable((HomeFragment) parser.homeFragment, 3));
                        break;
                    case 240:
                        for (int i = 3; i < length; i++) {
                            parser.recorderState.markBuffer.add(Integer.valueOf(data[i]));
                        }
                        ((HomeFragment) parser.homeFragment).playWaveMain.setMarkData(ResponseParser.instance.recorderState.markBuffer);
                        // Cleared right after setMarkData, so the buffer holds only the current
                        // frame's marks each time.
                        ResponseParser.instance.recorderState.markBuffer.clear();
                        break;
                    case 131:
                        // The current levels become the previous ones (axes) on every 131 frame,
                        // whatever its length.
                        parser.recorderState.axes.clear();
                        parser.recorderState.axes.addAll(parser.recorderState.levels);
                        parser.recorderState.levels.clear();
                        // There are two layouts. A long frame (16 or more bytes) carries output
                        // levels at 14 and 15. An 8-byte frame carries them at 6 and 7, and its
                        // readFloats flag is true. Other lengths only rotate the levels.
                        if (length > 15) {
                            // Long layout: bytes 14 and 15 go through toDecibel, and readFloats
                            // reads the frame with its flag false.
                            parser.recorderState.level1 = parser.toDecibel(data[14]);
                            parser.recorderState.level2 = parser.toDecibel(data[15]);
                            parser.finderState.readFloats(data, false);
                            ((HomeFragment) parser.homeFragment).updateWaveData();
                            // While a PFL request is active, the PFL screen selects its track
                            // again on every level frame of either layout.
                            if (parser.pflRequest.active) {
                                ((PflFragment) parser.pflFragment).selectTrack(EnumTables.minusOne(parser.pflRequest.track));
                            }
                        }
                        if (length == 8) {
                            parser.recorderState.level1 = parser.toDecibel(data[6]);
                            parser.recorderState.level2 = parser.toDecibel(data[7]);
                            parser.finderState.readFloats(data, true);
                            ((HomeFragment) parser.homeFragment).updateWaveData();
                            if (parser.pflRequest.active) {
                                ((PflFragment) parser.pflFragment).selectTrack(EnumTables.minusOne(parser.pflRequest.track));
                            }
                        }
                        break;
                    case 132: // kRcvCommand_LimiterIndicator
                        Log.i("D378", "kRcvCommand_LimiterIndicator");
                        if (length >= 4) {
                            // Bit 5 (32) of data[3] is the left flag and bit 6 (64) the right.
                            // data[3] = 0x60 sets both.
                            parser.recorderState.limitLeft = (data[3] & 32) != 0;
                            parser.recorderState.limitRight = (data[3] & 64) != 0;
                            ((HomeFragment) parser.homeFragment).updateLimitFlags();
                        }
                        break;
                    case 133: // kRcvCommand_ClipIndicator
                        Log.i("D378", "kRcvCommand_ClipIndicator");
                        if (length >= 4) {
                            // Same bit layout as the limiter frame: 32 for left and 64 for right,
                            // both in data[3].
                            parser.recorderState.clipLeft = (data[3] & 32) != 0;
                            parser.recorderState.clipRight = (data[3] & 64) != 0;
                            ((HomeFragment) parser.homeFragment).updateClipFlags();
                        }
                        break;
                    case 134:
                        if (8 <= length) {
                            // Hours and millis each come in two 7-bit parts, low byte first:
                            // data[2] = 5 and data[3] = 1 give (1 << 7) + 5 = 133.
                            parser.recorderState.hours = (data[3] << 7) + data[2];
                            parser.recorderState.minutes = data[4];
                            parser.recorderState.seconds = data[5];
                            parser.recorderState.millis = (data[7] << 7) + data[6];
                            // Update code 9 redraws the time on the UI thread.
                            MainActivity.instance.runOnUiThread(new UiUpdateRunnable((HomeFragment) parser.homeFragment, 9));
                        }
                        break;
                    case 146:
                        if (length >= 3) {
                            // data[2] is stored as the transport state, then the play state is
                            // redrawn.
                            parser.recorderState.transportState = data[2];
                            ((HomeFragment) parser.homeFragment).updatePlayState();
                        }
                        break;
                    case 150: { // card status
                        // A frame with data[2] == 1 (SD2) only stores that slot's status and lock flag.
                        if (length >= 5 && data[2] == 1) {
                            parser.recorderState.card2State.status = data[3];
                            // The shift binds tighter than &, so this reads bit 1 of data[4].
                            // data[4] = 2 gives lockFlag 1.
                            parser.recorderState.card2State.lockFlag = 1 & data[4] >> 1;
                        }
                        // Slot-1 frames stop here. Any other data[2] value updates the main card
                        // from the same byte positions.
                        if (length < 3 || data[2] == 1) break;
                        if (length >= 5) {
                            ResponseParser.CardState card = parser.recorderState.cardState;
                            // Bit 0 of data[4] is the protect flag and bit 1 the lock flag.
                            // data[4] = 3 sets both.
                            card.protectFlag = data[4] & 1;
                            card.lockFlag = 1 & data[4] >> 1;
                        }
                        if (length >= 4) {
                            ResponseParser.CardState card = parser.recorderState.cardState;
                            // Only a change between empty (status 0) and not empty counts. A
                            // status moving from 2 to 3 leaves cardChanged alone, while 0 to 2
                            // sets it and refreshes the screen.
                            boolean wasEmpty = card.status == 0;
                            boolean isEmpty = data[3] == 0;
                            card.status = data[3];
                            ((HomeFragment) parser.homeFragment).onCardStateChanged(card);
                            Log.i("D378", "kRcvCommand_CardStatus: " + isEmpty + "|" + wasEmpty);
                            if (wasEmpty == isEmpty) {
                                Log.i("D378", "Card status NOT changed");
                            } else {
                                Log.i("D378", "Card status CHANGED");
                                parser.cardChanged = true;
                                ((HomeFragment) parser.homeFragment).refreshScreen();
                            }
                        }
                        break;
                    }
                    case 152: { // sample rate and wave format
                        // Both bytes are range-checked against their lookup tables before use, so
                        // a short frame or an out-of-range byte leaves the texts unchanged.
                        if (length < 6
                                || data[4] < 0 || data[4] >= EnumTables.sampleRateValues().length
                                || data[5] < 0 || data[5] >= EnumTables.waveFormatValues().length) break;
                        // data[4] selects a table entry, and the code EnumTables.minusOne gives
                        // for it picks the text. A code outside 0 to 8 gives an empty string.
                        int dataAd = EnumTables.minusOne(EnumTables.sampleRateValues()[data[4]]);
                        String strAd;
                        switch (dataAd) {
                            case 0:
                                strAd = "44.1kHz";
                                break;
                            case 1:
                                strAd = "47.952kHz";
                                break;
                            case 2:
                                strAd = "47.952kHz(F)";
                                break;
                            case 3:
                                strAd = "48kHz";
                                break;
                            case 4:
                                strAd = "48.048kHz";
                                break;
                            case 5:
                                strAd = "48.048kHz(F)";
                                break;
                            case 6:
                                strAd = "88.2kHz";
                                break;
                            case 7:
                                strAd = "96kHz";
                                break;
                            case 8:
                                strAd = "192kHz";
                                break;
                            default:
                                strAd = "";
                                break;
                        }
                        parser.recorderState.sampleRateText = strAd;

                        String formatName = "";
                        // Same lookup for data[5]. A code outside 0 to 18 leaves formatName empty.
                        switch (EnumTables.minusOne(EnumTables.waveFormatValues()[data[5]])) {
                            case 0:
                                formatName = "16bit";
                                break;
                            case 1:
                                formatName = "24bit";
                                break;
                            case 2:
                                formatName = "32bit";
                                break;
                            case 3:
                                formatName = "40bit";
                                break;
                            case 4:
                                formatName = "48bit";
                                break;
                            case 5:
                                formatName = "56bit";
                                break;
                            case 6:
                                formatName = "64bit";
                                break;
                            case 7:
                                formatName = "80bit";
                                break;
                            case 8:
                                formatName = "96bit";
                                break;
                            case 9:
                                formatName = "112bit";
                                break;
                            case 10:
                                formatName = "128bit";
                                break;
                            case 11:
                                formatName = "160bit";
                                break;
                            case 12:
                                formatName = "192bit";
                                break;
                            case 13:
                                formatName = "224bit";
                                break;
                            case 14:
                                formatName = "256bit";
                                break;
                            case 15:
                                formatName = "320bit";
                                break;
                            case 16:
                                formatName = "VBR";
                                break;
                            case 17:
                                formatName = "---";
                                break;
                            case 18:
                                formatName = "32bit Float";
                                break;
                        }
                        parser.recorderState.bitDepthText = formatName;
                        // Joined as rate/depth, for example 48kHz/24bit. Update code 6 shows it on
                        // the UI thread of the home fragment's activity.
                        parser.recorderState.fileFormat = parser.recorderState.sampleRateText + "/" + parser.recorderState.bitDepthText;
                        HomeFragment fragment = (HomeFragment) parser.homeFragment;
                        fragment.getActivity().runOnUiThread(new UiUpdateRunnable(fragment, 6));
                        break;
                    }
                    case 156: { // two-bit modes of the first two channels
                        if (length < 3) break;
                        // Bits 0-1 of data[2] belong to the first channel and bits 2-3 to the
                        // second. Each value maps 0 to mode 1, 1 to mode 2, and 2 or 3 to mode 0.
                        // Example: data[2] = 4 gives modeA 0, so mode 1, and modeB 1, so mode 2.
                        int modeA = data[2] >> 0 & 3;
                        parser.recorderState.tracks[0].mode = modeA != 0 ? (modeA != 1 ? 0 : 2) : 1;
                        int modeB = data[2] >> 2 & 3;
                        parser.recorderState.tracks[1].mode = modeB != 0 ? (modeB != 1 ? 0 : 2) : 1;
                        // The raw two-bit values are kept as well and copied into the fragment
                        // before the TaskRunnable runs on the UI thread.
                        parser.recorderState.select1State = data[2] >> 0 & 3;
                        parser.recorderState.select2State = data[2] >> 2 & 3;
                        HomeFragment fragment = (HomeFragment) parser.homeFragment;
                        fragment.modeA = ResponseParser.instance.recorderState.select1State;
                        fragment.modeB = ResponseParser.instance.recorderState.select2State;
                        MainActivity.instance.runOnUiThread(new TaskRunnable(fragment, ResponseParser.instance.recorderState));
                        // An active PFL screen refreshes too, so it matches the new modes.
                        if (parser.pflRequest.active) {
                            ((PflFragment) parser.pflFragment).refreshUiAsyncA();
                        }
                        break;
                    }
                    case 161: // parameter change, data[2] is the parameter id
                        // Each parameter id needs its own minimum length. A shorter frame is
                        // skipped without touching state.
                        if (length < 3) break;
                        switch (data[2]) {
                            case 6:
                                Log.i("D378", "PRM kPrmID_HPFTr1_8");
                                // The frame must have at least eleven bytes. The first two tracks
                                // take their values from data[3] and data[4].
                                if (length < 11) break;
                                parser.recorderState.tracks[EnumTables.minusOne(1)].hpf = data[3];
                                parser.recorderState.tracks[EnumTables.minusOne(2)].hpf = data[4];
                                break;
                            case 7: {
                                Log.i("D378", "PRM kPrmID_HPF");
                                if (length < 5) break;
                                // The channel code and value are stored in deviceSettings before
                                // the range check, so they change even when no track does.
                                parser.deviceSettings.hpfChannel = EnumTables.toCode2(data[3]);
                                parser.deviceSettings.hpfValue = data[4];
                                int channel = parser.deviceSettings.hpfChannel;
                                // Channel code 0, or a code past the channels array, only updates
                                // deviceSettings.
                                if (channel == 0 || !hasChannel(parser, EnumTables.minusOne(channel))) break;
                                parser.recorderState.tracks[EnumTables.minusOne(channel)].hpf = parser.deviceSettings.hpfValue;
                                break;
                            }
                            case 16:
                                Log.i("D378", "PRM kPrmID_InputDelayTr1_8");
                                if (length >= 18) {
                                    // Each delay is two 7-bit parts, low byte first: data[3] = 20
                                    // and data[4] = 1 give (1 << 7) + 20 = 148.
                                    parser.recorderState.tracks[EnumTables.minusOne(1)].inputDelay = (data[4] << 7) + data[3];
                                    parser.recorderState.tracks[EnumTables.minusOne(2)].inputDelay = (data[6] << 7) + data[5];
                                    Log.i("D378", "PRM 1 " + parser.recorderState.tracks[EnumTables.minusOne(1)].inputDelay
                                            + "PRM 2 " + parser.recorderState.tracks[EnumTables.minusOne(2)].inputDelay);
                                }
                                break;
                            case 17:
                                Log.i("D378", "PRM kPrmID_InputDelay");
                                if (length >= 6) {
                                    // Channel code 0, or a code past the track array, leaves every
                                    // track unchanged.
                                    int channel = EnumTables.toCode2(data[3]);
                                    if (channel != 0 && hasChannel(parser, EnumTables.minusOne(channel))) {
                                        parser.recorderState.tracks[EnumTables.minusOne(channel)].inputDelay = (data[5] << 7) + data[4];
                                    }
                                }
                                break;
                            case 32:
                            case 33: {
                                if (length < 4) break;
                                // A frame with data[3] = 0 starts a new note: the builder is
                                // emptied and the text begins at index 6. Later frames append from
                                // index 4.
                                int start = 4;
                                if (data[3] == 0) {
                                    StringBuilder note = parser.recorderState.noteBuilder;
                                    note.delete(0, note.length());
                                    start = 6;
                                }
                                FragmentNavigator.appendAscii(data, start, length - start, parser.recorderState.noteBuilder);
                                // The note is shown only when a frame has a zero byte at or after
                                // the start index. Until then the text keeps growing across
                                // frames.
                                for (; start < length; start++) {
                                    if (data[start] == 0) {
                                        Log.i("D378", "Note " + parser.recorderState.noteBuilder);
                                        ((HomeFragment) parser.homeFragment).refreshUi();
                                        break;
                                    }
                                }
                                break;
                            }
                            case 51:
                                Log.i("D378", "PRM kPrmID_InputSourceTr1_8");
                                if (11 <= length) {
                                    // Decodes the first two tracks, from data[3] and data[4],
                                    // through toCode4.
                                    for (int i = 0; i < 2; i++) {
                                        parser.recorderState.tracks[i].inputSource = EnumTables.toCode4(data[i + 3]);
                                    }
                                }
                                break;
                            case 52:
                                Log.i("D378", "PRM kPrmID_InputSource");
                                if (5 <= length) {
                                    // Stored in deviceSettings first. The track is updated only
                                    // for a nonzero channel within range.
                                    parser.deviceSettings.inputChannel = EnumTables.toCode2(data[3]);
                                    parser.deviceSettings.inputSource = EnumTables.toCode4(data[4]);
                                    int channel = parser.deviceSettings.inputChannel;
                                    if (channel != 0 && hasChannel(parser, EnumTables.minusOne(channel))) {
                                        parser.recorderState.tracks[EnumTables.minusOne(channel)].inputSource = parser.deviceSettings.inputSource;
                                    }
                                }
                                break;
                            case 10:
                                Log.i("D378", "PRM kPrmID_PhaseInvertTr1_8");
                                if (length >= 11) {
                                    // The first two tracks take their phase values from data[3]
                                    // and data[4]. The frame must have at least eleven bytes.
                                    parser.recorderState.tracks[0].phaseInvert = data[3];
                                    parser.recorderState.tracks[1].phaseInvert = data[4];
                                }
                                break;
                            case 11:
                                Log.i("D378", "PRM kPrmID_PhaseInvert");
                                if (length >= 5) {
                                    int channel = EnumTables.toCode2(data[3]);
                                    // Channel code 0, or a code past the track array, changes
                                    // nothing.
                                    if (channel != 0 && hasChannel(parser, EnumTables.minusOne(channel))) {
                                        parser.recorderState.tracks[EnumTables.minusOne(channel)].phaseInvert = data[4];
                                    }
                                }
                                break;
                            case 12:
                                Log.i("D378", "PRM kPrmID_PhantomOnOffTr1_8");
                                // Logged only. No state changes.
                                break;
                            case 13:
                                Log.i("D378", "PRM kPrmID_PhantomOnOff");
                                if (length >= 5) {
                                    // Phantom settings are kept only in deviceSettings. No track
                                    // or screen is updated here.
                                    parser.deviceSettings.phantomChannel = EnumTables.toCode2(data[3]);
                                    parser.deviceSettings.phantomState = data[4];
                                }
                                break;
                            case 14:
                                Log.i("D378", "PRM kPrmID_PhantomVoltage");
                                if (length >= 4) {
                                    parser.deviceSettings.phantomVoltage = data[3];
                                }
                                break;
                            case 54:
                                if (length >= 5) {
                                    Log.i("receivedPrm", "kPrmID_WaveZoom");
                                    // data[3] = 0 sets the first zoom and any other value sets the
                                    // second. The zoom is 2 to the power data[4], so data[4] = 3
                                    // gives 8.
                                    if (data[3] == 0) {
                                        parser.recorderState.track1Zoom = (int) Math.pow(2.0, data[4]);
                                    } else {
                                        parser.recorderState.track2Zoom = (int) Math.pow(2.0, data[4]);
                                    }
                                    ((HomeFragment) parser.homeFragment).updateZoom();
                                    if (parser.pflRequest.active) {
                                        ((PflFragment) parser.pflFragment).refreshUiAsyncB();
                                    }
                                }
                                break;
                            case 55:
                                if (length < 4) break;
                                // The raw byte is stored, then the home fragment shows the new
                                // volume.
                                parser.recorderState.outputVolume = data[3];
                                Log.i("receivedPrm", "kPrmID_HeadphoneVolume");
                                ((HomeFragment) parser.homeFragment).updateOutputVolume();
                                break;
                            case 56:
                                if (length < 4) break;
                                // Same handling as the headphone volume, for the line output
                                // level.
                                parser.recorderState.outputLineVolume = data[3];
                                Log.i("receivedPrm", "kPrmID_LineOutLevel");
                                ((HomeFragment) parser.homeFragment).updateOutputLineVolume();
                                break;
                            default:
                                break;
                        }
                        break;
                    case 172: { // kRcvCommand_CurrentPlayPath
                        Log.i("D378", "kRcvCommand_CurrentPlayPath");
                        if (length < 3) break;
                        int index = 3;
                        // data[2] = 0 marks the first packet. The path buffer is cleared and text
                        // starts at index 5, or nothing is appended if the packet has fewer than
                        // six bytes. Later packets append from index 3 when they have at least
                        // four bytes.
                        if (data[2] == 0) {
                            parser.fileListState.pathBuf.delete(0, parser.fileListState.pathBuf.length());
                            index = length >= 6 ? 5 : -1;
                        } else if (length < 4) {
                            index = -1;
                        }
                        // The path is complete once a packet holds its terminating zero byte.
                        parser.fileListState.pathReady = false;
                        if (index != -1) {
                            FragmentNavigator.appendAscii(data, index, length, parser.fileListState.pathBuf);
                            for (int i = index; i < length; i++) {
                                if (data[i] == 0) {
                                    FragmentNavigator.removeTrailingNull(parser.fileListState.pathBuf);
                                    parser.fileListState.pathReady = true;
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    case 187: // kRcvCommand_ManufacturerProductName
                        Log.i("D378", "RcvCommand_ManufacturerProductName");
                        if (3 <= length) {
                            // The name is decoded as US-ASCII from byte 2 to the end of the frame,
                            // then trailing zero bytes are trimmed.
                            parser.productName.text = new String(data, 2, Math.min(length - 2, data.length - 2), StandardCharsets.US_ASCII);
                            parser.productName.text = FragmentNavigator.trimTrailingNulls(parser.productName.text);
                        }
                        break;
                    case 196:
                        if (length > 2) {
                            parser.parseStatusPacket(data);
                        }
                        break;
                    case 199: // kRcvCommand_SetPFL
                        Log.i("D378", "kRcvCommand_SetPFL");
                        if (length >= 4) {
                            // data[2] is decoded as the track code, and data[3] = 1 means active.
                            // openPfl is called both when turning on and when turning off.
                            parser.pflRequest.track = EnumTables.toCode2(data[2]);
                            parser.pflRequest.active = data[3] == 1;

                            Log.i("D378", "cmd_PFl");
                            ((HomeFragment) parser.homeFragment).openPfl();
                        }
                        break;
                    case 201: // track on/off
                        if (15 <= length) {
                            // Bit 0 of data[2] and data[10] belongs to the first track, bit 1 to
                            // the second. Bits 0 and 1 of data[14] are the menu and slate flags.
                            // With data[2] = 3, both tracks are selected.
                            parser.recorderState.tracks[EnumTables.minusOne(1)].selectEnabled = (data[2] & 1) != 0;
                            parser.recorderState.tracks[EnumTables.minusOne(1)].pflEnabled = (data[10] & 1) != 0;

                            parser.recorderState.tracks[EnumTables.minusOne(2)].selectEnabled = (data[2] & 2) != 0;
                            parser.recorderState.tracks[EnumTables.minusOne(2)].pflEnabled = (data[10] & 2) != 0;

                            parser.recorderState.menuEnabled = (data[14] & 1) != 0;
                            parser.recorderState.slateEnabled = (data[14] & 2) != 0;

                            ((HomeFragment) parser.homeFragment).refreshStatus();
                        }
                        break;
                    case 208:
                        Log.i("D378", "kRcvCommand_AppVersionReq");
                        break;
                    case 189: // kRcvCommand_FileNumber
                        if (4 <= length) {
                            // A low byte in data[2] plus a 7-bit high part in data[3]: 10 and 2
                            // give 10 + (2 << 7) = 266.
                            parser.finderData.total = (data[2] & 0xFF) + (data[3] << 7);
                            Log.i("D378", "kRcvCommand_FileNumber:" + parser.finderData.total);
                        }
                        break;
                    case 190: // kRcvCommand_ListFileName
                        Log.i("D378", "kRcvCommand_ListFileName");
                        parser.parseFileListName(data, length);
                        break;
                    case 191:
                    case 192: { // kRcvCommand_PlayFileName
                        Log.i("D378", "kRcvCommand_PlayFileName");
                        if (length < 3) break;
                        // data[2] = 0 marks the first packet of a name. Any other value continues
                        // the name from byte 3.
                        byte mark = data[2];
                        if (mark == 0) {
                            // first packet of the name: file type, AAC flag and file index
                            if (length < 6) break;
                            int typeCode = data[4];
                            byte aacFlag = data[5];
                            // An AAC flag of 1 sets bit 0x80 over the type code. Type 2 with flag
                            // 1 gives 130.
                            parser.recorderState.fileTypeFlag = aacFlag == 1 ? typeCode | 0x80 : typeCode;
                            FragmentNavigator.clearBuilder(parser.recorderState.fileName);
                            parser.recorderState.fileIndex = 0;
                            if (length >= 6) {
                                parser.recorderState.fileIndex = data[3];
                            }
                            // A first packet of exactly six bytes carries only the header, so the
                            // name stays empty until the next packet.
                            if (length < 7) break;
                        }
                        int startIdx = mark == 0 ? 6 : 3;
                        FragmentNavigator.appendAscii(data, startIdx, length, parser.recorderState.fileName);

                        // fileNameReady stays false until a packet holding a zero byte arrives. At
                        // that point the name is complete and the home screen checks whether it
                        // changed.
                        parser.recorderState.fileNameReady = false;
                        for (int i = startIdx; i < length; i++) {
                            if (data[i] == 0) {
                                FragmentNavigator.removeTrailingNull(parser.recorderState.fileName);
                                parser.recorderState.fileNameReady = true;
                                Log.i("D378", "Play File Name " + parser.recorderState.fileName.toString());
                                ((HomeFragment) parser.homeFragment).checkFileNameChanged();
                                break;
                            }
                        }
                        break;
                    }
                    case 234:
                        Log.i("D378", "kRcvCommand_ListFileNameMulti");
                        parser.parseFileListData(data, length);
                        break;
                    case 235: { // kRcvCommand_CurrentPlayPathMulti
                        Log.i("D378", "kRcvCommand_CurrentPlayPathMulti " + length);
                        if (length < 3) break;
                        int index = 3;
                        if (data[2] == 0) {
                            parser.fileListState.pathBuf.delete(0, parser.fileListState.pathBuf.length());
                            index = length >= 6 ? 5 : -1;
                        } else if (length < 4) {
                            index = -1;
                        }
                        parser.fileListState.pathReady = false;
                        if (index != -1) {
                            // Unlike frame 172, the text is decoded with appendUtf16Bits, and the
                            // trailing zero is not removed before pathReady is set.
                            FragmentNavigator.appendUtf16Bits(data, index, length, parser.fileListState.pathBuf);
                            for (int i = index; i < length; i++) {
                                if (data[i] == 0) {
                                    parser.fileListState.pathReady = true;
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    case 236:
                    case 237: { // kRcvCommand_PlayFileNameMulti
                        if (length < 3) break;
                        byte mark = data[2];

                        Log.i("D378", "kRcvCommand_PlayFileNameMulti size: " + length + " buf2 " + mark);
                        if (mark == 0) {
                            // first packet of the name: file type, AAC flag and file index
                            if (length < 6) break;
                            int typeCode = data[4];
                            byte aacFlag = data[5];
                            parser.recorderState.fileTypeFlag = aacFlag == 1 ? typeCode | 0x80 : typeCode;
                            FragmentNavigator.clearBuilder(parser.recorderState.fileName);
                            parser.recorderState.fileIndex = 0;
                            if (6 <= length) {
                                parser.recorderState.fileIndex = data[3];
                            }

                            if (length < 7) break;
                        }
                        int startIdx = mark != 0 ? 3 : 6;
                        // Same framing as 191/192, but decoded with appendUtf16Bits.
                        FragmentNavigator.appendUtf16Bits(data, startIdx, length, parser.recorderState.fileName);

                        parser.recorderState.fileNameReady = false;
                        for (int i = startIdx; i < length; i++) {
                            if (data[i] == 0) {
                                FragmentNavigator.removeTrailingNull(parser.recorderState.fileName);

                                parser.recorderState.fileNameReady = true;
                                Log.i("D378", "Play File Name " + parser.recorderState.fileName.toString());
                                break;
                            }
                        }

                        // The change check runs whenever the name length plus one reaches
                        // fileTypeFlag / 3 (integer division), whether or not the terminator has
                        // arrived. With fileTypeFlag 6, a one-character name already qualifies.
                        if (parser.recorderState.fileName.length() + 1 >= parser.recorderState.fileTypeFlag / 3) {
                            ((HomeFragment) parser.homeFragment).checkFileNameChanged();
                        }
                        break;
                    }
                    default:
                        break;
                }
            }

            // hand the frame to the running command sequence
            Sequence active = queue.current;
            // Only a sequence marked running gets frames. This runs after the switch, so the
            // shared parser state is already updated when handleFrame sees the frame.
            if (active != null && active.running) {
                active.handleFrame(data);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            // Reads are only logged. Their value is not used here.
            String e = status == BluetoothGatt.GATT_SUCCESS ? "doc thanh cong" : "doc bi fail";
            Log.i("D378", e);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // A failed write still ends the write in flight, so ready is set back to true, but
            // nothing pending is sent from this callback.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                String message = "ghi bi fail";
                switch (status) {
                    case BluetoothGatt.GATT_READ_NOT_PERMITTED:
                        message = "GATT_READ_NOT_PERMITTED";
                        break;
                    case BluetoothGatt.GATT_WRITE_NOT_PERMITTED:
                        message = "GATT_WRITE_NOT_PERMITTED";
                        break;
                    case BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED:
                        message = "GATT_REQUEST_NOT_SUPPORTED";
                        break;
                }

                Log.i("D378", message);
                ready = true;
                return;
            }

            // A successful write logs the bytes that were sent.
            byte[] data = characteristic.getValue();
            if (data != null && data.length > 0) {
                StringBuilder sb = new StringBuilder(data.length * 3);
                sb.append("SEND:");
                for (byte b : data) {
                    sb.append(String.format("%02X ", b));
                }
                String fullArrayStr = sb.toString();
                Log.i("D378", fullArrayStr);
            }
            // the previous write is done, send whatever is waiting, under the lock that the
            // senders hold
            synchronized (BleManager.this) {
                ready = true;
                if (pendingSecond != null) {
                    // The null second argument clears pendingSecond as part of the send. A packet
                    // parked meanwhile stays parked, to follow it.
                    byte[] parked = pendingPacket;
                    byte[] parkedExtra = pendingExtra;
                    sendPacket(pendingSecond, null);
                    pendingPacket = parked;
                    pendingExtra = parkedExtra;
                    return;
                }

                // A parked pair comes next, then parked sendData bytes. Only one item is sent per
                // completed write, so anything left waits for the next callback.
                if (pendingPacket != null) {
                    sendPacket(pendingPacket, pendingExtra);
                    return;
                }

                if (pendingRaw != null) {
                    sendData(pendingRaw);
                    return;
                }
            }

        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String e = "onConnectionStateChange status: " + status + "|newState:" + newState;
            Log.i("BLE", e);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // A connected link is not usable yet. Discovery and the descriptor write come
                // first, and isConnected stays false until then.
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    instance.gatt = gatt;
                    setState(BleState.CONNECTING);
                    BleManager.this.gatt.discoverServices();
                    final MainActivity home = MainActivity.instance;
                    // This callback runs on a binder thread, so the views are changed on the UI thread.
                    FragmentNavigator.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                    // Hides the device list and shows the dialog with its pulse animation, unless
                    // the dialog is already visible.
                    home.findViewById(R.id.fragment_blelist).setVisibility(View.INVISIBLE);
                    if (home.dialogLayout.getVisibility() != View.VISIBLE) {
                        home.dialogLayout.setVisibility(View.VISIBLE);
                        home.dialogFragment.startPulseAnimation();
                    }
                        }
                    });
                } else {

                    // A clean disconnect reports onDisconnected. The failure paths below report
                    // onGattError instead.
                    gatt.close();
                    setState(BleState.IDLE);
                    Log.i("D378", "GATT DISCONNECTED");
                    listener.onDisconnected();

                }
            } else if (status == 133 && newState == BluetoothProfile.STATE_DISCONNECTED) {
                // retry the connection a few times after the common GATT error 133
                if (recoveryCount < 4) {
                    recoveryCount++;
                    Log.i("D378", "RECOVERY: " + recoveryCount);
                    // The failed client is released before the next attempt makes a new one.
                    gatt.close();
                    // Any earlier reconnect timer is cancelled, so only one reconnect is pending.
                    if (recoveryTimer != null) recoveryTimer.cancel();
                    recoveryTimer = new Timer();
                    recoveryTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // connectGatt is called through FragmentNavigator.runOnUiThread and
                            // not from the Timer thread.
                            FragmentNavigator.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Reconnects to the saved targetDevice with the saved context.
                                    // The new client is stored right away, and
                                    // onConnectionStateChange replaces it once the link comes up.
                                    BleManager.this.gatt = targetDevice.connectGatt(context, false, gattCallback);
                                    recoveryTimer.cancel();
                                }
                            });
                        }
                    }, 2000);
                    return;
                }
                // Reached on the fifth 133 failure since the last startScan. The link is given up.
                gatt.close();
                setState(BleState.IDLE);
                // disconnect sets IDLE again, then disconnects and closes the stored gatt.
                disconnect();
                listener.onGattError();
            } else {
                // Any other failing status, or 133 with a state other than disconnected, closes
                // the client and reports onGattError.
                gatt.close();
                setState(BleState.IDLE);
                disconnect();
                listener.onGattError();
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            String e = "register notify status: " + status;
            Log.i("D378", e);
            if (status != BluetoothGatt.GATT_SUCCESS) {
                // If the subscription fails, the link is torn down, since no frames could arrive.
                setState(BleState.IDLE);
                disconnect();
                listener.onGattError();

                return;
            }
            // notifications are enabled, commands can be sent now
            try {
                // CONNECTED is set before the sequence starts, so commands it sends pass the
                // isConnected check in sendPacket and sendData.
                setState(BleState.CONNECTED);
                CommandQueue queue = CommandQueue.getInstance();
                // The queue is reset and its list emptied, so commands from an earlier link are
                // dropped. Then a new ConnectController becomes the current sequence and receives
                // notification frames.
                queue.reset();
                queue.queue.clear();
                ConnectController controller = new ConnectController();
                queue.current = controller;
                controller.start(null);
            } catch (Exception e1) {
                // An exception while starting is only printed. The state stays CONNECTED.
                e1.printStackTrace();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Finds the service, stores the write characteristic and subscribes to the notify one.
            // A failed discovery or a missing service ends the link.
            String e = "onServicesDiscovered received: " + status;
            Log.i("D378", e);
            if (status == BluetoothGatt.GATT_SUCCESS) {

                List<BluetoothGattService> gattServices = BleManager.this.gatt.getServices();

                BluetoothGattService targetService = null;
                for (BluetoothGattService gattServiceItem : gattServices) {

                    String serviceItemUuid = "gattServiceItem.getUuid() received: " + gattServiceItem.getUuid();
                    Log.i("D378", serviceItemUuid);
                    // Stops at the first service with serviceUuid.
                    if (gattServiceItem.getUuid().equals(serviceUuid)) {
                        Log.i("D378", "haha equal");
                        targetService = gattServiceItem;
                        break;
                    }
                }

                if (targetService == null) {
                    // A device without the service is disconnected and reported like any other
                    // failure.
                    setState(BleState.IDLE);
                    disconnect();
                    listener.onGattError();
                    Log.i("D378", "Ko thay service nao");
                    return;
                }

                boolean serviceFind = false;
                // Each characteristic of the service is checked. The write one is stored, and the
                // notify one is subscribed only if it has the notify property.
                List<BluetoothGattCharacteristic> gattCharacteristics = targetService.getCharacteristics();
                for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {

                    if (gattCharacteristic.getUuid().equals(writeCharUuid)) {
                        writeCharacteristic = gattCharacteristic;
                        serviceFind = true;
                    }

                    if (gattCharacteristic.getUuid().equals(notifyCharUuid)) {
                        Log.i("D378", "haha UUID_CHA_NOTIFY_TX");
                        int charaProp = gattCharacteristic.getProperties();
                        if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                            // enable notifications through the client configuration descriptor
                            BleManager.this.gatt.setCharacteristicNotification(gattCharacteristic, true);
                            BluetoothGattDescriptor descriptor = gattCharacteristic.getDescriptor(
                                    UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                            // The second setValue replaces the first, so the descriptor is written
                            // with the notification value. The result arrives in
                            // onDescriptorWrite.
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            BleManager.this.gatt.writeDescriptor(descriptor);
                            serviceFind = true;
                        }
                    } else {
                        Log.i("D378", "haha not");
                        continue;
                    }

                }
                // Missing characteristics are only logged, and no error is reported. If no
                // descriptor write was started, the state stays CONNECTING.
                if (writeCharacteristic == null) {
                    Log.i("D378", "ko thay writterCharacteristic");
                }
                if (!serviceFind) {
                    Log.i("D378", "connect fail");
                }
            } else {
                // A failed discovery ends the link the same way as the other failures.
                setState(BleState.IDLE);
                disconnect();
                listener.onGattError();
            }
        }
    };

    public enum BleState {
        IDLE,
        SCAN,
        FOUND,
        CONNECTING,
        DISCOVER_SERVICE,
        CONNECTED;
    }

    /**
     * Stores the state and logs it, with no other effect. Callers do any teardown themselves.
     */
    public final void setState(BleState state) {
        this.state = state;
        switch (state) {
            case IDLE:
                Log.i("D378", "Change State IDLE");
                break;
            case SCAN:
                Log.i("D378", "Change State SCAN");
                break;
            case FOUND:
                Log.i("D378", "Change State FOUND");
                break;
            case CONNECTING:
                Log.i("D378", "Change State CONNECTING");
                break;
            case DISCOVER_SERVICE:
                Log.i("D378", "Change State DISCOVER_SERVICE");
                break;
            case CONNECTED:
                Log.i("D378", "Change State CONNECTED");
                break;
        }

    }

    /**
     * Writes a and sets b to follow it. A pair parked earlier is dropped first. If a write is
     * still in flight, a and b are parked instead. With no client or a state other than CONNECTED,
     * nothing is written or parked.
     */
    public synchronized void sendPacket(byte[] a, byte[] b) {
        pendingPacket = null;
        pendingExtra = null;
        if (!ready) {
            pendingPacket = a;
            pendingExtra = b;
            return;
        }
        if (instance.gatt != null) {
            if (instance.isConnected()) {
                ready = false;
                // b waits in pendingSecond until this write completes. onCharacteristicWrite then
                // sends it through sendPacket(b, null).
                pendingSecond = b;
                if (a != null) {
                    instance.writeCharacteristic.setValue(a);
                    instance.gatt.writeCharacteristic(instance.writeCharacteristic);
                }
            }
        }
    }

    /**
     * Writes raw bytes under the same lock and ready flag as sendPacket. A call made while a write
     * is in flight replaces any bytes parked earlier. With no client or no CONNECTED state, the
     * bytes are dropped.
     */
    public void sendData(byte[] value) {

        // afterWriteTask is read before the lock is taken, so a change made meanwhile applies only
        // to the next call.
        Runnable afterWrite = afterWriteTask;
        synchronized (this) {
            pendingRaw = null;

            if (!ready) {
                pendingRaw = value;
                return;
            }

            if (instance.gatt != null) {
                if (instance.isConnected()) {
                    ready = false;
                    instance.writeCharacteristic.setValue(value);
                    instance.gatt.writeCharacteristic(instance.writeCharacteristic);
                    // Runs once the write is issued, not once it completes.
                    afterWrite.run();
                }
            }
        }

    }

    public void startScan(Context appContext) {
        Log.i("D378", "stt before scan:" + state);
        // Only an IDLE manager starts a scan, and not when an adapter is known but turned off. The
        // adapter must already be set, since the scanner comes from it.
        if (state != BleState.IDLE) return;
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) return; // Bluetooth adapter isn't enabled
        targetAddress = "";
        instance.writeCharacteristic = null;
        this.context = appContext;
        // A client from an earlier link is disconnected, closed and dropped, so it does not stay
        // open during the new scan.
        if (instance.gatt != null) {
            instance.gatt.disconnect();
            instance.gatt.close();
            instance.gatt = null;
        }

        // Stops a scan still running from an earlier call. stopScan also sets IDLE, and SCAN is
        // set just after.
        instance.stopScan();
        setState(BleState.IDLE);
        Log.i("D378", "BLE SCAN START - in scanStart");
        if (instance.state == BleState.IDLE) {
            instance.setState(BleState.SCAN);
            instance.targetDevice = null;
            ScanFilter scanFilter = new ScanFilter.Builder()
                    .setServiceUuid(scanFilterUuid)
                    .build();

            List<ScanFilter> scanFilters = new ArrayList<>();
            scanFilters.add(scanFilter);

            ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();

            // A new scan restarts the 133 retry count and cancels any pending reconnect.
            instance.recoveryCount = 0;
            if (instance.recoveryTimer != null)
                instance.recoveryTimer.cancel();

            Log.i("D378", "Start scanning...");
            instance.scanner = instance.bluetoothAdapter.getBluetoothLeScanner();
            instance.lastResultTime = SystemClock.uptimeMillis();
            instance.bluetoothAdapter.getBluetoothLeScanner().startScan(scanFilters, settings, instance.scanCallback);

            // The 8 s timeout is posted only when BleScanner.isAndroid12OrLater() is false.
            // Otherwise no SCAN_FOUND_NOTHING comes from this class.
            if (!BleScanner.isAndroid12OrLater()) {
                // check every 8 seconds whether the scan still finds devices
                instance.handler.removeCallbacksAndMessages(null);
                instance.handler.postDelayed(instance.scanTimeoutTask, 8000);
            }
        }
    }

    /**
     * Sets IDLE, then disconnects and closes the stored client. The gatt field keeps its
     * reference, and any exception is printed, not thrown.
     */
    public void disconnect() {
        try {
            setState(BleState.IDLE);

            if (BleManager.instance.gatt != null) {
                BleManager.instance.gatt.disconnect();
                BleManager.instance.gatt.close();
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }

    }

    public boolean isConnected() {
        return state == BleState.CONNECTED;
    }

    /**
     * True when index is a valid index into tracks. With a tracks array of length 2, indexes 0 and
     * 1 pass and -1 or 2 fail.
     */
    private static boolean hasChannel(ResponseParser parser, int index) {
        return index >= 0 && index < parser.recorderState.tracks.length;
    }

    /**
     * Always sets IDLE, even when no scan is running. The scanner is stopped only when the adapter
     * is set and on and a scanner is held. It is then nulled, so a second call only sets the
     * state.
     */
    public void stopScan() {
        setState(BleState.IDLE);
        if (BleManager.instance.bluetoothAdapter != null && this.scanCallback != null && scanner != null) {
            if (BleManager.instance.bluetoothAdapter.isEnabled()) {
                Log.i("D378", "BLE stopLeScan");

                try {
                    scanner.stopScan(scanCallback);
                    scanner = null;
                } catch (Exception e) {

                    e.printStackTrace();

                }
            }
        }
    }
}
