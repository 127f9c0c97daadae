/*
 * Shows the recorder's settings menu as a list built from ResponseParser.instance.menuHierarchy
 * and moves through its levels. refreshMenu rebuilds the adapter rows from the current level and
 * re-registers the back listener. A tap on a row is dispatched on its code: it can open a submenu
 * or a text input through CommandQueue, send the chosen option over BleManager, ask before setting
 * the date/time, or open the finder. Going back either lowers the hierarchy depth and slides a
 * snapshot away, or, at depth 0, returns to the home screen. Rows are enabled from recordStatus
 * and available, which loadRecorderStatus copies from the shared recorder state before each
 * adapter notify.
 */
package menu;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Space;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.binding.ItemBinding;
import app.binding.MenuBinding;
import app.ble.BleManager;
import app.ble.CommandQueue;
import app.ble.EventRouter;
import app.ble.ResponseParser;
import app.core.EnumTables;
import app.fileinfo.FinderFragment;
import app.meter.ViewUpdateTask;
import app.ui2.ClickDispatcher;
import app.ui2.HomeFragment;
import app.ui2.TextInputFragment;
import app.ui3.CallbackRegistry;
import app.ui3.DebouncedClickListener;
import app.ui3.FragmentNavigator;
import app.ui3.ScreenMetrics;
import app.ui3.DimOnPressListener;
import app.view.ViewFinder;

