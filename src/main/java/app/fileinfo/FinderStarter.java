/*
 * Serves the finder as both a step and an item-click listener. A row click passes its position to
 * onItemSelected. start launches a CardInfoSequence with the single argument byte 0, and its
 * completion goes to a MenuDelayCallback for the same fragment.
 */
package app.fileinfo;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.ble.CardInfoSequence;
import app.ble.CommandQueue;
import app.ui3.ItemClickSupport;

import java.util.Objects;

public final class FinderStarter implements FinderFragment.Step, FinderFragment.ItemClickListener, ItemClickSupport.ItemClickListener {

    public final FinderFragment finder;
    public final int mode;

    public FinderStarter(FinderFragment finderFragment, int mode) {
        this.finder = finderFragment;
        this.mode = mode;
    }

    @Override
    public void onItemClicked(RecyclerView recyclerView, int position, View v) {
        finder.onItemSelected(position);
    }

    @Override
    public void start() {
        FinderFragment fragment = finder;
        Objects.requireNonNull(fragment);
        CommandQueue instance = CommandQueue.getInstance();
        MenuDelayCallback callback = new MenuDelayCallback(fragment);
        Objects.requireNonNull(instance);
        CardInfoSequence sequence = new CardInfoSequence(callback);
        // The new sequence is stored as the queue's current sequence before it is started.
        instance.current = sequence;
        sequence.start(new Object[] {
            (byte) 0
        });
    }
}
