package com.j.y.daddy.optimizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Nandroid and CWM backup and restore, flashing update zips, reboots and the flashlight. */
@RunWith(RobolectricTestRunner.class)
public class RecoveryJobsTest {

	private String sdWas;

	@Rule
	public TemporaryFolder sd = new TemporaryFolder();

	private Main main;

	@Before
	public void sdCard() throws Exception {
		// SDCardRootPath is static, so it is saved here and put back after each test; later tests
		// would otherwise write into a deleted temp folder.
		sdWas = Common.SDCardRootPath;
		// The jobs check the card state before touching the card, so it is set to mounted first.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Common.SDCardRootPath = sd.getRoot().getAbsolutePath();
	}

	@After
	public void sdBack() {
		Common.SDCardRootPath = sdWas;
	}

	// Starts Main as on the given phone, waits for the start's workers, then clears the su log.
	static Main start(String model, String release) throws Exception {
		ShadowBuild.setModel(model);
		ShadowBuild.setManufacturer("motorola");
		ShadowBuild.setId("GRI40");
		ShadowBuild.setVersionRelease(release);
		Main m = Robolectric.buildActivity(Main.class).setup().get();
		// Waits for the start's workers before the log is cleared, so none of their late su lines
		// land in a test's log.
		su();
		Files.deleteIfExists(Paths.get(System.getenv("SU_LOG")));
		return m;
	}

	// Chooses a job on Main's list by its label, as a tap would.
	static void job(Main m, String label) throws Exception {
		ListView list = m.getListView();
		for (int i = 0; i < list.getCount(); i++) {
			// Equality is exact and there is no break: every entry with the label is clicked, and
			// a missing label clicks nothing and leaves whatever dialog was in front.
			if (label.equals(list.getItemAtPosition(i))) list.performItemClick(null, i, i);
		}
		su();
	}

