/*
 * Talks to a native daemon over the reserved local socket location_shim. A background thread
 * connects, retrying every 4 seconds, reads framed messages and dispatches each by its sub-command
 * byte. A message either answers a pending FQDN read or write, or is a daemon-initiated request
 * (socket open, data, close, TLS, MTLR) passed to registrant lists. Daemon-initiated requests stay
 * in mRequestsList under a serial handed to registrants; the matching send...Result method later
 * removes that entry by serial and replies with the daemon's session and transaction ids. FQDN
 * reads and writes are synchronous: the caller lists its request, then waits on a static monitor
 * until the receiver attaches the answer to the request's Message or the socket closes. On
 * disconnect every pending request is failed or released and the receiver reconnects.
 */
package com.motorola.android.locationproxy;

import android.content.Context;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.AsyncResult;
import android.os.Message;
import android.os.Parcel;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * Each instance owns the socket, the pending-request list and the receiver thread. The session and
 * transaction counters and the FQDN monitors are static, so every instance shares them.
 */
public final class Supl extends BaseSuplCommands implements ISuplCommands {

    // ***** Constants

    static final String LOG_TAG = "SUPLJ";

    /**
     * Gates the debug lines written by suplLog; the other Log calls ignore it.
     */
    static final boolean SUPL_LOG = true;

    /*
     * the socket name of supl daemon
     */
    static final String SOCKET_NAME_SUPLD = "location_shim";

    /*
     * the milli-seconds between a attempt to open the socket
     */
    static final int SOCKET_OPEN_RETRY_MILLIS = 4 * 1000;

    /** 0xffff bytes max data size (2 bytes in payload length) */
    static final int MAX_COMMAND_BYTES = (0xffff - 2);

    /**
     * Next session id for requests started on this side. Byte arithmetic wraps it from 127 to
     * -128, so ids repeat after 256 requests. Guarded by sSessionIdMonitor.
     */
    private static byte sNextSessionId = 0x2;

    private static Object sSessionIdMonitor = new Object();

    /**
     * Next transaction id, with the same wrapping as the session id; guarded by
     * sTransactionIdMonitor.
     */
    private static byte sNextTransactionId = 0x1;

    private static Object sTransactionIdMonitor = new Object();

    /**
     * Callers of the two FQDN read methods wait on this monitor. processDbReadResult and the
     * receiver's disconnect path wake all of them with notifyAll.
     */
    private static Object sFqdnReadLock = new Object();

    /**
     * Callers of setUserConfigFQDN wait on this monitor; processDbWriteResult and the disconnect
     * path wake all of them.
     */
    private static Object sFqdnWriteLock = new Object();

    /**
     * Set by the receiver thread once it connects and set back to null on disconnect; send reads
     * it to decide whether it can write at all.
     */
    LocalSocket mSocket;

    /**
     * Address parsed from the latest read result, or null after a failed read. Only the receiver
     * thread writes it, and it is then handed to the waiting caller through the request's Message.
     */
    private String mFqdnAddr = null;

    /**
     * Outcome of the latest write result, written only on the receiver thread and handed to the
     * waiting caller through the request's Message.
     */
    private boolean mFqdnWriteResult = false;

    /**
     * Requests awaiting an answer in either direction, guarded by synchronizing on the list
     * itself. FQDN reads and writes wait for the daemon; daemon-initiated requests wait for a
     * send...Result call. Entries are matched by serial or by session, transaction and sub-command
     * id. They are removed when matched or when the socket closes.
     */
    ArrayList<SuplRequest> mRequestsList = new ArrayList<SuplRequest>();

    SuplReceiver mReceiver;
    Thread mReceiverThread;

    // ***** Class

    /**
     * Reads supl messages from the socket and dispatches them to processResponse.
     * Reconnects whenever the socket is lost.
     */
    class SuplReceiver implements Runnable {
        /**
         * Holds one message body plus its 2-byte tail. It is reused for every frame, which is why
         * each body is copied into a fresh Parcel before the next read.
         */
        byte[] buffer;

        SuplReceiver() {
            buffer = new byte[MAX_COMMAND_BYTES];
        }

        /**
         * Loops forever: connect, read and dispatch frames until the connection fails, then clean
         * up and connect again.
         */
        public void run() {
            // Counts consecutive failed connects and is reset after a success. Only the values 1
            // and 2 produce a log line.
            int retryCount = 0;

            try {
                for (;;) {
                    LocalSocket s = null;
                    LocalSocketAddress l;

                    try {
                        s = new LocalSocket();
                        // Connects in the reserved namespace. If the daemon's socket is absent,
                        // connect throws, and the catch closes, sleeps and retries.
                        l = new LocalSocketAddress(SOCKET_NAME_SUPLD, LocalSocketAddress.Namespace.RESERVED);
                        s.connect(l);
                    }
                    catch (IOException ex) {
                        try {
                            if (s != null) {
                                s.close();
                            }
                        }
                        catch (IOException ex2) {
                            Log.i(LOG_TAG, "Ignore failure to close after failure to connect");
                        }

                        // don't print a message on the first attempt
                        // or after the 2nd retry

                        if (retryCount == 2) {
                            Log.e(LOG_TAG,
                                    "Couldn't find '" + SOCKET_NAME_SUPLD + "' socket after "
                                            + retryCount + " times, continuing to retry silently");
                        }
                        else if (retryCount > 0 && retryCount < 2) {
                            Log.i(LOG_TAG, "Couldn't find '" + SOCKET_NAME_SUPLD
                                    + "' socket; retrying after timeout");
                        }

                        try {
                            // An interrupt only shortens this wait; the loop still retries.
                            Thread.sleep(SOCKET_OPEN_RETRY_MILLIS);
                        }
                        catch (InterruptedException er) {
                            Log.w(LOG_TAG, "InterruptedException");
                        }

                        retryCount++;
                        continue;
                    }

                    retryCount = 0;

                    // Published before reading starts, so send can reach the daemon as soon as the
                    // connection is up.
                    mSocket = s;
                    Log.i(LOG_TAG, "Connected to '" + SOCKET_NAME_SUPLD + "' socket");

                    int length = 0;
                    try {
                        InputStream is = mSocket.getInputStream();

                        for (;;) {
                            // Blocks until a whole frame has arrived. A negative length means a
                            // bad or unreadable frame and ends this connection.
                            length = readSuplMessage(is, buffer);

                            if (length < 0) {
                                Log.e(LOG_TAG, "Read Supl Message ERROR");
                                break;
                            }

                            Log.v(LOG_TAG, "Read packet: " + length + " bytes");
                            logHexData(buffer, length);
                            // The Parcel holds only the body: sub-command, session id, transaction
                            // id, then payload. processResponse gets the bytes back through
                            // marshall.
                            Parcel p = Parcel.obtain();
                            p.unmarshall(buffer, 0, length);
                            p.setDataPosition(0);
                            processResponse(p);
                            p.recycle();
                        }
                    }
                    catch (java.io.IOException ex) {
                        // Reached on socket read errors; end of stream instead comes back from
                        // readSuplMessage as -1.
                        Log.i(LOG_TAG, "'" + SOCKET_NAME_SUPLD + "' socket closed", ex);
                    }
                    catch (Throwable tr) {
                        // Any exception from parsing or dispatching a message is caught here, such
                        // as an index out of range on a short body. So one malformed message
                        // closes the connection and fails every pending request instead of ending
                        // the thread.
                        Log.e(LOG_TAG, "Uncaught exception read length=" + length, tr);
                    }

                    Log.i(LOG_TAG, "Disconnected from '" + SOCKET_NAME_SUPLD + "' socket");
                    try {
                        mSocket.close();
                    }
                    catch (IOException ex) {
                        Log.w(LOG_TAG, "Close socket error");
                    }

                    // Cleared before pending requests are failed, so a send that runs from now on
                    // finds no socket and throws IOException.
                    mSocket = null;
                    SuplRequest.resetSerial();

                    // Release pending requests because their socket has closed. An FQDN caller
                    // waiting on its request is told instead, and releases it itself.
                    synchronized (mRequestsList) {
                        int sz = mRequestsList.size();
                        for (int i = 0; i < sz; i++) {
                            SuplRequest r = mRequestsList.get(i);
                            if (r.mResult != null)
                                AsyncResult.forMessage(r.mResult, null, new IOException("socket closed"));
                            else
                                r.release();
                        }
                        mRequestsList.clear();
                    }
                    // Wakes FQDN callers whose Message now carries the IOException result, so they
                    // stop waiting and return null or false.
                    synchronized (sFqdnReadLock) {
                        sFqdnReadLock.notifyAll();
                    }
                    synchronized (sFqdnWriteLock) {
                        sFqdnWriteLock.notifyAll();
                    }
                }
            }
            catch (Throwable tr) {
                // Only failures outside the per-connection handling reach here, and they end the
                // thread, so no further reconnect is attempted.
                Log.e(LOG_TAG, "Uncaught exception", tr);
            }
        }
    }

