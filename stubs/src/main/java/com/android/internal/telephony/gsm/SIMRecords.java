/**
 * Stands in for the old framework's SIM records, com.android.internal.telephony.gsm.SIMRecords,
 * which android-all no longer has. Only the SIM's ADN cache, which the records make on the SIM's
 * file handler. That cache is the library's own AdnRecordCache; this module is built before the
 * library, so the cache is made by its name and handed out as the caller's type.
 */
package com.android.internal.telephony.gsm;

import com.android.internal.telephony.uicc.IccFileHandler;

public class SIMRecords {
	final IccFileHandler mFh;
	Object mAdnCache;

	public SIMRecords(IccFileHandler fh) {
		mFh = fh;
	}

	@SuppressWarnings("unchecked")
	public <T> T getAdnCache() {
		if (mAdnCache == null) {
			try {
				mAdnCache = Class.forName("com.android.internal.telephony.AdnRecordCache")
						.getConstructor(IccFileHandler.class).newInstance(mFh);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
		return (T) mAdnCache;
	}
}
