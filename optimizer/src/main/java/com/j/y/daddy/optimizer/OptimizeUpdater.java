/*
 * Runs startup checks for the app: it reports and removes result files left by backup or restore
 * runs, shows notices once per installed version code, and offers to uninstall an older package.
 * The constructor reads the running app's version code, version name and package name, and uses
 * the version code as KEY_OPTIMIZER_UPDATE_FLAG. The notice methods compare that flag with a value
 * stored in the private "PrefName" preferences and store it once the user taps OK. Each preference
 * method reloads sharedprefs before use because the dialog callbacks write through that field.
 */
package com.j.y.daddy.optimizer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class OptimizeUpdater {
	
	private Context currActivity = null;	 
	private SharedPreferences sharedprefs; 
	public String VersionCode = "";
	public String VersionStr = "";
	public String PkgName = "";
	/**
	 * Holds the value stored under each notice key, so a notice comes back only after the version
	 * code changes.
	 */
	public String KEY_OPTIMIZER_UPDATE_FLAG = "";
	
	public static final String KEY_OPTIMIZER_UPDATE_ALERT = "j_y_daddy_optimzer_key_update_alert"; 
	public static final String KEY_OPTIMIZER_UPDATE_AUTO = "j_y_daddy_optimzer_key_update_auto"; 
	public static final String KEY_OPTIMIZER_ADDPACK_ALERT = "j_y_daddy_optimzer_key_addpack_alert"; 
	
	public OptimizeUpdater(Context context)
	{
		currActivity = context;
		try {
			PackageInfo pkInfo = currActivity.getPackageManager().getPackageInfo(currActivity.getPackageName(), 0);
    		VersionCode =  pkInfo.versionCode + "";
    		VersionStr = pkInfo.versionName;
    		PkgName = pkInfo.packageName;
		} catch (PackageManager.NameNotFoundException e) {}
		
		// If the lookup above threw, the flag is empty and equals the empty default read from
		// preferences, so the notices are skipped unless an earlier version's value is stored.
		KEY_OPTIMIZER_UPDATE_FLAG = VersionCode;
	}
	
	/**
	 * Reads the backup result file and then the restore result file under the SD card root, shows
	 * the alert that matches the text after the first '=', and deletes each file so its alert
	 * appears once. For example, a backup file holding "result=2" gives message_add_047. A value
	 * with no branch, or text without '=', shows nothing, but the file is still deleted.
	 */
	public void AutoBackupResultMain()
	{
		// 각 타입별 백업된 결과가 있으면 alert창에 표시한다.
		String rstFile = Common.SDCardRootPath + currActivity.getString(R.string.recovery_backup_result_file);
		File ff = new File(rstFile);
		if(ff.exists()) {			
			try {					
				String retStr  = Main.OCOM.ExcuteProcessResult("cat " + rstFile);
				if(retStr != null && retStr.length() > 0)
				{
					String[] retArr = retStr.split("=");
					if(retArr.length >= 2)
					{
						if(retArr[1].equals("1")) {
							Main.OCOM.showAlert(R.string.message_add_038);
						}	
						else if(retArr[1].equals("2")) {							
							Main.OCOM.showAlert(R.string.message_add_047);						
						}	
					}
				}
				// The delete sits inside the try, so if reading throws, the file stays and is read
				// again on the next call.
				ff.delete();
			}	
			catch(IOException ie) {
				Log.d(currActivity.getString(R.string.logerrtag), ie.toString());
			}
			catch(Exception e) {
				Log.d(currActivity.getString(R.string.logerrtag), e.toString());			
			}	
		}	
	
		// Same parsing as above, except that the restore file also accepts "3".
		rstFile = Common.SDCardRootPath + currActivity.getString(R.string.recovery_restore_result_file);
		File ff1 = new File(rstFile);
		if(ff1.exists()) {			
			try {					
				String retStr  = Main.OCOM.ExcuteProcessResult("cat " + rstFile);					
				if(retStr != null && retStr.length() > 0)
				{
					String[] retArr = retStr.split("=");
					if(retArr.length >= 2)
					{
						if(retArr[1].equals("1")) {
							Main.OCOM.showAlert(R.string.message_add_042);						
						}	
						else if(retArr[1].equals("2")) {							
							Main.OCOM.showAlert(R.string.message_add_046);						
						}	
						else if(retArr[1].equals("3")) {							
							Main.OCOM.showAlert(R.string.message_add_045);						
						}									
					}
				}
				ff1.delete();
			}	
			catch(IOException ie) {
				Log.d(currActivity.getString(R.string.logerrtag), ie.toString());
			}
			catch(Exception e) {
				Log.d(currActivity.getString(R.string.logerrtag), e.toString());			
			}	
		}	
	}
	
	/**
	 * Stores the current version code under KEY_OPTIMIZER_UPDATE_AUTO when the stored value
	 * differs; nothing else here reads that value.
	 */
	public void AutoUpdateMain()
	{
		sharedprefs = 	currActivity.getSharedPreferences("PrefName", Context.MODE_PRIVATE);
		
		String opt = sharedprefs.getString(KEY_OPTIMIZER_UPDATE_AUTO, "");
		
		if(!opt.equalsIgnoreCase(KEY_OPTIMIZER_UPDATE_FLAG)) {
			
			SharedPreferences.Editor sed = sharedprefs.edit();
			
			sed.putString(KEY_OPTIMIZER_UPDATE_AUTO, KEY_OPTIMIZER_UPDATE_FLAG);
			sed.commit();
		}	
	}	
	
	/**
	 * Shows the first-run message once per version code, with the version name in the title.
	 */
	public void firstMessagePop()
	{
		sharedprefs = 	currActivity.getSharedPreferences("PrefName", Context.MODE_PRIVATE);
		
		String opt = sharedprefs.getString(KEY_OPTIMIZER_UPDATE_ALERT, "");
		
		if(!opt.equalsIgnoreCase(KEY_OPTIMIZER_UPDATE_FLAG)) {
			
			new AlertDialog.Builder(currActivity)
			.setTitle(currActivity.getString(R.string.FirstMessagesTitle) + "(v" + VersionStr + ")")
			.setMessage(currActivity.getString(R.string.FirstMessages))
			.setPositiveButton(currActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which){		
					
					// The flag is saved only in this OK handler, so closing the dialog any other
					// way shows it again on the next call.
					SharedPreferences.Editor sed = sharedprefs.edit();
					
					sed.putString(KEY_OPTIMIZER_UPDATE_ALERT, KEY_OPTIMIZER_UPDATE_FLAG);
					sed.commit();
					
					dialog.dismiss();		
	    	    }
			}).show();		
		}	
	}
	
	/**
	 * Same once-per-version pattern as firstMessagePop, under its own key so the two notices are
	 * tracked separately.
	 */
	public void SubPackNotice()
	{
		sharedprefs = 	currActivity.getSharedPreferences("PrefName", Context.MODE_PRIVATE);
		
		String opt = sharedprefs.getString(KEY_OPTIMIZER_ADDPACK_ALERT, "");
		
		if(!opt.equalsIgnoreCase(KEY_OPTIMIZER_UPDATE_FLAG)) {		
			
			new AlertDialog.Builder(currActivity)
			.setTitle(currActivity.getString(R.string.subpacktitle))
			.setMessage(currActivity.getString(R.string.subpackmessage))
			.setPositiveButton(currActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which){				
					
					SharedPreferences.Editor sed = sharedprefs.edit();
					
					sed.putString(KEY_OPTIMIZER_ADDPACK_ALERT, KEY_OPTIMIZER_UPDATE_FLAG);
					sed.commit();
					
					dialog.dismiss();		
	    	    }
			}).show();			
		}
		
	}
	
	/**
	 * getApplicationInfo throws when com.j.y.daddy.FOM is not installed, which leaves beingFlag
	 * false and shows nothing.
	 */
	public void CheckPreviousAPK()
	{
		boolean beingFlag = false;
		
		PackageManager packageManager = currActivity.getPackageManager();
		
		try {		
			//패키지 확인
			packageManager.getApplicationInfo("com.j.y.daddy.FOM",0);
			beingFlag = true;
		} 
		catch (PackageManager.NameNotFoundException e) {
			
		}
		
		if(beingFlag)
		{				
			// The message says an earlier version exists and must be removed; OK opens the system
			// uninstall screen for that package.
			new AlertDialog.Builder(currActivity)
			.setTitle("Notification")
			.setMessage("이전 버전이 존재합니다.\n이전 버전은 삭제하고 본 신규 버전을 이용하셔야 합니다.\n확인버튼을 터치하시면 이전버전 삭제로 이동합니다!")
			.setPositiveButton(currActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {			
				public void onClick(DialogInterface dialog, int which){	
					
					//삭제 화면으로 이동
					Intent intent = new Intent( Intent.ACTION_DELETE );
					intent.setData( Uri.parse( "package:com.j.y.daddy.FOM" ) );					
					currActivity.startActivity(intent);
			
					dialog.dismiss();
				}
			}).show();		
		}
	}
	
}
