/*
 * Runs the connection handshake with a recorder over BLE as a state machine with three phases: a
 * connect-start exchange that checks the product name and trades version strings, a parameter
 * dump, and a run of status requests and permission frames. Frames passed to handleFrame go to the
 * handler that connectStatus selects. That handler walks its if-blocks in enum order, so a single
 * call can consume a reply, send the next request and arm a new timeout. A consumed command byte
 * is overwritten with 0xFF so that later receive blocks in the same call ignore it. When a phase
 * ends it sets up the next phase's state and status, and handleFrame runs that handler on the same
 * frame at once; the last phase ends the sequence and starts the menu receiver.
 */
package app.ble;

import android.util.Log;

import java.nio.charset.StandardCharsets;

import app.ui3.CallbackRegistry;
import app.ui3.FragmentNavigator;

public class ConnectController extends Sequence {
    /** The product name the recorder must report before the handshake goes on. */
    public static final String PRODUCT_NAME = "ZOOM F3";
    /**
     * These four fields hold the shared handshake state: connectStatus picks the phase handler in
     * handleFrame, and each enum field holds the current step inside its own phase; start() and
     * the phase endings are what set them.
     */
    public ConnectStatus connectStatus;
    public ConnectStartSequence connectStartState;
    public InitialPrmSequence initialPrmState;
    public InitialInfoSequence initialInfoState;
    public ConnectController() {
        super(null);
    }

    /**
     * Sets the timeout before it moves initialInfoState one step, so the next receive step waits
     * with a fresh timer. It returns 0xFF, the same value the handlers use to mark a command as
     * consumed.
     */
    public final int stepInitialInfo() {
        setTimeout(1000); //1 seconds
        initialInfoState = initialInfoState.next();
        return 0xFF;
    }

