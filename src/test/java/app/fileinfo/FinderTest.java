/*
 * Checks the finder screen end to end and the frame rules it rests on. The launched tests reach
 * the finder through openFinder, which opens the menu against a Recorder and taps its FINDER row.
 * They then step through cards, folders and takes with tap and btnReturn, reading rows and
 * matching rec.writes through wrote. The other tests push frames straight into the GATT callback
 * with feed, or fill the parser's model by hand, so they need no launch. ResponseParser and the
 * link are shared statics, so startAnew drops the link and rebuilds the parser after every test.
 */
package app.fileinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.ble.BleManager;
import app.ble.CardInfoSequence;
import app.ble.CommandQueue;
import app.ble.FinderSequence;
import app.ble.ResponseParser;
import app.ui3.FragmentNavigator;
import app.ui3.FragmentNavigator.Screen;
import jp.co.galsalin.f3control.MainActivity;
import jp.co.galsalin.f3control.R;
import menu.MenuTest;
import standin.Recorder;
import standin.Start;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class FinderTest {
    MainActivity activity;
    /**
     * Stays null in the tests that never call openFinder, which is how startAnew knows there is no
     * link to drop.
     */
    Recorder rec;

    // Jobs 15-16 from the connected home screen: menu button, then the menu's FINDER row.
    FinderFragment openFinder() throws Exception {
        rec = new Recorder(RuntimeEnvironment.getApplication(), "00:11:22:33:44:55", "RC0001");
        activity = MenuTest.openMenu(rec);
        // The recorder's fifth root item is FINDER.
        ((RecyclerView) activity.findViewById(R.id.menuRecycle)).getChildAt(4).performClick();
        Start.run(40);
        // findFragmentByTag returns null when no fragment carries the tag, so the tests depend on
        // the run above having let the finder open.
        return (FinderFragment) activity.getSupportFragmentManager().findFragmentByTag("FinderFragment");
    }

    // Tests of one class share the app's statics: the link drops as a lost connection does, so the
    // next launch finds the app disconnected and scanning, and the model starts anew.
    @After
    public void startAnew() throws Exception {
        if (rec != null) {
            // Dropping the link and running 20 steps lets the app take its disconnect path before
            // the next test launches.
            rec.dropLink();
            Start.run(20);
        }
        // The parser's instance is static, so without these two steps a later test would read this
        // test's parsed card, folder or take values.
        ResponseParser.instance = null;
        ResponseParser.init();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static List<String> rows(FinderFragment finder) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < finder.recyclerView.getChildCount(); i++) {
            names.add(text(finder.recyclerView.getChildAt(i), R.id.finder_item_category));
        }
        return names;
    }

    static void tap(FinderFragment finder, int row) throws Exception {
        finder.recyclerView.getChildAt(row).performClick();
        Start.run(40);
    }

    /**
     * Bytes are compared unsigned, so callers pass 0xCD rather than (byte) 0xCD; the lengths must
     * match too, so wrote(0xCD, 1) does not match a write of CD 01 01.
     */
    boolean wrote(int... frame) {
        for (byte[] w : rec.writes) {
            boolean same = w.length == frame.length;
            for (int i = 0; same && i < w.length; i++) same = (w[i] & 0xFF) == frame[i];
            if (same) return true;
        }
        return false;
    }

    @Test
    public void finderShowsCardInfoBrowsesAndExits() throws Exception {
        FinderFragment finder = openFinder();
        // CD 01 01 goes out on entering the finder; CD 01 00 goes out on leaving, checked at the
        // end.
        assertTrue(wrote(0xCD, 1, 1));
        assertEquals(List.of("SD:FIELD", "SD2:BACKUP"), rows(finder));
        assertTrue(finder.cardInfo.isShown());
        assertEquals(" : 62GB", finder.txtFreeVal.getText().toString());
        assertEquals(" : 64GB", finder.txtSizeVal.getText().toString());
        assertEquals(" : 48h28", finder.txtRemainVal.getText().toString());

        tap(finder, 0);
        assertEquals(List.of("240501", "240502"), rows(finder));
        // The card panel shows only at the top level, where the rows are cards.
        assertFalse(finder.cardInfo.isShown());
        tap(finder, 0);
        assertEquals(List.of("240501_001", "240501_002", "\u30a4\u30f3\u30bf\u30d3\u30e5\u30fc"), rows(finder));
        // The path is the card, then the open folder, each followed by a slash; after one return
        // it reads Path:SD/.
        assertEquals("Path:SD/240501/", finder.txtCurrentPath.getText().toString());

        finder.btnReturn.performClick();
        Start.run(40);
        assertEquals(List.of("240501", "240502"), rows(finder));
        assertEquals("Path:SD/", finder.txtCurrentPath.getText().toString());
        assertFalse(finder.cardInfo.isShown());
        finder.btnReturn.performClick();
        tap(finder, 0); // at once, while the top level loads: ignored
        assertEquals(List.of("SD:FIELD", "SD2:BACKUP"), rows(finder));
        assertTrue(finder.cardInfo.isShown());

        // From the top level, return leaves the finder: CD 01 00 is written, the menu is current
        // and the fragment is removed.
        finder.btnReturn.performClick();
        Start.run(20);
        assertTrue(wrote(0xCD, 1, 0));
        assertEquals(Screen.MENU, FragmentNavigator.currentScreen);
        assertFalse(finder.isAdded());
    }

    @Test
    public void takeShowsItsInfoAndPlayReturnsHome() throws Exception {
        FinderFragment finder = openFinder();
        // Card 0, folder 0, then row 1, the take 240501_002.
        tap(finder, 0);
        tap(finder, 0);
        tap(finder, 1);
        View info = activity.getSupportFragmentManager().findFragmentByTag("InformationFileFragment").getView();
        assertEquals("240501_002", text(info, R.id.menu_title));
        assertEquals(" : 01:02:03", text(info, R.id.txtLengthVal));
        assertEquals(" : 48kHz/32bit Float", text(info, R.id.txtFormatVal));
        assertEquals(" : 24/05/01", text(info, R.id.txtDateVal));
        assertEquals(" : 10:02:05", text(info, R.id.txtTimeVal));
        // The path joins card, folder and take name with the .WAV extension for this take's
        // format.
        assertEquals("SD/240501/240501_002.WAV", text(info, R.id.txtPathValAnime));

        info.findViewById(R.id.btnPlay).performClick();
        // After Play, the recorder holds the chosen take and the app is back home showing its
        // name.
        Start.run(60);
        assertEquals("240501_002", rec.take.name);
        assertEquals(3, rec.transport);
        assertEquals(Screen.HOME, FragmentNavigator.currentScreen);
        assertEquals("240501_002", text(activity.findViewById(R.id.dynamicView), R.id.fileName));
    }

    // Rules the jobs rest on, without a launch.

    static void feed(int... frame) {
        byte[] data = new byte[frame.length];
        // Each int is cast to a byte, so 0xBD becomes -67 in the array, the same bits the recorder
        // sends.
        for (int i = 0; i < frame.length; i++) data[i] = (byte) frame[i];
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.randomUUID(), 0, 0);
        c.setValue(data);
        // The callback is called directly with a null gatt, in place of a notification arriving.
        BleManager.getInstance().gattCallback.onCharacteristicChanged(null, c);
    }

    @Test
    public void pathCharactersGoOutAsThreeSevenBitGroups() {
        // Example: 0x30A4 (12452) splits into 0x24, 0x61 and 0, and 0x24 | 0x61 << 7 gives 12452
        // back.
        for (int v = 1; v <= 0xFFFF; v++) {
            if (Character.isSurrogate((char) v)) continue;
            FinderSequence.encodeCharToBuffer(String.valueOf((char) v));
            int[] b = FinderSequence.codeBuffer;
            // Three groups of seven bits cover sixteen, so the top group holds at most two bits:
            // 0xFFFF >> 14 is 3.
            assertTrue(b[0] < 0x80 && b[1] < 0x80 && b[2] < 4);
            assertEquals(v, b[0] | b[1] << 7 | b[2] << 14);
        }
    }

    @Test
    public void listingReadsTheCountAndBothNameChunkLayouts() {
        ResponseParser.init();
        ResponseParser.FinderData data = ResponseParser.instance.finderData;
        // With no sequence current, the count frame still fills total: 5 + (2 << 7) = 261.
        CommandQueue.getInstance().current = null;
        feed(0xBD, 2, 5, 2);
        assertEquals(5 + (2 << 7), data.total);

        // The sequence is put in the state that waits for the count, as though it had just sent
        // its request.
        FinderSequence listing = new FinderSequence();
        listing.running = true;
        listing.state = FinderSequence.FinderState.GetFileListSeq_Rcv_FileNumber;
        CommandQueue.getInstance().current = listing;
        data.clear();
        feed(0xBD, 2, 2, 0);
        // ASCII: BE n 00 type sizeLo sizeHi name..., then BE n k name... up to the 0 byte.
        feed(0xBE, 18, 0, 0, 20, 0, 'A', '_', 'L', 'O', 'N', 'G', '_', 'T', 'A', 'K', 'E', '_', 'N', 'A');
        // The first chunk ends without a 0 byte, so the name is still open.
        assertFalse(data.entries[0].done);
        feed(0xBE, 7, 1, 'M', 'E', '_', '0', '1', 0);
        // UTF-16 (7-bit triples): EA n 00 type sizeLo sizeHi and four characters, then EA n k and
        // the rest; the size in bytes ends the name.
        int[] head = {0xEA, 16, 0, 3, 24, 0}, rest = {0xEA, 13, 1};
        String name = "\u30a4\u30f3\u30bf\u30d3\u30e5\u30fc_1";
        int[] first = Arrays.copyOf(head, 18), second = Arrays.copyOf(rest, 15);
        for (int i = 0; i < 8; i++) {
            int[] to = i < 4 ? first : second;
            // Characters start after the six header bytes in the first chunk and after three in
            // the second.
            int at = i < 4 ? 6 + 3 * i : 3 + 3 * (i - 4);
            char v = name.charAt(i);
            to[at] = v & 0x7F;
            to[at + 1] = v >> 7 & 0x7F;
            to[at + 2] = v >> 14;
        }
        feed(first);
        feed(second);

        assertEquals("A_LONG_TAKE_NAME_01", data.entries[0].name.toString());
        // flags carry the chunk's type byte: 0 for the ASCII entry, 3 for the UTF-16 one.
        assertEquals(0, data.entries[0].flags);
        assertEquals(name, data.entries[1].name.toString());
        assertEquals(3, data.entries[1].flags);
        assertTrue(data.entries[1].done && data.complete);
        // With both entries done, the sequence moves on to acknowledge the dump.
        assertEquals(FinderSequence.FinderState.GetFileListSeq_Rcv_DataDumpProcessed_ACK, listing.state);
    }

    @Test
    public void cardInfoPanelShowsUnitsAndRemainForms() {
        ResponseParser.init();
        FragmentNavigator.setCurrentScreen(Screen.FINDER);
        FinderFragment finder = new FinderFragment();
        // Only the three value views are made; the fragment's other views stay unset.
        finder.txtFreeVal = new TextView(RuntimeEnvironment.getApplication());
        finder.txtSizeVal = new TextView(RuntimeEnvironment.getApplication());
        finder.txtRemainVal = new TextView(RuntimeEnvironment.getApplication());
        // Values are 7-bit pairs with a unit (0 GB, 1 MB, 2 KB); remain under an hour shows
        // minutes and seconds, else hours and minutes.
        int[][] cards = {{300 & 0x7F, 300 >> 7, 2, 0, 16, 1, 7, 5, 0, 0}, {62, 0, 0, 0, 16, 1, 9, 28, 130 & 0x7F, 130 >> 7}};
        String[][] shown = {{" : 300KB", " : 2048MB", " : 05m07"}, {" : 62GB", " : 2048MB", " : 130h28"}};
        for (int k = 0; k < 2; k++) {
            int[] c = cards[k];
            CardInfoSequence sequence = new CardInfoSequence(new MenuDelayCallback(finder));
            CommandQueue.getInstance().current = sequence;
            sequence.start(new Object[]{(byte) 0});
            // The third byte picks the field: 7 fills free, 1 size, 9 remain.
            feed(0xC4, 4, 7, c[0], c[1], c[2]);
            feed(0xC4, 4, 1, c[3], c[4], c[5]);
            feed(0xC4, 5, 9, c[6], c[7], c[8], c[9]);
            assertEquals(shown[k][0], finder.txtFreeVal.getText().toString());
            assertEquals(shown[k][1], finder.txtSizeVal.getText().toString());
            assertEquals(shown[k][2], finder.txtRemainVal.getText().toString());
        }
    }

    @Test
    public void takeInfoShowsUnknownValuesAsDashes() {
        ResponseParser.init();
        ResponseParser.MediaInfo take = ResponseParser.instance.mediaInfo;
        take.valid = true;
        // 16383 sets both 7-bit halves of the hours and 127 sets a whole single byte; these read
        // as unknown and show as dashes.
        take.hours = 16383;
        take.minutes = 127;
        take.seconds = 127;
        take.fileFormat = 3;
        take.sampleRate = 9;
        take.bitDepth = 17;
        take.dateYear = 24;
        take.dateMonth = 127;
        take.dateDay = 5;
        take.timeHour = take.timeMinute = take.timeSecond = 127;
        TakeFileInformationFragment info = new TakeFileInformationFragment();
        info.onCreateView(LayoutInflater.from(RuntimeEnvironment.getApplication()), null, null);
        // The view is inflated with no container, so the handler, directory and title are set by
        // hand before updateScreen.
        info.handler = new Handler(Looper.getMainLooper());
        info.directory = "SD1/240501";
        info.binding.menuTitle.setText("T1");
        info.updateScreen();
        assertEquals(" : ---:--:--", info.binding.txtLengthVal.getText().toString());
        assertEquals(" : ---/---", info.binding.txtFormatVal.getText().toString());
        assertEquals(" : 24/--/05", info.binding.txtDateVal.getText().toString());
        assertEquals(" : --:--:--", info.binding.txtTimeVal.getText().toString());
        // SD1 shows as SD, and the unknown format gives the extension ---.
        assertEquals("SD/240501/T1.---", info.binding.txtPathValAnime.getText().toString());
    }
}