    // *****Constructor

    public Supl(Context context) {
        super(context);

        // The receiver starts at once. Calls made before it has connected find no socket, so send
        // throws and they fail without waiting.
        mReceiver = new SuplReceiver();
        mReceiverThread = new Thread(mReceiver, "SuplReceiver");
        mReceiverThread.start();
    }

    /**
     * Reads exactly byteCount bytes, looping because a stream read may return fewer. Returns
     * byteCount on success, or -1 as soon as the stream ends, dropping what was already read. A
     * byteCount of 0 does one zero-length read and returns 0.
     */
    private static int readSocket(InputStream is, byte[] buffer, int byteCount) throws IOException {
        int offset = 0;
        int remaining;

        remaining = byteCount;

        do {
            int countRead = is.read(buffer, offset, remaining);

            if (countRead < 0) {
                Log.e(LOG_TAG, "Reading Socket ERROR");
                return -1;
            }
            offset += countRead;
            remaining -= countRead;
        }
        while (remaining > 0);
        return byteCount - remaining;
    }

    /**
     * Returns 0 on end of stream, which readSuplMessage rejects because it is not the expected
     * command id 80.
     */
    private static byte readCommandId(InputStream is) throws IOException {
        byte[] buff = new byte[1];

        if (readSocket(is, buff, 1) != 1) {
            Log.e(LOG_TAG, "Reading CommandID Error");
            return 0;
        }

        return buff[0];
    }

    /**
     * Big-endian, so bytes 0x01 0x02 give 0x0102 = 258. The result is a signed short, so the
     * caller masks it with 0xFFFF. On end of stream it returns 0, which the 5-byte adjustment
     * turns negative so the frame is rejected.
     */
    private static short readMessageLength(InputStream is) throws IOException {
        byte[] buff = new byte[2];

        if (readSocket(is, buff, 2) != 2) {
            Log.e(LOG_TAG, "Reading Message Length ERROR");
            return 0;
        }

        short msgLen = 0;
        msgLen |= (0xff & buff[0]);
        msgLen = (short) (msgLen << 8);
        msgLen |= (0xff & buff[1]);

        return msgLen;
    }

    /**
     * Reads one frame: command id byte 80, a 2-byte length, then the body and the tail 0xCF 0xB0.
     * Returns the body length, which excludes the tail, or -1 on a wrong command id, a bad length,
     * a short read or a missing tail. For example, a length field of 20 gives a 15-byte body: 17
     * bytes are read and the tail is checked at buffer[15] and buffer[16].
     */
    private static int readSuplMessage(InputStream is, byte[] buffer) throws IOException {
        int msgLen = 0;
        byte cmdId;

        cmdId = readCommandId(is);
        if (cmdId != 80) {
            Log.e(LOG_TAG, "Unknown cmd: " + cmdId);
            return -1;
        }

        // Masking maps the signed short onto 0..65535, so a field of 0xFFFF means 65535, not -1.
        msgLen = readMessageLength(is) & 0xFFFF;

        Log.v(LOG_TAG, "msg length: " + msgLen);
        // the message length counts 5 bytes beyond the body; the 2-byte tail marker follows the body
        msgLen -= 5;

        if (msgLen < 0 || msgLen + 2 > buffer.length) {
            Log.e(LOG_TAG, "Invalid msg length: " + msgLen);
            return -1;
        }

        if (readSocket(is, buffer, msgLen + 2) != msgLen + 2) {
            Log.e(LOG_TAG, "Reading Message Body ERROR");
            return -1;
        }

        // Checked only after the full body and tail are read. A wrong tail still consumes the
        // frame, and the -1 then ends the connection.
        if (buffer[msgLen] != (byte) 0xCF || buffer[msgLen + 1] != (byte) 0xb0) {
            Log.e(LOG_TAG, "NO tail marker");
            msgLen = -1;
        }

        return msgLen;
    }

    // ***** Override from ISuplCommands

