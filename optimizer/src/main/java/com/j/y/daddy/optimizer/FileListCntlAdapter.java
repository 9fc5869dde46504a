package com.j.y.daddy.optimizer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Binds FileListItem rows to the row layout, reading the list it was given by reference, so
 * changes made by its owner show after notifyDataSetChanged. getItem returns the row's name rather
 * than the item itself.
 */
class FileListCntlAdapter extends BaseAdapter {

	LayoutInflater Inflater;
	ArrayList<FileListItem> arSrc;
	int layout;
	Context maincon;

	public FileListCntlAdapter(Context context, int alayout, ArrayList<FileListItem> aarSrc) {
		maincon = context;
		Inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		arSrc = aarSrc;
		layout = alayout;
	}

	@Override
	public int getCount() {
		return arSrc.size();
	}

	@Override
	public String getItem(int pos) {
		return arSrc.get(pos).fName;
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	/**
	 * Reuses the recycled row view when one is passed and inflates a new one only otherwise. Every
	 * field, including the checkbox state, is therefore set again on each call.
	 */
	@Override
	public View getView(int position, View cnvtView, ViewGroup parent) {
		if (cnvtView == null) {
			cnvtView = Inflater.inflate(layout, parent, false);
		}

		ImageView imgv = (ImageView) cnvtView.findViewById(R.id.lvimg);
		imgv.setImageDrawable(arSrc.get(position).fIcon);

		TextView tv1 = (TextView) cnvtView.findViewById(R.id.salvtext1);
		tv1.setText(arSrc.get(position).fName);

		TextView tv2 = (TextView) cnvtView.findViewById(R.id.salvtext2);
		tv2.setText(arSrc.get(position).dspText);


		CheckBox chk = (CheckBox) cnvtView.findViewById(R.id.salvchk);
		// The checkbox is hidden and made non-focusable and non-clickable so that taps reach the
		// list row and fire its item click listener.
		chk.setFocusable(false);
		chk.setClickable(false);
		chk.setChecked(arSrc.get(position).chkVal);
		chk.setVisibility(View.INVISIBLE);

		return cnvtView;
	}
}
