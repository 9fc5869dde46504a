/*
 * Lets the user pick one APK and up to three JAR files and passes their paths to OptimizeThread
 * for a status bar change. FrameworkUserChangeDialog wires four browse buttons, and each records
 * its slot number in CurrButtonIndex before opening an OpenDialog. The single shared selection
 * listener then reads that number to choose the required extension and the text box to fill. The
 * OK button checks that at least one slot is filled and that the summed file size fits the free
 * space on /system, then asks for confirmation before starting the change. All four pickers share
 * the last browsed folder.
 */
package com.j.y.daddy.optimizer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.io.File;

/*更新StatusBar選單*/
public class FrameworkUserChange {
	/* 當前類別控件 */
	private static Context currActivity = null;							
	private OptimizeThread OTHREAD = null;								//採用非同步UI修改的類別
	private View layoutPub = null;										//LAYOUT物件
	private OpenDialog _FileDialog = null;								//顯示Dialog的類別

	/* 影響類別控件 */
	private String OpenDialogCurrPath = "/sdcard/";						//承載OpenDialog的變數
	/**
	 * Slots 1 to 4 match the four buttons: slot 1 takes an APK and slots 2 to 4 take JARs. No
	 * button writes slot 0, so it keeps its empty string, and the whole array, slot 0 included, is
	 * handed to the change thread.
	 */
	private String[] SelectedFilePath = {"","","","",""};				//持有Status Bar選取的變數路徑
	/**
	 * Each button writes this just before its picker opens, and the listener reads it when the
	 * pick returns, so it must be set first. It starts at 0, which no button uses.
	 */
	private int CurrButtonIndex = 0;									//持有現在按下的按鈕註標

	/*
	 * 採用Constructor方式對內部變數進行填值
	 */
	public FrameworkUserChange(Context context,View vw){
		// currActivity is static, so a newer instance's context replaces the one used by every
		// instance.
		currActivity = context;
		layoutPub = vw;	
		OTHREAD = new OptimizeThread(currActivity);
		// The first picker opens at the root path supplied by Common rather than the field's
		// initial value.
		OpenDialogCurrPath = Common.SDCardRootPath + "/";
	}
	

	/*AP/Framework檔路徑取得*/
	private OnFileSelectedListener _OnFileSelected = new OnFileSelectedListener(){
		public void onSelected(String path, String fileName){
			_FileDialog = null;
			// The folder is remembered even when the pick is empty or rejected, so the next picker
			// of any slot opens there.
			OpenDialogCurrPath = path;									//回存最後開啟的檢視路徑
			if (fileName.length() > 0){
				// Slot 1 requires the "apk" suffix, and slots 2 to 4 require "jar".
				String ext = "jar";
				if (CurrButtonIndex == 1) {	//判斷若為第一個按鈕為APK
					ext = "apk";
				}
				// The extension match is case-sensitive and uses only the last three characters.
				// So "x.APK" is rejected for slot 1, and so is a name under three characters.
				if (fileName.endsWith(ext)){ //判斷所選檔案與指定的副檔名是否相同
					// The slot is chosen by the index the clicked button set. Path and name are
					// joined with no separator added, so this relies on path already ending in
					// one.
					SelectedFilePath[CurrButtonIndex] = path + fileName;				//取得選取的檔案位置及檔名
					if (CurrButtonIndex == 1){
						((EditText)layoutPub.findViewById(R.id.stbFile1)).setText(fileName);
					}else if (CurrButtonIndex == 2){
						((EditText)layoutPub.findViewById(R.id.stbFile2)).setText(fileName);
					}else if (CurrButtonIndex == 3){
						((EditText)layoutPub.findViewById(R.id.stbFile3)).setText(fileName);
					}else if (CurrButtonIndex == 4){
						((EditText)layoutPub.findViewById(R.id.stbFile4)).setText(fileName);
					}
				}else{
					// A rejected pick keeps the slot's earlier value. Slot 1 gets the APK message
					// and the other slots get the JAR one.
					if (CurrButtonIndex == 1){
						Main.OCOM.showAlert(R.string.message_add_016);
					}else{
						Main.OCOM.showAlert(R.string.message_add_017);
					}
				}
			}
		}
	};
	
