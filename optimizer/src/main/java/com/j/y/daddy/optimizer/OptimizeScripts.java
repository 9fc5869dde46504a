package com.j.y.daddy.optimizer;

import android.content.Context;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the CPU boot script (Common.ScriptFileName[2] in Common.SCRIPT_DIR_PATH) through su and
 * runs the same lines at once when asked. nowFlag true only runs them (until the next boot);
 * nowFlag false writes the script and keeps the clocks and vsels on the SD card as cpuclocks and
 * cpuvsels, which the CPU dialogs offer again as their SD-card preset.
 * Clock and vsel lists come top operating point first, as the dialogs join them; a scaling range
 * value is a 1-based range spinner position, 1 being the lowest point.
 */
public class OptimizeScripts {

	private Context currActivity = null;

	private static final String CPUFREQ_PATH = "/sys/devices/system/cpu/cpu0/cpufreq";
	// Same order as the governor indexes that CPUSettings reads back from scaling_governor.
	private static final String[] SCALING_GOVERNORS = {"ondemand", "interactive", "conservative"};

	public OptimizeScripts(Context con) {
		currActivity = con;
	}

	/**
	 * Overclock module (/proc/overclock) phones. Scal is the governor index of the dialog. The
	 * lines also run now when the script is written.
	 */
	public boolean ExecuteCPUScript(boolean msgFlag, String Clks, String Vsels, String Scal, String ScalMin, String ScalMax, boolean nowFlag) {
		try {
			long[] clkArr = parseList(Clks);
			long[] vselArr = parseList(Vsels);
			// Scal must parse to 0..2. Anything else throws, is caught, and returns false.
			String lines = getOverclockLines(clkArr, vselArr)
					+ getPolicyLines(SCALING_GOVERNORS[Integer.parseInt(Scal)], getRangeKHz(clkArr, ScalMin), getRangeKHz(clkArr, ScalMax));
			// runFlag is true here, so writing the script also runs the lines at once.
			return writeCPUScript(lines, joinList(clkArr), joinList(vselArr), nowFlag, true, msgFlag, false, true);
		} catch (Exception e) {
			Log.d(currActivity.getString(R.string.logerrtag), e.toString());
			if (msgFlag) Main.OCOM.showAlert(currActivity.getString(R.string.messsage_AB));
			return false;
		}
	}

	/**
	 * RAZR overclock module: the same operating points plus the GPU rate (an entry of
	 * RAZR_GPU_CLOCKS) written to gpu_opps. runFlag also runs the lines when only the script is
	 * written, rebootFlag asks for a reboot afterwards, sdFlag keeps the values on the SD card.
	 */
	public boolean ExecuteCPUScriptRAZR(boolean msgFlag, String Clks, String Vsels, String ScalGov, String ScalMin, String ScalMax, String GpuClk,
			boolean nowFlag, boolean runFlag, boolean rebootFlag, boolean sdFlag) {
		try {
			long[] clkArr = parseList(Clks);
			long[] vselArr = parseList(Vsels);
			String lines = getOverclockLines(clkArr, vselArr)
					+ "echo " + Long.parseLong(GpuClk.trim()) + " > /proc/overclock/gpu_opps\n"
					+ getPolicyLines(ScalGov, getRangeKHz(clkArr, ScalMin), getRangeKHz(clkArr, ScalMax));
			return writeCPUScript(lines, joinList(clkArr), joinList(vselArr), nowFlag, runFlag, msgFlag, rebootFlag, sdFlag);
		} catch (Exception e) {
			Log.d(currActivity.getString(R.string.logerrtag), e.toString());
			if (msgFlag) Main.OCOM.showAlert(currActivity.getString(R.string.messsage_AB));
			return false;
		}
	}

