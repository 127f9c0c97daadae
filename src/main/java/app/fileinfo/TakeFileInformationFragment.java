/*
 * Shows one recording take's details from the shared ResponseParser.instance state, and lets the
 * user start playback or leave the screen. onViewCreated sets up the two scroll animators and the
 * buttons, and registers three CallbackRegistry listeners. A FILE_CHANGED event stores the new
 * index, directory and name and posts a refresh through the handler. updateScreen fills the
 * length, format, date and time rows and calls scrollTitle and scrollFileName, which either show
 * static text or start a looping ValueAnimator when the text is wider than its frame. Play, back
 * and onMenuHide each unregister the listeners, and each *AnimationStopped flag stops its
 * animator's end listener from restarting the scroll after a cancel.
 */
package app.fileinfo;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.fragment.app.Fragment;

import app.ble.ActionTask;
import app.ble.CommandQueue;
import app.ble.ResponseParser;
import app.ble.SelectSequence;

import app.binding.TakeFileInformationBinding;

import app.ui2.ResultSink;
import app.ui2.TaskRunnable;

import app.ui3.CallbackRegistry;
import app.ui3.DebouncedClickListener;
import app.ui3.FragmentNavigator;
import app.ui3.ScreenMetrics;
import app.ui3.DimOnPressListener;

import app.view.ViewFinder;

import java.util.Locale;

import jp.co.galsalin.f3control.MainActivity;
import jp.co.galsalin.f3control.R;

// Shows the details of a take file; long file names and paths scroll horizontally
public class TakeFileInformationFragment extends Fragment implements MainActivity.MenuHideListener {

    /**
     * Built in onCreateView; every other method reads views through it, so none of them may run
     * before the view exists.
     */
    public TakeFileInformationBinding binding;
    /**
     * Set from outside before the view is created; onViewCreated copies it into the title, and
     * onFileChanged replaces it with the recorder state's name.
     */
    public String fileName;
    /**
     * Raw directory from the file list state; play uses it as is, while scrollFileName shows it
     * with the SD1 prefix removed. With the default empty value, the built path starts with "/",
     * e.g. "/T001.WAV".
     */
    public String directory;
    /**
     * File index passed as the first argument of the SelectSequence that play queues; it defaults
     * to 0 until a FILE_CHANGED event supplies one.
     */
    public int selectedIndex;

    /**
     * Created in onViewCreated on that thread's Looper, so play, onFileChanged and both scroll
     * methods need onViewCreated to have run first.
     */
    public Handler handler; // used for delayed rechecks

    /**
     * Each listener is made once per instance, so register and unregister in toggleEventListeners
     * receive the same object every time.
     */
    public CallbackRegistry.Callback backListener;
    /**
     * Not bound to this fragment: it is the shared ResultSink.sessionHandler, registered and
     * unregistered along with the other two.
     */
    public CallbackRegistry.Callback noteEditListener;
    public CallbackRegistry.Callback fileChangedListener;

    /**
     * Both flags are set to true in onViewCreated and give the first scroll a 1200 ms start delay
     * instead of 500 ms. Each flag is cleared only when its own animator actually starts.
     */
    public boolean startDelayPending;
    public boolean firstLayoutPending;

    /**
     * Only fills defaults and listener objects; views, the handler and the animator listeners are
     * set up later, in the lifecycle methods.
     */
    public TakeFileInformationFragment() {
        selectedIndex = 0;
        directory = "";
        backListener = args -> onBackPress();
        noteEditListener = ResultSink.sessionHandler;
        fileChangedListener = args -> onFileChanged();
    }

