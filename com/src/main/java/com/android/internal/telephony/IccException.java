package com.android.internal.telephony;

/**
 * A SIM (ICC) operation failed; the message tells how, for example "Error Code:0x1" when the USIM
 * phonebook is full.
 */
public class IccException extends Exception {
    /**
     * The error code travels only inside the message text.
     */
    public IccException(String s) {
        super(s);
    }
}
