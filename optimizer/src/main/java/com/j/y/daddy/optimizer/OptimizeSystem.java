package com.j.y.daddy.optimizer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Holds only the Context and the arguments of the latest remove/restore confirmation; each
 * operation builds and runs its own root shell, so calls never share a process or a stream.
 */
public class OptimizeSystem 
{
	// 현재 액티비티
	private Context currActivity = null;
	
	/**
	 * These six fields carry the arguments of the latest SystemRemoveRestoreConfirm call into its
	 * OK handler, which reads them when the button is tapped rather than when the dialog is built;
	 * a second confirmation opened before the first is answered overwrites them, and both dialogs
	 * then act on the newer values.
	 */
	private int pvdirId = 0;
	private int	pvpackId = 0;
	private int	pvfilesId = 0;
	private int pvchkId = 0;
	private int pvtitleId = 0;
	private int pvflag = 0;
	
	//생성자
	public OptimizeSystem(Context con) 
	{
		// Every resource lookup, log tag and AlertDialog in this class goes through this Context,
		// so the dialog methods need one that can show dialogs.
		currActivity = con;
	}
	
	/**
	 * Returns the text of the EGL configuration file, or an empty string when opening or reading
	 * throws; failures are only logged, so callers cannot tell a missing file from an empty one.
	 */
	public String getEglCfg()
	{
		String	txtFile = "";

		try 
		{
			File	file = new File("/system/lib/egl/egl.cfg");		//적용 대상 파일 
			
			FileInputStream in = new FileInputStream(file);
			txtFile = Main.OCOM.getProcessReturnString(in);
			in.close();
		}
		catch (IOException	ie)
		{
			Log.d(currActivity.getString(R.string.logerrtag), ie.toString());
		}
		catch (Exception	e)
		{
			Log.d(currActivity.getString(R.string.logerrtag), e.toString());
		}

		return txtFile;
	}
	
	/**
	 * Decides the patched state by comparing the first three characters of the EGL config with
	 * V_3D_PATCH; Execute3DPatch writes setFlag as the first word of that file, so a setFlag whose
	 * first three characters equal V_3D_PATCH makes this return true afterwards. A file shorter
	 * than three characters, or an unreadable one (empty text), counts as not patched.
	 */
	public boolean check3DPatch()
	{
		boolean		rstFlag = false;
		String		eglCfg = this.getEglCfg();
		
		// 앞 세 글자가 V_3D_PATCH 값과 같으면 3D Patch된 것으로 판단
		if (eglCfg.length() >= 3 && eglCfg.substring(0, 3).equals(currActivity.getString(R.string.V_3D_PATCH)) )
		{
			rstFlag = true;
		}
		return rstFlag;
	}
	
	/**
	 * Short form: error alerts are enabled and no reboot prompt is offered after success.
	 */
	public boolean Execute3DPatch(String setFlag, boolean msgFlag)
	{
		return Execute3DPatch(setFlag, msgFlag, true, false);
	}
	
	//autoReboot가 true일 경우 끝에 재부팅 확인을 수행함
	public boolean Execute3DPatch(String setFlag, boolean msgFlag, boolean errMsgFlag, boolean autoReboot)
	{
		// setFlag becomes the first word of the rewritten EGL config (see check3DPatch); msgFlag
		// and errMsgFlag gate the success and failure alerts, and autoReboot swaps the success
		// alert for a reboot confirmation.
		Process su = null;
		boolean		rstFlag = false;
		DataOutputStream os = null;	

		try 
		{
			// The commands below are only written to the su process's standard input and their
			// exit status is never read back, so rstFlag later means the script was delivered and
			// the shell finished, not that each command succeeded.
			su = Runtime.getRuntime().exec("su");
			os = new DataOutputStream(su.getOutputStream());
			
				// Mount RW 조치 후,
			    // 파일을 작성하고,
			    // 그리고 Mount RO로 등록하고, exit (exit로 강제 종료)
			   	os.writeBytes("/system/xbin/busybox mount -o rw,remount /system /system\n");
			   	// egl.cfg 파일 수정 
				os.writeBytes("/system/xbin/busybox echo \"" + setFlag +" android\n0 1 POWERVR_SGX530_121\n\" > /system/lib/egl/egl.cfg\n");
				// Mount RO 조치 
				os.writeBytes("/system/xbin/busybox mount -o ro,remount /system /system\n");
				// 종료
				os.writeBytes("exit\n");
			    // Flushing and closing standard input hand every buffered command to the shell
			    // before the wait starts, and the shell also sees end of input after exit.
			    os.flush();
			    os.close();
			    
			    // 프로세스 종료 대기
			    Main.OCOM.processWaitFor(su);
			    
			    // Set only after the wait returns; any exception before this point leaves it false
			    // and leads to the failure alert further down.
			    rstFlag = true;

			    // With autoReboot the reboot confirmation takes the place of the success alert,
			    // which is why the check after finally skips messsage_AA when autoReboot is true.
			    if (autoReboot == true) Main.OCOM.goRebootConfirm("reboot", currActivity.getString(R.string.messsage_AT));
		} 
		catch (IOException ie)
		{
			Log.d(currActivity.getString(R.string.logerrtag), ie.toString());
			// With errMsgFlag set, an exception shows its own text here and then messsage_AB from
			// the failure branch below, so the user sees two alerts in a row.
			if (errMsgFlag)	Main.OCOM.showAlert(ie.toString());
		}
		catch (Exception e) 
		{
			Log.d(currActivity.getString(R.string.logerrtag), e.toString());
			if (errMsgFlag)	Main.OCOM.showAlert(e.toString());
		}
		finally
		{
			try
			{
				// Covers paths where an exception left the stream open; on the normal path it is
				// already closed, and anything thrown by the second close is swallowed.
				if (os!=null) os.close();
			}
			catch(Exception e) {}	
		}
		
		if (rstFlag)
		{
			// Example: Execute3DPatch(flag, true) passes errMsgFlag true and autoReboot false, so
			// messsage_AA appears; with msgFlag false nothing is shown on success.
			if (msgFlag && errMsgFlag && autoReboot == false) Main.OCOM.showAlert(currActivity.getString(R.string.messsage_AA));
		}
		else
		{
			if (errMsgFlag)	Main.OCOM.showAlert(currActivity.getString(R.string.messsage_AB));
		}
		
		return rstFlag;
	}
	
	/**
	 * Deletes the files in the four dalvik-cache locations and then reboots at once through
	 * directReboot. Returns null on success; on any failure it returns messsage_A3, replacing the
	 * exception text the catch blocks stored.
	 */
	public String ExcuteDalvikCacheDelete(boolean msgFlag)
	{
		// root 권한이 있다는 가정하에 dalvik-cache 파일을 삭제한다
		
		Process su = null;
		boolean		rstFlag = false;
		DataOutputStream os = null;		//별도의 import 필요 
		
		String rtnString = null;

		try 
		{
			su = Runtime.getRuntime().exec("su");
			// Each rm below uses -f, so a location that does not exist on this device produces no
			// error and the remaining lines still run; the wildcard covers only files directly
			// inside each dalvik-cache folder.
			os = new DataOutputStream(su.getOutputStream());
			
			// 기본 위치 
		   	os.writeBytes("/system/xbin/busybox rm -f " + Common.DataRootPath + "/dalvik-cache/*\n");
		   	// cache 위치 
			os.writeBytes("/system/xbin/busybox rm -f /cache/dalvik-cache/*\n");
			// sd-ext 위치 
			os.writeBytes("/system/xbin/busybox rm -f /sd-ext/dalvik-cache/*\n");
			// sddata 위치 
			os.writeBytes("/system/xbin/busybox rm -f /sddata/dalvik-cache/*\n");
			// 종료
			os.writeBytes("exit\n");
		    os.flush();
		    os.close();
		    
			// 프로세스 종료 대기
		    Main.OCOM.processWaitFor(su);
		    
		    rstFlag = true;
		    
			// rstFlag is already true here, so an exception thrown by directReboot is logged but
			// the method still returns null.
			Main.OCOM.directReboot();	//reboot
		} 
		catch (IOException ie) 
		{
			ie.printStackTrace();
			Log.d(currActivity.getString(R.string.logerrtag), ie.toString());
			rtnString = ie.toString();
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			Log.d(currActivity.getString(R.string.logerrtag), e.toString());
			rtnString = e.toString();
		}
		finally
		{
			try
			{
				if (os!=null) os.close();
			}
			catch(Exception e) {}		
		}
		
		if (rstFlag)
		{
			rtnString = null;
		}
		else
		{
			rtnString = currActivity.getString(R.string.messsage_A3);
		}
		
		return rtnString;
	}
	
	//**** 폰트 변경 기능 ****//
	public String FontsChange(String fontFileHeader, boolean msgFlag)
	{
		// root 권한이 있다는 가정하에 폰트 파일을 복사하고 링크를 다시 건다
		
		String 			rtnString = "";
		// fontFileHeader names the regular font on the SD card, and the bold one is the same name
		// plus -Bold; for header Foo the pack needs Foo.ttf or Foo.ttf.gz and Foo-Bold.ttf or
		// Foo-Bold.ttf.gz under C_MOT_SDCARD_FONT_PATH. Returns null on success or a message
		// string.
		Process 		su = null;
		boolean			rstFlag = false;
		DataOutputStream os = null;		//별도의 import 필요  
		
		String normalFName = fontFileHeader;
		String boldFName = fontFileHeader + "-Bold";
		
	
		try 
		{
			// SDcard Mount Check
			if (Main.OCOM.CheckSD() == false)
			{
				// Returning from inside try still runs finally (where os is null) but skips the
				// result mapping at the end, so the caller gets this SD-card message unchanged.
				rtnString = currActivity.getString(R.string.sdcardnotready);
				return rtnString;
			}
			
			// SDcard 폰트 팩 파일 있는지 Check
			if (CheckFontPackFiles(R.string.C_MOT_SDCARD_FONT_PATH, normalFName)== false ||
				CheckFontPackFiles(R.string.C_MOT_SDCARD_FONT_PATH, boldFName)== false
				)
			{
				// Both the regular and the bold file must be present, compressed or not; a pack
				// missing either returns subpacknotinstall before any root command is issued.
				rtnString = currActivity.getString(R.string.subpacknotinstall);
				return rtnString;
			}
		
			String setPath = "";

			// 메인 설정 
			setPath = Common.SDCardRootPath + currActivity.getString(R.string.C_MOT_SDCARD_FONT_PATH); //제어 파일 찾기 기본 path
			
			// 파일 밀어넣기 위해 처리되어야 할 기본 package
			String normalgzFile = setPath + "/" + normalFName + ".ttf.gz";
			// The .ttf paths are what cp reads; when only the .gz exists, gunzip below replaces it
			// in place with this .ttf before cp runs.
			String normalFile = setPath + "/" + normalFName +".ttf";
			String boldgzFile = setPath + "/" + boldFName + ".ttf.gz";
			String boldFile = setPath + "/" + boldFName + ".ttf";
			
			// 파일 제어 Array
			String linkArray[] = currActivity.getResources().getStringArray(R.array.FONTS_LINK_FILES);
			// Index 0 of each array is the regular font and index 1 the bold one; both arrays need
			// at least two entries, or an ArrayIndexOutOfBoundsException ends the method with its
			// text as the result.
			String targArray[] = currActivity.getResources().getStringArray(R.array.FONTS_TARG_FILES);
			
			// 기본 파일 확인용 (sdcard 에 gz 파일 있는지 확인)
			File normalChkFile = new File(normalgzFile);
			// Existence is tested in Java before the shell starts, so the gunzip decision reflects
			// the SD card at this moment.
			File boldChkFile = new File(boldgzFile);
			
			// Root Terminal 작업 
			su = Runtime.getRuntime().exec("su");
			//쓰기 스트림 생성
			os = new DataOutputStream(su.getOutputStream());
		    
			// Mount RW 조치 후,
			os.writeBytes("/system/xbin/busybox mount -o rw,remount /system /system\n");
			
			// 작업시작전  SD카드에 gz 압축파일이 존재 할 때만 해제한다.
			if (normalChkFile.exists()) os.writeBytes("/system/xbin/busybox gunzip " + normalgzFile + "\n");
			// gunzip runs only for files still compressed; after a first successful run the .gz is
			// gone and later runs copy the .ttf directly.
			if (boldChkFile.exists()) os.writeBytes("/system/xbin/busybox gunzip " + boldgzFile + "\n");
			
			// 파일 복사 및 권한 설정  
			os.writeBytes("/system/xbin/busybox cp -f " + normalFile + " " + targArray[0] + "\n");
			// The font files are copied over the targets and made world-readable first; only
			// afterwards are the old link paths removed and recreated as symlinks to the targets.
			os.writeBytes("/system/xbin/busybox chmod 644 " + targArray[0] + "\n");
			os.writeBytes("/system/xbin/busybox cp -f " + boldFile + " " + targArray[1] + "\n");
			os.writeBytes("/system/xbin/busybox chmod 644 " + targArray[1] + "\n");
			
			// 링크 파일 제거
			os.writeBytes("/system/xbin/busybox rm -f " + linkArray[0] + "\n");
			// The links are removed before ln -s because ln -s without -f fails when the link path
			// already exists.
			os.writeBytes("/system/xbin/busybox rm -f " + linkArray[1] + "\n");
			
			// ln Fonts 제어
			os.writeBytes("/system/xbin/busybox ln -s " + targArray[0] + " " + linkArray[0] + "\n");
			os.writeBytes("/system/xbin/busybox ln -s " + targArray[1] + " " + linkArray[1] + "\n");
			
			// mount 해제 전에 sync
			os.writeBytes("sync\n");

			// Mount RO 조치 
			os.writeBytes("/system/xbin/busybox mount -o ro,remount /system /system\n");
			
			// 종료
			os.writeBytes("exit\n");
			
			os.flush();
			os.close();
			
			// 프로세스 기다림
			Main.OCOM.processWaitFor(su);
			
			// The hot reboot follows so the new fonts are loaded; since rstFlag is already true,
			// an exception from it still yields a null result.
			rstFlag = true;
			
			// 폰트 반영을 위해 핫 재부팅 
			Main.OCOM.goHotReboot();
		} 
		catch (IOException ie) 
		{
			ie.printStackTrace();
			Log.d(currActivity.getString(R.string.logerrtag), ie.toString());
			rtnString = ie.toString();
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			Log.d(currActivity.getString(R.string.logerrtag), e.toString());
			rtnString = e.toString();
		}
		finally
		{
			try
			{
				if (os!=null) os.close();
			}
			catch(Exception e) {}
		}
		 
		if (rstFlag)
		{
			rtnString = null;
		}
		else
		{
			// An exception's own text is returned as is; messsage_A3 is the fallback only when no
			// text was recorded.
			if (rtnString.equals("")) rtnString = currActivity.getString(R.string.messsage_A3);
		}
		
		return rtnString;
	}

	//사용자 폰트 변경 기능
	public String FontsUserChange(String filepath1, String filepath2, String filepath3, boolean msgFlag)
	{
		// Copies up to three user-chosen files over the bold, regular and clock fonts in
		// /system/fonts and hot-reboots; an argument that is blank after trimming skips that font.
		// Returns null on success, otherwise the exception text.
		String 		rtnString = "";
		Process 		su = null;
		boolean			rstFlag = false;
		DataOutputStream os = null;		 
		
			
		try 
		{
			// Root Terminal 작업 
			su = Runtime.getRuntime().exec("su");
			//쓰기 스트림 생성
			os = new DataOutputStream(su.getOutputStream());
		    
			// Mount RW 조치 후,
			os.writeBytes("/system/xbin/busybox mount -o rw,remount /system /system\n");
			
			//Bold 적용 첫번째
			StringBuffer pathChgBuffer = new StringBuffer();
			// Bold is handled before regular and clock, and each block is independent: for ("",
			// "/sd/b.ttf", "") only the bold font is replaced and the other two stay as they are.
			if(filepath2.trim().equals("") == false)		//bold파일 적용
			{
				// Each ' inside the path becomes '\'' (close quote, escaped quote, reopen), so
				// /sd/it's.ttf is written as '/sd/it'\''s.ttf' and reaches cp unchanged.
				pathChgBuffer.append("/system/xbin/busybox cp -f ");
				// 경로는 셸 해석이 되지 않도록 작은따옴표로 감싼다
				pathChgBuffer.append("'"+filepath2.replace("'", "'\\''")+"'");
				pathChgBuffer.append(" /system/fonts/DroidSans-Bold.ttf\n");
				
				// os.write with getBytes encodes the command in the platform charset, whereas
				// writeBytes keeps only the low byte of each char; this way non-ASCII characters
				// in user paths stay intact, while the fixed ASCII commands still use writeBytes.
				os.write(pathChgBuffer.toString().getBytes());
				os.writeBytes("/system/xbin/busybox chmod 644 /system/fonts/DroidSans-Bold.ttf\n");
			}
			
			//Normal 적용 두번째
			pathChgBuffer = new StringBuffer();
			if(filepath1.trim().equals("") == false)	//일반 적용 파일
			{
				pathChgBuffer.append("/system/xbin/busybox cp -f ");
				pathChgBuffer.append("'"+filepath1.replace("'", "'\\''")+"'");
				pathChgBuffer.append(" /system/fonts/DroidSans.ttf\n");
				
				os.write(pathChgBuffer.toString().getBytes());
				os.writeBytes("/system/xbin/busybox chmod 644 /system/fonts/DroidSans.ttf\n");	
			}
			
			//시계 적용 세번째
			pathChgBuffer = new StringBuffer();
			if(filepath3.trim().equals("") == false)
			{
				pathChgBuffer.append("/system/xbin/busybox cp -f ");
				pathChgBuffer.append("'"+filepath3.replace("'", "'\\''")+"'");
				pathChgBuffer.append(" /system/fonts/Clockopia.ttf\n");
				
				os.write(pathChgBuffer.toString().getBytes());
				os.writeBytes("/system/xbin/busybox chmod 644 /system/fonts/Clockopia.ttf\n");
			}

			// Mount RO 조치 
			os.writeBytes("/system/xbin/busybox mount -o ro,remount /system /system\n");
			
			// 종료
			os.writeBytes("exit\n");
			
			os.flush();
			os.close();
			
			// 프로세스 기다림
			Main.OCOM.processWaitFor(su);
			
			// Hot reboot so the replaced fonts are picked up; an exception from it leaves rstFlag
			// true and the result null.
			rstFlag = true;
			
			// 폰트 반영을 위해 핫 재부팅 
			Main.OCOM.goHotReboot();
		} 
		catch (IOException ie) 
		{
			ie.printStackTrace();
			Log.d(currActivity.getString(R.string.logerrtag), ie.toString());
			rtnString = ie.toString();
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			Log.d(currActivity.getString(R.string.logerrtag), e.toString());
			rtnString = e.toString();
		}
		finally
		{
			try
			{
				if (os!=null) os.close();
			}
			catch(Exception e) {}
		}
		 
		if (rstFlag)
		{
			rtnString = null;
		}
		else
		{
			if (rtnString.equals("")) rtnString = currActivity.getString(R.string.messsage_A3);
		}
		
		return rtnString;
	}
	
