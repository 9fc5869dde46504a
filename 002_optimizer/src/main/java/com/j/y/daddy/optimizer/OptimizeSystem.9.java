package com.j.y.daddy.optimizer;
import android.content.Context;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

public class OptimizeSystem {
	private Context currActivity = null;
	
	public String ExcuteBootMenuInstall(boolean msgFlag) {
		String androidBuildSDCardMabootPath = "";
		String androidBuildMabootPath = "";
		String androidBuildBinPath = "";
		String androidBuildXbinPath = "";
		String androidBuildLogWrapperFile = "";
		String androidBuildLogWrapperBinFile = "";
		String androidBuildBootMenuFile = "";
		String rcsRemountPrivilege = "";
		String rcsRecoverPrivilege = "";
		File modFile = null;
		String rcsSystemSyncChg = "";
		String resultString = "";
		String androidBuildBusybox = "/system/xbin/busybox";

		boolean rstFlag = false;
		DataOutputStream os = null;

		try {
			if (!Main.OCOM.CheckSD()){
				resultString = this.currActivity.getString(R.string.sdcardnotready);	
			}else{
				if(Common.BuildVersion == 23){			
					androidBuildSDCardMabootPath = Common.SDCardRootPath + this.currActivity.getString(R.string.C_MOT_SDCARD_BOOTMENU_PATH_GINGER);
				}else{
					androidBuildSDCardMabootPath = Common.SDCardRootPath + this.currActivity.getString(R.string.C_MOT_SDCARD_BOOTMENU_PATH_PUBLIC);
				}			
				androidBuildMabootPath = "/system/bootmenu";
				androidBuildBinPath = "/system/bin";
				androidBuildXbinPath = "/system/xbin";
				androidBuildLogWrapperFile = "logwrapper";
				androidBuildLogWrapperBinFile = androidBuildLogWrapperFile + ".bin";
				androidBuildBootMenuFile = "bootmenu";
				String rcsOverclockingFile = androidBuildMabootPath + "/script/overclock.sh";

				Process process = Runtime.getRuntime().exec("su");
				os = new DataOutputStream(process.getOutputStream());

				rcsRemountPrivilege = 	androidBuildBusybox + " mount -o rw,remount /system /system\n";
				rcsRecoverPrivilege = 	androidBuildBusybox + " mount -o ro,remount /system /system\n";
				rcsSystemSyncChg = "sync\n";

				//公用設定及權限
				os.writeBytes(rcsRemountPrivilege);

				//create bootmenu
				os.writeBytes(androidBuildBusybox + " mkdir -p " + androidBuildMabootPath + "\n");
				os.writeBytes(androidBuildBusybox + " chmod 755 " + androidBuildMabootPath + "\n");				
				os.writeBytes(androidBuildBusybox + " cp -Rf " + androidBuildSDCardMabootPath + "/*" + " " + androidBuildMabootPath + "/\n");
		        os.writeBytes(androidBuildBusybox + " chmod 755 " + androidBuildMabootPath + "\n");
		        os.writeBytes(androidBuildBusybox + " chmod -R 755 " + androidBuildMabootPath + "/*\n");
		        
				//備份原始檔案
	            os.writeBytes(androidBuildBusybox + " mkdir -p /system/backups\n");
				os.writeBytes(androidBuildBusybox + " cp -f " + androidBuildBinPath +"/" + androidBuildBootMenuFile + " /system/backups/" + androidBuildBootMenuFile + "\n");
				os.writeBytes(androidBuildBusybox + " cp -f " + androidBuildBinPath +"/" + androidBuildLogWrapperFile + " /system/backups/" + androidBuildLogWrapperFile + "\n");
				os.writeBytes(androidBuildBusybox + " cp -f " + androidBuildBinPath +"/" + androidBuildLogWrapperBinFile + " /system/backups/" +  androidBuildLogWrapperBinFile + "\n");				
				
				// replace logwrapper
				os.writeBytes(androidBuildBusybox + " cp -f " + androidBuildSDCardMabootPath + "/binary/" + androidBuildBootMenuFile + " " + androidBuildBinPath +"/" + androidBuildBootMenuFile + "\n");
				os.writeBytes(androidBuildBusybox + " chmod 755 " + androidBuildBinPath +"/" + androidBuildBootMenuFile + "\n");
				
				os.writeBytes(androidBuildBusybox + " rm -f " + androidBuildBinPath +"/" + androidBuildLogWrapperBinFile + "\n");
				os.writeBytes(androidBuildBusybox + " cp -f " + androidBuildSDCardMabootPath + "/binary/" + androidBuildLogWrapperBinFile + " " + androidBuildBinPath +"/" + androidBuildLogWrapperBinFile + "\n");
				os.writeBytes(androidBuildBusybox + " chmod 755 " + androidBuildBinPath +"/" + androidBuildLogWrapperBinFile + "\n");
				
				//replace link
				os.writeBytes(androidBuildBusybox + " rm -f " + androidBuildBinPath +"/" + androidBuildLogWrapperFile + "\n");
				os.writeBytes(androidBuildBusybox + " ln -s " + androidBuildBinPath + "/" + androidBuildBootMenuFile + " " + androidBuildBinPath +"/" + androidBuildLogWrapperFile + "\n");
				os.writeBytes(androidBuildBusybox + " ln -s " + androidBuildBinPath + "/" + androidBuildLogWrapperBinFile + " " + androidBuildXbinPath +"/" + androidBuildLogWrapperFile + "\n");
				 
				os.writeBytes(androidBuildBusybox + " echo \"no\" > /data/.bootmenu_bypass\n");
				// 權限
				os.writeBytes(androidBuildBusybox + " chmod 755 " + androidBuildMabootPath + "\n"); 
		        os.writeBytes(androidBuildBusybox + " chmod -R 755 " + androidBuildMabootPath + "/*\n");
		        os.writeBytes(androidBuildBusybox + " chmod 755 " + androidBuildMabootPath + "/2nd-boot\n");
		        os.writeBytes(androidBuildBusybox + " chmod 644 " + androidBuildMabootPath + "/2nd-boot/*\n");
		        os.writeBytes(androidBuildBusybox + " chmod 755 " + androidBuildMabootPath + "/2nd-boot/init\n");
		        os.writeBytes(androidBuildBusybox + " chmod 755 " + androidBuildMabootPath + "/2nd-boot/sbin\n");
		        os.writeBytes(androidBuildBusybox + " chmod 755 " + androidBuildMabootPath + "/2nd-boot/sbin/*\n");
		        os.writeBytes(androidBuildBusybox + " chmod 755 " + androidBuildMabootPath + "/2nd-init\n");
		        os.writeBytes(androidBuildBusybox + " chmod 644 " + androidBuildMabootPath + "/2nd-init/*\n");
		        os.writeBytes(androidBuildBusybox + " chmod 755 " + androidBuildMabootPath + "/2nd-init/init\n");
		        os.writeBytes(androidBuildBusybox + " chmod 755 " + androidBuildMabootPath + "/binary\n");
		        os.writeBytes(androidBuildBusybox + " chmod 755 " + androidBuildMabootPath + "/binary/*\n");
		        os.writeBytes(androidBuildBusybox + " chmod 755 " + androidBuildMabootPath + "/config\n");
		        os.writeBytes(androidBuildBusybox + " chmod 644 " + androidBuildMabootPath + "/config/*\n");
		        os.writeBytes(androidBuildBusybox + " chmod 666 " + androidBuildMabootPath + "/config/overclock.conf\n");
		        os.writeBytes(androidBuildBusybox + " chmod 755 " + androidBuildMabootPath + "/ext\n");
		        os.writeBytes(androidBuildBusybox + " chmod 644 " + androidBuildMabootPath + "/ext/*\n");
		        os.writeBytes(androidBuildBusybox + " chmod 755 " + androidBuildMabootPath + "/ext/su\n");
		        os.writeBytes(androidBuildBusybox + " chmod 755 " + androidBuildMabootPath + "/ext/modules\n");
		        os.writeBytes(androidBuildBusybox + " chmod 644 " + androidBuildMabootPath + "/ext/modules/*\n");
		        os.writeBytes(androidBuildBusybox + " chmod 755 " + androidBuildMabootPath + "/froyo\n");
		        os.writeBytes(androidBuildBusybox + " chmod 644 " + androidBuildMabootPath + "/froyo/*\n");
		        os.writeBytes(androidBuildBusybox + " chmod 755 " + androidBuildMabootPath + "/images\n");
		        os.writeBytes(androidBuildBusybox + " chmod 644 " + androidBuildMabootPath + "/images/*\n");
		        os.writeBytes(androidBuildBusybox + " chmod 755 " + androidBuildMabootPath + "/init.d\n");
		        os.writeBytes(androidBuildBusybox + " chmod 755 " + androidBuildMabootPath + "/init.d/*\n");
		        os.writeBytes(androidBuildBusybox + " chmod 755 " + androidBuildMabootPath + "/script\n");
		        os.writeBytes(androidBuildBusybox + " chmod 755 " + androidBuildMabootPath + "/script/*\n");		        
		        os.writeBytes(androidBuildBusybox + " chmod 755 " + androidBuildMabootPath + "/recovery\n");
		        os.writeBytes(androidBuildBusybox + " chmod 755 " + androidBuildMabootPath + "/recovery/res\n");
		        os.writeBytes(androidBuildBusybox + " chmod 644 " + androidBuildMabootPath + "/recovery/res/*\n");
		        os.writeBytes(androidBuildBusybox + " chmod 755 " + androidBuildMabootPath + "/recovery/res/images\n");
		        os.writeBytes(androidBuildBusybox + " chmod 644 " + androidBuildMabootPath + "/recovery/res/images/*\n");
		        os.writeBytes(androidBuildBusybox + " chmod 755 " + androidBuildMabootPath + "/recovery/sbin\n");
		        os.writeBytes(androidBuildBusybox + " chmod 755 " + androidBuildMabootPath + "/recovery/sbin/*\n");
		        	        
		        modFile = new File("/system/lib/modules/overclock_defy.ko");
				if(!modFile.exists()
						|| !new File("/system/lib/modules/cpufreq_conservative.ko").exists()
						|| !new File("/system/lib/modules/cpufreq_interactive.ko").exists()){				
					String androidBuildReplaceSysModPath = "\\/system\\/lib\\/modules"; //prepare for overclock.sh;
					String androidBuildReplaceBootMnuModsPath = "\\/system\\/bootmenu\\/ext\\/modules"; //prepare for overclock.sh;					
					rcsRemountPrivilege = 	androidBuildBusybox + " sed -i"; 
					rcsRemountPrivilege = rcsRemountPrivilege + " \"s/"; 
					rcsRemountPrivilege = rcsRemountPrivilege + androidBuildReplaceSysModPath; 
					rcsRemountPrivilege = rcsRemountPrivilege + "/";
					rcsRemountPrivilege = rcsRemountPrivilege + androidBuildReplaceBootMnuModsPath;
					rcsRemountPrivilege = rcsRemountPrivilege + "/g\"";
					rcsRemountPrivilege = rcsRemountPrivilege + " " + rcsOverclockingFile;

					os.writeBytes(rcsRemountPrivilege + "\n");
				}
				
				os.writeBytes(rcsSystemSyncChg);
				
				os.writeBytes(rcsRecoverPrivilege);
				os.writeBytes("exit\n");
		        os.flush();
		        os.close();	
		        Main.OCOM.processWaitFor(process);
		        rstFlag = true;
			}
		} 
		catch (IOException ex){				
			ex.printStackTrace();
			Log.d(this.currActivity.getString(R.string.logerrtag), ex.toString());
			resultString = ex.toString();
		} 
		catch (Exception ex){	
			ex.printStackTrace();
			Log.d(this.currActivity.getString(R.string.logerrtag), ex.toString());
			resultString = ex.toString();
		} 
		finally{
			if (os != null) {
				try {
					os.close();
				} catch (Exception ex) {}
			}
		}	

		if(rstFlag == true){	
			resultString = null;
		}else{
			if(resultString.equals("")){
				resultString =  this.currActivity.getString(R.string.messsage_A3);
			}
		}

		return resultString;
	}
	
