/*
 * Runs a short exchange that sends one command frame and then waits for a reply byte of 0x80
 * before ending. start resets the shared timer state and feeds a dummy frame through handleFrame,
 * which in that same call moves from Init to the send state, writes the command and arms a 1000 ms
 * timeout. Later frames are read as status bytes while the state stays at the ACK step.
 */
package app.ble;

public class PlayFinderSequence extends Sequence {
    public PlayFinderState state;

    public PlayFinderSequence() {
        super(null);
    }

    @Override
    public void start(Object args[]) {
        super.start(args);
        state = PlayFinderState.PlayFinderSeq_Init;
        handleFrame(new byte[]{0});
    }

    @Override
    public void handleFrame(byte[] data) {
        synchronized (this) {
            int cmd = data[0] & 0xFF;
            int status = 0xFF;

            // Forcing cmd to 0xFF keeps the dummy frame from start from being read as a status.
            if (this.state == PlayFinderState.PlayFinderSeq_Init) {
                this.state = this.state.next();
                cmd = 0xFF;
            }

            // A frame that triggers the send is not treated as the ACK.
            if (this.state == PlayFinderState.PlayFinderSeq_Snd_FinderEnterExit) {
                BleManager.getInstance().sendData(new byte[]{(byte)0xCD, 0x01, 0x02});
                setTimeout(1000);
                this.state = this.state.next();
            } else {
                status = cmd;
            }

            if (this.state == PlayFinderState.PlayFinderSeq_Rcv_FinderEnterExit_ACK) {
                if (status == 0x80) {
                    synchronized (timeLock) {
                        timestamp = Long.MAX_VALUE - timeout * 3;
                        aborted = false;
                    }
                    this.state = PlayFinderState.PlayFinderSeq_Stop;
                }

                if (aborted) {
                    this.state = PlayFinderState.PlayFinderSeq_Stop;
                }

                // Runs on every pass through the ACK step, including the first call from start
                // right after the send.
                CommandQueue.getInstance().requestPermissionEnable();
                if (this.state == PlayFinderState.PlayFinderSeq_Stop) {
                    end();
                }
            }
        }
    }

    public enum PlayFinderState {
        PlayFinderSeq_Stop,
        PlayFinderSeq_Init,
        PlayFinderSeq_Snd_FinderEnterExit,
        /**
         * This override keeps the ACK state from advancing on its own, so the sequence leaves it
         * only by being set to Stop.
         */
        PlayFinderSeq_Rcv_FinderEnterExit_ACK {
            @Override
            public PlayFinderState next() {
                return PlayFinderSeq_Rcv_FinderEnterExit_ACK;
            }
        };

        public PlayFinderState next() {
            return values()[ordinal() + 1];
        }
    }
}
