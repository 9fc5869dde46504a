package com.j.y.daddy.optimizer;

import android.content.Context;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * One-click install, public install, update and remove of the boot scripts in
 * Common.SCRIPT_DIR_PATH. Run by OptimizeThread on its worker thread, so nothing here touches a
 * view; each returns null on success, otherwise the message OptimizeThread shows.
 * The first name of a script list is the runner: it runs every other *.sh of the folder (the CPU,
 * setprop, touch, MMC, DSI and APP2SD scripts), and Common.FN_MOT_BOOT_MODE, which the phone runs
 * at boot, calls it. That runner file is what Common.installCheck looks for.
 */
public class OptimizeInstall {

	private Context currActivity = null;
	private OptimizeScripts OSCR = null;

	public OptimizeInstall(Context con) {
		currActivity = con;
		OSCR = new OptimizeScripts(currActivity);
	}

	/**
	 * The optimize set (C_SCRIPT_FILE_NAMES). sltClock/sltVsel are the chosen overclock preset
	 * (idx is its place in the CPU_CLOCK lists); they go into the CPU script with the governor and
	 * full range a preset gets in the CPU dialog. An empty sltClock leaves the CPU script alone.
	 * installFlag hooks the runner into the boot and installs APP2SD.
	 */
	public String GoOneClickInstall(boolean installFlag, int idx, String sltClock, String sltVsel) {
		// The public runner is passed as the other runner, so it is deleted and only the optimize
		// runner stays hooked.
		String resultString = InstallScripts(Common.ScriptFileName, currActivity.getString(R.string.C_SCRIPT_FILE_NAMES_PUBLIC).split(",")[0], installFlag);
		if (resultString == null && sltClock != null && sltClock.trim().length() > 0) {
			// These are indexes into SCALING_GOVERNORS: "1" is interactive on XT720 MIUI, "2" is
			// conservative elsewhere.
			String scal = Main.OCOM.checkXT720MIUI() ? "1" : "2";
			// The range runs from "1", the lowest point, to the count of clocks, the top point:
			// for five clocks that is clkArr[4] up to clkArr[0]. ExecuteCPUScript also runs the
			// lines at once.
			if (!OSCR.ExecuteCPUScript(false, sltClock, sltVsel, scal, "1", sltClock.split(",").length + "", false)) {
				resultString = currActivity.getString(R.string.messsage_A3);
			}
		}
		// APP2SD is installed only after the scripts and the CPU script have succeeded.
		if (resultString == null && installFlag) resultString = Main.OSYS.ExecuteOneClickAPP2SD();
		return resultString;
	}

	/**
	 * The public set (C_SCRIPT_FILE_NAMES_PUBLIC), with no overclock; installFlag hooks the runner
	 * into the boot.
	 */
	public String GoOneClickInstallPublic(boolean installFlag) {
		return InstallScripts(currActivity.getString(R.string.C_SCRIPT_FILE_NAMES_PUBLIC).split(","), Common.ScriptFileName[0], installFlag);
	}

	/**
	 * Rewrites the runner, tweak scripts and boot hook of whichever set is installed, keeping the
	 * CPU and setprop scripts the user made. With neither installed there is nothing to update.
	 */
	public String ExcuteOneClickUpdateInstall(boolean msgFlag) {
		String[] publicNames = currActivity.getString(R.string.C_SCRIPT_FILE_NAMES_PUBLIC).split(",");
		// The optimize set is tested first. If both runners exist, the optimize set is rewritten
		// and the public runner is deleted.
		if (new File(Common.SCRIPT_DIR_PATH + "/" + Common.ScriptFileName[0]).exists()) {
			return InstallScripts(Common.ScriptFileName, publicNames[0], true);
		} else if (new File(Common.SCRIPT_DIR_PATH + "/" + publicNames[0]).exists()) {
			return InstallScripts(publicNames, Common.ScriptFileName[0], true);
		}
		return currActivity.getString(R.string.main_oneclick_notinstalled);
	}

	/**
	 * Deletes every script of both sets and takes the runner lines out of the boot hook; the
	 * touch, MMC, DSI and APP2SD scripts have their own remove.
	 */
	public String GoOneClickOptmizerRemove() {
		String resultString = "";
		boolean rstFlag = false;
		DataOutputStream os = null;
		String[] publicNames = currActivity.getString(R.string.C_SCRIPT_FILE_NAMES_PUBLIC).split(",");

		try {
			Process process = Runtime.getRuntime().exec("su");
			os = new DataOutputStream(process.getOutputStream());
			os.writeBytes("/system/xbin/busybox mount -o rw,remount /system /system\n");
			for (int i = 0; i < Common.ScriptFileName.length; i++) {
				// -f makes a missing name no error, so removing twice, or removing an unused set,
				// still succeeds.
				os.writeBytes("/system/xbin/busybox rm -f " + Common.SCRIPT_DIR_PATH + "/" + Common.ScriptFileName[i] + "\n");
			}
			for (int i = 0; i < publicNames.length; i++) {
				os.writeBytes("/system/xbin/busybox rm -f " + Common.SCRIPT_DIR_PATH + "/" + publicNames[i] + "\n");
			}
			// Every hook line names the script folder; '/' is escaped for the sed address.
			os.writeBytes("/system/xbin/busybox sed -i \"/" + Common.SCRIPT_DIR_PATH.replace("/", "\\/") + "/d\" " + Common.FN_MOT_BOOT_MODE + "\n");
			os.writeBytes("sync\n");
			os.writeBytes("/system/xbin/busybox mount -o ro,remount /system /system\n");
			os.writeBytes("exit\n");
			os.flush();
			os.close();
			Main.OCOM.processWaitFor(process);
			rstFlag = true;
		} catch (IOException e) {
			Log.d(currActivity.getString(R.string.logerrtag), e.toString());
			resultString = e.toString();
		} catch (Exception e) {
			Log.d(currActivity.getString(R.string.logerrtag), e.toString());
			resultString = e.toString();
		} finally {
			try {
				if (os != null) os.close();
			} catch (Exception e) {}
		}

		if (rstFlag) {
			resultString = null;
		} else {
			if (resultString.equals("")) resultString = currActivity.getString(R.string.messsage_A3);
		}
		return resultString;
	}

