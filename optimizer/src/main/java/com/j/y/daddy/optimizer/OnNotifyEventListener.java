package com.j.y.daddy.optimizer;

/**
 * Called with the object that raised the event, e.g. the OpenDialog that was cancelled.
 */
public interface OnNotifyEventListener {
	/**
	 * OpenDialog passes itself, so one listener can tell which dialog was cancelled.
	 */
	void onNotify(Object sender);
}
