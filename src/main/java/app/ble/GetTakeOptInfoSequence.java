/*
 * Fetches eight items of list info for one index by sending requests one at a time and waiting for
 * the matching reply to each. start reads the index from arguments[0], binds takeInfo to the
 * shared ResponseParser media info and runs handleFrame once, which marks that info invalid and
 * sends the first request. Each incoming frame re-enters handleFrame, whose blocks run in enum
 * order, so one call can finish a step and send the next request. The info is marked valid and the
 * owner callback is called only after the last reply.
 */
package app.ble;

public class GetTakeOptInfoSequence extends Sequence {
    public GetTakeOptInfoState state;
    /**
     * Same object as ResponseParser.instance.mediaInfo, so the valid flag set here is visible
     * through that shared instance.
     */
    public ResponseParser.MediaInfo takeInfo;
    /**
     * Index sent in every request, split across two bytes of seven bits each.
     */
    public int optionIndex;

    public GetTakeOptInfoSequence(SequenceCallback callback) {
        super(callback);
    }

    @Override
    public void start(Object[] arguments) {
        super.start(arguments);
        this.state = GetTakeOptInfoState.GetTakeOptInfoSeq_Init;
        this.takeInfo = ResponseParser.instance.mediaInfo;
        // The first argument must be an Integer; null or another type throws here, before
        // handleFrame runs.
        this.optionIndex = (Integer) arguments[0];
        // Dummy type 0 is never -60, and Init overwrites mt anyway, so this call can only send the
        // first request.
        handleFrame(new byte[]{0});
    }