	/**
	 * Writes names[0] (the runner), names[1] (tweaks) and names[3] (SD cache) and, with hookFlag,
	 * hooks the runner into FN_MOT_BOOT_MODE. The other set's runner is deleted, so only one runs
	 * at boot. A stock FN_MOT_BOOT_MODE is kept as FN_MOT_BOOT_MODE.bin and replaced by a script that calls
	 * it; a hook that is already a script (an earlier install, or the recovery's) gets the runner
	 * line appended once.
	 */
	private String InstallScripts(String[] names, String otherRunner, boolean hookFlag) {
		String resultString = "";
		boolean rstFlag = false;
		DataOutputStream os = null;
		String dir = Common.SCRIPT_DIR_PATH;
		String runner = dir + "/" + names[0];
		String hook = Common.FN_MOT_BOOT_MODE;

		try {
			Process process = Runtime.getRuntime().exec("su");
			os = new DataOutputStream(process.getOutputStream());
			os.writeBytes("/system/xbin/busybox mount -o rw,remount /system /system\n");
			// -p makes this work for a first install and a reinstall alike.
			os.writeBytes("/system/xbin/busybox mkdir -p " + dir + "\n");
			os.writeBytes("/system/xbin/busybox chmod 755 " + dir + "\n");

			// Single quotes keep $f for the runner itself; both runners are skipped so neither
			// starts the other.
			os.writeBytes("/system/xbin/busybox echo '#!/system/bin/sh\n\n"
					+ "for f in " + dir + "/*.sh; do\n"
					+ "\tcase $f in\n"
					+ "\t\t" + runner + "|" + dir + "/" + otherRunner + ") ;;\n"
					+ "\t\t*) /system/bin/sh $f ;;\n"
					+ "\tesac\n"
					+ "done\n' > " + runner + "\n");
			writeScript(os, dir + "/" + names[1], R.array.optimize_tweak_lines);
			writeScript(os, dir + "/" + names[3], R.array.optimize_sdcache_lines);
			os.writeBytes("/system/xbin/busybox chmod 755 " + dir + "/*.sh\n");
			os.writeBytes("/system/xbin/busybox rm -f " + dir + "/" + otherRunner + "\n");

			if (hookFlag) {
				// The .bin test limits this to the first install. Run again, it would move the
				// wrapper over the kept stock file.
				os.writeBytes("if [ ! -e " + hook + ".bin ]; then /system/xbin/busybox mv -f " + hook + " " + hook + ".bin; "
						+ "/system/xbin/busybox echo \"#!/system/bin/sh\n\n" + hook + ".bin\" > " + hook + "; fi\n");
				// grep -q matches the runner path anywhere in the hook, so a rerun appends no
				// second line.
				os.writeBytes("/system/xbin/busybox grep -q " + runner + " " + hook + " || /system/xbin/busybox echo \"/system/bin/sh "
						+ runner + "\" >> " + hook + "\n");
				os.writeBytes("/system/xbin/busybox chmod 755 " + hook + "\n");
			}
			os.writeBytes("sync\n");
			os.writeBytes("/system/xbin/busybox mount -o ro,remount /system /system\n");
			os.writeBytes("exit\n");
			os.flush();
			os.close();
			Main.OCOM.processWaitFor(process);
			rstFlag = true;
		} catch (IOException e) {
			Log.d(currActivity.getString(R.string.logerrtag), e.toString());
			resultString = e.toString();
		} catch (Exception e) {
			Log.d(currActivity.getString(R.string.logerrtag), e.toString());
			resultString = e.toString();
		} finally {
			try {
				if (os != null) os.close();
			} catch (Exception e) {}
		}

		if (rstFlag) {
			resultString = null;
		} else {
			if (resultString.equals("")) resultString = currActivity.getString(R.string.messsage_A3);
		}
		return resultString;
	}

	// '>' replaces the script, so reinstalling never stacks old lines.
	private void writeScript(DataOutputStream os, String file, int linesId) throws IOException {
		String[] lines = currActivity.getResources().getStringArray(linesId);
		StringBuffer sb = new StringBuffer("#!/system/bin/sh\n\n");
		for (int i = 0; i < lines.length; i++) sb.append(lines[i] + "\n");
		// The lines sit inside double quotes, so the shell expands any $ or backquote in them
		// while writing. A resource line must escape these to keep them literal.
		os.writeBytes("/system/xbin/busybox echo \"" + sb.toString() + "\" > " + file + "\n");
	}
}
