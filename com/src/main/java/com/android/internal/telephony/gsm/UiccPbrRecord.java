/*
 * Parses one phonebook reference record read from a USIM into per-file descriptors. parse walks
 * the record as tag-length-value blocks whose tag names the file type group, and hands each value
 * to parseEFInfo. parseEFInfo splits a value into file entries made of a tag, a length, a two-byte
 * file id and an optional SFI, then passes each entry to saveEfInfo. saveEfInfo keeps ADN, IAP and
 * EXT1 entries in single fields and sorts email and ANR entries into type1 or type2 lists.
 * type2Seq counts type2 entries across every call on the same object.
 */
package com.android.internal.telephony.gsm;

import android.util.SparseArray;

import java.util.ArrayList;

class UiccPbrRecord
{
    public static final int EF_UNKNOWN = 0xFF;

    public static final int EF_ADN = 0x00;

    public static final int EF_IAP = 0x01;

    public static final int EF_PBC = 0x02;

    public static final int EF_GRP = 0x03;

    public static final int EF_UID = 0x04;

    public static final int EF_EMAIL_T1 = 0x05;

    public static final int EF_ANR_T1 = 0x06;

    public static final int EF_SNE_T1 = 0x07;

    public static final int EF_EXT1 = 0x08;

    public static final int EF_AAS = 0x09;

    public static final int EF_GAS = 0x0A;

    public static final int EF_CCP1 = 0x0B;

    public static final int EF_EMAIL_T2 = 0x0C;

    public static final int EF_ANR_T2 = 0x0D;

    public static final int EF_SNE_T2 = 0x0E;

    /**
     * These outer tags reach parseEFInfo as eftype and are stored in efFileType.
     */
    public static final int USIM_PBK_EF_TYPE1_TAG = 0xA8;

    public static final int USIM_PBK_EF_TYPE2_TAG = 0xA9;

    public static final int USIM_PBK_EF_TYPE3_TAG = 0xAA;

    // ADN information.
    UiccEfInfo adnInfo;

    // IAP information
    UiccEfInfo iapInfo;

    // EXT1 information
    UiccEfInfo ext1Info;

    // The sequence of TYPE2 record
    int type2Seq = 0;

    // The set hold all EF information,include TAG,FILE length
    SparseArray<UiccEfInfo> uiccPbkSet = new SparseArray<UiccEfInfo>();

    ArrayList<UiccEfInfo> emailT1InfoList = new ArrayList<UiccEfInfo>();

    ArrayList<UiccEfInfo> emailT2InfoList = new ArrayList<UiccEfInfo>();

    ArrayList<UiccEfInfo> anrT1InfoList = new ArrayList<UiccEfInfo>();

    ArrayList<UiccEfInfo> anrT2InfoList = new ArrayList<UiccEfInfo>();

    /**
     * Always returns 0, and a malformed record stops the walk early while keeping entries already
     * saved. Example: bytes A8 05 C0 03 4F 3A 01 give block tag 0xA8 and length 5, and parseEFInfo
     * then reads entry tag 0xC0, id 0x4F3A and SFI 1.
     */
    int parse(byte[] record)
    {
        log("record length:" + Integer.toString(record.length));

        int pos = 0;
        int len = 0;
        while (pos < record.length)
        {

            // The walk ends when fewer than three bytes remain, even if the tail is a complete
            // zero-length block.
            if (record.length < pos + 3)
            {
                log("!!!incomplete PBR record: pos:" + pos + " >length:" + record.length);
                break;
            }

            int tag = record[pos++] & 0xFF;
            // A tag of 0x00 or 0xFF ends the walk, and any bytes after it are ignored.
            if (!isValidTag(tag))
            {
                log("ok,we are reaching the END tag:" + Integer.toString(tag, 16)
                        + " at position: " + pos);
                break;
            }

            len = record[pos++] & 0xFF;
            int eftype = tag;
            log("tag:" + Integer.toString(tag, 16) + " len:" + Integer.toString(len) + " eftype:"
                    + Integer.toString(eftype, 16));
            // If the declared length runs past the end of the record, parsing stops and the
            // partial value is not used.
            if (record.length < pos + len)
            {
                log("!!!incomplete PBR record:incomplete value part");
                break;
            }
            byte[] data = new byte[len];
            System.arraycopy(record, pos, data, 0, len);

            parseEFInfo(eftype, data);
            pos += len;

        }
        return 0;
    }

    /**
     * Values from parse are already masked to 0..255, so only 0x00 and 0xFF are rejected.
     */
    boolean isValidTag(int tag)
    {
        int length = tag & 0xFF;
        if (tag == 0 || length == 0xFF)
            return false;

        return true;
    }

