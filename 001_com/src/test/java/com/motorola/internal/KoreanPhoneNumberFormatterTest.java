package com.motorola.internal;

import static org.junit.Assert.assertEquals;

import android.text.Editable;
import android.text.SpannableStringBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KoreanPhoneNumberFormatterTest {
	private static String format(String number) {
		Editable text = new SpannableStringBuilder(number);
		KoreanPhoneNumberFormatter.format(text);
		return text.toString();
	}

	@Test
	public void seoulNumberGetsAreaAndGroupHyphens() {
		assertEquals("02-1234-5678", format("0212345678"));
	}
}
