package com.android.internal.telephony.gsm;

class UiccEfInfo
{
    /**
     * Unused-style defaults of 0xFF mean the value was absent from the PBR.
     */
    int efFileType; // PBR type tag the EF is listed under (0xA8/0xA9/0xAA)

    int eftag = 0xFF; // EF Tag from PBR ,like 0xC2/0xC3...

    short efid;

    /**
     * Stays 0xFF unless the PBR entry carried a one-byte SFI.
     */
    int sfi = 0xFF;

    int recNum;

    int recLen;

    int efFileSize;

    // indicate the seq in type2
    int type2Seq = 0xFF;
}
