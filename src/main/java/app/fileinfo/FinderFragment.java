/*
 * Browses the storage listing held in ResponseParser's finderData: a RecyclerView shows the
 * entries, and a tap either descends into an SD card or folder or opens a file-information
 * fragment. Each new listing starts the same way: stepIndex is reset to 0, rootSteps or
 * folderSteps becomes currentSteps, and its first Step is started; the last Step of either chain
 * hands currentPath to a FinderSequence on the CommandQueue. currentPath, pathStack, previousTitle
 * and the depth LiveData track the navigation level together. The return button pops pathStack to
 * go up one level, or, when the stack is empty, unregisters the event callbacks and returns to the
 * menu. Snapshots of the list are taken before each move so the new level can slide in over them,
 * and the inner adapter scrolls an overlong selected name with a repeating marquee.
 */
package app.fileinfo;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextPaint;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ble.CommandQueue;
import app.ble.GetTakeOptInfoSequence;
import app.ble.FinderSequence;
import app.ble.ResponseParser;
import app.ble.Sequence;
import app.core.EnumTables;
import app.util.LogText;
import app.meter.SwitchAnimatorListener;
import app.ui2.ControlActions;
import app.ui2.ResultSink;
import app.ui2.TaskRunnable;
import app.ui3.CallbackRegistry;
import app.ui3.DebouncedClickListener;
import app.ui3.FragmentNavigator;
import app.ui3.FragmentNavigator.Screen;
import app.ui3.ItemClickSupport;
import app.ui3.ScreenMetrics;
import app.ui3.DimOnPressListener;

import java.lang.ref.WeakReference;
import java.util.Stack;

import jp.co.galsalin.f3control.MainActivity;
import jp.co.galsalin.f3control.R;

public class FinderFragment extends Fragment implements MainActivity.MenuHideListener {
    /**
     * Fixed at 0 by the static initializer; the row click listener reads it next to the binding
     * position.
     */
    public static final int POSITION_BASE;
    public ImageView btnReturn;
    public ProgressBar progressBar;
    /**
     * Assigned from ResponseParser.instance.finderData in onViewCreated, so it is the same object
     * that onItemSelected indexes directly. Navigation clears it before each new listing, and the
     * adapter reads its entries, total and complete flag.
     */
    public ResponseParser.FinderData finderData;
    public RecyclerView recyclerView;
    public TextView txtCurrentPath;
    public TextView txtFreeVal;
    public TextView txtSizeVal;
    public TextView txtRemainVal;
    public View parentView;
    public ImageView fadeOutImage;
    public ImageView stayBehindImage;
    public TextView titleView;
    public FinderAdapter adapter;
    public View cardInfo;
    /**
     * Bound to the main looper in onViewCreated; the file-info completion callback posts its
     * result through it.
     */
    public Handler handler;
    /**
     * Chain for the top-level listing. This class itself only ever starts element 0. The anonymous
     * last step reads currentPath when start() runs, not when the array is built, so it sees
     * whatever path navigation has set by then.
     */
    public Step[] rootSteps = {ControlActions.sessionHandler, new FinderStarter(this, 0), ControlActions.stopHandler, new Step() {
        @Override
        public void start() {
            // The new sequence is stored as the queue's current one before start() is called, and
            // it receives the path as its only argument.
            CommandQueue queue = CommandQueue.getInstance();
            String path = FinderFragment.this.currentPath;
            FinderSequence sequence = new FinderSequence();
            queue.current = sequence;
            sequence.start(new Object[]{path});
        }
    }};
    /**
     * Two-step chain used for every descent and every return to a non-empty path. Like the root
     * chain, its last step reads currentPath at start time and passes it to a fresh
     * FinderSequence.
     */
    public Step[] folderSteps = {ControlActions.recordHandler, new Step() {
        @Override
        public void start() {
            CommandQueue queue = CommandQueue.getInstance();
            String path = FinderFragment.this.currentPath;
            FinderSequence sequence = new FinderSequence();
            queue.current = sequence;
            sequence.start(new Object[]{path});
        }
    }};
    /**
     * currentSteps and stepIndex are always set together, to a chain and 0, just before element 0
     * of that chain is started.
     */
    public Step[] currentSteps = null;
    public int stepIndex = -1;
    /**
     * Navigation level: the observer set up in onViewCreated shows cardInfo at 0 and makes it
     * INVISIBLE for any other value, so its layout space is kept.
     */
    public MutableLiveData<Integer> depth = new MutableLiveData<>();
    /**
     * Holds one title only, overwritten at each descent. The return button shows it whenever the
     * popped path is not empty.
     */
    public String previousTitle = "FINDER";
    /**
     * Each FinderCallback gets this fragment and its own int tag, 0 to 5; registerCallbacks binds
     * them to event names.
     */
    public CallbackRegistry.Callback goBackCallback = new FinderCallback(this, 1);
    public CallbackRegistry.Callback pressBackCallback = new FinderCallback(this, 2);
    /**
     * Empty at the top level. Opening an SD card sets it to the entry name up to its first colon,
     * and each folder appends "/" plus the folder name.
     */
    public String currentPath = "";
    /**
     * Paths to return to, one popped per return press; an empty stack makes the return button
     * leave the Finder for the menu.
     */
    public Stack<String> pathStack = new Stack<>();
    /**
     * Shared by the return button, which needs a 500 ms gap, and row taps, which need 300 ms, so a
     * press on either briefly blocks the other.
     */
    public long lastClickTime = 0L;
    public CallbackRegistry.Callback fileChangedCallback = ResultSink.noneHandler;
    public CallbackRegistry.Callback enterFinderStopCallback = new FinderCallback(this, 3);
    public CallbackRegistry.Callback sdInfoDoneCallback = new FinderCallback(this, 4);
    public CallbackRegistry.Callback abortFileListCallback = new FinderCallback(this, 5);
    public CallbackRegistry.Callback finderDataCallback = new FinderCallback(this, 0);

