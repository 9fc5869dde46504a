/*
 * Drives Main's job list in a Robolectric activity and checks the exact shell text each job sends
 * to su, read back from the file named by the SU_LOG environment variable. start() sets the
 * phone's Build values and card state, points Common's static SD and data roots at temporary
 * folders, builds Main and clears the log. Each test then makes card files with file(), opens a
 * job with choose(), picks files or rows with pick() or item(), confirms with ok() and waits with
 * settle(). Finally it compares script(n), su() or message() against the expected text. Deleting
 * the log between jobs keeps later reads to the jobs that ran after it.
 */
package com.j.y.daddy.optimizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Fonts … installers, each chosen on Main's list, its files picked through
 * OpenDialog from a temporary SD card. The phone's /system is the folder target/phone/system that
 * the df stand-in reports on; stubs/su records the scripts.
 */
@RunWith(RobolectricTestRunner.class)
public class InstallJobsTest {

	/**
	 * A new temporary folder per test serves as the SD card root and is removed afterwards, so
	 * files made by file() never carry over into another test.
	 */
	@Rule
	public TemporaryFolder card = new TemporaryFolder();
	/**
	 * log is the file su writes into, system is the folder whose free space the jobs measure, and
	 * sd is the card root.
	 */
	private File log, sd, system;
	private Main main;

	@Before
	public void start() throws Exception {
		// XT720 is the model most expectations are written for, such as the DSPPackXT720 folder
		// and touchlc_roi_5.ko. Tests needing another model call setModel and rebuild Main
		// afterwards.
		ShadowBuild.setModel("XT720");
		ShadowBuild.setManufacturer("motorola");
		ShadowBuild.setId("FRF91");
		ShadowBuild.setVersionRelease("2.2.2");
		// The mounted state lets the card checks pass; packJobsReportNoSdCardMissingPackAndNoRoom
		// switches to MEDIA_REMOVED to get "The SD card is not ready.".
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// SU_LOG must be set, since new File(null) throws a NullPointerException. The phone folder
		// is made beside the log file.
		log = new File(System.getenv("SU_LOG"));
		system = new File(log.getParentFile(), "phone/system");
		system.mkdirs();
		sd = card.getRoot();
		// The static roots are set before Main is built, so every job in this test resolves its
		// card and data paths under the temporary folders.
		Common.SDCardRootPath = sd.getPath();
		Common.DataRootPath = new File(system.getParentFile(), "data").getPath();
		// The app's data folder must exist because app2sd and the touch and recovery jobs unpack
		// assets into it, and the tests read those files back.
		new File(Common.DataRootPath, "data/com.j.y.daddy.optimizer").mkdirs();
		main = Robolectric.buildActivity(Main.class).setup().get();
		// The log is deleted only after startup work settles, so nothing Main runs while opening
		// ends up in a test's expectations.
		settle();
		log.delete();
	}

	// Font pack: the font chosen from the pack's list is unpacked, copied with its bold face,
	// linked in place of the system fonts, then the phone hot reboots.
	@Test
	public void fontsFromPack() throws Exception {
		// The regular face comes gzipped and the bold face plain; the expected script gunzips only
		// the first.
		file("Motomizer/Fonts/Nanum.ttf.gz", 10);
		file("Motomizer/Fonts/Nanum-Bold.ttf", 10);
		// The pack's list dialog shows the font name without its extension.
		item(choose("Fonts (pack)"), "Nanum");
		settle();
		String f = sd + "/Motomizer/Fonts/";
		assertEquals("/system/xbin/busybox mount -o rw,remount /system /system\n/system/xbin/busybox gunzip " + f + "Nanum.ttf.gz\n"
				+ "/system/xbin/busybox cp -f " + f + "Nanum.ttf /system/fonts/UserFont.ttf\n/system/xbin/busybox chmod 644 /system/fonts/UserFont.ttf\n"
				+ "/system/xbin/busybox cp -f " + f + "Nanum-Bold.ttf /system/fonts/UserFont-Bold.ttf\n/system/xbin/busybox chmod 644 /system/fonts/UserFont-Bold.ttf\n"
				+ "/system/xbin/busybox rm -f /system/fonts/DroidSans.ttf\n/system/xbin/busybox rm -f /system/fonts/DroidSans-Bold.ttf\n"
				+ "/system/xbin/busybox ln -s /system/fonts/UserFont.ttf /system/fonts/DroidSans.ttf\n"
				+ "/system/xbin/busybox ln -s /system/fonts/UserFont-Bold.ttf /system/fonts/DroidSans-Bold.ttf\n"
				+ "sync\n/system/xbin/busybox mount -o ro,remount /system /system\nexit\n", script(0));
		// script(0) stops at the first exit, while the zygote kill comes as a later su run, so it
		// is checked at the end of the whole log.
		assertTrue(su().endsWith("/system/xbin/busybox killall zygote\nexit\n"));
		assertEquals("Done.", message());
	}

