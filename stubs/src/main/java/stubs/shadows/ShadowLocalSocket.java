/*
 * Backs each LocalSocket with a host UNIX domain channel opened by connect, which its streams read
 * and write directly.
 */
package stubs.shadows;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the phone's local (UNIX domain) sockets behind LocalSocket, which Robolectric does
 * not carry: the host's UNIX domain sockets. The reserved namespace, /dev/socket/NAME on the phone
 * where init places the daemons' sockets, is the folder RESERVED_DIR here.
 */
@Implements(LocalSocket.class)
public class ShadowLocalSocket {
    public static final Path RESERVED_DIR = makeReservedDir();

    private SocketChannel mChannel;

    private static Path makeReservedDir() {
        try {
            Path dir = Files.createTempDirectory("socket");
            dir.toFile().deleteOnExit();
            return dir;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Where a socket of the reserved namespace lies on this host. */
    public static Path reservedPath(String name) {
        return RESERVED_DIR.resolve(name);
    }

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        // Abstract names also land in RESERVED_DIR, unlike the phone, whose abstract namespace is
        // separate; a second connect isn't refused, unlike LocalSocket, which throws.
        Path path = endpoint.getNamespace() == LocalSocketAddress.Namespace.FILESYSTEM
                ? new File(endpoint.getName()).toPath() : reservedPath(endpoint.getName());
        mChannel = SocketChannel.open(UnixDomainSocketAddress.of(path));
    }

    @Implementation
    protected InputStream getInputStream() throws IOException {
        final SocketChannel channel = connected();
        return new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] b = new byte[1];
                return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return channel.read(ByteBuffer.wrap(b, off, len));
            }
        };
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        final SocketChannel channel = connected();
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[] { (byte) b }, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                ByteBuffer buf = ByteBuffer.wrap(b, off, len);
                while (buf.hasRemaining()) {
                    channel.write(buf);
                }
            }
        };
    }

    @Implementation
    protected void close() throws IOException {
        if (mChannel != null) {
            mChannel.close();
        }
    }

    private SocketChannel connected() throws IOException {
        if (mChannel == null) {
            throw new IOException("socket not connected");
        }
        return mChannel;
    }
}
