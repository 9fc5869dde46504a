/*
 * Checks that GsmAlphabetPreConverter turns Greek lower-case and Polish accented letters into
 * characters of the GSM default alphabet, and that both of its conversions return null for null
 * input.
 */
package com.android.internal.telephony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GsmAlphabetPreConverterTest {
	@Test
	public void greekAndPolishLettersBecomeGsmLetters() {
		// look-alikes to latin, the rest to Greek capitals; others stay
		assertEquals("AB\u0393\u0394 \u03a3\u03a3 \u0393-1", GsmAlphabetPreConverter.convertChars("\u03b1\u03b2\u03b3\u03b4 \u03c3\u03c2 \u0393-1"));
		// Each accented Polish letter becomes its plain Latin letter with its case kept, as the
		// expected string shows letter for letter.
		assertEquals("Zazolc gesla jazn LZ", GsmAlphabetPreConverter.convertCharsForPolish("Za\u017c\u00f3\u0142\u0107 g\u0119\u015bl\u0105 ja\u017a\u0144 \u0141\u017b"));
		assertNull(GsmAlphabetPreConverter.convertChars(null));
		assertNull(GsmAlphabetPreConverter.convertCharsForPolish(null));
	}
}
