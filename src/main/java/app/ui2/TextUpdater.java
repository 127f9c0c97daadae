/*
 * Shows the SD card remaining-time string on HomeFragment when run, and sets the view's background
 * from the recorder state.
 */
package app.ui2;

import android.graphics.Color;

import app.ble.ResponseParser;

public final class TextUpdater implements Runnable {
    public final HomeFragment screen;
    public final String text;
    public final ResponseParser.RecorderState status;

    public TextUpdater(HomeFragment recorderFragment, String str, ResponseParser.RecorderState recorderState) {
        this.screen = recorderFragment;
        this.text = str;
        this.status = recorderState;
    }

    @Override
    public final void run() {

        // Red needs hours, minutes and seconds all zero and no "--" in the text; otherwise the
        // background is colour 0, which is transparent.
        this.screen.sdcardRemainTimeText.setText(this.text);

        // red background once the remaining time has reached zero
        this.screen.sdcardRemainTimeText.setBackgroundColor(
                (this.status.remainSeconds != 0 || this.text.contains("--")
                        || this.status.remainMinutes != 0
                        || this.status.remainHours != 0)
                        ? 0 : Color.RED
        );
    }
}
