package com.android.internal.telephony;

import android.util.SparseIntArray;

public class GsmAlphabetPreConverter {
    private static final String LOG_TAG = "GsmAlphabetPreConverter";
    private static final boolean LOCAL_DEBUG = false;
    /**
     * Both tables are filled once, in the static blocks, before any converter can run.
     */
    private static final SparseIntArray greekCharMapTable;
    private static final SparseIntArray polishCharMapTable;

    /**
     * Returns null for null input. Otherwise returns a new string in which each Greek letter in
     * the table is replaced by a latin look-alike or a Greek capital.
     */
    public static String convertChars(String strOrig) {
        if (strOrig == null) {
            return null;
        }
        return convertGreekChars(strOrig);
    }

    /**
     * Returns null for null input. Otherwise returns a new string with each listed Polish letter
     * replaced by its plain latin letter, keeping its case.
     */
    public static String convertCharsForPolish(String strOrig) {
        if (strOrig == null) {
            return null;
        }
        return convertPolishChars(strOrig);
    }

    private static String convertPolishChars(String strOrig) {
        int lengthOrig = 0;
        char c = 0;
        char convertC = 0;
        StringBuilder strbOutput = null;

        lengthOrig = strOrig.length();
        // The capacity is the input length because the output never grows or shrinks. An empty
        // input gives an empty string.
        strbOutput = new StringBuilder(lengthOrig);

        for (int i=0; i < lengthOrig; i++) {
            c = strOrig.charAt(i);
            // Replace Polish characters with their plain latin counterparts
            convertC = (char)polishCharMapTable.get(c, 0);
            // A mapped value of 0 means "no entry", so no character can ever be mapped to U+0000;
            // any character without an entry is copied unchanged.
            if (convertC != 0) {
                strbOutput.append(convertC);
            } else {
              strbOutput.append(c);
            }
        }
        return strbOutput.toString();
    }

    private static String convertGreekChars(String strOrig) {
        int lengthOrig = 0;
        char c = 0;
        char convertC = 0;
        StringBuilder strbOutput = null;

        lengthOrig = strOrig.length();
        strbOutput = new StringBuilder(lengthOrig);

        for (int i=0; i < lengthOrig; i++) {
            c = strOrig.charAt(i);
            // Replace Greek characters with latin look-alikes or Greek upper case
            convertC = (char)greekCharMapTable.get(c, 0);
            // Zero is the "not in table" result from get(c, 0), so a table entry must never map to
            // 0.
            if (convertC != 0) {
                strbOutput.append(convertC);
            } else {
              strbOutput.append(c);
            }
        }
        return strbOutput.toString();
    }

