/*
 * Feeds a ListView from a list of ListItem entries, one row per entry. Each row is inflated from
 * the given layout, and its icon, two text lines and check box are filled from the entry's icon,
 * Name, Text and chkVal. The list is kept by reference, so changes the caller makes to it are seen
 * the next time the list asks for rows.
 */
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

class AppListAdapter extends BaseAdapter{
    Context maincon;
    LayoutInflater Inflater;
    ArrayList<ListItem> arSrc;
    int layout;
    public AppListAdapter(Context context, int alayout,
                          ArrayList<ListItem> aarSrc) {
        maincon = context;
        Inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        arSrc = aarSrc;
        layout = alayout;
    }
    public int getCount() {return arSrc.size();}
    /**
     * Returns the entry's Name string rather than the ListItem itself, so getItem callers get only
     * the label.
     */
    public String getItem(int position) {return arSrc.get(position).Name;}
    public long getItemId(int position) {return position;}

    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates only when no recycled row is passed in. A reused row still shows its old
        // values, so every field below is reset for each position.
        if(convertView == null) convertView = Inflater.inflate(layout, parent, false);
        ImageView imgv;
        imgv = (ImageView)convertView.findViewById(R.id.lvimg);
        imgv.setImageDrawable(arSrc.get(position).icon);
        TextView textname = (TextView)convertView.findViewById(R.id.salvtext1);
        textname.setText(arSrc.get(position).Name);
        TextView textpkg = (TextView)convertView.findViewById(R.id.salvtext2);
        textpkg.setText(arSrc.get(position).Text);
        CheckBox ckb = (CheckBox)convertView.findViewById(R.id.salvchk);
        // With the box neither focusable nor clickable, taps reach the list row itself, and the
        // box only displays chkVal.
        ckb.setFocusable(false);
        ckb.setClickable(false);
        ckb.setChecked(arSrc.get(position).chkVal);
        return convertView;
    }
}
