/*
 * Collects device facts and runs root-level maintenance for a phone-tuning app from one shared
 * class. The constructor has to run first. It loads resource strings into the public static fields
 * (paths, model names, build ID, release number, package name) and stores the Context in a static
 * field that every later method uses for resources and dialogs. The check* and is*Posible methods
 * compare Build values and build.prop readings against resource lists to choose device and
 * firmware branches. The go* methods write commands to an su shell, or write recovery script
 * files, and then reboot. Most of them sit behind AlertDialog confirmations whose listeners read
 * arguments parked in instance fields.
 */
package com.j.y.daddy.optimizer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Most state is static and filled by the constructor, so every instance sees the values from the
 * most recent construction. The few instance fields only carry arguments from a confirm method
 * into its dialog listeners.
 */
public class Common {

	public static final String MY_AD_UNIT_ID = "a14dad2740dc36c";
	public static final String busyboxPackage = "com.jrummy.busybox.installer";

	/**
	 * Static, so each new Common replaces the Context for all instances. Resource lookups and
	 * dialogs then target whichever Context was constructed last.
	 */
	private static Context currActivity = null;
	/**
	 * PhoneModelOrginal keeps the raw Build.MODEL. PhoneModel is the same value unless
	 * FakeModelA853 folds it into the PhoneModelA853 entry. PhoneModelCheckMenu is a canonical key
	 * used when matching menu lists such as the one in CheckOmapp4430.
	 */
	public static String PhoneModelOrginal="";
	public static String PhoneModelCheckMenu="";
	public static String PhoneModel="";
	public static String PhoneID="";	
	/**
	 * Read by checkCM7 and checkCX as a fallback marker. Nothing in this class assigns it, so it
	 * stays empty unless other code sets it.
	 */
	public static String PhoneModVersion="";
	/**
	 * Two- or three-digit release number parsed in the constructor, for example 22, 23 or 40. It
	 * stays 0 if the release string is empty, and the firmware checks compare against it with ==
	 * or >=.
	 */
	public static int BuildVersion = 0;
	public static String PhoneModelXT720="";
	public static String PhoneModelXT800W="";
	public static String PhoneModelA853="";
	public static String PhoneModelA855="";
	public static String PhoneModelMILESTONE="";
	public static String PhoneModelDROID="";
	public static String PhoneModelMILESTONEXT720="";
	public static String VersionStr="";
	public static String PkgName="";	
	public static String FN_MOT_BOOT_MODE ="";	
	public static String SCRIPT_DIR_PATH ="";
	public static String INITD_DIR_PATH ="";
	public static String RAMDISK_DIR_PATH ="";
	/**
	 * Comma-separated resource split into names. installCheck uses only entry 0 to decide whether
	 * the scripts are already installed.
	 */
	public static String[] ScriptFileName =null;	
	
	/**
	 * These roots are computed once when the class loads, not per instance.
	 */
	public static String SDCardRootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
	public static String SystemRootPath = "/system";
	public static String DataRootPath = Environment.getDataDirectory().getAbsolutePath();
	public static String CacheRootPath = Environment.getDownloadCacheDirectory().getAbsolutePath();
	
	public static String SDCardOverClockFile = "";
	public static String TmpRootPath = "/data/local/tmp";
	/**
	 * Default path that checkBusyBox overwrites, or clears to empty when no binary is found.
	 * getDiskFree builds its df command from whatever value is current.
	 */
	public static String BusyBoxFilePath = "/system/xbin/busybox";

	public static int DietLightMode = 0;
	public static int DietMediaMode = 1;
	
	/**
	 * Archive flags in dash form by default. busyboxZoptCheck switches them to the dashless form
	 * when only that form works with the installed busybox tar.
	 */
	public static String tarCVZFOpt = "-cvzf";
	public static String tarXVZFOpt = "-xvzf";
	
	/**
	 * First four characters of PhoneID. checkQUAI and checkFRG search for this shorter prefix, so
	 * they match a whole family of build IDs rather than one exact ID.
	 */
	private String ChkPhoneID ="";
	
	
	
	/**
	 * rcBackupDirName and rcUpdateFileName hold arguments between a confirm method and its OK
	 * listener. A second confirm call before the first dialog is answered overwrites them.
	 */
	private String rcBackupDirName="";
	private String[] rcUpdateFileName=null;
	
	/**
	 * Must run before any other member is used, since the statics below are empty or zero until it
	 * does. Each build_model_idx_* string resource is parsed as an integer index into the
	 * buildmodels array. A non-numeric value or an out-of-range index throws out of the
	 * constructor.
	 */
	public Common(Context context) {
		currActivity = context;

		FN_MOT_BOOT_MODE =  currActivity.getString(R.string.C_FN_MOT_BOOT_MODE);		
		SCRIPT_DIR_PATH =  currActivity.getString(R.string.C_SCRIPT_DIR_PATH);
		INITD_DIR_PATH =  currActivity.getString(R.string.C_INITD_DIR_PATH);
		RAMDISK_DIR_PATH =  currActivity.getString(R.string.C_RAM_DIR_PATH); 
		ScriptFileName = currActivity.getString(R.string.C_SCRIPT_FILE_NAMES).split(",");
		SDCardOverClockFile = SDCardRootPath+"/"+currActivity.getString(R.string.OVERCLOCK_HIDDEN_FILE);
		
		String[] buildmodels = currActivity.getResources().getStringArray(R.array.buildmodels);
		PhoneModelXT720 = buildmodels[Integer.parseInt(currActivity.getString(R.string.build_model_idx_xt720))];
		PhoneModelXT800W = buildmodels[Integer.parseInt(currActivity.getString(R.string.build_model_idx_xt800w))];
		PhoneModelA853 = buildmodels[Integer.parseInt(currActivity.getString(R.string.build_model_idx_a853))];
		PhoneModelMILESTONE = buildmodels[Integer.parseInt(currActivity.getString(R.string.build_model_idx_milestone))];
		PhoneModelDROID = buildmodels[Integer.parseInt(currActivity.getString(R.string.build_model_idx_droid))];
		PhoneModelMILESTONEXT720 = buildmodels[Integer.parseInt(currActivity.getString(R.string.build_model_idx_milestonext720))];
		PhoneModelA855 = buildmodels[Integer.parseInt(currActivity.getString(R.string.build_model_idx_a855))];
		
		
		// PhoneModel has to be assigned before FakeModelA853 runs, because that method reads
		// PhoneModel rather than Build.MODEL.
		PhoneModelOrginal = Build.MODEL;
		PhoneModel = PhoneModelOrginal;
		if(FakeModelA853()) PhoneModel = PhoneModelA853;
		
	
		// Each branch is a case-insensitive substring test on the raw model, and the first hit
		// wins. Two of the branches map to the same canonical key, and a model that matches none
		// keeps its raw value.
		PhoneModelCheckMenu = PhoneModelOrginal;
		if(PhoneModelCheckMenu.toUpperCase().indexOf(PhoneModelMILESTONEXT720.toUpperCase())>=0)
		{
			PhoneModelCheckMenu = PhoneModelXT720;
		}
		else if(PhoneModelCheckMenu.toUpperCase().indexOf("XT9")>=0)
		{
			PhoneModelCheckMenu = "XT910";
		}
		else if(PhoneModelCheckMenu.toUpperCase().indexOf("RAZR")>=0)
		{
			PhoneModelCheckMenu = "XT910";
		}
		else if(PhoneModelCheckMenu.toUpperCase().indexOf("XT875")>=0)
		{
			PhoneModelCheckMenu = "XT875";
		}
		else if(PhoneModelCheckMenu.toUpperCase().indexOf("BIONIC")>=0)
		{
			PhoneModelCheckMenu = "XT875";  // just Check only
		}
	

		
		
		// Upper-cased so it lines up with the upper-cased resource build IDs that the check*
		// methods search with indexOf.
		PhoneID = Build.ID.toUpperCase();
		// Keeps the first three characters of the release string and drops the dots, so "2.3.4"
		// becomes 23 and "4.0.3" becomes 40. A shorter release string is kept whole. A two-digit
		// major version such as "10" turns into a different number.
		String sdkv = Build.VERSION.RELEASE.substring(0,Math.min(3, Build.VERSION.RELEASE.length()));
		if(sdkv == null) sdkv = "";
		if(!sdkv.equals("")) BuildVersion= Integer.parseInt(sdkv.replaceAll("\\.", ""));		
		
		ChkPhoneID = PhoneID;
		// For example, a build ID of ABCDE becomes ABCD. An ID shorter than four characters is
		// kept whole.
		if(ChkPhoneID.length()>=4) ChkPhoneID = ChkPhoneID.substring(0, 4);
		
		
		// If the package lookup throws, VersionStr and PkgName stay empty. Later paths built from
		// PkgName, such as the data directory in BusyBoxFirstInstall and busyboxZoptSubCheck, then
		// end in /data/ with no package part.
		try {
			PackageManager pkMgr = currActivity.getPackageManager();
			PackageInfo pkgInfo = pkMgr.getPackageInfo(currActivity.getPackageName(), 0);
			VersionStr = pkgInfo.versionName;
			PkgName = pkgInfo.packageName;
		} catch (PackageManager.NameNotFoundException ex) {}
		

	}
	
	
	/**
	 * Warns when /system is nearly full. Any failure, including a df parse error from getDiskFree,
	 * is only printed to the stack trace and no dialog appears.
	 */
	public void firstSystemCheck()
	{				
		try
		{
			final long minFreeMB = 5;
			long sysFreeKB = getDiskFree("/system");
			
			// The threshold is 1024*5 = 5120 KB. With 3000 KB free, 3000/1024.0 is about 2.93,
			// shown as 2.93MB. With 800 KB free, the megabyte value is below 1, so it is shown as
			// 800KB instead.
			if(sysFreeKB < 1024*minFreeMB)
			{
				String sysFree = "";
				double sysFreeMB = sysFreeKB/1024.0;
				
				if(sysFreeMB >=1)
				{
					sysFree = (new DecimalFormat("#.##")).format(sysFreeMB)+"MB";
				}
				else
				{
					sysFree = (new DecimalFormat("#.##")).format(sysFreeKB)+"KB";
				}
								
				// The resource text carries two placeholder tokens, which are replaced by the
				// measured free space and by the 5MB minimum.
				showAlert(currActivity.getString(R.string.etc_msg_K01).replace("SYSFREEUSE",sysFree).replace("SYSFREEMIN", minFreeMB+"MB"));
				
			}		
		}
		catch (Exception e){e.printStackTrace();}
	}
	
	
	
