/*
 * Shows a dialog in which two APK files are chosen through OpenDialog, each button feeding its own
 * listener. The listeners store the full paths in SelectedFilePath and SelectedFilePath2, fill the
 * matching field and remember the folder for the next dialog. On OK the combined size is compared
 * with the free space on /system, and after confirmation both paths go to
 * OptimizeThread.ExcuteSysContactsUserChangeThread under the names Contacts.apk and Phone.apk.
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

public class DialerUserChange{
    
    // ****************************************************************************
    // Focal Controls
    // ****************************************************************************
    private static Context currActivity = null; 
    /**
     * Created in the constructor with the same context, and used once the user confirms the
     * change.
     */
    private OptimizeThread OTHREAD = null;                  // OptimizeThread
    private View layoutPub = null;                     // Layout
    /**
     * Refers to the file dialog only while it is open; each listener sets it back to null.
     */
    private OpenDialog _FileDialog = null;                                      // Custom File Dialog Class
    /**
     * Replaced in the constructor by the SD card root, then by the folder of each selection, so a
     * new file dialog opens where the previous one ended.
     */
    private String OpenDialogCurrPath = "/sdcard/";                             // File Path
    /**
     * Full path of the first chosen APK; it stays empty until a selection is made, and empty
     * counts as not chosen in the OK check.
     */
    private String SelectedFilePath = "";
    /**
     * Full path of the second chosen APK, filled only by the second listener.
     */
    private String SelectedFilePath2 = "";

    // ****************************************************************************
    // Common Functions
    // ****************************************************************************
    public DialerUserChange(Context context,View inflater){
        // Assigned through this, but the field is static, so every instance shares the most recent
        // context.
        this.currActivity = context;
        this.layoutPub = inflater;
        this.OTHREAD = new OptimizeThread(this.currActivity);
        OpenDialogCurrPath = Common.SDCardRootPath + "/";
    }

    public void DialerUserChangeDialog(){
        // The path fields are display only and change solely through the file dialog listeners.
        try{
            ((EditText)layoutPub.findViewById(R.id.diaFile)).setEnabled(false);
            ((EditText)layoutPub.findViewById(R.id.diaFile2)).setEnabled(false);
            
            /** Button Event */
            ((Button)layoutPub.findViewById(R.id.btnFile1)).setOnClickListener(new Button.OnClickListener() {
                // Both buttons open a fresh OpenDialog at the remembered folder and differ only in
                // which listener receives the choice.
                public void onClick(View v) {
                    _FileDialog = new OpenDialog(currActivity,OpenDialogCurrPath,currActivity.getString(R.string.dialerdialog));
                    _FileDialog.setOnFileSelected(_OnFileSelected);
                    _FileDialog.setOnCanceled(_OnCanceled);
                    _FileDialog.Show();
                }
            });
            ((Button)layoutPub.findViewById(R.id.btnFile2)).setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {
                    _FileDialog = new OpenDialog(currActivity,OpenDialogCurrPath,currActivity.getString(R.string.dialerdialog));
                    _FileDialog.setOnFileSelected(_OnFileSelected2);
                    _FileDialog.setOnCanceled(_OnCanceled);
                    _FileDialog.Show();
                }
            });
            
            /** View Setting */
            AlertDialog.Builder builder = new AlertDialog.Builder(currActivity);
            builder.setView(layoutPub);
            AlertDialog dialog = builder.create();
            dialog.setTitle(currActivity.getString(R.string.dialerdialog));
            dialog.setButton(currActivity.getString(R.string.ok), new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog,int which){
                    // OK is refused only when neither file is chosen; if just one is chosen, the
                    // other path stays empty.
                    if(SelectedFilePath.length() <= 0 && SelectedFilePath2.length() <= 0){
                        //Not Selected Apk Package
                        Main.OCOM.showAlert(R.string.message_add_019);
                    }else{
                        // If getDiskFree throws, useKB stays 0, and the check below then always
                        // reports too little space.
                        long useKB = 0;
                        try{
                            useKB = Main.OCOM.getDiskFree("/system");
                        }catch(Exception e1){
                            // Ignore
                        }
                        
                        // An empty path gives a File whose length is 0, so a file that was not
                        // chosen adds nothing to the total.
                        File contactsFile = new File(SelectedFilePath);
                        // Integer division, so a file of 1536000 bytes counts as 1500 KB.
                        long contactsKB = contactsFile.length() / 1024;
                        File phoneFile = new File(SelectedFilePath2);
                        long phoneKB = phoneFile.length() / 1024;
                        // Both files go to /system, so their sizes together are compared with the
                        // free space, as the message reports them.
                        if(useKB <= contactsKB + phoneKB){
                            //Not enough free space
                            String tmpMsg = currActivity.getString(R.string.message_add_006);
                            // The pattern is a regular expression, so the parentheses form a group
                            // and only the word FILEIZE itself is replaced, for example with
                            // "1500KB".
                            tmpMsg = tmpMsg.replaceAll("(FILEIZE)", contactsKB + phoneKB +"KB");
                            tmpMsg = tmpMsg.replaceAll("(FREESIZE)", useKB +"KB");
                            new AlertDialog.Builder(currActivity)
                                .setTitle(currActivity.getString(R.string.message_add_002))
                                .setMessage(tmpMsg)
                                .setPositiveButton(currActivity.getString(R.string.ok),new DialogInterface.OnClickListener(){
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).show();
                        }else{
                            new AlertDialog.Builder(currActivity)
                                .setTitle(currActivity.getString(R.string.message_add_009))
                                .setMessage(currActivity.getString(R.string.message_add_008))
                                .setPositiveButton(currActivity.getString(R.string.ok),new DialogInterface.OnClickListener(){
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Both paths are passed as they stand, including an empty
                                        // one when only one file was chosen.
                                        OTHREAD.ExcuteSysContactsUserChangeThread(SelectedFilePath,"Contacts.apk",SelectedFilePath2,"Phone.apk",false);
                                    }
                                }).setNegativeButton(currActivity.getString(R.string.cancel),new DialogInterface.OnClickListener(){
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).show();
                        }
                    }
                }
            });
            dialog.setButton2(currActivity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int which){
                    dialog.dismiss();
                }
            });
            dialog.show();
        }catch(Exception e){
            Log.d(currActivity.getString(R.string.logerrtag),e.toString());
            Main.OCOM.showAlert(e.toString());
        }
    }
    