    @Override
    public synchronized void handleFrame(byte[] data) {
        byte mt = (byte) (data[0] & 0xFF);
        if (this.state == GetTakeOptInfoState.GetTakeOptInfoSeq_Init) {
            // Stays false until the final reply, so this sequence never flags a partly fetched set
            // as valid.
            this.takeInfo.valid = false;
            this.state = this.state.next();
            mt = (byte) -1;
        }
        if (this.state == GetTakeOptInfoState.GetTakeOptInfoSeq_Snd_ListInfo_TakeTCRequest) {
            // Request layout is -60, 3, a request code, then the index: its low seven bits (for
            // 200, 200 & 127 = 72) and a byte from FinderSequence.highSevenBits. Each request code
            // is even, and its reply carries the code plus one in data[2].
            BleManager.getInstance().sendData(new byte[]{-60, 3, 10, (byte) (this.optionIndex & 127), FinderSequence.highSevenBits(this.optionIndex)});
            Sequence.setTimeout(1000);
            this.state = this.state.next();
            // Reset so that the same frame cannot satisfy the receive step that follows.
            mt = (byte) -1;
        }
        if (this.state == GetTakeOptInfoState.GetTakeOptInfoSeq_Rcv_ListInfo_TakeTC) {
            // A -60 frame with a different code in data[2] still restarts the timer but leaves
            // this step waiting for the right reply.
            if (mt == -60) {
                if (data[2] == 11) {
                    this.state = this.state.next();
                    mt = (byte) -1;
                }
                Sequence.resetTimer();
            }
            // If the inherited aborted flag is set, the state goes back to the send step and
            // handleFrame recurses with a dummy frame to resend the request. The synchronized lock
            // is reentrant, and the return keeps the outer call from running the later blocks.
            if (Sequence.aborted) {
                this.state = GetTakeOptInfoState.GetTakeOptInfoSeq_Snd_ListInfo_TakeTCRequest;
                Sequence.resetTimer();
                handleFrame(new byte[]{0});
                return;
            }
        }
        // The steps below repeat the same send and wait pattern with request and reply codes 12
        // and 13, 14 and 15, 16 and 17, 4 and 5, 2 and 3, 0 and 1, and last 18 and 19.
        if (this.state == GetTakeOptInfoState.GetTakeOptInfoSeq_Snd_ListInfo_TakeFPSRequest) {
            BleManager.getInstance().sendData(new byte[]{-60, 3, 12, (byte) (this.optionIndex & 127), FinderSequence.highSevenBits(this.optionIndex)});
            Sequence.setTimeout(1000);
            this.state = this.state.next();
            mt = (byte) -1;
        }
        if (this.state == GetTakeOptInfoState.GetTakeOptInfoSeq_Rcv_ListInfo_TakeFPS) {
            if (mt == -60) {
                // Example: after code 12 is sent, a -60 frame with 13 in data[2] moves on, and the
                // code 14 request is sent in this same call.
                if (data[2] == 13) {
                    this.state = this.state.next();
                    mt = (byte) -1;
                }
                Sequence.resetTimer();
            }
            if (Sequence.aborted) {
                this.state = GetTakeOptInfoState.GetTakeOptInfoSeq_Snd_ListInfo_TakeFPSRequest;
                Sequence.resetTimer();
                handleFrame(new byte[]{0});
                return;
            }
        }
        if (this.state == GetTakeOptInfoState.GetTakeOptInfoSeq_Snd_ListInfo_TakeLenRequest) {
            BleManager.getInstance().sendData(new byte[]{-60, 3, 14, (byte) (this.optionIndex & 127), FinderSequence.highSevenBits(this.optionIndex)});
            Sequence.setTimeout(1000);
            this.state = this.state.next();
            mt = (byte) -1;
        }
        if (this.state == GetTakeOptInfoState.GetTakeOptInfoSeq_Rcv_ListInfo_TakeLen) {
            if (mt == -60) {
                if (data[2] == 15) {
                    this.state = this.state.next();
                    mt = (byte) -1;
                }
                Sequence.resetTimer();
            }
            if (Sequence.aborted) {
                this.state = GetTakeOptInfoState.GetTakeOptInfoSeq_Snd_ListInfo_TakeLenRequest;
                Sequence.resetTimer();
                handleFrame(new byte[]{0});
                return;
            }
        }
        if (this.state == GetTakeOptInfoState.GetTakeOptInfoSeq_Snd_ListInfo_TakeFmtRequest) {
            BleManager.getInstance().sendData(new byte[]{-60, 3, 16, (byte) (this.optionIndex & 127), FinderSequence.highSevenBits(this.optionIndex)});
            Sequence.setTimeout(1000);
            this.state = this.state.next();
            mt = (byte) -1;
        }
        if (this.state == GetTakeOptInfoState.GetTakeOptInfoSeq_Rcv_ListInfo_TakeFmt) {
            if (mt == -60) {
                if (data[2] == 17) {
                    this.state = this.state.next();
                    mt = (byte) -1;
                }
                Sequence.resetTimer();
            }
            if (Sequence.aborted) {
                this.state = GetTakeOptInfoState.GetTakeOptInfoSeq_Snd_ListInfo_TakeFmtRequest;
                Sequence.resetTimer();
                handleFrame(new byte[]{0});
                return;
            }
        }
        if (this.state == GetTakeOptInfoState.GetTakeOptInfoSeq_Snd_ListInfo_DateRequest) {
            BleManager.getInstance().sendData(new byte[]{-60, 3, 4, (byte) (this.optionIndex & 127), FinderSequence.highSevenBits(this.optionIndex)});
            Sequence.setTimeout(1000);
            this.state = this.state.next();
            mt = (byte) -1;
        }
        if (this.state == GetTakeOptInfoState.GetTakeOptInfoSeq_Rcv_ListInfo_Date) {
            if (mt == -60) {
                if (data[2] == 5) {
                    this.state = this.state.next();
                    mt = (byte) -1;
                }
                Sequence.resetTimer();
            }
            if (Sequence.aborted) {
                this.state = GetTakeOptInfoState.GetTakeOptInfoSeq_Snd_ListInfo_DateRequest;
                Sequence.resetTimer();
                handleFrame(new byte[]{0});
                return;
            }
        }
        if (this.state == GetTakeOptInfoState.GetTakeOptInfoSeq_Snd_ListInfo_TimeRequest) {
            BleManager.getInstance().sendData(new byte[]{-60, 3, 2, (byte) (this.optionIndex & 127), FinderSequence.highSevenBits(this.optionIndex)});
            Sequence.setTimeout(1000);
            this.state = this.state.next();
            mt = (byte) -1;
        }
        if (this.state == GetTakeOptInfoState.GetTakeOptInfoSeq_Rcv_ListInfo_Time) {
            if (mt == -60) {
                if (data[2] == 3) {
                    this.state = this.state.next();
                    mt = (byte) -1;
                }
                Sequence.resetTimer();
            }
            if (Sequence.aborted) {
                this.state = GetTakeOptInfoState.GetTakeOptInfoSeq_Snd_ListInfo_TimeRequest;
                Sequence.resetTimer();
                handleFrame(new byte[]{0});
                return;
            }
        }
        if (this.state == GetTakeOptInfoState.GetTakeOptInfoSeq_Snd_ListInfo_SizeRequest) {
            BleManager.getInstance().sendData(new byte[]{-60, 3, 0, (byte) (this.optionIndex & 127), FinderSequence.highSevenBits(this.optionIndex)});
            Sequence.setTimeout(1000);
            this.state = this.state.next();
            mt = (byte) -1;
        }
        if (this.state == GetTakeOptInfoState.GetTakeOptInfoSeq_Rcv_ListInfo_Size) {
            if (mt == -60) {
                if (data[2] == 1) {
                    this.state = this.state.next();
                    mt = (byte) -1;
                }
                Sequence.resetTimer();
            }
            if (Sequence.aborted) {
                this.state = GetTakeOptInfoState.GetTakeOptInfoSeq_Snd_ListInfo_SizeRequest;
                Sequence.resetTimer();
                handleFrame(new byte[]{0});
                return;
            }
        }
        // frame type seen by the side mic level step; cleared when the request is sent in this call
        byte sideMicLevelType = (byte) -1;
        if (this.state == GetTakeOptInfoState.GetTakeOptInfoSeq_Snd_ListInfo_TakeSideMicLevelRequest) {
            BleManager.getInstance().sendData(new byte[]{-60, 3, 18, (byte) (this.optionIndex & 127), FinderSequence.highSevenBits(this.optionIndex)});
            Sequence.setTimeout(1000);
            this.state = this.state.next();
        } else {
            // In every other case the receive step checks the frame type this call arrived with,
            // which an earlier step in this call may already have reset to -1.
            sideMicLevelType = mt;
        }
        if (this.state == GetTakeOptInfoState.GetTakeOptInfoSeq_Rcv_ListInfo_TakeSideMicLevel) {
            if (sideMicLevelType == -60) {
                if (data[2] == 19) {
                    // The state jumps straight to End; at End no block in handleFrame matches, so
                    // later frames are ignored.
                    this.state = GetTakeOptInfoState.GetTakeOptInfoSeq_End;
                    // This is the only place valid becomes true, once all eight replies have
                    // arrived in order.
                    this.takeInfo.valid = true;
                    end();
                    SequenceCallback sequenceCallback = this.owner;
                    if (sequenceCallback != null) {
                        // The callback receives null; no fetched data is passed through it.
                        sequenceCallback.onComplete(null);
                    }
                }
                Sequence.resetTimer();
            }
            if (Sequence.aborted) {
                this.state = GetTakeOptInfoState.GetTakeOptInfoSeq_Snd_ListInfo_TakeSideMicLevelRequest;
                Sequence.resetTimer();
                // No return is needed here because nothing after this block would run anyway.
                handleFrame(new byte[]{0});
            }
        }
    }