    /**
     * Looks up each required view in turn, and before each lookup stores that view's ID in id. If
     * any lookup returns null, the nesting falls through with id naming the missing view, and the
     * NullPointerException after the block reports its resource name.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_take_file_information, container, false);
        int id = R.id.btnPlay;
        TextView btnPlay = ViewFinder.find(root, R.id.btnPlay);
        if (btnPlay != null) {
            id = R.id.btnReturn;
            ImageView btnReturn = ViewFinder.find(root, R.id.btnReturn);
            if (btnReturn != null) {
                id = R.id.guildBottom;
                Guideline guildBottom = ViewFinder.find(root, R.id.guildBottom);
                if (guildBottom != null) {
                    id = R.id.guildLeft;
                    Guideline guildLeft = ViewFinder.find(root, R.id.guildLeft);
                    if (guildLeft != null) {
                        id = R.id.guildRight;
                        Guideline guildRight = ViewFinder.find(root, R.id.guildRight);
                        if (guildRight != null) {
                            id = R.id.menu_title;
                            TextView menuTitle = ViewFinder.find(root, R.id.menu_title);
                            if (menuTitle != null) {
                                id = R.id.menu_title_anime;
                                TextView menuTitleAnime = ViewFinder.find(root, R.id.menu_title_anime);
                                if (menuTitleAnime != null) {
                                    id = R.id.pathParent;
                                    FrameLayout pathParent = ViewFinder.find(root, R.id.pathParent);
                                    if (pathParent != null) {
                                        id = R.id.separator2;
                                        View separator2 = ViewFinder.find(root, R.id.separator2);
                                        if (separator2 != null) {
                                            id = R.id.separator3;
                                            View separator3 = ViewFinder.find(root, R.id.separator3);
                                            if (separator3 != null) {
                                                id = R.id.titleParent;
                                                FrameLayout titleParent = ViewFinder.find(root, R.id.titleParent);
                                                if (titleParent != null) {
                                                    id = R.id.txtDate;
                                                    TextView txtDate = ViewFinder.find(root, R.id.txtDate);
                                                    if (txtDate != null) {
                                                        id = R.id.txtDateVal;
                                                        TextView txtDateVal = ViewFinder.find(root, R.id.txtDateVal);
                                                        if (txtDateVal != null) {
                                                            id = R.id.txtFormat;
                                                            TextView txtFormat = ViewFinder.find(root, R.id.txtFormat);
                                                            if (txtFormat != null) {
                                                                id = R.id.txtFormatVal;
                                                                TextView txtFormatVal = ViewFinder.find(root, R.id.txtFormatVal);
                                                                if (txtFormatVal != null) {
                                                                    id = R.id.txtLength;
                                                                    TextView txtLength = ViewFinder.find(root, R.id.txtLength);
                                                                    if (txtLength != null) {
                                                                        id = R.id.txtLengthVal;
                                                                        TextView txtLengthVal = ViewFinder.find(root, R.id.txtLengthVal);
                                                                        if (txtLengthVal != null) {
                                                                            id = R.id.txtPath;
                                                                            TextView txtPath = ViewFinder.find(root, R.id.txtPath);
                                                                            if (txtPath != null) {
                                                                                id = R.id.txtPathColon;
                                                                                TextView txtPathColon = ViewFinder.find(root, R.id.txtPathColon);
                                                                                if (txtPathColon != null) {
                                                                                    id = R.id.txtPathVal;
                                                                                    TextView txtPathVal = ViewFinder.find(root, R.id.txtPathVal);
                                                                                    if (txtPathVal != null) {
                                                                                        id = R.id.txtPathValAnime;
                                                                                        TextView txtPathValAnime = ViewFinder.find(root, R.id.txtPathValAnime);
                                                                                        if (txtPathValAnime != null) {
                                                                                            id = R.id.txtTime;
                                                                                            TextView txtTime = ViewFinder.find(root, R.id.txtTime);
                                                                                            if (txtTime != null) {
                                                                                                id = R.id.txtTimeVal;
                                                                                                TextView txtTimeVal = ViewFinder.find(root, R.id.txtTimeVal);
                                                                                                if (txtTimeVal != null) {
                                                                                                    id = R.id.viewTitle;
                                                                                                    View viewTitle = ViewFinder.find(root, R.id.viewTitle);
                                                                                                    if (viewTitle != null) {
                                                                                                        // Reached only when all 24 views were found; the
                                                                                                        // root is cast to ConstraintLayout, so the layout's
                                                                                                        // top element must be one.
                                                                                                        this.binding = new TakeFileInformationBinding((ConstraintLayout) root, btnPlay, btnReturn, guildBottom, guildLeft, guildRight, menuTitle, menuTitleAnime, pathParent, separator2, separator3, titleParent, txtDate, txtDateVal, txtFormat, txtFormatVal, txtLength, txtLengthVal, txtPath, txtPathColon, txtPathVal, txtPathValAnime, txtTime, txtTimeVal, viewTitle);
                                                                                                        if (ScreenMetrics.expanded) {
                                                                                                            ViewGroup.LayoutParams params = menuTitle.getLayoutParams();
                                                                                                            binding.menuTitle.setLayoutParams(params);
                                                                                                        }
                                                                                                        return this.binding.getRoot();
                                                                                                    }
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Runs only when a lookup failed; id still holds the ID of the first view that could not
        // be found.
        String missingId = root.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    /**
     * Starts playback of the shown take by queuing a SelectSequence with the index, the full path
     * and false. The return button is disabled first, so back presses are ignored from then on.
     */
    public final void play() {
        binding.btnReturn.setEnabled(false);
        ResponseParser.MediaInfo takeInfo = ResponseParser.instance.mediaInfo;
        String extension = formatName(takeInfo.fileFormat);
        // Built before the validity check but used only after it; e.g. directory "/A", title
        // "T001" and format 1 give "/A/T001.WAV".
        String fullFileName = directory + "/" + binding.menuTitle.getText() + "." + extension;
        // When the media info is not valid yet, nothing is queued and the return button stays
        // disabled; control goes to a DeferredAction with code 2, posted after 150 ms.
        if (!takeInfo.valid) {
            handler.postDelayed(new DeferredAction(this, 2), 150);
            return;
        }
        // Clears the recorder state's name buffer before writing "title.extension", so no earlier
        // name is left in front of it.
        ResponseParser.instance.recorderState.fileName.setLength(0);
        ResponseParser.instance.recorderState.fileName.append(binding.menuTitle.getText() + "." + extension);
        CommandQueue commandQueue = CommandQueue.getInstance();
        int index = selectedIndex;
        String message = "START SELECT " + fullFileName;
        Log.i("D378", message);
        // The path logged just above goes into the queue entry unchanged, with no SD1 prefix
        // removal, unlike the displayed path.
        commandQueue.enqueue(new CommandQueue.QueueEntry(new SelectSequence(), new Object[]{index, fullFileName, Boolean.FALSE}));
        MainActivity.instance.hideMenu();
        // Unregisters all three events, so FILE_CHANGED and PRESS_BACK no longer reach this
        // fragment after playback starts.
        toggleEventListeners(false);
    }

