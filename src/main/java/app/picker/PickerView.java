/*
 * Shows a list as a seven-row vertical wheel in a RecyclerView and reports the item resting in the
 * middle row to a PickerListener. The constructor pads the caller's items with three blank rows at
 * each end, then installs the adapter, a snap helper and a layout manager with a fixed scroll
 * speed. When scrolling goes idle, the scroll listener posts a delayed read that turns the scroll
 * offset into an index. A tapped row instead sets the index at once and scrolls that row to the
 * middle. Both paths share selectedPosition and call the listener only when the index changes, so
 * the listener must be set before the user touches the list.
 */
package app.picker;

import android.content.Context;
import android.graphics.PointF;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;
import androidx.recyclerview.widget.LinearSnapHelper;

import java.util.ArrayList;

import jp.co.galsalin.f3control.R;

import app.model.ListItem;

public class PickerView {
    public final RecyclerView recyclerView;
    /**
     * Pixel height of one row, set when the first view holder is created; the delayed read divides
     * by it, so it must be set before that read runs.
     */
    public int itemHeight = -1;
    public PickerListener listener;
    /**
     * Index into the caller's list, not the padded adapter list: with three blank rows in front,
     * the row at the top of the view has this adapter position, and the middle row shows caller
     * item number selectedPosition.
     */
    public int selectedPosition = 0;
    public Handler handler;

    /**
     * While true, the delayed read neither changes selectedPosition nor calls the listener.
     */
    public boolean ignoreScroll = false;
    public Runnable scrollRunnable = new Runnable() {
        @Override
        public void run() {
            if (ignoreScroll) return;
            // The number of whole rows scrolled past the top equals the selected index; e.g. with
            // 100-pixel rows an offset of 300 gives 3, and a part-row offset of 250 rounds up to
            // 3.
            int pos = (int) Math.ceil(recyclerView.computeVerticalScrollOffset() * 1.0f / itemHeight);
            if (pos == selectedPosition) {
                return;
            }
            Log.i("D378", "scroll_run");
            selectedPosition = pos;
            listener.onItemSelected(pos);
        }
    };

    public class ScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

