/*
 * Lets the user replace the power-off animation with a zip file chosen from storage.
 * PowerOffAniUserChangeDialog wraps the supplied layout in a dialog whose file button opens an
 * OpenDialog. The selection listener records the chosen zip in SelectedFilePath. The OK button
 * compares the file size with free space on /system before asking for confirmation and handing the
 * path to OptimizeThread.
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

public class PowerOffAniUserChange{
	
	private OptimizeThread OTHREAD = null;
	private static Context currActivity = null;
	private View layoutPub = null;
	private OpenDialog _FileDialog = null;
	/**
	 * The constructor overwrites this with the SD card root; after each pick it holds the last
	 * folder browsed, so the picker reopens there.
	 */
	private String OpenDialogCurrPath = "/sdcard/";
	private String SelectedFilePath = "";
	
	private OnFileSelectedListener _OnFileSelected =
			new OnFileSelectedListener(){
		public void onSelected(String path, String fileName) {
			_FileDialog = null;
			OpenDialogCurrPath = path;			
			// An empty file name only updates the folder. The suffix check is case-sensitive, so
			// "anim.ZIP" is rejected and the previous selection is kept.
			if (fileName.length() > 0) {
				// Accepts only names ending in "zip".
				if (fileName.endsWith("zip")) {
					SelectedFilePath = path + fileName;					
					((EditText)layoutPub.findViewById(R.id.baFile)).setText(fileName);					
				}	
				else {						
					Main.OCOM.showAlert(R.string.message_add_001);	
				}	
			}	
		}
	};
	
	private OnNotifyEventListener _OnCanceled = 
			new OnNotifyEventListener(){
		public void onNotify(Object sender){
			// Clearing the reference on both select and cancel lets each button tap build a fresh
			// picker.
			_FileDialog = null;
		}
	};
	
	public PowerOffAniUserChange(Context context, View vw)
	{
		currActivity = context;	
		layoutPub = vw;
		OTHREAD = new OptimizeThread(currActivity);
		OpenDialogCurrPath = Common.SDCardRootPath + "/";
	}
	
	public void PowerOffAniUserChangeDialog()
	{
		try
		{
			((EditText)layoutPub.findViewById(R.id.baFile)).setEnabled(false);			
			((Button)layoutPub.findViewById(R.id.btnFile1)).setOnClickListener(new View.OnClickListener(){	
				
				public void onClick(View v) {	
				
					// The file text field is disabled, so a path reaches SelectedFilePath only
					// through this picker and the listeners above.
					_FileDialog = new OpenDialog(currActivity, OpenDialogCurrPath, currActivity.getString(R.string.poffanidialog));
					_FileDialog.setOnFileSelected(_OnFileSelected);
					_FileDialog.setOnCanceled(_OnCanceled);				
					_FileDialog.Show();
				}
			});		
			AlertDialog.Builder builder = new AlertDialog.Builder(currActivity);
			builder.setView(layoutPub);			
			
			AlertDialog dialog = builder.create();			
			
			dialog.setTitle(currActivity.getString(R.string.poffanidialog));
			
			dialog.setButton(currActivity.getString(R.string.ok),
					new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which){				
					
					// With nothing selected, the OK button only shows an alert.
					if(SelectedFilePath.length() > 0)
					{
						long useKB = 0;	
						
						try
						{
							// If the free-space query throws, useKB stays 0 and the check below
							// always takes the not-enough-space branch.
							useKB = Main.OCOM.getDiskFree("/system");						
						}
						catch(Exception e){}
						
						File f1 = new File(SelectedFilePath); 
						// In kilobytes: a 2,500,000-byte file gives 2441.
						long fileKB = f1.length() / 1024; 
		
						// Example: a 2441 KB file with 2000 KB free on /system shows the size
						// alert, while 3000 KB free goes on to confirmation. Equal sizes also
						// count as too little space.
						if(useKB <= fileKB) {	
							// 용량 부족: 파일크기가 시스템 여유 용량보다 크면 교체하지 않는다.									
							String tmpMsg = currActivity.getString(R.string.message_add_006);								
							// replaceAll takes a regex, so the parentheses form a group and only
							// the bare tokens FILEIZE and FREESIZE in the message are replaced.
							tmpMsg = tmpMsg.replaceAll("(FILEIZE)", fileKB + "KB");									
							tmpMsg = tmpMsg.replaceAll("(FREESIZE)", useKB + "KB");
					
							new AlertDialog.Builder(currActivity)
							.setTitle(currActivity.getString(R.string.message_add_002))
							.setMessage(tmpMsg)
							.setPositiveButton(currActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {
							  public void onClick(DialogInterface dialog, int which){	
								  dialog.dismiss();
							  }
							}).show();									
						}
						else  
						{
							new AlertDialog.Builder(currActivity)
							.setTitle(currActivity.getString(R.string.message_add_0032))
							.setMessage(currActivity.getString(R.string.message_add_0052))
							.setPositiveButton(currActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {
							  // Only this confirmation starts the file operation, passing the
							  // selected path and true to OptimizeThread.
							  public void onClick(DialogInterface dialog, int which){
								  
								  // 파일운영 쓰레드 실행
									OTHREAD.ExcutePowerOffAniUserChangeThread(SelectedFilePath, true);
							  }
							}).setNegativeButton(currActivity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
								  public void onClick(DialogInterface dialog, int which){	
									  
									  dialog.dismiss();
								  }
							}).show();								
						}									
					}
					else
					{							
						Main.OCOM.showAlert(R.string.message_add_0042);	
					}	
				}
			});
			
			dialog.setButton2(currActivity.getString(R.string.cancel),
					new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which){				
					dialog.dismiss();
				}
			});
			
			dialog.show();
			
		}
		catch(Exception e){
			Log.d(currActivity.getString(R.string.logerrtag), e.toString());
			Main.OCOM.showAlert(e.toString());
		}	
	}		
}
