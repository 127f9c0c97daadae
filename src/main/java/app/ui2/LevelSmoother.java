/*
 * Recomputes four displayed level fields on HomeFragment from their source fields on each timer
 * tick, then posts a UiUpdateRunnable with code 14 to the main thread.
 */
package app.ui2;

import java.util.TimerTask;

import jp.co.galsalin.f3control.MainActivity;

public class LevelSmoother extends TimerTask {
    public final HomeFragment screen;

    public LevelSmoother(HomeFragment recorderFragment) {
        this.screen = recorderFragment;
    }

    @Override
    public void run() {
        if (this.screen.levelsReady) {
            // Cleared so the peak form runs once per fresh batch; later ticks without a new batch
            // take the averaging branch.
            this.screen.levelsReady = false;

            // On older firmware a fresh batch recomputes nothing, leaving the previous displayed
            // values in place.
            if (this.screen.newFirmware) {
                // Example: leftLevelD 0.3 and waveAxisA 0.5 give leftLevelA 0.5.
                this.screen.leftLevelA = Math.max(this.screen.leftLevelD, this.screen.waveAxisA);
                this.screen.leftLevelB = Math.max(this.screen.rightLevelB, this.screen.waveAxisB);
                this.screen.leftLevelC = Math.max(this.screen.rightLevelC, this.screen.waveAxisC);
                this.screen.rightLevelA = Math.max(this.screen.rightLevelD, this.screen.waveAxisD);
            }
        } else if (this.screen.newFirmware) {
            // Averages the sources, not the previous output, so fixed inputs 0.3 and 0.5 yield 0.4
            // on every tick.
            this.screen.leftLevelA = (this.screen.leftLevelD + this.screen.waveAxisA) / 2.f;
            this.screen.leftLevelB = (this.screen.rightLevelB + this.screen.waveAxisB) / 2.f;
            this.screen.leftLevelC = (this.screen.rightLevelC + this.screen.waveAxisC) / 2.f;
            this.screen.rightLevelA = (this.screen.rightLevelD + this.screen.waveAxisD) / 2.f;
        } else {
            this.screen.leftLevelA = this.screen.leftLevelD;
            this.screen.leftLevelB = this.screen.rightLevelB;
            this.screen.leftLevelC = this.screen.rightLevelC;
            this.screen.rightLevelA = this.screen.rightLevelD;
        }
        // Posted on every tick, whichever branch ran.
        MainActivity.instance.runOnUiThread(new UiUpdateRunnable(this.screen, 14));
    }
}
