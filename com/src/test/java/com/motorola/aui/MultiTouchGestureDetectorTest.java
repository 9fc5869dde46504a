/*
 * Feeds MultiTouchGestureDetector synthetic multi-pointer events and records the listener's
 * callbacks as text in log, so each check compares a single string. touch builds one event from
 * flat x, y pairs with pointer ids 0 to n-1 and returns whether the detector consumed it. gesture
 * plays a full two-finger sequence from fingers at (100,100) and (200,100) to given end positions
 * and returns what was logged.
 */
package com.motorola.aui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MultiTouchGestureDetectorTest {
	/**
	 * Each callback but endMultiTouch appends a trailing space, which the expected strings rely
	 * on.
	 */
	private final StringBuilder log = new StringBuilder();
	private final MultiTouchGestureDetector detector = new MultiTouchGestureDetector(
			new MultiTouchGestureDetector.SimpleOnMultiTouchGestureListener() {
				public void beginMultiTouch() { log.append("begin "); }
				public void endMultiTouch() { log.append("end"); }
				public void onPinch(float ratio, float x, float y) { log.append("pinch " + ratio + " " + x + "," + y + " "); }
				// The angle is rounded so floating-point noise does not change the logged text.
				public void onTwist(float angle, float x, float y) { log.append("twist " + Math.round(angle) + " " + x + "," + y + " "); }
				public void onGlide(float dx, float dy) { log.append("glide " + dx + "," + dy + " "); }
			});

	private boolean touch(int action, float... xy) {
		// xy holds x, y pairs, so n is the pointer count and an odd final value is ignored.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// Besides the pointers, every other field is fixed: meta and button state 0, precision 1
		// in x and y, and device, edge flags, source and flags all 0; the event is recycled once
		// the detector returns.
		MotionEvent ev = MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		boolean used = detector.onTouchEvent(ev);
		ev.recycle();
		return used;
	}

	/* two fingers down at (100,100) and (200,100), three moves to the end positions, both lifted */
	private String gesture(float x0, float y0, float x1, float y1) {
		log.setLength(0);
		// A single finger going down is not consumed; only the later moves and the final up are.
		assertFalse(touch(MotionEvent.ACTION_DOWN, 100, 100));
		touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 100);
		for (int i = 0; i < 3; i++) {
			assertTrue(touch(MotionEvent.ACTION_MOVE, x0, y0, x1, y1));
		}
		touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x0, y0, x1, y1);
		assertTrue(touch(MotionEvent.ACTION_UP, x0, y0));
		return log.toString();
	}

	@Test
	public void pinchTwistAndGlideReachTheListener() {
		// Distance 100 to 200 gives pinch 2.0 about the midpoint (150,100); turning the pair
		// upright gives twist 90 about the same point; shifting both by (30,40) gives a glide.
		// Three identical moves log one callback each time.
		assertEquals("begin pinch 2.0 150.0,100.0 end", gesture(50, 100, 250, 100));
		assertEquals("begin twist 90 150.0,100.0 end", gesture(150, 50, 150, 150));
		assertEquals("begin glide 30.0,40.0 end", gesture(130, 140, 230, 140));
	}

	@Test
	public void twistAcrossTheHalfTurnIsTheSmallTurn() {
		touch(MotionEvent.ACTION_DOWN, 100, 100);
		touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 100);
		// 90 degrees, then 135, then on to 225 (atan2 gives -135)
		int[][] turns = { { 150, 50, 150, 150 }, { 200, 50, 100, 150 }, { 200, 150, 100, 50 } };
		// Three moves to the 90-degree position, two to 135, two to 225; the log shows steps of
		// 90, 45 and 90, so the jump where atan2 wraps to -135 is reported as the short turn.
		for (int i = 0; i < 7; i++) {
			int[] t = turns[i < 3 ? 0 : i < 5 ? 1 : 2];
			touch(MotionEvent.ACTION_MOVE, t[0], t[1], t[2], t[3]);
		}
		assertEquals("begin twist 90 150.0,100.0 twist 45 150.0,100.0 twist 90 150.0,100.0 ", log.toString());
	}

	@Test
	public void lockedGestureIsTheOnlyOneReported() {
		touch(MotionEvent.ACTION_DOWN, 100, 100);
		touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 100);
		for (int i = 0; i < 3; i++) {
			touch(MotionEvent.ACTION_MOVE, 50, 100, 250, 100);
		}
		// now a quarter turn that also stretches: still reported as pinch, never as twist
		for (int i = 0; i < 2; i++) {
			// Distance grows from 200 to 300, logged as pinch 1.5 though the pair also turned a
			// quarter.
			touch(MotionEvent.ACTION_MOVE, 150, 0, 150, 300);
		}
		assertTrue(log.toString(), log.toString().startsWith("begin pinch 2.0 150.0,100.0 pinch 1.5 "));
		assertFalse(log.toString().contains("twist"));
		// A null listener is refused at construction with a NullPointerException.
		assertThrows(NullPointerException.class, () -> new MultiTouchGestureDetector(null));
	}
}
