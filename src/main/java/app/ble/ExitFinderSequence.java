/*
 * Sends the same command as EnterFinderSequence but with a last byte of 0x00 instead of 0x01, then
 * waits for an acknowledgement. Completion is reported through the callback given to the
 * constructor, if one was given, rather than through CallbackRegistry.
 */
package app.ble;

public class ExitFinderSequence extends Sequence {
    public ExitFinderState state;

    public ExitFinderSequence(SequenceCallback callback) {
        super(null);
        // The base constructor gets null and the callback is then stored directly in the inherited
        // owner field.
        this.owner = callback;
    }

    @Override
    public void start(Object[] arguments) {
        super.start(arguments);
        this.state = ExitFinderState.ExitFinderSeq_Init;
        handleFrame(new byte[]{-1});
    }

    public enum ExitFinderState {
        ExitFinderSeq_Init,
        ExitFinderSeq_Snd_FinterEnterExit,
        ExitFinderSeq_Rcv_FinterEnterExit_ACK,
        ExitFinderSeq_End {
            @Override
            public ExitFinderState next() {
                // Staying at the last constant stops the values()[ordinal() + 1] lookup from
                // running off the end of the array.
                return this;
            }
        };

        public ExitFinderState next() {
            return values()[ordinal() + 1];
        }
    }

    @Override
    public synchronized void handleFrame(byte[] data) {
        byte mt = (byte) (data[0] & 0xFF);
        if (this.state == ExitFinderState.ExitFinderSeq_Init) {
            this.state = this.state.next();
            mt = (byte) -1;
        }
        if (this.state == ExitFinderState.ExitFinderSeq_Snd_FinterEnterExit) {
            BleManager.getInstance().sendData(new byte[]{(byte) 0xCD, 0x01, 0x00});
            setTimeout(1000);
            this.state = this.state.next();
            mt = (byte) -1;
        }
        if (this.state == ExitFinderState.ExitFinderSeq_Rcv_FinterEnterExit_ACK && (mt == -128 || aborted)) {
            this.state = this.state.next();
        }
        if (this.state == ExitFinderState.ExitFinderSeq_End) {
            end();
            SequenceCallback sequenceCallback = this.owner;
            if (sequenceCallback != null) {
                sequenceCallback.onComplete(null);
            }
        }
    }
}
