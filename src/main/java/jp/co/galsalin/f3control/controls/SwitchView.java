/*
 * A vertical on/off switch: onDraw draws a pill outline, and a separate thumb view moves by
 * translationY between 0 (off) and thumbTravel (on). A single tap toggles the state through a
 * GestureDetector. Other touches go to a TouchTracker, and the TouchListener callbacks drag the
 * thumb; on release, the state follows which half of the view holds the thumb's centre. setCheck
 * stores the state, tells the listener's HomeFragment to enable or disable controls, and animates
 * the thumb from where it is over 150 ms. Once a thumb is set, setCheck also needs the listener.
 */
package jp.co.galsalin.f3control.controls;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import app.ble.EventRouter;

import app.meter.SwitchAnimatorListener;
import app.meter.ViewUpdateTask;

import app.ui2.HomeFragment;

import app.ui3.TouchListener;
import app.ui3.TouchTracker;

public class SwitchView extends View implements TouchListener, View.OnTouchListener {
    public final GestureDetector gestureDetector;
    public ValueAnimator animator;
    public RectF bounds;
    public boolean checked;
    public Paint paint;
    public View thumb;
    /**
     * Largest thumb translation, view height minus thumb height. It stays -1 until setCheck first
     * computes it.
     */
    public float thumbTravel;
    public OnSwitchViewChangedListener listener;
    public TouchTracker touchHelper;
    public Runnable updateRunnable;

    public interface OnSwitchViewChangedListener {
    }

    public SwitchView(Context context, AttributeSet attributeset) {
        super(context, attributeset);
        this.updateRunnable = new ViewUpdateTask(this);
        this.thumbTravel = -1.0f;
        this.checked = false;
        setClickable(true);
        setFocusable(true);

        // A single tap flips the current state.
        GestureDetector.SimpleOnGestureListener gesturelistener = new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent motionevent) {
                Log.i("D3" + "78", "Click locker");
                SwitchView.this.setCheck(!SwitchView.this.getCheck());
                return true;
            }
        };
        this.gestureDetector = new GestureDetector(context, gesturelistener);
        // Touches reach this view through onTouch rather than onTouchEvent.
        setOnTouchListener(this);
        if (this.animator != null) {
            this.animator.cancel();
            this.animator = null;
        }
        this.animator = new ValueAnimator();
        this.animator.setDuration(150);
        // Every animation frame is handed to SwitchAnimatorListener, which is built around this
        // view.
        this.animator.addUpdateListener(new SwitchAnimatorListener(this));
        post(this.updateRunnable);
        this.touchHelper = new TouchTracker(this);
        this.paint = new Paint();
        this.paint.setColor(Color.LTGRAY);
        this.paint.setAntiAlias(true);
        // One density-independent pixel of stroke.
        this.paint.setStrokeWidth((int) ((1 * Resources.getSystem().getDisplayMetrics().density)));
        this.paint.setStyle(android.graphics.Paint.Style.STROKE);
    }

    @Override
    public void onTouchEnd(float f, float f1) {
        // The state follows the thumb's centre. Example: height 100 with a 40 px thumb at
        // translation 35 gives a centre of 55, which is not above 50, so the switch turns on.
        float y = this.thumb.getTranslationY();
        setCheck(!(y + ((float)this.thumb.getHeight() / 2.0f) < ((float)getHeight() / 2.0f)));
    }

    @Override
    public void onTouchStart(float f, float f1) {
        if (this.animator == null)
            return;
        // Stops a running animation so the drag starts from where the thumb currently is.
        this.animator.cancel();
    }

    @Override
    public void onTouchMove(float f, float f1) {
        // f1 is added as vertical movement and the result is clamped to 0..thumbTravel. Until
        // setCheck has set thumbTravel, the upper limit is -1.
        float y = this.thumb.getTranslationY() + f1;
        if (y < 0.0f) {
            y = 0.0f;
        } else if (y > this.thumbTravel) {
            y = this.thumbTravel;
        }
        this.thumb.setTranslationY(y);
    }

    public boolean getCheck() {
        if (this.checked)
            return true;
        return false;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Bounds are recreated only when the size changes, inset 1 px so the stroke is not
        // clipped. A radius of half the height rounds the ends fully.
        if (this.bounds == null || ((float)getWidth() != this.bounds.width())
        || ((float)getHeight() != this.bounds.height()))
            this.bounds = new RectF(1.0f, 1.0f, getWidth() - 1, getHeight() - 1);
        canvas.drawRoundRect(this.bounds, this.bounds.height() / 2.0f,
        this.bounds.height() / 2.0f, this.paint);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionevent) {
        // Taps are consumed by the detector and everything else goes to the tracker, whose area
        // defaults to the whole view the first time. Returning false lets the view's own touch
        // handling run as well.
        if (gestureDetector.onTouchEvent(motionevent)) {
            return true;
        }
        if (this.touchHelper.bounds == null) {
            this.touchHelper.bounds = new Rect(0, 0, getWidth(), getHeight());
        }
        this.touchHelper.onTouchEvent(motionevent);
        return false;
    }

    public void setCheck(boolean flag) {
        // The state is stored even without a thumb, in which case nothing is animated or reported.
        this.checked = flag;
        if (this.thumb == null)
            return;
        this.animator.cancel();
        if ((float)this.thumbTravel != (float)(getHeight() - this.thumb.getHeight())) {
            this.thumbTravel =
            (float)(getHeight() - this.thumb.getHeight());
            this.animator.setFloatValues(new float[] {
                    0.0f, this.thumbTravel
            });
        }
        // The animation starts from the current translation, so a partly dragged thumb carries on
        // from where it is. The listener is then cast to EventRouter and its target to
        // HomeFragment, so both must be those types.
        if (this.checked)
            this.animator.setFloatValues(new float[] {
                    this.thumb.getTranslationY(), this.thumbTravel
            });
        else
            this.animator.setFloatValues(new float[] {
                    this.thumb.getTranslationY(), 0.0f
            });
        ((HomeFragment) ((EventRouter) listener).target).setControlsEnabled(this.checked);
        this.animator.start();
    }

    public void setOnSwitchViewChanged(
    OnSwitchViewChangedListener onswitchviewchangedlistener) {
        listener = onswitchviewchangedlistener;
    }

    public void setThumb(View view) {
        thumb = view;
    }
}