	/**
	 * Prefixes the scheme and turns every comma into an ampersand, so a query written as a=1,b=2
	 * becomes a=1&b=2. A failure to start an activity is silently ignored.
	 */
	public void goBrowser(String url)
	{
		try
		{
			Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse("http://" + url.replaceAll(",", "&")));
			currActivity.startActivity(intent);
		}
		catch(Exception ex){}
	}
	/**
	 * Opens the store listing for the given package through a market details URI. Errors, such as
	 * no handler being installed, are swallowed.
	 */
	public void goMarket(String pkg)
	{
		try
		{
			Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=" + pkg));
			currActivity.startActivity(intent);
		}
		catch(Exception ex){}
	}
	
	/**
	 * A substring test against one resource string, not a list lookup. Any mnuIndex that appears
	 * anywhere inside that string counts, including one that is only part of a longer listed
	 * index.
	 */
	public boolean CheckExpertFeatures(String mnuIndex)
	{
		return currActivity.getString(R.string.expertMenuIndexs).indexOf(mnuIndex) >= 0;
	}
	
	/**
	 * Turns the kernel version into a comparable number of at least four digits. Numeric dot-parts
	 * are concatenated and non-numeric parts are skipped.
	 */
	public long KernelInfo(){
		long rst = 0;
		String KV = "";		
		String[] kenelArr = System.getProperty("os.version").split("-")[0].trim().split("\\.");
		
		for(int i=0;i<kenelArr.length;i++) {
			int KVi = -1;
			try{KVi = Integer.parseInt(kenelArr[i]);}catch(Exception ex){}
			if(KVi != -1) KV = KV + kenelArr[i];
		}
		// Short results are right-padded with zeros, so 3.0 gives 30 and then 3000. A version with
		// no numeric parts pads to 0000 and returns 0.
		if(KV.length() < 4)
		{
			for(int i=KV.length();i<4;i++) KV = KV + "0";
		}
		rst = Long.parseLong(KV);
		return rst;		
	}
	
	/**
	 * Builds a multi-line report from /proc, /sys cpufreq nodes, build.prop values and getprop
	 * output, then shows it in a dialog. An exception at any step stops further appends, but the
	 * dialog still appears with the lines gathered so far.
	 */
	public void SystemInformation(){

		long mBytes=0;
		StringBuffer infoStr = new StringBuffer();
		
		String kenelInfoFull = System.getProperty("os.version"); 
		
		infoStr.append("Kernel Version = "+kenelInfoFull+ "\n");
		
		/* CPU info and memory information */
		try {
			String[] cpuInfo = null;
			String cpuMaxClock="";
			String cpuMinClock="";
			String scalMaxClock="";
			String scalMinClock="";
			String scalGovClock="";
			String[] memInfo = null;			
			String[] cpuArr = null;
			String[] memArr = null;
			long maxClk =0;
			long minClk =0;
			long smaxClk =0;
			long sminClk =0;
		
			// Only the first cpuinfo line is reported. Spaces are stripped from its key, so a line
			// like Processor : X becomes Processor= X.
			cpuInfo = ExcuteProcessResult("cat /proc/cpuinfo").split("\n");
	
			if(cpuInfo.length > 0)
			{
				cpuArr = cpuInfo[0].split(":");
				
				if(cpuArr.length >= 2)
				{				
					infoStr.append(cpuArr[0].replaceAll(" ", "")+"="+cpuArr[1]+ "\n");
				}
			}
			
			cpuMaxClock = ExcuteProcessResult("cat /sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
			if(!cpuMaxClock.equals("")) {
				// The cpufreq nodes report kHz, and dividing by 1000 gives MHz, so 1000000 becomes
				// 1000Mhz. A non-numeric value throws NumberFormatException, which ends the report
				// early.
				maxClk = Long.parseLong(cpuMaxClock) /1000;
				infoStr.append("CPU Max Clock = "+maxClk+ "Mhz\n");
			}
			
			cpuMinClock = ExcuteProcessResult("cat /sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq");
			if(!cpuMinClock.equals("")){
				minClk = Long.parseLong(cpuMinClock) /1000;
				infoStr.append("CPU Min Clock = "+minClk+ "Mhz\n");
			}
			
			scalMaxClock = ExcuteProcessResult("cat /sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq");
			if(!scalMaxClock.equals("")) {
				smaxClk = Long.parseLong(scalMaxClock) /1000;
				infoStr.append("Scaling Max Clock = "+smaxClk+ "Mhz\n");
			}
			
			scalMinClock = ExcuteProcessResult("cat /sys/devices/system/cpu/cpu0/cpufreq/scaling_min_freq");
			if(!scalMinClock.equals("")) {
				sminClk = Long.parseLong(scalMinClock) /1000;
				infoStr.append("Scaling Min Clock = "+sminClk+ "Mhz\n");
			}
			
			scalGovClock = ExcuteProcessResult("cat /sys/devices/system/cpu/cpu0/cpufreq/scaling_governor");
			if(!scalGovClock.equals("")) {infoStr.append("Scaling Governor = "+scalGovClock + "\n");}
			
			memInfo = ExcuteProcessResult("cat /proc/meminfo").split("\n");
		
			if(memInfo.length > 0)
			{
				memArr = memInfo[0].split(":");
				if(memArr.length >= 2)
				{
					// Takes the first meminfo line, drops the kB unit and divides by 1024. For
					// example, 487424 kB becomes 476MB with integer division.
					mBytes = Long.parseLong(memArr[1].toUpperCase().replaceAll("KB", "").trim()) / 1024;	 
					infoStr.append(memArr[0].replaceAll(" ", "")+" = "+mBytes+"MB\n");
				}
			}
		
		
			infoStr.append("\n");
			infoStr.append("Android Version = " + Build.VERSION.RELEASE + "\n");
			
			// Each build.prop key is appended only when the lookup returns a non-empty value. A
			// null result is treated the same as a missing key.
			String modversion = Main.OSYS.getSystemValue(R.string.C_BUILD_PROP_FILE, "ro.cm.device");
			if(modversion == null) modversion = "";
			if(!modversion.equals("")) {
				infoStr.append("CM.Device = "+modversion+"\n");
			}
			
			modversion = Main.OSYS.getSystemValue(R.string.C_BUILD_PROP_FILE, "ro.cm.version");
			if(modversion == null) modversion = "";
			if(!modversion.equals("")) {
				infoStr.append("CM.Version = "+modversion+"\n");
			}
			
			modversion = Main.OSYS.getSystemValue(R.string.C_BUILD_PROP_FILE, "ro.modversion");
			if(modversion == null) modversion = "";
			if(!modversion.equals("")) {
				infoStr.append("MOD.Version = "+modversion+"\n");
			}
			
			modversion = Main.OSYS.getSystemValue(R.string.C_BUILD_PROP_FILE, "cronos-version");
			if(modversion == null) modversion = "";
			if(!modversion.equals("")) {
				infoStr.append("Cronos Version = "+modversion+"\n");
			}
			
			modversion = Main.OSYS.getSystemValue(R.string.C_BUILD_PROP_FILE, "cronosx-version");
			if(modversion == null) modversion = "";
			if(!modversion.equals("")) {
				infoStr.append("Cronos X Version = "+modversion+"\n");
			}
			
			infoStr.append("\n");		
			infoStr.append("Build.MODEL = "+Build.MODEL+ "\n");
			infoStr.append("Build.ID = "+Build.ID+ "\n");
			infoStr.append("Build.DISPLAY = "+Build.DISPLAY+ "\n");
			infoStr.append("Build.DEVICE = "+Build.DEVICE+ "\n");
			infoStr.append("Build.BOARD = "+Build.BOARD+ "\n");
			infoStr.append("Build.BRAND = "+Build.BRAND+ "\n");
			infoStr.append("Build.MANUFACTURER = "+Build.MANUFACTURER+ "\n");		
			
			
			
			
			/* system enviroment variable infomation */
			infoStr.append("\n");		
			
			// getprop runs through ExcuteProcessResult without a shell. If a property is unset,
			// its line is still appended with an empty value.
			infoStr.append("Dalvik Heap Size = "+ExcuteProcessResult("getprop "+currActivity.getString(R.string.C_BUILD_PROP_DALVIK_HEADER))+ "\n");
			infoStr.append("LCD Density = "+ExcuteProcessResult("getprop "+currActivity.getString(R.string.C_BUILD_PROP_LCD_HEADER))+ "\n");
			
			
			infoStr.append("Proximity Delay = "+ExcuteProcessResult("getprop mot.proximity.delay")+ "\n");
			infoStr.append("Proximity Distance = "+ExcuteProcessResult("getprop mot.proximity.distance")+ "\n");
			infoStr.append("Windows Max Events = "+ExcuteProcessResult("getprop windowsmgr.max_events_per_sec")+ "\n");
			infoStr.append("Wifi Scan Interval = "+ExcuteProcessResult("getprop wifi.supplicant_scan_interval")+ "\n");
		
		} catch (IOException ie) {
			ie.printStackTrace();
			Log.d(currActivity.getString(R.string.logerrtag), ie.toString());
			
		}catch (Exception e) {
			e.printStackTrace();
			Log.d(currActivity.getString(R.string.logerrtag), e.toString());
			
		}

		// The report dialog has a single OK button that only dismisses it.
		new AlertDialog.Builder(currActivity)
        .setTitle("System Information")
        .setMessage(infoStr.toString())
        .setPositiveButton(currActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {
		 public void onClick(DialogInterface dialog, int which) {
			 dialog.dismiss();
		 }
		})
		.show();
		
	}
	
	/**
	 * Case-insensitive exact match of Build.MODEL against the buildmodels array, stopping at the
	 * first hit. An empty array gives false.
	 */
	public boolean CheckPhoneModel(){
		boolean rstFlag = false;
		String[] buildmodels = currActivity.getResources().getStringArray(R.array.buildmodels);		
    	for(int i=0;i<buildmodels.length;i++){
    		if(buildmodels[i].equalsIgnoreCase(Build.MODEL) )
    		{
    			rstFlag = true;
    			break;
    		}   		
    	}
		return rstFlag;
	}	
	
	/**
	 * Same exact, case-insensitive match as CheckPhoneModel, but against Build.MANUFACTURER and
	 * the buildmanufacturers array.
	 */
	public boolean CheckPhoneManufacturer() {
		
		boolean rstFlag = false;
		String[] buildmf = currActivity.getResources().getStringArray(R.array.buildmanufacturers);		
    	for(int i=0;i<buildmf.length;i++){
    		if(buildmf[i].equalsIgnoreCase(Build.MANUFACTURER))
    		{
    			rstFlag = true;
    			break;
    		}   		
    	}

		return rstFlag;
	}
	
	/**
	 * True when PhoneModel equals, ignoring case, any of five model entries loaded in the
	 * constructor. The constructor uses it once to fold the whole group into the PhoneModelA853
	 * value.
	 */
	public boolean FakeModelA853(){
		return PhoneModel.equalsIgnoreCase(PhoneModelA853) || PhoneModel.equalsIgnoreCase(PhoneModelMILESTONE) || PhoneModel.equalsIgnoreCase(PhoneModelMILESTONEXT720) || PhoneModel.equalsIgnoreCase(PhoneModelDROID) || PhoneModel.equalsIgnoreCase(PhoneModelA855);
	}
	
	/**
	 * Requires an exact, case-insensitive match of PhoneID with one buildids entry. The firmware
	 * checks below instead test whether a resource ID contains PhoneID as a substring.
	 */
	public boolean CheckPhoneID(){
		boolean rstFlag = false;
		String[] buildids = currActivity.getResources().getStringArray(R.array.buildids);		
    	for(int i=0;i<buildids.length;i++){
    		if(buildids[i].equalsIgnoreCase(PhoneID))
    		{
    			rstFlag = true;
    			break;
    		}   		
    	}
		return rstFlag;
	}
	

	
	
	/**
	 * Shows one warning chosen by the first firmware check that succeeds, so the order of the
	 * chain decides which message wins. Two branches share the same message, and a device that
	 * matches none still gets the last message.
	 */
	public void CustomFirmwareDontUse(){
		if(checkCM6())
		{
			showAlert(R.string.messsage_AW);
		}
		else if(checkCM7())
		{
			showAlert(R.string.messsage_AX);
		}
		else if(checkCX())
		{
			showAlert(R.string.messsage_BX);
		}
		else if(checkMIUI7())
		{
			showAlert(R.string.messsage_AY);
		}
		else if(checkXT720MIUI())
		{
			showAlert(R.string.messsage_AY);
		}
		else
		{
			showAlert(R.string.messsage_AZ);
		}
	}
	
	/**
	 * The first chain picks a name from the older-release checks. The second chain then overrides
	 * that name whenever one of the release-40-or-later checks succeeds.
	 */
	public String getCustomFirmwareName(){
		String fnm = "UnKnown Android";
		if(checkCM6())
		{
			fnm = "CyanogenMod-6";
		}
		else if(checkCM7())
		{
			fnm = "CyanogenMod-7";
		}
		else if(checkCX())
		{
			fnm = "Cronos Ginger X";
		}
		else if(checkMIUI7())
		{
			fnm = "MIUI";
		}
		else if(checkXT720MIUI())
		{
			fnm = "MIUI";
		}
		else if(checkQUAI())
		{
			fnm = "QUAI";
		}
		else if(checkFRG())
		{
			fnm = "FroyoMod";
		}
		
		
		// These checks require BuildVersion >= 40 (checkICS needs only that), so on such releases
		// they take precedence over any earlier name.
		if(checkCM9()){ fnm = "CyanogenMod-9";}
		else if(checkMIUI9()){fnm = "MIUI-4";}
		else if(checkICS()){fnm = "ICS(Android 4.x)";}
		
		return fnm;
	}
	
	/**
	 * True when one of three resource build IDs contains PhoneID, the release is 23, and neither
	 * Cronos marker applies. checkCX tests the opposite of this marker condition.
	 */
	public boolean checkCM7(){	
		boolean rst = false;	
		String[] buildids = currActivity.getResources().getStringArray(R.array.buildids);
		String[] CM_ID = { buildids[Integer.parseInt(currActivity.getString(R.string.build_id_idx_cm))].toUpperCase(),
				  buildids[Integer.parseInt(currActivity.getString(R.string.build_id_idx_grj90))].toUpperCase(),
				  buildids[Integer.parseInt(currActivity.getString(R.string.build_id_idx_shols))].toUpperCase()
				};
		
		// There is no break, so every matching ID recomputes rst. Because the marker test does not
		// depend on i, the final value is the same as for the first match.
		for(int i=0;i<CM_ID.length;i++){		
				
				
			if(CM_ID[i].indexOf(PhoneID)>=0 && BuildVersion==23)
			{
				String cvStr = Main.OSYS.getSystemValue(R.string.C_BUILD_PROP_FILE, "cronos-version");
				String cvStrX = Main.OSYS.getSystemValue(R.string.C_BUILD_PROP_FILE, "cronosx-version");
				if(cvStr == null) cvStr = "";
				if(cvStrX == null) cvStrX = "";
				// Both build.prop keys non-empty, or PhoneModVersion containing the lowercase
				// marker word, marks the build as belonging to checkCX rather than this check.
				if((!cvStr.equals("") && !cvStrX.equals("")) || PhoneModVersion.toLowerCase().indexOf("cronos")>=0)
				{
					rst = false;	
				}
				else
				{
					rst = true;
				}
				
							
								
			}			
		}
		
		return rst;		
	}
	
	/**
	 * Release 4.0 and above, based on BuildVersion alone.
	 */
	public boolean checkICS(){
		boolean rst = false;
		if( BuildVersion>=40) rst = true;	
		return rst;		
	}
	
	/**
	 * Uses the same three IDs as checkCM7, but accepts any release of 40 or higher and stops at
	 * the first match.
	 */
	public boolean checkCM9(){	
		boolean rst = false;	
		String[] buildids = currActivity.getResources().getStringArray(R.array.buildids);
		String[] CM_ID = { buildids[Integer.parseInt(currActivity.getString(R.string.build_id_idx_cm))].toUpperCase(),
				  buildids[Integer.parseInt(currActivity.getString(R.string.build_id_idx_grj90))].toUpperCase(),
				  buildids[Integer.parseInt(currActivity.getString(R.string.build_id_idx_shols))].toUpperCase()
				};
		
		for(int i=0;i<CM_ID.length;i++){					
			if(CM_ID[i].indexOf(PhoneID)>=0 && BuildVersion>=40)
			{				
				rst = true;
				break;
			}
		}
		return rst;		
	}
	
	/**
	 * Two resource IDs are searched for PhoneID, and the release must be 40 or higher.
	 */
	public boolean checkMIUI9(){	
		
		String[] buildids = currActivity.getResources().getStringArray(R.array.buildids);
		String MIUI_ID = buildids[Integer.parseInt(currActivity.getString(R.string.build_id_idx_miui))].toUpperCase();
		String MOG_ID = buildids[Integer.parseInt(currActivity.getString(R.string.build_id_idx_mog))].toUpperCase();		
		return ((MIUI_ID.indexOf(PhoneID)>=0 ||MOG_ID.indexOf(PhoneID)>=0) && BuildVersion>=40);		
	}
	
	/**
	 * The two IDs are joined with a space, and the joined string is searched for PhoneID, so a
	 * match anywhere in either ID counts. It also needs release 23 plus one of the Cronos markers
	 * checkCM7 excludes.
	 */
	public boolean checkCX(){	
		
		boolean rst =false;
		String[] buildids = currActivity.getResources().getStringArray(R.array.buildids);
		String B_ID = buildids[Integer.parseInt(currActivity.getString(R.string.build_id_idx_grj90))].toUpperCase()+" "+
				 buildids[Integer.parseInt(currActivity.getString(R.string.build_id_idx_gwk74))].toUpperCase();
		
		if(B_ID.indexOf(PhoneID)>=0 && BuildVersion==23)
		{
			String cvStr = Main.OSYS.getSystemValue(R.string.C_BUILD_PROP_FILE, "cronos-version");
			String cvStrX = Main.OSYS.getSystemValue(R.string.C_BUILD_PROP_FILE, "cronosx-version");
			if(cvStr == null) cvStr = "";
			if(cvStrX == null) cvStrX = "";			
			if((!cvStr.equals("") && !cvStrX.equals("")) || PhoneModVersion.toLowerCase().indexOf("cronos")>=0)
			{
				rst = true;
			}
		
		}
		
		return rst;		
	}
	
	public int checkCXVersion(){	
		
		int rst =0;
				
		String cvStr = Main.OSYS.getSystemValue(R.string.C_BUILD_PROP_FILE, "cronos-version");
		if(cvStr == null){cvStr = "";}
		else if(cvStr.length() > 3){cvStr = cvStr.substring(0, 3);}
		
		// Keeps the first three characters with dots removed, so "1.5.2" gives 15. A shorter
		// value is kept whole, and an empty one (no property) gives 0.
		if(!cvStr.equals("")) rst = Integer.parseInt(cvStr.replaceAll("\\.", ""));
		return rst;		
	}
	
	/**
	 * One resource ID must contain PhoneID, and the release must be exactly 22.
	 */
	public boolean checkCM6(){	
		String[] buildids = currActivity.getResources().getStringArray(R.array.buildids);
		String CM_ID = buildids[Integer.parseInt(currActivity.getString(R.string.build_id_idx_cm))].toUpperCase();
		return (CM_ID.indexOf(PhoneID)>=0) && BuildVersion==22;		
	}
	
	/**
	 * Excludes devices that checkXT720MIUI accepts, so the two checks never both succeed for
	 * release 23.
	 */
	public boolean checkMIUI7(){	
		String[] buildids = currActivity.getResources().getStringArray(R.array.buildids);
		String MIUI_ID = buildids[Integer.parseInt(currActivity.getString(R.string.build_id_idx_miui))].toUpperCase();
		String MOG_ID = buildids[Integer.parseInt(currActivity.getString(R.string.build_id_idx_mog))].toUpperCase();		
		return ((MIUI_ID.indexOf(PhoneID)>=0 ||MOG_ID.indexOf(PhoneID)>=0) && BuildVersion==23 && !checkXT720MIUI());		
	}
	
	
	/**
	 * Searches with the four-character ChkPhoneID rather than the full PhoneID, and requires
	 * release 22.
	 */
	public boolean checkQUAI(){	
		String[] buildids = currActivity.getResources().getStringArray(R.array.buildids);
		String QUAI_ID = buildids[Integer.parseInt(currActivity.getString(R.string.build_id_idx_quai))].toUpperCase();
		return (QUAI_ID.indexOf(ChkPhoneID)>=0) && BuildVersion==22;		
	}
	
	public boolean checkFRG(){	
		String[] buildids = currActivity.getResources().getStringArray(R.array.buildids);
		String FRG_ID = buildids[Integer.parseInt(currActivity.getString(R.string.build_id_idx_frg))].toUpperCase();
		return (FRG_ID.indexOf(ChkPhoneID)>=0) && BuildVersion==22;		
	}	
	
	/**
	 * Reads its ID from a single string resource rather than the buildids array. The release must
	 * be 22.
	 */
	public boolean checkDextorFroyo(){
		
		String B_ID = currActivity.getString(R.string.build_id_dextor).toUpperCase();
		return (B_ID.indexOf(PhoneID)>=0) && BuildVersion==22;		
	}

	
	
	
	/**
	 * Needs the model match and the ID match. Release 22 then succeeds directly, while release 23
	 * also needs Build.DISPLAY to contain one of two marker words.
	 */
	public boolean checkXT720MIUI(){	
		String[] buildids = currActivity.getResources().getStringArray(R.array.buildids);
		String B_ID = buildids[Integer.parseInt(currActivity.getString(R.string.build_id_idx_miui))].toUpperCase();
		
		boolean rstFlag = false;
		// Only PhoneModel is upper-cased here, so the match depends on the resource value already
		// being in upper case.
		if(PhoneModel.toUpperCase().indexOf(PhoneModelXT720)>=0)
		{
			if(B_ID.indexOf(PhoneID)>=0 ){
				if(BuildVersion==22) rstFlag = true;
				if(BuildVersion==23 && (Build.DISPLAY.toLowerCase().indexOf("ability")>=0 || Build.DISPLAY.toLowerCase().indexOf("asmod")>=0) ) rstFlag = true;
			}
		}			
		return rstFlag;		
	}
	
	
	/**
	 * Each label is cut to a fixed-length prefix (7, 9, 6, 6, 11 and 7 characters), upper-cased,
	 * and searched for in the upper-cased PhoneID. The check succeeds if any prefix is found.
	 */
	public boolean checkXT720CustomRom(){
		
			String ASMOD_ID = "Ability System MOD";
			String Provision_ID = "provision 1.1 offical";
			String IS_ROM = "IS-ROM Official Edition";			
			String IS_ROM2 = "Intelligent System Special Edition";
			String OAMOTO = "OAMOTO";
			String QRIRING = "Qriring AndRom";
		return  PhoneID.toUpperCase().indexOf(ASMOD_ID.substring(0,7).toUpperCase())>=0 ||
				PhoneID.toUpperCase().indexOf(Provision_ID.substring(0,9).toUpperCase())>=0 ||
				PhoneID.toUpperCase().indexOf(IS_ROM.substring(0,6).toUpperCase())>=0 ||
				PhoneID.toUpperCase().indexOf(OAMOTO.substring(0,6).toUpperCase())>=0 ||				
				PhoneID.toUpperCase().indexOf(IS_ROM2.substring(0,11).toUpperCase())>=0 ||
				PhoneID.toUpperCase().indexOf(QRIRING.substring(0,7).toUpperCase())>=0;
	}
	

	
	
	/**
	 * Succeeds if any of the eight firmware checks succeeds. Evaluation stops at the first
	 * success.
	 */
	public boolean checkCustomFirmware(){	
		return  (checkCM6() ||
				checkCM7() ||				
				checkCM9() ||
				checkCX() ||
				checkMIUI7() ||
				checkMIUI9() ||
				checkQUAI() ||
				checkFRG());
	}	
	
		
	/**
	 * The same as checkCustomFirmware without checkCM9 and checkMIUI9, so it ignores the
	 * release-40-and-later matches.
	 */
	public boolean checkCustomFirmware7(){	
		return  (checkCM6() ||
				checkCM7() ||				
				checkCX() ||
				checkMIUI7() ||				
				checkQUAI() ||
				checkFRG() );
	}
	
		

	public boolean checkMIUI(){
		return  checkMIUI7();
	}
	

	/**
	 * Compares against PhoneModelCheckMenu, the canonical key built in the constructor. A mapped
	 * model therefore matches by its canonical entry rather than by its raw Build.MODEL.
	 */
	public boolean CheckOmapp4430(){
		boolean rstFlag = false;
		String[] omapps = currActivity.getResources().getStringArray(R.array.Omap4430models);		
    	for(int i=0;i<omapps.length;i++){
    		if(omapps[i].equalsIgnoreCase(PhoneModelCheckMenu)){
    			rstFlag = true;
    			break;
    		}   		
    	}
		return rstFlag;
	}	
 
	


	
	/**
	 * Requires a listed model, no custom firmware match, and no checkXT720MIUI match.
	 */
	public boolean isDSPPatchPosible(){
		return CheckPhoneModel() && !checkCustomFirmware() &&!checkXT720MIUI();
	}
	
	/**
	 * Compares against PhoneModel, so a model folded by FakeModelA853 can only match through the
	 * folded value.
	 */
	public boolean isDMBPosible(){		
		return (PhoneModel.equalsIgnoreCase(PhoneModelXT720) || PhoneModel.equalsIgnoreCase(PhoneModelXT800W)) && !checkXT720MIUI();
	}
	
	public boolean isDRMPosible(){
		return CheckPhoneModel();
	}
	
	public boolean isBluetoothPosible(){
		return true;
	}
	
	public boolean isRadioPosible(){
		return CheckPhoneModel();  
	}
	
	/**
	 * Allowed only on stock firmware as judged by checkCustomFirmware and checkXT720MIUI. The
	 * model list is not consulted.
	 */
	public boolean isRestorePackPosible(){
		return !checkCustomFirmware() && !checkXT720MIUI();
	}
	 
	/**
	 * getNetworkInfo returns null when the device lacks that network type. The dereference then
	 * throws, and the catch shows the exception text in a dialog and returns false.
	 */
	public boolean CheckWiFiInternet(){
		boolean isuse = false;
		try
		{
			ConnectivityManager cm = (ConnectivityManager) currActivity.getSystemService(Context.CONNECTIVITY_SERVICE);			
			isuse = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
		}
		catch(Exception ex) {showAlert(ex.toString());}
			
		return isuse;
	}
	
	public boolean CheckMobileInternet(){
		boolean isuse = false;
		try
		{
			ConnectivityManager cm = (ConnectivityManager) currActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
			isuse = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnected();
		}
		catch(Exception ex) {showAlert(ex.toString());}
			
		return isuse;
	}
	
	/**
	 * Wi-Fi is queried first. When it is connected, the mobile lookup is skipped, along with any
	 * alert it would raise.
	 */
	public boolean CheckInternet(){		
		return (CheckWiFiInternet() || CheckMobileInternet());
	}	


	public boolean CheckSD()
	{
		StorageStatus sdStat = new StorageStatus();
		return sdStat.externalMemoryAvailable();
	}
	
	
	/**
	 * Returns true when no SD card is available, so a missing card never blocks the caller. When a
	 * card is present, the sub-pack directory must exist on it.
	 */
	public boolean CheckSubPack()
	{
		boolean rstFlag = false;
		File dd;
		String tarDir = SDCardRootPath + currActivity.getString(R.string.C_MOT_SDCARD_PATH);
		if(CheckSD())
		{
			dd = new File(tarDir);
			if(dd.exists() && dd.isDirectory()) rstFlag=true;
		}else{
			rstFlag=true;
		}
		return rstFlag;
	}
	
	/**
	 * First looks for either module name in the lsmod output. Otherwise it looks for symsearch.ko
	 * paired with one of the two module files, first under /system/lib/modules and then under
	 * /data/local/modules.
	 */
	public boolean checkRazrOverclockModule(){
		
		boolean rstFlag = false;
		try
		{
			String loadedModules = ExcuteProcessResult("lsmod");
			if(loadedModules != null)
			{	
				if(loadedModules.toLowerCase().indexOf("overclock") >= 0 || loadedModules.toLowerCase().indexOf("cpu_control") >= 0 ) rstFlag=true;
			}
			if(!rstFlag)
			{				
				File file1 = new File("/system/lib/modules/symsearch.ko");
				File file2 = new File("/system/lib/modules/overclock.ko");
				File file3 = new File("/system/lib/modules/cpu_control.ko");
				
				// A lone module file without symsearch.ko is not enough. Each pair is tested
				// separately, and either pair sets the flag.
				if(file1.exists() && file2.exists()) rstFlag=true;
				if(file1.exists() && file3.exists()) rstFlag=true;				
				if(!rstFlag)
				{
					File file11 = new File("/data/local/modules/symsearch.ko");
					File file21 = new File("/data/local/modules/overclock.ko");
					File file31 = new File("/data/local/modules/cpu_control.ko");
					
					if(file11.exists() && file21.exists()) rstFlag=true;
					if(file11.exists() && file31.exists()) rstFlag=true;				
				}
			}
		

		}  catch (IOException ie) {			
			Log.d(currActivity.getString(R.string.logerrtag), ie.toString());
			
		}catch (Exception e) {			
			Log.d(currActivity.getString(R.string.logerrtag), e.toString());
			
		}
		return rstFlag;
	}
	
	
	
	/**
	 * Only the lsmod listing is consulted. Module files on disk are not checked here.
	 */
	public boolean checkRazrIcsModules(){
		
		boolean rstFlag = false;
		try
		{
			String loadedModules = ExcuteProcessResult("lsmod");
			if(loadedModules != null)
			{	
				if(loadedModules.toLowerCase().indexOf("cpu_control") >= 0) rstFlag=true;
			}				

		}  catch (IOException ie) {			
			Log.d(currActivity.getString(R.string.logerrtag), ie.toString());
			
		}catch (Exception e) {			
			Log.d(currActivity.getString(R.string.logerrtag), e.toString());
			
		}
		return rstFlag;
	}
	
	
	/**
	 * The path is relative, so it resolves against the process working directory. It is not the
	 * absolute /preinstall that checkAtrixRecovery uses.
	 */
	public boolean chkPreinstall()
	{
		boolean rstFlag = false;
		File pDir = new File("preinstall");
		if(pDir.exists() && pDir.isDirectory()) rstFlag = true;
		return rstFlag;
		
	}

	
	/**
	 * Both the boot menu directory and its default boot-mode config file must exist, with the
	 * config file being a regular file.
	 */
	public boolean checkBootMenu(){
		boolean rstFlag = false;
		String BootMenuDir = "/system/bootmenu";
		String BootMenuConfigFile = BootMenuDir+"/config/default_bootmode.conf";
		File rvDir = new File(BootMenuDir);		
		File cfgFile = new File(BootMenuConfigFile);
		
		if(rvDir.exists() && rvDir.isDirectory() && cfgFile.exists() && cfgFile.isFile()) 
		{
			rstFlag = true;			
		}
		return rstFlag;
	}
	
	/**
	 * All four entries must exist: the /preinstall directory, the hijack binary, charge_only_mode
	 * and charge_only_mode.bin.
	 */
	public boolean checkAtrixRecovery(){
		
		boolean rstFlag = false;
		File rvDir = new File("/preinstall");
		File hijackFile = new File("/system/bin/hijack");
		File lwpFile = new File("/system/bin/charge_only_mode");
		File lwpBinFile = new File("/system/bin/charge_only_mode.bin");
		
		if(rvDir.exists() && rvDir.isDirectory() && hijackFile.exists() && lwpFile.exists() && lwpBinFile.exists()) 
		{
			rstFlag = true;			
		}
		return rstFlag;
		
	}
	
	
	
	/**
	 * The branch is chosen by a substring of the raw model. The first family needs a preinstall
	 * recovery directory plus hijack and logwrapper files. The second family is assumed ready.
	 * Every other model needs a non-empty system recovery directory, a recovery zip on the SD card
	 * and the matching SD directory.
	 */
	public boolean checkOpenRecovery()
	{
		boolean rstFlag= false;
		if(PhoneModelOrginal.toUpperCase().indexOf("XT9")>=0)
		{	
			File rvDir = new File("/preinstall/recovery");
			File hijackFile = new File("/system/bin/hijack");
			File lwpFile = new File("/system/bin/logwrapper");
			File lwpBinFile = new File("/system/bin/logwrapper.bin");
			
			if(rvDir.exists() && rvDir.isDirectory() && hijackFile.exists() && lwpFile.exists() && lwpBinFile.exists()) 
			{
				rstFlag = true;			
			}
		}
		else if(PhoneModelOrginal.toUpperCase().indexOf("MB8")>=0)
		{
			rstFlag = true;
		}
		else	
		{			
			// The zip path is the SD recovery directory path with .zip appended. The zip must be a
			// regular file and the directory must be a directory.
			File dd;
			String tarDir = currActivity.getString(R.string.C_SYSTEM_RECOVERY_PATH);
			String sdDir = SDCardRootPath + currActivity.getString(R.string.C_SDCARD_RECOVERY_PATH);
			String sdZip = SDCardRootPath + currActivity.getString(R.string.C_SDCARD_RECOVERY_PATH) + ".zip";
			dd = new File(tarDir);
			if(dd.exists() && dd.isDirectory()) 
			{
				File[] files = dd.listFiles();
				if(files.length>0)
				{
					File sdz = new File(sdZip);
					if(sdz.exists() && sdz.isFile())
					{
						File sdd = new File(sdDir);
						if(sdd.exists() && sdd.isDirectory()) 
						{
							sdd.listFiles();
							if(files.length>0)
							{
								rstFlag=true;
							}
						}
						
					}
				}			
			}
		}
		
		return rstFlag;
	}
	
	
	/**
	 * Returns true when no SD card is available. Otherwise both symsearch.ko and cpu_control.ko
	 * must be present in the sub-pack directory.
	 */
	public boolean CheckRazrIcsKernelModulesSubPack(){
		
		boolean rstFlag = false;	
		String tarDir = SDCardRootPath + currActivity.getString(R.string.C_MOT_SDCARD_RAZRICSKM_PATH);
		if(CheckSD())
		{
			File f1 = new File(tarDir + "/symsearch.ko");
			File f2 = new File(tarDir + "/cpu_control.ko");
			if(f1.exists() && f2.exists()){	rstFlag = true;}			
		}else{
			rstFlag=true;
		}
		
		return rstFlag;
	}
	
	
	/**
	 * Returns true when no SD card is available. Otherwise the recovery sub-pack directory must
	 * hold at least two entries, and subdirectories count as entries.
	 */
	public boolean CheckOpenRecoverySubPack(){
		boolean rstFlag = false;		
		
		File dd;
		String tarDir = SDCardRootPath + currActivity.getString(R.string.C_MOT_SDCARD_RECOVERY_PATH);
		if(CheckSD())
		{
			dd = new File(tarDir);
			if(dd.exists() && dd.isDirectory()) 
			{
				File[] files = dd.listFiles();
				if(files.length>= 2) rstFlag=true;
			}
		}else{
			rstFlag=true;
		}
		
		return rstFlag;		
	}
	
	
	/**
	 * Same rule as CheckOpenRecoverySubPack, but it checks the boot menu sub-pack directory.
	 */
	public boolean CheckBootMenuSubPack(){
		boolean rstFlag = false;			
		File dd;
		String tarDir = SDCardRootPath + currActivity.getString(R.string.C_MOT_SDCARD_BOOTMENU_PATH);
		if(CheckSD())
		{
			dd = new File(tarDir);
			if(dd.exists() && dd.isDirectory()) 
			{
				File[] files = dd.listFiles();
				if(files.length>= 2) rstFlag=true;
			}
		}else{
			rstFlag=true;
		}
		return rstFlag;		
	}
	

	
	
	/**
	 * OK opens the store page for a fixed package id, and Cancel only dismisses. Both title and
	 * message are resource ids.
	 */
	public void ExpertFeaturesInfo(int titId,int msgId)
	{
		AlertDialog.Builder AB = new AlertDialog.Builder(currActivity);
		AB.setTitle(currActivity.getString(titId));
		AB.setMessage(currActivity.getString(msgId));
		AB.setPositiveButton(currActivity.getString(R.string.ok), new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				 
				 goMarket("com.jydaddy.optimizer");
			 }
		})
		.setNegativeButton(currActivity.getString(R.string.cancel),
		  new DialogInterface.OnClickListener() {
		   public void onClick(DialogInterface dialog, int which) {
			   dialog.dismiss();
		   }
		  }).show();		
	}
	
	
	/**
	 * Resolves the resource id and delegates to the string overload.
	 */
	public void showAlert(int resid)
	{
		showAlert(currActivity.getString(resid));
	}
	
	
	/**
	 * Plain notification dialog whose only button dismisses it.
	 */
	public void showAlert(String msg)
	{
		new AlertDialog.Builder(currActivity)        
        .setTitle("Notification")
        .setMessage(msg)
        .setPositiveButton(currActivity.getString(R.string.ok),
		  new DialogInterface.OnClickListener() {
		   public void onClick(DialogInterface dialog, int which) {
			   dialog.dismiss();
		   }
		  }).show();
		
	}
		
	
	
	/**
	 * Returns the Available column of df -k in KB, and 0 when it cannot be found. Parse and
	 * process errors are logged and rethrown, so callers must catch them.
	 */
	public long getDiskFree(String MountPath) throws Exception, IOException {
		
		try{
        	String retStr;        	
        	long freeKB=0;
        	
            retStr = ExcuteProcessResult(BusyBoxFilePath+" df -k "+MountPath);  // df -k /mnt/sdcard(<--mount point) 
            if(!retStr.equals(""))
            {
            	String[] retLine = retStr.split("\n");
            	if(retLine.length > 1)
            	{
			// Reads the last output line, because df may wrap a long device name onto its own
			// line. Columns are split on single spaces, so the empty tokens produced by padding
			// are skipped.
			String[] retCol = retLine[retLine.length-1].split(" ");
			int col=0;   		
			// Scans from the right and counts non-empty tokens. The third one from the right is
			// Available. For example, in /dev/x 204800 150000 54800 73% /system, the count goes
			// /system, 73%, 54800, so the result is 54800. Index 0 is never examined.
			for(int i=retCol.length-1;i>0;i--)
			{
				if(!retCol[i].equals(""))
				{ 
					col++;
					if(col >= 3) 
					{ 
						freeKB = Long.parseLong(retCol[i]);
						break;
					}
				}
			}
            	}    	
            }
            
            // Fallback when the targeted df gave nothing usable: list every mount and parse the
            // first line that contains MountPath.
            if(freeKB < 1){
            	retStr = ExcuteProcessResult(BusyBoxFilePath+" df -k");
            	
                if(!retStr.equals(""))
                {
                	String[] retLine = retStr.split("\n");
                	if(retLine.length > 1)
                	{
                		for(int j=0;j<retLine.length;j++){
                			// This is a substring match, so the first line mentioning MountPath
                			// anywhere is taken, even if it belongs to a longer mount point. The
                			// loop ends after that line whether or not a number was found.
                			if (retLine[j].indexOf(MountPath) >=0){
                				String[] retCol = retLine[j].split(" ");
    			    	   		
    			    			int col=0;   		
    			    			for(int i=retCol.length-1;i>0;i--)
    			    			{
    			    				if(!retCol[i].equals(""))
    			    				{ 
    			    					col++;
    			    					if(col >= 3) 
    			    					{ 
    			    						freeKB = Long.parseLong(retCol[i]);
    			    						break;
    			    					}
    			    				}
    			    			}
    			    			break;
                			}               			
                		}                		
                	}    	
                }

            }
                        
            return freeKB; //free disk size  
            
        }catch (Exception e) {
        	Log.d(currActivity.getString(R.string.logerrtag), e.toString());
			throw e;
        }
    } 
	
	
	/**
	 * Always runs busybox from the fixed xbin path and takes the fourth non-empty column from the
	 * right, which is Used. In the getDiskFree example that column is 150000. Exceptions propagate
	 * unchanged.
	 */
	public long getDiskUsed(String MountPath) throws Exception {
		try{
        	String retStr;        	
        	long usedKB=0;        	
            retStr = ExcuteProcessResult("/system/xbin/busybox df -k "+MountPath);  // df -k /mnt/sdcard(<--mount point) 
            if(!retStr.equals(""))
            {
            	String[] retLine = retStr.split("\n");
            	if(retLine.length > 1)
            	{
			String[] retCol = retLine[retLine.length-1].split(" ");
			int col=0;   		
			for(int i=retCol.length-1;i>0;i--)
			{
				if(!retCol[i].equals(""))
				{ 
					col++;
					if(col >= 4) 
					{ 
						usedKB = Long.parseLong(retCol[i]);
						break;
					}
				}
			}
            	}    	
            }            
            return usedKB; //used disk size            
        }
        catch (Exception e) {
        	throw e;
        }
	}
	
	
	/**
	 * Writes 1 or 0 to LED brightness nodes through a root shell. The PhoneModelXT720 device uses
	 * a single node, and every other model writes both the spotlight and the flashlight node. The
	 * reboot paths call it with false so the light is off before restarting.
	 */
	public void flashOnOff(boolean flag){
		
		try{			
			Process p = Runtime.getRuntime().exec("su");
			DataOutputStream os = new DataOutputStream(p.getOutputStream());			
			if(flag)
			{
				if(PhoneModel.equalsIgnoreCase(PhoneModelXT720))
				{
					os.writeBytes("echo \"1\" > /sys/class/leds/af-led/brightness\n");
				}
				else
				{
					 os.writeBytes("echo \"1\" > /sys/class/leds/spotlight/brightness\n");		                 
	                 os.writeBytes("echo \"1\" > /sys/class/leds/flashlight/brightness\n");
				}
			}
			else
			{
				if(PhoneModel.equalsIgnoreCase(PhoneModelXT720))
				{
					os.writeBytes("echo \"0\" > /sys/class/leds/af-led/brightness\n");
				}
				else
				{
					os.writeBytes("echo \"0\" > /sys/class/leds/spotlight/brightness\n");		                 
		            os.writeBytes("echo \"0\" > /sys/class/leds/flashlight/brightness\n");
				}
			}
			 
			
			// exit ends the su shell, so the waitFor call below can return once every echo has
			// run.
			os.writeBytes("exit\n");  
			os.flush();
			os.close();
			p.waitFor();	
		}
		catch (IOException ie) {
			showAlert(ie.toString());
			showAlert("Faild. unknown system error.");         
		}catch (Exception e) {
			showAlert(e.toString());
			showAlert("Faild. unknown system error.");     		
		}		
	}
	
	
	
	/**
	 * Runs cmd directly, not through a shell, so redirects and pipes are not interpreted and
	 * arguments are split on whitespace. Stdout is read only after the process exits, joined by
	 * getProcessReturnString. Errors are logged and rethrown.
	 */
	public String ExcuteProcessResult(String cmd) throws Exception, IOException {
		String rstr="";
		
		Process p = null;  
        try {
        	p = java.lang.Runtime.getRuntime().exec(cmd);   
        	p.waitFor();
        	rstr = getProcessReturnString(p.getInputStream());
        	if(rstr == null) { rstr = ""; }
        	
        } catch (IOException ie) {
			Log.d(currActivity.getString(R.string.logerrtag), ie.toString());
			throw ie;
        }
        catch (Exception e) {
        	Log.d(currActivity.getString(R.string.logerrtag), e.toString());
            throw e;
        }
        return rstr;
	}
	

	
	/**
	 * Passes cmd as one argument to su -c, so shell syntax works and the command runs as root.
	 * Errors go to the log and a dialog, and the text read so far is returned, or empty.
	 */
	public String ExcuteProcessResultArray(String cmd) {

		String rstr="";
		Process p = null;  
        try {
        	String[] full = {"su", "-c", cmd};
        	p = Runtime.getRuntime().exec(full);
            p.waitFor();
            rstr = getProcessReturnString(p.getInputStream());
            
        } catch (IOException ie) {
			Log.d(currActivity.getString(R.string.logerrtag), ie.toString());
			showAlert(ie.toString());
		}catch (Exception e) {
			Log.d(currActivity.getString(R.string.logerrtag), e.toString());
			showAlert(e.toString());			
		}
        return rstr;
	}
	

	/**
	 * Joins lines with newline separators and no trailing newline, so an empty stream gives an
	 * empty string. The same helper reads the asset script templates used by the recovery methods.
	 */
	public String getProcessReturnString(InputStream is) throws Exception, IOException {
		String rstr = "";
		try{
    		InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);
            String line = null;
            while ( (line = br.readLine()) != null)
            {
               if(rstr.length() > 0) rstr += "\n";
               rstr += line;
            }	
    	}  catch (IOException ie) {
        	throw ie;
        }catch (Exception e) {
            throw e;
        }
    	return rstr;
	}
	
	
	

	/**
	 * Killing zygote restarts the Android framework without rebooting the kernel. The light is
	 * switched off first.
	 */
	public void goHotReboot(){		
		try{
			
			flashOnOff(false);
			
			Process p = Runtime.getRuntime().exec("su");
            DataOutputStream os = new DataOutputStream(p.getOutputStream());            
            os.writeBytes("/system/xbin/busybox killall zygote\n");
            os.writeBytes("exit\n");
            os.flush();
            p.waitFor();
		}catch (IOException ie) {
			Log.d(currActivity.getString(R.string.logerrtag), ie.toString());
			showAlert(ie.toString());
		}catch (Exception e) {
			Log.d(currActivity.getString(R.string.logerrtag), e.toString());
			showAlert(e.toString());
		}
	}
	
	/**
	 * Carries the mode from goBootMenuBootConfirm to its OK listener. Another call before the
	 * click replaces it.
	 */
	private String goBootMenuBootConfirmMode;
	/**
	 * Writes the mode into the recovery boot-mode config and writes no to the bypass flag file. It
	 * shows the mode in a dialog, then reboots. From release 23 the mode is also passed to reboot,
	 * while older releases do a plain reboot and rely on the config file alone.
	 */
	public void goBootMenuBoot(String mode){		
		try{			
			flashOnOff(false);
			String BootModeCFG = "/cache/recovery/bootmode.conf";
			Process p = Runtime.getRuntime().exec("su");
            DataOutputStream os = new DataOutputStream(p.getOutputStream()); 
            
            os.writeBytes("echo " + mode + " > " + BootModeCFG + "\n");
            os.writeBytes("echo no > /data/.bootmenu_bypass\n");
            showAlert(mode);
            if(BuildVersion >= 23)
            {
           	    os.writeBytes("reboot "+ mode +"\n");
            }
            else
            {
            	 os.writeBytes("reboot\n");
            }
                        
            os.writeBytes("exit\n");
            os.flush();
            p.waitFor();
		}catch (IOException ie) {
			Log.d(currActivity.getString(R.string.logerrtag), ie.toString());
			showAlert(ie.toString());
		}catch (Exception e) {
			Log.d(currActivity.getString(R.string.logerrtag), e.toString());
			showAlert(e.toString());
		}
	}
	

	
	/**
	 * Uses a root shell to remount /system read-write, clear the mode flags and replace
	 * charge_only_mode with a symlink to hijack. It then writes 1 into the named flag file under
	 * /data, stops one service, syncs, waits ten seconds and powers off with reboot -p.
	 */
	public void goRecoveryBootstrap(String modeFileName){		
		try{			
			flashOnOff(false);
			
			Process p = Runtime.getRuntime().exec("su");
            DataOutputStream os = new DataOutputStream(p.getOutputStream());
            
            // for Atrix recovery
            os.writeBytes("/system/xbin/busybox mount -o rw,remount /system /system\n");
            os.writeBytes("/system/xbin/busybox rm -f /data/.recovery_mode\n");
            os.writeBytes("/system/xbin/busybox rm -f /data/.charging_mode\n");
            os.writeBytes("/system/xbin/busybox rm -f /system/bin/charge_only_mode\n");
            // The old file is removed first, because ln -s does not overwrite an existing path.
            os.writeBytes("/system/xbin/busybox ln -s /system/bin/hijack /system/bin/charge_only_mode\n");
            os.writeBytes("sync\n");
            
            os.writeBytes("echo 1 > /data/"+modeFileName+"\n");            
            os.writeBytes("stop ssmgrd\n");
            os.writeBytes("sync\n");
            
            os.writeBytes("/system/bin/sleep 10\n");            
            os.writeBytes("reboot -p\n");
            
            os.writeBytes("setprop Drmdll.asfdrm libnvdrm.so\n");
            
            os.writeBytes("/system/xbin/busybox mount -o ro,remount /system /system\n");
            os.writeBytes("sync\n");
            
            os.writeBytes("exit\n"); 
            os.flush();
            p.waitFor();
		}catch (IOException ie) {
			Log.d(currActivity.getString(R.string.logerrtag), ie.toString());
			showAlert(ie.toString());
		}catch (Exception e) {
			Log.d(currActivity.getString(R.string.logerrtag), e.toString());
			showAlert(e.toString());
		}
	}
	

	/**
	 * The model family decides the route. One family goes through goBootMenuBoot with recovery
	 * mode. The others remount /system, write a recovery flag file and reboot with a
	 * family-specific reboot argument.
	 */
	public void goRecoveryBoot(){		
		try{			
			flashOnOff(false);
			
			if(PhoneModelOrginal.toUpperCase().indexOf("MB5")>=0){
				goBootMenuBoot("recovery");
			}	
			else
			{	
				Process p = Runtime.getRuntime().exec("su");
	            DataOutputStream os = new DataOutputStream(p.getOutputStream());
	
	            os.writeBytes("/system/xbin/busybox mount -o rw,remount /system /system\n");
	            // Two families share the /data/.recovery_mode flag but use different reboot
	            // arguments. All remaining models use a flag under /system/persistent and the
	            // openrecovery argument.
	            if(PhoneModelOrginal.toUpperCase().indexOf("XT9")>=0){
	            	os.writeBytes("echo 1 > /data/.recovery_mode\n");
	            	os.writeBytes("sync\n");
	                os.writeBytes("reboot\n");
	            }
	            else if(PhoneModelOrginal.toUpperCase().indexOf("MB8")>=0){
	            	os.writeBytes("echo 1 > /data/.recovery_mode\n");
	            	os.writeBytes("sync\n");
	                os.writeBytes("reboot recovery\n");
	            }
	            else
	            {
	            	os.writeBytes("echo 1 > /system/persistent/recovery_mode\n");
	            	os.writeBytes("sync\n");
	                os.writeBytes("reboot openrecovery\n");
	            }
	            os.writeBytes("/system/xbin/busybox mount -o ro,remount /system /system\n");
	            os.writeBytes("sync\n");
	            os.writeBytes("exit\n");            
	            os.flush();
	            p.waitFor();
			}
		}catch (IOException ie) {
			Log.d(currActivity.getString(R.string.logerrtag), ie.toString());
			showAlert(ie.toString());
		}catch (Exception e) {
			Log.d(currActivity.getString(R.string.logerrtag), e.toString());
			showAlert(e.toString());
		}
	}
	
	
	/**
	 * Fills the recovery backup script template from the app assets, writes it to the SD card,
	 * then reboots into recovery, which presumably runs it. Option 1 inserts dalvik-cache and
	 * cache wipe commands, and any other value inserts nothing.
	 */
	public void goRecoveryBackup(String option){

		String scrFile = currActivity.getString(R.string.recovery_backup_script_file);
		String scrFullPathFile = SDCardRootPath +currActivity.getString(R.string.recovery_backup_script_path)+"/"+scrFile;

        String sFileTxt="",optScripts="";
		try{
			flashOnOff(false);
			
			// Copies the filesystem-check helper to the SD updater directory first, so it is in
			// place before recovery starts.
			createFileFromAssets("Recovery/zz_fsck_msdos",SDCardRootPath +currActivity.getString(R.string.recovery_updater_script_path)+"/zz_fsck_msdos");
			
	       	AssetManager am = currActivity.getAssets();
	        InputStream is = am.open("Recovery/"+scrFile);
	        sFileTxt = Main.OCOM.getProcessReturnString(is);
	        is.close();
	        	
	        if(option.equals("1")){
				optScripts = "echo \"Wipe Dalvik-Cache...\" \n";
				optScripts +="\t\t/sbin/busybox rm -Rf /data/dalvik-cache/* \n";
				optScripts +="\t\t/sbin/busybox rm -Rf /cache/dalvik-cache/* \n";
				optScripts +="\t\t/sbin/busybox rm -Rf /sddata/dalvik-cache/* \n";
				optScripts +="\t\t/sbin/busybox rm -Rf /sd-ext/dalvik-cache/* \n";
				optScripts +="\t\techo \"Wipe Cache...\" \n";
				optScripts +="\t\terase_image-or cache \n";	
	        }	
	        // An empty optScripts still removes the placeholder, so the script never carries the
	        // raw token.
	        sFileTxt = sFileTxt.replaceAll("<OPTIONWORKSCRIPTS>", optScripts);        		        	
	      
	        File f = new File(scrFullPathFile);
	        // Deleting first means a stale script from an earlier run is never partly kept.
	        if(f.exists()) f.delete();

	        FileOutputStream fos = new FileOutputStream(f);
	        OutputStreamWriter isw = new OutputStreamWriter(fos);
	        BufferedWriter bw = new BufferedWriter(isw);
	        bw.write(sFileTxt+"\n");
	        bw.close();
	        isw.close();
	        fos.close();

			// Reached only if every step above succeeded. Any exception jumps to the dialog
			// instead, and no reboot happens.
			goRecoveryBoot();			
		}catch (IOException ie) {
			Log.d(currActivity.getString(R.string.logerrtag), ie.toString());
			showAlert(ie.toString());
		}catch (Exception e) {
			Log.d(currActivity.getString(R.string.logerrtag), e.toString());
			showAlert(e.toString());
		}
	}

	/**
	 * Same flow as goRecoveryBackup, with the restore template. The restore directory is written
	 * as a fixed SD nandroid prefix plus the given name.
	 */
	public void goRecoveryRestore(String backupDirName){

		String scrFile = currActivity.getString(R.string.recovery_restore_script_file);
		String scrFullPathFile = SDCardRootPath +currActivity.getString(R.string.recovery_restore_script_path)+"/"+scrFile;

        String sFileTxt="";
		try{
			flashOnOff(false);
			
			createFileFromAssets("Recovery/zz_fsck_msdos",SDCardRootPath +currActivity.getString(R.string.recovery_updater_script_path)+"/zz_fsck_msdos");
			
	       	AssetManager am = currActivity.getAssets();
	        InputStream is = am.open("Recovery/"+scrFile);
	        sFileTxt = Main.OCOM.getProcessReturnString(is);
	        is.close();
	        	
	        sFileTxt = sFileTxt.replaceAll("<NANDROIDRESTOREDIRFULLPATH>", "/sdcard/nandroid/openrecovery/"+backupDirName);
	        
	       
	      
	        File f = new File(scrFullPathFile);
	        if(f.exists()) f.delete();

	        FileOutputStream fos = new FileOutputStream(f);
	        OutputStreamWriter isw = new OutputStreamWriter(fos);
	        BufferedWriter bw = new BufferedWriter(isw);
	        bw.write(sFileTxt+"\n");
	        bw.close();
	        isw.close();
	        fos.close();

			goRecoveryBoot();			
		}catch (IOException ie) {
			Log.d(currActivity.getString(R.string.logerrtag), ie.toString());
			showAlert(ie.toString());
		}catch (Exception e) {
			Log.d(currActivity.getString(R.string.logerrtag), e.toString());
			showAlert(e.toString());
		}
	}

	
	/**
	 * Wraps the single name in a one-element array for the array overload.
	 */
	public void goRecoveryUpdater(String updatesFileName, String wipeSwitch){ 

		try{
			String[] updatesFileNames = { updatesFileName };
			goRecoveryUpdater(updatesFileNames, wipeSwitch);
			
		}catch (Exception e) {
			Log.d(currActivity.getString(R.string.logerrtag), e.toString());
			showAlert(e.toString());
		}
	}
	
	
	/**
	 * Copies three helper assets, fills up to three zip placeholders and one wipe placeholder in
	 * the multi-update template, writes the script to the SD card and reboots into recovery.
	 */
	public void goRecoveryUpdater(String[] updatesFileNames, String wipeSwitch)
	{		
		String scrFile = currActivity.getString(R.string.recovery_updater_multi_script_file);
		String scrFullPathFile = SDCardRootPath +currActivity.getString(R.string.recovery_updater_script_path)+"/"+scrFile;

        String sFileTxt="",optScripts="";
		try{
			flashOnOff(false);
			
			createFileFromAssets("Recovery/zz_updater",SDCardRootPath +currActivity.getString(R.string.recovery_updater_script_path)+"/zz_updater");
			createFileFromAssets("Recovery/normalBoot.sh",SDCardRootPath +currActivity.getString(R.string.recovery_updater_script_path)+"/normalBoot");	
			createFileFromAssets("Recovery/zz_fsck_msdos",SDCardRootPath +currActivity.getString(R.string.recovery_updater_script_path)+"/zz_fsck_msdos");
			
	       	AssetManager am = currActivity.getAssets();
	        InputStream is = am.open("Recovery/"+scrFile);
	        sFileTxt = Main.OCOM.getProcessReturnString(is);
	        is.close();
	        
	        int idx = 0;
	        for(int i=0;i<updatesFileNames.length;i++)
	        {	        	
	        	if(updatesFileNames[i] != null && !updatesFileNames[i].trim().equals(""))
	        	{
	        		idx++;
	        		// idx counts only non-blank names, so the filled placeholders are always 1..n
	        		// with no gaps, even if blanks appear in between. The /mnt/sdcard/ prefix is
	        		// rewritten to /sdcard/ for the path as recovery sees it; the name goes in literally,
	        		// escaped for the template's double quotes.
	        		sFileTxt = sFileTxt.replace("<FULLPATHZIPFILE"+idx+">",OptimizeSystem.shellQuoted(updatesFileNames[i].replaceAll("/mnt/sdcard/", "/sdcard/")));	
	        	}
	        }
	        
	        // Blanks every unfilled slot from idx+1 through 3. For example, with one name,
	        // placeholders 2 and 3 become empty.
	        for(int i=idx+1;i<3+1;i++)
	        {
	        	sFileTxt = sFileTxt.replaceAll("<FULLPATHZIPFILE"+i+">", "");
	        }
	        
	        // Switch 1 inserts factory-reset commands, switch 2 inserts cache and dalvik-cache
	        // wipes, and any other value inserts nothing.
	        if(wipeSwitch.equals("1")){
				optScripts = "echo \"Factory Reset...\" \n";
				optScripts +="\t\tsleep 1 \n";
				optScripts +="\t\terase_image-or cache \n";
				optScripts +="\t\terase_image-or userdata \n";
				optScripts +="\t\t/sbin/busybox rm -Rf /sddata/* \n";
				optScripts +="\t\t/sbin/busybox rm -Rf /sd-ext/* \n";				
	        }
	        else if(wipeSwitch.equals("2")){
				optScripts = "echo \"Wipe Dalvik-Cache...\" \n";
				optScripts +="\t\t/sbin/busybox rm -Rf /data/dalvik-cache/* \n";
				optScripts +="\t\t/sbin/busybox rm -Rf /cache/dalvik-cache/* \n";
				optScripts +="\t\t/sbin/busybox rm -Rf /sddata/dalvik-cache/* \n";
				optScripts +="\t\t/sbin/busybox rm -Rf /sd-ext/dalvik-cache/* \n";
				optScripts +="\t\techo \"Wipe Cache...\" \n";
				optScripts +="\t\terase_image-or cache \n";
				
	        }	
	        sFileTxt = sFileTxt.replaceAll("<OPTIONWORKSCRIPTS>", optScripts);
	        
	       
	      
	        File f = new File(scrFullPathFile);
	        if(f.exists()) f.delete();

	        FileOutputStream fos = new FileOutputStream(f);
	        OutputStreamWriter isw = new OutputStreamWriter(fos);
	        BufferedWriter bw = new BufferedWriter(isw);
	        bw.write(sFileTxt+"\n");
	        bw.close();
	        isw.close();
	        fos.close();

			goRecoveryBoot();			
		}catch (IOException ie) {
			Log.d(currActivity.getString(R.string.logerrtag), ie.toString());
			showAlert(ie.toString());
		}catch (Exception e) {
			Log.d(currActivity.getString(R.string.logerrtag), e.toString());
			showAlert(e.toString());
		}
	}
	
	
	/**
	 * Writes two recovery command files through a root shell and then reboots through
	 * goBootMenuBoot. The first file tells recovery to start, and the second is an extended script
	 * built line by line with echo. Option 1 adds wipe steps before a backup into a
	 * timestamp-named folder.
	 */
	public void goCWMBackup(String option){

		String cmdFile = currActivity.getString(R.string.cwm_recovery_command_file);
		String ecmdFile = currActivity.getString(R.string.cwm_recovery_extcommand_file);
		String cmdFullPathFile = currActivity.getString(R.string.cwm_recovery_cache_dir)+"/"+cmdFile;
		String ecmdFullPathFile = currActivity.getString(R.string.cwm_recovery_cache_dir)+"/"+ecmdFile;
        
		try{			
			
			Process p = Runtime.getRuntime().exec("su");
            DataOutputStream os = new DataOutputStream(p.getOutputStream());
                        
            os.writeBytes("mkdir -p "+currActivity.getString(R.string.cwm_recovery_cache_dir)+"\n");
            // The outer single quotes keep the double quotes literal, so the command file receives
            // the quoted recovery argv.
            os.writeBytes("echo '\"/sbin/recovery\" \"boot-recovery\"' > "+cmdFullPathFile+"\n");
			        			
			// Only this first line uses a single >, which truncates any previous extended script.
			// Every later line appends with >>.
			os.writeBytes("echo 'ui_print(\"----------------------------\");' >  "+ecmdFullPathFile+"\n");
			os.writeBytes("echo 'ui_print(\"Motomizer One-Touch Backup\");' >> "+ecmdFullPathFile+"\n");
			os.writeBytes("echo 'ui_print(\"----------------------------\");' >> "+ecmdFullPathFile+"\n");
			
	        if(option.equals("1")){
				os.writeBytes("echo 'ui_print(\"Wipe Dalvik-Cache...\");' >> "+ecmdFullPathFile+"\n");
				os.writeBytes("echo 'run_program(\"/sbin/busybox rm -Rf /data/dalvik-cache/*\");' >> "+ecmdFullPathFile+"\n");
				os.writeBytes("echo 'run_program(\"/sbin/busybox rm -Rf /cache/dalvik-cache/*\");' >> "+ecmdFullPathFile+"\n");
				os.writeBytes("echo 'run_program(\"/sbin/busybox rm -Rf /sd-ext/dalvik-cache/*\");' >> "+ecmdFullPathFile+"\n");
				os.writeBytes("echo 'run_program(\"/sbin/busybox rm -Rf /sd-data/dalvik-cache/*\");' >> "+ecmdFullPathFile+"\n");		
				
				os.writeBytes("echo 'ui_print(\"Wipe Cache...\");' >> "+ecmdFullPathFile+"\n");
				os.writeBytes("echo 'format(\"/cache\");' >> "+ecmdFullPathFile+"\n");				
	        }
	        
	        // The backup folder name follows the pattern yyyy-MM-dd-HH.mm. Two backups in the same
	        // minute therefore target the same folder.
	        Date today = new Date();
        	SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd-HH.mm");
        	    		
			String backup_root = SDCardRootPath + currActivity.getString(R.string.cwm_recovery_backup_dir);
			String backup_org_dir = backup_root+"/"+formater.format(today); 
			// Every /mnt occurrence is removed to give the path as recovery sees it. For example,
			// /mnt/sdcard/b becomes /sdcard/b.
			String backup_dir = backup_org_dir.replaceAll("\\/mnt", "");
			
			// The folder is created now, under its normal path, and the recovery script creates it
			// again under the stripped path.
			os.writeBytes("mkdir -p "+backup_org_dir+"\n"); 
			
			os.writeBytes("echo 'ui_print(\"Backup to "+backup_dir+"\");' >> "+ecmdFullPathFile+"\n");
			os.writeBytes("echo 'run_program(\"/sbin/busybox mkdir -p "+backup_dir+"\");' >> "+ecmdFullPathFile+"\n");
			os.writeBytes("echo 'backup_rom(\""+backup_dir+"\");' >> "+ecmdFullPathFile+"\n");
	        
			os.writeBytes("echo 'ui_print(\"----------------------------\");' >>  "+ecmdFullPathFile+"\n");
			os.writeBytes("echo 'ui_print(\"Completed.\");' >> "+ecmdFullPathFile+"\n");
			os.writeBytes("echo 'ui_print(\"----------------------------\");' >> "+ecmdFullPathFile+"\n");	  
            
            os.writeBytes("sync\n");
            os.writeBytes("exit\n");            
            os.flush();
            os.close();
            // processWaitFor drains stdout and stderr while waiting for the shell. Only then is
            // the reboot into recovery started.
            processWaitFor(p);
            goBootMenuBoot("recovery");
		}catch (IOException ie) {
			Log.d(currActivity.getString(R.string.logerrtag), ie.toString());
			showAlert(ie.toString());
		}catch (Exception e) {
			Log.d(currActivity.getString(R.string.logerrtag), e.toString());
			showAlert(e.toString());
		}
	}

	/**
	 * Same two-file layout as goCWMBackup, but the extended script restores from the named folder
	 * under the backup root, again with /mnt stripped.
	 */
	public void goCWMRestore(String backupDirName){

		String cmdFile = currActivity.getString(R.string.cwm_recovery_command_file);
		String ecmdFile = currActivity.getString(R.string.cwm_recovery_extcommand_file);
		String cmdFullPathFile = currActivity.getString(R.string.cwm_recovery_cache_dir)+"/"+cmdFile;
		String ecmdFullPathFile = currActivity.getString(R.string.cwm_recovery_cache_dir)+"/"+ecmdFile;
        
		try{			
			
			Process p = Runtime.getRuntime().exec("su");
            DataOutputStream os = new DataOutputStream(p.getOutputStream());
                        
            os.writeBytes("mkdir -p "+currActivity.getString(R.string.cwm_recovery_cache_dir)+"\n");
            os.writeBytes("echo '\"/sbin/recovery\" \"boot-recovery\"' > "+cmdFullPathFile+"\n");
			        			
			os.writeBytes("echo 'ui_print(\"----------------------------\");' >  "+ecmdFullPathFile+"\n");
			os.writeBytes("echo 'ui_print(\"Motomizer One-Touch Restore\");' >> "+ecmdFullPathFile+"\n");
			os.writeBytes("echo 'ui_print(\"----------------------------\");' >> "+ecmdFullPathFile+"\n");
			
	        	        
			String backup_root = SDCardRootPath + currActivity.getString(R.string.cwm_recovery_backup_dir);
			String backup_dir = backup_root+"/"+backupDirName; 
			backup_dir = backup_dir.replaceAll("\\/mnt", "");
			
			// The escaping keeps a quote in the folder name inside the echo's single-quoted text.
			// For example, a'b becomes a'\''b, which the shell reads back as a'b.
			String quoted_backup_dir = singleQuotedShellText(backup_dir);
			os.writeBytes("echo 'ui_print(\"Restore to "+quoted_backup_dir+"\");' >> "+ecmdFullPathFile+"\n");
			os.writeBytes("echo 'restore_rom(\""+quoted_backup_dir+"\");' >> "+ecmdFullPathFile+"\n");
	        
			os.writeBytes("echo 'ui_print(\"----------------------------\");' >>  "+ecmdFullPathFile+"\n");
			os.writeBytes("echo 'ui_print(\"Completed.\");' >> "+ecmdFullPathFile+"\n");
			os.writeBytes("echo 'ui_print(\"----------------------------\");' >> "+ecmdFullPathFile+"\n");	  
            
            os.writeBytes("sync\n");
            os.writeBytes("exit\n");            
            os.flush();
            os.close();
            processWaitFor(p);
            goBootMenuBoot("recovery");
		}catch (IOException ie) {
			Log.d(currActivity.getString(R.string.logerrtag), ie.toString());
			showAlert(ie.toString());
		}catch (Exception e) {
			Log.d(currActivity.getString(R.string.logerrtag), e.toString());
			showAlert(e.toString());
		}
	}
	

	/**
	 * Closes the quote, emits an escaped quote, and reopens the quote. It only works when the
	 * result is placed inside single quotes.
	 */
	private static String singleQuotedShellText(String text)
	{
		return text.replace("'", "'\\''");
	}

	/**
	 * Builds the extended recovery script with optional wipes and one install step per zip, in
	 * array order, then reboots into recovery. Switch 1 formats data and sd-ext, switch 2 clears
	 * the caches, and any other value does neither.
	 */
	public void goCWMUpdater(String[] updatesFileNames, String wipeSwitch)
	{
		
		String cmdFile = currActivity.getString(R.string.cwm_recovery_command_file);
		String ecmdFile = currActivity.getString(R.string.cwm_recovery_extcommand_file);
		String cmdFullPathFile = currActivity.getString(R.string.cwm_recovery_cache_dir)+"/"+cmdFile;
		String ecmdFullPathFile = currActivity.getString(R.string.cwm_recovery_cache_dir)+"/"+ecmdFile;
        
		try{			
			
			Process p = Runtime.getRuntime().exec("su");
            DataOutputStream os = new DataOutputStream(p.getOutputStream());
                        
            os.writeBytes("mkdir -p "+currActivity.getString(R.string.cwm_recovery_cache_dir)+"\n");
            os.writeBytes("echo '\"/sbin/recovery\" \"boot-recovery\"' > "+cmdFullPathFile+"\n");
			        			
			os.writeBytes("echo 'ui_print(\"----------------------------\");' >  "+ecmdFullPathFile+"\n");
			os.writeBytes("echo 'ui_print(\"Motomizer One-Touch Updater\");' >> "+ecmdFullPathFile+"\n");
			os.writeBytes("echo 'ui_print(\"----------------------------\");' >> "+ecmdFullPathFile+"\n");
			
	        if(wipeSwitch.equals("1")){
				os.writeBytes("echo 'ui_print(\"Factory reset...\");' >> "+ecmdFullPathFile+"\n");
				os.writeBytes("echo 'format(\"/data\");' >> "+ecmdFullPathFile+"\n");
				os.writeBytes("echo 'format(\"/sd-ext\");' >> "+ecmdFullPathFile+"\n");
	        }
	        else if(wipeSwitch.equals("2")){
				os.writeBytes("echo 'ui_print(\"Wipe Dalvik-Cache...\");' >> "+ecmdFullPathFile+"\n");
				os.writeBytes("echo 'run_program(\"/sbin/busybox rm -Rf /data/dalvik-cache/*\");' >> "+ecmdFullPathFile+"\n");
				os.writeBytes("echo 'run_program(\"/sbin/busybox rm -Rf /cache/dalvik-cache/*\");' >> "+ecmdFullPathFile+"\n");
				os.writeBytes("echo 'run_program(\"/sbin/busybox rm -Rf /sd-ext/dalvik-cache/*\");' >> "+ecmdFullPathFile+"\n");
				os.writeBytes("echo 'run_program(\"/sbin/busybox rm -Rf /sd-data/dalvik-cache/*\");' >> "+ecmdFullPathFile+"\n");		
				
				os.writeBytes("echo 'ui_print(\"Wipe Cache...\");' >> "+ecmdFullPathFile+"\n");
				os.writeBytes("echo 'format(\"/cache\");' >> "+ecmdFullPathFile+"\n");				
	        }
	        
	        
	        // Each path has /mnt stripped and quotes escaped. Every name in the array is used, and
	        // a null entry throws, which ends the method in the catch dialog.
	        for(int i=0;i<updatesFileNames.length;i++)
	        {
	        	String sdcard_file = singleQuotedShellText(updatesFileNames[i].replaceAll("\\/mnt", ""));
	        	
				os.writeBytes("echo 'ui_print(\"Install from "+sdcard_file+"\");' >> "+ecmdFullPathFile+"\n");	
				os.writeBytes("echo 'install_zip(\""+sdcard_file+"\");' >> "+ecmdFullPathFile+"\n");
	        }
	        
	        
	        
	        
			os.writeBytes("echo 'ui_print(\"----------------------------\");' >>  "+ecmdFullPathFile+"\n");
			os.writeBytes("echo 'ui_print(\"Completed.\");' >> "+ecmdFullPathFile+"\n");
			os.writeBytes("echo 'ui_print(\"----------------------------\");' >> "+ecmdFullPathFile+"\n");	  
            
            os.writeBytes("sync\n");
            os.writeBytes("exit\n");            
            os.flush();
            os.close();
            processWaitFor(p);
            goBootMenuBoot("recovery");           
		}catch (IOException ie) {
			Log.d(currActivity.getString(R.string.logerrtag), ie.toString());
			showAlert(ie.toString());
		}catch (Exception e) {
			Log.d(currActivity.getString(R.string.logerrtag), e.toString());
			showAlert(e.toString());
		}
	}
	
	

	
	
	/**
	 * OK triggers goHotReboot, and Cancel only dismisses.
	 */
	public void goHotRebootConfirm(String title,String msg)
	{		
		new AlertDialog.Builder(currActivity)        
        .setTitle(title)
        .setMessage(msg)
        .setPositiveButton(currActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {
		 public void onClick(DialogInterface dialog, int which) {				 		         
			 goHotReboot();
			
		}
		})
		.setNegativeButton(currActivity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			 public void onClick(DialogInterface dialog, int which) {				 		         
				 dialog.dismiss();
			}
		}).show();
	}
	
	/**
	 * Proceeds if either the open-recovery or the boot-menu setup is found. Otherwise it shows a
	 * message. On OK, one model family with the checkAtrixRecovery files gets a second
	 * confirmation before goRecoveryBootstrap. Every other device goes straight to goRecoveryBoot.
	 */
	public void goRecoveryBootConfirm(String title,String msg)
	{
		boolean checkFlag = checkOpenRecovery();
		if(!checkFlag) checkFlag = checkBootMenu();
		
		if(checkFlag)
		{
			new AlertDialog.Builder(currActivity)        
            .setTitle(title)
            .setMessage(msg)
	            .setPositiveButton(currActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {
				 public void onClick(DialogInterface dialog, int which) {	
					 
					 if(PhoneModelOrginal.toUpperCase().indexOf("MB8")>=0 && checkAtrixRecovery())
					 {
						 new AlertDialog.Builder(currActivity)        
				            .setTitle(currActivity.getString(R.string.etc_msg_H03))
				            .setMessage(currActivity.getString(R.string.etc_msg_H04))
					            .setPositiveButton(currActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {
								 public void onClick(DialogInterface dialog, int which) {					         
									 goRecoveryBootstrap(".recovery_mode");	
									
								}
								})
								.setNegativeButton(currActivity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
									 public void onClick(DialogInterface dialog, int which) {				 		         
										 dialog.dismiss();
									}
								}).show();
					 }
					 else
					 {
						 goRecoveryBoot();
					 }
					
				}
				})
				.setNegativeButton(currActivity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
					 public void onClick(DialogInterface dialog, int which) {				 		         
						 dialog.dismiss();
					}
				}).show();
		}else{	
			showAlert(R.string.message_add_035);
		}
		
		
	}
	

	/**
	 * The mode is parked in a field for the listener. The boot menu must be installed, or an error
	 * message is shown instead of the dialog.
	 */
	public void goBootMenuBootConfirm(String title,String msg, String mode)
	{
		goBootMenuBootConfirmMode = mode;
		if(checkBootMenu())
		{
			new AlertDialog.Builder(currActivity)        
            .setTitle(title)
            .setMessage(msg)
            .setPositiveButton(currActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {
			 public void onClick(DialogInterface dialog, int which) {		 				                
				 goBootMenuBoot(goBootMenuBootConfirmMode);	
				 
			}
			})
			.setNegativeButton(currActivity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
				 public void onClick(DialogInterface dialog, int which) {				 		         
					 dialog.dismiss();
				}
			}).show();
		}else{	
			showAlert(R.string.etc_msg_E03);
		}
	
	}
	
	
	/**
	 * Needs open recovery and an SD card, and always passes option 0, so no wipe steps are added
	 * to the backup script.
	 */
	public void goRecoveryBackupConfirmOLD(String title,String msg)
	{
		if(checkOpenRecovery())
		{
			if(CheckSD()){
				new AlertDialog.Builder(currActivity)        
	            .setTitle(title)
	            .setMessage(msg)
	            .setPositiveButton(currActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {
				 public void onClick(DialogInterface dialog, int which) {					 		        	 				
					 goRecoveryBackup("0");											 
				}
				})
				.setNegativeButton(currActivity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
					 public void onClick(DialogInterface dialog, int which) {				 		         
						 dialog.dismiss();
					}
				}).show();
			}else{
				showAlert(R.string.sdcardnotready);
			}

		}else{	
			showAlert(R.string.message_add_035);
		}
	}

	
	/**
	 * The directory name goes through rcBackupDirName to the listener. Open recovery and an SD
	 * card are both required before the dialog appears.
	 */
	public void goRecoveryRestoreConfirm(String backupDirName, int titleId,int msgId)
	{
		rcBackupDirName = backupDirName;
		if(checkOpenRecovery())
		{
			if(CheckSD()){
				new AlertDialog.Builder(currActivity)        
				.setTitle(currActivity.getString(titleId))
				.setMessage(currActivity.getString(msgId))
	            .setPositiveButton(currActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {
				 public void onClick(DialogInterface dialog, int which) {					 		        	 				
					 goRecoveryRestore(rcBackupDirName);											 
				}
				})
				.setNegativeButton(currActivity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
					 public void onClick(DialogInterface dialog, int which) {				 		         
						 dialog.dismiss();
					}
				}).show();
			}else{
				showAlert(R.string.sdcardnotready);
			}

		}else{	
			showAlert(R.string.message_add_035);
		}
	}
	
	
	/**
	 * Like goRecoveryRestoreConfirm, but gated on the boot menu and ending in goCWMRestore.
	 */
	public void goCWMRestoreConfirm(String backupDirName, int titleId,int msgId)
	{		
		rcBackupDirName = backupDirName;
		if(checkBootMenu())
		{
			if(CheckSD()){
				new AlertDialog.Builder(currActivity)        
				.setTitle(currActivity.getString(titleId))
				.setMessage(currActivity.getString(msgId))
	            .setPositiveButton(currActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {
				 public void onClick(DialogInterface dialog, int which) {					 		        	 				
					 goCWMRestore(rcBackupDirName);											 
				}
				})
				.setNegativeButton(currActivity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
					 public void onClick(DialogInterface dialog, int which) {				 		         
						 dialog.dismiss();
					}
				}).show();
			}else{
				showAlert(R.string.sdcardnotready);
			}

		}else{	
			showAlert(R.string.message_add_035);
		}
	}
		
	/**
	 * rcRecoveryFlag and rcUpdateMethod carry the recovery type and wipe switch from
	 * goRecoveryUpdaterConfirm2 to its OK listener.
	 */
	private String rcRecoveryFlag;
	private String rcUpdateMethod;
	/**
	 * Offers three buttons. Two of them go to goRecoveryUpdaterConfirm2 with wipe switch 0 or 1,
	 * always with open recovery, and the third cancels.
	 */
	public void goRecoveryUpdaterConfirmOLD(String updateFileName, int titleId,int msgId)
	{
		rcUpdateFileName = new String[1];  
		rcUpdateFileName[0] = updateFileName;  
		if(checkOpenRecovery())
		{
			if(CheckSD()){
					
				AlertDialog.Builder builder = new AlertDialog.Builder(currActivity);
				AlertDialog dialog = builder.create(); 
				
				dialog.setTitle(currActivity.getString(titleId));
				dialog.setMessage(currActivity.getString(msgId));
				dialog.setButton(currActivity.getString(R.string.message_add_053), new DialogInterface.OnClickListener() {		 				
						 public void onClick(DialogInterface dialog, int which) {
							goRecoveryUpdaterConfirm2("OPEN",rcUpdateFileName,"0");
						}}
				);				
				 				 
				dialog.setButton3(currActivity.getString(R.string.message_add_054), new DialogInterface.OnClickListener() {		 				
					 public void onClick(DialogInterface dialog, int which) {	
						 goRecoveryUpdaterConfirm2("OPEN",rcUpdateFileName,"1");
					}}
				);
				 
				dialog.setButton2(currActivity.getString(R.string.cancel), new DialogInterface.OnClickListener() {		 				
					 public void onClick(DialogInterface dialog, int which) {				 		         
						 dialog.dismiss();
					}}
				);
				
				dialog.show();

			}else{
				showAlert(R.string.sdcardnotready);
			}

		}else{	
			showAlert(R.string.message_add_035);
		}
	}

	
	/**
	 * Second confirmation step. It stores copies of its arguments in fields, checks that the
	 * chosen recovery is installed and that an SD card is present, then shows a message matching
	 * the wipe switch.
	 */
	public void goRecoveryUpdaterConfirm2(String RecoveryFlag, String[] updateFileName, String method){
		// Element-by-element copy into a new array, so later changes to the caller's array do not
		// reach the listener.
		rcUpdateFileName = new String[updateFileName.length];  
		for(int i=0;i<updateFileName.length;i++)
		{
			rcUpdateFileName[i] = updateFileName[i];
		}
		rcUpdateMethod = method;
		rcRecoveryFlag = RecoveryFlag;
		
		boolean rcFlag=false;		
		// The comparison ignores case. Anything other than CWM, including OPEN, is treated as open
		// recovery, both here and in the listener.
		if(rcRecoveryFlag.toUpperCase().equals("CWM"))
		{
			rcFlag = checkBootMenu();
		}
		else
		{
			rcFlag = checkOpenRecovery();
		}
		
		if(rcFlag)
		{
			if(CheckSD()){
				
				int titleId = R.string.message_add_050;
				int msgId;
				// Switch 1 and switch 2 each have their own message, and every other value falls
				// back to a third message.
				if(method.equals("1")){ 	msgId = R.string.message_add_056;}
				else if(method.equals("2")){msgId = R.string.message_add_064;}
				else {msgId = R.string.message_add_057;}
				
				new AlertDialog.Builder(currActivity)        
				.setTitle(currActivity.getString(titleId))
				.setMessage(currActivity.getString(msgId))
	            .setPositiveButton(currActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {
				 public void onClick(DialogInterface dialog, int which) {					 		        	 				
					 if(rcRecoveryFlag.toUpperCase().equals("CWM"))
					 {
						 goCWMUpdater(rcUpdateFileName,rcUpdateMethod);
					 }
					 else
					 {
						 goRecoveryUpdater(rcUpdateFileName,rcUpdateMethod);
					 }
				}
				})
				.setNegativeButton(currActivity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
					 public void onClick(DialogInterface dialog, int which) {				 		         
						 dialog.dismiss();
					}
				}).show();
			}else{
				showAlert(R.string.sdcardnotready);
			}
		}else{	
			showAlert(R.string.message_add_035);
		}
	}
	
	
	
	/**
	 * Immediate reboot with no dialog. The light is turned off first, and errors go to the log and
	 * a dialog.
	 */
	public void directReboot()
	{
		try{
			flashOnOff(false);
			Process p = Runtime.getRuntime().exec("su"); 
            DataOutputStream os = new DataOutputStream(p.getOutputStream());
            os.writeBytes("reboot\n");
            
        
            os.writeBytes("exit\n");
            os.flush();
            p.waitFor();
            os.close();
            			
		}catch (IOException ie) {
			Log.d(currActivity.getString(R.string.logerrtag), ie.toString());
			showAlert(ie.toString());
		}catch (Exception e) {
			Log.d(currActivity.getString(R.string.logerrtag), e.toString());
			showAlert(e.toString());
		}

		
	}

	
	/**
	 * The only button is OK, which reboots, so this dialog offers no way to cancel.
	 */
	public void goReboot(String title,String msg)
	{		
		new AlertDialog.Builder(currActivity)        
        .setTitle(title)
        .setMessage(msg)
        .setPositiveButton(currActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {
			 public void onClick(DialogInterface dialog, int which) {				 		         
				 
				try{
					flashOnOff(false);
					Process p = Runtime.getRuntime().exec("su"); 
	                DataOutputStream os = new DataOutputStream(p.getOutputStream());
	                os.writeBytes("reboot\n");
	                os.writeBytes("exit\n");
	                os.flush();
	                p.waitFor();
						 
				}catch (IOException ie) {
					Log.d(currActivity.getString(R.string.logerrtag), ie.toString());
					showAlert(ie.toString());
				}catch (Exception e) {
					Log.d(currActivity.getString(R.string.logerrtag), e.toString());
					showAlert(e.toString());
				}
			}
		})
		.show();
	}
	
	/**
	 * Same reboot as goReboot, but with a Cancel button.
	 */
	public void goRebootConfirm(String title,String msg)
	{		
		new AlertDialog.Builder(currActivity)        
        .setTitle(title)
        .setMessage(msg)
        .setPositiveButton(currActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {
			 public void onClick(DialogInterface dialog, int which) {				 		         
				 
				try{
					flashOnOff(false);					
					Process p = Runtime.getRuntime().exec("su"); 
	                DataOutputStream os = new DataOutputStream(p.getOutputStream());
	                os.writeBytes("reboot\n");
	                os.writeBytes("exit\n");
	                os.flush();
	                p.waitFor();
							
				}catch (IOException ie) {
					Log.d(currActivity.getString(R.string.logerrtag), ie.toString());
					showAlert(ie.toString());
				}catch (Exception e) {
					Log.d(currActivity.getString(R.string.logerrtag), e.toString());
					showAlert(e.toString());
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
	
	
	/**
	 * A failure to switch off the light is ignored, and reboot errors are only logged. No dialog
	 * is shown, so it can be called when no UI is expected.
	 */
	public void goSafeReboot()
	{
		try{
			try{
				flashOnOff(false);
			}catch (Exception e) {}

			Process p = Runtime.getRuntime().exec("su"); 
            DataOutputStream os = new DataOutputStream(p.getOutputStream());
            os.writeBytes("reboot\n");
            os.writeBytes("exit\n");
            os.flush();
            p.waitFor();
            			
		}catch (IOException ie) {
			Log.d(currActivity.getString(R.string.logerrtag), ie.toString());
		}catch (Exception e) {
			Log.d(currActivity.getString(R.string.logerrtag), e.toString());
		}

		
	}
	
	/**
	 * Copies an asset byte-for-byte to targetFile, replacing any existing file. Errors are logged
	 * and shown, not thrown, so callers proceed as if the copy worked.
	 */
	public void createFileFromAssets(String assetFile, String targetFile){
			
		AssetManager am = currActivity.getResources().getAssets();
		File f = new File(targetFile);
		FileOutputStream fos = null;
		BufferedOutputStream bos = null;
		
		DataOutputStream os = null;
		boolean rootFlag=false;

        try{
        	 InputStream is = am.open(assetFile);
        	 BufferedInputStream bis = new BufferedInputStream(is);
        	 // The existing file is deleted and recreated empty before the stream opens. The
        	 // FileOutputStream below would truncate it in any case.
        	 if(f.exists()){ f.delete(); f.createNewFile();}
        	 
        	 fos = new FileOutputStream(f);

        	 bos = new BufferedOutputStream(fos);
        	
        	 int read = -1;
        	 byte[] buff = new byte[1024];
         	 // Copies in 1 KB chunks until read returns -1. The last chunk writes only the bytes
         	 // actually read.
         	 while( (read = bis.read(buff, 0, buff.length)) != -1) { bos.write(buff, 0, read); }
         	 bos.flush();         	 
        
        	 bos.close();
        	 fos.close();
        	 
        	 bis.close();
        	 is.close();
             

        }catch (IOException ie) {
			Log.d(currActivity.getString(R.string.logerrtag), ie.toString());
			showAlert(ie.toString());
		}catch (Exception e) {
			Log.d(currActivity.getString(R.string.logerrtag), e.toString());
			showAlert(e.toString());
		}finally{		
             try{
           	  if(bos != null) bos.close();
           	  if(fos != null) fos.close();           	  
           	  if(rootFlag) os.close();
             }catch (Exception e) {}
        }	
	}
	
	
	
	/**
	 * Asks su to write and then delete a temp file under TmpRootPath. Any exit status other than
	 * 255 counts as root granted. An exception or an interrupt gives false.
	 */
	public boolean rootCheck() {				
		
		Process p = null;
		DataOutputStream os = null;		
		boolean rootflag = false;
		
		try {			 
			p = Runtime.getRuntime().exec("su");            
			os = new DataOutputStream(p.getOutputStream());
            os.writeBytes("echo \"Do I have root?\" > "+TmpRootPath+"/temp.txt\n");
            os.writeBytes("rm "+TmpRootPath+"/temp.txt\n");
            os.writeBytes("exit\n");
            os.flush();            
            
            try{
            	p.waitFor();
            	if(p.exitValue() != 255){
            		rootflag = true;
            	}else{
            		rootflag = false;
            	}
	        }catch(InterruptedException ex){
	    		rootflag = false;
	    	}catch(Exception ex){
	    		rootflag = false;
	    	}
            os.close();
		}catch (Exception e) {
			rootflag = false;
		}
		return rootflag;
	}

	
	/**
	 * Installs busybox only when /system/xbin/busybox is missing. The binary is first copied from
	 * the Bin/exectools asset into the app data directory, and that copy performs the remount and
	 * the copy into /system/xbin.
	 */
	public void BusyBoxFirstInstall(){
		
		try{
					
			// Depends on PkgName from the constructor. If the package lookup failed, the path ends
			// in /data/ with no package part.
			String dataDir = DataRootPath+"/data/"+PkgName+"/";
			boolean installFlag=false;
	        File fx = new File("/system/xbin/busybox");        
	        if(fx.exists()){fx.length();}       
	        
	        if(!fx.exists()) {installFlag = true;}  
			
			
			if(installFlag) 
			{
				createFileFromAssets("Bin/exectools",dataDir+"busybox");				
				Process pp = Runtime.getRuntime().exec("su");
				DataOutputStream	os = new DataOutputStream(pp.getOutputStream());
				
				os.writeBytes("chmod 755 "+dataDir+"busybox\n");
				// The temporary copy is used here because /system/xbin/busybox does not exist yet.
				// The final remount back to read-only can use the installed copy.
				os.writeBytes(dataDir+"busybox mount -o rw,remount /system /system\n");
			    os.writeBytes(dataDir+"busybox cp -f "+dataDir+"busybox /system/xbin/busybox\n");
			    os.writeBytes(dataDir+"busybox chmod 755 /system/xbin/busybox\n");
			    os.writeBytes("/system/xbin/busybox mount -o ro,remount /system /system\n");  
				os.writeBytes("exit\n");
				os.flush();
	        	processWaitFor(pp);					        	   
	        	os.close();
			}
			

		}catch (Exception e) {Log.d(currActivity.getString(R.string.logerrtag), "busybox: "+e.toString());}
	}
	
	
	
	/**
	 * True only when the first script file already exists. Otherwise it creates the script
	 * directory if it is missing and still returns false, so the caller must install the scripts
	 * itself.
	 */
	public boolean installCheck(){
		
		boolean flag = false;
		
		try{		
			File fo = new File(currActivity.getString(R.string.C_SCRIPT_DIR_PATH)+"/"+ScriptFileName[0]);
			if(fo.exists()) {			 
				flag = true;				
			} else {
			
				File scrDir = new File(currActivity.getString(R.string.C_SCRIPT_DIR_PATH));
	        	
				if(!scrDir.exists()){
				 
					try{
						Process p = Runtime.getRuntime().exec("su"); 
			            DataOutputStream os = new DataOutputStream(p.getOutputStream());
						
			            os.writeBytes("/system/xbin/busybox mount -o rw,remount /system /system\n");
			            os.writeBytes("/system/xbin/busybox mkdir -p "+currActivity.getString(R.string.C_SCRIPT_DIR_PATH)+"\n");
			            os.writeBytes("/system/xbin/busybox chmod 755 "+currActivity.getString(R.string.C_SCRIPT_DIR_PATH)+"\n");
			            os.writeBytes("/system/xbin/busybox mount -o ro,remount /system /system\n");  
						os.writeBytes("exit\n");
						os.flush();
						os.close();
			        	processWaitFor(p);
					}
					catch(Exception ex){}
				}
	        }
	
		}catch (Exception e) {Log.d(currActivity.getString(R.string.logerrtag), e.toString());}
			
		return flag;
	}
	
	/**
	 * Passing null starts from the app cache directory. Files are deleted at every depth, but the
	 * directories themselves are kept, and errors stop the walk silently.
	 */
	public void clearApplicationCache(java.io.File dir){
	   if(dir==null)
	       dir = currActivity.getCacheDir();
	   if(dir==null)
	       return;
	   
	   java.io.File[] children = dir.listFiles();
	   
	   try{
	       for(int i=0;i<children.length;i++)
	           if(children[i].isDirectory())
	               clearApplicationCache(children[i]);
	           else children[i].delete(); 

	    }
	    catch(Exception e){}
	    
	}
	
	
	/**
	 * Deletes only the direct entries. File.delete does not remove a non-empty subdirectory, so
	 * those remain.
	 */
	public void ExeDeleteDirFiles(File resDir){
		try{
			File[] farr = resDir.listFiles();									
			if(farr.length>0) {
				for(int i=0;i<farr.length;i++) farr[i].delete();
			 }
		}
		catch(Exception ex){Log.d("SUBPACKError",ex.toString());showAlert(ex.toString());}
	}
	
	
	/**
	 * Starts ProcessOutputThread readers on stdout and stderr before waitFor, so both streams are
	 * consumed while the process runs. The collected buffers are discarded afterwards.
	 */
	public void processWaitFor(Process pp) {
		try {
            StringBuffer stdMsg = new StringBuffer();
            ProcessOutputThread stdReader = new ProcessOutputThread(pp.getInputStream(), stdMsg);
            stdReader.start();
            
            StringBuffer errMsg = new StringBuffer();
            ProcessOutputThread errReader = new ProcessOutputThread(pp.getErrorStream(), errMsg);
            errReader.start();
            pp.waitFor();
        }
        catch (Exception e) {
        	e.printStackTrace();
        }
	}
	
	
	
	private String tmpPkgName;
	/**
	 * The package name is parked in tmpPkgName for the listener. OK dismisses, and the second
	 * button opens that package's store page.
	 */
	public void showAlertMarket(String title, int msgid, String pkgname) {
		tmpPkgName = pkgname;
		AlertDialog.Builder AB = new AlertDialog.Builder(currActivity);
		AB.setTitle(title);
		AB.setMessage(currActivity.getString(msgid));
		AB.setPositiveButton(currActivity.getString(R.string.ok), new DialogInterface.OnClickListener(){
		 public void onClick(DialogInterface dialog, int which) {	
			 dialog.dismiss(); 			 
		}})
		.setNegativeButton("GooglePlay", new DialogInterface.OnClickListener() {
			 public void onClick(DialogInterface dialog, int which) {				 		         
				 goMarket(tmpPkgName);
			}
		}).show();
	
	}	
	
	/**
	 * Clears BusyBoxFilePath first, then sets it to the xbin or the bin path, whichever exists, in
	 * that order. If neither exists, it prompts to install the busybox installer package and
	 * returns false.
	 */
	public boolean checkBusyBox(){
		boolean existFlag = false;
		
		BusyBoxFilePath = "";
		try{
			if(new File("/system/xbin/busybox").exists())
			{
				BusyBoxFilePath = "/system/xbin/busybox"; 
				existFlag = true;
			}
			else if(new File("/system/bin/busybox").exists())
			{
				BusyBoxFilePath = "/system/bin/busybox"; 
				existFlag = true;
			}
		}catch(Exception ex){
			BusyBoxFilePath = "";
			Log.d(currActivity.getString(R.string.logerrtag), "busybox: "+ex.toString());}
		
		if(BusyBoxFilePath.equals("")){
			showAlertMarket("Busybox",R.string.br_message_16,busyboxPackage);
		}
		
		return existFlag;  
	}
	
	/**
	 * Tries the dash form of the tar flags first, then the dashless form. It stores the working
	 * pair in the static tar options. If both fail, the previous values stay and false is
	 * returned.
	 */
	public boolean busyboxZoptCheck(String bbPath){
		
		boolean optFlag = busyboxZoptSubCheck(bbPath,"-cvzf");
		
		if(optFlag){	
			tarCVZFOpt = "-cvzf";  
			tarXVZFOpt = "-xvzf"; 
		}else{
			optFlag = busyboxZoptSubCheck(bbPath,"cvzf");
			if(optFlag)
			{
				tarCVZFOpt = "cvzf";  
				tarXVZFOpt = "xvzf"; 	
			}		
		}
		return optFlag;
	}
	
	/**
	 * Through su, it deletes any old sample archive, tars the app data directory into it with the
	 * given flags and makes it world-readable. Success needs an exit status other than 255 and the
	 * archive file present afterwards.
	 */
	public boolean busyboxZoptSubCheck(String bbPath,String opts){

		Process p = null;
		DataOutputStream os = null;
		boolean optFlag =false;
		
		String tmpChkFile = TmpRootPath+"/sample.tar.gz";
		try{			 
			p = Runtime.getRuntime().exec("su");            
			os = new DataOutputStream(p.getOutputStream());
				
			os.write((bbPath+" rm -f "+tmpChkFile+"\n").getBytes("UTF-8"));  
			os.write((bbPath+" tar "+opts+" "+tmpChkFile+" "+DataRootPath+"/data/"+PkgName+"\n").getBytes("UTF-8"));  //data dir
			os.write((bbPath+" chmod 666 "+tmpChkFile+"\n").getBytes("UTF-8"));  
    
			os.writeBytes("exit\n");
	            os.flush();
	            os.close();
	            p.waitFor();
	            
	            if(p.exitValue() != 255){ 	
	            	if(new File(tmpChkFile).exists()) {optFlag = true;} 
	            	else {optFlag = false;}
	            }
	            else{optFlag = false;}
		}catch(InterruptedException ex){optFlag = false;
		}catch(Exception ex){optFlag = false;}
		return optFlag;
	}
	
	
	/**
	 * Type 1 gives yyyyMMdd, type 2 and any type above 3 give HHmmss, and type 3 gives both
	 * joined. Zero or a negative type gives an empty string. Each field is zero-padded to two
	 * digits, so 9:07:04 becomes 090704.
	 */
	public String getCurrentDateTime(int type){
		String rstValue = "";

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());

		if(type == 1 || type == 3){
			int yy = cal.get(Calendar.YEAR);
			int mm = cal.get(Calendar.MONTH);
			int dd = cal.get(Calendar.DAY_OF_MONTH);
			// Calendar.MONTH is zero-based, so it is incremented before padding. For example,
			// index 2 becomes 03.
			rstValue = yy+""; mm++;
			if(mm < 10){ rstValue +="0"+mm; }else{ rstValue += mm;}
			if(dd < 10){ rstValue +="0"+dd; }else{ rstValue += dd;}	
		}		
		if(type > 1){
			int hh = cal.get(Calendar.HOUR_OF_DAY);
			int mi = cal.get(Calendar.MINUTE);
			int ss = cal.get(Calendar.SECOND);
			if(hh < 10){ rstValue +="0"+hh; }else{ rstValue += hh;}
			if(mi < 10){ rstValue +="0"+mi; }else{ rstValue += mi;}
			if(ss < 10){ rstValue +="0"+ss; }else{ rstValue += ss;}
			
		}	
		return rstValue;
	}

	/**
	 * Shifts DAY_OF_WEEK down by one, giving 0 for Sunday through 6 for Saturday.
	 */
	public int getCurrentWeek(){
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		return (cal.get(Calendar.DAY_OF_WEEK)-1);
	}	
}
