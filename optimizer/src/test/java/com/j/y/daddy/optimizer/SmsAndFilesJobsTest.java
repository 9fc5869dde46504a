/*
 * Runs the SMS, call-log and file explorer jobs from Main as an MB525 on 2.2.2, each against a
 * temporary card folder and the rows of the installed SmsCallLogProvider. Each job's activity is
 * built from the intent Main starts; the tests tap its buttons, answer its dialogs through the
 * RecoveryJobsTest helpers, and compare provider rows and card files before and after. Rows are
 * compared as text snapshots built by rows, so a restore must give back every chosen column,
 * including ones left empty.
 */
package com.j.y.daddy.optimizer;

import static com.j.y.daddy.optimizer.RecoveryJobsTest.job;
import static com.j.y.daddy.optimizer.RecoveryJobsTest.message;
import static com.j.y.daddy.optimizer.RecoveryJobsTest.press;
import static com.j.y.daddy.optimizer.RecoveryJobsTest.start;
import static com.j.y.daddy.optimizer.RecoveryJobsTest.last;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.CallLog;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.host.SmsCallLogProvider;

/** SMS and call-log backup and restore, and the file explorer. */
@RunWith(RobolectricTestRunner.class)
public class SmsAndFilesJobsTest {

	static final Uri SMS = Uri.parse("content://sms");

	/**
	 * Card root before the test, put back afterwards because SDCardRootPath is static and shared
	 * by every test.
	 */
	private String sdWas;

	@Rule
	public TemporaryFolder sd = new TemporaryFolder();

	private Main main;
	private ContentResolver phone;

	@Before
	public void phone() throws Exception {
		sdWas = Common.SDCardRootPath;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Common.SDCardRootPath = sd.getRoot().getAbsolutePath();
		SmsCallLogProvider.install();
		// AsyncTasks run inline on the calling thread, so backup and restore work has finished
		// when a click returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		main = start("MB525", "2.2.2");
		phone = main.getContentResolver();
	}

	@After
	public void sdBack() {
		Common.SDCardRootPath = sdWas;
	}

