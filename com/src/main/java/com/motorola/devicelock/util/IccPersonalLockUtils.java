/*
 * Keeps a personal lock's passcode, IMSI, lock state and menu-access flag in system settings
 * through the supplied ContentResolver. Passcodes are never stored as typed: each is turned into a
 * lowercase hex SHA-1 digest, both when stored and when verified. The IMSI is kept and compared as
 * plain text. Flags are stored as the ints 1 and 0, and every store method returns true whatever
 * the write does.
 */
package com.motorola.devicelock.util;

import android.content.ContentResolver;
import android.provider.Settings;
import android.text.TextUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class IccPersonalLockUtils {

    private static final String personalLockIMSIKey = "personal_lock_imsi";
    private static final String personalLockPasscodeKey = "personal_lock_passcode";
    private static final String personalLockStateKey = "personal_lock_state";
    private static final String menuEnteringStateKey = "menu_entering_state";
    private static final String defaultPersonalPasscode = "0000";

    private ContentResolver mContentResolver;

    public IccPersonalLockUtils(ContentResolver cr) {
        mContentResolver = cr;
        // A missing or empty stored passcode is replaced with the default's digest, so
        // verification has something to match from the first use.
        if (TextUtils.isEmpty(Settings.System.getString(mContentResolver, personalLockPasscodeKey))) {
            storePersonalPasscode(defaultPersonalPasscode);
        }
    }

    /**
     * Masks each byte to 0..255 and writes two hex digits, padding values below 0x10. For example,
     * byte -1 becomes "ff" and byte 10 becomes "0a", so the output is always twice the input
     * length.
     */
    private static String encodeHex(byte[] bytes) {
        StringBuffer hex = new StringBuffer(bytes.length * 2);

        for (int i = 0; i < bytes.length; i++) {
            if (((int) bytes[i] & 0xff) < 0x10) {
                hex.append("0");
            }

            hex.append(Integer.toString((int) bytes[i] & 0xff, 16));
        }

        return hex.toString();
    }

    /**
     * @return an empty string iff there is no password
     */
    private String getHashedString(String str) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException nsa) {
            throw new RuntimeException("this should never happen");
        }
        String res;
        // Null or empty input yields "" instead of a digest. Storing an empty passcode therefore
        // leaves a setting that the constructor later overwrites with the default.
        if (TextUtils.isEmpty(str)) {
            res = "";
        } else {
            // getBytes uses the platform default charset.
            byte[] hash = digest.digest(str.getBytes());
            res = encodeHex(hash);
        }

        return res;
    }

    public boolean verifyPersonalPasscode(String pin) {
        if (pin == null) {
            return false;
        }
        return getHashedString(pin).equals(
                Settings.System.getString(mContentResolver, personalLockPasscodeKey));
    }

    public boolean storePersonalPasscode(String passcode) {
        Settings.System.putString(mContentResolver, personalLockPasscodeKey,
                getHashedString(passcode));
        return true;
    }

    public boolean verifyPersonalIMSI(String imsi) {
        if (imsi == null) {
            return false;
        }
        // A missing stored IMSI reads as null, so the comparison returns false.
        return imsi.equals(Settings.System.getString(mContentResolver,
                personalLockIMSIKey));
    }

    public boolean storePersonalIMSI(String imsi) {
        Settings.System.putString(mContentResolver, personalLockIMSIKey, imsi);
        return true;
    }

    public boolean getPersonalLockState() {
        // An unset lock state reads as 0, meaning unlocked.
        int lockState = Settings.System.getInt(mContentResolver,
                personalLockStateKey, 0);

        return (lockState != 0);
    }

    public boolean storePersonalLockState(boolean state) {
        Settings.System.putInt(mContentResolver, personalLockStateKey,
                state ? 1 : 0);
        return true;
    }

    public boolean getMenuAccessState() {
        // Unlike the lock state, an unset menu-access flag defaults to 1, meaning allowed.
        int menuState = Settings.System.getInt(mContentResolver,
                menuEnteringStateKey, 1);

        return (menuState != 0);
    }

    public boolean storeMenuAccessState(boolean state) {
        Settings.System.putInt(mContentResolver, menuEnteringStateKey,
                state ? 1 : 0);
        return true;
    }

}
