package com.j.y.daddy.optimizer;
import android.content.Context;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.IOException;

public class OptimizeSystem {
	private Context currActivity = null;

	/**
	 * Unloads and deletes the touch modules and both touch scripts through a root shell. Returns
	 * null on success; otherwise a message, which is also shown in an alert when msgFlag is true.
	 */
	public String ExecuteMultiTouchPatchRemove(boolean msgFlag) {
		String ErrMessage = "";
		boolean errFlag = false;
		String scriptFile1 = Common.SCRIPT_DIR_PATH + "/"
				+ currActivity.getString(R.string.C_TOUCH_SCRIPT_FILE1);
		String scriptFile2 = Common.SCRIPT_DIR_PATH + "/"
				+ currActivity.getString(R.string.C_TOUCH_SCRIPT_FILE2);

		Process process = null;
		DataOutputStream os = null;

		try {
			// Superuser Permission
			process = Runtime.getRuntime().exec("su");
			os = new DataOutputStream(process.getOutputStream());

			// /system is mounted read-only, so it is remounted read-write before any deletion and
			// set back to read-only at the end.
			os.writeBytes("/system/xbin/busybox mount -o rw,remount /system /system\n");

			// Modules are unloaded before their .ko files are deleted. Several name variants are
			// tried because rmmod and rm -f on a missing module or file only fail that command,
			// not the script.
			os.writeBytes("/system/xbin/busybox rmmod touchlc\n");
			os.writeBytes("/system/xbin/busybox rmmod touchlc-roi\n");
			os.writeBytes("/system/xbin/busybox rmmod touchlc_roi\n");

			os.writeBytes("/system/xbin/busybox rm -f /system/lib/modules/touchlc-roi.ko\n");
			os.writeBytes("/system/xbin/busybox rm -f /system/lib/modules/touchlc.ko\n");

			os.writeBytes("/system/xbin/busybox rm -f /system/lib/modules/touchlc_roi.ko\n");
			os.writeBytes("/system/xbin/busybox rm -f /system/lib/modules/touchlc_roi_3.ko\n");
			os.writeBytes("/system/xbin/busybox rm -f /system/lib/modules/touchlc_roi_4.ko\n");
			os.writeBytes("/system/xbin/busybox rm -f /system/lib/modules/touchlc_roi_5.ko\n");
			os.writeBytes("/system/xbin/busybox rm -f /system/lib/modules/touchlc_roi_6.ko\n");
			os.writeBytes("/system/xbin/busybox rm -f /system/lib/modules/touchlc_roi_7.ko\n");
			os.writeBytes("/system/xbin/busybox rm -f /system/lib/modules/touchlc_roi_8.ko\n");

			os.writeBytes("/system/xbin/busybox rm -f " + scriptFile1 + "\n");
			os.writeBytes("/system/xbin/busybox rm -f " + scriptFile2 + "\n");

			os.writeBytes("/system/xbin/busybox mount -o ro,remount /system /system\n");

			// Without exit the su shell keeps waiting for input, so processWaitFor would not
			// return.
			os.writeBytes("exit\n");
			os.flush();
			os.close();

			Main.OCOM.processWaitFor(process);
			// This flag means success. It is set only after the shell has finished, so any
			// exception thrown before this point leaves it false.
			errFlag = true;
			Main.OCOM.goRebootConfirm("reboot", currActivity
					.getString(R.string.messsage_AT));

		} catch (IOException ioe) {
			ioe.printStackTrace();
			Log.d(currActivity.getString(R.string.logerrtag), ioe.toString());
			ErrMessage = ioe.toString();
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(currActivity.getString(R.string.logerrtag), e.toString());
			ErrMessage = e.toString();
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (Exception e) {
				}
			}
		}

