/*
 * Sends the phone's current local date and time to the device over BLE when OK is pressed in the
 * date/time dialog. Each field is formatted separately from one Date, parsed into a byte and
 * packed seconds first after two fixed leading bytes.
 */
package menu;

import android.content.DialogInterface;

import app.ble.BleManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class SetTimeClickListener implements DialogInterface.OnClickListener {

  public static final SetTimeClickListener INSTANCE = new SetTimeClickListener();

  @Override
  public final void onClick(DialogInterface dialog, int whichButton) {
    DateFormat format1 = new SimpleDateFormat("yyyy", Locale.ENGLISH);
    DateFormat format2 = new SimpleDateFormat("MM", Locale.ENGLISH);
    DateFormat format3 = new SimpleDateFormat("dd", Locale.ENGLISH);
    DateFormat format4 = new SimpleDateFormat("HH", Locale.ENGLISH);
    DateFormat format5 = new SimpleDateFormat("mm", Locale.ENGLISH);
    DateFormat format6 = new SimpleDateFormat("ss", Locale.ENGLISH);

    // All six fields come from this one instant, so they cannot straddle a change of second or
    // minute.
    Date date = new Date(System.currentTimeMillis());

    String year  = format1.format(date);
    String month = format2.format(date);
    String day   = format3.format(date);
    String hour  = format4.format(date);
    String min   = format5.format(date);
    String sec   = format6.format(date);

    int yearInt = Integer.parseInt(year);
    // Only the last two digits of the year are kept, so the value lies from 0 to 99 and fits a
    // byte.
    yearInt = yearInt % 100;
    year = String.valueOf(yearInt);

    byte y = Byte.parseByte(year);
    byte mon = Byte.parseByte(month);
    byte d = Byte.parseByte(day);
    byte m = Byte.parseByte(min);
    byte s = Byte.parseByte(sec);
    byte h = Byte.parseByte(hour);

    // Fields go in the order seconds, minutes, hours, day, month, two-digit year.
    byte[] data = {
        (byte) 0xA9,
        0x06,
        s,
        m,
        h,
        d,
        mon,
        y
    };

    BleManager.getInstance().sendData(data);
  }
}
