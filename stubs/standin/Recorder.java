/*
 * A plain stand-in for the recorder device, for runs of the app on the host. The device itself is
 * not rebuilt: this class only plays its side of the Bluetooth LE link on Robolectric's Bluetooth
 * shadows. It advertises the remote-control service with a name, accepts the GATT connection,
 * offers the write and notify characteristics, and answers each request the app writes with the
 * frames the app's parser and sequences read, computed from the small state kept below.
 * Frames are [cmd][payload length][payload]; numbers go as 7-bit groups, low first.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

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
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import app.ble.ConnectController;

public class Recorder {
    public static final UUID SERVICE = UUID.fromString("7febb150-44fb-d9ca-493f-8fffb2574d20");
    public static final UUID WRITE = UUID.fromString("2866f660-aedd-2021-c708-493758f0c9a6");
    public static final UUID NOTIFY = UUID.fromString("724b03bb-f1de-1942-acb9-a444d02f4424");
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final String VERSION = "02.00";
    static final int[] HZ = {44100, 47952, 47952, 48000, 48048, 48048, 88200, 96000, 192000};

    public final BluetoothAdapter adapter;
    public final BluetoothDevice device;
    public final Handler main = new Handler(Looper.getMainLooper());
    /** Every request the app wrote, in order. */
    public final List<byte[]> writes = new ArrayList<>();

    public BluetoothGatt gatt;
    public Radio radio;
    BluetoothGattCharacteristic notifyChar;
    /** Connection attempts still to be answered with GATT status 133. */
    public int refusals;
    long linkedAt;
    final ScanResult advert;

    /** 0 stop, 1 rec, 2 rec pause, 3 play, 4 play pause, 5 rewind, 6 fast forward. */
    public int transport;
    public int rate = 3;
    public int bits = 18;
    public String note = "FIELD NOTE";
    public final int[] hpf = {0, 3}, source = {0, 1}, phase = {0, 0}, delay = {0, 25};
    public final int[] phantom = {1, 0}, zoom = {0, 2}, arm = {0, 1};
    public int volt = 1, headphone = 60, lineOut = 40, pfl = -1, popupAnswer = -1;
    public boolean popup;
    final boolean[] streams = new boolean[7];
    long clockBase = 1714554000000L, clockAt = SystemClock.uptimeMillis();

    public final Entry root = new Entry("", 9);
    public Entry take, recTake;
    long posMs, runAt;
    int tick, limit, clip;
    String listPath = "";
    List<Entry> list = root.kids;
    final ByteArrayOutputStream upload = new ByteArrayOutputStream();
    int uploadLen, selected;
    final ByteArrayOutputStream noteBuf = new ByteArrayOutputStream();
    final ArrayDeque<List<byte[]>> afterAck = new ArrayDeque<>();
    public final Item menu = new Item(0, 0, "MENU", 0, 0, 0);

    final Runnable ticker = this::tick, beacon = this::beacon;

    public Recorder(Context context, String address, String name) {
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        // Flags, the complete list of 128-bit service UUIDs (little-endian) and the complete name.
        ByteBuffer record = ByteBuffer.allocate(23 + name.length()).order(ByteOrder.LITTLE_ENDIAN).put(new byte[]{2, 1, 6, 17, 7});
        record.putLong(SERVICE.getLeastSignificantBits()).putLong(SERVICE.getMostSignificantBits());
        record.put((byte) (name.length() + 1)).put((byte) 9).put(name.getBytes(StandardCharsets.US_ASCII));
        advert = new ScanResult(device, ScanRecord.parseFromBytes(record.array()), -50, 0L);

        Entry sd1 = root.add(new Entry("SD1:FIELD", 4));
        sd1.kb = 64L << 20;
        Entry day = sd1.add(new Entry("240501", 3));
        take(day, "240501_001", 95, 24, 5, 1, 9, 12, 30).marks.addAll(Arrays.asList(10, 40));
        take(day, "240501_002", 3723, 24, 5, 1, 10, 2, 5);
        take(day, "\u30a4\u30f3\u30bf\u30d3\u30e5\u30fc", 610, 24, 5, 1, 14, 30, 0);
        take(sd1.add(new Entry("240502", 3)), "240502_001", 42, 24, 5, 2, 8, 0, 10);
        Entry sd2 = root.add(new Entry("SD2:BACKUP", 4));
        sd2.kb = 32L << 20;
        take(sd2.add(new Entry("240501", 3)), "240501_001", 95, 24, 5, 1, 9, 12, 30);
        take = day.kids.get(0);

        menu.add(new Item(1, 0, "SYSTEM", 1, 1, 0).add(new Item(1, 1, "FIRMWARE", 0, 4, 0)));
        Item rates = new Item(2, 0, "SAMPLE RATE", 1, 5, 0);
        for (int sr : new int[]{0, 3, 7, 8}) {
            rates.add(new Item(0x10 + rates.kids.size(), sr, rateName(sr), 2, 2, 0));
        }
        menu.add(rates);
        menu.add(new Item(3, 0, "NOTE", 1, 5, 16).add(new Item(3, 1, "NOTE", 0, 4, 16)));
        menu.add(new Item(4, 0, "DATE/TIME", 4, 4, 0));
        menu.add(new Item(5, 0, "FINDER", 5, 1, 0));
    }

    /** Starts advertising: scans started from now on, and the running ones, see this recorder. */
    public void advertise() {
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(advert);
        main.post(beacon);
    }

    /** Shows a popup on the recorder (buttons 0 none, 1 YES/NO, 2 -1/+1, 3 Cancel). */
    public void popup(final int buttons, final int style, final String text) {
        main.post(() -> {
            popup = true;
            send(f(0xD4, buttons, style), ascii(text.length() > 16 ? text.substring(0, 16) : text));
        });
    }

    /** Drops the link as a lost connection does (status 8, link supervision timeout). */
    public void dropLink() {
        main.post(() -> {
            if (linked()) radio.onConnectionStateChange(gatt, 8, BluetoothProfile.STATE_DISCONNECTED);
        });
    }

    public boolean linked() {
        return radio != null && radio.up;
    }

    void beacon() {
        main.postDelayed(beacon, 250);
        // Nothing is heard while linked, nor by a phone whose Bluetooth is off.
        if (linked() || !adapter.isEnabled()) return;
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) return;
        for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(shadowOf(scanner).getActiveScans())) {
            boolean match = scan.scanFilters() == null || scan.scanFilters().isEmpty();
            for (int i = 0; !match && i < scan.scanFilters().size(); i++) match = scan.scanFilters().get(i).matches(advert);
            if (match && scan.scanCallback() != null) scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advert);
        }
    }

    void accept(final BluetoothGatt g) {
        final ShadowBluetoothGatt shadow = shadowOf(g);
        final Radio r = new Radio(shadow.getGattCallback());
        shadow.setGattCallback(r);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        final BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        tx.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        service.addCharacteristic(tx);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(tx);
        main.post(() -> {
            if (refusals > 0) {
                refusals--;
                r.app.onConnectionStateChange(g, 133, BluetoothProfile.STATE_DISCONNECTED);
                return;
            }
            gatt = g;
            radio = r;
            notifyChar = tx;
            shadow.notifyConnection(device.getAddress());
        });
    }

    /** The recorder's end of the link: passes the shadow's callbacks on to the app and reads its writes. */
    public class Radio extends BluetoothGattCallback {
        final BluetoothGattCallback app;
        boolean up, notifying;

        Radio(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                up = true;
                linkedAt = SystemClock.uptimeMillis();
                Arrays.fill(streams, false);
                afterAck.clear();
                pfl = -1;
            } else {
                // After the link is gone a local disconnect reports nothing more.
                if (!up) return;
                up = false;
                notifying = false;
                main.removeCallbacks(ticker);
            }
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            main.removeCallbacks(ticker);
            main.postDelayed(ticker, 100);
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            final byte[] w = c.getValue().clone();
            app.onCharacteristicWrite(g, c, status);
            // Answered once the write has completed on the app's side.
            main.post(() -> {
                if (up) request(w);
            });
        }
    }

    void send(byte[]... parts) {
        byte[] frame = new byte[0];
        for (byte[] part : parts) frame = cat(frame, part);
        if (parts.length > 1) frame[1] = (byte) (frame.length - 2);
        if (!linked() || !radio.notifying) return;
        notifyChar.setValue(frame);
        radio.app.onCharacteristicChanged(gatt, notifyChar, frame);
    }

    void send(List<byte[]> frames) {
        for (byte[] frame : frames) send(frame);
    }

    void request(byte[] w) {
        writes.add(w);
        int cmd = w[0] & 0xFF;
        int a = w.length > 2 ? w[2] : 0;
        switch (cmd) {
            case 0x80:
                if (!afterAck.isEmpty()) send(afterAck.poll());
                break;
            case 0xBA:
                send(f(0xBB), Arrays.copyOf(ascii(ConnectController.PRODUCT_NAME), 16));
                later(Collections.singletonList(f(0xD0)));
                break;
            case 0xD2:
                send(f(0xD3), ascii(VERSION));
                break;
            case 0xA0:
                dump();
                break;
            case 0x91:
                send(f(0x92, transport));
                break;
            case 0x93:
                send(f(0x94, 0));
                break;
            case 0x95:
                send(f(0x96, a, 2, 0));
                break;
            case 0x97:
                send(f(0x98, a, 0, rate, bits));
                break;
            case 0x99:
                send(f(0x9A, a, arms()));
                break;
            case 0x9B:
                send(f(0x9C, arms()));
                break;
            case 0x9D:
                send(f(0x9E, 0));
                break;
            case 0xA4:
                for (int k = 0; k < 4; k++) send(f(0xA5, k), ascii("TR" + "12LR".charAt(k)));
                break;
            case 0xCE:
                send(f(0xCF, 0));
                break;
            case 0xC8:
                send(f(0xC9, 3, 0, 0, 0, 0, 0, 0, 0, 3, 0, 0, 0, 3));
                break;
            case 0xAB:
                path();
                break;
            case 0xBE:
                name();
                break;
            case 0x83: case 0x84: case 0x85: case 0x86: case 0x87: case 0x88: case 0x89:
                streams[cmd - 0x83] = a != 0;
                // falls through: each permission is acknowledged
            case 0xB0: case 0xD1: case 0xAA: case 0xC6: case 0x82:
                send(f(0x80));
                break;
            case 0xE0:
                Item item = menu.find(w[2], w[3]);
                if (item == null) break;
                send(f(0xE6));
                List<byte[]> frames = item.frames();
                // An option list names its chosen option in E1 [9][10].
                for (Item kid : item.kids) {
                    if (kid.action == 2 && kid.i == rate) {
                        frames.get(0)[9] = kid.g;
                        frames.get(0)[10] = kid.i;
                    }
                }
                later(frames);
                break;
            case 0xE8:
                mark(menu.find(w[2], w[3]), w[2], w[3]);
                break;
            case 0xE4:
                if (w[2] == 2) {
                    rate = w[5];
                    send(f(0x98, 0, 0, rate, bits));
                    if (streams[6]) remain();
                }
                break;
            case 0xE5:
                noteChunk(w);
                break;
            case 0xA9:
                Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                c.clear();
                c.set(2000 + w[7], w[6] - 1, w[5], w[4], w[3], w[2]);
                clockBase = c.getTimeInMillis();
                clockAt = SystemClock.uptimeMillis();
                break;
            case 0xA1:
                param(w);
                break;
            case 0xA2:
                press(a);
                break;
            case 0xA3:
                release(a);
                break;
            case 0xC7:
                if (w[3] == 0 && pfl >= 0) send(f(0xC7, pfl, 0));
                pfl = w[3] == 0 ? -1 : w[2];
                break;
            case 0xD5:
                popupAnswer = a;
                if (popup) send(f(0xDE));
                popup = false;
                break;
            case 0xE9: case 0xEB:
                upload(w, cmd == 0xE9);
                break;
            case 0xBC:
                send(f(0xBD, list.size() & 0x7F, list.size() >> 7));
                break;
            case 0xAD:
                entry(a | w[3] << 7);
                break;
            case 0xCB:
                selected = a | w[3] << 7;
                send(f(0x80));
                break;
            case 0xCD:
                if (a == 1) {
                    listPath = "";
                    list = root.kids;
                }
                send(f(0x80));
                if (a == 2 && take != null && transport == 0) {
                    posMs = 0;
                    go(3);
                }
                break;
            case 0xC4:
                info(a, w[3] + (listPath.isEmpty() || w.length < 5 ? 0 : w[4] << 7));
                break;
            default:
                break;
        }
    }

    /** The next acknowledgement the app writes releases these frames. */
    void later(List<byte[]> frames) {
        afterAck.clear();
        afterAck.add(frames);
    }

    /** All parameters, one A1 frame per acknowledgement, then 82. */
    void dump() {
        List<byte[]> dump = new ArrayList<>();
        dump.add(pad(f(0xA1, 6, hpf[0], hpf[1]), 11));
        dump.add(pad(f(0xA1, 10, phase[0], phase[1]), 11));
        dump.add(pad(f(0xA1, 51, source[0], source[1]), 11));
        dump.add(pad(f(0xA1, 16, delay[0] & 0x7F, delay[0] >> 7, delay[1] & 0x7F, delay[1] >> 7), 18));
        for (int t = 0; t < 2; t++) {
            dump.add(f(0xA1, 13, t, phantom[t]));
            dump.add(f(0xA1, 54, t, zoom[t]));
        }
        dump.add(f(0xA1, 14, volt));
        dump.add(f(0xA1, 55, headphone));
        dump.add(f(0xA1, 56, lineOut));
        dump.addAll(noteFrames());
        dump.add(f(0x82));
        send(dump.remove(0));
        afterAck.clear();
        for (byte[] frame : dump) afterAck.add(Collections.singletonList(frame));
    }

    void param(byte[] w) {
        int id = w[2], ch = w.length > 3 ? w[3] & 1 : 0, v = w.length > 4 ? w[4] : 0;
        if (id == 7) hpf[ch] = v;
        if (id == 11) phase[ch] = v;
        if (id == 13) phantom[ch] = v;
        if (id == 14) volt = w[3];
        if (id == 17) delay[ch] = (w[4] & 0x7F) | w[5] << 7;
        if (id == 52) source[ch] = v;
        if (id == 54) zoom[ch] = v;
        if (id == 55) headphone = w[3];
        if (id == 56) lineOut = w[3];
        send(w.clone());
    }

    void press(int code) {
        if (code == 0) {
            if (transport == 1 || transport == 2) go(3 - transport);
            else if (transport == 0) record();
        } else if (code == 1) {
            if (transport == 0 && take != null) {
                posMs = 0;
                go(3);
            } else if (transport == 3 || transport == 4) {
                go(7 - transport);
            }
        } else if (code == 2) {
            if (recTake != null) {
                recTake.secs = (int) (pos() / 1000);
                recTake.kb = recTake.secs * (long) HZ[rate] * 8 / 1024;
                recTake = null;
            }
            go(0);
        } else if (code == 4 || code == 5) {
            pfl = code - 4;
            send(f(0xC7, pfl, 1));
        } else if (code == 20 || code == 21) {
            if (transport == 3 || transport == 4) go(code == 21 ? 5 : 6);
            else if (transport == 0 && take != null) step(code == 20 ? 1 : -1);
        } else if (code == 23 && take != null && transport >= 1 && transport <= 4) {
            take.marks.add((int) (pos() / 1000));
            marks();
        } else if (code >= 24 && code <= 27) {
            int t = (code - 24) / 2;
            zoom[t] = Math.max(0, Math.min(6, zoom[t] + (code % 2 == 0 ? 1 : -1)));
            send(f(0xA1, 54, t, zoom[t]));
        }
    }

    void release(int code) {
        if (code == 12 || code == 13) {
            arm[code - 12] ^= 1;
            send(f(0x9C, arms()));
        } else if ((code == 20 || code == 21) && transport >= 5) {
            posMs = Math.max(0, Math.min(take.secs * 1000L, posMs + (transport == 6 ? 5000 : -5000)));
            go(3);
        }
    }

    /** Two bits per track: 1 armed, 0 not armed. */
    int arms() {
        return arm[0] | arm[1] << 2;
    }

    boolean running() {
        return transport == 1 || transport == 3;
    }

    long pos() {
        return posMs + (running() ? SystemClock.uptimeMillis() - runAt : 0);
    }

    void go(int next) {
        // Stop returns the counter to zero; other moves keep the position reached.
        posMs = next == 0 ? 0 : pos();
        runAt = SystemClock.uptimeMillis();
        boolean starts = next == 3 && transport == 0;
        transport = next;
        send(f(0x92, next));
        time();
        if (starts) {
            wave();
            marks();
        }
    }

    void record() {
        int[] now = stamp(clock());
        String day = String.format("%02d%02d%02d", now[0], now[1], now[2]);
        Entry card = root.kids.get(0), folder = null;
        for (Entry e : card.kids) if (e.name.equals(day)) folder = e;
        if (folder == null) folder = card.add(new Entry(day, 3));
        // The new take starts with no length and no data behind it; its seconds and size are
        // filled in only from the elapsed counter, in tick() and when stop is pressed, not from
        // anything recorded.
        recTake = take(folder, String.format("%s_%03d", day, folder.kids.size() + 1), 0, now);
        take = recTake;
        posMs = 0;
        go(1);
        path();
        name();
    }

    void step(int d) {
        List<Entry> takes = take.parent.kids;
        take = takes.get(Math.max(0, Math.min(takes.size() - 1, takes.indexOf(take) + d)));
        posMs = 0;
        name();
        time();
    }

    void tick() {
        if (!linked()) return;
        main.postDelayed(ticker, 100);
        tick++;
        if (transport == 3 && pos() >= take.secs * 1000L) go(0);
        if (recTake != null) recTake.secs = (int) (pos() / 1000);
        if (streams[0]) levels();
        if (streams[3] && running()) time();
        if (tick % 20 == 0 && streams[5]) {
            send(f(0x88, 0, Math.max(1, 4 - (int) ((SystemClock.uptimeMillis() - linkedAt) / 1800000)), 2));
        }
        if (tick % 20 == 0 && streams[6]) remain();
    }

    /**
     * The 8-byte level frame: plus and minus peak bytes of both tracks (128 plus the level in
     * dBFS, at most 127), then the two output levels.
     */
    void levels() {
        byte[] frame = f(0x83, 0, 0, 0, 0, 0, 0);
        int lim = 0, clp = 0;
        for (int t = 0; t < 2; t++) {
            // The meter level is computed from the tick count, the source and the filter setting
            // as a sine swing, where a real recorder meters the sound at its inputs; no audio is
            // read here, so the levels, limit and clip flags follow a fixed cycle.
            double level = (source[t] == 0 ? 0.6 : 0.35) * (1 + 0.58 * Math.sin(tick * 0.37 + t * 2)) * (hpf[t] > 0 ? 0.9 : 1);
            int v = (int) Math.min(127, Math.round(128 + 20 * Math.log10(level)));
            frame[2 + t * 2] = (byte) (phase[t] == 0 ? v : v - 1);
            frame[3 + t * 2] = (byte) (phase[t] == 0 ? v - 1 : v);
            frame[6 + t] = (byte) (126 * level);
            lim |= level > 0.9 ? 0x20 << t : 0;
            clp |= level > 0.94 ? 0x20 << t : 0;
        }
        send(frame);
        if (lim != limit && streams[1]) send(f(0x84, 0, lim));
        if (clp != clip && streams[2]) send(f(0x85, 0, clp));
        limit = lim;
        clip = clp;
    }

    void time() {
        long p = pos();
        long h = p / 3600000;
        send(f(0x86, (int) h & 0x7F, (int) h >> 7, (int) (p / 60000 % 60), (int) (p / 1000 % 60), (int) (p % 1000) & 0x7F, (int) (p % 1000) >> 7));
    }

    void remain() {
        send(f(0x89, 0), duration(remainSecs(root.kids.get(0))));
    }

    /** 94 overview samples of the take, then its marks. */
    void wave() {
        byte[] samples = new byte[94];
        for (int k = 0; k < samples.length; k++) {
            // The overview samples are drawn from a sine of the take's name length, not from
            // recorded audio, so any two takes whose names have the same length get the same wave.
            samples[k] = (byte) (20 + 60 * Math.abs(Math.sin(k * 0.21 + take.name.length())));
        }
        send(split(0xEF, new byte[0], new byte[]{0}, samples, false));
    }

    void marks() {
        byte[] masks = new byte[14];
        for (int sec : take.marks) {
            int p = Math.min(93, sec * 94 / Math.max(1, take.secs));
            masks[p / 7] |= 1 << 6 - p % 7;
        }
        send(f(0xF0, 0), masks);
    }

    /** The folder of the current take, as AC (ASCII) or EB (UTF-16 in 7-bit triples) frames. */
    void path() {
        String path = "";
        for (Entry e = take.parent; e != root; e = e.parent) {
            path = (e.type == 4 ? e.name.substring(0, e.name.indexOf(':')) : "/" + e.name) + path;
        }
        boolean plain = plain(path);
        byte[] body = plain ? ascii(path + "\0") : wide(path);
        send(split(plain ? 0xAC : 0xEB, new byte[0], new byte[]{0, (byte) (body.length & 0x7F), (byte) (body.length >> 7)}, body, !plain));
    }

    /** The current take's name, as BF (ASCII) or EC frames, then its length (C4 sub 15). */
    void name() {
        boolean plain = plain(take.name);
        byte[] body = plain ? ascii(take.name + "\0") : cat(wide(take.name), new byte[3]);
        int index = take.parent.kids.indexOf(take) & 0x7F;
        send(split(plain ? 0xBF : 0xEC, new byte[0], new byte[]{0, (byte) index, (byte) (plain ? 1 : Math.min(127, body.length)), 0}, body, !plain));
        send(f(0xC4, 15), duration(take.secs));
    }

    /** One entry of the listed folder, as BE (ASCII) or EA frames. */
    void entry(int index) {
        if (index >= list.size()) return;
        Entry e = list.get(index);
        boolean plain = plain(e.name);
        byte[] body = plain ? ascii(e.name + "\0") : wide(e.name);
        send(split(plain ? 0xBE : 0xEA, new byte[0], new byte[]{0, (byte) e.type, (byte) (body.length & 0x7F), (byte) (body.length >> 7)}, body, !plain));
    }

    /** Collects an uploaded path (E9 listing path, EB take to select) and acknowledges it whole. */
    void upload(byte[] w, boolean listing) {
        int from = w[2] == 0 ? 5 : 3;
        if (w[2] == 0) {
            upload.reset();
            uploadLen = w[3] | w[4] << 7;
        }
        upload.write(w, from, Math.min(w.length, 2 + w[1]) - from);
        if (upload.size() < uploadLen + (listing ? 1 : 0)) return;
        byte[] b = upload.toByteArray();
        StringBuilder path = new StringBuilder();
        for (int i = 0; i + 2 < uploadLen; i += 3) {
            path.append((char) ((b[i] & 0x7F) | (b[i + 1] & 0x7F) << 7 | (b[i + 2] & 3) << 14));
        }
        if (listing) {
            listPath = path.toString();
            Entry folder = find(listPath);
            list = folder == null ? new ArrayList<Entry>() : folder.kids;
        } else {
            Entry picked = find(path.toString().replaceFirst("\\.[A-Z0-9]+$", ""));
            take = picked != null ? picked : selected < list.size() ? list.get(selected) : take;
        }
        upload.reset();
        send(f(0x80));
    }

    Entry find(String path) {
        Entry at = root;
        for (String part : path.isEmpty() ? new String[0] : path.split("/")) {
            Entry next = null;
            for (Entry e : at.kids) if (e.name.equals(part) || e.name.startsWith(part + ":")) next = e;
            if (next == null) return null;
            at = next;
        }
        return at;
    }

    /** C4 list information: card free, size and remain by slot, or a take's details by list index. */
    void info(int sub, int index) {
        Entry card = root.kids.get(Math.min(index, 1));
        Entry e = index < list.size() ? list.get(index) : card;
        int[] at = e.stamp != null ? e.stamp : stamp(clock());
        if (sub == 0) send(f(0xC4, 1), size(e.type == 4 ? e.kb : used(e)));
        if (sub == 2) send(f(0xC4, 3, at[3], at[4], at[5]));
        if (sub == 4) send(f(0xC4, 5, at[0], at[1], at[2]));
        if (sub == 6) send(f(0xC4, 7), size(card.kb - used(card)));
        if (sub == 8) send(f(0xC4, 9), duration(remainSecs(card)));
        if (sub == 10) send(f(0xC4, 11, 0, 0, 0, 0));
        if (sub == 12) send(f(0xC4, 13, 0));
        if (sub == 14) send(f(0xC4, 15), duration(e.secs));
        if (sub == 16) send(f(0xC4, 17, 1, rate, 2));
        if (sub == 18) send(f(0xC4, 19, 0));
    }

    long used(Entry e) {
        long kb = e.type <= 2 ? e.kb : 0;
        for (Entry k : e.kids) kb += used(k);
        return kb;
    }

    long remainSecs(Entry card) {
        return (card.kb - used(card)) * 1024 / ((long) HZ[rate] * 8);
    }

    /** Kilobytes as value (7-bit pair) and unit: 2 KB, 1 MB, 0 GB. */
    static byte[] size(long kb) {
        int unit = 2;
        for (; kb >= 16384 && unit > 0; unit--) kb >>= 10;
        return new byte[]{(byte) (kb & 0x7F), (byte) (kb >> 7 & 0x7F), (byte) unit};
    }

    static byte[] duration(long secs) {
        long h = secs / 3600;
        return new byte[]{(byte) (secs % 60), (byte) (secs / 60 % 60), (byte) (h & 0x7F), (byte) (h >> 7 & 0x7F)};
    }

    /** A menu item's shown value (its cell mark string). */
    String value(Item item) {
        if (item == null) return "";
        switch (item.g) {
            case 1:
                return VERSION;
            case 2:
                return rateName(rate);
            case 3:
                return note;
            case 4:
                int[] t = stamp(clock());
                return String.format("%02d/%02d/%02d %02d:%02d", t[0], t[1], t[2], t[3], t[4]);
            default:
                return item.title;
        }
    }

    void mark(Item item, byte g, byte i) {
        String text = value(item);
        int count = 0;
        for (int at = 0; at == 0 || at < text.length(); at += 15, count++) {
            send(Item.text(g, i, count, text.substring(at, Math.min(text.length(), at + 15))));
        }
        send(f(0xE7, count, g, i));
    }

    void noteChunk(byte[] w) {
        if (w[4] == 0) noteBuf.reset();
        for (int i = 5; i < w.length; i++) {
            if (w[i] == 0) {
                if (w[2] == 3) {
                    note = new String(noteBuf.toByteArray(), StandardCharsets.UTF_8);
                    send(noteFrames());
                }
                noteBuf.reset();
                return;
            }
            noteBuf.write(w[i]);
        }
    }

    List<byte[]> noteFrames() {
        byte[] body = cat(note.getBytes(StandardCharsets.UTF_8), new byte[1]);
        return split(0xA1, new byte[]{32}, new byte[]{0, (byte) (body.length & 0x7F), (byte) (body.length >> 7)}, body, false);
    }

    public long clock() {
        return clockBase + SystemClock.uptimeMillis() - clockAt;
    }

    static int[] stamp(long millis) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(millis);
        return new int[]{c.get(Calendar.YEAR) % 100, c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND)};
    }

    Entry take(Entry folder, String name, int secs, int... stamp) {
        Entry e = folder.add(new Entry(name, 0));
        e.secs = secs;
        e.kb = secs * (long) HZ[rate] * 8 / 1024;
        e.stamp = stamp;
        return e;
    }

    static String rateName(int index) {
        return String.valueOf(HZ[index] / 1000.0).replaceFirst("\\.0$", "") + "kHz";
    }

    /** Splits a text body over 20-byte frames: the first carries head, the next ones a chunk number. */
    static List<byte[]> split(int cmd, byte[] lead, byte[] head, byte[] body, boolean wide) {
        List<byte[]> out = new ArrayList<>();
        int at = 0;
        for (int k = 0; k == 0 || at < body.length; k++) {
            byte[] h = cat(lead, k == 0 ? head : new byte[]{(byte) k});
            int n = Math.min(wide ? (18 - h.length) / 3 * 3 : 18 - h.length, body.length - at);
            out.add(cat(new byte[]{(byte) cmd, (byte) (h.length + n)}, cat(h, Arrays.copyOfRange(body, at, at + n))));
            at += n;
        }
        return out;
    }

    static byte[] f(int cmd, int... payload) {
        byte[] frame = new byte[payload.length + 2];
        frame[0] = (byte) cmd;
        frame[1] = (byte) payload.length;
        for (int i = 0; i < payload.length; i++) frame[i + 2] = (byte) payload[i];
        return frame;
    }

    /** The bulk parameter frames carry eight tracks: the two of this recorder, zero padded. */
    static byte[] pad(byte[] frame, int length) {
        byte[] out = Arrays.copyOf(frame, length);
        out[1] = (byte) (length - 2);
        return out;
    }

    static byte[] cat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    static boolean plain(String s) {
        for (char ch : s.toCharArray()) if (ch > 127) return false;
        return true;
    }

    static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    /** Each UTF-16 unit v as [v & 7F, (v >> 7) & 7F, v >> 14]. */
    static byte[] wide(String s) {
        byte[] out = new byte[s.length() * 3];
        for (int i = 0; i < s.length(); i++) {
            char v = s.charAt(i);
            out[i * 3] = (byte) (v & 0x7F);
            out[i * 3 + 1] = (byte) (v >> 7 & 0x7F);
            out[i * 3 + 2] = (byte) (v >> 14);
        }
        return out;
    }

    /** A card (type 4), folder (3) or take (0) on the recorder's SD cards. */
    public static class Entry {
        public final String name;
        public final int type;
        public final List<Entry> kids = new ArrayList<>();
        public final List<Integer> marks = new ArrayList<>();
        public Entry parent;
        public int secs;
        public long kb;
        public int[] stamp;

        Entry(String name, int type) {
            this.name = name;
            this.type = type;
        }

        Entry add(Entry kid) {
            kid.parent = this;
            kids.add(kid);
            return kid;
        }
    }

    /**
     * A menu item. action is the E1 format byte (1 submenu or text, 2 option, 4 date/time,
     * 5 finder), kind its display (1 arrow, 2 check, 4 value, 5 value and arrow), size the text
     * length limit (non-zero opens the text editor).
     */
    public static class Item {
        final byte g, i;
        final String title;
        final int action, kind, size;
        final List<Item> kids = new ArrayList<>();

        Item(int g, int i, String title, int action, int kind, int size) {
            this.g = (byte) g;
            this.i = (byte) i;
            this.title = title;
            this.action = action;
            this.kind = kind;
            this.size = size;
        }

        Item add(Item kid) {
            kids.add(kid);
            return this;
        }

        Item find(byte group, byte item) {
            if (g == group && i == item) return this;
            for (Item kid : kids) {
                Item found = kid.find(group, item);
                if (found != null) return found;
            }
            return null;
        }

        /** E1 item, E2 title, E3 pages of child ids (own id first), then E7 with the count. */
        List<byte[]> frames() {
            List<byte[]> out = new ArrayList<>();
            out.add(new byte[]{(byte) 0xE1, 11, g, i, (byte) action, 0, (byte) size, (byte) size, (byte) kind, g, i,
                    (byte) kids.size(), 0});
            out.add(text(g, i, 0, title));
            for (int page = 0; page < (kids.size() + 6) / 7; page++) {
                byte[] e3 = new byte[19];
                e3[0] = (byte) 0xE3;
                e3[1] = 17;
                e3[2] = g;
                e3[3] = i;
                e3[4] = (byte) page;
                for (int k = page * 7; k < Math.min(kids.size(), page * 7 + (page == 0 ? 7 : 5)); k++) {
                    e3[5 + 2 * (k - page * 7)] = kids.get(k).g;
                    e3[6 + 2 * (k - page * 7)] = kids.get(k).i;
                }
                out.add(e3);
            }
            out.add(f(0xE7, out.size(), g, i));
            return out;
        }

        static byte[] text(byte g, byte i, int chunk, String text) {
            byte[] frame = Arrays.copyOf(new byte[]{(byte) 0xE2, 18, g, i, (byte) chunk}, 20);
            byte[] chars = ascii(text);
            System.arraycopy(chars, 0, frame, 5, Math.min(15, chars.length));
            return frame;
        }
    }
}
