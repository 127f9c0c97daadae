/*
 * Shows the connecting screen and pulses its dialog view. startPulseAnimation sets the view to 0.8
 * scale and alpha, then runs a 100 ms animator whose updates go to a SwitchAnimatorListener on
 * this fragment. When the animator ends, its listener puts the scale back to 1.0. If the call
 * comes before onViewCreated has found the view, it posts a ViewUpdateTask for this fragment
 * through handler after 300 ms and returns.
 */
package app.ui2;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.meter.SwitchAnimatorListener;
import app.meter.ViewUpdateTask;
import jp.co.galsalin.f3control.R;

public class ConnectingFragment extends Fragment {
	public static final int INITIAL_VALUE = 0;

	/**
	 * Bound to the looper of the thread that creates the fragment; it is used only for the delayed
	 * retry in startPulseAnimation.
	 */
	public Handler handler = new Handler();
	/**
	 * Null until onViewCreated runs, and startPulseAnimation checks it before touching the view.
	 */
	public View dialogView;

	/**
	 * Built on the first startPulseAnimation call and reused afterwards, so its listeners are
	 * added only once.
	 */
	public ValueAnimator pulseAnimator;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_connecting, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		dialogView = view.findViewById(R.id.dialogView);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	public void startPulseAnimation() {
	    if (pulseAnimator == null) {
	        pulseAnimator = new ValueAnimator();
	        pulseAnimator.setDuration(100);
	        pulseAnimator.addUpdateListener(new SwitchAnimatorListener(this));
	        pulseAnimator.addListener(new ValueAnimator.AnimatorListener() {
	            @Override
				public void onAnimationCancel(Animator animation) {
	            }
	            @Override
				public void onAnimationEnd(Animator animation) {
	                dialogView.setScaleX(1.0f);
	                dialogView.setScaleY(1.0f);
	            }
	            @Override
				public void onAnimationRepeat(Animator animation) {
	            }
	            @Override
				public void onAnimationStart(Animator animation) {
	            }
	        });
	    }

	    // The view is not inflated yet; try again shortly
	    if (dialogView == null) {
	        handler.postDelayed(new ViewUpdateTask(this), 300L);
	        return;
	    }

	    // The animated values run from 0.8 to 1.0, matching the starting scale set just below.
	    pulseAnimator.setFloatValues(0.8f, 1.0f);
	    dialogView.setAlpha(0.8f);
	    dialogView.setScaleX(0.8f);
	    dialogView.setScaleY(0.8f);

	    // Cancelling first stops any pulse still running, so the new one starts from its first
	    // value.
	    pulseAnimator.cancel();
	    pulseAnimator.start();
	}
}
