/*
 * Receives a drag as its start point, step-by-step offsets and final point.
 */
package app.ui3;

public interface TouchListener {
    void onTouchStart(float downX, float downY);
    void onTouchMove(float movedX, float movedY);
    void onTouchEnd(float downX, float downY);
}
