package com.j.y.daddy.optimizer;

import android.content.Context;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Runs root shell commands that install a touch kernel module into /system and write a script that
 * loads it. Each method returns null on success, or a message on failure.
 */
public class OptimizeSystem {

	private Context currActivity = null;

	/**
	 * Installs the fixed module touchlc-roi.ko and writes a script that reloads it.
	 */
	public String ExecuteMultiTouchPatchXT720OLD(boolean msg_show) {
		boolean result_flag = false;
		DataOutputStream os = null;
		String result_msg = "";

		String ext_file_path = Common.DataRootPath + "/data/" + Common.PkgName
				+ "/";
		String ext_shell_file_path = Common.SCRIPT_DIR_PATH
				+ "/"
				+ currActivity
						.getString(R.string.C_TOUCH_SCRIPT_FILE1);
		String module_file_name = "touchlc-roi.ko";

		try {

			// The module is first copied from assets into the app data folder, because the root
			// shell copies it from there into /system.
			Main.OCOM.createFileFromAssets("TouchPatch/" + "K_2_6_29" + "/"
					+ module_file_name, ext_file_path + module_file_name);

			// Builds one echo command whose quoted body becomes the script text. The closing quote
			// is added last, and the output redirection is added where the command is written.
			StringBuffer cmd_local = new StringBuffer();

			cmd_local.append("/system/xbin/busybox " + "echo \"#!/system/bin/sh"
					+ "\n\n");
			cmd_local.append("/system/xbin/busybox " + "rmmod touchlc-roi" + "\n");
			cmd_local.append("/system/xbin/busybox "
					+ "insmod /system/lib/modules/" + module_file_name + "\n");
			cmd_local.append("\"");

			// Every command is written to the stdin of a single su process, so they run in order
			// in one root shell.
			Process process = Runtime.getRuntime().exec("su");
			os = new DataOutputStream(process.getOutputStream());

			// /system is remounted read-write before any copy into /system/lib/modules, and
			// remounted read-only again just before exit.
			os.writeBytes("/system/xbin/busybox "
					+ "mount -o rw,remount /system /system\n");

			os.writeBytes("/system/xbin/busybox " + "cp -f " + ext_file_path
					+ module_file_name + " /system/lib/modules/"
					+ module_file_name + "\n");
			os.writeBytes("/system/xbin/busybox "
					+ "chmod 644 /system/lib/modules/" + module_file_name
					+ "\n");
			os.writeBytes("/system/xbin/busybox " + "rm " + ext_shell_file_path
					+ "\n");
			// The old script is removed first, so the append starts a new file rather than
			// extending the old one.
			os.writeBytes(cmd_local.toString() + " >> " + ext_shell_file_path
					+ "\n");

			os.writeBytes("/system/xbin/busybox " + "chmod 755 "
					+ ext_shell_file_path + "\n");
			os.writeBytes("/system/xbin/busybox " + "chmod 755 "
					+ ext_shell_file_path + "\n");


			// The temporary copy in the data folder is deleted once it is in /system.
			os.writeBytes("/system/xbin/busybox " + "rm -f " + ext_file_path
					+ module_file_name + "\n");

			os.writeBytes("/system/xbin/busybox " + "rmmod touchlc" + "\n");
			os.writeBytes("/system/xbin/busybox " + "rmmod touchlc-roi" + "\n");
			// Running the new script unloads the old module and loads the new one now, without a
			// reboot.
			os.writeBytes("/system/bin/sh " + ext_shell_file_path + "\n");

			os.writeBytes("/system/xbin/busybox "
					+ "mount -o ro,remount /system /system\n");
			os.writeBytes("exit\n");
			os.flush();
			// Closing stdin after exit lets su finish, so the wait below can return.
			os.close();

			// Success only means the commands were sent and su ended. The exit codes of the
			// individual commands are not checked.
			Main.OCOM.processWaitFor(process);
			result_flag = true;

		} catch (IOException e) {
			e.printStackTrace();
			Log.d(currActivity.getString(R.string.logerrtag), e.toString());
			result_msg = e.toString();
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(currActivity.getString(R.string.logerrtag), e.toString());
			result_msg = e.toString();
		} finally {
			// Close errors are ignored. A second close after the one in the try block has no
			// further effect.
			try {
				if (os != null) {
					os.close();
				}

			} catch (Exception e) {
			}
		}

		// The return value is null on success. On failure the logged exception text is replaced by
		// the generic resource message.
		if (result_flag == true) {
			result_msg = null;
		} else {
			if (!result_msg.equals("")) {
				result_msg = currActivity.getString(R.string.messsage_A3);
			}
		}

		if (msg_show == true) {
			if (result_flag == true) {
				Main.OCOM.showAlert(currActivity.getString(R.string.messsage_BI));
			} else {
				Main.OCOM.showAlert(result_msg);
			}
		}
		return result_msg;

	}

