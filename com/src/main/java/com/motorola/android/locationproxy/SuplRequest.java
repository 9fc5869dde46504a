package com.motorola.android.locationproxy;

import android.os.AsyncResult;
import android.os.Message;
import android.util.Log;

/**
 * One frame for the supl daemon: command id 80, the 2-byte big-endian length of the whole frame,
 * the sub-command, session and transaction ids, the payload, then the tail 0xCFB0. Every value is
 * written big-endian. Each request obtained takes the next serial, by which Supl finds a parked
 * daemon request again when the framework answers it. A request is not recycled: a released one
 * is only cleared.
 */
final class SuplRequest {
    static final String LOG_TAG = "SUPLJ";

    /** command id, frame length (2 bytes), sub-command, session id, transaction id */
    static final int sHeaderLength = 6;

    /** the tail marker 0xCFB0 */
    static final int sTailLength = 2;

    static int sNextSerial = 0;

    static Object sSerialMonitor = new Object();

    // ***** Instance Variables

    int mSerial;

    byte mSubCommandId;

    byte mSessionId;

    byte mTransactionId;

    Message mResult;

    byte[] mData;

    int mDataPosition;

    static SuplRequest obtain(byte subCommandId, byte sessionId, byte transactionId, Message result) {
        SuplRequest rr = new SuplRequest();

        // The lock makes concurrent obtain calls draw distinct serials; without it two threads
        // could read the same value before either increments it.
        synchronized (sSerialMonitor) {
            rr.mSerial = sNextSerial++;
        }
        rr.mSubCommandId = subCommandId;
        rr.mSessionId = sessionId;
        rr.mTransactionId = transactionId;
        rr.mResult = result;

        return rr;
    }

    /**
     * Done with the request; it drops its result message and data.
     */
    void release() {
        mResult = null;
        mData = null;
    }

    private SuplRequest() {
    }

    /**
     * Serials restart at 0, so a request obtained before the reset can share its serial with one
     * obtained after it.
     */
    static void resetSerial() {
        synchronized (sSerialMonitor) {
            sNextSerial = 0;
        }
    }

    /** The serial as [0042], for the log. */
    String serialString() {
        return String.format("[%04d]", mSerial);
    }

    /**
     * The request could not be sent; the error goes to whoever waits on the result message.
     */
    void onError(int error) {
        Log.e(LOG_TAG, serialString() + "< " + Supl.SubCommandIdToString(mSubCommandId)
                + " error: " + error);

        if (mResult != null) {
            AsyncResult.forMessage(mResult, null, new RuntimeException("SUPL error " + error));
            mResult.sendToTarget();
        }
    }

    /**
     * Allocates a new zeroed array but leaves mDataPosition as it was, so the position must be set
     * before the header is written.
     */
    void setDataCapacity(int size) {
        mData = new byte[size];
    }

    void setDataPosition(int pos) {
        mDataPosition = pos;
    }

    byte[] getData() {
        return mData;
    }

    /**
     * The length counts the whole frame, header and tail included, so the capacity must be set
     * first.
     */
    void writeHeader() {
        writeByte((byte) 80);
        // The cast keeps only the low 16 bits, so the capacity must not exceed 65535 for the
        // length field to hold the frame size.
        writeShort((short) mData.length);
        writeByte(mSubCommandId);
        writeByte(mSessionId);
        writeByte(mTransactionId);
    }

    void writeByte(byte val) {
        // Writing past the capacity throws ArrayIndexOutOfBoundsException.
        mData[mDataPosition++] = val;
    }

    void writeShort(short val) {
        // High byte first: 0x1234 is written as 0x12 then 0x34.
        writeByte((byte) (val >> 8));
        writeByte((byte) val);
    }

    void writeInt(int val) {
        writeByte((byte) (val >> 24));
        writeByte((byte) (val >> 16));
        writeByte((byte) (val >> 8));
        writeByte((byte) val);
    }

    void writeByteArray(byte[] val) {
        System.arraycopy(val, 0, mData, mDataPosition, val.length);
        mDataPosition += val.length;
    }
}