    @Override
    public void sendOpenSocketResult(int serial, int linkId, int result) {
        // Answers the request listed under this serial, which processOpenSocketRequest handed to
        // registrants in result[0]. The lookup does not check which kind of request the serial
        // belongs to. An unknown or already answered serial is only logged, and nothing is sent.
        SuplRequest rr = findAndRemoveRequestFromList(serial);
        if (rr == null) {
            Log.e(LOG_TAG, "Invalid ID: " + serial);
            return;
        }

        // The reply reuses the daemon's session and transaction ids so the daemon can match it;
        // they are read from rr before rr is released.
        SuplRequest r = SuplRequest.obtain((byte) 10, rr.mSessionId,
                rr.mTransactionId, null);

        rr.release();

        // Sized for the header, the two 4-byte ints and the 2-byte tail.
        int data_len = SuplRequest.sHeaderLength + 4 + 4 + SuplRequest.sTailLength;
        r.setDataCapacity(data_len);
        r.setDataPosition(0);
        r.writeHeader();
        r.writeInt(linkId);
        r.writeInt(result);
        // Every outgoing message ends with the trailer 0xCFB0, the same marker readSuplMessage
        // expects on incoming frames.
        r.writeShort((short) 0xCFB0);

        try {
            send(r);
        }
        catch (IOException ex) {
            // Reached when there is no socket or the write failed.
            r.onError(2);
        }
        // Released whether or not the write succeeded; a reply is never listed, since no answer to
        // it is expected.
        r.release();
    }

    @Override
    public void sendCloseSocketResult(int serial, int linkId, int result) {
        // Same steps as sendOpenSocketResult, replying with sub-command 15 (CLOSE_SOCK_RES).
        SuplRequest rr = findAndRemoveRequestFromList(serial);
        if (rr == null) {
            Log.e(LOG_TAG, "Invalid ID: " + serial);
            return;
        }

        SuplRequest r = SuplRequest.obtain((byte) 15, rr.mSessionId,
                rr.mTransactionId, null);

        rr.release();

        int data_len = SuplRequest.sHeaderLength + 4 + 4 + SuplRequest.sTailLength;
        r.setDataCapacity(data_len);
        r.setDataPosition(0);
        r.writeHeader();
        r.writeInt(linkId);
        r.writeInt(result);
        r.writeShort((short) 0xCFB0);
        try {
            send(r);
        }
        catch (IOException ex) {
            r.onError(2);
        }
        r.release();
    }

    @Override
    public void sendSocketDataResult(int serial, int linkId, int result) {
        // Same steps as sendOpenSocketResult, replying with sub-command 12 (SOCK_DATA_RES).
        SuplRequest rr = findAndRemoveRequestFromList(serial);
        if (rr == null) {
            Log.e(LOG_TAG, "Invalid ID: " + serial);
            return;
        }

        SuplRequest r = SuplRequest.obtain((byte) 12, rr.mSessionId,
                rr.mTransactionId, null);

        rr.release();

        int data_len = SuplRequest.sHeaderLength + 4 + 4 + SuplRequest.sTailLength;
        r.setDataCapacity(data_len);
        r.setDataPosition(0);
        r.writeHeader();
        r.writeInt(linkId);
        r.writeInt(result);
        r.writeShort((short) 0xCFB0);

        try {
            send(r);
        }
        catch (IOException ex) {
            r.onError(2);
        }
        r.release();
    }

    @Override
    public void forwardSocketData(int linkId, byte[] data, int result) {
        // Unsolicited data for the daemon: session and transaction ids are 0 and nothing is added
        // to mRequestsList.
        SuplRequest r = SuplRequest.obtain((byte) 13, (byte) 0, (byte) 0, null);

        int dataLen = data.length;

        // The payload is linkId, length, data and result. For 100 data bytes that is header + 4 +
        // 4 + 100 + 4 + tail.
        int data_len = SuplRequest.sHeaderLength + 4 + 4 + dataLen + 4 + SuplRequest.sTailLength;

        r.setDataCapacity(data_len);
        r.setDataPosition(0);
        r.writeHeader();
        r.writeInt(linkId);
        r.writeInt(dataLen);
        r.writeByteArray(data);
        r.writeInt(result);
        r.writeShort((short) 0xCFB0);

        try {
            send(r);
        }
        catch (IOException ex) {
            r.onError(2);
        }
        r.release();
    }

    @Override
    public void sendLocationRequestResponse(int serial, int response_type) {
        // Replies with sub-command 20 to an MTLR request listed by processMtlrRequest or
        // processMtlr2Request. This removes the entry, so processMtlrStatus can no longer match
        // it.
        SuplRequest rr = findAndRemoveRequestFromList(serial);
        if (rr == null) {
            Log.e(LOG_TAG, "Invalid ID: " + serial);
            return;
        }

        SuplRequest r = SuplRequest.obtain((byte) 20, rr.mSessionId,
                rr.mTransactionId, null);

        rr.release();

        int data_len = SuplRequest.sHeaderLength + 4 + SuplRequest.sTailLength;
        r.setDataCapacity(data_len);
        r.setDataPosition(0);
        r.writeHeader();
        r.writeInt(response_type);
        r.writeShort((short) 0xCFB0);

        try {
            send(r);
        }
        catch (IOException ex) {
            r.onError(2);
        }
        r.release();
    }

    @Override
    public void sendTlsResult(int serial, int linkId, byte tls_result) {
        SuplRequest rr = findAndRemoveRequestFromList(serial);
        if (rr == null) {
            Log.e(LOG_TAG, "Invalid ID: " + serial);
            return;
        }

        SuplRequest r = SuplRequest.obtain((byte) 31, rr.mSessionId,
                rr.mTransactionId, null);

        rr.release();

        // The payload is a 4-byte linkId and a single result byte.
        int data_len = SuplRequest.sHeaderLength + 4 + 1 + SuplRequest.sTailLength;
        r.setDataCapacity(data_len);
        r.setDataPosition(0);
        r.writeHeader();
        r.writeInt(linkId);
        r.writeByte(tls_result);
        r.writeShort((short) 0xCFB0);

        try {
            send(r);
        }
        catch (IOException ex) {
            r.onError(2);
        }
        r.release();
    }

    @Override
    public void sendWapPushNotification(byte[] data) {
        suplLog("Forward wap push data " + data.length + "bytes");
        logHexData(data);

        // Unsolicited like forwardSocketData: ids are 0, nothing is listed, and the payload is a
        // 4-byte length followed by the bytes.
        SuplRequest r = SuplRequest.obtain((byte) 16, (byte) 0, (byte) 0, null);

        int dataLen = data.length;

        int data_len = SuplRequest.sHeaderLength + 4 + dataLen + SuplRequest.sTailLength;

        r.setDataCapacity(data_len);
        r.setDataPosition(0);
        r.writeHeader();
        r.writeInt(dataLen);
        r.writeByteArray(data);
        r.writeShort((short) 0xCFB0);

        try {
            send(r);
        }
        catch (IOException ex) {
            r.onError(2);
        }
        r.release();
    }

