/*
 * Snaps the OutputView thumb to tick index and records it as selected. The left margin is tick x
 * minus thumbSize, which centers the 2×thumbSize-wide thumb on the tick: tick 150 with size 20
 * gives 130.
 */
package app.meter;

import jp.co.galsalin.f3control.controls.OutputView;

public final class OutputPositionTask
implements Runnable {
    public final int index;
    public final OutputView view;

    @Override
    public final void run() {
        float tickX = this.view.tickPositions[this.index];
        this.view.selectedIndex = this.index;
        this.view.thumbParams.leftMargin = (int)(tickX - this.view.thumbSize);
        this.view.thumb.setLayoutParams(this.view.thumbParams);
        this.view.updateTouchBounds();
    }

    public OutputPositionTask(OutputView outputView, int index) {
        this.view = outputView;
        this.index = index;
    }
}