    public final void handleConnectStart(byte[] data) {
        // The mask reads the first byte as unsigned, so the byte (byte) 0x80, which is -128 as a
        // signed byte, becomes 128 and can match the hex literals below.
        int command = data[0] & 0xFF;

        // The timer is reset on every frame that reaches this step, whatever its command. Only
        // 0x80 moves the handshake on; the aborted branch, which the log treats as a time-out,
        // stops scanning, disconnects and reports a GATT error.
        if (connectStartState == ConnectStartSequence.ConnectStartSeq_Rcv_Connect_ACK) {
            if (command == 0x80) {
                connectStartState = connectStartState.next();
                CallbackRegistry.getInstance().notifyListeners("ConnectStart");
                // Marks the ACK byte as consumed. The send block below then runs in this same
                // call, because the state has just moved to that send step.
                command = 0xFF;
            } else if (aborted) {
                Log.i("", "Connect ACK Time out.");
                BleManager.getInstance().stopScan();
                BleManager.getInstance().disconnect();
                BleManager.getInstance().listener.onGattError();
            }
            resetTimer();
        }

        // Send steps do not look at the incoming command: they send their frame, move to the
        // matching receive step and set a 1000 ms timeout, all in the same call as the reply that
        // led to them.
        if (connectStartState == ConnectStartSequence.ConnectStartSeq_Snd_ManufacturerProductNameRequest) {
            BleManager.getInstance().sendData(new byte[]{(byte) 0xBA, 0x00});
            connectStartState = connectStartState.next();
            setTimeout(1000);
            command = 0xFF;
        }

        if (connectStartState == ConnectStartSequence.ConnectStartSeq_Rcv_ManufacturerProductNameRequest) {
            // The product name is read from the shared ResponseParser, so it has to be parsed from
            // this 0xBB frame before this code runs. Calling equals on the constant means a null
            // text counts as a mismatch rather than throwing.
            if (command == 0xBB) {
                if (PRODUCT_NAME.equals(ResponseParser.instance.productName.text))
                    connectStartState = connectStartState.next();
                else {
                    // On a mismatch the state stays at this receive step and the link is dropped,
                    // so no further handshake frames are sent.
                    String info = "Received Menu: " + ResponseParser.instance.productName.text;
                    Log.i("", info);
                    BleManager.getInstance().disconnect();
                    BleManager.getInstance().listener.onGattError();
                }
                resetTimer();
                command = 0xFF;
            } else if (aborted) {
                command = 0xFF;
                connectStatus = ConnectStatus.ConnectStatus_InitialInfoReceiving;
                initialInfoState = InitialInfoSequence.InitialInfoSeq_Snd_Init;
                resetTimer();
            }
        }

        if (connectStartState == ConnectStartSequence.ConnectStartSeq_Snd_ManufacturerProductNameRequest_ACK) {
            BleManager.getInstance().sendData(new byte[]{(byte) 0x80, 0x00});
            connectStartState = connectStartState.next();
            setTimeout(1000);
            command = 0xFF;
        }

        if (connectStartState == ConnectStartSequence.ConnectStartSeq_Rcv_AppVersionReq) {
            if (command == 0xD0) {
                connectStartState = connectStartState.next();
                resetTimer();
                command = 0xFF;
            } else if (aborted) {
                // Same fallback as for the product-name timeout: jump straight to the initial-info
                // phase, which handleFrame starts in this same call.
                command = 0xFF;
                connectStatus = ConnectStatus.ConnectStatus_InitialInfoReceiving;
                initialInfoState = InitialInfoSequence.InitialInfoSeq_Snd_Init;
                resetTimer();
            }
        }

        if (connectStartState == ConnectStartSequence.ConnectStartSeq_Snd_AppVersion) {
            // The version is sent as ASCII digits in a 20-byte frame: command byte, then 0x12 (18,
            // the room left after the two header bytes), then the text with zero padding. A string
            // longer than 18 bytes would make arraycopy throw IndexOutOfBoundsException.
            String appVersion = "1.0.0.21";
            byte[] strData = appVersion.getBytes();
            byte[] buf = new byte[20];
            buf[0] = (byte) 0xD1;
            buf[1] = 0x12;
            System.arraycopy(strData, 0, buf, 2, strData.length);
            BleManager.getInstance().sendData(buf);
            connectStartState = connectStartState.next();
            setTimeout(1000);
            command = 0xFF;
        }

        if (connectStartState == ConnectStartSequence.ConnectStartSeq_Rcv_AppVersion_ACK) {
            if (command == 0x80) {
                connectStartState = connectStartState.next();
                resetTimer();
                command = 0xFF;
            } else if (aborted) {
                command = 0xFF;
                resetTimer();
            }
        }

        if (connectStartState == ConnectStartSequence.ConnectStartSeq_Snd_FseriesVersionReq) {
            BleManager.getInstance().sendData(new byte[]{(byte) 0xD2, 0x00});
            connectStartState = connectStartState.next();
            setTimeout(1000);
            command = 0xFF;
        }

        if (connectStartState == ConnectStartSequence.ConnectStartSeq_Rcv_FseriesVersion) {
            if (command == 0xD3) {
                // Prepare a String with the received data (length byte, then text)
                ResponseParser.instance.version = new String(data, 2, Math.min(data[1], data.length - 2), StandardCharsets.US_ASCII);
                // Trailing NULs are trimmed only for the log line; the stored version keeps them.
                String info = "F-series ver : " + FragmentNavigator.trimTrailingNulls(ResponseParser.instance.version);
                Log.i("", info);
                // The command is not cleared here, but the step that follows is a send step that
                // ignores it, so the frame cannot be consumed twice.
                connectStartState = connectStartState.next();
                resetTimer();
            } else if (aborted) {
                resetTimer();
            }
        }

        if (connectStartState == ConnectStartSequence.ConnectStartSeq_Snd_FseriesVersion_ACK) {
            BleManager.getInstance().sendData(new byte[]{(byte) 0x80, 0x00});
            connectStartState = connectStartState.next();
            setTimeout(1000);
        }

        // ConnectStartSeq_End's next() returns itself, so connectStartState stays at End. Setting
        // the status here makes handleFrame call handleInitialPrm on the same frame, and that
        // sends the 0xA0 dump request at once.
        if (connectStartState == ConnectStartSequence.ConnectStartSeq_End) {
            connectStartState = connectStartState.next();
            initialPrmState = InitialPrmSequence.InitialPrmSeq_Init;
            connectStatus = ConnectStatus.ConnectStatus_InitialPrmReceiving;
            resetTimer();
        }
    }

