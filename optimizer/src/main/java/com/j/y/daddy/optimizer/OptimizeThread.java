/*
 * Runs long device-changing jobs (installs, framework and font changes, cache deletion, reboots)
 * on a background thread while a modal progress dialog is shown, then reports the outcome back on
 * the UI thread. Each public entry point copies its arguments into fields, sets the dialog text
 * and starts a background Runnable through runThreadMain or runThreadMainNoMessage. That Runnable
 * calls OptimizeInstall, OptimizeFramework or the static Main.OSYS / Main.OCOM helpers, keeps the
 * returned string in resultString and posts a result Runnable to dohandler, which dismisses the
 * dialog and shows the outcome. Arguments, resultString and progressDialog are shared fields, so
 * one job should finish before the next entry point is called.
 */
package com.j.y.daddy.optimizer;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

public class OptimizeThread {
	
	/**
	 * Created in the constructor with the same context and reused by every install job.
	 */
	private OptimizeInstall INST = null;
	private OptimizeFramework OFRW = null;
	/**
	 * Read only when a job returns null: if true, doResultMain shows the default success alert,
	 * and if false it stays silent.
	 */
	private boolean resultMsgFlag;
	private int selectIdx;
	private String selectClock;
	private String selectVsel;
	private String selectedFile;
	private String sltNormalFile;
	private String sltBoldFile;
	private String sltClockFile;
	private String sltContactsFilePath;
	private String sltsysAppApkName;
	private String sltContactsFilePath2;
	private String sltsysAppApkName2;
	//Framework Mod
	private int currRid;
	/**
	 * Arguments are parked in fields because the background Runnables are fixed fields and take no
	 * parameters of their own.
	 */
	private int currVer;
	private String currFileHeader;	
	private String[] currFilePath;
	
	private boolean installFlag;
	private boolean rebootFlag;
		
	/**
	 * Created when this object is constructed, so it posts to that thread's looper; the
	 * constructor has to run on the UI thread for the result Runnables to be allowed to touch
	 * dialogs.
	 */
	private Handler dohandler = new Handler();
	private Context currActivity = null;
	private String resultString;
	/**
	 * Each entry point overwrites this before runThreadMain reads it for the dialog text.
	 */
	private String ThreadMessages = "";
			
	/**
	 * Holds only the most recently shown dialog; every result Runnable dismisses whatever this
	 * references.
	 */
	ProgressDialog progressDialog;
	static final int PROGRESS_DIALOG = 0;
		
	/**
	 * Both helper objects are built here and share the caller's context, which is also used for
	 * every string lookup and dialog.
	 */
	public OptimizeThread(Context gcontext){

		currActivity = gcontext;
		INST = new OptimizeInstall(currActivity);
		OFRW = new OptimizeFramework(currActivity);
		ThreadMessages = currActivity.getString(R.string.messsage_AV);
	}	
		
	/**
	 * Builds a one-button alert on the stored context; the OK button only dismisses it.
	 */
	public void showAlert(String msg) {
		new AlertDialog.Builder(currActivity)
		.setTitle("Notification")
		.setMessage(msg)
		.setPositiveButton(currActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).show();
	}
	
	//Thread Start.
	private Runnable runResultMain = new Runnable(){
		public void run() { doResultMain(); }
	};
	
	/**
	 * Shows an indeterminate progress dialog on the calling thread, then runs runMethod on a new
	 * thread named "Background"; the caller returns at once and the result arrives later through
	 * dohandler.
	 */
	private void runThreadMain(Runnable runMethod){
		
		progressDialog = ProgressDialog.show(currActivity, "", ThreadMessages, true);
		progressDialog.show();
		Thread thread =  new Thread(null, runMethod, "Background");
		thread.start();
	}

	/**
	 * Three outcomes: null with resultMsgFlag true shows the default message, null with
	 * resultMsgFlag false shows nothing, and any non-null string is shown as the alert text.
	 */
	private void doResultMain(){
		
		progressDialog.dismiss();
		if(resultString == null)
		{
			if(resultMsgFlag)
			{
				showAlert(currActivity.getString(R.string.messsage_AA));
			}
		}
		else
		{
			showAlert(resultString);
		}
	}

	
	private Runnable runResultExecuteOneClickRemoveThread = new Runnable(){
		public void run() { doResultExecuteOneClickRemoveThread(); }
	};
	
	/**
	 * For removal, a null result counts as success and leads to a reboot confirmation rather than
	 * a plain alert; resultMsgFlag is not read here.
	 */
	private void doResultExecuteOneClickRemoveThread(){
		
		progressDialog.dismiss();
		if(resultString == null)
		{
			Main.OCOM.goRebootConfirm(currActivity.getString(R.string.etc_msg_910), currActivity.getString(R.string.etc_msg_911)); 
		}
		else
		{
			showAlert(resultString);
		}
	}
	
