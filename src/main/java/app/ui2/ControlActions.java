/*
 * Supplies three callback roles through seven shared instances that differ only in kind and carry
 * no other state. togglePfl moves the navigator to the PFL screen. start either installs a fresh
 * EnterFinderSequence as the command queue's current sequence and starts it, or aborts the finder
 * sequence. sendVolume logs the new value and sends a four-byte packet through BleManager, with a
 * third byte that depends on kind.
 */
package app.ui2;

import android.util.Log;

import app.ble.BleManager;
import app.ble.CommandQueue;
import app.ble.EnterFinderSequence;
import app.fileinfo.FinderFragment;
import app.picker.PflFragment;
import app.ui3.FragmentNavigator;

import java.util.Objects;

import jp.co.galsalin.f3control.controls.OutputView;

/*
 * Shared handlers for the output volume controls, the finder steps and the PFL screen; kind selects the behaviour.
 */
public final class ControlActions implements OutputView.OutputChangedListener, FinderFragment.Step, PflFragment.Callback {
    /**
     * Each shared instance fixes kind. sendVolume treats 0 apart from all others, start treats 2
     * apart, and togglePfl acts the same for every kind.
     */
    public static final ControlActions volumeHandler = new ControlActions(0);
    public static final ControlActions lineHandler = new ControlActions(1);
    public static final ControlActions sessionHandler = new ControlActions(2);
    public static final ControlActions recordHandler = new ControlActions(3);
    public static final ControlActions stopHandler = new ControlActions(4);
    public static final ControlActions pflHandler = new ControlActions(5);
    public static final ControlActions pflListHandler = new ControlActions(6);
    /**
     * Not range-checked: any value a method does not name falls to that method's default branch.
     */
    public final int kind;

    public ControlActions(int kind) {
        this.kind = kind;
    }

    @Override
    public void togglePfl() {
        switch (kind) {
            case 5:
                FragmentNavigator.setCurrentScreen(FragmentNavigator.Screen.PFL);
                return;
            default:
        }
        // Every kind other than 5 reaches this line and sets the same screen as case 5.
        FragmentNavigator.setCurrentScreen(FragmentNavigator.Screen.PFL);
    }

    @Override
    public void start() {
        switch (kind) {
            case 2:
                CommandQueue queue = CommandQueue.getInstance();
                Objects.requireNonNull(queue);
                EnterFinderSequence newSequence = new EnterFinderSequence();
                // The queue refers to the new sequence before start runs; a previous current
                // sequence is replaced here, not aborted.
                queue.current = newSequence;
                newSequence.start(null);
                return;
            case 3:
                CommandQueue queue2 = CommandQueue.getInstance();
                queue2.abortFinderSequence();
                return;
            // Kind 3 and every other kind except 2 abort the finder sequence in the same way.
            default:
                CommandQueue queue3 = CommandQueue.getInstance();
                queue3.abortFinderSequence();
        }
    }

    @Override
    public void sendVolume(int angle) {
        switch (kind) {
            case 0:

                // volume bind
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("New Volume ");
                stringBuilder.append(angle);
                Log.i("amz", stringBuilder.toString());
                // Exactly 79 is sent as 80; every other angle passes unchanged, e.g. 78 stays 78.
                if (angle == 79) {
                    angle = 80;
                }
                // The byte cast keeps only the low eight bits, so an angle of 200 goes out as -56
                // and 256 as 0.
                BleManager.getInstance().sendData(new byte[]{
                        (byte) -95, (byte) 2, (byte) 55, (byte) angle});
                break;
            // Every kind except 0 lands here; only the log text, the log tag and the third byte
            // (56 instead of 55) differ from the volume case.
            default:

                // line bind
                StringBuilder stringBuilder2 = new StringBuilder();
                stringBuilder2.append("New Volume Line");
                stringBuilder2.append(angle);
                Log.i("D378", stringBuilder2.toString());
                if (angle == 79) {
                    angle = 80;
                }
                BleManager.getInstance().sendData(new byte[]{
                        (byte) -95, (byte) 2, (byte) 56, (byte) angle});
        }
    }
}
