package app.ble;

import android.util.Log;

import app.ui3.CallbackRegistry;
import app.util.LogText;

import java.util.LinkedList;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

/**
 * CommandQueue — runs one {@link Sequence} at a time and queues the rest.
 * <p>
 * DISPATCH MECHANISM:
 * - Two modes: immediate (direct execution) vs queued (enqueue).
 * - Immediate mode: replaces current sequence and starts it immediately.
 * - Queued mode: if the current sequence is running, the entry is added to the queue;
 *   otherwise it is executed at once.
 * - The queue is drained one entry per 300ms timer tick while the current sequence is not running.
 * <p>
 * TIMEOUT MECHANISM:
 * - Every 300ms, the timer checks whether Sequence.timestamp + Sequence.timeout has passed
 *   while the current sequence is running.
 * - If so, it resets the timer, sets Sequence.aborted = true and calls handleFrame({0})
 *   on the current sequence.
 */
public class CommandQueue {
    /** Singleton instance. Created on first call to getInstance(). */
    public static CommandQueue instance = null;
    /** Queue of pending sequences. Entries are dispatched one per 300ms cycle when idle. */
    public Queue<QueueEntry> queue = new LinkedList<QueueEntry>();
    /** Currently executing sequence. Set to IdleReceiver at init. Checked by timer for timeout. */
    public Sequence current = new IdleReceiver();
    /** Timer running the combined queue-dispatch + timeout-guard task. 500ms initial delay, 300ms interval. */
    public Timer timer;

    /**
     * True if the current sequence is running and its class name matches the given className.
     * @param className  fully qualified class name, e.g. FinderSequence.class.getName()
     */
    public boolean isSequenceRunning(String className) {
        // Matches the exact runtime class, so a subclass of the named sequence does not count.
        // Returns false while current is null or not running.
        return (this.current != null) && (this.current.running && this.current.getClass().getName().equals(className));
    }

    /**
     * If a FinderSequence is running, ends it and starts an AbortFileListSequence.
     * Otherwise notifies listeners with "AbortFileListSeq_End".
     */
    public void abortFinderSequence() {
        Log.i("D378", LogText.begin("_current_sequence: ").append(this.current.getClass().getName()).toString());
        // Exact class equality: a subclass of FinderSequence is not treated as a finder here.
        if (this.current != null && this.current.getClass().equals(FinderSequence.class)) {
            Log.i("D378", LogText.begin("_current_sequence didStart: ").append(this.current.running).toString());
            if (this.current.running) {
                // The finder is ended before the abort sequence starts, and current is replaced
                // before start() is called. The return skips the end notification below, so that
                // notification is sent only when no finder needed aborting.
                this.current.end();
                Log.i("D378", "startFinderAbortSequence");
                AbortFileListSequence abort = new AbortFileListSequence();
                this.current = abort;
                abort.start(null);
                return;
            }
        }

        Log.i("D378", "no need FinderAbortSequence");
        CallbackRegistry.getInstance().notifyListeners("AbortFileListSeq_End");
    }

    /** Enqueue a permission-enable sequence. */
    public void requestPermissionEnable() {
        // A null argument reaches start() as a one-element array holding null.
        QueueEntry entry = new QueueEntry(new PermissionEnableSequence(), null);
        this.enqueue(entry);
        Log.i("D378", "Store permission " + this.queue.size());
    }

    /**
     * Enqueue or immediately execute a sequence.
     * If current is running → add to queue. Otherwise → execute immediately.
     */
    public final synchronized void enqueue(QueueEntry entry) {
        // An idle or null current runs the entry at once, even while older entries still wait for
        // the timer, so this entry can start ahead of them. The timer's dispatch holds the same
        // lock, so the two never start a sequence at once.
        if (this.current == null || !this.current.running) {
            this.executeEntry(entry);
            return;
        }

        // Entries leave the queue in FIFO order, one per timer tick.
        this.queue.add(entry);
        return;
    }