		// On failure, ErrMessage always holds an exception text here, and it is replaced by the
		// user-facing message. On success the method returns null instead of an empty string.
		if (errFlag == true) {
			ErrMessage = null;
		} else {
			if (!ErrMessage.equals(""))
				ErrMessage = currActivity.getString(R.string.messsage_A3);
		}

		if (msgFlag == true && errFlag == false)
			Main.OCOM.showAlert(ErrMessage);

		return ErrMessage;
	}

	/**
	 * Installs the MMC modules and scripts. It copies them from assets into the app's data
	 * directory, then moves them into /system and init.d as root, and ends by offering a reboot.
	 * It returns null on success.
	 */
	public String ExecuteMMCPatch(boolean msgFlag) {
		String ErrMessage = "";
		boolean errFlag = false;

		Process process = null;
		DataOutputStream os = null;

		try {
			String ufspath = com.j.y.daddy.optimizer.Common.DataRootPath
					+ "/data/" + com.j.y.daddy.optimizer.Common.PkgName + "/";

			String scriptFileName1 = currActivity
					.getString(R.string.C_MMC_SCRIPT_FILE1);
			String scriptFileName2 = currActivity
					.getString(R.string.C_MMC_SCRIPT_FILE2);

			String scriptFile1 = com.j.y.daddy.optimizer.Common.SCRIPT_DIR_PATH
					+ "/" + scriptFileName1;
			String scriptFile2 = com.j.y.daddy.optimizer.Common.INITD_DIR_PATH
					+ "/" + scriptFileName2;

			String syn = "symsearch.ko";
			String mmc = "mmcfix.ko";

			String sourceSyn = ufspath + syn;
			String destSyn = com.j.y.daddy.optimizer.Common.SystemRootPath
					+ "/lib/modules/" + syn;
			String destMmc = com.j.y.daddy.optimizer.Common.SystemRootPath
					+ "/lib/modules/" + mmc;

			// 모듈을 data로 복사 : 2.6.29
			Main.OCOM.createFileFromAssets(
					"ModulePatch/MMC/K_2_6_29/" + syn, sourceSyn);
			// 모듈을 data로 복사 : 2.6.29
			Main.OCOM.createFileFromAssets(
					"ModulePatch/MMC/K_2_6_29/" + mmc, ufspath + mmc);

			// 스크립트를 data로 복사 : 2.6.29
			Main.OCOM.createFileFromAssets(
					"ModulePatch/MMC/K_2_6_29/" + scriptFileName1, ufspath
							+ scriptFileName1);

			// 부팅시 적용될 init.d용 스크립트를 data로 복사
			Main.OCOM.createFileFromAssets(
					"ModulePatch/MMC/K_2_6_29/" + scriptFileName1, ufspath
							+ scriptFileName2);

			// Superuser Permission
			process = Runtime.getRuntime().exec("su");
			os = new DataOutputStream(process.getOutputStream());

			// The remount must come before the mv and chmod commands. The files under /system
			// cannot be replaced while it is read-only.
			os.writeBytes("/system/xbin/busybox mount -o rw,remount /system /system\n");

			os.writeBytes("/system/xbin/busybox mv -f " + sourceSyn + " "
					+ destSyn + "\n");
			os.writeBytes("/system/xbin/busybox mv -f " + ufspath + mmc + " "
					+ destMmc + "\n");
			// 0644 is owner read/write and read-only for everyone else, which is enough for a
			// module to be loaded. The scripts get 0755 below so they can be executed at boot.
			os.writeBytes("/system/xbin/busybox chmod 0644 " + destSyn + "\n");
			os.writeBytes("/system/xbin/busybox chmod 0644 " + destMmc + "\n");

			os.writeBytes("/system/xbin/busybox mv -f " + ufspath + scriptFileName1
					+ " " + scriptFile1 + "\n");
			os.writeBytes("/system/xbin/busybox mv -f " + ufspath + scriptFileName2
					+ " " + scriptFile2 + "\n");
			os.writeBytes("/system/xbin/busybox chmod 0755 " + scriptFile1 + "\n");
			os.writeBytes("/system/xbin/busybox chmod 0755 " + scriptFile2 + "\n");

			os.writeBytes("/system/xbin/busybox mount -o ro,remount /system /system\n");

			os.writeBytes("exit\n");
			os.flush();
			os.close();

			// The reboot prompt is only reached after the shell exits. This means the files are
			// already in place when the user confirms the reboot.
			Main.OCOM.processWaitFor(process);

			errFlag = true;
			Main.OCOM.goRebootConfirm("reboot", currActivity
					.getString(R.string.messsage_AT));
		} catch (IOException ioe) {
			ioe.printStackTrace();
			Log.d(currActivity.getString(R.string.logerrtag), ioe.toString());
			ErrMessage = ioe.toString();
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(currActivity.getString(R.string.logerrtag), e.toString());
			ErrMessage = e.toString();
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (Exception e) {
				}
			}
		}

		if (errFlag == true) {
			ErrMessage = null;
		} else {
			if (!ErrMessage.equals(""))
				ErrMessage = currActivity.getString(R.string.messsage_A3);
		}

		if (msgFlag == true && errFlag == false)
			Main.OCOM.showAlert(ErrMessage);

		return ErrMessage;
	}

	/**
	 * Reverses ExecuteMMCPatch: it unloads both modules, deletes their .ko files and both scripts,
	 * then calls goReboot rather than goRebootConfirm. It uses the same return and alert rules as
	 * the other methods.
	 */
	public String ExecuteMMCPatchRemove(boolean msgFlag) {
		String ErrMessage = "";
		boolean errFlag = false;
		String scriptFile1 = Common.SCRIPT_DIR_PATH + "/"
				+ currActivity.getString(R.string.C_MMC_SCRIPT_FILE1);
		String scriptFile2 = Common.INITD_DIR_PATH + "/"
				+ currActivity.getString(R.string.C_MMC_SCRIPT_FILE2);

		Process process = null;
		DataOutputStream os = null;

		try {
			// Superuser Permission
			process = Runtime.getRuntime().exec("su");
			os = new DataOutputStream(process.getOutputStream());

			os.writeBytes("/system/xbin/busybox mount -o rw,remount /system /system\n");

			// Modules are unloaded before their files are removed, so nothing stays loaded from a
			// deleted file.
			os.writeBytes("/system/xbin/busybox rmmod symsearch\n");
			os.writeBytes("/system/xbin/busybox rmmod mmcfix\n");

			os.writeBytes("/system/xbin/busybox rm -f /system/lib/modules/symsearch.ko\n");
			os.writeBytes("/system/xbin/busybox rm -f /system/lib/modules/mmcfix.ko\n");

			os.writeBytes("/system/xbin/busybox rm -f " + scriptFile1 + "\n");
			os.writeBytes("/system/xbin/busybox rm -f " + scriptFile2 + "\n");

			os.writeBytes("/system/xbin/busybox mount -o ro,remount /system /system\n");

			os.writeBytes("exit\n");
			os.flush();
			os.close();

			Main.OCOM.processWaitFor(process);

			errFlag = true;
			Main.OCOM.goReboot("reboot", currActivity
					.getString(R.string.messsage_AT));

		} catch (IOException ioe) {
			ioe.printStackTrace();
			Log.d(currActivity.getString(R.string.logerrtag), ioe.toString());
			ErrMessage = ioe.toString();
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(currActivity.getString(R.string.logerrtag), e.toString());
			ErrMessage = e.toString();
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (Exception e) {
				}
			}
		}

		if (errFlag == true) {
			ErrMessage = null;
		} else {
			if (!ErrMessage.equals(""))
				ErrMessage = currActivity.getString(R.string.messsage_A3);
		}

		if (msgFlag == true && errFlag == false)
			Main.OCOM.showAlert(ErrMessage);

		return ErrMessage;
	}

}
