/*
 * Gathers static helpers shared by the screens. The fragment helpers build transactions on
 * MainActivity.instance's support fragment manager: they add pages to R.id.dynamicView with a
 * back-stack entry and slide animations, and remove pages by tag. currentScreen records the active
 * Screen for other code to read. The rest turn byte ranges into text, tidy names, and run work on
 * the main thread. Every fragment call, and every call made off the main thread, reads
 * MainActivity.instance, so it must be set first.
 */
package app.ui3;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import jp.co.galsalin.f3control.MainActivity;
import jp.co.galsalin.f3control.R;

public class FragmentNavigator {
    /**
     * Null until the first setCurrentScreen call; ItemClickSupport's click listener reads it.
     */
    public static Screen currentScreen;

    /**
     * Does nothing when no fragment has this tag. Removes the tagged page, which callers do when
     * leaving it; the animations mirror addFragment, so it slides out to the right.
     */
    public static void removeFragmentByTag(String tag) {
        FragmentManager fm = MainActivity.instance.getSupportFragmentManager();
        Fragment fragment = MainActivity.instance.getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment != null) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right,
                    R.anim.enter_from_right, R.anim.exit_to_left);
            ft.remove(fragment);
            ft.commit();
        }
    }

    // Packs the low bits of each 3-byte group into one UTF-16 code unit.
    public static void appendUtf16Bits(byte[] bytes, int begin, int end, StringBuilder sb) {
        // Reads three bytes per step from begin while i < end. When end - begin is not a multiple
        // of 3, the last group reads past end, and it throws if that runs off the array.
        for (int i = begin; i < end; i += 3) {
            byte b0 = bytes[i + 0];
            byte b1 = bytes[i + 1];
            byte b2 = bytes[i + 2];

            // Bits 6..0 of b0 become the low seven bits of the code unit, bit 0 of b1 becomes bit
            // 7, bits 6..1 of b1 become bits 13..8, and bits 1..0 of b2 become bits 15..14; the
            // rest are dropped. For example, b0=0x41, b1=0x01, b2=0x00 give bs={0x00,0xC1}, the
            // character U+00C1.
            byte[] bs = new byte[2];
            if ((b2 & 2) != 0) bs[0] |= 128;
            if ((b2 & 1) != 0) bs[0] |= 64;
            if ((b1 & 64) != 0) bs[0] |= 32;
            if ((b1 & 32) != 0) bs[0] |= 16;
            if ((b1 & 16) != 0) bs[0] |= 8;
            if ((b1 & 8) != 0) bs[0] |= 4;
            if ((b1 & 4) != 0) bs[0] |= 2;
            if ((b1 & 2) != 0) bs[0] |= 1;
            if ((b1 & 1) != 0) bs[1] |= 128;
            if ((b0 & 64) != 0) bs[1] |= 64;
            if ((b0 & 32) != 0) bs[1] |= 32;
            if ((b0 & 16) != 0) bs[1] |= 16;
            if ((b0 & 8) != 0) bs[1] |= 8;
            if ((b0 & 4) != 0) bs[1] |= 4;
            if ((b0 & 2) != 0) bs[1] |= 2;
            if ((b0 & 1) != 0) bs[1] |= 1;

            // With no byte-order mark, the UTF_16 charset decodes big-endian, so bs[0] is the high
            // byte.
            sb.append(new String(bs, StandardCharsets.UTF_16));
        }
    }

    /**
     * Returns false for a null fragment, otherwise whatever isVisible() returns: screens are
     * hidden, not removed, so a hidden screen counts as closed.
     */
    public static boolean isFragmentOpening(Fragment fragment) {
        Log.i("D378", "check isFragmentOpening");
        if (fragment == null || !fragment.isVisible()) {
            return false;
        }
        else {
            Log.i("D378", "isFragmentOpening");
            return true;
        }
    }

    /**
     * Adds the page on top of whatever already sits in R.id.dynamicView rather than replacing it,
     * and records an unnamed back-stack entry so Back pops it with the reverse slide. commit()
     * only schedules the transaction, so findFragmentByTag(tag) may not see the fragment straight
     * after this returns.
     */
    public static void addFragment(Fragment fragment, String tag) {
        FragmentManager fm = MainActivity.instance.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left,
                R.anim.enter_from_left, R.anim.exit_to_right);
        ft.add(R.id.dynamicView, fragment, tag);
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * The field is assigned before the log line, so a null argument still clears currentScreen and
     * then throws NullPointerException from toString().
     */
    public static void setCurrentScreen(Screen screen) {
        FragmentNavigator.currentScreen = screen;
        Log.i("D378", "CURRENT SCREEN: " + currentScreen.toString());
    }

    /**
     * The int given to each constant is discarded; it equals ordinal() anyway. The public fragment
     * field is one mutable slot per constant, shared by all code.
     */
    public enum Screen {
        HOME(0),
        MENU(1),
        MENU_PICKER(2),
        FINDER(3),
        FINDER_INFO(4),
        EDITOR(5),
        PFL(6),
        PFL_LIST(7),
        PFL_PICKER(8),
        META(9);

        public Fragment fragment;

        Screen(int id) {}

        /**
         * MENU_PICKER, PFL_LIST and PFL_PICKER fall to the default and print as an empty string.
         * FINDER_INFO prints with a space.
         */
        @Override
        public String toString() {
            switch (this) {
                case HOME: return "HOME";
                case MENU: return "MENU";
                case FINDER: return "FINDER";
                case FINDER_INFO: return "FINDER INFO";
                case EDITOR: return "EDITOR";
                case PFL: return "PFL";
                case META: return "META";
                default: return "";
            }
        }
    }

    static {
        new ArrayList<>();
    }

    /**
     * Empties the builder in place, so every holder of the same builder sees it cleared.
     */
    public static void clearBuilder(StringBuilder sb) {
        sb.delete(0, sb.length());
    }

    /**
     * The third String argument is a length, so end acts as a byte count from begin, capped at the
     * bytes left. For example, begin 2 and end 10 on an 8-byte array decode 6 bytes, indices 2
     * through 7. Bytes above 0x7F decode to the replacement character.
     */
    public static void appendAscii(byte[] bytes, int begin, int end, StringBuilder sb) {
        sb.append(new String(bytes, begin, Math.min(end, bytes.length - begin), StandardCharsets.US_ASCII));
    }

    /**
     * Maps index 0 to GB, 1 to MB and 2 to KB, so a larger index means a smaller unit; any other
     * index gives three dashes.
     */
    public static String unitName(int unitIndex) {
        switch (unitIndex) {
            case 2: return "KB";
            case 1: return "MB";
            case 0: return "GB";
            default: return "---";
        }
    }

    /**
     * Draws the view at its current size and position. A view not yet measured has width or height
     * 0, which makes createBitmap throw IllegalArgumentException.
     */
    public static Bitmap viewToBitmap(View view){
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
        view.draw(canvas);
        return bitmap;
    }

    /**
     * Strips every trailing NUL, so AB followed by two NULs becomes AB; null is passed through.
     */
    public static String trimTrailingNulls(String text) {
        while (text != null && text.endsWith("\0")) {
            text = text.substring(0, text.length()-1);
        }
        return text;
    }

    /**
     * Unlike trimTrailingNulls, deletes at most one NUL from the end; an empty builder is left as
     * is.
     */
    public static void removeTrailingNull(StringBuilder name) {
        // find null at end
        if (name.length() > 0 && name.substring(name.length() - 1).equals("\0")) {
            name.deleteCharAt(name.length() - 1);
        }
    }

    /**
     * Keeps the first two characters and drops the third, so SD1X becomes SDX; a null name throws
     * NullPointerException.
     */
    public static String removeSd1Prefix(String name) {
        if (name.startsWith("SD1")) {
            name = name.substring(0, 2) + name.substring(3);
        }
        return name;
    }

    /**
     * On the main thread the task runs at once, before this returns. Elsewhere it is handed to
     * MainActivity.instance, which must be set, and runs later on the main thread.
     */
    public static void runOnUiThread(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        }
        else {
            MainActivity.instance.runOnUiThread(task);
        }
    }

    /**
     * Queues the task on the main thread, to run after the current message.
     */
    public static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

}
