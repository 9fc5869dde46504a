/*
 * Loads a USIM phonebook into memory and writes contacts back to it, turning card record files
 * into AdnRecord objects and replies to callers. A load starts at requestLoadUsimContacts and
 * reads the PBR file. For each PBR set it then walks fetchEFState through the ADN, EXT1, IAP,
 * email and ANR files, asking each file's record size and then all its records, with every
 * completion coming back through handleMessage. assembleUsimEntries merges extensions, emails and
 * ANRs into the cached ADN records before the next set starts. Writes go through a fresh
 * UsimContactWriter, which writes EXT1, ADN, then email, ANR and IAP records, counts the pending
 * ones and replies to this handler, which updates the caches and answers the caller held in the
 * single userResponse field.
 */
package com.android.internal.telephony.gsm;

import android.app.ActivityManagerNative;
import android.content.Intent;
import android.os.AsyncResult;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

import com.android.internal.telephony.AdnRecord;
import com.android.internal.telephony.AdnRecordCache;
import com.android.internal.telephony.IccException;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.BitSet;

/**
 * Built with the no-argument Handler constructor, so it binds to the looper of the thread that
 * creates it; the completion of every file request started here arrives in handleMessage below.
 */
public class UiccProxy extends Handler {
    final static String LOG_TAG = "GSM";

    /**
     * Source of the ICC file handler used for every card read and write, of the looper the writer
     * runs on, and of the context used for settings.
     */
    GSMPhone phone;

    /**
     * Index of the PBR set being loaded; adnCache, iapCache, adnBitmaps and emailT2Bitmaps are
     * appended one entry per set in load order, so their list index matches this value only while
     * sets are loaded 0, 1, 2 in turn.
     */
    int curPbrIndex = 0;
    /**
     * Running total of ADN records in the sets already assembled, used only to number records in
     * logs; after a first set of 250 records, record 0 of the next set logs as 250.
     */
    int curAdnLocationBase = 0;
    /**
     * Parsed PBR records that have an ADN file; null until the first PBR load, and set back to
     * null by requestLoadUsimContacts so that loadPBR reads the file again.
     */
    ArrayList<UiccPbrRecord> pbrRecords;
    /**
     * One list per PBR set holding one AdnRecord per ADN record in file order; list positions are
     * zero-based while the matching card record numbers are position plus one.
     */
    ArrayList<ArrayList<AdnRecord>> adnCache = new ArrayList<ArrayList<AdnRecord>>();
    /**
     * Raw IAP records per set; the byte at position getEmailT2Seq() of each record holds the
     * one-based type2 email record number of that ADN entry, or 0xFF when it has none.
     */
    ArrayList<ArrayList<byte[]>> iapCache = new ArrayList<ArrayList<byte[]>>();
    AdnRecordCache recordsCache;
    /**
     * Directory path passed with every phonebook file request.
     */
    String myPbkDir = "3f007f105f3a";

    /**
     * Per-set scratch lists filled by processEFData and emptied by assembleUsimEntries once their
     * values have been merged into the ADN records of that set.
     */
    ArrayList<String> extList = new ArrayList<String>();
    ArrayList<String> emailList = new ArrayList<String>();
    ArrayList<byte[]> anrBuffer = new ArrayList<byte[]>();
    /**
     * One bitmap per set; bit i is set while ADN record i+1 holds a contact, and
     * getFreeAdnLocation picks the first clear bit.
     */
    ArrayList<BitSet> adnBitmaps = new ArrayList<BitSet>();
    /**
     * One bitmap per set with a type2 email file; bit i is set while email record i+1 is
     * referenced from an IAP record.
     */
    ArrayList<BitSet> emailT2Bitmaps = new ArrayList<BitSet>();
    /**
     * Occupancy of the most recently loaded EXT1 file; bit i stands for record i+1 and is
     * replaced, not merged, each time an EXT1 file is parsed.
     */
    BitSet ext1Bitmap = null;

    /**
     * Per ADN record of the set being loaded, the email position taken from its IAP record (0xFF
     * for none); reallocated for every IAP file parsed and read by assembleEmail.
     */
    int[] emailT2Index;
    /**
     * Step of the loadEFInfo walk; it moves from STATE_GET_ADN_INFO up to STATE_GET_EF_DETAIL_END
     * by increments, one file kind per step.
     */
    int fetchEFState = STATE_GET_ADN_INFO;

    /**
     * The caller's reply; each public request overwrites it and sendResult clears it after
     * sending, so a second request made before the first is answered takes over the first one's
     * reply.
     */
    Message userResponse;

    /**
     * Load progress: -1 not loaded or failed, 0 loading started, 1 the first ADN file has been
     * parsed, 2 every set has been assembled; updateAdnBySearch and cached replies need 2.
     */
    int usimAdnPhase = -1;

    /**
     * These values must stay consecutive, because loadEFInfo and the EVENT_FETCH_EF_DATA case move
     * to the next file kind by adding one.
     */
    final static int STATE_GET_ADN_INFO = 101;
    final static int STATE_GET_EXT1_INFO = STATE_GET_ADN_INFO+1;
    final static int STATE_GET_IAP_INFO = STATE_GET_ADN_INFO+2;
    final static int STATE_GET_EMAIL_T1_INFO = STATE_GET_ADN_INFO+3;
    final static int STATE_GET_EMAIL_T2_INFO = STATE_GET_ADN_INFO+4;
    final static int STATE_GET_ANR_T1_INFO = STATE_GET_ADN_INFO+5;
    final static int STATE_GET_ANR_T2_INFO = STATE_GET_ADN_INFO+6;
    final static int STATE_GET_EF_DETAIL_END = STATE_GET_ADN_INFO+7;

    final static int EVENT_LOAD_ALL_ADN_DONE = 12;
    final static int EVENT_LOAD_ALL_EXT1_DONE = 13;
    final static int EVENT_LOAD_ALL_EMAIL_DONE = 14;
    final static int EVENT_LOAD_ALL_ANR_DONE = 15;
    final static int EVENT_LOAD_ALL_IAP_DONE = 16;
    final static int EVENT_UPDATE_USIM_CONTACT_DONE  = 32;
    final static int EVENT_INSERT_USIM_CONTACT_DONE  = 31;
    final static int EVENT_DELETE_USIM_CONTACT_DONE  = 33;
    final static int EVENT_UPDATE_EMAIL_DONE = 34;
    final static int EVENT_UPDATE_ANR_DONE = 35;

    final static int EVENT_UPDATE_EF_GET_INFO_DONE = 91;
    final static int EVENT_UPDATE_RECORD_DONE = 92;

    final static int EVENT_DETECT_PBR_INFO = 10;
    final static int EVENT_GET_PBR_DONE = 11;

    final static int EVENT_FETCH_EF_DATA = 22;
    final static int EVENT_FETCH_EF_INFO = 21;
    final static int EVENT_FETCH_EF_INFO_DONE = 29;
    final static int EVENT_LOAD_2G_ADN_DONE = 30;

    /**
     * Limits computed lazily from the first PBR set; -1 means not computed yet and is restored by
     * reset.
     */
    int maxNameLength = -1;
    int maxNumberLength = -1;
    int maxEmailLength = -1;
    /**
     * Free ADN and EXT1 record counts; freeAdnCount is also published as the system property
     * gsm.sim.freeAdn after each change.
     */
    int freeAdnCount = 0;
    int freeExt1Count = 0;

    String mode;

    /**
     * Reply object of a write: resultCode collects error bits by OR, and resultAdn is a new record
     * holding the values that reached the card.
     */
    class UsimContactWriterResult {
        int resultCode =0;
        AdnRecord resultAdn = null;
    }
    /**
     * Number limits in digits and bytes, and the ANR record layout: byte 1 holds the BCD length,
     * the BCD number with its leading TON/NPI byte starts at byte 2, and byte 14 holds the EXT1
     * record number.
     */
    static final int ADN_MAX_NUMBER_BYTES = 10;
    static final int EXT_MAX_NUMBER_SIZE = 11;
    static final int EXT_RECORD_TYPE_ADDITIONAL_DATA = 2;
    /**
     * Subtracted from the ADN record length to get the room for the name; a 28-byte record leaves
     * 14 bytes.
     */
    static final int ADN_FOOTER_SIZE_BYTES = 14;
    static final int ANR_NUMBER_EXT1_OFFSET = 14;
    static final int ANR_NUMBER_LENGTH_OFFSET = 1;
    static final int ANR_NUMBER_OFFSET = 2;
    static final int ANR_TON_OFFSET = 2;
    static final int ANR_MAX_NUMBER_BYTES = 10;


    /**
     * Carries one contact write through its steps; a new writer is made per request, each card
     * write it starts reports back to its own handleMessage, and its final reply goes to the outer
     * handler as an AsyncResult holding a UsimContactWriterResult.
     */
    private class UsimContactWriter extends Handler {
        int opmode;
        Message userResponse;
        AdnRecord adn=null;

        static final int OPMODE_INSERT = 1;
        static final int OPMODE_UPDATE = 2;
        static final int OPMODE_REMOVE = 3;

        static final int STATE_WRTIE_CONTACT_INIT = 1;
        static final int STATE_WRTIE_CONTACT_ADN = 2;
        static final int STATE_WRTIE_CONTACT_AUX = 3;
        static final int STATE_WRTIE_CONTACT_EMAIL_T1 = 3;
        static final int STATE_WRTIE_CONTACT_EMAIL_T2 = 4;
        static final int STATE_WRTIE_CONTACT_ANR_T1 = 5;
        static final int STATE_WRTIE_CONTACT_ANR_T2 = 6;
        static final int STATE_WRTIE_IAP = 7;
        static final int STATE_WRTIE_EXT1 = 8;
        static final int STATE_WRTIE_CONTACT_END = 99;

        /**
         * Current step of updateAdnFsm; each completion re-enters updateAdnFsm, which acts on this
         * value.
         */
        int status = STATE_WRTIE_CONTACT_INIT;

        UsimContactWriterResult result = new UsimContactWriterResult();
        /**
         * adnIndex is the PBR set and location the zero-based record in that set, both taken from
         * the record's uid in the constructor.
         */
        int adnIndex = -1;
        int location = -1;
        int emailT2Location = -1;
        /**
         * Counts of card writes issued but not yet reported: pendingFieldsToWrite for email, ANR,
         * IAP and EXT1 deletes, pendingExtToWrite for EXT1 inserts; the machine moves on only when
         * its count is back to zero.
         */
        int pendingFieldsToWrite = 0;
        int pendingExtToWrite =0;


        /**
         * Message codes of the writer's own completions; they start at 201 so they stay apart from
         * the outer handler's codes.
         */
        static final int REQUEST_TYPE_EMAIL = 1;
        static final int REQUEST_TYPE_ANR = 2;

        static final int EVENT_UPDATE_EF_DONE = 201;
        static final int EVENT_UPDATE_CONTACT_DONE = (EVENT_UPDATE_EF_DONE+1);
        static final int EVENT_UPDATE_EMAIL_T1_DONE = (EVENT_UPDATE_EF_DONE+2);
        static final int EVENT_UPDATE_ANR_T1_DONE = (EVENT_UPDATE_EF_DONE+3);
        static final int EVENT_UPDATE_EMAIL_T2_DONE = (EVENT_UPDATE_EF_DONE +4);

        static final int EVENT_UPDATE_IAP_DONE = (EVENT_UPDATE_EF_DONE +5);
        static final int EVENT_INSERT_EMAIL_T2_DONE = (EVENT_UPDATE_EF_DONE +6);
        static final int EVENT_DELETE_EMAIL_T2_DONE = (EVENT_UPDATE_EF_DONE +7);

        static final int EVENT_INSERT_ADN_EXT_DONE = (EVENT_UPDATE_EF_DONE +8);
        static final int EVENT_INSERT_ANR_EXT_DONE = (EVENT_UPDATE_EF_DONE +9);

        static final int EVENT_DELETE_ADN_EXT_DONE = (EVENT_UPDATE_EF_DONE +10);
        static final int EVENT_DELETE_ANR_EXT_DONE = (EVENT_UPDATE_EF_DONE +11);


        /**
         * The record's uid must already be set, because adnIndex and location are read from it
         * here; insertAdn, deleteAdn and updateAdnBySearch set it before building a writer.
         */
        UsimContactWriter(AdnRecord adn){
            super(UiccProxy.this.phone.getLooper());
            this.adn = adn;
            status = STATE_WRTIE_CONTACT_INIT;
            this.adnIndex = adn.getAdnIndex();
            this.location = adn.getAdnLocation();

        }