    @Override
    public String getDefaultConfigFQDN() {
        // Blocks the calling thread until the daemon answers, the socket closes or the thread is
        // interrupted. Returns the FQDN text, or null on any failure. Answers are handled on the
        // receiver thread, so calling this on that thread blocks until it is interrupted.
        SuplRequest r;
        Message result;

        int data_len;

        // The Message is the handle for the answer. processDbReadResult or the disconnect path
        // sets its obj to an AsyncResult, and a non-null obj is the signal to stop waiting.
        result = Message.obtain();
        // Fresh session and transaction ids let processDbReadResult find this request when the
        // reply comes. The lookup uses sub-command 6, this request's own id.
        r = SuplRequest.obtain((byte) 6, generateSessionID(),
                generateTransactionId(), result);
        data_len = SuplRequest.sHeaderLength + 4 + SuplRequest.sTailLength;
        r.setDataCapacity(data_len);
        r.setDataPosition(0);
        r.writeHeader();
        // file id of the default FQDN
        r.writeInt(0x80000);
        r.writeShort((short) 0xCFB0);

        // The read lock is held from before the send until wait, and the reply's notifyAll needs
        // this lock, so it cannot run before this thread is waiting. Sending and listing under
        // mRequestsList stops the receiver from looking up the reply before the request is listed.
        synchronized (sFqdnReadLock) {
            synchronized (mRequestsList) {
                try {
                    send(r);
                    mRequestsList.add(r);
                }
                catch (IOException ex) {
                    // The send failed, so the request was never listed and no answer will come.
                    r.release();
                    result.recycle();
                    return null;
                }
            }

            try {
                suplLog("*** calling sFqdnReadLock.wait()");
                // wait releases sFqdnReadLock until a read result arrives. Any read result wakes
                // all readers, so each waits on until its own request is answered or dropped.
                while (result.obj == null) {
                    sFqdnReadLock.wait();
                }
                suplLog("*** finish sFqdnReadLock.wait()");
            }
            catch (InterruptedException e) {
                Log.e(LOG_TAG, "got InterruptedException!");
                r.release();
                result.recycle();
                return null;
            }
        }
        
        r.release();
        // the answer to this request, not the shared mFqdnAddr that a later read overwrites
        String fqdn = (String) ((AsyncResult) result.obj).result;
        result.recycle();
        return fqdn;
    }

    @Override
    public String getUserConfigFQDN() {
        // Same flow as getDefaultConfigFQDN, but reads file id 0x40000.
        suplLog("Getting user config FQDN");

        SuplRequest r;
        Message result;
        int data_len;
        result = Message.obtain();
        r = SuplRequest.obtain((byte) 6, generateSessionID(),
                generateTransactionId(), result);
        data_len = SuplRequest.sHeaderLength + 4 + SuplRequest.sTailLength;
        r.setDataCapacity(data_len);
        r.setDataPosition(0);
        r.writeHeader();
        // file id of the user FQDN
        r.writeInt(0x40000);
        r.writeShort((short) 0xCFB0);

        synchronized (sFqdnReadLock) {
            synchronized (mRequestsList) {
                try {
                    send(r);
                    mRequestsList.add(r);
                }
                catch (IOException ex) {
                    r.release();
                    result.recycle();
                    return null;
                }
            }

            try {
                suplLog("*** calling sFqdnReadLock.wait()");
                while (result.obj == null) {
                    sFqdnReadLock.wait();
                }
                suplLog("*** finish sFqdnReadLock.wait()");
            }
            catch (InterruptedException e) {
                Log.e(LOG_TAG, "got InterruptedException!");
                r.release();
                result.recycle();
                return null;
            }
        }
        r.release();
        String fqdn = (String) ((AsyncResult) result.obj).result;
        result.recycle();
        return fqdn;
    }

    @Override
    public boolean setUserConfigFQDN(String newFQDN) {
        SuplRequest r;
        Message result;

        // Blocks like the FQDN reads, but on sFqdnWriteLock. Returns true only if the daemon
        // reports result 0 for this request. Returns false on send failure, interrupt, disconnect
        // or a non-zero result.
        result = Message.obtain();

        /*
         * Payload after the header: file count (2 octets), then per file: file id (4 octets),
         * file length (2 octets), file content; followed by the trailer 0xCFB0 (2 octets)
         */

        r = SuplRequest.obtain((byte) 4, generateSessionID(),
                generateTransactionId(), result);
        // one extra byte for the null terminator
        byte[] byteFQDN = newFQDN.getBytes();
        // getBytes uses the platform default charset, so fqdnLen counts encoded bytes, not
        // characters.
        int fqdnLen = byteFQDN.length + 1;
        // For "abc", fqdnLen is 4 and the payload after the header is 2 + 4 + 2 + 4 = 12 bytes,
        // followed by the tail.
        int data_len = SuplRequest.sHeaderLength + 2 + 4 + 2 + fqdnLen + SuplRequest.sTailLength;

        r.setDataCapacity(data_len);
        r.setDataPosition(0);
        r.writeHeader();
        r.writeShort((short) 1);
        r.writeInt(0x40000);
        r.writeShort((short) fqdnLen);
        r.writeByteArray(byteFQDN);
        r.writeByte((byte) 0x0);
        r.writeShort((short) 0xCFB0);

        // Same ordering as the reads: holding the write lock across send and wait keeps
        // processDbWriteResult's notifyAll from running before this thread waits.
        synchronized (sFqdnWriteLock) {

            synchronized (mRequestsList) {
                try {
                    send(r);
                    mRequestsList.add(r);
                }
                catch (IOException ex) {
                    r.release();
                    result.recycle();
                    return false;
                }
            }

            try {
                suplLog("*** calling sFqdnWriteLock.wait()");
                while (result.obj == null) {
                    sFqdnWriteLock.wait();
                }
                suplLog("*** finish sFqdnWriteLock.wait()");
            }
            catch (InterruptedException e) {
                Log.e(LOG_TAG, "got InterruptedException!");
                r.release();
                result.recycle();
                return false;
            }
        }

        r.release();
        // Only a Boolean true counts, so the null result left by a disconnect reads as false.
        boolean written = Boolean.TRUE.equals(((AsyncResult) result.obj).result);
        result.recycle();
        return written;
    }

    // ***** Private Methods

    private void send(SuplRequest r) throws IOException {
        LocalSocket s;

        // Takes one snapshot of mSocket, so the receiver nulling it between the check and the
        // write cannot cause a NullPointerException here.
        s = mSocket;

        try {
            // With no connection nothing is written, and the caller gets an IOException.
            if (s != null) {
                byte[] data = r.getData();
                logSuplApBpRequest(data);
                Log.i(LOG_TAG, "writing packet: " + data.length + " bytes");
                s.getOutputStream().write(data);
            }
            else {
                throw new IOException("No '" + SOCKET_NAME_SUPLD + "' socket");
            }
        }
        catch (IOException ex) {
            Log.e(LOG_TAG, "IOException", ex);
            // Logged and rethrown so each caller does its own cleanup: releasing the request and
            // returning null, false or calling onError.
            throw ex;
        }
    }

