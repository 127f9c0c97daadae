/*
 * Clears the shared finder data, sends a two byte request and waits for an acknowledgement, as a
 * small state machine run by handleFrame. start sets the first state and feeds a dummy frame, so
 * the request goes out during start itself, and each later frame re-enters handleFrame to look for
 * the reply. Blocks run top to bottom in one call, so a single call can move several states
 * forward.
 */
package app.ble;

import android.util.Log;
import app.ui3.CallbackRegistry;

public class AbortFileListSequence extends Sequence {
    public AbortFileListState state;

    public AbortFileListSequence() {
        super(null);
    }

    @Override
    public void start(Object[] arguments) {
        super.start(arguments);
        this.state = AbortFileListState.AbortFileListSeq_Init;
        handleFrame(new byte[]{-1});
    }

    @Override
    public synchronized void handleFrame(byte[] data) {
        byte mt = (byte) (data[0] & 0xFF);
        if (this.state == AbortFileListState.AbortFileListSeq_Init) {
            ResponseParser.instance.finderData.clear();
            this.state = this.state.next();
        }
        if (this.state == AbortFileListState.AbortFileListSeq_Snd_FileListDumpAbort) {
            BleManager.getInstance().sendData(new byte[]{-58, 0});
            setTimeout(1000);
            Log.i("", "Send Abort Request");
            this.state = this.state.next();
            // The type is forced to -1 so the frame that triggered the send is not taken as the
            // reply; the next block then waits unless the inherited aborted flag is already set.
            mt = (byte) -1;
        }
        if (this.state == AbortFileListState.AbortFileListSeq_Rcv_FileListDumpAbort_ACK) {
            if (mt == -128 || aborted) {
                Log.i("", "Received ACK Abort");
                this.state = this.state.next();
            }
        }
        if (this.state == AbortFileListState.AbortFileListSeq_End) {
            Log.i("", "End Abort");
            end();
            CallbackRegistry.getInstance().notifyListeners("AbortFileListSeq_End");
        }
    }

    public enum AbortFileListState {
        AbortFileListSeq_Init,
        AbortFileListSeq_Snd_FileListDumpAbort,
        AbortFileListSeq_Rcv_FileListDumpAbort_ACK,
        AbortFileListSeq_End {
            @Override
            public AbortFileListState next() {
                return this;
            }
        };

        public AbortFileListState next() {
            return values()[ordinal() + 1];
        }
    }
}
