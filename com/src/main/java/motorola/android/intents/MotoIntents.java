package motorola.android.intents;

/**
 * Keys for the SIM Toolkit idle mode text broadcast; senders and receivers must use the same
 * strings.
 */
public class MotoIntents {
    /**
     * Indicates that Idle mode text is updated by SIM Toolkit.
     * <p>Carries these arguments:
     * <ul>
     *   <li><em>EXTRA_IDLE_MODE_TEXT</em> - Idle mode text.</li>
     *   <li><em>EXTRA_IDLE_MODE_STATUS</em> - Idle mode status.</li>
     * </ul>
     */
    public static final String IDLE_MODE_UPDATED_ACTION = 
            "motorola.app.stk.IDLE_MODE_UPDATED";
    
    /** A String extra holding the Idle Mode text */
    public static final String EXTRA_IDLE_MODE_TEXT = "IdleModeText";

    /** The Idle Mode status extra */
    public static final String EXTRA_IDLE_MODE_STATUS = "IdleModeStatus";
}
