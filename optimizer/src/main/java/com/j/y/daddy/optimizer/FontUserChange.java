/*
 * Lets the user pick up to three TrueType font files from storage and passes their paths to
 * OptimizeThread for a font replacement. The constructor binds a layout view and a context.
 * FontUserChangeDialog then wires each of the layout's three browse buttons to an OpenDialog,
 * whose selection listener fills one path slot and one read-only text box. The OK button of the
 * resulting AlertDialog checks that an accepted combination of files was chosen and that their
 * total size fits the free space reported for /system. It then asks for confirmation before
 * starting the change, and all three pickers share the last browsed folder.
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

public class FontUserChange {
	/* 當前類別控件 */
	private static Context currActivity = null;							
	private OptimizeThread OTHREAD = null;							//採用非同步UI修改的類別
	private View layoutPub = null;									//LAYOUT物件
	private OpenDialog _FileDialog = null;							//顯示Dialog的類別

	/* 影響類別控件 */
	private String OpenDialogCurrPath = "/sdcard/";					//承載OpenDialog的變數
	/**
	 * Each slot holds a full path once a matching pick is accepted and stays empty otherwise. The
	 * OK handler reads an empty string as "not chosen", and the values persist between openings of
	 * the dialog on the same instance.
	 */
	private String SelectedFilePath1 = "";							//持有Font File1選取的變數路徑
	private String SelectedFilePath2 = "";							//持有Font File2選取的變數路徑
	private String SelectedFilePath3 = "";							//持有Font File3選取的變數路徑

	/*
	 * 採用Constructor方式對內部變數進行填值
	 */
	public FontUserChange(Context context,View vw){
		// currActivity is static, so constructing another instance replaces the context used by
		// every instance's dialogs and listeners.
		currActivity = context;
		layoutPub = vw;	
		OTHREAD = new OptimizeThread(currActivity);
		// This overrides the field's initial value, so the first picker opens at the root path
		// supplied by Common.
		OpenDialogCurrPath = Common.SDCardRootPath + "/";
	}

	/*字型檔路徑載入取得*/
	private OnFileSelectedListener _OnFileSelected1 = new OnFileSelectedListener(){
		public void onSelected(String path, String fileName){
			// The dialog reference is dropped on every selection, whether or not the file is
			// accepted.
			_FileDialog = null;
			// The folder is remembered even when the name is empty or rejected, so the next picker
			// still opens there.
			OpenDialogCurrPath = path;									//回存最後開啟的檢視路徑
			if (fileName.length() > 0){
				// The check looks only at the last three characters, ignoring case. "a.TTF"
				// passes, and so does a name like "xttf" with no dot. A name shorter than three
				// characters is refused.
				if (fileName.toLowerCase().endsWith("ttf")){
					// Path and name are joined with no separator added, so this relies on path
					// already ending in one.
					SelectedFilePath1 = path + fileName;				//取得選取的檔案位置及檔名
					((EditText)layoutPub.findViewById(R.id.fontFile1)).setText(fileName);
				}else{
					// A rejected pick leaves this slot's previous path and text unchanged.
					Main.OCOM.showAlert(R.string.message_add_011);
				}
			}
		}
	};
	 
	/*字型檔路徑載入取得*/
	private OnFileSelectedListener _OnFileSelected2 = new OnFileSelectedListener(){
		public void onSelected(String path, String fileName){
			_FileDialog = null;
			OpenDialogCurrPath = path;									//回存最後開啟的檢視路徑
			if (fileName.length() > 0){
				// This uses the same three-character, case-insensitive extension test as the File1
				// listener.
				if (fileName.toLowerCase().endsWith("ttf")){
					SelectedFilePath2 = path + fileName;				//取得選取的檔案位置及檔名
					((EditText)layoutPub.findViewById(R.id.fontFile2)).setText(fileName);
				}else{
					Main.OCOM.showAlert(R.string.message_add_011);
				}
			}
		}
	};
	
	/*字型檔路徑載入取得*/
	private OnFileSelectedListener _OnFileSelected3 = new OnFileSelectedListener(){
		public void onSelected(String path, String fileName){
			_FileDialog = null;
			OpenDialogCurrPath = path;									//回存最後開啟的檢視路徑
			if (fileName.length() > 0){
				// This uses the same three-character, case-insensitive extension test as the File1
				// listener.
				if (fileName.toLowerCase().endsWith("ttf")){
					SelectedFilePath3 = path + fileName;				//取得選取的檔案位置及檔名
					((EditText)layoutPub.findViewById(R.id.fontFile3)).setText(fileName);
				}else{
					Main.OCOM.showAlert(R.string.message_add_011);
				}
			}
		}
	};
	
	/*處理取消的動作*/
	private OnNotifyEventListener _OnCanceled = new OnNotifyEventListener(){
		public void onNotify(Object sender){
			// Cancelling only drops the dialog reference; the stored paths and the remembered
			// folder are untouched.
			_FileDialog = null;
		}
	};
	
	/*Font檔搜尋動作*/
	public void FontUserChangeDialog(){
		// Any exception while wiring or showing the dialogs is caught below, logged and shown to
		// the user; if it happens before show, no dialog appears.
		try{			
			//鎖定Edit Text的編輯功能
			((EditText)layoutPub.findViewById(R.id.fontFile1)).setEnabled(false);
			((EditText)layoutPub.findViewById(R.id.fontFile2)).setEnabled(false);
			((EditText)layoutPub.findViewById(R.id.fontFile3)).setEnabled(false);
			//指定Font File1的按鈕所作事件
			((Button)layoutPub.findViewById(R.id.btnFile1)).setOnClickListener( new View.OnClickListener(){
				public void onClick(View v) {
					// Each click builds a fresh OpenDialog that starts at the most recent folder,
					// and the listener attached to it decides which slot the pick fills.
					_FileDialog = new OpenDialog(currActivity,
												 OpenDialogCurrPath,
												 currActivity.getString(R.string.fontfiledialog));
					_FileDialog.setOnFileSelected(_OnFileSelected1);		//處理開啟Font檔動作
					_FileDialog.setOnCanceled(_OnCanceled);					//處理取消的動作
					_FileDialog.Show();
				}
			});
			//指定Font File2的按鈕所作事件
			((Button)layoutPub.findViewById(R.id.btnFile2)).setOnClickListener( new View.OnClickListener(){
				public void onClick(View v) {
					_FileDialog = new OpenDialog(currActivity,
							 					 OpenDialogCurrPath,
							 					 currActivity.getString(R.string.fontfiledialog));
					_FileDialog.setOnFileSelected(_OnFileSelected2);		//處理開啟Font檔動作
					_FileDialog.setOnCanceled(_OnCanceled);					//處理取消的動作
					_FileDialog.Show();
				}
			});
		
			//指定Font File3的按鈕所作事件
			((Button)layoutPub.findViewById(R.id.btnFile3)).setOnClickListener( new View.OnClickListener(){
				public void onClick(View v) {
					_FileDialog = new OpenDialog(currActivity,
							 					 OpenDialogCurrPath,
							 					 currActivity.getString(R.string.fontfiledialog));
					_FileDialog.setOnFileSelected(_OnFileSelected3);		//處理開啟Font檔動作
					_FileDialog.setOnCanceled(_OnCanceled);					//處理取消的動作
					_FileDialog.Show();
				}
			});
			
			//開啟Font變更的對話窗
			AlertDialog.Builder builder = new AlertDialog.Builder(currActivity);
			builder.setView(layoutPub);									//指定Font import Layout
			//指定按鈕！
			AlertDialog dialog = builder.create();
			dialog.setTitle(currActivity.getString(R.string.fontuserdialog));

			//指定OK按鈕
			dialog.setButton(currActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						//判斷是否有填入檔案
						if (((SelectedFilePath1.length() > 0) && (SelectedFilePath2.length() > 0)) || (SelectedFilePath3.length() > 0)){
							long useKB = 0;
							try {
								// If the free-space query throws, useKB stays 0, so any selection
								// totalling 1024 bytes or more is then reported as too large.
								useKB = Main.OCOM.getDiskFree("/system");						//系統磁碟剩餘空間
							} catch (Exception e) {
							}
							
							long fileSize1 = 0,fileSize2 = 0,fileSize3 = 0;
							if (!SelectedFilePath1.trim().equals("")){
								File Filename = new File(SelectedFilePath1);	             	//Creates file descriptors for source
								// File.length() yields 0 for a missing file, so such a file adds
								// nothing to the total.
								fileSize1 = Filename.length();	                  				//檔案Byte數
							}
							if (!SelectedFilePath2.trim().equals("")){
								File Filename = new File(SelectedFilePath2);	             	//Creates file descriptors for source
								fileSize2 = Filename.length();	                  				//檔案Byte數
							}
							if (!SelectedFilePath3.trim().equals("")){
								File Filename = new File(SelectedFilePath3);	             	//Creates file descriptors for source
								fileSize3 = Filename.length();	                  				//檔案Byte數
							}
							// Sizes are summed in bytes and floored to KB before comparing. For
							// example, 300,000 + 200,000 bytes gives 488 KB, so 400 KB free shows
							// the shortage alert, while 488 KB or more goes on to the
							// confirmation.
							if (useKB < (fileSize1 + fileSize2 + fileSize3)/1024){				//磁碟剩餘空間不足
								String tmpMsg = "";
								// Both the needed size and the free space are substituted into the
								// message text in KB.
								tmpMsg = currActivity.getString(R.string.message_add_006).replaceAll("(FILEIZE)", String.valueOf((fileSize1 + fileSize2 + fileSize3) / 1024) + "KB").replaceAll("(FREESIZE)", String.valueOf(useKB) + "KB");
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
								//準備好更換字型
								new AlertDialog.Builder(currActivity)
								.setTitle(currActivity.getString(R.string.message_add_013))
								.setMessage(currActivity.getString(R.string.message_add_012))
								.setPositiveButton(currActivity.getString(R.string.ok),new DialogInterface.OnClickListener(){ 
									public void onClick(DialogInterface dialog, int which) {
										// All three paths are passed, including empty ones for
										// slots that were not chosen.
										OTHREAD.ExcuteFontsUserChangeThread(SelectedFilePath1,SelectedFilePath2,SelectedFilePath3,false);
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
