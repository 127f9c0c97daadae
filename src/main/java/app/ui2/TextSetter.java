/*
 * Writes a fixed string into HomeFragment's file-length text view when run.
 */
package app.ui2;

public class TextSetter implements Runnable {
    public final HomeFragment screen;
    public final String text;

    public TextSetter(HomeFragment recorderFragment, String str) {
        this.screen = recorderFragment;
        this.text = str;
    }

    @Override
    public void run() {
        this.screen.homeFileLenText.setText(this.text);
    }
}
