/*
 * Draws signal levels as vertical bars in one of two modes chosen by a styled boolean. In the full
 * mode, addSample pushes a new level pair and status into three 94-slot lists, dropping the
 * oldest, and onDraw draws one bar per slot around the middle line. In compact mode, onDraw draws
 * bars from playData and overlays the first playCount of them in a second colour. It also adds
 * flag icons and dashed lines at positions decoded by setMarkData. onLayout computes all geometry
 * and creates every paint, so drawing and setMarkData depend on a layout having run first.
 */
package jp.co.galsalin.f3control.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import app.ui.ResourceIds;

import java.util.ArrayList;

import jp.co.galsalin.f3control.R;

public class WaveFormView extends View {
    /**
     * Number of slots in the rolling lists and of bar positions across the width.
     */
    private static final int POINT_COUNT = 94;

    /**
     * Base-2 logarithm computed as a ratio of log10 values; an argument of 0 gives negative
     * infinity.
     */
    public static double log2(int i) {
        double d = Math.log10(i);
        double d1 = Math.log10(2D);
        return d / d1;
    }
    public Paint markPaint;
    public Paint playPaint;
    public Paint flagPaint;
    public Bitmap flagBitmap;
    /**
     * Last count passed to addSample. onDraw adds 6 times its log2 (7 times in play mode) to each
     * level.
     */
    public int pointCount;
    public boolean compact;
    public ArrayList<Float> plusList;
    public ArrayList<Float> minusList;
    public ArrayList<Float> statusList;
    public Paint plusPaint;
    public Paint minusPaint;
    public Paint clipPaint;
    public float topPadding;
    public float centerY;
    public float barStep;
    public float leftPadding;
    /**
     * Number of leading playData bars redrawn in the play colour; it is used only when between 1
     * and 94.
     */
    public int playCount;
    public ArrayList<Integer> playData;
    public float playStep;
    public ArrayList<Integer> markData;
    public float markTop;
    public ArrayList<RectF> flagRects;
    /**
     * Set by every addSample call. It selects both the conversion in toDb and the height formula
     * in onDraw.
     */
    public boolean playMode;
    public float halfBarWidth;
    public float halfPlayWidth;
    public float viewWidth;

