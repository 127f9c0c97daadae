/*
 * Stores one setting change for a category in ResponseParser's shared state and sends a matching
 * frame through BleManager. The category's ordinal picks the field and the frame layout: the byte
 * -95, a length byte counting the bytes after it, a command byte, then the slot for per-track
 * settings, then the value.
 */
package app.ble;

import android.util.Log;

import app.core.EnumTables;
import app.picker.PflFragment;
import app.util.LogText;

/**
 * Sends a per-slot category change to the device and stores the new value
 * in {@link ResponseParser}'s state.
 */
public class CategorySender {
    public static void sendCategory(int value, byte slot, PflFragment.Category category) {
        Log.i("UI_LOG", LogText.begin("Send category ").append(category.toString()).toString());
        // Ordinals above 4 match no case, so nothing is stored and no frame is sent.
        switch(category.ordinal()) {
            case 0:
                // tracks has two entries, so slot must be 0 or 1. The stored value goes through
                // EnumTables.toCode4, while the frame carries the raw value cut to one byte.
                ResponseParser.instance.recorderState.tracks[slot].inputSource = EnumTables.toCode4(value);
                BleManager.getInstance().sendData(
                        new byte[]{(byte)-95, (byte)3, (byte)52, slot, (byte)value});
                break;
            case 1:
                // The slot is ignored here, so the length byte is 2, covering the command and the
                // value.
                ResponseParser.instance.deviceSettings.phantomVoltage = value;
                BleManager.getInstance().sendData(
                        new byte[]{(byte)-95, (byte)2, (byte)14, (byte)value});
                break;
            case 2:
                ResponseParser.instance.recorderState.tracks[slot].hpf = value;
                BleManager.getInstance().sendData(
                        new byte[]{(byte)-95, (byte)3, (byte)7, slot, (byte)value});
                break;
            case 3:
                ResponseParser.instance.recorderState.tracks[slot].phaseInvert = value;
                BleManager.getInstance().sendData(
                        new byte[]{(byte)-95, (byte)3, (byte)11, slot, (byte)value});
                break;
            case 4:
                ResponseParser.instance.recorderState.tracks[slot].inputDelay = value;
                // The length byte 4 covers the command, slot and two value bytes. For example, 200
                // goes out as 200 & 127 = 72, followed by FinderSequence.highSevenBits(200).
                BleManager ble = BleManager.getInstance();
                // Value is sent as low 7 bits followed by the high bits.
                byte[] buf = new byte[]{(byte)-95, (byte)4, (byte)17, slot, (byte)(value & 127), FinderSequence.highSevenBits(value)};
                ble.sendData(buf);
        }

    }
}
