package com.j.y.daddy.optimizer;

import android.content.Context;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * 优化系统相关类
 *
 */
public class OptimizeSystem {
	

	private Context currActivity = null;
	
	
	/**
	 * 安装OR
	 * @param msgFlag 未使用
	 * @return 成功返回null，否则返回错误信息
	 */
	public String ExcuteOpenRecoveryInstall(boolean msgFlag) {
		boolean rstFlag = false;
		String resultString = "";
		String tmpDir = Common.DataRootPath + "/data/"+ Common.PkgName + "/";
		DataOutputStream os = null;

		try 	
		{
			if (!Main.OCOM.CheckSD()) {
				resultString = currActivity.getString(R.string.sdcardnotready);
				return resultString;
			}
			/*add for XT910*/
			if (Common.PhoneModelOrginal.toUpperCase().indexOf("XT9") >= 0) {
				
				String sdRecoveryPath = Common.SDCardRootPath + this.currActivity.getString(R.string.C_MOT_SDCARD_RECOVERY_PATH);
				
				String[] subfileList = currActivity.getResources().getStringArray(R.array.XT910_BOOTSTRAP_FILES);
				//判断文件是否存在
				boolean subPackDownloadedFlag = true;
				for (int i=0;i<subfileList.length;i++) {
					File d = new File(sdRecoveryPath+"/"+subfileList[i]);
					if (!d.exists()) {
						subPackDownloadedFlag = false;
						break;
					}
				}
				if (!subPackDownloadedFlag) {
					resultString = currActivity.getString(R.string.subpacknotinstall);
					return resultString;
				}
				
				String systemRecoveryPath = "/preinstall/recovery";
				String sysBinDir = "/system/bin";
				String hiJackFileName = "hijack";
				String logWrapperSourceFileName = "logwrapper";
				String logWrapperFileName = "logwrapper.bin";

				boolean hiJackFileInstalledFlag = false;
				boolean logWrapperFileInstalledFlag = false;	

				File f = new File(sysBinDir+"/"+hiJackFileName);
				if (f.exists()) {
					hiJackFileInstalledFlag = true;
				}

				f = new File(sysBinDir+"/"+logWrapperFileName);
				if (f.exists()) {
					logWrapperFileInstalledFlag = true;
				}
				
				String recoveryModeFlagFile = "/data/.recovery_mode";
				String modBootModeFileName = sysBinDir+"/mot_boot_mode";
				String modBootModeBinFileName = sysBinDir+"/mot_boot_mode.bin";
				boolean modBootModeBinFileExistedFlag = new File(modBootModeBinFileName).exists();
				
				//创建临时文件
				Main.OCOM.createFileFromAssets("RAZR/mot_boot_mode", tmpDir + "mot_boot_mode");

				Process process = null;		
				process = Runtime.getRuntime().exec("su"); 				

				os = new DataOutputStream(process.getOutputStream());

				
				os.writeBytes("/system/xbin/busybox mount -o rw,remount /system /system\n");
				os.writeBytes("/system/xbin/busybox mount -o rw,remount /preinstall /preinstall\n");
				
				//创建文件夹				
				os.writeBytes("/system/xbin/busybox mkdir -p " + systemRecoveryPath + "\n");
				os.writeBytes("/system/xbin/busybox chmod 0777 " + systemRecoveryPath + "\n");
				
				//拷贝文件
				os.writeBytes("/system/xbin/busybox cp -f " + sdRecoveryPath + "/*"+" " + systemRecoveryPath + "\n");
				os.writeBytes("/system/xbin/busybox chmod 0755 " + systemRecoveryPath + "/*\n");
				
				//拷贝hijack文件
				if (!hiJackFileInstalledFlag) {
					os.writeBytes("/system/xbin/busybox cp -f " + sdRecoveryPath + "/"+ hiJackFileName +" " + sysBinDir + "/"+hiJackFileName+"\n");
					os.writeBytes("/system/xbin/busybox chmod 0755 " + sysBinDir + "/"+hiJackFileName+"\n");
				}
				
				if (!logWrapperFileInstalledFlag) {
					os.writeBytes("/system/xbin/busybox mv -f "+ sysBinDir + "/"+ logWrapperSourceFileName +" " + sysBinDir + "/"+logWrapperFileName+"\n");
				}
				os.writeBytes("/system/xbin/busybox chmod 0755 " + sysBinDir + "/"+logWrapperFileName+"\n");
				
				//建立软链接
				os.writeBytes("cd " + sysBinDir + "/\n");
				os.writeBytes("/system/xbin/busybox ln -s "+hiJackFileName+" "+logWrapperSourceFileName+"\n");
				
				os.writeBytes("/system/xbin/busybox echo 1 > " + recoveryModeFlagFile + "\n");
				
				//备份mot_boot_mode文件
				if (!modBootModeBinFileExistedFlag) {
					os.writeBytes("/system/xbin/busybox mv -f "+ modBootModeFileName +" " + modBootModeBinFileName + "\n");
				}

				os.writeBytes("/system/xbin/busybox mv -f "+ tmpDir + "mot_boot_mode" +" " + modBootModeFileName + "\n");
				os.writeBytes("/system/xbin/busybox chmod 0755 "+modBootModeFileName+"\n");
				
				os.writeBytes("/system/xbin/busybox mount -o ro,remount /preinstall /preinstall\n");
				os.writeBytes("/system/xbin/busybox mount -o ro,remount /system /system\n");
				os.writeBytes("exit\n");
				os.flush();
				os.close();
				Main.OCOM.processWaitFor(process);							
				
				rstFlag = true;
				return null;
			}	
			else if (Common.PhoneModelOrginal.toUpperCase().indexOf("MB8") >= 0) {
				
				String sdRecoveryPath = Common.SDCardRootPath + this.currActivity.getString(R.string.C_MOT_SDCARD_RECOVERY_PATH);
				
				String[] subfileList = currActivity.getResources().getStringArray(R.array.MB860_BOOTSTRAP_FILES);
				//判断文件是否存在
				boolean subPackDownloadedFlag = true;
				for (int i=0;i<subfileList.length;i++) {
					File d = new File(sdRecoveryPath+"/"+subfileList[i]);
					if (!d.exists()) {
						subPackDownloadedFlag = false;
						break;
					}
				}
				if (!subPackDownloadedFlag) {
					resultString = currActivity.getString(R.string.subpacknotinstall);
					return resultString;
				}
				
				String systemRecoveryPath = "/preinstall";
				String sysBinDir = "/system/bin";
				String hiJackFileName = "hijack";
				String hiJackBakFileName = "charge_only_mode";
				String hiJackFileBinName = "charge_only_mode.bin";

				boolean hiJackFileInstalledFlag = false;
				boolean hiJackFileBinInstalledFlag = false;	
				boolean hiJackFileBakInstalledFlag = false;	

				File f = new File(sysBinDir+"/"+hiJackFileName);
				if (f.exists()) {
					hiJackFileInstalledFlag = true;
				}

				f = new File(sysBinDir+"/"+hiJackFileBinName);
				if (f.exists()) {
					hiJackFileBinInstalledFlag = true;
				}
				
				f = new File(sysBinDir+"/"+hiJackBakFileName);
				if (f.exists() && f.isFile()) {
					hiJackFileBakInstalledFlag = true;
				}
				
				String recoveryModeFlagFile = "/data/.recovery_mode";
				String chargeOnlyModeFlagFile = "/data/chargeonlymode";

				Process process = null;		
				process = Runtime.getRuntime().exec("su"); 
				os = new DataOutputStream(process.getOutputStream());

				os.writeBytes("/system/xbin/busybox mount -o rw,remount /system /system\n");
				os.writeBytes("/system/xbin/busybox mount -o rw,remount /preinstall /preinstall\n");
				
				os.writeBytes("/system/xbin/busybox cp -f " + sdRecoveryPath + "/*"+" " + systemRecoveryPath + "\n");
				os.writeBytes("/system/xbin/busybox chmod 0777 " + systemRecoveryPath + "/*\n");
				
				//拷贝hijack文件
				if (!hiJackFileInstalledFlag) {
					os.writeBytes("/system/xbin/busybox cp -f " + sdRecoveryPath + "/"+ hiJackFileName +" " + sysBinDir + "/"+hiJackFileName+"\n");
					os.writeBytes("/system/xbin/busybox chmod 0777 " + sysBinDir + "/"+hiJackFileName+"\n");
				}
				
				os.writeBytes("/system/xbin/busybox cp -f " + sdRecoveryPath + "/"+ hiJackFileBinName +" " + sysBinDir + "/"+hiJackFileBinName+"\n");
				os.writeBytes("/system/xbin/busybox chmod 0777 " + sysBinDir + "/"+hiJackFileBinName+"\n");
				
				if (hiJackFileBakInstalledFlag) {
					os.writeBytes("/system/xbin/busybox cp -f " + sysBinDir + "/"+ hiJackBakFileName +" " +sysBinDir +"/"+hiJackBakFileName+".org\n");
				}
				
				os.writeBytes("/system/xbin/busybox echo 1 > " + recoveryModeFlagFile + "\n");
				os.writeBytes("/system/xbin/busybox echo 1 > " + chargeOnlyModeFlagFile + "\n");
			
				os.writeBytes("sync\n");

				os.writeBytes("/system/xbin/busybox mount -o ro,remount /preinstall /preinstall\n");
				os.writeBytes("/system/xbin/busybox mount -o ro,remount /system /system\n");
				os.writeBytes("exit\n");
				os.flush();
				os.close();
				Main.OCOM.processWaitFor(process);							
				
				rstFlag = true;
				return null;
			}			
			
			String sdRecoveryPath = Common.SDCardRootPath + this.currActivity.getString(R.string.C_MOT_SDCARD_RECOVERY_PATH)+ "/OpenRecovery";
			String sdRecoveryZipName = Common.SDCardRootPath + this.currActivity.getString(R.string.C_MOT_SDCARD_RECOVERY_PATH)+ 
									"/OpenRecovery" + ".zip";
			
			Main.OCOM.createFileFromAssets("Recovery/normalBoot.sh",tmpDir + "normalBoot.sh");	
			
			boolean packDownloadedFlag = false;
			File d = new File(sdRecoveryPath);
			if (d.exists() && d.isDirectory()) {
				d = new File(sdRecoveryZipName);
				if (d.exists()) {
					packDownloadedFlag = true;
				}
			}

			if (!packDownloadedFlag) {
				resultString = currActivity.getString(R.string.subpacknotinstall);
				return resultString;					
			}
			
			Process process = null;		
			process = Runtime.getRuntime().exec("su"); 
			os = new DataOutputStream(process.getOutputStream());
			os.writeBytes("/system/xbin/busybox mount -o rw,remount /system /system\n");
			os.writeBytes("/system/xbin/busybox cp -f " + sdRecoveryZipName + " "+Common.SDCardRootPath+"/\n");
			os.writeBytes("/system/xbin/busybox cp -Rf " + sdRecoveryPath + " " + Common.SDCardRootPath+"/\n");
			os.writeBytes("/system/xbin/busybox cp -f "+ Common.SDCardRootPath +"/OpenRecovery/orbootstrap/install_script.sh "+Common.TmpRootPath+"/\n");
			os.writeBytes("/system/xbin/busybox chmod 755 "+Common.TmpRootPath+"/install_script.sh\n");
			if (Common.PhoneModelOrginal.toUpperCase().indexOf("XT800W") >= 0) {			
				os.writeBytes("/system/bin/sh "+Common.TmpRootPath+"/install_script.sh TITA\n");
				if (Main.OCOM.checkICS()) {
					os.writeBytes("/system/xbin/busybox mv -f " + tmpDir + "normalBoot.sh /system/persistent/orbootstrap/normalBoot.sh\n");
					os.writeBytes("/system/xbin/busybox chmod 0777 /system/persistent/orbootstrap/normalBoot.sh\n");
				}
			}
			else {
				os.writeBytes("/system/bin/sh "+Common.TmpRootPath+"/install_script.sh STR\n");
			}
			os.writeBytes("/system/xbin/busybox mkdir -p /nandroid/openrecovery\n");
			os.writeBytes("/system/xbin/busybox mount -o ro,remount /system /system\n");
			os.writeBytes("exit\n");
			os.flush();
			os.close();
			Main.OCOM.processWaitFor(process);							
			
			rstFlag = true;
			return null;
		} 
		catch (IOException e) {
			e.printStackTrace();
			Log.d(currActivity.getString(R.string.logerrtag), e.toString());
			resultString = e.toString();
		} 		
		catch (Exception e) {
			e.printStackTrace();
			Log.d(currActivity.getString(R.string.logerrtag), e.toString());
			resultString = e.toString();
		} 
		finally
		{
			if (os != null) {
				try {
					os.close();
				} catch (Exception e) {					
				}			
			}
		}
		
		if (rstFlag) {
			resultString = null;
		}
		else {
			if (resultString.equals("")) {
				resultString = currActivity.getString(R.string.messsage_A3);
			}
		}
		
		return resultString;		
	}	
	
}
