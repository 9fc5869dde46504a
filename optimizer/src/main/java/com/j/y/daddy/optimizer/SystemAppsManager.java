/*
 * Lists system app files in two tabs, lets the user tick entries, and passes the ticked file names
 * to Main.OSYS.SystemAppManagements with "remove" or "restore". The first tab lists files under
 * /system/app; the second lists files in the SD card backup folder whose name is absent from
 * /system/app. One AsyncTask subclass runs both the initial listing and the later remove/restore
 * job, chosen by BackgrundJob. resultFlag and resultString carry the outcome back to
 * installCmpleteProgress on the UI thread. SystemAppManagerAction builds the target lists and size
 * totals, SystemAppManagerConfirm checks them, and the background job then reads them.
 */
package com.j.y.daddy.optimizer;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class SystemAppsManager extends TabActivity {

	/**
	 * Outcome codes kept in resultFlag; installCmpleteProgress treats any value other than
	 * completed, error or cancel, including resultProcessing, as a failure.
	 */
	private static int resultNotCompleted = 0;
	private static int resultCompleted = 1;
	private static int resultError = 2;
	private static int resultCancel = 3;
	private static int resultProcessing = -1;
	/**
	 * Values for BackgrundJob: List fills both tabs, Proc runs remove or restore on the ticked
	 * files of the current tab.
	 */
	private static int BackgrundJobList = 0;
	private static int BackgrundJobProc = 1;
	
	private Context context = this;
	private ListView ListBox1;
	private ListView ListBox2;
	private ArrayList<ListItem> listItem1;
	private ArrayList<ListItem> listItem2;
	AppListAdapter mAdapter1;
	AppListAdapter mAdapter2;
	ProgressDialog progressDialog;
	private TabHost mTabHost = null;
	/**
	 * Written on the background thread in doInBackground and read in installCmpleteProgress after
	 * onPostExecute.
	 */
	private int resultFlag = 0;
	private String resultString = "";
	/**
	 * Filled by SystemAppManagerAction; TargetApps and TargetPkgs stay index-aligned, one entry
	 * per ticked row, and the Proc job reads them.
	 */
	private StringBuffer TargetAppsBuff = null;
	private ArrayList<String> TargetApps = null;
	private ArrayList<String> TargetPkgs = null;
	private String CurrentMode = "";
	private int BackgrundJob = BackgrundJobList;
	/**
	 * Assigned only in Expert mode; the other mode builds rows from the resource array instead.
	 */
	private ArrayList<String> fileList1;
	private ArrayList<String> fileList2;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.systemappmain);
		
		// The launching intent must carry the "mode" extra, because the equalsIgnoreCase calls
		// below dereference CurrentMode.
		CurrentMode = this.getIntent().getStringExtra("mode");

		setTitle(getString(R.string.app_name_sysapp) + " - " + CurrentMode);
		
		mTabHost = getTabHost();
		
		// On each tab spec, the later setIndicator call with the icon replaces the text-only
		// indicator set before it.
		mTabHost.addTab(mTabHost.newTabSpec("tab1").setIndicator(getString(R.string.sysapp_title_02)).setContent(R.id.saview1).
				setIndicator(getString(R.string.sysapp_title_02),getResources().getDrawable(R.drawable.listicon9)));
		mTabHost.addTab(mTabHost.newTabSpec("tab2").setIndicator(getString(R.string.sysapp_title_03)).setContent(R.id.saview2).
				setIndicator(getString(R.string.sysapp_title_03),getResources().getDrawable(R.drawable.listicon6)));
	
		mTabHost.setCurrentTab(0);
	
		if(CurrentMode.equalsIgnoreCase("Expert")) {
			mTabHost.setBackgroundResource(R.drawable.background23);
		}else {
			mTabHost.setBackgroundResource(R.drawable.background23);
		}
		
		// The listing runs off the UI thread; adapters, list views and buttons are wired only
		// after it finishes, in loadSystemAppsCompleted.
		BackgrundJob = BackgrundJobList;
		new ProcessAsyncTask().execute(100);

	}

	/**
	 * Tapping a row flips its tick on the ListItem in place and redraws the list; the ListView's
	 * own checked state is not consulted anywhere.
	 */
	AdapterView.OnItemClickListener ListBox1OnItemClickListener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView parent, View view, int position, long id) {
			ListItem item = mAdapter1.arSrc.get(position);
			item.chkVal = !item.chkVal;
			mAdapter1.arSrc.set(position, item);
			mAdapter1.notifyDataSetChanged();
		}
	};

	AdapterView.OnItemClickListener ListBox2OnItemClickListener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView parent, View view, int position, long id) {
			ListItem item = mAdapter2.arSrc.get(position);
			item.chkVal = !item.chkVal;
			mAdapter2.arSrc.set(position, item);
			mAdapter2.notifyDataSetChanged();
		}
	};
	
	/**
	 * Sets every row of the adapter to chkFlag, then redraws once rather than once per row.
	 */
	private void checkAll(AppListAdapter adapter,boolean chkFlag) {
		ListItem item;
		
		for (int i = 0; i < adapter.getCount(); i++) {
			item = adapter.arSrc.get(i);
			item.chkVal = chkFlag;
			adapter.arSrc.set(i, item);
		}
		adapter.notifyDataSetChanged();
	}
	
	private void showAlert(String msg) {
		new AlertDialog.Builder(this)
		.setTitle("Notification")
		.setMessage(msg)
		.setPositiveButton(getString(R.string.ok),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
	        	}
			})
		.show();
	}

	private long SystemAppsSize = 0;
	private long SystemAppMaxSize = 0;
	/**
	 * Gathers the ticked rows of the visible tab, totals their file sizes in KB, and asks for a
	 * first confirmation. It stores the totals in SystemAppsSize and SystemAppMaxSize for the OK
	 * handler.
	 */
	private void SystemAppManagerAction() {
		String SysAppPath;
		String tmpName;
		boolean isBlank;
		long fsize;
		String msg;
		String title;
		String sBackPath;
		AppListAdapter adapter;
		File afile;
		String appSize;
		double appSizeMB;
		
		TargetAppsBuff = new StringBuffer();
		TargetApps = new ArrayList<String>();
		TargetPkgs = new ArrayList<String>();
		isBlank = false;

		// Tab 0 holds files installed in /system/app; tab 1 holds backup copies that can be
		// restored.
		if (mTabHost.getCurrentTab() == 0) {
			adapter = mAdapter1;
		}else {
			adapter = mAdapter2;
		}
		
		int i;
		tmpName = "";
		// Stops at the first ticked name containing a space; names collected before it stay in the
		// lists but are not used, because the method returns below.
		for (i = 0; i < adapter.getCount(); i++) {
			if(adapter.arSrc.get(i).chkVal) {
				tmpName = adapter.arSrc.get(i).Name;
				if(tmpName.indexOf(" ") >= 0) {
					isBlank = true;
					break;
				}else {
					TargetAppsBuff.append(tmpName + "\n");
					TargetApps.add(tmpName);					
					TargetPkgs.add(adapter.arSrc.get(i).pkgname);
				}
			}
		}

		// A space in a file name aborts the action; FILENAME in the alert text is replaced with
		// the offending name.
		if(isBlank) {
			if(isBlank) {
				showAlert(getString(R.string.sysapp_message_88).replaceAll("FILENAME", tmpName));
			}else {
				showAlert(getString(R.string.sysapp_message_89).replaceAll("FILENAME", tmpName));
			}
			return;
		}
		
		if (TargetApps.size() < 1) {
			showAlert(getString(R.string.sysapp_message_81));
			return;
		}

		// Reset on each call because the OK handler below reads these fields rather than local
		// copies.
		SystemAppsSize = 0;
		SystemAppMaxSize = 0;

		if (mTabHost.getCurrentTab() == 0) {
			SysAppPath = "/system/app";
			for (i = 0; i < TargetApps.size(); i++) {
				// Each size is truncated to whole KB, so a file of 700,000 bytes counts as 683 KB;
				// a missing file counts as 0.
				fsize = new File(SysAppPath + "/" + TargetApps.get(i)).length() / 1024;
				SystemAppsSize += fsize;
				if(fsize > SystemAppMaxSize) {
					SystemAppMaxSize = fsize;
				}
			}
			// Totals above 1024 KB are shown in MB, e.g. 1500 + 683 = 2183 KB gives 2183 / 1024 =
			// 2.13 and the text "2.13MB".
			if(SystemAppsSize > 1024) {
				appSizeMB = ((double)SystemAppsSize / (double)1024);
				appSize = new DecimalFormat("#.##").format(appSizeMB) + "MB";
			}else {
				appSize = new DecimalFormat("#.##").format(SystemAppsSize) + "KB";
			}				
			// The placeholder is escaped because replaceAll takes a regex; it becomes the
			// newline-separated names followed by the total.
			msg = getString(R.string.sysapp_message_01).replaceAll("\\(FILELIST\\)", TargetAppsBuff.toString() + "(Total " + appSize + ")\n");
			title = getString(R.string.sysapp_title_02);
		} else {
			// For restore, sizes are read from the backup copies on the SD card, since the files
			// are not in /system/app.
			sBackPath = Common.SDCardRootPath + getString(R.string.system_apps_backup_path);
			for (i = 0; i < TargetApps.size(); i++) {
				afile = new File(sBackPath + "/" + TargetApps.get(i));
				fsize = afile.length() / 1024;
				SystemAppsSize += fsize;
				if(fsize > SystemAppMaxSize) {
					SystemAppMaxSize = fsize;
				}
			}
			if(SystemAppsSize > 1024) {
				appSizeMB = ((double)SystemAppsSize / (double)1024);
				appSize = new DecimalFormat("#.##").format(appSizeMB) + "MB";
			}else {
				appSize = new DecimalFormat("#.##").format(SystemAppsSize) + "KB";
			}				
			msg = getString(R.string.sysapp_message_02).replaceAll("\\(FILELIST\\)", TargetAppsBuff.toString() + "(Total " + appSize + ")\n");
			title = getString(R.string.sysapp_title_03);
		}

		new AlertDialog.Builder(this)
		.setTitle(title)
		.setMessage(msg)
		.setPositiveButton(getString(R.string.ok),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				// The SD card must be ready in both directions before the second confirmation is
				// shown.
				if(Main.OCOM.CheckSD()) {
					SystemAppManagerConfirm(SystemAppsSize,SystemAppMaxSize);
				}else {
					showAlert(getString(R.string.sdcardnotready));
				}
	        	}
		}).setNegativeButton(getString(R.string.cancel),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
		}).show();
	}

	/**
	 * Second confirmation before the background job starts. For restore it first requires /system
	 * free space to be at least the total plus the largest file, e.g. 2183 + 1500 = 3683 KB.
	 * getDiskFree is compared directly against these KB sums, and elsewhere it is divided by 1024
	 * to show MB.
	 */
	private void SystemAppManagerConfirm(long appTotSize,long appMaxSize) {
		long appsSize;
		long maxAppSize;
		String title;
		String msg;
		long currSysFree;

		appsSize = appTotSize;
		maxAppSize = appMaxSize;
		
		if (mTabHost.getCurrentTab() == 0) {
			title = getString(R.string.sysapp_title_02);
			msg = getString(R.string.sysapp_message_03);
		} else {
			boolean restoreFlag = true;
			// If getDiskFree throws, restoreFlag stays true and the restore goes ahead without the
			// space check.
			try {
				currSysFree = Main.OCOM.getDiskFree("/system");
				if(currSysFree < (appsSize + maxAppSize)) {
					restoreFlag = false;
				}
			}catch(Exception e) {
			}
			title = getString(R.string.sysapp_title_03);
			msg = getString(R.string.sysapp_message_04);
			if(!restoreFlag) {
				showAlert(getString(R.string.sysapp_message_83));	
				return;
			}
		}

		new AlertDialog.Builder(this)
		.setTitle(title)
		.setMessage(msg)
		.setPositiveButton(getString(R.string.ok),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				if(Main.OCOM.CheckSD()) {
					dialog.dismiss();
					// The job type must be switched before execute so that onPreExecute and
					// doInBackground take the remove/restore branch.
					BackgrundJob = BackgrundJobProc;
					new ProcessAsyncTask().execute(100);
				}else {
					showAlert(getString(R.string.sdcardnotready));
				}
				}
		}).setNegativeButton(getString(R.string.cancel),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				}
		}).show();
	}

	/**
	 * Formats a byte count as K below 1 MB and MB otherwise: 524,288 bytes gives 512 / 1024 = 0.5
	 * and returns "512K", while 3,145,728 bytes returns "3MB". Returns an empty string if
	 * formatting throws.
	 */
	private String getFileSizeDisplay(long fsize) {
		double ksize = (double)fsize / (double)1024;
		double msize = ksize / 1024;
		String rString = "";
		try {
		if(msize < 1) {			
			rString = new DecimalFormat("#.##").format(ksize) + "K";
		} else {
			rString = new DecimalFormat("#.##").format(msize) + "MB";
		}
		}catch(Exception e) {			
		}	
		return rString;
	}
		
	/**
	 * Runs on the background thread and builds listItem1 and listItem2. Returns null when both
	 * lists are filled, or the exception text when loading stopped early.
	 */
	private String loadSystemApps() {
		int i;
		File sfile;
		File sdfile;
		File odexFile;
		PackageInfo packageInfo;
		String pkgName;
		ListItem newItem;
		ApplicationInfo appInfo;
		String sBackPath;
		
		Drawable appicon;
		CharSequence applabel;	
		
		String[] applists = getResources().getStringArray(R.array.system_apps_list);
		String[] appcomments = getResources().getStringArray(R.array.system_apps_list_comment);
		
		try {
			listItem1 = new ArrayList<ListItem>();
			appicon = getResources().getDrawable(R.drawable.icon_default);
			applabel = "";	
			
			// Expert mode lists every file Main.FCOM reports for /system/app, in the order
			// returned, not only names from the resource array.
			if(CurrentMode.equalsIgnoreCase("Expert")) { 
				fileList1 = Main.FCOM.getSystemAppFiles(context, Main.OCOM);
			}

			if(CurrentMode.equalsIgnoreCase("Expert")) {
				for (i = 0; i < fileList1.size(); i++) {
					sfile = new File("/system/app/" + fileList1.get(i));
					pkgName = "";
					// non-apk files (e.g. .odex) keep the icon and label of the preceding apk
					if(sfile.getPath().endsWith(".apk")) {
						appicon = getResources().getDrawable(R.drawable.icon_default);
						applabel = "";					
						// The archive is parsed without installing it; sourceDir and
						// publicSourceDir are pointed at the file so that loadIcon and loadLabel
						// read their resources from this archive.
						packageInfo = getPackageManager().getPackageArchiveInfo(sfile.getAbsolutePath(), PackageManager.GET_ACTIVITIES);	
						if (packageInfo != null) {
							appInfo = packageInfo.applicationInfo;
							appInfo.sourceDir = sfile.getAbsolutePath();
							appInfo.publicSourceDir = sfile.getAbsolutePath();
							appicon = appInfo.loadIcon(getPackageManager());		
							applabel = appInfo.loadLabel(getPackageManager());
							pkgName = appInfo.packageName;
						}				
					}

					// pkgName stays empty for non-apk files and for archives that cannot be
					// parsed; the row text is the label and the formatted size.
					newItem = new ListItem(pkgName, appicon, applabel, fileList1.get(i), applabel + " | " + getFileSizeDisplay(sfile.length()), false);
					listItem1.add(newItem);
				}
			}else {			
				// Normal mode lists only names from system_apps_list whose .apk exists, each
				// followed by its .odex row when present. The .odex row reuses the apk's icon and
				// label and has an empty package name.
				for (i = 0; i < applists.length; i++) {
					sfile = new File("/system/app/" + applists[i] + ".apk");
					if (sfile.exists()) {
						appicon = getResources().getDrawable(R.drawable.icon_default);
						applabel = "";					
						pkgName = "";
						packageInfo = getPackageManager().getPackageArchiveInfo(sfile.getAbsolutePath(), PackageManager.GET_ACTIVITIES);	
						if (packageInfo != null) {
							appInfo = packageInfo.applicationInfo;
							appInfo.sourceDir = sfile.getAbsolutePath();
							appInfo.publicSourceDir = sfile.getAbsolutePath();
							appicon = appInfo.loadIcon(getPackageManager());		
							applabel = appInfo.loadLabel(getPackageManager());
							pkgName = appInfo.packageName;
						}
						
						newItem = new ListItem(pkgName, appicon, applabel, applists[i] + ".apk", applabel + " | " + getFileSizeDisplay(sfile.length()), false);
						listItem1.add(newItem);

						odexFile = new File("/system/app/" + applists[i] + ".odex");
						if (odexFile.exists()) {
							newItem = new ListItem("", appicon, applabel, applists[i] + ".odex", applabel + " | " + getFileSizeDisplay(odexFile.length()), false);
							listItem1.add(newItem);
						}
					}
				}
			}
			
			// The second tab is built from the backup folder, skipping any file whose same name is
			// still present in /system/app.
			listItem2 = new ArrayList<ListItem>();
			appicon = getResources().getDrawable(R.drawable.icon_default);
			applabel = "";				
			sBackPath = Common.SDCardRootPath + getString(R.string.system_apps_backup_path);

			if(CurrentMode.equalsIgnoreCase("Expert")) {
				fileList2 = Main.FCOM.getSDCardAppFiles(context, Main.OCOM, sBackPath);
			}		

			if(CurrentMode.equalsIgnoreCase("Expert")) {
				for (i = 0; i < fileList2.size(); i++) {
					sfile = new File("/system/app/" + fileList2.get(i));
					sdfile = new File(sBackPath + "/" + fileList2.get(i));
					if(!sfile.exists()) {
						pkgName = "";
						// As in the first tab, a non-apk file keeps the icon and label from the
						// last parsed apk.
						if(sdfile.getPath().endsWith(".apk")) {
							appicon = getResources().getDrawable(R.drawable.icon_default);
							applabel = "";					
							packageInfo = getPackageManager().getPackageArchiveInfo(sdfile.getAbsolutePath(), PackageManager.GET_ACTIVITIES);	
							if (packageInfo != null) {
								appInfo = packageInfo.applicationInfo;
								appInfo.sourceDir = sdfile.getAbsolutePath();
								appInfo.publicSourceDir = sdfile.getAbsolutePath();
								appicon = appInfo.loadIcon(getPackageManager());		
								applabel = appInfo.loadLabel(getPackageManager());
								pkgName = appInfo.packageName;
							}				
						}

						newItem = new ListItem(pkgName, appicon, applabel, fileList2.get(i), applabel + " | " + getFileSizeDisplay(sdfile.length()), false);
						listItem2.add(newItem);
					}
				}
			}else {	
				for (i = 0; i < applists.length; i++) {
					sfile = new File("/system/app/" + applists[i] + ".apk");
					sdfile = new File(sBackPath + "/" + applists[i] + ".apk");
					if (!sfile.exists()) {
						if (sdfile.exists()) {
							appicon = getResources().getDrawable(R.drawable.icon_default);
							applabel = "";					
							pkgName = "";
							packageInfo = getPackageManager().getPackageArchiveInfo(sdfile.getAbsolutePath(), PackageManager.GET_ACTIVITIES);	
							
							if (packageInfo != null) {
								appInfo = packageInfo.applicationInfo;
								appInfo.sourceDir = sdfile.getAbsolutePath();
								appInfo.publicSourceDir = sdfile.getAbsolutePath();
								appicon = appInfo.loadIcon(getPackageManager());		
								applabel = appInfo.loadLabel(getPackageManager());
								pkgName = appInfo.packageName;
							}
							// Row text uses appcomments[i], so the comment array must hold at
							// least as many entries as system_apps_list.
							newItem = new ListItem(pkgName, appicon, applabel, applists[i] + ".apk", appcomments[i] + " | " + getFileSizeDisplay(sdfile.length()), false);
							listItem2.add(newItem);

							// An .odex backup is listed only when its apk was listed, the .odex is
							// absent from /system/app, and a backup copy exists.
							odexFile = new File("/system/app/" + applists[i] + ".odex");
							sdfile = new File(sBackPath + "/" + applists[i] + ".odex");
							if (!odexFile.exists()) {
								if (sdfile.exists()) {
									newItem = new ListItem("", appicon, applabel, applists[i] + ".odex", appcomments[i] + " | " + getFileSizeDisplay(sdfile.length()), false);
									listItem2.add(newItem);
								}
							}
						}
					}
				}
			}
		}catch(Exception e){
			// Any exception abandons loading, and the lists may be only partly built; the text
			// becomes resultString.
			return e.toString();
		}
		
		return(null);
	}
	
	/**
	 * Runs on the UI thread after a successful listing. Attaches adapters and click listeners,
	 * wires the six buttons, and shows /system free space. Both action buttons call
	 * SystemAppManagerAction, which decides remove or restore from the current tab.
	 */
	private void loadSystemAppsCompleted() {
		String sysFree;
		double sysFreeMB;
		
		mAdapter1 = new AppListAdapter(this, R.layout.systemapplist, listItem1);
		mAdapter2 = new AppListAdapter(this, R.layout.systemapplist, listItem2);
		
		if (listItem1 != null){
			ListBox1 = (ListView) findViewById(R.id.listView21);
			ListBox1.setAdapter(mAdapter1);
			ListBox1.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			ListBox1.setOnItemClickListener(ListBox1OnItemClickListener);			
		}
		if (listItem2 != null){
			ListBox2 = (ListView) findViewById(R.id.listView22);
			ListBox2.setAdapter(mAdapter2);
			ListBox2.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			ListBox2.setOnItemClickListener(ListBox2OnItemClickListener);
		}
		
		Button btn11 = (Button) findViewById(R.id.btn11);
		btn11.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			checkAll(mAdapter1,true);
			}
		});
		Button btn12 = (Button) findViewById(R.id.btn12);
		btn12.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			checkAll(mAdapter1,false);
			}
		});

		Button btn13 = (Button) findViewById(R.id.btn13);
		btn13.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			SystemAppManagerAction();
			}
		});	
		
		Button btn21 = (Button) findViewById(R.id.btn21);
		btn21.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			checkAll(mAdapter2,true);
			}
		});
		Button btn22 = (Button) findViewById(R.id.btn22);
		btn22.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			checkAll(mAdapter2,false);
			}
		});

		Button btn23 = (Button) findViewById(R.id.btn23);
		btn23.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			SystemAppManagerAction();
			}
		});		
		
		TextView txtv1 = (TextView) findViewById(R.id.txtfree1);
		TextView txtv2 = (TextView) findViewById(R.id.txtfree2);
		
		try {
		// getDiskFree is divided by 1024 and shown as MB; both tabs show the same figure, and both
		// texts are cleared if the lookup throws.
		sysFreeMB = (double)Main.OCOM.getDiskFree("/system") / (double)1024;
		sysFree = new DecimalFormat("#.##").format(sysFreeMB);
		txtv1.setText(getString(R.string.sysapp_message_87) + " = " + sysFree + "MB");
		txtv2.setText(getString(R.string.sysapp_message_87) + " = " + sysFree + "MB");
		}catch(Exception e) {
			txtv1.setText("");
			txtv2.setText("");
		}
		
		// Expert mode shows an extra notice once the lists are on screen.
		if(CurrentMode.equalsIgnoreCase("Expert")) {
			showAlert(getString(R.string.sysapp_message_86));
		}
	}
	
	/**
	 * Runs either the listing or the remove/restore job, chosen by BackgrundJob when it starts.
	 * The argument 100 passed to execute is not read.
	 */
	class ProcessAsyncTask extends AsyncTask<Integer, Integer, Integer> {

		@Override
		protected void onPreExecute() {
			// Keeps the screen on while the job runs; the spinner dialog is made non-cancelable so
			// the user cannot leave mid-job.
			SystemAppsManager.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			resultFlag = resultNotCompleted;
			progressDialog = new ProgressDialog(SystemAppsManager.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

			if(BackgrundJob == BackgrundJobList) {
				progressDialog.setMessage(getString(R.string.sysapp_message_93));
			}else {
				if(mTabHost.getCurrentTab() == 0) {
					progressDialog.setMessage(getString(R.string.sysapp_message_91));	
				}else {
					progressDialog.setMessage(getString(R.string.sysapp_message_92));		
				}	
			}
			progressDialog.setCancelable(false);
			progressDialog.setProgress(0);				
			progressDialog.show();
		}	
		
		@Override
		protected Integer doInBackground(Integer... params) {
			// Marks the job as running; this value survives if the job returns a non-null string
			// without throwing.
			resultFlag = resultProcessing;
			try {
				if(BackgrundJob == BackgrundJobList) {
					// loadSystemApps returns null once both lists are filled, and the error text
					// when loading stopped early.
					resultString = loadSystemApps();
				}else {
					if (mTabHost.getCurrentTab() == 0) {
						resultString = Main.OSYS.SystemAppManagements("remove",TargetApps,TargetPkgs);
					} else {
						resultString = Main.OSYS.SystemAppManagements("restore",TargetApps,TargetPkgs);
					}
				}

				Thread.sleep(100);
				// Only a null result counts as success. A non-null string leaves resultFlag at
				// resultProcessing (-1), which installCmpleteProgress reports as "work failed."
				// instead of showing the string.
				if(resultString == null) {
					resultFlag = resultCompleted; 
				}
			} catch (InterruptedException e) {
				resultFlag = resultError;
				resultString = e.toString();
				e.printStackTrace();
			}catch (Exception e) {
				resultFlag = resultError;
				resultString = e.toString();
				e.printStackTrace();
			}
			return resultFlag;
		}		
	
		@Override
		protected void onProgressUpdate(Integer... progress) {
			progressDialog.setProgress(progress[0]);
		}
		@Override
		protected void onPostExecute(Integer result) {
			// The spinner is dismissed first, then the outcome is reported on the UI thread.
			progressDialog.dismiss();
			installCmpleteProgress();
		} 	
	}	

	/**
	 * Maps resultFlag to what the user sees: an alert with the error text, the loaded lists, a
	 * done message, or "work failed." for any other value.
	 */
	public void installCmpleteProgress() {
		if(resultFlag == resultCancel || resultFlag == resultError) {
			showAlert(resultString);
		}else if(resultFlag == resultCompleted) {
			// After a remove or restore only a message is shown; the two lists are not rebuilt
			// here.
			if(BackgrundJob == BackgrundJobList) {
				loadSystemAppsCompleted();
			}else {
				showAlert(getString(R.string.sysapp_message_82));
			}
		}else {
			showAlert("work failed." );	
		}	
	}
}
