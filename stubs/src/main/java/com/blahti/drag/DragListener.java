/*
 * Stand-in for DragListener of the com.blahti.drag library (never published): told by the
 * DragController when a drag starts, at each move (the touch point in the DragLayer), and at its end.
 */
package com.blahti.drag;

public interface DragListener {
    void onDragStart(DragSource source, Object info, int dragAction);

    void onDragging(DragSource source, float x, float y);

    void onDragEnd();
}