	private Runnable runResultMainNoMessage = new Runnable(){
		public void run() { doResultMainNoMessage(); }
	};
	
	/**
	 * Works the same way as runThreadMain; the silence comes from the background Runnable posting
	 * runResultMainNoMessage, which only dismisses the dialog.
	 */
	private void runThreadMainNoMessage(Runnable runMethod){
		
		progressDialog = ProgressDialog.show(currActivity, "", ThreadMessages, true);
		progressDialog.show();
		Thread thread =  new Thread(null, runMethod, "Background");
		thread.start();
	}

	private void doResultMainNoMessage(){
		
		progressDialog.dismiss();		
	}	
	
	private Runnable runBackgroundBusyBoxFirstInstallThread = new Runnable(){
		
		// Clears resultString and ignores the call's outcome, because the matching result Runnable
		// never reads it.
		public void run() {
			resultString = null;
			Main.OCOM.BusyBoxFirstInstall();
			dohandler.post(runResultMainNoMessage);
		}
	};
	
	public void BusyBoxFirstInstallThread(){
		ThreadMessages = currActivity.getString(R.string.thread_message_12);
		runThreadMainNoMessage(runBackgroundBusyBoxFirstInstallThread);
	}
	
	private Runnable runBackgroundExecuteStatusbarChangeThread = new Runnable(){
		
		public void run() {
			// Runs off the UI thread, so any UI work must wait for the posted runResultMain.
			resultString = OFRW.ExecuteStatusbarChange(currVer, currFileHeader, resultMsgFlag);
			dohandler.post(runResultMain);
		}
	};
	
	public void ExecuteStatusbarChangeThread(int ver, String fileHeader, boolean msgFlag){
		
		currVer = ver;
		currFileHeader = fileHeader;
		resultMsgFlag = msgFlag;
		ThreadMessages = currActivity.getString(R.string.thread_message_01);
		runThreadMain(runBackgroundExecuteStatusbarChangeThread);
	}	
	
	private Runnable runBackgroundFrameworkUserChangeThread = new Runnable(){
		
		public void run() {
			resultString = OFRW.FrameworkUserChange(currFilePath, resultMsgFlag);
			dohandler.post(runResultMain);
		}
	};
	
	/**
	 * Despite sharing the name with the overload above, this one takes file paths and runs
	 * OFRW.FrameworkUserChange instead of the status bar change.
	 */
	public void ExecuteStatusbarChangeThread(String[] filepath, boolean msgFlag){
		
		currFilePath = filepath;
		resultMsgFlag = msgFlag;
		ThreadMessages = currActivity.getString(R.string.thread_message_01);
		runThreadMain(runBackgroundFrameworkUserChangeThread);
	}
	
	private Runnable runBackgroundExecuteOneClickInstallThread = new Runnable(){
		
		public void run() {
			resultString = INST.GoOneClickInstall(installFlag, selectIdx, selectClock, selectVsel);
			dohandler.post(runResultMain);
		}
	};
	
	public void ExecuteOneClickInstallThread(boolean instFlag, int idx, String sltClock, String sltVsel){
		
		installFlag = instFlag;
		// Forced to true, so a null result from the one-click install always shows the default
		// success alert.
		resultMsgFlag = true;
		selectClock = sltClock;
		selectVsel = sltVsel;
		selectIdx = idx;
		ThreadMessages = currActivity.getString(R.string.thread_message_02);
		runThreadMain(runBackgroundExecuteOneClickInstallThread);
	}
	
	private Runnable runBackgroundExecuteOneClickInstallPublicThread = new Runnable(){
		
		public void run() {
			resultString = INST.GoOneClickInstallPublic(installFlag);
			dohandler.post(runResultMain);
		}
	};	
	
	/**
	 * The public variant passes only the install flag; the index, clock and vsel fields are left
	 * as the last call set them.
	 */
	public void ExecuteOneClickInstallPublicThread(boolean instFlag){		
		
		installFlag = instFlag;
		resultMsgFlag = true;
		ThreadMessages = currActivity.getString(R.string.thread_message_02);
		runThreadMain(runBackgroundExecuteOneClickInstallPublicThread);
	}
	
	private Runnable runBackgroundExecuteOneClickRemoveThread = new Runnable(){
		
		public void run() {
			resultString = INST.GoOneClickOptmizerRemove();
			dohandler.post(runResultExecuteOneClickRemoveThread);
		}
	};	
	
