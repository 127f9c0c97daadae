package app.ble;

import android.util.Log;

import app.ui3.FragmentNavigator;

/**
 * States for receiving menu group data.
 *
 * Class: class to receive menu group data (name, item count) and the data of its items.
 * Extends: Sequence.
 */
public class MenuReceiver extends Sequence {

    /**
     * Current sequence state.
     */
    public MenuState menuSeq;

    /**
     * Current child sequence state.
     */
    public ChildState childSeq;

    /**
     * Actual mode, 0 = menu data, 1 = child data.
     */
    public int mode;

    /**
     * Actual menu group byte.
     */
    public byte menuGroup;

    /**
     * Actual menu group index byte.
     */
    public byte menuIndex;

    /**
     * Constructor method.
     *
     * @param owner Owner sequence.
     */
    public MenuReceiver(SequenceCallback owner) {
        super(owner);
    }

    /**
     * Start method, handle the menu group index.
     *
     * @param args Array of arguments.
     */
    @Override
    public void start(Object[] args) {
        super.start(args);

        ResponseParser.MenuHierarchy menuSession = ResponseParser.instance.menuHierarchy;
        // Initialize data for the current group session
        menuSession.itemIndex = 0;
        menuSession.commandCount = 0;
        menuSession.retries = 0;

        Log.i("", "GET MENU DATA IN ADVANCE");

        // Store selected menu group ID and index
        menuGroup = (Byte) args[0];
        menuIndex = (Byte) args[1];
        // Start by requesting menu data
        mode = 0;
        menuSeq = MenuState.MenuDataReceiveSeq_Init;

        // Initialize with dummy frame to trigger processing
        byte[] dummyFrame = {0};
        handleFrame(dummyFrame);
    }

    /**
     * Override handleFrame with synchronized modifier.
     *
     * @param frame Received frame.
     */
    @Override
    public synchronized void handleFrame(byte[] frame) {
        if (mode == 0) {
            handleMenuData(frame);
        }
        if (mode == 1) {
            handleChildData(frame);
        }
    }

