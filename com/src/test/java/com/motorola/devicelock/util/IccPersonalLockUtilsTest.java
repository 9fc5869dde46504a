/*
 * Checks that IccPersonalLockUtils keeps the passcode, IMSI, lock state and menu access state in
 * system settings through a ContentResolver, so a second instance on the same resolver reads what
 * the first one wrote. The refusal test relies on settings that start with none of these values
 * stored.
 */
package com.motorola.devicelock.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IccPersonalLockUtilsTest {
	private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();

	@Test
	public void passcodeImsiAndStatesAreKeptInSystemSettings() {
		IccPersonalLockUtils lock = new IccPersonalLockUtils(cr);
		// With no passcode stored, "0000" is accepted.
		assertTrue(lock.verifyPersonalPasscode("0000"));
		lock.storePersonalPasscode("4711");
		lock.storePersonalIMSI("450051234567890");
		lock.storePersonalLockState(true);
		lock.storeMenuAccessState(false);

		// a second user of the store sees the same values; the passcode is kept as SHA-1 only
		IccPersonalLockUtils again = new IccPersonalLockUtils(cr);
		assertTrue(again.verifyPersonalPasscode("4711"));
		// The stored value is 40 characters, the length of a SHA-1 digest written in hex, not the
		// passcode itself.
		assertEquals(40, Settings.System.getString(cr, "personal_lock_passcode").length());
		assertTrue(again.verifyPersonalIMSI("450051234567890"));
		assertTrue(again.getPersonalLockState());
		assertFalse(again.getMenuAccessState());
	}

	@Test
	public void wrongOrMissingValuesAreRefused() {
		IccPersonalLockUtils lock = new IccPersonalLockUtils(cr);
		// Null inputs are answered with false rather than an exception.
		assertFalse(lock.verifyPersonalPasscode("1234"));
		assertFalse(lock.verifyPersonalPasscode(null));
		assertFalse(lock.verifyPersonalIMSI("450051234567890"));
		assertFalse(lock.verifyPersonalIMSI(null));
		// defaults: unlocked, menu open
		assertFalse(lock.getPersonalLockState());
		assertTrue(lock.getMenuAccessState());
	}
}
