package com.j.y.daddy.optimizer;

import android.content.Context;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

public class OptimizeSystem {
	private Context currActivity = null;
	
	public  boolean HomeLauncherDelaySettingOLD(String jobflag, boolean msgFlag, boolean rebootFlag){
		boolean rstFlag = false;		
		DataOutputStream os = null;
		String propFile = currActivity.getString( R.string.C_BUILD_PROP_FILE); 
		String propLocal = currActivity.getString( R.string.C_LOCAL_PROP_FILE);
		String[] propn = currActivity.getResources().getStringArray(R.array.launcher_prop_names);
		String[] propv = currActivity.getResources().getStringArray(R.array.launcher_prop_values);
		try {			
			// Read once before the shell starts, so the present-or-absent choice reflects the file
			// as it stood then.
			String buidpropTXT = Main.OCOM.ExcuteProcessResult("cat " + propFile );
			Process p = Runtime.getRuntime().exec("su");		
			os = new DataOutputStream(p.getOutputStream());
			// Edits need /system writable; the commands run in order in one root shell, so the
			// matching read-only remount at the end runs after every edit.
			os.writeBytes("/system/xbin/busybox mount -o rw,remount /system /system\n");
			// "0" writes the configured values; any other flag removes the names from both files.
			if( jobflag.equals("0")) {
				for(int i=0; i<propn.length; i++) {
					// indexOf is a substring test, so a name contained in a longer property also
					// counts as present and takes the sed path instead of echo.
					if( buidpropTXT.indexOf(propn[i]) >= 0){
						// Every line starting with the name is rewritten to name=value; the name
						// goes into the sed pattern unescaped, so dots match any character.
						os.writeBytes("/system/xbin/busybox sed -i \"s/" + propn[i] + ".*/" + propn[i] + "=" + propv[i] + "/g\" " + propFile + "\n");
					}else{ 
						os.writeBytes("/system/xbin/busybox echo \"" + propn[i] + "=" + propv[i] + "\" >> " + propFile + "\n");
					}
					// Drops the name from the local prop file so it cannot override the build.prop
					// value.
					os.writeBytes("/system/xbin/busybox sed -i \"/" + propn[i] + "/d\" " + propLocal + "\n"); 
				}				
			} else {
				for(int i=0; i<propn.length; i++) {
					os.writeBytes("/system/xbin/busybox sed -i \"/" + propn[i]	+ "/d\" " + propFile + "\n");
					os.writeBytes("/system/xbin/busybox sed -i \"/" + propn[i]	+ "/d\" " + propLocal + "\n");
				}
			}
			
			os.writeBytes("/system/xbin/busybox mount -o ro,remount /system /system\n");
			os.writeBytes("exit\n");
			os.flush();
            // Closing stdin signals the shell; waiting before reporting success means the edits
            // have finished.
            os.close();
			Main.OCOM.processWaitFor(p);
			rstFlag = true;
			// Success is set before the reboot prompt, so a failure there still returns true but
			// shows the error.
			if (rebootFlag) Main.OCOM.goRebootConfirm("reboot", currActivity.getString(R.string.messsage_AT));
		} catch (IOException e) {
			e.printStackTrace();
			Log.d(currActivity.getString(R.string.logerrtag), e.toString());
			Main.OCOM.showAlert(e.toString());
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(currActivity.getString(R.string.logerrtag), e.toString());
			Main.OCOM.showAlert(e.toString());
		} finally {
			// Second close after the one in try; any exception it throws is ignored.
			if (os != null) {try {os.close();} catch (Exception e) {}}
		}

		if (rstFlag) {
			// A reboot prompt replaces the done message.
			if (msgFlag && !rebootFlag) {
				Main.OCOM.showAlert(currActivity.getString(R.string.messsage_AA));
			}
		} else {
			// Any exception, including a bad index, ends here with the failure alert and a false
			// return.
			Main.OCOM.showAlert(currActivity.getString(R.string.messsage_A3));	
		}		
		return rstFlag;
	}
	