	/**
	 * RAZR ICS cpu_control module: each point goes back to opp_table_current in the form the
	 * dialog reads it, "id freq volt", the lowest point being id 0 and the vsel step turned back
	 * into millivolts (600 + 12.5 per step).
	 */
	public boolean ExecuteCPUScriptRAZRICS(boolean msgFlag, String Clks, String Vsels, String ScalGov, String ScalMin, String ScalMax,
			boolean nowFlag, boolean runFlag, boolean rebootFlag, boolean sdFlag) {
		try {
			long[] clkArr = parseList(Clks);
			long[] vselArr = parseList(Vsels);
			StringBuffer lines = new StringBuffer();
			for (int i = 0; i < clkArr.length; i++) {
				// Three points give ids 2, 1, 0. Vsel 48 gives 600 + 600 = 1200 mV, and vsel 1
				// gives 612.5, rounded to 613.
				lines.append("echo " + (clkArr.length - 1 - i) + " " + clkArr[i] + " " + Math.round(600 + vselArr[i] * 12.5)
						+ " > /proc/cpu_control/opp_table_current\n");
			}
			lines.append(getPolicyLines(ScalGov, getRangeKHz(clkArr, ScalMin), getRangeKHz(clkArr, ScalMax)));
			return writeCPUScript(lines.toString(), joinList(clkArr), joinList(vselArr), nowFlag, runFlag, msgFlag, rebootFlag, sdFlag);
		} catch (Exception e) {
			Log.d(currActivity.getString(R.string.logerrtag), e.toString());
			if (msgFlag) Main.OCOM.showAlert(currActivity.getString(R.string.messsage_AB));
			return false;
		}
	}

	/**
	 * Governor and range only, for phones without an overclock module; ScalMin and ScalMax are
	 * already frequencies in kHz. No clocks are kept on the SD card.
	 */
	public boolean ExecuteCPUPolicyOnlyScript(boolean msgFlag, String ScalGov, String ScalMin, String ScalMax, boolean nowFlag, boolean runFlag,
			boolean rebootFlag) {
		try {
			// ScalGov is trimmed and then written into the echo line as given.
			String lines = getPolicyLines(ScalGov, Long.parseLong(ScalMin.trim()), Long.parseLong(ScalMax.trim()));
			return writeCPUScript(lines, null, null, nowFlag, runFlag, msgFlag, rebootFlag, false);
		} catch (Exception e) {
			Log.d(currActivity.getString(R.string.logerrtag), e.toString());
			if (msgFlag) Main.OCOM.showAlert(currActivity.getString(R.string.messsage_AB));
			return false;
		}
	}

	/**
	 * mpu_opps ids count down from the top point (5 for five points) and freq_table indexes count
	 * up from it, as the module lists them; the top point also sets max_vsel and max_rate.
	 */
	private String getOverclockLines(long[] clkArr, long[] vselArr) {
		StringBuffer lines = new StringBuffer();
		for (int i = 0; i < clkArr.length; i++) {
			// Clocks are in MHz: 1000 becomes 1000000000 Hz for mpu_opps and 1000000 kHz for
			// freq_table.
			lines.append("echo " + (clkArr.length - i) + " " + (clkArr[i] * 1000000) + " " + vselArr[i] + " > /proc/overclock/mpu_opps\n");
			lines.append("echo " + i + " " + (clkArr[i] * 1000) + " > /proc/overclock/freq_table\n");
		}
		// Index 0 is the top point. An empty list never gets here, because parseList throws on "".
		lines.append("echo " + vselArr[0] + " > /proc/overclock/max_vsel\n");
		lines.append("echo " + (clkArr[0] * 1000) + " > /proc/overclock/max_rate\n");
		return lines.toString();
	}

	/**
	 * The maximum is written before the minimum, so raising both never sets a minimum above the
	 * old maximum.
	 */
	private String getPolicyLines(String ScalGov, long minKHz, long maxKHz) {
		return "echo " + ScalGov.trim() + " > " + CPUFREQ_PATH + "/scaling_governor\n"
				+ "echo " + maxKHz + " > " + CPUFREQ_PATH + "/scaling_max_freq\n"
				+ "echo " + minKHz + " > " + CPUFREQ_PATH + "/scaling_min_freq\n";
	}