    private void processResponse(Parcel p) {
        // Byte 0 of the body is the sub-command and bytes 1 and 2 are the session and transaction
        // ids, so every handler starts reading at offset 1.
        byte subCmdId = p.marshall()[0];

        suplLog("Handle SubCMD " + SubCommandIdToString(subCmdId));

        switch (subCmdId) {
            case 5: // WRITE_DB_RES
                processDbWriteResult(p);
                break;
            case 7: // READ_DB_RES
                processDbReadResult(p);
                break;
            case 9: // OPEN_SOCK_REQ
                processOpenSocketRequest(p);
                break;
            case 11: // SOCK_DATA_REQ
                processSocketDataRequest(p);
                break;
            case 14: // CLOSE_SOCK_REQ
                processCloseSocketRequest(p);
                break;
            case 19: // MTLR_NOTIFY_IND
                processMtlrRequest(p);
                break;
            case 21: // MTLR_NOTIFY_STATUS
                processMtlrStatus(p);
                break;
            case 30: // TLS_REQ
                processTlsSessionRequest(p);
                break;
            case 32: // MTLR2_IND
                processMtlr2Request(p);
                break;
            default:
                // Unknown sub-commands are logged and dropped, including those this side only
                // sends.
                Log.i(LOG_TAG, "Invalid supl event" + SubCommandIdToString(subCmdId));
                break;
        }
    }

    /**
     * Linear search by serial. The first match is removed and returned, and the caller must
     * release it. Used for replies to daemon-initiated requests.
     */
    private SuplRequest findAndRemoveRequestFromList(int serial) {
        synchronized (mRequestsList) {
            for (int i = 0, s = mRequestsList.size(); i < s; i++) {
                SuplRequest r = mRequestsList.get(i);

                if (r.mSerial == serial) {
                    mRequestsList.remove(i);
                    suplLog("findAndRemoveRequestFromList: Found REQUEST: id=" + serial);
                    return r;
                }
            }
        }
        suplLog("findAndRemoveRequestFromList: NOT Found REQUEST id=" + serial);

        return null;
    }

    /**
     * Matches on all three ids because session and transaction bytes wrap and are reused. With
     * duplicates, the earliest-added entry wins.
     */
    private SuplRequest findAndRemoveRequestFromList(byte sessionId, byte transactionId,
            byte subCmdId) {
        synchronized (mRequestsList) {
            for (int i = 0, s = mRequestsList.size(); i < s; i++) {
                SuplRequest r = mRequestsList.get(i);

                if (r.mSessionId == sessionId && r.mTransactionId == transactionId
                        && r.mSubCommandId == subCmdId) {
                    mRequestsList.remove(i);
                    suplLog("findAndRemoveRequestFromList: Found REQUEST: sID=" + sessionId  +  " tID=" + transactionId + " cmd="+ SubCommandIdToString(subCmdId));
                    return r;
                }
            }
        }
        suplLog("findAndRemoveRequestFromList: NOT Found REQUEST: sID=" + sessionId  +  " tID=" + transactionId + " cmd=" + SubCommandIdToString(subCmdId));

        return null;
    }

    private byte readByte(byte[] buf, int offset) {
        return buf[offset];
    }

    /**
     * Copies size bytes starting at offset. The bounds test is written as size > length - offset
     * so a large size cannot overflow. Example: with length 10 and offset 8, size 3 throws and
     * size 2 copies bytes 8 and 9. A negative size throws as well.
     */
    private byte[] readByteArray(byte[] buf, int offset, int size) {
        if (size < 0 || offset < 0 || size > buf.length - offset) {
            throw new IndexOutOfBoundsException("offset=" + offset + " size=" + size
                    + " length=" + buf.length);
        }

        byte[] val = new byte[size];
        for (int i = 0; i < size; i++) {
            val[i] = buf[offset++];
        }
        return val;
    }

    /**
     * Big-endian 2 bytes. 0xFF 0xFE gives (short) 0xFFFE = -2, so a caller using it as a length
     * sees a negative value.
     */
    private short readShort(byte[] buf, int offset) {
        int val;

        val = (buf[offset++] & 0xFF);
        val <<= 8;
        val |= (buf[offset++] & 0xFF);

        return (short) (val & 0xFFFF);
    }

    /**
     * Big-endian 4 bytes: 0x00 0x08 0x00 0x00 gives 0x80000, the default-FQDN file id. Reading
     * past the end throws ArrayIndexOutOfBoundsException.
     */
    private int readInt(byte[] buf, int offset) {
        int val;

        val = (buf[offset++] & 0xFF);
        val <<= 8;
        val |= (buf[offset++] & 0xFF);
        val <<= 8;
        val |= (buf[offset++] & 0xFF);
        val <<= 8;
        val |= (buf[offset++] & 0xFF);

        return val;
    }

    /**
     * Handles WRITE_DB_RES. The body after the ids is a 4-byte result, where 0 means success. The
     * outcome goes to the listed WRITE_DB_REQ (sub-command 4) with the same ids.
     */
    private void processDbWriteResult(Parcel p) {
        byte[] buf = p.marshall();
        SuplRequest r;
        int offset = 1;

        byte sessionId = readByte(buf, offset++);
        byte transactionId = readByte(buf, offset++);

        r = findAndRemoveRequestFromList(sessionId, transactionId,
                (byte) 4);

        if (r != null) {

            int result;
            try {
                result = readInt(buf, offset);
                offset += 4;
                Log.i(LOG_TAG, "result = " + result);
                if (result != 0) {
                    Log.e(LOG_TAG, "DB Error: " + result);
                    // Thrown only to reach the catch. The catch maps both a non-zero result and a
                    // body too short for the int to false.
                    throw new RuntimeException("DB Error");
                }

                mFqdnWriteResult = true;
            }
            catch (Throwable tr) {
                mFqdnWriteResult = false;
            }
        }
        else {
            Log.w(LOG_TAG, "Unexpected DB write result! sessiionId: " + sessionId
                    + " transactionId: " + transactionId);
            mFqdnWriteResult = false;
        }

        // The answer goes with the caller's own request, which the caller releases; one that
        // gave up waiting has released it already. Every waiting writer wakes and checks its own.
        synchronized (sFqdnWriteLock) {
            if (r != null && r.mResult != null)
                AsyncResult.forMessage(r.mResult, mFqdnWriteResult, null);
            Log.d(LOG_TAG, "calling sFqdnWriteLock.notifyAll()");
            sFqdnWriteLock.notifyAll();
        }
    }