	public boolean Optimize3GSetting(int jobflag, boolean msgFlag, boolean rebootFlag){
			String [] optvalues = currActivity.getResources().getStringArray(	R.array.optmize3g_prop_value);
			String [] proppv = currActivity.getResources().getStringArray(R.array.optmize3g_prop_public_value);
			String[] propv = null;
			String[] proppvArr = null;
			if (jobflag > 0) {
				// Preset index is jobflag minus 2, so jobflag 1 gives index -1 and throws; for
				// example jobflag 3 selects entry 1. Any value 0 or below leaves propv and
				// proppvArr null, which the worker accepts only for jobflag 0.
				propv = optvalues[jobflag-2].split(",");
				proppvArr = proppv[jobflag-2].split(";");
			}
			if (Main.OCOM.CheckPhoneModel()) {
				return Optimize3GSettingOLD(jobflag, propv, proppvArr, msgFlag, rebootFlag);	
			}else {
				return Optimize3GSetting(jobflag, propv, proppvArr, msgFlag, rebootFlag);
			}			
		}  	
		
	public boolean Optimize3GSetting(String propvalues, boolean msgFlag, boolean rebootFlag){		
		String[] proppv = currActivity.getResources().getStringArray(R.array.optmize3g_prop_public_value);
		String[] propv = propvalues.split(",");
		if (Main.OCOM.CheckPhoneModel()) {
			// A jobflag of -1 takes the apply branch with the caller's comma list and the first
			// public preset.
			return Optimize3GSettingOLD(-1, propv, proppv[0].split(";"), msgFlag, rebootFlag);	
		}else {
			return Optimize3GSetting(-1, propv, proppv[0].split(";"), msgFlag, rebootFlag);
		}	
	}
	
