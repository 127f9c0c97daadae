/*
 * Shows a length-limited text editor for one menu value and sends the result to the device.
 * onCreateView inflates the layout, finds each required view and throws if any is missing.
 * onViewCreated deep-copies the shared FileListState, uses its name as the title and its index as
 * the length limit, shows the keyboard, registers the back-press callback and wires the return and
 * enter buttons. Enter trims the text and calls submit, which writes it into the menu items,
 * starts a NoteSender through the CommandQueue and then clicks return. Return resets the shared
 * state, removes this fragment and steps the menu back one level.
 */
package app.ui2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.ble.CommandQueue;
import app.ble.NoteSender;
import app.ble.ResponseParser;
import app.ble.ResponseParser.FileListState;
import app.ble.ResponseParser.MenuHierarchy;
import app.ble.ResponseParser.MenuItem;
import app.ble.ResponseParser.MenuLevel;
import app.meter.ViewUpdateTask;
import app.ui3.CallbackRegistry;
import app.ui3.DebouncedClickListener;
import app.ui3.FragmentNavigator;
import app.ui3.FragmentNavigator.Screen;
import app.ui3.ScreenMetrics;
import app.ui3.DimOnPressListener;
import errors.ObjectCopyException;
import layouts.TextInputBinding;
import menu.InputCallback;
import streams.LoaderObjectInputStream;
import app.view.ViewFinder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Objects;

import jp.co.galsalin.f3control.MainActivity;
import jp.co.galsalin.f3control.R;

/**
 * Implements MenuHideListener so that hiding the menu also drops this fragment's back-press
 * callback.
 */
public class TextInputFragment extends androidx.fragment.app.Fragment implements MainActivity.MenuHideListener {

    /**
     * Set only in onCreateView; every handler and submit read views through it, so none may run
     * before the view exists.
     */
    public TextInputBinding binding;
    public static final int NONE = 0;

    /**
     * Gate for both the return and enter buttons: while false, their clicks return at once and
     * nothing is sent.
     */
    public boolean canGoBack = false;
    /**
     * Stamped once in onViewCreated; the enter button compares against it to defer a submit that
     * comes within 250 ms of set-up.
     */
    public long lastClickTime;
    /**
     * Must be an InputCallback: the return handler casts it when non-null, and submit casts and
     * dereferences it without a check.
     */
    public TextInputHost host;
    /**
     * Private deep copy of the shared FileListState; changes to it never reach the parser's
     * instance.
     */
    public FileListState state;
    public String text;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the fragment; used to
     * delay a too-early submit.
     */
    public Handler handler = new Handler();
    /**
     * Copied from state.index and applied as a LengthFilter on the edit field.
     */
    public int maxLength;
    /**
     * One instance for the fragment's life, so unregister removes the same object that register
     * added.
     */
    public CallbackRegistry.Callback backListener = new ClickDispatcher(this);

    /**
     * Empty marker type; submit and the return handler cast it to InputCallback.
     */
    public interface TextInputHost {
    }

    /**
     * Keeps the copy and paste bar from opening on the text field.
     */
    public static class TextSelectionCallback implements ActionMode.Callback {
        public final TextInputFragment fragment;

        public TextSelectionCallback(TextInputFragment fragment) {
            this.fragment = fragment;
        }

