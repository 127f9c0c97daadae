/*
 * Selects a file for playback on the recorder: it sends the file's numeric id, streams its folder
 * path, requests the current file name, then queries both cards, and finally gives the
 * CommandQueue a new PlayFinderSequence. start() stores the id and path and drives the
 * synchronized handleFrame, which falls through states as each awaited byte arrives. Every receive
 * state also advances when the base class's aborted flag is set, so a missing reply skips that
 * step rather than repeating it. A SelectTask on this instance's timer sends the path, using
 * FinderSequence's encoder and dataBuffer.
 */
package app.ble;

import android.util.Log;

import app.util.LogText;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class SelectSequence extends Sequence {
    public static final int DEFAULT_ID = 0;
    public int fileId;
    public String currentPath;

    public SelectState state;
    public Timer timer;
    public SelectTask task;

    public enum SelectState {
        SelectSeq_Stop,
        SelectSeq_Init,
        SelectSeq_Snd_PlayFileID,
        SelectSeq_Rcv_PlayFileID_ACK,
        SelectSeq_Snd_CurrentPlayPath,
        SelectSeq_Rcv_CurrentPlayPath_ACK,
        SelectSeq_Snd_CurrentPlayFileNameRequest,
        SelectSeq_Rcv_CurrentPlayFileName,
        SelectSeq_Snd_CardStatusRequest_SD1,
        SelectSeq_Rcv_CardStatus_SD1,
        SelectSeq_Snd_CardStatusRequest_SD2,
        SelectSeq_Rcv_CardStatus_SD2,
        SelectSeq_End {
            @Override
            public SelectState next() {
                return this;
            }
        };

        public SelectState next() {
            return values()[ordinal() + 1];
        }
    }

    /**
     * Sends the buffer in packets of at most 15 values, one per tick, each headed 0xEB. The first
     * packet also carries total as two 7-bit bytes, and onDone runs once everything is sent.
     */
    public static class SelectTask extends TimerTask {
        public boolean first = true;
        public byte[] data;
        public boolean done = false;
        public int[] buffer;
        public int total;
        public int offset = 0;
        public int chunk = 0;
        public int seq = 0;
        public Runnable onDone;

        public SelectTask(Runnable onFinish) {
            onDone = onFinish;
        }

        @Override
        public void run() {
            // Because of the !first test, an empty path still sends one header-only packet: with
            // total 0, the first tick sends 5 bytes (0xEB, 3, 0, 0, 0) and then finishes.
            if (!first && offset >= total && !done) {
                onDone.run();
                done = true;
                cancel();
                return;
            }

            chunk = Math.min(15, total - offset);
            if (first) {
                data = new byte[5 + chunk];
                data[0] = (byte) 0xEB;
                data[1] = (byte) (3 + chunk);
                data[2] = (byte) seq;
                // Example: the path "ab" gives total 6, so a single 11-byte packet goes out with
                // data[1]=9, data[3]=6 and data[4]=0.
                data[3] = (byte) (total & 0x7F);
                data[4] = FinderSequence.highSevenBits(total);
                copyInts(data, 5, buffer, offset, chunk);
            } else {
                if (data.length != chunk + 3) {
                    data = new byte[chunk + 3];
                }
                data[0] = (byte) 0xEB;
                data[1] = (byte) (1 + chunk);
                data[2] = (byte) seq;
                copyInts(data, 3, buffer, offset, chunk);
            }

            Log.i("", LogText.begin("Send Package No: ").append(seq).toString());
            BleManager.getInstance().sendData(data);
            offset += chunk;
            seq++;
            if (first) {
                first = false;
            }
            // Here onDone is ActionTask.SET_TIMEOUT, which arms two seconds for the path ACK.
            if (offset >= total) {
                done = true;
                onDone.run();
                cancel();
            }
        }

        public static void copyInts(byte[] dest, int destOffset, int[] src, int srcOffset, int len) {
            for (int i = srcOffset; i < srcOffset + len; i++, destOffset++) {
                dest[destOffset] = (byte) src[i];
            }
            for (int i = destOffset; i < dest.length; i++) dest[i] = 0;
        }
    }

    public SelectSequence() {
        super(null);
    }

    @Override
    public synchronized void handleFrame(byte[] responseData) {
        int value = responseData[0] & 0xFF;

        if (state == SelectState.SelectSeq_Init) {
            state = state.next();
            resetTimer();
            value = 0xFF;
        }
        if (state == SelectState.SelectSeq_Snd_PlayFileID) {
            // Only bits 0–13 of fileId are sent, as two 7-bit bytes.
            BleManager.getInstance().sendData(new byte[]{
                    (byte) 0xCB,
                    0x02,
                    (byte) (fileId & 0x7F),
                    FinderSequence.highSevenBits(fileId)
            });
            state = state.next();
            setTimeout(1000);
            value = 0xFF;
        }
        if (state == SelectState.SelectSeq_Rcv_PlayFileID_ACK) {
            if (value == 0x80) {
                state = state.next();
                resetTimer();
                value = 0xFF;
            }
            // Unlike in FinderSequence, an abort moves on to the next step instead of resending.
            if (aborted) {
                state = state.next();
                resetTimer();
                value = 0xFF;
            }
        }
        if (state == SelectState.SelectSeq_Snd_CurrentPlayPath) {
            // total is three values per character with no extra trailing zero, unlike the finder
            // upload's pos + 1.
            Arrays.fill(FinderSequence.dataBuffer, 0);
            int length = currentPath.length();
            int offset = 0;
            for (int i = 0; i < length; i++, offset += 3) {
                String ch = currentPath.substring(i, i + 1);
                FinderSequence.encodeCharToBuffer(ch);
                System.arraycopy(FinderSequence.codeBuffer, 0, FinderSequence.dataBuffer, offset, FinderSequence.codeBuffer.length);
            }

            task = new SelectTask(ActionTask.SET_TIMEOUT);
            task.total = offset;
            task.buffer = FinderSequence.dataBuffer;
            // A cancelled Timer cannot take new tasks, so any earlier timer is discarded and a new
            // one is made; packets then go out every 55 ms.
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            timer = new Timer();
            timer.scheduleAtFixedRate(task, 0, 55);
            state = state.next();
            value = 0xFF;
        }
        Log.i("", "selectSeq: " + state);
        if (state == SelectState.SelectSeq_Rcv_CurrentPlayPath_ACK) {
            // Nothing here checks task.done, so an ACK is accepted even before the SelectTask has
            // finished.
            if (value == 0x80) {
                state = state.next();
                resetTimer();
                value = 0xFF;
            }
            if (aborted) {
                state = state.next();
                resetTimer();
                value = 0xFF;
            }
        }
        if (state == SelectState.SelectSeq_Snd_CurrentPlayFileNameRequest) {
            BleManager.getInstance().sendData(new byte[]{(byte) 0xBE, 0x00});
            state = state.next();
            setTimeout(1000);
            value = 0xFF;
        }
        if (state == SelectState.SelectSeq_Rcv_CurrentPlayFileName) {
            if (value == 0xBF || value == 0xEC) {
                // A name reply advances the state only once the parser sets fileNameReady; earlier
                // name frames leave it waiting.
                if (ResponseParser.instance.recorderState.fileNameReady) {
                    state = state.next();
                    resetTimer();
                    value = 0xFF;
                }
            }
            if (aborted) {
                state = state.next();
                resetTimer();
                value = 0xFF;
            }
        }
        if (state == SelectState.SelectSeq_Snd_CardStatusRequest_SD1) {
            // The third byte picks the card: 0 here and 1 in the next request. Each request waits
            // for a 0x96 reply.
            BleManager.getInstance().sendData(new byte[]{(byte) 0x95, 0x01, 0x00});
            state = state.next();
            setTimeout(1000);
            value = 0xFF;
        }
        if (state == SelectState.SelectSeq_Rcv_CardStatus_SD1) {
            if (value == 0x96) {
                state = state.next();
                resetTimer();
                value = 0xFF;
            }
            if (aborted) {
                state = state.next();
                resetTimer();
                value = 0xFF;
            }
        }
        if (state == SelectState.SelectSeq_Snd_CardStatusRequest_SD2) {
            BleManager.getInstance().sendData(new byte[]{(byte) 0x95, 0x01, 0x01});
            state = state.next();
            setTimeout(1000);
            value = 0xFF;
        }
        if (state == SelectState.SelectSeq_Rcv_CardStatus_SD2) {
            if (value == 0x96) {
                state = state.next();
                resetTimer();
                value = 0xFF;
            }
            if (aborted) {
                state = state.next();
                resetTimer();
                value = 0xFF;
            }
        }
        // After end() cancels the path timer, the queue's current sequence is replaced and
        // started, so reaching End always continues into a PlayFinderSequence.
        if (state == SelectState.SelectSeq_End) {
            end();
            CommandQueue queue = CommandQueue.getInstance();
            queue.current = new PlayFinderSequence();
            queue.current.start(null);
        }
    }

    @Override
    public void start(Object[] args) {
        super.start(args);
        // args must hold an Integer id followed by a String path. A null path fails later, when
        // the path is encoded.
        fileId = (Integer) args[0];
        currentPath = (String) args[1];
        state = SelectState.SelectSeq_Init;
        handleFrame(new byte[]{0x00});
    }

    @Override
    public void end() {
        super.end();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