	/**
	 * Takes no arguments and does not touch resultMsgFlag, since its result path goes through
	 * doResultExecuteOneClickRemoveThread.
	 */
	public void ExecuteOneClickRemoveThread(){		
		
		ThreadMessages = currActivity.getString(R.string.thread_message_13);
		runThreadMain(runBackgroundExecuteOneClickRemoveThread);
	}
	
	private Runnable runBackgroundExecuteOneClickUpdateThread = new Runnable(){
		
		public void run() {
			// Uses whatever resultMsgFlag ExecuteOneClickUpdateThread stored just before the
			// thread started.
			resultString = INST.ExcuteOneClickUpdateInstall(resultMsgFlag);
			dohandler.post(runResultMain);
		}
	};	
	
	public void ExecuteOneClickUpdateThread(boolean msgFlag){		
		
		resultMsgFlag = msgFlag;
		ThreadMessages = currActivity.getString(R.string.thread_message_02);
		runThreadMain(runBackgroundExecuteOneClickUpdateThread);
	}
	
	private Runnable runBackgroundExecuteTouchPatchThread = new Runnable(){
		
		public void run() {
			// Both flags come from ExecuteTouchPatchThread and are passed on unchanged.
			resultString = OFRW.ExecuteTouchPatch(resultMsgFlag, rebootFlag);
			dohandler.post(runResultMain);	
		}
	};
	
	public void ExecuteTouchPatchThread(boolean msgFlag, boolean rbFlag){
		
		resultMsgFlag = msgFlag;
		rebootFlag = rbFlag;
		ThreadMessages = currActivity.getString(R.string.thread_message_03);
		runThreadMain(runBackgroundExecuteTouchPatchThread);
	}
	
	private Runnable runBackgroundGoDSPPatchRestoreThread = new Runnable(){
		
		public void run() {
			resultString = Main.OSYS.GoDSPPatchRestore(currRid, resultMsgFlag);
			dohandler.post(runResultMain);	
		}
	};
	
	/**
	 * Stores the id in currRid for the background call to GoDSPPatchRestore.
	 */
	public void GoDSPPatchRestoreThread(int rid, boolean msgFlag){
		
		resultMsgFlag = msgFlag;
		currRid = rid;
		ThreadMessages = currActivity.getString(R.string.thread_message_04);
		runThreadMain(runBackgroundGoDSPPatchRestoreThread);
	}
	
	private Runnable runBackgroundExcuteDalvikCacheDeleteThread = new Runnable(){
		
		public void run() {
			resultString = Main.OSYS.ExcuteDalvikCacheDelete(resultMsgFlag);
			dohandler.post(runResultMain);		
		}
	};
	
	public void ExcuteDalvikCacheDeleteThread(boolean msgFlag){
		
		resultMsgFlag = msgFlag;
		ThreadMessages = currActivity.getString(R.string.thread_message_05);
		runThreadMain(runBackgroundExcuteDalvikCacheDeleteThread);
	}
	
	private Runnable runBackgroundExcuteFontsChangeThread = new Runnable(){
		
		public void run() {
			// selectedFile is set only by ExcuteFontsChangeThread.
			resultString = Main.OSYS.FontsChange(selectedFile, resultMsgFlag);
			dohandler.post(runResultMain);	
		}
	};
	
	public void ExcuteFontsChangeThread(String fontFile, boolean msgFlag){		
		
		resultMsgFlag = msgFlag;
		selectedFile = fontFile;
		ThreadMessages = currActivity.getString(R.string.thread_message_06);
		runThreadMain(runBackgroundExcuteFontsChangeThread);
	}
	
	private Runnable runBackgroundExcuteFontsUserChangeThread = new Runnable(){
		
		public void run() {
			// The three paths are passed in normal, bold, clock order, the same order the entry
			// point takes them.
			resultString = Main.OSYS.FontsUserChange(sltNormalFile, sltBoldFile, sltClockFile, resultMsgFlag);
			dohandler.post(runResultMain);		
		}
	};
	
	public void ExcuteFontsUserChangeThread(String normalFilePath, String boldFilePath, String clockFilePath, boolean msgFlag){		
		
		resultMsgFlag = msgFlag;
		sltNormalFile = normalFilePath;
		sltBoldFile = boldFilePath;
		sltClockFile = clockFilePath;
		ThreadMessages = currActivity.getString(R.string.thread_message_06);
		runThreadMain(runBackgroundExcuteFontsUserChangeThread);
	}
	
	private Runnable runBackgroundBootAniUserChangeThread = new Runnable(){
		
		public void run() {
			// Reuses sltNormalFile as the boot animation path, so this field holds whichever path
			// the last font or animation entry point stored.
			resultString = Main.OSYS.BootAniUserChange(sltNormalFile, resultMsgFlag);
			dohandler.post(runResultMain);		
		}
	};
	