	/*處理取消的動作*/
	private OnNotifyEventListener _OnCanceled = new OnNotifyEventListener(){
		public void onNotify(Object sender){
			// Cancelling only drops the dialog reference; the stored paths, the index and the
			// remembered folder are untouched.
			_FileDialog = null;
		}
	};
	
	/*Status Bar搜尋動作*/
	public void FrameworkUserChangeDialog(){
		// Any exception while wiring or showing the dialogs is caught below, logged and shown to
		// the user.
		try{
			//鎖定Edit Text的編輯功能
			((EditText)layoutPub.findViewById(R.id.stbFile1)).setEnabled(false);
			((EditText)layoutPub.findViewById(R.id.stbFile2)).setEnabled(false);
			((EditText)layoutPub.findViewById(R.id.stbFile3)).setEnabled(false);
			((EditText)layoutPub.findViewById(R.id.stbFile4)).setEnabled(false);
			//指定Status Bar的按鈕所作事件
			((Button)layoutPub.findViewById(R.id.btnStbFile1)).setOnClickListener( new View.OnClickListener(){
				public void onClick(View v) {
					// The index must be set before Show so the shared listener knows this is the
					// APK slot.
					CurrButtonIndex = 1;
					_FileDialog = new OpenDialog(currActivity,
												 OpenDialogCurrPath,
												 currActivity.getString(R.string.statusbarfiledialog));//顯示Status Bar JAR
					_FileDialog.setOnFileSelected(_OnFileSelected);	//處理開啟AP檔案
					_FileDialog.setOnCanceled(_OnCanceled);			//處理取消的動作
					_FileDialog.Show();	
				}
			});
			((Button)layoutPub.findViewById(R.id.btnStbFile2)).setOnClickListener( new View.OnClickListener(){
				public void onClick(View v) {
					// Slots 2 to 4 differ only in this index, which the listener uses to require a
					// JAR and fill the matching box.
					CurrButtonIndex = 2;
					_FileDialog = new OpenDialog(currActivity,
												 OpenDialogCurrPath,
												 currActivity.getString(R.string.statusbarfiledialog));//顯示Status Bar JAR
					_FileDialog.setOnFileSelected(_OnFileSelected);	//處理開啟AP檔案
					_FileDialog.setOnCanceled(_OnCanceled);			//處理取消的動作
					_FileDialog.Show();		
				}
			});
			((Button)layoutPub.findViewById(R.id.btnStbFile3)).setOnClickListener( new View.OnClickListener(){
				public void onClick(View v) {
					CurrButtonIndex = 3;
					_FileDialog = new OpenDialog(currActivity,
												 OpenDialogCurrPath,
												 currActivity.getString(R.string.statusbarfiledialog));//顯示Status Bar JAR
					_FileDialog.setOnFileSelected(_OnFileSelected);	//處理開啟AP檔案
					_FileDialog.setOnCanceled(_OnCanceled);			//處理取消的動作
					_FileDialog.Show();		
				}
			});
			((Button)layoutPub.findViewById(R.id.btnStbFile4)).setOnClickListener( new View.OnClickListener(){
				public void onClick(View v) {
					CurrButtonIndex = 4;
					_FileDialog = new OpenDialog(currActivity,
												 OpenDialogCurrPath,
												 currActivity.getString(R.string.statusbarfiledialog));//顯示Status Bar JAR
					_FileDialog.setOnFileSelected(_OnFileSelected);	//處理開啟AP檔案
					_FileDialog.setOnCanceled(_OnCanceled);			//處理取消的動作
					_FileDialog.Show();		
				}
			});
			//開啟Status Bar變更的對話窗
			AlertDialog.Builder builder = new AlertDialog.Builder(currActivity);
			builder.setView(layoutPub);									//指定Status Bar import Layout
			//指定按鈕！
			AlertDialog dialog = builder.create();
			// The main window reuses the picker's title string.
			dialog.setTitle(currActivity.getString(R.string.statusbarfiledialog));
			//指定OK按鈕
			dialog.setButton(currActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						long useKB = 0;
						/*剩餘空間檢查*/
						if (SelectedFilePath[1].length() > 0 || SelectedFilePath[2].length() > 0 || SelectedFilePath[3].length() > 0 || SelectedFilePath[4].length() > 0){
							long fileSize1 = 0,fileSize2 = 0,fileSize3 = 0,fileSize4 = 0;
							if (SelectedFilePath[1].length() > 0){
								File Filename = new File(SelectedFilePath[1]);	            //Creates file descriptors for source
								// File.length() yields 0 for a missing file, so such a file adds
								// nothing to the total.
								fileSize1 = Filename.length();	                  			//檔案Byte數
							}
							if (SelectedFilePath[2].length() > 0){
								File Filename = new File(SelectedFilePath[2]);	            //Creates file descriptors for source
								fileSize2 = Filename.length();	                  			//檔案Byte數
							}
							if (SelectedFilePath[3].length() > 0){
								File Filename = new File(SelectedFilePath[3]);	            //Creates file descriptors for source
								fileSize3 = Filename.length();	                  			//檔案Byte數
							}
							if (SelectedFilePath[4].length() > 0){
								File Filename = new File(SelectedFilePath[4]);	            //Creates file descriptors for source
								fileSize4 = Filename.length();	                  			//檔案Byte數
							}
							try {
								// If the free-space query throws, useKB stays 0, so any selection
								// of 1024 bytes or more is then reported as too large.
								useKB = Main.OCOM.getDiskFree("/system");						//系統磁碟剩餘空間
							} catch (Exception e) {
							}
							// The comparison is in KB after flooring. For example, files totalling
							// 3,500,000 bytes give 3417 KB, so 2000 KB free triggers the shortage
							// alert.
							if (useKB < (fileSize1 + fileSize2 + fileSize3 + fileSize4) / 1024){	//磁碟剩餘空間不足
								String tmpMsg = "";
								// The message reports in MB with further flooring, so the same
								// example shows 3MB needed and 1MB free, and any total under 1 MB
								// shows as 0MB.
								tmpMsg = currActivity.getString(R.string.message_add_006).replaceAll("(FILEIZE)", String.valueOf((fileSize1 + fileSize2 + fileSize3 + fileSize4) / 1024 / 1024) + "MB").replaceAll("(FREESIZE)", String.valueOf(useKB / 1024) + "MB");
								new AlertDialog.Builder(currActivity)
								.setTitle(currActivity.getString(R.string.message_add_002))
								.setMessage(tmpMsg)
								.setPositiveButton(currActivity.getString(R.string.ok),new DialogInterface.OnClickListener() 
								{ 
									public void onClick(DialogInterface dialog, int which) 
									{
										dialog.dismiss();
									} 
								 }).show();
							}else{
								//準備好更換StatusBar
								new AlertDialog.Builder(currActivity)
								.setTitle(currActivity.getString(R.string.message_add_018))
								.setMessage(currActivity.getString(R.string.messsage_34))
								.setPositiveButton(currActivity.getString(R.string.ok),new DialogInterface.OnClickListener(){ 
									public void onClick(DialogInterface dialog, int which) {
										// The full five-slot array is passed, empty slots
										// included.
										OTHREAD.ExecuteStatusbarChangeThread(SelectedFilePath,false);
									} 
								 })
								 .setNegativeButton(currActivity.getString(R.string.cancel),new DialogInterface.OnClickListener(){ 
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										} 
									 })
								 .show();
							}
						}else{
							Main.OCOM.showAlert(R.string.message_add_019);
						}
					}
				} );
			dialog.setButton2(currActivity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				} );
			dialog.show();
		}catch (Exception e){
			Log.d(currActivity.getString(R.string.logerrtag),e.toString());
			Main.OCOM.showAlert(e.toString());
		}		
	}
}