	// User fonts: normal and bold fonts picked, the bold one copied first, then hot reboot.
	@Test
	public void fontsFromUserFiles() throws Exception {
		file("fonts/a.ttf", 10);
		// The apostrophe in the name checks shell quoting, and the upper-case extension shows TTF
		// is accepted. The path is expected as 'b'\''.TTF': the quote is closed, escaped, then
		// reopened.
		file("fonts/b'.TTF", 10);
		AlertDialog job = choose("Fonts (user files)");
		job.findViewById(R.id.btnFile1).performClick();
		pick("fonts", "a.ttf");
		job.findViewById(R.id.btnFile2).performClick();
		// Only the file name is given because the second dialog is expected to open in the folder
		// of the first pick.
		pick("b'.TTF");
		// The first ok confirms the job dialog and the second confirms the alert that dialog
		// opens.
		ok(job);
		ok(latest());
		settle();
		assertEquals("/system/xbin/busybox mount -o rw,remount /system /system\n"
				+ "/system/xbin/busybox cp -f '" + sd + "/fonts/b'\\''.TTF' /system/fonts/DroidSans-Bold.ttf\n/system/xbin/busybox chmod 644 /system/fonts/DroidSans-Bold.ttf\n"
				+ "/system/xbin/busybox cp -f '" + sd + "/fonts/a.ttf' /system/fonts/DroidSans.ttf\n/system/xbin/busybox chmod 644 /system/fonts/DroidSans.ttf\n"
				+ "/system/xbin/busybox mount -o ro,remount /system /system\nexit\n", script(0));
		assertTrue(su().endsWith("/system/xbin/busybox killall zygote\nexit\n"));
	}

	// A boot animation and a power-off animation zip, each copied into /system/media.
	@Test
	public void bootAndPowerOffAnimations() throws Exception {
		file("ani/boot.zip", 10);
		file("ani/off.zip", 10);
		AlertDialog job = choose("Boot animation");
		job.findViewById(R.id.btnFile1).performClick();
		pick("ani", "boot.zip");
		ok(job);
		ok(latest());
		settle();
		assertTrue(script(0).contains("/system/xbin/busybox cp -f '" + sd + "/ani/boot.zip' /system/media/bootanimation.zip\n"
				+ "/system/xbin/busybox chmod 644 /system/media/bootanimation.zip\n"));
		assertTrue(su().endsWith("killall zygote\nexit\n"));
		// The log is cleared so the check after the second job sees only the power-off animation
		// run.
		log.delete();
		job = choose("Power-off animation");
		job.findViewById(R.id.btnFile1).performClick();
		pick("ani", "off.zip");
		ok(job);
		ok(latest());
		settle();
		assertTrue(su().contains("/system/xbin/busybox cp -f '" + sd + "/ani/off.zip' /system/media/poweroffanimation.zip\n"
				+ "/system/xbin/busybox chmod 644 /system/media/poweroffanimation.zip\n"));
		assertEquals("Done.", message());
	}

	// Framework pack: the folder's Common pack, then the chosen one, unpacked over /system.
	@Test
	public void frameworkFromPack() throws Exception {
		file("Motomizer/Framework/Common.tar", 10);
		file("Motomizer/Framework/Black.tar.gz", 10);
		item(choose("Framework / status bar (pack)"), "Black");
		settle();
		String f = sd + "/Motomizer/Framework/";
		assertEquals("/system/xbin/busybox mount -o rw,remount /system /system\n/system/xbin/busybox tar -xvf '" + f + "Common.tar' -C /system\n"
				+ "/system/xbin/busybox gunzip '" + f + "Black.tar.gz'\n/system/xbin/busybox tar -xvf '" + f + "Black.tar' -C /system\n"
				+ "/system/xbin/busybox chmod 644 /system/framework/*\nsync\n/system/xbin/busybox mount -o ro,remount /system /system\nexit\n", script(0));
		assertTrue(su().endsWith("killall zygote\nexit\n"));
	}