    /**
     * Handles READ_DB_RES. After the ids come a 2-byte file count, then per file a 4-byte id, a
     * 2-byte length and the content, then a 4-byte result. A parse error, such as a negative or
     * too-large file length, or a non-zero result leaves mFqdnAddr null.
     */
    private void processDbReadResult(Parcel p) {
        byte[] buf = p.marshall();
        SuplRequest r;
        int offset = 1;

        byte sessionId = readByte(buf, offset++);
        byte transactionId = readByte(buf, offset++);

        r = findAndRemoveRequestFromList(sessionId, transactionId,
                (byte) 6);

        if (r != null) {

            short fileCount;
            short fileLen;

            int result;

            try {
                fileCount = readShort(buf, offset);
                offset += 2;
                Log.i(LOG_TAG, "Number of files: " + fileCount);
                for (short i = 0; i < fileCount; i++) {
                    // file id, not used
                    readInt(buf, offset);
                    offset += 4;
                    fileLen = readShort(buf, offset);
                    offset += 2;
                    byte[] fileData = readByteArray(buf, offset, fileLen);
                    offset += fileLen;

                    // Each file overwrites mFqdnAddr, so with several files the last one is the
                    // answer. The bytes are decoded with the platform default charset.
                    mFqdnAddr = new String(fileData);
                    Log.d(LOG_TAG, "read supl address:" + mFqdnAddr);
                }

                result = readInt(buf, offset);
                if (result != 0) {
                    throw new RuntimeException("DB Error");
                }

            }
            catch (Throwable tr) {
                mFqdnAddr = null;
            }
        }
        else {
            Log.w(LOG_TAG, "Unexpected DB write result! sessiionId: " + sessionId
                    + "transactionId: " + transactionId);
            mFqdnAddr = null;
        }

        // as for a write: the answer goes with the caller's request, which the caller releases
        synchronized (sFqdnReadLock) {
            if (r != null && r.mResult != null)
                AsyncResult.forMessage(r.mResult, mFqdnAddr, null);
            Log.d(LOG_TAG, "calling sFqdnReadLock.notifyAll()");
            sFqdnReadLock.notifyAll();
        }

    }

    /**
     * Handles OPEN_SOCK_REQ. It lists a request under a new serial and passes registrants the
     * serial, then an int, an int, a short and an int in body order. Last come the bytes after a
     * 1-byte length, or null when that length is 0. The registrant answers through
     * sendOpenSocketResult with the serial from result[0].
     */
    private void processOpenSocketRequest(Parcel p) {
        byte[] buf = p.marshall();

        SuplRequest r;
        int offset = 1;

        byte sessionId = readByte(buf, offset++);
        byte transactionId = readByte(buf, offset++);

        // The new request keeps the daemon's ids so the reply can echo them; its mSerial links the
        // registrant's answer back to it.
        r = SuplRequest.obtain((byte) 9, sessionId, transactionId, null);

        synchronized (mRequestsList) {
            // Listed before registrants are notified, so an answer given straight away still finds
            // it.
            mRequestsList.add(r);
        }

        Object[] result;
        result = new Object[6];
        result[0] = Integer.valueOf(r.mSerial);
        result[1] = Integer.valueOf(readInt(buf, offset));
        offset += 4;
        result[2] = Integer.valueOf(readInt(buf, offset));
        offset += 4;
        result[3] = Short.valueOf(readShort(buf, offset));
        offset += 2;
        result[4] = Integer.valueOf(readInt(buf, offset));
        offset += 4;

        // One unsigned byte, so the length is 0..255.
        int dnsLen = readByte(buf, offset++) & 0xFF;

        if (dnsLen > 0) {
            byte[] dnsBuf = readByteArray(buf, offset, dnsLen);
            result[5] = dnsBuf;
        }
        else {
            result[5] = null;
        }

        mOpenSocketRegistrants.notifyRegistrants(new AsyncResult(null, result, null));
    }

    /**
     * Handles SOCK_DATA_REQ. The body after the ids is an int, a 4-byte data length and the data.
     * Registrants get the serial, that int and the data, or null when the length is 0 or negative.
     * Answered through sendSocketDataResult.
     */
    private void processSocketDataRequest(Parcel p) {
        byte[] buf = p.marshall();

        SuplRequest r;
        int offset = 1;

        byte sessionId = readByte(buf, offset++);
        byte transactionId = readByte(buf, offset++);

        r = SuplRequest.obtain((byte) 11, sessionId, transactionId, null);

        suplLog(r.serialString() + "> " + SubCommandIdToString(r.mSubCommandId));
        synchronized (mRequestsList) {
            mRequestsList.add(r);
        }

        Object[] result;
        result = new Object[3];
        result[0] = Integer.valueOf(r.mSerial);
        result[1] = Integer.valueOf(readInt(buf, offset));
        offset += 4;

        int dataLength = readInt(buf, offset);
        offset += 4;

        if (dataLength > 0) {
            byte[] data = readByteArray(buf, offset, dataLength);
            result[2] = data;
        }
        else {
            result[2] = null;
            Log.w(LOG_TAG, "No data to be fwd");
        }

        mSocketDataRegistrants.notifyRegistrants(new AsyncResult(null, result, null));
    }

    /**
     * Handles CLOSE_SOCK_REQ: one int after the ids, passed on with the serial. Answered through
     * sendCloseSocketResult.
     */
    private void processCloseSocketRequest(Parcel p) {
        byte[] buf = p.marshall();

        SuplRequest r;
        int offset = 1;

        byte sessionId = readByte(buf, offset++);
        byte transactionId = readByte(buf, offset++);

        r = SuplRequest.obtain((byte) 14, sessionId, transactionId, null);

        suplLog(r.serialString() + "> " + SubCommandIdToString(r.mSubCommandId));
        synchronized (mRequestsList) {
            mRequestsList.add(r);
        }

        Object[] result;
        result = new Object[2];
        result[0] = Integer.valueOf(r.mSerial);
        result[1] = Integer.valueOf(readInt(buf, offset));
        offset += 4;

        mCloseSocketRegistrants.notifyRegistrants(new AsyncResult(null, result, null));
    }

