package stubs.host;

import java.io.Closeable;
import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import stubs.shadows.ShadowLocalSocket;

/**
 * Stand-in for the phone's SUPL daemon, which serves the framework's SUPL proxy on the reserved
 * local socket "location_shim" (see ShadowLocalSocket for where that lies on this host). Frames go
 * both ways as: command id 80, 2-byte big-endian length of the whole frame, sub-command, session
 * id, transaction id, payload, tail 0xCF 0xB0. The daemon keeps its configuration files (file id
 * to bytes): a WRITE_DB_REQ (4) stores the files it carries and gets WRITE_DB_RES (5), a
 * READ_DB_REQ (6) gets READ_DB_RES (7) with the stored file, or no file and result 1. Every other
 * frame the proxy sends is kept whole for the side playing the daemon's SUPL sessions, which sends
 * the daemon's own requests with request().
 */
public class SuplDaemon implements Closeable {
    private final Path mPath;

    private final ServerSocketChannel mServer;

    private volatile SocketChannel mClient;

    private final Map<Integer, byte[]> mFiles = new HashMap<Integer, byte[]>();

    private final BlockingQueue<byte[]> mFrames = new LinkedBlockingQueue<byte[]>();

    private final Semaphore mConnections = new Semaphore(0);

    public SuplDaemon(String socketName) throws IOException {
        mPath = ShadowLocalSocket.reservedPath(socketName);
        Files.deleteIfExists(mPath);
        mServer = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        mServer.bind(UnixDomainSocketAddress.of(mPath));
        Thread thread = new Thread(this::serve, "supld");
        thread.setDaemon(true);
        thread.start();
    }

    /** A configuration file the daemon is provisioned with, such as the default FQDN. */
    public void putFile(int fileId, byte[] content) {
        synchronized (mFiles) {
            mFiles.put(fileId, content);
        }
    }

    /** Waits for the proxy's next connection. */
    public boolean awaitClient(long millis) throws InterruptedException {
        return mConnections.tryAcquire(millis, TimeUnit.MILLISECONDS);
    }

    /** The next frame the proxy sent that the daemon does not answer itself, or null. */
    public byte[] takeFrame(long millis) throws InterruptedException {
        return mFrames.poll(millis, TimeUnit.MILLISECONDS);
    }

    /** Sends one of the daemon's own requests to the proxy. */
    public void request(int subCommand, int sessionId, int transactionId, byte[] payload) throws IOException {
        write(frame(subCommand, (byte) sessionId, (byte) transactionId, payload));
    }

    /** Writes bytes to the proxy as they are. */
    public synchronized void write(byte[] bytes) throws IOException {
        ByteBuffer buf = ByteBuffer.wrap(bytes);
        while (buf.hasRemaining()) {
            mClient.write(buf);
        }
    }

    @Override
    public void close() throws IOException {
        mServer.close();
        if (mClient != null) {
            mClient.close();
        }
        Files.deleteIfExists(mPath);
    }

    private static byte[] frame(int subCommand, byte sessionId, byte transactionId, byte[] payload) {
        int length = 6 + payload.length + 2;
        ByteBuffer buf = ByteBuffer.allocate(length);
        buf.put((byte) 80).putShort((short) length).put((byte) subCommand).put(sessionId).put(transactionId);
        buf.put(payload).putShort((short) 0xCFB0);
        return buf.array();
    }

    private void serve() {
        try {
            for (;;) {
                SocketChannel client = mServer.accept();
                mClient = client;
                mConnections.release();
                try {
                    byte[] frame;
                    while ((frame = readFrame(client)) != null) {
                        handle(frame);
                    }
                } catch (IOException e) {
                    // the proxy went away
                }
                client.close();
            }
        } catch (IOException e) {
            // closed
        }
    }

    private static byte[] readFrame(SocketChannel client) throws IOException {
        ByteBuffer head = ByteBuffer.allocate(3);
        if (!readFully(client, head)) {
            return null;
        }
        int length = head.getShort(1) & 0xFFFF;
        ByteBuffer frame = ByteBuffer.allocate(Math.max(length, 3));
        frame.put(head.array());
        return readFully(client, frame) ? frame.array() : null;
    }

    private static boolean readFully(SocketChannel client, ByteBuffer buf) throws IOException {
        while (buf.hasRemaining()) {
            if (client.read(buf) < 0) {
                return false;
            }
        }
        return true;
    }

    private void handle(byte[] frame) throws IOException {
        ByteBuffer in = ByteBuffer.wrap(frame);
        byte subCommand = in.get(3);
        byte sessionId = in.get(4);
        byte transactionId = in.get(5);
        in.position(6);
        if (subCommand == 4) {
            int count = in.getShort();
            synchronized (mFiles) {
                for (int i = 0; i < count; i++) {
                    int fileId = in.getInt();
                    byte[] content = new byte[in.getShort() & 0xFFFF];
                    in.get(content);
                    mFiles.put(fileId, content);
                }
            }
            write(frame(5, sessionId, transactionId, ByteBuffer.allocate(4).putInt(0).array()));
        } else if (subCommand == 6) {
            int fileId = in.getInt();
            byte[] content;
            synchronized (mFiles) {
                content = mFiles.get(fileId);
            }
            ByteBuffer out;
            if (content != null) {
                out = ByteBuffer.allocate(2 + 4 + 2 + content.length + 4);
                out.putShort((short) 1).putInt(fileId).putShort((short) content.length).put(content).putInt(0);
            } else {
                out = ByteBuffer.allocate(2 + 4);
                out.putShort((short) 0).putInt(1);
            }
            write(frame(7, sessionId, transactionId, out.array()));
        } else {
            mFrames.add(frame);
        }
    }
}
