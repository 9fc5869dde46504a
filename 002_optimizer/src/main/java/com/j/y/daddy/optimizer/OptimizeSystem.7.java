package com.j.y.daddy.optimizer;

import android.content.Context;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

public class OptimizeSystem {
    private Context currActivity = null;

    private boolean goSystemRestore(int int_title, int int_sdpath, int int_defaults, int int_titlelayout, int int_packet) {
        boolean rstFlag = false;
        boolean fileFlag = false;
        String notExistFile = "";
        DataOutputStream os = null;
        String[] sdfiles = currActivity.getResources().getStringArray(int_defaults);
        try {
            if (!Main.OCOM.CheckSD()) {
                fileFlag = true;
                Main.OCOM.showAlert(currActivity.getString(R.string.sdcardnotready));
            } else {
                String headFilePath = Common.SDCardRootPath + currActivity.getString(R.string.C_MOT_SDCARD_RESTORE_PATH) + "/" + currActivity.getString(int_sdpath);
                // Check that every restore file exists on the SD card.
                for (int i = 0; i < sdfiles.length; i++) {
                    File chkFile = new File(headFilePath + sdfiles[i]);
                    if (!chkFile.exists()) {
                        fileFlag = true;
                        notExistFile = headFilePath + sdfiles[i];
                        break;
                    }
                }
                if (fileFlag) {
                    fileFlag = true;
                    Main.OCOM.showAlert("File not found!\n" + notExistFile);
                } else {
                    Process p = Runtime.getRuntime().exec("su");
                    os = new DataOutputStream(p.getOutputStream());
                    os.writeBytes("/system/xbin/busybox mount -o rw,remount /system /system\n");
                    for (int i = 0; i < sdfiles.length; i++) {
                        os.writeBytes("/system/xbin/busybox cp -f " + headFilePath + sdfiles[i] + " " + sdfiles[i] + "\n");
                    }
                    os.writeBytes("/system/xbin/busybox mount -o ro,remount /system /system\n");
                    os.writeBytes("exit\n");
                    os.flush();
                    os.close();
                    Main.OCOM.processWaitFor(p);
                    rstFlag = true;
                    Main.OCOM.directReboot();                    
                }
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
            Log.d(currActivity.getString(R.string.logerrtag), ioe.toString());
            Main.OCOM.showAlert(ioe.toString());
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(currActivity.getString(R.string.logerrtag), e.toString());
            Main.OCOM.showAlert(e.toString());
        } finally {
            if (os != null) try {
                os.close();
            } catch (Exception err) {
            }
        }
        if (rstFlag) {
            Main.OCOM.showAlert(currActivity.getString(R.string.messsage_A9));
        } else {
            if (!fileFlag) Main.OCOM.showAlert(currActivity.getString(R.string.messsage_A3));
        }
        return rstFlag;
    }

    /**
     * Checks the APP2SD state.
     * Returns 0 if not installed, 1 if installed but no SD partition is mounted, 2 if installed and mounted.
     * */
    public int checkAPP2SD() {
        int rstFlag = 0;
        try {
            File chkFile1 = new File("/system/lib/modules/ext2.ko");
            File chkFile2 = new File("/system/lib/modules/ext3.ko");
            File chkFile3 = new File("/system/lib/modules/ext4.ko");
            File chkFile4 = new File(Common.SCRIPT_DIR_PATH+"/04.app2sd.sh");
            File chkFile5 = new File(Common.SCRIPT_DIR_PATH+"/04.mountsd.sh");
            if ((chkFile1.exists() || chkFile2.exists() || chkFile3.exists())
                && (chkFile4.exists() || chkFile5.exists())) {
                long sdsize = Main.OCOM.getDiskFree("/sddata");
                long extsize = Main.OCOM.getDiskFree("/sd-ext");
                if (sdsize>0 || extsize>0) {
                    rstFlag = 2;
                } else {
                    rstFlag = 1;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(currActivity.getString(R.string.logerrtag), e.toString());
        }
        return rstFlag;
    }
    /**
     * Installs the APP2SD modules and script, then asks for a reboot.
     * */
    public boolean ExecuteAPP2SD(boolean dialogFlag) {
        boolean rstFlag = false;
        DataOutputStream os = null;
        String appLibPath = Common.DataRootPath+"/data/"+Common.PkgName+"/";
        
        try {
            long kernelval = Main.OCOM.KernelInfo();
            Process p = Runtime.getRuntime().exec("su");
            os = new DataOutputStream(p.getOutputStream());
            os.writeBytes("/system/xbin/busybox mount -o rw,remount /system /system\n");
            if (kernelval<=2629) { // kernel 2.6.29 or older
                //assets > data/data/apppkgname/
                Main.OCOM.createFileFromAssets("APP2SD/K_2_6_29/ext2.ko",appLibPath+"ext2.ko");
                Main.OCOM.createFileFromAssets("APP2SD/K_2_6_29/ext3.ko",appLibPath+"ext3.ko");
                Main.OCOM.createFileFromAssets("APP2SD/K_2_6_29/jbd.ko",appLibPath+"jbd.ko");
                os.writeBytes("/system/xbin/busybox cp -f "+appLibPath+"ext2.ko /system/lib/modules/ext2.ko\n");
                os.writeBytes("/system/xbin/busybox cp -f "+appLibPath+"ext3.ko /system/lib/modules/ext3.ko\n");
                os.writeBytes("/system/xbin/busybox cp -f "+appLibPath+"jbd.ko  /system/lib/modules/jbd.ko\n");
                os.writeBytes("/system/xbin/busybox cp -f "+appLibPath+"04.app2sd.sh "+Common.SCRIPT_DIR_PATH+"/04.app2sd.sh\n");
            } else {
                //assets > data/data/apppkgname/
                Main.OCOM.createFileFromAssets("APP2SD/K_2_6_32/ext2.ko",appLibPath+"ext2.ko");
                Main.OCOM.createFileFromAssets("APP2SD/K_2_6_32/ext3.ko",appLibPath+"ext3.ko");
                Main.OCOM.createFileFromAssets("APP2SD/K_2_6_32/ext4.ko",appLibPath+"ext4.ko");
                Main.OCOM.createFileFromAssets("APP2SD/K_2_6_32/jbd.ko",appLibPath+"jbd.ko");
                Main.OCOM.createFileFromAssets("APP2SD/K_2_6_32/jbd2.ko",appLibPath+"jbd2.ko");
                os.writeBytes("/system/xbin/busybox cp -f "+appLibPath+"ext2.ko /system/lib/modules/ext2.ko\n");
                os.writeBytes("/system/xbin/busybox cp -f "+appLibPath+"ext3.ko /system/lib/modules/ext3.ko\n");
                os.writeBytes("/system/xbin/busybox cp -f "+appLibPath+"ext4.ko /system/lib/modules/ext4.ko\n");
                os.writeBytes("/system/xbin/busybox cp -f "+appLibPath+"jbd.ko  /system/lib/modules/jbd.ko\n");
                os.writeBytes("/system/xbin/busybox cp -f "+appLibPath+"jbd2.ko  /system/lib/modules/jbd2.ko\n");
                os.writeBytes("/system/xbin/busybox cp -f "+appLibPath+"04.app2sd.sh "+Common.SCRIPT_DIR_PATH+"/04.app2sd.sh\n");
            }
            Main.OCOM.createFileFromAssets("APP2SD/04.app2sd.sh",appLibPath+"04.app2sd.sh");
            os.writeBytes("/system/xbin/busybox chmod 644 /system/lib/modules/*\n");
            os.writeBytes("/system/xbin/busybox chmod 755 "+Common.SCRIPT_DIR_PATH+"/*\n");
            os.writeBytes("/system/xbin/busybox rm -f "+appLibPath+"04.app2sd.sh\n");
            os.writeBytes("/system/xbin/busybox rm -f "+appLibPath+"jbd.ko\n");
            os.writeBytes("/system/xbin/busybox rm -f "+appLibPath+"ext2.ko\n");
            os.writeBytes("/system/xbin/busybox rm -f "+appLibPath+"ext3.ko\n");
            os.writeBytes("/system/xbin/busybox rm -f "+appLibPath+"ext4.ko\n");
            os.writeBytes("/system/xbin/busybox rm -f "+appLibPath+"jbd2.ko\n");
            os.writeBytes("/system/xbin/busybox mount -o ro,remount /system /system\n");
            os.writeBytes("exit\n");
            os.flush();
            os.close();
            Main.OCOM.processWaitFor(p);
            rstFlag = true;
            Main.OCOM.goRebootConfirm("reboot", currActivity.getString(R.string.messsage_AU));
        } catch (IOException ioe) {
            ioe.printStackTrace();
            Log.d(currActivity.getString(R.string.logerrtag), ioe.toString());
            Main.OCOM.showAlert(ioe.toString());
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(currActivity.getString(R.string.logerrtag), e.toString());
            Main.OCOM.showAlert(e.toString());
        } finally {
            if (os != null) try {
                os.close();
            } catch (Exception err) {
            }
        }
        if (rstFlag) {
            
        } else {
            Main.OCOM.showAlert(currActivity.getString(R.string.messsage_A3));
        }
        return rstFlag;
    }
    
    /**
     * One-click APP2SD install. Returns null on success, otherwise a message.
     * */
    public String ExecuteOneClickAPP2SD() {
        boolean rstFlag = false;
        String msg_str = "";
        DataOutputStream os = null;
        String appLibPath = Common.DataRootPath+"/data/"+Common.PkgName+"/";
        try {
            long kernelval = Main.OCOM.KernelInfo();
            if (kernelval<=2629) { // kernel 2.6.29 or older
                //assets > data/data/apppkgname/
                Main.OCOM.createFileFromAssets("APP2SD/K_2_6_29/ext2.ko",appLibPath+"ext2.ko");
                Main.OCOM.createFileFromAssets("APP2SD/K_2_6_29/ext3.ko",appLibPath+"ext3.ko");
                Main.OCOM.createFileFromAssets("APP2SD/K_2_6_29/ext4.ko",appLibPath+"ext4.ko");
                Main.OCOM.createFileFromAssets("APP2SD/K_2_6_29/jbd.ko",appLibPath+"jbd.ko");
                Main.OCOM.createFileFromAssets("APP2SD/K_2_6_29/jbd2.ko",appLibPath+"jbd2.ko");
            } else {
                //assets > data/data/apppkgname/
                Main.OCOM.createFileFromAssets("APP2SD/K_2_6_32/ext2.ko",appLibPath+"ext2.ko");
                Main.OCOM.createFileFromAssets("APP2SD/K_2_6_32/ext3.ko",appLibPath+"ext3.ko");
                Main.OCOM.createFileFromAssets("APP2SD/K_2_6_32/ext4.ko",appLibPath+"ext4.ko");
                Main.OCOM.createFileFromAssets("APP2SD/K_2_6_32/jbd.ko",appLibPath+"jbd.ko");
                Main.OCOM.createFileFromAssets("APP2SD/K_2_6_32/jbd2.ko",appLibPath+"jbd2.ko");
            }
            Main.OCOM.createFileFromAssets("APP2SD/04.app2sd.sh",appLibPath+"04.app2sd.sh");
            
            Process p = Runtime.getRuntime().exec("su");
            os = new DataOutputStream(p.getOutputStream());
            os.writeBytes("/system/xbin/busybox mount -o rw,remount /system /system\n");
            os.writeBytes("/system/xbin/busybox cp -f "+appLibPath+"ext2.ko /system/lib/modules/ext2.ko\n");
            os.writeBytes("/system/xbin/busybox cp -f "+appLibPath+"ext3.ko /system/lib/modules/ext3.ko\n");
            os.writeBytes("/system/xbin/busybox cp -f "+appLibPath+"ext4.ko /system/lib/modules/ext4.ko\n");
            os.writeBytes("/system/xbin/busybox cp -f "+appLibPath+"jbd.ko  /system/lib/modules/jbd.ko\n");
            os.writeBytes("/system/xbin/busybox cp -f "+appLibPath+"jbd2.ko  /system/lib/modules/jbd2.ko\n");
            os.writeBytes("/system/xbin/busybox cp -f "+appLibPath+"04.app2sd.sh "+Common.SCRIPT_DIR_PATH+"/04.app2sd.sh\n");
            os.writeBytes("/system/xbin/busybox chmod 644 /system/lib/modules/*\n");
            os.writeBytes("/system/xbin/busybox chmod 755 "+Common.SCRIPT_DIR_PATH+"/*\n");
            os.writeBytes("/system/xbin/busybox rm -f "+appLibPath+"04.app2sd.sh\n");
            os.writeBytes("/system/xbin/busybox rm -f "+appLibPath+"jbd.ko\n");
            os.writeBytes("/system/xbin/busybox rm -f "+appLibPath+"ext2.ko\n");
            os.writeBytes("/system/xbin/busybox rm -f "+appLibPath+"ext3.ko\n");
            os.writeBytes("/system/xbin/busybox rm -f "+appLibPath+"ext4.ko\n");
            os.writeBytes("/system/xbin/busybox rm -f "+appLibPath+"jbd2.ko\n");
            os.writeBytes("/system/xbin/busybox mount -o ro,remount /system /system\n");
            os.writeBytes("exit\n");
            os.flush();
            os.close();
            Main.OCOM.processWaitFor(p);
            rstFlag = true;
        } catch (IOException ioe) {
            ioe.printStackTrace();
            Log.d(currActivity.getString(R.string.logerrtag), ioe.toString());
            msg_str = ioe.toString();
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(currActivity.getString(R.string.logerrtag), e.toString());
            msg_str = e.toString();
        } finally {
            if (os != null) try {
                os.close();
            } catch (Exception err) {
            }
        }
        if (rstFlag) {
            msg_str = null;
        } else {
            if (!msg_str.equals("")) msg_str = currActivity.getString(R.string.messsage_A3);
        }
        return msg_str;
    }
}
