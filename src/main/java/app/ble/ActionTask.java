/*
 * Small Runnable commands keyed by an integer kind, run as callbacks from the BLE code. run()
 * switches on kind to arm a two-second sequence timeout, do nothing, close the finder or the
 * file-information screen through the fragment manager of MainActivity.instance, route a received
 * note, or release the picker adapter's click lock. The six constants cover kinds 0 to 5 and hold
 * nothing but their final kind, so one instance serves every callback of its kind.
 */
package app.ble;

import app.fileinfo.FinderFragment;
import app.fileinfo.TakeFileInformationFragment;
import app.picker.PflFragment;
import app.ui3.CallbackRegistry;
import app.ui3.FragmentNavigator;

import jp.co.galsalin.f3control.MainActivity;

public final class ActionTask implements Runnable {
    public static final ActionTask SET_TIMEOUT   = new ActionTask( 0);
    public static final ActionTask NO_ACTION     = new ActionTask( 1);
    public static final ActionTask FINDER_CLOSE  = new ActionTask( 2);
    public static final ActionTask NOTE_RECEIVED = new ActionTask( 3);
    public static final ActionTask INFO_CLOSE    = new ActionTask( 4);
    public static final ActionTask PFL_RELEASE   = new ActionTask( 5);

    /**
     * Chooses the branch in run(). Values 0 to 4 have their own cases, and every other value, 5
     * included, resets the picker's click lock.
     */
    public final int kind;

    public ActionTask(int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case  0: {
                // Arms Sequence's two-second timeout. SelectSequence passes this constant as the
                // callback fired after its last path packet.
                Sequence.setTimeout(2000);
                break;
            }
            case  1: {
                break;
            }
            case  2: {
                MainActivity activity = MainActivity.instance;
                FinderFragment finderFragment = (FinderFragment) activity.getSupportFragmentManager().findFragmentByTag("FinderFragment");
                // Acts only while the finder fragment is attached, so a close that arrives after
                // the screen is gone changes nothing.
                if (finderFragment != null && finderFragment.isAdded()) {
                    CommandQueue.getInstance().startExitFinder(null, false);
                    CommandQueue.getInstance().requestPermissionEnable();
                    activity.hideMenu();
                }
                break;
            }
            case  3: {
                FragmentNavigator.Screen screen = FragmentNavigator.currentScreen;
                if (screen == FragmentNavigator.Screen.EDITOR) {
                    CallbackRegistry.getInstance().notifyListeners("NOTE_EDIT_RECEIVED");
                } else {
                    FragmentNavigator.trimTrailingNulls(ResponseParser.instance.recorderState.noteBuilder.toString());
                }
                break;
            }
            case  4: {
                MainActivity activity = MainActivity.instance;
                TakeFileInformationFragment f = (TakeFileInformationFragment)
                        activity.getSupportFragmentManager().findFragmentByTag("InformationFileFragment");
                // Once the information screen is removed, the finder beneath it, if still
                // attached, resumes its animation and becomes the current screen again.
                if (f != null && f.isAdded()) {
                    f.onMenuHide();
                    activity.removeFragments("InformationFileFragment");
                    FinderFragment ff = (FinderFragment)
                            activity.getSupportFragmentManager().findFragmentByTag("FinderFragment");
                    if (ff != null && ff.isAdded()) {
                        ff.restartAnimation();
                        FragmentNavigator.setCurrentScreen(FragmentNavigator.Screen.FINDER);
                    }
                }
                break;
            }
            default: {
                PflFragment.pflAdapter.clickLocked = false;
                break;
            }
        }
    }
}
