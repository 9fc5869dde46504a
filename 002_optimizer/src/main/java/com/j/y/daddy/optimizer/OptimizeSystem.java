package com.j.y.daddy.optimizer;

import android.content.Context;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Runs root shell commands by writing them line by line to the stdin of an "su" process. Each
 * writer method remounts /system read-write, changes files, remounts it read-only and sends
 * "exit", in that order.
 */
public class OptimizeSystem 
{
	// 현재 액티비티
	private Context currActivity = null;
	
	private int pvdirId = 0;
	private int	pvpackId = 0;
	private int	pvfilesId = 0;
	private int pvchkId = 0;
	private int pvtitleId = 0;
	private int pvflag = 0;
	
	//생성자
	public OptimizeSystem(Context con) 
	{
		currActivity = con;
	}
	
	/**
	 * Returns the whole egl.cfg text, or "" if the read fails for any reason; it never returns
	 * null.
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
	 * A failed read gives "", which is shorter than 3 characters and so yields false.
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
	
	public boolean Execute3DPatch(String setFlag, boolean msgFlag)
	{
		// Shorthand that shows error alerts and does not offer a reboot.
		return Execute3DPatch(setFlag, msgFlag, true, false);
	}
	
	//autoReboot가 true일 경우 끝에 재부팅 확인을 수행함
	public boolean Execute3DPatch(String setFlag, boolean msgFlag, boolean errMsgFlag, boolean autoReboot)
	{
		Process su = null;
		boolean		rstFlag = false;
		DataOutputStream os = null;	

		try 
		{
			// The remount to rw must come before the echo and the remount to ro after it.
			// Otherwise /system is either not writable or left writable.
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
			    // Closing stdin gives the shell end of input after "exit", so processWaitFor can
			    // return.
			    os.flush();
			    os.close();
			    
			    // 프로세스 종료 대기
			    Main.OCOM.processWaitFor(su);
			    
			    // True only means the commands were sent and the process was waited on. The exit
			    // status of the individual shell commands is never checked.
			    rstFlag = true;

			    if (autoReboot == true) Main.OCOM.goRebootConfirm("reboot", currActivity.getString(R.string.messsage_AT));
		} 
		catch (IOException ie)
		{
			Log.d(currActivity.getString(R.string.logerrtag), ie.toString());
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
				if (os!=null) os.close();
			}
			catch(Exception e) {}	
		}
		
		if (rstFlag)
		{
			// The success alert is shown only when no reboot confirm follows, so the two dialogs
			// never appear together.
			if (msgFlag && errMsgFlag && autoReboot == false) Main.OCOM.showAlert(currActivity.getString(R.string.messsage_AA));
		}
		else
		{
			if (errMsgFlag)	Main.OCOM.showAlert(currActivity.getString(R.string.messsage_AB));
		}
		
		return rstFlag;
	}
	
	/**
	 * Returns null on success, otherwise an error message. On success the device is rebooted right
	 * after the caches are cleared.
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
		
		// On failure the returned text is always messsage_A3, whatever exception occurred.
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
		Process 		su = null;
		boolean			rstFlag = false;
		DataOutputStream os = null;		//별도의 import 필요  
		
		// For header "Foo" the method looks for Foo.ttf.gz / Foo.ttf and Foo-Bold.ttf.gz /
		// Foo-Bold.ttf in the font folder.
		String normalFName = fontFileHeader;
		String boldFName = fontFileHeader + "-Bold";
		
	
		try 
		{
			// SDcard Mount Check
			if (Main.OCOM.CheckSD() == false)
			{
				// Early returns happen before su starts, so os is still null and finally does
				// nothing.
				rtnString = currActivity.getString(R.string.sdcardnotready);
				return rtnString;
			}
			
			// SDcard 폰트 팩 파일 있는지 Check
			if (CheckFontPackFiles(R.string.C_MOT_SDCARD_FONT_PATH, normalFName)== false ||
				CheckFontPackFiles(R.string.C_MOT_SDCARD_FONT_PATH, boldFName)== false
				)
			{
				rtnString = currActivity.getString(R.string.subpacknotinstall);
				return rtnString;
			}
		
			String setPath = "";

			// 메인 설정 
			setPath = Common.SDCardRootPath + currActivity.getString(R.string.C_MOT_SDCARD_FONT_PATH); //제어 파일 찾기 기본 path
			
			// 파일 밀어넣기 위해 처리되어야 할 기본 package
			String normalgzFile = setPath + "/" + normalFName + ".ttf.gz";
			// gunzip replaces X.ttf.gz with X.ttf in place, so cp uses the .ttf names. When no .gz
			// exists, the .ttf is expected to be unpacked already.
			String normalFile = setPath + "/" + normalFName +".ttf";
			String boldgzFile = setPath + "/" + boldFName + ".ttf.gz";
			String boldFile = setPath + "/" + boldFName + ".ttf";
			
			// 파일 제어 Array
			String linkArray[] = currActivity.getResources().getStringArray(R.array.FONTS_LINK_FILES);
			// Both arrays need at least two entries, with index 0 for the normal font and 1 for
			// bold. targArray[i] is the real file and linkArray[i] the symlink pointing to it.
			String targArray[] = currActivity.getResources().getStringArray(R.array.FONTS_TARG_FILES);
			
			// 기본 파일 확인용 (sdcard 에 gz 파일 있는지 확인)
			File normalChkFile = new File(normalgzFile);
			File boldChkFile = new File(boldgzFile);
			
			// Root Terminal 작업 
			su = Runtime.getRuntime().exec("su");
			//쓰기 스트림 생성
			os = new DataOutputStream(su.getOutputStream());
		    
			// Mount RW 조치 후,
			os.writeBytes("/system/xbin/busybox mount -o rw,remount /system /system\n");
			
			// 작업시작전  SD카드에 gz 압축파일이 존재 할 때만 해제한다.
			if (normalChkFile.exists()) os.writeBytes("/system/xbin/busybox gunzip " + normalgzFile + "\n");
			if (boldChkFile.exists()) os.writeBytes("/system/xbin/busybox gunzip " + boldgzFile + "\n");
			
			// 파일 복사 및 권한 설정  
			os.writeBytes("/system/xbin/busybox cp -f " + normalFile + " " + targArray[0] + "\n");
			os.writeBytes("/system/xbin/busybox chmod 644 " + targArray[0] + "\n");
			os.writeBytes("/system/xbin/busybox cp -f " + boldFile + " " + targArray[1] + "\n");
			os.writeBytes("/system/xbin/busybox chmod 644 " + targArray[1] + "\n");
			
			// 링크 파일 제거
			os.writeBytes("/system/xbin/busybox rm -f " + linkArray[0] + "\n");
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
			// An empty rtnString means no exception text was recorded, so a generic message is
			// substituted. A check that returned early keeps its own message.
			if (rtnString.equals("")) rtnString = currActivity.getString(R.string.messsage_A3);
		}
		
		return rtnString;
	}

	//사용자 폰트 변경 기능
	public String FontsUserChange(String filepath1, String filepath2, String filepath3, boolean msgFlag)
	{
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
			// A blank or whitespace-only path skips that font, and its target file is left
			// untouched. Bold is copied first, then normal, then the clock font.
			if(filepath2.trim().equals("") == false)		//bold파일 적용
			{
				pathChgBuffer.append("/system/xbin/busybox cp -f ");
				// 경로는 셸 해석이 되지 않도록 작은따옴표로 감싼다
				pathChgBuffer.append("'"+filepath2.replace("'", "'\\''")+"'");
				pathChgBuffer.append(" /system/fonts/DroidSans-Bold.ttf\n");
				
				// os.write(getBytes()) keeps every byte of the path in the platform charset.
				// writeBytes keeps only the low byte of each char, which would corrupt non-ASCII
				// file names.
				os.write(pathChgBuffer.toString().getBytes());
				os.writeBytes("/system/xbin/busybox chmod 644 /system/fonts/DroidSans-Bold.ttf\n");
			}
			
			//Normal 적용 두번째
			pathChgBuffer = new StringBuffer();
			if(filepath1.trim().equals("") == false)	//일반 적용 파일
			{
				pathChgBuffer.append("/system/xbin/busybox cp -f ");
				// Same quoting as the bold path. Each ' becomes '\'' inside the quotes, so a'b is
				// sent as 'a'\''b' and the shell sees one literal argument.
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
				// Same single-quote escaping as the other user paths.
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
			
			// Success is set before the hot reboot, so an exception thrown by goHotReboot still
			// reports an error text rather than null.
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
			
			// filepath1 is used as given, with no blank check.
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
	
}
