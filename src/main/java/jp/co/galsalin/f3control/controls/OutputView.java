/*
 * Draws a horizontal scale of ticks and labels for an output level, either 0 to 100 or a dB scale
 * chosen by a styled boolean attribute, and lets the user drag a separate ImageView thumb along
 * it. onDraw works out every tick's x and stores it in tickPositions. onTouchMove later reads
 * those positions to pick the tick nearest the thumb and reports that index through the listener.
 * Touches reach onTouchEvent, which offers them to a GestureDetector first and otherwise to a
 * TouchTracker, while the TouchListener callbacks move the thumb. thumbParams comes from setThumb,
 * and bounds must be assigned before anything is drawn.
 */
package jp.co.galsalin.f3control.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.ui.ResourceIds;

import app.meter.MeterBaseView;
import app.meter.OutputPositionTask;
import app.meter.ViewUpdateTask;

import app.ui2.ControlActions;

import app.ui3.ScreenMetrics;
import app.ui3.TouchListener;
import app.ui3.TouchTracker;

import jp.co.galsalin.f3control.MainActivity;
import jp.co.galsalin.f3control.R;

public class OutputView extends View implements TouchListener {
    public static final int DEFAULT_POSITION = 0;
    /**
     * onDraw draws nothing while this is null, and its right edge limits how far the thumb can be
     * dragged.
     */
    public RectF bounds;
    public RectF frameBounds;
    public Paint fillPaint;
    public Paint outlinePaint;
    public Paint backgroundPaint;
    public TextPaint labelPaint;
    public Paint tickPaint;
    /**
     * Every tickStep-th tick carries a label, so label k is placed at tick k*tickStep.
     * (labels.length - 1) * tickStep must stay below tickCount or onDraw reads past tickPositions:
     * 5*20=100 of 101 and 6*12=72 of 74.
     */
    public int tickStep;
    public int tickCount;
    public String[] labels;
    public StaticLayout[] labelLayouts;
    /**
     * Holds each tick's x. onDraw fills it and onTouchMove and label placement read it, so it is
     * all zero until the first draw.
     */
    public float[] tickPositions;
    public ImageView thumb;
    public FrameLayout.LayoutParams thumbParams;
    public float thumbSize;
    public float labelSize;
    /**
     * Running left margin during a drag. onTouchStart sets it from the thumb, and each x passed to
     * onTouchMove is added before clamping.
     */
    public float dragOffset;
    public float baselineY;
    /**
     * Shift that centres the scale vertically when it is shorter than the view; onDraw recomputes
     * it on every frame.
     */
    public float verticalOffset = 0.0f;
    public boolean useDbScale;
    public TouchTracker gestureHelper;
    public GestureDetector gestureDetector;
    public OutputChangedListener outputListener;
    /**
     * Tick index last picked by onTouchMove, which onTouchEnd checks.
     */
    public int selectedIndex = 0;
    public boolean stateRestored = false;

    public interface OutputChangedListener {
        void sendVolume(int volume);
    }

    public OutputView(Context context, AttributeSet attributeset) {
        super(context, attributeset);

        // Attribute 0 of the style array selects the dB scale. The array is recycled in finally so
        // it is released even if reading throws.
        TypedArray arraytypedarray = context.obtainStyledAttributes(attributeset, ResourceIds.popupStyleAttrs, 0, 0);
        try {
            useDbScale = arraytypedarray.getBoolean(0, false);
        } finally {
            arraytypedarray.recycle();
        }

        post(new ViewUpdateTask(this));
        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(android.graphics.Paint.Style.FILL);
        fillPaint.setColor(getResources().getColor(R.color.inputlevel));
        outlinePaint = new Paint();
        outlinePaint.setAntiAlias(true);
        outlinePaint.setStyle(android.graphics.Paint.Style.STROKE);
        outlinePaint.setColor(getResources().getColor(R.color.HomeBG));
        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setStyle(android.graphics.Paint.Style.FILL);
        backgroundPaint.setColor(getResources().getColor(R.color.black));
        labelPaint = new TextPaint();
        labelPaint.setAntiAlias(true);
        labelPaint.setColor(-1);
        tickPaint = new Paint();
        tickPaint.setAntiAlias(true);
        tickPaint.setStyle(android.graphics.Paint.Style.STROKE);
        tickPaint.setColor(-1);

        // The dB scale has 74 ticks with a label every 12; the linear scale has 101 ticks (0 to
        // 100) with a label every 20.
        if (useDbScale) {
            tickStep = 12;
            tickCount = 74;
            labels = (new String[] {
                    "Mute", "-36", "-24", "-12", "0", "+12", "+24dB"
            });
        } else {
            tickStep = 20;
            tickCount = 101;
            labels = (new String[] {
                    "0", "20", "40", "60", "80", "100"
            });
        }

        // tickPositions is sized once here, so tickCount must not change after construction. The
        // label layouts are built later in onDraw.
        labelLayouts = new StaticLayout[labels.length];
        tickPositions = new float[tickCount];
        gestureHelper = new TouchTracker(this);
        OutputGestureListener gesturelistener = new OutputGestureListener(this);
        gestureDetector = new GestureDetector(getContext(), gesturelistener);
    }

