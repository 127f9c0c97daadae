/*
 * Sends a fixed chain of seven enable commands to the device through BleManager, one at a time,
 * and waits for an 0x80 acknowledgement after each before sending the next. start puts the state
 * back to Init and pushes a placeholder frame, and each later frame handed to handleFrame moves
 * the same state machine on. The state field is the only progress kept between calls. Each send
 * arms a 1000 ms timeout. A matching acknowledgement resets the timer, and an abort skips the
 * pending step.
 */
package app.ble;

import static app.ble.PermissionEnableSequence.PermissionEnableState.*;

/**
 * Yêu cầu thiết bị bật/xác nhận các quyền đo: mức, limiter, clip, timecode,
 * power status, locate time, v.v.
 */
public class PermissionEnableSequence extends Sequence {
    /**
     * Trạng thái hiện tại của quá trình gửi/chờ ACK cho từng quyền.
     */
    public PermissionEnableState state;

    /**
     * Khởi tạo PermissionEnableSequence.
     */
    public PermissionEnableSequence() {
        // Passes null as the callback. Reaching End here only calls end(), with no completion call
        // and no registry event.
        super(null);
    }

    /**
     * Xử lý frame phản hồi ACK của thiết bị cho lệnh bật quyền đo.
     */
    @Override
    public synchronized void handleFrame(byte[] data) {
        // The first byte is masked to 0..255, so a signed byte such as (byte) 0x80 compares equal
        // to 0x80 and not to -128.
        int command = data[0] & 0xff;

        // The blocks below are plain ifs in order, not else-ifs, so one call can run several
        // steps. An ACK in a Rcv block moves straight into the next Snd block and sends its
        // command in the same call.
        if (state == PermissionEnableSeq_Init) {
            state = state.next();
        }
        // Each command is three bytes: a per-permission code from 0x83 to 0x89, then 0x01, 0x01.
        if (state == PermissionEnableSeq_Snd_LevelMeterPermission) {
            BleManager.getInstance().sendData(new byte[]{
                    (byte) 0x83, 0x01, 0x01,
            });
            setTimeout(1000);

            // After a send, command is forced to 0xff so the Rcv block just below cannot take the
            // frame that caused this send as its ACK.
            state = state.next();
            /* state == PermissionEnableSeq_Rcv_LevelMeterPermission_ACK */
            command = 0xff;
        }
        if (state == PermissionEnableSeq_Rcv_LevelMeterPermission_ACK) {
            // Only 0x80 counts as an ACK, and it is not tied to the command just sent. Any other
            // first byte leaves the state unchanged and waits for the next frame or the timeout.
            if (command == 0x80) {
                resetTimer();
                state = state.next();
                /* state == PermissionEnableSeq_Snd_LimiterIndicatorPermission */
                command = 0xff;
            }
            // Unlike a matched ACK, an abort does not reset the timer. It moves to the next send
            // without resending this one, so a silent device still gets the remaining commands.
            if (aborted) {
                state = state.next();
                command = 0xff;
            }
        }
        if (state == PermissionEnableSeq_Snd_LimiterIndicatorPermission) {
            BleManager.getInstance().sendData(new byte[]{
                    (byte) 0x84, 0x01, 0x01,
            });
            setTimeout(1000);

            state = state.next();
            /* state == PermissionEnableSeq_Rcv_LimiterIndicatorPermission_ACK */
            command = 0xff;
        }
        if (state == PermissionEnableSeq_Rcv_LimiterIndicatorPermission_ACK) {
            if (command == 0x80) {
                resetTimer();
                state = state.next();
                /* state == PermissionEnableSeq_Snd_ClipIndicatorPermission */
                command = 0xff;
            }
            if (aborted) {
                state = state.next();
                command = 0xff;
            }
        }
        if (state == PermissionEnableSeq_Snd_ClipIndicatorPermission) {
            BleManager.getInstance().sendData(new byte[]{
                    (byte) 0x85, 0x01, 0x01,
            });
            setTimeout(1000);

            state = state.next();
            /* state == PermissionEnableSeq_Rcv_ClipIndicatorPermission_ACK */
            command = 0xff;
        }
        if (state == PermissionEnableSeq_Rcv_ClipIndicatorPermission_ACK) {
            if (command == 0x80) {
                resetTimer();
                state = state.next();
                /* state == PermissionEnableSeq_Snd_LocaterTimePermission */
                command = 0xff;
            }
            if (aborted) {
                state = state.next();
                command = 0xff;
            }
        }
        if (state == PermissionEnableSeq_Snd_LocaterTimePermission) {
            BleManager.getInstance().sendData(new byte[]{
                    (byte) 0x86, 0x01, 0x01,
            });
            setTimeout(1000);

            state = state.next();
            /* state == PermissionEnableSeq_Rcv_LocaterTimePermission_ACK */
            command = 0xff;
        }
        if (state == PermissionEnableSeq_Rcv_LocaterTimePermission_ACK) {
            if (command == 0x80) {
                resetTimer();
                state = state.next();
                /* state == PermissionEnableSeq_Snd_TimecodePermission */
                command = 0xff;
            }
            if (aborted) {
                state = state.next();
                command = 0xff;
            }
        }
        if (state == PermissionEnableSeq_Snd_TimecodePermission) {
            BleManager.getInstance().sendData(new byte[]{
                    (byte) 0x87, 0x01, 0x01,
            });
            setTimeout(1000);

            state = state.next();
            /* state == PermissionEnableSeq_Rcv_TimecodePermission_ACK */
            command = 0xff;
        }
        if (state == PermissionEnableSeq_Rcv_TimecodePermission_ACK) {
            if (command == 0x80) {
                resetTimer();
                state = state.next();
                /* state == PermissionEnableSeq_Snd_PowerStatusPermission */
                command = 0xff;
            }
            if (aborted) {
                state = state.next();
                command = 0xff;
            }
        }
        if (state == PermissionEnableSeq_Snd_PowerStatusPermission) {
            BleManager.getInstance().sendData(new byte[]{
                    (byte) 0x88, 0x01, 0x01,
            });
            setTimeout(1000);

            state = state.next();
            /* state == PermissionEnableSeq_Rcv_PowerStatusPermission_ACK */
            command = 0xff;
        }
        if (state == PermissionEnableSeq_Rcv_PowerStatusPermission_ACK) {
            if (command == 0x80) {
                resetTimer();
                state = state.next();
                /* state == PermissionEnableSeq_Snd_RemainTimePermission */
                command = 0xff;
            }
            if (aborted) {
                state = state.next();
                command = 0xff;
            }
        }
        // Last command in the chain. Its ACK or abort leads to End.
        if (state == PermissionEnableSeq_Snd_RemainTimePermission) {
            BleManager.getInstance().sendData(new byte[]{
                    (byte) 0x89, 0x01, 0x01,
            });
            setTimeout(1000);

            state = state.next();
            /* state == PermissionEnableSeq_Rcv_RemainTimePermission_ACK */
            command = 0xff;
        }
        if (state == PermissionEnableSeq_Rcv_RemainTimePermission_ACK) {
            if (command == 0x80) {
                resetTimer();
                state = state.next();
                /* state == PermissionEnableSeq_End */
                command = 0xff;
            }
            if (aborted) {
                state = state.next();
                command = 0xff;
            }
        }
        // Also reached in the same call as the final ACK, since the state was just advanced above.
        if (state == PermissionEnableSeq_End) {
            end();
        }
    }

