package com.j.y.daddy.optimizer;

import android.content.Context;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * Framework file changes run by OptimizeThread on its worker thread, so nothing here touches a
 * view or a dialog. Each returns null on success, otherwise the message OptimizeThread shows.
 */
public class OptimizeFramework {

	private Context currActivity = null;

	public OptimizeFramework(Context con) {
		currActivity = con;
	}

	/**
	 * Unpacks the framework pack fileHeader (.tar or .tar.gz) chosen from the list that
	 * FileCommon.getFrameworkFiles gives for ver, over /system, then hot reboots. The folder's
	 * "Common" pack, which that list leaves out, is unpacked first when it is there.
	 */
	public String ExecuteStatusbarChange(int ver, String fileHeader, boolean msgFlag) {
		String resultString = "";
		boolean rstFlag = false;
		DataOutputStream os = null;

		try {
			// Both checks run before su starts, so a missing card or pack leaves /system
			// untouched.
			if (!Main.OCOM.CheckSD()) {
				return currActivity.getString(R.string.sdcardnotready);
			}
			// Same folder choice as FileCommon.getFrameworkFiles.
			int dirID;
			if (ver == 2) {
				dirID = R.string.C_MOT_SDCARD_FRAMEG_PATH;
			} else if (ver == 1) {
				dirID = R.string.C_MOT_SDCARD_FRAMEQ_PATH;
			} else {
				dirID = R.string.C_MOT_SDCARD_FRAME_PATH;
			}
			if (!Main.OSYS.CheckPatchPackFiles(dirID, fileHeader)) {
				return currActivity.getString(R.string.subpacknotinstall);
			}
			final String tarDir = Common.SDCardRootPath + currActivity.getString(dirID);

			Process process = Runtime.getRuntime().exec("su");
			os = new DataOutputStream(process.getOutputStream());
			os.writeBytes("/system/xbin/busybox mount -o rw,remount /system /system\n");
			// Common is unpacked first, so fileHeader's pack, unpacked after it, overwrites any
			// file both contain.
			if (Main.OSYS.CheckPatchPackFiles(dirID, "Common")) {
				writeUnpack(os, tarDir, "Common");
			}
			writeUnpack(os, tarDir, fileHeader);
			// Resets the modes that the tar entries carried, for every file in the folder.
			os.writeBytes("/system/xbin/busybox chmod 644 /system/framework/*\n");
			os.writeBytes("sync\n");
			os.writeBytes("/system/xbin/busybox mount -o ro,remount /system /system\n");
			// exit ends the root shell, so processWaitFor can return.
			os.writeBytes("exit\n");
			os.flush();
			os.close();
			Main.OCOM.processWaitFor(process);

			// Set before the hot reboot. An exception from goHotReboot is logged, but the result
			// still counts as success and comes back null.
			rstFlag = true;
			Main.OCOM.goHotReboot();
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
			// A failure that gave no message reports messsage_A3, so callers only test for null.
			if (resultString.equals("")) resultString = currActivity.getString(R.string.messsage_A3);
		}
		return resultString;
	}

	// A .tar.gz is gunzipped in place first, leaving the .tar that is unpacked (as GoDSPPatchRestore).
	private void writeUnpack(DataOutputStream os, String tarDir, String header) throws IOException {
		String tarFile = tarDir + "/" + header + "." + currActivity.getString(R.string.EXT_TAR);
		String gzFile = tarFile + "." + currActivity.getString(R.string.EXT_GZ);
		// This test runs now, in Java, not in the root shell, so it sees the card as it was before
		// any command of this shell ran.
		if (new File(gzFile).exists()) {
			os.write(("/system/xbin/busybox gunzip " + OptimizeSystem.shellQuote(gzFile) + "\n").getBytes());
		}
		os.write(("/system/xbin/busybox tar -xvf " + OptimizeSystem.shellQuote(tarFile) + " -C /system\n").getBytes());
	}

	/**
	 * filepath[1] is the picked .apk and filepath[2..4] the picked .jar files (slot 0 is never
	 * used; "" means not picked). Each replaces the file of the same name in /system/framework,
	 * then the phone hot reboots.
	 */
	public String FrameworkUserChange(String[] filepath, boolean msgFlag) {
		String resultString = "";
		boolean rstFlag = false;
		DataOutputStream os = null;

		try {
			Process process = Runtime.getRuntime().exec("su");
			os = new DataOutputStream(process.getOutputStream());
			os.writeBytes("/system/xbin/busybox mount -o rw,remount /system /system\n");
			// Starts at 1 because slot 0 is never read. Null or blank slots are skipped.
			for (int i = 1; i < filepath.length; i++) {
				if (filepath[i] == null || filepath[i].trim().equals("")) continue;
				// Only the bare name is kept, so the copy lands in /system/framework whatever
				// folder the file was picked from.
				String target = "/system/framework/" + new File(filepath[i]).getName();
				// write(getBytes()) keeps non-ASCII file names whole, as FontsUserChange does.
				os.write(("/system/xbin/busybox cp -f " + OptimizeSystem.shellQuote(filepath[i]) + " " + OptimizeSystem.shellQuote(target) + "\n").getBytes());
				os.write(("/system/xbin/busybox chmod 644 " + OptimizeSystem.shellQuote(target) + "\n").getBytes());
			}
			os.writeBytes("sync\n");
			os.writeBytes("/system/xbin/busybox mount -o ro,remount /system /system\n");
			os.writeBytes("exit\n");
			os.flush();
			os.close();
			Main.OCOM.processWaitFor(process);

			rstFlag = true;
			Main.OCOM.goHotReboot();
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
	 * The one-step multi-touch patch: the fixed touchlc-roi module of OptimizeSystem, loaded at
	 * once, without its alert (this runs off the UI thread). rebootFlag reboots after success.
	 */
	public String ExecuteTouchPatch(boolean msgFlag, boolean rebootFlag) {
		// false keeps the alert off, since this runs on the worker thread.
		String resultString = Main.OSYS.ExecuteMultiTouchPatchXT720OLD(false);
		if (resultString == null && rebootFlag) Main.OCOM.directReboot();
		return resultString;
	}
}