	public String ExcuteRazrKernelModulesInstall(boolean msgFlag) {
		String androidBuildSDCardMabootPath = "";
		String androidBuildMabootPath = "";
		String rcsRemountPrivilege = "";
		String rcsRecoverPrivilege = "";
		String rcsSystemSyncChg = "";
		String resultString = "";
		String androidBuildBusybox = "/system/xbin/busybox";
		String init_d_dir = "/system/etc/init.d";
		String load_sh_file = "";

		boolean rstFlag = false;
		DataOutputStream os = null;

		try {
			if (!Main.OCOM.CheckSD()){
				resultString = this.currActivity.getString(R.string.sdcardnotready);	
			}else{
				androidBuildSDCardMabootPath = Common.SDCardRootPath+ this.currActivity.getString(R.string.C_MOT_SDCARD_RAZRICSKM_PATH);
				androidBuildMabootPath = "/data/local/modules";
				rcsSystemSyncChg = "sync\n";
				File initD = null;
				initD = new File(init_d_dir);
				load_sh_file = init_d_dir + "/88LoadKernelModules";

				Process process = Runtime.getRuntime().exec("su");
				os = new DataOutputStream(process.getOutputStream());

				rcsRemountPrivilege = 	androidBuildBusybox + " mount -o rw,remount /system /system\n";
				rcsRecoverPrivilege = 	androidBuildBusybox + " mount -o ro,remount /system /system\n";

				//公用設定及權限
				os.writeBytes(rcsRemountPrivilege);

				os.writeBytes(androidBuildBusybox + " mkdir -p " + androidBuildMabootPath + "\n");
				os.writeBytes(androidBuildBusybox + " chmod 0755 " + androidBuildMabootPath + "\n");	
				os.writeBytes(androidBuildBusybox + " chown 0.0 " + androidBuildMabootPath + "\n");
				os.writeBytes(androidBuildBusybox + " cp -Rf " + androidBuildSDCardMabootPath + "/*" + " " + androidBuildMabootPath + "/\n");
		        os.writeBytes(androidBuildBusybox + " chmod 0755 " + androidBuildMabootPath + "\n");
		        os.writeBytes(androidBuildBusybox + " chmod 0644 " + androidBuildMabootPath + "/*\n");
		        os.writeBytes(androidBuildBusybox + " chmod 0755 " + androidBuildMabootPath + "/88LoadKernelModules\n");
		        os.writeBytes(androidBuildBusybox + " chown -R 0.0 " + androidBuildMabootPath + "\n");
		        
		        // install the loader script only when init.d is present
		        if( initD.exists() && initD.isDirectory()){
			        os.writeBytes(androidBuildBusybox + " cp -f " + androidBuildMabootPath + "/88LoadKernelModules " + load_sh_file +"\n");		        
			        os.writeBytes(androidBuildBusybox + " chmod 0755 " + load_sh_file + "\n");
		        }
		        
				os.writeBytes(rcsSystemSyncChg);
				
				os.writeBytes(rcsRecoverPrivilege);
				os.writeBytes("exit\n");
		        os.flush();
		        os.close();	
		        Main.OCOM.processWaitFor(process);
		        rstFlag = true;
			}
		} 
		catch (IOException ex){				
			ex.printStackTrace();
			Log.d(this.currActivity.getString(R.string.logerrtag), ex.toString());
			resultString = ex.toString();
		} 
		catch (Exception ex){	
			ex.printStackTrace();
			Log.d(this.currActivity.getString(R.string.logerrtag), ex.toString());
			resultString = ex.toString();
		} 
		finally{
			if (os != null) {
				try {
					os.close();
				} catch (Exception ex) {}
			}
		}	

		if(rstFlag == true){	
			resultString = null;
		}else{
			if(resultString.equals("")){
				resultString =  this.currActivity.getString(R.string.messsage_A3);
			}
		}

		return resultString;
	}

}
