/*
 * Drives UiccProxy over a SimCard that holds a phonebook reference file (0x4F30) and the ADN, ANR,
 * email, EXT1 and IAP files it names, then compares what the proxy reads or writes byte for byte.
 * Each request passes a message for the main-thread handler, drains the main looper and takes the
 * first AsyncResult that came back. Records are built from hex by rec, adn and email, so an
 * expected write is the same builder applied to the new values. The cases are load, change, insert
 * and delete, a type 2 email linked through the IAP, error codes, and a set that holds only ADN.
 */
package com.android.internal.telephony.gsm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncResult;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemProperties;
import android.provider.Settings;

import com.android.internal.telephony.AdnRecord;
import com.android.internal.telephony.IccException;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The USIM phonebook read from and written to records on the stand-in SIM (TS 31.102 4.4.2). */
@RunWith(RobolectricTestRunner.class)
public class UiccProxyTest {
	/**
	 * The PBR string below repeats these ids inside its tags, so a change here must be matched
	 * there.
	 */
	static final int ADN = 0x4F3A, ANR = 0x4F11, EMAIL = 0x4F50, EXT1 = 0x4F4A;
	// One PBR set: type 1 ADN (SFI 1), ANR and email; type 3 EXT1.
	static final String PBR = "a80d c0034f3a01 c4024f11 ca024f50 aa04 c2024f4a";