    /**
     * Shared by the return button and the PRESS_BACK event, so one guard covers both entry points.
     */
    private void onBackPress() {
        // Ignores the event unless this screen is the current one, since PRESS_BACK can arrive
        // while another screen is showing.
        if (FragmentNavigator.currentScreen != FragmentNavigator.Screen.FINDER_INFO) {
            return;
        }
        // A disabled button means a close or play is already under way; this makes a second back
        // press do nothing.
        if (!binding.btnReturn.isEnabled()) {
            return;
        }
        binding.btnReturn.setEnabled(false);
        // Resets the command queue before asking for INFO_CLOSE, so work queued for this screen is
        // not kept.
        CommandQueue.getInstance().reset();
        FragmentNavigator.runOnUiThread(ActionTask.INFO_CLOSE);
        toggleEventListeners(false);
    }

    /**
     * Copies index, directory and file name out of the parser's state, then leaves the UI work to
     * a DeferredAction posted to the handler instead of doing it in the callback.
     */
    private void onFileChanged() {
        ResponseParser.RecorderState state = ResponseParser.instance.recorderState;
        selectedIndex = state.fileIndex;
        // pathBuf comes from the file list state while the index and name come from the recorder
        // state; all three are read together so they describe the same file.
        directory = ResponseParser.instance.fileListState.pathBuf.toString();
        fileName = state.fileName.toString();
        handler.post(new DeferredAction(this, 0));
    }