        /**
         * Returning false cancels the action mode, so the copy and paste bar never opens.
         */
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, android.view.MenuItem item) {
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false; the fragment manager attaches the returned view.
        View root = inflater.inflate(R.layout.fragment_text_input, container, false);

        // id always holds the view being looked up, so the exception below names the first one
        // that is missing.
        int id = R.id.btnReturn;
        ImageView btnReturn = ViewFinder.find(root, R.id.btnReturn);
        if (btnReturn != null) {
            id = R.id.editCount;
            TextView editCount = ViewFinder.find(root, R.id.editCount);
            if (editCount != null) {
                id = R.id.edit_text;
                EditText editText = ViewFinder.find(root, R.id.edit_text);
                if (editText != null) {
                    id = R.id.enterButton;
                    ImageButton enterButton = ViewFinder.find(root, R.id.enterButton);
                    if (enterButton != null) {
                        id = R.id.listL;
                        ConstraintLayout listL = ViewFinder.find(root, R.id.listL);
                        if (listL != null) {
                            id = R.id.returnFake;
                            ImageButton returnFake = ViewFinder.find(root, R.id.returnFake);
                            if (returnFake != null) {
                                id = R.id.txtTitle;
                                TextView txtTitle = ViewFinder.find(root, R.id.txtTitle);
                                if (txtTitle != null) {
                                    id = R.id.viewTitle;
                                    View viewTitle = ViewFinder.find(root, R.id.viewTitle);
                                    if (viewTitle != null) {
                                        // The root is cast to ConstraintLayout, so the layout's
                                        // top element must be one.
                                        binding = new TextInputBinding(
                                                (ConstraintLayout) root,
                                                btnReturn,
                                                editCount,
                                                editText,
                                                enterButton,
                                                listL,
                                                returnFake,
                                                txtTitle,
                                                viewTitle);
                                        return root;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when a lookup returned null; e.g. a missing editCount leaves id at
        // R.id.editCount and its resource name goes into the message.
        String missingId = root.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The shared state must be non-null here; if it is null nothing is copied, state stays
        // null and the reads of state below throw.
        FileListState srcStatesource = ResponseParser.instance.fileListState;
        
        // Work on a deep copy of the shared state, made by serializing and reading it back
        FileListState fileListState = null;
        if(srcStatesource != null) {
			// 512 is only the starting capacity; the buffer grows as needed.
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(512);

			try {
				// Closing the object stream flushes it, so toByteArray below sees the whole
				// object.
				try (ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream)) {
					objectOutputStream.writeObject(srcStatesource);
				}
			} catch (IOException ex) {
				// Checked IOExceptions from writing are rethrown unchecked as ObjectCopyException.
				throw new ObjectCopyException(ex);
			}

			byte[] byteArray = byteArrayOutputStream.toByteArray();
			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(byteArray);

			// The stream is given FileListState's class loader to resolve the classes it reads
			// back.
			try (ObjectInputStream objectInputStream = new LoaderObjectInputStream(byteArrayInputStream, FileListState.class.getClassLoader())) {
				fileListState = (FileListState) objectInputStream.readObject();
			} catch (ClassNotFoundException cNFE) {
				throw new ObjectCopyException("ClassNotFoundException while reading cloned object data", cNFE);
			} catch (IOException ex) {
				throw new ObjectCopyException("IOException while reading or closing cloned object data", ex);
			}
		}
        state = fileListState;
        
        // Title comes from the state name; e.g. an index of 16 lets at most 16 characters be
        // typed.
        String after = state.name.toString();
        ((TextView) binding.txtTitle).setText(after);
        maxLength = state.index;

        ((EditText) binding.editText).requestFocus();
        ((EditText) binding.editText).setFilters(new InputFilter[]{new InputFilter.LengthFilter(this.maxLength)});
        // Applied to the copy's pathBuf, so the shared state's buffer is left as it was.
        FragmentNavigator.removeTrailingNull(state.pathBuf);

        ((InputMethodManager) MainActivity.instance.getSystemService(Context.INPUT_METHOD_SERVICE))
                .showSoftInput((EditText) binding.editText, InputMethodManager.SHOW_IMPLICIT);

        // Unregister then register, so a callback left from an earlier view is removed before the
        // same instance is added again.
        registerBackListener(false);
        registerBackListener(true);

        ((EditText) binding.editText).addTextChangedListener(new InputTextWatcher(this));
        ((EditText) binding.editText).setCustomSelectionActionModeCallback(new TextSelectionCallback(this));
        ((EditText) binding.editText).setOnEditorActionListener(new EnterKeyListener(this));

        // The touch listener dims the button on press; the click itself goes through the debounced
        // listener.
        binding.returnFake.setOnTouchListener(new DimOnPressListener());
        binding.returnFake.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                // Disabled while a submit runs; submit enables it only to fire performClick.
                if (!binding.returnFake.isEnabled()) return;
                if (!canGoBack) return;
                String message = "backToMenu";
                Log.i("D378", message);
                // Resets the shared state, not the copy: the three buffers and two lists are
                // cleared, index becomes -1 and the four arrays are zeroed.
                FileListState fileListState = ResponseParser.instance.fileListState;
                FragmentNavigator.clearBuilder(fileListState.name);
                fileListState.index = -1;
                fileListState.entriesA.clear();
                fileListState.entriesB.clear();
                FragmentNavigator.clearBuilder(fileListState.nameBuf);
                FragmentNavigator.clearBuilder(fileListState.pathBuf);
                Arrays.fill(fileListState.sizes, 0);
                Arrays.fill(fileListState.dates, 0);
                Arrays.fill(fileListState.flags, 0);
                Arrays.fill(fileListState.attrs, 0);

                InputMethodManager imm = (InputMethodManager) MainActivity.instance.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(((EditText) binding.editText).getWindowToken(), 0);
                TextInputHost callback = host;
                if (callback != null) {
                    // A host that is not an InputCallback makes the cast throw ClassCastException.
                    Objects.requireNonNull((InputCallback) callback);
                   FragmentNavigator.setCurrentScreen(Screen.MENU);
                   InputCallback ia = ((InputCallback) callback);
                   // Removes the back-press callback of the callback's own fragment as well as
                   // this one's below.
                   ia.fragment.registerBackListener(false);
                   int flag = NONE;
                   FragmentNavigator.removeFragmentByTag("TextInputFragment");
                   MenuHierarchy hier = ia.session;
                   // Steps the menu hierarchy up one level, e.g. depth 3 goes to level 2, then the
                   // menu is redrawn.
                   hier.setLevel(hier.depth - 1);
                   ia.menu.refreshMenu();
                }
                // This fragment's callback is dropped last, after its removal by tag has been
                // requested.
                registerBackListener(false);
                Objects.requireNonNull(TextInputFragment.this);
            }
        });

        ((ImageButton) binding.enterButton).setOnTouchListener(new DimOnPressListener());
        ((ImageButton) binding.enterButton).setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                if (!canGoBack) return;
                InputMethodManager imm = (InputMethodManager) MainActivity.instance.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(((EditText) binding.editText).getWindowToken(), 0);
                ((ImageButton) binding.enterButton).setEnabled(false);
                binding.returnFake.setEnabled(false);
                ((EditText) binding.editText).setEnabled(false);
                // Trailing whitespace is trimmed, e.g. "abc  " becomes "abc"; submit later reads
                // the trimmed text back from the field.
                String text = ((EditText) binding.editText).getText().toString();
                if (text == null || text.length() == 0) {
                    ((EditText) binding.editText).setText("");
                } else {
                    ((EditText) binding.editText).setText(text.replaceFirst("\\s++$", ""));
                }
                // Within 250 ms of view set-up the submit is not done here: a ViewUpdateTask is
                // posted 250 ms later and this click returns.
                if (System.currentTimeMillis() < lastClickTime + 250L) {
                    Handler handler = TextInputFragment.this.handler;
                    ViewUpdateTask viewUpdateTask = new ViewUpdateTask(TextInputFragment.this);
                    handler.postDelayed(viewUpdateTask, 250L);
                    return;
                }
                TextInputFragment.this.submit(TextInputFragment.this);
            }
        });
        // Marks the editor as the current screen; the return handler sets it back to MENU.
        FragmentNavigator.setCurrentScreen(Screen.EDITOR);
        lastClickTime = System.currentTimeMillis();

        // On narrow screens the title is left-aligned with a 20-pixel left margin and the back
        // arrow image is removed from the layout.
        if (ScreenMetrics.isNarrow()) {
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) ((TextView) binding.txtTitle).getLayoutParams();
            ((TextView) binding.txtTitle).setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            layoutParams.leftMargin = 20;
            binding.btnReturn.setVisibility(View.GONE);
        }
    }