	// User framework files: an apk and a jar replace the files of the same name in /system/framework.
	@Test
	public void frameworkFromUserFiles() throws Exception {
		file("fw/framework-res.apk", 10);
		file("fw/services.jar", 10);
		AlertDialog job = choose("Framework / status bar (user files)");
		job.findViewById(R.id.btnStbFile1).performClick();
		pick("fw", "framework-res.apk");
		job.findViewById(R.id.btnStbFile3).performClick();
		pick("services.jar");
		ok(job);
		ok(latest());
		settle();
		assertEquals("/system/xbin/busybox mount -o rw,remount /system /system\n"
				+ "/system/xbin/busybox cp -f '" + sd + "/fw/framework-res.apk' '/system/framework/framework-res.apk'\n"
				+ "/system/xbin/busybox chmod 644 '/system/framework/framework-res.apk'\n"
				+ "/system/xbin/busybox cp -f '" + sd + "/fw/services.jar' '/system/framework/services.jar'\n"
				+ "/system/xbin/busybox chmod 644 '/system/framework/services.jar'\n"
				+ "sync\n/system/xbin/busybox mount -o ro,remount /system /system\nexit\n", script(0));
		assertTrue(su().endsWith("killall zygote\nexit\n"));
	}

	// The two apks become Contacts.apk and Phone.apk; zygote is killed once, after both.
	@Test
	public void dialerAndContacts() throws Exception {
		file("apk/MyContacts.apk", 10);
		file("apk/MyDialer.apk", 10);
		AlertDialog job = choose("Dialer and contacts change");
		job.findViewById(R.id.btnFile1).performClick();
		pick("apk", "MyContacts.apk");
		job.findViewById(R.id.btnFile2).performClick();
		pick("MyDialer.apk");
		ok(job);
		ok(latest());
		settle();
		String s = su();
		assertTrue(script(0).contains("cp -f '" + sd + "/apk/MyContacts.apk' '/system/Contacts.apk'\n"
				+ "/system/xbin/busybox chmod 644 '/system/Contacts.apk'\n/system/xbin/busybox mv -f '/system/Contacts.apk' '/system/app/Contacts.apk'\n"));
		assertTrue(script(1).contains("cp -f '" + sd + "/apk/MyDialer.apk' '/system/Phone.apk'\n"));
		// Equal first and last positions prove the zygote kill appears exactly once, after both
		// apks.
		assertEquals(s.indexOf("killall zygote"), s.lastIndexOf("killall zygote"));
		assertTrue(s.endsWith("killall zygote\nexit\n"));

		// a second apk alone larger than /system's free space is refused
		log.delete();
		// setLength grows the empty file past /system's usable space by 1 GiB (1L << 30) without
		// writing its contents.
		try (RandomAccessFile big = new RandomAccessFile(file("apk/Big.apk", 0), "rw")) {
			big.setLength(system.getUsableSpace() + (1L << 30));
		}
		job = choose("Dialer and contacts change");
		job.findViewById(R.id.btnFile2).performClick();
		pick("apk", "Big.apk");
		ok(job);
		// The message is also the assertion text, so a failure shows what the dialog actually
		// said.
		assertTrue(message(), message().startsWith("The file ("));
		// An empty log proves the refused job sent nothing to su.
		assertEquals("", su());
	}

	// The SD backup of a listed system app goes back into /system/app, then the phone reboots.
	@Test
	public void systemAppsRestore() throws Exception {
		file("Motomizer/SystemApps/Twitter.apk", 10);
		choose("System apps manager");
		// getNextStartedActivity returns the Intent Main started, and building SystemAppsManager
		// from it opens the screen the way the launch would.
		SystemAppsManager m = Robolectric.buildActivity(SystemAppsManager.class, shadowOf(main).getNextStartedActivity()).setup().get();
		settle();
		// Tab 1 holds the card backups; row 0 is selected, btn23 starts the restore, and two
		// confirmations follow.
		m.getTabHost().setCurrentTab(1);
		ListView backups = m.findViewById(R.id.listView22);
		assertEquals(1, backups.getCount());
		backups.performItemClick(null, 0, 0);
		m.findViewById(R.id.btn23).performClick();
		idle();
		ok(latest());
		ok(latest());
		settle();
		String b = sd + "/Motomizer/SystemApps";
		// The restore is expected to move the apk through /system/temp, with paths in double
		// quotes, before it lands in /system/app.
		assertEquals("/system/xbin/busybox mount -o rw,remount /system /system\n/system/xbin/busybox mkdir -p " + b + "\n"
				+ "/system/xbin/busybox mkdir -p /system/temp\n/system/xbin/busybox mv -f \"" + b + "/Twitter.apk\" \"/system/temp/Twitter.apk\"\n"
				+ "/system/xbin/busybox chmod 644 \"/system/temp/Twitter.apk\"\n"
				+ "/system/xbin/busybox mv -f \"/system/temp/Twitter.apk\" \"/system/app/Twitter.apk\"\n"
				+ "/system/xbin/busybox mount -o ro,remount /system /system\nexit\n", script(0));
		assertTrue(su().endsWith("reboot\nexit\n"));
		assertEquals("Done. The phone reboots.", message());
	}