    public final void handleInitialPrm(byte[] data) {
        int command = data[0] & 0xFF;
        // The Init step only exists to start the phase. It falls straight through to the send
        // block in the same call.
        if (initialPrmState == InitialPrmSequence.InitialPrmSeq_Init)
            initialPrmState = initialPrmState.next();

        if (initialPrmState == InitialPrmSequence.InitialPrmSeq_Snd_AllPrmDumPrequest) {
            BleManager.getInstance().sendData(new byte[]{(byte) 0xA0, 0x00});

            initialPrmState = initialPrmState.next();
            setTimeout(1000); //1000ms(1sec)
            command = 0xFF;
        }

        // Each 0xA1 frame is acknowledged with 0x80 and the step stays put, so any number of
        // parameter frames can arrive. 0x82 is acknowledged too and ends the dump.
        if (initialPrmState == InitialPrmSequence.InitialPrmSeq_Rcv_Prm) {
            if (command == 0xA1) {
                BleManager.getInstance().sendData(new byte[]{(byte) 0x80, 0x00});
                resetTimer();
            }
            if (command == 0x82) {
                BleManager.getInstance().sendData(new byte[]{(byte) 0x80, 0x00});
                initialPrmState = initialPrmState.next();
                resetTimer();
            }

            // A timeout also ends the dump. If 0x82 and aborted both hold in one call, the second
            // next() runs on InitialPrmSeq_End, which returns itself, so the state cannot go past
            // End.
            if (aborted) {
                initialPrmState = initialPrmState.next();
                resetTimer();
            }
        }

        // Switching the status here makes handleFrame run handleInitialInfo on the same frame,
        // which then sends the first status request.
        if (initialPrmState == InitialPrmSequence.InitialPrmSeq_End) {
            connectStatus = ConnectStatus.ConnectStatus_InitialInfoReceiving;
            initialInfoState = InitialInfoSequence.InitialInfoSeq_Snd_Init;
            resetTimer();
        }
    }

    @Override
    public synchronized void handleFrame(byte[] data) {
        if (connectStatus == ConnectStatus.ConnectStatus_ConnectStart)
            handleConnectStart(data);
        if (connectStatus == ConnectStatus.ConnectStatus_InitialPrmReceiving)
            handleInitialPrm(data);
        if (connectStatus == ConnectStatus.ConnectStatus_InitialInfoReceiving)
            handleInitialInfo(data);
    }

    @Override
    public void start(Object[] args) {
        super.start(args);
        BleManager.getInstance().sendData(new byte[]{(byte) 0xB0, 0x00});
        setTimeout(1000);

        connectStatus = ConnectStatus.ConnectStatus_ConnectStart;
        connectStartState = ConnectStartSequence.ConnectStartSeq_Rcv_Connect_ACK;
    }

    /**
     * Only ConnectStart, InitialPrmReceiving and InitialInfoReceiving make handleFrame do
     * anything; every other value makes it ignore frames.
     */
    public enum ConnectStatus {
        ConnectStatus_Disconnected,
        ConnectStatus_ConnectStart,
        ConnectStatus_InitialPrmReceiving,
        ConnectStatus_InitialInfoReceiving,
        ConnectStatus_MenuDataReceiving,
        ConnectStatus_ConnectFinished,
    }

    /**
     * Steps are advanced by ordinal, so the order of the constants is the order of the protocol.
     * Inserting or moving a constant changes which frame comes next.
     */
    public enum ConnectStartSequence {
        ConnectStartSeq_Init,
        ConnectStartSeq_Snd_Connect,
        ConnectStartSeq_Rcv_Connect_ACK,
        ConnectStartSeq_Snd_ManufacturerProductNameRequest,
        ConnectStartSeq_Rcv_ManufacturerProductNameRequest,
        ConnectStartSeq_Snd_ManufacturerProductNameRequest_ACK,
        ConnectStartSeq_Rcv_AppVersionReq,
        ConnectStartSeq_Snd_AppVersion,
        ConnectStartSeq_Rcv_AppVersion_ACK,
        ConnectStartSeq_Snd_FseriesVersionReq,
        ConnectStartSeq_Rcv_FseriesVersion,
        ConnectStartSeq_Snd_FseriesVersion_ACK,
        ConnectStartSeq_End {
            @Override
            public ConnectStartSequence next() {
                return this; // No further states
            }
        };

