/*
 * Routes taps on a RecyclerView's item views to one ItemClickListener, passing the list, the
 * item's adapter position and the tapped view. The constructor tags the RecyclerView with this
 * helper. clickListener reads onItemClickListener at each tap, so the listener can be replaced or
 * cleared at any time; while it is null, taps do nothing.
 */
package app.ui3;

import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import jp.co.galsalin.f3control.R;

public class ItemClickSupport {
    public final RecyclerView recyclerView;

    public ItemClickSupport(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // The tag keys this helper to the RecyclerView, so it can be looked up from the list by
        // that id.
        recyclerView.setTag(R.id.item_click_support, this);
    }

    public ItemClickListener onItemClickListener;

    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            FragmentNavigator.Screen screen = FragmentNavigator.currentScreen;
            Log.i("amz", "onClick");
            if (onItemClickListener != null) {
                Log.i("amz", "item click listener");
                // getChildViewHolder needs v to be a direct child of recyclerView and throws
                // IllegalArgumentException otherwise, so clickListener belongs on item root views.
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(v);
                ItemClickListener listener = onItemClickListener;
                // This can be RecyclerView.NO_POSITION (-1) while an adapter change is pending,
                // and it is passed on unchecked.
                int position = holder.getBindingAdapterPosition();
                listener.onItemClicked(recyclerView, position, v);
            }
        }
    };

    public View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // Returning false leaves the long press unconsumed, so the view still performs its
            // ordinary click on release.
            return false;
        }
    };

    public RecyclerView.OnChildAttachStateChangeListener attachListener = new RecyclerView.OnChildAttachStateChangeListener() {
        @Override
        public void onChildViewAttachedToWindow(View view) {
        }

        @Override
        public void onChildViewDetachedFromWindow(View view) {
        }
    };

    // Implemented by the list's click handler.
    public interface ItemClickListener {
        void onItemClicked(RecyclerView recyclerView, int position, View v);
    }
}