	/**
	 * applytype chooses the module asset. For example, 5 gives touchlc_roi_5.ko.
	 */
	public String ExecuteMultiTouchPatchXT720(int applytype, boolean msg_show) {
		boolean result_flag = false;
		DataOutputStream os = null;
		String result_msg = "";

		String ext_file_path = Common.DataRootPath + "/data/" + Common.PkgName
				+ "/";
		String ext_shell_file_path = Common.SCRIPT_DIR_PATH
				+ "/"
				+ currActivity
						.getString(R.string.C_TOUCH_SCRIPT_FILE1);
		String module_file_name = "touchlc_roi_" + applytype + ".ko";
		try {
			Main.OCOM.createFileFromAssets("TouchPatch/" + "K_2_6_29" + "/"
					+ module_file_name, ext_file_path + module_file_name);

			StringBuffer cmd_local = new StringBuffer();

			cmd_local.append("/system/xbin/busybox " + "echo \"#!/system/bin/sh"
					+ "\n\n");
			cmd_local.append("/system/xbin/busybox " + "rmmod touchlc-roi" + "\n");
			cmd_local.append("/system/xbin/busybox "
					+ "insmod /system/lib/modules/" + module_file_name + "\n");
			cmd_local.append("\"");

			Process process = Runtime.getRuntime().exec("su");
			os = new DataOutputStream(process.getOutputStream());

			os.writeBytes("/system/xbin/busybox "
					+ "mount -o rw,remount /system /system\n");

			// All known module names are unloaded and variants 3 to 8 are deleted, so only the
			// chosen variant is left in /system/lib/modules.
			os.writeBytes("/system/xbin/busybox " + "rmmod touchlc"
					+ "\n");
			os.writeBytes("/system/xbin/busybox " + "rmmod touchlc-roi"
					+ "\n");
			os.writeBytes("/system/xbin/busybox " + "rmmod touchlc_roi"+ "\n");
			os.writeBytes("/system/xbin/busybox "+ "rm -f /system/lib/modules/touchlc-roi.ko\n");
			os.writeBytes("/system/xbin/busybox "+ "rm -f /system/lib/modules/touchlc.ko\n");
			os.writeBytes("/system/xbin/busybox "+ "rm -f /system/lib/modules/touchlc_roi.ko\n");
			os.writeBytes("/system/xbin/busybox "+ "rm -f /system/lib/modules/touchlc_roi_3.ko\n");
			os.writeBytes("/system/xbin/busybox "+ "rm -f /system/lib/modules/touchlc_roi_4.ko\n");
			os.writeBytes("/system/xbin/busybox "+ "rm -f /system/lib/modules/touchlc_roi_5.ko\n");
			os.writeBytes("/system/xbin/busybox "+ "rm -f /system/lib/modules/touchlc_roi_6.ko\n");
			os.writeBytes("/system/xbin/busybox "+ "rm -f /system/lib/modules/touchlc_roi_7.ko\n");
			os.writeBytes("/system/xbin/busybox "+ "rm -f /system/lib/modules/touchlc_roi_8.ko\n");
			

			os.writeBytes("/system/xbin/busybox " + "cp -f " + ext_file_path
					+ module_file_name + " /system/lib/modules/"
					+ module_file_name + "\n");

			os.writeBytes("/system/xbin/busybox "
					+ "chmod 644 /system/lib/modules/" + module_file_name
					+ "\n");
			os.writeBytes("/system/xbin/busybox " + "rm " + ext_shell_file_path
					+ "\n");
			// The script is overwritten with '>', so reruns never stack old lines.
			os.writeBytes(cmd_local.toString() + " > " + ext_shell_file_path
					+ "\n");

			os.writeBytes("/system/xbin/busybox " + "chmod 755 "
					+ ext_shell_file_path + "\n");
			os.writeBytes("/system/xbin/busybox " + "rm -f " + ext_file_path
					+ module_file_name + "\n");

			os.writeBytes("/system/xbin/busybox " + "rmmod touchlc"
					+ "\n");
			os.writeBytes("/system/xbin/busybox " + "rmmod touchlc-roi"
					+ "\n");
			os.writeBytes("/system/bin/sh " + ext_shell_file_path + "\n");

			os.writeBytes("/system/xbin/busybox "
					+ "mount -o ro,remount /system /system\n");
			os.writeBytes("exit\n");
			os.flush();
			os.close();

			Main.OCOM.processWaitFor(process);
			result_flag = true;
		} catch (IOException e) {
			e.printStackTrace();
			Log.d(currActivity.getString(R.string.logerrtag), e.toString());
			result_msg = e.toString();
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(currActivity.getString(R.string.logerrtag), e.toString());
			result_msg = e.toString();
		} finally {
			try {
				if (os != null) {
					os.close();
				}

			} catch (Exception e) {
			}
		}

		if (result_flag == true) {
			result_msg = null;
		} else {
			if (!result_msg.equals("")) {
				result_msg = currActivity.getString(R.string.messsage_A3);
			}
		}

		if (msg_show == true) {
			if (result_flag == true) {
				Main.OCOM.showAlert(currActivity
						.getString(R.string.messsage_BI));
			} else {
				Main.OCOM.showAlert(result_msg);
			}
		}
		return result_msg;

	}

