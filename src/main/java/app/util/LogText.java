/*
 * Starts a StringBuilder holding a given string. withPrefix, start and of all delegate to begin.
 */
package app.util;

public final class LogText {
    /**
     * The private constructor means the class is used only through its static methods.
     */
    private LogText() {
    }

    public static StringBuilder begin(String s) {
        return new StringBuilder(s);
    }

    public static StringBuilder withPrefix(String s) {
        return begin(s);
    }

    public static StringBuilder start(String s) {
        return begin(s);
    }

    public static StringBuilder of(String s) {
        return begin(s);
    }
}