    static {
        // Greek capitals with no latin twin, such as 0x0393 or 0x0394, have no key and stay as
        // they are. Their lower-case forms are mapped onto them instead.
        greekCharMapTable  = new SparseIntArray();
        // Reuse some latin character when possible (unicode value => replacement)
        greekCharMapTable.put(0x0391, 0x41);    // A token
        greekCharMapTable.put(0x0392, 0x42);    // B token
        greekCharMapTable.put(0x0395, 0x45);    // E token
        greekCharMapTable.put(0x0396, 0x5a);    // Z token
        greekCharMapTable.put(0x0397, 0x48);    // H token
        greekCharMapTable.put(0x0399, 0x49);    // I token
        greekCharMapTable.put(0x039a, 0x4b);    // K token
        greekCharMapTable.put(0x039c, 0x4d);    // M token
        greekCharMapTable.put(0x039d, 0x4e);    // N token
        greekCharMapTable.put(0x039f, 0x4f);    // O token
        greekCharMapTable.put(0x03a1, 0x50);    // P token
        greekCharMapTable.put(0x03a4, 0x54);    // T token
        greekCharMapTable.put(0x03a5, 0x59);    // Y token
        greekCharMapTable.put(0x03a7, 0x58);    // X token

        // Lower case letters
        greekCharMapTable.put(0x03b1, 0x41);    // alpha token
        greekCharMapTable.put(0x03b2, 0x42);    // beta token
        greekCharMapTable.put(0x03b3, 0x393);   // GAMMA token
        greekCharMapTable.put(0x03b4, 0x394);   // DELTA token
        greekCharMapTable.put(0x03b5, 0x45);    // epsilon token
        greekCharMapTable.put(0x03b6, 0x5a);    // zeta token
        greekCharMapTable.put(0x03b7, 0x48);    // eta token
        greekCharMapTable.put(0x03b8, 0x398);   // THETA token
        greekCharMapTable.put(0x03b9, 0x49);    // iota token
        greekCharMapTable.put(0x03ba, 0x4b);    // kappa token
        greekCharMapTable.put(0x03bb, 0x39b);   // LAMDA token
        greekCharMapTable.put(0x03bc, 0x4d);    // mu token
        greekCharMapTable.put(0x03bd, 0x4e);    // nu token
        greekCharMapTable.put(0x03be, 0x39e);   // XI token
        greekCharMapTable.put(0x03bf, 0x4f);    // OMICRON token
        greekCharMapTable.put(0x03c0, 0x3a0);   // PI token
        greekCharMapTable.put(0x03c1, 0x50);    // RHO token
        // Both sigma forms share one upper-case target.
        greekCharMapTable.put(0x03c2, 0x3a3);   // final SIGMA
        greekCharMapTable.put(0x03c3, 0x3a3);   // SIGMA token
        greekCharMapTable.put(0x03c4, 0x54);    // TAU token
        greekCharMapTable.put(0x03c5, 0x59);    // upsilon token
        greekCharMapTable.put(0x03c6, 0x3a6);   // PHI token
        greekCharMapTable.put(0x03c7, 0x58);    // chi token
        greekCharMapTable.put(0x03c8, 0x3a8);   // PSI token
        greekCharMapTable.put(0x03c9, 0x3a9);   // OMEGA token
    }

    static {
        // Upper-case keys map to upper-case latin letters and lower-case keys to lower-case ones.
        // Both Ź and Ż map to Z.
        polishCharMapTable  = new SparseIntArray();

        // latin upper case
        polishCharMapTable.put(0x0104, 0x41);   // Ą => A(0x41)
        polishCharMapTable.put(0x0106, 0x43);   // Ć => C(0x43)
        polishCharMapTable.put(0x0118, 0x45);   // Ę => E(0x45)
        polishCharMapTable.put(0x0141, 0x4c);   // Ł => L(0x4C)
        polishCharMapTable.put(0x0143, 0x4e);   // Ń => N(0x4E)
        polishCharMapTable.put(0x00d3, 0x4f);   // Ó => O(0x4F)
        polishCharMapTable.put(0x015a, 0x53);   // Ś => S(0x53)
        polishCharMapTable.put(0x0179, 0x5a);   // Ź => Z(0x5A)
        polishCharMapTable.put(0x017b, 0x5a);   // Ż => Z(0x5A)

        // Latin lower case
        polishCharMapTable.put(0x0105, 0x61);   // ą => a(0x61)
        polishCharMapTable.put(0x0107, 0x63);   // ć => c(0x63)
        polishCharMapTable.put(0x0119, 0x65);   // ę => e(0x65)
        polishCharMapTable.put(0x0142, 0x6c);   // ł => l(0x6C)
        polishCharMapTable.put(0x0144, 0x6e);   // ń => n(0x6E)
        polishCharMapTable.put(0x00f3, 0x6f);   // ó => o(0x6F)
        polishCharMapTable.put(0x015b, 0x73);   // ś => s(0x73)
        polishCharMapTable.put(0x017a, 0x7a);   // ź => z(0x7A)
        polishCharMapTable.put(0x017c, 0x7a);   // ż => z(0x7A)
    }
}
