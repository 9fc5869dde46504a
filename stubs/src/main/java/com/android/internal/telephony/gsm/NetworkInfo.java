/**
 * Stands in for the old framework class com.android.internal.telephony.gsm.NetworkInfo (an
 * operator entry from the radio's network scan), which android-all no longer has. Only what
 * NetworkInfoExtension uses: the state, the constructor and the Parcelable fields it reads back.
 */
package com.android.internal.telephony.gsm;

import android.os.Parcel;
import android.os.Parcelable;

public class NetworkInfo implements Parcelable {
	public enum State {
		UNKNOWN,
		AVAILABLE,
		CURRENT,
		FORBIDDEN;
	}

	String operatorAlphaLong;
	String operatorAlphaShort;
	String operatorNumeric;
	State state = State.UNKNOWN;

	public NetworkInfo(String operatorAlphaLong, String operatorAlphaShort, String operatorNumeric, State state) {
		this.operatorAlphaLong = operatorAlphaLong;
		this.operatorAlphaShort = operatorAlphaShort;
		this.operatorNumeric = operatorNumeric;
		this.state = state;
	}

	public int describeContents() {
		return 0;
	}

	/* names, numeric, state: the order in which NetworkInfoExtension.CREATOR reads them */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(operatorAlphaLong);
		dest.writeString(operatorAlphaShort);
		dest.writeString(operatorNumeric);
		dest.writeSerializable(state);
	}
}
