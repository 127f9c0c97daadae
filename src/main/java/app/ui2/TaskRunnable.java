/*
 * Holds one deferred UI action as a Runnable. Each constructor sets kind from the types it
 * receives and stores a target and an argument, and run casts them back according to kind. Kind 0
 * colours the two select buttons from a RecorderState and clears a track's waveform when it is not
 * selected. Kinds 1 and 2 pass an Object[] to a callback's onComplete. Kinds 3 and 4 scroll the
 * file name, or set and scroll the menu title, on a TakeFileInformationFragment. The default case
 * loads a text value from the current menu level into a TextInputFragment's editor.
 */
package app.ui2;

import android.util.Log;
import android.widget.EditText;
import android.widget.TextView;

import app.ble.ResponseParser;
import app.fileinfo.FinderFragment;
import app.fileinfo.MenuDelayCallback;
import app.fileinfo.TakeFileInformationFragment;
import jp.co.galsalin.f3control.R;

import java.util.ArrayList;

public final class TaskRunnable implements Runnable {
    /**
     * Chooses the branch in run; only the constructors set it, to a value from 0 to 5.
     */
    public final int kind;
    /**
     * The object acted on; its real type depends on kind, and run casts it without checking.
     */
    public final Object target;
    /**
     * Input for the action; a type that does not match kind makes the cast in run throw
     * ClassCastException.
     */
    public final Object argument;

    @Override
	public final void run() {
        switch (this.kind) {
            case 0:
                ResponseParser.RecorderState state = (ResponseParser.RecorderState) this.argument;
                // A state of 1 shows the red border for that track; any other value resets the
                // track's wave lists and shows the plain border.
                if (state.select1State == 1) {
                    ((HomeFragment) this.target).select1Button.setBackgroundResource(R.drawable.border_btn_red);
                } else {
                    ((HomeFragment) this.target).volumeWaveTop.resetLists();
                    ((HomeFragment) this.target).select1Button.setBackgroundResource(R.drawable.border_btn);
                }
                if (state.select2State == 1) {
                    ((HomeFragment) this.target).select2Button.setBackgroundResource(R.drawable.border_btn_red);
                } else {
                    ((HomeFragment) this.target).volumeWaveBottom.resetLists();
                    ((HomeFragment) this.target).select2Button.setBackgroundResource(R.drawable.border_btn);
                }
                return;
            case 1:
                ((MenuDelayCallback) this.target).onComplete((Object[]) this.argument);
                return;
            case 2:
                Log.i("amz", "fire FILE_INFO_DONE again");
                ((FinderFragment.FileInfoCallback) this.target).onComplete((Object[]) this.argument);
                return;
            case 3:
                ((TakeFileInformationFragment) this.target).scrollFileName((String) this.argument);
                return;
            case 4:
                TakeFileInformationFragment takeFileInformationFragment = (TakeFileInformationFragment) this.target;
                // Only the first list element is shown, through toString, so the list must hold at
                // least one entry.
                takeFileInformationFragment.binding.menuTitle.setText(((ArrayList) this.argument).get(0).toString());
                takeFileInformationFragment.scrollTitle(true);
                return;
            // Reached for kind 5 from the MenuHierarchy constructor, and for any kind not listed
            // above.
            default:
                ResponseParser.MenuHierarchy menuSession = (ResponseParser.MenuHierarchy) this.target;
                TextInputFragment textInputFragment = (TextInputFragment) this.argument;
                ResponseParser.MenuLevel response = menuSession.currentLevel();
                // Item 1 of the level holds the value to edit, so the editor is filled only once
                // lastIndex reaches 1; otherwise nothing changes.
                if (response.lastIndex >= 1) {
                    textInputFragment.canGoBack = true;
                    // The raw value can carry control characters from the device, and the loop
                    // below strips them.
                    String retArrayToValue = response.items.get(1).value.toString();
                    StringBuilder sb = new StringBuilder();
                    Log.i("D378", "Raw edit: " + retArrayToValue);
                    // Stop at the first NUL and drop 0x05 filler characters
                    for (int index = 0; index < retArrayToValue.length(); index++) {
                        char charAt = retArrayToValue.charAt(index);
                        if (charAt == 0) {
                            break;
                        }
                        // For example, the characters A, B, 0x05, C, NUL, D give "ABC".
                        if (charAt != 5) {
                            sb.append(charAt);
                        }
                    }
                    textInputFragment.text = sb.toString();
                    // Text longer than maxLength is cut to fit, e.g. 12 characters with maxLength
                    // 10 keep the first 10.
                    if (textInputFragment.text.length() > textInputFragment.maxLength) {
                        textInputFragment.text = textInputFragment.text.substring(0, textInputFragment.maxLength);
                    }
                    ((EditText) textInputFragment.binding.editText).setText(textInputFragment.text);
                    ((TextView) textInputFragment.binding.editCount).setText(((EditText) textInputFragment.binding.editText).getText().toString().length() + "/" + textInputFragment.maxLength);
                    EditText inputView = (EditText) textInputFragment.binding.editText;
                    // Places the caret after the last character, so typing continues at the end.
                    inputView.setSelection(inputView.getText().length());
                }
        }
    }

    public TaskRunnable(ResponseParser.MenuHierarchy menuSession, TextInputFragment textInputFragment) {
        this.kind = 5;
        this.target = menuSession;
        this.argument = textInputFragment;
    }

    public TaskRunnable(HomeFragment homeFragment, ResponseParser.RecorderState recorderState) {
        this.kind = 0;
        this.target = homeFragment;
        this.argument = recorderState;
    }

    public TaskRunnable(FinderFragment.FileInfoCallback fileInfoCallback, Object[] objArr) {
        this.kind = 2;
        this.target = fileInfoCallback;
        this.argument = objArr;
    }

    public TaskRunnable(MenuDelayCallback menuDelayCallback, Object[] objArr) {
        this.kind = 1;
        this.target = menuDelayCallback;
        this.argument = objArr;
    }

    /**
     * Kind 3 passes the string to scrollFileName when run.
     */
    public TaskRunnable(TakeFileInformationFragment takeFileInformationFragment, String str) {
        this.kind = 3;
        this.target = takeFileInformationFragment;
        this.argument = str;
    }

    /**
     * Kind 4 shows the list's first element as the menu title and then starts the title scroll.
     */
    public TaskRunnable(TakeFileInformationFragment takeFileInformationFragment, ArrayList arrayList) {
        this.kind = 4;
        this.target = takeFileInformationFragment;
        this.argument = arrayList;
    }
}
