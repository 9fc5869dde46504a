package com.motorola.android.internal.baton;

/**
 * This class is designed to encapsulate exceptions produced during transitions
 */
public class BatonTransitionException extends Exception {

    /**
     * Fixed serial version so serialized instances stay compatible while the fields stay
     * unchanged.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Wraps a lower level exception as the cause, along with a message.
     */
    public BatonTransitionException(String detailMessage, Exception e) {
        super(detailMessage, e);
    }

    public BatonTransitionException() {
    }

}
