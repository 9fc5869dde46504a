package com.motorola.android.locationproxy;

/**
 * What the framework side asks of the supl daemon: answers to the daemon's requests (found again
 * by the serial their notification carried), unsolicited data for it, and the FQDN settings it
 * keeps.
 */
public interface ISuplCommands {
    /**
     * serial comes from the daemon request's notification; linkId and result are passed on to the
     * daemon.
     */
    void sendOpenSocketResult(int serial, int linkId, int result);

    void sendCloseSocketResult(int serial, int linkId, int result);

    void sendSocketDataResult(int serial, int linkId, int result);

    /**
     * Unsolicited, so no serial is involved.
     */
    void forwardSocketData(int linkId, byte[] data, int result);

    void sendLocationRequestResponse(int serial, int response_type);

    void sendTlsResult(int serial, int linkId, byte tls_result);

    void sendWapPushNotification(byte[] data);

    /** Blocks until the daemon answers; null when it could not be read. */
    String getDefaultConfigFQDN();

    String getUserConfigFQDN();

    /** Blocks until the daemon answers; true when it stored the value. */
    boolean setUserConfigFQDN(String newFQDN);
}
