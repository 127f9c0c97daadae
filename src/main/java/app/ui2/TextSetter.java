package app.ui2;

/**
 * Sets homeFileLenText; it touches a view, so run it on the UI thread.
 */
public class TextSetter implements Runnable {
    public final RecorderFragment screen;
    public final String text;

    public TextSetter(RecorderFragment recorderFragment, String str) {
        this.screen = recorderFragment;
        this.text = str;
    }

    @Override
    public void run() {
        this.screen.homeFileLenText.setText(this.text);
    }
}