	//부팅 애니메이션 변경 기능
	public String BootAniUserChange(String filepath1, boolean msgFlag)
	{
		// Replaces /system/media/bootanimation.zip with the file at filepath1, makes it
		// world-readable and hot-reboots. The path is single-quoted, so spaces and quotes in it
		// reach cp literally. Returns null on success or the exception text.
		String 			rtnString = "";
		Process 		su = null;
		boolean			rstFlag = false;
		DataOutputStream os = null;		 
		
			
		try 
		{
			// Root Terminal 작업 
			su = Runtime.getRuntime().exec("su");
			//쓰기 스트림 생성
			os = new DataOutputStream(su.getOutputStream());
		    
			// Mount RW 조치 후,
			os.writeBytes("/system/xbin/busybox mount -o rw,remount /system /system\n");
			
			StringBuffer pathChgBuffer = new StringBuffer();
			pathChgBuffer.append("/system/xbin/busybox cp -f ");
			// 경로는 셸 해석이 되지 않도록 작은따옴표로 감싼다
			pathChgBuffer.append("'"+filepath1.replace("'", "'\\''")+"'");
			pathChgBuffer.append(" /system/media/bootanimation.zip\n");
			
			os.write(pathChgBuffer.toString().getBytes());
			os.writeBytes("/system/xbin/busybox chmod 644 /system/media/bootanimation.zip\n");
			
			// Mount RO 조치 
			os.writeBytes("/system/xbin/busybox mount -o ro,remount /system /system\n");
			
			// 종료
			os.writeBytes("exit\n");
			
			os.flush();
			os.close();
			
			// 프로세스 기다림
			Main.OCOM.processWaitFor(su);
			
			// rstFlag is set before the hot reboot, so a failure inside goHotReboot still returns
			// null.
			rstFlag = true;
			// 변경 반영을 위해 핫 재부팅 
			Main.OCOM.goHotReboot();
		} 
		catch (IOException ie) 
		{
			ie.printStackTrace();
			Log.d(currActivity.getString(R.string.logerrtag), ie.toString());
			rtnString = ie.toString();
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			Log.d(currActivity.getString(R.string.logerrtag), e.toString());
			rtnString = e.toString();
		}
		finally
		{
			try
			{
				if (os!=null) os.close();
			}
			catch(Exception e) {}
		}
		 
		if (rstFlag)
		{
			rtnString = null;
		}
		else
		{
			if (rtnString.equals("")) rtnString = currActivity.getString(R.string.messsage_A3);
		}
		
		return rtnString;
	}
	



