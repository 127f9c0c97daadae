package app.ui3;

import android.view.MotionEvent;
import android.view.View;

/**
 * Press and release callbacks for a held button: down presses it, up inside the view releases
 * and clicks it, and up outside the view or a cancel cancels the press.
 */
public abstract class ButtonTouchListener implements View.OnTouchListener {

    public abstract void onPress(View v);

    public abstract void onRelease(View v);

    public abstract void onCancel(View v);

    public void onClick(View v) {
    }

    public void onLongClick(View v) {
    }

    public boolean handleTouch(View v, MotionEvent event) {
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        handleTouch(v, event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                onPress(v);
                break;
            case MotionEvent.ACTION_UP:
                if (event.getX() >= 0 && event.getX() < v.getWidth() && event.getY() >= 0 && event.getY() < v.getHeight()) {
                    onRelease(v);
                    onClick(v);
                } else {
                    onCancel(v);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                onCancel(v);
                break;
        }
        return true;
    }
}
