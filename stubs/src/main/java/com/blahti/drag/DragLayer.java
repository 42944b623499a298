/*
 * Stand-in for DragLayer of the com.blahti.drag library (never published): the layout the dragged
 * views live in; it hands its touch events to its DragController, which moves the dragged child.
 */
package com.blahti.drag;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class DragLayer extends MyAbsoluteLayout implements DragSource {
    private DragController mDragController;

    public DragLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDragController(DragController controller) {
        mDragController = controller;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return mDragController != null && mDragController.onInterceptTouchEvent(this, ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mDragController != null && mDragController.onTouchEvent(this, ev)) {
            return true;
        }
        return super.onTouchEvent(ev);
    }
}
