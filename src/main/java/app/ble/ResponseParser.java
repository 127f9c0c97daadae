/*
 * Holds the app's single shared copy of recorder state and decodes several kinds of BLE frames
 * into it. init creates the static instance once and seeds the finder menu texts. Other code then
 * reads and writes the nested state objects directly through that instance. The two file-list
 * parsers fill FinderData entries only while the current CommandQueue sequence is a running
 * FinderSequence in its file-name receive state. parseStatusPacket spreads status sub-commands
 * over MediaInfo and refreshes the home screen time. The nested classes are mostly field holders
 * with reset helpers; MenuHierarchy also keeps a stack of six preallocated menu levels, and depth
 * selects the current one.
 */
package app.ble;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import app.ui2.HomeFragment;
import app.ui2.TextSetter;
import app.ui3.FragmentNavigator;

public class ResponseParser {
    /**
     * Set only by init. parseStatusPacket sub 15 reads mediaInfo through this field, so init must
     * run before such a packet arrives.
     */
    public static ResponseParser instance = null;
    public StateListener pflFragment;
    /**
     * Must hold a HomeFragment before a sub-15 status packet arrives, because parseStatusPacket
     * casts it and writes to it.
     */
    public StateListener homeFragment;

    public ResponseParser.FileListState fileListState = new ResponseParser.FileListState();
    public ResponseParser.TextState productName = new ResponseParser.TextState();
    public ResponseParser.MenuState finderState;
    public ResponseParser.FinderData finderData;
    public ResponseParser.StatusData statusState;
    public ResponseParser.MediaInfo mediaInfo;
    public ResponseParser.DisplaySettings menuState;
    public ResponseParser.MenuHierarchy menuHierarchy;
    public ResponseParser.RecorderState recorderState = new ResponseParser.RecorderState();
    public ResponseParser.DeviceSettings deviceSettings = new ResponseParser.DeviceSettings();
    public ResponseParser.PflRequest pflRequest = new ResponseParser.PflRequest();
    /**
     * F-series version text from the D3 reply, e.g. "02.00". Empty until the handshake reads it.
     */
    public String version = "";

    /**
     * Lets only the first sub-1 status packet set the card size. Any sub-1 packet clears the flag,
     * and nothing in this class sets it back.
     */
    public boolean firstPacket = true;
    /** Set when a card status frame turns a slot from empty to inserted or back. */
    public boolean cardChanged;

    /**
     * recorderState is built by its field initializer before this body runs, so its levels field
     * can be pointed at finderState's list here.
     */
    public ResponseParser() {
        this.finderState = new ResponseParser.MenuState();
        this.finderData = new ResponseParser.FinderData();
        this.statusState = new ResponseParser.StatusData();
        this.mediaInfo = new ResponseParser.MediaInfo();
        this.menuState = new ResponseParser.DisplaySettings();
        this.menuHierarchy = new ResponseParser.MenuHierarchy();
        // The level frames are read by finderState.readFloats, so the current levels are its list.
        this.recorderState.levels = this.finderState.dataFloatsA;
    }

