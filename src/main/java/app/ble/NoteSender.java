package app.ble;

import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Class to manage sending notes to the system.
 *
 * Class: class to sequence and send notes as specified.
 * Extends: Sequence.
 */
public class NoteSender extends Sequence {

    /**
     * Current state of the note sequence.
     */
    public NoteState noteState;
    /**
     * Timer for sending note data.
     */
    public Timer timer;
    /**
     * Task for sending note data.
     */
    public NoteSendTask sendTask;
    /**
     * The text to send.
     */
    public String noteText;
    /**
     * The group of the note.
     */
    public byte noteGroup;
    /**
     * The index of the note in the group.
     */
    public byte noteIndex;

    /**
     * Inner class for handling the sending of note data.
     */
    public class NoteSendTask extends TimerTask {
        /**
         * Data to send.
         */
        public byte[] data;
        /**
         * Packet to send.
         */
        public byte[] packet;
        /**
         * Current offset in the data.
         */
        public int offset = 0;
        /**
         * Length of the chunk being sent.
         */
        public int chunkLength = 0;
        /**
         * Total length of the message to send.
         */
        public int totalLength;
        /**
         * Current packet number.
         */
        public int packetNo = 0;
        /**
         * Flag for first packet.
         */
        public boolean firstPacket = true;
        /**
         * Flag to indicate if sending is finished.
         */
        public boolean finished = false;

        /**
         * Runs the task sending note packets.
         */
        @Override
        public void run() {
            // Send the next chunk unless all data has been sent already.
            if (firstPacket || offset < totalLength || finished) {

                // Determine chunk size.
                chunkLength = Math.min(15, totalLength - offset);

                // Prepare the packet depending on whether this is the first one.
                if (firstPacket) {
                    // Initialize packet with header and identifiers.
                    packet = new byte[20];
                    packet[0] = (byte) 0xE5; // Command for note
                    packet[1] = 0x12;
                    packet[2] = noteGroup;   // Group identifier
                    packet[3] = noteIndex;   // Note index
                    packet[4] = (byte) packetNo;  // Packet number

                    // Copy text to packet.
                    copyChunk(packet, 5, data, offset, chunkLength);
                } else {
                    // further packets: set header and copy actual chunk
                    packet[0] = (byte) 0xE5;
                    packet[1] = 0x12;
                    packet[2] = noteGroup;
                    packet[3] = noteIndex;
                    packet[4] = (byte) packetNo;

                    copyChunk(packet, 5, data, offset, chunkLength);
                }

                Log.i("", "Send Package No: " + packetNo);

                BleManager.getInstance().sendData(packet);

                offset += chunkLength;
                packetNo++;

                // Adjust firstPacket flag if this is the first transmission.
                if (firstPacket) {
                    firstPacket = false;
                }

                if (offset >= totalLength) {
                    // Mark as finished once all data is sent.
                    finished = true;
                    Log.i("", "Edit Note SEND DONE");
                    end();
                    this.cancel();
                }
            } else {
                // If all data is sent and not finished, finalize the sequence.
                if (!finished) {
                    finished = true;
                    Log.i("", "Edit Note SEND DONE");
                    end();
                    this.cancel();
                }
            }
        }

        /**
         * Helper method to copy a subset of data into a packet buffer.
         *
         * @param packet     The byte array to copy data into.
         * @param startIndex The starting index in the packet to copy data to.
         * @param data       The source data array.
         * @param offset     The starting offset in the source data.
         * @param length     The number of bytes to copy from data to packet.
         */
        public final void copyChunk(byte[] packet, int startIndex, byte[] data, int offset, int length) {
            // Copy the chunk into the packet.
            for (int i = 0; i < length; i++) {
                packet[startIndex + i] = data[offset + i];
            }

            // Fill the remaining bytes of the packet with zeros if there are any left.
            for (int i = startIndex + length; i < packet.length; i++) {
                packet[i] = 0x00;  // Padding with zeros
            }
        }
    }

    /**
     * Constructor method with parameters for the note text, group, and index.
     *
     * @param noteText  The text of the note.
     * @param noteGroup The group for the note.
     * @param noteIndex The index of the note.
     */
    public NoteSender(String noteText, byte noteGroup, byte noteIndex) {
        super(null);

        // Set note-related data.
        this.noteText = noteText;
        this.noteGroup = noteGroup;
        this.noteIndex = noteIndex;
    }

    /**
     * Start method, handles the send task initialization.
     *
     * @param args Array of arguments.
     */
    @Override
    public void start(Object[] args) {
        super.start(args);

        // Initialize the send task and state.
        sendTask = new NoteSendTask();
        noteState = NoteState.NoteMenuSeq_Init;
        // Trigger the state handling with default frame data.
        byte[] frame = {0};
        handleFrame(frame);
    }

    /**
     * Override handleFrame with synchronized to manage the state machine.
     *
     * @param frame Received packet of data, unused here.
     */
    @Override
    public synchronized void handleFrame(byte[] frame) {

        byte command = frame[0];
        // Move to the next state or handle transitions.
        if (noteState == NoteState.NoteMenuSeq_Init) {
            noteState = noteState.advance();
        }
        // Handle sending note text, creates a timer to send data.
        if (noteState == NoteState.NoteMenuSeq_Snd_Text) {
            sendTask = new NoteSendTask();
            byte[] textBytes = noteText.getBytes();
            sendTask.totalLength = textBytes.length + 1;
            sendTask.data = new byte[sendTask.totalLength];
            System.arraycopy(textBytes, 0, sendTask.data, 0, textBytes.length);
            sendTask.data[sendTask.data.length - 1] = 0;
            // Start the timer for sending data.
            if (timer != null) {
                timer.cancel();  // Cancel any previous timer.
                timer = null;  // make sure to clean up terminated or stale Timer instances
            }
            timer = new Timer();
            timer.scheduleAtFixedRate(sendTask, 0, 50);

            noteState = noteState.advance();

            resetTimer();

        }
        if ((noteState == NoteState.NoteMenuSeq_End) && sendTask.finished) {
            noteState = noteState.advance();
            end();
            Log.i("", "Edit Note ACK OK");
        }
    }

    /**
     * End method to clean up after sending data.
     */
    @Override
    public void end() {
        super.end();

        if (timer != null) {
            timer.cancel();  // Cancel any previous timer.
            timer = null;
        }
    }

    /**
     * Enum class to represent the states of sending notes.
     */
    public enum NoteState {
        NoteMenuSeq_Init,
        NoteMenuSeq_Snd_Text,
        NoteMenuSeq_End {
            /**
             * Method to advance the note state safely.
             *
             * @return Returns the current state.
             */
            @Override
            public NoteState advance() {
                return this;
            }
        };

        /**
         * Method to advance the note state.
         *
         * @return Returns the next state.
         */
        public NoteState advance() {
            return NoteState.values()[this.ordinal() + 1];
        }
    }
}
