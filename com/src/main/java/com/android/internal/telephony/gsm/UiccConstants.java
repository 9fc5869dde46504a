package com.android.internal.telephony.gsm;

public interface UiccConstants
{
    // Error type
    public static final int ERROR_USIM_GENERIC = (1 << 4); // Generic failure

    /**
     * Error values are single bits so several can be OR-ed into one result.
     */
    public static final int ERROR_USIM_ADN_FULL = (1 << 0); // ADN is full

    public static final int ERROR_USIM_EMAIL_FULL = (1 << 1); // EMAIL is full

    public static final int ERROR_USIM_ANR_FULL = (1 << 2); // ANR is full

    public static final int ERROR_USIM_ADN_NOT_FOUND = (1 << 3);

    public static final int ERROR_USIM_NAME_TOO_LONG = (1 << 8);

    public static final int ERROR_USIM_NUMBER_TOO_LONG = (1 << 5);

    public static final int ERROR_USIM_EMAIL_TOO_LONG = (1 << 6);

    public static final int ERROR_USIM_ANR_TOO_LONG = (1 << 7);

    // UICC Type
    public static final int UICC_CARD_TYPE_UNKNOWN = 0;

    public static final int UICC_CARD_TYPE_SIM = 1;

    public static final int UICC_CARD_TYPE_USIM = 2;

    // EF ID
    public static final int EF_PSC = 0x4F22;

    public static final int EF_CC = 0x4F23;

    public static final int EF_PUID = 0x4F24;

    public static final int EF_PBR = 0x4F30; // Phonebook Reference File

    /**
     * EF constants here are tag bytes as listed in the PBR, not file IDs, and match the
     * USIM_EF_TAG values one for one.
     */
    public static final int USIM_EF_ADN = 0xC0; // Abbreviated Dialling Numbers

    public static final int USIM_EF_AAS = 0xC7; // Additional Number Alpha String

    public static final int USIM_EF_IAP = 0xC1; // Index Administration Phone Book

    public static final int USIM_EF_EXT1 = 0xC2; // Extension1

    public static final int USIM_EF_GAS = 0xC8; // Grouping Alpha String

    public static final int USIM_EF_SNE = 0xC3; // Second Name Entry

    public static final int USIM_EF_EMAIL = 0xCA; // Email

    public static final int USIM_EF_ANR = 0xC4; // Additional Number Record

    public static final int USIM_EF_GRP = 0xC6; // GROUP

    public static final int USIM_EF_CCP1 = 0xCB; // Capability Configuration Parameters 1

    public static final int USIM_EF_UID = 0xC9; // Unique Identifier

    public static final int USIM_EF_PBC = 0xC5; // phone book control

    /**
     * Filler byte marking unused space in a GSM phonebook record.
     */
    public static final int USIM_PBK_GSM_NULL = 0xFF;

    /**
     * Tag 0 marks the end of the PBR content; UiccPbrRecord.isValidTag stops there.
     */
    public static final int USIM_EF_TAG_NULL = 0x00;

    public static final int USIM_EF_TAG_ADN = 0xC0; // Abbreviated Dialling Numbers

    public static final int USIM_EF_TAG_AAS = 0xC7; // Additional Number Alpha String

    public static final int USIM_EF_TAG_IAP = 0xC1; // Index Administration Phone Book

    public static final int USIM_EF_TAG_EXT1 = 0xC2; // Extension1

    public static final int USIM_EF_TAG_GAS = 0xC8; // Grouping Alpha String

    public static final int USIM_EF_TAG_SNE = 0xC3; // Second Name Entry

    public static final int USIM_EF_TAG_EMAIL = 0xCA; // Email

    public static final int USIM_EF_TAG_ANR = 0xC4; // Additional Number Record

    public static final int USIM_EF_TAG_GRP = 0xC6; // GROUP

    public static final int USIM_EF_TAG_CCP1 = 0xCB; // Capability Configuration Parameters 1

    public static final int USIM_EF_TAG_UID = 0xC9; // Unique Identifier

    public static final int USIM_EF_TAG_PBC = 0xC5; // phone book control

    public static final int SMS_RECORD_LENGTH = 176;
}