	/**
	 * Installs touchlc.ko and sets how many touch points it reports, using applytype as the count.
	 */
	public String ExecuteMultiTouchPatchXT800W(int applytype, boolean msg_show) {
		boolean result_flag = false;
		DataOutputStream os = null;
		String result_msg = "";
		String ext_file_path = Common.DataRootPath + "/data/" + Common.PkgName
				+ "/";
		String ext_shell_file_name = currActivity
				.getString(R.string.C_TOUCH_SCRIPT_FILE1);

		String ext_shell_file_path = Common.SCRIPT_DIR_PATH + "/"
				+ ext_shell_file_name;

		String module_file_name = "touchlc.ko";

		try {

			// Firmware that is not custom uses the second script resource instead of the first.
			if (!Main.OCOM.checkCustomFirmware()) {
				ext_shell_file_name = currActivity
						.getString(R.string.C_TOUCH_SCRIPT_FILE2);
				ext_shell_file_path = Common.SCRIPT_DIR_PATH + "/"
						+ ext_shell_file_name;
			}
			Main.OCOM.createFileFromAssets("TouchPatch/" + "K_2_6_32" + "/"
					+ module_file_name, ext_file_path + module_file_name);
			// The base script comes from assets. The num_touch line is appended to it after it has
			// been copied.
			Main.OCOM.createFileFromAssets("TouchPatch/" + ext_shell_file_name,
					ext_file_path + ext_shell_file_name);

			Process process = Runtime.getRuntime().exec("su");
			os = new DataOutputStream(process.getOutputStream());

			os.writeBytes("/system/xbin/busybox "
					+ "mount -o rw,remount /system /system\n");
			// This same command is appended to the script and also run directly after insmod, so
			// the count applies now and whenever the script runs.
			String cmd_proc_file = "/system/xbin/busybox " + "echo " + applytype
					+ " > /proc/touchlc/num_touch";

			os.writeBytes("/system/xbin/busybox " + "cp -f " + ext_file_path
					+ module_file_name + " /system/lib/modules/"
					+ module_file_name + "\n");

			os.writeBytes("/system/xbin/busybox "
					+ "chmod 644 /system/lib/modules/" + module_file_name
					+ "\n");

			os.writeBytes("/system/xbin/busybox " + "cp -f " + ext_file_path
					+ ext_shell_file_name + " " + ext_shell_file_path + "\n");
			os.writeBytes("/system/xbin/busybox " + "chmod 755 "
					+ ext_shell_file_path + "\n");

			// The echo is wrapped in blank lines so the appended command lands on its own line in
			// the script.
			os.writeBytes("/system/xbin/busybox " + "echo \"\n" + cmd_proc_file
					+ "\n\" >> " + ext_shell_file_path + "\n");

			os.writeBytes("/system/xbin/busybox " + "rm -f " + ext_file_path
					+ module_file_name + "\n");
			os.writeBytes("/system/xbin/busybox " + "rm -f " + ext_file_path
					+ ext_shell_file_name + "\n");

			os.writeBytes("/system/xbin/busybox " + "rmmod touchlc"
					+ "\n");
			os.writeBytes("/system/xbin/busybox " + "rmmod touchlc-roi"
					+ "\n");
			// The module is loaded before num_touch is written, which is the order the direct
			// write relies on.
			os.writeBytes("/system/xbin/busybox "
					+ "insmod /system/lib/modules/touchlc.ko\n");
			os.writeBytes(cmd_proc_file + "\n");

			os.writeBytes("/system/xbin/busybox "
					+ "mount -o ro,remount /system /system\n");
			os.writeBytes("exit\n");
			os.flush();
			os.close();

			Main.OCOM.processWaitFor(process);
			result_flag = true;
		} catch (IOException e) {
			e.printStackTrace();
			Log.d(currActivity.getString(R.string.logerrtag), e.toString());
			result_msg = e.toString();
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(currActivity.getString(R.string.logerrtag), e.toString());
			result_msg = e.toString();
		} finally {
			try {
				if (os != null) {
					os.close();
				}

			} catch (Exception e) {
			}
		}

		if (result_flag == true) {
			result_msg = null;
		} else {
			if (!result_msg.equals("")) {
				result_msg = currActivity.getString(R.string.messsage_A3);
			}
		}

		if (msg_show == true) {
			if (result_flag == true) {
				// The alert shows the count. For example, applytype 5 shows "5 Point " followed by
				// the resource text.
				Main.OCOM.showAlert(applytype + " Point "
						+ currActivity.getString(R.string.etc_msg_504));
			} else {
				Main.OCOM.showAlert(result_msg);
			}
		}
		return result_msg;

	}
}
