/*
 * Checks that the AtCmdDelegate singleton holds the three raw voice registration strings the radio
 * reports, and that it takes up a new set after the radio's state changes.
 */
package com.android.internal.telephony.gsm;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.internal.telephony.StandInRadio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AtCmdDelegateTest {
	@Test
	public void keepsTheRadiosRegistrationStateAndRefreshesItOnNetworkChange() throws Exception {
		StandInRadio radio = StandInRadio.makeDefaultPhone();
		radio.setVoiceRegistrationState("1", "1a2b", "00003c4d");

		AtCmdDelegate delegate = AtCmdDelegate.instance();
		// Replies reach the delegate through the main looper, so the looper is drained before the
		// state is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertArrayEquals(new String[] {"1", "1a2b", "00003c4d"}, delegate.getRawNetworkRegistrationState());

		// The delegate is not asked anything between the change and the read, so the refresh has
		// to come from the radio's side alone.
		radio.setVoiceRegistrationState("5", "1a2c", "00003c4e");
		shadowOf(Looper.getMainLooper()).idle();
		assertArrayEquals(new String[] {"5", "1a2c", "00003c4e"}, delegate.getRawNetworkRegistrationState());
	}
}
