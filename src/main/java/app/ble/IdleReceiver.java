package app.ble;

/**
 * Idle state for receiving data.
 *
 * Class: class to stay idle and not receive any data initially.
 * Extends: Sequence.
 */
public class IdleReceiver extends Sequence {

    /**
     * Constructor method.
     */
    public IdleReceiver() {
        super(null);
    }

    /**
     * Override handleFrame with synchronized modifier.
     * Currently, these data stubs do not handle incoming data.
     *
     * @param frame Received frame, unused.
     */
    @Override
    public synchronized void handleFrame(byte[] frame) {
    }
}
