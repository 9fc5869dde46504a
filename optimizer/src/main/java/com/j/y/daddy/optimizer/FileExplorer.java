/*
 * Shows a browsable list of one directory at a time, starting from the path kept in the static
 * currentPath. loadList rebuilds the shared listItem list in place, which the adapter reads
 * directly, then calls notifyDataSetChanged to redraw. Tapping a directory row updates currentPath
 * and reloads; tapping a file does nothing. Because currentPath is static, a new instance of the
 * activity opens wherever the last one stopped.
 */
package com.j.y.daddy.optimizer;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.File;
import java.text.Collator;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class FileExplorer extends Activity {
	private Context contxt = this;
	private ArrayList<FileListItem> listItem;
	private FileListCntlAdapter mAdapter;
	private ListView ListBox;

	/**
	 * Shared by all instances of the activity; it starts at the filesystem root.
	 */
	public static String currentPath = "/";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fileexplorer);

		listItem = new ArrayList<FileListItem>();
		// The adapter keeps a reference to this same list, so the clear and add calls in loadList
		// change what it shows without handing over a new list.
		mAdapter = new FileListCntlAdapter(this, R.layout.filelist, listItem);

		ListBox = (ListView) findViewById(R.id.listView);
		ListBox.setAdapter(mAdapter);
		ListBox.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		ListBox.setOnItemClickListener(ListBoxOnItemClickListener);
		loadList(currentPath);

	}

	AdapterView.OnItemClickListener ListBoxOnItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View clickedView, int position, long id) {

			// The ".." row carries the parent's absolute path in fParent, so going up replaces
			// currentPath outright. Other rows append their name with a separator added every
			// time, so from "/" a tap on "system" gives "//system".
			FileListItem item = mAdapter.arSrc.get(position);
			if (item.isDir) {
				if (item.fName.equals("..")) {
					currentPath = item.fParent;
				} else
					currentPath = currentPath + "/" + item.fName;
				loadList(currentPath);
			}
		}
	};

	/**
	 * Orders rows by name with the default-locale Collator, so ordering follows locale rules
	 * rather than raw character codes.
	 */
	public static final Comparator<FileListItem> CprtName = new Comparator<FileListItem>() {
		private final Collator collator = Collator.getInstance();

		public int compare(FileListItem object1, FileListItem object2) {
			return collator.compare(object1.fName, object2.fName);
		}
	};

	/**
	 * Works out whole kilobytes first by integer division and picks a unit from that. 500 bytes is
	 * 0 KB, shown as "500Bytes"; 2048 bytes gives "2K"; 3,500,000 bytes is 3417 KB, over 1024, so
	 * 3417/1024 gives "3.34MB". Exactly 1024 KB stays "1024K" because the test is strictly
	 * greater. Returns "" for directories and missing files.
	 */
	public String getFileSizeStr(File tfile) {
		String appSize = "";
		double appSizeMB;
		if (tfile.exists() && tfile.isFile()) {
			long fsize = tfile.length();
			long fsizeL = (fsize / 1024);
			if (fsizeL > 1024) {
				appSizeMB = fsizeL / 1024.00;

				if (appSizeMB > 1024) {
					appSize = new DecimalFormat("#.##").format(appSizeMB / 1024.00) + "GB";
				} else {
					appSize = new DecimalFormat("#.##").format(appSizeMB) + "MB";
				}
			} else {
				if (fsizeL < 1) {
					appSize = new DecimalFormat("#.##").format(fsize) + "Bytes";
				} else {
					appSize = new DecimalFormat("#.##").format(fsizeL) + "K";
				}
			}
		}
		return appSize;
	}

	private void loadList(String tarPath) {

		try {

			PackageManager pm = contxt.getPackageManager();
			listItem.clear();

			File file = new File(tarPath);

			File[] lstFiles = file.listFiles(); // 디렉토리 정보 가져오기

			// The root, and any path without a parent, gets no ".." row. This row is sorted with
			// the others below, so its position comes from the collator and not from being added
			// first.
			if (file.getParent() != null) {
				// item에 항목 추가
				FileListItem mi = new FileListItem(false, getResources().getDrawable(R.drawable.f_folder), "..", "", "",
						"", file.getParentFile().getAbsolutePath(), true, false, false, false, false);
				listItem.add(mi);
			}

			if (lstFiles != null) {

				for (int i = 0; i < lstFiles.length; i++) {
					Drawable fIcon;
					boolean chkVal = false;
					if (lstFiles[i].isDirectory()) {
						// 디렉토리일 경우 디렉토리 아이콘으로
						fIcon = getResources().getDrawable(R.drawable.f_folder);
					} else {
						fIcon = getResources().getDrawable(R.drawable.f_file_unknown);
					}

					// Only names ending in lowercase ".apk" are tried. If the archive can't be
					// parsed, pi is null and the generic file icon stays.
					if (!lstFiles[i].isDirectory() && lstFiles[i].getPath().endsWith(".apk")) {
						PackageInfo pi = pm.getPackageArchiveInfo(lstFiles[i].getAbsolutePath(), PackageManager.GET_ACTIVITIES);
						if (pi != null) {
							fIcon = pi.applicationInfo.loadIcon(pm);
						}
					}

					String fParent = lstFiles[i].getParent();

					String fName = lstFiles[i].getName();

					// Date and time follow the device's current format settings.
					String fDateTime = DateFormat.getDateFormat(this).format(new Date(lstFiles[i].lastModified()));
					fDateTime += " " + DateFormat.getTimeFormat(this).format(new Date(lstFiles[i].lastModified()));

					String fPermission = "";

					String fSize = lstFiles[i].isDirectory() ? "" : getFileSizeStr(lstFiles[i]);

					boolean isDir = lstFiles[i].isDirectory();
					boolean hidden = lstFiles[i].isHidden();
					boolean isLink = false;
					boolean isExcutable = false;
					boolean isText = false;

					// item에 항목 추가
					FileListItem mi = new FileListItem(chkVal, fIcon, fName, fDateTime, fPermission, fSize, fParent, isDir, hidden, isLink, isExcutable,
							isText);
					listItem.add(mi);
				}
				Collections.sort(listItem, CprtName);
			}
			mAdapter.notifyDataSetChanged();
		} catch (Exception e) {
			Log.d("FileError", e.toString());
		}
	}
}