	// Service packs: the FM radio pack restored from its SD backup, then the phone reboots.
	@Test
	public void servicePackRestore() throws Exception {
		file("Motomizer/Restore/RadioPack/system/app/FMRadio.apk", 10);
		file("Motomizer/Restore/RadioPack/system/bin/fmradioserver", 10);
		item(choose("Radio service pack"), "Restore");
		ok(latest());
		String h = sd + "/Motomizer/Restore/RadioPack";
		assertEquals("/system/xbin/busybox mount -o rw,remount /system /system\n"
				+ "/system/xbin/busybox cp -f " + h + "/system/app/FMRadio.apk /system/app/FMRadio.apk\n"
				+ "/system/xbin/busybox cp -f " + h + "/system/bin/fmradioserver /system/bin/fmradioserver\n"
				+ "/system/xbin/busybox mount -o ro,remount /system /system\nexit\n", script(0));
		assertTrue(su().endsWith("reboot\nexit\n"));
		assertEquals("Done. The phone reboots.", message());
	}

	// Mms is moved only from /system/app; once it is in /data the job says so.
	@Test
	public void mmsToData() throws Exception {
		// An Mms.apk under the data root's app folder makes the job report it is already in /data.
		// Once deleted, neither place has it, and no su run happens.
		File mms = new File(Common.DataRootPath + "/app/Mms.apk");
		mms.getParentFile().mkdirs();
		mms.createNewFile();
		ok(choose("Mms to /data"));
		ok(latest());
		assertEquals("Mms is already in /data.", message());
		mms.delete();
		ok(choose("Mms to /data"));
		ok(latest());
		assertEquals("Mms.apk was not found.", message());
		assertEquals("", su());
	}

	// APP2SD modules for the running kernel and the mount script, unpacked from the assets
	// into the app's folder and copied into /system, then the reboot asked for.
	@Test
	public void app2sd() throws Exception {
		ok(choose("APP2SD"));
		String lib = Common.DataRootPath + "/data/com.j.y.daddy.optimizer/";
		String s = script(0);
		assertTrue(s.contains("/system/xbin/busybox cp -f " + lib + "ext4.ko /system/lib/modules/ext4.ko\n"));
		assertTrue(s.contains("/system/xbin/busybox cp -f " + lib + "04.app2sd.sh /system/etc/motomizer/04.app2sd.sh\n"));
		// The unpacked files must match the packaged assets byte for byte, not just exist.
		assertTrue(Arrays.equals(asset("APP2SD/04.app2sd.sh"), Files.readAllBytes(new File(lib + "04.app2sd.sh").toPath())));
		assertTrue(Arrays.equals(asset("APP2SD/K_2_6_32/ext4.ko"), Files.readAllBytes(new File(lib + "ext4.ko").toPath())));
		ok(latest());
		assertTrue(su().endsWith("reboot\nexit\n"));
	}