    /**
     * true registers backListener under PRESS_BACK; false unregisters it, printing and swallowing
     * any exception the registry throws.
     */
    public final void registerBackListener(boolean listen) {
        if (listen) {
            CallbackRegistry.getInstance().register("PRESS_BACK", backListener);
        } else {
            try {
                CallbackRegistry cb = CallbackRegistry.getInstance();
                cb.unregister("PRESS_BACK", backListener);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onMenuHide() {
        registerBackListener(false);
    }

    /**
     * host must be an InputCallback, and the current level needs at least two items. The new text
     * goes into item 1 and into the value of the menu row that opened the editor. The note is then
     * sent and returnFake is clicked to return to the menu.
     */
    public static void submit(TextInputFragment finModel) {
        TextInputHost textInputHost = finModel.host;
        String text = ((EditText) finModel.binding.editText).getText().toString();
        InputCallback input = (InputCallback) textInputHost;
        MenuLevel level = input.session.currentLevel();
        // Index 1 is fixed, so a level with fewer than two items throws IndexOutOfBoundsException
        // here.
        MenuItem renameItem = level.items.get(1);
        StringBuilder label = renameItem.value;
        // Both StringBuilders are edited in place, so the menu rows holding them show the new text
        // without new objects.
        label.setLength(0);
        label.append(text);
        MenuItem selectedItem = level.selected;
        StringBuilder labelText = selectedItem.value;
        labelText.setLength(0);
        labelText.append(text);
        // Refreshing before the send shows the new value at once, whatever the send does.
        input.menu.adapter.notifyDataSetChanged();
        CommandQueue queue = CommandQueue.getInstance();
        // The note is addressed by the renamed item's group and item bytes, not by the selected
        // row's.
        byte noteGroup = renameItem.group;
        byte noteIndex = renameItem.item;
        Objects.requireNonNull(queue);
        NoteSender note = new NoteSender(text, noteGroup, noteIndex);
        // Stored as the queue's current command before start is called on it.
        queue.current = note;
        note.start(null);

        input.menu.adapter.notifyDataSetChanged();
        TextInputBinding binding = finModel.binding;
        binding.returnFake.setEnabled(true);
        // returnFake is enabled just for the click because its handler returns when disabled; the
        // click resets the shared state and goes back to the menu, then the button is disabled
        // again.
        binding.returnFake.performClick();
        finModel.binding.returnFake.setEnabled(false);
    }
}
