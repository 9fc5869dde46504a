package com.android.internal.telephony;

import android.os.AsyncResult;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;

import com.android.internal.telephony.uicc.IccFileHandler;

import java.util.ArrayList;

/**
 * The SIM's 2G phonebook files (ADN and the files like it, 3GPP TS 51.011 10.5), read whole from
 * the SIM's file handler into AdnRecords, each number completed from the extension record it
 * links to, and kept per file.
 */
public class AdnRecordCache extends Handler {
    static final int EVENT_LOAD_ALL_ADN_LIKE_DONE = 1;
    static final int EVENT_LOAD_EXT_DONE = 2;

    IccFileHandler fh;
    /**
     * Keyed by EF id. A file's list is stored once, and the same list object is handed to every
     * later caller.
     */
    SparseArray<ArrayList<AdnRecord>> adnLikeFiles = new SparseArray<ArrayList<AdnRecord>>();

    public AdnRecordCache(IccFileHandler fh) {
        this.fh = fh;
    }

    /**
     * The extension file of a phonebook file: EXT1 for ADN and MSISDN, EXT2 for FDN, EXT3 for
     * SDN; -1 for any other file.
     */
    public int extensionEfForEf(int efid) {
        switch (efid) {
        case 0x6F3A: // EF_ADN
        case 0x6F40: // EF_MSISDN
            return 0x6F4A; // EF_EXT1
        case 0x6F3B: // EF_FDN
            return 0x6F4B; // EF_EXT2
        case 0x6F49: // EF_SDN
            return 0x6F4C; // EF_EXT3
        default:
            return -1;
        }
    }

    /**
     * Replies with the file's records as an ArrayList of AdnRecord, empty ones included, in
     * record order. A file read once is answered from the cache.
     */
    public void requestLoadAllAdnLike(int efid, int extensionEf, Message response) {
        ArrayList<AdnRecord> adns = adnLikeFiles.get(efid);
        if (adns != null) {
            AsyncResult.forMessage(response, adns, null);
            response.sendToTarget();
            return;
        }
        // arg1 carries the EF id and arg2 the extension EF, so the reply knows both.
        fh.loadEFLinearFixedAll(efid, obtainMessage(EVENT_LOAD_ALL_ADN_LIKE_DONE, efid, extensionEf, response));
    }

    public void handleMessage(Message msg) {
        AsyncResult ar = (AsyncResult) msg.obj;
        switch (msg.what) {
        case EVENT_LOAD_ALL_ADN_LIKE_DONE:
            Message response = (Message) ar.userObj;
            // A failed read is not cached, so the next request reads the card again.
            if (ar.exception != null) {
                AsyncResult.forMessage(response, null, ar.exception);
                response.sendToTarget();
                break;
            }
            ArrayList<AdnRecord> adns = new ArrayList<AdnRecord>();
            for (byte[] record : (ArrayList<byte[]>) ar.result)
                adns.add(new AdnRecord(record));
            // extensionEfForEf gives -1 for files without an extension, which skips the second
            // read.
            if (msg.arg2 > 0)
                fh.loadEFLinearFixedAll(msg.arg2, obtainMessage(EVENT_LOAD_EXT_DONE, msg.arg1, 0, new Object[] {adns, response}));
            else
                loaded(msg.arg1, adns, response);
            break;

        case EVENT_LOAD_EXT_DONE:
            // Without the extension file the numbers stay at their first 20 digits.
            Object[] pending = (Object[]) ar.userObj;
            adns = (ArrayList<AdnRecord>) pending[0];
            if (ar.exception == null) {
                ArrayList<byte[]> exts = (ArrayList<byte[]>) ar.result;
                for (AdnRecord adn : adns) {
                    // EXT1 links are one-based, so link 3 reads exts.get(2). A link beyond the end
                    // of the file is ignored.
                    if (adn.hasExtendedRecord() && adn.getExtRecord() <= exts.size())
                        adn.setNumber(adn.getNumber() + AdnRecord.parseExt1(exts.get(adn.getExtRecord() - 1)));
                }
            }
            // The list is cached even when the extension read failed.
            loaded(msg.arg1, adns, (Message) pending[1]);
            break;
        }
    }

    void loaded(int efid, ArrayList<AdnRecord> adns, Message response) {
        adnLikeFiles.put(efid, adns);
        AsyncResult.forMessage(response, adns, null);
        response.sendToTarget();
    }
}