    /**
     * Method to handle menu group data frames, including stage transitions and timeout handling.
     *
     * @param frame Received frame.
     */
    public final void handleMenuData(byte[] frame) {
        // Extract the command byte from the frame
        int command = frame[0] & 0xff;

        ResponseParser.MenuHierarchy menuSession = ResponseParser.instance.menuHierarchy;

        // Initial processing stage: trigger data request and increment retry counter
        if (menuSeq == MenuState.MenuDataReceiveSeq_Init) {
            menuSeq = menuSeq.advance();
            resetTimer();
            menuSession.retries++;
            // Set command to "invalid/unknown"
            command = 255;
        }

        // Stage: request menu data from the device (for menu groups)
        if (menuSeq == MenuState.MenuDataReceiveSeq_Snd_MenuDataReq) {
            // Send request: menu data request with menu group & index
            BleManager.getInstance().sendData(new byte[]{(byte) 0xE0, (byte) 0x02, menuGroup, menuIndex});
            menuSeq = menuSeq.advance();
            // Set transmission timeout
            setTimeout(1000);
            // Set command to "invalid/unknown"
            command = 255;
        }

        // Stage: start receiving menu data
        if (menuSeq == MenuState.MenuDataReceiveSeq_Rcv_MenuDataStart) {
            // If the start of the menu data was received, collect menu data
            if (command == 230) {
                menuSeq = menuSeq.advance();
                resetTimer();
                command = 255;
            }
        }

        // Stage: acknowledge the start of menu data transfer
        if (menuSeq == MenuState.MenuDataReceiveSeq_Snd_MenuDataStartACK) {
            // Acknowledge the start of the menu data
            BleManager.getInstance().sendData(new byte[]{(byte) 0x80, 0x00});
            menuSeq = menuSeq.advance();
            // Set transmission timeout
            setTimeout(1000);
            // Reset command to allow further processing
            command = 255;
        }
        // Stage: receiving actual menu data frames
        if (menuSeq == MenuState.MenuDataReceiveSeq_Rcv_MenuData) {
            // If not ending the current sequence, process menu data commands
            if (command != 231) {
                switch (command) {
                    // Command: menu group info (item count)
                    case 225:
                        resetTimer();
                        if (frame.length == 13) {
                            ResponseParser.MenuLevel currentMnuGrp;
                            menuSession.commandCount++;
                            currentMnuGrp = menuSession.currentLevel();

                            // Extract item count from frame (byte at index 11)
                            if (frame.length >= 12) {
                                currentMnuGrp.lastIndex = frame[11];
                            }
                        }
                        break;
                    // Command: menu group title
                    case 226:
                        resetTimer();
                        if (frame.length == 20) {
                            menuSession.commandCount++;
                            ResponseParser.MenuLevel currentMnuGrp = menuSession.currentLevel();
                            // Extract ASCII menu string from frame bytes 5 to 15
                            FragmentNavigator.appendAscii(frame, 5, 15, currentMnuGrp.title);
                        }
                        break;
                    // Command: menu data, item settings
                    case 227:
                        resetTimer();
                        if (frame.length == 19) {
                            menuSession.commandCount++;
                            ResponseParser.MenuLevel currentMnuGrp;
                            currentMnuGrp = menuSession.currentLevel();

                            // Parse item settings according to the format
                            if (frame.length >= 19) {
                                if (frame[4] != 0x01) {
                                    currentMnuGrp.items.get(0).group = frame[2];
                                    currentMnuGrp.items.get(0).item = frame[3];
                                    currentMnuGrp.items.get(1).group = frame[5];
                                    currentMnuGrp.items.get(1).item = frame[6];
                                    currentMnuGrp.items.get(2).group = frame[7];
                                    currentMnuGrp.items.get(2).item = frame[8];
                                    currentMnuGrp.items.get(3).group = frame[9];
                                    currentMnuGrp.items.get(3).item = frame[10];
                                    currentMnuGrp.items.get(4).group = frame[11];
                                    currentMnuGrp.items.get(4).item = frame[12];
                                    currentMnuGrp.items.get(5).group = frame[13];
                                    currentMnuGrp.items.get(5).item = frame[14];
                                    currentMnuGrp.items.get(6).group = frame[15];
                                    currentMnuGrp.items.get(6).item = frame[16];
                                    currentMnuGrp.items.get(7).group = frame[17];
                                    currentMnuGrp.items.get(7).item = frame[18];
                                } else {
                                    currentMnuGrp.items.get(8).group = frame[5];
                                    currentMnuGrp.items.get(8).item = frame[6];
                                    currentMnuGrp.items.get(9).group = frame[7];
                                    currentMnuGrp.items.get(9).item = frame[8];
                                    currentMnuGrp.items.get(10).group = frame[9];
                                    currentMnuGrp.items.get(10).item = frame[10];
                                    currentMnuGrp.items.get(11).group = frame[11];
                                    currentMnuGrp.items.get(11).item = frame[12];
                                    currentMnuGrp.items.get(12).group = frame[13];
                                    currentMnuGrp.items.get(12).item = frame[14];
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
            // End of menu data stream; check command count for validation
            else {
                resetTimer();
                if (frame[2] != menuSession.commandCount) {
                    if (menuSession.retries < 11) {
                        menuSeq = MenuState.MenuDataReceiveSeq_Init;
                    } else {
                        BleManager.getInstance().disconnect();
                        BleManager.getInstance().listener.onGattError();
                        super.end();
                    }
                } else {
                    menuSeq = MenuState.MenuDataReceiveSeq_LoopCheck;
                }
                menuSession.commandCount = 0;
            }
        }
        // Stage: check loop condition for handling multiple menu data items
        if (menuSeq == MenuState.MenuDataReceiveSeq_LoopCheck) {
            ResponseParser.MenuLevel currentMnuGrp = menuSession.currentLevel();
            int itemCount = currentMnuGrp.lastIndex;
            int itemIndex = menuSession.itemIndex;
            if (itemIndex < itemCount) {
                menuSession.itemIndex = itemIndex + 1;
                menuSeq = menuSeq.advance();
            } else {
                // A group with no items has no child data to ask for, so the child stage ends at once.
                childSeq = ChildState.MenuChildDataRcvSeq_End;
                mode++;
            }
        }
        // Stage: end of sequence for menu data
        if (menuSeq == MenuState.MenuDataReceiveSeq_End) {

            // reset counters
            menuSession.retries = 0;
            menuSession.commandCount = 0;

            // prepare for menu item processing
            childSeq = ChildState.MenuChildDataRcvSeq_Init;

            mode++;

            // reset the timer for the next sequence
            resetTimer();
        }
    }

    /**
     * Method to handle menu item data frames, including stage transitions and error handling.
     *
     * @param frame Received frame.
     */
    public final void handleChildData(byte[] frame) {
        // Extract the command byte from the frame
        int command = frame[0] & 0xff;

        ResponseParser.MenuHierarchy menuSession = ResponseParser.instance.menuHierarchy;
        // Initial processing stage: trigger data request and increment retry counter
        if (childSeq == ChildState.MenuChildDataRcvSeq_Init) {
            childSeq = childSeq.advance();
            menuSession.retries++;
        }

        // Stage: request menu data from the device (for item groups)
        if (childSeq == ChildState.MenuChildDataRcvSeq_Snd_MenuDataReq) {

            byte[] requestBuffer = new byte[4];

            // Send request: menu data request with menu item group & index
            requestBuffer[0] = (byte) 0xE0;
            requestBuffer[1] = 0x02;
            requestBuffer[2] = menuSession.groupAt(menuSession.itemIndex);
            requestBuffer[3] = menuSession.itemAt(menuSession.itemIndex);
            BleManager.getInstance().sendData(requestBuffer);

            childSeq = childSeq.advance();

            // Set transmission timeout
            setTimeout(1000);
            // Set command to "invalid/unknown"
            command = 255;
        }

        // Stage: start receiving menu data
        if ((childSeq == ChildState.MenuChildDataRcvSeq_Rcv_MenuDataStart) && (command == 230)) {

            childSeq = childSeq.advance();
            resetTimer();
            command = 255;
        }

        if (childSeq == ChildState.MenuChildDataRcvSeq_Snd_MenuDataStartACK) {
            // Acknowledge the start of the menu data
            BleManager.getInstance().sendData(new byte[]{(byte) 0x80, 0x00});
            childSeq = childSeq.advance();
            // Set transmission timeout
            setTimeout(1000);
            // Reset command to allow further processing
            command = 255;
        }

        // Stage: receiving actual menu data frames
        if (childSeq == ChildState.MenuChildDataRcvSeq_Rcv_MenuData) {
            switch (command) {
                // Command: menu item settings
                case 225:
                    resetTimer();
                    if (frame.length == 13) {
                        menuSession.commandCount++;
                        ResponseParser.MenuLevel currentGroup = menuSession.currentLevel();
                        ResponseParser.MenuItem currentItem = currentGroup.findItem(frame[2], frame[3]);
                        if (currentItem == null) {
                            Log.i("", "NOT FOUND ITEM FROM MENU ID");
                            break;
                        }

                        // Raw values 0..5 map to 1..6, anything else to 0
                        switch (frame[4]) {
                            case 0:
                                currentItem.code = 1;
                                break;
                            case 1:
                                currentItem.code = 2;
                                break;
                            case 2:
                                currentItem.code = 3;
                                break;
                            case 3:
                                currentItem.code = 4;
                                break;
                            case 4:
                                currentItem.code = 5;
                                break;
                            case 5:
                                currentItem.code = 6;
                                break;
                            default:
                                currentItem.code = 0;
                                break;
                        }
                        currentItem.state = frame[6];
                        currentItem.maxLength = frame[7];

                        // Only the kinds 1, 2, 4, 5 and 6 are taken over, anything else is 0
                        switch (frame[8]) {
                            case 1:
                                currentItem.type = 1;
                                break;
                            case 2:
                                currentItem.type = 2;
                                break;
                            case 4:
                                currentItem.type = 4;
                                break;
                            case 5:
                                currentItem.type = 5;
                                break;
                            case 6:
                                currentItem.type = 6;
                                break;
                            default:
                                currentItem.type = 0;
                                break;
                        }
                        currentItem.selectedGroup = frame[9];
                        currentItem.selectedItem = frame[10];

                        // Only the styles 0..3 are taken over, anything else keeps the old value
                        switch (frame[12]) {
                            case 0:
                                currentItem.mode = 0;
                                break;
                            case 1:
                                currentItem.mode = 1;
                                break;
                            case 2:
                                currentItem.mode = 2;
                                break;
                            case 3:
                                currentItem.mode = 3;
                                break;
                            default:
                                break;
                        }
                    }
                    break;

                // Command: menu item title
                case 226:
                    resetTimer();
                    if (frame.length == 20) {
                        menuSession.commandCount++;
                        ResponseParser.MenuLevel currentGroup = menuSession.currentLevel();
                        ResponseParser.MenuItem currentItem = currentGroup.findItem(frame[2], frame[3]);
                        if (currentItem == null) {
                            Log.i("", "NOT FOUND ITEM FROM MENU ID");
                            break;
                        }
                        FragmentNavigator.appendAscii(frame, 5, 15, currentItem.label);
                    }
                    break;

                // Command: menu data, only counted
                case 227:
                    resetTimer();
                    if (frame.length == 19) {
                        menuSession.commandCount++;
                    }
                    break;

                // Command: End of menu item data
                case 231:
                    resetTimer();
                    // Verify command count matches expected
                    if (frame[2] == menuSession.commandCount) {
                        int itemKind;
                        ResponseParser.MenuLevel currentGroup;
                        ResponseParser.MenuItem currentItem;

                        currentGroup = menuSession.currentLevel();
                        currentItem = currentGroup.findItem(frame[3], frame[4]);

                        itemKind = -1;
                        if (currentItem != null) {
                            itemKind = currentItem.type;
                        }

                        // Transition to next loop iteration
                        if ((itemKind >= 0) && (itemKind <= 2)) {
                            childSeq = ChildState.MenuChildDataRcvSeq_LoopCheck;
                            Log.i("", "mark: MenuChildDataRcvSeq_LoopCheck");
                        } else if ((itemKind >= 4) && (itemKind <= 6)) {
                            // request mark string

                            byte[] requestBuffer = new byte[4];

                            // Send request: cell mark string request with the item codes
                            requestBuffer[0] = (byte) 0xE8;
                            requestBuffer[1] = 0x02;
                            requestBuffer[2] = currentItem.selectedGroup;
                            requestBuffer[3] = currentItem.selectedItem;
                            BleManager.getInstance().sendData(requestBuffer);
                            childSeq = ChildState.MenuChildDataRcvSeq_CellMarkString;

                            // Set transmission timeout
                            setTimeout(1000);

                            Log.i("", "mark: MenuChildDataRcvSeq_CellMarkString");

                            command = 255;
                        } else {
                            Log.i("", "ERROR, mark not valid");
                            BleManager.getInstance().disconnect();
                            BleManager.getInstance().listener.onGattError();
                            super.end();
                        }
                    } else {
                        // Retry logic
                        if (menuSession.retries < 11) {
                            menuSession.commandCount = 0;
                            childSeq = ChildState.MenuChildDataRcvSeq_Init;
                            Log.i("", "fail: MenuChildDataRcvSeq_Init");
                        } else {
                            BleManager.getInstance().disconnect();
                            BleManager.getInstance().listener.onGattError();
                            super.end();
                        }
                    }
                    menuSession.commandCount = 0;
                    break;

                default:
                    break;
            }
        }

        if (childSeq == ChildState.MenuChildDataRcvSeq_CellMarkString) {
            switch (command) {
                // Command: Cell mark string (mark value)
                case 226:
                    resetTimer();
                    if (frame.length == 20) {
                        int index;

                        index = menuSession.itemIndex;

                        ResponseParser.MenuLevel currentGroup = menuSession.currentLevel();
                        // Ensure the current index is within the defined range
                        if (index >= 0 && index <= currentGroup.lastIndex) {
                            ResponseParser.MenuItem currentItem = currentGroup.items.get(index);
                            if (currentItem == null) {
                                Log.i("", "menu_item is NULL");
                            } else {
                                FragmentNavigator.appendAscii(frame, 5, 15, currentItem.value);
                                Log.i("", "mark is " + currentItem.value);
                            }
                        } else {
                            Log.i("", "menu_item_index is invalid");
                        }
                        menuSession.commandCount++;
                        Log.i("", "kRcvCommand_MenuStrData");
                    }
                    break;

                // Command: verification of menu data (end of dataset)
                case 231:
                    resetTimer();
                    // Verify command count matches expected
                    if (frame[2] == menuSession.commandCount) {
                        childSeq = childSeq.advance();
                        Log.i("", "kRcvCommand_MenuDataVerify");
                    } else {
                        // Retry logic with limit check
                        if (menuSession.retries < 11) {
                            childSeq = ChildState.MenuChildDataRcvSeq_Init;
                            Log.i("", "fail: MenuChildDataRcvSeq_Init");
                        } else {
                            BleManager.getInstance().disconnect();
                            BleManager.getInstance().listener.onGattError();
                            super.end();
                        }
                    }
                    menuSession.commandCount = 0;
                    break;
            }
        }

        // Loop check stage: determine whether to continue or move to the next stage
        if (childSeq == ChildState.MenuChildDataRcvSeq_LoopCheck) {
            ResponseParser.MenuLevel currentGroup = menuSession.currentLevel();
            int total_item = currentGroup.lastIndex;
            Log.i("", "total_item: " + total_item + "|mnu.receiving_item_index: " + menuSession.itemIndex);
            // If more items exist, increment index and reset sequence for next item
            if (menuSession.itemIndex < total_item) {
                resetTimer();
                childSeq = ChildState.MenuChildDataRcvSeq_Init;
                menuSession.itemIndex++;
                menuSession.retries = 0;
                menuSession.commandCount = 0;

                handleChildData(frame);
            }
            // If all items processed, advance to end stage
            else {
                childSeq = childSeq.advance();
            }
        }

        // End stage: finalize processing and terminate sequence
        if (childSeq == ChildState.MenuChildDataRcvSeq_End) {
            // End of the entire menu data sequence
            super.end();
            mode++;

            SequenceCallback callback = owner;
            if (callback != null) {
                callback.onComplete(null);
            }
        }
    }

    /**
     * End method to clean up after sending data.
     */
    @Override
    public void end() {
        super.end();
    }

    /* enum Menu Seq Status - Child Data*/
    public enum ChildState {
        MenuChildDataRcvSeq_Init,
        MenuChildDataRcvSeq_Snd_MenuDataReq,
        MenuChildDataRcvSeq_Rcv_MenuDataStart,
        MenuChildDataRcvSeq_Snd_MenuDataStartACK,
        MenuChildDataRcvSeq_Rcv_MenuData,
        MenuChildDataRcvSeq_CellMarkString,
        MenuChildDataRcvSeq_LoopCheck,
        MenuChildDataRcvSeq_End {

            /**
             * Method to advance the sequence state safely.
             *
             * @return Returns the current state.
             */
            @Override
            public ChildState advance() {
                return this;
            }
        };

        /**
         * Method to advance the sequence state.
         *
         * @return Returns the next state.
         */
        public ChildState advance() {
            Log.i("", "MENU CHILD: " + ChildState.values()[this.ordinal() + 1].name());

            return ChildState.values()[this.ordinal() + 1];
        }
    }

    /* enum Menu Seq Status - Menu Data*/
    public enum MenuState {
        MenuDataReceiveSeq_Init,
        MenuDataReceiveSeq_Snd_MenuDataReq,
        MenuDataReceiveSeq_Rcv_MenuDataStart,
        MenuDataReceiveSeq_Snd_MenuDataStartACK,
        MenuDataReceiveSeq_Rcv_MenuData,
        MenuDataReceiveSeq_CellMarkString,
        MenuDataReceiveSeq_LoopCheck,
        MenuDataReceiveSeq_End {

            /**
             * Method to advance the sequence state safely.
             *
             * @return Returns the current state.
             */
            @Override
            public MenuState advance() {
                return this;
            }
        };

        /**
         * Method to advance the sequence state.
         *
         * @return Returns the next state.
         */
        public MenuState advance() {
            Log.i("", "MENU SEQ: " + MenuState.values()[this.ordinal() + 1].name());

            return MenuState.values()[this.ordinal() + 1];
        }
    }
}
