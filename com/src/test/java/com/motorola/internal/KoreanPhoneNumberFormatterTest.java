package com.motorola.internal;

import static org.junit.Assert.assertEquals;

import android.text.Editable;
import android.text.SpannableStringBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KoreanPhoneNumberFormatterTest {
	/**
	 * format changes the Editable in place; the string is read afterwards.
	 */
	private static String format(String number) {
		Editable text = new SpannableStringBuilder(number);
		KoreanPhoneNumberFormatter.format(text);
		return text.toString();
	}

	@Test
	public void seoulNumberGetsAreaAndGroupHyphens() {
		assertEquals("02-1234-5678", format("0212345678"));
	}

	@Test
	public void prefixTablesChainAndHyphensStopAtTwo() {
		// 001 leads to the country codes, *23# back to the domestic prefixes
		assertEquals("001-82-212345678", format("00182212345678"));
		// a longer code past entries that share its start ("1", "124", ...) is still found
		assertEquals("001-1340-1234567", format("00113401234567"));
		assertEquals("*23#-02-12345678", format("*23#0212345678"));
		// no known prefix: the first group takes the remainder of 4
		assertEquals("123-4567", format("1234567"));
	}

	@Test
	public void shortSpacedAndFormattedNumbers() {
		assertEquals("0", format("0"));
		assertEquals("02", format("02"));
		// A hyphen is added once a digit follows the prefix.
		assertEquals("02-1", format("021"));
		// Numbers that already hold spaces or hyphens are left unchanged.
		assertEquals("02 1234 5678", format("02 1234 5678"));
		assertEquals("010-1234-5678", format("010-1234-5678"));
	}
}