	// The dialog in front: the latest alert still showing (progress dialogs left out).
	static AlertDialog last() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Newest first, skipping dismissed dialogs and progress dialogs, which are AlertDialogs
		// too.
		for (int i = shown.size() - 1; i >= 0; i--) {
			Dialog d = shown.get(i);
			if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing()) return (AlertDialog) d;
		}
		// Null when no alert is showing; message() and press() then fail with a
		// NullPointerException.
		return null;
	}

	static String message() {
		return String.valueOf(shadowOf(last()).getMessage());
	}

	static void press(int which) throws Exception {
		last().getButton(which).performClick();
		su();
	}

	// Lets the app's worker threads and the main looper run, then returns what su recorded.
	static String su() throws Exception {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// Joins only threads named "Background", each for at most 10 s; a join that times out
			// returns without failing.
			if (t.getName().equals("Background")) t.join(10000);
		}
		shadowOf(Looper.getMainLooper()).idle();
		File log = new File(System.getenv("SU_LOG"));
		// An empty string means nothing was sent to su at all, which the "sends nothing" checks
		// rely on.
		return log.exists() ? new String(Files.readAllBytes(log.toPath())) : "";
	}

	// Picks a file for one slot of the flash dialog through the file picker it opens, folder by folder.
	static void pick(AlertDialog flash, int button, String... names) throws Exception {
		// A name the picker does not list is skipped silently, and the slot stays as it was.
		flash.findViewById(button).performClick();
		ListView files = (ListView) shadowOf(last()).getView();
		for (String name : names) {
			for (int i = 0; i < files.getCount(); i++) {
				if (name.equals(files.getItemAtPosition(i))) {
					files.performItemClick(null, i, i);
					break;
				}
			}
		}
		su();
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()));
	}

	// Nandroid backup and restore on an OpenRecovery phone: the scripts on the card, then the recovery reboot.
	// An MB8 (Atrix) phone, since checkOpenRecovery passes it without files under /system, which this host lacks.
	@Test
	public void nandroidBackupAndRestore() throws Exception {
		main = start("MB860", "2.3.4");
		File updates = sd.newFolder("OpenRecovery", "updates");
		job(main, "Nandroid backup");
		press(AlertDialog.BUTTON_POSITIVE);
		String backup = read(new File(updates, "zz_backup"));
		assertTrue(backup.contains("nandroid-mobile.sh -b"));
		assertFalse(backup.contains("<OPTIONWORKSCRIPTS>"));
		assertTrue(new File(updates, "zz_fsck_msdos").exists());
		// The recovery reboot goes through the flag file and a sync before "reboot recovery".
		assertTrue(su().contains("echo 1 > /data/.recovery_mode\nsync\nreboot recovery\n"));

		sd.newFolder("nandroid", "openrecovery", "2012-01-01");
		sd.newFolder("nandroid", "openrecovery", "2012-02-02");
		Files.deleteIfExists(Paths.get(System.getenv("SU_LOG")));
		job(main, "Nandroid restore");
		// Item 1 is the second backup folder, and its path is what must land in BACKUP.
		shadowOf(last()).clickOnItem(1);
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(read(new File(updates, "zz_restore")).contains("BACKUP=\"/sdcard/nandroid/openrecovery/2012-02-02\""));
		assertTrue(su().contains("reboot recovery\n"));
	}

	// CWM backup and restore. This host has no boot menu (/system/bootmenu), so the jobs stop at
	// its check; the writers their OK buttons call then send the recovery commands and the boot-menu reboot.
	@Test
	public void cwmBackupAndRestore() throws Exception {
		main = start("MB525", "2.3.4");
		job(main, "CWM backup");
		assertEquals(main.getString(R.string.etc_msg_E03), message());
		// The job stops at the boot-menu check, so the writer its OK button would call is driven
		// directly.
		Main.OCOM.goCWMBackup("1");
		String log = su();
		assertTrue(log.contains("format(\"/cache\");"));
		// Paths written for the recovery drop "/mnt" from the card root.
		assertTrue(log.contains("backup_rom(\"" + Common.SDCardRootPath.replace("/mnt", "") + "/clockworkmod/backup/"));
		assertTrue(log.contains("echo recovery > /cache/recovery/bootmode.conf\necho no > /data/.bootmenu_bypass\n"));
		assertTrue(log.contains("reboot recovery\n"));

		sd.newFolder("clockworkmod", "backup", "2012-03-03.10.00");
		Files.deleteIfExists(Paths.get(System.getenv("SU_LOG")));
		job(main, "CWM restore");
		assertEquals("2012-03-03.10.00", shadowOf(last()).getItems()[0]);
		shadowOf(last()).clickOnItem(0);
		assertEquals(main.getString(R.string.message_add_035), message());
		Main.OCOM.goCWMRestore("2012-03-03.10.00");
		assertTrue(su().contains("restore_rom(\"" + Common.SDCardRootPath.replace("/mnt", "") + "/clockworkmod/backup/2012-03-03.10.00\");"));
	}

	// Two zips in slots 1 and 3, slot 2 left empty, flashed through OpenRecovery.
	@Test
	public void flashUpdateZips() throws Exception {
		main = start("MB860", "2.3.4");
		File updates = sd.newFolder("OpenRecovery", "updates");
		new File(updates, "rom.zip").createNewFile();
		new File(updates, "gapps.zip").createNewFile();
		job(main, "Flash update zips (OpenRecovery)");
		AlertDialog flash = last();
		pick(flash, R.id.btnFile1, "rom.zip");
		pick(flash, R.id.btnFile3, "gapps.zip");
		flash.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		su();
		// Slot 2 is empty, so the numbering closes up and the zip from slot 3 is listed as [2].
		assertEquals("These files will be flashed:\n[1] rom.zip\n[2] gapps.zip", message());
		press(AlertDialog.BUTTON_POSITIVE);
		// Positive flashes only; negative wipes the caches first, as on the CWM run below.
		press(AlertDialog.BUTTON_POSITIVE);	// flash only
		assertEquals(main.getString(R.string.message_add_057), message());
		press(AlertDialog.BUTTON_POSITIVE);
		String multi = read(new File(updates, "zz_updater_multi"));
		// All three slots are always written, with the chosen zips first and the empty slot as ""
		// at the end.
		assertTrue(multi, multi.contains("for ZIP in \"" + updates + "/rom.zip\" \"" + updates + "/gapps.zip\" \"\"; do"));
		assertTrue(new File(updates, "zz_updater").exists() && new File(updates, "normalBoot").exists());
		assertTrue(su().contains("reboot recovery\n"));

		// a zip named with a dollar sign and a backslash is listed and flashed by that name
		new File(updates, "r$1\\.zip").createNewFile();
		job(main, "Flash update zips (OpenRecovery)");
		flash = last();
		pick(flash, R.id.btnFile1, "r$1\\.zip");
		flash.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		su();
		assertEquals("These files will be flashed:\n[1] r$1\\.zip", message());
		press(AlertDialog.BUTTON_POSITIVE);
		press(AlertDialog.BUTTON_POSITIVE);
		press(AlertDialog.BUTTON_POSITIVE);
		multi = read(new File(updates, "zz_updater_multi"));
		// "$" and "\" are escaped inside the script's double quotes: r$1\.zip is written as
		// r\$1\\.zip.
		assertTrue(multi, multi.contains("for ZIP in \"" + updates + "/r\\$1\\\\.zip\" \"\" \"\"; do"));

		// the CWM flash stops at the boot-menu check on this host; its writer lists only the chosen zips
		Files.deleteIfExists(Paths.get(System.getenv("SU_LOG")));
		job(main, "Flash update zips (CWM)");
		flash = last();
		// This picker opens above the updates folder, so the path is followed folder by folder.
		pick(flash, R.id.btnFile2, "OpenRecovery", "updates", "rom.zip");
		flash.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		su();
		press(AlertDialog.BUTTON_POSITIVE);
		press(AlertDialog.BUTTON_NEGATIVE);	// wipe caches and flash
		assertEquals(main.getString(R.string.message_add_035), message());
		Main.OCOM.goCWMUpdater(new String[] { updates + "/rom.zip" }, "2");
		String log = su();
		assertTrue(log.contains("install_zip(\"" + updates.toString().replace("/mnt", "") + "/rom.zip\");"));
	}

	// Reboots and the flashlight send their commands to su; nothing reboots.
	@Test
	public void rebootsAndFlashlight() throws Exception {
		main = start("MB860", "2.3.4");
		job(main, "Reboot");
		press(AlertDialog.BUTTON_POSITIVE);
		// endsWith: the flashlight is switched off before the reboot is sent.
		assertTrue(su().endsWith("echo \"0\" > /sys/class/leds/flashlight/brightness\nexit\nreboot\nexit\n"));
		Files.deleteIfExists(Paths.get(System.getenv("SU_LOG")));
		job(main, "Hot reboot");
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(su().endsWith("/system/xbin/busybox killall zygote\nexit\n"));
		Files.deleteIfExists(Paths.get(System.getenv("SU_LOG")));
		job(main, "Reboot to recovery");
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(su().contains("echo 1 > /data/.recovery_mode\nsync\nreboot recovery\n"));
		Files.deleteIfExists(Paths.get(System.getenv("SU_LOG")));
		job(main, "Safe reboot");
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(su().endsWith("reboot\nexit\n"));
		Files.deleteIfExists(Paths.get(System.getenv("SU_LOG")));
		job(main, "Flashlight");
		// The whole log is compared: turning the light on writes both the spotlight and flashlight
		// LEDs on this model.
		assertEquals("echo \"1\" > /sys/class/leds/spotlight/brightness\necho \"1\" > /sys/class/leds/flashlight/brightness\nexit\n", su());
		assertEquals(main.getString(R.string.main_flash_on), message());
	}

	// Without OpenRecovery or the boot menu the recovery jobs say so and send nothing; the XT720 lights its af-led.
	@Test
	public void recoveryJobsNeedTheRecoveryAndTheCard() throws Exception {
		main = start("XT720", "2.2.2");
		for (String job : new String[] { "Nandroid backup", "Reboot to recovery" }) {
			job(main, job);
			assertEquals(job, main.getString(R.string.message_add_035), message());
		}
		job(main, "Reboot to boot menu");
		assertEquals(main.getString(R.string.etc_msg_E03), message());
		// None of the three jobs may have sent anything to su.
		assertEquals("", su());
		job(main, "Flashlight");
		assertEquals("echo \"1\" > /sys/class/leds/af-led/brightness\nexit\n", su());

		main = start("MB860", "2.3.4");
		for (String job : new String[] { "Nandroid restore", "CWM restore" }) {
			job(main, job);
			// With no backup folders on the card, both restores stop at the same message.
			assertEquals(job, main.getString(R.string.message_add_043), message());
		}
		// With the card gone, both Nandroid jobs refuse before writing anything.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		for (String job : new String[] { "Nandroid backup", "Nandroid restore" }) {
			job(main, job);
			assertEquals(job, main.getString(R.string.sdcardnotready), message());
		}
		assertEquals("", su());
	}

	// The flash dialog takes only zips and needs at least one.
	@Test
	public void flashNeedsAZip() throws Exception {
		main = start("MB860", "2.3.4");
		File updates = sd.newFolder("OpenRecovery", "updates");
		new File(updates, "notes.txt").createNewFile();
		job(main, "Flash update zips (OpenRecovery)");
		AlertDialog flash = last();
		pick(flash, R.id.btnFile1, "notes.txt");
		assertEquals(main.getString(R.string.message_add_058), message());
		// A file that is not a zip is refused, and the slot stays empty.
		assertEquals("", ((EditText) flash.findViewById(R.id.baFile1)).getText().toString());
		flash.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		su();
		assertEquals(main.getString(R.string.message_add_059), message());
		// With no zip chosen, nothing is sent to su.
		assertEquals("", su());
	}
}