        /**
         * Returns the constant that follows, for example ConnectStartSeq_Rcv_Connect_ACK (ordinal
         * 2) gives ConnectStartSeq_Snd_ManufacturerProductNameRequest. The last constant overrides
         * this, so ordinal() + 1 never goes past the end of values().
         */
        public ConnectStartSequence next() {
            return values()[ordinal() + 1];
        }
    }

    public enum InitialPrmSequence {
        InitialPrmSeq_Init,
        InitialPrmSeq_Snd_AllPrmDumPrequest,
        InitialPrmSeq_Rcv_Prm,
        InitialPrmSeq_End {
            @Override
            public InitialPrmSequence next() {
                return this; // No further states
            }
        };

        /**
         * Works like ConnectStartSequence.next(): one step on by ordinal, with InitialPrmSeq_End
         * holding at itself.
         */
        public InitialPrmSequence next() {
            return values()[ordinal() + 1];
        }
    }

    /**
     * Most requests form a send/receive pair handled as the pair above it is. Track names have
     * four receive steps in a row, one per 0xA5 frame.
     */
    public enum InitialInfoSequence {
        InitialInfoSeq_Snd_Init,
        InitialInfoSeq_Snd_RecorderStatusRequest,
        InitialInfoSeq_Rcv_RecorderStatus,
        InitialInfoSeq_Snd_FrameRateRequest,
        InitialInfoSeq_Rcv_FrameRate,
        InitialInfoSeq_Snd_CardStatusRequest,
        InitialInfoSeq_Rcv_CardStatus,
        InitialInfoSeq_Snd_CardStatusRequest_SD2,
        InitialInfoSeq_Rcv_CardStatus_SD2,
        InitialInfoSeq_Snd_RecFormatRequest,
        InitialInfoSeq_Rcv_RecFormat,
        InitialInfoSeq_Snd_RecFormatRequest_SD2,
        InitialInfoSeq_Rcv_RecFormat_SD2,
        InitialInfoSeq_Snd_RecPlayTrackRequest,
        InitialInfoSeq_Rcv_RecPlayTrack,
        InitialInfoSeq_Snd_RecPlayTrackRequest_SD2,
        InitialInfoSeq_Rcv_RecPlayTrack_SD2,
        InitialInfoSeq_Snd_TrackStatusRequest,
        InitialInfoSeq_Rcv_TrackStatus,
        InitialInfoSeq_Snd_TrackLinkStatusRequest,
        InitialInfoSeq_Rcv_TrackLinkStatus,
        InitialInfoSeq_Snd_TrackNameRequest,
        InitialInfoSeq_Rcv_TrackName,
        InitialInfoSeq_Rcv_TrackName_1,
        InitialInfoSeq_Rcv_TrackName_2,
        InitialInfoSeq_Rcv_TrackName_3,
        InitialInfoSeq_Snd_MicCapsuleRequest,
        InitialInfoSeq_Rcv_MicCapsule,
        InitialInfoSeq_Snd_TrackPartsEnableRequest,
        InitialInfoSeq_Rcv_TrackPartsEnable,
        InitialInfoSeq_Snd_CurrentPlayPathRequest,
        InitialInfoSeq_Rcv_CurrentPlayPath,
        InitialInfoSeq_Snd_CurrentPlayFileNameRequest,
        InitialInfoSeq_Rcv_PlayFileName,
        InitialInfoSeq_Snd_LevelMeterPermission,
        InitialInfoSeq_Rcv_LevelMeterPermission_ACK,
        InitialInfoSeq_Snd_LimiterIndicatorPermission,
        InitialInfoSeq_Rcv_LimiterIndicatorPermission_ACK,
        InitialInfoSeq_Snd_ClipIndicatorPermission,
        InitialInfoSeq_Rcv_ClipIndicatorPermission_ACK,
        InitialInfoSeq_Snd_LocaterTimePermission,
        InitialInfoSeq_Rcv_LocaterTimePermission_ACK,
        InitialInfoSeq_Snd_TimecodePermission,
        InitialInfoSeq_Rcv_TimecodePermission_ACK,
        InitialInfoSeq_Snd_PowerStatusPermission,
        InitialInfoSeq_Rcv_PowerStatusPermission_ACK,
        InitialInfoSeq_Snd_RemainTimePermission,
        InitialInfoSeq_Rcv_RemainTimePermission_ACK,
        InitialInfoSeq_Snd_ConnectFinished,
        InitialInfoSeq_Rcv_ConnectFinished_ACK,
        InitialInfoSeq_End {
            @Override
            public InitialInfoSequence next() {
                return this; // No further states
            }
        };

