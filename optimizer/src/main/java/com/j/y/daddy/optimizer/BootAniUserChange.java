/*
 * Shows a dialog for replacing the system boot animation with a zip the user picks. It checks free
 * space on /system before starting the change through an OptimizeThread. The constructor sets the
 * start folder to the SD card root and creates that thread helper; BootAniUserChangeDialog then
 * wires the browse button and shows the dialog. The file listener stores the full path in
 * SelectedFilePath and the bare name in the disabled baFile field, and the OK button works from
 * that stored path.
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

public class BootAniUserChange {
    /**
     * Static, so every instance shares the context passed to the latest constructor.
     */
    private static Context currActivity = null;
    private OptimizeThread OTHREAD = null;
    private View layoutPub = null; // 여러차로 클래스 내부에서 사용하기 위한것

    private OpenDialog _FileDialog = null;

    /**
     * The constructor replaces this with the SD card root, and after each pick it becomes the
     * picked file's folder.
     */
    private String OpenDialogCurrPath = "/sdcard/";
    /**
     * Stays empty until a zip is picked; OK uses its length to tell whether a file was chosen.
     */
    private String SelectedFilePath = "";

    public BootAniUserChange(Context context, View vw) {
        currActivity = context;
        layoutPub = vw;
        OTHREAD = new OptimizeThread(currActivity);
        OpenDialogCurrPath = Common.SDCardRootPath + "/";
    }

    private OnFileSelectedListener _OnFileSelected = new OnFileSelectedListener () {
        public void onSelected(String path, String fileName) {
            _FileDialog = null;

            // 대화상자의 현재 경로를 기억 시켰다가
            // 다시 열경우 최신 위치를 로드한다.
            OpenDialogCurrPath = path;

            // An empty name changes nothing but the remembered folder. The case-sensitive suffix
            // test accepts a.zip and rejects A.ZIP with an alert.
            if(fileName.length() > 0) {
                if(fileName.endsWith("zip")) {
                    SelectedFilePath = path + fileName;
                    EditText tmpEtxt = (EditText)layoutPub.findViewById(R.id.baFile);
                    tmpEtxt.setText(fileName);
                }
                else {Main.OCOM.showAlert(R.string.message_add_001);}
            }
        }
    };

    private OnNotifyEventListener _OnCanceled = new OnNotifyEventListener () {
        public void onNotify(Object sender) {
            _FileDialog = null;
        }
    };

    @SuppressWarnings("deprecation")
    public void BootAniUserChangeDialog() {
        try {
            EditText tmpEtxt;
            // Disabled, so the path can be set only through the browse button and its listener.
            tmpEtxt = (EditText)layoutPub.findViewById(R.id.baFile); tmpEtxt.setEnabled(false);

            Button btnFile;
            btnFile = (Button)layoutPub.findViewById(R.id.btnFile1);
            btnFile.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    _FileDialog = new OpenDialog(currActivity, OpenDialogCurrPath, currActivity.getString(R.string.bootanidialog));
                    _FileDialog.setOnFileSelected(_OnFileSelected);
                    _FileDialog.setOnCanceled(_OnCanceled);
                    _FileDialog.Show();
                }
            });

            AlertDialog.Builder builder=new AlertDialog.Builder(currActivity);
            builder.setView(layoutPub);
            AlertDialog dialog = builder.create();
            dialog.setTitle(currActivity.getString(R.string.bootanidialog));
            dialog.setButton(currActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                @SuppressWarnings("deprecation")
                public void onClick(DialogInterface di, int whichButton) {
                    if(SelectedFilePath.length() > 0) {
                        long useKB = 0L, fileKB = 0L, currentKB = 0L;

                        // If the free-space query throws, useKB stays 0. That is never more than
                        // fileKB, so the not-enough-space message is shown and the change is not
                        // started.
                        try {useKB = Main.OCOM.getDiskFree("/system");} catch(Exception ex) {}

                        File fo = new File("/system/media/bootanimation.zip");
                        File f1 = new File(SelectedFilePath);
                        // Integer division rounds down: a 1,536,000-byte file gives 1500 KB. A
                        // file that no longer exists has length 0 and so gives 0 KB.
                        fileKB = f1.length() / 1024;
                        currentKB = fo.length() / 1024;

                        // The free space must be strictly greater than the file size, so a file
                        // exactly as large as the free space is refused.
                        if(useKB <= fileKB) {
                            // The file and free sizes, each followed by KB, are put into the
                            // message text before it is shown.
                            String tmpMsg = (currActivity.getString(R.string.message_add_006)).replaceAll("(FILEIZE)", fileKB + "KB").replaceAll("(FREESIZE)", useKB + "KB");
                            new AlertDialog.Builder(currActivity).setTitle(currActivity.getString(R.string.message_add_002))
                                    .setMessage(tmpMsg)
                                    .setPositiveButton(currActivity.getString(R.string.ok),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {dialog.dismiss();}
                                            }).show();
                        } else {
                            new AlertDialog.Builder(currActivity)
                            .setTitle(currActivity.getString(R.string.message_add_003))
                            .setMessage(currActivity.getString(R.string.message_add_005))
                            .setPositiveButton(currActivity.getString(R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Starts the change with the chosen path, and only after
                                        // the user confirms this second dialog.
                                        OTHREAD.ExcuteBootAniUserChangeThread(SelectedFilePath, false);
                                    }
                                })
                            .setNegativeButton(currActivity.getString(R.string.cancel),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                            .show();
                        }
                    }
                    else {Main.OCOM.showAlert(R.string.message_add_004);}
                }
            });
            // Cancel only dismisses the dialog and keeps the chosen path for this instance.
            dialog.setButton2(currActivity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface di, int whichButton) {di.dismiss();}
            });
            dialog.show();

        } catch(Exception e) {Log.d(currActivity.getString(R.string.logerrtag), e.toString());Main.OCOM.showAlert(e.toString());}
    }
}