    /**
     * Bắt đầu sequence từ trạng thái Init.
     */
    @Override
    public void start(Object[] args) {
        super.start(args);
        // State is set after super.start, so a sequence run before starts again from the first
        // command.
        this.state = PermissionEnableSeq_Init;
        // The 0xff placeholder matches no ACK, so this call only passes Init and sends the level
        // meter command right away.
        handleFrame(new byte[]{
                (byte) 0xff,
        });
    }

    /**
     * Trạng thái nội bộ của PermissionEnableSequence.
     */
    public enum PermissionEnableState {
        /**
         * Các trạng thái nội bộ của PermissionEnableSequence.
         */
        PermissionEnableSeq_Init,
        /**
         * Order of the constants is the order of sending, because next() steps by ordinal. Each
         * Snd state must stay directly before its Rcv state.
         */
        PermissionEnableSeq_Snd_LevelMeterPermission,
        PermissionEnableSeq_Rcv_LevelMeterPermission_ACK,
        PermissionEnableSeq_Snd_LimiterIndicatorPermission,
        PermissionEnableSeq_Rcv_LimiterIndicatorPermission_ACK,
        PermissionEnableSeq_Snd_ClipIndicatorPermission,
        PermissionEnableSeq_Rcv_ClipIndicatorPermission_ACK,
        PermissionEnableSeq_Snd_LocaterTimePermission,
        PermissionEnableSeq_Rcv_LocaterTimePermission_ACK,
        PermissionEnableSeq_Snd_TimecodePermission,
        PermissionEnableSeq_Rcv_TimecodePermission_ACK,
        PermissionEnableSeq_Snd_PowerStatusPermission,
        PermissionEnableSeq_Rcv_PowerStatusPermission_ACK,
        PermissionEnableSeq_Snd_RemainTimePermission,
        PermissionEnableSeq_Rcv_RemainTimePermission_ACK,
        /**
         * Overrides next() to return itself, so advancing from End stays at End instead of
         * indexing past the end of values().
         */
        PermissionEnableSeq_End {
            @Override
            public PermissionEnableState next() {
                return this;
            }
        };

        /**
         * Chuyển sang trạng thái tiếp theo của chuỗi xử lý.
         */
        public PermissionEnableState next() {
            // Example: Init has ordinal 0, so values()[1] gives Snd_LevelMeterPermission.
            // Snd_RemainTimePermission (13) gives Rcv_RemainTimePermission_ACK (14).
            return PermissionEnableState.values()[this.ordinal() + 1];
        }
    }
}