    int parseEFInfo(int eftype, byte[] data)
    {
        int pos = 0;
        int len = data.length;
        while (pos < data.length)
        {
            // Every entry needs at least a tag, a length and two id bytes, so fewer than four
            // remaining bytes ends the block.
            if (len < pos + 4)
            {
                log("!!!incomplete EF info");
                break;
            }

            UiccEfInfo efinfo = new UiccEfInfo();

            efinfo.eftag = data[pos++] & 0xFF;
            int efinfoLen = data[pos++] & 0xFF;
            // The id is read big-endian and cast to short, so ids from 0x8000 up become negative
            // and are logged with a minus sign.
            efinfo.efid = (short) (((data[pos++] & 0xFF) << 8) + (data[pos++] & 0xFF));
            efinfo.efFileType = eftype;
            // pos advances only over the bytes actually read, not by efinfoLen, so entries are
            // expected to have length 2 or 3. With length 3 and only four bytes left, reading the
            // SFI throws ArrayIndexOutOfBoundsException.
            if (efinfoLen == 3)
            {
                efinfo.sfi = data[pos++] & 0xFF;
            }
            // Type2 files are numbered in the order they appear in the PBR
            if (eftype == USIM_PBK_EF_TYPE2_TAG)
            {
                // The counter is never reset, so a second parse on the same object continues the
                // numbering.
                efinfo.type2Seq = type2Seq++;
            }
            log("type:" + Integer.toString(eftype, 16) + " EF: "
                    + Integer.toString(efinfo.eftag, 16) + " efid:"
                    + Integer.toString(efinfo.efid, 16) + " sfi:"
                    + Integer.toString(efinfo.sfi, 16));

            saveEfInfo(efinfo);
        }
        return 0;
    }

    void saveEfInfo(UiccEfInfo efinfo)
    {
        // For ADN, IAP and EXT1 a later entry overwrites an earlier one.
        switch (efinfo.eftag)
        {
            case UiccConstants.USIM_EF_TAG_ADN:
                log("ADN: " + Integer.toString(efinfo.efid, 16));
                adnInfo = efinfo;
                break;
            case UiccConstants.USIM_EF_TAG_IAP:
                log("IAP: " + Integer.toString(efinfo.efid, 16));
                iapInfo = efinfo;
                break;
            case UiccConstants.USIM_EF_TAG_EXT1:
                log("EXT1: " + Integer.toString(efinfo.efid, 16));
                ext1Info = efinfo;
                break;
            case UiccConstants.USIM_EF_TAG_EMAIL:
                // Only type1 and type2 are checked, so a type3 email or ANR entry lands in no
                // list.
                if (USIM_PBK_EF_TYPE1_TAG == efinfo.efFileType)
                {
                    log("a TYPE1 EMAIL: " + Integer.toString(efinfo.efid, 16));
                    emailT1InfoList.add(efinfo);
                }
                else if (USIM_PBK_EF_TYPE2_TAG == efinfo.efFileType)
                {
                    log("a TYPE2 EMAIL: " + Integer.toString(efinfo.efid, 16));
                    emailT2InfoList.add(efinfo);
                }
                break;
            case UiccConstants.USIM_EF_TAG_ANR:
                if (USIM_PBK_EF_TYPE1_TAG == efinfo.efFileType)
                {
                    log("a TYPE1 ANR: " + Integer.toString(efinfo.efid, 16));
                    anrT1InfoList.add(efinfo);
                }
                else if (USIM_PBK_EF_TYPE2_TAG == efinfo.efFileType)
                {
                    log("a TYPE2 ANR: " + Integer.toString(efinfo.efid, 16));
                    anrT2InfoList.add(efinfo);
                }
                break;
            default:
                log("File not interested: " + Integer.toString(efinfo.efid, 16));
                break;
        }
    }

    /**
     * Logs the index, key, id and SFI of each uiccPbkSet entry in ascending key order.
     */
    void print()
    {
        log("=============begin print===========================");
        for (int i = 0; i < uiccPbkSet.size(); i++)
        {
            int key = uiccPbkSet.keyAt(i);
            UiccEfInfo efinfo = uiccPbkSet.get(key);
            log(Integer.toString(i) + " EF: " + Integer.toString(key, 16) + " efid:"
                    + Integer.toString(efinfo.efid, 16) + " sfi:" + Integer.toString(efinfo.sfi, 16));
        }
        log("=============end print=========================");
    }

    /**
     * Writes to standard output, not to the Android log, and prefixes each line with the class
     * name.
     */
    private void log(String s)
    {
        System.out.println("[UiccPbrRecord] " + s);
    }
}
