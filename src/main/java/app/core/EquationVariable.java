/*
 * Tracks one variable of an equation system: its value, priority, row position and the rows that
 * refer to it. Client rows are kept in a growable array without duplicates. setValueAndNotify and
 * notifyClientsRemoved push an update to each listed row and then empty the list, and reset
 * returns the object to its unassigned state for reuse.
 */
package app.core;

import java.util.Arrays;

public class EquationVariable implements Comparable {

    public static int nextSequence = 1;
    public float value;
    public int uniqueId;
    public int priority = -1;
    public int rowIndex = -1;
    public int kind = 0;
    public boolean valueSet = false;
    public float[] strengths = new float[9];
    public float[] weights = new float[9];
    public ClientRow[] clientRows = new ClientRow[16];
    public int clientCount = 0;
    public int usageCount = 0;
    public boolean pooled;

    public EquationVariable(int uniqueId) {
        this.uniqueId = uniqueId;
    }

    /**
     * Duplicates are found by reference and ignored; when the array is full it doubles, so 16
     * slots become 32.
     */
    public final void addClientRow(ClientRow client) {
        for (int i = 0; i < clientCount; i++) {
            if (clientRows[i] == client) {
                return;
            }
        }
        if (clientCount >= clientRows.length) {
            clientRows = java.util.Arrays.copyOf(clientRows, clientRows.length * 2);
        }
        clientRows[clientCount] = client;
        clientCount++;
    }

    /**
     * Shifts later entries left so their order is kept; only the first match is removed, and an
     * absent row changes nothing.
     */
    public final void removeClientRow(ClientRow client) {
        int count = clientCount;
        for (int i = 0; i < count; i++) {
            if (clientRows[i] == client) {
                int end = count - 1;
                while (i < end) {
                    clientRows[i] = clientRows[i + 1];
                    i++;
                }
                clientCount--;
                return;
            }
        }
    }

    public void reset() {
        this.uniqueId = -1;
        this.kind = 0;
        this.priority = -1;
        this.rowIndex = -1;
        this.value = 0.0f;
        this.valueSet = false;
        int count = clientCount;
        for (int i = 0; i < count; i++) {
            clientRows[i] = null;
        }
        clientCount = 0;
        usageCount = 0;
        pooled = false;
        Arrays.fill(weights, 0.0f);
    }

    // Fixes the value and lets every client row take it over.
    public void setValueAndNotify(EquationSystem system, float value) {
        this.value = value;
        this.valueSet = true;
        // The count is read before the loop and cleared after it, so the variable ends with no
        // clients once they have been told the value.
        int count = clientCount;
        this.rowIndex = -1;
        for (int i = 0; i < count; i++) {
            clientRows[i].updateFromVariable(system, this, false);
        }
        clientCount = 0;
    }

    public final void notifyClientsRemoved(EquationSystem system, ClientRow row) {
        int count = clientCount;
        for (int i = 0; i < count; i++) {
            clientRows[i].updateFromRow(system, row, false);
        }
        clientCount = 0;
    }

    /**
     * Orders by ascending priority: priorities 2 and 5 compare as -3.
     */
    @Override
    public int compareTo(Object l) {
        return this.priority - ((EquationVariable) l).priority;
    }

    @Override
    public String toString() {
        return "" + this.priority;
    }
}
