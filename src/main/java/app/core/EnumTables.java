/*
 * Builds lazily cached tables of 1-based codes and converts small 0-based indices into those
 * codes. Each values method fills its shared array on first call through createIdentityArray and
 * returns that same array afterwards. The copy methods return clones, so callers may change a copy
 * without altering the cache.
 */
package app.core;

public class EnumTables {

    public static int[] sampleRateCache;
    public static int[] waveFormatCache;
    public static int[] fileTypeCache;
    public static int[] zrStatusCache;

    /**
     * Synchronized on the class, so concurrent first calls build the array only once; the same
     * holds for the three values methods below.
     */
    public static synchronized int[] sampleRateValues() {
        if (sampleRateCache == null) {
            sampleRateCache = createIdentityArray(9);
        }
        return sampleRateCache;
    }

    public static synchronized int[] waveFormatValues() {
        if (waveFormatCache == null) {
            waveFormatCache = createIdentityArray(19);
        }
        return waveFormatCache;
    }

    public static synchronized int[] fileTypeValues() {
        if (fileTypeCache == null) {
            fileTypeCache = createIdentityArray(7);
        }
        return fileTypeCache;
    }

    public static synchronized int[] zrStatusValues() {
        if (zrStatusCache == null) {
            zrStatusCache = createIdentityArray(9);
        }
        return zrStatusCache;
    }

    // Turns a 1-based code into its ordinal; 0 is not a valid code.
    public static int minusOne(int value) {
        if (value == 0) {
            // Throwing null raises a NullPointerException at the call.
            throw null;
        }
        return value - 1;
    }

    // Fills the array with the codes 1..size.
    public static int[] createIdentityArray(int size) {
        int[] array = new int[size];
        for (int i = 0; i < size; i++) {
            array[i] = i + 1;
        }
        return array;
    }

    /**
     * Maps indices 0 to 3 onto codes 1 to 4; any other value, negatives included, gives 0.
     */
    public static int toCode4(int value) {
        if (value == 0) {
            return 1;
        }
        if (value == 1) {
            return 2;
        }
        if (value == 2) {
            return 3;
        }
        if (value == 3) {
            return 4;
        }
        return 0;
    }

    /**
     * Maps 0 and 1 onto codes 1 and 2; anything else gives 0.
     */
    public static int toCode2(int value) {
        if (value == 0) {
            return 1;
        }
        if (value == 1) {
            return 2;
        }
        return 0;
    }

    public static int fileTypeFromIndex(int value) {
        // Indices 0 to 5 read a fresh copy holding i+1 at index i, so 3 gives 4; 9 gives 7 and
        // every other value gives 0.
        if (value <= 5 && value >= 0) {
            return copyFileTypeValues()[value];
        }
        if (value == 9) {
            return 7;
        }
        return 0;
    }

    public static int[] copySampleRateValues() {
        return sampleRateValues().clone();
    }

    public static int[] copyWaveFormatValues() {
        return waveFormatValues().clone();
    }

    public static int[] copyFileTypeValues() {
        return fileTypeValues().clone();
    }

    public static int[] copyRecorderStatusValues() {
        return zrStatusValues().clone();
    }
}