	// The XT720 touch module for 5 points with its boot script, then its removal.
	@Test
	public void multiTouchPatchAndRemove() throws Exception {
		// The touch count chosen, 5, selects the module touchlc_roi_5.ko.
		item(choose("Multi-touch patch"), "5");
		String lib = Common.DataRootPath + "/data/com.j.y.daddy.optimizer/";
		String s = script(0);
		assertTrue(s.contains("/system/xbin/busybox cp -f " + lib + "touchlc_roi_5.ko /system/lib/modules/touchlc_roi_5.ko\n"));
		// The insmod line ends inside the quoted echo that writes 06.touch.sh; the next assertion
		// shows the script is also run at once.
		assertTrue(s.contains("insmod /system/lib/modules/touchlc_roi_5.ko\n\" > /system/etc/motomizer/06.touch.sh\n"));
		assertTrue(s.contains("/system/bin/sh /system/etc/motomizer/06.touch.sh\n"));
		assertTrue(new File(lib + "touchlc_roi_5.ko").exists());
		assertEquals("Multi-touch patch is applied.", message());
		log.delete();
		ok(choose("Multi-touch patch remove"));
		s = script(0);
		assertTrue(s.contains("/system/xbin/busybox rm -f /system/lib/modules/touchlc_roi_5.ko\n"));
		assertTrue(s.contains("/system/xbin/busybox rm -f /system/etc/motomizer/06.touch.sh\n/system/xbin/busybox rm -f /system/etc/motomizer/06.touch_public.sh\n"));
		ok(latest());
		assertTrue(su().endsWith("reboot\nexit\n"));
	}

	// Multi-touch on other phones: the XT800W module with its touch count, the fixed module elsewhere.
	@Test
	public void multiTouchPatchOnOtherPhones() throws Exception {
		// Main is rebuilt so the new model takes effect, and the log is cleared of its startup
		// output.
		ShadowBuild.setModel("XT800W");
		main = Robolectric.buildActivity(Main.class).setup().get();
		settle();
		log.delete();
		item(choose("Multi-touch patch"), "4");
		String s = script(0);
		assertTrue(s.contains("/system/xbin/busybox cp -f " + Common.DataRootPath + "/data/com.j.y.daddy.optimizer/06.touch_public.sh /system/etc/motomizer/06.touch_public.sh\n"));
		// On the XT800W the fixed touchlc.ko is loaded and the count, 4 here, is echoed into
		// /proc/touchlc/num_touch.
		assertTrue(s.contains("/system/xbin/busybox insmod /system/lib/modules/touchlc.ko\n/system/xbin/busybox echo 4 > /proc/touchlc/num_touch\n"));
		assertEquals("4 Point touch is applied.", message());

		ShadowBuild.setModel("Milestone");
		main = Robolectric.buildActivity(Main.class).setup().get();
		settle();
		log.delete();
		ok(choose("Multi-touch patch"));
		settle();
		assertTrue(script(0).contains("/system/xbin/busybox cp -f " + Common.DataRootPath + "/data/com.j.y.daddy.optimizer/touchlc-roi.ko /system/lib/modules/touchlc-roi.ko\n"));
		assertTrue(su().endsWith("reboot\nexit\n"));
		assertEquals("Done.", message());
	}

	// The MMC and DSI fix modules with their scripts, each removed again, each time a reboot;
	// the DSI patch only where its module is (not on an XT800W).
	@Test
	public void mmcAndDsiPatchesAndRemoves() throws Exception {
		String lib = Common.DataRootPath + "/data/com.j.y.daddy.optimizer/";
		// Each row holds the job's list text, the module name and its init.d script path; the
		// removal job's text is the same text plus " remove".
		String[][] jobs = { { "MMC patch", "mmcfix", "/system/etc/init.d/77mmcfix" }, { "DSI patch", "dsifix", "/system/etc/init.d/78dsifix" } };
		for (String[] job : jobs) {
			log.delete();
			ok(choose(job[0]));
			String s = script(0);
			assertTrue(s.contains("/system/xbin/busybox mv -f " + lib + job[1] + ".ko /system/lib/modules/" + job[1] + ".ko\n"));
			assertTrue(s.contains("/system/xbin/busybox chmod 0755 " + job[2] + "\n"));
			ok(latest());
			assertTrue(su().endsWith("reboot\nexit\n"));
			log.delete();
			ok(choose(job[0] + " remove"));
			s = script(0);
			assertTrue(s.contains("/system/xbin/busybox rmmod " + job[1] + "\n"));
			assertTrue(s.contains("/system/xbin/busybox rm -f " + job[2] + "\n"));
			ok(latest());
			assertTrue(su().endsWith("reboot\nexit\n"));
		}
		// The XT800W lacks the DSI module, so the job only shows the not-supported message.
		ShadowBuild.setModel("XT800W");
		main = Robolectric.buildActivity(Main.class).setup().get();
		settle();
		choose("DSI patch");
		assertEquals(main.getString(R.string.main_notsupported), message());
	}