            // The list has come to rest. Cancelling the pending read first means several stops
            // within 100 ms report only once.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                // Read the settled position shortly after scrolling stops
                handler.removeCallbacks(scrollRunnable);
                handler.postDelayed(scrollRunnable, 100);
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {}
    }

    /**
     * Binds each padded item's title into a row and sizes every row to one seventh of the
     * RecyclerView's height.
     */
    public class PickerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public class PickerViewHolder extends RecyclerView.ViewHolder {
            public TextView textView;

            public PickerViewHolder(View view) {
                super(view);
                textView = view.findViewById(R.id.picker_item_text);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Scroll past the clicked row by three rows so that it ends up in the middle row
                        int pos = getAdapterPosition() - 3;
                        // Moving down, the scroll stops once the target row is visible at the
                        // bottom, so aiming three rows below the clicked row leaves it in the
                        // middle; e.g. with selectedPosition 4, clicking adapter row 10 gives 7,
                        // which is larger, so the target becomes 13.
                        if (pos > getPicker().selectedPosition) {
                            pos = getAdapterPosition() + 3;
                        }
                        if (pos < 0) {
                            pos = 0;
                        }
                        if (pos >= getItemCount()) {
                            pos = getItemCount() - 1;
                        }
                        // Clicking the row already in the middle gives a target equal to the
                        // selection (adapter row 7 with selectedPosition 4 gives 4), so nothing
                        // happens.
                        if (pos == getAdapter().getPicker().selectedPosition) {
                            return;
                        }
                        // Index of the clicked row in the caller's list, clamped to the adapter's
                        // range, so that a top blank row such as adapter row 1 maps to 0.
                        int clickedPos = getAdapterPosition() - 3;

                        if (clickedPos < 0) {
                            clickedPos = 0;
                        }
                        if (clickedPos >= getItemCount()) {
                            clickedPos = getItemCount() - 1;
                        }
                        // Reported before the scroll starts; when the scroll ends with this row in
                        // the middle, the idle read computes the same index and reports nothing.
                        if (clickedPos != selectedPosition) {
                            selectedPosition = clickedPos;
                            listener.onItemSelected(clickedPos);
                        }

                        Log.i("D378", "pos when click: " + clickedPos);
                        recyclerView.smoothScrollToPosition(pos);
                    }
                });
            }

            final PickerAdapter getAdapter() {
                return PickerAdapter.this;
            }
        }

        public final ArrayList<ListItem> items = new ArrayList<>();
        public View headerView;

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((PickerViewHolder) holder).textView.setText(items.get(position).title);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.picker_recycleview_item, parent, false);

            // Seven rows fill the picker; the header view takes the height of one row
            int height = (int) (parent.getMeasuredHeight() / 7 * 1.0f);
            // A 700-pixel parent gives 100-pixel rows, and so does 705, because integer division
            // drops the remainder; the header is resized only when that height changes, and it
            // must sit in a ConstraintLayout for the cast to work.
            if (itemHeight != height) {
                itemHeight = height;

                ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) headerView.getLayoutParams();
                layoutParams.height =  itemHeight;
                headerView.setLayoutParams(layoutParams);
            }

            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) view.getLayoutParams();
            layoutParams.height = height;
            view.setLayoutParams(layoutParams);
            return new PickerViewHolder(view);

        }



        @Override
        public int getItemCount() {
            return items.size();
        }

        final PickerView getPicker() {
            return PickerView.this;
        }

    }

    public PickerView(ArrayList<ListItem> arrayList, RecyclerView pickerRecycleView, View countView, Handler handler) {

        PickerAdapter adapter = new PickerAdapter();
        adapter.items.clear();
        // Empty rows above and below let the first and last items reach the middle row
        ListItem emptyItem = new ListItem("","");
        // A list of n items becomes n + 6 adapter rows, and all blank rows share one ListItem
        // instance.
        int linesCount = 3;
        for (int i = 0; i < linesCount; i ++) {
            adapter.items.add(emptyItem);
        }

        adapter.items.addAll(arrayList);

        for (int i = 0; i < linesCount; i ++) {
            adapter.items.add(emptyItem);
        }
        adapter.headerView = countView;

        this.handler = handler;

        recyclerView = pickerRecycleView;
        recyclerView.setHasFixedSize(true);
        // Taps call smoothScrollToPosition, which this layout manager hands to a scroller with its
        // own speed.
        recyclerView.setLayoutManager(new SnappingLayoutManager(recyclerView.getContext(), RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new ScrollListener());


        this.handler = new Handler();

        // The snap helper centres a row after a fling, which keeps the scroll offset near a whole
        // number of rows for the idle read.
        SnapHelper baseSnapHelper = new LinearSnapHelper();
        baseSnapHelper.attachToRecyclerView(recyclerView);
    }

    /**
     * Receives an index into the caller's list, never a padded adapter position.
     */
    public interface PickerListener {
        void onItemSelected(int index);

    }

    /**
     * Smooth scrolls run at a fixed speed per inch, so a longer jump takes proportionally longer.
     */
    public static class SnappingLayoutManager extends LinearLayoutManager {
        @Override public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
            RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {
                @Override public PointF computeScrollVectorForPosition(int targetPosition) {
                    return super.computeScrollVectorForPosition(targetPosition);
                }

                // 100 ms per inch of scrolling
                @Override public float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                    // At 420 dpi each pixel takes about 0.24 ms, so scrolling three 100-pixel rows
                    // takes about 71 ms.
                    return 100f/displayMetrics.densityDpi;
                }
            };
            smoothScroller.setTargetPosition(position);
            startSmoothScroll(smoothScroller);
        }

        public SnappingLayoutManager(Context context, int orientation, boolean reverseLayout) {
            super(context, orientation, reverseLayout);
        }
    }

}
