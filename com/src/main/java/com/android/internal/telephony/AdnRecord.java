package com.android.internal.telephony;

import android.telephony.PhoneNumberUtils;

import com.android.internal.telephony.uicc.IccUtils;

import java.io.UnsupportedEncodingException;

/**
 * One phonebook contact: an ADN record (3GPP TS 51.011 10.5.1, TS 31.102 4.4.2.3) with the USIM
 * fields that belong to it (email, additional number) and the EXT1 records holding the digits
 * beyond 20 of its number and of its additional number.
 *
 * ADN record of X bytes: alpha identifier in bytes 0..X-15, padded with 0xFF; byte X-14 is the
 * length of the BCD number with its TON/NPI byte; bytes X-13..X-3 hold TON/NPI and 10 BCD bytes;
 * byte X-2 is the capability id and byte X-1 the EXT1 record number (0xFF: none). The name is
 * kept in EUC-KR (the phone's name length checks count EUC-KR bytes); a UCS2 coded name (first
 * byte 0x80, 0x81 or 0x82) is read too.
 *
 * The uid places the record on the card: PBR set index in the high byte, zero-based record in
 * that set's ADN file in the low byte.
 */
public class AdnRecord {
    /**
     * The footer is 1 length byte, 11 number bytes (TON/NPI and 10 BCD), 1 capability byte and 1
     * EXT1 byte: 1 + 11 + 1 + 1 = 14.
     */
    static final int FOOTER_SIZE_BYTES = 14;
    /**
     * Counts the TON/NPI byte together with the BCD bytes.
     */
    static final int MAX_NUMBER_SIZE_BYTES = 11;
    /**
     * Ten BCD bytes hold two digits each.
     */
    static final int MAX_NUMBER_DIGITS = 20;
    static final int EXT_RECORD_TYPE_ADDITIONAL_DATA = 2;
    /**
     * Only the low two bits of byte 0 give the EXT1 record type.
     */
    static final int EXT_RECORD_TYPE_MASK = 3;
    /**
     * Ten BCD bytes, so one EXT1 record carries at most 20 more digits.
     */
    static final int MAX_EXT_CALLED_PARTY_LENGTH = 10;

    String alphaTag = "";
    String number = "";
    String email = "";
    String anr = "";
    // digits beyond MAX_NUMBER_DIGITS, to be written into EXT1 records
    String numberExt = "";
    String anrExt = "";
    /**
     * 0xFF means no EXT1 record is linked.
     */
    int extRecord = 0xFF;
    int anrExtRecord = 0xFF;
    /**
     * Zero, that is set 0 record 0, until setUid or copyFrom sets it.
     */
    int uid;

    public AdnRecord(String alphaTag, String number) {
        this.alphaTag = alphaTag;
        this.number = number;
    }

    /**
     * The record must hold at least the 14 footer bytes. In a 28-byte record the name is bytes
     * 0..13 and the footer starts at byte 14.
     */
    public AdnRecord(byte[] record) {
        int footerOffset = record.length - FOOTER_SIZE_BYTES;
        if ((record[0] & 0xFF) >= 0x80 && (record[0] & 0xFF) <= 0x82) {
            alphaTag = IccUtils.adnStringFieldToString(record, 0, footerOffset);
        } else {
            int len = 0;
            // The name ends at the first 0xFF or at the footer, whichever comes first.
            while (len < footerOffset && record[len] != (byte) 0xFF)
                len++;
            alphaTag = decodeName(record, len);
        }
        int numberLength = 0xFF & record[footerOffset];
        // A free record has 0xFF here, which is above 11, so number stays "".
        if (numberLength <= MAX_NUMBER_SIZE_BYTES) {
            number = PhoneNumberUtils.calledPartyBCDToString(record, footerOffset + 1, numberLength);
        }
        // Byte X-2, the capability id, is not kept.
        extRecord = 0xFF & record[record.length - 1];
    }

    /**
     * Digits of an EXT1 record of type "additional data": byte 0 is the type, byte 1 the count of
     * BCD bytes that follow from byte 2. Any other record, a free one included, gives "".
     */
    public static String parseExt1(byte[] data) {
        if ((data[0] & EXT_RECORD_TYPE_MASK) != EXT_RECORD_TYPE_ADDITIONAL_DATA
                || (0xFF & data[1]) > MAX_EXT_CALLED_PARTY_LENGTH)
            return "";
        return PhoneNumberUtils.calledPartyBCDFragmentToString(data, 2, 0xFF & data[1]);
    }

