package dranerel.plandroid;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Swipe and double-tap detection for a screen. Its listener receives the swipe direction
 * (1 up, 2 down, 3 left, 4 right) and double taps. The screen hands it its touches through
 * onTouchEvent.
 */
public class SimpleGestureFilter extends GestureDetector.SimpleOnGestureListener {

    /**
     * Receives the gestures found by a <code>SimpleGestureFilter</code>.
     */
    public interface SimpleGestureListener {
        void onSwipe(int direction);
        void onDoubleTap();
    }

    private final GestureDetector detector;
    private final SimpleGestureListener listener;
    // A fling shorter than this many pixels is not a swipe.
    private final int swipeMinDistance;

    public SimpleGestureFilter(Context context, SimpleGestureListener listener) {
        this.detector = new GestureDetector(context, this);
        this.listener = listener;
        this.swipeMinDistance = ViewConfiguration.get(context).getScaledPagingTouchSlop() * 2;
    }

    public void onTouchEvent(MotionEvent event) {
        detector.onTouchEvent(event);
    }

    @Override
    public boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
        if (start == null) {
            return false;
        }
        float dx = end.getX() - start.getX();
        float dy = end.getY() - start.getY();
        if (Math.max(Math.abs(dx), Math.abs(dy)) < swipeMinDistance) {
            return false;
        }
        if (Math.abs(dx) > Math.abs(dy)) {
            listener.onSwipe(dx > 0 ? 4 : 3);
        } else {
            listener.onSwipe(dy > 0 ? 2 : 1);
        }
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent event) {
        listener.onDoubleTap();
        return true;
    }
}
