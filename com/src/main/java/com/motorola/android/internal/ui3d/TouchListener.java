package com.motorola.android.internal.ui3d;

import android.view.MotionEvent;

/**
 * Widget ORs this result with its own onTouchEvent, and both always run.
 */
public interface TouchListener {
	
	/**
	 * Called when the widget is touched
	 * @param widget the widget that was touched
	 * @param event the motion event describing the touch
	 * @return true if the event should be consumed by this touch listener
	 */
	boolean onTouch(Widget widget, MotionEvent event);
}
