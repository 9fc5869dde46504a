package com.j.y.daddy.optimizer;
import android.content.Context;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class OptimizeSystem {
	private Context currActivity = null;

	public String ExecuteDSIPatch(boolean msgFlag) {
		String result = "";
		boolean rstFlag = false;
		DataOutputStream os = null;

		try {
			
			String patchFilePath = Common.DataRootPath + "/data/"
					+ Common.PkgName + "/";
			String shellName1 = currActivity.getString(R.string.C_DSI_SCRIPT_FILE1);
			String shellName2 = currActivity.getString(R.string.C_DSI_SCRIPT_FILE2);
			
			String shellName1Path = Common.SCRIPT_DIR_PATH + "/" + shellName1;
			String shellName2Path = Common.INITD_DIR_PATH + "/" + shellName2;
			
			String patchFileName1 = "symsearch.ko";
			String patchFileName2 = "dsifix.ko";
			
			String patchFilePath1 = Common.SystemRootPath + "/lib/modules/" + patchFileName1;
			String patchFilePath2 = Common.SystemRootPath + "/lib/modules/" + patchFileName2;
			
			//从assets释放补丁文件
			Main.OCOM.createFileFromAssets("ModulePatch/DSI/" + Common.PhoneModel.toUpperCase() + "/"
					+ patchFileName1, patchFilePath + patchFileName1);
			Main.OCOM.createFileFromAssets("ModulePatch/DSI/" + Common.PhoneModel.toUpperCase() + "/"
					+ patchFileName2, patchFilePath + patchFileName2);
			Main.OCOM.createFileFromAssets("ModulePatch/DSI/" + Common.PhoneModel.toUpperCase() + "/"
					+ shellName1, patchFilePath + shellName1);
			Main.OCOM.createFileFromAssets("ModulePatch/DSI/" + Common.PhoneModel.toUpperCase() + "/"
					+ shellName1, patchFilePath + shellName2);

			// Every command below is sent to a single root shell through its stdin; nothing runs
			// until the stream is flushed, and the exit line ends the shell so processWaitFor can
			// return.
			Process process = Runtime.getRuntime().exec("su");
			os = new DataOutputStream(process.getOutputStream());

			// /system must be remounted read-write before the mv and chmod steps and back to
			// read-only at the end; a failure in between is not detected here because command
			// output and exit codes are never read.
			os.writeBytes("/system/xbin/busybox mount -o rw,remount /system /system\n");
			os.writeBytes("/system/xbin/busybox mv -f " + patchFilePath + patchFileName1 + " " + patchFilePath1 + "\n");
			os.writeBytes("/system/xbin/busybox mv -f " + patchFilePath + patchFileName2 + " " + patchFilePath2 + "\n");
			os.writeBytes("/system/xbin/busybox chmod 0644 " + patchFilePath1 + "\n");
			os.writeBytes("/system/xbin/busybox chmod 0644 " + patchFilePath2 + "\n");
			
			os.writeBytes("/system/xbin/busybox mv -f " + patchFilePath + shellName1 + " " + shellName1Path + "\n");
			// The source here is the extraction target of shellName2; the asset extracted for it
			// comes from shellName1, so the two installed scripts share one body.
			os.writeBytes("/system/xbin/busybox mv -f " + patchFilePath + shellName2 + " " + shellName2Path + "\n");
			os.writeBytes("/system/xbin/busybox chmod 0755 " + shellName1Path + "\n");
			os.writeBytes("/system/xbin/busybox chmod 0755 " + shellName2Path + "\n");
			
			os.writeBytes("/system/xbin/busybox mount -o ro,remount /system /system\n");
			os.writeBytes("exit\n");
			os.flush();
			os.close();
			Main.OCOM.processWaitFor(process);
			
			rstFlag = true;
			Main.OCOM.goRebootConfirm("reboot", currActivity.getString(R.string.messsage_AT));
		} catch (IOException e) {
			e.printStackTrace();
			Log.d(currActivity.getString(R.string.logerrtag), e.toString());
			result = e.toString();
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(currActivity.getString(R.string.logerrtag), e.toString());
			result = e.toString();
		} finally {
			try {
				if (os != null) {
					os.close();
					os = null;
				}
			} catch (Exception ex) {
			}
		}

		// Return value contract: null means the commands were sent, an empty string means no
		// exception was caught, and any caught exception is replaced by the generic messsage_A3
		// text.
		if (rstFlag) {
			result = null;
		} else {
			if (!result.equals("")) {
				result = currActivity.getString(R.string.messsage_A3);
			}
		}
		
		// The alert is shown only on failure; success instead leads to the reboot confirmation.
		if (msgFlag && !rstFlag)
			Main.OCOM.showAlert(result);
		
		return result;
	}
	
	public String ExecuteDSIPatchRemove(boolean msgFlag) {
		String result = "";
		boolean rstFlag = false;
		DataOutputStream os = null;

		String shellName1 = Common.SCRIPT_DIR_PATH + "/" + currActivity.getString(R.string.C_DSI_SCRIPT_FILE1);
		String shellName2 = Common.INITD_DIR_PATH + "/" + currActivity.getString(R.string.C_DSI_SCRIPT_FILE2);
		
		try {
			Process process = Runtime.getRuntime().exec("su");
			os = new DataOutputStream(process.getOutputStream());

			os.writeBytes("/system/xbin/busybox mount -o rw,remount /system /system\n");
			
			// Modules are unloaded before their files are deleted; if a module is not loaded,
			// rmmod fails in the shell but the remaining commands still run.
			os.writeBytes("/system/xbin/busybox rmmod symsearch\n");
			os.writeBytes("/system/xbin/busybox rmmod dsifix\n");
			
			os.writeBytes("/system/xbin/busybox rm -f /system/lib/modules/" + "symsearch.ko" + "\n");
			os.writeBytes("/system/xbin/busybox rm -f /system/lib/modules/" + "dsifix.ko" + "\n");

			os.writeBytes("/system/xbin/busybox rm -f " + shellName1 + "\n");
			os.writeBytes("/system/xbin/busybox rm -f " + shellName2 + "\n");
			
			os.writeBytes("/system/xbin/busybox mount -o ro,remount /system /system\n");
			os.writeBytes("exit\n");
			os.flush();
			os.close();
			Main.OCOM.processWaitFor(process);
			
			rstFlag = true;
			// Unlike install, removal reboots via goReboot rather than goRebootConfirm.
			Main.OCOM.goReboot("reboot", currActivity.getString(R.string.messsage_AT));
		} catch (IOException e) {
			e.printStackTrace();
			Log.d(currActivity.getString(R.string.logerrtag), e.toString());
			result = e.toString();
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(currActivity.getString(R.string.logerrtag), e.toString());
			result = e.toString();
		} finally {
			try {
				if (os != null) {
					os.close();
					os = null;
				}
			} catch (Exception ex) {
			}
		}

		if (rstFlag) {
			result = null;
		} else {
			if (!result.equals("")) {
				result = currActivity.getString(R.string.messsage_A3);
			}
		}
		
		if (msgFlag && !rstFlag)
			Main.OCOM.showAlert(result);
		
		return result;
	}
	
	/**
	 * workFlag "remove" copies each APK to the SD backup folder, deletes it from /system/app and
	 * deletes its data directory; "restore" moves it back. Any other value only remounts and
	 * reboots. appList and pkgNameList are read by the same index, so pkgNameList must be at least
	 * as long as appList.
	 */
	public String SystemAppManagements(String workFlag, ArrayList<String> appList, ArrayList<String> pkgNameList) {
		String result = "";
		boolean rstFlag = false;
		DataOutputStream os = null;

		String tmpPath = "/system/temp";
		String bkPath = Common.SDCardRootPath +
				currActivity.getString(R.string.system_apps_backup_path);

		try {
			
			// Without the SD card the backup copy would fail, so nothing is touched and the
			// not-ready message is returned.
			if (!Main.OCOM.CheckSD()) {
				result = currActivity.getString(R.string.sdcardnotready);
				return result;
			}
			
			Process process = Runtime.getRuntime().exec("su");
			os = new DataOutputStream(process.getOutputStream());

			os.writeBytes("/system/xbin/busybox mount -o rw,remount /system /system\n");
			os.writeBytes("/system/xbin/busybox mkdir -p " + bkPath + "\n");
			if (workFlag.equalsIgnoreCase("remove")) {
				for (int i=0; i<appList.size(); i++) {
					os.write(("/system/xbin/busybox" + " cp -f \"" + "/system/app/" + appList.get(i).toString() + "\"" + " \"" + bkPath + "/" + appList.get(i).toString() + "\"" + "\n").getBytes());
					os.write(("/system/xbin/busybox" + " rm -f \"" + "/system/app/" + appList.get(i).toString() + "\"" + "\n").getBytes());
					// A blank package name skips the data delete; otherwise rm -fR would run on
					// /data/data/ itself.
					if (!pkgNameList.get(i).toString().trim().equals("")) {
						os.write(("/system/xbin/busybox" + " rm -fR \"" + "/data/data/" + pkgNameList.get(i).toString() + "\"" + "\n").getBytes());
					}
				}
			}
			else if (workFlag.equalsIgnoreCase("restore")) {
				// Each APK is staged in /system/temp and given mode 644 before it is moved into
				// /system/app, so it lands there with those permissions.
				os.writeBytes("/system/xbin/busybox mkdir -p " + tmpPath + "\n");
				for (int i=0; i<appList.size(); i++) {
					os.write(("/system/xbin/busybox" + " mv -f \"" + bkPath + "/" + appList.get(i).toString() + "\"" + " \"" + tmpPath + "/" + appList.get(i).toString() + "\"" + "\n").getBytes());
					os.write(("/system/xbin/busybox" + " chmod 644 \"" + tmpPath + "/" + appList.get(i).toString() + "\"" + "\n").getBytes());
					os.write(("/system/xbin/busybox" + " mv -f \"" + tmpPath + "/" + appList.get(i).toString() + "\"" + " \"" + "/system/app/" + appList.get(i).toString() + "\"" + "\n").getBytes());
				}
			}
			
			os.writeBytes("/system/xbin/busybox mount -o ro,remount /system /system\n");
			os.writeBytes("exit\n");
			os.flush();
			os.close();
			Main.OCOM.processWaitFor(process);
			
			rstFlag = true;
			// This path reboots directly with no confirmation, and on failure the raw exception
			// text is returned.
			Main.OCOM.directReboot();
		} catch (IOException e) {
			e.printStackTrace();
			Log.d(currActivity.getString(R.string.logerrtag), e.toString());
			result = e.toString();
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(currActivity.getString(R.string.logerrtag), e.toString());
			result = e.toString();
		} finally {
			try {
				if (os != null) {
					os.close();
					os = null;
				}
			} catch (Exception ex) {
			}
		}

		if (rstFlag) {
			result = null;
		}
		
		return result;
	}
	
	/**
	 * Records "setprop name value" in the fifth script listed in C_SCRIPT_FILE_NAMES_PUBLIC so it
	 * is reapplied later; rtFlag also sets it now. Returns true when the commands were sent.
	 */
	public boolean setPropValueScript(String dhPropName, String newValue, boolean rtFlag, boolean rstMessageFlag, boolean erroMsgFlag, boolean rebootFlag) {
		boolean rstFlag = false;
		DataOutputStream os = null;
		String[] CSCRIPTFILENAMES = currActivity
				.getString(R.string.C_SCRIPT_FILE_NAMES_PUBLIC).split(",");// 获取脚本文件名称
		String publicdheapFile = currActivity
				.getString(R.string.C_SCRIPT_DIR_PATH)
				+ "/"
				+ CSCRIPTFILENAMES[4];

		try {
			// The script is read before the root shell starts; the read decides whether sed edits
			// an existing line or echo appends a new one.
			String buildPropSH = Main.OCOM.ExcuteProcessResult("cat " + publicdheapFile);
			Process process = Runtime.getRuntime().exec("su");
			os = new DataOutputStream(process.getOutputStream());

			os.writeBytes(Common.BusyBoxFilePath + " mount -o rw,remount /system /system\n");
			// create the script if missing, then replace or append the setprop line
			if (!new File(publicdheapFile).exists()) 
				os.writeBytes(Common.BusyBoxFilePath + " echo \"#!/system/bin/sh\n\" > " + publicdheapFile + "\n");
			
			// The match is on the bare property name anywhere in the file, so a name contained in
			// another name counts as present. newValue is put into a sed expression unescaped, so
			// a "/" in the value changes the expression.
			if (buildPropSH.indexOf(dhPropName) >= 0) 
				os.writeBytes(Common.BusyBoxFilePath + " sed -i \"s/setprop " + dhPropName + ".*/setprop " + dhPropName + " " + newValue.trim() + "/g\" " + publicdheapFile + "\n");
			else 
				os.writeBytes(Common.BusyBoxFilePath + " echo \"setprop " + dhPropName + " " + newValue.trim() + "\" >> " + publicdheapFile + "\n");
			
			os.writeBytes(Common.BusyBoxFilePath + " chmod 0755 " + publicdheapFile + "\n");// make the script executable
			if (rtFlag)
				os.writeBytes("setprop " + dhPropName + " " + newValue.trim() + "\n");

			os.writeBytes(Common.BusyBoxFilePath + " mount -o ro,remount /system /system\n");
			os.writeBytes("exit\n");
			os.flush();
			// Here the shell is waited on before the stream is closed, unlike the other methods.
			Main.OCOM.processWaitFor(process);
			os.close();

			rstFlag = true;
			
			if (rebootFlag) {
				Main.OCOM.goRebootConfirm("reboot", currActivity.getString(R.string.messsage_AT));
			}
			
		} catch (IOException e) {
			e.printStackTrace();
			Log.d(currActivity.getString(R.string.logerrtag), e.toString());
			if (erroMsgFlag)
				Main.OCOM.showAlert(e.toString());
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(currActivity.getString(R.string.logerrtag), e.toString());
			if (erroMsgFlag)
				Main.OCOM.showAlert(e.toString());
		} finally {
			try {
				if (os != null) {
					os.close();
					os = null;
				}
			} catch (Exception ex) {
			}
		}

		if (rstFlag) {
			if (rstMessageFlag) {
				// With rebootFlag set the reboot prompt takes the place of the completion message.
				if (!rebootFlag)
					Main.OCOM.showAlert(currActivity.getString(R.string.dheapcompleted));
			}
		} else {
			if (erroMsgFlag)
				Main.OCOM.showAlert(currActivity.getString(R.string.dheaperror));
		}
		
		return rstFlag;
	}
	
}