	// Opens the activity the chosen job starts.
	<T extends Activity> T open(String label, Class<T> cls) throws Exception {
		job(main, label);
		// Robolectric records the started intent without launching it, so the activity is built
		// from that intent here.
		T a = Robolectric.buildActivity(cls, shadowOf(main).getNextStartedActivity()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	static void tap(Activity a, int id) {
		a.findViewById(id).performClick();
		// Idling lets the work the click posted to the main looper run before the caller checks
		// the result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Backs up under the given name, then restores the first backup of the list.
	static void backupThenRestore(Activity a, String name, Runnable between) throws Exception {
		tap(a, R.id.btn31);
		((EditText) last().findViewById(R.id.edtName)).setText(name);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(a.getString(R.string.sms_msg_09), message());
		between.run();
		((ListView) a.findViewById(R.id.listView3)).performItemClick(null, 0, 0);
		press(AlertDialog.BUTTON_POSITIVE);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(a.getString(R.string.sms_msg_05), message());
	}

	/**
	 * Each row becomes its values joined by "|" and ended by "\n"; a null column appends "null",
	 * so ("a","b") over a row with a null b gives "x|null\n". The cursor is closed after the last
	 * row.
	 */
	static String rows(Cursor c, String... cols) {
		StringBuilder s = new StringBuilder();
		while (c.moveToNext()) {
			for (String col : cols) s.append(c.getString(c.getColumnIndexOrThrow(col))).append(col.equals(cols[cols.length - 1]) ? "\n" : "|");
		}
		c.close();
		return s.toString();
	}

	/**
	 * Type and read are fixed at 1; thread_id, subject and service_center are not set, so the
	 * provider decides them.
	 */
	ContentValues sms(String address, long date, String body) {
		ContentValues v = new ContentValues();
		v.put("address", address);
		v.put("date", date);
		v.put("type", 1);
		v.put("read", 1);
		v.put("body", body);
		return v;
	}

	// Messages backed up to the card, deleted, and restored from the file.
	@Test
	public void smsBackupAndRestore() throws Exception {
		phone.insert(SMS, sms("0101234", 1000L, "hello"));
		phone.insert(SMS, sms("0105678", 2000L, "see you"));
		phone.insert(SMS, sms("0101234", 3000L, "bye"));
		// Sorted by date so the order matches after the restore; thread_id is in the snapshot, so
		// restored messages must land in the same threads.
		String before = rows(phone.query(SMS, null, null, null, "date"), "thread_id", "address", "date", "type", "read", "body");
		SmsBackup a = open("SMS backup and restore", SmsBackup.class);
		// delete returning 3 proves the provider was emptied before the restore.
		backupThenRestore(a, "mine", () -> assertEquals(3, phone.delete(SMS, null, null)));
		assertTrue(new File(sd.getRoot(), "Motomizer/SMS/mine.xml").exists());
		assertEquals(before, rows(phone.query(SMS, null, null, null, "date"), "thread_id", "address", "date", "type", "read", "body"));
		// no subject or service center stays none
		assertEquals(3, phone.query(SMS, null, "subject IS NULL AND service_center IS NULL", null, null).getCount());
	}

	// The call log, restored with the cached names the backup wrote.
	@Test
	public void callLogBackupAndRestore() throws Exception {
		ContentValues v = new ContentValues();
		v.put("number", "0109876");
		v.put("date", 5000L);
		v.put("duration", 42);
		v.put("type", 2);
		v.put("new", 0);
		v.put("name", "Kim");
		v.put("numbertype", 2);
		v.put("numberlabel", "Mobile");
		phone.insert(CallLog.Calls.CONTENT_URI, v);
		// The same values are reused for a second call with a later date.
		for (String col : new String[] { "name", "numbertype", "numberlabel" }) v.remove(col);	// a number not in the contacts
		v.put("date", 6000L);
		phone.insert(CallLog.Calls.CONTENT_URI, v);
		// The second row's missing columns read as "null" in this snapshot.
		String before = rows(phone.query(CallLog.Calls.CONTENT_URI, null, null, null, null), "number", "date", "duration", "type", "name", "numbertype", "numberlabel");
		SmsBackup a = open("Call log backup and restore", SmsBackup.class);
		backupThenRestore(a, "calls", () -> phone.delete(CallLog.Calls.CONTENT_URI, null, null));
		assertTrue(new File(sd.getRoot(), "Motomizer/CallLog/calls.xml").exists());
		assertEquals(before, rows(phone.query(CallLog.Calls.CONTENT_URI, null, null, null, null), "number", "date", "duration", "type", "name", "numbertype", "numberlabel"));
		// Exactly one row, the second call, comes back with none of the cached name fields.
		assertEquals(1, phone.query(CallLog.Calls.CONTENT_URI, null, "name IS NULL AND numbertype IS NULL AND numberlabel IS NULL", null, null).getCount());
	}

	// The free version keeps LiteMaxCount (3) backups: a fourth is refused until one is deleted.
	@Test
	public void freeVersionKeepsThreeBackups() throws Exception {
		phone.insert(SMS, sms("0101234", 1000L, "hello"));
		File dir = new File(sd.getRoot(), "Motomizer/SMS");
		dir.mkdirs();
		for (int i = 1; i <= 3; i++) new File(dir, "SB-SMS-" + i + ".xml").createNewFile();
		SmsBackup a = open("SMS backup and restore", SmsBackup.class);
		tap(a, R.id.btn31);
		assertEquals(a.getString(R.string.sms_free_msg), message());
		assertEquals(3, dir.list().length);
		ListView list = (ListView) a.findViewById(R.id.listView3);
		list.performItemClick(null, 0, 0);
		// Negative closes the item dialog without deleting anything.
		press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(3, dir.list().length);
		list.performItemClick(null, 0, 0);
		press(AlertDialog.BUTTON_NEUTRAL);	// delete one, then the backup goes on
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(2, dir.list().length);
		tap(a, R.id.btn31);
		// No name is typed here, so the name dialog's own content is used.
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(a.getString(R.string.sms_msg_09), message());
		assertEquals(3, dir.list().length);
	}

	// Nothing to back up, no backup chosen, no card.
	@Test
	public void smsBackupErrors() throws Exception {
		SmsBackup a = open("SMS backup and restore", SmsBackup.class);
		tap(a, R.id.btn31);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(a.getString(R.string.sms_msg_02), message());
		// The SMS folder exists but holds nothing, so the refused backup wrote no file.
		assertEquals(0, new File(sd.getRoot(), "Motomizer/SMS").list().length);
		// btn32 is tapped with nothing picked on the list.
		tap(a, R.id.btn32);
		assertEquals(a.getString(R.string.sms_msg_03), message());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		tap(a, R.id.btn31);
		assertEquals(a.getString(R.string.sdcardnotready), message());
	}

	// Browse a folder (a 5,242,880-byte file shows 5MB), open a subfolder, go back up.
	@Test
	public void fileExplorerBrowses() throws Exception {
		File top = sd.newFolder("top");
		new File(sd.newFolder("top", "sub"), "inner.txt").createNewFile();
		// 5,242,880 bytes is 5 × 1024 × 1024, shown as 5MB.
		java.nio.file.Files.write(new File(top, "a.zip").toPath(), new byte[5242880]);
		// currentPath is static and read when the explorer opens, so it is set before open.
		FileExplorer.currentPath = top.getAbsolutePath();
		FileExplorer a = open("File explorer", FileExplorer.class);
		ListView list = (ListView) a.findViewById(R.id.listView);
		assertEquals("[.., a.zip, sub]", names(list));
		// Index 1 is a.zip, since row 0 is the ".." entry.
		assertTrue(((FileListCntlAdapter) list.getAdapter()).arSrc.get(1).dspText.endsWith(" 5MB"));
		// Row 2 is sub; row 0, "..", then leads back up to top.
		list.performItemClick(null, 2, 2);
		assertEquals("[.., inner.txt]", names(list));
		list.performItemClick(null, 0, 0);
		assertEquals("[.., a.zip, sub]", names(list));
		assertEquals(top.getAbsolutePath(), FileExplorer.currentPath);
	}

	/**
	 * Formats the rows like a List's toString, for one-line comparisons.
	 */
	static String names(ListView list) {
		StringBuilder s = new StringBuilder("[");
		for (int i = 0; i < list.getCount(); i++) s.append(i > 0 ? ", " : "").append(list.getItemAtPosition(i));
		return s.append("]").toString();
	}
}
