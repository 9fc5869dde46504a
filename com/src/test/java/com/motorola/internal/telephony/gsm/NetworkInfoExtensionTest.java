/*
 * Writes an operator entry to a Parcel, reads it back through CREATOR and compares the two
 * toString results; it also checks how the status and system type strings are accepted or refused.
 */
package com.motorola.internal.telephony.gsm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkInfoExtensionTest {
	@Test
	public void rilEntryReadsBackFromParcelWithItsSystemType() {
		NetworkInfoExtension entry = new NetworkInfoExtension("SK Telecom", "SKT", "45005", "current", "UMTS");
		Parcel p = Parcel.obtain();
		entry.writeToParcel(p, 0);
		p.setDataPosition(0);
		NetworkInfoExtension back = NetworkInfoExtension.CREATOR.createFromParcel(p);
		p.recycle();
		// Class name then fields joined by "/": status "current" prints as CURRENT and type "UMTS"
		// as 2.
		assertEquals("NetworkInfoExtensionSK Telecom/SKT/45005/CURRENT/2", back.toString());
		assertEquals(entry.toString(), back.toString());
		// Type "1" maps to GSM.
		assertEquals(NetworkInfoExtension.GSM, new NetworkInfoExtension("a", "b", "1", "forbidden", "1").getNetworkSystemType());
	}

	@Test
	public void malformedRilStringsThrow() {
		// The capitalized status "Current" and an empty type both throw.
		assertThrows(RuntimeException.class, () -> new NetworkInfoExtension("a", "b", "1", "Current", "GSM"));
		assertThrows(RuntimeException.class, () -> new NetworkInfoExtension("a", "b", "1", "available", ""));
	}
}