    /**
     * The ADN record of recordSize bytes for this contact: at most 20 digits of the number (the
     * rest lives in the EXT1 record this record links to). An empty contact gives a free record
     * (all 0xFF); a name longer than the alpha identifier gives null.
     */
    public byte[] buildAdnString(int recordSize) {
        int footerOffset = recordSize - FOOTER_SIZE_BYTES;
        byte[] adnString = new byte[recordSize];
        // Starting from all 0xFF gives the padding for unused name bytes and unused BCD bytes, and
        // for the capability id.
        for (int i = 0; i < recordSize; i++)
            adnString[i] = (byte) 0xFF;
        if (isEmpty())
            return adnString;

        byte[] name = encodeName(alphaTag);
        // A name of exactly footerOffset bytes still fits.
        if (name.length > footerOffset)
            return null;
        System.arraycopy(name, 0, adnString, 0, name.length);
        if (!number.equals("")) {
            // "0123456789" gives a TON/NPI byte and 5 BCD bytes, 6 in all, so the length byte is
            // 6. Twenty digits give 11 bytes and fill the whole number field.
            byte[] bcdNumber = PhoneNumberUtils.numberToCalledPartyBCD(number.length() > MAX_NUMBER_DIGITS
                    ? number.substring(0, MAX_NUMBER_DIGITS) : number);
            System.arraycopy(bcdNumber, 0, adnString, footerOffset + 1, bcdNumber.length);
            adnString[footerOffset] = (byte) bcdNumber.length;
        }
        // The EXT1 link is written even when the number is empty.
        adnString[recordSize - 1] = (byte) extRecord;
        return adnString;
    }

    static byte[] encodeName(String name) {
        try {
            return name.getBytes("EUC-KR");
        } catch (UnsupportedEncodingException e) {
            // Falls back to the platform default charset, so the name is then measured in that
            // charset's bytes.
            return name.getBytes();
        }
    }

    static String decodeName(byte[] data, int len) {
        try {
            return new String(data, 0, len, "EUC-KR");
        } catch (UnsupportedEncodingException e) {
            return new String(data, 0, len);
        }
    }

    public boolean isEmpty() {
        // The EXT parts and EXT1 links do not count, so a contact holding only those is empty.
        return alphaTag.equals("") && number.equals("") && email.equals("") && anr.equals("");
    }

    /** Same name and number; null counts as empty. */
    public boolean isEqual(AdnRecord adn) {
        return sameText(alphaTag, adn.alphaTag) && sameText(number, adn.number);
    }

    private static boolean sameText(String a, String b) {
        return (a == null ? "" : a).equals(b == null ? "" : b);
    }

    /** Empties the contact; its place on the card (uid) stays. */
    public void clear() {
        alphaTag = number = email = anr = numberExt = anrExt = "";
        extRecord = anrExtRecord = 0xFF;
    }

    public void copyFrom(AdnRecord adn) {
        alphaTag = adn.alphaTag;
        number = adn.number;
        email = adn.email;
        anr = adn.anr;
        numberExt = adn.numberExt;
        anrExt = adn.anrExt;
        extRecord = adn.extRecord;
        anrExtRecord = adn.anrExtRecord;
        // The uid is copied too, so the target takes the source's place on the card.
        uid = adn.uid;
    }

    public String getAlphaTag() {
        return alphaTag;
    }

    public void setAlphaTag(String alphaTag) {
        this.alphaTag = alphaTag;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAnr() {
        return anr;
    }

    public void setAnr(String anr) {
        this.anr = anr;
    }

    public String getNumberExt() {
        return numberExt;
    }

    public void setNumberExt(String numberExt) {
        this.numberExt = numberExt;
    }

    public String getAnrExt() {
        return anrExt;
    }

    public void setAnrExt(String anrExt) {
        this.anrExt = anrExt;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    /** PBR set index, from the uid's high byte. */
    public int getAdnIndex() {
        // Example: uid 0x105 gives set 1.
        return uid >> 8;
    }

    /** Zero-based record in the set's ADN file, from the uid's low byte. */
    public int getAdnLocation() {
        return uid & 0xFF;
    }

    /** EXT1 record number of the ADN record's number; 0 and 0xFF mean none. */
    public int getExtRecord() {
        return extRecord;
    }

    public boolean hasExtendedRecord() {
        // Both 0 and 0xFF are read as no link.
        return extRecord != 0 && extRecord != 0xFF;
    }

    public int getAdnExtRecord() {
        return extRecord;
    }

    public void setAdnExtRecord(int extRecord) {
        this.extRecord = extRecord;
    }

    public boolean hasAdnExtendedRecord() {
        return hasExtendedRecord();
    }

    public int getAnrExtRecord() {
        return anrExtRecord;
    }

    public void setAnrExtRecord(int anrExtRecord) {
        this.anrExtRecord = anrExtRecord;
    }

    public boolean hasAnrExtendedRecord() {
        return anrExtRecord != 0 && anrExtRecord != 0xFF;
    }

    public String toString() {
        return "ADN Record '" + alphaTag + "' '" + number + "' '" + email + "' '" + anr + "'";
    }
}