        /**
         * Works like ConnectStartSequence.next(): one step on by ordinal, with InitialInfoSeq_End
         * holding at itself.
         */
        public InitialInfoSequence next() {
            return values()[ordinal() + 1];
        }
    }

    /**
     * Handles a plain receive step: a matching reply resets the timer and moves one step on, and
     * 0xFF is returned so later blocks in the caller skip this frame. On timeout the frame is
     * dropped but the step is not changed. Any other command is returned unchanged.
     */
    public final int checkAck(int cmd, int expectedAck) {
        if (cmd == expectedAck) {
            resetTimer();
            initialInfoState = initialInfoState.next();
            cmd = 0xFF;
        }
        if (aborted) {
            cmd = 0xFF;
        }
        return cmd;
    }

    public final void handleInitialInfo(byte[] data) {
        int command = data[0] & 0xFF;

        // Runs the entry step straight through, so the 0x91 request goes out in the same call that
        // switched to this phase.
        if (initialInfoState == InitialInfoSequence.InitialInfoSeq_Snd_Init)
            initialInfoState = initialInfoState.next();

        if (initialInfoState == InitialInfoSequence.InitialInfoSeq_Snd_RecorderStatusRequest) {
            BleManager.getInstance().sendData(new byte[]{(byte) 0x91, 0x00});
            stepInitialInfo();
            command = 0xFF;
        }
        if (initialInfoState == InitialInfoSequence.InitialInfoSeq_Rcv_RecorderStatus) {
            command = checkAck(command, 0x92);
        }
        if (initialInfoState == InitialInfoSequence.InitialInfoSeq_Snd_FrameRateRequest) {
            BleManager.getInstance().sendData(new byte[]{(byte) 0x93, 0x00});
            stepInitialInfo();
            command = 0xFF;
        }
        if (initialInfoState == InitialInfoSequence.InitialInfoSeq_Rcv_FrameRate) {
            command = checkAck(command, 0x94);
        }
        if (initialInfoState == InitialInfoSequence.InitialInfoSeq_Snd_CardStatusRequest) {
            // The third byte chooses the card: 0x00 here and 0x01 in the matching _SD2 request.
            // Both replies are checked against the same command byte, 0x96.
            BleManager.getInstance().sendData(new byte[]{(byte) 0x95, 0x01, 0x00});
            stepInitialInfo();
            command = 0xFF;
        }
        if (initialInfoState == InitialInfoSequence.InitialInfoSeq_Rcv_CardStatus) {
            command = checkAck(command, 0x96);
        }
        if (initialInfoState == InitialInfoSequence.InitialInfoSeq_Snd_CardStatusRequest_SD2) {
            BleManager.getInstance().sendData(new byte[]{(byte) 0x95, 0x01, 0x01});
            stepInitialInfo();
            command = 0xFF;
        }
        if (initialInfoState == InitialInfoSequence.InitialInfoSeq_Rcv_CardStatus_SD2) {
            command = checkAck(command, 0x96);
        }
        if (initialInfoState == InitialInfoSequence.InitialInfoSeq_Snd_RecFormatRequest) {
            BleManager.getInstance().sendData(new byte[]{(byte) 0x97, 0x01, 0x00});
            stepInitialInfo();
            command = 0xFF;
        }
        if (initialInfoState == InitialInfoSequence.InitialInfoSeq_Rcv_RecFormat) {
            command = checkAck(command, 0x98);
        }
        if (initialInfoState == InitialInfoSequence.InitialInfoSeq_Snd_RecFormatRequest_SD2) {
            BleManager.getInstance().sendData(new byte[]{(byte) 0x97, 0x01, 0x01});
            stepInitialInfo();
            command = 0xFF;
        }
        if (initialInfoState == InitialInfoSequence.InitialInfoSeq_Rcv_RecFormat_SD2) {
            command = checkAck(command, 0x98);
        }
        if (initialInfoState == InitialInfoSequence.InitialInfoSeq_Snd_RecPlayTrackRequest) {
            BleManager.getInstance().sendData(new byte[]{(byte) 0x99, 0x01, 0x00});
            stepInitialInfo();
            command = 0xFF;
        }
        if (initialInfoState == InitialInfoSequence.InitialInfoSeq_Rcv_RecPlayTrack) {
            command = checkAck(command, 0x9A);
        }
        if (initialInfoState == InitialInfoSequence.InitialInfoSeq_Snd_RecPlayTrackRequest_SD2) {
            BleManager.getInstance().sendData(new byte[]{(byte) 0x99, 0x01, 0x01});
            stepInitialInfo();
            command = 0xFF;
        }
        if (initialInfoState == InitialInfoSequence.InitialInfoSeq_Rcv_RecPlayTrack_SD2) {
            command = checkAck(command, 0x9A);
        }
        if (initialInfoState == InitialInfoSequence.InitialInfoSeq_Snd_TrackStatusRequest) {
            BleManager.getInstance().sendData(new byte[]{(byte) 0x9B, 0x00});
            stepInitialInfo();
            command = 0xFF;
        }
        if (initialInfoState == InitialInfoSequence.InitialInfoSeq_Rcv_TrackStatus) {
            command = checkAck(command, 0x9C);
        }
        if (initialInfoState == InitialInfoSequence.InitialInfoSeq_Snd_TrackLinkStatusRequest) {
            BleManager.getInstance().sendData(new byte[]{(byte) 0x9D, 0x00});
            stepInitialInfo();
            command = 0xFF;
        }
        if (initialInfoState == InitialInfoSequence.InitialInfoSeq_Rcv_TrackLinkStatus) {
            command = checkAck(command, 0x9E);
        }
        if (initialInfoState == InitialInfoSequence.InitialInfoSeq_Snd_TrackNameRequest) {
            BleManager.getInstance().sendData(new byte[]{(byte) 0xA4, 0x00});
            stepInitialInfo();
            command = 0xFF;
        }
        // Four 0xA5 frames in a row pass through the four track-name steps, one per frame, because
        // each match clears the command before the next block sees it. After the fourth, the state
        // reaches the mic-capsule request, which is sent in that same call.
        if (initialInfoState == InitialInfoSequence.InitialInfoSeq_Rcv_TrackName) {
            if (command == 0xA5) {
                initialInfoState = initialInfoState.next();
                resetTimer();
                command = 0xFF;
            }
            // A timeout at any track-name step jumps straight to the mic-capsule request, and the
            // send block below sends it in this call.
            if (aborted) {
                initialInfoState = InitialInfoSequence.InitialInfoSeq_Snd_MicCapsuleRequest;
                command = 0xFF;
            }
        }
        if (initialInfoState == InitialInfoSequence.InitialInfoSeq_Rcv_TrackName_1) {
            if (command == 0xA5) {
                initialInfoState = initialInfoState.next();
                resetTimer();
                command = 0xFF;
            }
            if (aborted) {
                initialInfoState = InitialInfoSequence.InitialInfoSeq_Snd_MicCapsuleRequest;
                command = 0xFF;
            }
        }
        if (initialInfoState == InitialInfoSequence.InitialInfoSeq_Rcv_TrackName_2) {
            if (command == 0xA5) {
                initialInfoState = initialInfoState.next();
                resetTimer();
                command = 0xFF;
            }
            if (aborted) {
                initialInfoState = InitialInfoSequence.InitialInfoSeq_Snd_MicCapsuleRequest;
                command = 0xFF;
            }
        }
        if (initialInfoState == InitialInfoSequence.InitialInfoSeq_Rcv_TrackName_3) {
            if (command == 0xA5) {
                initialInfoState = initialInfoState.next();
                resetTimer();
                command = 0xFF;
            }
            if (aborted) {
                initialInfoState = InitialInfoSequence.InitialInfoSeq_Snd_MicCapsuleRequest;
                command = 0xFF;
            }
        }
        if (initialInfoState == InitialInfoSequence.InitialInfoSeq_Snd_MicCapsuleRequest) {
            BleManager.getInstance().sendData(new byte[]{(byte) 0xCE, 0x00});
            stepInitialInfo();
            command = 0xFF;
        }
        if (initialInfoState == InitialInfoSequence.InitialInfoSeq_Rcv_MicCapsule) {
            command = checkAck(command, 0xCF);
        }
        if (initialInfoState == InitialInfoSequence.InitialInfoSeq_Snd_TrackPartsEnableRequest) {
            BleManager.getInstance().sendData(new byte[]{(byte) 0xC8, 0x00});
            stepInitialInfo();
            command = 0xFF;
        }
        if (initialInfoState == InitialInfoSequence.InitialInfoSeq_Rcv_TrackPartsEnable) {
            command = checkAck(command, 0xC9);
        }
        if (initialInfoState == InitialInfoSequence.InitialInfoSeq_Snd_CurrentPlayPathRequest) {
            BleManager.getInstance().sendData(new byte[]{(byte) 0xAB, 0x00});
            stepInitialInfo();
            command = 0xFF;
        }
        if (initialInfoState == InitialInfoSequence.InitialInfoSeq_Rcv_CurrentPlayPath) {
            // Either reply code counts, but the step only moves on once ResponseParser reports the
            // path as complete. Until then, frames with these codes are left unconsumed and the
            // step waits.
            if ( (command == 0xAC) || (command == 0xEB) ) {
                if (ResponseParser.instance.fileListState.pathReady) {
                    resetTimer();
                    initialInfoState = initialInfoState.next();
                    command = 0xFF;
                }
            }
            // Unlike the file-name step below, a timeout here moves the handshake on without the
            // path.
            if (aborted) {
                initialInfoState = initialInfoState.next();
                resetTimer();
                command = 0xFF;
            }
        }
        if (initialInfoState == InitialInfoSequence.InitialInfoSeq_Snd_CurrentPlayFileNameRequest) {
            BleManager.getInstance().sendData(new byte[]{(byte) 0xBE, 0x00});
            stepInitialInfo();
            command = 0xFF;
        }
        if (initialInfoState == InitialInfoSequence.InitialInfoSeq_Rcv_PlayFileName) {
            // Works like the path step, using the parser's fileNameReady flag. A timeout only
            // drops the frame and leaves the step unchanged.
            if ( (command == 0xBf) || (command == 0xEC) ) {
                if (ResponseParser.instance.recorderState.fileNameReady) {
                    resetTimer();
                    initialInfoState = initialInfoState.next();
                    command = 0xFF;
                }
            }
            if (aborted) {
                command = 0xFF;
            }
        }
        if (initialInfoState == InitialInfoSequence.InitialInfoSeq_Snd_LevelMeterPermission) {
            // The permission frames 0x83 to 0x89 all use the payload 0x01 0x01, and each is
            // acknowledged with 0x80. This first one is matched inline and the others go through
            // checkAck.
            BleManager.getInstance().sendData(new byte[]{(byte) 0x83, 0x01, 0x01});
            stepInitialInfo();
            command = 0xFF;
        }
        if (initialInfoState == InitialInfoSequence.InitialInfoSeq_Rcv_LevelMeterPermission_ACK) {
            if (command == 0x80) {
                resetTimer();
                initialInfoState = initialInfoState.next();
                command = 0xFF;
            }
            if (aborted) {
                command = 0xFF;
            }
        }
        if (initialInfoState == InitialInfoSequence.InitialInfoSeq_Snd_LimiterIndicatorPermission) {
            BleManager.getInstance().sendData(new byte[]{(byte) 0x84, 0x01, 0x01});
            stepInitialInfo();
            command = 0xFF;
        }
        if (initialInfoState == InitialInfoSequence.InitialInfoSeq_Rcv_LimiterIndicatorPermission_ACK) {
            command = checkAck(command, 0x80);
        }
        if (initialInfoState == InitialInfoSequence.InitialInfoSeq_Snd_ClipIndicatorPermission) {
            BleManager.getInstance().sendData(new byte[]{(byte) 0x85, 0x01, 0x01});
            stepInitialInfo();
            command = 0xFF;
        }
        if (initialInfoState == InitialInfoSequence.InitialInfoSeq_Rcv_ClipIndicatorPermission_ACK) {
            command = checkAck(command, 0x80);
        }
        if (initialInfoState == InitialInfoSequence.InitialInfoSeq_Snd_LocaterTimePermission) {
            BleManager.getInstance().sendData(new byte[]{(byte) 0x86, 0x01, 0x01});
            stepInitialInfo();
            command = 0xFF;
        }
        if (initialInfoState == InitialInfoSequence.InitialInfoSeq_Rcv_LocaterTimePermission_ACK) {
            command = checkAck(command, 0x80);
        }
        if (initialInfoState == InitialInfoSequence.InitialInfoSeq_Snd_TimecodePermission) {
            BleManager.getInstance().sendData(new byte[]{(byte) 0x87, 0x01, 0x01});
            stepInitialInfo();
            command = 0xFF;
        }
        if (initialInfoState == InitialInfoSequence.InitialInfoSeq_Rcv_TimecodePermission_ACK) {
            command = checkAck(command, 0x80);
        }
        if (initialInfoState == InitialInfoSequence.InitialInfoSeq_Snd_PowerStatusPermission) {
            BleManager.getInstance().sendData(new byte[]{(byte) 0x88, 0x01, 0x01});
            stepInitialInfo();
            command = 0xFF;
        }
        if (initialInfoState == InitialInfoSequence.InitialInfoSeq_Rcv_PowerStatusPermission_ACK) {
            command = checkAck(command, 0x80);
        }
        if (initialInfoState == InitialInfoSequence.InitialInfoSeq_Snd_RemainTimePermission) {
            BleManager.getInstance().sendData(new byte[]{(byte) 0x89, 0x01, 0x01});
            stepInitialInfo();
            command = 0xFF;
        }
        if (initialInfoState == InitialInfoSequence.InitialInfoSeq_Rcv_RemainTimePermission_ACK) {
            command = checkAck(command, 0x80);
            resetTimer();
        }
        // No frame is sent at this step. The state jumps straight to End, passing over the
        // ConnectFinished ACK step, and the End block below runs in the same call.
        if (initialInfoState == InitialInfoSequence.InitialInfoSeq_Snd_ConnectFinished) {
            initialInfoState = InitialInfoSequence.InitialInfoSeq_End;
        }
        // Finishing the handshake ends this sequence, marks the recorder as connected with status
        // 0, resets the menu hierarchy to level 0, and hands over to the menu receiver through
        // CommandQueue with a router for this controller.
        if (initialInfoState == InitialInfoSequence.InitialInfoSeq_End) {
            end();

            connectStatus = ConnectStatus.ConnectStatus_ConnectFinished;
            ResponseParser.instance.recorderState.setStatus(0);
            ResponseParser.instance.recorderState.setConnected(true);
            ResponseParser.instance.menuHierarchy.setLevel(0);
            ResponseParser.instance.menuHierarchy.clearLevels(true);
            CommandQueue.getInstance().startMenuReceiver(new EventRouter(this), (byte) 0, (byte) 0);
        }
    }
}