    /**
     * Handles TLS_REQ: an int, then a 1-byte length and that many bytes, passed on with the
     * serial. Answered through sendTlsResult.
     */
    private void processTlsSessionRequest(Parcel p) {
        byte[] buf = p.marshall();

        SuplRequest r;
        int offset = 1;

        byte sessionId = readByte(buf, offset++);
        byte transactionId = readByte(buf, offset++);

        r = SuplRequest.obtain((byte) 30, sessionId, transactionId, null);

        synchronized (mRequestsList) {
            mRequestsList.add(r);
        }

        Object[] result;
        result = new Object[3];
        result[0] = Integer.valueOf(r.mSerial);
        result[1] = Integer.valueOf(readInt(buf, offset));
        offset += 4;

        int fqdn_len = (readByte(buf, offset++) & 0xFF);
        if (fqdn_len > 0) {
            byte[] fqdn_buf = readByteArray(buf, offset, fqdn_len);
            result[2] = fqdn_buf;
        }
        else {
            Log.w(LOG_TAG, "fqdn length is 0");
            result[2] = null;
        }

        mTlsRegistrants.notifyRegistrants(new AsyncResult(null, result, null));
    }

    /**
     * Handles MTLR_NOTIFY_IND. After the ids come a 4-byte notification type, another int and a
     * coding byte. Unless that byte is 255, a 1-byte length and a UCS-2 client name follow; then
     * come a 1-byte length and the external address. Registrants get the serial, the type, the
     * int, the client name as a string (empty if absent) and the address.
     */
    private void processMtlrRequest(Parcel p) {
        byte[] buf = p.marshall();

        SuplRequest r;
        int offset = 1;

        byte sessionId = readByte(buf, offset++);
        byte transactionId = readByte(buf, offset++);

        r = SuplRequest.obtain((byte) 19, sessionId, transactionId, null);

        Object[] result;
        result = new Object[6];
        result[0] = Integer.valueOf(r.mSerial);
        int notification_type = readInt(buf, offset);
        result[1] = Integer.valueOf(notification_type);
        offset += 4;
        result[2] = Integer.valueOf(readInt(buf, offset));
        offset += 4;
        byte coding_schema = readByte(buf, offset++);
        String clientName_str = new String("");

        // A coding byte of 255 means no client name, and then no length byte is present either.
        if ((coding_schema & 0xFF) != 255) {
            int clientName_len = (readByte(buf, offset++) & 0xFF);
            if (clientName_len > 0) {
                byte[] clientName_buf = readByteArray(buf, offset, clientName_len);
                offset += clientName_len;
                try {
                    clientName_str = new String(convertUcs2ToUtf8(clientName_buf), "UTF8");
                }
                catch (UnsupportedEncodingException ex) {
                    Log.i(LOG_TAG, "Unsupported Encoding", ex);
                }
            }
        }
        result[3] = clientName_str;

        int extAddr_len = (readByte(buf, offset++) & 0xFF);
        String extAddr = new String("");
        if (extAddr_len > 0) {
            extAddr = new String(readByteArray(buf, offset, extAddr_len));
        }
        result[4] = extAddr;

        // notification type 0 expects no response, so the request is not kept
        if (notification_type != 0) {
            synchronized (mRequestsList) {
                mRequestsList.add(r);
            }
        }
        else {
            r.release();
        }

        mMtlrRegistrants.notifyRegistrants(new AsyncResult(null, result, null));
    }

    /**
     * Treats the input as big-endian 16-bit units and encodes each in UTF-8 as one, two or three
     * bytes; a trailing odd byte is ignored. The work buffer allows three bytes per unit, the most
     * any unit needs, and the result is trimmed to the bytes used. Example: 0x00 0xE9 gives 0xC3
     * 0xA9, and 0x20 0xAC gives 0xE2 0x82 0xAC.
     */
    private byte[] convertUcs2ToUtf8(byte[] ucs2) {
        char codePoint;
        int codePointIndex = 0;
        byte[] temp_utf8 = new byte[(ucs2.length / 2) * 3];
        byte[] utf8_Buf;
        for (int i = 0; i + 1 < ucs2.length; i += 2) {
            codePoint = 0x0000;
            codePoint = (char) (ucs2[i] & 0xFF);
            codePoint <<= 8;
            codePoint = (char) (codePoint | (char) (ucs2[i + 1] & 0xFF));
            if (codePoint < 0x80) {
                temp_utf8[codePointIndex++] = (byte) (codePoint & 0x007F);
            }
            else if (codePoint < 0x800) {
                // 0x3000 >> 6 is 0xC0, so this yields the 110xxxxx lead byte from bits 6 to 10.
                temp_utf8[codePointIndex++] = (byte) (((((codePoint & 0x0FC0) | 0x3000) >> 6) & 0xFF));
                temp_utf8[codePointIndex++] = (byte) (((codePoint & 0x003F | 0x80)) & 0xFF);
            }
            else {
                temp_utf8[codePointIndex++] = (byte) (((((codePoint & 0xF000) >> 12) | 0xE0) & 0xFF));
                // 0x2000 >> 6 is 0x80, giving the 10xxxxxx middle byte from bits 6 to 11.
                temp_utf8[codePointIndex++] = (byte) (((((codePoint & 0x0FC0) | 0x2000) >> 6) & 0xFF));
                temp_utf8[codePointIndex++] = (byte) (((codePoint & 0x003F | 0x80)) & 0xFF);
            }
        }
        utf8_Buf = new byte[codePointIndex];
        System.arraycopy(temp_utf8, 0, utf8_Buf, 0, codePointIndex);
        logHexData(utf8_Buf);
        return utf8_Buf;
    }

