/*
 * Sends one three byte command (0xCD, 0x01, 0x01) and waits for its acknowledgement, as a state
 * machine run by handleFrame. start sets the first state and passes a dummy frame, so the command
 * is sent during start itself. A later frame finishes the sequence, and listeners registered under
 * "EnterFinderSeq_Stop" are then notified through CallbackRegistry.
 */
package app.ble;

import android.util.Log;
import app.ui3.CallbackRegistry;

public class EnterFinderSequence extends Sequence {
    public EnterFinderState state;

    public EnterFinderSequence() {
        super(null);
    }

    @Override
    public void start(Object[] arguments) {
        super.start(arguments);
        this.state = EnterFinderState.EnterFinderSeq_Init;
        handleFrame(new byte[]{-1});
    }

    public enum EnterFinderState {
        EnterFinderSeq_Init,
        EnterFinderSeq_Snd_FinterEnterExit,
        EnterFinderSeq_Rcv_FinterEnterExit_ACK,
        EnterFinderSeq_End {
            @Override
            public EnterFinderState next() {
                return this;
            }
        };

        public EnterFinderState next() {
            return values()[ordinal() + 1];
        }
    }

    @Override
    public synchronized void handleFrame(byte[] data) {
        byte mt = (byte) (data[0] & 0xFF);
        if (this.state == EnterFinderState.EnterFinderSeq_Init) {
            this.state = this.state.next();
            Log.i("", "EnterFinderSeq STARTED ");
        }

        if (this.state == EnterFinderState.EnterFinderSeq_Snd_FinterEnterExit) {
            Log.i("", "EnterFinderSeq SEND Exit: " + Thread.currentThread().getId());
            // The state moves to the acknowledgement wait before the send, so the log line below
            // already shows the waiting state.
            this.state = this.state.next();
            Log.i("", "EnterFinderSeq SEND " + this.state);
            BleManager.getInstance().sendData(new byte[]{(byte) 0xCD, 0x01, 0x01});
            setTimeout(1000);
            mt = (byte) -1;
        }
        // A frame with type byte -128, or the inherited aborted flag, finishes the sequence; mt
        // was reset to -1 above, so the call that sent the command cannot finish it with its own
        // frame type.
        if (this.state == EnterFinderState.EnterFinderSeq_Rcv_FinterEnterExit_ACK && (mt == -128 || aborted)) {
            this.state = this.state.next();
        }
        if (this.state == EnterFinderState.EnterFinderSeq_End) {
            end();
            CallbackRegistry.getInstance().notifyListeners("EnterFinderSeq_Stop");
        }
    }
}
