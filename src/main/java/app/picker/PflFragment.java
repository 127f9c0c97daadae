/*
 * Shows one recorder track's input settings as a five-row list, and lets the user open a picker
 * for each row or send button codes over BLE. On the first view in the process, the static option
 * lists for all five categories are filled once, guarded by initialized, and a single static
 * CategoryAdapter is built; later views reuse both. onViewCreated points ResponseParser at this
 * fragment, calls refreshPresets to flag each category's current choice from the parsed device and
 * track state, and registers the back and open callbacks. refreshPresets also starts a Timer that
 * runs InterpolationTask every refreshPeriod ms until wayBackHome or onDestroy cancels it.
 * EventBus delivers PFL_RETURN_BTN_EVENT between onStart and onStop, which re-runs refreshPresets
 * with row notifications.
 */
package app.picker;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ble.ActionTask;
import app.ble.BleManager;
import app.ble.ResponseParser;
import app.core.EnumTables;
import app.databinding.ItemBinding;
import app.databinding.PflBinding;
import app.model.ListItem;
import app.track.TrackInfo;
import app.ui2.ControlActions;
import app.ui2.HomeFragment;
import app.ui3.ButtonTouchListener;
import app.ui3.CallbackRegistry;
import app.ui3.DebouncedClickListener;
import app.ui3.FragmentNavigator;
import app.ui3.ScreenMetrics;
import app.ui3.DimOnPressListener;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;