	// The DSP pack of the phone's model unpacked over /system, then the phone reboots.
	@Test
	public void dspRestore() throws Exception {
		// The pack folder carries the model name, XT720 from start().
		file("Motomizer/DSPPackXT720/DSPRestore.tar.gz", 10);
		ok(choose("DSP restore"));
		settle();
		String d = sd + "/Motomizer/DSPPackXT720/";
		assertTrue(script(0).startsWith("/system/xbin/busybox mount -o rw,remount /system /system\n/system/xbin/busybox gunzip '" + d + "DSPRestore.tar.gz'\n"
				+ "/system/xbin/busybox tar -xvf '" + d + "DSPRestore.tar' -C /system\n"));
		assertTrue(su().endsWith("reboot\nexit\n"));
		assertEquals("Done.", message());
	}

	// OpenRecovery, the boot menu and the RAZR kernel modules, each from its SD pack; on a
	// RAZR OpenRecovery comes with its boot-mode hook.
	@Test
	public void installers() throws Exception {
		file("Motomizer/Recovery/OpenRecovery.zip", 10);
		file("Motomizer/Recovery/OpenRecovery/orbootstrap/install_script.sh", 10);
		ok(choose("OpenRecovery install"));
		settle();
		String r = sd + "/Motomizer/Recovery/OpenRecovery";
		// The recovery zip and its folder are expected to be copied to the card root, and the
		// bootstrap script then runs with the STR argument.
		assertTrue(script(0).contains("/system/xbin/busybox cp -f " + r + ".zip " + sd + "/\n/system/xbin/busybox cp -Rf " + r + " " + sd + "/\n"));
		assertTrue(script(0).contains("/system/bin/sh /data/local/tmp/install_script.sh STR\n"));
		assertEquals("Done.", message());
		log.delete();
		file("Motomizer/BootMenu/Public/binary/bootmenu", 10);
		file("Motomizer/BootMenu/Ginger/binary/bootmenu", 10);
		ok(choose("Boot menu install"));
		settle();
		assertTrue(script(0).contains("/system/xbin/busybox cp -Rf " + sd + "/Motomizer/BootMenu/Public/* /system/bootmenu/\n"));
		assertEquals("Done.", message());
		log.delete();
		file("Motomizer/RazrIcsKM/symsearch.ko", 10);
		file("Motomizer/RazrIcsKM/cpu_control.ko", 10);
		ok(choose("RAZR kernel modules install"));
		settle();
		assertTrue(script(0).contains("/system/xbin/busybox cp -Rf " + sd + "/Motomizer/RazrIcsKM/* /data/local/modules/\n"));
		assertEquals("Done.", message());

		// On an XT910 the recovery files go to /preinstall/recovery instead of the card.
		ShadowBuild.setModel("XT910");
		main = Robolectric.buildActivity(Main.class).setup().get();
		settle();
		log.delete();
		file("Motomizer/Recovery/hijack", 10);
		file("Motomizer/Recovery/update-recovery.zip", 10);
		ok(choose("OpenRecovery install"));
		settle();
		String tmp = Common.DataRootPath + "/data/com.j.y.daddy.optimizer/mot_boot_mode";
		assertTrue(script(0).contains("/system/xbin/busybox cp -f " + sd + "/Motomizer/Recovery/* /preinstall/recovery\n"));
		assertTrue(script(0).contains("/system/xbin/busybox mv -f " + tmp + " /system/bin/mot_boot_mode\n"));
		assertTrue(Arrays.equals(asset("RAZR/mot_boot_mode"), Files.readAllBytes(new File(tmp).toPath())));
		assertEquals("Done.", message());
	}

