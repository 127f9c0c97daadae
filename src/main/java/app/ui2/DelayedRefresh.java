package app.ui2;

import android.graphics.Point;

import java.util.ArrayList;

import app.ui3.CallbackRegistry;
import app.ui3.FragmentNavigator;

public final class DelayedRefresh implements CallbackRegistry.Callback {
    public final int kind;
    public final RecorderFragment screen;

    public DelayedRefresh(RecorderFragment recorderFragment, int kind) {
        this.kind = kind;
        this.screen = recorderFragment;
    }

    /**
     * The list is ignored. Kind 0 posts UiUpdateRunnable code 10, and every other kind posts code
     * 4.
     */
    @Override
    public final void onUpdate(ArrayList list) {
        switch (kind) {
            case 0:
                Point point = RecorderFragment.displaySize;
                FragmentNavigator.post(new UiUpdateRunnable(this.screen, 10));
                return;
            default:
        }
        Point point = RecorderFragment.displaySize;
        FragmentNavigator.post(new UiUpdateRunnable(this.screen, 4));
    }
}
