/*
 * Drives a recorder's home screen: it inflates and binds the layout, sends a three-byte frame over
 * Bluetooth LE for each button press, release or cancel, and redraws itself from the shared
 * ResponseParser.instance.recorderState. onViewCreated makes this fragment the parser's
 * homeFragment, so the update methods are called from outside the UI thread; each one reads the
 * shared state and posts a UiUpdateRunnable with a numeric code, or a similar runnable, to the UI
 * thread. Lock and unlock callbacks are registered on resume and removed on pause. EventBus
 * registration runs from start to stop, and a "BLE.DISCONNECTED" event cancels the level timer and
 * resets the display.
 */
package app.ui2;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import app.ble.ActionTask;
import app.ble.BleManager;
import app.ble.ResponseParser;
import app.ble.EventRouter;
import app.meter.LevelMeterView;
import app.meter.SwitchAnimatorListener;
import app.meter.ViewUpdateTask;
import app.picker.ListPickerFragment;
import app.picker.PflFragment;
import app.picker.PickerFragment;
import app.ui3.ButtonTouchListener;
import app.ui3.CallbackRegistry;
import app.ui3.FragmentNavigator;
import app.ui3.FragmentNavigator.Screen;
import app.ui3.ScreenMetrics;
import app.binding.HomeViews;
import menu.MenuFragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.galsalin.f3control.MainActivity;
import jp.co.galsalin.f3control.R;
import jp.co.galsalin.f3control.controls.OutputView;
import jp.co.galsalin.f3control.controls.SwitchView;
import jp.co.galsalin.f3control.controls.WaveFormView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HomeFragment extends Fragment implements ResponseParser.StateListener
{
	/**
	 * Set to 1 or 2 by the PFL buttons just before "openPFL" is broadcast, so listeners of that
	 * event can read which profile was pressed.
	 */
	public static int selectedProfile;
	/**
	 * Filled in onViewCreated with the display's real size in pixels, including areas normally
	 * taken by system bars.
	 */
	public static Point displaySize = new Point();
	/**
	 * Static, so it outlives this instance: setControlsEnabled(true) runs only the first time any
	 * HomeFragment view is created in the process.
	 */
	public static boolean setupDone = false;
	public static final String LOCK_SCREEN_EVENT = "LockScreen";
	public static final String UNLOCK_SCREEN_EVENT = "UnLockScreen";

	public ImageButton prevButton;
	public ImageButton nextButton;

	public ImageButton stopButton;
	public ImageButton playButton;
	public ImageButton recButton;

	public ImageButton pfl1Button;
	public ImageButton pfl2Button;
	public Button select1Button;
	public Button select2Button;
	public ImageButton zoomPlus1Button;
	public ImageButton zoomMinus1Button;
	public ImageButton zoomPlus2Button;
	public ImageButton zoomMinus2Button;
	public ImageButton menuButton;
	public ImageButton markButton;
	public ImageButton slateButton;

	public Drawable playOffDrawable;
	public Drawable playOnDrawable;

	public Drawable ffOffDrawable;
	public Drawable rewOffDrawable;

	public Drawable recOffDrawable;
	public Drawable recOnDrawable;

	/**
	 * Cancelled and cleared on disconnect; the null check there allows it to be unset.
	 */
	public Timer levelTimer;

	public WaveFormView volumeWaveTop;
	public WaveFormView volumeWaveBottom;
	public WaveFormView playWaveMain;

	public View playWaveView;
	public View recordWaveView;

	public TextView fileNameText;
	public TextView fileNameAnimeText;
	public FrameLayout fileNameParent;
	public TextView fileFormatText;
	public TextView playingCounterText;
	public TextView sdcardRemainTimeText;
	public TextView batteryTypeText;
	public TextView homeFileLenText;

	public FrameLayout inputArea;
	public ConstraintLayout clipLimitView;
	public ConstraintLayout cslPlayArea;
	public ConstraintLayout lockView;

	public LevelMeterView levelMeterView;
	public SwitchView lockScreenSwitch;

	public Handler mainHandler;

	public int playState;
	public int track1Zoom;
	public int track2Zoom;
	public int modeB;
	public int modeA;
	public int volumeLevel;

	public ImageView imgStatus;
	public ImageView batteryStatusView;
	public ImageView clipIndicatorLeft;
	public ImageView clipIndicatorRight;
	public ImageView limitIndicatorLeft;
	public ImageView limitIndicatorRight;

	public float levelScale;

	public HomeViews viewModel;
	public PflFragment pflFragment;
	public MenuFragment menuFragment;
	public boolean newFirmware;
	public ValueAnimator fadeAnimator;
	public boolean fileNameScrollStopped = false;
	public int fileNameParentWidth;

	public ImageView outputThumbView;
	public OutputView outputVolumeView;
	public ImageView outputThumbLineView;
	public OutputView outputVolumeLineView;

	public GestureDetector gestureDetector;

	public float leftLevelA;
	public float leftLevelB;
	public float leftLevelC;
	public float rightLevelA;
	public float leftLevelD;
	public float rightLevelB;
	public float rightLevelC;
	public float rightLevelD;
	public float waveAxisA;
	public float waveAxisB;
	public float waveAxisC;
	public float waveAxisD;
	/**
	 * Set true on the first updateWaveData call and never cleared here.
	 */
	public boolean levelsReady;

	/**
	 * Timer task that runs on the Timer's own thread and hands the button with its two drawables
	 * to a ViewUpdateTask on the main thread, because views may only be changed there. mainHandler
	 * must already exist, so the task may only be scheduled after onViewCreated.
	 */
	public class RefreshTask extends TimerTask
	{
		public ImageButton button;
		public Drawable onDrawable;
		public Drawable offDrawable;

		public RefreshTask(ImageButton b, Drawable on, Drawable off)
		{
			button = b;
			onDrawable = on;
			offDrawable = off;

		}

		@Override
		public void run()
		{
			mainHandler.post(new ViewUpdateTask(this));

		}

	}

	public boolean firstRun = true;

	public Timer playTimer;
	public Timer recordTimer;

	/**
	 * Instances built with modes 0 and 1; setEventListeners attaches them to the lock and unlock
	 * events.
	 */
	public CallbackRegistry.Callback lockListener = new LockScreenCallback(this, 0);
	public CallbackRegistry.Callback unlockListener = new LockScreenCallback(this, 1);

	/**
	 * Builds an "HH:MM:SS" string from the shared remaining time, for example 5, 3 and 9 give
	 * "05:03:09". It shows that string only when the card status is 2 and otherwise shows the
	 * dashed placeholder. TextUpdater writes it on the UI thread.
	 */
	public void updateTimeDisplay()
	{
		// the remaining time is capped at 99:59:59
		if (ResponseParser.instance.recorderState.remainHours > 99)
		{
			// The clamp writes back into the shared state, so other readers also see 99:59:59
			// afterwards; for example 120:30:10 becomes 99:59:59.
			ResponseParser.instance.recorderState.remainHours = 99;
			ResponseParser.instance.recorderState.remainMinutes = 59;
			ResponseParser.instance.recorderState.remainSeconds = 59;
		}

		final String remainString = String.format("%02d:%02d:%02d", ResponseParser.instance.recorderState.remainHours, ResponseParser.instance.recorderState.remainMinutes, ResponseParser.instance.recorderState.remainSeconds);
		int currentStatus = ResponseParser.instance.recorderState.cardState.status;
		final String noCardString = "   --:--:--";
		final String contentToWrite = (currentStatus == 2) ? (remainString) : (noCardString);

		Runnable task = new TextUpdater(this, contentToWrite, ResponseParser.instance.recorderState);
		MainActivity.instance.runOnUiThread(task);

	}

	/**
	 * The numeric codes passed to UiUpdateRunnable pick which part of the screen it redraws; this
	 * method and the ones below only choose a code and the thread hop.
	 */
	public void refreshStatus()
	{

		Runnable task = new UiUpdateRunnable(this, 5);
		FragmentNavigator.runOnUiThread(task);

	}

	public void updateOutputVolume()
	{
		Runnable task = new UiUpdateRunnable(this, 8);
		MainActivity.instance.runOnUiThread(task);

	}

	public void updateOutputLineVolume()
	{
		Runnable task = new UiUpdateRunnable(this, 1);
		MainActivity.instance.runOnUiThread(task);

	}

	/**
	 * Only one of the two wave views is visible at a time: true shows the record wave and false
	 * shows the play wave. Both views must already be bound by onViewCreated.
	 */
	public final void showRecordWave(boolean recording)
	{

		if (recording)
		{
			playWaveView.setVisibility(View.INVISIBLE);
			recordWaveView.setVisibility(View.VISIBLE);
		} else
		{
			playWaveView.setVisibility(View.VISIBLE);
			recordWaveView.setVisibility(View.INVISIBLE);
		}
	}

	public void updateZoom()
	{
		MainActivity.instance.runOnUiThread(new UiUpdateRunnable(this, 7));

	}

	public boolean fileNameRefreshed = false;

	/**
	 * The flag is set before the redraw is posted, so the runnable can see that a refresh was
	 * requested.
	 */
	public void showFileName()
	{
		fileNameRefreshed = true;

		Runnable task = new UiUpdateRunnable(this, 0);
		FragmentNavigator.runOnUiThread(task);

	}

	// passing true disables the controls
	public final void setControlsEnabled(boolean flag)
	{
		// Every view below must be bound, so this may only run after onViewCreated.
		flag = !flag;

		select2Button.setEnabled(flag);
		select1Button.setEnabled(flag);

		pfl1Button.setEnabled(flag);
		pfl2Button.setEnabled(flag);
		zoomPlus1Button.setEnabled(flag);
		zoomMinus1Button.setEnabled(flag);
		zoomPlus2Button.setEnabled(flag);
		zoomMinus2Button.setEnabled(flag);
		prevButton.setEnabled(flag);
		nextButton.setEnabled(flag);
		stopButton.setEnabled(flag);
		playButton.setEnabled(flag);
		recButton.setEnabled(flag);

		// Menu and slate change state only while fully opaque; the touch listener drops a view's
		// alpha to 0.5 while it is held, so a held menu or slate button keeps its current enabled
		// state.
		if (menuButton.getAlpha() == 1.0f) menuButton.setEnabled(flag);
		if (slateButton.getAlpha() == 1.0f) slateButton.setEnabled(flag);

		markButton.setEnabled(flag);

		outputVolumeView.setEnabled(flag);
		outputVolumeLineView.setEnabled(flag);

	}

	public void updatePlayState()
	{
		Runnable task = new UiUpdateRunnable(this, 2);
		MainActivity.instance.runOnUiThread(task);

	}

	public void refreshScreen()
	{

		MainActivity.instance.runOnUiThread(ActionTask.FINDER_CLOSE);

	}

	/**
	 * Starts at a value a real name is unlikely to match, so the first check normally shows the
	 * name.
	 */
	public String lastFileName = "@@@";

	/**
	 * Shows the name only when the text form of the shared file name differs from the last one
	 * seen, then records it; repeated calls with the same name do nothing. For example, "@@@" then
	 * "A01" triggers one refresh.
	 */
	public void checkFileNameChanged()
	{

		if (!lastFileName.equals(ResponseParser.instance.recorderState.fileName.toString()))
		{
			showFileName();

		}

		lastFileName = ResponseParser.instance.recorderState.fileName.toString();
	}

	/**
	 * Runs on the UI thread and sets the format text's alpha from the card status: 1 and 2 give
	 * full opacity and any other value gives 0.5. Every branch sets the text to white (-1) and the
	 * background to transparent (0).
	 */
	public void onCardStateChanged(final ResponseParser.CardState cardState)
	{
		FragmentNavigator.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				int status = cardState.status;
				if (status == 1)
				{
					Log.i("", "Card is INSERTED");
					fileFormatText.setAlpha(1.0f);
					fileFormatText.setTextColor(-1);
					fileFormatText.setBackgroundColor(0);
				} else if (status == 2)
				{
					Log.i("", "Card is being PLAYED");
					fileFormatText.setAlpha(1.0f);
					fileFormatText.setBackgroundColor(0);
					fileFormatText.setTextColor(-1);
				} else
				{
					Log.i("", "Card is OUT");
					fileFormatText.setAlpha(0.5f);
					fileFormatText.setTextColor(-1);
					fileFormatText.setBackgroundColor(0);
				}
			}
		});
	}

	/**
	 * Reads both clip flags at call time and passes them to an IndicatorUpdater in mode 1;
	 * updateLimitFlags uses mode 0 for the limit flags.
	 */
	public void updateClipFlags()
	{

		boolean clipLeft = ResponseParser.instance.recorderState.clipLeft;
		boolean clipRight = ResponseParser.instance.recorderState.clipRight;

		Runnable task = new IndicatorUpdater(this, clipLeft, clipRight, 1);
		MainActivity.instance.runOnUiThread(task);

	}

	/**
	 * Copies four meter levels from the shared state into the fields, then posts redraw code 11.
	 * The levels list must hold at least four entries. Levels 0 to 3 go to leftLevelA, leftLevelB,
	 * leftLevelC and rightLevelA, and again to leftLevelD, rightLevelB, rightLevelC and
	 * rightLevelD.
	 */
	public void updateWaveData()
	{
		ArrayList<Float> axes = ResponseParser.instance.recorderState.axes;

		levelsReady = true;

		float levelA = ResponseParser.instance.recorderState.levels.get(0);
		float levelB = ResponseParser.instance.recorderState.levels.get(1);
		float levelC = ResponseParser.instance.recorderState.levels.get(2);
		float levelD = ResponseParser.instance.recorderState.levels.get(3);

		leftLevelA = levelA;
		leftLevelB = levelB;
		leftLevelC = levelC;
		rightLevelA = levelD;

		leftLevelD = levelA;
		rightLevelB = levelB;
		rightLevelC = levelC;
		rightLevelD = levelD;

		// Axis values change only when the parser sent some and newFirmware is set; otherwise the
		// previous axes stay. A non-empty list must hold at least four values.
		if (ResponseParser.instance.recorderState.axes.size() != 0 && newFirmware)
		{
			waveAxisA = axes.get(0);
			waveAxisB = axes.get(1);
			waveAxisC = axes.get(2);
			waveAxisD = axes.get(3);
		}

		Runnable task = new UiUpdateRunnable(this, 11);
		MainActivity.instance.runOnUiThread(task);

	}

	public void updateLimitFlags()
	{

		boolean limitLeft = ResponseParser.instance.recorderState.limitLeft;
		boolean limitRight = ResponseParser.instance.recorderState.limitRight;

		Runnable task = new IndicatorUpdater(this, limitLeft, limitRight, 0);
		MainActivity.instance.runOnUiThread(task);

	}

	public void refreshUi()
	{

		Runnable task = ActionTask.NOTE_RECEIVED;
		// getActivity() returns null once the fragment is detached, so this only works while it is
		// attached.
		getActivity().runOnUiThread(task);

	}

	public void openPfl()
	{
		Runnable task = new UiUpdateRunnable(this, 12);
		FragmentNavigator.runOnUiThread(task);

	}

	public void updateBattery()
	{
		Runnable task = new UiUpdateRunnable(this, 13);
		MainActivity.instance.runOnUiThread(task);

	}

	/**
	 * Not read by the touch handling in this class.
	 */
	public long refreshDelayMs = 50;

	/**
	 * Turns each press, release and cancel into a frame of 0xa2 or 0xa3, then 0x01, then a
	 * per-button code, for example 24 for the first zoom-plus button. Buttons without a case keep
	 * the code 0xff.
	 */
	public ButtonTouchListener touchListener = new ButtonTouchListener()
	{
		@Override
		public void onPress(View v)
		{
			// The view is dimmed at once, before the frame is sent, to give touch feedback.
			Log.i("", "DOWN " + v.getId());
			int value = 0xff;
			v.setAlpha(0.5f);
			switch (v.getId())
			{
				case R.id.btnPfl1:
					value = 4;
					selectedProfile = 1;
					CallbackRegistry.getInstance().notifyListeners("openPFL");

					break;

				case R.id.btnPfl2:
					value = 5;
					selectedProfile = 2;
					CallbackRegistry.getInstance().notifyListeners("openPFL");

					break;

				case R.id.btnSelect1:
					value = 12;

					break;

				case R.id.btnSelect2:
					value = 13;

					break;

				case R.id.btnZoomPlus1:
					value = 24;

					break;

				case R.id.btnZoomMinus1:
					value = 25;

					break;

				case R.id.btnZoomPlus2:
					value = 26;

					break;

				case R.id.btnZoomMinus2:
					value = 27;

					break;


				case R.id.btnPrev:
					value = 21;

					break;

				case R.id.btnNext:
					value = 20;

					break;

				case R.id.btnStop:
					value = 2;

					break;

				case R.id.btnPlay:
					// The play button shows its "on" drawable only when playState is neither 1 nor
					// 2.
					if (playState != 1 && playState != 2)
					{
						playButton.setBackground(playOnDrawable);

					}

					value = 1;

					break;

				case R.id.btnRec:
					value = 0;

					break;

				case R.id.btnMark:
					value = 23;

					break;

				case R.id.btnSlate:
					value = 22;

					break;

			}

			// button-down command
			BleManager.getInstance().sendData(new byte[]{(byte) 0xa2, 0x01, (byte) value});

		}

		@Override
		public void onRelease(View v)
		{
			// Restores the alpha that onPress set to 0.5.
			v.setAlpha(1f);

			// The release frame uses the same button codes as the press frame, so the device can
			// pair each press with its release.
			int value = 0xff;
			switch (v.getId())
			{

				case R.id.btnSelect1:
					value = 12;

					break;

				case R.id.btnSelect2:
					value = 13;

					break;

				case R.id.btnPfl1:
					value = 4;

					break;

				case R.id.btnPfl2:
					value = 5;

					break;

				case R.id.btnZoomPlus1:
					value = 24;

					break;

				case R.id.btnZoomMinus1:
					value = 25;

					break;

				case R.id.btnZoomPlus2:
					value = 26;

					break;

				case R.id.btnZoomMinus2:
					value = 27;

					break;


				case R.id.btnPrev:
					// Prev and next go back to their "off" drawables on release.
					prevButton.setBackground(rewOffDrawable);
					value = 21;

					break;

				case R.id.btnNext:
					nextButton.setBackground(ffOffDrawable);
					value = 20;

					break;

				case R.id.btnStop:
					value = 2;

					break;

				case R.id.btnPlay:
					// The wave view changes only when the card status is not 0, neither file-name
					// view shows "Empty Folder", and the card type is not 1.
					if (ResponseParser.instance.recorderState.cardState.status != 0
							&& !(!fileNameText.getText().equals("Empty Folder") && !fileNameAnimeText.getText().equals("Empty Folder") ? false : true)

							&& ResponseParser.instance.recorderState.cardState.type != 1)

					{
						if (playState != 1 && playState != 2) showRecordWave(false);

					}

					value = 1;

					break;

				case R.id.btnRec:
					value = 0;

					break;

				case R.id.btnMenu:


					// Before the menu opens, the menu hierarchy goes back to level 0, the
					// file-name animation stops and scrolling is marked stopped. The menu list is
					// refreshed only if its binding exists and the recycler still uses this
					// fragment's adapter.
					ResponseParser.instance.menuHierarchy.setLevel(0);
					fadeAnimator.cancel();


					fileNameScrollStopped = true;

					final Screen targetScreen = Screen.MENU;
					menuFragment = (MenuFragment) targetScreen.fragment;
					if (menuFragment.binding != null && ((RecyclerView) menuFragment.binding.menuRecycle).getAdapter() == menuFragment.adapter) menuFragment.refreshMenu();

					MainActivity.showScreen(targetScreen);

					// The menu release still sends a frame, with code 0xff.
					value = 0xff;

					break;

				case R.id.btnMark:
					value = 23;

					break;

				case R.id.btnSlate:
					value = 22;

					break;

			}

			// A no-argument Handler uses the current thread's looper, here the UI thread that
			// delivers touches. The play release is always 0xa3, 0x01, 0x01, whatever the value
			// variable holds.
			if (v.getId() == R.id.btnPlay)

			{
				// the play release is sent after a short delay
				Handler handler = new Handler();
				Runnable r = new Runnable()
				{
					@Override
					public void run()
					{
						BleManager.getInstance().sendData(new byte[]{(byte) 0xa3, 0x01, 0x01});

					}
				};

				handler.postDelayed(r, 500);

			} else
			{
				BleManager.getInstance().sendData(new byte[]{(byte) 0xa3, 0x01, (byte) value});

			}
		}

		@Override
		public void onClick(View v)
		{

		}

		// Every touch also goes to the gesture detector, which exists only after onViewCreated and
		// only logs long presses.
		@Override
		public boolean handleTouch(View v, MotionEvent event)
		{

			return gestureDetector.onTouchEvent(event);

		}

		@Override
		public void onLongClick(View v)
		{
		}

		// On cancel, release frames go out only for prev, next, record and slate. Their codes
		// 0x15, 0x14, 0x00 and 0x16 equal the release codes 21, 20, 0 and 22, so the device still
		// sees a release when a touch is cancelled.
		@Override
		public void onCancel(View v)
		{
			v.setAlpha(1f);

			switch (v.getId())
			{
				case R.id.btnPrev:
					prevButton.setBackground(rewOffDrawable);
					BleManager.getInstance().sendData(new byte[]{(byte) 0xa3, 0x01, 0x15});

					break;

				case R.id.btnNext:
					nextButton.setBackground(ffOffDrawable);
					BleManager.getInstance().sendData(new byte[]{(byte) 0xa3, 0x01, 0x14});

					break;

				case R.id.btnRec:
					BleManager.getInstance().sendData(new byte[]{(byte) 0xa3, 0x01, 0x00});

					break;

				case R.id.btnSlate:
					BleManager.getInstance().sendData(new byte[]{(byte) 0xa3, 0x01, 0x16});
					break;

			}
		}

	};

	/**
	 * Adds or removes both lock listeners for their events in the shared CallbackRegistry. Callers
	 * remove before adding so that each path ends with one fresh pair.
	 */
	public final void setEventListeners(boolean isEnable)
	{
		if (isEnable)
		{
			Log.i("", "REGISTER HomeFragment");

			CallbackRegistry.getInstance().register(LOCK_SCREEN_EVENT, lockListener);
			CallbackRegistry.getInstance().register(UNLOCK_SCREEN_EVENT, unlockListener);

		} else
		{
			Log.i("", "UN-REGISTER HomeFragment");

			CallbackRegistry.getInstance().unregister(LOCK_SCREEN_EVENT, lockListener);
			CallbackRegistry.getInstance().unregister(UNLOCK_SCREEN_EVENT, unlockListener);

		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		Log.i("", "HF onCreateView");

		// The home screen is marked current as soon as its view is inflated, before it is shown.
		FragmentNavigator.setCurrentScreen(Screen.HOME);
		View view = inflater.inflate(R.layout.fragment_main, container, false);
		viewModel = HomeViews.bind(view);

		// The animator has no interpolator and no repeat. SwitchAnimatorListener handles each
		// frame and ScrollAnimationListener handles start and end. The menu release cancels it.
		fadeAnimator = new ValueAnimator();
		fadeAnimator.setInterpolator(null);
		fadeAnimator.setRepeatCount(0);
		fadeAnimator.addUpdateListener(new SwitchAnimatorListener(this));
		fadeAnimator.addListener(new ScrollAnimationListener(this));

		return viewModel.getRoot();

	}

	@Override
	public void onDestroy()
	{

		Log.i("", "HF onDestroy");

		super.onDestroy();

	}

	@Override
	public void onPause()
	{
		Log.i("", "");

		// Lock events are not received while the fragment is paused.
		setEventListeners(false);
		super.onPause();

	}

	@Override
	public void onResume()
	{

		Log.i("", "HF onResume");

		setEventListeners(false);
		setEventListeners(true);

		super.onResume();

	}

	@Override
	public void onStart()
	{
		Log.i("", "");

		// Registration runs from onStart to onStop, so checkEvent receives events only while the
		// fragment is started.
		EventBus.getDefault().register(this);

		super.onStart();
	}

	@Override
	public void onStop()
	{
		Log.i("", "");

		EventBus.getDefault().unregister(this);
		super.onStop();
	}

	public HomeFragment()
	{
		new ArrayList<>();

		new GestureDetector(new GestureDetector.SimpleOnGestureListener()
		{
			@Override
			public void onLongPress(MotionEvent e)
			{
				Log.i("", "LONGGGGGGGGGGGGGGGGGGGGGGGGGGG");
			}
		});

		new GestureDetector(new GestureDetector.SimpleOnGestureListener()
		{
			@Override
			public void onLongPress(MotionEvent e)
			{
			}
		});

	}

	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState)
	{
		Log.i("", "HF onViewCreated");

		// Handler bound to the main looper, used by RefreshTask to reach the UI thread from timer
		// threads.
		mainHandler = new Handler(Looper.getMainLooper());

		// The parser is initialised before this fragment is stored as its homeFragment, so the
		// parser's callbacks reach this instance from then on.
		ResponseParser.init();
		MainActivity.instance.getWindowManager().getDefaultDisplay().getRealSize(displaySize);

		ResponseParser.instance.homeFragment = this;

		imgStatus = (ImageView) view.findViewById(R.id.imgStatus);

		volumeWaveTop = (WaveFormView) view.findViewById(R.id.wave_top);
		volumeWaveBottom = (WaveFormView) view.findViewById(R.id.wave_bot);
		playWaveMain = (WaveFormView) view.findViewById(R.id.wave_play_main);

		pfl1Button = (ImageButton) view.findViewById(R.id.btnPfl1);
		pfl2Button = (ImageButton) view.findViewById(R.id.btnPfl2);
		select1Button = (Button) view.findViewById(R.id.btnSelect1);
		select2Button = (Button) view.findViewById(R.id.btnSelect2);

		menuButton = (ImageButton) view.findViewById(R.id.btnMenu);

		zoomPlus1Button = (ImageButton) view.findViewById(R.id.btnZoomPlus1);
		zoomMinus1Button = (ImageButton) view.findViewById(R.id.btnZoomMinus1);
		zoomPlus2Button = (ImageButton) view.findViewById(R.id.btnZoomPlus2);
		zoomMinus2Button = (ImageButton) view.findViewById(R.id.btnZoomMinus2);

		playWaveView = view.findViewById(R.id.wave_play);
		recordWaveView = view.findViewById(R.id.wave_rec);

		prevButton = (ImageButton) view.findViewById(R.id.btnPrev);
		nextButton = (ImageButton) view.findViewById(R.id.btnNext);

		stopButton = (ImageButton) view.findViewById(R.id.btnStop);
		playButton = (ImageButton) view.findViewById(R.id.btnPlay);
		recButton = (ImageButton) view.findViewById(R.id.btnRec);

		markButton = (ImageButton) view.findViewById(R.id.btnMark);
		slateButton = (ImageButton) view.findViewById(R.id.btnSlate);

		homeFileLenText = (TextView) view.findViewById(R.id.home_file_len);

		zoomText1 = (TextView) view.findViewById(R.id.txt_zoom1);
		zoomText2 = (TextView) view.findViewById(R.id.txt_zoom2);

		lockScreenSwitch = view.findViewById(R.id.btnLockScreen);
		View lockScreenSwitchThumb = view.findViewById(R.id.thumbLeft);
		lockScreenSwitch.setThumb(lockScreenSwitchThumb);
		EventRouter lockScreenSwitchListener = new EventRouter(this);
		lockScreenSwitch.setOnSwitchViewChanged(lockScreenSwitchListener);

		Resources r = getResources();

		playOffDrawable = r.getDrawable(R.drawable.play_off3x, null);
		playOnDrawable = r.getDrawable(R.drawable.play_on3x, null);

		ffOffDrawable = r.getDrawable(R.drawable.ff_off3x, null);
		Drawable ffOnDrawable = r.getDrawable(R.drawable.ff_on3x, null);

		rewOffDrawable = r.getDrawable(R.drawable.rew_off3x, null);
		Drawable rewOnDrawable = r.getDrawable(R.drawable.rew_on3x, null);

		recOffDrawable = r.getDrawable(R.drawable.rec_off3x, null);
		recOnDrawable = r.getDrawable(R.drawable.rec_on3x, null);

		// Built here, not in the constructor, because it needs the context, which exists only once
		// the fragment is attached.
		gestureDetector = new GestureDetector(getContext(), gestureListener);

		pfl1Button.setOnTouchListener(touchListener);
		pfl2Button.setOnTouchListener(touchListener);
		select1Button.setOnTouchListener(touchListener);
		select2Button.setOnTouchListener(touchListener);
		zoomPlus1Button.setOnTouchListener(touchListener);
		zoomMinus1Button.setOnTouchListener(touchListener);
		zoomPlus2Button.setOnTouchListener(touchListener);
		zoomMinus2Button.setOnTouchListener(touchListener);

		prevButton.setOnTouchListener(touchListener);
		nextButton.setOnTouchListener(touchListener);

		playButton.setOnTouchListener(touchListener);
		stopButton.setOnTouchListener(touchListener);
		recButton.setOnTouchListener(touchListener);

		menuButton.setOnTouchListener(touchListener);
		markButton.setOnTouchListener(touchListener);
		slateButton.setOnTouchListener(touchListener);

		inputArea = view.findViewById(R.id.inputArea);
		clipLimitView = view.findViewById(R.id.clipLimitView);
		cslPlayArea = view.findViewById(R.id.cslPlayArea);

		lockView = view.findViewById(R.id.lock_view);
		outputThumbView = (ImageView) view.findViewById(R.id.outputThumb);
		outputVolumeView = (OutputView) view.findViewById(R.id.outputVolume);

		outputThumbLineView = (ImageView) view.findViewById(R.id.outputThumbLine);
		outputVolumeLineView = (OutputView) view.findViewById(R.id.outputVolumeLine);

		Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.mark_icon);
		Bitmap scaledbm = Bitmap.createScaledBitmap(icon, 40, 40, false);

		// Posting defers the meter layout work until the view is attached and the message queue
		// reaches it, normally after the first layout, when sizes are known. Modes 0 and 1 are
		// posted to different views.
		MeterLayoutTask layoutTask = new MeterLayoutTask(this, view, 0);
		inputArea.post(layoutTask);

		layoutTask = new MeterLayoutTask(this, view, 1);
		lockScreenSwitch.post(layoutTask);

		// Each output slider gets its thumb image and a shared handler from ControlActions, one
		// for volume and one for line.
		outputVolumeView.setThumb(outputThumbView);
		ControlActions listener = ControlActions.volumeHandler;
		outputVolumeView.setOnOutputChangedListener(listener);

		outputVolumeLineView.setThumb(outputThumbLineView);
		ControlActions outputListenerVolumeLine = ControlActions.lineHandler;
		outputVolumeLineView.setOnOutputChangedListener(outputListenerVolumeLine);

		playingCounterText = (TextView) view.findViewById(R.id.playingStatusCounter);
		batteryTypeText = (TextView) view.findViewById(R.id.batteryType);
		sdcardRemainTimeText = (TextView) view.findViewById(R.id.sdcardRemainTimeNew);
		fileNameText = (TextView) view.findViewById(R.id.fileName);
		fileNameAnimeText = (TextView) view.findViewById(R.id.fileNameAnime);
		fileNameParent = (FrameLayout) view.findViewById(R.id.fileNameParent);

		fileFormatText = (TextView) view.findViewById(R.id.ffileFormatVal);

		playingCounterText.setText("");
		// Placeholder texts are shown until the first state update replaces them.
		batteryTypeText.setText("--------");
		sdcardRemainTimeText.setText("   --:--:--");

		batteryStatusView = (ImageView) view.findViewById(R.id.batteryStatus);

		Drawable icon2 = getResources().getDrawable(R.drawable.battery1_3x);
		batteryStatusView.setImageDrawable(icon2);

		clipIndicatorLeft = (ImageView) view.findViewById(R.id.clipIndicatorLeft);
		clipIndicatorRight = (ImageView) view.findViewById(R.id.clipIndicatorRight);

		limitIndicatorLeft = (ImageView) view.findViewById(R.id.limitIndicatorLeft);
		limitIndicatorRight = (ImageView) view.findViewById(R.id.limitIndicatorRight);

		FragmentNavigator.currentScreen = Screen.HOME;

		setEventListeners(false);
		setEventListeners(true);

		if (!setupDone)
		{
			setupDone = true;
			// This disables the controls, since true disables them; they stay disabled until some
			// other call enables them.
			setControlsEnabled(true);

		}

		final Activity activity = MainActivity.instance;
		{
			boolean isImmersive = false;
			Rect vFrame = new Rect();
			DisplayMetrics metrics = new DisplayMetrics();
			activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(vFrame);
			activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
			int realHeight = metrics.heightPixels;
			int displayHeight = vFrame.height();

			// The window counts as immersive when the visible frame reaches the bottom of the real
			// display, for example top 80 plus height 2320 equals a real height of 2400.
			if (realHeight == vFrame.top + displayHeight) isImmersive = true;

			// the visible frame covers the whole display: reset the logo margins
			if (isImmersive)
			{
				ImageView logo = (ImageView) view.findViewById(R.id.logo);
				ConstraintLayout.LayoutParams parm = (ConstraintLayout.LayoutParams) logo.getLayoutParams();
				parm.topMargin = 0;
				parm.leftMargin = 0;
				parm.rightMargin = 0;
				parm.bottomMargin = 10;
				logo.setLayoutParams(parm);

			}

		}

		// The parent's width is known only after layout, so it is read in the first global layout
		// callback. The listener then removes itself so it does not run on every later layout.
		view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				fileNameParentWidth = fileNameParent.getWidth();

				view.getViewTreeObserver().removeOnGlobalLayoutListener(this);

			}
		});

		// On wide screens this narrows five controls to fixed fractions of the width, for example
		// 0.16 for prev and next. The request from one button goes up to the parent, which then
		// re-measures all of them.
		cslPlayArea.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (ScreenMetrics.isWide())
				{
					float percPrev = 0.16f;
					((ConstraintLayout.LayoutParams) prevButton.getLayoutParams()).matchConstraintPercentWidth = percPrev;

					float percNext = 0.16f;
					((ConstraintLayout.LayoutParams) nextButton.getLayoutParams()).matchConstraintPercentWidth = percNext;

					float percRec = 0.20f;
					((ConstraintLayout.LayoutParams) recButton.getLayoutParams()).matchConstraintPercentWidth = percRec;

					float percLock = 0.05f;
					((ConstraintLayout.LayoutParams) lockView.getLayoutParams()).matchConstraintPercentWidth = percLock;

					float percSlate = 0.05f;
					((ConstraintLayout.LayoutParams) slateButton.getLayoutParams()).matchConstraintPercentWidth = percSlate;

					prevButton.requestLayout();

				}
			}
		});

	}

	/**
	 * EventBus delivers String events here on the main thread. Only "BLE.DISCONNECTED" is handled:
	 * the level timer stops, pickers and the menu close, the select modes reset and every display
	 * field goes back to its empty state.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void checkEvent(String event)
	{
		if (event.equals("BLE.DISCONNECTED"))
		{
			Log.i("", "eventbus NOTIFY_BLE_DISCONNECTED");

			if (levelTimer != null)
			{
				levelTimer.cancel();
				levelTimer = null;

			}
			firstRun = false;

			// Fragments are scanned only when a PFL fragment has been set. Each added list picker
			// is removed by its tag, and a PFL fragment is removed by the "PFLPickerFrag" tag.
			if (pflFragment != null)
			{
				// close the open picker fragments
				for (Fragment fragment : MainActivity.instance.getSupportFragmentManager().getFragments())
				{
					if (!fragment.isAdded()) continue;

					if (fragment instanceof ListPickerFragment) MainActivity.instance.removeFragments(fragment.getTag());

					if (fragment instanceof PflFragment) MainActivity.instance.removeFragments("PFLPickerFrag");
				}
			}

			MainActivity.instance.hideMenu();

			modeB = 0;
			modeA = 0;

			// Views are checked for null because a disconnect can arrive before onViewCreated has
			// bound them.
			if (select1Button != null && select2Button != null)
			{
				select1Button.setBackgroundResource(R.drawable.border_btn);
				select2Button.setBackgroundResource(R.drawable.border_btn);
			}

			if (volumeWaveBottom != null) volumeWaveBottom.resetLists();

			if (volumeWaveTop != null) volumeWaveTop.resetLists();

			if (zoomText1 != null) zoomText1.setText("");
			if (zoomText2 != null) zoomText2.setText("");

			// The same dashed placeholder that updateTimeDisplay uses when no card is ready.
			if (sdcardRemainTimeText != null) sdcardRemainTimeText.setText("   --:--:--");

			if (clipIndicatorLeft != null)
			{
				clipIndicatorLeft.setImageDrawable(getResources().getDrawable(R.drawable.clip_indicator_off));

			}

			if (clipIndicatorRight != null)
			{
				clipIndicatorRight.setImageDrawable(getResources().getDrawable(R.drawable.clip_indicator_off));

			}

			if (limitIndicatorLeft != null)
			{
				limitIndicatorLeft.setImageDrawable(getResources().getDrawable(R.drawable.clip_indicator_off));

			}

			if (limitIndicatorRight != null)
			{
				limitIndicatorRight.setImageDrawable(getResources().getDrawable(R.drawable.clip_indicator_off));

			}


		}
	}

	public TextView zoomText1;
	public TextView zoomText2;

	/**
	 * Used by the detector in onViewCreated; it handles only long presses, which it logs.
	 */
	public GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener()
	{
		@Override
		public void onLongPress(MotionEvent e)
		{
			Log.i("", "onLongPressonLongPressonLongPressonLongPressonLongPressonLongPressonLongPress");
		}
	};
}
