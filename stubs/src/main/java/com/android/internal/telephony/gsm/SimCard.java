/**
 * Stands in for the phone's SIM card behind its file handler (an IccFileHandler): linear fixed
 * elementary files held in memory by file id, whose record size is told, whose records are read
 * whole and written one by one, the answer coming back on the caller's handler as the card's
 * would. A file the card lacks answers "file not found" (status words 94 04), a record outside
 * the file "out of range" (94 02), data of another length than the record "wrong length"
 * (67 00). The path given is not used: file ids are unique on this card.
 */
package com.android.internal.telephony.gsm;

import android.os.AsyncResult;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;

import com.android.internal.telephony.CommandsInterface;
import com.android.internal.telephony.uicc.IccFileHandler;
import com.android.internal.telephony.uicc.IccIoResult;

import java.util.ArrayList;

public class SimCard extends IccFileHandler {
	final SparseArray<ArrayList<byte[]>> mFiles = new SparseArray<>();

	public SimCard() {
		super((CommandsInterface) null);
	}

	/** Puts a linear fixed file of these records (all of one length) on the card. */
	public void putFile(int efid, byte[]... records) {
		ArrayList<byte[]> file = new ArrayList<>();
		for (byte[] r : records)
			file.add(r.clone());
		mFiles.put(efid, file);
	}

	/** Record recordNum (one-based) of a file, as the card holds it now. */
	public byte[] getRecord(int efid, int recordNum) {
		return mFiles.get(efid).get(recordNum - 1).clone();
	}

	/** Answers {record length, file size, number of records}. */
	@Override
	public void getEFLinearRecordSize(int fileid, String path, Message onLoaded) {
		ArrayList<byte[]> file = mFiles.get(fileid);
		if (file == null) {
			reply(onLoaded, null, 0x9404);
		} else {
			int len = file.get(0).length;
			reply(onLoaded, new int[] {len, len * file.size(), file.size()}, 0);
		}
	}

	/** Answers an ArrayList of every record's bytes. */
	@Override
	public void loadEFLinearFixedAll(int fileid, String path, Message onLoaded) {
		ArrayList<byte[]> file = mFiles.get(fileid);
		if (file == null) {
			reply(onLoaded, null, 0x9404);
		} else {
			ArrayList<byte[]> records = new ArrayList<>();
			for (byte[] r : file)
				records.add(r.clone());
			reply(onLoaded, records, 0);
		}
	}

	@Override
	public void updateEFLinearFixed(int fileid, String path, int recordNum, byte[] data, String pin2, Message onComplete) {
		ArrayList<byte[]> file = mFiles.get(fileid);
		if (file == null) {
			reply(onComplete, null, 0x9404);
		} else if (recordNum < 1 || recordNum > file.size()) {
			reply(onComplete, null, 0x9402);
		} else if (data == null || data.length != file.get(0).length) {
			reply(onComplete, null, 0x6700);
		} else {
			file.set(recordNum - 1, data.clone());
			reply(onComplete, null, 0);
		}
	}

	void reply(Message m, Object result, int sw) {
		AsyncResult.forMessage(m, result, sw == 0 ? null : new IccIoResult(sw >> 8, sw & 0xFF, (byte[]) null).getException());
		m.sendToTarget();
	}

	@Override
	protected String getEFPath(int efid) {
		// null for every file, where the SIM's file handler gives the file's path.
		return null;
	}

	@Override
	protected void logd(String s) {
		Log.d("SimCard", s);
	}

	@Override
	protected void loge(String s) {
		Log.e("SimCard", s);
	}
}