    static {
        POSITION_BASE = 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("amz", "onCreateView");
        // The screen is set again in onViewCreated; the return button and the file-info callback
        // compare FragmentNavigator.currentScreen with FINDER.
        FragmentNavigator.setCurrentScreen(Screen.FINDER);
        return inflater.inflate(R.layout.fragment_finder, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        Log.i("amz", "onResume");
        super.onResume();
    }

    @Override
    @SuppressLint({"ClickableViewAccessibility", "NotifyDataSetChanged"})
    public void onViewCreated(View view, Bundle savedInstanceState) {
        txtFreeVal = view.findViewById(R.id.txtFreeVal);
        txtSizeVal = view.findViewById(R.id.txtSizeVal);
        txtRemainVal = view.findViewById(R.id.txtRemainVal);
        cardInfo = view.findViewById(R.id.cardInfoFinder);
        txtCurrentPath = view.findViewById(R.id.txtCurrentPath);
        progressBar = view.findViewById(R.id.finderProgressbar);
        // onItemSelected ignores taps while this bar is visible, so rows cannot be opened while a
        // listing is loading.
        progressBar.setVisibility(View.VISIBLE);
        handler = new Handler(requireContext().getMainLooper());
        Log.i("D378", ">>>>>>>>>>>>>>>>>>>>>>>>>>FINDER CREATED<<<<<<<<<<<<<<<<<<<<<<<<<");
        // Unregister, then register, so all seven event names are bound afresh to this instance's
        // callbacks; any exception during unregistering is caught and printed inside
        // registerCallbacks.
        registerCallbacks(false);
        registerCallbacks(true);
        finderData = ResponseParser.instance.finderData;
        // Back to the top level; the first chain below reads this empty path when its last step
        // runs.
        currentPath = "";
        parentView = view.findViewById(R.id.parent_finder);
        fadeOutImage = view.findViewById(R.id.fade_out_img_finder);
        stayBehindImage = view.findViewById(R.id.stay_behind_img_finder);
        // The top-level chain is started before the RecyclerView and adapter are wired up later in
        // this same call.
        Step[] steps = currentSteps = rootSteps;
        stepIndex = 0;
        steps[0].start();
        recyclerView = view.findViewById(R.id.finderRecycle);
        titleView = view.findViewById(R.id.finder_title);
        // Swallow touches on the list while it is disabled
        RecyclerView.SimpleOnItemTouchListener touchBlocker = new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent event) {
                return !FinderFragment.this.recyclerView.isEnabled();
            }
        };
        recyclerView.addOnItemTouchListener(touchBlocker);
        // The listener given here is passed on to each view holder; row clicks themselves call
        // onItemSelected with the holder's binding position.
        FinderAdapter finderAdapter = adapter = new FinderAdapter(new FinderStarter(this, 1));
        recyclerView.setAdapter(finderAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Detach any previous click support before attaching a new one
        ViewGroup group = recyclerView;
        if ((ItemClickSupport) group.getTag(R.id.item_click_support) != null) {
            group.setTag(R.id.item_click_support, null);
        }
        // The tag was just cleared, so this lookup returns null and a new ItemClickSupport is
        // built on the list, with FinderStarter tag 2 as its click listener.
        ItemClickSupport support = (ItemClickSupport) recyclerView.getTag(R.id.item_click_support);
        (support == null ? new ItemClickSupport(recyclerView) : support).onItemClickListener = new FinderStarter(this, 2);
        // Acts only on ACTION_UP and ACTION_CANCEL, and always returns false, so the RecyclerView
        // still gets every touch for scrolling and clicks.
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() != MotionEvent.ACTION_UP && event.getActionMasked() != MotionEvent.ACTION_CANCEL) {
                    return false;
                }
                RecyclerView list = FinderFragment.this.recyclerView;
                float x = event.getX();
                float y = event.getY();
                int index = list.getChildCount();
                View child;
                float translationX;
                float translationY;
                // Find the topmost child under the touch point
                do {
                    // Walks the children from last to first, because later children draw on top.
                    // Bounds include translation: with left 0, right 400 and translationX 50, x
                    // from 50 to 450 hits.
                    if (--index < 0) {
                        child = null;
                        break;
                    }
                    child = list.getChildAt(index);
                    translationX = child.getTranslationX();
                    translationY = child.getTranslationY();
                } while (!(x >= child.getLeft() + translationX) || !(x <= child.getRight() + translationX)
                        || !(y >= child.getTop() + translationY) || !(y <= child.getBottom() + translationY));
                if (child != null) {
                    // Only the alpha of the row's finder_info view is restored; a row without that
                    // view is left alone.
                    View info = child.findViewById(R.id.finder_info);
                    if (info != null && info.getAlpha() != 1.0F) {
                        info.setAlpha(1.0F);
                    }
                }
                return false;
            }
        });
        btnReturn = view.findViewById(R.id.btnReturn);
        lastClickTime = System.currentTimeMillis();
        btnReturn.setOnTouchListener(new DimOnPressListener());
        btnReturn.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                if (!FinderFragment.this.btnReturn.isEnabled()) {
                    return;
                }
                // Runs before any check below, so the padding is reset even when the press is then
                // rejected.
                FinderFragment.this.resetPadding();
                Log.i("amz", "screen " + FragmentNavigator.currentScreen);
                // Presses are ignored while any other screen is current.
                if (FragmentNavigator.currentScreen != Screen.FINDER) {
                    return;
                }
                long currentTimeMillis = System.currentTimeMillis();
                FinderFragment fragment = FinderFragment.this;
                // Example: lastClickTime 10 000 and a press at 10 400 is ignored; a press at 10
                // 500 passes and becomes the new lastClickTime.
                if (currentTimeMillis < fragment.lastClickTime + 500L) {
                    return;
                }
                fragment.lastClickTime = System.currentTimeMillis();
                String previousPath;
                if (fragment.pathStack.empty()) {
                    previousPath = null;
                } else {
                    previousPath = fragment.pathStack.pop();
                }
                if (previousPath == null) {
                    Log.i("D378", "GO BACK TO MENU");
                    // Callbacks are unregistered, then the queue is asked to exit the Finder and
                    // enable permission; both run whether or not the fragment lookup below
                    // succeeds.
                    fragment.registerCallbacks(false);
                    CommandQueue.getInstance().startExitFinder(null, true);
                    CommandQueue.getInstance().requestPermissionEnable();
                    MainActivity activity = MainActivity.instance;
                    FinderFragment finder = (FinderFragment) activity.getSupportFragmentManager().findFragmentByTag("FinderFragment");
                    // The fragments are removed and the menu shown only if the Finder fragment is
                    // found and still added.
                    if (finder != null && finder.isAdded()) {
                        finder.registerCallbacks(false);
                        finder.finderData.clear();
                        activity.removeFragments("FinderFragment", "InformationSDCardFragment", "InformationFileFragment");
                        MainActivity.showScreen(Screen.MENU);
                    }
                } else {
                    // The current list is frozen into fadeOutImage before the data is cleared. The
                    // image then slides right by its own width; the end listener is added after
                    // start(), which still receives the end event.
                    fragment.captureSnapshot(true);
                    // The levels still stacked give the depth, so the top-level list is at 0 again.
                    fragment.depth.setValue(fragment.pathStack.size());
                    Log.i("D378", "GO BACK TO PREVIOUS FINDER LEVEL");
                    // Example: SD card then folder A gives a stack of the root marker and the SD
                    // path; one press pops the SD path, setting depth 1 and returning to the card
                    // root.
                    fragment.currentPath = previousPath;
                    fragment.finderData.clear();
                    // An empty popped path is the top level, so the fixed title and an empty path
                    // line are shown instead of previousTitle.
                    if (fragment.currentPath.length() == 0) {
                        fragment.txtCurrentPath.setText("");
                        fragment.titleView.setText("FINDER");
                    } else {
                        fragment.titleView.setText(fragment.previousTitle);
                        fragment.txtCurrentPath.setText(LogText.start("Path:").append(FragmentNavigator.removeSd1Prefix(fragment.currentPath)).append("/").toString());
                    }
                    // Taps stay blocked by the visible bar, and the list is redrawn from the
                    // cleared data, while the folder chain fetches the listing for the restored
                    // path.
                    fragment.progressBar.setVisibility(View.VISIBLE);
                    fragment.adapter.notifyDataSetChanged();
                    fragment.stepIndex = 0;
                    (fragment.currentSteps = fragment.folderSteps)[0].start();
                    ImageView image = fragment.fadeOutImage;
                    ObjectAnimator animator = ObjectAnimator.ofFloat(image, "translationX",
                            new float[]{0.0F, image.getWidth()});
                    animator.setDuration(fragment.getResources().getInteger(R.integer.duration_anim));
                    animator.start();
                    animator.addListener(new HideOnAnimationEnd(fragment));
                }
            }
        });
        FragmentNavigator.setCurrentScreen(Screen.FINDER);
        if (currentPath.length() == 0) {
            titleView.setText("FINDER");
        }
        // Starting at 0 shows cardInfo for the top-level list; only navigation changes it later.
        depth.setValue(0);
        LiveData data = depth;
        LifecycleOwner owner = getViewLifecycleOwner();
        if (owner == null) {
            throw new IllegalStateException("Can't access the Fragment View's LifecycleOwner when getView() is null i.e., before onCreateView() or after onDestroyView()");
        }
        data.observe(owner, new Observer<Integer>() {
            @Override
            public void onChanged(Integer value) {
                FinderFragment fragment = FinderFragment.this;
                fragment.cardInfo.setVisibility(fragment.depth.getValue().intValue() == 0 ? View.VISIBLE : View.INVISIBLE);
            }
        });
        // Zeroes the list's right padding and flags the adapter so the next marquee starts after
        // the longer delay.
        resetPadding();
        // On narrow screens the return button and title are handed to ScreenMetrics.linkViews
        // together.
        if (ScreenMetrics.isNarrow()) {
            ScreenMetrics.linkViews(btnReturn, titleView);
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    public final void onItemSelected(int position) {
        if (System.currentTimeMillis() < lastClickTime + 300L) {
            return;
        }
        if (progressBar.getVisibility() == View.VISIBLE) {
            return;
        }
        lastClickTime = System.currentTimeMillis();
        if (!recyclerView.isEnabled()) {
            return;
        }
        if (position >= ResponseParser.instance.finderData.total) {
            return;
        }
        if (progressBar.getVisibility() == View.VISIBLE) {
            return;
        }
        // The entry's flags value is used as the type index given to EnumTables.fileTypeFromIndex.
        ResponseParser.FinderEntry entry = ResponseParser.instance.finderData.entries[position];
        int entryType = entry.flags;
        // Entries with type -1, or not marked done, do nothing when tapped.
        if (entryType != -1 && entry.done) {
            // An SD-card entry at a disabled slot does nothing, matching the dimmed row the
            // adapter draws for it.
            if (EnumTables.fileTypeFromIndex(entryType) == 5 && isSlotDisabled(position)) {
                return;
            }
            int fileType = EnumTables.fileTypeFromIndex(entry.flags);
            if (fileType == 0) {
                return;
            }
            // kind 0, 1 and 2 open the file-information screen, 3 descends into a folder, 4 opens
            // an SD card, and any other value is ignored.
            int kind = EnumTables.minusOne(fileType);
            if (kind != 0 && kind != 1 && kind != 2) {
                Step step;
                if (kind != 3) {
                    if (kind != 4) {
                        return;
                    }
                    // SD card: open its root. Depth goes from 0 to 1 only here, once the tap has
                    // passed the checks above; this method never raises depth above 1.
                    if (depth.getValue().intValue() < 1 && !isSlotDisabled(position)) {
                        depth.setValue(depth.getValue().intValue() + 1);
                    }
                    // Freezes the current list into stayBehindImage; slideIn then moves parentView
                    // in from the right and hides this image when it finishes.
                    captureSnapshot(false);
                    previousTitle = titleView.getText().toString();
                    progressBar.setVisibility(View.VISIBLE);
                    // The root marker is pushed only if the stack is empty or its bottom element
                    // differs from it. Example: an empty stack becomes one marker, so the return
                    // button later goes back to the top level.
                    if (pathStack.size() == 0 || !pathStack.elementAt(0).equals("")) {
                        pathStack.push("");
                    }
                    // Example: an entry named "X:Y" gives the path "X"; a name without a colon is
                    // used whole. Only the root marker is pushed for an SD card, not the card path
                    // itself.
                    int indexOf = entry.name.indexOf(":");
                    currentPath = indexOf != -1 ? entry.name.substring(0, indexOf) : entry.name.toString();
                    txtCurrentPath.setText(LogText.start("Path:").append(FragmentNavigator.removeSd1Prefix(currentPath)).append("/").toString());
                    titleView.setText(FragmentNavigator.removeSd1Prefix(currentPath));
                    finderData.clear();
                    finderData.complete = false;
                    adapter.notifyDataSetChanged();
                    stepIndex = 0;
                    step = (currentSteps = folderSteps)[0];
                } else {
                    // Folder: descend one level
                    captureSnapshot(false);
                    previousTitle = titleView.getText().toString();
                    titleView.setText(FragmentNavigator.removeSd1Prefix(entry.name.toString()));
                    String path = currentPath;
                    pathStack.push(path);
                    currentPath = currentPath + "/" + entry.name.toString();
                    progressBar.setVisibility(View.VISIBLE);
                    if (currentPath.length() == 0) {
                        txtCurrentPath.setText("");
                    } else {
                        txtCurrentPath.setText(LogText.start("Path:").append(FragmentNavigator.removeSd1Prefix(currentPath)).append("/").toString());
                    }
                    // clear() plus complete = false makes getItemCount report 0 until new data
                    // arrives, so the list is empty while it loads.
                    finderData.clear();
                    finderData.complete = false;
                    adapter.notifyDataSetChanged();
                    resetPadding();
                    stepIndex = 0;
                    step = (currentSteps = folderSteps)[0];
                }
                // The chain's first step is started, and then the new level animates in.
                step.start();
                slideIn();
            } else {
                // The information fragment gets the position, the current directory and the
                // entry's name before the sequence starts.
                String message = "Take " + position;
                Log.i("amz", message);
                Log.i("D378", "Open INFOOOO: FILE");
                Log.i("D378", "Show FILE INFO");
                final TakeFileInformationFragment infoFragment = new TakeFileInformationFragment();
                infoFragment.selectedIndex = position;
                infoFragment.directory = currentPath;
                ResponseParser.FinderEntry[] entries = ResponseParser.instance.finderData.entries;
                infoFragment.fileName = entries[position].name.toString();
                CommandQueue queue = CommandQueue.getInstance();
                // The route depends on the screen when the sequence completes. If Finder is still
                // current, a TaskRunnable with the results is posted 50 ms later on the main
                // handler; otherwise a DeferredAction with tag 0 for infoFragment is run through
                // FragmentNavigator.runOnUiThread, and any exception is printed.
                FileInfoCallback callback = new FileInfoCallback() {
                    @Override
                    public void onComplete(Object[] results) {
                        Log.i("amz", LogText.start("mNotifyFileInfoDone:").append(FragmentNavigator.currentScreen).toString());
                        if (FragmentNavigator.currentScreen == Screen.FINDER) {
                            FinderFragment.this.handler.postDelayed(new TaskRunnable(this, results), 50L);
                        } else {
                            try {
                                FragmentNavigator.runOnUiThread(new DeferredAction(infoFragment, 0));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                };
                // As with the listing sequences, it is made the queue's current one before start()
                // receives the position.
                GetTakeOptInfoSequence sequence = new GetTakeOptInfoSequence(callback);
                queue.current = sequence;
                sequence.start(new Object[]{position});
                // When the list is next bound, its marquee will wait 1200 ms instead of 200.
                adapter.delayNextMarquee = true;
                FragmentNavigator.addFragment(infoFragment, "InformationFileFragment");
            }
        }
    }

    /**
     * Rebinds every row with the long marquee delay, so the selected row's scrolling restarts;
     * does nothing before the adapter exists.
     */
    public void restartAnimation() {
        Log.i("amz", "restartAnimation");
        FinderAdapter finderAdapter = this.adapter;
        if (finderAdapter != null) {
            finderAdapter.delayNextMarquee = true;
            finderAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onMenuHide() {
        registerCallbacks(false);
        finderData.clear();
    }

    /**
     * true draws into the overlay used when going up, false into the one used when going down. The
     * image is hidden while FragmentNavigator.viewToBitmap renders parentView into it, then shown.
     */
    public final void captureSnapshot(boolean fadeOut) {
        ImageView imageView;
        if (fadeOut) {
            imageView = fadeOutImage;
        } else {
            imageView = stayBehindImage;
        }
        imageView.setVisibility(View.INVISIBLE);
        imageView.setImageBitmap(FragmentNavigator.viewToBitmap(parentView));
        imageView.setVisibility(View.VISIBLE);
    }

    /**
     * Only positions 0 and 1 map to SD1 and SD2. A slot with status 0 or lock flag 1 is disabled,
     * and every other position is never disabled.
     */
    public final boolean isSlotDisabled(int position) {
        // Example: position 1 with card2State.lockFlag 1 gives true; position 2 gives false
        // without reading any card state.
        boolean disabled = true;
        if (position == 0) {
            ResponseParser.CardState slot = ResponseParser.instance.recorderState.cardState;
            if (slot.status == 0 || slot.lockFlag == 1) {
                return disabled;
            }
        }
        if (position == 1) {
            ResponseParser.CardState slot = ResponseParser.instance.recorderState.card2State;
            if (slot.status == 0 || slot.lockFlag == 1) {
                return disabled;
            }
        }
        return false;
    }

    /**
     * Covers seven event names. Unregistering is wrapped in try/catch so a failure is printed
     * rather than thrown; registering has no such guard.
     */
    public final void registerCallbacks(boolean register) {
        if (register) {
            CallbackRegistry.getInstance().register("EnterFinderSeq_Stop", enterFinderStopCallback);
            CallbackRegistry.getInstance().register("SD_INFO_DONE", sdInfoDoneCallback);
            CallbackRegistry.getInstance().register("AbortFileListSeq_End", abortFileListCallback);
            CallbackRegistry.getInstance().register("gotFinderData", finderDataCallback);
            CallbackRegistry.getInstance().register("GoBack", goBackCallback);
            CallbackRegistry registry = CallbackRegistry.getInstance();
            registry.register("PRESS_BACK", pressBackCallback);
            CallbackRegistry.getInstance().register("FILE_CHANGED", fileChangedCallback);
        } else {
            try {
                CallbackRegistry.getInstance().unregister("EnterFinderSeq_Stop", enterFinderStopCallback);
                CallbackRegistry.getInstance().unregister("SD_INFO_DONE", sdInfoDoneCallback);
                CallbackRegistry.getInstance().unregister("AbortFileListSeq_End", abortFileListCallback);
                CallbackRegistry.getInstance().unregister("gotFinderData", finderDataCallback);
                CallbackRegistry.getInstance().unregister("GoBack", goBackCallback);
                CallbackRegistry registry = CallbackRegistry.getInstance();
                registry.unregister("PRESS_BACK", pressBackCallback);
                CallbackRegistry.getInstance().unregister("FILE_CHANGED", fileChangedCallback);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * parentView starts offset by fadeOutImage's width and moves to 0 over the duration_anim
     * resource time; stayBehindImage is hidden at the end.
     */
    public final void slideIn() {
        ObjectAnimator animator = ObjectAnimator.ofFloat(parentView, "translationX", new float[]{fadeOutImage.getWidth(), 0.0F});
        animator.setDuration(getResources().getInteger(R.integer.duration_anim));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                FinderFragment.this.stayBehindImage.setVisibility(View.INVISIBLE);
            }
        });
        animator.start();
    }

    /**
     * Keeps the top, left and bottom padding and sets the right padding to 0; the delayNextMarquee
     * flag is set only once the adapter exists.
     */
    public void resetPadding() {
        FinderAdapter finderAdapter = this.adapter;
        if (finderAdapter != null) {
            finderAdapter.delayNextMarquee = true;
        }
        int paddingTop = recyclerView.getPaddingTop();
        int paddingLeft = recyclerView.getPaddingLeft();
        int paddingBottom = recyclerView.getPaddingBottom();
        recyclerView.setPadding(paddingLeft, paddingTop, 0, paddingBottom);
    }

    public class FinderAdapter extends RecyclerView.Adapter<FinderAdapter.FinderViewHolder> {
        /**
         * Chooses the start delay of the next marquee started in onBindViewHolder, 1200 ms when
         * set and 200 ms otherwise; it is cleared once used.
         */
        public boolean delayNextMarquee;
        /**
         * Width of a row's name container, written by each holder's first layout, so the last
         * holder laid out wins. 0 until then, which disables scrolling.
         */
        public int itemWidth;
        /**
         * The text view the restart listener measures; set only when a selected name overflows.
         */
        public TextView marqueeView = null;
        /**
         * Set while onBindViewHolder cancels the animator: ValueAnimator.cancel() also fires
         * onAnimationEnd, and this flag stops that callback from restarting the marquee. It is
         * cleared only after a new scroll starts.
         */
        public boolean suppressRestart = false;
        /**
         * -1 matches no row, so no marquee runs and only unselected icons are drawn.
         */
        public int selectedPosition = -1;
        public final ItemClickListener clickListener;
        public Drawable arrowDrawable;
        public Drawable sdcardDrawable;
        public Drawable sdcardSelectedDrawable;
        public Drawable takeDrawable;
        public Drawable takeSelectedDrawable;
        public Drawable folderDrawable;
        public Drawable folderSelectedDrawable;
        public TextPaint textPaint;
        public ValueAnimator marqueeAnimator;

        /**
         * Loads the icons once per adapter. Without a context the constructor stops early, leaving
         * the text size unset and marqueeAnimator null.
         */
        public FinderAdapter(ItemClickListener listener) {
            clickListener = listener;
            Resources resources = FinderFragment.this.getResources();
            arrowDrawable = resources.getDrawable(R.drawable.right_arrow, null);
            sdcardDrawable = resources.getDrawable(R.drawable.finder_sdcard_0, null);
            sdcardSelectedDrawable = resources.getDrawable(R.drawable.finder_sdcard_1_3x, null);
            takeDrawable = resources.getDrawable(R.drawable.finder_take_0_3x, null);
            takeSelectedDrawable = resources.getDrawable(R.drawable.finder_take_1, null);
            folderDrawable = resources.getDrawable(R.drawable.finder_folder_0_3x, null);
            folderSelectedDrawable = resources.getDrawable(R.drawable.finder_folder_1, null);
            resources.getDrawable(R.drawable.list_tap_effect, null);
            textPaint = new TextPaint();
            Context context = FinderFragment.this.getContext();
            if (context == null) {
                return;
            }
            String message = "textSize "
                    + (int) (FinderFragment.this.getResources().getDimension(R.dimen.text_size_finder_item)
                    / FinderFragment.this.getResources().getDisplayMetrics().density);
            Log.i("D378", message);
            // The paint uses a fixed 18 sp converted to pixels; the dimension logged above is only
            // written to the log.
            textPaint.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18.0F, context.getResources().getDisplayMetrics()));
            (marqueeAnimator = new ValueAnimator()).setInterpolator(null);
            marqueeAnimator.setRepeatCount(0);
            marqueeAnimator.addUpdateListener(new SwitchAnimatorListener(this));
            // Restart the marquee from the right edge each time it finishes
            marqueeAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    try {
                        FinderAdapter owner = FinderAdapter.this;
                        if (owner.suppressRestart || owner.marqueeAnimator == null) {
                            return;
                        }
                        // The next run goes from the right edge (visible width) to minus the text
                        // width. Example: text 600 and visible 300 give 50 000 ms, plus 50 000 ×
                        // 300 / 900 ≈ 16 666 ms, about 66 666 ms in total, after a 200 ms delay.
                        int measuredWidth = owner.marqueeView.getMeasuredWidth();
                        int width = owner.itemWidth;
                        float textWidth = measuredWidth;
                        ValueAnimator animator = owner.marqueeAnimator;
                        float[] values = new float[2];
                        float visibleWidth = width;
                        values[0] = visibleWidth;
                        values[1] = -1.0F * textWidth;
                        animator.setFloatValues(values);
                        long duration = (long) (Math.abs(textWidth / visibleWidth) * 25000.0F);
                        owner.marqueeAnimator.setDuration(duration + (long) (duration * (visibleWidth / (textWidth + visibleWidth))));
                        owner.marqueeAnimator.setStartDelay(200L);
                        owner.marqueeAnimator.start();
                    } catch (Exception e) {
                        e.printStackTrace();
                        try {
                            FinderAdapter.this.marqueeAnimator.cancel();
                        } catch (Exception ignored) {
                        }
                    }
                }
            });
        }

        @Override
        public void onBindViewHolder(FinderViewHolder holder, int position) {
            // Entries not marked done are skipped, so a recycled row keeps whatever it showed
            // before.
            ResponseParser.FinderEntry entry = FinderFragment.this.finderData.entries[position];
            if (entry.done) {
                // A disabled SD slot is drawn dimmed to half alpha with a disabled name and the
                // plain card icon, and its arrow is removed.
                if (EnumTables.fileTypeFromIndex(entry.flags) == 5 && FinderFragment.this.isSlotDisabled(position)) {
                    String name = FragmentNavigator.removeSd1Prefix(entry.name.toString());
                    holder.nameView.setText(name);
                    holder.nameView.setEnabled(false);
                    holder.nameView.setAlpha(0.5F);
                    holder.iconView.setImageDrawable(sdcardDrawable);
                    holder.iconView.setVisibility(View.VISIBLE);
                    holder.nextView.setImageDrawable(null);
                    holder.nextView.setVisibility(View.GONE);
                } else {
                    holder.nameView.setEnabled(true);
                    holder.nameView.setAlpha(1.0F);
                    String name = FragmentNavigator.removeSd1Prefix(entry.name.toString());
                    holder.nameView.setText(name);
                    // The selected row is measured with unspecified size, so measuredWidth is the
                    // full text width. Any running marquee is cancelled under suppressRestart
                    // before a new one may start.
                    if (position == this.selectedPosition) {
                        Log.i("amz", "check_anime");
                        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) holder.marqueeText.getLayoutParams();
                        layoutParams.width = 0;
                        holder.marqueeText.setLayoutParams(layoutParams);
                        holder.marqueeText.setText(name);
                        holder.marqueeText.measure(0, 0);
                        holder.marqueeText.setTranslationX(0.0F);
                        int measuredWidth = holder.marqueeText.getMeasuredWidth();
                        int width = this.itemWidth;
                        suppressRestart = true;
                        marqueeAnimator.cancel();
                        // Scroll the name only when it does not fit
                        if (measuredWidth > width && width != 0) {
                            holder.nameView.setVisibility(View.INVISIBLE);
                            layoutParams.width = measuredWidth;
                            holder.marqueeText.setLayoutParams(layoutParams);
                            marqueeView = holder.marqueeText;
                            float textWidth = measuredWidth;
                            marqueeAnimator.setFloatValues(0.0F, -textWidth);
                            float abs = Math.abs(textWidth / width);
                            marqueeAnimator.setDuration((long) (abs * 25000.0F));
                            marqueeAnimator.setStartDelay(delayNextMarquee ? 1200L : 200L);
                            delayNextMarquee = false;
                            marqueeAnimator.start();
                            suppressRestart = false;
                        } else {
                            holder.nameView.setText(name);
                            holder.nameView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Unselected rows collapse the marquee view to width 0 and show the static
                        // name.
                        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) holder.marqueeText.getLayoutParams();
                        layoutParams.width = 0;
                        holder.marqueeText.setLayoutParams(layoutParams);
                        holder.nameView.setText(name);
                        holder.nameView.setVisibility(View.VISIBLE);
                    }
                    // A fileType of 0 leaves the icons untouched. kind 3 gets the folder icon and
                    // arrow, kind 4 the card icon and arrow, and every other kind the take icon
                    // with no arrow; selected variants are used at selectedPosition.
                    int fileType = EnumTables.fileTypeFromIndex(entry.flags);
                    if (fileType != 0) {
                        int kind = EnumTables.minusOne(fileType);
                        if (kind != 3) {
                            ImageView icon;
                            Drawable drawable;
                            if (kind != 4) {
                                holder.nextView.setVisibility(View.GONE);
                                int selected = this.selectedPosition;
                                icon = holder.iconView;
                                drawable = selected == position ? takeSelectedDrawable : takeDrawable;
                            } else {
                                holder.nextView.setImageDrawable(arrowDrawable);
                                holder.nextView.setVisibility(View.VISIBLE);
                                int selected = this.selectedPosition;
                                icon = holder.iconView;
                                drawable = selected == position ? sdcardSelectedDrawable : sdcardDrawable;
                            }
                            icon.setImageDrawable(drawable);
                        } else {
                            ImageView icon;
                            Drawable drawable;
                            if (this.selectedPosition == position) {
                                icon = holder.iconView;
                                drawable = folderSelectedDrawable;
                            } else {
                                icon = holder.iconView;
                                drawable = folderDrawable;
                            }
                            icon.setImageDrawable(drawable);
                            holder.nextView.setImageDrawable(arrowDrawable);
                            holder.nextView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }

        @Override
        public FinderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Row height is 8.1111 % of the screen height. Example: 1800 px gives 145.9998,
            // truncated to 145.
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.recycleview_finder_item_normal, parent, false);
            ViewGroup.MarginLayoutParams layoutParams = (RecyclerView.LayoutParams) view.getLayoutParams();
            layoutParams.height = (int) (ScreenMetrics.screenHeight * 0.081111F);
            view.setLayoutParams(layoutParams);
            return new FinderViewHolder(view, clickListener);
        }

        @Override
        public int getItemCount() {
            ResponseParser.FinderData data = FinderFragment.this.finderData;
            // Reports 0 until the data is marked complete, so a cleared listing is never bound.
            return data.complete ? data.total : 0;
        }

        /**
         * Holds the views of one row. A one-shot layout listener copies the name container's width
         * into the adapter's shared itemWidth and then removes itself.
         */
        public class FinderViewHolder extends RecyclerView.ViewHolder {
            public View rowItem;
            public TextView nameView;
            public TextView marqueeText;
            public FrameLayout nameContainer;
            public ImageView iconView;
            public ImageView nextView;

            public FinderViewHolder(View view, ItemClickListener listener) {
                super(view);
                rowItem = view.findViewById(R.id.rowItem);
                nameView = view.findViewById(R.id.finder_item_category);
                marqueeText = view.findViewById(R.id.finder_item_anime);
                nameContainer = view.findViewById(R.id.fileNameParentItem);
                iconView = view.findViewById(R.id.finder_icon);
                nextView = view.findViewById(R.id.finder_next);
                new WeakReference<>(listener);
                // Record the visible name width once the row is laid out
                rowItem.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        FinderAdapter.this.itemWidth = FinderViewHolder.this.nameContainer.getWidth();
                        FinderViewHolder.this.rowItem.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
                view.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    public void onDebouncedClick(View v) {
                        // Passes the binding position straight to onItemSelected, which checks it
                        // against finderData.total.
                        int position = FinderViewHolder.this.getBindingAdapterPosition();
                        int base = FinderFragment.POSITION_BASE;
                        FinderFragment.this.onItemSelected(position);
                    }
                });
            }
        }
    }

    /**
     * Has no methods; the adapter receives a FinderStarter in this role and hands it to each view
     * holder.
     */
    public interface ItemClickListener {}

    /**
     * Adds nothing to Sequence.SequenceCallback; it types the file-information completion callback
     * given to GetTakeOptInfoSequence.
     */
    public interface FileInfoCallback extends Sequence.SequenceCallback {}

    /**
     * One link of rootSteps or folderSteps; start() begins that link's work, and the fragment
     * records which chain is running in currentSteps and stepIndex.
     */
    public interface Step {
        void start();
    }
}
