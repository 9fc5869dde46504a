/*
 * Adapts a list of SmsListItem backups to rows with a name, a backup date and a radio button. The
 * checked state lives in each item's chkVal, which getChecked and setChecked read and write
 * directly in the list passed to the constructor. A radio tap is passed to
 * SmsBackup.setSingleChecked with the row's position.
 */
package com.j.y.daddy.optimizer;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;

public class SmsListCntlAdapter extends BaseAdapter {

	Context maincon;
	LayoutInflater Inflater;
	ArrayList<SmsListItem> arSrc;
	int layout;

	public SmsListCntlAdapter(Context context, int alayout,
			ArrayList<SmsListItem> aarSrc) {
		maincon = context;
		Inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		arSrc = aarSrc;
		layout = alayout;
	}

	// List의 구성요소 개수를 리턴.
	public int getCount() {
		return arSrc.size();
	}

	public String getItem(int pos) {
		return arSrc.get(pos).fileName;
	}

	public boolean getChecked(int pos) {
		return arSrc.get(pos).chkVal;
	}

	public void setChecked(int pos, boolean flag) {
		arSrc.get(pos).chkVal = flag;
	}

	public long getItemId(int pos) {
		return pos;
	}

	// 화면표시 getView안의 내용이 보이는 화면임
	public View getView(final int position, View cnvtView, ViewGroup parent) {
		// 화면표시... LayoutInflater를 통해 안드로이드 시스템에 화면출력을 요청하는 부분(inflater가 화면을 구성함)
		if (cnvtView == null) {
			cnvtView = Inflater.inflate(layout, parent, false);
		}

		// 1차목록
		TextView tv1 = (TextView) cnvtView.findViewById(R.id.salvtext1);
		tv1.setText(arSrc.get(position).dispName);
		tv1.setTextColor(Color.WHITE);

		// 2차목록
		TextView tv2 = (TextView) cnvtView.findViewById(R.id.salvtext2);
		tv2.setText(arSrc.get(position).dispDate);
		tv2.setTextColor(Color.WHITE);

		// 체크버튼 (Radio버튼 사용)
		RadioButton chk = (RadioButton) cnvtView.findViewById(R.id.salvchk);
		// A non-focusable button leaves the row itself able to receive list item clicks, while
		// setClickable keeps the button tappable.
		chk.setFocusable(false);
		chk.setClickable(true);

		// The button state is reset from chkVal on every bind, so a recycled row shows the state
		// of its current item.
		chk.setChecked(arSrc.get(position).chkVal);
		// A new listener on each bind captures the current position, so a recycled row never
		// reports an old one.
		chk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Delegates to SmsBackup so only one item stays selected.
				SmsBackup.setSingleChecked(position);
			}
		});

		return cnvtView;
	}
}
