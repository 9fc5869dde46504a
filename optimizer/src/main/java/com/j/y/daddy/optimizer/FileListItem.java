package com.j.y.daddy.optimizer;

import android.graphics.drawable.Drawable;

/**
 * Holds one row's display data for the file list. dspText is built once in the constructor from
 * date, permission and size, so later changes to those fields don't reach the shown text. With the
 * empty permission that FileExplorer passes, date and size are separated by two spaces.
 */
class FileListItem {
	Drawable fIcon;
	String fName;
	String fDateTime;
	String fPermission;
	String fSize;
	String fParent;
	boolean isDir;
	boolean isHidden;
	boolean isLink;
	boolean isExcutable;
	boolean isText;
	String dspText;
	boolean chkVal;

	FileListItem(boolean chk, Drawable icon, String name, String datetime, String perm, String size, String parent, boolean dir, boolean hidden, boolean link,
			boolean exec, boolean txt) {
		chkVal = chk;
		fIcon = icon;
		fName = name;
		fDateTime = datetime;
		fPermission = perm;
		fSize = size;
		fParent = parent;
		isDir = dir;
		isHidden = hidden;
		isLink = link;
		isExcutable = exec;
		isText = txt;
		dspText = fDateTime + " " + fPermission + " " + fSize;
	}
}
