/*
 * Feeds a list view from ListPropItem entries, showing each item's icon, name and value in one row
 * layout.
 */
package com.j.y.daddy.optimizer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

class PropListAdapter extends BaseAdapter { 
	Context maincon; 
	LayoutInflater Inflater;
	ArrayList<ListPropItem> arSrc; 
	int layout;
	
	public PropListAdapter(Context context,int alayout, ArrayList<ListPropItem> aarSrc) { 
	maincon = context; 
	Inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
	arSrc = aarSrc; 
	layout = alayout;
	} 
//List의 구성요소 개수를 리턴.
	public int getCount() { 
	return arSrc.size();
	} 
	
	/**
	 * Returns the item's strIndex rather than the item itself.
	 */
	public String getItem(int pos) { 
	return arSrc.get(pos).strIndex;
	} 
	
	public long getItemId(int pos) { 
	return pos;
	} 
	
//화면표시... LayoutInflater를 통해 안드로이드 시스템에 화면출력을 요청하는 부분(inflater가 화면을 구성함)
	public View getView(int position, View cnvtView, ViewGroup parent) 
	{ 
		// Rows are recycled, and every view is set on each call, so a reused row never keeps
		// values from its earlier position.
		if (cnvtView == null) {
			cnvtView = Inflater.inflate(layout,parent,false);			
		}
		ImageView img = (ImageView)cnvtView.findViewById(R.id.lvimg); 
		img.setImageResource(arSrc.get(position).iCon);
		TextView tv = (TextView)cnvtView.findViewById(R.id.lvtext); 
		tv.setText(arSrc.get(position).Name);
		// The name and the value share the item's color.
		tv.setTextColor(arSrc.get(position).Color);
		TextView ed = (TextView)cnvtView.findViewById(R.id.lvvalue); 
		ed.setText(arSrc.get(position).Text);
		ed.setTextColor(arSrc.get(position).Color);
		
		return cnvtView;
	} 
}