    /**
     * Does nothing while the media info is invalid, so the rows keep their previous text until a
     * later call finds valid data.
     */
    @SuppressLint("SetTextI18n")
    public void updateScreen() {
        ResponseParser.MediaInfo takeInfo = ResponseParser.instance.mediaInfo;
        if (!takeInfo.valid) {
            return;
        }
        Log.i("D378", "UPDATE SCREEN");
        // The take's replies: Len (sub 0x0F) in hours/minutes/seconds, Fmt (sub 0x11) in
        // fileFormat/sampleRate/bitDepth, Date (sub 0x05) in dateYear/dateMonth/dateDay, Time (sub 0x03) in
        // timeHour/timeMinute/timeSecond.
        String extension = formatName(takeInfo.fileFormat);
        // Set file path and file name text and animate as needed
        scrollTitle(true);
        scrollFileName(extension);
        // Set length string
        String hourStr = takeInfo.hours != 16383 ? String.format(Locale.JAPAN, "%02d", takeInfo.hours) : "---";
        String minStr = takeInfo.minutes != 127 ? String.format(Locale.JAPAN, "%02d", takeInfo.minutes) : "--";
        String secStr = takeInfo.seconds != 127 ? String.format(Locale.JAPAN, "%02d", takeInfo.seconds) : "--";
        binding.txtLengthVal.setText(" : " + hourStr + ":" + minStr + ":" + secStr);
        // Set format string
        int bitDepth = takeInfo.bitDepth;
        String bitDepthStr = "";
        // Codes 0–4 are bit depths, 5–15 are bitrates and 16 is VBR. Any other code becomes
        // "unknown", which the check below turns into "---".
        switch (bitDepth) {
            case 0:
                bitDepthStr = "16bit";
                break;
            case 1:
                bitDepthStr = "24bit";
                break;
            case 2:
                bitDepthStr = "32bit Float";
                break;
            case 3:
                bitDepthStr = "40bit Float";
                break;
            case 4:
                bitDepthStr = "48bit Float";
                break;
            case 5:
                bitDepthStr = "56kbps";
                break;
            case 6:
                bitDepthStr = "64kbps";
                break;
            case 7:
                bitDepthStr = "80kbps";
                break;
            case 8:
                bitDepthStr = "96kbps";
                break;
            case 9:
                bitDepthStr = "112kbps";
                break;
            case 10:
                bitDepthStr = "128kbps";
                break;
            case 11:
                bitDepthStr = "160kbps";
                break;
            case 12:
                bitDepthStr = "192kbps";
                break;
            case 13:
                bitDepthStr = "224kbps";
                break;
            case 14:
                bitDepthStr = "256kbps";
                break;
            case 15:
                bitDepthStr = "320kbps";
                break;
            case 16:
                bitDepthStr = "VBR";
                break;
            default:
                bitDepthStr = "unknown";
                break;
        }
        if (bitDepthStr.equals("unknown")) {
            bitDepthStr = "---";
        }
        int sampleRate = takeInfo.sampleRate;
        String sampleRateStr = "---";
        // sampleRateStr starts as "---", so a code outside 0–8 leaves it unchanged. For example,
        // sample rate 3 with bit depth 1 prints " : 48kHz/24bit".
        switch (sampleRate) {
            case 0:
                sampleRateStr = "44.1kHz";
                break;
            case 1:
                sampleRateStr = "47.952kHz";
                break;
            case 2:
                sampleRateStr = "47.952kHz(F)";
                break;
            case 3:
                sampleRateStr = "48kHz";
                break;
            case 4:
                sampleRateStr = "48.048kHz";
                break;
            case 5:
                sampleRateStr = "48.048kHz(F)";
                break;
            case 6:
                sampleRateStr = "88.2kHz";
                break;
            case 7:
                sampleRateStr = "96kHz";
                break;
            case 8:
                sampleRateStr = "192kHz";
                break;
            default:
        }
        binding.txtFormatVal.setText(" : " + sampleRateStr + "/" + bitDepthStr);
        // The replacement runs over the whole formatted line, so every field equal to 127 prints
        // as "--". For example, 24, 127, 3 gives " : 24/--/03".
        String dateStr = String.format(Locale.JAPAN, " : %02d/%02d/%02d", takeInfo.dateYear, takeInfo.dateMonth, takeInfo.dateDay).replace("127", "--");
        binding.txtDateVal.setText(dateStr);
        String timeStr = String.format(Locale.JAPAN, " : %02d:%02d:%02d", takeInfo.timeHour, takeInfo.timeMinute, takeInfo.timeSecond).replace("127", "--");
        binding.txtTimeVal.setText(timeStr);
    }