	 /**
	  * Values go into a setprop script and stale entries leave the prop files. propvar and
	  * proppvArr are indexed in step with propn and proppn, so each must be at least as long as
	  * its name array; jobflag 0 reads neither, so both may be null there.
	  */
	 public  boolean Optimize3GSetting(int jobflag, String[] propvar, String[] proppvArr, boolean msgFlag, boolean rebootFlag) {
			boolean rstFlag = false;
			DataOutputStream os = null;
			
			String propFile = currActivity.getString(R.string.C_BUILD_PROP_FILE); 
			String propLocal = currActivity.getString( R.string.C_LOCAL_PROP_FILE);
			
			String[] propn = currActivity.getResources().getStringArray(R.array.optmize3g_prop_name);
			String[] proppn = currActivity.getResources().getStringArray(	R.array.optmize3g_prop_public_name);
			String[] proppnold = currActivity.getResources().getStringArray(R.array.optmize3g_prop_public_name_old);
			String[] scriptFileNamePublic = currActivity.getString(R.string.C_SCRIPT_FILE_NAMES_PUBLIC).split(",");
			// Needs at least five names in the comma list; index 4 picks the fifth script name.
			String SHFile = currActivity.getString(R.string.C_SCRIPT_DIR_PATH) + "/" + scriptFileNamePublic[4];
			try {
				String buidpropTXT = Main.OCOM.ExcuteProcessResult("cat " + propFile );
				String localpropTXT = Main.OCOM.ExcuteProcessResult("cat " + propLocal );
				String SHpropTXT =  Main.OCOM.ExcuteProcessResult("cat " + SHFile );				
				Process p = Runtime.getRuntime().exec("su");		
				os = new DataOutputStream(p.getOutputStream());
				os.writeBytes("/system/xbin/busybox mount -o rw,remount /system /system\n");
				// 0 removes every known name, including the old public names, from build.prop and
				// the script.
				if( jobflag == 0) {
					for(int i=0;i<proppnold.length; i++){
						os.writeBytes("/system/xbin/busybox sed -i \"/" + proppnold[i]	+ "/d\" " + propFile + "\n");
					}														
					for(int i=0; i<propn.length; i++){
						os.writeBytes("/system/xbin/busybox sed -i \"/" + propn[i]	+ "/d\" " + propFile + "\n");
						os.writeBytes("/system/xbin/busybox sed -i \"/" + propn[i]	+ "/d\" " + SHFile + "\n");
					}	
					for(int i=0; i<proppn.length; i++){
						os.writeBytes("/system/xbin/busybox sed -i \"/" + proppn[i]	+ "/d\" " + propFile + "\n");
						os.writeBytes("/system/xbin/busybox sed -i \"/" + proppn[i]	+ "/d\" " + SHFile + "\n");
					}	
				} else {
					// the values go into a setprop script; stale entries are removed from the prop files
					File chkFile = new File(SHFile);
					// The existence check runs as this app, not root, so a file it cannot see gets
					// rewritten with only the shell header.
					if (!chkFile.exists()) os.writeBytes("/system/xbin/busybox echo \"#!/system/bin/sh\n\" > " + SHFile + "\n");
					
					for(int i=0; i<propn.length; i++) {
						if (SHpropTXT.indexOf(propn[i]) >= 0) {
							os.writeBytes("/system/xbin/busybox sed -i \"s/setprop " + propn[i] + ".*/setprop " + propn[i] + " " + propvar[i] + "/g\" " + SHFile + "\n");
						}else {
							os.writeBytes("/system/xbin/busybox echo \"setprop " + propn[i] + " " + propvar[i] + "\" >> " + SHFile + "\n");
						}
						if (buidpropTXT.indexOf(propn[i]) >= 0) {
							os.writeBytes("/system/xbin/busybox sed -i \"/" + propn[i]
											+ "/d\" " + propFile + "\n");
						}
						if (localpropTXT.indexOf(propn[i]) >= 0) {
							os.writeBytes("/system/xbin/busybox sed -i \"/" + propn[i]
											+ "/d\" " + propLocal + "\n");
						}
					}
					
					for(int i=0; i<proppn.length; i++) {
						if (SHpropTXT.indexOf(proppn[i]) >= 0) {
							os.writeBytes("/system/xbin/busybox sed -i \"s/setprop " + proppn[i] + ".*/setprop " + proppn[i] + " " + proppvArr[i] + "/g\" " + SHFile + "\n");
						}else {
							os.writeBytes("/system/xbin/busybox echo \"setprop " + proppn[i] + " " + proppvArr[i] + "\" >> " + SHFile + "\n");
						}
						if (buidpropTXT.indexOf(proppn[i]) >= 0) {
							os.writeBytes("/system/xbin/busybox sed -i \"/" + proppn[i]
											+ "/d\" " + propFile + "\n");
						}
						if (localpropTXT.indexOf(proppn[i]) >= 0) {
							os.writeBytes("/system/xbin/busybox sed -i \"/" + proppn[i]
											+ "/d\" " + propLocal + "\n");
						}
					}
				}
				
				os.writeBytes("/system/xbin/busybox mount -o ro,remount /system /system\n");				
				os.writeBytes("exit\n");
				os.flush();
	            os.close();
				Main.OCOM.processWaitFor(p);
				rstFlag = true;			
				if (rebootFlag) Main.OCOM.goRebootConfirm("reboot", currActivity.getString(R.string.messsage_AT));
			} catch (IOException e) {
				e.printStackTrace();
				Log.d(currActivity.getString(R.string.logerrtag), e.toString());
				Main.OCOM.showAlert(e.toString());
			} catch (Exception e) {
				e.printStackTrace();
				Log.d(currActivity.getString(R.string.logerrtag), e.toString());
				Main.OCOM.showAlert(e.toString());
			} finally {
				if (os != null) {try {os.close();} catch (Exception e) {}}
			}		
			
			if (rstFlag) {
				if (msgFlag && !rebootFlag) {
					Main.OCOM.showAlert(currActivity.getString(R.string.messsage_AA));
				}
			} else {
				Main.OCOM.showAlert(currActivity.getString(R.string.messsage_A3));	
			}
			
			return rstFlag;
		} 
}