    public WaveFormView(Context context, AttributeSet attributeset) {
        super(context, attributeset);

        flagRects = new ArrayList<>();
        plusList = new ArrayList<>();
        minusList = new ArrayList<>();
        statusList = new ArrayList<>();
        playCount = 0;
        playMode = false;

        TypedArray arraytypedarray = context.obtainStyledAttributes(attributeset,
                ResourceIds.listStyleAttrs, 0, 0);
        try {
            compact = arraytypedarray.getBoolean(0, false);
        } finally {
            arraytypedarray.recycle();
        }

        playData = new ArrayList<>();
        markData = new ArrayList<>();

        int i = 0;
        for (
            int j = POINT_COUNT;
            i < j;
            i++
        ) {
            // -25000 marks an empty slot, and resetLists and clearStatus write the same value
            // back.
            minusList.add(-2.5E+004F);
            plusList.add(-2.5E+004F);
            statusList.add(-2.5E+004F);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Compact mode frames the area with vertical lines at both side paddings plus a middle
        // line; full mode draws only the middle line.
        if (compact) {
            canvas.drawLine(
            leftPadding, topPadding,
            leftPadding, (centerY * 2.0f) - topPadding, clipPaint);

            canvas.drawLine(
            viewWidth - leftPadding, topPadding,
            viewWidth - leftPadding, (centerY * 2.0f) - topPadding, clipPaint);

            canvas.drawLine(
            leftPadding, centerY,
            viewWidth - leftPadding, centerY, clipPaint);
        } else {
            canvas.drawLine(0.0f, centerY, viewWidth, centerY, clipPaint);
        }
        if (!compact) {
            // Bars start 5 px from the left and advance by barStep.
            float cursorPos = 5.0f;
            int j = 0;
            for (int i = POINT_COUNT; j < i; j++) {
                float centerPos = centerY;
                float plusVal = plusList.get(j);
                float minusVal = minusList.get(j);
                float statusVal = statusList.get(j);

                float plusEnd;
                float minusEnd;
                // Height is a fraction of the half height. In full mode it is (level +
                // 6*log2(pointCount) + 48) / 48, so with pointCount 1 a level of 0 fills the half
                // height and -24 fills half of it, and with pointCount 4 every level gains 12.
                // Play mode uses (level + 7*log2(pointCount) - 70) / 58.
                if (playMode) {
                    plusEnd = (float) ((double) centerY * ((log2(pointCount) * 7D + (plusVal - 70.0f)) / 58D));
                    minusEnd = (float) ((double) centerY * ((log2(pointCount) * 7D + (minusVal - 70.0f)) / 58D));
                } else {
                    plusEnd = (float) ((double) centerY * ((log2(pointCount) * 6D + (plusVal + 48.0f)) / 48D));
                    minusEnd =
                    (float) ((double) centerY * ((log2(pointCount) * 6D + (minusVal + 48.0f)) / 48D));
                }
                // Results near zero become a 2 px stub above and 3 px below, so a filled slot
                // stays visible. Results above the half height are capped. Anything below -25000,
                // such as the negative infinity toDb gives for a zero sample, is drawn with zero
                // length.
                if (plusEnd <= 2.0f && plusEnd > -25000.0f) {
                    plusEnd = 2;
                }
                if (minusEnd <= 3.0f && minusEnd > -25000.0f) {
                    minusEnd = 3;
                }
                if (plusEnd > centerY) {
                    plusEnd = centerY;
                }
                if (minusEnd > centerY) {
                    minusEnd = centerY;
                }

                if (plusEnd < -25000.0f) {
                    plusEnd = 0;
                }
                if (minusEnd < -25000.0f) {
                    minusEnd = 0;
                }

                // A status of exactly 1 draws the whole bar with minusPaint; any other status uses
                // plusPaint.
                canvas.drawLine(cursorPos, centerPos - plusEnd, cursorPos, centerPos + minusEnd,
                statusVal == 1 ? minusPaint : plusPaint);

                cursorPos += barStep;
            }
        } else {
            // Compact bars start half a stroke in from leftPadding.
            float cPos = leftPadding + halfPlayWidth;

            // Compact mode draws nothing, flags and marks included, until playData has entries.
            if (playData.size() != 0) {
                float sPos = cPos;
                for (int i = 0; i < playData.size(); i++) {
                    // Values are scaled by 1.65 and capped so bars stay inside the top and bottom
                    // padding. Values up to 2 draw a stub of 2 px up and 3 px down.
                    float pointEnd = playData.get(i) * 1.65f;
                    if (pointEnd > centerY - topPadding) {
                        pointEnd = centerY - topPadding;
                    }
                    float pointStart = centerY - (pointEnd <= 2.0f ? 2 : pointEnd);
                    pointEnd = pointEnd <= 2.0f ? 3 : pointEnd;
                    canvas.drawLine(sPos, pointStart, sPos, centerY + pointEnd, markPaint);
                    sPos += playStep;
                }

                // The overlay redraws the first playCount bars in the play colour; it is skipped
                // for 0 and for 95 or more.
                if (!(playCount == 0 || playCount >= 95)) {
                    for (int i = 0; i < playCount; i++) {
                        float pointEnd = playData.get(i) * 1.65f;
                        if (pointEnd > centerY - topPadding) {
                            pointEnd = centerY - topPadding;
                        }
                        float pointStart = centerY - (pointEnd == 0.0f ? 2 : pointEnd);
                        pointEnd = pointEnd == 0.0f ? 3 : pointEnd;
                        canvas.drawLine(cPos, pointStart, cPos, centerY + pointEnd, playPaint);
                        cPos += playStep;
                    }
                }

                for (RectF rectF: flagRects) {
                    canvas.drawBitmap(flagBitmap, null, rectF, flagPaint);
                }

                cPos = leftPadding + halfPlayWidth;
                for (int i = 0; i < markData.size(); i++) {
                    // The mark index is multiplied by playStep from the same origin as the bars
                    // and drawn as a dashed line reaching slightly into the padding.
                    float markX = playStep * markData.get(i) + cPos;
                    canvas.drawLine(
                    markX, topPadding * 0.9f,
                    markX, (centerY * 2.0f) - topPadding * 0.9f, flagPaint);
                }
            }
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // All geometry follows the size, so it is recomputed on every layout. Example: width 940
        // gives leftPadding 56.4, barStep 10, playStep (940 - 112.8) / 94 = 8.8, and strokes of
        // 6.25 and 5.5.
        viewWidth = getWidth();

        // Integer division, so an odd height rounds the centre down.
        centerY = getHeight() / 2;

        leftPadding = (float) ((double) viewWidth * 0.06D);
        topPadding = (float) ((double) centerY * 0.228);
        markTop = (float) ((double) centerY * 0.028);
        barStep = viewWidth / POINT_COUNT;
        playStep = (viewWidth - leftPadding * 2.0f) / POINT_COUNT;
        halfBarWidth = barStep / 1.6f;
        halfPlayWidth = playStep / 1.6F;
        // Paints are recreated here because their stroke widths follow the bar spacing.
        plusPaint = new Paint();
        plusPaint.setColor(this.getResources().getColor(R.color.wave_white));
        plusPaint.setAntiAlias(true);
        plusPaint.setStrokeWidth(halfBarWidth);

        minusPaint = new Paint();
        minusPaint.setColor(this.getResources().getColor(R.color.wave_red));
        minusPaint.setAntiAlias(true);
        minusPaint.setStrokeWidth(halfBarWidth);

        markPaint = new Paint();
        markPaint.setColor(this.getResources().getColor(R.color.wave_white));
        markPaint.setAntiAlias(true);
        markPaint.setStrokeWidth(halfPlayWidth);

        playPaint = new Paint();
        playPaint.setColor(getResources().getColor(R.color.wave_green));
        playPaint.setAntiAlias(true);
        playPaint.setStrokeWidth(halfPlayWidth);

        flagBitmap = android.graphics.BitmapFactory.decodeResource(getResources(), R.drawable.mark_flag);

        flagPaint = new Paint();
        flagPaint.setColor(this.getResources().getColor(R.color.wave_orange));
        flagPaint.setStyle(android.graphics.Paint.Style.STROKE);
        flagPaint.setStrokeWidth(halfPlayWidth);
        // Mark lines are dashed 15 on, 10 off, and the same paint draws the flag bitmaps.
        flagPaint.setPathEffect(new DashPathEffect(new float[]{15.0F, 10.0F}, 0.0f));

        clipPaint = new Paint();
        clipPaint.setColor(getResources().getColor(R.color.wave_gray));
        clipPaint.setAntiAlias(false);
        clipPaint.setStrokeWidth(1.0f);
    }

    /**
     * Empties every slot and redraws; each list keeps its 94 entries.
     */
    public void resetLists() {
        for (int i = 0; i < POINT_COUNT; i++) {
            plusList.set(i, -2.5E+004F);
            minusList.set(i, -2.5E+004F);
            statusList.set(i, -2.5E+004F);
        }
        invalidate();
    }

    public final float toDb(float value, boolean playModeFlag) {
        if (playModeFlag)
            return value;
        // Computes 20*log10(value / (2^21 - 1)): a value of 2^21 - 1 gives 0 and half of it about
        // -6. Play-mode values pass through unchanged.
        return (float) Math.log10(((double) value) / (Math.pow(2D, 21D) - 1.0D)) * 20.0f;
    }

    public void addSample(float f, float f1, int i, int j, boolean flag) {
        playMode = flag;
        float displayValue = toDb(f, playMode);
        float displayValue1 = toDb(f1, playMode);
        int l = i;
        // Appending at the end and removing the head keeps each list's length. This changes
        // whichever lists the setters installed.
        plusList.add(displayValue);
        minusList.add(displayValue1);
        statusList.add((float)l);
        plusList.remove(0);
        minusList.remove(0);
        statusList.remove(0);
        pointCount = j;
        invalidate();
    }

    /**
     * Unlike resetLists, this does not request a redraw.
     */
    public void clearStatus() {
        for (int i = 0; i < POINT_COUNT; i++) {
            statusList.set(i, -2.5E+004F);
        }

    }

    /**
     * The getters return the live lists, not copies.
     */
    public ArrayList<Float> getMinusList() {
        return minusList;
    }

    public ArrayList<Float> getPlusList() {
        return plusList;
    }

    public ArrayList<Float> getStatusList() {
        return statusList;
    }

    @Override
    public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
    }

    /**
     * Decodes the masks into mark indices, then builds one flag rectangle per mark from the
     * current geometry, so it should be called after layout. The rectangles are not recomputed
     * when the size changes.
     */
    public void setMarkData(ArrayList<Integer> arraylist) {
        markData.clear();
        flagRects.clear();

        // Each entry is a bit mask covering seven positions
        label0: for (int index = 0; index < arraylist.size(); index++) {
            int valueInt = arraylist.get(index);

            int i = 1;
            // Bit k (i = k + 1) of the entry at index maps to 7*(index + 1) - i, so within each
            // block the lowest bit is the last position. Example: entry 0 with value 5 gives marks
            // 6 and 4. The loop ends once no set bits remain.
            do {
                if (valueInt == 0) {
                    continue label0;
                }
                if ((valueInt & 1) == 1) {
                    markData.add((7 * (index + 1)) - i);
                }
                valueInt >>= 1;
                i++;
            } while (true);
        }
        if (markData.size() != 0) {
            float startX = leftPadding + halfPlayWidth;
            for (int i = 0; i < markData.size(); i++) {
                float markDataValue = playStep * markData.get(i);

                // The flag box runs from 0.06*centerY left of the mark to 0.08*centerY right of
                // it, and is 0.14*centerY tall from markTop.
                RectF rectf = new RectF(
                (float) ((double) (markDataValue + startX) - (double) centerY * 0.06),
                markTop,
                (float) ((double) (markDataValue + startX) + (double) centerY * 0.08),
                (float) ((double) markTop + (double) centerY * 0.14));
                flagRects.add(rectf);
            }
        }
    }

    /**
     * The setters replace the list reference, so later addSample calls change the caller's list.
     * onDraw reads 94 entries from each.
     */
    public void setMinusList(ArrayList<Float> arraylist) {
        minusList = arraylist;
    }

    public void setPlayData(ArrayList<Integer> arraylist) {
        playData.clear();
        playData.addAll(arraylist);
        // The data is always stored, but a redraw is requested only when exactly 94 entries
        // arrive.
        if (playData.size() == POINT_COUNT) {
            invalidate();
        }
    }

    public void setPlusList(ArrayList<Float> arraylist) {
        plusList = arraylist;
    }

    public void setStatusList(ArrayList<Float> arraylist) {
        statusList = arraylist;
    }
}