	/**
	 * Holds every AsyncResult in arrival order; call clears it before each request.
	 */
	final ArrayList<AsyncResult> replies = new ArrayList<>();
	final Handler caller = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// The proxy answers with an AsyncResult in msg.obj, which this cast relies on.
			replies.add((AsyncResult) msg.obj);
		}
	};

	/** Hex bytes (spaces ignored), padded with 0xFF up to len bytes. */
	static byte[] rec(int len, String hex) {
		hex = hex.replace(" ", "");
		byte[] b = new byte[len];
		// Only the first len bytes of hex are read, and an odd trailing digit is dropped by the
		// division; for example, rec(3, "0a") gives 0x0A, 0xFF, 0xFF, and rec(n, "") gives n bytes
		// of 0xFF, which these tests use as a free record.
		for (int i = 0; i < len; i++)
			b[i] = i < hex.length() / 2 ? (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16) : (byte) 0xFF;
		return b;
	}

	/** ADN record of 30 bytes: 16 bytes of name, then number length, TON/NPI and BCD, CCP, EXT1 record. */
	static byte[] adn(String name, String number, int ext) {
		// The record starts as all 0xFF, so a short name or number leaves the rest of its field
		// padded.
		byte[] r = rec(30, "");
		System.arraycopy(rec(16, name), 0, r, 0, 16);
		// The number field is bytes 16 to 27, its first byte being the length given in the hex, so
		// byte 28 always stays 0xFF.
		System.arraycopy(rec(12, number), 0, r, 16, 12);
		// 0xFF links no EXT1 record; a longer number passes the number of its EXT1 record here.
		r[29] = (byte) ext;
		return r;
	}

	static byte[] email(String s) {
		byte[] r = rec(20, "");
		// Copies s.length() bytes, so only ASCII addresses of up to 20 characters fit.
		System.arraycopy(s.getBytes(), 0, r, 0, s.length());
		return r;
	}

	SimCard sim(byte[]... adns) {
		SimCard sim = new SimCard();
		sim.putFile(0x4F30, rec(30, PBR));
		sim.putFile(ADN, adns);
		byte[][] anrs = new byte[adns.length][], emails = new byte[adns.length][];
		for (int i = 0; i < adns.length; i++) {
			anrs[i] = rec(15, "");
			emails[i] = rec(20, "");
		}
		// Only the first contact gets an ANR and an email; every other record of those files stays
		// 0xFF.
		anrs[0] = rec(15, "ff 06 812021436587");
		emails[0] = email("kim@example.com");
		sim.putFile(ANR, anrs);
		sim.putFile(EMAIL, emails);
		// EXT1 record 1 holds the digits "8901", record 2 is free.
		sim.putFile(EXT1, rec(13, "02 02 9810"), rec(13, "00"));
		return sim;
	}

	UiccProxy proxy(SimCard sim) {
		// Each proxy gets a new GSMPhone over the card, so it starts with no phonebook loaded, the
		// case the first request of the error test uses.
		return new UiccProxy(new GSMPhone(RuntimeEnvironment.getApplication(), sim));
	}

	AsyncResult call(Runnable r) {
		replies.clear();
		r.run();
		// Replies are posted to the main looper, so it is drained before the list is read; a
		// request that sends no reply yields null.
		shadowOf(Looper.getMainLooper()).idle();
		return replies.isEmpty() ? null : replies.get(0);
	}

	@SuppressWarnings("unchecked")
	ArrayList<AdnRecord> load(UiccProxy p) {
		// Use this only for loads expected to succeed: a failed load answers with an int[] code,
		// as the missing-file case shows.
		return (ArrayList<AdnRecord>) call(() -> p.requestLoadUsimContacts(caller.obtainMessage())).result;
	}

	static byte[] kim() {
		// The load test asserts this record as Kim with number 01012345678 and no EXT1 link.
		return adn("4b696d", "07 81 1010325476f8", 0xFF);
	}

	@Test
	public void loadsUsimContactsWithEmailAnrAndExtension() {
		// The free middle record gives no contact, so three records load as two.
		ArrayList<AdnRecord> adns = load(proxy(sim(kim(), rec(30, ""),
				adn("c8abb1e6b5bf", "0b 81 10103254769810325476", 1))));

		assertEquals(2, adns.size());
		AdnRecord kim = adns.get(0);
		assertEquals("Kim", kim.getAlphaTag());
		assertEquals("01012345678", kim.getNumber());
		assertEquals("kim@example.com", kim.getEmail());
		assertEquals("0212345678", kim.getAnr());
		// The third name is decoded as EUC-KR, the charset the insert test names for these bytes.
		assertEquals("\ud64d\uae38\ub3d9", adns.get(1).getAlphaTag());
		assertEquals("010123456789012345678901", adns.get(1).getNumber());
		assertEquals(2, adns.get(1).getUid());
	}

	@Test
	public void updateAdnBySearchWritesTheChangedContactToTheSim() {
		SimCard sim = sim(kim(), rec(30, ""));
		UiccProxy p = proxy(sim);
		// The phonebook must be loaded before updateAdnBySearch; without a load the answer is code
		// 8.
		load(p);
		AdnRecord lee = new AdnRecord("Lee", "0109876543");
		lee.setEmail("lee@x.kr");
		lee.setAnr("0311234567");

		// The old contact is found by its name and number; result 0 is success, while 8 is
		// returned when no contact matches.
		AsyncResult ar = call(() -> p.updateAdnBySearch(new AdnRecord("Kim", "01012345678"), lee, caller.obtainMessage()));

		assertNull(ar.exception);
		assertArrayEquals(new int[] {0}, (int[]) ar.result);
		// Kim's record 1 is rewritten in place, and the type 1 email and ANR records with the same
		// number follow it.
		assertArrayEquals(adn("4c6565", "06 81 1090785634", 0xFF), sim.getRecord(ADN, 1));
		assertArrayEquals(email("lee@x.kr"), sim.getRecord(EMAIL, 1));
		// The ANR keeps its leading 0xFF, then uses the same length, TON/NPI and BCD layout as the
		// ADN number.
		assertArrayEquals(rec(15, "ff 06 813011325476"), sim.getRecord(ANR, 1));
	}

	@Test
	public void insertCutsLongNameAndPutsNumberTailInFreeExt1AndDeleteFreesThem() {
		SimCard sim = sim(kim(), rec(30, ""));
		UiccProxy p = proxy(sim);
		load(p);
		// After a load the property counts the free ADN records: here record 2 of two.
		assertEquals("1", SystemProperties.get("gsm.sim.freeAdn"));

		// 19 EUC-KR bytes: cut to the 16 of the alpha identifier without halving a character.
		AsyncResult ar = call(() -> p.updateAdnBySearch(new AdnRecord("", ""),
				new AdnRecord("A\ud64d\uae38\ub3d9\ud64d\uae38\ub3d9\ud64d\uae38\ub3d9", "0101234567890123456789"), caller.obtainMessage()));

		assertNull(ar.exception);
		// A is 1 byte and each Hangul letter is 2, so 1 + 7 × 2 = 15 bytes fit in 16 and the
		// eighth letter is dropped. The first 20 of the 22 digits fill the BCD field, and the
		// ADN's last byte links EXT1 record 2.
		assertArrayEquals(adn("41c8abb1e6b5bfc8abb1e6b5bfc8ab", "0b 81 10103254769810325476", 2), sim.getRecord(ADN, 2));
		// EXT1 record 1 starts with 02 and is in use, so the last two digits, 89, go to record 2,
		// the one starting with 00.
		assertArrayEquals(rec(13, "02 01 98"), sim.getRecord(EXT1, 2));
		assertEquals("0", SystemProperties.get("gsm.sim.freeAdn"));

		// Delete matches the name as it was stored, A and seven letters, together with the full
		// 22-digit number.
		ar = call(() -> p.updateAdnBySearch(new AdnRecord("A\ud64d\uae38\ub3d9\ud64d\uae38\ub3d9\ud64d", "0101234567890123456789"),
				new AdnRecord("", ""), caller.obtainMessage()));

		assertNull(ar.exception);
		assertArrayEquals(rec(30, ""), sim.getRecord(ADN, 2));
		// Deleting the contact also frees its EXT1 record, back to 00 followed by 0xFF.
		assertArrayEquals(rec(13, "00"), sim.getRecord(EXT1, 2));
		assertEquals("1", SystemProperties.get("gsm.sim.freeAdn"));
		assertEquals(1, load(p).size());
	}

	@Test
	public void type2EmailIsReadAndWrittenWhereTheIapLinks() {
		// ADN with IAP and type 1 ANR; the email file is type 2, first in the IAP records.
		SimCard sim = new SimCard();
		sim.putFile(0x4F30, rec(30, "a80d c0034f3a01 c1024f25 c4024f11 a904 ca024f51 aa04 c2024f4a"));
		sim.putFile(ADN, kim(), rec(30, ""));
		// IAP record n gives the email record of ADN record n: ADN 1 points to email 1, and ADN
		// 2's 0xFF points nowhere.
		sim.putFile(0x4F25, rec(1, "01"), rec(1, ""));
		sim.putFile(ANR, rec(15, ""), rec(15, ""));
		byte[] kimEmail = rec(22, "");
		System.arraycopy(email("kim@example.com"), 0, kimEmail, 0, 20);
		kimEmail[20] = 1; // ADN SFI
		kimEmail[21] = 1; // ADN record
		// A type 2 email record is the 20-byte address plus 2 link bytes, so it is 22 bytes long.
		sim.putFile(0x4F51, kimEmail, rec(22, ""));
		sim.putFile(EXT1, rec(13, "00"));
		UiccProxy p = proxy(sim);
		assertEquals("kim@example.com", load(p).get(0).getEmail());

		AdnRecord kim = new AdnRecord("Kim", "01012345678");
		kim.setEmail("kim@new.kr");
		// Changing Kim's email rewrites email record 1 in place and keeps its two link bytes.
		call(() -> p.updateAdnBySearch(new AdnRecord("Kim", "01012345678"), kim, caller.obtainMessage()));
		System.arraycopy(email("kim@new.kr"), 0, kimEmail, 0, 20);
		assertArrayEquals(kimEmail, sim.getRecord(0x4F51, 1));

		AdnRecord lee = new AdnRecord("Lee", "0109876543");
		lee.setEmail("lee@x.kr");
		// Inserting Lee uses ADN record 2 and the free email record 2, writes the back link 1, 2,
		// and sets IAP record 2 to point at that email.
		assertNull(call(() -> p.updateAdnBySearch(new AdnRecord("", ""), lee, caller.obtainMessage())).exception);
		byte[] leeEmail = rec(22, "");
		System.arraycopy(email("lee@x.kr"), 0, leeEmail, 0, 20);
		leeEmail[20] = 1;
		leeEmail[21] = 2;
		assertArrayEquals(leeEmail, sim.getRecord(0x4F51, 2));
		assertArrayEquals(rec(1, "02"), sim.getRecord(0x4F25, 2));
	}

	@Test
	public void fullPhonebookUnknownContactAndMissingFileGiveErrors() {
		// With Kim as the only record, the phonebook has no free ADN record.
		UiccProxy p = proxy(sim(kim()));

		AsyncResult ar = call(() -> p.updateAdnBySearch(new AdnRecord("Kim", "01012345678"),
				new AdnRecord("Lee", "0109876543"), caller.obtainMessage()));
		assertArrayEquals("writes before the phonebook is read", new int[] {8}, (int[]) ar.result);
		load(p);
		// An insert into a full phonebook fails with an IccException whose message carries code 1,
		// the same value written to the sim_error_code setting.
		ar = call(() -> p.updateAdnBySearch(new AdnRecord("", ""), new AdnRecord("Lee", "0109876543"), caller.obtainMessage()));
		assertTrue(ar.exception instanceof IccException);
		assertEquals("Error Code:0x1", ar.exception.getMessage());
		assertEquals(1, Settings.System.getInt(RuntimeEnvironment.getApplication().getContentResolver(), "sim_error_code", 0));
		// A contact that is not in the phonebook gives code 8 as the result, not as an exception.
		ar = call(() -> p.updateAdnBySearch(new AdnRecord("Nobody", "0"), new AdnRecord("Lee", "0109876543"), caller.obtainMessage()));
		assertArrayEquals(new int[] {8}, (int[]) ar.result);

		// The PBR names email and ANR files the card lacks: the load fails with 16, and a later request loads again.
		SimCard sim = new SimCard();
		sim.putFile(0x4F30, rec(30, PBR));
		sim.putFile(ADN, kim());
		sim.putFile(EXT1, rec(13, "00"));
		UiccProxy q = proxy(sim);
		ar = call(() -> q.requestLoadUsimContacts(caller.obtainMessage()));
		// Code 16 comes as the result, with an IccException beside it.
		assertArrayEquals(new int[] {16}, (int[]) ar.result);
		assertTrue(ar.exception instanceof IccException);
		// email("") is a record of only 0xFF bytes, which is enough for the file to exist.
		sim.putFile(EMAIL, email(""));
		sim.putFile(ANR, rec(15, ""));
		assertEquals(1, load(q).size());
	}

	@Test
	public void setWithAdnOnlyLoadsInsertsAndDeletes() {
		// No EXT1, email or ANR file in the set: nothing of theirs is read, cut or reported.
		SimCard sim = new SimCard();
		sim.putFile(0x4F30, rec(30, "a805 c0034f3a01"));
		sim.putFile(ADN, kim(), rec(30, ""));
		UiccProxy p = proxy(sim);
		assertEquals(1, load(p).size());
		AsyncResult ar = call(() -> p.updateAdnBySearch(new AdnRecord("", ""), new AdnRecord("Lee", "0109876543"), caller.obtainMessage()));
		assertNull(ar.exception);
		// With no EXT1 file, Lee's record is byte for byte the one written in the update test.
		assertArrayEquals(adn("4c6565", "06 81 1090785634", 0xFF), sim.getRecord(ADN, 2));
		ar = call(() -> p.updateAdnBySearch(new AdnRecord("Kim", "01012345678"), new AdnRecord("", ""), caller.obtainMessage()));
		assertNull(ar.exception);
		assertArrayEquals(rec(30, ""), sim.getRecord(ADN, 1));
	}
}
