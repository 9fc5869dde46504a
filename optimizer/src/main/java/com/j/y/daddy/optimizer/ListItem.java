package com.j.y.daddy.optimizer;

import android.graphics.drawable.Drawable;

/**
 * One row of AppListAdapter: Name is the file in /system/app, Text the second line, pkgname the
 * package whose data is removed with it (may be ""). The label is only part of Text.
 */
class ListItem {
	String pkgname;
	Drawable icon;
	String Name;
	String Text;
	boolean chkVal;

	/**
	 * The label argument is not kept in any field.
	 */
	ListItem(String pkg, Drawable ic, CharSequence label, String name, String text, boolean chk) {
		pkgname = pkg;
		icon = ic;
		Name = name;
		Text = text;
		chkVal = chk;
	}
}