    /**
     * Appends one file-name frame, as 8-bit text, to finderData.entries[finderData.index]; index
     * is never changed here. packet[2] is the frame number. Frame 0 holds flags in packet[3], a
     * size in packet[4..5] and name bytes from 6. Later frames hold name bytes from 3.
     */
    public final void parseFileListName(byte[] packet, int length) {
        if(CommandQueue.getInstance().isSequenceRunning(FinderSequence.class.getName())) {
            FinderSequence sequence = (FinderSequence) CommandQueue.getInstance().current;
            if(sequence != null && sequence.state == FinderSequence.FinderState.GetFileListSeq_Rcv_ListFileName) {
                // Frame 0 of entry 0 starts a new listing, so every entry is wiped before it is
                // stored.
                if(this.finderData.index == 0 && packet[2] == 0) {
                    this.finderData.clearEntries();
                }

                // Frames whose index is at or beyond the 1000-entry array are dropped.
                if(this.finderData.index >= this.finderData.entries.length) {
                    return;
                }

                ResponseParser.FinderEntry entry = this.finderData.entries[this.finderData.index];

                int start;
                if(packet[2] == 0) {
                    entry.clear();
                    if(length >= 6) {
                        entry.flags = packet[3];
                        // Size is packet[4] plus packet[5] shifted left by 7 bits; for example, 5
                        // and 2 give 5 + 256 = 261. Both bytes are read as signed.
                        entry.size = packet[4] + (packet[5] << 7);
                    }

                    // A first frame of 6 bytes or fewer has no name bytes, so start -1 ends
                    // processing once the header fields are stored.
                    if(length >= 7) {
                        start = 6;
                    } else {
                        start = -1;
                    }
                } else {
                    // Continuation frames need at least one name byte after the 3-byte header.
                    if(length < 4) {
                        return;
                    }

                    start = 3;
                }

                if(start == -1) {
                    return;
                }

                // Each frame marks the entry and the list unfinished until a zero byte in this
                // frame says otherwise.
                entry.done = false;
                this.finderData.complete = false;
                FragmentNavigator.appendAscii(packet, start, length, entry.name);

                // On every zero byte the name is marked done and its trailing null removed. The
                // list counts as complete once index reaches total - 1; for example, index 9 with
                // total 10.
                for(int i = start; i < length; ++i) {
                    if(packet[i] == 0) {
                        entry.done = true;
                        FragmentNavigator.removeTrailingNull(entry.name);
                        if(this.finderData.index >= this.finderData.total - 1) {
                            this.finderData.complete = true;
                        }
                    }
                }
            }
        }

    }

    /**
     * Uses the same framing and index handling as parseFileListName, but stores the name with
     * appendUtf16Bits. Completion is judged from entry.size rather than from a terminator byte.
     */
    public final void parseFileListData(byte[] packet, int length) {
        if(CommandQueue.getInstance().isSequenceRunning(FinderSequence.class.getName())) {
            FinderSequence sequence = (FinderSequence) CommandQueue.getInstance().current;
            if(sequence != null && sequence.state == FinderSequence.FinderState.GetFileListSeq_Rcv_ListFileName) {
                if(this.finderData.index == 0 && packet[2] == 0) {
                    this.finderData.clearEntries();
                }

                if(this.finderData.index >= this.finderData.entries.length) {
                    return;
                }

                ResponseParser.FinderEntry entry = this.finderData.entries[this.finderData.index];
                // Frame 0 resets the entry and reads the same header layout as the name parser.
                if(packet[2] == 0) {
                    entry.clear();
                    entry.done = false;
                    this.finderData.complete = false;
                    if(length >= 6) {
                        entry.flags = packet[3];
                        entry.size = packet[4] + (packet[5] << 7);
                    }

                    // With no name bytes, the entry stays unfinished and waits for later frames.
                    if(length < 7) {
                        return;
                    }

                    FragmentNavigator.appendUtf16Bits(packet, 6, length, entry.name);
                    // Frame 0 accounts for the first 12 of size, so a size of 12 or less is
                    // finished in one frame.
                    if(entry.size <= 12) {
                        entry.done = true;
                        if(this.finderData.index >= this.finderData.total - 1) {
                            this.finderData.complete = true;
                        }

                        return;
                    }
                } else {
                    if(length < 4) {
                        return;
                    }

                    FragmentNavigator.appendUtf16Bits(packet, 3, length, entry.name);
                    // Frame n (n ≥ 1) accounts for 12 + 15n of size. For example, size 40 leaves
                    // 13 after frame 1 and -2 after frame 2, so frame 2 finishes the entry.
                    int remaining = entry.size - ((packet[2] - 1) * 15 + 27);
                    if(remaining <= 0) {
                        entry.done = true;
                        if(this.finderData.index >= this.finderData.total - 1) {
                            this.finderData.complete = true;
                        }

                        return;
                    }
                }

                // Reached only when more frames are due, so the entry and the list stay
                // unfinished.
                entry.done = false;
                this.finderData.complete = false;
            }
        }

    }

