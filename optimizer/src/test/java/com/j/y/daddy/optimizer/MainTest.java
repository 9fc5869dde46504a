/*
 * Starts Main under Robolectric as an XT720 on release 2.2.2 and checks what the start leaves
 * behind: the three static helpers on Main, the build fields on Common, the su log and the job
 * list. The su log is the file named by the SU_LOG environment variable, where the su calls are
 * recorded, so it is deleted first.
 */
package com.j.y.daddy.optimizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListAdapter;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	// The start creates the helpers, runs the root check through su, and lists every job.
	@Test
	public void startRunsChecksAndListsEveryJob() throws Exception {
		ShadowBuild.setModel("XT720");
		ShadowBuild.setManufacturer("motorola");
		ShadowBuild.setId("FRF91");
		ShadowBuild.setVersionRelease("2.2.2");
		Files.deleteIfExists(Paths.get(System.getenv("SU_LOG")));

		Main main = Robolectric.buildActivity(Main.class).setup().get();

		assertNotNull(Main.OCOM);
		assertNotNull(Main.OSYS);
		assertNotNull(Main.FCOM);
		// The release string "2.2.2" is expected to come out as the number 22.
		assertEquals(22, Common.BuildVersion);
		assertEquals("XT720", Common.PhoneModel);
		// Reads the log this start wrote; if su was never called the file is missing and
		// readAllBytes throws.
		assertTrue(new String(Files.readAllBytes(Paths.get(System.getenv("SU_LOG")))).contains("Do I have root?"));

		ListAdapter list = main.getListAdapter();
		StringBuilder all = new StringBuilder();
		// Joins every adapter item's text, one per line, so the labels can be searched in one
		// string.
		for (int i = 0; i < list.getCount(); i++) all.append(list.getItem(i)).append('\n');
		String[] jobs = { "Startup checks", "System information", "One-click optimize install", "One-click public install",
				"One-click optimize remove", "One-click optimize update", "CPU overclock", "CPU policy", "Dalvik heap size",
				"build.prop manager", "LCD density", "Launcher delay", "3G settings", "3D patch", "Media key", "Dalvik-cache wipe",
				"Fonts (pack)", "Fonts (user files)", "Boot animation", "Power-off animation", "Framework / status bar (pack)",
				"Framework / status bar (user files)", "Dialer and contacts change", "System apps manager", "Radio service pack",
				"Bluetooth service pack", "DMB service pack", "Phone service pack", "Mms to /data", "APP2SD", "Multi-touch patch",
				"MMC patch", "DSI patch", "DSP restore", "OpenRecovery install", "Boot menu install", "RAZR kernel modules install",
				"Nandroid backup", "Nandroid restore", "CWM backup", "CWM restore", "Flash update zips", "Reboot", "Hot reboot",
				"Reboot to recovery", "Reboot to boot menu", "Safe reboot", "Flashlight", "SMS backup and restore",
				"Call log backup and restore", "File explorer", "Update history", "Help (browser)", "Market page", "Expert features" };
		// contains matches any part of the joined text, so a label such as "Reboot" or "Flash
		// update zips" is also met by a longer entry holding it; the count below fixes the total
		// at 60 entries for 55 labels.
		for (String job : jobs) assertTrue(job, all.toString().contains(job));
		assertEquals(60, list.getCount());
	}
}
