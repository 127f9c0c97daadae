package app.ui3;

import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.list.ListClickHandler;
import app.list.ListScreen;
import jp.co.galsalin.f3control.R;

public class ItemClickSupport {
    public final RecyclerView recyclerView;

    public ItemClickSupport(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // Stored under R.id.item_click_support so this helper can be found from the RecyclerView.
        recyclerView.setTag(R.id.item_click_support, this);
    }

    public ItemClickListener itemClickListener;

    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            FragmentNavigator.Screen screen = FragmentNavigator.currentScreen;
            Log.i("amz", "onClick");
            // itemClickListener must be a ListClickHandler, or the cast below throws
            // ClassCastException.
            if (itemClickListener != null) {
                Log.i("amz", "item click listener");
                RecyclerView.ViewHolder holder = recyclerView.K(v);
                ItemClickListener listener = itemClickListener;
                int position = holder.f();
                ListScreen listScreen = ((ListClickHandler) listener).screen;
                listScreen.onItemSelected(position);
            }
        }
    };

    public View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // Returning false leaves the long press unconsumed.
            return false;
        }
    };

    public RecyclerView.o_2 scrollListener = new RecyclerView.o_2() {};

    // Implemented by the list's click handler; the click listener casts to it.
    public interface ItemClickListener {
    }
}
