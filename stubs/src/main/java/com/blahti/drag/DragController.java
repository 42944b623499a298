/*
 * Stand-in for DragController of the com.blahti.drag library (never published). startDrag picks the
 * view to drag; the touch moves that reach a DragLayer registered with addDropTarget then move the
 * view (its MyAbsoluteLayout.LayoutParams x, y, keeping where it was grabbed) and are reported to
 * the DragListener; the finger lifting ends the drag.
 */
package com.blahti.drag;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class DragController {
    private final ArrayList<DragLayer> mDropTargets = new ArrayList<>();
    private DragListener mListener;
    private boolean mDragging;
    private View mDragView;
    private DragSource mDragSource;
    private float mLastDownX;
    private float mLastDownY;
    private float mOffsetX;
    private float mOffsetY;

    public DragController(Context context) {
    }

    public void setDragListener(DragListener listener) {
        mListener = listener;
    }

    public void addDropTarget(DragLayer target) {
        mDropTargets.add(target);
    }

    /**
     * Starts dragging v; the offset between the last touch down and the view's corner is kept
     * while it moves.
     */
    public void startDrag(View v, DragSource source, Object dragInfo, int dragAction) {
        mDragView = v;
        mDragSource = source;
        mDragging = true;
        if (v.getLayoutParams() instanceof MyAbsoluteLayout.LayoutParams) {
            MyAbsoluteLayout.LayoutParams lp = (MyAbsoluteLayout.LayoutParams) v.getLayoutParams();
            mOffsetX = mLastDownX - lp.x;
            mOffsetY = mLastDownY - lp.y;
        }
        if (mListener != null) {
            mListener.onDragStart(source, dragInfo, dragAction);
        }
    }

    boolean onInterceptTouchEvent(DragLayer layer, MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            mLastDownX = ev.getX();
            mLastDownY = ev.getY();
        }
        // Once a drag runs, the layer takes the gesture away from the touched child.
        return mDragging && onTouchEvent(layer, ev);
    }

    boolean onTouchEvent(DragLayer layer, MotionEvent ev) {
        if (!mDragging || !mDropTargets.contains(layer)) {
            return false;
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                if (mDragView.getLayoutParams() instanceof MyAbsoluteLayout.LayoutParams) {
                    MyAbsoluteLayout.LayoutParams lp = (MyAbsoluteLayout.LayoutParams) mDragView.getLayoutParams();
                    lp.x = (int) (ev.getX() - mOffsetX);
                    lp.y = (int) (ev.getY() - mOffsetY);
                    mDragView.setLayoutParams(lp);
                }
                if (mListener != null) {
                    mListener.onDragging(mDragSource, ev.getX(), ev.getY());
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                mDragView = null;
                if (mListener != null) {
                    mListener.onDragEnd();
                }
                break;
            default:
                break;
        }
        return true;
    }
}
