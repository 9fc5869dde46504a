/*
 * Checks that the MotoIntents action and extra-key constants equal the literal strings a sender
 * uses, by receiving through the constants a broadcast built from literals.
 */
package motorola.android.intents;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MotoIntentsTest {
	@Test
	public void idleModeTextReachesAReceiverByTheSharedKeys() {
		Context ctx = RuntimeEnvironment.getApplication();
		// An array lets the anonymous receiver hand both results back to the test.
		final String[] got = new String[2];
		ctx.registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context c, Intent i) {
				got[0] = i.getStringExtra(MotoIntents.EXTRA_IDLE_MODE_TEXT);
				// With default false, a missing extra reads as "false" and fails the assert below.
				got[1] = String.valueOf(i.getBooleanExtra(MotoIntents.EXTRA_IDLE_MODE_STATUS, false));
			}
		}, new IntentFilter(MotoIntents.IDLE_MODE_UPDATED_ACTION), Context.RECEIVER_EXPORTED);
		ctx.sendBroadcast(new Intent("motorola.app.stk.IDLE_MODE_UPDATED")
				.putExtra("IdleModeText", "Welcome").putExtra("IdleModeStatus", true));
		// Robolectric delivers the broadcast on the main looper, so idling it runs onReceive
		// before the asserts.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Welcome", got[0]);
		assertEquals("true", got[1]);
	}
}
