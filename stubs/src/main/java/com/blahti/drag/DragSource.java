/*
 * Stand-in for DragSource of the com.blahti.drag library (never published): marks the view a drag
 * starts from.
 */
package com.blahti.drag;

public interface DragSource {
}
