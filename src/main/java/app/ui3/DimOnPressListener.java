package app.ui3;

import android.view.MotionEvent;
import android.view.View;

/**
 * Dims a button while it is held. Returns false, so the view's click listener still runs.
 */
public class DimOnPressListener implements View.OnTouchListener {

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                v.setAlpha(0.5f);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                v.setAlpha(1f);
                break;
        }
        return false;
    }
}