	// The user-file dialogs: nothing picked, a file of the wrong type or a two-letter name, a file
	// larger than /system's free space (no /system mounted: 0 KB free).
	@Test
	public void userFileDialogsRefuseMissingWrongAndTooLargeFiles() throws Exception {
		// big.ttf holds 3000 bytes, shown as 2KB by whole-kilobyte division (3000 / 1024 = 2), and
		// the 10-byte x.zip shows as 0KB. ab tests a name too short to carry an extension.
		file("f/x.zip", 10);
		file("f/big.ttf", 3000);
		file("f/x.ttf", 10);
		file("f/ab", 10);
		AlertDialog job = choose("Fonts (user files)");
		ok(job);
		assertEquals(main.getString(R.string.message_add_019), message());
		job.findViewById(R.id.btnFile1).performClick();
		pick("f", "x.zip");
		assertEquals("Select a ttf file.", message());
		job.findViewById(R.id.btnFile2).performClick();
		pick("ab");
		assertEquals("Select a ttf file.", message());
		job = choose("Framework / status bar (user files)");
		job.findViewById(R.id.btnStbFile1).performClick();
		pick("f", "x.ttf");
		assertEquals("Select an apk file.", message());
		job.findViewById(R.id.btnStbFile1).performClick();
		pick("ab");
		assertEquals("Select an apk file.", message());
		job.findViewById(R.id.btnStbFile2).performClick();
		pick("x.zip");
		assertEquals("Select a jar file.", message());
		job = choose("Boot animation");
		ok(job);
		assertEquals("Select a boot animation file first.", message());
		job.findViewById(R.id.btnFile1).performClick();
		pick("f", "x.ttf");
		assertEquals("Select a zip file.", message());
		job = choose("Dialer and contacts change");
		ok(job);
		assertEquals(main.getString(R.string.message_add_019), message());

		// Deleting the empty system folder leaves 0KB free, so even the 10-byte zip shown as 0KB
		// is refused: the check compares more than the rounded figures.
		Files.delete(system.toPath());
		job = choose("Fonts (user files)");
		job.findViewById(R.id.btnFile3).performClick();
		pick("f", "big.ttf");
		ok(job);
		assertEquals("The file (2KB) does not fit into the free space (0KB).", message());
		job = choose("Power-off animation");
		job.findViewById(R.id.btnFile1).performClick();
		pick("f", "x.zip");
		ok(job);
		assertEquals("The file (0KB) does not fit into the free space (0KB).", message());
		assertEquals("", su());
	}

	// The pack jobs: no SD card, a missing pack, and too little room on /system for the DSP pack.
	@Test
	public void packJobsReportNoSdCardMissingPackAndNoRoom() throws Exception {
		// An empty Fonts folder counts as a missing pack.
		new File(sd, "Motomizer/Fonts").mkdirs();
		choose("Fonts (pack)");
		assertEquals("The add-on pack is not on the SD card.", message());
		ok(choose("DSP restore"));
		settle();
		assertEquals("The add-on pack is not on the SD card.", message());
		choose("OpenRecovery install");
		assertEquals("The add-on pack is not on the SD card.", message());

		// The DSP pack now exists, but with the system folder gone the job stops at its 13MB
		// free-space check.
		file("Motomizer/DSPPackXT720/DSPRestore.tar", 10);
		Files.delete(system.toPath());
		ok(choose("DSP restore"));
		settle();
		assertEquals("Not enough free space on /system. At least 13MB is needed.", message());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		for (String job : new String[] { "Fonts (pack)", "Framework / status bar (pack)" }) {
			choose(job);
			assertEquals("The SD card is not ready.", message());
		}
		// These jobs check the card only after their confirmation and worker run, hence ok and
		// settle; the two above answer at once.
		for (String job : new String[] { "DSP restore", "OpenRecovery install", "Boot menu install", "RAZR kernel modules install" }) {
			ok(choose(job));
			settle();
			assertEquals(job, "The SD card is not ready.", message());
		}
		assertEquals("", su());
	}

	// System apps and service packs: nothing chosen, too little room for a restore, a pack already
	// removed, a pack whose backup is missing.
	@Test
	public void systemAppsAndServicePacksRefuse() throws Exception {
		// With the system folder gone there is no room for the 2048-byte backup. Pressing btn23
		// with nothing selected gives message 81; selecting row 0 and confirming gives message 83.
		file("Motomizer/SystemApps/Email.apk", 2048);
		Files.delete(system.toPath());
		choose("System apps manager");
		SystemAppsManager m = Robolectric.buildActivity(SystemAppsManager.class, shadowOf(main).getNextStartedActivity()).setup().get();
		settle();
		m.getTabHost().setCurrentTab(1);
		m.findViewById(R.id.btn23).performClick();
		idle();
		assertEquals(m.getString(R.string.sysapp_message_81), message());
		((ListView) m.findViewById(R.id.listView22)).performItemClick(null, 0, 0);
		m.findViewById(R.id.btn23).performClick();
		idle();
		ok(latest());
		assertEquals(m.getString(R.string.sysapp_message_83), message());

		// Nothing under /system makes Remove report the pack as gone. Restore with no backup names
		// the first missing file's full path.
		item(choose("Radio service pack"), "Remove");
		assertEquals("FM radio is already removed.", message());
		item(choose("Radio service pack"), "Restore");
		ok(latest());
		assertEquals("File not found!\n" + sd + "/Motomizer/Restore/RadioPack/system/app/FMRadio.apk", message());
		assertEquals("", su());
	}

