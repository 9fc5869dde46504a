package com.j.y.daddy.optimizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.os.Environment;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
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
 * Start checks and notices, system information, links, one-click, CPU, Dalvik heap,
 * build.prop and single tweaks, each chosen on Main of an XT720 (2.2.2) as a user would. The SD
 * card, the app's data folder and the temp folder are test folders; su only records the scripts.
 * The phone's files that cat, ls, lsmod and getprop read are written under target/phone.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemJobsTest {

	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private Main main;
	private File sd;
	private final List<File> phoneFiles = new ArrayList<File>();
	/**
	 * Common.TmpRootPath is static, so its value from before start() replaces it is kept here and
	 * put back after each test.
	 */
	private final String tmpWas = Common.TmpRootPath;

	@Before
	public void start() throws Exception {
		// Main reads these at start, so they are set before any activity is built; a later change
		// needs a new Main.
		ShadowBuild.setModel("XT720");
		ShadowBuild.setManufacturer("motorola");
		ShadowBuild.setId("FRF91");
		ShadowBuild.setVersionRelease("2.2.2");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		sd = tmp.newFolder("sdcard");
		Common.SDCardRootPath = sd.getPath();
		Common.TmpRootPath = tmp.newFolder("tmp").getPath();
		Common.DataRootPath = tmp.getRoot() + "/data";
		// the app's data folder exists before Main's start checks run.
		new File(Common.DataRootPath + "/data/com.j.y.daddy.optimizer").mkdirs();
		main = Robolectric.buildActivity(Main.class).setup().get();
		// the start checks' scripts are dropped, so su() in each test holds only what its own
		// steps send.
		settle();
		new File(System.getenv("SU_LOG")).delete();
	}

	@After
	public void clearPhone() {
		// the phone's files live beside SU_LOG and not in the temporary folder, so they are
		// deleted by hand; left behind, a later test would read this test's /proc/modules or
		// build.prop.
		for (File f : phoneFiles) f.delete();
		Common.TmpRootPath = tmpWas;
	}

	// The start checks send their scripts, the notices show once per version, a
	// recovery backup result on the SD card is reported once; a phone not listed is told so, and
	// an old version still installed is offered for removal.
	@Test
	public void startChecksAndNotices() throws Exception {
		assertTrue(shown(s(R.string.FirstMessages)) && shown(s(R.string.subpackmessage)) && shown(s(R.string.br_message_16)));
		press(find(s(R.string.FirstMessages)), DialogInterface.BUTTON_POSITIVE);
		File result = new File(sd, "OpenRecovery/backup_result");
		result.getParentFile().mkdirs();
		// the result is on the SD card before choose(0); its removal below shows it is reported
		// once.
		Files.write(result.toPath(), "result=1".getBytes());
		// clears the shown list, so the checks below see only the dialogs that choose(0) brings
		// up.
		ShadowDialog.reset();
		choose(0);
		assertFalse(shown(s(R.string.FirstMessages)));
		assertTrue(shown(s(R.string.subpackmessage)) && shown(s(R.string.message_add_038)));
		assertFalse(result.exists());
		assertTrue(su().contains("Do I have root?") && su().contains("mkdir -p /system/etc/motomizer") && su().contains("busybox cp -f"));

		// the supported-phone check and the old-package check happen at start, so both are set
		// before a new Main is built.
		ShadowBuild.setModel("Nexus One");
		PackageInfo old = new PackageInfo();
		old.packageName = "com.j.y.daddy.FOM";
		shadowOf(main.getPackageManager()).installPackage(old);
		main = Robolectric.buildActivity(Main.class).setup().get();
		settle();
		assertTrue(shown(s(R.string.main_notsupported)));
		press(find("이전 버전이 존재합니다.\n이전 버전은 삭제하고 본 신규 버전을 이용하셔야 합니다.\n확인버튼을 터치하시면 이전버전 삭제로 이동합니다!"), DialogInterface.BUTTON_POSITIVE);
		Intent delete = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE + " package:com.j.y.daddy.FOM", delete.getAction() + " " + delete.getDataString());

		// no cronos-version property gives version 0; a two-character release string starts too
		assertEquals(0, Main.OCOM.checkCXVersion());
		// a two-character release string is read as the number, 14.
		ShadowBuild.setVersionRelease("14");
		Robolectric.buildActivity(Main.class).setup();
		assertEquals(14, Common.BuildVersion);
	}

	// The update-history popup shows the version and the notes.
	@Test
	public void updateHistory() throws Exception {
		choose(56);
		assertEquals("Motomizer Update History", shadowOf(dialog()).getTitle().toString());
		assertEquals("[Ver 1.0.0]\n" + s(R.string.FirstMessages), ((TextView) dialog().findViewById(R.id.infoText)).getText().toString());
	}

	// The system information dialog shows the kernel, Android version and phone, the
	// ROM's properties that su found in build.prop (the grep result file stands for the phone's)
	// and the phone's properties that getprop reads.
	@Test
	public void systemInformation() throws Exception {
		phone("/system/build.prop", "dalvik.vm.heapsize=32m\nro.sf.lcd_density=240\n");
		Files.write(new File(Common.TmpRootPath, "systembuildprop.tmp").toPath(), "ro.modversion = MyMod-1\n".getBytes());
		choose(1);
		String info = shadowOf(dialog()).getMessage().toString();
		assertTrue(info, info.contains("Kernel Version = ") && info.contains("Android Version = 2.2.2") && info.contains("Build.MODEL = XT720"));
		assertTrue(info, info.contains("MOD.Version = MyMod-1"));
		assertTrue(info, info.contains("Dalvik Heap Size = 32m\nLCD Density = 240\n"));
		assertTrue(su().contains("grep \"ro.modversion\" /system/build.prop"));
	}

	// Help and market links open the browser and the market; the expert feature of the
	// free version only offers the full version's market page.
	@Test
	public void linksAndExpertInfo() throws Exception {
		choose(57);
		assertEquals("http://www.google.com/search?q=Motomizer", started(Intent.ACTION_VIEW));
		choose(58);
		assertEquals("market://details?id=com.j.y.daddy.optimizer", started(Intent.ACTION_VIEW));
		choose(24);
		assertEquals(s(R.string.expert_msg), shadowOf(dialog()).getMessage().toString());
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("market://details?id=com.jydaddy.optimizer", started(Intent.ACTION_VIEW));
	}

	// One-click install of the first CPU preset writes the runner, the tweaks and the
	// preset's overclock script, and hooks the runner into the boot.
	@Test
	public void oneClickInstall() throws Exception {
		choose(2);
		item(0);
		String su = su();
		assertTrue(su, su.contains("for f in /system/etc/motomizer/*.sh; do") && su.contains("> /system/etc/motomizer/00.motomizer.sh"));
		assertTrue(su, su.contains("echo 5 800000000 70 > /proc/overclock/mpu_opps") && su.contains("> /system/etc/motomizer/03.cpupolicy.sh"));
		assertTrue(su, su.contains("echo \"/system/bin/sh /system/etc/motomizer/00.motomizer.sh\" >> /system/bin/mot_boot_mode"));
		assertTrue(su, su.contains("04.app2sd.sh /system/etc/motomizer/04.app2sd.sh"));
		assertTrue(shown(s(R.string.messsage_AA)));
	}

	// Public install, remove (then a reboot is offered) and update of the set installed;
	// with no set installed the update writes nothing and says so.
	@Test
	public void oneClickPublicRemoveUpdate() throws Exception {
		File dir = tmp.newFolder("motomizer");
		// the scripts folder is a temp folder, so whether 00.public.sh exists decides what the
		// update does.
		Common.SCRIPT_DIR_PATH = dir.getPath();
		confirmJob(3);
		assertTrue(su().contains("> " + dir + "/00.public.sh") && su().contains("rm -f " + dir + "/00.motomizer.sh"));
		confirmJob(5);
		// confirmJob clears the log first, so an empty log means the update sent nothing.
		assertEquals("", su());
		assertTrue(shown(s(R.string.main_oneclick_notinstalled)));
		new File(dir, "00.public.sh").createNewFile();
		confirmJob(5);
		assertTrue(su().contains("> " + dir + "/00.public.sh"));
		confirmJob(4);
		assertTrue(su().contains("rm -f " + dir + "/02.public_overclock.sh") && su().contains(" /system/bin/mot_boot_mode"));
		assertEquals(s(R.string.etc_msg_911), shadowOf(dialog()).getMessage().toString());
	}

	// The overclock dialog offers the clocks saved on the SD card; applied at boot they go
	// to the CPU script and back to the SD card, applied now they only run. Without the module,
	// with a clock that is no number, an empty one or no SD card, the dialog says so.
	@Test
	public void cpuOverclock() throws Exception {
		File saved = new File(sd, "Motomizer/Scripts");
		saved.mkdirs();
		Files.write(new File(saved, "cpuclocks").toPath(), "1000,800,600,400,250\n".getBytes());
		Files.write(new File(saved, "cpuvsels").toPath(), "78,68,56,44,30\n".getBytes());
		phone("/sys/devices/system/cpu/cpu0/cpufreq/scaling_min_freq", "125000\n");
		phone("/sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq", "600000\n");
		choose(6);
		assertTrue(shown(s(R.string.messsage_BA)));
		AlertDialog cpu = find(null);
		Spinner preset = cpu.findViewById(R.id.cpupreset);
		// the SD card entry follows the four built-in presets; its label takes the first clock and
		// first vsel of the saved lists.
		assertEquals("1000Mhz / 78VSel (SD card)", preset.getItemAtPosition(4));
		pick(preset, 4);
		// the saved lists run from the top point down: clk5 gets 1000, the first clock, and vsel1
		// gets 30, the last vsel.
		assertEquals("1000", text(cpu, R.id.cpuclk5));
		assertEquals("30", text(cpu, R.id.cpuvsel1));
		pick(cpu.findViewById(R.id.cpuscalm), 0);
		press(cpu, DialogInterface.BUTTON_NEUTRAL);
		assertEquals(s(R.string.messsage_03), shadowOf(dialog()).getMessage().toString());
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		String su = su();
		// a clock in MHz goes to mpu_opps in Hz and to freq_table in kHz: 1000 becomes 1000000000
		// and 1000000.
		assertTrue(su, su.contains("echo 5 1000000000 78 > /proc/overclock/mpu_opps\necho 0 1000000 > /proc/overclock/freq_table"));
		// the lowest saved clock, 250, becomes the minimum 250000 kHz.
		assertTrue(su, su.contains("echo ondemand > /sys/devices/system/cpu/cpu0/cpufreq/scaling_governor\necho 1000000 > /sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq\necho 250000 > "));
		assertTrue(su, su.contains("\" > /system/etc/motomizer/03.cpupolicy.sh") && su.contains("echo 1000,800,600,400,250 > " + saved + "/cpuclocks"));

		// cleared so the apply-now run can be shown to leave out the CPU script.
		new File(System.getenv("SU_LOG")).delete();
		press(cpu, DialogInterface.BUTTON_POSITIVE);
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(su().contains("echo 5 1000000000 78 > /proc/overclock/mpu_opps") && !su().contains("03.cpupolicy.sh"));

		((EditText) cpu.findViewById(R.id.cpuclk5)).setText("1OOO");
		press(cpu, DialogInterface.BUTTON_POSITIVE);
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(s(R.string.messsage_AB), shadowOf(dialog()).getMessage().toString());
		((EditText) cpu.findViewById(R.id.cpuclk5)).setText("");
		press(cpu, DialogInterface.BUTTON_POSITIVE);
		assertEquals(s(R.string.messsage_04), shadowOf(dialog()).getMessage().toString());
		// without an SD card only saving the clocks is refused.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		press(cpu, DialogInterface.BUTTON_NEUTRAL);
		assertEquals(s(R.string.sdcardnotready), shadowOf(dialog()).getMessage().toString());
		// saved clocks without saved vsels are no preset; the dialog opens again on the same object
		new File(saved, "cpuvsels").delete();
		choose(6);
		// only the four built-in presets remain.
		assertEquals(4, ((Spinner) find(null).findViewById(R.id.cpupreset)).getCount());
		reopen(new CPUSettings(main, inflate(R.layout.cpusettings))::OverClockDialog);
	}

	// CPU on phones with another module: a RAZR without its module is told so; with the module
	// that lsmod lists, the RAZR dialog of its Android version opens and offers the clocks saved on
	// the SD card too; the boot menu dialog runs the MOF script now, and at boot needs the boot
	// menu's config.
	@Test
	public void cpuOverclockRazrAndBootMenu() throws Exception {
		ShadowBuild.setModel("XT910");
		main = Robolectric.buildActivity(Main.class).setup().get();
		choose(6);
		assertTrue(shown(s(R.string.main_notinstalled)));
		File saved = new File(sd, "Motomizer/Scripts");
		saved.mkdirs();
		Files.write(new File(saved, "cpuclocks").toPath(), "1200,1000,800,600,300".getBytes());
		Files.write(new File(saved, "cpuvsels").toPath(), "70,60,50,40,30".getBytes());
		phone("/proc/modules", "overclock 9632 0 - Live 0xbf000000\n");
		// on 2.2.2 the overclock module in lsmod opens the first RAZR dialog.
		choose(6);
		ShadowBuild.setVersionRelease("4.0.4");
		phone("/proc/modules", "cpu_control 7364 0 - Live 0xbf000000\n");
		phone("/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_governors", "interactive ondemand performance\n");
		// a new Main on 4.0.4 with cpu_control opens the ICS dialog; both stay in the shown list.
		main = Robolectric.buildActivity(Main.class).setup().get();
		choose(6);
		int razr = 0;
		AlertDialog ics = null;
		// walks a copy of the shown list, so the loop does not walk the list that showing a dialog
		// adds to.
		for (Dialog d : new ArrayList<Dialog>(ShadowDialog.getShownDialogs())) {
			Spinner preset = d.findViewById(R.id.cpupreset);
			if (preset == null) continue;
			razr++;
			// in the RAZR dialogs the SD card entry is the last one.
			assertEquals("1200Mhz / 70VSel (SD card)", preset.getItemAtPosition(preset.getCount() - 1));
			pick(preset, preset.getCount() - 1);
			assertEquals("1200", text(d, R.id.cpuclk5));
			// the ICS dialog is shown after the first one, so the loop leaves it here.
			ics = (AlertDialog) d;
		}
		// one dialog from each module.
		assertEquals(2, razr);
		assertTrue(shown(s(R.string.messsage_BA)));
		// the first preset's top point, vsel step 58, reaches the ICS module as 1325 mV
		new File(System.getenv("SU_LOG")).delete();
		pick(ics.findViewById(R.id.cpupreset), 1);
		press(ics, DialogInterface.BUTTON_POSITIVE);
		press(find(s(R.string.messsage_02)), DialogInterface.BUTTON_POSITIVE);
		assertTrue(su(), su().contains("echo 4 1200 1325 > /proc/cpu_control/opp_table_current\n"));

		// saved clocks without saved vsels are no preset; each dialog opens again on the same object
		new File(saved, "cpuvsels").delete();
		reopen(new CPUSettingsRAZR(main, inflate(R.layout.cpusettingsrazr))::OverClockDialog);
		// three entries once the SD card one is gone.
		assertEquals(3, ((Spinner) find(null).findViewById(R.id.cpupreset)).getCount());
		reopen(new CPUSettingsRAZRICS(main, inflate(R.layout.cpusettingsrazrics))::OverClockDialog);
		assertEquals(3, ((Spinner) find(null).findViewById(R.id.cpupreset)).getCount());
		CPUSettingsBootMenu menu = new CPUSettingsBootMenu(main, inflate(R.layout.cpusettingsbootmenu));
		reopen(menu::OverClockDialog);
		// opened a third time and left showing, so its buttons can be pressed.
		menu.OverClockDialog();
		settle();
		AlertDialog cpu = find(null);
		// the boot menu dialog has three points, top first.
		int[] boxes = { R.id.cpuclk3, R.id.cpuclk2, R.id.cpuclk1, R.id.cpuvsel3, R.id.cpuvsel2, R.id.cpuvsel1 };
		String[] values = { "1000", "800", "300", "60", "48", "30" };
		for (int i = 0; i < boxes.length; i++) ((EditText) cpu.findViewById(boxes[i])).setText(values[i]);
		press(cpu, DialogInterface.BUTTON_POSITIVE);
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(su().contains("/system/bin/sh " + Common.DataRootPath + "/data/com.j.y.daddy.optimizer/03.cpupolicy.sh"));
		assertEquals(s(R.string.messsage_AA), shadowOf(dialog()).getMessage().toString());
		press(cpu, DialogInterface.BUTTON_NEUTRAL);
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(s(R.string.etc_msg_F02), shadowOf(dialog()).getMessage().toString());
		// a clock typed with letters for zeros is refused; nothing is sent
		new File(System.getenv("SU_LOG")).delete();
		((EditText) cpu.findViewById(R.id.cpuclk3)).setText("1OOO");
		press(cpu, DialogInterface.BUTTON_POSITIVE);
		assertEquals(s(R.string.messsage_06), shadowOf(dialog()).getMessage().toString());
		// the refusal comes before any script is sent.
		assertEquals("", su());
	}

	// The CPU policy dialog lists the phone's clocks and governors with its current ones
	// chosen; the range and governor picked go to the CPU script. A minimum above the maximum is
	// refused.
	@Test
	public void cpuPolicy() throws Exception {
		String cpufreq = "/sys/devices/system/cpu/cpu0/cpufreq/";
		phone(cpufreq + "scaling_available_frequencies", "300000 600000 800000 1000000 \n");
		phone(cpufreq + "scaling_available_governors", "ondemand performance powersave \n");
		phone(cpufreq + "scaling_min_freq", "300000\n");
		phone(cpufreq + "scaling_max_freq", "800000\n");
		phone(cpufreq + "scaling_governor", "ondemand\n");
		choose(7);
		AlertDialog cpu = find(null);
		Spinner min = cpu.findViewById(R.id.scalminspinner), max = cpu.findViewById(R.id.scalmaxspinner), gov = cpu.findViewById(R.id.scalgovspinner);
		// the current values are chosen, shown in MHz: 300000 kHz reads 300Mhz.
		assertEquals("300Mhz 800Mhz ondemand", min.getSelectedItem() + " " + max.getSelectedItem() + " " + gov.getSelectedItem());
		// 1000Mhz as minimum is above the 800Mhz maximum.
		pick(min, 3);
		press(cpu, DialogInterface.BUTTON_NEUTRAL);
		assertEquals(s(R.string.cpupolicyalert1), shadowOf(dialog()).getMessage().toString());
		// 600Mhz up to 1000Mhz with performance, the second governor.
		pick(min, 1);
		pick(max, 3);
		pick(gov, 1);
		press(cpu, DialogInterface.BUTTON_NEUTRAL);
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(su(), su().contains("echo performance > " + cpufreq + "scaling_governor\necho 1000000 > " + cpufreq + "scaling_max_freq\necho 600000 > " + cpufreq + "scaling_min_freq\n"));
		assertTrue(su(), su().contains("> /system/etc/motomizer/03.cpupolicy.sh"));
		reopen(new CPUPolicy(main, inflate(R.layout.cpupolicy))::CPUPolicyDialog);
	}

	// opens the dialog, closes it and opens it again on the same object
	private void reopen(Runnable open) throws Exception {
		for (int i = 0; i < 2; i++) {
			open.run();
			settle();
			assertTrue(find(null).isShowing());
			find(null).dismiss();
		}
	}

	// The sizes for the phone's memory, with the ones it reports chosen; the start size
	// the phone reports and the heap size chosen go to the setprop script, then a reboot is
	// offered. The growth limit the phone does not report stays disabled.
	@Test
	public void dalvikHeapSize() throws Exception {
		phone("/proc/meminfo", "MemTotal:         231244 kB\nMemFree:           10212 kB\n");
		phone("/system/build.prop", "dalvik.vm.heapstartsize=8m\ndalvik.vm.heapsize=32m\n");
		choose(8);
		AlertDialog heap = find(null);
		Spinner start = heap.findViewById(R.id.startspinner), size = heap.findViewById(R.id.sizespinner);
		// build.prop names no growth limit, so its spinner is off.
		assertTrue(start.isEnabled() && !heap.findViewById(R.id.growspinner).isEnabled());
		// eleven sizes are offered for 231244 kB of memory.
		assertEquals("8m 32m 11", start.getSelectedItem() + " " + size.getSelectedItem() + " " + size.getCount());
		// picks by label so the test does not depend on where 64m sits in the list.
		for (int i = 0; i < size.getCount(); i++) if ("64m".equals(size.getItemAtPosition(i))) pick(size, i);
		press(heap, DialogInterface.BUTTON_POSITIVE);
		assertTrue(su(), su().contains("echo \"setprop dalvik.vm.heapstartsize 8m\" >> /system/etc/motomizer/05.public_setprop.sh"));
		assertTrue(su(), su().contains("echo \"setprop dalvik.vm.heapsize 64m\" >> /system/etc/motomizer/05.public_setprop.sh"));
		assertEquals(s(R.string.messsage_AT), shadowOf(dialog()).getMessage().toString());
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(su().endsWith("reboot\nexit\n"));
	}

	// The Dalvik-cache wipe empties every cache folder, then reboots.
	@Test
	public void dalvikCacheWipe() throws Exception {
		confirmJob(15);
		assertTrue(su(), su().contains("rm -f " + Common.DataRootPath + "/dalvik-cache/*\n") && su().contains("rm -f /cache/dalvik-cache/*") && su().endsWith("reboot\nexit\n"));
	}

	// The build.prop manager lists the file's properties; a changed, a deleted and an added
	// property go to build.prop through su, then a reboot is offered. No change, an unchanged
	// value or an empty new name is refused; an added row can be deleted again, or changed and
	// still added. The change rewrites only the line of that name.
	@Test
	public void buildPropManager() throws Exception {
		choose(9);
		Intent start = shadowOf(main).getNextStartedActivity();
		assertEquals(BuildPropManager.class.getName(), start.getComponent().getClassName());
		File prop = tmp.newFile("build.prop");
		// a comment, a blank line and a value holding = ; the list shows only ro.a, ro.b and ro.c.
		Files.write(prop.toPath(), "# stock\nro.a=1\nro.b = 2\n\nro.c=x=y\n".getBytes());
		// set before the activity is built, because it reads the file during setup.
		GivenBuildProp.path = prop.getPath();
		BuildPropManager bpm = Robolectric.buildActivity(GivenBuildProp.class, start).setup().get();
		ListView list = bpm.findViewById(R.id.listView31);
		assertEquals(3, list.getCount());
		bpm.findViewById(R.id.btnapply).performClick();
		assertEquals(s(R.string.etc_msg_D04), msg());

		// the same value as the file's is refused.
		edit(list, 0, DialogInterface.BUTTON_POSITIVE, null, "1");
		assertEquals(s(R.string.etc_msg_D03), msg());
		edit(list, 0, DialogInterface.BUTTON_POSITIVE, null, "5");
		// an empty name is refused.
		edit(list, 2, DialogInterface.BUTTON_NEGATIVE, "", "9");
		assertEquals(s(R.string.etc_msg_D16), msg());
		edit(list, 2, DialogInterface.BUTTON_NEGATIVE, "ro.d", "7");
		edit(list, 2, DialogInterface.BUTTON_NEGATIVE, "ro.e", "8");
		// deleting marks the row and keeps it listed: row 1 is ro.b, row 3 the added ro.d, and the
		// count stays 5.
		for (int row : new int[] { 1, 3 }) {
			shadowOf(list).performItemClick(row);
			press(dialog(), DialogInterface.BUTTON_NEUTRAL);
			press(dialog(), DialogInterface.BUTTON_POSITIVE);
		}
		// the added ro.e is changed to 9 and is still added, with its new value.
		edit(list, 4, DialogInterface.BUTTON_POSITIVE, null, "9");
		assertEquals(5, list.getCount());
		bpm.findViewById(R.id.btnapply).performClick();
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		// the apply runs off the UI thread under another name than the one settle() joins, so this
		// polls up to 200 times 50 ms, ten seconds in all, for the done title.
		for (int n = 0; n < 200 && !s(R.string.etc_msg_D08).equals(shadowOf(dialog()).getTitle()); n++) {
			Thread.sleep(50);
			settle();
		}
		String su = su();
		// the ^ and " *=" match only the line whose name is ro.a; the deleted line is matched
		// whole, spaces included.
		assertTrue(su, su.contains("sed -i \"s/^ro.a *=.*/ro.a=5/g\" /system/build.prop\n") && su.contains("sed -i \"/ro.b = 2/d\" /system/build.prop"));
		// ro.d was added and deleted again, so it never reaches build.prop.
		assertTrue(su, su.contains("echo \"ro.e=9\n\" >> /system/build.prop") && !su.contains("ro.d=7\n"));
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(su().endsWith("reboot\nexit\n"));
	}

	// LCD density and launcher delay go to build.prop and the setprop script, then reboot.
	@Test
	public void lcdDensityAndLauncherDelay() throws Exception {
		choose(10);
		// the second density, 220.
		item(1);
		assertTrue(su(), su().contains("sed -i \"s/ro.sf.lcd_density.*/ro.sf.lcd_density=220/g\" /system/build.prop") && su().endsWith("reboot\nexit\n"));
		assertTrue(shown(s(R.string.messsage_AA)));
		confirmJob(11);
		assertTrue(su(), su().contains("echo \"setprop ro.HOME_APP_MEM 4096\" >> /system/etc/motomizer/05.public_setprop.sh"));
		assertEquals(s(R.string.messsage_AT), shadowOf(dialog()).getMessage().toString());
		new File(System.getenv("SU_LOG")).delete();
		choose(11);
		press(dialog(), DialogInterface.BUTTON_NEUTRAL);
		assertTrue(su(), su().contains("sed -i \"/ro.HOME_APP_ADJ/d\" /system/etc/motomizer/05.public_setprop.sh"));
		// the build.prop writer of the launcher values leaves a longer property alone
		phone("/system/build.prop", "ro.HOME_APP_ADJ_X=5\nro.HOME_APP_MEM=2048\n");
		new File(System.getenv("SU_LOG")).delete();
		Main.OSYS.HomeLauncherDelaySettingOLD("0", false, false);
		assertTrue(su(), su().contains("echo \"ro.HOME_APP_ADJ=1\" >> /system/build.prop") && su().contains("sed -i \"s/^ro.HOME_APP_MEM *=.*/ro.HOME_APP_MEM=4096/g\" /system/build.prop"));
	}

	// The 3G presets (the last one too) go to build.prop, removing takes them out again.
	@Test
	public void optimize3G() throws Exception {
		choose(12);
		item(2);
		assertTrue(su(), su().contains("echo \"ro.ril.gprsclass=12\" >> /system/build.prop") && su().contains("echo \"net.tcp.buffersize.hsdpa=4096,87380,1220608,4096,16384,1220608\" >> "));
		new File(System.getenv("SU_LOG")).delete();
		choose(12);
		item(0);
		// removing only deletes lines, never appends.
		assertTrue(su(), su().contains("sed -i \"/ro.ril.hsxpa/d\" /system/build.prop") && !su().contains("echo"));
	}

	// The 3D patch writes egl.cfg; the media key shows the key set and changes it, then a
	// hot reboot is offered. No key found shows an empty one.
	@Test
	public void patch3DAndMediaKey() throws Exception {
		confirmJob(13);
		assertTrue(su(), su().contains("echo \"1 0 android\n0 1 POWERVR_SGX530_121\n\" > /system/lib/egl/egl.cfg"));
		assertEquals(s(R.string.messsage_AT), shadowOf(dialog()).getMessage().toString());
		choose(14);
		// no key found leaves the parentheses empty.
		assertEquals("Media key ()", shadowOf(dialog()).getTitle().toString());
		// the grep result file in the temp folder is what the dialog reads as the key set.
		Files.write(new File(Common.TmpRootPath, "mediakey.tmp").toPath(), "key 112   CAMERA\n".getBytes());
		new File(System.getenv("SU_LOG")).delete();
		choose(14);
		assertEquals("Media key (CAMERA)", shadowOf(dialog()).getTitle().toString());
		item(2);
		assertTrue(su(), su().contains("sed -i \"s/key 112.*/key 112 SEARCH/g\" /system/usr/keylayout/qwerty.kl"));
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(su(), su().contains("killall zygote"));
	}

	// the build.prop the test gives the manager in place of the phone's /system/build.prop
	public static class GivenBuildProp extends BuildPropManager {
		static String path;
		private Resources res;

		@Override
		public Resources getResources() {
			// wrapped once and kept, so the activity always gets the same Resources.
			if (res == null) {
				Resources r = super.getResources();
				res = new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
					@Override
					public String getString(int id) {
						// only the build.prop path is changed; every other string comes from the
						// app.
						return id == R.string.C_BUILD_PROP_FILE ? path : super.getString(id);
					}
				};
			}
			return res;
		}
	}

	// touches a row, takes the menu's button, fills the property popup and applies it
	private static void edit(ListView list, int row, int button, String name, String value) throws Exception {
		shadowOf(list).performItemClick(row);
		press(dialog(), button);
		AlertDialog pop = dialog();
		// with no name the row's own name stays, which makes it a change and not an addition.
		if (name != null) ((TextView) pop.findViewById(R.id.txtName)).setText(name);
		((TextView) pop.findViewById(R.id.txtValue)).setText(value);
		press(pop, DialogInterface.BUTTON_POSITIVE);
	}

	private static String msg() throws Exception {
		settle();
		return shadowOf(dialog()).getMessage().toString();
	}

	private String started(String action) {
		Intent i = shadowOf(main).getNextStartedActivity();
		assertEquals(action, i.getAction());
		return i.getDataString();
	}

	private void confirmJob(int job) throws Exception {
		new File(System.getenv("SU_LOG")).delete();
		choose(job);
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
	}

	// writes a file of the phone's under $PHONE_ROOT (target/phone), where the stand-ins read it
	private void phone(String path, String text) throws Exception {
		// the phone's root is a folder named phone beside SU_LOG, so "/proc/modules" ends up at
		// phone/proc/modules.
		File f = new File(new File(System.getenv("SU_LOG")).getParentFile(), "phone" + path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes());
		phoneFiles.add(f);
	}

	private View inflate(int layout) {
		return LayoutInflater.from(main).inflate(layout, null);
	}

	private String s(int id) {
		return main.getString(id);
	}

	private void choose(int job) throws Exception {
		shadowOf(main.getListView()).performItemClick(job);
		settle();
	}

	/**
	 * Robolectric's latest alert, which may be a message popup and not the dialog being worked on.
	 */
	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void press(AlertDialog d, int which) throws Exception {
		d.getButton(which).performClick();
		settle();
	}

	private static void item(int i) throws Exception {
		shadowOf(dialog()).clickOnItem(i);
		settle();
	}

	private static void pick(Spinner s, int pos) {
		s.setSelection(pos);
		// the listener is called by hand so the dialog fills its boxes from the preset before the
		// next assertion reads them.
		if (s.getOnItemSelectedListener() != null) s.getOnItemSelectedListener().onItemSelected(s, null, pos, pos);
	}

	private static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	// the alert shown with this message; null finds the last dialog with its own view
	private static AlertDialog find(String msg) {
		AlertDialog found = null;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (!(d instanceof AlertDialog)) continue;
			CharSequence m = shadowOf((AlertDialog) d).getMessage();
			// a null message picks dialogs with their own view; later matches replace earlier
			// ones, so the last shown wins.
			if (msg == null ? shadowOf((AlertDialog) d).getView() != null : m != null && msg.equals(m.toString())) found = (AlertDialog) d;
		}
		return found;
	}

	private static boolean shown(String msg) {
		return find(msg) != null;
	}

	// lets the app's worker threads finish and their results reach the UI thread
	private static void settle() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		// only threads named "Background" are joined, each for at most ten seconds; the second
		// idle runs what they posted back to the main looper.
		for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("Background")) t.join(10000);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String su() throws Exception {
		File log = new File(System.getenv("SU_LOG"));
		// no log yet reads as empty, the same as nothing sent.
		return log.exists() ? new String(Files.readAllBytes(log.toPath())) : "";
	}
}
