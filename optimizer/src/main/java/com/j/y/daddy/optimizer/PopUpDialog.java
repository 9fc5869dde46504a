/*
 * Shows an update-history dialog built around a caller-supplied layout, with the app version and
 * the first-run message in its infoText view.
 */
package com.j.y.daddy.optimizer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

public class PopUpDialog {

	/**
	 * Static, so each new instance replaces it for all of them; it comes from the view's context,
	 * not from the context argument.
	 */
	private static Context currActivity = null;
	private View layoutPub = null;
	
	public PopUpDialog(Context context, View vw)
	{
		layoutPub = vw;
		currActivity = layoutPub.getContext();
	}
	
	public void Show()
	{
		try
		{
			((TextView)layoutPub.findViewById(R.id.infoText)).setText("[Ver " + Common.VersionStr + "]\n" + currActivity.getString(R.string.FirstMessages));
			
			AlertDialog.Builder builder = new AlertDialog.Builder(currActivity);
			builder.setView(layoutPub);			
			
			AlertDialog dialog = builder.create();			
			
			dialog.setTitle("Motomizer Update History");
			
			dialog.setButton(currActivity.getString(R.string.ok),
					new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which){				
					dialog.dismiss();
				}
			});
			
			dialog.show();
			
		}
		catch(Exception e){
			// Any exception while filling or showing the dialog is logged and also shown through
			// Main.OCOM.showAlert.
			Log.d(currActivity.getString(R.string.logerrtag), e.toString());
			Main.OCOM.showAlert(e.toString());
		}	
	}		
}
