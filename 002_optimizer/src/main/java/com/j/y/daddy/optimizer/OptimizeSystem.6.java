package com.j.y.daddy.optimizer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

public class OptimizeSystem {
    private Context currActivity = null;
    
    private int pvflag,pvtitleId,pvpackId,pvfilesId,pvchkId,pvdirId;
    
    
    /* 
     * Function Name : Optimize3GSettingOLD 
     * Param. : jobflag - Setting Type
     * Return value : boolean 
     * Work : opmize 3G setting
     */
    public boolean Optimize3GSettingOLD(int jobflag,String[] propv,String[] proppvArr, boolean msgFlag,boolean rebootFlag) {
        boolean rstFlag=false;
        DataOutputStream os = null;
        
        try {
        	
	        // Both prop files are read once, before any edit is sent, so every replace-or-append
	        // decision below is made against the file as it was at this moment.
	        String propFile = currActivity.getString(R.string.C_BUILD_PROP_FILE);
	        String propLocal = currActivity.getString(R.string.C_LOCAL_PROP_FILE);
	        String[] propn   = currActivity.getResources().getStringArray(R.array.optmize3g_prop_name);
	        String[] proppn  = currActivity.getResources().getStringArray(R.array.optmize3g_prop_public_name);
	        String[] proppnold  = currActivity.getResources().getStringArray(R.array.optmize3g_prop_public_name_old);
        
           //Read the current contents of the prop files
	        String buildPropTXT = Main.OCOM.ExcuteProcessResult("cat " + propFile);
	        String lcoalPropTXT = Main.OCOM.ExcuteProcessResult("cat " + propLocal);
	        
	        // All edits go through one root shell. Commands are written to its stdin and run in
	        // order, so /system must be remounted read-write before any sed or echo line and
	        // read-only again after the last one.
	        Process p = Runtime.getRuntime().exec("su");
	        os = new DataOutputStream(p.getOutputStream());
	        
    	    os.writeBytes("/system/xbin/busybox mount -o rw,remount /system /system\n");
    	    // jobflag 0 removes every managed entry; any other value writes the values from propv
    	    // and proppvArr.
    	    if (jobflag==0) {
    	    	// Remove the old public value entries
    	    	for (int i = 0; i < proppnold.length; i++) {
    	    		// The sed pattern is built straight from the resource string, so each name is
    	    		// read as a regular expression. Any line that contains the name anywhere is
    	    		// deleted, not only an exact key.
    	    		os.writeBytes("/system/xbin/busybox sed -i \"/" + proppnold[i] + "/d\" " + propFile + "\n");
    	    	}

    	    	// Remove the setting entries
    	    	for (int i = 0; i < propn.length; i++) {
    	    		os.writeBytes("/system/xbin/busybox sed -i \"/" + propn[i] + "/d\" " + propFile + "\n");
	        	}
    	    	// Public value reset
    	    	for (int i = 0; i < proppn.length; i++) {
    	    		os.writeBytes("/system/xbin/busybox sed -i \"/" + proppn[i] + "/d\" " + propFile + "\n");
    	    	}
    	    } else {
                //Write to the build.prop
    	    	for (int i = 0; i < propn.length; i++) {
    	    		// Replace an existing entry or append a new one
    	    		if ( buildPropTXT.indexOf(propn[i] + "=") >= 0 ) {
    	    			os.writeBytes("/system/xbin/busybox sed -i \"s/" + propn[i] + "=.*/" + propn[i] + "=" + propv[i] + "/g\" " + propFile + "\n");
    	    		} else if ( buildPropTXT.indexOf(propn[i] + " =") >= 0 ) {
    	    			os.writeBytes("/system/xbin/busybox sed -i \"s/" + propn[i] + " =.*/" + propn[i] + "=" + propv[i] + "/g\" " + propFile + "\n");
    	    		} else {
    	    			os.writeBytes("/system/xbin/busybox echo \"" + propn[i] + "=" + propv[i] + "\" >> " + propFile + "\n");
    	    		}

    	    		// Delete if the local data
    	    		if ( lcoalPropTXT.indexOf(propn[i]) >= 0 ) {
                        os.writeBytes("/system/xbin/busybox sed -i \"/" + propn[i] + "/d\" " + propLocal + "\n");
    	    		}
    	    	}
    	    	// Public value setting
    	    	for (int i = 0; i < proppn.length; i++) {
    	    		// Replace an existing entry or append a new one
    	    		if ( buildPropTXT.indexOf(proppn[i] + "=") >= 0 ) {
    	    			os.writeBytes("/system/xbin/busybox sed -i \"s/" + proppn[i] + "=.*/" + proppn[i] + "=" + proppvArr[i] + "/g\" " + propFile + "\n");
    	    		} else if ( buildPropTXT.indexOf(proppn[i] + " =") >= 0 ) {
    	    			os.writeBytes("/system/xbin/busybox sed -i \"s/" + proppn[i] + " =.*/" + proppn[i] + "=" + proppvArr[i] + "/g\" " + propFile + "\n");
					} else {
						os.writeBytes("/system/xbin/busybox echo \"" + proppn[i] + "=" + proppvArr[i] + "\" >> " + propFile + "\n");
					}
    	    		
    	    		// Delete if the local data
    	    		if ( lcoalPropTXT.indexOf(proppn[i]) >= 0 ) {
                        os.writeBytes("/system/xbin/busybox sed -i \"/" + proppn[i] + "/d\" " + propLocal + "\n");
    	    		}
    	    	}
    	    }
    	    os.writeBytes("/system/xbin/busybox mount -o ro,remount /system /system\n");

    	    os.writeBytes("exit\n");
    	    // Writing "exit" and closing stdin lets the shell end, so the wait below can return.
    	    // rstFlag is set only after the shell has been waited for. The exit status is not
    	    // checked, so a failed sed still counts as success.
    	    os.flush();
    	    os.close();
    	    Main.OCOM.processWaitFor(p);
    	    rstFlag=true;

			// The reboot prompt comes only after success. When it is requested, the "done" message
			// below is suppressed so the user does not see two dialogs.
			if (rebootFlag) {
				Main.OCOM.goRebootConfirm("reboot",currActivity.getString(R.string.messsage_AT));
			}
    		
        } catch (IOException e) {
            e.printStackTrace();
            Log.d(currActivity.getString(R.string.logerrtag),e.toString());
            Main.OCOM.showAlert(e.toString());
        } catch (Exception e) {
        	e.printStackTrace();
            Log.d(currActivity.getString(R.string.logerrtag),e.toString());
            Main.OCOM.showAlert(e.toString());
        }finally {
        	try{
        		if (os!=null){
        			os.close();
        		}     			
            }catch (Exception e2) {}
        }
        
        // Any exception leads to an exception alert and then the generic failure alert as well.
        if (rstFlag) {
        	if (msgFlag&&!rebootFlag) {
        		//Result check
        		Main.OCOM.showAlert(currActivity.getString(R.string.messsage_AA));
        	}
        }else {
            Main.OCOM.showAlert(currActivity.getString(R.string.messsage_A3));
        }
        
        return rstFlag;
    }
    /* 
     * Function Name : checkSystemFileByResId 
     * Param. : resId 
     * Return value : boolean 
     * Work : System File Check
     */
    public boolean checkSystemFileByResId(int resId) {
        File sf = new File(currActivity.getString(resId));
        return sf.exists() ? true : false;
    }
    
