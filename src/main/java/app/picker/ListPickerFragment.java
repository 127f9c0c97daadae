/*
 * Shows a settings category as a scrolling list whose rows display a title and a value. In list
 * mode 2 a tap marks one row as the only selected item, redraws the list and sends the row
 * position with mode and selection over CategorySender; in mode 1 rows only show an arrow. items,
 * selection, mode and pageKey must be set before the view is created. While the view exists the
 * fragment holds the back-press callback, and between onStart and onStop it listens on EventBus
 * for the return event so it can redraw.
 */
package app.picker;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ble.CategorySender;
import app.ui2.ClickDispatcher;
import app.ui2.ControlActions;
import app.ui3.CallbackRegistry;
import app.ui3.DebouncedClickListener;
import app.ui3.FragmentNavigator;
import app.ui3.ScreenMetrics;
import app.ui3.DimOnPressListener;

import databinding.ListFragmentBinding;
import databinding.ListItemBinding;

import app.model.ListItem;

import app.view.ViewFinder;

import java.util.ArrayList;

import jp.co.galsalin.f3control.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ListPickerFragment extends Fragment {
    /**
     * Cast to ControlActions when the return button is pressed, so any listener set here must
     * implement it.
     */
    public PflFragment.Callback listener;
    public ListFragmentBinding binding;
    public static final int defaultFlag = 0;
    public ArrayList<ListItem> items;
    public byte mode;
    /**
     * 1 shows the arrow on every row; 2 shows a check on selected rows and makes taps select.
     */
    public int listMode = 1;
    /**
     * Tag under which the return button removes this fragment through FragmentNavigator.
     */
    public String pageKey;
    public ListAdapter adapter = new ListAdapter();
    public PflFragment.Category selection;
    public RecyclerView recyclerView;

    public class ListAdapter extends RecyclerView.Adapter {

        public class ItemViewHolder extends RecyclerView.ViewHolder {
            public ListItemBinding binding;

            @SuppressLint("NotifyDataSetChanged")
            public ItemViewHolder(View itemView) {
                super(itemView);
                // missingId always holds the ID being looked up, so the exception below names the
                // first view that is absent.
                int missingId = R.id.arrow;
                ImageView arrow = ViewFinder.findChildView(itemView, R.id.arrow);
                if (arrow != null) {
                    ConstraintLayout root = (ConstraintLayout) itemView;
                    missingId = R.id.check;
                    ImageView check = ViewFinder.findChildView(itemView, R.id.check);
                    if (check != null) {
                        missingId = R.id.guildL;
                        Guideline guildL = ViewFinder.findChildView(itemView, R.id.guildL);
                        if (guildL != null) {
                            missingId = R.id.guildR;
                            Guideline guildR = ViewFinder.findChildView(itemView, R.id.guildR);
                            if (guildR != null) {
                                missingId = R.id.pfl_separator;
                                View separator = ViewFinder.findChildView(itemView, R.id.pfl_separator);
                                if (separator != null) {
                                    missingId = com.karumi.dexter.R.id.spacer;
                                    Space spacer = ViewFinder.findChildView(itemView, com.karumi.dexter.R.id.spacer);
                                    if (spacer != null) {
                                        missingId = R.id.txtTitle;
                                        TextView txtTitle = ViewFinder.findChildView(itemView, R.id.txtTitle);
                                        if (txtTitle != null) {
                                            missingId = R.id.txtVal;
                                            TextView txtVal = ViewFinder.findChildView(itemView, R.id.txtVal);
                                            if (txtVal != null) {
                                                binding = new ListItemBinding(root, arrow, root, check, guildL, guildR,
                                                        separator, spacer, txtTitle, txtVal);
                                                return;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Reached only when a lookup returned null; the message carries the resource name
                // of missingId.
                String resourceName = itemView.getResources().getResourceName(missingId);
                throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_frag_item, parent, false);

            // Each row is sized to a fixed share of the refreshed screen height: 2000 px gives 162
            // px after the cast truncates.
            ScreenMetrics.refreshScreenSize();
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) itemView.getLayoutParams();
            params.height = (int) (ScreenMetrics.screenHeight * 0.081111F);
            itemView.setLayoutParams(params);
            // Every row shares the one adapter listener, which works out the row's position from
            // the clicked view.
            itemView.setOnClickListener(itemClickListener);
            return new ItemViewHolder(itemView);
        }

        /*
         * Assign view
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
            ItemViewHolder itemHolder = (ItemViewHolder) holder;
            // Title and value come straight from the item at pos, so items must be non-null and
            // hold that index.
            itemHolder.binding.txtTitle.setText(items.get(pos).title);
            itemHolder.binding.txtVal.setText(items.get(pos).value);

            // Any listMode other than 1 or 2 changes neither icon.
            if (listMode == 2) {
                itemHolder.binding.arrow.setVisibility(View.INVISIBLE);
                if (items.get(pos).selected == true) {
                    itemHolder.binding.check.setVisibility(View.VISIBLE);
                } else {
                    itemHolder.binding.check.setVisibility(View.INVISIBLE);
                }
            } else if (listMode == 1) {
                itemHolder.binding.arrow.setVisibility(View.VISIBLE);
                itemHolder.binding.check.setVisibility(View.INVISIBLE);
            }
        }

        public final DebouncedClickListener itemClickListener = new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                // -1 is RecyclerView.NO_POSITION, returned for a view not currently tied to an
                // adapter position.
                int position = binding.listFrag.getChildAdapterPosition(v);
                if (position == -1) {
                    return;
                }
                if (position<0)
                {
                    return;
                }
                // Selection is single-choice: every item is cleared before the tapped one is set,
                // and notifyDataSetChanged redraws all checks. In mode 1 a tap does nothing here.
                if (listMode == 2) {
                    /*update list state*/
                    for (ListItem i : items) {
                        i.selected= false;

                    }
                    items.get(position).selected=true;
                    ListAdapter.this.notifyDataSetChanged();
                    // Sends the row position, not a value ID, unlike PickerFragment.
                    CategorySender.sendCategory((byte)position, mode, selection);
                }


            }
        };

        @Override
        public int getItemCount() {
            // Throws a NullPointerException if items is still null when the RecyclerView first
            // asks for a count, so items must be set before the adapter is attached.
            return items.size();
        }
    }

    /**
     * Registered under "PRESS_BACK" while the view exists; the same instance must be used for
     * register and unregister.
     */
    public CallbackRegistry.Callback backListener = new ClickDispatcher(this);

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_fragment, container, false);
        // As in the row holder, missingId names the view being looked up; for listFrag it is set
        // in the else branch instead.
        int missingId = R.id.btnReturn;
        ImageView btnReturn = ViewFinder.findChildView(view, R.id.btnReturn);
        if (btnReturn != null) {
            missingId = R.id.btnReturnFake;
            ImageView btnReturnFake = ViewFinder.findChildView(view, R.id.btnReturnFake);
            if (btnReturnFake != null) {
                RecyclerView listFrag = ViewFinder.findChildView(view, R.id.listFrag);
                if (listFrag != null) {
                    ConstraintLayout root = (ConstraintLayout) view;
                    missingId = R.id.txtTitle;
                    TextView txtTitle = ViewFinder.findChildView(view, R.id.txtTitle);
                    if (txtTitle != null) {
                        missingId = R.id.viewTitle;
                        View viewTitle = ViewFinder.findChildView(view, R.id.viewTitle);
                        if (viewTitle != null) {
                            binding = new ListFragmentBinding(root, btnReturn, btnReturnFake, listFrag, root,
                                    txtTitle, viewTitle);
                            // selection must be set before this runs, since its toString becomes
                            // the title.
                            txtTitle.setText(selection.toString());
                            binding.btnReturn.setOnTouchListener(new DimOnPressListener());
                            binding.btnReturn.setOnClickListener(new DebouncedClickListener() {
                                @Override
                                public void onDebouncedClick(View v) {
                                    try {
                                        // Ignored unless the button is enabled and this list is
                                        // the current screen, so clicks arriving while another
                                        // screen is current do nothing.
                                        if (binding.btnReturn.isEnabled() == false) {
                                            return;
                                        }
                                        if (FragmentNavigator.currentScreen != FragmentNavigator.Screen.PFL_LIST) {
                                            return;
                                        }
                                        if (listener != null) {
                                            ((ControlActions) listener).togglePfl();
                                        }
                                        // Removes this fragment by pageKey, tells subscribers
                                        // through EventBus that the return happened, and drops the
                                        // back callback; any exception in these steps is
                                        // swallowed.
                                        FragmentNavigator.removeFragmentByTag(pageKey);
                                        EventBus.getDefault().post("PFL_RETURN_BTN_EVENT");
                                        toggleBackListener(false);
                                    } catch (Exception ignored) {
                                    }

                                }
                            });
                            // Same view as listFrag; the layout manager is set before the adapter
                            // because RecyclerView lays out no rows without one.
                            recyclerView = root.findViewById(R.id.listFrag);
                            recyclerView.setLayoutManager(new LinearLayoutManager((requireContext())));
                            recyclerView.setAdapter(adapter);
                            adapter.notifyDataSetChanged();
                            return root;
                        }
                    }
                } else {
                    missingId = R.id.listFrag;
                }
            }
        }
        String resourceName = view.getResources().getResourceName(missingId);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("UI_LOG", "onDestroy List Picker");
        // Releases the view binding; it stays null afterwards, so nothing may use it after
        // destroy.
        binding = null;

    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop. Both must stay paired, or the event subscription leaks
        // or is missing.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Runs on the main thread. The same string is posted by the return buttons of both picker
     * fragments, and each refresh rebinds all rows so changed values and checks appear.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @SuppressLint("NotifyDataSetChanged")
    public void checkEvent(String event) {
        if (event.equals("PFL_RETURN_BTN_EVENT")) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        /*refresh callback*/
        toggleBackListener(false);
        // Unregistering first keeps a single registration of backListener when the view is created
        // again.
        toggleBackListener(true);
        // The return button checks this screen value, so it must be set for the button to work.
        FragmentNavigator.setCurrentScreen(FragmentNavigator.Screen.PFL_LIST);
        // On narrow screens the title is left-aligned with a 20 margin, and btnReturnFake is set
        // to GONE so it takes no space.
        if (ScreenMetrics.isNarrow()) {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) binding.txtTitle.getLayoutParams();
            binding.txtTitle.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            params.leftMargin = 20;
            binding.btnReturnFake.setVisibility(View.GONE);
        }
    }

    public final void toggleBackListener(boolean isEnable) {
        if (isEnable) {
            CallbackRegistry.getInstance().register("PRESS_BACK", backListener);
        } else {
            // Unregister errors are printed and dropped, so disabling never throws to the caller.
            try {
                CallbackRegistry.getInstance().unregister("PRESS_BACK", backListener);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

}