    /**
     * Measures the title's natural width with measure(0, 0), which is an unspecified spec. It
     * shows the static menuTitle when the text fits titleParent; otherwise it shows
     * menuTitleAnime, which scrolls only when doAnimate is true.
     */
    public final void scrollTitle(boolean doAnimate) {
        String fileName = (String) binding.menuTitle.getText();
        binding.menuTitleAnime.setText(fileName);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) binding.menuTitleAnime.getLayoutParams();
        params.width = 0;
        binding.menuTitleAnime.setLayoutParams(params);
        // The translation is reset after measuring, so the text starts from its home position
        // whichever branch runs.
        binding.menuTitleAnime.measure(0, 0);
        binding.menuTitleAnime.setTranslationX(0);
        int widthOfText = binding.menuTitleAnime.getMeasuredWidth();
        int widthOfParent = binding.titleParent.getWidth();
        // A zero parent width means layout has not happened yet; it then tries again through a
        // DeferredAction with code 1 after 200 ms, before touching the animator.
        if (widthOfParent == 0) {
            Log.i("D378", "UI NOT INIT YET");
            handler.postDelayed(new DeferredAction(TakeFileInformationFragment.this, 1), 200);
            return;
        }
        // The flag must be set before cancel: cancel calls onAnimationEnd, and the end listener
        // would otherwise restart the loop.
        nameAnimationStopped = true;
        nameAnimator.cancel();
        String message = "width_of_text " + widthOfText + "width_parent " + widthOfParent;
        Log.i("amz", message);
        // Text exactly as wide as the frame counts as fitting and is not animated.
        if (widthOfText <= widthOfParent) {
            binding.menuTitle.setText(binding.menuTitleAnime.getText());
            binding.menuTitle.setVisibility(View.VISIBLE);
            binding.menuTitleAnime.setVisibility(View.INVISIBLE);
        } else {
            binding.menuTitle.setVisibility(View.INVISIBLE);
            binding.menuTitleAnime.setVisibility(View.VISIBLE);
            params.width = widthOfText;
            binding.menuTitleAnime.setLayoutParams(params);
            // onViewCreated passes false, so the first sizing call never starts the animator and
            // leaves firstLayoutPending true for the first animated call.
            if (doAnimate) {
                nameAnimator.setFloatValues(0, -widthOfText);
                nameAnimationStopped = false;
                // Duration grows with how much the text overflows. A 600 px text in a 300 px frame
                // gives 2.0 × 25000 = 50000 ms to move from 0 to −600.
                float divisor = Math.abs((float) widthOfText / widthOfParent);
                long duration = (long) (divisor * 25000);
                nameAnimator.setDuration(duration);
                nameAnimator.setStartDelay(firstLayoutPending ? 1200 : 500);
                nameAnimator.start();
                firstLayoutPending = false;
            }
        }
    }


    /**
     * Same measure-and-scroll steps as scrollTitle, but for the path row; whenever the text
     * overflows it always animates, since it has no doAnimate switch.
     */
    public final void scrollFileName(String extension) {
        // Removes the SD1 prefix for display only; play still sends the raw directory.
        String fullFileName = FragmentNavigator.removeSd1Prefix(directory) + "/" + binding.menuTitle.getText() + "." + extension;
        binding.txtPathValAnime.setText(fullFileName);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) binding.txtPathValAnime.getLayoutParams();
        params.width = 0;
        binding.txtPathValAnime.setLayoutParams(params);
        binding.txtPathValAnime.measure(0, 0);
        binding.txtPathValAnime.setTranslationX(0);
        int widthOfText = binding.txtPathValAnime.getMeasuredWidth();
        int widthOfParent = binding.pathParent.getWidth();
        // Retries through a TaskRunnable that carries the extension, 200 ms later, when pathParent
        // has not been laid out yet.
        if (widthOfParent == 0) {
            Log.i("D378", "UI NOT INIT YET");
            handler.postDelayed(new TaskRunnable(TakeFileInformationFragment.this, extension), 200);
            return;
        }
        // Set before cancel for the same reason as in scrollTitle: it keeps the end listener from
        // restarting the scroll.
        pathAnimationStopped = true;
        pathAnimator.cancel();
        if (widthOfText <= widthOfParent) {
            binding.txtPathVal.setText(binding.txtPathValAnime.getText());
            binding.txtPathVal.setVisibility(View.VISIBLE);
            binding.txtPathValAnime.setVisibility(View.INVISIBLE);
        } else {
            binding.txtPathVal.setVisibility(View.INVISIBLE);
            binding.txtPathValAnime.setVisibility(View.VISIBLE);
            params.width = widthOfText;
            binding.txtPathValAnime.setLayoutParams(params);
            pathAnimator.setFloatValues(0, -widthOfText);
            pathAnimationStopped = false;
            float divisor = Math.abs((float) widthOfText / widthOfParent);
            long duration = (long) (divisor * 25000);
            pathAnimator.setDuration(duration);
            // Uses startDelayPending, which is separate from the title's firstLayoutPending, so
            // each row waits 1200 ms on its own first scroll.
            pathAnimator.setStartDelay(startDelayPending ? 1200 : 500);
            startDelayPending = false;
            pathAnimator.start();
        }
    }

    /**
     * Only format IDs 1 and 2 have names; any other ID returns "---", which play would then also
     * use as the file extension.
     */
    public static String formatName(int formatId) {
        String extension = "---";
        switch (formatId) {
            case 0x01:
                extension = "WAV";
                break;
            case 0x02:
                extension = "MP3";
                break;
        }
        return extension;
    }

    /**
     * Order matters: the title text must be set before scrollTitle measures it, and the handler
     * must exist before any scroll method can post a retry.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        binding.menuTitle.setText(fileName);
        handler = new Handler();
        this.startDelayPending = true;
        this.firstLayoutPending = true;
        nameAnimator.setInterpolator(null);
        nameAnimator.setRepeatCount(0);
        // Both animators get a TranslationUpdater; index 0 goes with the name animator and 1 with
        // the path animator.
        nameAnimator.addUpdateListener(new TranslationUpdater(TakeFileInformationFragment.this, 0));
        nameAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // A stopped flag means the end came from cancel in scrollTitle or onMenuHide, so
                // the loop is not restarted.
                if (nameAnimationStopped) {
                    return;
                }
                Log.i("D378", "end animation");
                int textWidth = binding.menuTitleAnime.getMeasuredWidth();
                int parentWidth = binding.titleParent.getWidth();
                float distance = -1 * (float) textWidth;
                // Later passes start at the frame's right edge, so the text comes back in from the
                // right. With 600 px text in a 300 px frame, it moves 900 px in 50000 ms with no
                // delay.
                nameAnimator.setFloatValues(parentWidth, distance);
                float divisor = Math.abs((float) textWidth / parentWidth);
                long duration = (long) (divisor * 25000);
                nameAnimator.setDuration(duration);
                nameAnimator.setStartDelay(0);
                nameAnimator.start();
            }
        });
        // Sizes the title without animating, so a long name is shown clipped, not scrolling, until
        // updateScreen calls scrollTitle(true).
        scrollTitle(false);
        binding.btnReturn.setOnTouchListener(new DimOnPressListener());
        binding.btnReturn.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                onBackPress();
            }
        });
        // Unregisters before registering, which removes any earlier registration of these same
        // listener objects first.
        toggleEventListeners(false);
        toggleEventListeners(true);
        FragmentNavigator.setCurrentScreen(FragmentNavigator.Screen.FINDER_INFO);
        // The click listener is debounced, and play itself disables the return button.
        binding.btnPlay.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                play();
            }
        });
        // Set up after the listeners are registered but in the same call, so the path animator is
        // ready before any posted refresh can reach scrollFileName.
        pathAnimator.setInterpolator(null);
        pathAnimator.setRepeatCount(0);
        pathAnimator.addUpdateListener(new TranslationUpdater(TakeFileInformationFragment.this, 1));
        pathAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (pathAnimationStopped) {
                    return;
                }
                Log.i("D378", "end animation");
                int textWidth = binding.txtPathValAnime.getMeasuredWidth();
                int parentWidth = binding.pathParent.getWidth();
                float distance = -1 * (float) textWidth;
                // Same looping restart as the name animator, using pathParent's width and the
                // measured path text width.
                pathAnimator.setFloatValues(parentWidth, distance);
                float divisor = Math.abs((float) textWidth / parentWidth);
                long duration = (long) (divisor * 25000);
                pathAnimator.setDuration(duration);
                pathAnimator.setStartDelay(0);
                pathAnimator.start();
            }
        });
        final View v = view;
        final ViewTreeObserver observer = v.getViewTreeObserver();
        ViewTreeObserver.OnGlobalLayoutListener globalListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                v.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        };
        observer.addOnGlobalLayoutListener(globalListener);
    }

    /**
     * Unregisters the events and stops both scrolls. Each flag is set before its cancel so that
     * onAnimationEnd returns without restarting.
     */
    @Override
    public void onMenuHide() {
        toggleEventListeners(false);
        if (pathAnimator != null) {
            try {
                pathAnimationStopped = true;
                pathAnimator.cancel();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (nameAnimator != null) {
            try {
                nameAnimationStopped = true;
                nameAnimator.cancel();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Registers or unregisters the same three events as a group. Unregister failures are caught
     * and printed, so a call that finds nothing to remove does not throw.
     */
    public final void toggleEventListeners(boolean enable) {
        if (enable) {
            CallbackRegistry.getInstance().register("NOTE_EDIT_RECEIVED", this.noteEditListener);
            CallbackRegistry.getInstance().register("PRESS_BACK", this.backListener);
            CallbackRegistry.getInstance().register("FILE_CHANGED", this.fileChangedListener);
        } else {
            try {
                CallbackRegistry.getInstance().unregister("NOTE_EDIT_RECEIVED", this.noteEditListener);
                CallbackRegistry.getInstance().unregister("PRESS_BACK", this.backListener);
                CallbackRegistry.getInstance().unregister("FILE_CHANGED", this.fileChangedListener);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public final ValueAnimator pathAnimator = new ValueAnimator();
    public boolean pathAnimationStopped = false;

    public final ValueAnimator nameAnimator = new ValueAnimator();
    public boolean nameAnimationStopped = false;

}