    public String PowerOffAniUserChange(String filepath, boolean msgFlag) {
        // Same steps as BootAniUserChange but aimed at poweroffanimation.zip, and no reboot
        // follows. String.valueOf turns a null path into the text null rather than throwing.
        String resultString = "";
        boolean rstFlag = false;
        Process process = null;
        DataOutputStream os = null;
        try {
            process = Runtime.getRuntime().exec("su");
            os = new DataOutputStream(process.getOutputStream());
            os.writeBytes("/system/xbin/busybox mount -o rw,remount /system /system\n");
            // 複製檔案 (路徑以單引號包住, 避免被 shell 解譯)
            StringBuffer cpCommand = new StringBuffer();
            cpCommand.append("/system/xbin/busybox cp -f ");
            cpCommand.append("'" + String.valueOf(filepath).replace("'", "'\\''") + "'");
            cpCommand.append(" /system/media/poweroffanimation.zip\n");
            os.write(cpCommand.toString().getBytes());
            os.writeBytes("/system/xbin/busybox chmod 644 /system/media/poweroffanimation.zip\n");
            os.writeBytes("/system/xbin/busybox mount -o ro,remount /system /system\n");
            os.writeBytes("exit\n");
            os.flush();
            os.close();
            // 等待直到程式執行完畢
            Main.OCOM.processWaitFor(process);
            // Success here means the shell finished after receiving every line; no command output
            // is checked.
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

    /**
     * Installs up to two APKs as system apps, the first as Contacts.apk and the second as
     * Phone.apk, so that at most one hot reboot happens. Example: both paths set gives Contacts
     * without reboot, then Phone with reboot; only the first gives Contacts with reboot; only the
     * second gives Phone with reboot. A null path throws, since length() is called on it directly.
     */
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
        // The second install runs only when the first succeeded or was skipped (result still
        // null); after a failed Contacts install its message is returned and Phone.apk is not
        // touched.
        if ((chgApkFilePath2.length() > 0) && (resultString == null)) {
            resultString = SysAppUserChange(chgApkFilePath2, "Phone.apk", false, true);
        }
        return resultString;
    }

    public String SysAppUserChange(String chgApkFilePath, String sysAppApkName, boolean msgFlag) {
        // Three-argument form: a successful install is always followed by a hot reboot.
        return SysAppUserChange(chgApkFilePath, sysAppApkName, msgFlag, true);
    }

    public String SysAppUserChange(String chgApkFilePath, String sysAppApkName, boolean msgFlag, boolean rebootFlag) {
        // Copies the APK to /system/<name> first, sets mode 644 there and only then moves it into
        // /system/app, so the file appears in /system/app already carrying its final mode; the
        // move is a rename within /system. On failure it returns messsage_A3, replacing the
        // exception text stored by the catch blocks.
        boolean rstFlag = false;
        String resultString = null;
        Process process = null;
        DataOutputStream os = null;
        try {
            process = Runtime.getRuntime().exec("su");
            os = new DataOutputStream(process.getOutputStream());
            os.writeBytes("/system/xbin/busybox mount -o rw,remount /system /system\n");
            // 複製檔案 (路徑以單引號包住, 避免被 shell 解譯)
            StringBuffer cpCommand = new StringBuffer();
            cpCommand.append("/system/xbin/busybox cp -f ");
            cpCommand.append("'" + String.valueOf(chgApkFilePath).replace("'", "'\\''") + "'");
            // The target name is quoted too, so a name with spaces or quotes stays one argument to
            // cp, chmod and mv.
            cpCommand.append(" " + shellQuote("/system/" + sysAppApkName) + "\n");
            os.write(cpCommand.toString().getBytes());
            os.writeBytes("/system/xbin/busybox chmod 644 " + shellQuote("/system/" + sysAppApkName) + "\n");
            os.writeBytes("/system/xbin/busybox mv -f " + shellQuote("/system/" + sysAppApkName) + " " + shellQuote("/system/app/" + sysAppApkName) + "\n");
            os.writeBytes("/system/xbin/busybox mount -o ro,remount /system /system\n");
            os.writeBytes("exit\n");
            os.flush();
            os.close();
            // 等待直到程式執行完畢
            Main.OCOM.processWaitFor(process);
            rstFlag = true;
            // rstFlag is set before the reboot, so an exception from goHotReboot is logged but the
            // method still returns null.
            if (rebootFlag) Main.OCOM.goHotReboot();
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

    public boolean CheckPatchPackFiles(int dirId, String fileHeadName) {
        // Resolves dirId to a folder under the SD-card root and returns true when that folder
        // exists and holds the pack either compressed or plain. Example: for fileHeadName x it
        // accepts x.<EXT_TAR>.<EXT_GZ> or x.<EXT_TAR>; a missing folder returns false without
        // checking any file.
        boolean rstFlag = false;
        boolean dirFlag = false;
        boolean fileFlag = false;
        final String extTar = currActivity.getString(R.string.EXT_TAR);
        final String extGz = currActivity.getString(R.string.EXT_GZ);
        final String tarDir = Common.SDCardRootPath + currActivity.getString(dirId);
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
        // Both flags are plain booleans, so & gives the same result as &&; fileFlag can only be
        // true when dirFlag is.
        if ((dirFlag & fileFlag)) {
            rstFlag = true;
        }
        return rstFlag;
    }

    public boolean CheckPatchPackFiles(String dirPath, String fileHeadName) {
        // Same test as the resource-id form, but dirPath is used as given, without the SD-card
        // root in front; GoDSPPatchRestore passes a complete path here.
        boolean rstFlag = false;
        boolean dirFlag = false;
        boolean fileFlag = false;
        final String extTar = currActivity.getString(R.string.EXT_TAR);
        final String extGz = currActivity.getString(R.string.EXT_GZ);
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

    public boolean CheckFontPackFiles(int dirId, String fileHeadName) {
        // Same folder-then-file test as CheckPatchPackFiles with a fixed ttf extension: true when
        // <dir>/<name>.ttf.<EXT_GZ> or <dir>/<name>.ttf exists. FontsChange calls it once for the
        // regular and once for the bold name.
        boolean rstFlag = false;
        boolean dirFlag = false;
        boolean fileFlag = false;
        final String extTFF = "ttf";
        final String extGz = currActivity.getString(R.string.EXT_GZ);
        final String tarDir = Common.SDCardRootPath + currActivity.getString(dirId);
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

    public String GoDSPPatchRestore(int packNameId, boolean msgFlag) {
        // Restores a DSP pack for the current phone model: checks the SD card, the pack archive
        // and free space on /system, then unpacks the archive over /system and reboots directly.
        // Returns null on success or a message; every early return happens before the root shell
        // starts and skips the reboot.
        String resultString = "";
        boolean rstFlag = false;
        Process process = null;
        DataOutputStream os = null;
        try {
            // The limit is in KB: 13 * 1024 = 13312 KB, and /system must report strictly more than
            // that.
            long MaxFreeSize = 13 * 1024;  //KB
            if (!Main.OCOM.CheckSD()) {
                resultString = currActivity.getString(R.string.sdcardnotready);
                return resultString;
            }
            // The folder name is DSPPack followed by the phone model upper-cased and trimmed, so
            // each model looks in its own folder.
            final String currDir = Common.SDCardRootPath + currActivity.getString(R.string.C_MOT_SDCARD_PATH) + "/DSPPack" + Common.PhoneModel.toUpperCase().trim();
            if (!CheckPatchPackFiles(currDir, currActivity.getString(packNameId))) {
                resultString = currActivity.getString(R.string.subpacknotinstall);
                return resultString;
            }
            // 查看/system剩餘容量
            long useFreeKB = Main.OCOM.getDiskFree("/system");
            if ((useFreeKB > MaxFreeSize) == false) {
                // 空間不夠還原
                String notFreeMsg = currActivity.getString(R.string.dspworknotfree);
                // replaceAll turns every MB in the message into 13MB (13312 / 1024 = 13 in integer
                // division), so the resource text should contain MB only where the size belongs.
                notFreeMsg = notFreeMsg.replaceAll("MB", (MaxFreeSize / 1024) + "MB");
                return notFreeMsg;
            }
            final String tarDir = currDir;
            final String extTar = currActivity.getString(R.string.EXT_TAR);
            final String extGz = currActivity.getString(R.string.EXT_GZ);
            final String gzFile = tarDir + "/" + currActivity.getString(packNameId) + "." + extTar + "." + extGz;
            final String tarFile = tarDir + "/" + currActivity.getString(packNameId) + "." + extTar;
            File gzFileRef = new File(gzFile);
            process = Runtime.getRuntime().exec("su");
            os = new DataOutputStream(process.getOutputStream());
            os.writeBytes("/system/xbin/busybox mount -o rw,remount /system /system\n");
            // When the .gz exists, gunzip replaces it with the plain .tar, which is why the tar
            // command always names tarFile; when only the .tar exists the gunzip line is not
            // written.
            if (gzFileRef.exists()) {
                os.writeBytes("/system/xbin/busybox gunzip " + shellQuote(gzFile) + "\n");
            }
            // -C /system extracts the archive's relative paths under /system, overwriting existing
            // files; the chmod lines that follow then set modes on the lib, dsp, egl and etc trees
            // and the listed files.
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
            // rstFlag is already true before the direct reboot, so an exception from it still
            // returns null.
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
        // Unpacks a downloaded sub-pack archive from downDir into targetDir with root rights and
        // deletes the archive afterwards. CurrentDownKind 5 means a zip handled by unzip; every
        // other value is treated as a tar. Returns null on success or a message; no reboot
        // follows.
        String resultString = "";
        boolean rstFlag = false;
        Process process = null;
        DataOutputStream os = null;
        // Built before the try so the not-found message and the shell commands refer to the same
        // path.
        final String downPathFile = downDir + "/" + downFile;
        try {
            if (!Main.OCOM.CheckSD()) {
                resultString = currActivity.getString(R.string.sdcardnotready);
                return resultString;
            }
            File downFileObj = new File(downPathFile);
            if (downFileObj.exists() == false) {
                resultString = currActivity.getString(R.string.subpack_download_file_notfound);
                // The placeholder FILENAME in the resource text is replaced by the archive's file
                // name.
                resultString = resultString.replaceAll("FILENAME", downFile);
                return resultString;
            }
            process = Runtime.getRuntime().exec("su");
            os = new DataOutputStream(process.getOutputStream());
            os.writeBytes("/system/xbin/busybox mount -o rw,remount /system /system\n");
            // For kind 5 the folder cleared is targetDir plus C_MOT_SDCARD_PATH, while unzip
            // writes into targetDir itself with -o overwriting and -q suppressing listing.
            if (CurrentDownKind == 5) {
                os.writeBytes("/system/xbin/busybox rm -Rf " + shellQuote(targetDir + currActivity.getString(R.string.C_MOT_SDCARD_PATH)) + "/*\n");
                os.writeBytes("/system/xbin/busybox unzip -oq " + shellQuote(downPathFile) + " -d " + shellQuote(targetDir) + "\n");
            } else {
                os.writeBytes("/system/xbin/busybox rm -Rf " + shellQuote(targetDir) + "/*\n");
                // mkdir -p recreates targetDir if it is missing, since tar -C cannot extract into
                // a folder that does not exist.
                os.writeBytes("/system/xbin/busybox mkdir -p " + shellQuote(targetDir) + "\n");
                os.writeBytes("/system/xbin/busybox tar -xvf " + shellQuote(downPathFile) + " -C " + shellQuote(targetDir) + "\n");
            }
            // The archive is deleted after extraction in both branches, so a second call with the
            // same name returns the not-found message.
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
    static String shellQuote(String s) {
        // Example: it's becomes 'it'\''s', which the shell reads back as it's; a null argument
        // becomes the text 'null' through String.valueOf instead of throwing.
        return "'" + String.valueOf(s).replace("'", "'\\''") + "'";
    }



	
	// Mms 앱을 data 영역으로 이동 확인
	public void MmsMoveToDataConfirm()
	{
		// When APP2SD is installed and its partition mounted (state 2) only an explanatory alert
		// appears; otherwise a first confirmation leads on OK to MmsMoveToDataConfirm2, whose OK
		// finally calls MmsMoveToData(true).
		try
		{
			if (checkAPP2SD() == 2)
			{
				// APP2SD폴더확인 메세지				
				Main.OCOM.showAlert(R.string.app2sdremovemessage);
			}
			else
			{
				AlertDialog.Builder dialog = new AlertDialog.Builder(currActivity);

				dialog.setTitle(currActivity.getString(R.string.mms_move_title));
				dialog.setMessage(currActivity.getString(R.string.mms_move_message));
				dialog.setPositiveButton(currActivity.getString(R.string.ok), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						MmsMoveToDataConfirm2();
					}
				}).setNegativeButton(currActivity.getString(R.string.cancel), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				}).show();
			}
		}
		catch (Exception e)
		{
			Log.d(currActivity.getString(R.string.logerrtag), e.toString());

			// Any failure while building or showing the dialog is both logged and shown to the
			// user.
			Main.OCOM.showAlert(e.toString());
		}
	}
	

	// Mms 앱을 data 영역으로 이동 확인 2
	public void MmsMoveToDataConfirm2()
	{
		try
		{
			// Second confirmation with its own message; only its OK button starts the actual move.
			AlertDialog.Builder dialog = new AlertDialog.Builder(currActivity);

			dialog.setTitle(currActivity.getString(R.string.mms_move_title));
			dialog.setMessage(currActivity.getString(R.string.mms_move_message2));
			dialog.setPositiveButton(currActivity.getString(R.string.ok), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					MmsMoveToData(true);
				}
			}).setNegativeButton(currActivity.getString(R.string.cancel), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			}).show();
		}
		catch (Exception e)
		{
			Log.d(currActivity.getString(R.string.logerrtag), e.toString());

			Main.OCOM.showAlert(e.toString());
		}
	}
	

	// Mms 앱을 data 영역으로 이동
	public void MmsMoveToData(boolean msgFlag)
	{
		// Moves Mms.apk from /system/app into the app folder under DataRootPath and hot-reboots.
		// When the system copy is missing, msgFlag decides whether the user is told it was already
		// moved (the data copy exists) or that it cannot be found; with msgFlag false that case
		// does nothing.
		String beforeFileStr = "/system/app/Mms.apk";
		String AfterFileStr = Common.DataRootPath + "/app/Mms.apk";


		DataOutputStream outStream = null;

		try
		{
			File beforeFile = new File(beforeFileStr);
			
			if (!beforeFile.exists())
			{
				if (msgFlag)
				{
					File afterFile = new File(AfterFileStr);
					
					if (afterFile.exists())
					{
						Main.OCOM.showAlert(R.string.mms_move_moved);
					}
					else
					{
						Main.OCOM.showAlert(R.string.mms_move_notfound);
					}
				}
			}
			else
			{
				// Reached only when the /system copy exists; no SD-card or free-space check comes
				// before the move.
				Process process = Runtime.getRuntime().exec("su");
				outStream = new DataOutputStream(process.getOutputStream());

				outStream.writeBytes("/system/xbin/busybox mount -o rw,remount /system /system\n");
				outStream.writeBytes("/system/xbin/busybox mv " + beforeFileStr + " " + AfterFileStr + "\n");
				outStream.writeBytes("/system/xbin/busybox mount -o ro,remount /system /system\n");
				outStream.writeBytes("exit\n");

				outStream.flush();
				outStream.close();
				
				Main.OCOM.processWaitFor(process);
				// The hot reboot follows without a further prompt; MmsMoveToDataConfirm2 is the
				// last dialog on this path.
				Main.OCOM.goHotReboot();
			}
		}
		catch (IOException e)
		{
			Log.d(currActivity.getString(R.string.logerrtag), e.toString());

			// Errors are shown as alerts because this method has no return value to carry them.
			Main.OCOM.showAlert(e.toString());
		}
		catch (Exception e)
		{
			Log.d(currActivity.getString(R.string.logerrtag), e.toString());

			Main.OCOM.showAlert(e.toString());
		}
		finally
		{
			try
			{
				if (outStream != null)
				{
					outStream.close();
				}
			}
			catch (Exception e)
			{
			}
		}
	}

	// 리소스에 정의된 시스템앱들을 삭제
	public void ExcuteSystemAppDelete()
	{
		// Runs the same deletion as the flag form with boxFlag set to true.
		ExcuteSystemAppDelete(true);
	}


	// 리소스에 정의된 시스템앱들을 삭제
	public void ExcuteSystemAppDelete(boolean boxFlag)
	{
		// Removes each file named in the delsysappfiles array from /system/app in one root shell.
		// It neither reboots nor reports to the user; failures are only logged. An empty array
		// still remounts /system read-write and back.
		String deleteApp = "/system/app/";

		DataOutputStream outStream = null;

		try
		{
			// Names are appended to /system/app/ as they stand, without quoting, so each array
			// entry must be a plain file name.
			String delFiles[] = currActivity.getResources().getStringArray(R.array.delsysappfiles);
			
		    Process process = Runtime.getRuntime().exec("su");
			outStream = new DataOutputStream(process.getOutputStream());
			
			outStream.writeBytes("/system/xbin/busybox mount -o rw,remount /system /system\n");
			
			for (int i = 0; i < delFiles.length; i++)
			{
				outStream.writeBytes("/system/xbin/busybox rm -f " + deleteApp + delFiles[i] + "\n");						
			}		 	

			outStream.writeBytes("/system/xbin/busybox mount -o ro,remount /system /system\n");
			outStream.writeBytes("exit\n");

			outStream.flush();
			outStream.close();

			Main.OCOM.processWaitFor(process);
		}
		catch (IOException e)
		{
			Log.d(currActivity.getString(R.string.logerrtag), e.toString());
		}
		catch (Exception e)
		{
			Log.d(currActivity.getString(R.string.logerrtag), e.toString());
		}
		finally
		{
			try
			{
				if (outStream != null)
				{
					outStream.close();
				}
			}
			catch (Exception e)
			{
			}
		}
	}


	// 미디어키화일에서 키정보 체크
	public String getMediaKey()
	{
		// Reads the current media-key binding: grep copies the lines containing key 112 from the
		// key layout file into a temporary file, which is then read back with cat and split on
		// single spaces. The third non-blank token is returned; for a line key 112 A WAKE the
		// tokens are key, 112, A, so the result is A. Returns an empty string when nothing usable
		// is found or on failure.
		String rstVal = "";
		DataOutputStream outStream = null;

		String mediaKeyFile = currActivity.getString(R.string.C_MEDIA_KEY_FILE);
		String mediaKeyString = "key 112";
		String readFileString = Common.TmpRootPath + "/mediakey.tmp";

		try
		{
		    Process process = Runtime.getRuntime().exec("su");
			outStream = new DataOutputStream(process.getOutputStream());

			// The output is redirected to a temporary file inside the root shell, and the text is
			// read back through ExcuteProcessResult only after that shell has finished.
			outStream.writeBytes("/system/xbin/busybox grep \"" + mediaKeyString + "\" " + mediaKeyFile + " > " + readFileString + "\n");
			outStream.writeBytes("exit\n");

			outStream.flush();
			outStream.close();
			
			Main.OCOM.processWaitFor(process);

			String grepResult = Main.OCOM.ExcuteProcessResult("cat " + readFileString);
			// Splitting on a single space yields empty strings where several spaces meet; the loop
			// skips those and counts only non-blank tokens, so key  112   A still gives A.
			String fields[] = grepResult.split(" ");

			// Fewer than two fields means the output held no space at all, for example when grep
			// matched nothing, and the empty default is kept.
			if (fields.length >= 2)
			{
				int rcount = 0;

				// 공백이 아닌 세 번째 항목이 키 값
				for (int i = 0; i < fields.length; i++)
				{
					if(!fields[i].trim().equals(""))
					{
						rcount++;
						if (rcount >= 3)
						{
							rstVal = fields[i];
							break;
						}
					}
				}
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			Log.d(currActivity.getString(R.string.logerrtag), e.toString());
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.d(currActivity.getString(R.string.logerrtag), e.toString());
		}
		finally
		{
			try
			{
				if (outStream != null)
				{
					outStream.close();
				}
			}
			catch (Exception e)
			{
			}
		}

		return rstVal;
	}


	// 미디어키변경
	public boolean MediaKeyChange(int mediaIndex, boolean msgFlag, boolean hotFlag)
	{
		// Rewrites the key 112 line of the media key file to entry mediaIndex of mediakeyarr, then
		// replaces the keypad layout file with a symlink to the media key file. mediaIndex must be
		// a valid index into that array; otherwise the exception ends the method with alerts and a
		// false result.
		boolean rstFlag = false;
		DataOutputStream outStream = null;

		String mediaKeyFile = currActivity.getString(R.string.C_MEDIA_KEY_FILE);
		String mediaKeyString = "key 112";

		try
		{
			String[] mediaStr = currActivity.getResources().getStringArray(R.array.mediakeyarr);

		    Process process = Runtime.getRuntime().exec("su");
			outStream = new DataOutputStream(process.getOutputStream());
			
	 		outStream.writeBytes("/system/xbin/busybox mount -o rw,remount /system /system\n");
	 		// sed replaces key 112 and the rest of its line with the array entry, so with entry
	 		// key 112 A the whole matching line becomes exactly that text; the entry is inserted
	 		// as it stands.
	 		outStream.writeBytes("/system/xbin/busybox sed -i \"s/" + mediaKeyString + ".*/" + mediaStr[mediaIndex] + "/g\" " + mediaKeyFile + "\n");
	 		outStream.writeBytes("/system/xbin/busybox rm -f /system/usr/keylayout/sholes-keypad.kl\n");
	 		// The layout file is removed first because ln -s fails when the path exists;
	 		// afterwards edits to the media key file take effect through the link.
	 		outStream.writeBytes("/system/xbin/busybox ln -s " + mediaKeyFile + " /system/usr/keylayout/sholes-keypad.kl\n");
	 		outStream.writeBytes("/system/xbin/busybox mount -o ro,remount /system /system\n");
	 		outStream.writeBytes("exit\n");

			outStream.flush();
			outStream.close();
			
			Main.OCOM.processWaitFor(process);
			
			rstFlag = true;
			
			if (hotFlag)
			{
				// With hotFlag the reboot confirmation replaces the success alert; the check below
				// shows messsage_A9 only when hotFlag is false and msgFlag is true.
				Main.OCOM.goHotRebootConfirm("HotReboot", currActivity.getString(R.string.messsage_AT));			
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			Log.d(currActivity.getString(R.string.logerrtag), e.toString());

			Main.OCOM.showAlert(e.toString());
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.d(currActivity.getString(R.string.logerrtag), e.toString());

			Main.OCOM.showAlert(e.toString());
		}
		finally
		{
			try
			{
				if (outStream != null)
				{
					outStream.close();
				}
			}
			catch (Exception e)
			{
			}
		}

		if (rstFlag)
		{
			if (!hotFlag)
			{
				if (msgFlag)
				{
					Main.OCOM.showAlert(currActivity.getString(R.string.messsage_A9));
				}
			}
		}
		else
		{
			// Failure shows messsage_A3 regardless of msgFlag, after any exception alert already
			// shown.
			Main.OCOM.showAlert(currActivity.getString(R.string.messsage_A3));
		}
		
		return rstFlag;
	}

	// 화일에서 추출
	public String getSystemValue(int systemPropFileID, int valueID)
	{
		// Resolves valueID to the text to search for and delegates to the string form.
		return getSystemValue(systemPropFileID, currActivity.getString(valueID));
	}

	// 화일에서 추출
	public String getSystemValue(int systemPropFileID, String valueStr)
	{
		// Greps the file named by systemPropFileID for valueStr through a root shell, stores the
		// matching lines in a temporary file, reads them back with cat and returns the second
		// '='-separated field trimmed. Example: ro.x = 240 gives 240, and a=b=c gives b. Returns
		// an empty string when nothing matches or on failure.
		String rstVal = "";
		DataOutputStream outStream = null;

		String systemBuildPropFile = currActivity.getString(systemPropFileID);
		String readFileString = Common.TmpRootPath + "/systembuildprop.tmp";

		try
		{
		    Process process = Runtime.getRuntime().exec("su");
			outStream = new DataOutputStream(process.getOutputStream());

			outStream.writeBytes("/system/xbin/busybox rm -f " + readFileString + "\n");
			outStream.writeBytes("/system/xbin/busybox grep \"" + valueStr + "\" " + systemBuildPropFile + " > " + readFileString + "\n");
			// chmod 666 makes the file created by the root shell readable and writable by everyone
			// before it is read back with cat.
			outStream.writeBytes("/system/xbin/busybox chmod 666 " + readFileString + "\n");
			outStream.writeBytes("exit\n");

			outStream.flush();
			outStream.close();
			
			Main.OCOM.processWaitFor(process);

			String grepResult = Main.OCOM.ExcuteProcessResult("cat " + readFileString);
			// valueStr acts as a grep pattern matched anywhere in a line, so it should be specific
			// enough to hit a single property.
			String fields[] = grepResult.split("=");

			if (fields.length >= 2)
			{
				rstVal = fields[1].trim();
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			Log.d(currActivity.getString(R.string.logerrtag), e.toString());
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.d(currActivity.getString(R.string.logerrtag), e.toString());
		}
		finally
		{
			try
			{
				if (outStream != null)
				{
					outStream.close();
				}
			}
			catch (Exception e)
			{
			}
		}

		if (rstVal == null)
		{
			rstVal = "";
		}

		return rstVal;
	}


	
	/***************************시스템 명령 메소드 BEGIN*********************************************************************/
	/**
	 * 시스템값을 변경한다.(스크립트 파일에 setprop 으로 기록한다.)
	 * @param valueHeaderId
	 * @param value
	 * @param msgFlag
	 * @param rebootFlag
	 */
	public boolean setSystemValueScript(int valueHeaderId, String value, boolean msgFlag, boolean rebootFlag){
		// Stores a value as a setprop <header> <value> line in the fifth script named in
		// C_SCRIPT_FILE_NAMES_PUBLIC, creating the script with a shell header line when missing.
		// The script's current text is read before the root shell starts and decides between
		// editing the existing line and appending a new one.
		boolean rstFlag = false;
		DataOutputStream os = null;
		String valueHeader = currActivity.getString(valueHeaderId);		
		String[] ScriptFileNamePublic = currActivity.getString(R.string.C_SCRIPT_FILE_NAMES_PUBLIC).split(",");
		// The comma-separated list must hold at least five names; this runs before the try, so an
		// ArrayIndexOutOfBoundsException reaches the caller uncaught.
		String propSHFile = currActivity.getString(R.string.C_SCRIPT_DIR_PATH) + "/" + ScriptFileNamePublic[4];
		try {
			String buildPropSH = Main.OCOM.ExcuteProcessResult("cat " + propSHFile);//파일이 없으면 데이타를 가져올 수 없다.
			Process p = Runtime.getRuntime().exec("su");
			os =new DataOutputStream(p.getOutputStream());
			os.writeBytes("/system/xbin/busybox mount -o rw,remount /system /system\n");
			
			File f = new File(propSHFile);
			if(!f.exists()){
				os.writeBytes("/system/xbin/busybox echo \"#!/system/bin/sh\n\" > " + propSHFile + "\n");
			}		

			// Presence is a plain substring test on the text read above; when the script did not
			// exist that text is empty and the append path is taken, after the header line was
			// written.
			if(buildPropSH.indexOf(valueHeader)>=0){
				// sedEscaped turns a/b into a\/b and shellQuoted then doubles the backslash to
				// a\\/b; inside the double quotes the shell reduces that back to a\/b, so sed
				// writes a/b into the script.
				os.writeBytes("/system/xbin/busybox sed -i \"s/setprop " + valueHeader +".*/setprop " + valueHeader + " " + shellQuoted(sedEscaped(value.trim(), true)) +"/g\" " + propSHFile + "\n");					
			}else{
				// For echo only shell escaping is needed, since no sed expression is involved.
				os.writeBytes("/system/xbin/busybox echo \"setprop " + valueHeader + " " + shellQuoted(value.trim()) + "\" >> " + propSHFile + "\n");					
			}
			os.writeBytes("/system/xbin/busybox chmod 0755 " + propSHFile+"\n");
			os.writeBytes("/system/xbin/busybox mount -o ro,remount /system /system\n");
			os.writeBytes("exit\n");
			os.flush();
			os.close();
			Main.OCOM.processWaitFor(p);
			rstFlag = true;
			// The reboot prompt replaces the success alert; without rebootFlag, msgFlag decides
			// whether messsage_AA is shown.
			if(rebootFlag) Main.OCOM.goRebootConfirm("reboot", currActivity.getString(R.string.messsage_AT));
		} catch (IOException e) {
			e.printStackTrace();
			Log.d(currActivity.getString(R.string.logerrtag), e.toString());
			Main.OCOM.showAlert(e.toString());
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(currActivity.getString(R.string.logerrtag), e.toString());
			Main.OCOM.showAlert(e.toString());
		}finally{
			// When exec failed os is still null, and the NullPointerException from close is
			// swallowed by this catch.
			try { os.close(); } catch (Exception e) {}
		}
		
		if(rstFlag){
			if(msgFlag && (!rebootFlag)){
				Main.OCOM.showAlert(currActivity.getString(R.string.messsage_AA));
			}
		}else{
			Main.OCOM.showAlert(currActivity.getString(R.string.messsage_A3));
		}
		return rstFlag;
	}
	/**
	 * 시스템값을 변경한다.(prop 를 직접수정한다)
	 * @param systemFileId
	 * @param valueHeaderId
	 * @param value
	 * @param msgFlag
	 * @param rebootFlag
	 */
	public boolean setSystemValue(int systemFileId, int valueHeaderId , String  value, boolean msgFlag, boolean rebootFlag){
		boolean rstFlag = false;
		DataOutputStream os = null;
		// Edits a prop file in place instead of the script. Example: header ro.x and value " 5 "
		// turn ro.x = 3 into ro.x=5. A file with no such line is left unchanged, since nothing is
		// appended.
		String propFile = currActivity.getString(systemFileId);
		String valueHeader = currActivity.getString(valueHeaderId);
		try {
			Process p = Runtime.getRuntime().exec("su");
			os =new DataOutputStream(p.getOutputStream());
			os.writeBytes("/system/xbin/busybox mount -o rw,remount /system /system\n");
			// The header is used as a sed pattern without escaping. The whole line that starts
			// with it and "=" is replaced by header=value.
			os.writeBytes("/system/xbin/busybox sed -i \"s/^" + valueHeader +" *=.*/" + valueHeader + "=" + shellQuoted(sedEscaped(value.trim(), true)) +"/g\" " + propFile + "\n");
			os.writeBytes("/system/xbin/busybox mount -o ro,remount /system /system\n");
			os.writeBytes("exit\n");
			os.flush();
			os.close();
			Main.OCOM.processWaitFor(p);
			rstFlag = true;
			if(rebootFlag) Main.OCOM.goRebootConfirm("reboot", currActivity.getString(R.string.messsage_AT));
		} catch (IOException e) {
			e.printStackTrace();
			Log.d(currActivity.getString(R.string.logerrtag), e.toString());
			Main.OCOM.showAlert(e.toString());
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(currActivity.getString(R.string.logerrtag), e.toString());
			Main.OCOM.showAlert(e.toString());
		}finally{
			try { os.close(); } catch (Exception e) {}
		}
		if(rstFlag){
			if(msgFlag && (!rebootFlag)){
				Main.OCOM.showAlert(currActivity.getString(R.string.messsage_AA));
			}
		}else{
			Main.OCOM.showAlert(currActivity.getString(R.string.messsage_A3));
		}
		return rstFlag;
	}
	
	/**
	 * build.prop를 생성, 삭제, 업데이트 처리한다.
	 * @param orgProps 삭제또는 업데이트 되기전의 속성값
	 * @param porpFlag 추가A, 업데이트U, 삭제D 플래그
	 * @param propNames 속성이름
	 * @param propValues 속성값
	 */
	public boolean setBuildPropValues(ArrayList<String> orgProps, ArrayList<String> porpFlag, ArrayList<String> propNames, ArrayList<String> propValues){
		// Applies a batch of edits to build.prop in one root shell: entry i of porpFlag selects
		// update U, delete D or append A for entry i of the other lists, and any other flag is
		// skipped. Each list needs at least porpFlag.size() entries. Returns whether the script
		// was delivered, without any alert.
		String flagUpdate = "U";
		String flagDelete = "D";
		String flagAppend = "A"; //추가 flag
		boolean rstFlag = false;
		DataOutputStream os = null;
		String propFile = currActivity.getString(R.string.C_BUILD_PROP_FILE);
		try {
			Process p = Runtime.getRuntime().exec("su");
			os =new DataOutputStream(p.getOutputStream());
			os.writeBytes("/system/xbin/busybox mount -o rw,remount /system /system\n");
			
			// Edits are written in list order into one shell, so an append followed by an update
			// of the same name in the same batch acts on the appended line.
			for(int i=0; i<porpFlag.size(); i++){
				if(porpFlag.get(i).equals(flagUpdate)){
					// The name is escaped as a pattern and then as a replacement. The pattern
					// matches the line that starts with the name and its "=", and the whole line is
					// replaced by name=value.
					os.writeBytes("/system/xbin/busybox sed -i \"s/^" + shellQuoted(sedEscaped(propNames.get(i), false)) + " *=.*/" + shellQuoted(sedEscaped(propNames.get(i), true)) + "=" + shellQuoted(sedEscaped(propValues.get(i), true)) +"/g\" " + propFile + "\n");					
				}else if(porpFlag.get(i).equals(flagDelete)){
					// Delete removes every line containing orgProps[i] anywhere; the escaping
					// covers slashes and backslashes, while regex characters such as . still match
					// any character.
					os.writeBytes("/system/xbin/busybox sed -i \"/" + shellQuoted(sedEscaped(orgProps.get(i), false)) +"/d\" " + propFile + "\n");
				}else if(porpFlag.get(i).equals(flagAppend)){
					// The echo writes name=value followed by an empty line, because the Java \n
					// inside the quoted text becomes part of the echoed string and echo adds its
					// own newline.
					os.writeBytes("/system/xbin/busybox echo \"" + shellQuoted(propNames.get(i)) + "=" + shellQuoted(propValues.get(i)) + "\n\" >> " + propFile + "\n");
				}
			}
			os.writeBytes("/system/xbin/busybox mount -o ro,remount /system /system\n");
			os.writeBytes("exit\n");
			os.flush();
			os.close();
			Main.OCOM.processWaitFor(p);
			rstFlag = true;
		} catch (IOException e) {
			e.printStackTrace();
			Log.d(currActivity.getString(R.string.logerrtag), e.toString());
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(currActivity.getString(R.string.logerrtag), e.toString());
		}finally{
			try { os.close(); } catch (Exception e) {}
		}
		return rstFlag;
	}
	
	/**
	 * lcd 사이즈를 변경한다.
	 * @param LcdSize
	 */
	
	public boolean LCDDensityChange(String LcdSize, boolean msgFlag, boolean rebootFlag){
		// Replaces every build.prop line containing ro.sf.lcd_density, from that text to the end
		// of the line, with ro.sf.lcd_density=<LcdSize>; for " 240 " the line becomes
		// ro.sf.lcd_density=240. No line is added when none exists. With rebootFlag it reboots
		// directly without asking, and the success alert depends only on msgFlag.
		boolean rstFlag = false;
		DataOutputStream os = null;
		String propFile     = currActivity.getString(R.string.C_BUILD_PROP_FILE);

			try {
				Process p = Runtime.getRuntime().exec("su");
				os =new DataOutputStream(p.getOutputStream());
				os.writeBytes("/system/xbin/busybox mount -o rw,remount /system /system\n");
				//lcd 수정
				os.writeBytes("/system/xbin/busybox sed -i \"s/ro.sf.lcd_density.*/ro.sf.lcd_density="+shellQuoted(sedEscaped(LcdSize.trim(), true))+"/g\" " + propFile + "\n");
				os.writeBytes("/system/xbin/busybox mount -o ro,remount /system /system\n");
				os.writeBytes("exit\n");
				os.flush();
				os.close();
				Main.OCOM.processWaitFor(p);
				rstFlag = true;
				if(rebootFlag) Main.OCOM.directReboot();
			} catch (IOException e) {
				e.printStackTrace();
				Log.d(currActivity.getString(R.string.logerrtag), e.toString());
				Main.OCOM.showAlert(e.toString());
			} catch (Exception e) {
				e.printStackTrace();
				Log.d(currActivity.getString(R.string.logerrtag), e.toString());
				Main.OCOM.showAlert(e.toString());
			}finally{
				try { os.close(); } catch (Exception e) {}
			}
		if(rstFlag){
			if(msgFlag) Main.OCOM.showAlert(currActivity.getString(R.string.messsage_AA));
		}else{
			Main.OCOM.showAlert(currActivity.getString(R.string.messsage_A3));
		}
		return rstFlag;
	}
	
	/**
	 * 런처 관련 속성값을 적용하거나 삭제한다.
	 * jobflag가 "0"이면 값을 적용하고, 그 외의 값이면 삭제를 처리한다
	 * @param jobflag
	 * @param msgFlag
	 * @param rebootFlag
	 */
	public boolean HomeLauncherDelaySetting(String jobflag, boolean msgFlag, boolean rebootFlag){
		// Applying writes each name/value pair from the two parallel launcher arrays as a setprop
		// line in the public script (edit or append), deletes the exact name=value line from
		// build.prop and every line naming the property from local.prop. Removing deletes the name
		// from the script and local.prop and the exact name=value line from build.prop.
		boolean rstFlag = false;
		DataOutputStream os = null;
		String propFile = currActivity.getString(R.string.C_BUILD_PROP_FILE);
		String propLocal = currActivity.getString(R.string.C_LOCAL_PROP_FILE);
		String[] propn = currActivity.getResources().getStringArray(R.array.launcher_prop_names);
		String[] propv = currActivity.getResources().getStringArray(R.array.launcher_prop_values);
		String[] ScriptFileNamePublic = currActivity.getString(R.string.C_SCRIPT_FILE_NAMES_PUBLIC).split(",");
		String propSHFile = currActivity.getString(R.string.C_SCRIPT_DIR_PATH) + "/" + ScriptFileNamePublic[4];
		// The script is read here, before the root shell starts, so every presence test below sees
		// the file as it was before this call.
		try {
			String buildPropSH = Main.OCOM.ExcuteProcessResult("cat " + propSHFile);//파일이 없으면 데이타를 가져올 수 없다.
			Process p = Runtime.getRuntime().exec("su");
			os =new DataOutputStream(p.getOutputStream());
			os.writeBytes("/system/xbin/busybox mount -o rw,remount /system /system\n");
			if(jobflag.equals("0")){
				
				File f = new File(propSHFile);
				if(!f.exists()){
					os.writeBytes("/system/xbin/busybox echo \"#!/system/bin/sh\n\" > " + propSHFile + "\n");
				}
				
				for(int i=0; i<propn.length; i++){
					// propn[i] and propv[i] must stay aligned, and propv needs at least as many
					// entries as propn.
					if(buildPropSH.indexOf(propn[i])>=0){
						os.writeBytes("/system/xbin/busybox sed -i \"s/setprop " + propn[i] +".*/setprop " + propn[i] + " " + propv[i] +"/g\" " + propSHFile + "\n");					
					}else{
						os.writeBytes("/system/xbin/busybox echo \"setprop " + propn[i] +" " +propv[i]+ "\" >> " + propSHFile + "\n");					
					}
				
					// Only a build.prop line holding exactly name=value is deleted, so a line with
					// a different value for the same name stays there next to the script setting.
					os.writeBytes("/system/xbin/busybox sed -i \"/" + propn[i] + "=" + propv[i]+ "/d\" " + propFile + "\n");
					os.writeBytes("/system/xbin/busybox sed -i \"/" + propn[i] + "/d\" " + propLocal + "\n");
				}
			}else{
				for(int i=0; i<propn.length; i++){
					os.writeBytes("/system/xbin/busybox sed -i \"/" + propn[i]  + "/d\" " + propSHFile + "\n");
					os.writeBytes("/system/xbin/busybox sed -i \"/" +propn[i] +"=" + propv[i] + "/d\" " + propFile + "\n");
					os.writeBytes("/system/xbin/busybox sed -i \"/" +propn[i] + "/d\" "+ propLocal + "\n");
				}
			}
			os.writeBytes("/system/xbin/busybox mount -o ro,remount /system /system\n");
			os.writeBytes("exit\n");
			os.flush();
			os.close();
			
			Main.OCOM.processWaitFor(p);
			rstFlag = true;
			if(rebootFlag) Main.OCOM.goRebootConfirm("reboot", currActivity.getString(R.string.messsage_AT));
		} catch (IOException e) {
			e.printStackTrace();
			Log.d(currActivity.getString(R.string.logerrtag),  e.toString());
			Main.OCOM.showAlert(e.toString());
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(currActivity.getString(R.string.logerrtag),  e.toString());
			Main.OCOM.showAlert(e.toString());
		}finally{
			try { os.close(); } catch (Exception e) {}
		}
		if(rstFlag){
			if(msgFlag && (!rebootFlag)) Main.OCOM.showAlert(currActivity.getString(R.string.messsage_AA));
		}else{
			Main.OCOM.showAlert(currActivity.getString(R.string.messsage_A3));
		}
		return rstFlag;
	}
	
	/***************************시스템 명령 메소드 END*********************************************************************/

	/**
	 * 큰따옴표 안에서 쉘이 해석하는 문자를 이스케이프한다.
	 */
	static String shellQuoted(String s){
		StringBuilder sb = new StringBuilder();
		for(char c : s.toCharArray()){
			if(c == '\\' || c == '"' || c == '$' || c == '`') sb.append('\\');
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * sed 식의 구분자와 특수문자를 이스케이프한다.
	 */
	private static String sedEscaped(String s, boolean replacement){
		StringBuilder sb = new StringBuilder();
		for(char c : s.toCharArray()){
			if(c == '\\' || c == '/' || c == '\n' || (replacement && c == '&')) sb.append('\\');
			sb.append(c);
		}
		return sb.toString();
	}
    

	
	/**
	 * Keeps the launcher properties in build.prop itself instead of the script: applying edits or
	 * appends name=value there and clears the names from local.prop, while removing deletes every
	 * line containing a name from both files.
	 */
	public  boolean HomeLauncherDelaySettingOLD(String jobflag, boolean msgFlag, boolean rebootFlag){
		boolean rstFlag = false;		
		DataOutputStream os = null;
		String propFile = currActivity.getString( R.string.C_BUILD_PROP_FILE); 
		String propLocal = currActivity.getString( R.string.C_LOCAL_PROP_FILE);
		String[] propn = currActivity.getResources().getStringArray(R.array.launcher_prop_names);
		String[] propv = currActivity.getResources().getStringArray(R.array.launcher_prop_values);
		try {			
			// build.prop is read once, before the shell starts, and every presence test below uses
			// this snapshot.
			String buidpropTXT = Main.OCOM.ExcuteProcessResult("cat " + propFile );
			Process p = Runtime.getRuntime().exec("su");		
			os = new DataOutputStream(p.getOutputStream());
			os.writeBytes("/system/xbin/busybox mount -o rw,remount /system /system\n");
			if( jobflag.equals("0")) {
				for(int i=0; i<propn.length; i++) {
					// Present means a line starts with the name and "=", as the sed below matches,
					// so a name contained in a longer property takes the echo path.
					if( Pattern.compile("^" + propn[i] + " *=", Pattern.MULTILINE).matcher(buidpropTXT).find()){
						// Every line starting with the name and "=" is rewritten to name=value; the
						// name goes into the sed pattern unescaped, so dots match any character.
						os.writeBytes("/system/xbin/busybox sed -i \"s/^" + propn[i] + " *=.*/" + propn[i] + "=" + propv[i] + "/g\" " + propFile + "\n");
					}else{ 
						os.writeBytes("/system/xbin/busybox echo \"" + propn[i] + "=" + propv[i] + "\" >> " + propFile + "\n");
					}
					// In both branches every local.prop line containing the name is removed.
					os.writeBytes("/system/xbin/busybox sed -i \"/" + propn[i] + "/d\" " + propLocal + "\n"); 
				}				
			} else {
				for(int i=0; i<propn.length; i++) {
					os.writeBytes("/system/xbin/busybox sed -i \"/" + propn[i]	+ "/d\" " + propFile + "\n");
					os.writeBytes("/system/xbin/busybox sed -i \"/" + propn[i]	+ "/d\" " + propLocal + "\n");
				}
			}
			
			os.writeBytes("/system/xbin/busybox mount -o ro,remount /system /system\n");
			os.writeBytes("exit\n");
			os.flush();
            os.close();
			Main.OCOM.processWaitFor(p);
			rstFlag = true;
			if (rebootFlag) Main.OCOM.goRebootConfirm("reboot", currActivity.getString(R.string.messsage_AT));
		} catch (IOException e) {
			e.printStackTrace();
			Log.d(currActivity.getString(R.string.logerrtag), e.toString());
			Main.OCOM.showAlert(e.toString());
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(currActivity.getString(R.string.logerrtag), e.toString());
			Main.OCOM.showAlert(e.toString());
		} finally {
			if (os != null) {try {os.close();} catch (Exception e) {}}
		}

		if (rstFlag) {
			if (msgFlag && !rebootFlag) {
				Main.OCOM.showAlert(currActivity.getString(R.string.messsage_AA));
			}
		} else {
			Main.OCOM.showAlert(currActivity.getString(R.string.messsage_A3));	
		}		
		return rstFlag;
	}
	
	public boolean Optimize3GSetting(int jobflag, boolean msgFlag, boolean rebootFlag){
			// Maps a preset number to rows of the value arrays: jobflag n > 0 uses row n-2, so
			// jobflag 2 selects row 0 and jobflag 3 row 1; each row is a comma-separated list of
			// values and a semicolon-separated list of public values. jobflag 0 leaves both arrays
			// null, which the reset path never reads. CheckPhoneModel then chooses the build.prop
			// variant (OLD) or the script variant.
			String [] optvalues = currActivity.getResources().getStringArray(	R.array.optmize3g_prop_value);
			String [] proppv = currActivity.getResources().getStringArray(R.array.optmize3g_prop_public_value);
			String[] propv = null;
			String[] proppvArr = null;
			if (jobflag > 0) {
				propv = optvalues[jobflag-2].split(",");
				proppvArr = proppv[jobflag-2].split(";");
			}
			if (Main.OCOM.CheckPhoneModel()) {
				return Optimize3GSettingOLD(jobflag, propv, proppvArr, msgFlag, rebootFlag);	
			}else {
				return Optimize3GSetting(jobflag, propv, proppvArr, msgFlag, rebootFlag);
			}			
		}  	
		
	/**
	 * Applies a caller-built comma-separated value list together with the first row of public
	 * values; jobflag -1 is passed on, and both workers treat any non-zero jobflag as "write
	 * values", so these values are written.
	 */
	public boolean Optimize3GSetting(String propvalues, boolean msgFlag, boolean rebootFlag){		
		String[] proppv = currActivity.getResources().getStringArray(R.array.optmize3g_prop_public_value);
		String[] propv = propvalues.split(",");
		if (Main.OCOM.CheckPhoneModel()) {
			return Optimize3GSettingOLD(-1, propv, proppv[0].split(";"), msgFlag, rebootFlag);	
		}else {
			return Optimize3GSetting(-1, propv, proppv[0].split(";"), msgFlag, rebootFlag);
		}	
	}
	
	 public  boolean Optimize3GSetting(int jobflag, String[] propvar, String[] proppvArr, boolean msgFlag, boolean rebootFlag) {
			// Script variant; jobflag 0 instead deletes the names, the public names and the old
			// public names from build.prop and the script. propvar and proppvArr must be at least
			// as long as the name arrays loaded from resources.
			boolean rstFlag = false;
			DataOutputStream os = null;
			
			String propFile = currActivity.getString(R.string.C_BUILD_PROP_FILE); 
			String propLocal = currActivity.getString( R.string.C_LOCAL_PROP_FILE);
			
			String[] propn = currActivity.getResources().getStringArray(R.array.optmize3g_prop_name);
			String[] proppn = currActivity.getResources().getStringArray(	R.array.optmize3g_prop_public_name);
			String[] proppnold = currActivity.getResources().getStringArray(R.array.optmize3g_prop_public_name_old);
			String[] scriptFileNamePublic = currActivity.getString(R.string.C_SCRIPT_FILE_NAMES_PUBLIC).split(",");
			String SHFile = currActivity.getString(R.string.C_SCRIPT_DIR_PATH) + "/" + scriptFileNamePublic[4];
			try {
				// All three files are read once before the shell starts; the presence tests below
				// use these snapshots, so a script created in this same run still counts as empty.
				String buidpropTXT = Main.OCOM.ExcuteProcessResult("cat " + propFile );
				String localpropTXT = Main.OCOM.ExcuteProcessResult("cat " + propLocal );
				String SHpropTXT =  Main.OCOM.ExcuteProcessResult("cat " + SHFile );				
				Process p = Runtime.getRuntime().exec("su");		
				os = new DataOutputStream(p.getOutputStream());
				os.writeBytes("/system/xbin/busybox mount -o rw,remount /system /system\n");
				if( jobflag == 0) {
					// The reset path leaves local.prop untouched.
					for(int i=0;i<proppnold.length; i++){
						os.writeBytes("/system/xbin/busybox sed -i \"/" + proppnold[i]	+ "/d\" " + propFile + "\n");
					}														
					for(int i=0; i<propn.length; i++){
						os.writeBytes("/system/xbin/busybox sed -i \"/" + propn[i]	+ "/d\" " + propFile + "\n");
						os.writeBytes("/system/xbin/busybox sed -i \"/" + propn[i]	+ "/d\" " + SHFile + "\n");
					}	
					for(int i=0; i<proppn.length; i++){
						os.writeBytes("/system/xbin/busybox sed -i \"/" + proppn[i]	+ "/d\" " + propFile + "\n");
						os.writeBytes("/system/xbin/busybox sed -i \"/" + proppn[i]	+ "/d\" " + SHFile + "\n");
					}	
				} else {
					// the values go into a setprop script; stale entries are removed from the prop files
					File chkFile = new File(SHFile);
					if (!chkFile.exists()) os.writeBytes("/system/xbin/busybox echo \"#!/system/bin/sh\n\" > " + SHFile + "\n");
					
					for(int i=0; i<propn.length; i++) {
						if (SHpropTXT.indexOf(propn[i]) >= 0) {
							os.writeBytes("/system/xbin/busybox sed -i \"s/setprop " + propn[i] + ".*/setprop " + propn[i] + " " + propvar[i] + "/g\" " + SHFile + "\n");
						}else {
							os.writeBytes("/system/xbin/busybox echo \"setprop " + propn[i] + " " + propvar[i] + "\" >> " + SHFile + "\n");
						}
						// A deletion in a prop file is written only when the name appears in that
						// file's snapshot; each such sed removes every line containing the name.
						if (buidpropTXT.indexOf(propn[i]) >= 0) {
							os.writeBytes("/system/xbin/busybox sed -i \"/" + propn[i]
											+ "/d\" " + propFile + "\n");
						}
						if (localpropTXT.indexOf(propn[i]) >= 0) {
							os.writeBytes("/system/xbin/busybox sed -i \"/" + propn[i]
											+ "/d\" " + propLocal + "\n");
						}
					}
					
					for(int i=0; i<proppn.length; i++) {
						if (SHpropTXT.indexOf(proppn[i]) >= 0) {
							os.writeBytes("/system/xbin/busybox sed -i \"s/setprop " + proppn[i] + ".*/setprop " + proppn[i] + " " + proppvArr[i] + "/g\" " + SHFile + "\n");
						}else {
							os.writeBytes("/system/xbin/busybox echo \"setprop " + proppn[i] + " " + proppvArr[i] + "\" >> " + SHFile + "\n");
						}
						if (buidpropTXT.indexOf(proppn[i]) >= 0) {
							os.writeBytes("/system/xbin/busybox sed -i \"/" + proppn[i]
											+ "/d\" " + propFile + "\n");
						}
						if (localpropTXT.indexOf(proppn[i]) >= 0) {
							os.writeBytes("/system/xbin/busybox sed -i \"/" + proppn[i]
											+ "/d\" " + propLocal + "\n");
						}
					}
				}
				
				os.writeBytes("/system/xbin/busybox mount -o ro,remount /system /system\n");				
				os.writeBytes("exit\n");
				os.flush();
	            os.close();
				Main.OCOM.processWaitFor(p);
				rstFlag = true;			
				if (rebootFlag) Main.OCOM.goRebootConfirm("reboot", currActivity.getString(R.string.messsage_AT));
			} catch (IOException e) {
				e.printStackTrace();
				Log.d(currActivity.getString(R.string.logerrtag), e.toString());
				Main.OCOM.showAlert(e.toString());
			} catch (Exception e) {
				e.printStackTrace();
				Log.d(currActivity.getString(R.string.logerrtag), e.toString());
				Main.OCOM.showAlert(e.toString());
			} finally {
				if (os != null) {try {os.close();} catch (Exception e) {}}
			}		
			
			if (rstFlag) {
				if (msgFlag && !rebootFlag) {
					Main.OCOM.showAlert(currActivity.getString(R.string.messsage_AA));
				}
			} else {
				Main.OCOM.showAlert(currActivity.getString(R.string.messsage_A3));	
			}
			
			return rstFlag;
		} 

    
    
    
    /* 
     * Function Name : Optimize3GSettingOLD 
     * Param. : jobflag - Setting Type
     * Return value : boolean 
     * Work : opmize 3G setting
     */
    public boolean Optimize3GSettingOLD(int jobflag,String[] propv,String[] proppvArr, boolean msgFlag,boolean rebootFlag) {
        // build.prop variant: values are written as name=value lines in build.prop and removed
        // from local.prop. Lines written with a space before = are caught by the second test and
        // rewritten as name=value. For jobflag 0 all three name groups are deleted from build.prop
        // only.
        boolean rstFlag=false;
        DataOutputStream os = null;
        
        try {
        	
	        String propFile = currActivity.getString(R.string.C_BUILD_PROP_FILE);
	        String propLocal = currActivity.getString(R.string.C_LOCAL_PROP_FILE);
	        String[] propn   = currActivity.getResources().getStringArray(R.array.optmize3g_prop_name);
	        String[] proppn  = currActivity.getResources().getStringArray(R.array.optmize3g_prop_public_name);
	        String[] proppnold  = currActivity.getResources().getStringArray(R.array.optmize3g_prop_public_name_old);
        
           //Read the current contents of the prop files
	        String buildPropTXT = Main.OCOM.ExcuteProcessResult("cat " + propFile);
	        String lcoalPropTXT = Main.OCOM.ExcuteProcessResult("cat " + propLocal);
	        
	        Process p = Runtime.getRuntime().exec("su");
	        os = new DataOutputStream(p.getOutputStream());
	        
    	    os.writeBytes("/system/xbin/busybox mount -o rw,remount /system /system\n");
    	    if (jobflag==0) {
    	    	// Remove the old public value entries
    	    	for (int i = 0; i < proppnold.length; i++) {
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
    	    			// The sed pattern has no ^ anchor, so it rewrites the name=... part
    	    			// wherever it occurs in a line and keeps any text before it.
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
    	    os.flush();
    	    os.close();
    	    Main.OCOM.processWaitFor(p);
    	    rstFlag=true;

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
        // Resolves resId to a path and reports only whether it exists.
        File sf = new File(currActivity.getString(resId));
        return sf.exists();
    }
    
    /* 
     * Function Name : checkServiceFileByResId 
     * Param. : filesId 
     * Return value : boolean 
     * Work : The system service file check 
     */
    public boolean checkServiceFileByResId(int filesId) {
        // Returns true only when every path in the array exists, stopping at the first missing
        // one; an empty array returns true. SystemRemoveRestoreConfirm uses it to tell whether a
        // service is currently installed.
        boolean fileNotFoundFlag=false;
        String removeFiles[] = currActivity.getResources().getStringArray(filesId);
        File fp;
        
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
    	
    	// A remove when any service file is missing, or a restore when all are present, only shows
    	// an alert (title plus etc_msg_001 or etc_msg_002); otherwise a confirmation dialog opens
    	// whose OK button calls goSystemRemove or goSystemRestore with the values stored here.
    	pvflag = flag;
	    pvtitleId = titleId;
	    pvpackId = packId;
	    pvfilesId = filesId;
	    pvchkId = chkId;
	    pvdirId = dirId;
	    
    	// titWord is indexed by flag, so all_dialog_confirm_word needs entries for 0 and 1.
    	String[] titWord = currActivity.getResources().getStringArray(R.array.all_dialog_confirm_word);
    	final boolean existFlag = checkServiceFileByResId(filesId);
    	
    	if ( (flag == 0 && ! existFlag) || (flag == 1 && existFlag) ) {
    		
            if (flag == 0 && ! existFlag) {
            	Main.OCOM.showAlert(currActivity.getString(titleId) 
            			+ currActivity.getString(R.string.etc_msg_001));
    		} else if (flag == 1 && existFlag) {
    			Main.OCOM.showAlert(currActivity.getString(titleId) 
    					+ currActivity.getString(R.string.etc_msg_002));
    		}
    		
    	} else {
    		
        	String tit = currActivity.getString(titleId)+" "+titWord[flag];
        	String msg;
        	if (flag == 0) {
        		msg = currActivity.getString(titleId)
            			+ currActivity.getString(R.string.etc_msg_003)
            			+"\n"+currActivity.getString(R.string.all_dialog_confirm);
            	// Extra warnings are added for two packs: the bluetooth pack on removal and the
            	// radio pack on restore.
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
                    	// The handler reads the pv fields at tap time, not the arguments this call
                    	// received.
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
        // Deletes the service files without a backup after stopping related processes, then runs
        // safe_reboot from the same root shell once /system is read-only again. Shows messsage_A9
        // on success or messsage_A3 on failure.
        boolean rstFlag=false;
        DataOutputStream os = null;
        String removeFiles[] = currActivity.getResources().getStringArray(filesId);
        
        try {
            Process p = Runtime.getRuntime().exec("su");
            os = new DataOutputStream(p.getOutputStream());
            
    	    // Before deleting, processes belonging to the service are killed; which ones depends
    	    // on filesId matching the radio, bluetooth or DMB array.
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
            // safe_reboot runs after the read-only remount; the exit line below is reached only if
            // it returns.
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
        // Backs up each service file to the SD card under the restore path and pack name, keeping
        // its full original path, then deletes it and reboots. Example: /system/app/X.apk with
        // pack P is saved as <SD><restore path>/P/system/app/X.apk, exactly where goSystemRestore
        // looks for it. fileNotFoundFlag marks failures already explained by an alert so the
        // generic messsage_A3 is not added.
        boolean rstFlag=false;	//Return value
        boolean fexistAll;
        boolean fileNotFoundFlag=false;	//If the file does not exist
        DataOutputStream os = null;
        String removeFiles[] = currActivity.getResources().getStringArray(filesId);
        String copyDirs[] = currActivity.getResources().getStringArray(dirId);
        File fp;
        int i;
        
        try {   
        	
        	if (Main.OCOM.CheckSD() == false){
        		fileNotFoundFlag=true;
 	            Main.OCOM.showAlert(currActivity.getString(R.string.sdcardnotready));
        		return false;
        	}
        	
        	/**
        	 * Check all files exist.
        	 */
        	fexistAll = true;
            // i is declared outside the loop so that after a break it still indexes the missing
            // file named in the alert.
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
    	    
        	// headPath plus each original absolute path forms the backup location; copyDirs lists
        	// the folders to create under headPath first, since cp -f does not create missing
        	// parent folders.
        	String headPath = Common.SDCardRootPath+currActivity.getString(R.string.C_MOT_SDCARD_RESTORE_PATH)+"/"+currActivity.getString(packId);
        	
        	/**
        	 * Create Directory
        	 */
        	for (i=0;i<copyDirs.length;i++) {
        		os.writeBytes("/system/xbin/busybox mkdir -p "+headPath+copyDirs[i]+"\n");
        	}
        	
            for(i=0;i<removeFiles.length;i++) {
            	// Mms.apk is handled apart: when a copy exists in /data/app, that copy is backed
            	// up under the system path's name and deleted from /data/app instead.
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
    	    // The reboot follows directly; rstFlag is already true, so messsage_A9 is still shown
    	    // if the call returns.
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
        	if (!fileNotFoundFlag) {
                Main.OCOM.showAlert(currActivity.getString(R.string.messsage_A3));
			}
        }
        
        return rstFlag;
    }

    


    private boolean goSystemRestore(int titleId, int packId, int filesId, int chkId, int dirId) {
        // Copies each backed-up file from the SD card back to its original path after checking
        // that all of them exist; a missing one is named in an alert and nothing is copied.
        // Reboots directly on success. fileFlag suppresses the generic failure alert when a
        // specific one was already shown.
        boolean rstFlag = false;
        boolean fileFlag = false;
        String notExistFile = "";
        DataOutputStream os = null;
        String[] sdfiles = currActivity.getResources().getStringArray(filesId);
        try {
            if (!Main.OCOM.CheckSD()) {
                fileFlag = true;
                Main.OCOM.showAlert(currActivity.getString(R.string.sdcardnotready));
            } else {
                String headFilePath = Common.SDCardRootPath + currActivity.getString(R.string.C_MOT_SDCARD_RESTORE_PATH) + "/" + currActivity.getString(packId);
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
                    Main.OCOM.showAlert("File not found!\n" + notExistFile);
                } else {
                    Process p = Runtime.getRuntime().exec("su");
                    os = new DataOutputStream(p.getOutputStream());
                    os.writeBytes("/system/xbin/busybox mount -o rw,remount /system /system\n");
                    for (int i = 0; i < sdfiles.length; i++) {
                        // The destination is sdfiles[i] itself, the absolute path the file was
                        // removed from; cp -f overwrites anything there, and the parent folder
                        // must still exist.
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
        // Installed means at least one of the ext2, ext3 or ext4 modules and at least one of the
        // two APP2SD scripts exist; mounted means /sddata or /sd-ext reports free space above
        // zero. An exception leaves the result 0.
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
        // Extracts modules matching the kernel plus the APP2SD script from the assets into the
        // app's data folder, copies them into /system with root rights, sets modes, deletes the
        // temporary copies and asks for a reboot. Kernels at or below the 2629 threshold get ext2,
        // ext3 and jbd; others also get ext4 and jbd2.
        boolean rstFlag = false;
        DataOutputStream os = null;
        String appLibPath = Common.DataRootPath+"/data/"+Common.PkgName+"/";
        
        try {
            long kernelval = Main.OCOM.KernelInfo();
            Process p = Runtime.getRuntime().exec("su");
            os = new DataOutputStream(p.getOutputStream());
            os.writeBytes("/system/xbin/busybox mount -o rw,remount /system /system\n");
            // the script is unpacked before the shell is told to copy it
            Main.OCOM.createFileFromAssets("APP2SD/04.app2sd.sh",appLibPath+"04.app2sd.sh");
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
            os.writeBytes("/system/xbin/busybox chmod 644 /system/lib/modules/*\n");
            os.writeBytes("/system/xbin/busybox chmod 755 "+Common.SCRIPT_DIR_PATH+"/*\n");
            // rm -f exits without error for the ext4 and jbd2 copies that the older branch never
            // extracted.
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
            // The reboot prompt is the only success feedback; the empty success branch below shows
            // nothing.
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
        // Same installation as ExecuteAPP2SD without the reboot prompt, and both kernel branches
        // extract all five module files. Returns null on success, otherwise a message.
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
            // Every asset is written before the root shell starts, so the cp commands below find
            // the files in the data folder.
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

	

	
	
	/**
	 * 安装OR
	 * @param msgFlag 未使用
	 * @return 成功返回null，否则返回错误信息
	 */
	public String ExcuteOpenRecoveryInstall(boolean msgFlag) {
		// Installs a recovery bootstrap in one of three ways chosen by substrings of the original
		// model name: two model families copy bootstrap files into /preinstall and hook an entry
		// in /system/bin, and every other model copies the OpenRecovery folder and zip to the SD
		// root and runs its install script. Each path returns null from inside the try once the
		// shell finishes, so the mapping at the end only handles exceptions.
		boolean rstFlag = false;
		String resultString = "";
		String tmpDir = Common.DataRootPath + "/data/"+ Common.PkgName + "/";
		DataOutputStream os = null;

		try 	
		{
			if (!Main.OCOM.CheckSD()) {
				resultString = currActivity.getString(R.string.sdcardnotready);
				return resultString;
			}
			/*add for XT910*/
			if (Common.PhoneModelOrginal.toUpperCase().indexOf("XT9") >= 0) {
				
				String sdRecoveryPath = Common.SDCardRootPath + this.currActivity.getString(R.string.C_MOT_SDCARD_RECOVERY_PATH);
				
				// Every file in the model's bootstrap list must exist in the SD recovery folder;
				// the first missing one ends with subpacknotinstall before any root command.
				String[] subfileList = currActivity.getResources().getStringArray(R.array.XT910_BOOTSTRAP_FILES);
				//判断文件是否存在
				boolean subPackDownloadedFlag = true;
				for (int i=0;i<subfileList.length;i++) {
					File d = new File(sdRecoveryPath+"/"+subfileList[i]);
					if (!d.exists()) {
						subPackDownloadedFlag = false;
						break;
					}
				}
				if (!subPackDownloadedFlag) {
					resultString = currActivity.getString(R.string.subpacknotinstall);
					return resultString;
				}
				
				String systemRecoveryPath = "/preinstall/recovery";
				String sysBinDir = "/system/bin";
				String hiJackFileName = "hijack";
				String logWrapperSourceFileName = "logwrapper";
				String logWrapperFileName = "logwrapper.bin";

				boolean hiJackFileInstalledFlag = false;
				boolean logWrapperFileInstalledFlag = false;	

				// Existing hijack and logwrapper.bin files are detected up front so a repeat run
				// leaves them as they are.
				File f = new File(sysBinDir+"/"+hiJackFileName);
				if (f.exists()) {
					hiJackFileInstalledFlag = true;
				}

				f = new File(sysBinDir+"/"+logWrapperFileName);
				if (f.exists()) {
					logWrapperFileInstalledFlag = true;
				}
				
				String recoveryModeFlagFile = "/data/.recovery_mode";
				String modBootModeFileName = sysBinDir+"/mot_boot_mode";
				String modBootModeBinFileName = sysBinDir+"/mot_boot_mode.bin";
				// mot_boot_mode is saved as mot_boot_mode.bin only when no .bin exists yet, so the
				// first saved copy is kept across runs.
				boolean modBootModeBinFileExistedFlag = new File(modBootModeBinFileName).exists();
				
				//创建临时文件
				Main.OCOM.createFileFromAssets("RAZR/mot_boot_mode", tmpDir + "mot_boot_mode");

				Process process = null;		
				process = Runtime.getRuntime().exec("su"); 				

				os = new DataOutputStream(process.getOutputStream());

				
				os.writeBytes("/system/xbin/busybox mount -o rw,remount /system /system\n");
				os.writeBytes("/system/xbin/busybox mount -o rw,remount /preinstall /preinstall\n");
				
				//创建文件夹				
				os.writeBytes("/system/xbin/busybox mkdir -p " + systemRecoveryPath + "\n");
				os.writeBytes("/system/xbin/busybox chmod 0777 " + systemRecoveryPath + "\n");
				
				//拷贝文件
				os.writeBytes("/system/xbin/busybox cp -f " + sdRecoveryPath + "/*"+" " + systemRecoveryPath + "\n");
				os.writeBytes("/system/xbin/busybox chmod 0755 " + systemRecoveryPath + "/*\n");
				
				//拷贝hijack文件
				if (!hiJackFileInstalledFlag) {
					os.writeBytes("/system/xbin/busybox cp -f " + sdRecoveryPath + "/"+ hiJackFileName +" " + sysBinDir + "/"+hiJackFileName+"\n");
					os.writeBytes("/system/xbin/busybox chmod 0755 " + sysBinDir + "/"+hiJackFileName+"\n");
				}
				
				// logwrapper is renamed to logwrapper.bin only once: when logwrapper.bin already
				// exists, logwrapper is the link from an earlier run, and moving it would replace
				// the saved binary with that link.
				if (!logWrapperFileInstalledFlag) {
					os.writeBytes("/system/xbin/busybox mv -f "+ sysBinDir + "/"+ logWrapperSourceFileName +" " + sysBinDir + "/"+logWrapperFileName+"\n");
				}
				os.writeBytes("/system/xbin/busybox chmod 0755 " + sysBinDir + "/"+logWrapperFileName+"\n");
				
				//建立软链接
				os.writeBytes("cd " + sysBinDir + "/\n");
				// The cd into /system/bin makes the link relative, so logwrapper points at hijack
				// in the same folder.
				os.writeBytes("/system/xbin/busybox ln -s "+hiJackFileName+" "+logWrapperSourceFileName+"\n");
				
				os.writeBytes("/system/xbin/busybox echo 1 > " + recoveryModeFlagFile + "\n");
				
				//备份mot_boot_mode文件
				if (!modBootModeBinFileExistedFlag) {
					os.writeBytes("/system/xbin/busybox mv -f "+ modBootModeFileName +" " + modBootModeBinFileName + "\n");
				}

				// The asset copy from the app's data folder then takes the mot_boot_mode name and
				// is made executable.
				os.writeBytes("/system/xbin/busybox mv -f "+ tmpDir + "mot_boot_mode" +" " + modBootModeFileName + "\n");
				os.writeBytes("/system/xbin/busybox chmod 0755 "+modBootModeFileName+"\n");
				
				os.writeBytes("/system/xbin/busybox mount -o ro,remount /preinstall /preinstall\n");
				os.writeBytes("/system/xbin/busybox mount -o ro,remount /system /system\n");
				os.writeBytes("exit\n");
				os.flush();
				os.close();
				Main.OCOM.processWaitFor(process);							
				
				rstFlag = true;
				return null;
			}	
			else if (Common.PhoneModelOrginal.toUpperCase().indexOf("MB8") >= 0) {
				
				String sdRecoveryPath = Common.SDCardRootPath + this.currActivity.getString(R.string.C_MOT_SDCARD_RECOVERY_PATH);
				
				String[] subfileList = currActivity.getResources().getStringArray(R.array.MB860_BOOTSTRAP_FILES);
				//判断文件是否存在
				boolean subPackDownloadedFlag = true;
				for (int i=0;i<subfileList.length;i++) {
					File d = new File(sdRecoveryPath+"/"+subfileList[i]);
					if (!d.exists()) {
						subPackDownloadedFlag = false;
						break;
					}
				}
				if (!subPackDownloadedFlag) {
					resultString = currActivity.getString(R.string.subpacknotinstall);
					return resultString;
				}
				
				// Here the bootstrap files go straight into /preinstall, hijack is installed only
				// when absent, and charge_only_mode.bin is refreshed from the SD card on every
				// run.
				String systemRecoveryPath = "/preinstall";
				String sysBinDir = "/system/bin";
				String hiJackFileName = "hijack";
				String hiJackBakFileName = "charge_only_mode";
				String hiJackFileBinName = "charge_only_mode.bin";

				boolean hiJackFileInstalledFlag = false;
				boolean hiJackFileBinInstalledFlag = false;	
				boolean hiJackFileBakInstalledFlag = false;	

				File f = new File(sysBinDir+"/"+hiJackFileName);
				if (f.exists()) {
					hiJackFileInstalledFlag = true;
				}

				f = new File(sysBinDir+"/"+hiJackFileBinName);
				if (f.exists()) {
					hiJackFileBinInstalledFlag = true;
				}
				
				f = new File(sysBinDir+"/"+hiJackBakFileName);
				// The .org backup is made only when charge_only_mode is a regular file; cp -f
				// overwrites an .org left by an earlier run.
				if (f.exists() && f.isFile()) {
					hiJackFileBakInstalledFlag = true;
				}
				
				String recoveryModeFlagFile = "/data/.recovery_mode";
				String chargeOnlyModeFlagFile = "/data/chargeonlymode";

				Process process = null;		
				process = Runtime.getRuntime().exec("su"); 
				os = new DataOutputStream(process.getOutputStream());

				os.writeBytes("/system/xbin/busybox mount -o rw,remount /system /system\n");
				os.writeBytes("/system/xbin/busybox mount -o rw,remount /preinstall /preinstall\n");
				
				os.writeBytes("/system/xbin/busybox cp -f " + sdRecoveryPath + "/*"+" " + systemRecoveryPath + "\n");
				os.writeBytes("/system/xbin/busybox chmod 0777 " + systemRecoveryPath + "/*\n");
				
				//拷贝hijack文件
				if (!hiJackFileInstalledFlag) {
					os.writeBytes("/system/xbin/busybox cp -f " + sdRecoveryPath + "/"+ hiJackFileName +" " + sysBinDir + "/"+hiJackFileName+"\n");
					os.writeBytes("/system/xbin/busybox chmod 0777 " + sysBinDir + "/"+hiJackFileName+"\n");
				}
				
				os.writeBytes("/system/xbin/busybox cp -f " + sdRecoveryPath + "/"+ hiJackFileBinName +" " + sysBinDir + "/"+hiJackFileBinName+"\n");
				os.writeBytes("/system/xbin/busybox chmod 0777 " + sysBinDir + "/"+hiJackFileBinName+"\n");
				
				if (hiJackFileBakInstalledFlag) {
					os.writeBytes("/system/xbin/busybox cp -f " + sysBinDir + "/"+ hiJackBakFileName +" " +sysBinDir +"/"+hiJackBakFileName+".org\n");
				}
				
				// Both flag files receive the value 1, and sync flushes the writes before the
				// partitions are remounted read-only.
				os.writeBytes("/system/xbin/busybox echo 1 > " + recoveryModeFlagFile + "\n");
				os.writeBytes("/system/xbin/busybox echo 1 > " + chargeOnlyModeFlagFile + "\n");
			
				os.writeBytes("sync\n");

				os.writeBytes("/system/xbin/busybox mount -o ro,remount /preinstall /preinstall\n");
				os.writeBytes("/system/xbin/busybox mount -o ro,remount /system /system\n");
				os.writeBytes("exit\n");
				os.flush();
				os.close();
				Main.OCOM.processWaitFor(process);							
				
				rstFlag = true;
				return null;
			}			
			
			// The default path needs the OpenRecovery folder and OpenRecovery.zip side by side in
			// the SD recovery folder; both are copied to the SD-card root, from which the install
			// script is then taken.
			String sdRecoveryPath = Common.SDCardRootPath + this.currActivity.getString(R.string.C_MOT_SDCARD_RECOVERY_PATH)+ "/OpenRecovery";
			String sdRecoveryZipName = Common.SDCardRootPath + this.currActivity.getString(R.string.C_MOT_SDCARD_RECOVERY_PATH)+ 
									"/OpenRecovery" + ".zip";
			
			// Extracted here; it is moved into place only for one model when checkICS reports
			// true.
			Main.OCOM.createFileFromAssets("Recovery/normalBoot.sh",tmpDir + "normalBoot.sh");	
			
			boolean packDownloadedFlag = false;
			File d = new File(sdRecoveryPath);
			if (d.exists() && d.isDirectory()) {
				d = new File(sdRecoveryZipName);
				if (d.exists()) {
					packDownloadedFlag = true;
				}
			}

			if (!packDownloadedFlag) {
				resultString = currActivity.getString(R.string.subpacknotinstall);
				return resultString;					
			}
			
			Process process = null;		
			process = Runtime.getRuntime().exec("su"); 
			os = new DataOutputStream(process.getOutputStream());
			os.writeBytes("/system/xbin/busybox mount -o rw,remount /system /system\n");
			os.writeBytes("/system/xbin/busybox cp -f " + sdRecoveryZipName + " "+Common.SDCardRootPath+"/\n");
			os.writeBytes("/system/xbin/busybox cp -Rf " + sdRecoveryPath + " " + Common.SDCardRootPath+"/\n");
			// The install script is copied to TmpRootPath and run from there with sh, with an
			// argument chosen by model: one model gets TITA and every other gets STR.
			os.writeBytes("/system/xbin/busybox cp -f "+ Common.SDCardRootPath +"/OpenRecovery/orbootstrap/install_script.sh "+Common.TmpRootPath+"/\n");
			os.writeBytes("/system/xbin/busybox chmod 755 "+Common.TmpRootPath+"/install_script.sh\n");
			if (Common.PhoneModelOrginal.toUpperCase().indexOf("XT800W") >= 0) {			
				os.writeBytes("/system/bin/sh "+Common.TmpRootPath+"/install_script.sh TITA\n");
				if (Main.OCOM.checkICS()) {
					os.writeBytes("/system/xbin/busybox mv -f " + tmpDir + "normalBoot.sh /system/persistent/orbootstrap/normalBoot.sh\n");
					os.writeBytes("/system/xbin/busybox chmod 0777 /system/persistent/orbootstrap/normalBoot.sh\n");
				}
			}
			else {
				os.writeBytes("/system/bin/sh "+Common.TmpRootPath+"/install_script.sh STR\n");
			}
			os.writeBytes("/system/xbin/busybox mkdir -p /nandroid/openrecovery\n");
			os.writeBytes("/system/xbin/busybox mount -o ro,remount /system /system\n");
			os.writeBytes("exit\n");
			os.flush();
			os.close();
			Main.OCOM.processWaitFor(process);							
			
			rstFlag = true;
			return null;
		} 
		catch (IOException e) {
			e.printStackTrace();
			Log.d(currActivity.getString(R.string.logerrtag), e.toString());
			resultString = e.toString();
		} 		
		catch (Exception e) {
			e.printStackTrace();
			Log.d(currActivity.getString(R.string.logerrtag), e.toString());
			resultString = e.toString();
		} 
		finally
		{
			if (os != null) {
				try {
					os.close();
				} catch (Exception e) {					
				}			
			}
		}
		
		if (rstFlag) {
			resultString = null;
		}
		else {
			if (resultString.equals("")) {
				resultString = currActivity.getString(R.string.messsage_A3);
			}
		}
		
		return resultString;		
	}	
	

	
	public String ExcuteBootMenuInstall(boolean msgFlag) {
		// Installs a boot menu from the SD card into /system/bootmenu: copies the tree, backs up
		// the current bootmenu, logwrapper and logwrapper.bin into /system/backups, installs the
		// new binaries, makes /system/bin/logwrapper a link to bootmenu and
		// /system/xbin/logwrapper a link to logwrapper.bin, then sets modes for each subfolder.
		// Returns null on success or a message; no reboot follows.
		String androidBuildSDCardMabootPath = "";
		String androidBuildMabootPath = "";
		String androidBuildBinPath = "";
		String androidBuildXbinPath = "";
		String androidBuildLogWrapperFile = "";
		String androidBuildLogWrapperBinFile = "";
		String androidBuildBootMenuFile = "";
		String rcsRemountPrivilege = "";
		String rcsRecoverPrivilege = "";
		File modFile = null;
		String rcsSystemSyncChg = "";
		String resultString = "";
		String androidBuildBusybox = "/system/xbin/busybox";

		boolean rstFlag = false;
		DataOutputStream os = null;

		try {
			if (!Main.OCOM.CheckSD()){
				resultString = this.currActivity.getString(R.string.sdcardnotready);	
			}else{
				// BuildVersion 23 selects a separate source folder on the SD card; any other value
				// uses the public one.
				if(Common.BuildVersion == 23){			
					androidBuildSDCardMabootPath = Common.SDCardRootPath + this.currActivity.getString(R.string.C_MOT_SDCARD_BOOTMENU_PATH_GINGER);
				}else{
					androidBuildSDCardMabootPath = Common.SDCardRootPath + this.currActivity.getString(R.string.C_MOT_SDCARD_BOOTMENU_PATH_PUBLIC);
				}			
				androidBuildMabootPath = "/system/bootmenu";
				androidBuildBinPath = "/system/bin";
				androidBuildXbinPath = "/system/xbin";
				androidBuildLogWrapperFile = "logwrapper";
				androidBuildLogWrapperBinFile = androidBuildLogWrapperFile + ".bin";
				androidBuildBootMenuFile = "bootmenu";
				String rcsOverclockingFile = androidBuildMabootPath + "/script/overclock.sh";

				Process process = Runtime.getRuntime().exec("su");
				os = new DataOutputStream(process.getOutputStream());

				rcsRemountPrivilege = 	androidBuildBusybox + " mount -o rw,remount /system /system\n";
				rcsRecoverPrivilege = 	androidBuildBusybox + " mount -o ro,remount /system /system\n";
				rcsSystemSyncChg = "sync\n";

				//公用設定及權限
				os.writeBytes(rcsRemountPrivilege);

				//create bootmenu
				os.writeBytes(androidBuildBusybox + " mkdir -p " + androidBuildMabootPath + "\n");
				os.writeBytes(androidBuildBusybox + " chmod 755 " + androidBuildMabootPath + "\n");				
				os.writeBytes(androidBuildBusybox + " cp -Rf " + androidBuildSDCardMabootPath + "/*" + " " + androidBuildMabootPath + "/\n");
		        os.writeBytes(androidBuildBusybox + " chmod 755 " + androidBuildMabootPath + "\n");
		        os.writeBytes(androidBuildBusybox + " chmod -R 755 " + androidBuildMabootPath + "/*\n");
		        
				//備份原始檔案
	            os.writeBytes(androidBuildBusybox + " mkdir -p /system/backups\n");
				// Backups are taken before any replacement below, otherwise they would hold the
				// new files; cp -f overwrites backups from an earlier run.
				os.writeBytes(androidBuildBusybox + " cp -f " + androidBuildBinPath +"/" + androidBuildBootMenuFile + " /system/backups/" + androidBuildBootMenuFile + "\n");
				os.writeBytes(androidBuildBusybox + " cp -f " + androidBuildBinPath +"/" + androidBuildLogWrapperFile + " /system/backups/" + androidBuildLogWrapperFile + "\n");
				os.writeBytes(androidBuildBusybox + " cp -f " + androidBuildBinPath +"/" + androidBuildLogWrapperBinFile + " /system/backups/" +  androidBuildLogWrapperBinFile + "\n");				
				
				// replace logwrapper
				os.writeBytes(androidBuildBusybox + " cp -f " + androidBuildSDCardMabootPath + "/binary/" + androidBuildBootMenuFile + " " + androidBuildBinPath +"/" + androidBuildBootMenuFile + "\n");
				os.writeBytes(androidBuildBusybox + " chmod 755 " + androidBuildBinPath +"/" + androidBuildBootMenuFile + "\n");
				
				os.writeBytes(androidBuildBusybox + " rm -f " + androidBuildBinPath +"/" + androidBuildLogWrapperBinFile + "\n");
				os.writeBytes(androidBuildBusybox + " cp -f " + androidBuildSDCardMabootPath + "/binary/" + androidBuildLogWrapperBinFile + " " + androidBuildBinPath +"/" + androidBuildLogWrapperBinFile + "\n");
				os.writeBytes(androidBuildBusybox + " chmod 755 " + androidBuildBinPath +"/" + androidBuildLogWrapperBinFile + "\n");
				
				//replace link
				os.writeBytes(androidBuildBusybox + " rm -f " + androidBuildBinPath +"/" + androidBuildLogWrapperFile + "\n");
				os.writeBytes(androidBuildBusybox + " ln -s " + androidBuildBinPath + "/" + androidBuildBootMenuFile + " " + androidBuildBinPath +"/" + androidBuildLogWrapperFile + "\n");
				os.writeBytes(androidBuildBusybox + " ln -s " + androidBuildBinPath + "/" + androidBuildLogWrapperBinFile + " " + androidBuildXbinPath +"/" + androidBuildLogWrapperFile + "\n");
				 
				os.writeBytes(androidBuildBusybox + " echo \"no\" > /data/.bootmenu_bypass\n");
				// 權限
				os.writeBytes(androidBuildBusybox + " chmod 755 " + androidBuildMabootPath + "\n"); 
		        os.writeBytes(androidBuildBusybox + " chmod -R 755 " + androidBuildMabootPath + "/*\n");
		        os.writeBytes(androidBuildBusybox + " chmod 755 " + androidBuildMabootPath + "/2nd-boot\n");
		        os.writeBytes(androidBuildBusybox + " chmod 644 " + androidBuildMabootPath + "/2nd-boot/*\n");
		        os.writeBytes(androidBuildBusybox + " chmod 755 " + androidBuildMabootPath + "/2nd-boot/init\n");
		        os.writeBytes(androidBuildBusybox + " chmod 755 " + androidBuildMabootPath + "/2nd-boot/sbin\n");
		        os.writeBytes(androidBuildBusybox + " chmod 755 " + androidBuildMabootPath + "/2nd-boot/sbin/*\n");
		        os.writeBytes(androidBuildBusybox + " chmod 755 " + androidBuildMabootPath + "/2nd-init\n");
		        os.writeBytes(androidBuildBusybox + " chmod 644 " + androidBuildMabootPath + "/2nd-init/*\n");
		        os.writeBytes(androidBuildBusybox + " chmod 755 " + androidBuildMabootPath + "/2nd-init/init\n");
		        os.writeBytes(androidBuildBusybox + " chmod 755 " + androidBuildMabootPath + "/binary\n");
		        os.writeBytes(androidBuildBusybox + " chmod 755 " + androidBuildMabootPath + "/binary/*\n");
		        os.writeBytes(androidBuildBusybox + " chmod 755 " + androidBuildMabootPath + "/config\n");
		        os.writeBytes(androidBuildBusybox + " chmod 644 " + androidBuildMabootPath + "/config/*\n");
		        os.writeBytes(androidBuildBusybox + " chmod 666 " + androidBuildMabootPath + "/config/overclock.conf\n");
		        os.writeBytes(androidBuildBusybox + " chmod 755 " + androidBuildMabootPath + "/ext\n");
		        os.writeBytes(androidBuildBusybox + " chmod 644 " + androidBuildMabootPath + "/ext/*\n");
		        os.writeBytes(androidBuildBusybox + " chmod 755 " + androidBuildMabootPath + "/ext/su\n");
		        os.writeBytes(androidBuildBusybox + " chmod 755 " + androidBuildMabootPath + "/ext/modules\n");
		        os.writeBytes(androidBuildBusybox + " chmod 644 " + androidBuildMabootPath + "/ext/modules/*\n");
		        os.writeBytes(androidBuildBusybox + " chmod 755 " + androidBuildMabootPath + "/froyo\n");
		        os.writeBytes(androidBuildBusybox + " chmod 644 " + androidBuildMabootPath + "/froyo/*\n");
		        os.writeBytes(androidBuildBusybox + " chmod 755 " + androidBuildMabootPath + "/images\n");
		        os.writeBytes(androidBuildBusybox + " chmod 644 " + androidBuildMabootPath + "/images/*\n");
		        os.writeBytes(androidBuildBusybox + " chmod 755 " + androidBuildMabootPath + "/init.d\n");
		        os.writeBytes(androidBuildBusybox + " chmod 755 " + androidBuildMabootPath + "/init.d/*\n");
		        os.writeBytes(androidBuildBusybox + " chmod 755 " + androidBuildMabootPath + "/script\n");
		        os.writeBytes(androidBuildBusybox + " chmod 755 " + androidBuildMabootPath + "/script/*\n");		        
		        os.writeBytes(androidBuildBusybox + " chmod 755 " + androidBuildMabootPath + "/recovery\n");
		        os.writeBytes(androidBuildBusybox + " chmod 755 " + androidBuildMabootPath + "/recovery/res\n");
		        os.writeBytes(androidBuildBusybox + " chmod 644 " + androidBuildMabootPath + "/recovery/res/*\n");
		        os.writeBytes(androidBuildBusybox + " chmod 755 " + androidBuildMabootPath + "/recovery/res/images\n");
		        os.writeBytes(androidBuildBusybox + " chmod 644 " + androidBuildMabootPath + "/recovery/res/images/*\n");
		        os.writeBytes(androidBuildBusybox + " chmod 755 " + androidBuildMabootPath + "/recovery/sbin\n");
		        os.writeBytes(androidBuildBusybox + " chmod 755 " + androidBuildMabootPath + "/recovery/sbin/*\n");
		        	        
		        modFile = new File("/system/lib/modules/overclock_defy.ko");
				if(!modFile.exists()
						|| !new File("/system/lib/modules/cpufreq_conservative.ko").exists()
						|| !new File("/system/lib/modules/cpufreq_interactive.ko").exists()){				
					String androidBuildReplaceSysModPath = "\\/system\\/lib\\/modules"; //prepare for overclock.sh;
					String androidBuildReplaceBootMnuModsPath = "\\/system\\/bootmenu\\/ext\\/modules"; //prepare for overclock.sh;					
					// rcsRemountPrivilege is reused to hold this sed command; the read-write
					// remount line was already written, so its first value is no longer needed.
					rcsRemountPrivilege = 	androidBuildBusybox + " sed -i"; 
					rcsRemountPrivilege = rcsRemountPrivilege + " \"s/"; 
					rcsRemountPrivilege = rcsRemountPrivilege + androidBuildReplaceSysModPath; 
					rcsRemountPrivilege = rcsRemountPrivilege + "/";
					rcsRemountPrivilege = rcsRemountPrivilege + androidBuildReplaceBootMnuModsPath;
					rcsRemountPrivilege = rcsRemountPrivilege + "/g\"";
					rcsRemountPrivilege = rcsRemountPrivilege + " " + rcsOverclockingFile;

					os.writeBytes(rcsRemountPrivilege + "\n");
				}
				
				// sync runs before the read-only remount so the new files are flushed to storage.
				os.writeBytes(rcsSystemSyncChg);
				
				os.writeBytes(rcsRecoverPrivilege);
				os.writeBytes("exit\n");
		        os.flush();
		        os.close();	
		        Main.OCOM.processWaitFor(process);
		        rstFlag = true;
			}
		} 
		catch (IOException ex){				
			ex.printStackTrace();
			Log.d(this.currActivity.getString(R.string.logerrtag), ex.toString());
			resultString = ex.toString();
		} 
		catch (Exception ex){	
			ex.printStackTrace();
			Log.d(this.currActivity.getString(R.string.logerrtag), ex.toString());
			resultString = ex.toString();
		} 
		finally{
			if (os != null) {
				try {
					os.close();
				} catch (Exception ex) {}
			}
		}	

		if(rstFlag == true){	
			resultString = null;
		}else{
			if(resultString.equals("")){
				resultString =  this.currActivity.getString(R.string.messsage_A3);
			}
		}

		return resultString;
	}
	
	public String ExcuteRazrKernelModulesInstall(boolean msgFlag) {
		// Copies kernel modules and a loader script from an SD-card folder into
		// /data/local/modules, owned by uid and gid 0, with files 0644 and the loader 0755. The
		// loader also goes into /system/etc/init.d, but only when that folder exists. Returns null
		// on success or a message; nothing is loaded now and no reboot follows.
		String androidBuildSDCardMabootPath = "";
		String androidBuildMabootPath = "";
		String rcsRemountPrivilege = "";
		String rcsRecoverPrivilege = "";
		String rcsSystemSyncChg = "";
		String resultString = "";
		String androidBuildBusybox = "/system/xbin/busybox";
		String init_d_dir = "/system/etc/init.d";
		String load_sh_file = "";

		boolean rstFlag = false;
		DataOutputStream os = null;

		try {
			if (!Main.OCOM.CheckSD()){
				resultString = this.currActivity.getString(R.string.sdcardnotready);	
			}else{
				androidBuildSDCardMabootPath = Common.SDCardRootPath+ this.currActivity.getString(R.string.C_MOT_SDCARD_RAZRICSKM_PATH);
				androidBuildMabootPath = "/data/local/modules";
				rcsSystemSyncChg = "sync\n";
				File initD = null;
				// init.d is tested in Java before the shell runs, which decides whether the copy
				// commands are written at all.
				initD = new File(init_d_dir);
				load_sh_file = init_d_dir + "/88LoadKernelModules";

				Process process = Runtime.getRuntime().exec("su");
				os = new DataOutputStream(process.getOutputStream());

				rcsRemountPrivilege = 	androidBuildBusybox + " mount -o rw,remount /system /system\n";
				rcsRecoverPrivilege = 	androidBuildBusybox + " mount -o ro,remount /system /system\n";

				//公用設定及權限
				os.writeBytes(rcsRemountPrivilege);

				os.writeBytes(androidBuildBusybox + " mkdir -p " + androidBuildMabootPath + "\n");
				os.writeBytes(androidBuildBusybox + " chmod 0755 " + androidBuildMabootPath + "\n");	
				os.writeBytes(androidBuildBusybox + " chown 0.0 " + androidBuildMabootPath + "\n");
				os.writeBytes(androidBuildBusybox + " cp -Rf " + androidBuildSDCardMabootPath + "/*" + " " + androidBuildMabootPath + "/\n");
		        os.writeBytes(androidBuildBusybox + " chmod 0755 " + androidBuildMabootPath + "\n");
		        os.writeBytes(androidBuildBusybox + " chmod 0644 " + androidBuildMabootPath + "/*\n");
		        os.writeBytes(androidBuildBusybox + " chmod 0755 " + androidBuildMabootPath + "/88LoadKernelModules\n");
		        os.writeBytes(androidBuildBusybox + " chown -R 0.0 " + androidBuildMabootPath + "\n");
		        
		        // install the loader script only when init.d is present
		        if( initD.exists() && initD.isDirectory()){
			        os.writeBytes(androidBuildBusybox + " cp -f " + androidBuildMabootPath + "/88LoadKernelModules " + load_sh_file +"\n");		        
			        os.writeBytes(androidBuildBusybox + " chmod 0755 " + load_sh_file + "\n");
		        }
		        
				os.writeBytes(rcsSystemSyncChg);
				
				os.writeBytes(rcsRecoverPrivilege);
				os.writeBytes("exit\n");
		        os.flush();
		        os.close();	
		        Main.OCOM.processWaitFor(process);
		        rstFlag = true;
			}
		} 
		catch (IOException ex){				
			ex.printStackTrace();
			Log.d(this.currActivity.getString(R.string.logerrtag), ex.toString());
			resultString = ex.toString();
		} 
		catch (Exception ex){	
			ex.printStackTrace();
			Log.d(this.currActivity.getString(R.string.logerrtag), ex.toString());
			resultString = ex.toString();
		} 
		finally{
			if (os != null) {
				try {
					os.close();
				} catch (Exception ex) {}
			}
		}	

		if(rstFlag == true){	
			resultString = null;
		}else{
			if(resultString.equals("")){
				resultString =  this.currActivity.getString(R.string.messsage_A3);
			}
		}

		return resultString;
	}




	public String ExecuteMultiTouchPatchXT720OLD(boolean msg_show) {
		// Installs a touch module from the assets and writes a startup script that reloads it,
		// then runs that script at once. The script text is a double-quoted echo argument, so the
		// embedded newlines become separate lines of the file. Returns null on success or
		// messsage_A3 after an exception; with msg_show the outcome is also shown as an alert.
		boolean result_flag = false;
		DataOutputStream os = null;
		String result_msg = "";

		String ext_file_path = Common.DataRootPath + "/data/" + Common.PkgName
				+ "/";
		String ext_shell_file_path = Common.SCRIPT_DIR_PATH
				+ "/"
				+ currActivity
						.getString(R.string.C_TOUCH_SCRIPT_FILE1);
		String module_file_name = "touchlc-roi.ko";

		try {

			Main.OCOM.createFileFromAssets("TouchPatch/" + "K_2_6_29" + "/"
					+ module_file_name, ext_file_path + module_file_name);

			StringBuffer script_cmd = new StringBuffer();

			script_cmd.append("/system/xbin/busybox " + "echo \"#!/system/bin/sh"
					+ "\n\n");
			script_cmd.append("/system/xbin/busybox " + "rmmod touchlc-roi" + "\n");
			script_cmd.append("/system/xbin/busybox "
					+ "insmod /system/lib/modules/" + module_file_name + "\n");
			script_cmd.append("\"");

			Process process = Runtime.getRuntime().exec("su");
			os = new DataOutputStream(process.getOutputStream());

			os.writeBytes("/system/xbin/busybox "
					+ "mount -o rw,remount /system /system\n");

			os.writeBytes("/system/xbin/busybox " + "cp -f " + ext_file_path
					+ module_file_name + " /system/lib/modules/"
					+ module_file_name + "\n");
			os.writeBytes("/system/xbin/busybox "
					+ "chmod 644 /system/lib/modules/" + module_file_name
					+ "\n");
			// The script is deleted and then appended to with >>, which amounts to writing a fresh
			// file.
			os.writeBytes("/system/xbin/busybox " + "rm " + ext_shell_file_path
					+ "\n");
			os.writeBytes(script_cmd.toString() + " >> " + ext_shell_file_path
					+ "\n");

			os.writeBytes("/system/xbin/busybox " + "chmod 755 "
					+ ext_shell_file_path + "\n");
			os.writeBytes("/system/xbin/busybox " + "chmod 755 "
					+ ext_shell_file_path + "\n");


			os.writeBytes("/system/xbin/busybox " + "rm -f " + ext_file_path
					+ module_file_name + "\n");

			// Both module names are unloaded before the script runs, so its insmod loads the newly
			// copied module.
			os.writeBytes("/system/xbin/busybox " + "rmmod touchlc" + "\n");
			os.writeBytes("/system/xbin/busybox " + "rmmod touchlc-roi" + "\n");
			os.writeBytes("/system/bin/sh " + ext_shell_file_path + "\n");

			os.writeBytes("/system/xbin/busybox "
					+ "mount -o ro,remount /system /system\n");
			os.writeBytes("exit\n");
			os.flush();
			os.close();

			Main.OCOM.processWaitFor(process);
			result_flag = true;

		} catch (IOException e) {
			e.printStackTrace();
			Log.d(currActivity.getString(R.string.logerrtag), e.toString());
			result_msg = e.toString();
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(currActivity.getString(R.string.logerrtag), e.toString());
			result_msg = e.toString();
		} finally {
			try {
				if (os != null) {
					os.close();
				}

			} catch (Exception e) {
			}
		}

		if (result_flag == true) {
			result_msg = null;
		} else {
			if (!result_msg.equals("")) {
				result_msg = currActivity.getString(R.string.messsage_A3);
			}
		}

		if (msg_show == true) {
			if (result_flag == true) {
				Main.OCOM.showAlert(currActivity.getString(R.string.messsage_BI));
			} else {
				Main.OCOM.showAlert(result_msg);
			}
		}
		return result_msg;

	}

	public String ExecuteMultiTouchPatchXT720(int applytype, boolean msg_show) {
		// applytype picks the module file touchlc_roi_<applytype>.ko, so applytype 5 extracts and
		// installs touchlc_roi_5.ko. Every known touch module variant is unloaded and deleted from
		// /system/lib/modules first so only the chosen one remains; then the startup script is
		// rewritten with > and run.
		boolean result_flag = false;
		DataOutputStream os = null;
		String result_msg = "";

		String ext_file_path = Common.DataRootPath + "/data/" + Common.PkgName
				+ "/";
		String ext_shell_file_path = Common.SCRIPT_DIR_PATH
				+ "/"
				+ currActivity
						.getString(R.string.C_TOUCH_SCRIPT_FILE1);
		String module_file_name = "touchlc_roi_" + applytype + ".ko";
		try {
			Main.OCOM.createFileFromAssets("TouchPatch/" + "K_2_6_29" + "/"
					+ module_file_name, ext_file_path + module_file_name);

			StringBuffer script_cmd = new StringBuffer();

			script_cmd.append("/system/xbin/busybox " + "echo \"#!/system/bin/sh"
					+ "\n\n");
			script_cmd.append("/system/xbin/busybox " + "rmmod touchlc-roi" + "\n");
			script_cmd.append("/system/xbin/busybox "
					+ "insmod /system/lib/modules/" + module_file_name + "\n");
			script_cmd.append("\"");

			Process process = Runtime.getRuntime().exec("su");
			os = new DataOutputStream(process.getOutputStream());

			os.writeBytes("/system/xbin/busybox "
					+ "mount -o rw,remount /system /system\n");

			os.writeBytes("/system/xbin/busybox " + "rmmod touchlc"
					+ "\n");
			os.writeBytes("/system/xbin/busybox " + "rmmod touchlc-roi"
					+ "\n");
			os.writeBytes("/system/xbin/busybox " + "rmmod touchlc_roi"+ "\n");
			os.writeBytes("/system/xbin/busybox "+ "rm -f /system/lib/modules/touchlc-roi.ko\n");
			os.writeBytes("/system/xbin/busybox "+ "rm -f /system/lib/modules/touchlc.ko\n");
			os.writeBytes("/system/xbin/busybox "+ "rm -f /system/lib/modules/touchlc_roi.ko\n");
			os.writeBytes("/system/xbin/busybox "+ "rm -f /system/lib/modules/touchlc_roi_3.ko\n");
			os.writeBytes("/system/xbin/busybox "+ "rm -f /system/lib/modules/touchlc_roi_4.ko\n");
			os.writeBytes("/system/xbin/busybox "+ "rm -f /system/lib/modules/touchlc_roi_5.ko\n");
			os.writeBytes("/system/xbin/busybox "+ "rm -f /system/lib/modules/touchlc_roi_6.ko\n");
			os.writeBytes("/system/xbin/busybox "+ "rm -f /system/lib/modules/touchlc_roi_7.ko\n");
			os.writeBytes("/system/xbin/busybox "+ "rm -f /system/lib/modules/touchlc_roi_8.ko\n");
			

			os.writeBytes("/system/xbin/busybox " + "cp -f " + ext_file_path
					+ module_file_name + " /system/lib/modules/"
					+ module_file_name + "\n");

			os.writeBytes("/system/xbin/busybox "
					+ "chmod 644 /system/lib/modules/" + module_file_name
					+ "\n");
			os.writeBytes("/system/xbin/busybox " + "rm " + ext_shell_file_path
					+ "\n");
			os.writeBytes(script_cmd.toString() + " > " + ext_shell_file_path
					+ "\n");

			os.writeBytes("/system/xbin/busybox " + "chmod 755 "
					+ ext_shell_file_path + "\n");
			// The extracted copy in the data folder is removed once it has been copied into
			// /system.
			os.writeBytes("/system/xbin/busybox " + "rm -f " + ext_file_path
					+ module_file_name + "\n");

			os.writeBytes("/system/xbin/busybox " + "rmmod touchlc"
					+ "\n");
			os.writeBytes("/system/xbin/busybox " + "rmmod touchlc-roi"
					+ "\n");
			os.writeBytes("/system/bin/sh " + ext_shell_file_path + "\n");

			os.writeBytes("/system/xbin/busybox "
					+ "mount -o ro,remount /system /system\n");
			os.writeBytes("exit\n");
			os.flush();
			os.close();

			Main.OCOM.processWaitFor(process);
			result_flag = true;
		} catch (IOException e) {
			e.printStackTrace();
			Log.d(currActivity.getString(R.string.logerrtag), e.toString());
			result_msg = e.toString();
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(currActivity.getString(R.string.logerrtag), e.toString());
			result_msg = e.toString();
		} finally {
			try {
				if (os != null) {
					os.close();
				}

			} catch (Exception e) {
			}
		}

		if (result_flag == true) {
			result_msg = null;
		} else {
			if (!result_msg.equals("")) {
				result_msg = currActivity.getString(R.string.messsage_A3);
			}
		}

		if (msg_show == true) {
			if (result_flag == true) {
				Main.OCOM.showAlert(currActivity
						.getString(R.string.messsage_BI));
			} else {
				Main.OCOM.showAlert(result_msg);
			}
		}
		return result_msg;

	}

	public String ExecuteMultiTouchPatchXT800W(int applytype, boolean msg_show) {
		// Installs touchlc.ko and a startup script from the assets, appends a line that writes
		// applytype into /proc/touchlc/num_touch, then loads the module and runs that line now.
		// Example: applytype 5 adds echo 5 > /proc/touchlc/num_touch to the script, and the
		// success alert reads 5 Point followed by etc_msg_504.
		boolean result_flag = false;
		DataOutputStream os = null;
		String result_msg = "";
		String ext_file_path = Common.DataRootPath + "/data/" + Common.PkgName
				+ "/";
		String ext_shell_file_name = currActivity
				.getString(R.string.C_TOUCH_SCRIPT_FILE1);

		String ext_shell_file_path = Common.SCRIPT_DIR_PATH + "/"
				+ ext_shell_file_name;

		String module_file_name = "touchlc.ko";

		try {

			// Without custom firmware the second script name is used, both for the asset extracted
			// and for the file placed in the script folder.
			if (!Main.OCOM.checkCustomFirmware()) {
				ext_shell_file_name = currActivity
						.getString(R.string.C_TOUCH_SCRIPT_FILE2);
				ext_shell_file_path = Common.SCRIPT_DIR_PATH + "/"
						+ ext_shell_file_name;
			}
			Main.OCOM.createFileFromAssets("TouchPatch/" + "K_2_6_32" + "/"
					+ module_file_name, ext_file_path + module_file_name);
			Main.OCOM.createFileFromAssets("TouchPatch/" + ext_shell_file_name,
					ext_file_path + ext_shell_file_name);

			Process process = Runtime.getRuntime().exec("su");
			os = new DataOutputStream(process.getOutputStream());

			os.writeBytes("/system/xbin/busybox "
					+ "mount -o rw,remount /system /system\n");
			String cmd_proc_file = "/system/xbin/busybox " + "echo " + applytype
					+ " > /proc/touchlc/num_touch";

			os.writeBytes("/system/xbin/busybox " + "cp -f " + ext_file_path
					+ module_file_name + " /system/lib/modules/"
					+ module_file_name + "\n");

			os.writeBytes("/system/xbin/busybox "
					+ "chmod 644 /system/lib/modules/" + module_file_name
					+ "\n");

			os.writeBytes("/system/xbin/busybox " + "cp -f " + ext_file_path
					+ ext_shell_file_name + " " + ext_shell_file_path + "\n");
			os.writeBytes("/system/xbin/busybox " + "chmod 755 "
					+ ext_shell_file_path + "\n");

			// Inside the double-quoted echo the > is literal text, so the redirection to /proc is
			// written into the script rather than executed here; the outer >> appends it.
			os.writeBytes("/system/xbin/busybox " + "echo \"\n" + cmd_proc_file
					+ "\n\" >> " + ext_shell_file_path + "\n");

			os.writeBytes("/system/xbin/busybox " + "rm -f " + ext_file_path
					+ module_file_name + "\n");
			os.writeBytes("/system/xbin/busybox " + "rm -f " + ext_file_path
					+ ext_shell_file_name + "\n");

			os.writeBytes("/system/xbin/busybox " + "rmmod touchlc"
					+ "\n");
			os.writeBytes("/system/xbin/busybox " + "rmmod touchlc-roi"
					+ "\n");
			os.writeBytes("/system/xbin/busybox "
					+ "insmod /system/lib/modules/touchlc.ko\n");
			// The same command also runs right after insmod so the touch count applies without a
			// reboot.
			os.writeBytes(cmd_proc_file + "\n");

			os.writeBytes("/system/xbin/busybox "
					+ "mount -o ro,remount /system /system\n");
			os.writeBytes("exit\n");
			os.flush();
			os.close();

			Main.OCOM.processWaitFor(process);
			result_flag = true;
		} catch (IOException e) {
			e.printStackTrace();
			Log.d(currActivity.getString(R.string.logerrtag), e.toString());
			result_msg = e.toString();
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(currActivity.getString(R.string.logerrtag), e.toString());
			result_msg = e.toString();
		} finally {
			try {
				if (os != null) {
					os.close();
				}

			} catch (Exception e) {
			}
		}

		if (result_flag == true) {
			result_msg = null;
		} else {
			if (!result_msg.equals("")) {
				result_msg = currActivity.getString(R.string.messsage_A3);
			}
		}

		if (msg_show == true) {
			if (result_flag == true) {
				Main.OCOM.showAlert(applytype + " Point "
						+ currActivity.getString(R.string.etc_msg_504));
			} else {
				Main.OCOM.showAlert(result_msg);
			}
		}
		return result_msg;

	}


	public String ExecuteMultiTouchPatchRemove(boolean msgFlag) {
		// Undoes both touch patch forms: unloads all touch module names, deletes every variant
		// from /system/lib/modules and both startup scripts, then asks for a reboot. Returns null
		// on success; on failure it returns messsage_A3 and shows it when msgFlag is set.
		String ErrMessage = "";
		boolean rstFlag = false;
		String scriptFile1 = Common.SCRIPT_DIR_PATH + "/"
				+ currActivity.getString(R.string.C_TOUCH_SCRIPT_FILE1);
		String scriptFile2 = Common.SCRIPT_DIR_PATH + "/"
				+ currActivity.getString(R.string.C_TOUCH_SCRIPT_FILE2);

		Process process = null;
		DataOutputStream os = null;

		try {
			// Superuser Permission
			process = Runtime.getRuntime().exec("su");
			os = new DataOutputStream(process.getOutputStream());

			os.writeBytes("/system/xbin/busybox mount -o rw,remount /system /system\n");

			os.writeBytes("/system/xbin/busybox rmmod touchlc\n");
			os.writeBytes("/system/xbin/busybox rmmod touchlc-roi\n");
			os.writeBytes("/system/xbin/busybox rmmod touchlc_roi\n");

			os.writeBytes("/system/xbin/busybox rm -f /system/lib/modules/touchlc-roi.ko\n");
			os.writeBytes("/system/xbin/busybox rm -f /system/lib/modules/touchlc.ko\n");

			os.writeBytes("/system/xbin/busybox rm -f /system/lib/modules/touchlc_roi.ko\n");
			os.writeBytes("/system/xbin/busybox rm -f /system/lib/modules/touchlc_roi_3.ko\n");
			os.writeBytes("/system/xbin/busybox rm -f /system/lib/modules/touchlc_roi_4.ko\n");
			os.writeBytes("/system/xbin/busybox rm -f /system/lib/modules/touchlc_roi_5.ko\n");
			os.writeBytes("/system/xbin/busybox rm -f /system/lib/modules/touchlc_roi_6.ko\n");
			os.writeBytes("/system/xbin/busybox rm -f /system/lib/modules/touchlc_roi_7.ko\n");
			os.writeBytes("/system/xbin/busybox rm -f /system/lib/modules/touchlc_roi_8.ko\n");

			os.writeBytes("/system/xbin/busybox rm -f " + scriptFile1 + "\n");
			os.writeBytes("/system/xbin/busybox rm -f " + scriptFile2 + "\n");

			os.writeBytes("/system/xbin/busybox mount -o ro,remount /system /system\n");

			os.writeBytes("exit\n");
			os.flush();
			os.close();

			Main.OCOM.processWaitFor(process);
			rstFlag = true;
			Main.OCOM.goRebootConfirm("reboot", currActivity
					.getString(R.string.messsage_AT));

		} catch (IOException ioe) {
			ioe.printStackTrace();
			Log.d(currActivity.getString(R.string.logerrtag), ioe.toString());
			ErrMessage = ioe.toString();
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(currActivity.getString(R.string.logerrtag), e.toString());
			ErrMessage = e.toString();
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (Exception e) {
				}
			}
		}

		if (rstFlag == true) {
			ErrMessage = null;
		} else {
			if (!ErrMessage.equals(""))
				ErrMessage = currActivity.getString(R.string.messsage_A3);
		}

		if (msgFlag == true && rstFlag == false)
			Main.OCOM.showAlert(ErrMessage);

		return ErrMessage;
	}

	public String ExecuteMMCPatch(boolean msgFlag) {
		// Extracts symsearch.ko, mmcfix.ko and the MMC script from the assets into the app's data
		// folder, then moves the modules into SystemRootPath/lib/modules and the script into both
		// the script folder and init.d. Asks for a reboot afterwards; returns null on success or
		// messsage_A3.
		String ErrMessage = "";
		boolean rstFlag = false;

		Process process = null;
		DataOutputStream os = null;

		try {
			String ufspath = Common.DataRootPath
					+ "/data/" + Common.PkgName + "/";

			String scriptFileName1 = currActivity
					.getString(R.string.C_MMC_SCRIPT_FILE1);
			String scriptFileName2 = currActivity
					.getString(R.string.C_MMC_SCRIPT_FILE2);

			String scriptFile1 = Common.SCRIPT_DIR_PATH
					+ "/" + scriptFileName1;
			String scriptFile2 = Common.INITD_DIR_PATH
					+ "/" + scriptFileName2;

			String syn = "symsearch.ko";
			String mmc = "mmcfix.ko";

			String sourceSyn = ufspath + syn;
			String destSyn = Common.SystemRootPath
					+ "/lib/modules/" + syn;
			String destMmc = Common.SystemRootPath
					+ "/lib/modules/" + mmc;

			// 모듈을 data로 복사 : 2.6.29
			Main.OCOM.createFileFromAssets(
					"ModulePatch/MMC/K_2_6_29/" + syn, sourceSyn);
			// 모듈을 data로 복사 : 2.6.29
			Main.OCOM.createFileFromAssets(
					"ModulePatch/MMC/K_2_6_29/" + mmc, ufspath + mmc);

			// 스크립트를 data로 복사 : 2.6.29
			Main.OCOM.createFileFromAssets(
					"ModulePatch/MMC/K_2_6_29/" + scriptFileName1, ufspath
							+ scriptFileName1);

			// 부팅시 적용될 init.d용 스크립트를 data로 복사
			Main.OCOM.createFileFromAssets(
					"ModulePatch/MMC/K_2_6_29/" + scriptFileName1, ufspath
							+ scriptFileName2);

			// Superuser Permission
			process = Runtime.getRuntime().exec("su");
			os = new DataOutputStream(process.getOutputStream());

			os.writeBytes("/system/xbin/busybox mount -o rw,remount /system /system\n");

			// mv -f moves each extracted file out of the data folder, so nothing stays behind
			// there; both script destinations get the content of the same asset, saved under two
			// names.
			os.writeBytes("/system/xbin/busybox mv -f " + sourceSyn + " "
					+ destSyn + "\n");
			os.writeBytes("/system/xbin/busybox mv -f " + ufspath + mmc + " "
					+ destMmc + "\n");
			os.writeBytes("/system/xbin/busybox chmod 0644 " + destSyn + "\n");
			os.writeBytes("/system/xbin/busybox chmod 0644 " + destMmc + "\n");

			os.writeBytes("/system/xbin/busybox mv -f " + ufspath + scriptFileName1
					+ " " + scriptFile1 + "\n");
			os.writeBytes("/system/xbin/busybox mv -f " + ufspath + scriptFileName2
					+ " " + scriptFile2 + "\n");
			os.writeBytes("/system/xbin/busybox chmod 0755 " + scriptFile1 + "\n");
			os.writeBytes("/system/xbin/busybox chmod 0755 " + scriptFile2 + "\n");

			os.writeBytes("/system/xbin/busybox mount -o ro,remount /system /system\n");

			os.writeBytes("exit\n");
			os.flush();
			os.close();

			Main.OCOM.processWaitFor(process);

			rstFlag = true;
			Main.OCOM.goRebootConfirm("reboot", currActivity
					.getString(R.string.messsage_AT));
		} catch (IOException ioe) {
			ioe.printStackTrace();
			Log.d(currActivity.getString(R.string.logerrtag), ioe.toString());
			ErrMessage = ioe.toString();
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(currActivity.getString(R.string.logerrtag), e.toString());
			ErrMessage = e.toString();
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (Exception e) {
				}
			}
		}

		if (rstFlag == true) {
			ErrMessage = null;
		} else {
			if (!ErrMessage.equals(""))
				ErrMessage = currActivity.getString(R.string.messsage_A3);
		}

		if (msgFlag == true && rstFlag == false)
			Main.OCOM.showAlert(ErrMessage);

		return ErrMessage;
	}

	public String ExecuteMMCPatchRemove(boolean msgFlag) {
		// Unloads and deletes both MMC modules and removes both scripts, then calls goReboot
		// rather than the confirmation variant used by the install.
		String ErrMessage = "";
		boolean rstFlag = false;
		String scriptFile1 = Common.SCRIPT_DIR_PATH + "/"
				+ currActivity.getString(R.string.C_MMC_SCRIPT_FILE1);
		String scriptFile2 = Common.INITD_DIR_PATH + "/"
				+ currActivity.getString(R.string.C_MMC_SCRIPT_FILE2);

		Process process = null;
		DataOutputStream os = null;

		try {
			// Superuser Permission
			process = Runtime.getRuntime().exec("su");
			os = new DataOutputStream(process.getOutputStream());

			os.writeBytes("/system/xbin/busybox mount -o rw,remount /system /system\n");

			os.writeBytes("/system/xbin/busybox rmmod symsearch\n");
			os.writeBytes("/system/xbin/busybox rmmod mmcfix\n");

			os.writeBytes("/system/xbin/busybox rm -f /system/lib/modules/symsearch.ko\n");
			os.writeBytes("/system/xbin/busybox rm -f /system/lib/modules/mmcfix.ko\n");

			os.writeBytes("/system/xbin/busybox rm -f " + scriptFile1 + "\n");
			os.writeBytes("/system/xbin/busybox rm -f " + scriptFile2 + "\n");

			os.writeBytes("/system/xbin/busybox mount -o ro,remount /system /system\n");

			os.writeBytes("exit\n");
			os.flush();
			os.close();

			Main.OCOM.processWaitFor(process);

			rstFlag = true;
			Main.OCOM.goReboot("reboot", currActivity
					.getString(R.string.messsage_AT));

		} catch (IOException ioe) {
			ioe.printStackTrace();
			Log.d(currActivity.getString(R.string.logerrtag), ioe.toString());
			ErrMessage = ioe.toString();
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(currActivity.getString(R.string.logerrtag), e.toString());
			ErrMessage = e.toString();
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (Exception e) {
				}
			}
		}

		if (rstFlag == true) {
			ErrMessage = null;
		} else {
			if (!ErrMessage.equals(""))
				ErrMessage = currActivity.getString(R.string.messsage_A3);
		}

		if (msgFlag == true && rstFlag == false)
			Main.OCOM.showAlert(ErrMessage);

		return ErrMessage;
	}



	public String ExecuteDSIPatch(boolean msgFlag) {
		// Same flow as ExecuteMMCPatch with dsifix.ko in place of mmcfix.ko, but the assets come
		// from a folder named after the upper-cased phone model.
		String result = "";
		boolean rstFlag = false;
		DataOutputStream os = null;

		try {
			
			String patchFilePath = Common.DataRootPath + "/data/"
					+ Common.PkgName + "/";
			String shellName1 = currActivity.getString(R.string.C_DSI_SCRIPT_FILE1);
			String shellName2 = currActivity.getString(R.string.C_DSI_SCRIPT_FILE2);
			
			String shellName1Path = Common.SCRIPT_DIR_PATH + "/" + shellName1;
			String shellName2Path = Common.INITD_DIR_PATH + "/" + shellName2;
			
			String patchFileName1 = "symsearch.ko";
			String patchFileName2 = "dsifix.ko";
			
			String patchFilePath1 = Common.SystemRootPath + "/lib/modules/" + patchFileName1;
			String patchFilePath2 = Common.SystemRootPath + "/lib/modules/" + patchFileName2;
			
			//从assets释放补丁文件
			Main.OCOM.createFileFromAssets("ModulePatch/DSI/" + Common.PhoneModel.toUpperCase() + "/"
					+ patchFileName1, patchFilePath + patchFileName1);
			Main.OCOM.createFileFromAssets("ModulePatch/DSI/" + Common.PhoneModel.toUpperCase() + "/"
					+ patchFileName2, patchFilePath + patchFileName2);
			Main.OCOM.createFileFromAssets("ModulePatch/DSI/" + Common.PhoneModel.toUpperCase() + "/"
					+ shellName1, patchFilePath + shellName1);
			Main.OCOM.createFileFromAssets("ModulePatch/DSI/" + Common.PhoneModel.toUpperCase() + "/"
					+ shellName1, patchFilePath + shellName2);

			Process process = Runtime.getRuntime().exec("su");
			os = new DataOutputStream(process.getOutputStream());

			os.writeBytes("/system/xbin/busybox mount -o rw,remount /system /system\n");
			os.writeBytes("/system/xbin/busybox mv -f " + patchFilePath + patchFileName1 + " " + patchFilePath1 + "\n");
			os.writeBytes("/system/xbin/busybox mv -f " + patchFilePath + patchFileName2 + " " + patchFilePath2 + "\n");
			os.writeBytes("/system/xbin/busybox chmod 0644 " + patchFilePath1 + "\n");
			os.writeBytes("/system/xbin/busybox chmod 0644 " + patchFilePath2 + "\n");
			
			os.writeBytes("/system/xbin/busybox mv -f " + patchFilePath + shellName1 + " " + shellName1Path + "\n");
			os.writeBytes("/system/xbin/busybox mv -f " + patchFilePath + shellName2 + " " + shellName2Path + "\n");
			os.writeBytes("/system/xbin/busybox chmod 0755 " + shellName1Path + "\n");
			os.writeBytes("/system/xbin/busybox chmod 0755 " + shellName2Path + "\n");
			
			os.writeBytes("/system/xbin/busybox mount -o ro,remount /system /system\n");
			os.writeBytes("exit\n");
			os.flush();
			os.close();
			Main.OCOM.processWaitFor(process);
			
			rstFlag = true;
			Main.OCOM.goRebootConfirm("reboot", currActivity.getString(R.string.messsage_AT));
		} catch (IOException e) {
			e.printStackTrace();
			Log.d(currActivity.getString(R.string.logerrtag), e.toString());
			result = e.toString();
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(currActivity.getString(R.string.logerrtag), e.toString());
			result = e.toString();
		} finally {
			try {
				if (os != null) {
					os.close();
					os = null;
				}
			} catch (Exception ex) {
			}
		}

		if (rstFlag) {
			result = null;
		} else {
			if (!result.equals("")) {
				result = currActivity.getString(R.string.messsage_A3);
			}
		}
		
		if (msgFlag && !rstFlag)
			Main.OCOM.showAlert(result);
		
		return result;
	}
	
	public String ExecuteDSIPatchRemove(boolean msgFlag) {
		// Mirror of ExecuteDSIPatch: unloads and deletes both modules, removes both scripts and
		// calls goReboot; returns null on success or messsage_A3.
		String result = "";
		boolean rstFlag = false;
		DataOutputStream os = null;

		String shellName1 = Common.SCRIPT_DIR_PATH + "/" + currActivity.getString(R.string.C_DSI_SCRIPT_FILE1);
		String shellName2 = Common.INITD_DIR_PATH + "/" + currActivity.getString(R.string.C_DSI_SCRIPT_FILE2);
		
		try {
			Process process = Runtime.getRuntime().exec("su");
			os = new DataOutputStream(process.getOutputStream());

			os.writeBytes("/system/xbin/busybox mount -o rw,remount /system /system\n");
			
			os.writeBytes("/system/xbin/busybox rmmod symsearch\n");
			os.writeBytes("/system/xbin/busybox rmmod dsifix\n");
			
			os.writeBytes("/system/xbin/busybox rm -f /system/lib/modules/" + "symsearch.ko" + "\n");
			os.writeBytes("/system/xbin/busybox rm -f /system/lib/modules/" + "dsifix.ko" + "\n");

			os.writeBytes("/system/xbin/busybox rm -f " + shellName1 + "\n");
			os.writeBytes("/system/xbin/busybox rm -f " + shellName2 + "\n");
			
			os.writeBytes("/system/xbin/busybox mount -o ro,remount /system /system\n");
			os.writeBytes("exit\n");
			os.flush();
			os.close();
			Main.OCOM.processWaitFor(process);
			
			rstFlag = true;
			Main.OCOM.goReboot("reboot", currActivity.getString(R.string.messsage_AT));
		} catch (IOException e) {
			e.printStackTrace();
			Log.d(currActivity.getString(R.string.logerrtag), e.toString());
			result = e.toString();
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(currActivity.getString(R.string.logerrtag), e.toString());
			result = e.toString();
		} finally {
			try {
				if (os != null) {
					os.close();
					os = null;
				}
			} catch (Exception ex) {
			}
		}

		if (rstFlag) {
			result = null;
		} else {
			if (!result.equals("")) {
				result = currActivity.getString(R.string.messsage_A3);
			}
		}
		
		if (msgFlag && !rstFlag)
			Main.OCOM.showAlert(result);
		
		return result;
	}
	
	public String SystemAppManagements(String workFlag, ArrayList<String> appList, ArrayList<String> pkgNameList) {
		// remove backs up each listed APK from /system/app into the SD backup folder, deletes it
		// and, when a package name is given, wipes its /data/data folder; restore moves each
		// backup into /system/temp, sets mode 644 and moves it into /system/app. workFlag is
		// compared ignoring case, and any other value only remounts and creates the backup folder.
		// Reboots directly; returns null on success, otherwise the SD message or exception text.
		String result = "";
		boolean rstFlag = false;
		DataOutputStream os = null;

		String tmpPath = "/system/temp";
		String bkPath = Common.SDCardRootPath +
				currActivity.getString(R.string.system_apps_backup_path);

		try {
			
			if (!Main.OCOM.CheckSD()) {
				result = currActivity.getString(R.string.sdcardnotready);
				return result;
			}
			
			Process process = Runtime.getRuntime().exec("su");
			os = new DataOutputStream(process.getOutputStream());

			os.writeBytes("/system/xbin/busybox mount -o rw,remount /system /system\n");
			os.writeBytes("/system/xbin/busybox mkdir -p " + bkPath + "\n");
			if (workFlag.equalsIgnoreCase("remove")) {
				for (int i=0; i<appList.size(); i++) {
					// Names are wrapped in double quotes so a name with spaces stays one argument;
					// appList and pkgNameList are read with the same index and must be the same
					// length.
					os.write(("/system/xbin/busybox" + " cp -f \"" + "/system/app/" + appList.get(i).toString() + "\"" + " \"" + bkPath + "/" + appList.get(i).toString() + "\"" + "\n").getBytes());
					os.write(("/system/xbin/busybox" + " rm -f \"" + "/system/app/" + appList.get(i).toString() + "\"" + "\n").getBytes());
					if (!pkgNameList.get(i).toString().trim().equals("")) {
						os.write(("/system/xbin/busybox" + " rm -fR \"" + "/data/data/" + pkgNameList.get(i).toString() + "\"" + "\n").getBytes());
					}
				}
			}
			else if (workFlag.equalsIgnoreCase("restore")) {
				os.writeBytes("/system/xbin/busybox mkdir -p " + tmpPath + "\n");
				for (int i=0; i<appList.size(); i++) {
					// Staging in /system/temp lets the APK get its mode while still outside
					// /system/app; the final mv is then a rename within /system.
					os.write(("/system/xbin/busybox" + " mv -f \"" + bkPath + "/" + appList.get(i).toString() + "\"" + " \"" + tmpPath + "/" + appList.get(i).toString() + "\"" + "\n").getBytes());
					os.write(("/system/xbin/busybox" + " chmod 644 \"" + tmpPath + "/" + appList.get(i).toString() + "\"" + "\n").getBytes());
					os.write(("/system/xbin/busybox" + " mv -f \"" + tmpPath + "/" + appList.get(i).toString() + "\"" + " \"" + "/system/app/" + appList.get(i).toString() + "\"" + "\n").getBytes());
				}
			}
			
			os.writeBytes("/system/xbin/busybox mount -o ro,remount /system /system\n");
			os.writeBytes("exit\n");
			os.flush();
			os.close();
			Main.OCOM.processWaitFor(process);
			
			rstFlag = true;
			Main.OCOM.directReboot();
		} catch (IOException e) {
			e.printStackTrace();
			Log.d(currActivity.getString(R.string.logerrtag), e.toString());
			result = e.toString();
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(currActivity.getString(R.string.logerrtag), e.toString());
			result = e.toString();
		} finally {
			try {
				if (os != null) {
					os.close();
					os = null;
				}
			} catch (Exception ex) {
			}
		}

		if (rstFlag) {
			result = null;
		}
		
		return result;
	}
	
	public boolean setPropValueScript(String dhPropName, String newValue, boolean rtFlag, boolean rstMessageFlag, boolean erroMsgFlag, boolean rebootFlag) {
		// Script variant with separate alert switches: the setprop line for dhPropName is edited
		// or appended in the public script, and with rtFlag the same setprop also runs now in the
		// root shell so the value applies before any reboot. rstMessageFlag and erroMsgFlag
		// control the success and failure alerts, and rebootFlag adds a reboot prompt that
		// replaces the success alert.
		boolean rstFlag = false;
		DataOutputStream os = null;
		String[] CSCRIPTFILENAMES = currActivity
				.getString(R.string.C_SCRIPT_FILE_NAMES_PUBLIC).split(",");// 获取脚本文件名称
		String publicdheapFile = currActivity
				.getString(R.string.C_SCRIPT_DIR_PATH)
				+ "/"
				+ CSCRIPTFILENAMES[4];

		try {
			// Read before the shell starts; a missing script yields no text, which sends the name
			// to the append path.
			String buildPropSH = Main.OCOM.ExcuteProcessResult("cat " + publicdheapFile);
			Process process = Runtime.getRuntime().exec("su");
			os = new DataOutputStream(process.getOutputStream());

			os.writeBytes(Common.BusyBoxFilePath + " mount -o rw,remount /system /system\n");
			// create the script if missing, then replace or append the setprop line
			if (!new File(publicdheapFile).exists()) 
				os.writeBytes(Common.BusyBoxFilePath + " echo \"#!/system/bin/sh\n\" > " + publicdheapFile + "\n");
			
			if (buildPropSH.indexOf(dhPropName) >= 0) 
				os.writeBytes(Common.BusyBoxFilePath + " sed -i \"s/setprop " + dhPropName + ".*/setprop " + dhPropName + " " + newValue.trim() + "/g\" " + publicdheapFile + "\n");
			else 
				os.writeBytes(Common.BusyBoxFilePath + " echo \"setprop " + dhPropName + " " + newValue.trim() + "\" >> " + publicdheapFile + "\n");
			
			os.writeBytes(Common.BusyBoxFilePath + " chmod 0755 " + publicdheapFile + "\n");// make the script executable
			if (rtFlag)
				os.writeBytes("setprop " + dhPropName + " " + newValue.trim() + "\n");

			os.writeBytes(Common.BusyBoxFilePath + " mount -o ro,remount /system /system\n");
			os.writeBytes("exit\n");
			os.flush();
			// Here the wait happens before the stream is closed; the flushed exit line lets the
			// shell finish on its own.
			Main.OCOM.processWaitFor(process);
			os.close();

			rstFlag = true;
			
			if (rebootFlag) {
				Main.OCOM.goRebootConfirm("reboot", currActivity.getString(R.string.messsage_AT));
			}
			
		} catch (IOException e) {
			e.printStackTrace();
			Log.d(currActivity.getString(R.string.logerrtag), e.toString());
			if (erroMsgFlag)
				Main.OCOM.showAlert(e.toString());
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(currActivity.getString(R.string.logerrtag), e.toString());
			if (erroMsgFlag)
				Main.OCOM.showAlert(e.toString());
		} finally {
			try {
				if (os != null) {
					os.close();
					os = null;
				}
			} catch (Exception ex) {
			}
		}

		if (rstFlag) {
			if (rstMessageFlag) {
				if (!rebootFlag)
					Main.OCOM.showAlert(currActivity.getString(R.string.dheapcompleted));
			}
		} else {
			if (erroMsgFlag)
				Main.OCOM.showAlert(currActivity.getString(R.string.dheaperror));
		}
		
		return rstFlag;
	}
	
}
