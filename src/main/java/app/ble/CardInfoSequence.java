package app.ble;

import static app.ble.CardInfoSequence.CardInfoState.*;

import app.ui3.CallbackRegistry;

/**
 * Đọc thông tin thẻ SD (free/size/remain) để cập nhật state ứng dụng.
 * Sau khi đủ info, phát SD_INFO_DONE cho UI.
 */
public class CardInfoSequence extends Sequence {
    /**
     * Trạng thái hiện tại của quá trình gửi/chờ phản hồi cho từng bước truy vấn thẻ.
     */
    public CardInfoState state;
    /**
     * CardInfo đang được cập nhật trong ResponseParser.mediaInfo.
     */
    public ResponseParser.MediaInfo cardInfo;
    /**
     * Slot thẻ đang truy vấn.
     */
    public byte slot;

    /**
     * Bắt đầu truy vấn thông tin thẻ cho slot được truyền vào.
     */
    @Override
    public void start(Object[] args) {
        super.start(args);

        this.cardInfo = ResponseParser.instance.mediaInfo;
        cardInfo.valid = false;

        this.state = GetCardOptInfoSeq_Snd_ListInfo_CardFreeRequest;
        this.slot = (byte) args[0];
        handleFrame(new byte[]{0});
    }

    /**
     * Khởi tạo CardInfoSequence.
     */
    public CardInfoSequence(Sequence.SequenceCallback callback) {
        super(callback);
    }

    /**
     * Xử lý frame phản hồi và kết thúc khi đã đủ thông tin thẻ.
     */
    @Override
    public synchronized void handleFrame(byte[] data) {
        handleResponse(data);

        if (this.state == GetCardOptInfoSeq_End) {
            end();
            if (owner != null) {
                owner.onComplete(null);
            }
            CallbackRegistry.getInstance().notifyListeners("SD_INFO_DONE");
        }
    }

    /**
     * Gửi lệnh truy vấn thông tin thẻ SD/OPT cơ bản rồi tới các bước khác.
     */
    public final void handleResponse(byte[] data) {
        int command = data[0] & 0xff;

        if (state == GetCardOptInfoSeq_Snd_ListInfo_CardFreeRequest) {
            /* => 0xC4 0x02 0x06 <slot> */
            BleManager.getInstance().sendData(new byte[]{
                    (byte) 0xC4,
                    0x02,
                    0x06,
                    slot,
            });
            setTimeout(1000);

            state = state.next();
            /* state == GetCardOptInfoSeq_Rcv_ListInfo_CardFree */
            command = 0xff;
        }
        if (state == GetCardOptInfoSeq_Rcv_ListInfo_CardFree) {
            if (command == 0xC4) {
                if (data[2] == 0x07) {
                    state = state.next();
                    /* state == GetCardOptInfoSeq_Snd_ListInfo_SizeRequest */
                    command = 0xff;
                }
                resetTimer();
            }
            if (aborted) {
                state = GetCardOptInfoSeq_Snd_ListInfo_CardFreeRequest;
                resetTimer();
                handleFrame(new byte[]{
                        (byte) 0x00,
                });
                return;
            }
        }
        if (state == GetCardOptInfoSeq_Snd_ListInfo_SizeRequest) {
            /* => 0xC4 0x03 0x00 <slot & 0x7f> <slot >> 7> */
            BleManager.getInstance().sendData(new byte[]{
                    (byte) 0xC4,
                    0x03,
                    0x00,
                    (byte) (slot & 0x7f),
                    FinderSequence.highSevenBits(slot),
            });
            setTimeout(1000);

            state = state.next();
            /* state == GetCardOptInfoSeq_Rcv_ListInfo_Size */
            command = 0xff;
        }
        if (state == GetCardOptInfoSeq_Rcv_ListInfo_Size) {
            if (command == 0xC4 && data[2] == 0x01) {
                resetTimer();

                state = state.next();
                /* state == GetCardOptInfoSeq_Snd_ListInfo_CardRemainRequest */
                command = 0xff;
            }
            if (aborted) {
                state = GetCardOptInfoSeq_Snd_ListInfo_SizeRequest;
                resetTimer();
                handleFrame(new byte[]{
                        (byte) 0x00,
                });
                return;
            }
        }
        if (state == GetCardOptInfoSeq_Snd_ListInfo_CardRemainRequest) {
            /* => 0xC4 0x02 0x08 <slot> */
            BleManager.getInstance().sendData(new byte[]{
                    (byte) 0xC4,
                    0x02,
                    0x08,
                    slot,
            });
            setTimeout(1000);

            state = state.next();
            /* state == GetCardOptInfoSeq_Rcv_ListInfo_CardRemain */
            command = 0xff;
        }
        if (state == GetCardOptInfoSeq_Rcv_ListInfo_CardRemain) {
            if (command == 0xC4 && data[2] == 0x09) {
                resetTimer();

                state = state.next();
                /* state == GetCardOptInfoSeq_End */
                cardInfo.valid = true;
            }
            if (aborted) {
                state = GetCardOptInfoSeq_Snd_ListInfo_CardRemainRequest;
                resetTimer();
                handleFrame(new byte[]{
                        (byte) 0x00,
                });
                return;
            }
        }
    }

    /**
     * Trạng thái nội bộ của CardInfoSequence.
     */
    public enum CardInfoState {
        /**
         * Các trạng thái nội bộ của CardInfoSequence.
         */
        GetCardOptInfoSeq_Stop,
        GetCardOptInfoSeq_Init,
        GetCardOptInfoSeq_Snd_ListInfo_CardFreeRequest,
        GetCardOptInfoSeq_Rcv_ListInfo_CardFree,
        GetCardOptInfoSeq_Snd_ListInfo_SizeRequest,
        GetCardOptInfoSeq_Rcv_ListInfo_Size,
        GetCardOptInfoSeq_Snd_ListInfo_CardRemainRequest,
        GetCardOptInfoSeq_Rcv_ListInfo_CardRemain,
        GetCardOptInfoSeq_End {
            @Override
            public CardInfoState next() {
                return this;
            }
        };

        /**
         * Chuyển sang trạng thái tiếp theo của chuỗi xử lý.
         */
        public CardInfoState next() {
            return CardInfoState.values()[this.ordinal() + 1];
        }
    }
}
