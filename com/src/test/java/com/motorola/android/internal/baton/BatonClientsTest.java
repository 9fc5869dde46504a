/*
 * Runs the baton hand-off between two activities under Robolectric. The sender client starts the
 * receiver and records snapshots of its batons in BatonTransitionService; the receiver client adds
 * its own when it is created and gains window focus. The service's transitions map, keyed by the
 * id carried in the started intent, is what the assertions read. Screen gives each activity one
 * red view whose visibility shows whether the baton layer is covering it. Further cases cover a
 * baton with no bitmap, a receiver destroyed after its show timer, and an intent that no activity
 * answers.
 */
package com.motorola.android.internal.baton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.motorola.android.internal.baton.service.BatonTransitionService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BatonClientsTest {
	/**
	 * The extra in which the sender client places the transition id; the destroy test sets it by
	 * hand.
	 */
	static final String TRANSITION_ID = "com.motorola.android.internal.baton.TRANSITION_ID";

	/** An activity with one coloured 60x40 view at (10, 20) of its content. */
	public static class Screen extends Activity {
		View view;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			FrameLayout root = new FrameLayout(this);
			view = new View(this);
			view.setBackgroundColor(Color.RED);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(60, 40);
			lp.leftMargin = 10;
			lp.topMargin = 20;
			root.addView(view, lp);
			setContentView(root);
		}
	}

	/** The receiving activity joins the client as the code expects: onCreate and window focus. */
	public static class Receiver extends Screen {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Uses the same id 4 as the sender's baton, and both snapshots report it as their id.
			BatonReceiverClient.getInstance(this).onCreate(getIntent(), new Baton[] { new Baton(view, 1, 4) });
		}

		@Override
		public void onWindowFocusChanged(boolean hasFocus) {
			// The receiver's snapshots appear only after focus, so the client needs this call
			// forwarded.
			BatonReceiverClient.getInstance(this).onWindowFocusChanged(hasFocus);
		}
	}

	private static void idle() {
		// Client and service work is posted to the main looper, so each step drains it before
		// checking.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Rect onScreen(View v) {
		int[] loc = new int[2];
		v.getLocationOnScreen(loc);
		// Screen coordinates, the frame against which the snapshots' src and dst are compared.
		return new Rect(loc[0], loc[1], loc[0] + v.getWidth(), loc[1] + v.getHeight());
	}

	@Test
	public void batonsGoFromSenderToReceiverThroughTheService() {
		// install returns the service the clients reach, so the test can read its transitions
		// directly.
		BatonTransitionService service = BatonTransitionService.install();
		Screen sender = Robolectric.buildActivity(Screen.class).setup().get();
		// Robolectric resolves no activity it has not been told about; without this line the start
		// would be refused, as in the last test.
		shadowOf(sender.getPackageManager()).addActivityIfNotPresent(new ComponentName(sender, Receiver.class));

		BatonSenderClient.getInstance(sender).startActivity(new Intent(sender, Receiver.class),
				new Baton[] { new Baton(sender.view, 1, 4) });
		idle();
		Intent started = shadowOf(sender).getNextStartedActivity();
		// A missing extra would give -1, and the map lookup below would find nothing.
		int id = started.getIntExtra(TRANSITION_ID, -1);
		BatonTransitionService.Transition t = service.transitions.get(id);
		assertEquals(Screen.class.getName(), t.sender);
		BatonTransitionService.Snapshot s = t.senderSnapshots[0];
		assertEquals(4, s.id);
		assertEquals(onScreen(sender.view), s.src);
		// Pixel (30, 20) lies inside the 60x40 bitmap, so the snapshot holds the view's drawing.
		assertEquals(Color.RED, s.bitmap.getPixel(30, 20));
		// the service shows the baton layer, so the sender's view is hidden
		assertEquals(View.INVISIBLE, sender.view.getVisibility());

		// The receiver is built from the very intent the sender started, so it carries the same
		// transition id.
		ActivityController<Receiver> controller = Robolectric.buildActivity(Receiver.class, started).setup();
		Receiver receiver = controller.get();
		// The receiver's view also stays hidden until the transition ends.
		assertEquals(View.INVISIBLE, receiver.view.getVisibility());
		controller.windowFocusChanged(true);
		idle();
		BatonTransitionService.Snapshot r = t.receiverSnapshots[0];
		assertEquals(4, r.id);
		assertEquals(onScreen(receiver.view), r.dst);
		// phase 3 came through the callbacks: both sides show their views and the transition ended
		assertTrue(t.terminated);
		assertEquals(View.VISIBLE, sender.view.getVisibility());
		assertEquals(View.VISIBLE, receiver.view.getVisibility());
	}

	@Test
	public void aBatonThatCannotBeDrawnEndsTheSession() {
		BatonTransitionService.install();
		Screen sender = Robolectric.buildActivity(Screen.class).setup().get();
		shadowOf(sender.getPackageManager()).addActivityIfNotPresent(new ComponentName(sender, Receiver.class));
		BatonSenderClient client = BatonSenderClient.getInstance(sender);
		// a view of no size gives no bitmap; the next start is not refused as still running
		client.startActivity(new Intent(sender, Receiver.class), new Baton[] { new Baton(new View(sender), 1, 4) });
		idle();
		// The activity is still started even though its only baton gave no bitmap.
		assertTrue(shadowOf(sender).getNextStartedActivity() != null);
		client.startActivity(new Intent(sender, Receiver.class), new Baton[] { new Baton(sender.view, 1, 4) });
		idle();
		// A second start is accepted, so the failed session was closed.
		assertTrue(shadowOf(sender).getNextStartedActivity() != null);
	}

	@Test
	public void aWholeWindowReceiverDestroyedBeforeItIsShownAgain() throws Exception {
		BatonTransitionService.install();
		Intent intent = new Intent().putExtra(TRANSITION_ID, 1);
		Screen screen = Robolectric.buildActivity(Screen.class, intent).setup().get();
		BatonReceiverClient client = BatonReceiverClient.getInstance(screen);
		client.onCreate(intent, new Baton[] { new Baton(screen.view, 7, 4) });
		idle();
		// 600 ms on, the timer posts the showing to the UI thread
		Thread.sleep(1000);
		// The case under test is a destroy while the timer's post is still queued, followed by
		// draining that queue; the test passes if nothing throws.
		client.onDestroy();
		idle();
	}

	@Test
	public void missingTargetActivityIsRefusedBeforeTheService() {
		BatonTransitionService service = BatonTransitionService.install();
		Screen sender = Robolectric.buildActivity(Screen.class).setup().get();
		try {
			// An intent that no activity answers is refused with ActivityNotFoundException before
			// any transition opens.
			BatonSenderClient.getInstance(sender).startActivity(new Intent("no.such.ACTION"),
					new Baton[] { new Baton(sender.view, 1, 4) });
			fail();
		} catch (ActivityNotFoundException expected) {
		}
		idle();
		// The service recorded nothing, and no activity was started.
		assertTrue(service.transitions.isEmpty());
		assertEquals(null, shadowOf(sender).getNextStartedActivity());
	}
}
