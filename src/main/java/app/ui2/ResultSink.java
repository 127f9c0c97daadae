/*
 * Gives CallbackRegistry callbacks that accept a notification and drop it: onNotify returns at
 * once for every kind and never reads args.
 */
package app.ui2;

import java.util.ArrayList;

import app.ui3.CallbackRegistry;

/*
 * Callbacks that do nothing with the result.
 */
public final class ResultSink implements CallbackRegistry.Callback {
    public static final ResultSink noneHandler = new ResultSink(1);
    public static final ResultSink sessionHandler = new ResultSink(2);
    /**
     * Only tells the shared instances apart; no branch acts on it.
     */
    public final int kind;

    public ResultSink(int kind) {
        this.kind = kind;
    }

    @Override
    public final void onNotify(ArrayList args) {
        switch (kind) {
            case 0:
                return;
            case 1:
                return;
            default:
        }
    }
}
