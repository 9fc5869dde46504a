/**
 * Stands in for the old framework's GSM phone, com.android.internal.telephony.gsm.GSMPhone, which
 * android-all no longer has. Only what the phone hands its USIM phonebook (UiccProxy): its context,
 * its looper (that of the thread that makes it), its SIM card's file handler and the SIM's records.
 */
package com.android.internal.telephony.gsm;

import android.content.Context;
import android.os.Handler;

import com.android.internal.telephony.uicc.IccFileHandler;

public class GSMPhone extends Handler {
	final Context mContext;
	final IccFileHandler mIccFileHandler;
	public final SIMRecords mSIMRecords;

	public GSMPhone(Context context, IccFileHandler sim) {
		mContext = context;
		mIccFileHandler = sim;
		mSIMRecords = new SIMRecords(sim);
	}

	public Context getContext() {
		return mContext;
	}

	public IccFileHandler getIccFileHandler() {
		return mIccFileHandler;
	}
}