	// Range position 1 is the last (lowest) point of the list: "1" of five clocks gives clkArr[4].
	private long getRangeKHz(long[] clkArr, String pos) {
		// pos must be 1..length: "5" of five clocks gives clkArr[0], and a larger value gives a
		// negative index, which throws.
		return clkArr[clkArr.length - Integer.parseInt(pos.trim())] * 1000;
	}

	// Every value is parsed as a number, so nothing but digits reaches the shell.
	private long[] parseList(String list) {
		// An empty string, an empty item such as "800,,600", or a non-number throws
		// NumberFormatException. Every caller catches it and returns false.
		String[] arr = list.split(",");
		long[] values = new long[arr.length];
		for (int i = 0; i < arr.length; i++) values[i] = Long.parseLong(arr[i].trim());
		return values;
	}

	/**
	 * Rebuilt from the parsed values, so the SD files hold "1000,800" even if the input had
	 * spaces.
	 */
	private String joinList(long[] values) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < values.length; i++) {
			if (i > 0) sb.append(",");
			sb.append(values[i]);
		}
		return sb.toString();
	}

	private boolean writeCPUScript(String lines, String Clks, String Vsels, boolean nowFlag, boolean runFlag, boolean msgFlag, boolean rebootFlag,
			boolean sdFlag) {
		boolean rstFlag = false;
		DataOutputStream os = null;
		String scriptFile = Common.SCRIPT_DIR_PATH + "/" + Common.ScriptFileName[2];
		String scriptSDPath = Common.SDCardRootPath + currActivity.getString(R.string.C_MOT_SDCARD_SCRIPTS_PATH);

		try {
			Process p = Runtime.getRuntime().exec("su");
			os = new DataOutputStream(p.getOutputStream());

			// nowFlag skips the remount, the script and the SD save; only the lines run.
			if (!nowFlag) {
				os.writeBytes("/system/xbin/busybox mount -o rw,remount /system /system\n");
				os.writeBytes("/system/xbin/busybox mkdir -p " + Common.SCRIPT_DIR_PATH + "\n");
				// '>' replaces the whole script, so a rerun never stacks old lines.
				os.writeBytes("/system/xbin/busybox echo \"#!/system/bin/sh\n\n" + lines + "\" > " + scriptFile + "\n");
				os.writeBytes("/system/xbin/busybox chmod 755 " + scriptFile + "\n");
				os.writeBytes("/system/xbin/busybox mount -o ro,remount /system /system\n");
				// Runs after /system is read-only again, because these files are on the SD card.
				// The policy-only path passes null clocks and saves nothing.
				if (sdFlag && Clks != null) {
					os.writeBytes("/system/xbin/busybox mkdir -p " + scriptSDPath + "\n");
					os.writeBytes("/system/xbin/busybox echo " + Clks + " > " + scriptSDPath + "/cpuclocks\n");
					os.writeBytes("/system/xbin/busybox echo " + Vsels + " > " + scriptSDPath + "/cpuvsels\n");
				}
			}
			// Fed to the same root shell, so the lines run as root, after the script is written
			// when both happen.
			if (nowFlag || runFlag) os.writeBytes(lines);
			os.writeBytes("exit\n");
			os.flush();
			os.close();
			Main.OCOM.processWaitFor(p);
			rstFlag = true;
			// The reboot is asked for only after the shell has exited successfully.
			if (rebootFlag) Main.OCOM.goRebootConfirm("reboot", currActivity.getString(R.string.messsage_AT));
		} catch (IOException e) {
			Log.d(currActivity.getString(R.string.logerrtag), e.toString());
		} catch (Exception e) {
			Log.d(currActivity.getString(R.string.logerrtag), e.toString());
		} finally {
			try {
				if (os != null) os.close();
			} catch (Exception e) {}
		}

		if (msgFlag) {
			if (!rstFlag) Main.OCOM.showAlert(currActivity.getString(R.string.messsage_AB));
			else if (!rebootFlag) Main.OCOM.showAlert(currActivity.getString(R.string.messsage_AA));
		}
		return rstFlag;
	}
}
