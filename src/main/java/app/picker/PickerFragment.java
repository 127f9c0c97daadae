/*
 * Shows a category as a scroll wheel: a PickerView drives the RecyclerView and highlight view
 * built here and reports the selected index. Each reported index that lies within items is turned
 * into that item's valueId and sent with mode and selection over CategorySender. items, selection,
 * mode and initialIndex must be set before the view is created, and the back-press callback is
 * held while the view exists.
 */
package app.picker;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.ble.CategorySender;
import app.ui2.ClickDispatcher;
import app.ui2.ControlActions;
import app.ui3.CallbackRegistry;
import app.ui3.DebouncedClickListener;
import app.ui3.FragmentNavigator;
import app.ui3.ScreenMetrics;
import app.ui3.DimOnPressListener;

import org.greenrobot.eventbus.EventBus;

import databinding.PickerFragmentBinding;

import app.model.ListItem;

import app.view.ViewFinder;

import java.util.ArrayList;

import jp.co.galsalin.f3control.R;

public class PickerFragment extends Fragment {
    public ArrayList<ListItem> items;
    public PflFragment.Callback listener;
    public PickerFragmentBinding binding;
    public static final int defaultIndex = 0;
    public byte mode;
    public PflFragment.Category selection;
    /**
     * Row index the wheel starts on; it is scrolled to and recorded as selected when the view is
     * built.
     */
    public int initialIndex = defaultIndex;
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.picker_frag, container, false);
        // missingId names the view being looked up, so the exception below reports the first one
        // that is absent.
        int missingId = R.id.btnReturn;
        ImageView btnReturn = ViewFinder.findChildView(view, R.id.btnReturn);
        if (btnReturn != null) {
            missingId = R.id.high_light_item;
            View highLightItem = ViewFinder.findChildView(view, R.id.high_light_item);
            if (highLightItem != null) {
                missingId = R.id.recyclePicker;
                RecyclerView recyclePicker = ViewFinder.findChildView(view, R.id.recyclePicker);
                if (recyclePicker != null) {
                    missingId = R.id.txtTitle;
                    TextView txtTitle = ViewFinder.findChildView(view, R.id.txtTitle);
                    if (txtTitle != null) {
                        missingId = R.id.viewTitle;
                        View viewTitle = ViewFinder.findChildView(view, R.id.viewTitle);
                        if (viewTitle != null) {
                            ConstraintLayout root = (ConstraintLayout) view;
                            binding = new PickerFragmentBinding(root, btnReturn, highLightItem, recyclePicker,
                                    txtTitle, viewTitle);
                            // selection must be non-null here, as its toString becomes the title.
                            txtTitle.setText(selection.toString());
                            // The no-argument Handler binds to the current thread's Looper, which
                            // is the main thread during onCreateView, so anything PickerView posts
                            // through it runs on the UI thread.
                            Handler handler=new Handler();
                            PickerView pickerView=new PickerView(items,binding.recyclePicker,binding.highLightItem,handler);
                            binding.btnReturn.setOnTouchListener(new DimOnPressListener());
                            binding.btnReturn.setOnClickListener(new DebouncedClickListener() {
                                @Override
                                public void onDebouncedClick(View v) {
                                    try {
                                        // Ignored unless the button is enabled and the picker is
                                        // the current screen.
                                        if (!binding.btnReturn.isEnabled()) {
                                            return;
                                        }
                                        if (FragmentNavigator.currentScreen != FragmentNavigator.Screen.PFL_PICKER) {
                                            return;
                                        }
                                        pickerView.ignoreScroll=true;
                                        if (listener != null) {
                                            ((ControlActions) listener).togglePfl();
                                        }
                                        // Unlike ListPickerFragment, which removes by pageKey,
                                        // this removal uses a fixed tag. After it the return event
                                        // is posted and the back callback dropped; exceptions in
                                        // these steps are swallowed.
                                        FragmentNavigator.removeFragmentByTag("PFLPickerFrag");
                                        EventBus.getDefault().post("PFL_RETURN_BTN_EVENT");
                                        toggleBackListener(false);
                                    } catch (Exception ignored) {

                                    }

                                }
                            });
                            pickerView.listener=new PickerView.PickerListener() {
                                @Override
                                public void onItemSelected(int index) {
                                    // Indices past the end are dropped, so a stray index never
                                    // reads outside items.
                                    if (index>=items.size())
                                    {
                                        return;
                                    }
                                    // Sends the item's valueId rather than its index, so list
                                    // order and sent values can differ; index 2 with valueId 7
                                    // sends 7.
                                    int position= items.get(index).valueId;
                                    Log.i("D378","selected "+index+"|"+position);
                                    CategorySender.sendCategory(position,mode,selection);

                                }
                            };
                            // Scroll position and selectedPosition are set together, after the
                            // listener is attached, so the wheel starts on initialIndex with
                            // matching state.
                            pickerView.recyclerView.scrollToPosition(initialIndex);
                            pickerView.selectedPosition=initialIndex;
                            return root;
                        }
                    }
                }
            }
        }
        String resourceName = view.getResources().getResourceName(missingId);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("UI_LOG", "onDestroy PFL Picker");
        // Binding is released; nothing may use it after destroy.
        binding = null;

    }


    @Override
    public void onStop() {
        super.onStop();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    /**
     * Registered under "PRESS_BACK" while the view exists; the same instance is passed to
     * unregister.
     */
    public CallbackRegistry.Callback backListener= new ClickDispatcher(this);
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Set before the back callback is registered; the return button compares against this
        // value.
        FragmentNavigator.setCurrentScreen(FragmentNavigator.Screen.PFL_PICKER);
        /*refresh callback*/
        toggleBackListener(false);
        // Removing first keeps one registration of backListener when the view is created again.
        toggleBackListener(true);
        if (ScreenMetrics.isNarrow()) {
            ScreenMetrics.linkViews(binding.btnReturn,binding.txtTitle);
        }

    }


    /**
     * Enables or disables the back callback; unregister errors are printed and dropped, so
     * disabling never throws to the caller.
     */
    public final void toggleBackListener(boolean isEnable) {
        if (isEnable)
        {
            CallbackRegistry.getInstance().register("PRESS_BACK", backListener);
        }
        else
        {
            try
            {
                CallbackRegistry.getInstance().unregister("PRESS_BACK", backListener);
            } catch (Exception e)
            {
                e.printStackTrace();
            }

        }
    }
}