import jp.co.galsalin.f3control.MainActivity;
import jp.co.galsalin.f3control.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PflFragment extends Fragment implements ResponseParser.StateListener {
    /**
     * Static, so the adapter's click listener and refreshPresets read the same track; it is
     * replaced on each updateTrackInfo and is null until the first call, in which case
     * refreshPresets skips every track-based row.
     */
    public static TrackInfo currentTrack;
    /**
     * Read in onViewCreated to size the wave container at 1.5 times this value; it stays 0 unless
     * set before the view is created, which gives a zero-height container.
     */
    public int baseHeight;
    /**
     * Static, so the option lists filled in onCreateView are built once per process rather than
     * once per view; later views reuse the lists as refreshPresets last left them.
     */
    public static boolean initialized;
    public PflBinding binding;
    /**
     * Non-null while InterpolationTask is scheduled; refreshPresets creates a timer only when this
     * is null, and wayBackHome and onDestroy cancel and clear it so the next refreshPresets starts
     * a fresh one.
     */
    public Timer refreshTimer;
    /**
     * Registered under PRESS_BACK, and openListener under openPFL, by setBackKeyListening; the
     * same objects are passed to unregister so that removal matches the earlier registration.
     */
    public CallbackRegistry.Callback backListener = new ActionCallback(this, 0);
    public CallbackRegistry.Callback openListener = new ActionCallback(this, 1);

    public ConstraintLayout wave_all;
    /**
     * Stays -1 until selectTrack stores a track index.
     */
    public int selectedTrack = -1;

    public float rangeA;
    public float rangeB;
    /**
     * Set when refreshPresets creates the timer, from whether the trimmed version string equals
     * 02.00; selectTrack reads axis ranges only when it is true.
     */
    public boolean newFirmware;
    public int waveState;
    /**
     * When non-empty, refreshPresets takes entries 0, 1 and 2 as the wave view's plus, minus and
     * status lists, so it must then hold at least three lists.
     */
    public ArrayList<ArrayList> waveLists;

    /**
     * Always reset to 0 in updateTrackInfo, so trackNumber is just the track index plus one.
     */
    public int trackOffset;
    public int trackNumber;

    /**
     * Each constant's index equals the row position of its label in pflAdapter.items, since
     * onCreateView adds the labels in declaration order; the click listener maps a tapped row back
     * to a constant by this index. The items are the shared static option lists held in
     * ScreenMetrics.
     */
    public enum Category {
        PFL_CATEGORY_INPUT_SOURCE(0, ScreenMetrics.items),
        PFL_CATEGORY_PHANTOM_VOLTAGE(1, ScreenMetrics.pendingItems),
        PFL_CATEGORY_HPF(2, ScreenMetrics.selectedItems),
        PFL_CATEGORY_PHASE_INVERT(3, ScreenMetrics.hiddenItems),
        PFL_CATEGORY_INPUT_DELAY(4, ScreenMetrics.visibleItems);


        @Override
        public String toString() {
            // These labels are the row titles; the null fallback is never reached for the five
            // declared indexes.
            switch (index) {
                case 0:
                    return "Source";
                case 1:
                    return "Phantom Voltage";
                case 2:
                    return "HPF";
                case 3:
                    return "Invert Phase";
                case 4:
                    return "Input Delay";
            }
            return null;
        }

        public int index;
        public ArrayList<ListItem> items;

        Category(int index, ArrayList<ListItem> items) {
            this.index = index;
            this.items = items;
        }
    }

    /**
     * Passing true adds both callbacks under the keys PRESS_BACK and openPFL; passing false
     * removes them, and any exception from the registry is caught and printed so teardown carries
     * on.
     */
    public final void setBackKeyListening(boolean b) {
        if (b) {
            CallbackRegistry.getInstance().register("PRESS_BACK", backListener);
            CallbackRegistry.getInstance().register("openPFL", openListener);
        } else {
            try {
                CallbackRegistry.getInstance().unregister("PRESS_BACK", backListener);
                CallbackRegistry.getInstance().unregister("openPFL", openListener);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_pfl, container, false);
        PflBinding bind = PflBinding.bind(v);
        binding = bind;
        // Runs only for the first view in the process. The Source labels follow the device phantom
        // voltage: 0 gives the +24V variants, and any other value gives the +48V ones.
        if (!initialized) {
            initialized = true;
            ScreenMetrics.items.add(new ListItem("Mic", 0));
            if (ResponseParser.instance.deviceSettings.phantomVoltage == 0) {
                ScreenMetrics.items.add(new ListItem("Mic(+24V)", 1));
                ScreenMetrics.items.add(new ListItem("Line", 2));
                ScreenMetrics.items.add(new ListItem("Line(+24V)", 3));
            } else {
                ScreenMetrics.items.add(new ListItem("Mic(+48V)", 1));
                ScreenMetrics.items.add(new ListItem("Line", 2));
                ScreenMetrics.items.add(new ListItem("Line(+48V)", 3));
            }
            ScreenMetrics.pendingItems.add(new ListItem("+24V"));
            ScreenMetrics.pendingItems.add(new ListItem("+48V"));

            // HPF options are Off at index 0, then 10Hz to 240Hz in 10Hz steps at indexes 1 to 24,
            // so a stored hpf of 3 maps to 30Hz.
            ScreenMetrics.selectedItems.add(new ListItem("Off", 0));
            int j = 1;
            for (int i = 10; i <= 240; i += 10) {
                ScreenMetrics.selectedItems.add(new ListItem(i + "Hz", j));
                j++;
            }

            ScreenMetrics.hiddenItems.add(new ListItem("Off"));
            ScreenMetrics.hiddenItems.add(new ListItem("On"));

            // Input delay options run in 0.1ms steps from 0.0ms, with j counting the index; the
            // 30.1 bound leaves room for float drift so the 30.0ms entry is kept. Locale.JAPAN
            // formats with a period as the decimal mark, so index 15 reads 1.5ms.
            j = 0;
            for (float i = 0; i <= 30.1; i += 0.1f) {
                ScreenMetrics.visibleItems.add(new ListItem(String.format(Locale.JAPAN, "%.1f", i) + "ms", j));
                j++;
            }
        }

        View view = bind.getRoot();
        // Marks PFL as current; the return button and wayBackHome act only while this is still the
        // current screen.
        FragmentNavigator.setCurrentScreen(FragmentNavigator.Screen.PFL);

        // The zoom and select buttons send BLE codes on both press and release through
        // touchListener rather than through click handlers.
        binding.btnZoomPlus.setOnTouchListener(touchListener);
        binding.btnZoomMinus.setOnTouchListener(touchListener);
        binding.btnSelect.setOnTouchListener(touchListener);

        binding.btnReturn.setOnTouchListener(new DimOnPressListener());
        // A press is ignored when the button is disabled or another screen has become current. The
        // list rows are made unclickable while wayBackHome navigates and clickable again 300 ms
        // later, and the 0xc7 packet is sent whether or not wayBackHome actually left the screen.
        binding.btnReturn.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                FragmentNavigator.Screen current = FragmentNavigator.Screen.PFL;
                if (!binding.btnReturn.isEnabled()) {
                    return;
                }
                if (FragmentNavigator.currentScreen != current) {
                    return;
                }
                // 反応しないようにGUI切り替え
                for (int i = 0; i < binding.listL.getChildCount(); i++) {
                    binding.listL.getChildAt(i).setClickable(false);
                }
                // 戻るボタン
                wayBackHome();
                // 反応するようにGUI切り替え
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < binding.listL.getChildCount(); i++) {
                            binding.listL.getChildAt(i).setClickable(true);
                        }
                    }
                }, 300);
                BleManager.getInstance().sendData(new byte[]{(byte) 0xc7, 0x02, 0x00, 0x00});
            }
        });
        // The adapter is built once; its five rows get the category labels in enum order with
        // empty values, which refreshPresets fills in.
        if (pflAdapter == null) {
            pflAdapter = new CategoryAdapter();
            pflAdapter.items.add(new ListItem(Category.PFL_CATEGORY_INPUT_SOURCE.toString(), ""));
            pflAdapter.items.add(new ListItem(Category.PFL_CATEGORY_PHANTOM_VOLTAGE.toString(), ""));
            pflAdapter.items.add(new ListItem(Category.PFL_CATEGORY_HPF.toString(), ""));
            pflAdapter.items.add(new ListItem(Category.PFL_CATEGORY_PHASE_INVERT.toString(), ""));
            pflAdapter.items.add(new ListItem(Category.PFL_CATEGORY_INPUT_DELAY.toString(), ""));
        }
        binding.listL.setAdapter(pflAdapter);
        binding.listL.setLayoutManager(new LinearLayoutManager(requireContext()));

        // Needs binding, set above, because it writes the title and the select button text.
        updateTrackInfo();

        // With the item animator off, notifyItemChanged from refreshPresets redraws a row in place
        // without a change animation.
        binding.listL.setItemAnimator(null);
        // ビュー作成時にGlobalLayoutListenerを登録
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Log.i("UI_LOG", "onGlobalLayout");

                // 一度だけ呼び出す
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        return view;
    }

    /**
     * Acts only while PFL is current and FragmentNavigator reports this fragment as opening;
     * otherwise the call does nothing. It stops the timer first so no further InterpolationTask
     * runs are scheduled, then has the HOME fragment show its file name before switching to HOME.
     */
    private void wayBackHome() {
        final FragmentNavigator.Screen current = FragmentNavigator.Screen.PFL;
        if (FragmentNavigator.currentScreen == current && FragmentNavigator.isFragmentOpening(this)) {
            Log.i("D378", "wayBackHome");
            // refreshTimerをキャンセル
            if (refreshTimer != null) {
                refreshTimer.cancel();
                refreshTimer = null;
            }
            // The cast expects Screen.HOME to hold a HomeFragment; any other type would throw
            // ClassCastException here.
            HomeFragment next = (HomeFragment) FragmentNavigator.Screen.HOME.fragment;
            Log.i("amz", "restartAnimator " + next.toString());
            next.showFileName();
            MainActivity.showScreen(FragmentNavigator.Screen.HOME);
        }
    }

    /**
     * Static, so it outlives any one view and keeps its rows and their values across visits to
     * this screen.
     */
    public static CategoryAdapter pflAdapter;

    public class CategoryAdapter extends RecyclerView.Adapter {
        public ArrayList<ListItem> items = new ArrayList<>();

        public class CategoryViewHolder extends RecyclerView.ViewHolder {
            public ItemBinding binding;

            public CategoryViewHolder(View view) {
                super(view);
                binding = ItemBinding.bind(view);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.pfl_recycleview_item, parent, false);
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) view.getLayoutParams();
            ScreenMetrics.refreshScreenSize();
            // Each row is 0.081111 of the screen height, refreshed from ScreenMetrics just before;
            // for an 1800 px screen the product is just under 146, and the int cast truncates it
            // to 145.
            layoutParams.height = (int) (ScreenMetrics.screenHeight * 0.081111f);
            view.setLayoutParams(layoutParams);
            // A single click listener serves every row and finds the tapped row from the view's
            // adapter position.
            view.setOnClickListener(clickListener);

            return new CategoryViewHolder(view);
        }


        /**
         * Checked and set through the static pflAdapter; while it is true, taps are logged and
         * dropped. Only the Source, Phantom Voltage and Invert Phase rows set it, and each of them
         * also schedules ActionTask.PFL_RELEASE 300 ms later.
         */
        public boolean clickLocked = false;
        public final DebouncedClickListener clickListener = new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                int position = binding.listL.getChildAdapterPosition(v);
                // -1 is RecyclerView's NO_POSITION, returned for a view that is no longer bound to
                // a row.
                if (position == -1) return;

                if (pflAdapter.clickLocked) {
                    Log.i("D378", "click too fast");
                    return;
                }
                Category selectedCategory = null;
                // ここで選択された項目に応じた処理を行う
                for (Category c : Category.values()) {
                    if (c.index == position) {
                        selectedCategory = c;
                        break;
                    }
                }
                if(selectedCategory == null) return;
                // 選択されたカテゴリーに対する処理を実装
                switch (selectedCategory) {
                    case PFL_CATEGORY_INPUT_SOURCE: // Source
                        pflAdapter.clickLocked = true;
                        // currentTrack must already be set, which updateTrackInfo does in
                        // onCreateView, or this dereference throws. The track index becomes the
                        // picker's mode, cast to a byte.
                        int trackIndex = currentTrack.index;
                        ListPickerFragment page = new ListPickerFragment();
                        page.selection = Category.PFL_CATEGORY_INPUT_SOURCE;
                        // The picker gets a new list, so changes to the list itself leave the
                        // category's own list alone, but the ListItem objects inside are shared.
                        page.items = new ArrayList<>(Category.PFL_CATEGORY_INPUT_SOURCE.items);
                        page.listMode = 2;
                        page.mode = (byte) trackIndex;
                        page.listener = ControlActions.pflHandler;
                        page.pageKey = "ListFragment";
                        FragmentNavigator.addFragment(page, "ListFragment");
                        // Anything still queued on handler is removed first, so only one
                        // PFL_RELEASE is pending, due 300 ms after the latest tap.
                        handler.removeCallbacksAndMessages(null);
                        handler.postDelayed(ActionTask.PFL_RELEASE, 300);
                        break;
                    case PFL_CATEGORY_PHANTOM_VOLTAGE: // Phantom Voltage
                        pflAdapter.clickLocked = true;
                        trackIndex = currentTrack.index;
                        page = new ListPickerFragment();
                        page.selection = Category.PFL_CATEGORY_PHANTOM_VOLTAGE;
                        page.items = new ArrayList<>(Category.PFL_CATEGORY_PHANTOM_VOLTAGE.items);
                        page.listMode = 2;
                        page.mode = (byte) trackIndex;
                        page.listener = ControlActions.pflHandler;
                        page.pageKey = "ListFragment";
                        FragmentNavigator.addFragment(page, "ListFragment");
                        handler.removeCallbacksAndMessages(null);
                        handler.postDelayed(ActionTask.PFL_RELEASE, 300);
                        break;
                    case PFL_CATEGORY_HPF: // HPF
                        // HPF and Input Delay open a PickerFragment without setting clickLocked,
                        // and pass the category list itself rather than a copy.
                        PickerFragment pickerPage = new PickerFragment();
                        selectedCategory = Category.PFL_CATEGORY_HPF;
                        pickerPage.selection = Category.PFL_CATEGORY_HPF;
                        // itemsに選択のリストを挿入
                        // 初期選択位置を設定
                        pickerPage.items = Category.PFL_CATEGORY_HPF.items;
                        // The initial position is the first item that refreshPresets flagged as
                        // selected, or 0 when none is flagged; with hpf 3, 30Hz at index 3 is
                        // flagged, so initialIndex is 3.
                        int index = 0;
                        int initialSelection = -1;
                        for (ListItem item : selectedCategory.items) {
                            if (item.selected) {
                                initialSelection = index;
                                break;
                            }
                            index++;
                        }
                        initialSelection = Math.max(initialSelection, 0);
                        pickerPage.initialIndex = initialSelection;
                        pickerPage.mode = (byte) currentTrack.index;
                        pickerPage.listener = ControlActions.pflListHandler;
                        // Added under the tag PFLPickerFrag, whereas the list pickers use
                        // ListFragment.
                        FragmentNavigator.addFragment(pickerPage, "PFLPickerFrag");
                        break;
                    case PFL_CATEGORY_PHASE_INVERT: // Invert Phase
                        pflAdapter.clickLocked = true;
                        trackIndex = currentTrack.index;
                        page = new ListPickerFragment();
                        page.selection = Category.PFL_CATEGORY_PHASE_INVERT;
                        page.items = new ArrayList<>(Category.PFL_CATEGORY_PHASE_INVERT.items);
                        page.listMode = 2;
                        page.mode = (byte) trackIndex;
                        page.listener = ControlActions.pflHandler;
                        page.pageKey = "ListFragment";
                        FragmentNavigator.addFragment(page, "ListFragment");
                        handler.removeCallbacksAndMessages(null);
                        handler.postDelayed(ActionTask.PFL_RELEASE, 300);
                        break;
                    case PFL_CATEGORY_INPUT_DELAY: // Input Delay
                        // itemsに選択のリストを挿入
                        // 初期選択位置を設定
                        index = 0;
                        initialSelection = -1;
                        for (ListItem item : selectedCategory.items) {
                            if (item.selected) {
                                initialSelection = index;
                                break;
                            }
                            index++;
                        }

                        pickerPage = new PickerFragment();
                        pickerPage.selection = selectedCategory;
                        pickerPage.items = selectedCategory.items;
                        initialSelection = Math.max(initialSelection, 0);
                        pickerPage.initialIndex = initialSelection;
                        pickerPage.mode = (byte) currentTrack.index;
                        pickerPage.listener = ControlActions.pflListHandler;
                        FragmentNavigator.addFragment(pickerPage, "PFLPickerFrag");
                        break;
                }
            }
        };


        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Enabled state and alpha are reset on every bind because holders are reused between
            // rows. The separator is hidden only on the last row, which is position 4 of the five.
            CategoryViewHolder categoryHolder = (CategoryViewHolder) holder;
            ListItem item = items.get(position);

            categoryHolder.binding.itemContainer.setEnabled(true);
            categoryHolder.binding.itemContainer.setAlpha(1.0f);
            categoryHolder.binding.txtTitle.setText(item.title);
            categoryHolder.binding.txtVal.setText(item.value);
            categoryHolder.binding.pflSeparator.setVisibility(position == items.size() - 1 ? View.INVISIBLE : View.VISIBLE);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }


    @Override
    public void onDestroy() {
        Log.i("UI_LOG", "DESTROY PFL");
        super.onDestroy();
        // The level timer is stopped first, as its tasks draw through binding.
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
        // Dropped so the fragment no longer holds the destroyed view's bindings.
        binding = null;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void checkEvent(String msg) {
        if (msg.equals("PFL_RETURN_BTN_EVENT")) {
            refreshPresets(true, true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i("UI_LOG", "PFL onPause ");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i("UI_LOG", "PFL Resume Visible");
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration spans onStart to onStop, so events posted while the fragment is stopped are
        // not delivered to checkEvent.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Created with the no-argument constructor, so it is tied to the Looper of the thread that
     * constructs the fragment; the click listener uses it for the delayed PFL_RELEASE.
     */
    public Handler handler = new Handler();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        wave_all = view.findViewById(R.id.wave_pfl_all);
        ConstraintLayout.LayoutParams wave_all_layout_p = (ConstraintLayout.LayoutParams) wave_all.getLayoutParams();
        Log.i("amz", "pfl " + baseHeight);
        // The wave container height is 1.5 times baseHeight; for example, 200 gives 300.
        wave_all_layout_p.height = (int) (baseHeight * 1.5f);
        wave_all.setLayoutParams(wave_all_layout_p);
        // Points ResponseParser at this instance before the first refresh.
        ResponseParser.instance.pflFragment = this;
        // The first refresh sends no row notifications, since the adapter was just attached, and
        // copies the wave lists in from waveLists if it has any.
        refreshPresets(false, false);
        // Removing before adding means each view creation starts with both callbacks removed and
        // then registers them once.
        setBackKeyListening(false);
        setBackKeyListening(true);

        if (ScreenMetrics.isNarrow()) {
            ScreenMetrics.linkViews(binding.btnReturn, binding.txtTitle);
        }
    }

    /**
     * The track index comes from EnumTables.minusOne on the PFL request's track and must be a
     * valid index into tracks, or the array access throws. With trackOffset 0, index 0 shows Tr1
     * Settings and 1 on the select button.
     */
    public void updateTrackInfo() {
        ResponseParser.RecorderState.TrackSettings[] tracks = ResponseParser.instance.recorderState.tracks;
        int currentTrackIndex = EnumTables.minusOne(ResponseParser.instance.pflRequest.track);
        Log.i("amz", "track pfl:" + currentTrackIndex);
        currentTrack = new TrackInfo(currentTrackIndex, tracks[currentTrackIndex]);
        trackOffset = 0;
        trackNumber = trackOffset + currentTrackIndex + 1;
        binding.txtTitle.setText("Tr" + trackNumber + " Settings");
        binding.btnSelect.setText(String.valueOf(trackNumber));
    }


    /**
     * Posts UiUpdateTask with argument 2 to the UI thread, the same task refreshPresets posts
     * first; refreshUiAsyncB posts it with 0.
     */
    public void refreshUiAsyncA() {
        MainActivity.instance.runOnUiThread(new UiUpdateTask(this, 2));
    }

    public void refreshUiAsyncB() {
        MainActivity.instance.runOnUiThread(new UiUpdateTask(this, 0));
    }

    /**
     * inactive decides whether each row is re-bound through notifyItemChanged, and animate set to
     * true leaves the wave view's lists as they are. For each category, the option flags are
     * cleared, and the current value's option is flagged and its title copied into the row's
     * value. Phantom Voltage always runs, while the track rows run only when currentTrack is set.
     */
    public void refreshPresets(boolean inactive, boolean animate) {
        // refreshTimer
        if (refreshTimer == null) {
            newFirmware = FragmentNavigator.trimTrailingNulls(ResponseParser.instance.version).equals("02.00");
            refreshTimer = new Timer();
            // Starts at once and repeats every refreshPeriod ms, 50 by default. With
            // scheduleAtFixedRate, late runs are followed by quicker ones to catch up.
            refreshTimer.scheduleAtFixedRate(new InterpolationTask(this), 0, refreshPeriod);
        }
        MainActivity.instance.runOnUiThread(new UiUpdateTask(this, 2));
        MainActivity.instance.runOnUiThread(new UiUpdateTask(this, 0));
        // The Source options are rebuilt on every refresh from the current phantom voltage, so a
        // change between 0 and another value switches between +24V and +48V wording. Unlike the
        // other rows, an out-of-range source keeps the row's previous value and leaves no option
        // flagged, instead of falling back to index 0.
        if (currentTrack != null) {
            ScreenMetrics.items.clear();
            ScreenMetrics.items.add(new ListItem("Mic"));
            if (ResponseParser.instance.deviceSettings.phantomVoltage == 0) {
                ScreenMetrics.items.add(new ListItem("Mic(+24V)"));
                ScreenMetrics.items.add(new ListItem("Line"));
                ScreenMetrics.items.add(new ListItem("Line(+24V)"));
            } else {
                ScreenMetrics.items.add(new ListItem("Mic(+48V)"));
                ScreenMetrics.items.add(new ListItem("Line"));
                ScreenMetrics.items.add(new ListItem("Line(+48V)"));
            }
            PflFragment.Category category = PflFragment.Category.PFL_CATEGORY_INPUT_SOURCE;
            ListItem listItem = pflAdapter.items.get(category.index);
            ArrayList<ListItem> list = category.items;
            int selectedValue = EnumTables.minusOne(currentTrack.state.inputSource);
            ListItem default_val = list.get(0);
            clearSelections(list);
            if (selectedValue >= 0 && selectedValue < list.size()) {
                default_val = list.get(selectedValue);
                listItem.value = default_val.title;
                default_val.selected = true;
                if (inactive)
                    pflAdapter.notifyItemChanged(category.index);
            }
        }
        PflFragment.Category category = PflFragment.Category.PFL_CATEGORY_PHANTOM_VOLTAGE;
        ListItem listItem = pflAdapter.items.get(category.index);
        ArrayList<ListItem> list = category.items;
        // Read from device settings, not from the track: 0 selects +24V, 1 selects +48V, and any
        // other value falls back to +24V at index 0.
        int selectedValue = ResponseParser.instance.deviceSettings.phantomVoltage;
        ListItem default_val = list.get(0);
        clearSelections(list);
        if (selectedValue >= 0 && selectedValue < list.size()) {
            default_val = list.get(selectedValue);
        }
        listItem.value = default_val.title;
        default_val.selected = true;
        if (inactive)
            pflAdapter.notifyItemChanged(category.index);

        if (currentTrack != null) {
            category = PflFragment.Category.PFL_CATEGORY_HPF;
            list = category.items;
            listItem = pflAdapter.items.get(category.index);
            // The stored value is used directly as the option index: 0 is Off, 24 is 240Hz, and
            // anything outside 0 to 24 falls back to Off.
            selectedValue = currentTrack.state.hpf;
            default_val = list.get(0);
            clearSelections(list);
            if (selectedValue >= 0 && selectedValue < list.size()) {
                default_val = list.get(selectedValue);
            }
            listItem.value = default_val.title;
            default_val.selected = true;
            if (inactive)
                pflAdapter.notifyItemChanged(category.index);
        }

        if (currentTrack != null) {
            category = PflFragment.Category.PFL_CATEGORY_PHASE_INVERT;
            listItem = pflAdapter.items.get(category.index);
            list = category.items;
            // 0 gives Off and 1 gives On; any other value falls back to Off.
            selectedValue = currentTrack.state.phaseInvert;
            default_val = list.get(0);
            clearSelections(list);
            if (selectedValue >= 0 && selectedValue < list.size()) {
                default_val = list.get(selectedValue);
            }
            listItem.value = default_val.title;
            default_val.selected = true;
            if (inactive)
                pflAdapter.notifyItemChanged(category.index);
        }
        if (currentTrack != null) {
            category = PflFragment.Category.PFL_CATEGORY_INPUT_DELAY;
            listItem = pflAdapter.items.get(category.index);
            list = category.items;
            // The value is the option index in 0.1ms steps, so 15 gives 1.5ms; an out-of-range
            // value falls back to 0.0ms.
            selectedValue = currentTrack.state.inputDelay;
            default_val = list.get(0);
            clearSelections(list);
            if (selectedValue >= 0 && selectedValue < list.size()) {
                default_val = list.get(selectedValue);
            }
            listItem.value = default_val.title;
            default_val.selected = true;
            if (inactive)
                pflAdapter.notifyItemChanged(category.index);
        }
        Log.i("amz", "update_wave ");
        // waveState 0 makes the wave view reset its lists before the copy below.
        if (waveState == 0) {
            binding.wavePfl.resetLists();
        }
        // Skipped when animate is true or waveLists is empty; otherwise the view's three current
        // lists are cleared and replaced by waveLists entries 0, 1 and 2.
        if (waveLists.size() != 0 && !animate) {
            binding.wavePfl.getPlusList().clear();
            binding.wavePfl.getMinusList().clear();
            binding.wavePfl.getStatusList().clear();
            binding.wavePfl.setPlusList(waveLists.get(0));
            binding.wavePfl.setMinusList(waveLists.get(1));
            binding.wavePfl.setStatusList(waveLists.get(2));
        }
    }

    /**
     * Unflags every option so that, after a refresh, at most one option per category is flagged
     * and the pickers' initial-index search finds the current value.
     */
    public static void clearSelections(ArrayList<ListItem> list) {
        for (ListItem item : list) {
            item.selected = false;
        }
    }

    public boolean trackSelected;
    public float minLevelA;
    public float minLevelB;
    public float displayTrackA;
    public float displayTrackB;
    /**
     * Period in ms passed to scheduleAtFixedRate; it is read only when the timer is created, so a
     * change takes effect with the next new timer.
     */
    public long refreshPeriod = 50;

    /**
     * Press and release each send three bytes over BLE: 0xa2 on press or 0xa3 on release, then
     * 0x01, then a button code chosen by whether the track index from minusOne is 0. The zoom
     * buttons send the same code on press and release, while the select button uses 0x04 or 0x05
     * on press and 0x0c or 0x0d on release. Any other view still sends its packet, with code 0xff.
     */
    public ButtonTouchListener touchListener = new ButtonTouchListener() {

        @Override
        public void onPress(View view) {
            Log.i("D378", "DOWN " + view.getId());
            // Pressed buttons are dimmed to 0.5 alpha. onRelease and onCancel restore 1.0 only for the
            // three known buttons.
            view.setAlpha(0.5f);
            // For example, with index 0 a press on zoom plus sends a2 01 18, and with any other
            // index it sends a2 01 1a.
            int mode = EnumTables.minusOne(ResponseParser.instance.pflRequest.track);
            int deviceCode = 0xff;
            switch (view.getId()) {
                case R.id.btnZoomPlus_pfl:
                    deviceCode = (mode == 0) ? 0x18 : 0x1a;
                    view.setAlpha(0.5f);
                    break;
                case R.id.btnZoomMinus_pfl:
                    deviceCode = (mode == 0) ? 0x19 : 0x1b;
                    view.setAlpha(0.5f);
                    break;
                case R.id.btn_select_pfl:
                    deviceCode = (mode == 0) ? 0x04 : 0x05;
                    view.setAlpha(0.5f);
                    break;
            }
            BleManager.getInstance().sendData(new byte[]{(byte) 0xa2, 0x01, (byte) deviceCode});
        }

        @Override
        public void onRelease(View view) {
            Log.i("D378", "UP " + view.getId());

            view.setAlpha(0.5f);
            int mode = EnumTables.minusOne(ResponseParser.instance.pflRequest.track);
            int deviceCode = 0xFF;
            switch (view.getId()) {
                case R.id.btnZoomPlus_pfl:
                    deviceCode = (mode == 0) ? 0x18 : 0x1a;
                    view.setAlpha(1.0f);
                    break;
                case R.id.btnZoomMinus_pfl:
                    deviceCode = (mode == 0) ? 0x19 : 0x1b;
                    view.setAlpha(1.0f);
                    break;
                case R.id.btn_select_pfl:
                    deviceCode = (mode == 0) ? 0x0c : 0x0d;
                    view.setAlpha(1.0f);
                    break;
            }
            BleManager.getInstance().sendData(new byte[]{(byte) 0xa3, 0x01, (byte) deviceCode});
        }

        @Override
        public void onCancel(View view) {
            // A cancelled touch sends nothing over BLE, so a press that ends in a cancel leaves
            // only its press packet sent; alpha is restored only for the three known buttons.
            view.setAlpha(0.5f);
            switch (view.getId()) {
                // Zoom In
                case R.id.btnZoomPlus_pfl:
                    // Zoom Out
                case R.id.btnZoomMinus_pfl:
                    // Trackボタン
                case R.id.btn_select_pfl:
                    view.setAlpha(1.0f);
                    break;
            }
        }
    };

    /**
     * Track 0 reads levels 0 and 1, and any other index reads levels 2 and 3, so levels must then
     * hold four entries. Axis ranges are copied only when axes is non-empty and newFirmware is
     * set; otherwise rangeA and rangeB keep their previous values. The display levels start at the
     * minimum levels just read.
     */
    public void selectTrack(int trackIndex) {
        selectedTrack = trackIndex;
        trackSelected = true;
        ArrayList<Float> list = ResponseParser.instance.recorderState.axes;
        if (trackIndex == 0) {
            minLevelA = ResponseParser.instance.recorderState.levels.get(0);
            minLevelB = ResponseParser.instance.recorderState.levels.get(1);
            if (list.size() != 0 && newFirmware) {
                rangeA = list.get(0);
                rangeB = list.get(1);
            }
        } else {
            minLevelA = ResponseParser.instance.recorderState.levels.get(2);
            minLevelB = ResponseParser.instance.recorderState.levels.get(3);
            if (list.size() != 0 && newFirmware) {
                rangeA = list.get(2);
                rangeB = list.get(3);
            }
        }
        displayTrackA = minLevelA;
        displayTrackB = minLevelB;
    }

    public interface Callback {
        void togglePfl();
    }
}
