/*
 * Draws a two-row level meter under a dB scale. The constructor posts a ViewUpdateTask that, once
 * the view has a size, fills barRect, topRect and bottomRect and sizes the child bar views. onDraw
 * stays blank until then. onDraw paints the two rows, spaces 49 grid positions evenly across the
 * bar and writes the nine dB labels on every sixth one. The public animators, views, params and
 * flags are the state that AnimateRunnable and LevelAnimatorListener work on.
 */
package app.meter;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import jp.co.galsalin.f3control.R;

public class LevelMeterView
extends View {
    public RectF barRect;
    public RectF topRect;
    public RectF bottomRect;
    public float labelsTopY;
    public ValueAnimator widthAnimator2;
    public ValueAnimator marginAnimator2;
    public ValueAnimator widthAnimator1;
    public ValueAnimator marginAnimator1;
    public View segmentViewA;
    public FrameLayout.LayoutParams segmentParamsA;
    public View segmentViewB;
    public FrameLayout.LayoutParams segmentParamsB;
    public View barView;
    public FrameLayout.LayoutParams barParams;
    public View peakView;
    public FrameLayout.LayoutParams peakParams;
    public View dotView;
    public FrameLayout.LayoutParams dotParams;
    /**
     * The posted layout task; when it runs it removes its own pending callbacks from this view.
     */
    public Runnable drawTask;
    public String[] labels;
    /**
     * Bar width that the segment B and dot widths were last sized for; starting at 0 forces the
     * first sizing.
     */
    public float lastWidth;
    public float widthA;
    public float marginA;
    public float widthNow;
    public float marginNow;
    /**
     * When true, the next widthAnimator2 frame cancels that animator instead of applying a width;
     * AnimateRunnable clears it before restarting.
     */
    public boolean widthAnimating;
    public boolean marginAnimating;
    public Paint paintBar;
    /**
     * One x position per grid line: 48 equal steps need 49 edges, from barRect.left to
     * barRect.right.
     */
    public float[] gridX;
    public TextPaint paintText;
    /**
     * One prebuilt text layout per entry of labels, built in onDraw.
     */
    public StaticLayout[] labelCache;

    public LevelMeterView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.drawTask = new ViewUpdateTask(this);
        this.labels = new String[]{"-48", "-42", "-36", "-30", "-24", "-18", "-12", "-6", "0dBFS"};
        this.lastWidth = 0.0f;
        this.widthA = 0.0f;
        this.marginA = -1.0f;
        this.widthNow = 0.0f;
        this.marginNow = -1.0f;
        this.widthAnimating = false;
        this.marginAnimating = false;
        // The constructor runs before the view has a size, so the bar layout is queued instead of
        // done here.
        this.post(this.drawTask);
        this.paintBar = new Paint();
        this.paintBar.setAntiAlias(false);
        this.paintBar.setStyle(Paint.Style.FILL);
        this.paintBar.setColor(this.getResources().getColor(R.color.inputlevel));
        this.gridX = new float[49];
        this.paintText = new TextPaint();
        this.paintText.setAntiAlias(true);
        this.paintText.setColor(Color.WHITE);
        this.labelCache = new StaticLayout[this.labels.length];
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (this.paintBar == null) return;
        // barRect stays null until the posted layout task has run.
        if (this.barRect == null) {
            return;
        }
        canvas.drawRect(this.topRect, this.paintBar);
        canvas.drawRect(this.bottomRect, this.paintBar);
        float textSize = this.paintText.getTextSize();
        // With a 480 px bar each step is 10 px; labels sit 6 steps and 6 dB apart, so one step is
        // 1 dB.
        float step = this.barRect.width() / 48.0f;
        float left = this.barRect.left;
        int index = 0;
        do {
            if (index >= 49) {
                this.labelsTopY = this.barRect.top - 4.0f;
                // Segment B and the dot are one grid step wide, and they are resized only when the
                // bar width changes.
                if (this.lastWidth != this.barRect.width()) {
                    this.lastWidth = this.barRect.width();
                    this.segmentParamsB.width = (int)step;
                    this.segmentViewB.setLayoutParams(this.segmentParamsB);
                    this.dotParams.width = this.segmentParamsB.width;
                    this.dotView.setLayoutParams(this.dotParams);
                }
                if (textSize != this.labelsTopY) {
                    float density = this.getResources().getDisplayMetrics().density;
                    float labelTextSize = this.getResources().getDimensionPixelSize(R.dimen.text_size_outputView);
                    this.paintText.setTextSize(labelTextSize);
                    for (index = 0; index < this.labels.length; ++index) {
                        // Each label gets a box 300 px wide with its text centered in it.
                        this.labelCache[index] = new StaticLayout(this.labels[index], this.paintText, 300, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
                    }
                }
                canvas.save();
                index = 0;
                break;
            }
            this.gridX[index] = left + (float)index * step;
            ++index;
        } while (true);
        do {
            if (index >= this.labelCache.length) {
                // Pairs with the canvas.save made before the label loop.
                canvas.restore();
                return;
            }
            // Labels sit on every sixth grid line, 6 dB apart.
            canvas.translate(this.gridX[index * 6] - 150.0f, 0.0f);
            this.labelCache[index].draw(canvas);
            // Undoes the shift so the next label is placed from the same origin.
            canvas.translate((this.gridX[index * 6] - 150.0f) * -1.0f, 0.0f);
            ++index;
        } while (true);
    }
}