    @Override
    public void onTouchMove(float x, float y) {
        this.dragOffset = this.dragOffset + x;
        this.thumbParams.leftMargin = (int)this.dragOffset;
        this.thumbParams.leftMargin = Math.max(0, this.thumbParams.leftMargin);
        this.thumbParams.leftMargin = (int)Math.min((float)this.bounds.right - this.thumbSize,
         (float)this.thumbParams.leftMargin);
        this.thumb.setLayoutParams(this.thumbParams);
        // The thumb's right edge is the point matched against the ticks. It is capped at the last
        // tick, so the loop below always finds a tick at or right of it and breaks.
        float centerX = Math.min((float)this.thumbParams.leftMargin + this.thumbSize,
         this.tickPositions[this.tickPositions.length - 1]);
        int i = 0;

        // Snap to whichever neighbouring tick is closer to the thumb
        for (int length = tickPositions.length; i < length;) {
            // Finds the first tick at or right of the point, and the previous tick wins if it is
            // at least as close. Example: with ticks at 10 and 20 and the point at 14, 20-14=6 is
            // not less than 14-10=4, so i drops to the tick at 10. Ties also go to the lower tick.
            if (centerX <= this.tickPositions[i]) {
                try {
                    float f = tickPositions[i];
                    float f1;
                    // Tick 0 has no previous tick, so a large constant keeps the comparison false
                    // and index 0 is kept.
                    if (i == 0)
                        f1 = 0x98967f;
                    else
                        f1 = centerX - this.tickPositions[i - 1];
                    if (f - centerX >= f1)
                        i--;
                    // The chosen index is remembered for onTouchEnd and sent as the volume. An
                    // exception from the listener call is logged and the drag goes on.
                    this.selectedIndex = i;
                    ((ControlActions) outputListener).sendVolume(i);
                } catch (Exception exception) {
                    Log.i("D378", exception.getMessage());
                }
                break;
            }
            i++;
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bounds == null)
            return;
        // Text size from before this frame, compared later to decide whether the label layouts
        // must be rebuilt.
        float textSize = labelPaint.getTextSize();
        // The previous offset is kept so the thumb is re-laid-out only when the centring offset
        // really changes, not on every frame.
        float previousOffset = verticalOffset;
        verticalOffset = 0.0f;

        // Ticks are spread over the width minus a third of one nominal gap. Example: width 300
        // with 101 ticks gives a margin of 1, spacing 2.99 and a stroke of max((int)0.598, 1) = 1
        // px.
        float tickMargin = bounds.width() / (float)(tickCount - 1) / 3f;
        float tickSpacing = ((float)bounds.width() - tickMargin) / (float)(tickCount - 1);
        float tickWidth = Math.max((int)(tickSpacing / 5.0f), 1);
        tickPaint.setStrokeWidth(tickWidth);

        float tickStartX = bounds.left + (tickWidth / 2.0f);
        // Ticks start below the thumb band, half the outline stroke and two tick widths.
        float tickTop = bounds.top + thumbSize + (outlinePaint.getStrokeWidth() / 2.0f) + (tickWidth * 2.0f);
        // Long ticks are at least 1.2 thumb sizes, otherwise the smaller of two thirds of the
        // remaining height and width/19. The label baseline sits at their bottom.
        float longTickLength = Math.max(thumbSize * 1.2f, Math.min((float)((bounds.bottom - tickTop) / 6f * 4f), (float)(bounds.width() / 19f)));
        baselineY = tickTop + longTickLength;
        float shortTickLength = longTickLength / 3f;
        // The label band is one short-tick length, limited by the space left below the baseline
        // but never under 20.
        labelSize = Math.max(Math.min(shortTickLength, (float)(bounds.bottom - baselineY)), 20.0f);
        
        // When ticks plus labels leave spare height, verticalOffset becomes half of it and every
        // later vertical coordinate is shifted by that amount.
        float adjustedTickTop = (baselineY + labelSize < bounds.height())
                ? tickTop + (verticalOffset = (bounds.height() - (baselineY + labelSize)) / 2.0f)
                : tickTop;

        if (!useDbScale) {
            for (int i = 0; i < tickCount; i++) {
                float x = tickStartX + (i * tickSpacing);
                // On the linear scale, ticks 0, 20, 40 and so on up to 100 are long and labelled;
                // the others are two thirds as long.
                float tickLength = (i % tickStep == 0) ? longTickLength : (shortTickLength * 2.0f);
                float tickBottom = adjustedTickTop + tickLength;
                canvas.drawLine(x, adjustedTickTop, x, tickBottom, tickPaint);
                tickPositions[i] = x;
            }
        } else {
            for (int i = 0; i < tickCount; i++) {
                float x = tickStartX + (i * tickSpacing);
                // On the dB scale, tick 0 and ticks 13, 25, 37, 49, 61 and 73 are long. Label k is
                // anchored at tick 12k and shifted right later.
                float tickLength = (i % tickStep == 1 && i != 1) ? longTickLength : (shortTickLength * 2.0f);
                if (i == 0) {
                    tickLength = longTickLength;
                }
                float tickBottom = adjustedTickTop + tickLength;
                canvas.drawLine(x, adjustedTickTop, x, tickBottom, tickPaint);
                // In dB mode the stored x is 1 px right of the drawn line, and both snapping and
                // labels use the stored value.
                tickPositions[i] = x + 1.0f;
            }
        }

        // Moves the thumb with the centring offset and refreshes its touch rectangle only when the
        // offset changed.
        if (verticalOffset != previousOffset) {
            thumbParams.topMargin = (int)(bounds.top + verticalOffset);
            thumb.setLayoutParams(thumbParams);
            updateTouchBounds();
        }

        // Line along the lower edge of the thumb band.
        canvas.drawLine(
            bounds.left, bounds.top + thumbSize + verticalOffset, 
            bounds.right, bounds.top + thumbSize + verticalOffset, 
            outlinePaint
        );

        // Layouts are rebuilt when the paint's size differs from labelSize. The size finally
        // applied is the text_size_outputView dimension, not labelSize.
        if (textSize != labelSize) {
            labelPaint.setTextSize(labelSize);
            float textSizeScaled = getResources().getDimensionPixelSize(R.dimen.text_size_outputView);
            labelPaint.setTextSize(textSizeScaled);
            for (int i = 0; i < labels.length; i++) {
                // Each label is centred in a 300 px wide layout, which is why drawing translates
                // to the tick x minus 150.
                labelLayouts[i] = new StaticLayout(labels[i], labelPaint, 300,
                        Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
                android.graphics.Rect labelBounds = new android.graphics.Rect();
                labelPaint.getTextBounds(labels[i], 0, labels[i].length(), labelBounds);
            }
        }

        canvas.save();
        // Labels hang from the baseline, shifted by the same centring offset as the ticks.
        canvas.translate(0.0f, baselineY + verticalOffset);

        // Nominal tick gap plus a few pixels for the ScreenMetrics size flags; it is used only to
        // nudge the dB labels.
        float spacing = bounds.width() / (float)(tickCount - 1);
        if (app.ui3.ScreenMetrics.expanded) {
            spacing += 3.0f;
        }
        if (app.ui3.ScreenMetrics.isWide()) {
            spacing += 5.0f;
        }
        if (app.ui3.ScreenMetrics.isNarrow()) {
            spacing += 1.0f;
        }

        if (!useDbScale) {
            for (int i = 0; i < labelLayouts.length; i++) {
                // Translates to the tick, draws, then translates back by the same amount, so each
                // label starts from the baseline origin.
                canvas.translate(tickPositions[i * tickStep] - 150.0f, 0.0f);
                labelLayouts[i].draw(canvas);
                canvas.translate((tickPositions[i * tickStep] - 150.0f) * -1.0f, 0.0f);
            }
        } else {
            for (int i = 0; i < labelLayouts.length; i++) {
                // The first dB label stays on tick 0; the others move right by two thirds of the
                // spacing.
                float scaledSpacing = (i == 0) ? 0.0f : spacing;
                canvas.translate(tickPositions[i * tickStep] - 150.0f + (scaledSpacing * 2.0f) / 3.0f, 0.0f);
                labelLayouts[i].draw(canvas);
                canvas.translate((tickPositions[i * tickStep] - 150.0f + (scaledSpacing * 2.0f) / 3.0f) * -1.0f, 0.0f);
            }
        }

        canvas.restore();
    }

    /**
     * Touch area for the thumb: its width plus 30 px on each side, from the top of the view down
     * to bounds.bottom.
     */
    public final void updateTouchBounds() {
        gestureHelper.bounds = new Rect(
                thumbParams.leftMargin - 30, 0,
                thumbParams.leftMargin + thumbParams.width + 30,
                (int) bounds.bottom);
    }

    /**
     * A Bundle gets the thumb margin back from the key onSaveInstanceState used, and the parent
     * state is unwrapped from it. Any other state goes straight to the parent.
     */
    @Override
    public void onRestoreInstanceState(Parcelable parcelable) {
        Parcelable parcelable1 = parcelable;
        if (parcelable instanceof Bundle) {
            Bundle bundle = (Bundle) parcelable;
            if (thumbParams != null) {
                thumbParams.leftMargin = bundle.getInt("stuff");
                parcelable1 = bundle.getParcelable("superState");
            }
            stateRestored = true;
            thumb.setLayoutParams(thumbParams);
        }
        super.onRestoreInstanceState(parcelable1);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // Wraps the parent state in a Bundle together with the thumb's left margin.
        Bundle bundle = new Bundle();
        bundle.putParcelable("superState", super.onSaveInstanceState());
        if (thumbParams != null) {
            bundle.putInt("stuff", thumbParams.leftMargin);
        }
        stateRestored = false;
        return bundle;
    }

    @Override
    public void onTouchEnd(float x, float y) {
        // Recentres the touch area on where the thumb was left. Only index 80 on the linear scale
        // or 49 on the dB scale is routed through setVolume again.
        updateTouchBounds();
        if (!useDbScale && selectedIndex == 80) {
            setVolume(80);
        } else if (useDbScale && selectedIndex == 49) {
            setVolume(49);
        }
    }

    @Override
    public void onTouchStart(float x, float y) {
        // Drags accumulate from the thumb's current margin.
        dragOffset = thumbParams.leftMargin;
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionevent) {
        // A disabled view still consumes events, so nothing underneath reacts, but it ignores
        // them.
        if (!isEnabled()) {
            return true;
        }
        // The gesture detector gets first pick, and only events it does not consume reach the drag
        // tracker. Returning true keeps the rest of the gesture coming here.
        if (gestureDetector.onTouchEvent(motionevent)) {
            return true;
        }

        gestureHelper.onTouchEvent(motionevent);
        return true;
    }

    public void setOnOutputChangedListener(OutputChangedListener outputchangedlistener) {
        outputListener = outputchangedlistener;
    }

    public void setThumb(ImageView imageview) {
        thumb = imageview;
        // The new params start with zero width, height and margins.
        thumbParams = new FrameLayout.LayoutParams(0, 0);
        thumbParams.leftMargin = 0;
        thumbParams.topMargin = 0;
        thumb.setLayoutParams(thumbParams);
    }

    public void setTooltip(MeterBaseView meterbaseview) {
    }

    public void setVolume(int i) {
        // Indices outside 0 to tickCount-1 are ignored. Valid ones are posted to the UI thread
        // through MainActivity.instance, which must be set.
        if (i < 0 || i >= tickCount) {
            return;
        }
        MainActivity.instance.runOnUiThread(new OutputPositionTask(this, i));
    }
}