import jp.co.galsalin.f3control.MainActivity;
import jp.co.galsalin.f3control.R;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MenuFragment extends Fragment { // Main Menu

    /**
     * One adapter for the fragment's life; refreshMenu rebuilds its items list in place, and
     * opening a submenu clears that list.
     */
    public MenuAdapter adapter = new MenuAdapter();

    public static final int NONE;
    // Binding field
    public MenuBinding binding;
    /**
     * Bound to the looper of the thread that constructs the fragment; only the finder-opening path
     * posts to it, and it clears its queue before each post.
     */
    public Handler handler = new Handler();
    /**
     * Refreshed from recorderState by loadRecorderStatus. Values 2 to 5 lock some rows when they are
     * bound.
     */
    public int recordStatus = 1;
    /**
     * Copied from recorderState.menuEnabled; when false, onBindViewHolder dims and disables every
     * row that has detail.
     */
    public boolean available = true;

    /**
     * The same instance is passed to both register and unregister under PRESS_BACK in
     * setBackListener.
     */
    public CallbackRegistry.Callback backListener = new ClickDispatcher(this);

    static {
        NONE = 0;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public View onCreateView(
        LayoutInflater inflater,
        ViewGroup container,
        Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_menu_f3, container, false);
        int missingId;
        // Each lookup sets missingId before it searches, so a break leaves the ID of the first
        // missing view for the exception after this block.
        missingId: {
            missingId = R.id.btnReturn;
            ImageView btnReturn = ViewFinder.find(view, R.id.btnReturn);
            if (btnReturn == null) {
                break missingId;
            }
            missingId = R.id.fade_out_img;
            ImageView fadeOutImg = ViewFinder.find(view, R.id.fade_out_img);
            if (fadeOutImg == null) {
                break missingId;
            }
            missingId = R.id.menuProgressbar;
            ProgressBar progressBar = ViewFinder.find(view, R.id.menuProgressbar);
            if (progressBar == null) {
                break missingId;
            }
            missingId = R.id.menuRecycle;
            RecyclerView menuRecycle = ViewFinder.find(view, R.id.menuRecycle);
            if (menuRecycle == null) {
                break missingId;
            }
            missingId = R.id.parent_menu;
            ConstraintLayout parentMenu = ViewFinder.find(view, R.id.parent_menu);
            if (parentMenu == null) {
                break missingId;
            }
            missingId = R.id.stay_behind_img;
            ImageView stayBehindImg = ViewFinder.find(view, R.id.stay_behind_img);
            if (stayBehindImg == null) {
                break missingId;
            }
            missingId = R.id.txtTitle;
            TextView txtTitle = ViewFinder.find(view, R.id.txtTitle);
            if (txtTitle == null) {
                break missingId;
            }
            missingId = R.id.viewTitle;
            View viewTitle = ViewFinder.find(view, R.id.viewTitle);
            if (viewTitle == null) {
                break missingId;
            }
            // The layout's root must be a FrameLayout, or this cast throws ClassCastException.
            FrameLayout root = (FrameLayout) view;
            binding = new MenuBinding(root, btnReturn, fadeOutImg, progressBar, menuRecycle, parentMenu,
                    stayBehindImg, txtTitle, viewTitle);
            FragmentNavigator.setCurrentScreen(FragmentNavigator.Screen.MENU);

            // Touches dim the button while it is pressed; clicks go through the debounced listener
            // below.
            binding.btnReturn.setOnTouchListener(new DimOnPressListener());
            binding.btnReturn.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onDebouncedClick(View v) {
                    FragmentNavigator.Screen currentFragmentName;
                    currentFragmentName = FragmentNavigator.Screen.HOME;

                    // The button is disabled after the first accepted click and refreshMenu
                    // enables it again, so further taps during a transition return here.
                    if (!binding.btnReturn.isEnabled()) {
                        return;
                    }
                    binding.btnReturn.setEnabled(false);

                    // Depth 0 is the top level, so the press leaves for the home screen; any
                    // deeper level steps back one level.
                    if (ResponseParser.instance.menuHierarchy.depth == 0) {
                        // The HOME fragment is read from the enum and may be null; showFileName is
                        // then skipped and only the screen switch happens.
                        HomeFragment fragment =
                                (HomeFragment) currentFragmentName.fragment;
                        if (fragment != null) {
                            fragment.showFileName();
                        }
                        // Rows are made unclickable while the screen switches and made clickable
                        // again 300 ms later, so a tap during the switch reaches no row.
                        for (int index = 0; index < binding.menuRecycle.getChildCount(); index++) {
                            binding.menuRecycle.getChildAt(index).setClickable(false);
                        }
                        MainActivity.showScreen(currentFragmentName);

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                for (int index = 0; index < binding.menuRecycle.getChildCount(); index++) {
                                    binding.menuRecycle.getChildAt(index).setClickable(true);
                                }
                            }
                        }, 300);

                        // Leaving the menu drops the PRESS_BACK registration; the next refreshMenu
                        // adds it again.
                        setBackListener(false);
                    } else {
                        // Takes the snapshot into fadeOutImg before the hierarchy changes, so the
                        // old level can slide off over the rebuilt list.
                        updatePreview(true);
                        ResponseParser.MenuHierarchy hierarchy = ResponseParser.instance.menuHierarchy;
                        hierarchy.setLevel(hierarchy.depth - 1);
                        refreshMenu();
                        ImageView fadeOutImg = binding.fadeOutImg;
                        // Moves from 0 to the image's own width, just past its right edge; with a
                        // 1080 px wide image it ends at translationX 1080.
                        ObjectAnimator fadeOutAnimator = ObjectAnimator.ofFloat(fadeOutImg, "translationX", 0f, fadeOutImg.getWidth());
                        fadeOutAnimator.setDuration(MenuFragment.this.getResources().getInteger(R.integer.duration_anim));
                        fadeOutAnimator.start();
                        // Added after start(), but the end callback comes on a later frame, so
                        // this listener still hides the image when the slide finishes.
                        fadeOutAnimator.addListener(new HideFadeOutImageListener(MenuFragment.this));
                    }
                }
            });

            // Fills adapter.items before the adapter is attached, so the first layout already has
            // the rows.
            refreshMenu();
            binding.menuRecycle.setAdapter(adapter);
            binding.menuRecycle.setLayoutManager(
                    new LinearLayoutManager(requireContext()));
            // While menuRecycle is disabled, this listener intercepts every touch, so the rows
            // receive no clicks.
            binding.menuRecycle.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {

                @Override
                public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                    return !binding.menuRecycle.isEnabled();
                }
            });

            return root;
        }
        // Reached only through a break above; the message gives the resource name of the missing
        // view.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(missingId)));
    }

    @Override
    public void onDestroy() {
        Log.i("UI_LOG", "DESTROY Menu");
        super.onDestroy();
        // Drops the view binding made in onCreateView; the other methods read binding without a
        // null check.
        binding = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, so checkEvent gets posts only while the
        // fragment is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i("UI_LOG", "Menu onPause ");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i("UI_LOG", "Menu Resume Visible");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void checkEvent(String type) { }

    @Override
    public void onViewCreated(View v, Bundle state) {
        new Handler(requireActivity().getMainLooper());
        // On narrow screens the return button and the title are linked through ScreenMetrics.
        if (ScreenMetrics.isNarrow()) {
            ScreenMetrics.linkViews(binding.btnReturn, binding.txtTitle);
        }
    }

    /**
     * Copies parentMenu into one overlay image. goingBack picks fadeOutImg for going back;
     * otherwise stayBehindImg is used for going forward.
     */
    public final void updatePreview(boolean goingBack) {
        ImageView preview;

        if (goingBack) {
            ImageView fadeOutImg = binding.fadeOutImg;
            preview = fadeOutImg;
        } else {
            ImageView stayBehindImg = binding.stayBehindImg;
            preview = stayBehindImg;
        }

        // The image is hidden (4) while its bitmap is replaced and shown (0) with the new
        // snapshot.
        preview.setVisibility(4);
        // Captures parentMenu as it is at this moment, so callers run this before they change the
        // list.
        Bitmap bitmap = FragmentNavigator.viewToBitmap(binding.parentMenu);
        preview.setImageBitmap(bitmap);
        preview.setVisibility(0);
    }

    @SuppressLint("NotifyDataSetChanged")
    public final void refreshMenu() {
        // Hides the spinner that the submenu-open path shows; row taps are ignored while it is
        // visible.
        binding.progressBar.setVisibility(4);
        adapter.items.clear();
        ResponseParser.MenuLevel level = ResponseParser.instance.menuHierarchy.currentLevel();

        // Undoes the 0.5 alpha and the disabled return button set while a submenu loads.
        binding.txtTitle.setAlpha(1f);
        binding.btnReturn.setAlpha(1f);
        binding.txtTitle.setText(level.title.toString().trim());
        binding.btnReturn.setEnabled(true);

        // Slots run from 1 to lastIndex inclusive, so slot 0 is never shown; with lastIndex 3,
        // slots 1, 2 and 3 become adapter positions 0, 1 and 2, and the click handler adds the one
        // back.
        for (int i = 1; i <= level.lastIndex; i++) {
            ResponseParser.MenuItem item = level.items.get(i);
            String title = item.label.toString();
            String subtitle = item.value.toString().trim();
            MenuItem menuItem = new MenuItem(title, subtitle);
            menuItem.detail = item;
            adapter.items.add(menuItem);
        }

        // Status is reloaded before the notify, so onBindViewHolder sees the current recordStatus
        // and available.
        loadRecorderStatus();
        adapter.notifyDataSetChanged();
        // Unregisters, then registers, so any earlier registration of backListener is removed
        // before it is added again.
        setBackListener(false);
        setBackListener(true);
    }

    /**
     * transportState must lie within the table returned by zrStatusValues, or the lookup throws.
     */
    public final void loadRecorderStatus() {
        int[] statusTable = EnumTables.zrStatusValues();
        ResponseParser.RecorderState state = ResponseParser.instance.recorderState;
        recordStatus = statusTable[state.transportState];
        available = state.menuEnabled;
    }

    /**
     * true registers backListener under PRESS_BACK; false unregisters it.
     */
    public final void setBackListener(boolean enable) {
        if (enable) {
            CallbackRegistry registry = CallbackRegistry.getInstance();
            registry.register("PRESS_BACK", backListener);
        } else {
            CallbackRegistry registry = CallbackRegistry.getInstance();
            registry.unregister("PRESS_BACK", backListener);
        }
    }

    /**
     * Re-enables the list 200 ms after the finder opens, through ViewUpdateTask.
     */
    public abstract static class EnableRunnable implements Runnable {
        /**
         * Lets the anonymous subclass's run() reach the fragment through the runnable it hands to
         * ViewUpdateTask.
         */
        public final MenuFragment owner;

        public EnableRunnable(MenuFragment owner) {
            this.owner = owner;
        }
    }

    /**
     * One list row: title and subtitle are strings taken from the parsed item, and detail keeps
     * the parsed item for click and bind handling.
     */
    public static class MenuItem {
        /**
         * When null, onBindViewHolder sets only the title, and a tap on the row does nothing.
         */
        public ResponseParser.MenuItem detail;
        public String title;
        public String subtitle;

        public MenuItem(String title, String subtitle) {
            this.title = title;
            this.subtitle = subtitle;
        }
    }

    public class MenuAdapter extends RecyclerView.Adapter {

        /**
         * Decoded in the first onCreateViewHolder call and reused by every row after that.
         */
        public Bitmap checkmarkBitmap, arrowBitmap;
        public ArrayList<MenuItem> items = new ArrayList<>();

        public final DebouncedClickListener itemClickListener = new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View view) {
                // Taps are ignored while progressBar is visible (0), that is while a submenu is
                // loading.
                if (binding.progressBar.getVisibility() == 0) {
                    return;
                }
                // NO_POSITION is returned for a view that is no longer tied to an adapter row, so
                // such a tap is dropped.
                int position = binding.menuRecycle.getChildAdapterPosition(view);
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }

                MenuItem item = items.get(position);
                if (item.detail == null) {
                    return;
                }

                int actionCode = item.detail.code;
                ResponseParser.MenuHierarchy hierarchy = ResponseParser.instance.menuHierarchy;
                ResponseParser.MenuLevel currentLevel = hierarchy.currentLevel();
                int depth = hierarchy.depth;
                // Adapter position p maps to hierarchy slot p + 1, matching refreshMenu's loop
                // from 1; a tap on the first row reads slot 1. Both bytes are read before select
                // changes the hierarchy.
                byte group = hierarchy.groupAt(position + 1);
                byte subGroup = hierarchy.itemAt(position + 1);


                // The row code goes through EnumTables.minusOne, and the case labels below are
                // compared with that result.
                switch (EnumTables.minusOne(actionCode)) {
                    case 1: // Open a submenu or a text input
                        // state 0 opens a submenu in this list; any other state opens a text input
                        // for the item.
                        if (item.detail.state == 0) {
                            binding.menuRecycle.setEnabled(false);
                            // The snapshot is taken before the list is cleared, so stayBehindImg
                            // still shows the old level while parentMenu slides in.
                            updatePreview(false);
                            // The blank list, Loading title, spinner, 0.5 alpha and disabled
                            // return button all stay until refreshMenu undoes them.
                            binding.txtTitle.setText("Loading");
                            binding.progressBar.setVisibility(0);
                            adapter.items.clear();
                            loadRecorderStatus();
                            adapter.notifyDataSetChanged();
                            binding.btnReturn.setEnabled(false);
                            binding.txtTitle.setAlpha(0.5f);
                            binding.btnReturn.setAlpha(0.5f);
                            // The selection is stored in the hierarchy before the receiver for
                            // that group and item is started.
                            hierarchy.select(group, subGroup);

                            CommandQueue.getInstance().startMenuReceiver(new EventRouter(MenuFragment.this), group, subGroup);

                            // parentMenu slides from fadeOutImg's width to 0, in from the right
                            // edge; the listener hides the old snapshot when the slide ends.
                            ObjectAnimator animator = ObjectAnimator.ofFloat(binding.parentMenu, "translationX",
                                    binding.fadeOutImg.getWidth(), 0f);
                            animator.setDuration(MenuFragment.this.getResources().getInteger(R.integer.duration_anim));
                            animator.addListener(new HideStayBehindImageListener(MenuFragment.this));
                            animator.start();
                            binding.menuRecycle.setEnabled(true);
                        } else {
                            hierarchy.select(group, subGroup);
                            TextInputFragment textInputFragment = new TextInputFragment();
                            // When this sequence completes, FragmentCallback posts a TaskRunnable
                            // for the hierarchy and this input fragment.
                            CommandQueue.getInstance().startMenuReceiver(new FragmentCallback(hierarchy, textInputFragment), group, subGroup);
                            // fileListState.name is cleared, then filled with the trimmed row
                            // title for the input screen.
                            ResponseParser.instance.fileListState.name.setLength(0);
                            ResponseParser.instance.fileListState.name.append(item.title.trim());

                            // maxLength is copied into fileListState.index, and 0 or less falls
                            // back to 40: maxLength 0 gives 40, and maxLength 16 stays 16.
                            if ((ResponseParser.instance.fileListState.index = item.detail.maxLength) <= 0) {
                                ResponseParser.instance.fileListState.index = 40;
                            }

                            textInputFragment.host = new InputCallback(MenuFragment.this, textInputFragment, hierarchy);
                            textInputFragment.canGoBack = false;
                            FragmentNavigator.addFragment(textInputFragment, "TextInputFragment");
                        }
                        break;
                    case 2: // Select an option of the current level
                        // Needs a level below the top and a selected parent setting; if not,
                        // control falls through into case 3 and default and does nothing.
                        if (depth > 0 && currentLevel.selected != null) {
                            // Stores the tapped option as the parent's selection, then notifies,
                            // so onBindViewHolder moves the checkmark to the row whose group
                            // matches.
                            currentLevel.selected.selectedGroup = item.detail.group;
                            currentLevel.selected.selectedItem = item.detail.item;
                            loadRecorderStatus();
                            adapter.notifyDataSetChanged();
                            currentLevel.selected.value.setLength(0);
                            currentLevel.selected.value.append(item.title);
                            // After two fixed leading bytes the packet carries the parent
                            // setting's group and item, then the chosen option's group and item;
                            // with parent 3/1 and option 3/2 the last four bytes are 3, 1, 3, 2.
                            BleManager.getInstance().sendData(new byte[] {
                                -28,
                                4,
                                currentLevel.selected.group,
                                currentLevel.selected.item,
                                item.detail.group,
                                item.detail.item
                            });

                            // Returns so the fall-through into case 3 is skipped after a send.
                            return;
                        }
                    case 3:
                    default:
                        break;
                    case 4: // Ask before setting the date/time
                        String itemTitle = item.title;
                        MenuFragment fragment = MenuFragment.this;
                        try {
                            // A dialog still held in MainActivity.dialog is dismissed first; an
                            // exception from dismiss is only printed, so the new dialog still
                            // opens.
                            AlertDialog dialog = MainActivity.dialog;
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.instance);
                        builder.setTitle(itemTitle);
                        builder.setMessage("Are you sure you want to set Date/Time?");
                        // OK sends the phone's current time to the device through
                        // SetTimeClickListener.
                        SetTimeClickListener positiveListener = SetTimeClickListener.INSTANCE;
                        builder.setPositiveButton("OK", positiveListener);
                        CancelDialogListener negativeListener = new CancelDialogListener(fragment);
                        builder.setNegativeButton("Cancel", negativeListener);
                        // Neither back nor a touch outside closes the dialog; only OK or Cancel
                        // does.
                        builder.setCancelable(false);
                        AlertDialog dialog = builder.create();
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.setCancelable(false);
                        // Stored so that the next dialog opened here can dismiss this one first.
                        MainActivity.dialog = dialog;
                        dialog.show();
                        break;
                    case 5: // Open the finder
                        // While the list is disabled, the touch interceptor set in onCreateView
                        // swallows row taps until the delayed task runs.
                        binding.menuRecycle.setEnabled(false);
                        FinderFragment finderFragment = new FinderFragment();
                        // finderData is emptied before the finder fragment is added.
                        ResponseParser.instance.finderData.clear();
                        FragmentNavigator.addFragment(finderFragment, "FinderFragment");
                        // Clearing pending posts first means two quick taps on the finder row
                        // leave only one delayed task queued.
                        handler.removeCallbacksAndMessages(null);
                        handler.postDelayed(new EnableRunnable(MenuFragment.this) {
                            @Override
                            public void run() {
                                FragmentNavigator.runOnUiThread(new ViewUpdateTask(this));
                            }
                        }, 200);
                }

            }
        };

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            View itemView = LayoutInflater.from(context).inflate(R.layout.recycleview_menu_item, parent, false);
            // Row height is 8.1111% of the refreshed screen height; a 2400 px screen gives
            // (int)(2400 × 0.081111) = 194 px per row.
            ScreenMetrics.refreshScreenSize();
            ViewGroup.MarginLayoutParams layoutParams = (RecyclerView.LayoutParams) itemView.getLayoutParams();
            layoutParams.height = (int) (ScreenMetrics.screenHeight * 0.081111f);
            itemView.setLayoutParams(layoutParams);
            if (this.checkmarkBitmap == null) {
                Resources res = context.getResources();
                this.checkmarkBitmap = BitmapFactory.decodeResource(res, R.drawable.checkmark);
                this.arrowBitmap = BitmapFactory.decodeResource(res, R.drawable.right_arrow);
            }

            // One listener serves every row; it finds the row's position from the tapped view.
            itemView.setOnClickListener(this.itemClickListener);
            MenuViewHolder viewHolder = new MenuViewHolder(itemView);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            // Get MenuViewHolder
            MenuViewHolder menuHolder = (MenuViewHolder) holder;
            MenuItem item = items.get(position);
            // Set menu item title
            menuHolder.views.txtTitle.setText(item.title.toString().trim());
            // Holders are recycled, so the arrow is hidden for each bound row and only the type
            // cases below show it again.
            menuHolder.views.arrow.setVisibility(4);
            if (item.detail != null) {
                if (available) {
                    menuHolder.views.root.setAlpha(1.0f);
                    menuHolder.views.root.setEnabled(true);
                    ItemBinding itemBinding = menuHolder.views;

                    // Some items are locked while the recorder is in certain states
                    int mode = item.detail.mode;
                    boolean enableView;
                    // Status 2 or 3 disables rows of mode 1 or 3; status 4 or 5 disables rows of
                    // mode 2 or 3; any other status leaves the row enabled. For example, status 4
                    // with mode 2 gives false.
                    if (recordStatus == 2 || recordStatus == 3) {
                        enableView = mode != 1 && mode != 3;
                    } else if (recordStatus == 4 || recordStatus == 5) {
                        enableView = mode != 2 && mode != 3;
                    } else {
                        enableView = true;
                    }

                    itemBinding.root.setEnabled(enableView);

                    if (enableView) {
                        // Alpha is toggled only between exactly 1.0 and 0.5; a recycled holder
                        // keeps the previous row's alpha, so both directions are checked.
                        if (itemBinding.txtTitle.getAlpha() == 0.5f) {
                            itemBinding.txtTitle.setAlpha(1.0f);
                        }
                    } else {
                        if (itemBinding.txtTitle.getAlpha() == 1.0f) {
                            itemBinding.txtTitle.setAlpha(0.5f);
                        }
                    }

                    // The arrow takes the same alpha as the title, so a locked row is dimmed as a
                    // whole.
                    itemBinding.arrow.setAlpha(itemBinding.txtTitle.getAlpha());
                } else {

                    // With the menu unavailable, every row with detail is dimmed to 0.5 and
                    // disabled, whatever its mode.
                    if (menuHolder.views.txtTitle.getAlpha() == 1.0f) {
                        menuHolder.views.txtTitle.setAlpha(0.5f);
                    }

                    menuHolder.views.arrow.setAlpha(menuHolder.views.txtTitle.getAlpha());
                    menuHolder.views.root.setEnabled(false);
                }

                ResponseParser.MenuLevel currentLevel = ResponseParser.instance.menuHierarchy.currentLevel();
                ImageView arrowImage;
                Bitmap selectedBitmap;

                // Types 0 and 4 show the value text; 1 shows the arrow; 2 shows a checkmark only
                // on the selected option; 5 shows the value and the arrow; 6 shows the value and a
                // checkmark when selected.
                switch (item.detail.type) {
                    case 0:
                    case 4:
                        menuHolder.views.txtVal.setText(item.subtitle);
                        break;
                    case 1:
                        menuHolder.views.txtVal.setText("");
                        menuHolder.views.arrow.setVisibility(0);
                        arrowImage = menuHolder.views.arrow;
                        selectedBitmap = this.arrowBitmap;
                        arrowImage.setImageBitmap(selectedBitmap);
                        break;
                    case 2:
                        menuHolder.views.txtVal.setText("");
                        // The row is marked only when its group equals the level's selectedGroup;
                        // types 2 and 6 read currentLevel.selected without a null check.
                        if (currentLevel.selected.selectedGroup != item.detail.group) {
                            break;
                        }

                        menuHolder.views.arrow.setVisibility(0);
                        arrowImage = menuHolder.views.arrow;
                        selectedBitmap = this.checkmarkBitmap;
                        arrowImage.setImageBitmap(selectedBitmap);
                        break;
                    case 5:
                        menuHolder.views.txtVal.setText(item.subtitle);
                        menuHolder.views.arrow.setVisibility(0);
                        arrowImage = menuHolder.views.arrow;
                        selectedBitmap = this.arrowBitmap;
                        arrowImage.setImageBitmap(selectedBitmap);
                        break;
                    case 6:
                        menuHolder.views.txtVal.setText(item.subtitle);
                        if (currentLevel.selected.selectedGroup != item.detail.group) {
                            break;
                        }

                        menuHolder.views.arrow.setVisibility(0);
                        arrowImage = menuHolder.views.arrow;
                        selectedBitmap = this.checkmarkBitmap;
                        arrowImage.setImageBitmap(selectedBitmap);
                        break;
                    default:
                        break;
                }

            }

        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public class MenuViewHolder extends RecyclerView.ViewHolder {
            public ItemBinding views;

            public MenuViewHolder(View view) {
                super(view);
                int missingId;
                // Same missing-view check as the fragment layout.
                missingId: {
                    missingId = R.id.arrow;
                    ImageView arrow = ViewFinder.find(view, R.id.arrow);
                    if (arrow == null) {
                        break missingId;
                    }
                    // The item layout's root must be a ConstraintLayout; it is passed to
                    // ItemBinding twice, as the root and as its own entry.
                    ConstraintLayout root = (ConstraintLayout) view;
                    missingId = R.id.guildL;
                    Guideline guildL = ViewFinder.find(view, R.id.guildL);
                    if (guildL == null) {
                        break missingId;
                    }
                    missingId = R.id.guildR;
                    Guideline guildR = ViewFinder.find(view, R.id.guildR);
                    if (guildR == null) {
                        break missingId;
                    }
                    missingId = R.id.menu_separator;
                    View menuSeparator = ViewFinder.find(view, R.id.menu_separator);
                    if (menuSeparator == null) {
                        break missingId;
                    }
                    missingId = R.id.spacer;
                    Space spacer = ViewFinder.find(view, R.id.spacer);
                    if (spacer == null) {
                        break missingId;
                    }
                    missingId = R.id.txtTitle;
                    TextView txtTitle = ViewFinder.find(view, R.id.txtTitle);
                    if (txtTitle == null) {
                        break missingId;
                    }
                    missingId = R.id.txtVal;
                    TextView txtVal = ViewFinder.find(view, R.id.txtVal);
                    if (txtVal == null) {
                        break missingId;
                    }
                    views = new ItemBinding(root, arrow, root, guildL, guildR, menuSeparator, spacer,
                            txtTitle, txtVal);
                    // Returns once all views are found, so the throw below runs only after a
                    // break.
                    return;
                }
                String resourceName = view.getResources().getResourceName(missingId);
                throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
            }

        }
    }
}