// ****************************************************************************
// ****************************************************************************
//      ---   FILE DIALOG   ---
// ****************************************************************************
// ****************************************************************************
    private OnFileSelectedListener _OnFileSelected = new OnFileSelectedListener() {
        // Remembers the folder for the next dialog. A name ending in "apk" (case-sensitive) is
        // stored as the joined path and shown in the field; other names raise an alert, and an
        // empty name changes nothing else.
        public void onSelected(String sFilePath, String sFileName){
            _FileDialog = null;
            OpenDialogCurrPath = sFilePath;
            if (sFileName.length() > 0) {
                if(sFileName.endsWith("apk") == true){
                    SelectedFilePath = sFilePath + sFileName;
                    ((EditText)layoutPub.findViewById(R.id.diaFile)).setText(sFileName);
                }else{
                    //Not Apk!
                    Main.OCOM.showAlert(R.string.message_add_007);
                }
            }
        }       
    };

    private OnFileSelectedListener _OnFileSelected2 = new OnFileSelectedListener() {
        // Same as the first listener, but it fills SelectedFilePath2 and the diaFile2 field.
        public void onSelected(String sFilePath, String sFileName){
            _FileDialog = null;
            OpenDialogCurrPath = sFilePath;
            if (sFileName.length() > 0) {
                if(sFileName.endsWith("apk") == true){
                    SelectedFilePath2 = sFilePath + sFileName;
                    ((EditText)layoutPub.findViewById(R.id.diaFile2)).setText(sFileName);
                }else{
                    //Not Apk!
                    Main.OCOM.showAlert(R.string.message_add_007);
                }
            }
        }       
    };
    
    private OnNotifyEventListener _OnCanceled = new OnNotifyEventListener() {
        // Cancelling only drops the dialog reference; the folder and the chosen paths stay as they
        // were.
        public void onNotify(Object sender) {
            _FileDialog = null;
        }
    };
}