    /**
     * Status packet. Sub-cmd byte packet[2] picks the slot that is updated:
     *
     *   sub 1  — cardSize + cardSizeUnit, only on the first sub-1 packet.
     *   sub 3  — timeHour + timeMinute + timeSecond.
     *   sub 5  — dateYear, dateMonth, dateDay.
     *   sub 7  — freeSize + freeSizeUnit.
     *   sub 9  — remainHours + remainMinutes + remainSeconds.
     *   sub 15 — time: hours + minutes + seconds; also updates the home screen time label.
     *   sub 17 — fileFormat + sampleRate + bitDepth.
     *   sub 21 — reads packet[3] and discards it.
     *   sub 23 — reads packet[3] and discards it.
     */
    public final void parseStatusPacket(byte[] packet) {
        // The masked sub-command is 0..255; values not listed match no case and change nothing.
        // Sub 9 reads packet[3] and packet[4] at any length, and subs 21 and 23 read packet[3], so
        // those frames need at least 5 and 4 bytes.
        int subCmd = packet[2] & 0xFF;
        int length = packet.length;
        switch (subCmd) {
            case 1:
                if (this.firstPacket && length >= 6) {
                    // Two 7-bit groups, low byte first: 0x10 and 0x02 give 2 * 128 + 16 = 272.
                    this.mediaInfo.cardSize = ((packet[4] & 0xFF) << 7) + (packet[3] & 0xFF);
                    this.mediaInfo.cardSizeUnit = packet[5];
                }
                // Cleared even when the packet is too short to read, so a short first sub-1 packet
                // leaves cardSize unset for good.
                this.firstPacket = false;
                break;
            case 3:
                if (length >= 6) {
                    this.mediaInfo.timeHour = packet[3];
                    this.mediaInfo.timeMinute = packet[4];
                    this.mediaInfo.timeSecond = packet[5] & 0xFF;
                }
                break;
            case 5:
                if (length >= 6) {
                    this.mediaInfo.dateYear = packet[3];
                    this.mediaInfo.dateMonth = packet[4];
                    this.mediaInfo.dateDay = packet[5];
                }
                break;
            case 7:
                if (length >= 6) {
                    // Built the same way as cardSize: the low group is in packet[3] and the high
                    // group in packet[4].
                    this.mediaInfo.freeSize = ((packet[4] & 0xFF) << 7) + (packet[3] & 0xFF);
                    this.mediaInfo.freeSizeUnit = packet[5];
                }
                break;
            case 9:
                // With 6 bytes, remainHours is the single signed byte. With 7 or more, it is rebuilt from
                // two 7-bit groups: 0x04 and 0x01 give 132.
                if (length >= 6) {
                    this.mediaInfo.remainHours = packet[5];
                }
                if (length >= 7) {
                    this.mediaInfo.remainHours = ((packet[6] & 0xFF) << 7) + (packet[5] & 0xFF);
                }
                // Minutes and seconds are stored whatever the length, with seconds in packet[3]
                // and minutes in packet[4].
                this.mediaInfo.remainMinutes = packet[4];
                this.mediaInfo.remainSeconds = packet[3];
                break;
            case 15: {
                // homeFragment must be a HomeFragment and instance must be set, since both are
                // dereferenced below.
                if (length >= 7) {
                    this.mediaInfo.seconds = packet[3];
                    this.mediaInfo.minutes = packet[4];
                    // Hours span 14 bits, with packet[6] high and packet[5] low; 1 and 4 give 128
                    // + 4 = 132. The value 16383, with all 14 bits set, is shown as dashes below.
                    this.mediaInfo.hours = (packet[6] << 7) + (packet[5] & 0xFF);
                    HomeFragment home = (HomeFragment)this.homeFragment;
                    // Reads back through the static instance rather than this; the two match only
                    // when this object is that instance.
                    MediaInfo timeData = instance.mediaInfo;
                    int hours = timeData.hours;
                    int minutes = timeData.minutes;
                    int seconds = timeData.seconds;
                    // Total seconds go into the fragment's volumeLevel; for example, 1:02:03 gives
                    // 3600 + 120 + 3 = 3723.
                    home.volumeLevel = minutes * 60 + hours * 3600 + seconds;
                    String timeStr = String.format("%02d:%02d:%02d", Integer.valueOf(hours), Integer.valueOf(minutes),
                            Integer.valueOf(seconds));
                    // Masked fields are shown as dashes.
                    if(timeData.hours == 16383) {
                        timeStr = String.format("---:%02d:%02d", Integer.valueOf(minutes), Integer.valueOf(seconds));
                    }

                    // Later checks replace the text built by earlier ones. A masked minute (127,
                    // all 7 bits set) therefore hides the hours too, and a masked second hides
                    // every field.
                    if(timeData.minutes == 127) {
                        timeStr = String.format("---:--:%02d", Integer.valueOf(seconds));
                    }

                    if(timeData.seconds == 127) {
                        timeStr = String.format("---:--:--", new Object[0]);
                    }

                    FragmentNavigator.runOnUiThread(new TextSetter(home, timeStr));
                }
                break;
            }
            case 17:
                if (length >= 6) {
                    this.mediaInfo.fileFormat = packet[3];
                    this.mediaInfo.sampleRate = packet[4];
                    this.mediaInfo.bitDepth = packet[5];

                    try {
                        // The clamp writes into the caller's array after bitDepth has been stored, so
                        // bitDepth keeps the unclamped value.
                        if (17 < packet[5]) {
                            packet[5] = 17;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 21: {
                // The value is read but not stored.
                int unused = packet[3];
                break;
            }
            case 23: {
                // The value is read but not stored.
                int unused = packet[3];
                break;
            }
        }
    }

    /**
     * Later calls return at once and keep the existing state. mode is set to 1 and then to 2, so
     * it ends as 2. text shows "---", counter " ---/---" and statusText "NONE" until real data
     * arrives.
     */
    public static void init() {
        if(instance != null) {
            return;
        }
        instance = new ResponseParser();
        ResponseParser.MenuState menuState = instance.finderState;
        menuState.mode = 1;
        menuState.pendingMode = 0;
        menuState.mode = 2;
        menuState.text.delete(0, menuState.text.length());
        menuState.text.append("---");
        menuState.counter = " ---/---";
        menuState.statusText.delete(0, menuState.statusText.length());
        menuState.statusText.append("NONE");
    }

    /**
     * Converts a level on a 0..126 scale to whole decibels relative to 126, clamped to -49..0. For
     * example, 63 gives 20 * log10(0.5) ≈ -6.02, cut to -6. A level of 0 gives negative infinity
     * and is clamped to -49. Levels above 126 clamp to 0. The int cast truncates toward zero.
     */
    public int toDecibel(int level) {
        double db = 20.0D * Math.log10((double)level / 126.0);

        if(db < -49.0) {
            db = -49.0;
        } else if(db > 0.0) {
            db = 0.0;
        }

        return (int)db;
    }

    /**
     * Has no methods; it serves as the type of pflFragment and homeFragment.
     */
    public interface StateListener {
    }

    public interface SequenceListener {
    }

    /**
     * id is fixed at construction, and MenuState builds tracks with ids 0 and 1. first, last and
     * count start at -1.
     */
    public static class Track {
        public final int id;
        public int first = -1;
        public int last = -1;
        public int count = -1;
        public ResponseParser.Track.Range range = new ResponseParser.Track.Range();

        public Track(int id) {
            this.id = id;
        }

        public static class Range {
        }
    }

    public static class TextState {
        public String text = "";
    }

    /**
     * clear empties the five 50-capacity lines in place and zeroes index and count, keeping the
     * same builders.
     */
    public static class StatusData {
        public StringBuilder line1;
        public StringBuilder line2;
        public StringBuilder line3;
        public StringBuilder line4;
        public StringBuilder line5;
        public int index;
        public int count;

        public StatusData() {
            this.line1 = new StringBuilder(50);
            this.line2 = new StringBuilder(50);
            this.line3 = new StringBuilder(50);
            this.line4 = new StringBuilder(50);
            this.line5 = new StringBuilder(50);
        }

        public void clear() {
            this.index = 0;
            this.count = 0;
            this.line1.delete(0, this.line1.length());
            this.line2.delete(0, this.line2.length());
            this.line3.delete(0, this.line3.length());
            this.line4.delete(0, this.line4.length());
            this.line5.delete(0, this.line5.length());
        }
    }

    /**
     * parseStatusPacket fills these fields. Each sub-command writes only its own group, so fields
     * of a sub-command not yet received stay 0.
     */
    public static class MediaInfo {
        public int timeHour;
        public int timeMinute;
        public int timeSecond;
        public int cardSize;
        public int cardSizeUnit;
        public int dateYear;
        public int dateMonth;
        public int dateDay;
        public int freeSize;
        public int freeSizeUnit;
        public int remainHours;
        public int remainMinutes;
        public int remainSeconds;
        public int hours;
        public int minutes;
        public int seconds;
        public int fileFormat;
        public int sampleRate;
        public int bitDepth;
        public boolean valid = false;

        public MediaInfo() {
        }
    }

    /**
     * Type of finderState. mode, pendingMode and cursor start at -1. It also holds two Tracks, two
     * Slots and four lists; readFloats appends to dataFloatsA.
     */
    public static class MenuState {
        public int mode;
        public int pendingMode;
        public boolean dirty;
        public boolean busy;
        public int cursor;
        public int scrollPos;
        public int depth;
        public boolean active;
        public String title;
        public String subtitle;
        public String counter;
        public StringBuilder text;
        public StringBuilder statusText;
        public int count;
        public int minIndex;
        public int maxIndex;
        public boolean showFooter;
        public boolean showHeader;
        public int itemCount;
        public boolean hasData;
        public int rowCount;
        public int colCount;
        public ResponseParser.Track firstTrack;
        public ResponseParser.Track secondTrack;
        public int stepSize;
        public int lastIndex;
        public int frameCount;
        public int currentPage;
        public int pageCount;
        public int prevPage;
        public int nextPage;
        public int pageSize;
        public int startIndex;
        public int endIndex;
        public int offset;
        public ArrayList<Float> dataFloatsA;
        public ArrayList<Float> dataFloatsB;
        public ArrayList<Integer> dataIntsA;
        public ArrayList<Integer> dataIntsB;
        public ResponseParser.MenuState.Slot[] slots;
        public boolean loaded;

        public MenuState() {
            this.count = 0;
            this.active = false;
            this.text = new StringBuilder(50);
            this.statusText = new StringBuilder(50);
            this.firstTrack = new ResponseParser.Track(0);
            this.secondTrack = new ResponseParser.Track(1);
            this.mode = -1;
            this.pendingMode = -1;
            this.cursor = -1;
            this.frameCount = 0;
            this.dataFloatsA = new ArrayList<Float>();
            this.dataFloatsB = new ArrayList<Float>();
            this.dataIntsA = new ArrayList<Integer>();
            this.dataIntsB = new ArrayList<Integer>();
            this.slots = new ResponseParser.MenuState.Slot[2];

            for(int i = 0; i < 2; ++i) {
                this.slots[i] = new ResponseParser.MenuState.Slot();
            }

        }

        /** Packs three 7-bit values into one 21-bit value, v highest. */
        public final long pack(int v, int h, int l) {
            // For example, v 1, h 2 and l 3 give 16384 + 256 + 3 = 16643. Bits above 7 in each
            // input are dropped, and the shifts run in int before widening to long.
            return (v & 127) << 14 | (h & 127) << 7 | l & 127;
        }

        /**
         * With shortFrame, four raw bytes come from packet[2..5]; otherwise four packed triples come
         * from packet[2..13]. packet therefore needs 6 or 14 bytes. Each call appends four values
         * to dataFloatsA, and nothing here clears it.
         */
        public void readFloats(byte[] packet, boolean shortFrame) {
            float first;
            float second;
            float third;
            float fourth;
            // Short frames keep each byte whole (0..255), while long frames keep only the low 7
            // bits of each byte through pack.
            if(shortFrame) {
                first = packet[2] & 255;
                second = packet[3] & 255;
                third = packet[4] & 255;
                fourth = packet[5] & 255;
            } else {
                int v = packet[2] & 255;
                int h = packet[3] & 255;
                int l = packet[4] & 255;
                first = (float)this.pack(v, h, l);
                v = packet[5] & 255;
                h = packet[6] & 255;
                l = packet[7] & 255;
                second = (float)this.pack(v, h, l);
                v = packet[8] & 255;
                h = packet[9] & 255;
                l = packet[10] & 255;
                third = (float)this.pack(v, h, l);
                v = packet[11] & 255;
                h = packet[12] & 255;
                l = packet[13] & 255;
                fourth = (float)this.pack(v, h, l);
            }

            // recorderState.levels is this same list, so these values also appear there.
            this.dataFloatsA.add(Float.valueOf(first));
            this.dataFloatsA.add(Float.valueOf(second));
            this.dataFloatsA.add(Float.valueOf(third));
            this.dataFloatsA.add(Float.valueOf(fourth));
        }

        public static class Slot {
            public int index = 0;
            public int mode = 0;
            public int level = 0;
            public int code = 1;
            public int minValue = 1;
            public boolean enabled = true;
            public boolean visible = true;

            public Slot() {
            }
        }
    }

    /**
     * Meter and peak display defaults: the modes, ranges and scales start at 1, the holds and
     * index at 0, and enabled is false.
     */
    public static class DisplaySettings {
        public int meterMode = 1;
        public int meterRange = 1;
        public int meterHold = 0;
        public int peakMode = 1;
        public int index = 0;
        public int peakHold = 0;
        public int scale = 1;
        public int scaleRange = 1;
        public boolean enabled = false;

        public DisplaySettings() {
        }
    }

    /**
     * Recorder state written by the frame switch in BleManager and read by the screens.
     */
    public static class RecorderState {
        public int powerSource;
        public int batteryLevel;
        public int batteryType;
        public int remainSeconds;
        public int remainMinutes;
        public int remainHours;
        public int remainExtra;
        public int level1;
        public int level2;
        /** Levels of the latest 0x83 frame; axes holds those of the frame before. */
        public ArrayList<Float> levels;
        public ArrayList<Float> axes = new ArrayList<Float>();
        public ArrayList<Integer> playData = new ArrayList<Integer>();
        public ArrayList<Integer> markBuffer = new ArrayList<Integer>();
        public boolean limitLeft;
        public boolean limitRight;
        public boolean clipLeft;
        public boolean clipRight;
        public int hours;
        public int minutes;
        public int seconds;
        public int millis;
        public int transportState;
        public ResponseParser.CardState cardState = new ResponseParser.CardState();
        /** SD2's status and lock flag, from the 0x96 frames for slot 1. */
        public ResponseParser.CardState card2State = new ResponseParser.CardState();
        public String sampleRateText = "";
        public String bitDepthText = "";
        public String fileFormat = "";
        public int select1State;
        public int select2State;
        /**
         * Exactly two entries, indexed by CategorySender's slot byte, so only slots 0 and 1 are in
         * range.
         */
        public ResponseParser.RecorderState.TrackSettings[] tracks = {new ResponseParser.RecorderState.TrackSettings(), new ResponseParser.RecorderState.TrackSettings()};
        public boolean menuEnabled;
        public boolean slateEnabled;
        /**
         * Both track zoom factors default to 1 rather than 0.
         */
        public int track1Zoom = 1;
        public int track2Zoom = 1;
        public int outputVolume;
        public int outputLineVolume;
        public StringBuilder noteBuilder = new StringBuilder(50);
        public StringBuilder fileName = new StringBuilder(50);
        public int fileTypeFlag;
        public int fileIndex;
        public boolean fileNameReady;
        public int status;
        public boolean connected;

        public void setStatus(int status) {
            this.status = status;
        }

        public void setConnected(boolean connected) {
            this.connected = connected;
        }

        /** Per-track settings and enables. */
        public static class TrackSettings {
            public int mode;
            public int hpf;
            public int inputDelay;
            public int inputSource;
            public int phaseInvert;
            public boolean selectEnabled;
            public boolean pflEnabled;
        }
    }

    public static class CardState {
        public int status;
        public int type;
        public int protectFlag;
        public int lockFlag;
    }

    /**
     * CategorySender writes phantomVoltage here as one device-wide value, not per track.
     */
    public static class DeviceSettings {
        public int hpfChannel;
        public int hpfValue;
        public int inputChannel;
        public int inputSource;
        public int phantomChannel;
        public int phantomState;
        public int phantomVoltage;
    }

    public static class PflRequest {
        /** 1-based track of the recorder's PFL request. */
        public int track;
        public boolean active;
    }

    /**
     * A fresh entry has size 0, but a cleared entry has size -1. The name builder is emptied in
     * place, so it keeps its 100-character capacity.
     */
    public static class FinderEntry {
        public StringBuilder name = new StringBuilder(100);
        public int flags = -1;
        public int size;
        public boolean done = false;

        public FinderEntry() {
        }

        public void clear() {
            this.done = false;
            this.flags = -1;
            this.size = -1;
            this.name.delete(0, this.name.length());
        }
    }

    public static class FinderData {
        /**
         * 1000 entries are preallocated up front. Both parsers drop frames whose index is at or
         * beyond that count.
         */
        public ResponseParser.FinderEntry[] entries = new ResponseParser.FinderEntry[1000];
        public StringBuilder text;
        public int index;
        public int total;
        public boolean complete;
        public int pos;

        public FinderData() {
            this.text = new StringBuilder(50);
            this.complete = false;
            // pos starts at -1, but clear sets it to 0.
            this.pos = -1;

            for(int i = 0; i < this.entries.length; ++i) {
                this.entries[i] = new ResponseParser.FinderEntry();
            }

        }

        /**
         * Full reset: index, total and pos go to zero, then every entry is wiped. clearEntries
         * alone leaves these counters as they are.
         */
        public void clear() {
            this.index = 0;
            this.total = 0;
            Log.i("D378", "Clear Finder");
            this.pos = 0;
            this.clearEntries();
        }

        public void clearEntries() {
            this.complete = false;
            ResponseParser.FinderEntry[] allEntries = this.entries;
            int count = allEntries.length;

            // Wipes all 1000 entries, not just the first total, so the cost is the same for any
            // list size.
            for(int i = 0; i < count; ++i) {
                allEntries[i].clear();
            }

        }
    }

    /**
     * Serializable holder of the browsed path, names, two string maps and four 7-slot int arrays.
     * index starts at -1.
     */
    public static class FileListState implements Serializable {
        public String path = "";
        public StringBuilder name = new StringBuilder(50);
        public HashMap<String, String> entriesA = new HashMap();
        public HashMap<String, String> entriesB = new HashMap();
        public StringBuilder nameBuf = new StringBuilder(50);
        public int index = -1;
        public StringBuilder pathBuf = new StringBuilder(50);
        public boolean pathReady;
        public int[] sizes = new int[7];
        public int[] dates = new int[7];
        public int[] attrs = new int[7];
        public int[] flags = new int[7];

        public FileListState() {
        }
    }

    /**
     * Six levels of 13 items each are built once and reused. depth selects the current level, and
     * setLevel keeps it within 0..5.
     */
    public static class MenuHierarchy {
        public int groupIndex = 0;
        public int itemIndex = 0;
        public int pageIndex = 0;
        public int depth = 0;
        /** Frames counted and request tries of the running MenuReceiver. */
        public int commandCount = 0;
        public int retries = 0;
        public final List<ResponseParser.MenuLevel> levels = new ArrayList(6);

        public MenuHierarchy() {
            this.groupIndex = 0;
            this.itemIndex = 0;
            this.depth = 0;

            for(int i = 0; i < 6; ++i) {
                ResponseParser.MenuLevel level = new ResponseParser.MenuLevel();

                // '\r' is char 13, so each level gets 13 items, matching the initial capacity of
                // MenuLevel's list.
                for(int j = 0; j < '\r'; ++j) {
                    level.items.add(new ResponseParser.MenuItem());
                }

                this.levels.add(level);
            }

        }

        public void clearLevels(boolean includeRoot) {
            int count = this.levels.size();
            // With includeRoot false, level 0 keeps its items, title and selection.
            int start = includeRoot?0:1;

            for(int i = start; i < count; ++i) {
                this.levels.get(i).reset();
            }

        }

        public byte groupAt(int slot) {
            ResponseParser.MenuLevel level = this.levels.get(this.depth);
            // A slot outside 0..lastIndex yields group 0 here, whereas itemAt yields -1 for the
            // same case.
            return slot >= 0 && slot <= level.lastIndex?level.items.get(slot).group:0;
        }

        public byte itemAt(int slot) {
            ResponseParser.MenuLevel level = this.levels.get(this.depth);
            return (byte)(slot >= 0 && slot <= level.lastIndex?level.items.get(slot).item:-1);
        }

        public ResponseParser.MenuLevel currentLevel() {
            return this.levels.get(this.depth);
        }

        /**
         * The item is looked up on the current level before descending; findItem gives null when
         * nothing matches. At depth 5, setLevel refuses the move, so level 5 itself is reset and
         * given the found item as its selection.
         */
        public void select(byte group, byte item) {
            ResponseParser.MenuItem item2 = this.levels.get(this.depth).findItem(group, item);
            this.setLevel(this.depth + 1);
            ResponseParser.MenuLevel level = this.levels.get(this.depth);
            level.reset();
            level.selected = item2;
        }

        public void setLevel(int level) {
            // Out-of-range levels are logged and ignored, leaving depth unchanged.
            if(level < 0 || level >= 6) {
                Log.i("D378", "ERROR MENU HIERARCHY");
                return;
            }

            this.depth = level;
        }
    }

    public static class MenuLevel {
        public StringBuilder title;
        public int lastIndex;
        public ResponseParser.MenuItem selected;
        public List<ResponseParser.MenuItem> items;

        public MenuLevel() {
            this.title = new StringBuilder(30);
            this.lastIndex = 0;
            this.selected = null;
            this.items = new ArrayList(13);
        }

        /**
         * Returns every item to exactly its freshly constructed values, emptying the label and
         * value builders rather than replacing them.
         */
        public void reset() {
            Iterator iterator = this.items.iterator();

            while(iterator.hasNext()) {
                ResponseParser.MenuItem item = (ResponseParser.MenuItem)iterator.next();
                item.label.setLength(0);
                item.value.setLength(0);
                item.type = 0;
                item.flags = 0;
                item.pos = 0;
                item.scale = 1;
                item.group = -1;
                item.item = -1;
                item.id = 0;
                item.x = 0;
                item.y = 0;
                item.code = 0;
                item.state = 0;
                item.maxLength = 0;
                item.mode = 0;
                item.selectedGroup = -1;
                item.selectedItem = -1;
            }

            this.lastIndex = 0;
            this.selected = null;
            this.title.setLength(0);
        }

        public ResponseParser.MenuItem findItem(byte group, byte item) {
            // Only indices 0..lastIndex are searched; a fresh level has lastIndex 0, so only item
            // 0 is checked. A reset item has group and item -1, so it matches a lookup for -1 and
            // -1.
            for(int i = 0; i <= this.lastIndex; ++i) {
                if(this.items.get(i).group == group && this.items.get(i).item == item) {
                    return this.items.get(i);
                }
            }

            return null;
        }
    }

    /**
     * A new item starts with group and item -1, scale 1, empty builders and zero for the other
     * numbers. MenuLevel.reset restores the same values.
     */
    public static class MenuItem {
        public int id;
        public StringBuilder label;
        public StringBuilder value;
        public byte type;
        public byte flags;
        public byte group;
        public byte item;
        public int pos;
        public int scale;
        public int x;
        public int y;
        /** Action code 1..6 (raw + 1); 0 when the raw code is unknown. */
        public int code;
        /** 0 opens a submenu, otherwise text input. */
        public int state;
        public int maxLength;
        /** Lock mode 0..3 against the recorder status. */
        public int mode;
        /** Ids of the chosen option; they also name the value text read with E8. */
        public byte selectedGroup = -1;
        public byte selectedItem = -1;

        public MenuItem() {
            this.label = new StringBuilder(30);
            this.value = new StringBuilder();
            this.type = 0;
            this.flags = 0;
            this.pos = 0;
            this.scale = 1;
            this.group = -1;
            this.item = -1;
            this.x = 0;
            this.y = 0;
        }
    }

}
