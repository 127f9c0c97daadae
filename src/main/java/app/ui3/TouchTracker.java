/*
 * Turns raw MotionEvents into TouchListener calls for a drag that follows a single active pointer.
 * Each event first updates activePointerId, then finds that pointer's index and reports. The down
 * point goes to onTouchStart, per-event deltas go to onTouchMove while the drag began inside
 * bounds, and the last recorded point goes to onTouchEnd. bounds is null until assigned, so it
 * must be set before the first ACTION_DOWN.
 */
package app.ui3;

import android.graphics.Rect;
import android.view.MotionEvent;

public class TouchTracker {
    public Rect bounds;
    public TouchListener listener;
    public float downX;
    public float downY;
    /**
     * Holds INVALID_POINTER_ID between gestures.
     */
    public int activePointerId = MotionEvent.INVALID_POINTER_ID;
    public int activePointerIndex = 0;
    /**
     * Decided once at ACTION_DOWN, so a drag that starts outside bounds reports no moves even if
     * it later enters them.
     */
    public boolean inBounds = false;

    public void onTouchEvent(MotionEvent event) {
        final int pointerIndex;
        final int pointerId;
        int action = event.getActionMasked();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = event.getPointerId(0);
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                activePointerId = MotionEvent.INVALID_POINTER_ID;
                break;
            // ACTION_POINTER_DOWN is not handled, so a second finger never takes over while the
            // first stays down.
            case MotionEvent.ACTION_POINTER_UP:
                pointerIndex = event.getActionIndex();
                pointerId = event.getPointerId(pointerIndex);
                if (pointerId == activePointerId) {
                    // When the tracked finger lifts, tracking passes to index 1, or to 0 if the
                    // lifted finger was not at index 0. The anchor moves to that finger, so the
                    // next move gives no jump.
                    int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    activePointerId = event.getPointerId(newPointerIndex);
                    downX = event.getX(newPointerIndex);
                    downY = event.getY(newPointerIndex);
                }
                break;
        }
        // After UP or CANCEL, the id falls back to 0. If the id is not in this event,
        // findPointerIndex gives -1, getX(int) throws, and the catches below use the first
        // pointer's coordinates instead.
        final int pointerId_ = (activePointerId == MotionEvent.INVALID_POINTER_ID) ? 0 : activePointerId;
        activePointerIndex = event.findPointerIndex(pointerId_);

        float x,y;
        switch (action){
            case MotionEvent.ACTION_DOWN:
                try { downX = event.getX(activePointerIndex); }
                catch (Exception ex) { downX = event.getX(); }
                try { downY = event.getY(activePointerIndex); }
                catch (Exception ex) { downY = event.getY(); }
                inBounds = bounds.contains((int) downX, (int) downY);
                listener.onTouchStart(downX, downY);
                break;
            case MotionEvent.ACTION_MOVE: {
                try { x = event.getX(activePointerIndex); }
                catch (Exception ex) { x = event.getX(); }
                try { y = event.getY(activePointerIndex); }
                catch (Exception ex) { y = event.getY(); }
                // Deltas run from the last reported point, because the anchor moves on each
                // accepted move. A down at (100, 50) then a move to (110, 48) reports (10, -2); a
                // next move to (115, 48) reports (5, 0).
                float dx = x - downX;
                float dy = y - downY;
                if (inBounds) {
                    listener.onTouchMove(dx, dy);
                    downX = x;
                    downY = y;
                }
            } break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Called whether or not the drag was in bounds, with the last anchor rather than
                // this event's coordinates; for a drag that started outside, that is the down
                // point.
                listener.onTouchEnd(downX, downY);
                break;
        }
    }

    public TouchTracker(TouchListener listener) {
        this.listener = listener;
    }
}
