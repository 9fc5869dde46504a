/*
 * Calls ExecuteCPUScript twice with five clock points and five matching values, then reads from
 * the SU_LOG file the commands it sent to su. The two calls differ in the governor, the range and
 * the last argument, false in the first and true in the second, and the asserts show which lines
 * each choice adds or leaves out.
 */
package com.j.y.daddy.optimizer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class OptimizeScriptsTest {

	// The dialogs join the points top first and send the range as 1-based positions from the
	// lowest point; "at boot" writes the script and the SD-card preset, "now" only runs the lines.
	@Test
	public void pointsAndRangeMapAndOnlyTheBootApplyIsKept() throws Exception {
		ShadowBuild.setVersionRelease("2.2.2");
		Context con = RuntimeEnvironment.getApplication();
		Main.OCOM = new Common(con);
		Path log = Paths.get(System.getenv("SU_LOG"));
		String cpufreq = "/sys/devices/system/cpu/cpu0/cpufreq/";
		// The redirect line a boot-script write sends, which empties the script file under
		// SCRIPT_DIR_PATH before its lines follow.
		String script = "> " + Common.SCRIPT_DIR_PATH + "/" + Common.ScriptFileName[2] + "\n";
		String sd = Common.SDCardRootPath + con.getString(R.string.C_MOT_SDCARD_SCRIPTS_PATH);

		Files.deleteIfExists(log);
		assertTrue(new OptimizeScripts(con).ExecuteCPUScript(false, "800,700,600,400,250", "70,64,56,44,30", "0", "2", "4", false));
		String su = new String(Files.readAllBytes(log));
		assertTrue(su.contains(script));
		// Top first: 800 is point 5, written as 800 times 1,000,000 with value 70; the lowest,
		// 250, is point 1 with value 30.
		assertTrue(su.contains("echo 5 800000000 70 > /proc/overclock/mpu_opps\n"));
		assertTrue(su.contains("echo 1 250000000 30 > /proc/overclock/mpu_opps\n"));
		assertTrue(su.contains("echo 70 > /proc/overclock/max_vsel\n"));
		assertTrue(su.contains("echo ondemand > " + cpufreq + "scaling_governor\n"));
		// Range "2" to "4" counted from the lowest point over 250, 400, 600, 700, 800 gives 400
		// and 700, each written times 1,000.
		assertTrue(su.contains("echo 400000 > " + cpufreq + "scaling_min_freq\n"));
		assertTrue(su.contains("echo 700000 > " + cpufreq + "scaling_max_freq\n"));
		assertTrue(su.contains("echo 800,700,600,400,250 > " + sd + "/cpuclocks\n"));
		assertTrue(su.contains("echo 70,64,56,44,30 > " + sd + "/cpuvsels\n"));

		Files.deleteIfExists(log);
		assertTrue(new OptimizeScripts(con).ExecuteCPUScript(false, "800,700,600,400,250", "70,64,56,44,30", "2", "1", "5", true));
		su = new String(Files.readAllBytes(log));
		// Governor "2" selects conservative, where "0" selected ondemand.
		assertTrue(su.contains("echo conservative > " + cpufreq + "scaling_governor\n"));
		assertFalse(su.contains(script));
		assertFalse(su.contains("cpuclocks"));
	}
}
