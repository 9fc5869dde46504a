package com.motorola.internal.telephony.gsm;

import android.os.Parcel;
import android.os.Parcelable;

import com.android.internal.telephony.gsm.NetworkInfo;

/* NetworkInfo that also carries the network system type reported by the RIL */
public class NetworkInfoExtension extends NetworkInfo {

    /**
     * Codes stored in networkSystemType; SystemTypeStringToType only ever yields UNKNOWN, GSM or
     * UMTS, so GSM_UMTS arrives only through the int constructor or the setter.
     */
    public static int UNKNOWN = 0;
    public static int GSM = 1;
    public static int UMTS = 2;
    public static int GSM_UMTS = 3;

    /* network type of the current network from RIL */
    int networkSystemType = UMTS;

    /* operator name (long) from RIL */
    String operatorAlphaLong;

    /* operator name (short) from RIL */
    String operatorAlphaShort;

    /* operator code from RIL */
    String operatorNumeric;


    /* Maintain the state of the network */
    State state = State.UNKNOWN;

    /**
     * The fields shadow the parent's copies, so each value is stored both here and in NetworkInfo;
     * toString reads the copies kept in this class.
     */
    public NetworkInfoExtension(
            String operatorAlphaLong, String operatorAlphaShort,
            String operatorNumeric, State state, int networkSystemType) {
        super(operatorAlphaLong, operatorAlphaShort, operatorNumeric, state);
        this.operatorAlphaLong = operatorAlphaLong;
        this.operatorAlphaShort = operatorAlphaShort;
        this.operatorNumeric = operatorNumeric;
        this.state = state;
        this.networkSystemType = networkSystemType;
    }

    /* network type of the network */
    public int getNetworkSystemType()
    {
        return networkSystemType;
    }

    /* set the network type of the network */
    public void setNetworkSystemType(int networkSystemType)
    {
    	this.networkSystemType = networkSystemType;
    }

    /**
     * Create a new NetworkInfoExtension from the strings reported by the RIL.
     *
     * @param operatorAlphaLong the alphanumeric name of operator in long form.
     * @param operatorAlphaShort the alphanumeric name of operator in short form.
     * @param operatorNumeric the numeric name of operator in short form.
     * @param stateString the network state as reported by the RIL.
     * @param networkSystemTypeString the network type as reported by the RIL.
     */
    public NetworkInfoExtension(String operatorAlphaLong, String operatorAlphaShort,
            String operatorNumeric, String stateString, String networkSystemTypeString)
    {
        // Conversion happens before construction, so a malformed RIL string throws and no object
        // is created.
        this(operatorAlphaLong, operatorAlphaShort, operatorNumeric,
             rilStateToState(stateString),
             SystemTypeStringToType(networkSystemTypeString));
    }

    /**
     * Accepts the names and the digit forms, so "GSM" and "1" both give 1, and "UMTS" and "2" both
     * give 2; matching is case sensitive and a null string throws NullPointerException.
     */
    public static int SystemTypeStringToType(String s)
    {
        int ret;

        if (s.equals("UNKNOWN")) {
            ret = UNKNOWN;
        } else if (s.equals("GSM")) {
            ret = GSM;
        } else if (s.equals("1")) {
            ret = GSM;
        } else if (s.equals("UMTS")) {
            ret = UMTS;
        } else if (s.equals("2")) {
            ret = UMTS;
        } else {
            // Any other value, including an empty string, is treated as a RIL fault rather than
            // mapped to UNKNOWN.
            throw new RuntimeException("RIL impl error: Invalid " +
                                       "network type '" + s + "'");
        }

        return ret;
    }

    private static State rilStateToState(String s)
   {
        State ret;

        // Only lower case names are accepted here, unlike the upper case type names; "Current"
        // throws.
        if (s.equals("unknown")) {
            ret = State.UNKNOWN;
        } else if (s.equals("available")) {
            ret = State.AVAILABLE;
        } else if (s.equals("current")) {
            ret = State.CURRENT;
        } else if (s.equals("forbidden")) {
            ret = State.FORBIDDEN;
        } else {
            throw new RuntimeException("RIL impl error: Invalid " +
                                       "network state '" + s + "'");
        }

        return ret;
    }

    /* parcelable methods */
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(networkSystemType);
    }

    public static final Parcelable.Creator<NetworkInfoExtension> CREATOR =
    new Parcelable.Creator<NetworkInfoExtension>() {
        public NetworkInfoExtension createFromParcel(Parcel in) {
            // Fields are read in the order long name, short name, numeric, serialized state,
            // system type; whatever writes the parcel has to use the same order or the values land
            // in the wrong fields.
            return new NetworkInfoExtension(
                      in.readString(),
                      in.readString(),
                      in.readString(),
                      (NetworkInfo.State) in.readSerializable(),
                      in.readInt() );
        }

        public NetworkInfoExtension[] newArray(int size) {
            return new NetworkInfoExtension[size];
        }
    };

    public String toString(){
        StringBuilder s =
        new StringBuilder("NetworkInfoExtension");
        s.append(operatorAlphaLong).append("/");
        s.append(operatorAlphaShort).append("/");
        s.append(operatorNumeric ).append("/");
        s.append(state ).append("/");
        // Prints the numeric code, e.g. "...CURRENT/2" for UMTS.
        s.append(networkSystemType );
        return s.toString();
    }

}
