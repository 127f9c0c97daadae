/*
 * Uploads a folder path to the recorder over BLE and walks the reply protocol that returns that
 * folder's file list, then notifies "gotFinderData" listeners. start() encodes each path character
 * into three 7-bit values in the static dataBuffer and primes the state machine. Each incoming
 * frame then goes through the synchronized handleFrame into handleResponse, which falls through as
 * many states as that frame allows. A FinderTask on the static timer streams the path, and the
 * path-ACK state waits for its volatile done flag. File entries collect in
 * ResponseParser.instance.finderData, whose pos, index and total this class reads and advances.
 */
package app.ble;

import android.util.Log;

import app.util.LogText;

import app.ui3.CallbackRegistry;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class FinderSequence extends Sequence {
    /**
     * Static, so it is shared across instances. A cancelled Timer takes no new tasks, so start()
     * cancels any leftover timer and the upload step creates a fresh one.
     */
    public static Timer timer;
    public static int[] codeBuffer = new int[3];
    /**
     * Holds the encoded path at three values per character. start() zeroes it first, so the slot
     * after the last character holds the zero that is sent with it. SelectSequence also fills this
     * array and codeBuffer.
     */
    public static int[] dataBuffer = new int[1536];
    public String path;

    public FinderState state;
    public FinderTask finderTask;

    /**
     * next() steps by ordinal, so the constants must stay in protocol order. End returns itself,
     * so stepping past it stays at the end.
     */
    public enum FinderState {
        GetFileListSeq_Init,
        GetFileListSeq_Snd_FileListDumpRequest,
        GetFileListSeq_Rcv_FileListDumpRequest_ACK,
        GetFileListSeq_Snd_SetListPath,
        GetFileListSeq_Rcv_SetListPath_ACK,
        GetFileListSeq_Snd_FileNumberRequest,
        GetFileListSeq_Rcv_FileNumber,
        GetFileListSeq_Snd_ListFileNameNnnRequest,
        GetFileListSeq_Rcv_ListFileName,
        GetFileListSeq_Snd_DataDumpProcessed,
        GetFileListSeq_Rcv_DataDumpProcessed_ACK,
        GetFileListSeq_End {
            @Override
            public FinderState next() {
                return this;
            }
        };

        public FinderState next() {
            return values()[ordinal() + 1];
        }
    }

    /**
     * Timer job that sends one packet per tick, each with at most 15 path values. The first packet
     * has a five-byte header (0xE9, payload length, sequence number, two 7-bit bytes of
     * finderData.pos); later packets have a three-byte header.
     */
    public static class FinderTask extends TimerTask {
        public boolean first = true;
        public byte[] data;
        /**
         * Written on the timer thread and read by handleResponse on another thread; volatile makes
         * the finished upload visible there.
         */
        public volatile boolean done = false;
        public int total;
        public int offset = 0;
        public int chunk = 0;
        public int seq = 0;
        public ResponseParser.FinderData finderData;

        @Override
        public void run() {
            if (offset >= total && !done) {
                done = true;
                setTimeout(2000);
                cancel();
                return;
            }

            chunk = Math.min(15, total - offset);
            Log.i("", "FINDER Send: " + seq + "; Thread " + Thread.currentThread().getId());

            // Example: a two-character path gives pos 6 and total 7, so the only packet carries 7
            // values and is 12 bytes long, with data[1]=10, data[3]=6 and data[4]=0.
            if (first) {
                data = new byte[5 + chunk];
                data[0] = (byte) 0xE9;
                data[1] = (byte) (3 + chunk);
                data[2] = (byte) seq;
                // The first packet carries the path length as two 7-bit values
                int cursor = finderData.pos;
                // The shift pair keeps the low 23 bits, sign-extended. The bit tests then copy
                // bits 0–6 into data[3] and, after >>= 7, bits 7–13 into data[4]: the same split
                // as highSevenBits.
                cursor = (cursor << 9) >> 9;
                byte bits = 0;
                if ((cursor & 0x40) != 0) bits |= 0x40;
                if ((cursor & 0x20) != 0) bits |= 0x20;
                if ((cursor & 0x10) != 0) bits |= 0x10;
                if ((cursor & 0x08) != 0) bits |= 0x08;
                if ((cursor & 0x04) != 0) bits |= 0x04;
                if ((cursor & 0x02) != 0) bits |= 0x02;
                if ((cursor & 0x01) != 0) bits |= 0x01;
                data[3] = bits;
                cursor >>= 7;
                bits = 0;
                if ((cursor & 0x40) != 0) bits |= 0x40;
                if ((cursor & 0x20) != 0) bits |= 0x20;
                if ((cursor & 0x10) != 0) bits |= 0x10;
                if ((cursor & 0x08) != 0) bits |= 0x08;
                if ((cursor & 0x04) != 0) bits |= 0x04;
                if ((cursor & 0x02) != 0) bits |= 0x02;
                if ((cursor & 0x01) != 0) bits |= 0x01;
                data[4] = bits;
                copyInts(data, 5, dataBuffer, offset, chunk);
            } else {
                if (data.length != chunk + 3) {
                    data = new byte[chunk + 3];
                }
                data[0] = (byte) 0xE9;
                data[1] = (byte) (1 + chunk);
                data[2] = (byte) seq;
                copyInts(data, 3, dataBuffer, offset, chunk);
            }

            BleManager.getInstance().sendData(data);
            Log.i("", "FINDER Sent: " + seq + "; Thread " + Thread.currentThread().getId());
            offset += chunk;
            seq++;
            if (first) {
                first = false;
            }
            // After the last packet, arms two seconds for the path ACK and stops the job; done
            // lets handleResponse accept that ACK.
            if (offset >= total) {
                done = true;
                setTimeout(2000);
                cancel();
            }
        }
    }

    public FinderSequence() {
        super(null);
    }

    @Override
    public void start(Object[] args) {
        super.start(args);
        ResponseParser.instance.finderData.clear();
        path = (String) args[0];

        int length = path.length();
        ResponseParser.instance.finderData.pos = 0;
        Arrays.fill(dataBuffer, 0);
        for (int i = 0; i < length; i++) {
            encodeCharToBuffer(path.substring(i, i + 1));
            System.arraycopy(codeBuffer, 0, dataBuffer, ResponseParser.instance.finderData.pos, codeBuffer.length);
            ResponseParser.instance.finderData.pos += 3;
        }

        Log.i("", LogText.begin("START FINDER SEQUENCE: ").append(path).toString());

        state = FinderState.GetFileListSeq_Init;
        if (timer != null) {
            timer.cancel();
        }
        // 0xFF matches no awaited reply; it only moves the machine from Init into sending the
        // list-dump request.
        handleFrame(new byte[]{(byte) 0xFF});
    }

    @Override
    public void end() {
        super.end();
        Log.i("", "END Send SEQUENCE");
        if (timer != null) {
            timer.cancel();
            Log.i("", "Cancel Timer");
        }
    }

    /**
     * Returns bits 7–13, the upper half of the 14-bit numbers this protocol sends as two 7-bit
     * bytes. For example, 200 goes out as 72 and then 1.
     */
    public static byte highSevenBits(int value) {
        return (byte) ((value >> 7) & 0x7F);
    }

    // Encodes one character into the three protocol values held in codeBuffer
    public static void encodeCharToBuffer(String ch) {
        // c1 is the low byte and c2 the high byte of the UTF-16 code unit. Both branches store
        // that unit as three 7-bit groups: bits 0–6, 7–13 and 14–15. For example, 'é' (0x00E9)
        // gives 0x69, 1, 0, and U+3042 gives 0x42, 0x60, 0.
        byte[] ucs2le = ch.getBytes(StandardCharsets.UTF_16LE);
        byte[] ucs2be = ch.getBytes(StandardCharsets.UTF_16BE);
        int c1 = ucs2le[0] & 0xFF;
        int c2 = ucs2be[0] & 0xFF;
        Arrays.fill(codeBuffer, 0);
        if (c1 == 0) {
            codeBuffer[0] = c1;
            codeBuffer[1] = (c2 << 1) & 0x7F;
            codeBuffer[2] = c2 >> 6;
        } else {
            codeBuffer[2] = c2 >> 6;
            int value = ((c2 << 2) & 0xFF) >> 1;
            if ((c1 & 0x80) != 0) {
                value |= 1;
            }
            codeBuffer[1] = value;
            value = ((c1 << 1) & 0xFF) >> 1;
            codeBuffer[0] = value;
        }
    }

    public static void copyInts(byte[] dest, int destOffset, int[] src, int srcOffset, int len) {
        for (int i = srcOffset; i < srcOffset + len; i++, destOffset++) {
            dest[destOffset] = (byte) src[i];
        }
        for (int i = destOffset; i < dest.length; i++) dest[i] = 0;
    }

    /**
     * Each transition sets value to 0xFF, so the byte that ended one state cannot also satisfy the
     * next receive state in the same pass. Send states run at once, so one frame can finish a step
     * and issue the next request.
     */
    public final void handleResponse(byte[] responseData) {
        int value = responseData[0] & 0xFF;
        ResponseParser.FinderData data = ResponseParser.instance.finderData;

        if (state == FinderState.GetFileListSeq_Init) {
            state = FinderState.GetFileListSeq_Snd_FileListDumpRequest;
            resetTimer();
        }
        if (state == FinderState.GetFileListSeq_Snd_FileListDumpRequest) {
            BleManager.getInstance().sendData(new byte[]{(byte) 0xAA, 0x00});
            state = state.next();
            // Allows one second for the 0x80 ACK. If the base class's aborted flag is set, the
            // receive branch steps back and calls handleFrame again, which resends the request.
            setTimeout(1000);
            value = 0xFF;
        }
        if (state == FinderState.GetFileListSeq_Rcv_FileListDumpRequest_ACK) {
            if (value == 0x80) {
                state = state.next();
                resetTimer();
                value = 0xFF;
            }
            if (aborted) {
                state = FinderState.GetFileListSeq_Snd_FileListDumpRequest;
                resetTimer();
                handleFrame(new byte[]{0x00});
                return;
            }
        }
        if (state == FinderState.GetFileListSeq_Snd_SetListPath) {
            resetTimer();
            finderTask = new FinderTask();
            finderTask.total = data.pos + 1;
            finderTask.offset = 0;
            finderTask.chunk = 0;
            finderTask.seq = 0;
            finderTask.finderData = data;

            if (timer != null) {
                timer.cancel();
            }
            timer = new Timer();
            // Sends the first packet at once, then one every 43 ms. For example, a 10-character
            // path (31 values) goes out as 15, 15 and 1 values.
            timer.scheduleAtFixedRate(finderTask, 0, 43);
            Log.i("", "GetFileListSeq_Snd_SetListPath");
            state = state.next();
            value = 0xFF;
        }
        // The ACK and the abort retry are considered only after the last path packet has gone out;
        // earlier frames leave the state unchanged.
        if (state == FinderState.GetFileListSeq_Rcv_SetListPath_ACK && finderTask != null && finderTask.done) {
            if (value == 0x80) {
                Log.i("", "RECEIVED LIST OK");
                resetTimer();
                state = state.next();
                value = 0xFF;
            }
            if (aborted) {
                state = FinderState.GetFileListSeq_Snd_SetListPath;
                resetTimer();
                handleFrame(new byte[]{0x00});
                return;
            }
        }
        if (state == FinderState.GetFileListSeq_Snd_FileNumberRequest) {
            BleManager.getInstance().sendData(new byte[]{(byte) 0xBC, 0x00});
            state = state.next();
            setTimeout(1000);
            value = 0xFF;
        }
        if (state == FinderState.GetFileListSeq_Rcv_FileNumber) {
            if (value == 0xBD) {
                resetTimer();
                // With a total of zero, the data is marked complete and the name requests are
                // skipped.
                if (data.total != 0) {
                    state = state.next();
                } else {
                    data.complete = true;
                    state = FinderState.GetFileListSeq_Snd_DataDumpProcessed;
                }
                value = 0xFF;
            }
            if (aborted) {
                state = FinderState.GetFileListSeq_Snd_FileNumberRequest;
                resetTimer();
                handleFrame(new byte[]{0x00});
                return;
            }
        }
        if (state == FinderState.GetFileListSeq_Snd_ListFileNameNnnRequest) {
            Log.i("", "SEND kSndCommand_ListFileNameNnnRequest");
            // Requests the entry at data.index as two 7-bit bytes, so only bits 0–13 of the index
            // are sent.
            BleManager.getInstance().sendData(new byte[]{(byte) 0xAD, 0x02, (byte) (data.index & 0x7F), highSevenBits(data.index)});
            state = state.next();
            setTimeout(2000);
            value = 0xFF;
        }
        if (state == FinderState.GetFileListSeq_Rcv_ListFileName) {
            if (value == 0xBE || value == 0xEA) {
                resetTimer();
                // The index advances only when the current entry is marked done; other frames keep
                // waiting. After the last entry, the fall-through sends 0x82 in this same call.
                if (data.entries[data.index].done) {
                    data.index++;
                    if (data.index >= data.total) {
                        state = state.next();
                    } else {
                        BleManager.getInstance().sendData(new byte[]{(byte) 0xAD, 0x02, (byte) (data.index & 0x7F), highSevenBits(data.index)});
                        setTimeout(2000);
                    }
                }
                value = 0xFF;
            }
            if (aborted) {
                state = FinderState.GetFileListSeq_Snd_ListFileNameNnnRequest;
                resetTimer();
                handleFrame(new byte[]{0x00});
                return;
            }
        }
        if (state == FinderState.GetFileListSeq_Snd_DataDumpProcessed) {
            BleManager.getInstance().sendData(new byte[]{(byte) 0x82, 0x00});
            state = state.next();
            setTimeout(1000);
            value = 0xFF;
        }
        if (state == FinderState.GetFileListSeq_Rcv_DataDumpProcessed_ACK) {
            if (value == 0x80) {
                state = FinderState.GetFileListSeq_End;
                resetTimer();
            }
            // An abort here is not retried; the sequence ends just as it would on an ACK.
            if (aborted) {
                resetTimer();
                state = FinderState.GetFileListSeq_End;
            }
        }
    }

    @Override
    public synchronized void handleFrame(byte[] responseData) {
        handleResponse(responseData);
        if (state == FinderState.GetFileListSeq_End) {
            end();
            CallbackRegistry.getInstance().notifyListeners("gotFinderData");
        }
    }
}
