package dranerel.plandroid;

/**
 * Swipe and double-tap detection for a screen. Its listener receives the swipe direction
 * (1 up, 2 down, 3 left, 4 right) and double taps.
 */
public class SimpleGestureFilter {

    /**
     * Receives the gestures found by a <code>SimpleGestureFilter</code>.
     */
    public interface SimpleGestureListener {
        void onSwipe(int direction);
        void onDoubleTap();
    }
}
