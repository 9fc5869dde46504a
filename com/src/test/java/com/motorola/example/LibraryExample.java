/*
 * Calls the phone number formatter, the GSM character converters, the SIM lock store and the
 * operator entry parcel round trip, and prints each result. It asserts nothing, so the test passes
 * unless a call throws.
 */
package com.motorola.example;

import android.content.ContentResolver;
import android.os.Parcel;
import android.text.Editable;
import android.text.SpannableStringBuilder;

import com.android.internal.telephony.GsmAlphabetPreConverter;
import com.motorola.devicelock.util.IccPersonalLockUtils;
import com.motorola.internal.KoreanPhoneNumberFormatter;
import com.motorola.internal.telephony.gsm.NetworkInfoExtension;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/* The library's example: calls a few of its classes as a phone app would and prints what they return. */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {
	@Test
	public void run() {
		Editable number = new SpannableStringBuilder("01012345678");
		// format edits the Editable in place, so the printed number is the formatted one.
		KoreanPhoneNumberFormatter.format(number);
		System.out.println("Korean number:   01012345678 -> " + number);

		System.out.println("GSM (Greek):     \u03b3\u03b5\u03b9\u03b1 -> " + GsmAlphabetPreConverter.convertChars("\u03b3\u03b5\u03b9\u03b1"));
		System.out.println("GSM (Polish):    Za\u017c\u00f3\u0142\u0107 -> " + GsmAlphabetPreConverter.convertCharsForPolish("Za\u017c\u00f3\u0142\u0107"));

		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		IccPersonalLockUtils lock = new IccPersonalLockUtils(cr);
		lock.storePersonalPasscode("4711");
		// Verifies the stored passcode and a wrong one, printing both results.
		System.out.println("SIM lock:        passcode 4711 " + lock.verifyPersonalPasscode("4711") + ", 0000 " + lock.verifyPersonalPasscode("0000"));

		NetworkInfoExtension entry = new NetworkInfoExtension("SK Telecom", "SKT", "45005", "current", "UMTS");
		Parcel p = Parcel.obtain();
		entry.writeToParcel(p, 0);
		// Rewinds to the start before reading, then rebuilds the entry from the parcel.
		p.setDataPosition(0);
		System.out.println("Operator entry:  " + NetworkInfoExtension.CREATOR.createFromParcel(p));
		p.recycle();
	}
}
