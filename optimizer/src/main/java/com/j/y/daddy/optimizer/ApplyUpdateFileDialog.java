/*
 * Builds and shows a dialog in which the user picks up to three zip files, one per slot, and then
 * confirms them for the recovery updater. The constructor chooses the starting folder from the
 * recovery flag, and ApplyUpdateFileSelectDialog must then be called to wire the three browse
 * buttons and show the dialog. Each browse button opens an OpenDialog. Its selection listener
 * writes the full path into that slot of SelectedFilePath and the bare name into the matching
 * EditText. The OK button lists the chosen names, asks for confirmation, and passes the whole
 * three-slot array, empty slots included, to Main.goRecoveryUpdaterDialog.
 */
package com.j.y.daddy.optimizer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class ApplyUpdateFileDialog {
    /**
     * Static, so it is shared by every instance and holds the context passed to the latest
     * constructor.
     */
    private static Context currActivity = null;
    private View layoutPub = null; // 여러차로 클래스 내부에서 사용하기 위한것
    private View layoutPub2 = null; // 여러차로 클래스 내부에서 사용하기 위한것

    private OpenDialog _FileDialog = null;

    /**
     * Folder that each browse dialog opens in. All three buttons share it, so picking a file for
     * one slot makes the next browse, for any slot, start in that folder.
     */
    private String OpenDialogCurrPath = "/sdcard/OpenRecovery/updates/";
    /**
     * One full path per slot: index 0 to 2 matches btnFile1 to btnFile3 and baFile1 to baFile3. An
     * empty string means the slot is unused.
     */
    private String[] SelectedFilePath = new String[3];

    private String RCV_NOW = null;

    public ApplyUpdateFileDialog(Context context, View vw, String RecoveryFlag) {
        currActivity = context;
        layoutPub = vw;
        // The flag is upper-cased here and later passed on in that form, and a null flag throws
        // NullPointerException. Only CWM, in any letter case, starts browsing at the SD card root.
        // Any other value starts in OpenRecovery/updates under it.
        RCV_NOW = RecoveryFlag.toUpperCase();
        if(RCV_NOW.toUpperCase().equals("CWM")) {
            OpenDialogCurrPath = Common.SDCardRootPath + "/";
        } else {
            OpenDialogCurrPath = Common.SDCardRootPath + "/OpenRecovery/updates/";
        }

        // Slots start empty rather than null, so the length checks on OK work before any file has
        // been chosen.
        for(int i = 0; i < SelectedFilePath.length; i++) {SelectedFilePath[i] = "";}
    }

    private OnFileSelectedListener _OnFileSelected1 = new OnFileSelectedListener () {
        public void onSelected(String path, String fileName) {
            // The picker has reported back, so its reference is dropped; each button click creates
            // a new one.
            _FileDialog = null;

            // 대화상자의 현재 경로를 기억 시켰다가
            // 다시 열경우 최신 위치를 로드한다.
            OpenDialogCurrPath = path;

            // An empty name leaves the slot unchanged, although the folder is still remembered.
            // The suffix test is case-sensitive, so a.zip is accepted and A.ZIP brings up the
            // alert.
            if(fileName.length() > 0) {
                if(fileName.endsWith("zip")) {
                    SelectedFilePath[0] = path + fileName;
                    EditText tmpEtxt = (EditText)layoutPub.findViewById(R.id.baFile1);
                    tmpEtxt.setText(fileName);
                }
                else {Main.OCOM.showAlert(R.string.message_add_058);}
            }
        }
    };

    /**
     * Same steps as the first listener, but fills slot 1 and the baFile2 field.
     */
    private OnFileSelectedListener _OnFileSelected2 = new OnFileSelectedListener () {
        public void onSelected(String path, String fileName) {
            _FileDialog = null;

            // 대화상자의 현재 경로를 기억 시켰다가
            // 다시 열경우 최신 위치를 로드한다.
            OpenDialogCurrPath = path;

            if(fileName.length() > 0) {
                if(fileName.endsWith("zip")) {
                    SelectedFilePath[1] = path + fileName;
                    EditText tmpEtxt = (EditText)layoutPub.findViewById(R.id.baFile2);
                    tmpEtxt.setText(fileName);
                }
                else {Main.OCOM.showAlert(R.string.message_add_058);}
            }
        }
    };

    /**
     * Same steps again, for slot 2 and the baFile3 field.
     */
    private OnFileSelectedListener _OnFileSelected3 = new OnFileSelectedListener () {
        public void onSelected(String path, String fileName) {
            _FileDialog = null;

            // 대화상자의 현재 경로를 기억 시켰다가
            // 다시 열경우 최신 위치를 로드한다.
            OpenDialogCurrPath = path;

            if(fileName.length() > 0) {
                if(fileName.endsWith("zip")) {
                    SelectedFilePath[2] = path + fileName;
                    EditText tmpEtxt = (EditText)layoutPub.findViewById(R.id.baFile3);
                    tmpEtxt.setText(fileName);
                }
                else {Main.OCOM.showAlert(R.string.message_add_058);}
            }
        }
    };

    /**
     * One listener serves all three pickers. Cancelling only drops the picker reference and leaves
     * every slot and the remembered folder unchanged.
     */
    private OnNotifyEventListener _OnCanceled = new OnNotifyEventListener () {
        public void onNotify(Object sender) {
            _FileDialog = null;
        }
    };

    public void ApplyUpdateFileSelectDialog() {
        try {
            EditText tmpEtxt;
            // The name fields are disabled, so a slot can be filled only through its browse button
            // and the matching listener.
            tmpEtxt = (EditText)layoutPub.findViewById(R.id.baFile1); tmpEtxt.setEnabled(false);
            tmpEtxt = (EditText)layoutPub.findViewById(R.id.baFile2); tmpEtxt.setEnabled(false);
            tmpEtxt = (EditText)layoutPub.findViewById(R.id.baFile3); tmpEtxt.setEnabled(false);

            Button btnFile;
            btnFile = (Button)layoutPub.findViewById(R.id.btnFile1);
            btnFile.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    _FileDialog = new OpenDialog(currActivity, OpenDialogCurrPath, currActivity.getString(R.string.message_add_051));
                    _FileDialog.setOnFileSelected(_OnFileSelected1);
                    _FileDialog.setOnCanceled(_OnCanceled);
                    _FileDialog.Show();
                }
            });
            btnFile = (Button)layoutPub.findViewById(R.id.btnFile2);
            btnFile.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    _FileDialog = new OpenDialog(currActivity, OpenDialogCurrPath, currActivity.getString(R.string.message_add_051));
                    _FileDialog.setOnFileSelected(_OnFileSelected2);
                    _FileDialog.setOnCanceled(_OnCanceled);
                    _FileDialog.Show();
                }
            });
            btnFile = (Button)layoutPub.findViewById(R.id.btnFile3);
            btnFile.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    _FileDialog = new OpenDialog(currActivity, OpenDialogCurrPath, currActivity.getString(R.string.message_add_051));
                    _FileDialog.setOnFileSelected(_OnFileSelected3);
                    _FileDialog.setOnCanceled(_OnCanceled);
                    _FileDialog.Show();
                }
            });

            AlertDialog.Builder builder=new AlertDialog.Builder(currActivity);
            builder.setView(layoutPub);
            AlertDialog dialog = builder.create();
            dialog.setTitle(currActivity.getString(R.string.message_add_050));
            dialog.setButton(currActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface di, int whichButton) {
                    // At least one slot must hold a path. Otherwise an alert is shown and nothing
                    // is passed on.
                    if(SelectedFilePath[0].length() > 0 || SelectedFilePath[1].length() > 0 || SelectedFilePath[2].length() > 0) {
                        String[] SFPArr;
                        String SelectedFilePathMsg = "";
                        int idx = 0;
                        // Numbers only the filled slots, in slot order, and keeps only the text
                        // after the last slash. Example: slots {"", "/sdcard/a.zip",
                        // "/sdcard/b.zip"} give "[1] a.zip" and "[2] b.zip" on separate lines.
                        for(int i = 0; i < SelectedFilePath.length; i++) {
                            if(SelectedFilePath[i] == null) {SelectedFilePath[i] = "";}
                            if(SelectedFilePath[i].trim().equals("") == false) {
                                idx = idx + 1;
                                SFPArr = SelectedFilePath[i].split("/");
                                if(idx > 1) {SelectedFilePathMsg = SelectedFilePathMsg + "\n";}
                                SelectedFilePathMsg = SelectedFilePathMsg + "[" + idx + "] " + SFPArr[SFPArr.length - 1];
                            }
                        }

                        // FILEPATH in the message text is replaced by the list, taken literally, so
                        // a backslash or dollar sign in a file name is shown as it is.
                        String msg = (currActivity.getString(R.string.message_add_060)).replace("FILEPATH", SelectedFilePathMsg);
                        new AlertDialog.Builder(currActivity)
                                .setTitle(currActivity.getString(R.string.message_add_050))
                                .setMessage(msg)
                                .setPositiveButton(currActivity.getString(R.string.ok),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // The whole array is passed, so the receiver sees
                                                // empty strings for unused slots, and its indexes
                                                // match the buttons rather than the numbering in the
                                                // message.
                                                Main.goRecoveryUpdaterDialog(SelectedFilePath, R.string.message_add_050, R.string.message_add_052, RCV_NOW);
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
                    else {Main.OCOM.showAlert(R.string.message_add_059);}
                }
            });
            // Cancel only dismisses the dialog; chosen paths stay in SelectedFilePath for as long
            // as this instance lives.
            dialog.setButton2(currActivity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface di, int whichButton) {di.dismiss();}
            });
            dialog.show();
        } catch(Exception e) {Log.d(currActivity.getString(R.string.logerrtag), e.toString());Main.OCOM.showAlert(e.toString());}
    }
}