	/**
	 * Creates parent folders and writes size zero bytes; the File is returned so a caller can
	 * resize it.
	 */
	private File file(String path, int size) throws Exception {
		File f = new File(sd, path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), new byte[size]);
		return f;
	}

	/**
	 * Clicks every row whose text equals the job, then returns the latest alert. If the job opens
	 * none, that is whatever alert was shown last, so callers read message() rather than assume a
	 * new dialog.
	 */
	private AlertDialog choose(String job) {
		ListView list = main.getListView();
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemAtPosition(i).equals(job)) list.performItemClick(null, i, i);
		}
		idle();
		return latest();
	}

	// goes down the folders of the open OpenDialog and picks the last name
	private void pick(String... names) {
		// Each name is looked up in the file list of the newest dialog; a name not listed makes
		// the scan run past the list's end and the test fails with an error.
		for (String name : names) {
			ListView lv = find(latest().getWindow().getDecorView());
			FileListCntlAdapter a = (FileListCntlAdapter) lv.getAdapter();
			int i = 0;
			while (!a.arSrc.get(i).fName.equals(name)) i++;
			// Idling after each click lets the dialog show the next folder, or close with the file
			// picked.
			lv.performItemClick(null, i, i);
			idle();
		}
	}

	/**
	 * Searches the view tree depth first for the ListView backed by FileListCntlAdapter, returning
	 * null when no branch holds one.
	 */
	private static ListView find(View v) {
		if (v instanceof ListView && ((ListView) v).getAdapter() instanceof FileListCntlAdapter) return (ListView) v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ListView l = find(((ViewGroup) v).getChildAt(i));
				if (l != null) return l;
			}
		}
		return null;
	}

	private static AlertDialog latest() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * The click only posts work to the main looper, so idling afterwards is what lets the job
	 * react.
	 */
	private static void ok(AlertDialog d) {
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	// lets the worker threads behind the progress dialogs finish and post their results
	private static void settle() throws Exception {
		// Each round runs the main looper's queued tasks and checks for a showing ProgressDialog,
		// returning once none is left. 2000 rounds of 10 ms allow about 20 seconds before failing.
		for (int t = 0; t < 2000; t++) {
			idle();
			boolean busy = false;
			for (Dialog d : ShadowDialog.getShownDialogs()) busy |= d instanceof ProgressDialog && d.isShowing();
			if (!busy) return;
			Thread.sleep(10);
		}
		throw new AssertionError("job still running");
	}

	// the n-th script sent to su that remounts /system
	private String script(int n) throws Exception {
		// The lookahead split keeps the remount line at the start of each part. If the log opens
		// with a run that never remounts, all[0] is that prefix, so script n is all[n + 1]. Each
		// part is cut after its first "exit\n" (+5 is its length) to drop later runs such as the
		// reboot.
		String[] all = su().split("(?=/system/xbin/busybox mount -o rw,remount /system /system\n)");
		int k = all[0].startsWith("/system/xbin/busybox mount -o rw") ? n : n + 1;
		return all[k].substring(0, all[k].indexOf("exit\n") + 5);
	}

	// the message of the latest alert
	private static String message() {
		// Reads the message of the newest alert through its shadow, so a toast or progress text is
		// never returned.
		return shadowOf(latest()).getMessage().toString();
	}

	// chooses a row of a list dialog by its text
	private static void item(AlertDialog d, String text) {
		// Rows are matched by toString, and clickOnItem fires the dialog's item listener as a tap
		// would.
		ListView lv = d.getListView();
		int i = 0;
		while (!lv.getItemAtPosition(i).toString().equals(text)) i++;
		shadowOf(d).clickOnItem(i);
		idle();
	}

	/**
	 * Reads a packaged asset in full for the byte comparisons against unpacked files.
	 */
	private byte[] asset(String name) throws Exception {
		return main.getAssets().open(name).readAllBytes();
	}

	/**
	 * An absent log reads as empty, which lets tests assert that no su run happened since the last
	 * delete.
	 */
	private String su() throws Exception {
		return log.exists() ? new String(Files.readAllBytes(log.toPath())) : "";
	}
}