    /* 
     * Function Name : checkServiceFileByResId 
     * Param. : filesId 
     * Return value : boolean 
     * Work : The system service file check 
     */
    public boolean checkServiceFileByResId(int filesId) {
        boolean fileNotFoundFlag=false;
        String removeFiles[] = currActivity.getResources().getStringArray(filesId);
        File fp;
        
        // Returns true only when every listed file exists. An empty array gives true.
        for(int i=0;i<removeFiles.length;i++) {
    	    fp = new File(removeFiles[i]);
            if(!fp.exists()) {//A file that does not exist
            	fileNotFoundFlag=true;
            	break;
            }
        }
        return !fileNotFoundFlag;
    }
    
    
    /* 
     * Function Name : SystemRemoveRestoreConfirm 
     * Param. : flag - 0 remove, 1 restore 
     * Return value : - 
     * Work : Service execution confirmation dialog 
     */
    public void SystemRemoveRestoreConfirm(int flag, int titleId, int packId, int filesId, int chkId, int dirId) {
    	
    	// The arguments are kept in fields because the OK listener reads them later. A second call
    	// before OK is pressed overwrites them, so the dialog then acts on the latest arguments.
    	pvflag = flag;
	    pvtitleId = titleId;
	    pvpackId = packId;
	    pvfilesId = filesId;
	    pvchkId = chkId;
	    pvdirId = dirId;
	    
    	String[] titWord = currActivity.getResources().getStringArray(R.array.all_dialog_confirm_word);
    	final boolean existFlag = checkServiceFileByResId(filesId);
    	
    	// Removing requires every file to be present, and restoring requires at least one file to
    	// be missing. Otherwise the user only gets a notice and no dialog appears.
    	if ( (flag == 0 && ! existFlag) || (flag == 1 && existFlag) ) {
    		
            if (flag == 0 && ! existFlag) {
            	Main.OCOM.showAlert(currActivity.getString(titleId) 
            			+ currActivity.getString(R.string.etc_msg_001));
    		} else if (flag == 1 && existFlag) {
    			Main.OCOM.showAlert(currActivity.getString(titleId) 
    					+ currActivity.getString(R.string.etc_msg_002));
    		}
    		
    	} else {
    		
        	// flag indexes titWord directly, so only 0 and 1 are valid. Any other value throws
        	// here.
        	String tit = currActivity.getString(titleId)+" "+titWord[flag];
        	String msg;
        	if (flag == 0) {
        		msg = currActivity.getString(titleId)
            			+ currActivity.getString(R.string.etc_msg_003)
            			+"\n"+currActivity.getString(R.string.all_dialog_confirm);
            	if (packId == R.string.pack_bluetooth_file) {
            		msg += "\n\n"+currActivity.getString(R.string.etc_msg_005);
            	}
        	} else {
        		msg = currActivity.getString(titleId)
            			+ currActivity.getString(R.string.etc_msg_004)
            			+"\n"+currActivity.getString(R.string.all_dialog_confirm);
            	if (packId == R.string.pack_radio_file) {
            		msg += "\n\n"+currActivity.getString(R.string.etc_msg_006);
            	}
			}

            //Show message by alert dialog
            new AlertDialog.Builder(currActivity)
            	.setTitle(tit)
            	.setMessage(msg)
            	.setPositiveButton(currActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    	if (pvflag == 0) {
                    		goSystemRemove(pvtitleId,pvpackId,pvfilesId,pvchkId,pvdirId);
                        } else if (pvflag == 1) {
                        	goSystemRestore(pvtitleId,pvpackId,pvfilesId,pvchkId,pvdirId);
                        }
                    }
                })        
                .setNegativeButton(currActivity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss(); 
                    }
                })
                
            .show();
            
		}
        
    }
    
    /* 
     * Function Name : goSystemRemoveOld 
     * Param. : - 
     * Return value : boolean 
     * Work : Deleting the module + reboot 
     */
   private boolean goSystemRemoveOld(int titleId, int packId, int filesId, int chkId) {
        boolean rstFlag=false;
        DataOutputStream os = null;
        // Not referenced in the shown code; kept alongside goSystemRemove, which backs files up
        // before deleting.
        String removeFiles[] = currActivity.getResources().getStringArray(filesId);
        
        try {
            Process p = Runtime.getRuntime().exec("su");
            os = new DataOutputStream(p.getOutputStream());
            
    	    os.writeBytes("/system/xbin/busybox mount -o rw,remount /system /system\n");
            
    	    //If the FM radio services
    	    if (filesId==R.array.radiofiles) {
    	    	 os.writeBytes("/system/xbin/busybox killall com.motorola.fmradio\n");
    	 	     os.writeBytes("/system/xbin/busybox killall fmradioserver\n");
    	    }
    	    
    	    //If the Bluetooth service
    	    if (filesId==R.array.bluetoothfiles) {
         	     os.writeBytes("/system/xbin/busybox killall com.android.bluetooth\n");
         	     os.writeBytes("/system/xbin/busybox killall bluetoothd\n");
         	    
    	    }
    	    
    	    //DMB service
    	    if (filesId==R.array.dmbfiles) {
    	    	 os.writeBytes("/system/xbin/busybox killall com.motorola.tdmb\n");
    	    }
            for(int i=0;i<removeFiles.length;i++) {
        	    os.writeBytes("/system/xbin/busybox rm -f " + removeFiles[i] + "\n");
            }
            
    	    os.writeBytes("/system/xbin/busybox mount -o ro,remount /system /system\n");
            // safe_reboot is queued after the read-only remount, so the reboot happens inside the
            // same root shell.
            os.writeBytes("/system/bin/safe_reboot\n");
            
    	    os.writeBytes("exit\n");
    	    os.flush();
    	    os.close();
    	    Main.OCOM.processWaitFor(p);
    	    rstFlag=true;
        }catch(IOException e){
            e.printStackTrace();
            Log.d(currActivity.getString(R.string.logerrtag),e.toString());
            Main.OCOM.showAlert(e.toString());
        }catch (Exception e) {
        	e.printStackTrace();
            Log.d(currActivity.getString(R.string.logerrtag),e.toString());
            Main.OCOM.showAlert(e.toString());
        }finally {
        	try{
        		if (os != null) {
        			os.close();
        		}     		
            }catch (Exception e2) {}
        }
        
        //Result check
        if (rstFlag) {
	        Main.OCOM.showAlert(currActivity.getString(R.string.messsage_A9));
        }else {
            Main.OCOM.showAlert(currActivity.getString(R.string.messsage_A3));
        }
        
        return rstFlag;
    }
    

   /* 
    * Function Name : goSystemRemove 
    * Param. : - 
    * Return value : boolean 
    * Work : Service saving + deleting the module 
    */
    private boolean goSystemRemove(int titleId, int packId, int filesId, int chkId, int dirId) {
        boolean rstFlag=false;	//Return value
        boolean fexistAll;
        boolean fileNotFoundFlag=false;	//If the file does not exist
        DataOutputStream os = null;
        String removeFiles[] = currActivity.getResources().getStringArray(filesId);
        String copyDirs[] = currActivity.getResources().getStringArray(dirId);
        File fp;
        int i;
        
        try {   
        	
        	// The backup goes to the SD card, so nothing is deleted unless the card is ready. This
        	// is reported with its own message, and fileNotFoundFlag suppresses the generic
        	// failure alert.
        	if (Main.OCOM.CheckSD() == false){
        		fileNotFoundFlag=true;
 	            Main.OCOM.showAlert(currActivity.getString(R.string.sdcardnotready));
        		return false;
        	}
        	
        	/**
        	 * Check all files exist.
        	 */
        	fexistAll = true;
            // Every file is checked before any shell command is sent, so a partial set is never
            // removed. After the break, i still points at the missing file, which the alert below
            // names.
            for(i=0;i<removeFiles.length;i++) {
        	    fp = new File(removeFiles[i]);
                if(!fp.exists()) {
                    // Stop at the first missing file
                	fexistAll = false;
                	break;
                }
            }
            // If an object does not exist
            if (!fexistAll) {
            	fileNotFoundFlag=true;
            	Main.OCOM.showAlert("[Remove failed]\n"+removeFiles[i]+" file not found.");
                return false;//Return
            }

            Process p = Runtime.getRuntime().exec("su");
            os = new DataOutputStream(p.getOutputStream());
            
    	    os.writeBytes("/system/xbin/busybox mount -o rw,remount /system /system\n");
            
    	    //If the FM radio services
    	    if (filesId==R.array.radiofiles) {
    	    	 os.writeBytes("/system/xbin/busybox killall com.motorola.fmradio\n");
    	 	     os.writeBytes("/system/xbin/busybox killall fmradioserver\n");
    	    }
    	    
    	    //If the Bluetooth service
    	    if (filesId==R.array.bluetoothfiles) {
         	     os.writeBytes("/system/xbin/busybox killall com.android.bluetooth\n");
         	     os.writeBytes("/system/xbin/busybox killall bluetoothd\n");
         	    
    	    }
    	    
    	    //DMB service
    	    if (filesId==R.array.dmbfiles) {
    	    	 os.writeBytes("/system/xbin/busybox killall com.motorola.tdmb\n");
    	    }
    	    
        	// The backup path is the SD root, then the restore folder, then the pack name, and
        	// then the file's full original path. For example, /system/app/X.apk is stored under
        	// headPath + "/system/app/X.apk", which keeps the layout needed to restore it.
        	String headPath = Common.SDCardRootPath+currActivity.getString(R.string.C_MOT_SDCARD_RESTORE_PATH)+"/"+currActivity.getString(packId);
        	
        	/**
        	 * Create Directory
        	 */
        	for (i=0;i<copyDirs.length;i++) {
        		// The directories are created before any cp, because cp -f does not create missing
        		// parent directories.
        		os.writeBytes("/system/xbin/busybox mkdir -p "+headPath+copyDirs[i]+"\n");
        	}
        	
            for(i=0;i<removeFiles.length;i++) {
            	// For any entry containing "Mms.apk", a copy in /data/app takes priority. That
            	// copy is backed up and deleted in place of the listed file, and the /system file
            	// is left alone.
            	if (removeFiles[i].indexOf("Mms.apk") >= 0) {
            		
            		fp = new File("/data/app/Mms.apk");
            		if(fp.exists()) {//Use the copy in /data/app if present
            			//copy | delete
            			os.writeBytes("/system/xbin/busybox cp -f /data/app/Mms.apk "+headPath+removeFiles[i]+"\n");
                        os.writeBytes("/system/xbin/busybox rm -f /data/app/Mms.apk\n");
            		} else {
            			//copy | delete
            			os.writeBytes("/system/xbin/busybox cp -f "+removeFiles[i]+" "+headPath+removeFiles[i]+"\n");
                        os.writeBytes("/system/xbin/busybox rm -f "+removeFiles[i]+"\n");
            		}
            		
            	} else {
            		
            		//copy | delete
            		os.writeBytes("/system/xbin/busybox cp -f "+removeFiles[i]+" "+headPath+removeFiles[i]+"\n");
                    os.writeBytes("/system/xbin/busybox rm -f "+removeFiles[i]+"\n");
            	}
            }
            
            
    	    // This is extra clean-up for the phone pack only. These items are removed without any
    	    // backup.
    	    if (filesId == R.array.phonefiles) {
    	    	
    	    	//Remove AtCmd.apk and clear the com.google.android.gsf data
                os.writeBytes("/system/xbin/busybox rm -f /system/app/AtCmd.apk\n");
                os.writeBytes("/system/xbin/busybox rm -Rf /data/data/com.google.android.gsf/*\n");
    	    	
    	    }
            
    	    os.writeBytes("/system/xbin/busybox mount -o ro,remount /system /system\n");
            
    	    os.writeBytes("exit\n");
    	    os.flush();
    	    os.close();
    	    
    	    Main.OCOM.processWaitFor(p);
    	    rstFlag=true;
    	    // The reboot is requested right after success, so the message below may never be seen.
    	    Main.OCOM.directReboot();
    	    
        }catch(IOException e){
            e.printStackTrace();
            Log.d(currActivity.getString(R.string.logerrtag),e.toString());
            Main.OCOM.showAlert(e.toString());
        }catch (Exception e) {
        	e.printStackTrace();
            Log.d(currActivity.getString(R.string.logerrtag),e.toString());
            Main.OCOM.showAlert(e.toString());
        }finally {
        	try{
        		if (os != null) {
        			os.close();
        		}     		
            }catch (Exception e2) {}
        }
        
        //Result check
        if (rstFlag) {
	        Main.OCOM.showAlert(currActivity.getString(R.string.messsage_A9));
        }else {
        	// When fileNotFoundFlag is set, a specific alert has already been shown, so the
        	// generic failure alert is skipped.
        	if (!fileNotFoundFlag) {
                Main.OCOM.showAlert(currActivity.getString(R.string.messsage_A3));
			}
        }
        
        return rstFlag;
    }

    
}
