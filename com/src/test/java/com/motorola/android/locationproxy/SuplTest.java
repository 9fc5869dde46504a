package com.motorola.android.locationproxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncResult;
import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.host.SuplDaemon;
import stubs.shadows.ShadowLocalSocket;
import stubs.shadows.ShadowRawParcel;

/**
 * One Supl and one daemon for the whole class: Supl's receiver thread never ends, so a second
 * Supl would race the first for the daemon's socket.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowLocalSocket.class, ShadowRawParcel.class })
public class SuplTest {
	// Filled on the main looper by mListener and drained by nextRequest; each entry is the
	// Object[] an AsyncResult carried.
	private final BlockingQueue<Object[]> mRequests = new LinkedBlockingQueue<Object[]>();

	// Receives every registered event; element 0 of each array is what the matching send call
	// takes back.
	private final Handler mListener = new Handler(Looper.getMainLooper(), msg -> {
		mRequests.add((Object[]) ((AsyncResult) msg.obj).result);
		return true;
	});

	// The main looper is paused under Robolectric, so it must be idled for mListener to run; polls
	// in 10 ms slices until millis pass, then returns null.
	private Object[] nextRequest(long millis) throws InterruptedException {
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idle();
			Object[] r = mRequests.poll(10, java.util.concurrent.TimeUnit.MILLISECONDS);
			if (r != null) {
				return r;
			}
		}
		return null;
	}

	private static byte[] bytes(int... values) {
		byte[] b = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			b[i] = (byte) values[i];
		}
		return b;
	}

	/** The n-th request Supl has listed, once it is there. */
	private static SuplRequest listed(Supl supl, int n) throws InterruptedException {
		// Up to 500 tries of 10 ms, about 5 s; locks mRequestsList because Supl's receiver thread
		// changes it.
		for (int i = 0; i < 500; i++) {
			synchronized (supl.mRequestsList) {
				if (supl.mRequestsList.size() >= n) {
					return supl.mRequestsList.get(n - 1);
				}
			}
			Thread.sleep(10);
		}
		return null;
	}

	@Test
	public void framesGoBothWaysThroughTheDaemonSocket() throws Exception {
		SuplDaemon daemon = new SuplDaemon("location_shim");
		daemon.putFile(0x80000, "slp.home".getBytes());
		Supl supl = new Supl(RuntimeEnvironment.getApplication());
		assertTrue(daemon.awaitClient(5000));
		// awaitClient only shows that the daemon side connected; wait until Supl's own thread has
		// set mSocket before using it.
		while (supl.mSocket == null) {
			Thread.sleep(10);
		}

		// the daemon asks for a socket; the listener gets it and its answer carries the ids back
		supl.registerForOpenSocket(mListener, 1, null);
		// 19-byte body: the byte 2 is the length of the host "hs" that follows, and two zero bytes
		// fill the end.
		daemon.request(9, 5, 7, ByteBuffer.allocate(19).putInt(3).putInt(1).putShort((short) 7275)
				.putInt(0x0A000001).put((byte) 2).put(bytes('h', 's')).array());
		Object[] open = nextRequest(5000);
		assertEquals(3, open[1]);
		assertEquals((short) 7275, open[3]);
		assertArrayEquals(bytes('h', 's'), (byte[]) open[5]);
		supl.sendOpenSocketResult((Integer) open[0], 3, 0);
		// The answer to request 9 is type 10 with the same ids 5 and 7; the third byte, 16, equals
		// the frame length, as 23, 12 and 13 do below.
		assertArrayEquals(bytes(80, 0, 16, 10, 5, 7, 0, 0, 0, 3, 0, 0, 0, 0, 0xCF, 0xB0), daemon.takeFrame(5000));

		supl.forwardSocketData(3, bytes(1, 2, 3), 0);
		assertArrayEquals(bytes(80, 0, 23, 13, 0, 0, 0, 0, 0, 3, 0, 0, 0, 3, 1, 2, 3, 0, 0, 0, 0, 0xCF, 0xB0),
				daemon.takeFrame(5000));

		// a location request (MTLR, client name in UCS-2) and the user's answer to it
		supl.registerForMtlr(mListener, 2, null);
		// The 4 after the coding byte 0 counts the name's bytes: 0x0061 and 0x20AC, two UCS-2
		// characters.
		daemon.request(19, 6, 8, bytes(0, 0, 0, 1, 0, 0, 0, 0, 0, 4, 0, 'a', 0x20, 0xAC, 0));
		Object[] mtlr = nextRequest(5000);
		assertEquals("a\u20ac", mtlr[3]);
		supl.sendLocationRequestResponse((Integer) mtlr[0], 1);
		assertArrayEquals(bytes(80, 0, 12, 20, 6, 8, 0, 0, 0, 1, 0xCF, 0xB0), daemon.takeFrame(5000));

		// coding 0xFF: no client name, the external address follows at once
		daemon.request(19, 6, 9, bytes(0, 0, 0, 0, 0, 0, 0, 0, 0xFF, 3, '1', '2', '3'));
		mtlr = nextRequest(5000);
		assertEquals("", mtlr[3]);
		assertEquals("123", mtlr[4]);

		// a TLS request for a host name of odd length
		supl.registerForTls(mListener, 4, null);
		daemon.request(30, 8, 9, bytes(0, 0, 0, 3, 3, 'a', 'b', 'c'));
		Object[] tls = nextRequest(5000);
		assertArrayEquals(bytes('a', 'b', 'c'), (byte[]) tls[2]);
		supl.sendTlsResult((Integer) tls[0], 3, (byte) 0);
		assertArrayEquals(bytes(80, 0, 13, 31, 8, 9, 0, 0, 0, 3, 0, 0xCF, 0xB0), daemon.takeFrame(5000));

		// MTLR2 with a client name of 128 bytes; its status ends it and leaves nothing listed
		supl.registerForMtlr2(mListener, 5, null);
		supl.registerForMtlrStatus(mListener, 6, null);
		// 128 does not fit a signed byte, so the name length has to be read unsigned to give 64
		// characters.
		ByteBuffer mtlr2 = ByteBuffer.allocate(142).putInt(1).putInt(0).put(bytes(0, 0, 0, 128));
		for (int i = 0; i < 64; i++) {
			mtlr2.putShort((short) 'b');
		}
		daemon.request(32, 7, 9, mtlr2.array());
		assertEquals("b".repeat(64), nextRequest(5000)[5]);
		daemon.request(21, 7, 9, bytes(0, 0, 0, 0));
		assertEquals(0, nextRequest(5000)[1]);
		assertTrue(supl.mRequestsList.isEmpty());

		// the FQDN files the daemon keeps; what it stores comes back with its terminator
		assertEquals("slp.home", supl.getDefaultConfigFQDN());
		assertNull(supl.getUserConfigFQDN());
		assertTrue(supl.setUserConfigFQDN("slp.user"));
		assertEquals("slp.user\0", supl.getUserConfigFQDN());

		// two callers at once, the daemon answering the second first: each gets its own answer
		FutureTask<String> def = new FutureTask<String>(supl::getDefaultConfigFQDN);
		FutureTask<String> user = new FutureTask<String>(supl::getUserConfigFQDN);
		synchronized (daemon) { // holds the daemon's own answers back
			new Thread(def).start();
			listed(supl, 1);
			new Thread(user).start();
			SuplRequest second = listed(supl, 2);
			// An answer built by hand for the second caller's ids; 9 is the length of
			// "slp.user\0", and 2+4+2+9+4 = 21 bytes.
			daemon.request(7, second.mSessionId, second.mTransactionId, ByteBuffer.allocate(21).putShort((short) 1)
					.putInt(0x40000).putShort((short) 9).put("slp.user\0".getBytes()).putInt(0).array());
			assertEquals("slp.user\0", user.get(5000, TimeUnit.MILLISECONDS));
		}
		// Released only now, the daemon answers the first caller.
		assertEquals("slp.home", def.get(5000, TimeUnit.MILLISECONDS));

		// a frame with a bad tail is refused: Supl drops the link and connects again
		supl.registerForCloseSocket(mListener, 3, null);
		// Ends in 0xB1 where every good frame ends in 0xB0.
		daemon.write(bytes(80, 0, 12, 14, 1, 1, 0, 0, 0, 3, 0xCF, 0xB1));
		assertTrue(daemon.awaitClient(5000));
		// The refused frame yields no close-socket event.
		assertNull(nextRequest(200));

		// the daemon goes away before answering a read, then stays away: the callers return, empty-handed
		FutureTask<String> lost = new FutureTask<String>(supl::getDefaultConfigFQDN);
		synchronized (daemon) {
			new Thread(lost).start();
			listed(supl, 1);
			// Closed under the lock, so the pending read is never answered.
			daemon.close();
		}
		assertNull(lost.get(5000, TimeUnit.MILLISECONDS));
		FutureTask<Boolean> absent = new FutureTask<Boolean>(() -> supl.setUserConfigFQDN("slp.next"));
		new Thread(absent).start();
		assertFalse(absent.get(5000, TimeUnit.MILLISECONDS));
	}
}
