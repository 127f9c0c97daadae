/*
 * Handles registry notifications for the finder fragment, and mode chooses the handler. On
 * completion (mode 0) it ends any running step sequence, finds the listed entry that matches the
 * file the recorder reports as playing, stores that index as the adapter's selection and posts a
 * view update to the UI thread. Mode 1 clears the listing and unregisters callbacks, and mode 2
 * presses back while the finder is shown. The enter, SD-info and abort notifications each start
 * the next step of fragment.currentSteps, using stepIndex as the position.
 */
package app.fileinfo;

import android.util.Log;

import app.ble.ResponseParser;
import app.core.EnumTables;
import app.meter.ViewUpdateTask;
import app.ui3.CallbackRegistry;
import app.ui3.FragmentNavigator;

import java.util.ArrayList;
import java.util.Objects;

public final class FinderCallback implements CallbackRegistry.Callback {

    public final FinderFragment owner;
    public FinderCallback(FinderFragment finderFragment, int mode) {
        this.mode = mode;
        this.owner = finderFragment;
    }
    @Override
    public final void onNotify(ArrayList list) {
        switch (mode) {
            case 0: {
                FinderFragment fragment = owner;
                Objects.requireNonNull(fragment);
                String message = "FINDER COMPLETED: " + fragment.currentPath;
                Log.i("D378", message);
                // Setting stepIndex to -1 and currentSteps to null ends the step sequence, so
                // later enter, SD-info or abort notifications start no further step.
                fragment.stepIndex = -1;
                fragment.currentSteps = null;
                ResponseParser.FinderEntry[] entries = fragment.finderData.entries;
                for (ResponseParser.FinderEntry entry : entries) {
                    FragmentNavigator.removeTrailingNull(entry.name);
                }
                String playFileName = FragmentNavigator.trimTrailingNulls(ResponseParser.instance.recorderState.fileName.toString());
                Log.i("D378", "playFileName: " + playFileName);
                // Only the last extension is cut, so "take.01.wav" gives "take.01". A name with no
                // dot is kept whole.
                int dotIndex = playFileName.lastIndexOf('.');
                String playBaseName = playFileName;
                if (dotIndex != -1)
                    playBaseName = playFileName.substring(0, dotIndex);
                String playPath = FragmentNavigator.trimTrailingNulls(ResponseParser.instance.fileListState.pathBuf.toString());
                // -1 means no row is selected, and it stays -1 if no entry matches.
                fragment.adapter.selectedPosition = -1;
                Log.i("amz", "playFileNameWithoutExt: " + playBaseName);
                Log.i("amz", "mPath: " + fragment.currentPath);
                int total = fragment.finderData.total;
                // searching drops to 0 on the first match, so a later matching entry never
                // overrides the selection.
                int searching = 1;
                // Select the first entry that matches the file currently being played
                for (int i = 0; i < total && searching != 0; i++) {
                    ResponseParser.FinderEntry fileEntry = fragment.finderData.entries[i];
                    int fileType = EnumTables.fileTypeFromIndex(fileEntry.flags);
                    // Entries whose type resolves to 0 are skipped and can never be selected.
                    if (fileType == 0)
                        continue;
                    // At most one trailing slash is removed, so "/music/" is compared as "/music"
                    // against currentPath.
                    String dir = playPath.endsWith("/") ? playPath.substring(0, playPath.length() - 1) : playPath;
                    boolean found;
                    // Entries in cases 0, 1, 2 and 6 match by folder, base name and type. A case 3
                    // entry matches when the play path equals currentPath + "/" + the entry name.
                    switch (EnumTables.minusOne(fileType)) {
                        case 0:
                        case 1:
                        case 2:
                        case 6:
                            int type = EnumTables.fileTypeFromIndex(ResponseParser.instance.recorderState.fileTypeFlag);
                            // Example: with play path "/music/", play file "take.wav" and
                            // currentPath "/music", an entry named "take" matches only if the
                            // recorder's type flag resolves to the entry's type.
                            found = dir.equals(fragment.currentPath) && playBaseName.equals(fileEntry.name.toString()) && type == fileType;
                            break;
                        case 3:
                            found = dir.equals(fragment.currentPath + "/" + fileEntry.name.toString());
                            break;
                        // Only the text before the first ':' is compared as the path. Names
                        // without ':' are compared whole. The entry can only match when
                        // isSlotDisabled(i) is false.
                        case 4:
                            String s = fileEntry.name.toString();
                            int index = s.indexOf(':');
                            if (index != -1)
                                s = s.substring(0, index);
                            Log.i("amz", "sdFullPath: " + s);
                            found = !fragment.isSlotDisabled(i) && dir.equals(s);
                            break;
                        default:
                            found = false;
                            break;
                    }
                    if (found) {
                        fragment.adapter.selectedPosition = i;
                        searching = 0;
                    }
                }
                // The selection set above is applied by a ViewUpdateTask posted to the UI thread.
                FragmentNavigator.runOnUiThread(new ViewUpdateTask(fragment));
                break;
            }
            case 1: {
                // Clears the listing, then turns the listeners off.
                owner.finderData.clear();
                owner.registerCallbacks(false);
                break;
            }
            case 2: {
                FinderFragment fragment = owner;
                Objects.requireNonNull(fragment);
                clickBackInFinder(fragment);
                break;
            }
            case 3: {
                FinderFragment fragment = owner;
                Objects.requireNonNull(fragment);
                onEnterFinderNotify(fragment, list);
                break;
            }
            case 4: {
                FinderFragment fragment = owner;
                Objects.requireNonNull(fragment);
                onSDInfoFinderNotify(fragment, list);
                break;
            }
            default: {
                FinderFragment fragment = owner;
                Objects.requireNonNull(fragment);
                onAbortFinderNotify(fragment, list);
                break;
            }
        }
    }
    /**
     * Chooses the handler in onNotify: 0 completion, 1 clear and unregister, 2 back, 3 enter, 4 SD
     * info, and any other value abort.
     */
    public final int mode;

