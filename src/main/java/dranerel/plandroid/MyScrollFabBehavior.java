/*
 * Hides the floating action button while vertical scrolling moves the content and shows it again
 * when a scroll moves nothing or stops. The CoordinatorLayout reports nested scroll events to it,
 * and it reacts by calling hide or show on the button.
 */
package dranerel.plandroid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * A helper class used to enable the display / hide based on the fact if the UI information is displayed above
 * the fold or below the fold.
 */
public class MyScrollFabBehavior extends FloatingActionButton.Behavior {

    /**
     * The two-argument constructor is the one CoordinatorLayout uses when a behavior is declared
     * in a layout file; both arguments are unused.
     */
    public MyScrollFabBehavior(Context context, AttributeSet attrs) {
        super();
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View directTargetChild, View target, int nestedScrollAxes) {
        // Accepting vertical scrolls is what makes the later onNestedScroll calls arrive; other
        // axes fall back to the base class.
        return nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL ||
                super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, nestedScrollAxes);
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);

        // Any vertical movement hides a visible button, and a scroll that moves nothing, such as
        // at the end of a list, shows a hidden one; the visibility checks avoid repeating calls
        // for the state it already has.
        if (dyConsumed != 0 && child.getVisibility() == View.VISIBLE) {
            child.hide();
        } else if (dyConsumed == 0 && child.getVisibility() != View.VISIBLE) {
            child.show();
        }
    }

    @Override
    public void onStopNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View target) {
        super.onStopNestedScroll(coordinatorLayout, child, target);
        // Shown again once each scroll ends, so the button never stays hidden after the user stops
        // scrolling.
        child.show();
    }
}
