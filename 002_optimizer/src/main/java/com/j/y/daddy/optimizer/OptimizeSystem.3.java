package com.j.y.daddy.optimizer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

public class OptimizeSystem
{
	// 다이얼로그와 리소스 조회에 사용하는 컨텍스트
	private Context currActivity = null;

	
	// Mms 앱을 data 영역으로 이동 확인
	public void MmsMoveToDataConfirm()
	{
		try
		{
			// A result of 2 blocks the move and only shows the APP2SD notice.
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
						// A second confirmation is required before anything is moved.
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
			// Errors are both logged and shown to the user.
			Log.d(currActivity.getString(R.string.logerrtag), e.toString());

			Main.OCOM.showAlert(e.toString());
		}
	}
	

	// Mms 앱을 data 영역으로 이동 확인 2
	public void MmsMoveToDataConfirm2()
	{
		try
		{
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
		String beforeFileStr = "/system/app/Mms.apk";
		String AfterFileStr = Common.DataRootPath + "/app/Mms.apk";


		DataOutputStream outStream = null;

		try
		{
			File beforeFile = new File(beforeFileStr);
			
			if (!beforeFile.exists())
			{
				// With msgFlag false a missing source is silent. With msgFlag true the user learns
				// whether it was already moved or is absent.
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
				// The move runs only while the APK is still under /system/app. A move is followed
				// by a hot reboot.
				Process process = Runtime.getRuntime().exec("su");
				outStream = new DataOutputStream(process.getOutputStream());

				outStream.writeBytes("/system/xbin/busybox mount -o rw,remount /system /system\n");
				outStream.writeBytes("/system/xbin/busybox mv " + beforeFileStr + " " + AfterFileStr + "\n");
				outStream.writeBytes("/system/xbin/busybox mount -o ro,remount /system /system\n");
				outStream.writeBytes("exit\n");

				// Closing stdin after "exit" lets the su shell end, so the wait below returns. The
				// second close in finally does nothing after this one.
				outStream.flush();
				outStream.close();
				
				Main.OCOM.processWaitFor(process);
				Main.OCOM.goHotReboot();
			}
		}
		catch (IOException e)
		{
			Log.d(currActivity.getString(R.string.logerrtag), e.toString());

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
		// This overload always passes true.
		ExcuteSystemAppDelete(true);
	}


	// 리소스에 정의된 시스템앱들을 삭제
	public void ExcuteSystemAppDelete(boolean boxFlag)
	{
		String deleteApp = "/system/app/";

		DataOutputStream outStream = null;

		try
		{
			// The list comes from resources, so an empty array still remounts and exits without
			// deleting anything.
			String fileTmp[] = currActivity.getResources().getStringArray(R.array.delsysappfiles);
			
		    Process process = Runtime.getRuntime().exec("su");
			outStream = new DataOutputStream(process.getOutputStream());
			
			outStream.writeBytes("/system/xbin/busybox mount -o rw,remount /system /system\n");
			
			for (int i = 0; i < fileTmp.length; i++)
			{
				// rm -f keeps missing names from stopping the loop. Array entries are file names
				// relative to /system/app/.
				outStream.writeBytes("/system/xbin/busybox rm -f " + deleteApp + fileTmp[i] + "\n");						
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
		// Any failure or no match returns an empty string, never null.
		String rstVal = "";
		DataOutputStream outStream = null;

		String mediaKeyFile = currActivity.getString(R.string.C_MEDIA_KEY_FILE);
		String mediaKeyString = "key 112";
		String readFileString = Common.TmpRootPath + "/mediakey.tmp";

		try
		{
		    Process process = Runtime.getRuntime().exec("su");
			outStream = new DataOutputStream(process.getOutputStream());

			outStream.writeBytes("/system/xbin/busybox grep \"" + mediaKeyString + "\" " + mediaKeyFile + " > " + readFileString + "\n");
			outStream.writeBytes("exit\n");

			outStream.flush();
			outStream.close();
			
			Main.OCOM.processWaitFor(process);

			String rcode = Main.OCOM.ExcuteProcessResult("cat " + readFileString);
			String rcode2[] = rcode.split(" ");

			// Fewer than two pieces means grep found nothing, and "" is returned.
			if (rcode2.length >= 2)
			{
				int rcount = 0;

				// 공백이 아닌 세 번째 항목이 키 값
				for (int i = 0; i < rcode2.length; i++)
				{
					if(!rcode2[i].trim().equals(""))
					{
						rcount++;
						// The value is the third non-empty token. Splitting on single spaces
						// leaves empty pieces for repeated blanks, and those are skipped. For
						// example "a  b c" splits to a, "", b, c, which gives c.
						if (rcount >= 3)
						{
							rstVal = rcode2[i];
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
		boolean rstFlag = false;
		DataOutputStream outStream = null;

		String mediaKeyFile = currActivity.getString(R.string.C_MEDIA_KEY_FILE);
		String mediaKeyString = "key 112";

		try
		{
			String[] mediaStr = currActivity.getResources().getStringArray(R.array.mediakeyarr);

		    Process process = Runtime.getRuntime().exec("su");
			outStream = new DataOutputStream(process.getOutputStream());
			
	 		// /system is remounted read-write before any edit and back to read-only last. Every
	 		// change must stay between these two lines.
	 		outStream.writeBytes("/system/xbin/busybox mount -o rw,remount /system /system\n");
	 		// Each line starting with the key string is replaced whole by the mediakeyarr entry at
	 		// mediaIndex. An index outside that array throws, lands in the catch, shows the error
	 		// and returns false. The entry goes into sed's replacement text, so a '/' or '&' in it
	 		// would be read by sed.
	 		outStream.writeBytes("/system/xbin/busybox sed -i \"s/" + mediaKeyString + ".*/" + mediaStr[mediaIndex] + "/g\" " + mediaKeyFile + "\n");
	 		// The old path is removed first so that ln -s can create the link without hitting an
	 		// existing file.
	 		outStream.writeBytes("/system/xbin/busybox rm -f /system/usr/keylayout/sholes-keypad.kl\n");
	 		outStream.writeBytes("/system/xbin/busybox ln -s " + mediaKeyFile + " /system/usr/keylayout/sholes-keypad.kl\n");
	 		outStream.writeBytes("/system/xbin/busybox mount -o ro,remount /system /system\n");
	 		outStream.writeBytes("exit\n");

			outStream.flush();
			outStream.close();
			
			Main.OCOM.processWaitFor(process);
			
			rstFlag = true;
			
			if (hotFlag)
			{
				// With hotFlag the reboot prompt is shown, and the success message below is
				// skipped.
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

		// Success only means the shell commands were sent and waited for. Their exit status is not
		// checked.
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
			// Any exception, including a bad index, ends here with the generic failure message.
			Main.OCOM.showAlert(currActivity.getString(R.string.messsage_A3));
		}
		
		return rstFlag;
	}

	// 화일에서 추출
	public String getSystemValue(int systemPropFileID, int valueID)
	{
		return getSystemValue(systemPropFileID, currActivity.getString(valueID));
	}

	// 화일에서 추출
	public String getSystemValue(int systemPropFileID, String valueStr)
	{
		String rstVal = "";
		DataOutputStream outStream = null;

		String systemBuildPropFile = currActivity.getString(systemPropFileID);
		String readFileString = Common.TmpRootPath + "/systembuildprop.tmp";

		try
		{
		    Process process = Runtime.getRuntime().exec("su");
			outStream = new DataOutputStream(process.getOutputStream());

			// Clearing the old temp file keeps a result from an earlier call from being read if
			// this grep writes nothing.
			outStream.writeBytes("/system/xbin/busybox rm -f " + readFileString + "\n");
			outStream.writeBytes("/system/xbin/busybox grep \"" + valueStr + "\" " + systemBuildPropFile + " > " + readFileString + "\n");
			// The temp file is created by the root shell and is made world readable for the cat
			// below.
			outStream.writeBytes("/system/xbin/busybox chmod 666 " + readFileString + "\n");
			outStream.writeBytes("exit\n");

			outStream.flush();
			outStream.close();
			
			Main.OCOM.processWaitFor(process);

			String rcode = Main.OCOM.ExcuteProcessResult("cat " + readFileString);
			// Only the text between the first and second '=' is kept. For example "k = 1" gives
			// "1", and "k=a=b" gives "a". If several lines match, the value still comes from the
			// first '=' in the combined output.
			String rcode2[] = rcode.split("=");

			if (rcode2.length >= 2)
			{
				rstVal = rcode2[1].trim();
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
}