    public CommandQueue() {
        if (this.timer != null) {
            this.timer.cancel();
        }

        this.timer = new Timer();
        // Dispatch + timeout tick: 300ms interval, 500ms initial delay.
        // Every tick:
        //   1. Dispatch — if current.running is false and queue has entries, poll + executeEntry.
        //   2. Timeout — if Sequence.timestamp + Sequence.timeout has elapsed and current
        //      sequence is running, force-complete it via handleFrame({0}).
        this.timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // At most one entry starts per tick, so a backlog of five entries needs at least
                // 1.5s to drain once idle. current must never be null here; it starts as an
                // IdleReceiver.
                synchronized (CommandQueue.this) {
                    if (!CommandQueue.this.current.running && CommandQueue.this.queue.size() > 0) {
                        CommandQueue.this.executeEntry(CommandQueue.this.queue.poll());
                        Log.i("D378", "execute queue. remain: " + CommandQueue.this.queue.size());
                    }
                }
                // Snapshot, so the deadline check and handleFrame act on the same sequence even if
                // current is replaced meanwhile.
                Sequence sequence = CommandQueue.this.current;
                synchronized (Sequence.timeLock) {
                    // One shared deadline held in Sequence statics under timeLock. Example:
                    // timestamp 10000 and timeout 2000 fire on the first tick at or after 12000,
                    // so up to about 300ms late.
                    if (System.currentTimeMillis() >= Sequence.timestamp + Sequence.timeout && sequence.running) {
                        Log.i("D378", "sys " + System.currentTimeMillis());
                        Log.i("D378", "req " + Sequence.timestamp);
                        Log.i("D378", "inte " + Sequence.timeout);
                        Log.i("D378", "TIMEOUT FOR: " + sequence.getClass().getName());
                        // aborted is set before the frame is delivered, so the sequence sees it
                        // while handling the one-byte {0} frame.
                        Sequence.resetTimer();
                        Sequence.aborted = true;
                        byte[] timeoutFrame = new byte[]{0};
                        sequence.handleFrame(timeoutFrame);
                    }
                }
            }
        }, 500L, 300L);
    }

    public static CommandQueue getInstance() {
        if (instance == null) {
            instance = new CommandQueue();
        }

        return instance;
    }

    /**
     * Pending entries are discarded without being started; current is ended but stays referenced.
     */
    public synchronized void reset() {
        if (this.current != null) {
            this.current.end();
        }

        this.queue.clear();
    }

    /**
     * A null entry is ignored. An array argument must be an Object[]; a primitive array passes
     * isArray() but fails the cast.
     */
    public final synchronized void executeEntry(QueueEntry entry) {
        if (entry != null) {
            this.current = entry.sequence;
            if (entry.argument != null && entry.argument.getClass().isArray()) {
                this.current.start((Object[]) entry.argument);
            } else {
                this.current.start(new Object[]{entry.argument});
            }
        }
    }

    /**
     * Start an ExitFinderSequence, either at once or through the queue.
     *
     * @param callback   callback for the ExitFinderSequence
     * @param immediate  if true → start immediately, if false → enqueue (wait for current to finish)
     */
    public void startExitFinder(Sequence.SequenceCallback callback, boolean immediate) {
        // Bypasses the queue: current is replaced at once, and queued entries wait until it is no
        // longer running.
        if (immediate) {
            ExitFinderSequence sequence = new ExitFinderSequence(callback);
            this.current = sequence;
            sequence.start(null);
        } else {
            QueueEntry entry = new QueueEntry(new ExitFinderSequence(callback), null);
            this.enqueue(entry);
        }
    }

    /**
     * Always starts at once; type and command reach start() boxed as Byte, in that order.
     */
    public void startMenuReceiver(Sequence.SequenceCallback callback, byte type, byte command) {
        MenuReceiver menuReceiver = new MenuReceiver(callback);
        this.current = menuReceiver;
        menuReceiver.start(new Object[]{type, command});
    }

    /** Pair of a Sequence + optional argument. Used by the queue. */
    public static class QueueEntry {
        /** The sequence to start when this entry becomes current. */
        public Sequence sequence;
        /** Argument passed to Sequence.start(). Can be null, a single value, or an array.
         *  NOTE: executeEntry wraps non-arrays as new Object[]{argument}; arrays pass through. */
        public Object argument;

        public QueueEntry(Sequence sequence, Object argument) {
            this.sequence = sequence;
            this.argument = argument;
        }
    }
}