    private void clickBackInFinder(FinderFragment fragment) {
        // The back click happens only on the finder screen; on any other screen the notification
        // is ignored.
        if (FragmentNavigator.currentScreen == FragmentNavigator.Screen.FINDER)
            fragment.btnReturn.performClick();
    }

    private void onEnterFinderNotify(FinderFragment fragment, ArrayList list) {
        Log.i("D378", "mNotifyEnterFinderNotify");
        if (fragment.stepIndex != -1 && fragment.currentSteps != null) {
            // Example: with stepIndex 0 and three steps, step 1 starts and stepIndex becomes 1. At
            // stepIndex 2 nothing starts and the index stays where it is.
            int next = fragment.stepIndex + 1;
            if (next < fragment.currentSteps.length) {
                fragment.stepIndex = next;
                fragment.currentSteps[next].start();
            }
        }

    }

    private void onAbortFinderNotify(FinderFragment fragment, ArrayList list) {
        Log.i("D378", "mNotifyAbortFinderNotify");
        if (fragment.stepIndex != -1 && fragment.currentSteps != null) {
            // An abort advances the sequence exactly as an enter notification does.
            int next = fragment.stepIndex + 1;
            if (next < fragment.currentSteps.length) {
                fragment.stepIndex = next;
                fragment.currentSteps[next].start();
            }
        }

    }

    private void onSDInfoFinderNotify(FinderFragment fragment, ArrayList list) {
        Log.i("D378", "mNotifySDInfoFinderNotify");
        if (fragment.stepIndex != -1 && fragment.currentSteps != null) {
            // SD-info notifications advance the step sequence in the same way.
            int next = fragment.stepIndex + 1;
            if (next < fragment.currentSteps.length) {
                fragment.stepIndex = next;
                fragment.currentSteps[next].start();
            }
        }
    }

}