        /**
         * Fields that are too long are trimmed by verifyInput before the machine starts in
         * STATE_WRTIE_CONTACT_INIT.
         */
        void insert(Message response){
            userResponse = response;
            opmode = OPMODE_INSERT;
            if (verifyInput()==0)
                updateAdnFsm(null);
        }

        void update(Message response){
            userResponse = response;
            opmode = OPMODE_UPDATE;
            if (verifyInput()==0)
            updateAdnFsm(null);
        }


        /**
         * No input check runs, since the record being written is an empty one made by deleteAdn or
         * deleteAdnWithID.
         */
        void remove(Message response){
            userResponse = response;
            opmode = OPMODE_REMOVE;
            updateAdnFsm(null);
        }

      /**
       * Walks EUC-KR bytes where a byte with the high bit set starts a two-byte character, and
       * tells whether cutting at maxLen would split one. With maxLen 5 and bytes 41 42 B0 A1 B0
       * A1, i goes 0, 1, 2, 4, 6, so it returns true and the caller keeps 4 bytes; with 41 B0 A1
       * B0 A1 it stops at 5 and returns false.
       */
      private boolean dropLastByte(byte[] data, int maxLen){
            int i = 0;

            while( i < maxLen && i<data.length)
            {

                if( (data[i] & 0x80) == 0x80 )
                {

                    i+=2;
                }
                else
                {
                    i++;
                }
            }

            return i==maxLen+1;
      }

