package com.j.y.daddy.optimizer;
import android.content.Context;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

public class OptimizeSystem {

    private Context currActivity = null;

    public String PowerOffAniUserChange(String filepath, boolean msgFlag) {
        String resultString = "";
        boolean rstFlag = false;
        Process process = null;
        DataOutputStream os = null;
        try {
            process = Runtime.getRuntime().exec("su");
            os = new DataOutputStream(process.getOutputStream());
            os.writeBytes("/system/xbin/busybox mount -o rw,remount /system /system\n");
            // 複製檔案 (路徑以單引號包住, 避免被 shell 解譯)
            StringBuffer chgFilePath = new StringBuffer();
            chgFilePath.append("/system/xbin/busybox cp -f ");
            chgFilePath.append("'" + String.valueOf(filepath).replace("'", "'\\''") + "'");
            chgFilePath.append(" /system/media/poweroffanimation.zip\n");
            os.write(chgFilePath.toString().getBytes());
            os.writeBytes("/system/xbin/busybox chmod 644 /system/media/poweroffanimation.zip\n");
            os.writeBytes("/system/xbin/busybox mount -o ro,remount /system /system\n");
            os.writeBytes("exit\n");
            os.flush();
            os.close();
            // 等待直到程式執行完畢
            Main.OCOM.processWaitFor(process);
            rstFlag = true;
        } catch (IOException e) {
            e.printStackTrace();
            Log.d(currActivity.getString(R.string.logerrtag), e.toString());
            resultString = e.toString();
            rstFlag = false;
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(currActivity.getString(R.string.logerrtag), e.toString());
            resultString = e.toString();
            rstFlag = false;
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (Exception e) {
                }
            }
        }
        // 回傳結果訊息
        if (rstFlag) {
            resultString = null;
        } else {
            if ((resultString != null) && (resultString.equals(""))) {
                resultString = currActivity.getString(R.string.messsage_A3);
            }
        }
        return resultString;
    }

    public String SysContactsUserChange(String chgApkFilePath, String sysAppApkName, String chgApkFilePath2, String sysAppApkName2, boolean msgFlag) {
        boolean contactrst = false;
        boolean rebootFlag = true;
        String resultString = null;

        if ((chgApkFilePath.length() > 0) && (chgApkFilePath2.length() > 0)) {
            rebootFlag = false;
        }
        if ((chgApkFilePath.length() > 0) && (contactrst == false)) {
            resultString = SysAppUserChange(chgApkFilePath, "Contacts.apk", false, rebootFlag);
        }
        if ((chgApkFilePath2.length() > 0) && (resultString == null)) {
            resultString = SysAppUserChange(chgApkFilePath2, "Phone.apk", false, true);
        }
        return resultString;
    }

    public String SysAppUserChange(String chgApkFilePath, String sysAppApkName, boolean msgFlag) {
        return SysAppUserChange(chgApkFilePath, sysAppApkName, msgFlag, true);
    }

    public String SysAppUserChange(String chgApkFilePath, String sysAppApkName, boolean msgFlag, boolean rebootFlag) {
        boolean rstFlag = false;
        String resultString = null;
        Process process = null;
        DataOutputStream os = null;
        try {
            process = Runtime.getRuntime().exec("su");
            os = new DataOutputStream(process.getOutputStream());
            os.writeBytes("/system/xbin/busybox mount -o rw,remount /system /system\n");
            // 複製檔案 (路徑以單引號包住, 避免被 shell 解譯)
            StringBuffer chgFilePath = new StringBuffer();
            chgFilePath.append("/system/xbin/busybox cp -f ");
            chgFilePath.append("'" + String.valueOf(chgApkFilePath).replace("'", "'\\''") + "'");
            chgFilePath.append(" " + shellQuote("/system/" + sysAppApkName) + "\n");
            os.write(chgFilePath.toString().getBytes());
            os.writeBytes("/system/xbin/busybox chmod 644 " + shellQuote("/system/" + sysAppApkName) + "\n");
            os.writeBytes("/system/xbin/busybox mv -f " + shellQuote("/system/" + sysAppApkName) + " " + shellQuote("/system/app/" + sysAppApkName) + "\n");
            os.writeBytes("/system/xbin/busybox mount -o ro,remount /system /system\n");
            os.writeBytes("exit\n");
            os.flush();
            os.close();
            // 等待直到程式執行完畢
            Main.OCOM.processWaitFor(process);
            rstFlag = true;
            Main.OCOM.goHotReboot();
        } catch (IOException e) {
            e.printStackTrace();
            Log.d(currActivity.getString(R.string.logerrtag), e.toString());
            resultString = e.toString();
            rstFlag = false;
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(currActivity.getString(R.string.logerrtag), e.toString());
            resultString = e.toString();
            rstFlag = false;
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (Exception e) {
                }
            }
        }
        // 回傳結果訊息
        if (rstFlag) {
            resultString = null;
        } else {
            resultString = currActivity.getString(R.string.messsage_A3);
        }
        return resultString;
    }

    public boolean CheckPatchPackFiles(int did, String fileHeadName) {
        boolean rstFlag = false;
        boolean dirFlag = false;
        boolean fileFlag = false;
        final String extTar = currActivity.getString(R.string.EXT_TAR).toString();
        final String extGz = currActivity.getString(R.string.EXT_GZ).toString();
        final String tarDir = Common.SDCardRootPath + currActivity.getString(did);
        // 查找壓縮目錄
        File dirFile = new File(tarDir);
        if (dirFile.exists() && dirFile.isDirectory()) {
            dirFlag = true;
        }
        // 查找壓縮目錄裡面是否有壓縮檔案
        if (dirFlag) {
            // 尋找tar.gz壓縮檔
            String tarFile = tarDir + "/" + fileHeadName + "." + extTar + "." + extGz;
            File gzPackFile = new File(tarFile);
            if (gzPackFile.exists()) {
                fileFlag = true;
            }
            // 尋找tar
            tarFile = tarDir + "/" + fileHeadName + "." + extTar;
            File tarPackFile = new File(tarFile);
            if (tarPackFile.exists()) {
                fileFlag = true;
            }
        }
        if ((dirFlag & fileFlag)) {
            rstFlag = true;
        }
        return rstFlag;
    }

    public boolean CheckPatchPackFiles(String dirPath, String fileHeadName) {
        boolean rstFlag = false;
        boolean dirFlag = false;
        boolean fileFlag = false;
        final String extTar = currActivity.getString(R.string.EXT_TAR).toString();
        final String extGz = currActivity.getString(R.string.EXT_GZ).toString();
        final String tarDir = dirPath;
        // 查找壓縮目錄
        File dirFile = new File(tarDir);
        if (dirFile.exists() && dirFile.isDirectory()) {
            dirFlag = true;
        }
        // 查找壓縮目錄裡面是否有壓縮檔案
        if (dirFlag) {
            // 尋找tar.gz壓縮檔
            String tarFile = tarDir + "/" + fileHeadName + "." + extTar + "." + extGz;
            File gzPackFile = new File(tarFile);
            if (gzPackFile.exists()) {
                fileFlag = true;
            }
            // 尋找tar
            tarFile = tarDir + "/" + fileHeadName + "." + extTar;
            File tarPackFile = new File(tarFile);
            if (tarPackFile.exists()) {
                fileFlag = true;
            }
        }
        if ((dirFlag & fileFlag)) {
            rstFlag = true;
        }
        return rstFlag;
    }

    public boolean CheckFontPackFiles(int did, String fileHeadName) {
        boolean rstFlag = false;
        boolean dirFlag = false;
        boolean fileFlag = false;
        final String extTFF = "ttf";
        final String extGz = currActivity.getString(R.string.EXT_GZ).toString();
        final String tarDir = Common.SDCardRootPath + currActivity.getString(did);
        // 查找壓縮目錄
        File dirFile = new File(tarDir);
        if (dirFile.exists() && dirFile.isDirectory()) {
            dirFlag = true;
        }
        // 查找壓縮目錄裡面是否有壓縮檔案
        if (dirFlag) {
            // 尋找ttf.gz壓縮檔
            String tarFile = tarDir + "/" + fileHeadName + "." + extTFF + "." + extGz;
            File gzPackFile = new File(tarFile);
            if (gzPackFile.exists()) {
                fileFlag = true;
            }
            // 尋找ttf
            tarFile = tarDir + "/" + fileHeadName + "." + extTFF;
            File tarPackFile = new File(tarFile);
            if (tarPackFile.exists()) {
                fileFlag = true;
            }
        }
        if ((dirFlag & fileFlag)) {
            rstFlag = true;
        }
        return rstFlag;
    }

    public String GoDSPPatchRestore(int rid, boolean msgFlag) {
        String resultString = "";
        boolean rstFlag = false;
        Process process = null;
        DataOutputStream os = null;
        try {
            long MaxFreeSize = 13 * 1024;  //KB
            if (!Main.OCOM.CheckSD()) {
                resultString = currActivity.getString(R.string.sdcardnotready);
                return resultString;
            }
            final String currDir = Common.SDCardRootPath + currActivity.getString(R.string.C_MOT_SDCARD_PATH) + "/DSPPack" + Common.PhoneModel.toUpperCase().trim();
            if (!CheckPatchPackFiles(currDir, currActivity.getString(rid).toString())) {
                resultString = currActivity.getString(R.string.subpacknotinstall);
                return resultString;
            }
            // 查看/system剩餘容量
            long useFreeKB = Main.OCOM.getDiskFree("/system");
            if ((useFreeKB > MaxFreeSize) == false) {
                // 空間不夠還原
                String notFreeMsg = currActivity.getString(R.string.dspworknotfree);
                notFreeMsg = notFreeMsg.replaceAll("MB", (MaxFreeSize / 1024) + "MB");
                return notFreeMsg;
            }
            final String tarDir = currDir;
            final String extTar = currActivity.getString(R.string.EXT_TAR).toString();
            final String extGz = currActivity.getString(R.string.EXT_GZ).toString();
            final String gzFile = tarDir + "/" + currActivity.getString(rid).toString() + "." + extTar + "." + extGz;
            final String tarFile = tarDir + "/" + currActivity.getString(rid).toString() + "." + extTar;
            File gzFileRef = new File(gzFile);
            process = Runtime.getRuntime().exec("su");
            os = new DataOutputStream(process.getOutputStream());
            os.writeBytes("/system/xbin/busybox mount -o rw,remount /system /system\n");
            if (gzFileRef.exists()) {
                os.writeBytes("/system/xbin/busybox gunzip " + shellQuote(gzFile) + "\n");
            }
            os.writeBytes("/system/xbin/busybox tar -xvf " + shellQuote(tarFile) + " -C /system\n");
            os.writeBytes("/system/xbin/busybox chmod 4755 /system/lib\n");
            os.writeBytes("/system/xbin/busybox chmod 4755 /system/lib/dsp\n");
            os.writeBytes("/system/xbin/busybox chmod 4755 /system/lib/egl\n");
            os.writeBytes("/system/xbin/busybox chmod 4755 /system/etc\n");
            os.writeBytes("/system/xbin/busybox chmod 4644 /system/lib/lib*.so\n");
            os.writeBytes("/system/xbin/busybox chmod 4644 /system/lib/dsp/*\n");
            os.writeBytes("/system/xbin/busybox chmod 4644 /system/lib/egl/*\n");
            os.writeBytes("/system/xbin/busybox chmod 4644 /system/etc/media_profiles.xml\n");
            os.writeBytes("/system/xbin/busybox mount -o ro,remount /system /system\n");
            os.writeBytes("exit\n");
            os.flush();
            os.close();
            // 等待直到程式執行完畢
            Main.OCOM.processWaitFor(process);
            rstFlag = true;
            Main.OCOM.directReboot();
        } catch (IOException e) {
            e.printStackTrace();
            Log.d(currActivity.getString(R.string.logerrtag), e.toString());
            resultString = e.toString();
            rstFlag = false;
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(currActivity.getString(R.string.logerrtag), e.toString());
            resultString = e.toString();
            rstFlag = false;
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (Exception e) {
                }
            }
        }
        // 回傳結果訊息
        if (rstFlag) {
            resultString = null;
        } else {
            if ((resultString != null) && (resultString.equals(""))) {
                resultString = currActivity.getString(R.string.messsage_A3);
            }
        }
        return resultString;
    }

    public String GoTarSubPack(String downDir, String downFile, String targetDir, boolean msgFlag, int CurrentDownKind) {
        String resultString = "";
        boolean rstFlag = false;
        Process process = null;
        DataOutputStream os = null;
        final String downPathFile = downDir + "/" + downFile;
        try {
            if (!Main.OCOM.CheckSD()) {
                resultString = currActivity.getString(R.string.sdcardnotready);
                return resultString;
            }
            File downFileObj = new File(downPathFile);
            if (downFileObj.exists() == false) {
                resultString = currActivity.getString(R.string.subpack_download_file_notfound);
                resultString = resultString.replaceAll("FILENAME", downFile);
                return resultString;
            }
            process = Runtime.getRuntime().exec("su");
            os = new DataOutputStream(process.getOutputStream());
            os.writeBytes("/system/xbin/busybox mount -o rw,remount /system /system\n");
            if (CurrentDownKind == 5) {
                os.writeBytes("/system/xbin/busybox rm -Rf " + shellQuote(targetDir + currActivity.getString(R.string.C_MOT_SDCARD_PATH)) + "/*\n");
                os.writeBytes("/system/xbin/busybox unzip -oq " + shellQuote(downPathFile) + " -d " + shellQuote(targetDir) + "\n");
            } else {
                os.writeBytes("/system/xbin/busybox rm -Rf " + shellQuote(targetDir) + "/*\n");
                os.writeBytes("/system/xbin/busybox mkdir -p " + shellQuote(targetDir) + "\n");
                os.writeBytes("/system/xbin/busybox tar -xvf " + shellQuote(downPathFile) + " -C " + shellQuote(targetDir) + "\n");
            }
            os.writeBytes("/system/xbin/busybox rm -f " + shellQuote(downPathFile) + "\n");
            os.writeBytes("/system/xbin/busybox mount -o ro,remount /system /system\n");
            os.writeBytes("exit\n");
            os.flush();
            os.close();
            // 等待直到程式執行完畢
            Main.OCOM.processWaitFor(process);
            rstFlag = true;
        } catch (IOException e) {
            e.printStackTrace();
            Log.d(currActivity.getString(R.string.logerrtag), e.toString());
            resultString = e.toString();
            rstFlag = false;
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(currActivity.getString(R.string.logerrtag), e.toString());
            resultString = e.toString();
            rstFlag = false;
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (Exception e) {
                }
            }
        }
        // 回傳結果訊息
        if (rstFlag) {
            resultString = null;
        } else {
            if ((resultString != null) && (resultString.equals(""))) {
                resultString = currActivity.getString(R.string.messsage_A3);
            }
        }
        return resultString;
    }

    // 路徑以單引號包住, 避免被 shell 解譯
    private static String shellQuote(String s) {
        return "'" + String.valueOf(s).replace("'", "'\\''") + "'";
    }

}