    /**
     * Handles MTLR2_IND, like processMtlrRequest with more fields. After the type, an int and the
     * coding byte come a 1-byte length and a UCS-2 requestor, then a requestor format byte. Next
     * is the client name (length byte and UCS-2 text, unless the coding byte is 255), a client
     * name format byte and the external address. Registrants get the serial and then these seven
     * values in that order.
     */
    private void processMtlr2Request(Parcel p) {
        byte[] buf = p.marshall();

        SuplRequest r;
        int offset = 1;

        byte sessionId = readByte(buf, offset++);
        byte transactionId = readByte(buf, offset++);

        r = SuplRequest.obtain((byte) 32, sessionId, transactionId,
                null);

        suplLog(r.serialString() + "> " + SubCommandIdToString(r.mSubCommandId));

        Object[] result;
        result = new Object[8];

        int temp_clientName_len, temp_requestor_len;
        result[0] = Integer.valueOf(r.mSerial);

        int notification_type = readInt(buf, offset);
        result[1] = Integer.valueOf(notification_type);
        offset += 4;
        result[2] = Integer.valueOf(readInt(buf, offset));
        offset += 4;
        byte coding_schema = readByte(buf, offset++);
        temp_requestor_len = readByte(buf, offset++) & 0xFF;
        String requestor_str = new String("");
        if (temp_requestor_len > 0) {
            try {
                requestor_str = new String(convertUcs2ToUtf8(readByteArray(buf, offset,
                        temp_requestor_len)), "UTF8");
            }
            catch (UnsupportedEncodingException ex) {
                Log.i(LOG_TAG, "Unsupported Encoding: ", ex);
            }
            offset += temp_requestor_len;
        }
        result[3] = requestor_str;

        byte requestor_fmtIndicator = readByte(buf, offset++);
        result[4] = Byte.valueOf(requestor_fmtIndicator);
        String clientName_str = new String("");
        // Unlike processMtlrRequest, a client name length of 0 is read as an empty array, which
        // converts to an empty string.
        if ((coding_schema & 0xFF) != 255) {
            temp_clientName_len = readByte(buf, offset++) & 0xFF;

            byte[] clientName_buf = readByteArray(buf, offset, temp_clientName_len);
            offset += temp_clientName_len;
            try {
                clientName_str = new String(convertUcs2ToUtf8(clientName_buf), "UTF8");
            }
            catch (UnsupportedEncodingException ex) {
                Log.i(LOG_TAG, "Unsupported Encoding: ", ex);
            }
        }
        result[5] = clientName_str;

        byte clientName_fmtIndicator = readByte(buf, offset++);
        result[6] = Byte.valueOf(clientName_fmtIndicator);

        int extAddr_len = (readByte(buf, offset++) & 0xFF);
        String extAddr = new String("");
        if (extAddr_len > 0) {
            extAddr = new String(readByteArray(buf, offset, extAddr_len));
        }
        result[7] = extAddr;

        // Type 0 requests are not listed, so neither sendLocationRequestResponse nor
        // processMtlrStatus can match them.
        if (notification_type != 0) {
            synchronized (mRequestsList) {
                mRequestsList.add(r);
            }
        }

        mMtlr2Registrants.notifyRegistrants(new AsyncResult(null, result, null));
    }

    /**
     * Handles MTLR_NOTIFY_STATUS. The listed MTLR request with the same ids is looked up, first as
     * sub-command 19 and then as 32, and removed. Its serial and the 4-byte status go to
     * registrants, and it is released. With no such request the status is only logged and its int
     * is not read.
     */
    private void processMtlrStatus(Parcel p) {
        byte[] buf = p.marshall();

        SuplRequest r;
        int offset = 1;

        byte sessionId = readByte(buf, offset++);
        byte transactionId = readByte(buf, offset++);

        r = findAndRemoveRequestFromList(sessionId, transactionId,
                (byte) 19);

        if (r == null)
            r = findAndRemoveRequestFromList(sessionId, transactionId,
                    (byte) 32);

        if (r != null) {
            Object[] result;
            result = new Object[2];
            result[0] = Integer.valueOf(r.mSerial);
            int status = readInt(buf, offset);
            offset += 4;
            result[1] = Integer.valueOf(status);
            mMtlrStatusRegistrants.notifyRegistrants(new AsyncResult(null, result, null));
            r.release();
        }
        else {
            Log.w(LOG_TAG, "MTLR request doesnot exist! sessiionId: " + sessionId
                    + "transactionId: " + transactionId);
        }
    }

    /**
     * Names used only for log output; protocol handling uses the numbers directly.
     */
    static String SubCommandIdToString(byte subCmd) {
        switch (subCmd) {
            case 4:
                return "WRITE_DB_REQ";
            case 5:
                return "WRITE_DB_RES";
            case 6:
                return "READ_DB_REQ";
            case 7:
                return "READ_DB_RES";
            case 19:
                return "MTLR_NOTIFY_IND";
            case 20:
                return "MTLR_NOTIFY_RES";
            case 32:
                return "MTLR2_IND";
            case 21:
                return "MTLR_NOTIFY_STATUS";
            case 9:
                return "OPEN_SOCK_REQ";
            case 10:
                return "OPEN_SOCK_RES";
            case 14:
                return "CLOSE_SOCK_REQ";
            case 15:
                return "CLOSE_SOCK_RES";
            case 11:
                return "SOCK_DATA_REQ";
            case 13:
                return "SOCK_DATA_IND";
            case 12:
                return "SOCK_DATA_RES";
            case 30:
                return "TLS_REQ";
            case 31:
                return "TLS_RES";
            case 16:
                return "WAP_PUSH_IND";
            default:
                return "<unknown subCommandId>";
        }
    }

    private void suplLog(String s) {
        if (SUPL_LOG)
            Log.d(LOG_TAG, s);
    }

    /**
     * Returns the current value and advances the static counter under its own monitor. Concurrent
     * callers in any instance get distinct values until the byte wraps.
     */
    private byte generateSessionID() {
        synchronized (sSessionIdMonitor) {
            byte ret = sNextSessionId;
            sNextSessionId++;
            return ret;
        }
    }

    private byte generateTransactionId() {
        synchronized (sTransactionIdMonitor) {
            byte ret = sNextTransactionId;
            sNextTransactionId++;
            return ret;
        }
    }

    /**
     * Reads the sub-command at offset 3 and the session and transaction ids at offsets 4 and 5 of
     * the bytes about to be written.
     */
    private void logSuplApBpRequest(byte[] msg) {
        int offset = 3;
        byte subCommand = readByte(msg, offset);
        offset++;
        byte sessionId = readByte(msg, offset);
        offset++;

        byte transactionId = readByte(msg, offset);

        Log.i(LOG_TAG, "Request:" + SubCommandIdToString(subCommand));
        Log.i(LOG_TAG, "Session [" + sessionId + "], transaction [" + transactionId + "]");
        logHexData(msg);
    }

    /**
     * Logs up to limit bytes, clamped to the buffer length, eight per line as two-digit hex. For
     * 10 bytes that is one line of eight values and one of two. A zero limit logs only "[ ]".
     */
    private static void logHexData(byte[] buffer, int limit) {
        final int c = 8;
        int n, i, j;

        n = (limit < buffer.length) ? limit : buffer.length;
        StringBuilder sb;

        Log.d(LOG_TAG, "package: ");
        sb = new StringBuilder("[ ");

        for (i = 0; i < n; i++) {
            if (i % c == 0 && i > 0) {
                sb.append("]");
                Log.d(LOG_TAG, sb.toString());
                sb = new StringBuilder("[ ");
            }

            j = buffer[i] & 0xff;
            // Pads values below 16, so 0x5 prints as 0x05.
            if (j < 16) {
                sb.append("0x0");
            }
            else {
                sb.append("0x");
            }

            sb.append(Integer.toHexString(j)).append(" ");
        }

        sb.append("]");
        Log.d(LOG_TAG, sb.toString());
    }

    private static void logHexData(byte[] buffer) {
        logHexData(buffer, buffer.length);
    }

}
