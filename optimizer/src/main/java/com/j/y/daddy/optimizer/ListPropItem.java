package com.j.y.daddy.optimizer;

/**
 * One row of PropListAdapter: icon resource, property name and value, the row's index into the
 * BuildPropManager lists as a string, and the text colour.
 */
class ListPropItem {
	int iCon;
	String Name;
	String Text;
	String strIndex;
	int Color;

	/**
	 * All values are stored as given. The index stays a string and is not checked here.
	 */
	ListPropItem(int icon, String name, String text, String index, int color) {
		iCon = icon;
		Name = name;
		Text = text;
		strIndex = index;
		Color = color;
	}
}
