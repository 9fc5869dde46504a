package com.j.y.daddy.optimizer;

import android.content.Context;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class OptimizeSystem {

	//호출한 api의 Activity
	private Context currActivity = null;
	
	/***************************시스템 명령 메소드 BEGIN*********************************************************************/
	/**
	 * 시스템값을 변경한다.(스크립트 파일에 setprop 으로 기록한다.)
	 * @param valueHeaderId
	 * @param value
	 * @param msgFlag
	 * @param rebootFlag
	 */
	public boolean setSystemValueScript(int valueHeaderId, String value, boolean msgFlag, boolean rebootFlag){
		boolean rstFlag = false;
		DataOutputStream os = null;
		String valueHeader = currActivity.getString(valueHeaderId);		
		String[] ScriptFileNamePublic = currActivity.getString(R.string.C_SCRIPT_FILE_NAMES_PUBLIC).split(",");
		// The public script name list must hold at least five comma-separated entries, or this
		// throws and the method reports failure.
		String propSHFile = currActivity.getString(R.string.C_SCRIPT_DIR_PATH) + "/" + ScriptFileNamePublic[4];
		try {
			// The script is read before the root shell starts. If the file is missing, the result
			// lacks the header and the value is appended below.
			String buildPropSH = Main.OCOM.ExcuteProcessResult("cat " + propSHFile);//파일이 없으면 데이타를 가져올 수 없다.
			Process p = Runtime.getRuntime().exec("su");
			os =new DataOutputStream(p.getOutputStream());
			os.writeBytes("/system/xbin/busybox mount -o rw,remount /system /system\n");
			
			File f = new File(propSHFile);
			// The shebang line is written only when the script does not exist yet, so an existing
			// script keeps its content.
			if(!f.exists()){
				os.writeBytes("/system/xbin/busybox echo \"#!/system/bin/sh\n\" > " + propSHFile + "\n");
			}		

			if(buildPropSH.indexOf(valueHeader)>=0){
				os.writeBytes("/system/xbin/busybox sed -i \"s/setprop " + valueHeader +".*/setprop " + valueHeader + " " + shellQuoted(sedEscaped(value.trim(), true)) +"/g\" " + propSHFile + "\n");					
			}else{
				os.writeBytes("/system/xbin/busybox echo \"setprop " + valueHeader + " " + shellQuoted(value.trim()) + "\" >> " + propSHFile + "\n");					
			}
			os.writeBytes("/system/xbin/busybox chmod 0755 " + propSHFile+"\n");
			// /system is remounted read-only only after all edits have been queued.
			os.writeBytes("/system/xbin/busybox mount -o ro,remount /system /system\n");
			os.writeBytes("exit\n");
			// Closing stdin after exit lets the root shell finish, so waiting on the process below
			// returns.
			os.flush();
			os.close();
			Main.OCOM.processWaitFor(p);
			rstFlag = true;
			// Reboot is only offered after the shell has finished, so the edits are already
			// written.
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
			// os stays null when exec throws, and the empty catch absorbs the resulting exception
			// here.
			try { os.close(); } catch (Exception e) {}
		}
		
		// The success message is suppressed when a reboot was requested. The failure message is
		// always shown.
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
		String propFile = currActivity.getString(systemFileId);
		String valueHeader = currActivity.getString(valueHeaderId);
		try {
			Process p = Runtime.getRuntime().exec("su");
			os =new DataOutputStream(p.getOutputStream());
			os.writeBytes("/system/xbin/busybox mount -o rw,remount /system /system\n");
			// The header is used as a sed pattern without escaping. The whole rest of any line
			// containing it is replaced by =value.
			os.writeBytes("/system/xbin/busybox sed -i \"s/" + valueHeader +".*/" + valueHeader + "=" + shellQuoted(sedEscaped(value.trim(), true)) +"/g\" " + propFile + "\n");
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
			
			// The four lists are read in parallel by index. Each list must have at least as many
			// entries as porpFlag. Flags other than U, D and A are skipped.
			for(int i=0; i<porpFlag.size(); i++){
				if(porpFlag.get(i).equals(flagUpdate)){
					// The name is escaped as a pattern and then as a replacement. The pattern
					// matches the name anywhere on a line, and the rest of that line after it is
					// replaced by =value.
					os.writeBytes("/system/xbin/busybox sed -i \"s/" + shellQuoted(sedEscaped(propNames.get(i), false)) + ".*/" + shellQuoted(sedEscaped(propNames.get(i), true)) + "=" + shellQuoted(sedEscaped(propValues.get(i), true)) +"/g\" " + propFile + "\n");					
				}else if(porpFlag.get(i).equals(flagDelete)){
					// The delete pattern is the original property line, so every line containing
					// that text is removed.
					os.writeBytes("/system/xbin/busybox sed -i \"/" + shellQuoted(sedEscaped(orgProps.get(i), false)) +"/d\" " + propFile + "\n");
				}else if(porpFlag.get(i).equals(flagAppend)){
					os.writeBytes("/system/xbin/busybox echo \"" + shellQuoted(propNames.get(i)) + "=" + shellQuoted(propValues.get(i)) + "\n\" >> " + propFile + "\n");
				}
			}
			os.writeBytes("/system/xbin/busybox mount -o ro,remount /system /system\n");
			os.writeBytes("exit\n");
			os.flush();
			os.close();
			Main.OCOM.processWaitFor(p);
			// The result is true once the commands were sent and the shell exited. A failed sed or
			// mount inside the root shell does not change it.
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
				// This reboots directly, while the other setters ask for confirmation first.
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
			// The success message here is shown even when rebootFlag is set.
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
		boolean rstFlag = false;
		DataOutputStream os = null;
		String propFile = currActivity.getString(R.string.C_BUILD_PROP_FILE);
		String propLocal = currActivity.getString(R.string.C_LOCAL_PROP_FILE);
		String[] propn = currActivity.getResources().getStringArray(R.array.launcher_prop_names);
		String[] propv = currActivity.getResources().getStringArray(R.array.launcher_prop_values);
		String[] ScriptFileNamePublic = currActivity.getString(R.string.C_SCRIPT_FILE_NAMES_PUBLIC).split(",");
		String propSHFile = currActivity.getString(R.string.C_SCRIPT_DIR_PATH) + "/" + ScriptFileNamePublic[4];
		try {
			String buildPropSH = Main.OCOM.ExcuteProcessResult("cat " + propSHFile);//파일이 없으면 데이타를 가져올 수 없다.
			Process p = Runtime.getRuntime().exec("su");
			os =new DataOutputStream(p.getOutputStream());
			os.writeBytes("/system/xbin/busybox mount -o rw,remount /system /system\n");
			// "0" applies the launcher properties through the script. Any other value removes them
			// from all three files.
			if(jobflag.equals("0")){
				
				File f = new File(propSHFile);
				if(!f.exists()){
					os.writeBytes("/system/xbin/busybox echo \"#!/system/bin/sh\n\" > " + propSHFile + "\n");
				}
				
				for(int i=0; i<propn.length; i++){
					if(buildPropSH.indexOf(propn[i])>=0){
						// The names and values from resources are inserted as they are, with no
						// escaping. They must not contain /, quotes or $.
						os.writeBytes("/system/xbin/busybox sed -i \"s/setprop " + propn[i] +".*/setprop " + propn[i] + " " + propv[i] +"/g\" " + propSHFile + "\n");					
					}else{
						os.writeBytes("/system/xbin/busybox echo \"setprop " + propn[i] +" " +propv[i]+ "\" >> " + propSHFile + "\n");					
					}
				
					// After a property is written to the script, its name=value line is removed
					// from build.prop, and every line naming it is removed from local.prop.
					os.writeBytes("/system/xbin/busybox sed -i \"/" + propn[i] + "=" + propv[i]+ "/d\" " + propFile + "\n");
					os.writeBytes("/system/xbin/busybox sed -i \"/" + propn[i] + "/d\" " + propLocal + "\n");
				}
			}else{
				for(int i=0; i<propn.length; i++){
					// Removing the values deletes every line that contains the property name from
					// the script and from local.prop. From build.prop only the exact name=value
					// line is removed.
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
	private static String shellQuoted(String s){
		StringBuilder sb = new StringBuilder();
		for(char c : s.toCharArray()){
			// Inside double quotes the shell only treats backslash, quote, dollar and backtick
			// specially, so only these get a backslash. For example a"b becomes a\"b.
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
			// Order matters at every call site: sed escaping runs first and shell quoting second,
			// because the shell strips its layer before sed sees the text. Here / is the sed
			// delimiter, and & in a replacement would insert the whole match.
			if(c == '\\' || c == '/' || c == '\n' || (replacement && c == '&')) sb.append('\\');
			sb.append(c);
		}
		return sb.toString();
	}
    
}
