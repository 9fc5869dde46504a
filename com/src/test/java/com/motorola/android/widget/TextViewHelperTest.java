/*
 * Drives TextViewHelper with touches on a laid-out EditText inside a Robolectric activity, with
 * native graphics so that drawing yields real pixels. Touch events are placed at character offsets
 * taken from the text layout, and the magnifier is located by searching the window roots that the
 * window manager's shadow holds. The main looper is idled after steps that post work, and idleFor
 * moves the clock forward so that timed hides run.
 */
package com.motorola.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.text.Layout;
import android.text.Selection;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextViewHelperTest {
	private Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private EditText edit = new EditText(activity);

	/**
	 * Touch at the x of a character offset and the vertical middle of its line, with the total
	 * padding added to turn layout coordinates into view coordinates; down and event times are
	 * both 0.
	 */
	private MotionEvent at(int action, int offset) {
		Layout layout = edit.getLayout();
		int line = layout.getLineForOffset(offset);
		return MotionEvent.obtain(0, 0, action, layout.getPrimaryHorizontal(offset) + edit.getTotalPaddingLeft(),
				(layout.getLineTop(line) + layout.getLineBottom(line)) / 2 + edit.getTotalPaddingTop(), 0);
	}

	/**
	 * Depth-first search for the first TextOverlay in a view tree; null when there is none.
	 */
	private static TextOverlay find(View view) {
		if (view instanceof TextOverlay) {
			return (TextOverlay) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			TextOverlay found = find(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Null means no attached window holds the magnifier, which is how the test tells it is hidden.
	 */
	private TextOverlay overlay() {
		for (View view : ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews()) {
			if (find(view) != null) {
				return find(view);
			}
		}
		return null;
	}

	@Test
	public void draggingTheCursorShowsTheMagnifierAndMovesTheCursor() {
		edit.setText("hello wide world");
		activity.setContentView(edit, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// Lets the layout pass run so that getLayout, used by at, returns a layout.
		shadowOf(Looper.getMainLooper()).idle();
		Selection.setSelection(edit.getText(), 5);
		TextViewHelper helper = new TextViewHelper(activity, edit);

		// A touch away from the cursor leaves the selection to the system.
		helper.onTouchEvent(at(MotionEvent.ACTION_DOWN, 16));
		shadowOf(Looper.getMainLooper()).idle();
		// Offset 16 is the end of the text, away from the cursor at 5, so the helper leaves
		// selection changes allowed and shows no magnifier.
		assertTrue(helper.isSelectionChangeAllowed());
		assertEquals(null, overlay());
		helper.onTouchEvent(at(MotionEvent.ACTION_UP, 16));

		helper.onTouchEvent(at(MotionEvent.ACTION_DOWN, 5));
		shadowOf(Looper.getMainLooper()).idle();
		// A touch on the cursor makes the helper block system selection changes and attach the
		// magnifier.
		assertFalse(helper.isSelectionChangeAllowed());
		TextOverlay overlay = overlay();
		assertTrue(overlay.isShown());
		// No room above the finger near the top: the magnifier sits beside it, on its right.
		MotionEvent move = at(MotionEvent.ACTION_MOVE, 10);
		helper.onTouchEvent(move);
		// Dragging to offset 10 moves the cursor there.
		assertEquals(10, edit.getSelectionStart());
		// The overlay's parent is padded to start 30 pixels right of the finger's raw x.
		assertEquals((int) move.getRawX() + 30, ((View) overlay.getParent()).getPaddingLeft());

		// The zoomed text is drawn inside the frame.
		Bitmap picture = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888);
		overlay.draw(new Canvas(picture));
		int dark = 0;
		// Skips a 12-pixel border and counts pixels whose red channel is under 128; more than 50
		// such pixels means text was drawn inside the frame.
		for (int x = 12; x < picture.getWidth() - 12; x++) {
			for (int y = 12; y < picture.getHeight() - 12; y++) {
				dark += Color.red(picture.getPixel(x, y)) < 128 ? 1 : 0;
			}
		}
		assertTrue(dark > 50);

		// Letting go hides the magnifier and shows the cursor halo for two seconds.
		helper.onTouchEvent(at(MotionEvent.ACTION_UP, 10));
		assertTrue(helper.isCursorHaloVisible());
		// While the halo shows its radius is 20; after two seconds both the halo and the magnifier
		// window are gone.
		assertEquals(20, helper.getCursorHaloRadius());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(helper.isCursorHaloVisible());
		assertEquals(null, overlay());
		// Shown again while it hides, the magnifier stays.
		overlay.show();
		shadowOf(Looper.getMainLooper()).idle();
		overlay.hide();
		overlay.show();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Hiding and then showing again before the hide completes leaves the overlay attached one
		// second later.
		assertEquals(overlay, overlay());

		assertTrue(TextViewHelper.isReadWrite(edit));
		assertFalse(TextViewHelper.isReadOnly(edit));
		// Selecting text picks the word around the cursor of the focused view.
		edit.requestFocus();
		Selection.setSelection(edit.getText(), 8);
		helper.processContextMsg(android.R.id.startSelectingText);
		// With the cursor at 8, inside "wide" (offsets 6 to 10), starting selection selects that
		// word.
		assertEquals("wide", edit.getText().subSequence(edit.getSelectionStart(), edit.getSelectionEnd()).toString());
		// The start cursor flung onto the spaces behind the last word leaves the selection as it was.
		edit.append("  ");
		helper.onDown(at(MotionEvent.ACTION_DOWN, 6));
		// After appending, the text is 18 characters long; a fling of the start handle, pressed at
		// 6, to offset 17 among the trailing spaces keeps the selection at 6 to 10.
		helper.onFling(null, at(MotionEvent.ACTION_UP, 17), 0, 0);
		assertEquals(6, edit.getSelectionStart());
		assertEquals(10, edit.getSelectionEnd());
	}
}