    public enum GetTakeOptInfoState {
        GetTakeOptInfoSeq_Stop,
        GetTakeOptInfoSeq_Init,
        GetTakeOptInfoSeq_Snd_ListInfo_TakeTCRequest,
        GetTakeOptInfoSeq_Rcv_ListInfo_TakeTC,
        GetTakeOptInfoSeq_Snd_ListInfo_TakeFPSRequest,
        GetTakeOptInfoSeq_Rcv_ListInfo_TakeFPS,
        GetTakeOptInfoSeq_Snd_ListInfo_TakeLenRequest,
        GetTakeOptInfoSeq_Rcv_ListInfo_TakeLen,
        GetTakeOptInfoSeq_Snd_ListInfo_TakeFmtRequest,
        GetTakeOptInfoSeq_Rcv_ListInfo_TakeFmt,
        GetTakeOptInfoSeq_Snd_ListInfo_DateRequest,
        GetTakeOptInfoSeq_Rcv_ListInfo_Date,
        GetTakeOptInfoSeq_Snd_ListInfo_TimeRequest,
        GetTakeOptInfoSeq_Rcv_ListInfo_Time,
        GetTakeOptInfoSeq_Snd_ListInfo_SizeRequest,
        GetTakeOptInfoSeq_Rcv_ListInfo_Size,
        GetTakeOptInfoSeq_Snd_ListInfo_TakeSideMicLevelRequest,
        GetTakeOptInfoSeq_Rcv_ListInfo_TakeSideMicLevel,
        GetTakeOptInfoSeq_End {
            @Override
            public GetTakeOptInfoState next() {
                return this;
            }
        };

        GetTakeOptInfoState() {
        }

        /**
         * Relies on the declaration order above, where each send constant is followed by its
         * receive constant; End overrides this so it never indexes past the last value.
         */
        public GetTakeOptInfoState next() {
            return values()[ordinal() + 1];
        }
    }
}