	/**
	 * Shares thread_message_10 with the power-off animation job.
	 */
	public void ExcuteBootAniUserChangeThread(String filepath, boolean msgFlag){
		
		resultMsgFlag = msgFlag;
		sltNormalFile = filepath;
		ThreadMessages = currActivity.getString(R.string.thread_message_10);
		runThreadMain(runBackgroundBootAniUserChangeThread);
	}
	
	private Runnable runBackgroundPowerOffAniUserChangeThread = new Runnable(){
		
		public void run() {
			resultString = Main.OSYS.PowerOffAniUserChange(sltNormalFile, resultMsgFlag);
			dohandler.post(runResultMain);		
		}
	};
	
	/**
	 * Stores the path in the same sltNormalFile field that the boot animation and font jobs use.
	 */
	public void ExcutePowerOffAniUserChangeThread(String filepath, boolean msgFlag){
		
		resultMsgFlag = msgFlag;
		sltNormalFile = filepath;
		ThreadMessages = currActivity.getString(R.string.thread_message_10);
		runThreadMain(runBackgroundPowerOffAniUserChangeThread);
	}
	
	private Runnable runBackgroundSysContactsUserChangeThread = new Runnable(){
		
		public void run() {
			// Passes two replacement APK path and system app name pairs, each path followed by its
			// app name.
			resultString = Main.OSYS.SysContactsUserChange(
					sltContactsFilePath, sltsysAppApkName, sltContactsFilePath2, sltsysAppApkName2, resultMsgFlag);
			dohandler.post(runResultMain);		
		}
	};
	
	/**
	 * The second pair is stored the same way as the first, and the two pairs are forwarded
	 * together in one call.
	 */
	public void ExcuteSysContactsUserChangeThread(String chgApkFilePath, String sysAppApkName, 
			String chgApkFilePath2, String sysAppApkName2, boolean msgFlag){
		
		resultMsgFlag = msgFlag;
		sltContactsFilePath = chgApkFilePath;
		sltsysAppApkName = sysAppApkName;
		sltContactsFilePath2 = chgApkFilePath2;
		sltsysAppApkName2 = sysAppApkName2;
		ThreadMessages = currActivity.getString(R.string.thread_message_11);
		runThreadMain(runBackgroundSysContactsUserChangeThread);
	}
	
	private Runnable runBackgroundOpenRecoveryInstallThread = new Runnable(){
		
		public void run() {
			resultString = Main.OSYS.ExcuteOpenRecoveryInstall(resultMsgFlag);
			dohandler.post(runResultMain);
		}
	};
	
	public void ExcuteOpenRecoveryInstallThread(boolean msgFlag){		
		
		resultMsgFlag = msgFlag;
		ThreadMessages = currActivity.getString(R.string.thread_message_07);
		runThreadMain(runBackgroundOpenRecoveryInstallThread);
	}
	
	private Runnable runBackgroundRazrKernelModulesInstallThread = new Runnable(){
		
		public void run() {
			// The recovery, kernel module and boot menu jobs all use thread_message_07 as the
			// dialog text.
			resultString = Main.OSYS.ExcuteRazrKernelModulesInstall(resultMsgFlag);
			dohandler.post(runResultMain);
		}
	};
	
	public void ExcuteRazrKernelModulesInstallThread(boolean msgFlag){		
		
		resultMsgFlag = msgFlag;
		ThreadMessages = currActivity.getString(R.string.thread_message_07);
		runThreadMain(runBackgroundRazrKernelModulesInstallThread);
	}
	
	private Runnable runBackgroundBootMenuInstallThread = new Runnable(){
		
		public void run() {
			resultString = Main.OSYS.ExcuteBootMenuInstall(resultMsgFlag);
			dohandler.post(runResultMain);
		}
	};
	
	public void ExcuteBootMenuInstallThread(boolean msgFlag){		
		
		resultMsgFlag = msgFlag;
		ThreadMessages = currActivity.getString(R.string.thread_message_07);
		runThreadMain(runBackgroundBootMenuInstallThread);
	}
	
	private Runnable runBackgroundSafeRebootThread = new Runnable(){
		
		public void run() {
			// Clears resultString and, with resultMsgFlag set to false by ExcuteSafeRebootThread,
			// makes doResultMain only dismiss the dialog without any alert.
			resultString = null;
			Main.OCOM.goSafeReboot();
			dohandler.post(runResultMain);
		}
	};
	
	public void ExcuteSafeRebootThread(){

		// Has to be false here, otherwise the null result would show the default success message
		// after the reboot call.
		resultMsgFlag = false;
		ThreadMessages = currActivity.getString(R.string.thread_message_09);
		runThreadMain(runBackgroundSafeRebootThread);
	}
	//Thread End.
	
}