      /**
       * Returns null when the EUC-KR charset is not available, which makes verifyInput skip the
       * name check.
       */
      private byte[] getByteData(String str){
            byte[] byteData = null;
            try {
                byteData = str.getBytes("EUC-KR");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return byteData;
        }
        /**
         * Trims the contact to what the card records hold and returns resultCode, posting the
         * reply first when it is not zero. A number or ANR longer than 20 digits keeps its full
         * length when EXT1 records are free, and is cut to 20 digits when none are; in both cases
         * the digits past 20 become the extension, so a 25-digit number gets a 5-digit extension.
         */
        int verifyInput(){
			  String subString = "";
            byte[] alphaTagByte = getByteData(adn.getAlphaTag());
            
            // The name limit is in encoded bytes, not characters, and the cut is moved back one
            // byte when the last character would be split.
            if(alphaTagByte != null && alphaTagByte.length > getMaxNameLength()){
                int subDataLength = getMaxNameLength();
                if( dropLastByte(alphaTagByte,getMaxNameLength()) ) subDataLength--;
                byte[] subAlphaTagByte = new byte[subDataLength];
                for( int i = 0 ; i < subDataLength; i++ ){
                    subAlphaTagByte[i] = alphaTagByte[i];
                }
                try {
                    subString = new String(subAlphaTagByte, "EUC-KR");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                adn.setAlphaTag(subString);
                log("ERROR_USIM_NAME_TOO_LONG:" +
                        adn.getAlphaTag().length()+">" + getMaxNameLength());
            }
            if(adn.getNumber().length() > getMaxNumberLength()) {
                String number = adn.getNumber();
                if (freeExt1Count <= 0)
                    adn.setNumber(number.substring(0, getMaxNumberLength()));
                adn.setNumberExt(number.substring(getMaxNumberLength(), number.length()));
                log("ERROR_USIM_NUMBER_TOO_LONG:" +
                        adn.getNumber().length()+">" + getMaxNumberLength());
            }
            if( adn.getAnr().length() > getMaxNumberLength() ){
                String number = adn.getAnr();
                if (freeExt1Count <= 0)
                    adn.setAnr(number.substring(0, getMaxNumberLength()));
                adn.setAnrExt(number.substring(getMaxNumberLength(), number.length()));
                log("ERROR_USIM_ANR_TOO_LONG:" +
                        adn.getAnr().length()+">" + getMaxNumberLength());
            }
            // The email limit applies only once one is known, which needs an email file in the
            // first PBR set.
            if( getMaxEmailLength() >= 0 && adn.getEmail().length() > getMaxEmailLength() ){
                adn.setEmail(adn.getEmail().substring(0,getMaxEmailLength()));
                log("ERROR_USIM_EMAIL_TOO_LONG:" +
                        adn.getEmail().length()+">" + getMaxEmailLength());
            }
            if( result.resultCode != 0 )
            {
                postResult();
            }
            return result.resultCode;
        }


        /**
         * Drives one write through its steps: INIT writes the EXT1 records or the ADN record, EXT1
         * waits for those writes before writing the ADN record, ADN starts the email and ANR
         * writes, AUX waits for them, and END sends the reply. ar is the completion of the step
         * just finished, or null when nothing was written.
         */
        void updateAdnFsm(AsyncResult ar){

            switch(this.status){
            case STATE_WRTIE_CONTACT_INIT:
                log("ADN(index:location) "+ adnIndex + ":"+location +
                        " # of pbrRecords:"+ pbrRecords.size());

                // When either number has an extension and an EXT1 record is free, the extensions
                // are written first and the ADN write waits in STATE_WRTIE_EXT1, so the extension
                // record numbers set on adn here are in place before buildAdnString runs.
                if( ( !adn.getNumberExt().equals("") || !adn.getAnrExt().equals("")) &&
                            freeExt1Count > 0 && getFreeExtLocation() > 0 ){
                    pendingExtToWrite = 0;
                    int ext_loc ;

                    if( !adn.getNumberExt().equals("") ){
                        ext_loc = getFreeExtLocation();
                        adn.setAdnExtRecord(ext_loc);
                        freeExt1Count--;
                        // getFreeExtLocation returns a one-based record number, so its bit is
                        // marked here before the second call, which then picks the next free
                        // record.
                        ext1Bitmap.set(ext_loc - 1);
                        writeExt1(adn.getNumberExt(), ext_loc, EVENT_INSERT_ADN_EXT_DONE);
                    }

                    if( !adn.getAnrExt().equals("") ){
                        ext_loc = getFreeExtLocation();
                        // Checked again because the number's extension may have taken the last
                        // free EXT1 record.
                        if (freeExt1Count > 0 && ext_loc > 0 ) {
                            adn.setAnrExtRecord(ext_loc);
                            freeExt1Count--;
                            ext1Bitmap.set(ext_loc - 1);
                            writeExt1(adn.getAnrExt(), ext_loc, EVENT_INSERT_ANR_EXT_DONE);
                        }
                    }
                    this.status = STATE_WRTIE_EXT1;
                    break;
                }

                // The set index picks the ADN file and its record length; card records are
                // one-based, so zero-based location 4 is written to record 5.
                int efid = pbrRecords.get(adnIndex).adnInfo.efid;
                int length = pbrRecords.get(adnIndex).adnInfo.recLen;
                byte[] data = adn.buildAdnString(length);
                // A null record is only logged; the write is still issued with it.
                if( data == null )
                {
                    log( "failed to buildAdnString");
                }
                phone.getIccFileHandler().updateEFLinearFixed(
                        efid, myPbkDir,
                        location+1, data,
                         null, obtainMessage(EVENT_UPDATE_EF_DONE));
                this.status = STATE_WRTIE_CONTACT_ADN;
                break;

            // Completion of the ADN write; on failure the writer skips the email and ANR writes
            // and finishes with the error bit set.
            case STATE_WRTIE_CONTACT_ADN:
                if (ar.exception != null) {
                    result.resultCode |= UiccConstants.ERROR_USIM_GENERIC;
                    ar.exception.printStackTrace();
                    log("exception: " + ar.exception.toString());
                    sendMessage(obtainMessage(EVENT_UPDATE_CONTACT_DONE));
                    break;
                }

                // An update leaves the free count as it is, since the same record stays in use.
                if( opmode == OPMODE_INSERT )
                    freeAdnCount--;
                else if( opmode == OPMODE_REMOVE )
                    freeAdnCount++;

                SystemProperties.set("gsm.sim.freeAdn", Integer.toString(freeAdnCount));
                log("freeAdn:" +freeAdnCount);

                // resultAdn starts with the name, number, uid and extension records; email and ANR
                // are added to it only as their own writes succeed.
                result.resultAdn = new
                        AdnRecord(adn.getAlphaTag(), adn.getNumber());
                result.resultAdn.setUid(adn.getUid());
                result.resultAdn.setAdnExtRecord(adn.getAdnExtRecord());
                result.resultAdn.setAnrExtRecord(adn.getAnrExtRecord());

                // The step is changed before writeAuxInfo, because the completions of the writes
                // it starts re-enter this method and must find STATE_WRTIE_CONTACT_AUX.
                this.status = STATE_WRTIE_CONTACT_AUX;
                writeAuxInfo();
                break;

            case STATE_WRTIE_CONTACT_AUX:
                // Each failed email, ANR, IAP or EXT1 delete adds the error bit, while the
                // remaining writes still run to their completion.
                if (ar != null && ar.exception != null) {
                    result.resultCode |= UiccConstants.ERROR_USIM_GENERIC;
                    ar.exception.printStackTrace();
                    log("exception: " + ar.exception.toString());
                }
                // Finishes only after the last outstanding write has reported; earlier completions
                // just wait here.
                if( pendingFieldsToWrite == 0 ){
                    sendMessage(obtainMessage(EVENT_UPDATE_CONTACT_DONE));
                    break;
                }
                break;

            case STATE_WRTIE_EXT1:
                // Each EXT1 insert completion lands here; the ADN record is written once the last
                // of them has reported, after any failed EXT1 reservation was undone in
                // handleMessage.
                if( pendingExtToWrite == 0 ){
                    int efid_ = pbrRecords.get(adnIndex).adnInfo.efid;
                    int length_ = pbrRecords.get(adnIndex).adnInfo.recLen;
                    byte[] data_ = adn.buildAdnString(length_);
                    if( data_ == null )
                    {
                        log( "failed to buildAdnString");
                    }
                    phone.getIccFileHandler().updateEFLinearFixed(
                            efid_, myPbkDir,
                            location+1, data_,
                             null, obtainMessage(EVENT_UPDATE_EF_DONE));

                    this.status = STATE_WRTIE_CONTACT_ADN;
                }
                break;

            case STATE_WRTIE_CONTACT_END:
                log("we have finished write ADN now");
                postResult();
                break;
            default:
                log("incorrect state,we shall not be here");
                break;
            }
        }

        /**
         * Puts the result object into the reply and sends it once; the field is cleared so a later
         * call sends nothing.
         */
        void postResult(){
            if(userResponse!=null){
                AsyncResult.forMessage(userResponse).result = result;
                if ( result.resultCode != 0 )
                    log("USIM errorCode:0x" + Integer.toString(result.resultCode, 16));
                userResponse.sendToTarget();
                userResponse = null;
            }
        }

        /**
         * Starts the email, ANR and EXT1 writes that follow the ADN write. Insert writes only
         * fields that are not empty, update writes both so an emptied field is cleared on the
         * card, and remove writes empty values and frees both EXT1 records the contact used.
         */
        void writeAuxInfo(){

            pendingFieldsToWrite = 0;
            AdnRecord adnOld;
            switch(opmode){
            case OPMODE_INSERT:
                if (!adn.getEmail().equals("")) {
                    writeEmail(adn.getEmail());
                }

                if (!adn.getAnr().equals("")) {
                    writeAnr(adn.getAnr());
                }
                break;

            case OPMODE_UPDATE:
                adnOld = adnCache.get(this.adnIndex).get(this.location);

                if (adnOld.getEmail().equals("")) {
                    ;
                } else
                    ;
                writeEmail(adn.getEmail());
                    writeAnr(adn.getAnr());
                break;

            case OPMODE_REMOVE:
                writeEmail(adn.getEmail());
                    writeAnr(adn.getAnr());
                if( adn.hasAdnExtendedRecord()){
                    deleteExt1(adn.getAdnExtRecord(), EVENT_DELETE_ADN_EXT_DONE);
                }
                if( adn.hasAnrExtendedRecord()){

                    deleteExt1(adn.getAnrExtRecord(), EVENT_DELETE_ANR_EXT_DONE);
                }
                break;
            }
            // When no write was started the writer finishes at once, since no completion would
            // arrive to end the AUX step.
            if( pendingFieldsToWrite == 0 )
                sendMessage(obtainMessage(EVENT_UPDATE_CONTACT_DONE));
        }

        /**
         * Completions of the writer's own card requests; each one adjusts the pending counts and
         * local bookkeeping, then hands the result to updateAdnFsm.
         */
        public void handleMessage(Message msg) {
            AsyncResult ar = null;
            switch (msg.what) {
            case EVENT_UPDATE_EF_DONE:
                log("EVENT_UPDATE_EF_DONE");
                ar = (AsyncResult)msg.obj;
                updateAdnFsm(ar);
                break;

            // Posted once the last write has reported, or at once when none was needed; it moves
            // the machine to its last step.
            case EVENT_UPDATE_CONTACT_DONE:

                this.status = STATE_WRTIE_CONTACT_END;
                updateAdnFsm(null);
                break;

            // On success the email is copied into resultAdn; a failure leaves it out and
            // updateAdnFsm adds the error bit.
            case EVENT_UPDATE_EMAIL_T1_DONE:
                log("EVENT_UPDATE_EMAIL_T1_DONE");
                ar = (AsyncResult)msg.obj;
                if (ar.exception == null)
                    result.resultAdn.setEmail(adn.getEmail());
                pendingFieldsToWrite -- ;
                updateAdnFsm(ar);
                break;

            case EVENT_UPDATE_ANR_T1_DONE:
                log("EVENT_UPDATE_ANR_T1_DONE");
                ar = (AsyncResult)msg.obj;
                if (ar.exception == null) {
                    result.resultAdn.setAnr(adn.getAnr());
                }
                pendingFieldsToWrite -- ;
                updateAdnFsm(ar);
                break;

            // The email record was rewritten in place; no IAP write follows, since the IAP still
            // points at the same record.
            case EVENT_UPDATE_EMAIL_T2_DONE:
                log("EVENT_UPDATE_EMAIL_T2_DONE");
                int emailPos = msg.arg1;
                log("update IAP " +adnIndex + ":" + location + " with value:" +emailPos);

                ar = (AsyncResult)msg.obj;
                if (ar.exception == null) {
                    result.resultAdn.setEmail(adn.getEmail());

                }
                else
                    result.resultCode |= UiccConstants.ERROR_USIM_GENERIC;
                pendingFieldsToWrite --;
                updateAdnFsm(ar);
                break;

            // Only the count is lowered; the AsyncResult of the IAP write is not read, so
            // updateAdnFsm receives null here.
            case EVENT_UPDATE_IAP_DONE:
                log("EVENT_UPDATE_IAP_DONE");
                pendingFieldsToWrite -- ;
                updateAdnFsm(ar);
                break;

            // The email write and the IAP write that follows it count as one pending field:
            // insertEmailT2 added one, this case starts the IAP write without adding, and
            // EVENT_UPDATE_IAP_DONE removes it.
            case EVENT_INSERT_EMAIL_T2_DONE:
                log("EVENT_INSERT_EMAIL_T2_DONE");
                emailPos = msg.arg1;
                log("update IAP " +adnIndex + ":" + location + " with value:" +emailPos);

                ar = (AsyncResult)msg.obj;
                if (ar.exception == null) {
                    result.resultAdn.setEmail(adn.getEmail());
                    // arg1 is the one-based email record, so record 3 marks bit 2.
                    emailT2Bitmaps.get(adnIndex).set(emailPos - 1);
                }
                else
                    result.resultCode |= UiccConstants.ERROR_USIM_GENERIC;
                UiccPbrRecord rec = pbrRecords.get(adnIndex);
                int efid = rec.iapInfo.efid;
                // The cached IAP bytes of this contact are changed in place and written to the IAP
                // record with the same number as the ADN record.
                byte[] data = updateIAPRecordWithEmail(adnIndex, location, emailPos);
                phone.getIccFileHandler().updateEFLinearFixed(
                        efid, myPbkDir,
                        location+1, data,
                         null, obtainMessage(EVENT_UPDATE_IAP_DONE));
                break;

            case EVENT_DELETE_EMAIL_T2_DONE:
                log("EVENT_DELETE_EMAIL_T2_DONE");
                emailPos = msg.arg1;
                log("delete IAP " +adnIndex + ":" + location);

                ar = (AsyncResult)msg.obj;
                if (ar.exception == null) {
                    result.resultAdn.setEmail(adn.getEmail());
                    emailT2Bitmaps.get(adnIndex).clear(emailPos - 1);
                }
                else
                    result.resultCode |= UiccConstants.ERROR_USIM_GENERIC;
                rec = pbrRecords.get(adnIndex);
                efid = rec.iapInfo.efid;
                // 0xFF in the email position of the IAP record means the contact has no email.
                data = updateIAPRecordWithEmail(adnIndex, location, 0xFF);
                phone.getIccFileHandler().updateEFLinearFixed(
                        efid, myPbkDir,
                        location+1, data,
                         null, obtainMessage(EVENT_UPDATE_IAP_DONE));
                break;

            // A failed EXT1 insert gives its record back: the free count rises, the bit is cleared
            // and the contact's extension record is set to 0xFF before the ADN record is built.
            case EVENT_INSERT_ADN_EXT_DONE:
                log("EVENT_INSERT_ADN_EXT_DONE");
                ar = (AsyncResult)msg.obj;
                if (ar.exception == null) {
                }
                else{
                    freeExt1Count++;
                    ext1Bitmap.clear( adn.getAdnExtRecord()-1);
                    adn.setAdnExtRecord(0xFF);
                }
                pendingExtToWrite -- ;
                updateAdnFsm(ar);
                break;

            case EVENT_INSERT_ANR_EXT_DONE:
                log("EVENT_INSERT_ANR_EXT_DONE");
                ar = (AsyncResult)msg.obj;
                if (ar.exception == null) {
                }
                else{

                    freeExt1Count++;
                    ext1Bitmap.clear( adn.getAnrExtRecord()-1);
                    adn.setAnrExtRecord(0xFF);

                }
                pendingExtToWrite -- ;
                updateAdnFsm(ar);
                break;

            // A completed EXT1 delete frees the record in both the count and the bitmap; the
            // delete was counted in pendingFieldsToWrite because it runs during the AUX step.
            case EVENT_DELETE_ADN_EXT_DONE:
                log("EVENT_DELETE_EXT_DONE");
                ar = (AsyncResult)msg.obj;
                if (ar.exception == null) {
                    freeExt1Count++;
                    ext1Bitmap.clear(adn.getAdnExtRecord()-1);
                    adn.setAdnExtRecord(0xFF);
                }
                pendingFieldsToWrite -- ;
                updateAdnFsm(ar);

                break;

            case EVENT_DELETE_ANR_EXT_DONE:
                log("EVENT_DELETE_EXT_DONE");
                ar = (AsyncResult)msg.obj;
                if (ar.exception == null) {
                    freeExt1Count++;
                    ext1Bitmap.clear(adn.getAnrExtRecord()-1);
                    adn.setAnrExtRecord(0xFF);
                }
                pendingFieldsToWrite -- ;
                updateAdnFsm(ar);

                break;
            default:
                break;
            }
        }

        /**
         * Clears an EXT1 record by filling it with 0xFF and setting the type byte to 0; rec is the
         * one-based record number kept on the contact.
         */
        void deleteExt1(int rec, int event){
            int efid = pbrRecords.get(adnIndex).ext1Info.efid;
            int length = pbrRecords.get(adnIndex).ext1Info.recLen;
            byte[] data = new byte[length];
            if( data == null ){
                log( "failed to buildNullExt");
            }

            for(int i =0; i< length; i++)
                data[i] = (byte)0xFF;
            data[0] = 0;

            pendingFieldsToWrite ++ ;
            phone.getIccFileHandler().updateEFLinearFixed(
                    efid, myPbkDir,
                    rec, data,
                     null, obtainMessage(event));
        }

        /**
         * Writes one extension into the one-based EXT1 record loc; the write is counted in
         * pendingExtToWrite, which STATE_WRTIE_EXT1 waits on.
         */
        void writeExt1(String ext, int loc, int event){

            int efid = pbrRecords.get(adnIndex).ext1Info.efid;
            int length = pbrRecords.get(adnIndex).ext1Info.recLen;
            byte[] data = buildExtString(ext, length );
            if( data == null ){
                log( "failed to buildExtString");
            }
            pendingExtToWrite++;
            phone.getIccFileHandler().updateEFLinearFixed(
                    efid, myPbkDir,
                    loc, data,
                     null, obtainMessage(event));
        }

        /**
         * Writes to the first ANR file, and only when it is type 1 (0xA8). Otherwise it writes
         * nothing, and sets 0x10 if there was a number to write.
         */
        void writeAnr(String anr){
            log("write Anr:" + anr + " to " + adnIndex + ":" + location);
            UiccPbrRecord rec = pbrRecords.get(adnIndex);

            if( rec.anrT1InfoList.size() <= 0 ) {
                log("ANR type not supported");
                if( !anr.equals("") )
                    result.resultCode |= UiccConstants.ERROR_USIM_GENERIC;
            }
            else {
                UiccEfInfo efinfo = rec.anrT1InfoList.get(0);
                log("write into type1 ANR:0x"+
                        Integer.toString(efinfo.efid,16));
                if( efinfo == null || efinfo.efFileType != UiccPbrRecord.USIM_PBK_EF_TYPE1_TAG ){
                    log("ANR type not supported");
                    result.resultCode |= UiccConstants.ERROR_USIM_GENERIC;
                } else {
                    int efid = efinfo.efid;
                    int recSize = efinfo.recLen;
                    // The contact's ANR EXT1 record number goes into byte 14 of the ANR record,
                    // whose number matches the ADN record.
                    byte[] data = buildAnrString(anr, recSize, adn.getAnrExtRecord());
                    pendingFieldsToWrite ++ ;
                    phone.getIccFileHandler().updateEFLinearFixed(
                            efid, myPbkDir,
                            location+1, data,
                             null, obtainMessage(EVENT_UPDATE_ANR_T1_DONE));
                }
            }
        }

        /**
         * A type1 email file takes priority, and its record number matches the ADN record number;
         * with only a type2 file the email goes through the IAP link, and with neither file
         * nothing is written and no error is set.
         */
        void writeEmail(String email){
            log("write email:" + email  + " for ADN:" + adnIndex + ":" + location);
            UiccPbrRecord rec = pbrRecords.get(adnIndex);
            if( rec.emailT1InfoList.size() > 0 ){
                UiccEfInfo efinfo = rec.emailT1InfoList.get(0);
                log("write into type1 email:0x"+
                        Integer.toString(efinfo.efid, 16));
                int efid = efinfo.efid;
                int recSize = efinfo.recLen;
                byte[] data = buildEmailString(email, recSize);
                pendingFieldsToWrite ++;
                phone.getIccFileHandler().updateEFLinearFixed(
                        efid, myPbkDir,
                        location + 1, data,
                        null, obtainMessage(EVENT_UPDATE_EMAIL_T1_DONE));
            }
            else if( rec.emailT2InfoList.size() >0 ){
                writeEmailT2(email);
            }
        }

        /**
         * Chooses the type2 operation from the request kind and, for an update, from whether the
         * cached contact had an email: none before means insert, an emptied email means delete,
         * otherwise the linked record is rewritten.
         */
        void writeEmailT2(String email){
            switch( opmode ){
            case OPMODE_INSERT:
                insertEmailT2(email);
                break;

            case OPMODE_UPDATE:
                if( email.equals("") ){
                    deleteEmailT2();
                    break;
                }
                else{
                    AdnRecord adnOld = adnCache.get(this.adnIndex).get(this.location);
                    if (adnOld.getEmail().equals(""))
                        insertEmailT2(email );
                    else
                        updateEmailT2(email );
                }
                break;

            case OPMODE_REMOVE:
                deleteEmailT2();
                break;
            default:
                break;
            }
        }

        /**
         * Takes the first free type2 record from the bitmap; its zero-based position loc is
         * written as record loc+1, and the last two bytes link it back to the ADN file's SFI and
         * one-based record, so ADN location 4 stores 5 there.
         */
        void insertEmailT2(String email){
          if ( !email.equals("")) {
                int loc = getFreeEmailT2Location(adnIndex);
                // With every email record taken the ERROR_USIM_EMAIL_FULL bit is set and no write
                // is started, so the contact is saved without its email.
                if (loc < 0) {
                    result.resultCode |= UiccConstants.ERROR_USIM_EMAIL_FULL;
                    log("OOPS,no enough email space now,delete some email first");
                } else {
                    UiccEfInfo efinfo = pbrRecords.get(adnIndex).emailT2InfoList.get(0);

                    log("insert entry: " + loc + " in type2 email:0x" +
                                            Integer.toString(efinfo.efid, 16));
                    int efid = efinfo.efid;
                    int recSize = efinfo.recLen;
                    byte[] data = buildEmailString(email, recSize);
                    UiccEfInfo adnInfo = pbrRecords.get(adnIndex).adnInfo;
                    int sfi = adnInfo.sfi;
                    data[recSize - 2] = (byte)sfi;
                    data[recSize - 1] = (byte) (location+1);

                    pendingFieldsToWrite ++;
                    phone.getIccFileHandler().updateEFLinearFixed(
                            efid, myPbkDir,
                            loc + 1, data,
                            null, obtainMessage(EVENT_INSERT_EMAIL_T2_DONE,loc+1,0));
                }
          }
        }

        /**
         * The email record number read from the IAP is already one-based and is used as is; it
         * travels in arg1 so the completion can clear bit loc-1 and blank the IAP pointer.
         */
        void deleteEmailT2(){
            int loc = getEmailT2Location(this.adnIndex, this.location);
            if (loc < 0) {
                log("No EmailT2 entry to delete");
            } else {
                UiccEfInfo efinfo = pbrRecords.get(adnIndex).emailT2InfoList.get(0);

                log("delete location: " + loc + " in type2 email:0x" +
                                        Integer.toString(efinfo.efid, 16));
                int efid = efinfo.efid;
                int recSize = efinfo.recLen;
                byte[] data = buildEmailString("", recSize);
                pendingFieldsToWrite ++;
                phone.getIccFileHandler().updateEFLinearFixed(
                        efid, myPbkDir,
                        loc, data,
                        null, obtainMessage(EVENT_DELETE_EMAIL_T2_DONE,loc,0));
            }
        }

        /**
         * Rewrites the email record the IAP already points to and refreshes its two link bytes;
         * the IAP itself is not written, since the pointer does not change.
         */
        void updateEmailT2(String email){

            // The value is already one-based, so it is the record written and passed on below.
            int loc = getEmailT2Location(this.adnIndex, this.location);
            if (loc < 0) {
                log("No EmailT2 entry to update");
            } else {
                UiccEfInfo efinfo = pbrRecords.get(adnIndex).emailT2InfoList.get(0);

                log("update location: " + loc + " in type2 email:0x" +
                                        Integer.toString(efinfo.efid, 16));
                int efid = efinfo.efid;
                int recSize = efinfo.recLen;
                byte[] data = buildEmailString(email, recSize);

                UiccEfInfo adnInfo = pbrRecords.get(adnIndex).adnInfo;
                int sfi = adnInfo.sfi;
                data[recSize - 2] = (byte)sfi;
                data[recSize - 1] = (byte) (location+1);

                pendingFieldsToWrite ++;
                phone.getIccFileHandler().updateEFLinearFixed(
                        efid, myPbkDir,
                        loc, data,
                        null, obtainMessage(EVENT_UPDATE_EMAIL_T2_DONE,loc,0));
            }
        }

    }

    UiccProxy(GSMPhone phone){
        this.phone = phone;

    }

    /**
     * With a finished load the cached contacts are sent back; while a load is under way (phase 0
     * or 1) the caller gets an error; otherwise a new load starts from the PBR file. A failed load
     * calls reset, which sets the phase back to -1 so a later request starts again.
     */
    public void requestLoadUsimContacts(Message response){
        log("requestLoadUsimContacts");
        userResponse = response;
        if (usimAdnPhase > 1) {
            notifySyncResult();
        } else if (usimAdnPhase >=0) {
            notifyErrorResult(UiccConstants.ERROR_USIM_GENERIC);
        } else {
            usimAdnPhase = 0;
            pbrRecords = null;
            loadPBR();
        }
    }

    /**
     * Finds the target by matching oldAdn against the cache: an empty oldAdn means insert, an
     * empty newAdn means delete, anything else an update of the matched record. The EXT1 record
     * numbers are copied from the cached entry before a delete so those records are freed too.
     */
    public void updateAdnBySearch(AdnRecord oldAdn, AdnRecord newAdn, Message response){
        log("updateAdnBySearch");
        userResponse = response;

        if(usimAdnPhase < 2){
            log("please sync contacts first");

            notifyErrorResult(UiccConstants.ERROR_USIM_ADN_NOT_FOUND);
        } else if( oldAdn.isEmpty() ){
            insertAdn(newAdn, response);
        } else {
            int uid = findUidByAdn(oldAdn);
            if(uid <0){
                notifyErrorResult(UiccConstants.ERROR_USIM_ADN_NOT_FOUND);
            } else {
                log("a valid ADN found,UID:" + uid);
                if( newAdn.isEmpty() ){
                    setExtIdbyUid(uid,oldAdn);
                    deleteAdnWithID(uid, response,oldAdn.getAdnExtRecord(),oldAdn.getAnrExtRecord());
                } else {
                    newAdn.setUid(uid);
                    updateAdn(newAdn, response);
                }
            }
        }
    }
    /**
     * The uid packs the PBR set in the high byte and the record position in the low byte; the
     * reply message carries the record so updateLocalCache can find the cached entry.
     */
    void insertAdn(AdnRecord adn, Message response){
        log("insertAdn");
        userResponse = response;
        int uid = getFreeAdnLocation();

        if(uid < 0){
            log("OOPS,no ADN space");
            notifyErrorResult(UiccConstants.ERROR_USIM_ADN_FULL);
        } else {
            adn.setUid(uid);
            UsimContactWriter writer = new UsimContactWriter(adn);
            writer.insert(obtainMessage(EVENT_INSERT_USIM_CONTACT_DONE, adn));
        }
    }

    /**
     * Deletes the contact with this uid and frees the two EXT1 records passed in, which
     * writeAuxInfo clears when they are set.
     */
    void deleteAdnWithID(int uid, Message response,int adnExt_rec,int anrExt_rec){
        log("deleteAdn");
        userResponse = response;

        AdnRecord adn = new AdnRecord("", "");
        adn.setUid(uid);
        adn.setAdnExtRecord(adnExt_rec);
        adn.setAnrExtRecord(anrExt_rec);
        UsimContactWriter writer = new UsimContactWriter(adn);
        writer.remove(obtainMessage(EVENT_DELETE_USIM_CONTACT_DONE,adn));
    }

    /**
     * Same as deleteAdnWithID but no EXT1 records are given, so none are freed.
     */
    void deleteAdn(int uid, Message response){
        log("deleteAdn");
        userResponse = response;

        AdnRecord adn = new AdnRecord("", "");
        adn.setUid(uid);
        UsimContactWriter writer = new UsimContactWriter(adn);
        writer.remove(obtainMessage(EVENT_DELETE_USIM_CONTACT_DONE,adn));
    }

    /**
     * The record must already carry the uid of the entry it replaces.
     */
    void updateAdn(AdnRecord adn,Message response){
        log("updateAdnByUid:" + adn.getUid());
        userResponse = response;
        UsimContactWriter writer = new UsimContactWriter(adn);
        writer.update(obtainMessage(EVENT_UPDATE_USIM_CONTACT_DONE,adn));
    }

    /**
     * Returns the uid of the first non-empty cached record equal to adn0, searching set by set in
     * record order, or -1 when none matches.
     */
    int findUidByAdn(AdnRecord adn0){
        log("try to find ADN by (" + adn0.getAlphaTag() + "," + adn0.getNumber() +")");
        for(int i =0; i < adnCache.size(); i++){
            for( int j = 0; j < adnCache.get(i).size(); j++){
                AdnRecord adn = adnCache.get(i).get(j);
                if( !adn.isEmpty() ){
                    if( adn.isEqual(adn0))
                        return adn.getUid();
                    else
                        log("not equal:(" + adn.getAlphaTag() + "," + adn.getNumber() +")");
                }
            }
        }
        log("OOPS: ADN not found");
        return -1;
    }

    /**
     * Copies the EXT1 record numbers of the cached record with this uid into oldAdn; oldAdn is
     * left unchanged when no record has that uid.
     */
    void setExtIdbyUid(int uid, AdnRecord oldAdn){

         for(int i =0; i < adnCache.size(); i++){
            for( int j = 0; j < adnCache.get(i).size(); j++){
                AdnRecord adn = adnCache.get(i).get(j);
                if ( adn.getUid() == uid) {
                    oldAdn.setAdnExtRecord(adn.getAdnExtRecord());
                    oldAdn.setAnrExtRecord(adn.getAnrExtRecord());
                    return ;
                }



            }
        }
    }

    /**
     * Loads every file again while keeping the parsed PBR records, which reset does not clear;
     * pbrRecords must already be loaded.
     */
    void reloadUsimContacts(){
        reset();
        loadEFInfo();
    }

    /**
     * Asks only the record size of the PBR file; the reply sets the gsm.sim.cardtype property when
     * it comes back in the expected form.
     */
    void detectPBR(){
        phone.getIccFileHandler().getEFLinearRecordSize(
                UiccConstants.EF_PBR,
                obtainMessage(EVENT_DETECT_PBR_INFO));
    }
    void loadPBR(){
        if(pbrRecords != null){
            log("EF_PBR already loaded");
        }
        else{
            log("load EF_PBR now");
            phone.getIccFileHandler().loadEFLinearFixedAll(
                UiccConstants.EF_PBR,
                obtainMessage(EVENT_GET_PBR_DONE));
        }
    }

    /**
     * Empties the caches and counters so the next load starts from the first set with a free count
     * of 0; pbrRecords is kept for reloadUsimContacts.
     */
    void reset(){
        curPbrIndex = 0;
        adnCache.clear();
        iapCache.clear();
        emailList.clear();
        anrBuffer.clear();
        extList.clear();

        adnBitmaps.clear();
        emailT2Bitmaps.clear();
        fetchEFState = STATE_GET_ADN_INFO;
        usimAdnPhase = -1;
        maxNameLength = -1;
        maxNumberLength = -1;
        maxEmailLength = -1;
        freeAdnCount = 0;
        freeExt1Count = 0;
        SystemProperties.set("gsm.sim.freeAdn", Integer.toString(freeAdnCount));
    }
    /**
     * The string "8000" loads through the SIM's ADN cache and "8001" starts a full USIM load with
     * no reply message; any other value only stores the mode.
     */
    public void test(String num){
        mode = num;
        if (mode.equals("8000"))
            loadADN0();
        else if (mode.equals("8001"))
            requestLoadUsimContacts(null);
    }

    /**
     * The IAP byte position of the type2 email pointer, read from the first PBR set only; -1 when
     * that set has no type2 email file.
     */
    private int getEmailT2Seq(){
        int seq = -1;
        if(pbrRecords.get(0).emailT2InfoList.size() > 0){
            seq = pbrRecords.get(0).emailT2InfoList.get(0).type2Seq;
        }
        return seq;
    }

    /**
     * Finds the next file of the current set to read and asks its record size, then returns; the
     * chain goes on in EVENT_FETCH_EF_INFO, processEFDetailInfo, loadEFData and
     * EVENT_FETCH_EF_DATA, which advances the step and calls back here. Steps whose file is absent
     * are skipped by increment, and once the last step is passed EVENT_FETCH_EF_INFO_DONE is
     * posted.
     */
    void loadEFInfo(){
        int ef = -1;
        UiccPbrRecord rec = pbrRecords.get(curPbrIndex);
        while( fetchEFState < STATE_GET_EF_DETAIL_END ){
            switch(fetchEFState){
            case STATE_GET_ADN_INFO:
                log("try to get ADN detail");
                // A set without an ADN file ends the walk at once.
                if( rec.adnInfo == null ) {
                    log("Critical error: no EFADN");
                    fetchEFState = STATE_GET_EF_DETAIL_END;
                    break;
                }
                ef = rec.adnInfo.efid;
                break;

            case STATE_GET_EXT1_INFO:
                log("try to get Ext1 detail");
                if (rec.ext1Info != null )
                    ef = rec.ext1Info.efid;
                break;

            case STATE_GET_IAP_INFO:
                log("try to get IAP detail");
                if (rec.iapInfo != null )
                    ef = rec.iapInfo.efid;
                break;

            case STATE_GET_EMAIL_T1_INFO:
                log("try to get emailType1 detail");
                if(rec.emailT1InfoList.size()>0) {
                    ef = rec.emailT1InfoList.get(0).efid;
                }else {
                    log("No emailType1 file");
                }
                break;

            case STATE_GET_EMAIL_T2_INFO:
                log("try to get emailType2 detail");
                if(rec.emailT2InfoList.size() > 0) {
                    ef = rec.emailT2InfoList.get(0).efid;
                } else {
                    log("No emailType2 file");
                }
                break;

            case STATE_GET_ANR_T1_INFO:
                log("try to get anrType1 detail");
                if(rec.anrT1InfoList.size()>0) {
                    ef = rec.anrT1InfoList.get(0).efid;
                }else {
                    log("No anrType1 file");
                }
                break;

            case STATE_GET_ANR_T2_INFO:
                log("try to get anrType2 detail");
                if(rec.anrT2InfoList.size() > 0) {
                    ef = rec.anrT2InfoList.get(0).efid;
                } else {
                    log("No anrType2 file");
                }
                break;

            default:
                log("incorrect state");
                break;
            }
            // Only a positive file id is requested; each request ends this call, and its
            // completion resumes the walk.
            if( ef > 0 ){
                phone.getIccFileHandler().getEFLinearRecordSize(
                        ef, myPbkDir,
                        obtainMessage(EVENT_FETCH_EF_INFO));
                return;
            }
            else{
                log("just to skip fetchEFState:" + fetchEFState);
                fetchEFState ++;
            }
        }
        sendMessage(obtainMessage(EVENT_FETCH_EF_INFO_DONE));
    }

    /**
     * The file info travels as the message's user object, so the completion knows which file's
     * records it holds.
     */
    void loadEFData(UiccEfInfo ef){
        phone.getIccFileHandler().loadEFLinearFixedAll(
                ef.efid, myPbkDir,
                obtainMessage(EVENT_FETCH_EF_DATA, ef));
    }

    /**
     * Stores the record size reply on the file info of the current step and starts reading all its
     * records. recInfo is record length, file size, record count; 250 records of 28 bytes arrive
     * as {28, 7000, 250}.
     */
    void processEFDetailInfo(int[] recInfo){
        UiccEfInfo ef = null;
        UiccPbrRecord rec = pbrRecords.get(curPbrIndex);
        log("processEFDetailInfo");
        switch(fetchEFState){
        case STATE_GET_ADN_INFO:
            log("got ADN info(recLength*num=total):" +
                    recInfo[0] + "*" + recInfo[2] + " =" + recInfo[1]);
            ef = rec.adnInfo;
            break;

        case STATE_GET_EXT1_INFO:
            log("got Ext1 info(recLength*num=total):" +
                    recInfo[0] + "*" + recInfo[2] + " =" + recInfo[1]);
            ef = rec.ext1Info;
            break;

        case STATE_GET_IAP_INFO:
            log("got IAP info(recLength*num=total):" +
                    recInfo[0] + "*" + recInfo[2] + " =" + recInfo[1]);
            ef = rec.iapInfo;
            break;

        case STATE_GET_EMAIL_T1_INFO:
            log("got EMAIL T1 info(recLength*num=total):" +
                    recInfo[0] + "*" + recInfo[2] + " =" + recInfo[1]);

            if(rec.emailT1InfoList.size()>0) {
                ef = rec.emailT1InfoList.get(0);
            }else {
                log("No emailType1 file");
            }
            break;

        case STATE_GET_EMAIL_T2_INFO:
            log("got EMAIL T2 info(recLength*num=total):" +
                    recInfo[0] + "*" + recInfo[2] + " =" + recInfo[1]);
            if(rec.emailT2InfoList.size() > 0) {
                ef = rec.emailT2InfoList.get(0);
            } else {
                log("No emailType2 file");
            }
            break;

        case STATE_GET_ANR_T1_INFO:
            log("got ANR T1 info(recLength*num=total):" +
                    recInfo[0] + "*" + recInfo[2] + " =" + recInfo[1]);
            if(rec.anrT1InfoList.size()>0) {
                ef = rec.anrT1InfoList.get(0);
                fetchEFState ++;
            }else {
                log("No anrType1 file");
            }
            break;

        case STATE_GET_ANR_T2_INFO:
            log("got ANR T2 info(recLength*num=total):" +
                    recInfo[0] + "*" + recInfo[2] + " =" + recInfo[1]);
            if(rec.anrT2InfoList.size() > 0) {
                ef = rec.anrT2InfoList.get(0);
            } else {
                log("No anrType2 file");
            }
            break;

        default:
            log("incorrect state");
            break;
        }
        if( ef != null ){
            ef.recLen = recInfo[0];
            ef.recNum = recInfo[2];
            ef.efFileSize = recInfo[1];
        }
        loadEFData(ef);
    }

    /**
     * Logs the stored record sizes of each file in the current set; the ADN, EXT1 and IAP infos
     * must all exist.
     */
    void printEFDetailInfo(){
        log("=============printEFDetailInfo BEGIN================");
        UiccPbrRecord rec = pbrRecords.get(curPbrIndex);
        {
            for(int i= STATE_GET_ADN_INFO; i < STATE_GET_EF_DETAIL_END; i++){
                UiccEfInfo ef;
                switch(i){
                case STATE_GET_ADN_INFO:
                    ef = rec.adnInfo;
                    log("ADN info(recLength*num=total):"+ ef.recLen+"*"+ef.recNum+" =" + ef.efFileSize);
                    break;

                case STATE_GET_EXT1_INFO:
                    ef = rec.ext1Info;
                    log("Ext1 info(recLength*num=total):"+ ef.recLen+"*"+ef.recNum+" =" + ef.efFileSize);
                    break;

                case STATE_GET_IAP_INFO:
                    ef = rec.iapInfo;
                    log("IAP info(recLength*num=total):"+ ef.recLen+"*"+ef.recNum+" =" + ef.efFileSize);
                    break;

                case STATE_GET_EMAIL_T1_INFO:
                    if(rec.emailT1InfoList.size()>0) {
                        ef = rec.emailT1InfoList.get(0);
                        log("EMAIL T1 info(recLength*num=total):"+ ef.recLen+"*"+ef.recNum+" =" + ef.efFileSize);
                    }else {
                        log("No emailType1 file");
                    }
                    break;

                case STATE_GET_EMAIL_T2_INFO:
                    if(rec.emailT2InfoList.size() > 0) {
                        ef = rec.emailT2InfoList.get(0);
                        log("EMAIL T2 info(recLength*num=total):"+ ef.recLen+"*"+ef.recNum+" =" + ef.efFileSize);
                    } else {
                        log("No emailType2 file");
                    }
                    break;

                case STATE_GET_ANR_T1_INFO:
                    if(rec.anrT1InfoList.size()>0) {
                        ef = rec.anrT1InfoList.get(0);
                        log("ANR T1 info(recLength*num=total):"+ ef.recLen+"*"+ef.recNum+" =" + ef.efFileSize);
                    }else {
                        log("No anrType1 file");
                    }
                    break;

                case STATE_GET_ANR_T2_INFO:
                    if(rec.anrT2InfoList.size() > 0) {
                        ef = rec.anrT2InfoList.get(0);
                        log("ANR T2 info(recLength*num=total):"+ ef.recLen+"*"+ef.recNum+" =" + ef.efFileSize);
                    } else {
                        log("No anrType2 file");
                    }
                    break;

                default:
                    log("incorrect state");
                    break;
                }
            }
        }
        log("=============printEFDetailInfo END================");
    }

    /**
     * Loads the plain ADN file through the SIM records' ADN cache; the reply in
     * EVENT_LOAD_2G_ADN_DONE only logs the records.
     */
    void loadADN0(){
        log("load 2G ADN");
        // 0x6F3A: EF_ADN
        int ef_adn = 0x6F3A;
        recordsCache = phone.mSIMRecords.getAdnCache();
        recordsCache.requestLoadAllAdnLike(
                ef_adn, recordsCache.extensionEfForEf(ef_adn),
                obtainMessage(EVENT_LOAD_2G_ADN_DONE));
    }

    void loadADN(int adnIndex){
        log("loadADN");
        int efid = -1;

        if( adnIndex < pbrRecords.size() ) {
            UiccPbrRecord rec = pbrRecords.get(adnIndex);
            if( rec.ext1Info != null && rec.ext1Info.efid > 0 ){
                efid = rec.ext1Info.efid;
            }
        }

        if( efid > 0 ){
            phone.getIccFileHandler().loadEFLinearFixedAll(
                    efid,
                    myPbkDir,
                    obtainMessage(EVENT_LOAD_ALL_ADN_DONE));
        }
        else {
            log("!!!,no EF_ADN,shall stop");
        }
    }

    void loadExt1(int adnIndex){
        log("loadExt1");
        int efid = -1;

        if( adnIndex < pbrRecords.size() ){
            UiccPbrRecord rec = pbrRecords.get(adnIndex);
            if( rec.ext1Info != null && rec.ext1Info.efid >0 ){
                efid = rec.ext1Info.efid;
            }
        }

        if( efid > 0 ){
            phone.getIccFileHandler().loadEFLinearFixedAll(
                    efid,
                    myPbkDir,
                    obtainMessage(EVENT_LOAD_ALL_EXT1_DONE));
        }
    }

    /**
     * Starts a chain of whole-file reads that only log: ANR of the given set, then email and IAP
     * of the first set, each started from the previous one's completion in handleMessage.
     */
    void loadEFContent(int adnIndex){
        loadANR(adnIndex);
    }

    /**
     * A type1 ANR file is preferred; the type tag goes in arg1 so the completion can parse the
     * trailing link bytes of a type2 record.
     */
    void loadANR(int adnIndex){
        log("loadANR");
        int efid =-1;
        int eftype = UiccPbrRecord.USIM_PBK_EF_TYPE1_TAG;

        if( adnIndex < pbrRecords.size() ){
            UiccPbrRecord rec = pbrRecords.get(adnIndex);
            if( rec.anrT1InfoList.size() >0 ){
                efid = rec.anrT1InfoList.get(0).efid;
            } else if( rec.anrT2InfoList.size() > 0){
                eftype = UiccPbrRecord.USIM_PBK_EF_TYPE2_TAG;
                efid = rec.anrT2InfoList.get(0).efid;
            }
        }

        if( efid > 0 ){
            phone.getIccFileHandler().loadEFLinearFixedAll(
                    efid,
                    myPbkDir,
                    obtainMessage(EVENT_LOAD_ALL_ANR_DONE,eftype,0));

        }
    }

    void loadEmail(int adnIndex){
        log("loadEmail");
        int efid =-1;
        int eftype = UiccPbrRecord.USIM_PBK_EF_TYPE1_TAG;

        if( adnIndex < pbrRecords.size() ){
            UiccPbrRecord rec = pbrRecords.get(adnIndex);
            if( rec.emailT1InfoList != null )
                efid = rec.emailT2InfoList.get(0).efid;
            else if( rec.emailT2InfoList.size() > 0 ){
                efid = rec.emailT2InfoList.get(0).efid;
                eftype = UiccPbrRecord.USIM_PBK_EF_TYPE2_TAG;
            }
        }

        if( efid > 0 ){
            phone.getIccFileHandler().loadEFLinearFixedAll(
                    efid,
                    myPbkDir,
                    obtainMessage(EVENT_LOAD_ALL_EMAIL_DONE, eftype));
        }
    }

    /**
     * Its completion appends to iapCache and rebuilds emailT2Index.
     */
    void loadIAP(int adnIndex){
        log("loadIAP");
        int efid = -1;

        if( adnIndex < pbrRecords.size() ) {
            UiccPbrRecord rec = pbrRecords.get(adnIndex);
            if( rec.iapInfo != null && rec.iapInfo.efid > 0 ){
                efid = rec.iapInfo.efid;
            }
        }

        if( efid > 0 ){
            phone.getIccFileHandler().loadEFLinearFixedAll(
                    efid,
                    myPbkDir,
                    obtainMessage(EVENT_LOAD_ALL_IAP_DONE));
        }
    }

    /**
     * Returns the first unused record as a uid, (set << 8) | position, scanning sets in order; a
     * free record at position 3 of set 1 gives 259, and -1 means every set is full. The packing
     * holds only while a set has at most 256 ADN records.
     */
    int getFreeAdnLocation(){
        int s = pbrRecords.size();

        for(int i=0; i < s; i++){
            BitSet bs = adnBitmaps.get(i);

            int n = pbrRecords.get(i).adnInfo.recNum;
            int j = 0;
            while( j < n ){
                if( bs.get(j))
                    j++;
                else{
                    int adnIndex = i;
                    int location = j;
                    log("free ADN Location found:  "+  adnIndex +" : " + location);
                    return (adnIndex << 8) | location;
                }
            }
        }
        log("OOPS! No ADN space");
        return -1;
    }

    /**
     * Returns the one-based number of the first free EXT1 record, scanning the first set's record
     * count; with records 1 and 2 used it returns 3, and with none free it returns 0, since loc
     * stays -1.
     */
    int getFreeExtLocation(){
        int loc = -1;
        for(int i = 0; i < pbrRecords.get(0).ext1Info.recNum; i++){
            if ( ext1Bitmap.get(i))
                ;
            else{
                loc = i;
                log("OK we got an available EXT at " + loc);
                break;
            }
        }
        return loc + 1;
    }

    /**
     * Returns the zero-based position of the first unused type2 email record in the set, or -1
     * when all are used; callers add one for the card record number.
     */
    int getFreeEmailT2Location(int adnIndex){
        int loc = -1;

        BitSet bs = emailT2Bitmaps.get(adnIndex);
        for(int i =0; i< pbrRecords.get(adnIndex).emailT2InfoList.get(0).recNum; i++ ){
            if (bs.get(i))
                ;
            else
            {
                loc = i;
                log("OK we got an available emailEntry at " + loc);
                break;
            }
        }
        return loc;
    }

    /**
     * Reads the one-based email record number from the contact's cached IAP record; 0xFF turns
     * into -1, as does a first set without type2 email.
     */
    int getEmailT2Location(int adnIndex, int location){
        int loc = -1;
        byte[] data = iapCache.get(adnIndex).get(location);

        int emailSeq = getEmailT2Seq();
        if ( emailSeq >=0) {
            loc = 0xFF & data[emailSeq];
            if (loc == 0xFF)
                loc = -1;
            log("get email type2 location in IAP(" + location + "): "+Integer.toString(loc) +
                                    "emailT2Seq:" + emailSeq);

        }
        return loc;
    }

    /**
     * Changes the cached IAP bytes in place and returns the same array, so the cache shows the new
     * pointer before the card write completes.
     */
    byte[] updateIAPRecordWithEmail(int adnIndex, int location, int val){

        byte[] data = iapCache.get(adnIndex).get(location);

        int emailSeq = getEmailT2Seq();
        if ( emailSeq >=0) {
            log("to update email IAP:(" + emailSeq + ") to " + val);
            data[emailSeq] = (byte)(0xFF & val);
        }
        return data;
    }

    /**
     * Only makes sure the PBR file is loaded; the name and number are logged and nothing is
     * written.
     */
    void insertAdn(String name, String number){
        log("try to insertAdn," +"name: " + name + " number:" + number);
        loadPBR();

    }

    /**
     * The name room is the ADN record length less its 14 fixed bytes, from the first set; a
     * 28-byte record gives 14.
     */
    int getMaxNameLength(){
        if (maxNameLength < 0) {
            maxNameLength = pbrRecords.get(0).adnInfo.recLen - ADN_FOOTER_SIZE_BYTES;
        }
        return maxNameLength;
    }

    int getMaxNumberLength(){
		maxNumberLength = 20;
        return maxNumberLength;
    }

    /**
     * A type1 record holds only the email, while a type2 record keeps two link bytes at its end,
     * so 40-byte type2 records allow 38 characters; with no email file the value stays -1 and is
     * looked up again on each call.
     */
    int getMaxEmailLength(){
        if ( maxEmailLength < 0 ){
            if(pbrRecords.get(0).emailT1InfoList.size() > 0)
                maxEmailLength = pbrRecords.get(0).emailT1InfoList.get(0).recLen;
            else if(pbrRecords.get(0).emailT2InfoList.size() > 0)
                maxEmailLength = pbrRecords.get(0).emailT2InfoList.get(0).recLen - 2;
        }
        return maxEmailLength;
    }

    /**
     * Decodes the BCD number from byte 2 using the length in byte 1 and reads the EXT1 record from
     * byte 14, with 0xFF read as 0; for type2 the trailing SFI and record bytes are only logged.
     */
    String parseANR(byte[] data, boolean isType2){
        int anrExt1Record =  0;
        String anr = "";
        int numberLength = 0xFF & data[ANR_NUMBER_LENGTH_OFFSET];
        String number = PhoneNumberUtils.calledPartyBCDToString(data, ANR_NUMBER_OFFSET, numberLength);

        anrExt1Record = 0xFF & data[ANR_NUMBER_EXT1_OFFSET];
        if (anrExt1Record == 0xFF)
            anrExt1Record = 0;
        log("ANR: " + number + " Ext1:" +anrExt1Record);
        anr = number;

        if (isType2) {
            int sfi = 0xFF & data[data.length - 2];
            int recID = 0xFF & data[data.length - 1];
            log("Type2 ANR,(sfi-rec#):" +
                    Integer.toString(sfi,16) + " : " + recID);
        }
        return anr;
    }

    /**
     * Builds an ANR record: all bytes 0xFF, then the BCD form of at most 20 characters from byte 2
     * with its length in byte 1. For "12345" the BCD form is one TON/NPI byte plus 3 digit bytes,
     * so byte 1 is 4; an empty number leaves 0xFF there. ext_loc is stored in byte 14 as given.
     */
    byte[] buildAnrString(String number,int anrSize, int ext_loc ){
        byte[] data = new byte[anrSize];
        for(int i=0; i<anrSize;i++)
            data[i]= (byte)0xFF;
        int length = 0xFF;

        if((number!=null) && !(number.equals(""))){
            byte[] bcdNumber = PhoneNumberUtils.numberToCalledPartyBCD(
                        number.length() > 20 ? number.substring(0,20):number);

            System.arraycopy(bcdNumber,0,data,ANR_NUMBER_OFFSET,bcdNumber.length);
            length = bcdNumber.length;
        }
        data[ANR_NUMBER_LENGTH_OFFSET] = (byte)length;
        data[ANR_NUMBER_EXT1_OFFSET] = (byte) ext_loc;
        return data;
    }

    /**
     * Same as the version above except that byte 14 stays 0xFF.
     */
    byte[] buildAnrString(String number,int anrSize ){
        byte[] data = new byte[anrSize];
        for(int i=0; i<anrSize;i++)
            data[i]= (byte)0xFF;
        int length = 0xFF;

        if((number!=null) && !(number.equals(""))){
            byte[] bcdNumber = PhoneNumberUtils.numberToCalledPartyBCD(
                        number.length() > 20 ? number.substring(0,20):number);

            System.arraycopy(bcdNumber,0,data,ANR_NUMBER_OFFSET,bcdNumber.length);
            length = bcdNumber.length;
        }
        data[ANR_NUMBER_LENGTH_OFFSET] = (byte)length;
        return data;
    }

    /**
     * Builds an EXT1 record of type 2 holding at most 20 characters, or returns null for an empty
     * string. For "12345" the BCD form is 4 bytes; its 3 digit bytes go to bytes 2 to 4 and byte 1
     * holds 3.
     */
    public byte[] buildExtString(String ext_str,int recordSize ){
        byte[] extString = null;

        if((ext_str!=null) && !(ext_str.equals(""))){
            if(ext_str.length() > 20)  ext_str = ext_str.substring(0,20);
            extString = new byte[recordSize];
            for(int i=0; i<recordSize;i++)
                extString[i]= (byte)0xFF;

            // skip the TON/NPI byte of the BCD number
            byte[] bcdNumber = PhoneNumberUtils.numberToCalledPartyBCD(ext_str);
            System.arraycopy(bcdNumber,1,extString,2,bcdNumber.length-1);

            extString[0] = EXT_RECORD_TYPE_ADDITIONAL_DATA;
            extString[1] = (byte)(bcdNumber.length - 1);
            extString[extString.length - 1] = (byte)0xFF;
        }
        else{
            Log.w(LOG_TAG, "[buildExtString] Empty number");
        }
        return extString;
    }

    /**
     * Writes an ANR to the given one-based record of the first set's type1 ANR file; nothing is
     * written when that file is absent.
     */
    void writeAnrT1(String number, int index){
        log("insert ANR:" + number + " to location: " + index);
        if(pbrRecords.get(0).anrT1InfoList.size()>0){
            log("OK, we have AnrT1 file:");
            UiccEfInfo efinfo = pbrRecords.get(0).anrT1InfoList.get(0);
            int efid = efinfo.efid;
            int recSize =efinfo.recLen;
            byte[] data = buildAnrString(number, recSize );
            phone.getIccFileHandler().updateEFLinearFixed(
                    efid, myPbkDir,
                    index, data,
                     null, obtainMessage(EVENT_UPDATE_ANR_DONE));
        }
    }

    /**
     * Reads bytes up to the first 0xFF, never looking at the last two bytes even for type1
     * records, and decodes them with the platform's default charset.
     */
    String parseEmail(byte[] data, boolean isType2){
        int len = 0;

        for(int i = 0; i < (data.length - 2); i++ )
        {
            if (data[i] != (byte) 0xFF) {
                len++;
            }
            else
                break;
        }

        String email = new String(data,0, len);

        log("Email: " + email+" Length="+len);

        if (isType2) {

            int sfi = 0xFF & data[data.length - 2];
            int recID = 0xFF & data[data.length - 1];
            log("Type2 Email,(sfi-rec#):" +
                    Integer.toString(sfi,16) + " : " + recID);
        }

        return email;
    }

    /**
     * Stores each character's low eight bits and pads with 0xFF; the email must not be longer than
     * the record, which verifyInput's limit ensures. For type2 records the caller overwrites the
     * last two bytes with the link, room that the limit of record length minus 2 leaves free.
     */
    byte[] buildEmailString(String email, int emailRecLength ){
        byte[] data = new byte[emailRecLength];
        for(int i=0; i<emailRecLength;i++)
            data[i]= (byte)0xFF;
        for(int j=0; j<email.length();j++)
            data[j] = (byte)email.charAt(j);

        return data;
    }

    /**
     * Turns each IAP byte into an unsigned value, so 0xFF reads as 255.
     */
    int[] parseIAP(byte[] data){
        int len = data.length;
        log("# of elments in IAP: " + len);
        int[] res = new int[len];
        StringBuffer sb = new StringBuffer("IAP rec: ");
        for(int i=0; i<len;i++){
            res[i] = 0xFF & data[i];
            sb.append(res[i]);
            sb.append(" ");
        }
        log(sb.toString());
        return res;
    }

     /**
      * Main load and reply handler. A load failure clears what was loaded and replies with error
      * 16, so a later request loads again.
      */
     public void handleMessage(Message msg){
        AsyncResult ar = null;
        boolean taskFinished = false;
        Object result = null;
        Throwable ex=null;

        switch(msg.what){
        case EVENT_DETECT_PBR_INFO:
            log("EVENT_DETECT_PBR_INFO");
            ar = (AsyncResult)msg.obj;
            if (ar.exception != null) {
                    ar.exception.printStackTrace();
                    log("No PBR existed:" + ar.exception.toString());
                    return;
            }

            int[] recInfo  = (int [])ar.result;
            // A record size reply must hold record length, file size and record count.
            if (recInfo.length != 3) {
                log("get wrong EF info");
                break;
            }
            SystemProperties.set("gsm.sim.cardtype", "2");
            log("EF info: recLength,count,file size: "+
                    recInfo[0]+ " * " + recInfo[2] + "=" + recInfo[1]);
            break;

        case EVENT_GET_PBR_DONE:
            log("EVENT_GET_PBR_DONE");
            ar = (AsyncResult)msg.obj;
            if (ar.exception != null) {
                    ar.exception.printStackTrace();
                    log("EVENT_GET_PBR_DONE"+ar.exception.toString());
                    reset();
                    notifyErrorResult(UiccConstants.ERROR_USIM_GENERIC);
                    return;
            }
            ArrayList<byte[]> data = (ArrayList<byte[]>)ar.result;
            log("We have " + data.size() + " PBR record");

            // The list object is kept across loads and refilled, so code holding it sees the new
            // records.
            if( pbrRecords == null)
                pbrRecords = new ArrayList<UiccPbrRecord>(data.size());
            else
                pbrRecords.clear();

            int adnTotal = 0;
            int s = data.size();
            for(int i=0; i<s; i++){
                log("Processing PBR record #" + Integer.toString(i+1) );
                UiccPbrRecord pbrRecord = new UiccPbrRecord();
                pbrRecord.parse(data.get(i));
                // Sets without an ADN file are dropped, so a list position may differ from the PBR
                // record number.
                if( pbrRecord.adnInfo != null ){
                    pbrRecords.add(pbrRecord);
                    adnTotal += pbrRecord.adnInfo.recNum;
                }
            }
            loadEFInfo();
            break;

        case EVENT_FETCH_EF_INFO:
            ar = (AsyncResult)msg.obj;
            // A failed size request drops everything loaded so far, sets the phase back to -1 and
            // replies with the generic error.
            if (ar.exception != null) {
                    ar.exception.printStackTrace();
                    log("load failed" + ar.exception.toString());
                    reset();
                    notifyErrorResult(UiccConstants.ERROR_USIM_GENERIC);
                    return;
            }

            recInfo = (int [])ar.result;
            if( recInfo.length != 3){
                log("get wrong EF record size format");
                break;
            }
            log("EF info: recLength,count,file size: "+
                    recInfo[0]+ " * " + recInfo[2] + "=" + recInfo[1]);
            processEFDetailInfo(recInfo);
            break;

        case EVENT_FETCH_EF_DATA:
            ar = (AsyncResult)msg.obj;
            if (ar.exception != null) {
                ar.exception.printStackTrace();
                log("load failed" + ar.exception.toString());
                reset();
                notifyErrorResult(UiccConstants.ERROR_USIM_GENERIC);
                return;
            }
            data = (ArrayList<byte[]>)ar.result;
            UiccEfInfo ef = (UiccEfInfo)ar.userObj;

            processEFData(ef, data);
            // The state advances only after the data is parsed.
            this.fetchEFState ++;
            loadEFInfo();
            break;

         // Completion in the logging-only chain: parses and logs every email record, then starts
         // the IAP read of the first set.
         case EVENT_LOAD_ALL_EMAIL_DONE:
            ar = (AsyncResult)msg.obj;
            if (ar.exception != null) {
                    ar.exception.printStackTrace();
                    log("load failed" + ar.exception.toString());
                    return;
            }
            data = (ArrayList<byte[]>)ar.result;
            int eftype = msg.arg1;
            log("We have " + data.size() + " Email records,for EF type: 0x" +
                    Integer.toString(eftype, 16) );
            boolean isType2;
            if( eftype == UiccPbrRecord.USIM_PBK_EF_TYPE2_TAG )
                isType2 = true;
            else
                isType2 = false;

            s = data.size();
            for(int i=0; i < s; i++){
               String email = parseEmail(data.get(i), isType2);
                log("EMAIL # " + i +" " +email  );
            }
            loadIAP(0);
            break;

         // Completion in the logging-only chain: parses and logs every ANR record, then starts the
         // email read of the first set.
         case EVENT_LOAD_ALL_ANR_DONE:
            ar = (AsyncResult)msg.obj;
            if (ar.exception != null) {
                    ar.exception.printStackTrace();
                    log("load failed" + ar.exception.toString());
                    return;
            }
            data = (ArrayList<byte[]>)ar.result;
            eftype = msg.arg1;
            log("We have " + data.size() + " ANR records,for EF type: 0x" +
                    Integer.toString(eftype, 16) );

            if( eftype == UiccPbrRecord.USIM_PBK_EF_TYPE2_TAG )
                isType2 = true;
            else
                isType2 = false;

            s = data.size();
            for(int i=0; i < s; i++){
               String number = parseANR(data.get(i), isType2);
                log("ANR: " + i +" number: " + number  );
            }

            loadEmail(0);
            break;
        // Parses each record into an AdnRecord, appends the list as a new entry of adnCache and
        // starts the EXT1 read of the first set.
        case EVENT_LOAD_ALL_ADN_DONE:
            ar = (AsyncResult)msg.obj;
            if (ar.exception != null) {
                    ar.exception.printStackTrace();
                    log("load failed" + ar.exception.toString());
                    return;
            }
            data = (ArrayList<byte[]>)ar.result;
            log("We have " + data.size() + " ADN records");
            ArrayList<AdnRecord> adns = new ArrayList<AdnRecord>(data.size());

            s = data.size();
            for(int i=0; i < s; i++){
               AdnRecord adn = new AdnRecord(data.get(i));
                adns.add(adn);
               log("ADN: " + i +" number: " + adn.getNumber() +
                     " name: " + adn.getAlphaTag() );
            }
            adnCache.add(adns);
            loadExt1(0);

            break;

        // Appends the raw IAP records and copies each record's email pointer into emailT2Index;
        // the pointer is copied only when the first set has a type2 email file.
        case EVENT_LOAD_ALL_IAP_DONE:
            ar = (AsyncResult)msg.obj;
            if (ar.exception != null) {
                    ar.exception.printStackTrace();
                    log("load failed" + ar.exception.toString());
                    return;
            }
            data = (ArrayList<byte[]>)ar.result;
            iapCache.add(data);
            int total = data.size();
            log("We have " + total + " IAP records");
            int emailT2Seq = getEmailT2Seq();
            if ( emailT2Seq >= 0 ){
                emailT2Index = new int[total];
                log("email index in IAP:" + emailT2Seq + " for PBR set " + curPbrIndex);
            }
            s = total;
            for(int i=0; i < s; i++){
                byte[] pos = data.get(i);
                StringBuffer sb = new StringBuffer("Got IAP: "+i + " ");
                for(int j =0; j < pos.length; j++ ){
                    int nPos = 0xFF & pos[j];
                    if ( j == emailT2Seq ) {
                        sb.append("add emailIndex: " + nPos);
                        emailT2Index[i] = nPos;
                    }
                    sb.append(nPos);
                    sb.append(" ");
                }
                log(sb.toString());
            }

            log("============loading done=================");
            break;

        // Every file of the current set has been read: its entries are merged, then the next set
        // is loaded from its first step, or, after the last set, the phase becomes 2, the ready
        // intent is sent and the caller gets the contact list.
        case EVENT_FETCH_EF_INFO_DONE:
            assembleUsimEntries();
            curPbrIndex ++;
            if(curPbrIndex < pbrRecords.size() ){
                log("move down to the next set of ADN:" + curPbrIndex);
                fetchEFState = STATE_GET_ADN_INFO;
                loadEFInfo();
            }
            else{
                log("======== OK, we have finished sync here=========");
                usimAdnPhase = 2;
                broadcastUiccAdnStateChangedIntent(usimAdnPhase);
                notifySyncResult();
            }
            break;

        case  EVENT_LOAD_2G_ADN_DONE:
            log("EVENT_LOAD_2G_ADN_DONE");
            ar = (AsyncResult)msg.obj;
            if (ar.exception == null) {
                ArrayList<AdnRecord> ADNs = (ArrayList<AdnRecord>)ar.result;

                int n = ADNs.size();
                log("We have "  + n + " ADN records");
                s=ADNs.size();
                for( int i=0; i < s; i++ ){
                    AdnRecord adnEntry = ADNs.get(i);
                    log("ADN: " + i +" number: " + adnEntry.getNumber() +
                         " name: " + adnEntry.getAlphaTag() );
                }
            } else {
                ar.exception.printStackTrace();
                log("Cannot load ADN records");
            }
            break;

        // Writer replies: the cache is updated first, then the caller gets a reply with an
        // exception when resultCode is not zero and {0} otherwise.
        case EVENT_INSERT_USIM_CONTACT_DONE:
        case EVENT_UPDATE_USIM_CONTACT_DONE:
        case EVENT_DELETE_USIM_CONTACT_DONE:

            taskFinished = true;
            log("TaskFinished,for operation:"+msg.what);
            ar = (AsyncResult)msg.obj;

            this.updateLocalCache(ar,msg.what);
            if (ar.exception == null) {
                UsimContactWriterResult results = (UsimContactWriterResult)ar.result;
                notifyErrorResult(results.resultCode);
                return;
            }
            ex = ar.exception;
            ar.exception.printStackTrace();
            log("exception in update USIM contact");
            break;

        case EVENT_UPDATE_EMAIL_DONE:
            writeAnrT1("23456",1);
            break;

        case EVENT_UPDATE_EF_GET_INFO_DONE:
            ar = (AsyncResult)msg.obj;
            if (ar.exception != null) {
                    ar.exception.printStackTrace();
                    log("load failed" + ar.exception.toString());
                    return;
            }
            int [] recordSize  = (int [])ar.result;
            if(recordSize.length != 3){
                log("get wrong EF record size format");
                break;
            }

            log("ADN info: (len*num=total) " + recordSize[0] +
                    " * " + recordSize[2] + " = " + recordSize[1]);
            break;

        case EVENT_UPDATE_RECORD_DONE:

            ar = (AsyncResult)msg.obj;
            if (ar.exception != null) {
                    ar.exception.printStackTrace();
                    log("failed to EVENT_UPDATE_RECORD_DONE" + ar.exception.toString());
                    return;
            }
            break;
        default:
            break;
        }
        if (taskFinished) {
            sendResult(result,ex);
        }
    }

    /**
     * Fills the stored reply with the result and exception, sends it and clears it; with no stored
     * reply only a log is written.
     */
    private void sendResult(Object result, Throwable ex){
        log("taskFinished,send result now");
        if(userResponse == null  )
            log("OOPS,no userResponse ");
        else{
        log("taskFinished,send result now" + result.toString()  );
        AsyncResult.forMessage(userResponse, result, ex);
        userResponse.sendToTarget();
        userResponse = null;
        }
    }

    /**
     * Parses one file's records into the cache that matches its tag; ADN records get uids and a
     * bitmap, IAP and EXT1 records set up the email pointers and the extension bitmap, and ANR and
     * email records wait in scratch lists for assembleUsimEntries.
     */
    void processEFData(UiccEfInfo efinfo , ArrayList<byte[]> data){
        switch( efinfo.eftag ){
        case UiccConstants.USIM_EF_TAG_ADN:
            // Bit i is set for each non-empty record, so the free count grows by the record count
            // less the bits set.
            BitSet bs = new BitSet(data.size());
            log("ADN bitmap "+ this.curPbrIndex + " size: " + bs.size());
            adnBitmaps.add(bs);

            ArrayList<AdnRecord> adns = new ArrayList<AdnRecord>(data.size());
            int s = data.size();
            for(int i=0; i < s; i++){
               AdnRecord adn = new AdnRecord(data.get(i));
               // uid encodes PBR set index in the high byte and record location in the low byte
               int uid = ( this.curPbrIndex << 8 ) | i ;
               adn.setUid( uid );
               adns.add(adn);
               boolean empty = adn.isEmpty();
               int index = i + this.curAdnLocationBase;
               if (empty)
                  log("Empty ADN " + index);
               else {
                   bs.set(i);
                   log("ADN: " + index +" number: " + adn.getNumber() +
                         " name: " + adn.getAlphaTag() );
               }
            }
            adnCache.add(adns);
            // Phase 1 is reached with the first ADN file parsed, and the phase-1 intent is sent
            // once.
            if ( usimAdnPhase == 0) {
                usimAdnPhase = 1;
                broadcastUiccAdnStateChangedIntent(usimAdnPhase);
            }

            // 250 records with 40 in use add 210 to the free count.
            this.freeAdnCount += ( data.size() - bs.cardinality() );
            SystemProperties.set("gsm.sim.freeAdn", Integer.toString(freeAdnCount));
            log("we have " + bs.cardinality() + "/" + data.size() +
                    " used adn entries," + this.freeAdnCount + " free");
            log("============loading ADN done=================");
            break;

        case UiccConstants.USIM_EF_TAG_IAP:
            int total = data.size();
            log("We have " + data.size() + " IAP records");
            iapCache.add(data);
            int emailT2Seq = getEmailT2Seq();
            if ( emailT2Seq >= 0 ){
                // Entries start at 0xFF, meaning no email, until their IAP byte is copied in
                // below.
                emailT2Index = new int[total];
                for( int i = 0 ; i < total ; i++ )
                    emailT2Index[i] = 0xFF;

                log("email index in IAP:" + emailT2Seq + " for PBR set " + curPbrIndex);
            }
            s = data.size();
            for(int i=0; i < s; i++){
                int [] pos = parseIAP(data.get(i));
                StringBuffer sb = new StringBuffer("Got IAP: "+i + " ");
                for(int j =0; j < pos.length; j++ ){
                    if ( j == emailT2Seq ) {
                        sb.append("emailIndex: ");
                        emailT2Index[i] = pos[j];
                    }
                    sb.append(pos[j]);
                    sb.append(" ");
                }
                log(sb.toString());
            }
            log("============loading IAP done=================");
            break;

        case UiccConstants.USIM_EF_TAG_EXT1:
            this.ext1Bitmap = new BitSet(data.size());
            s = data.size();
            for(int i=0; i < s; i++){
                String extension = AdnRecord.parseExt1(data.get(i));
                this.extList.add(extension);
                if(!extension.equals(""))
                    this.ext1Bitmap.set(i);
                log("Ext1: " + i + " number: " + extension);
            }
            // Replaced rather than added to, matching the bitmap that is rebuilt for each EXT1
            // file.
            this.freeExt1Count = data.size() - this.ext1Bitmap.cardinality();

            break;

        case UiccConstants.USIM_EF_TAG_ANR:
            int eftype = efinfo.efFileType;
            log("We have " + data.size() + " ANR records,for EF type: 0x" +
                    Integer.toString(eftype, 16) );
            this.anrBuffer = data;


            break;

        case UiccConstants.USIM_EF_TAG_EMAIL:
            eftype = efinfo.efFileType;
            log("We have " + data.size() + " Email records,for EF type: 0x" +
                    Integer.toString(eftype, 16) );
            boolean isType2;
            if( eftype == UiccPbrRecord.USIM_PBK_EF_TYPE2_TAG )
                isType2 = true;
            else
                isType2 = false;
            // A type2 file gets an empty bitmap here; assembleEmail sets the bits of the records
            // the IAP points to.
            if( isType2 ){
                bs = new BitSet(data.size());
                log("add emailT2Bitmap " + curPbrIndex + ",size:"+bs.size());
                emailT2Bitmaps.add(bs);
            }
            s = data.size();
            for(int i=0; i < s; i++){
               String email = parseEmail(data.get(i), isType2);
               this.emailList.add(email);
               log("EMAIL: " + i + email );
            }

            break;

        default:
            log("File not interested: "+ Integer.toString(efinfo.efid,16));
        }

    }

    /**
     * Logs every non-empty cached contact and their total.
     */
    void printContactList(){
        log("===================Begin printContactList===============");

        int total = 0;

        for(int i=0; i< this.adnCache.size(); i++) {
             for( int j =0; j < adnCache.get(i).size(); j++) {
                 AdnRecord adn = adnCache.get(i).get(j);
                 if( !adn.isEmpty() ) {
                     total++;
                     log("ADN " + adn.getAdnIndex() +"-"+
                                             adn.getAdnLocation()+
                            " name: " + adn.getAlphaTag() +
                            " number: " + adn.getNumber()+
                            " ANR: " + adn.getAnr() +
                            " Email: " + adn.getEmail());
                 }
             }
        }
        log("total: " + total +" contacts");

        log("===================End printContactList===============");

    }
    /**
     * Merges the scratch lists into the current set's ADN records and then empties them; it must
     * run before curPbrIndex moves to the next set, since every step reads that index.
     */
    private void assembleUsimEntries(){

        log("===========begin to assembleUsimEntries " +
                                curPbrIndex + "=============");
        assemblePrimaryNumber();
        assembleEmail();
        assembleAnr();
        this.emailList.clear();
        this.anrBuffer.clear();
        this.extList.clear();

        this.curAdnLocationBase += pbrRecords.get(curPbrIndex).adnInfo.recNum;

        log("ADN location base changed to: " + this.curAdnLocationBase);
        log("===========end of assembleUsimEntries =============");
    }

    /**
     * Sums the type2 email record counts of the sets before the current one; every such set must
     * have a type2 email file.
     */
    private int getEmailBase(int adnIndex){
        int emailBase = 0;
        for (int i = 0; i < this.curPbrIndex;i++){
            emailBase += pbrRecords.get(i).emailT2InfoList.get(0).recNum;
        }
        return emailBase;
    }

    /**
     * Appends the extension text to each number whose one-based EXT1 record lies within extList,
     * so record 2 adds extList entry 1.
     */
    void assemblePrimaryNumber() {
        for(int i=0; i< this.adnCache.get(this.curPbrIndex).size(); i++) {
            AdnRecord adn = this.adnCache.get(this.curPbrIndex).get(i);

            if (adn.hasExtendedRecord() && adn.getExtRecord() > 0
                    && adn.getExtRecord() <= this.extList.size()) {
                String number = adn.getNumber();
                number += this.extList.get(adn.getExtRecord() - 1);
                log("we get a long primary number(" +
                        adn.getNumber().length() + "): " + adn.getNumber());
                adn.setNumber(number);
            }
         }
    }
    /**
     * Type1 emails are matched by position, so email record i belongs to ADN record i. Type2
     * emails go through emailT2Index: a value of 3 for ADN record 7 gives it emailList entry 2 and
     * sets bit 2, 0xFF means no email, and values beyond the record count are only logged.
     */
    private void assembleEmail(){
        log("===========begin to assembleEmail " + curPbrIndex + "=============");
        UiccPbrRecord rec = pbrRecords.get(this.curPbrIndex);
        if (rec.emailT1InfoList.size() > 0 ) {
            log("# of Email T1: " + emailList.size());

            for (int i=0; i< emailList.size(); i ++){
                String email = emailList.get(i);
                if (!email.equals(""))
                    this.adnCache.get(this.curPbrIndex).get(i).setEmail(email);
            }
        } else if( rec.emailT2InfoList.size() > 0 ){
            int nRecords = rec.emailT2InfoList.get(0).recNum;
            log("# of Email T2: " + nRecords);
            if ( this.emailT2Index == null ) {
                log("Critical error: no Email type2 index");
            } else {
                BitSet bs = this.emailT2Bitmaps.get(this.curPbrIndex);
                for ( int i = 0; i < this.emailT2Index.length; i++ ) {
                    int index = this.emailT2Index[i];
                    if( 0xFF == index )
                        log("unused location: " + i );
                    else if( index > 0 && index <= nRecords ) {
                        bs.set(index -1);
                        String email = emailList.get(index - 1);
                        if (!email.equals(""))
                            this.adnCache.get(this.curPbrIndex).get(i).setEmail(email);
                    } else
                        log("OOPS, email index in IAP is out of range:" + index );
                }
                log("We have " + bs.cardinality() + " used emails entries");
            }
        }
    }

    /**
     * Only a type1 ANR file is merged, record i going to ADN record i; an EXT1 byte of 0, 0xFF or
     * beyond extList adds no extension.
     */
    private void assembleAnr(){
        log("===========begin to assembleAnr " + curPbrIndex + "=============");
        UiccPbrRecord rec = pbrRecords.get(this.curPbrIndex);
        if (rec.anrT1InfoList.size() >0 ){
            log("# of ANR T1: " + this.anrBuffer.size());

            for(int i=0; i < this.anrBuffer.size(); i++){
                byte[] data = this.anrBuffer.get(i);
                int numberLength = 0xFF & data[ANR_NUMBER_LENGTH_OFFSET];
                String anr = PhoneNumberUtils.calledPartyBCDToString(data,
                        ANR_NUMBER_OFFSET, numberLength);
                log("ANR: " + anr);
                int extRecord = 0xFF & data[ANR_NUMBER_EXT1_OFFSET] ;
                if( extRecord == 0xFF || extRecord == 0 ||
                        extRecord > this.extList.size())
                    ;
                else {
                    anr += this.extList.get(extRecord - 1);
                    log("We get a long ANR(" + anr.length() + "):" + anr);
                }
                if(!anr.equals("")) {
                  this.adnCache.get(this.curPbrIndex).get(i).setAnr(anr);
                  // The raw EXT1 byte is kept as the contact's ANR extension record, so 0xFF or 0
                  // stand for none.
                  this.adnCache.get(this.curPbrIndex).get(i).setAnrExtRecord(extRecord);
                }
            }
        }
    }

    /**
     * Applies a finished write to the cache. An insert marks the record used unless it failed for
     * lack of space, an insert or update copies the written values into the cached record, and a
     * delete clears both the bit and the cached record.
     */
    void updateLocalCache(AsyncResult ar , int event){
        AdnRecord adn = (AdnRecord)ar.userObj;
        UsimContactWriterResult result = (UsimContactWriterResult)ar.result;

        int adnIndex = adn.getAdnIndex();
        int location = adn.getAdnLocation();

        AdnRecord adnOld = this.adnCache.get(adnIndex).get(location);

        switch (event){
            case EVENT_INSERT_USIM_CONTACT_DONE:
                log("EVENT_INSERT_USIM_CONTACT_DONE");
                if (UiccConstants.ERROR_USIM_ADN_FULL == result.resultCode)
                    ;
                else
                    this.adnBitmaps.get(adnIndex).set(location);
                break;

            case EVENT_UPDATE_USIM_CONTACT_DONE:
                log("EVENT_UPDATE_USIM_CONTACT_DONE");
                break;

            case EVENT_DELETE_USIM_CONTACT_DONE:
                log("EVENT_DELETE_USIM_CONTACT_DONE");
                this.adnBitmaps.get(adnIndex).clear(location);
                adnOld.clear();
                return;
        }

        log("update local cache now");
        if (result.resultAdn != null ) {
            log("resulted ADN:" + result.resultAdn.toString());
            adnOld.copyFrom(result.resultAdn);
        }
    }

    /**
     * Collects the cached non-empty contacts of every set in order and sends them as the reply;
     * the list holds the cached objects themselves.
     */
    void notifySyncResult(){
        ArrayList<AdnRecord> adns = new ArrayList<AdnRecord>();
        for(int i=0; i< this.adnCache.size(); i++) {
            for( int j =0; j < adnCache.get(i).size(); j++) {
                AdnRecord adn = adnCache.get(i).get(j);

                if( !adn.isEmpty() ) {
                    adns.add(adn);
                    log("ADN " + adn.getAdnIndex() +"-"+
                                            adn.getAdnLocation()+
                            " name: " + adn.getAlphaTag() +
                            " number: " + adn.getNumber()+
                            " ANR: " + adn.getAnr() +
                            " Email: " + adn.getEmail());
                }
            }
        }
        log("total: " + adns.size() +" contacts");
        sendResult(adns,null);
    }

    /**
     * A zero code replies with {0} and no exception; any other code is logged, broadcast, stored
     * in settings and sent with an IccException.
     */
    void notifyErrorResult(int errorCode){
        int result[] = new int[1];
        result[0] = errorCode;
        Exception ex = null;
        if (errorCode!=0){
            String errStr = "Error Code:0x"+ Integer.toString(errorCode, 16);
            log(errStr);
            broadcastUiccFailure(errorCode);
            ex = new IccException(errStr);
        }
        sendResult(result,ex);
    }

    /**
     * The action string carries the phase, so phase 2 sends USIM_ADN_PHASE2_READY as a sticky
     * broadcast to all users.
     */
    void broadcastUiccAdnStateChangedIntent(int phase) {
        final String msg = "USIM_ADN_PHASE" + phase +"_READY";
        Intent intent = new Intent(msg);
        log("Broadcasting intent " +msg + " " + phase);
        ActivityManagerNative.broadcastStickyIntent(intent, null, android.os.UserHandle.USER_ALL);
    }


    /**
     * The code is stored in the system setting sim_error_code and sent as an extra of a sticky
     * broadcast to all users.
     */
    void broadcastUiccFailure(int errorCode) {
        final String msg = "USIM_ADN_ERROR";
        Intent intent = new Intent(msg);
        intent.putExtra("errorCode", errorCode);
        Settings.System.putInt(phone.getContext().getContentResolver(), "sim_error_code", errorCode);
        log("Broadcasting uicc error intent " + msg + " " + errorCode);
        ActivityManagerNative.broadcastStickyIntent(intent, null, android.os.UserHandle.USER_ALL);
    }

    /**
     * The body is empty, so every log call in this class produces no output, though its message
     * string is still built.
     */
    private void log(String msg){
    }
}
