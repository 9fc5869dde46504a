/*
 * Backs up the device's SMS messages or call log to XML files in a backup folder on the SD card,
 * lists those files, restores a chosen file into the matching content provider, and deletes backup
 * files. onCreate picks the target from the "target" extra, and that choice steers every later
 * branch. The buttons and list clicks open dialogs built on one shared layout. Each dialog's OK
 * handler sets the static task type and file name, then starts an SMSListAsyncTask. That task
 * sizes its progress dialog on the UI thread, does the query, parse or file work in the
 * background, and reports back through ListTaskCompleteProgress.
 */
package com.j.y.daddy.optimizer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.CallLog;
import android.text.format.DateFormat;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xmlpull.v1.XmlSerializer;

/**
 * Most state is held in static fields shared by the dialogs and the background task, so only one
 * target, task type and file name are held at a time.
 */
public class SmsBackup extends Activity {
	private Context context = this;
	
	/**
	 * Upper bound on listed backup files when Common.PkgName is not the package string checked in
	 * BackupDialog; at 3 or more files a new backup is refused.
	 */
	private static final int LiteMaxCount = 3;
	
	/**
	 * Selector read by both onPreExecute and doInBackground, so it must be assigned before
	 * execute() is called.
	 */
	private static final int SMS_Task_Load = 0;
	private static final int SMS_Task_Backup = 1;
	private static final int SMS_Task_Restore = 2;
	
	/**
	 * Both paths are built in onCreate from Common.SDCardRootPath plus a string resource, so they
	 * are unset until the activity has been created.
	 */
	private static String SMSBackupRootPath;
	private static String CallLogsBackupRootPath;
	
	/**
	 * Every backup file gets this extension, and listing asks Main.FCOM.getFiles for the same
	 * extension, so names typed without it still show up.
	 */
	private static final String fExt = ".xml";
	private static final String fPreSms = "SB-SMS-";
	private static final String fPreCall = "SB-CLOG-";
	
	/**
	 * The adapter, its backing list and the list view are static and are replaced on each
	 * onCreate; background listing fills listItem3 directly.
	 */
	private static SmsListCntlAdapter mAdapter3 = null;
	private static ArrayList<SmsListItem> listItem3 = null;
	/**
	 * One inflated view is set on both builders; each dialog method rewrites its text, title and
	 * buttons before showing, because the dialog keeps whatever the previous use left.
	 */
	private static View layoutPub = null;
	private static AlertDialog.Builder builder = null;
	private static AlertDialog dialog = null;
	private static AlertDialog.Builder builder2 = null;
	private static AlertDialog dialog2 = null;
	private static ListView ListBox3;
	
	/**
	 * For a backup this holds only the bare file name, which goSmsBackup/goCallBackup join to the
	 * root path. For a restore it holds the full path, which the parsers open as is.
	 */
	private static String BackupFileName = "";

	private static int SMS_Task_Type = 0;
	
	/**
	 * CURR_URI picks the SMS or call-log branch throughout; it is compared against URI_SMS with
	 * equals, and anything else is treated as call log.
	 */
	private static String CURR_KIND = "";
	private static Uri CURR_URI = null;

	private static final Uri URI_SMS = Uri.parse("content://sms");
	private static final Uri URI_CALLLOG = CallLog.Calls.CONTENT_URI;
	
	/**
	 * Task outcome codes. doInBackground sets the final one from the helper's return string: null
	 * means resultCompleted, anything else means resultError carrying that text.
	 */
	private	static int resultNotCompleted = 0;	
	private static int resultCompleted = 1;	
	private	static int resultError = 2;
	private	static int resultCancel = 3;
	private static int resultProcessing = -1;
	
    /**
     * Sets up the list, the shared dialog view and the root paths, then starts the first listing.
     * The paths must be assigned before loadList, because the listing task reads them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.smsmain);
        
        Intent intent=getIntent();
        // A case-insensitive "SMS" selects messages; any other value falls through to the call
        // log.
        CURR_KIND = intent.getStringExtra("target");
        if(CURR_KIND.equalsIgnoreCase("SMS")) {
        	CURR_URI = URI_SMS;
        	setTitle(getString(R.string.sms_title_backup_restore));
        }
        else {
        	CURR_URI = URI_CALLLOG;
        	setTitle(getString(R.string.call_title_backup_restore));
        }

        listItem3 = new ArrayList<SmsListItem>();
		mAdapter3 = new SmsListCntlAdapter(this, R.layout.smslist, listItem3);
		
		ListBox3 = (ListView)findViewById(R.id.listView3);
		ListBox3.setAdapter(mAdapter3);
		ListBox3.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		ListBox3.setOnItemClickListener(ListBox3OnItemClickListener);
        
        
		LayoutInflater li = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		// The inflated view is reused by every backup, delete and restore dialog rather than
		// inflated per dialog.
		layoutPub = li.inflate(R.layout.smsbackup, (ViewGroup)findViewById(R.id.smsbackup_layout));
		
		builder = new AlertDialog.Builder(this);
		builder.setView(layoutPub);
		dialog = builder.create();

		builder2 = new AlertDialog.Builder(this);
		builder2.setView(layoutPub);
		dialog2 = builder2.create();
		
		SMSBackupRootPath = Common.SDCardRootPath + getString(R.string.sms_backup_path);
		CallLogsBackupRootPath = Common.SDCardRootPath + getString(R.string.call_backup_path);
		
		// Runs after the root paths are set above, since loadSMSBackup/loadCallLogsBackup read
		// them in the background.
		loadList();
		
		Button btn31 = (Button)findViewById(R.id.btn31);
		btn31.setOnClickListener(new View.OnClickListener() {
			public void onClick(View views) {
				BackupDialog();
			}
		});

		Button btn32 = (Button)findViewById(R.id.btn32);
		btn32.setOnClickListener(new View.OnClickListener() {
			public void onClick(View views) {
				RestoreDialog();
			}
		});
    }
    
	/**
	 * Listing always goes through the async task; the task type is set first because onPreExecute
	 * reads it during execute().
	 */
	public void loadList() {
		SMS_Task_Type = SMS_Task_Load;
		new SMSListAsyncTask().execute(new Integer[]{100});
	}

	//-------------------------------------------------
	//	Set / Get List View Items
	//-------------------------------------------------
	public static void setSingleChecked(int ePos) {
		// Leaves exactly ePos checked; a position outside 0..count-1 unchecks every row. Example:
		// with 3 rows and ePos 1, rows 0 and 2 become unchecked.
		if( mAdapter3 != null ) {
			for( int i=0; i<mAdapter3.getCount(); i++ ) {
				if( i == ePos ) mAdapter3.setChecked(i, true);
				else mAdapter3.setChecked(i, false);
			}
			mAdapter3.notifyDataSetChanged();
		}
	}
	
	/**
	 * Returns the first checked row index, or -1 when nothing is checked or the adapter is absent;
	 * RestoreDialog() relies on -1 to show its "choose a file" alert.
	 */
	public int getSelectedItem() {
		if( mAdapter3 != null ) {
			for( int i=0; i<mAdapter3.getCount(); i++ ) {
				if( mAdapter3.getChecked(i) ) return i;
			}
		}

		return -1;
	}
	
	//-------------------------------------------------
	//	Set List View Click Event
	//-------------------------------------------------
	AdapterView.OnItemClickListener ListBox3OnItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			setListOnClick(position);
		} 
	}; 

	//-------------------------------------------------
	//	List View Click Event Dialog
	//-------------------------------------------------
	public void setListOnClick(int ePos) {
		// Marks the tapped row before offering cancel, delete (DeleteDialog) or restore
		// (RestoreDialog with this position); fnlPosition lets the click handlers capture it.
		setSingleChecked(ePos);
		final int fnlPosition = ePos;
		
		final String title;
		if(CURR_URI.equals(URI_SMS)) title = context.getString(R.string.sms_title_backup_restore);
		else title = context.getString(R.string.call_title_backup_restore);
		
		new AlertDialog.Builder(context)
			.setTitle(title)
			.setMessage(context.getString(R.string.sms_msg_10) + "\n\n" + mAdapter3.arSrc.get(fnlPosition).fileName + "\n")
			.setNegativeButton(context.getString(R.string.cancel),						// cancel event
						new DialogInterface.OnClickListener() { 
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog2.dismiss();
							}
			})
			.setNeutralButton(context.getString(R.string.br_btn_tit_05),				// delete event
						new DialogInterface.OnClickListener() { 
							public void onClick(DialogInterface dialog, int whichButton) {
								DeleteDialog(fnlPosition);
							}
			})
			.setPositiveButton(context.getString(R.string.br_btn_tit_04),				// restore event
						new DialogInterface.OnClickListener() { 
							public void onClick(DialogInterface dialog, int whichButton) {
								RestoreDialog(fnlPosition);
							}
			}).show();
	}
	
	//-------------------------------------------------
	//	Backup SMS / Call Logs Dialog
	//-------------------------------------------------
	public void BackupDialog() {
		// Refuses to start when Main.OCOM.CheckSD reports false, and refuses when the lite limit
		// applies. Otherwise it pre-fills a timestamped name and arms the OK button to run the
		// backup task.
		if( Main.OCOM.CheckSD() == false ) {
			showAlert(R.string.sdcardnotready);
		}
		else {
			// Lite rule: unless the package name matches this literal, a fourth backup is blocked
			// once the list already holds LiteMaxCount (3) entries.
			if(Common.PkgName.equalsIgnoreCase("com.jydaddy.optimizer") == false && mAdapter3.getCount() >= LiteMaxCount) {
				showAlert(R.string.sms_free_msg);
			}
			else {
				// The suggested name is prefix + date part + "-" + time part from
				// getCurrentDateTime(1) and (2); the user may edit it, and the field is re-enabled
				// here after delete and restore disabled it.
				final EditText eName = (EditText)layoutPub.findViewById(R.id.edtName);
				
				// file name input
				if(CURR_URI.equals(URI_SMS)) eName.setText(fPreSms + Main.OCOM.getCurrentDateTime(1) + "-" + Main.OCOM.getCurrentDateTime(2));
				else eName.setText(fPreCall + Main.OCOM.getCurrentDateTime(1) + "-" + Main.OCOM.getCurrentDateTime(2));
				// Below API 14 the field is forced to white text on black so it stays readable on
				// that platform's dialog theme.
				if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					eName.setTextColor(Color.WHITE);
					eName.setBackgroundColor(Color.BLACK);
				}
				eName.setEnabled(true);
				
				TextView txtTitle = (TextView)layoutPub.findViewById(R.id.txtMsg);
				txtTitle.setText(R.string.sms_msg_01);
				
				// dialog tittle
				if(CURR_URI.equals(URI_SMS)) dialog.setTitle(context.getString(R.string.title_head_sms) + " " + context.getString(R.string.sms_title_backup));
				else dialog.setTitle(context.getString(R.string.title_head_calllogs) + " " + context.getString(R.string.sms_title_backup));
				
				// ok event process
				dialog.setButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int which) {
				    	// The trimmed text gets ".xml" appended, so "SB-SMS-x" becomes
				    	// "SB-SMS-x.xml"; only the name is stored, and the root folder is added
				    	// when the file is written.
				    	BackupFileName = eName.getText().toString().trim() + fExt;
				    	SMS_Task_Type = SMS_Task_Backup;
						new SMSListAsyncTask().execute(new Integer[]{100});
				    }
				});
				// cancel button process
				dialog.setButton2(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				dialog.show();
			}
		}
	}
	
	//-------------------------------------------------
	//	Delete Backup SMS / Call Logs
	//-------------------------------------------------
	public void DeleteDialog(int position) {
		// Shows the selected file name read-only. On OK it builds the path under the current root,
		// deletes the file if it exists and reloads the list.
		if( Main.OCOM.CheckSD() == false ) {
			showAlert(R.string.sdcardnotready);
		}
		else {
			final int fnlPosition = position;
			final EditText eName = (EditText)layoutPub.findViewById(R.id.edtName);
			if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				eName.setTextColor(Color.WHITE);
				eName.setBackgroundColor(Color.BLACK);
			}
			// The name is shown for confirmation only; disabling and unfocusing it keeps the user
			// from editing the file that will be deleted.
			eName.setEnabled(false);
			eName.setFocusable(false);
			
			TextView txtTitle = (TextView)layoutPub.findViewById(R.id.txtMsg);
			txtTitle.setText(R.string.sms_msg_11);

			if(CURR_URI.equals(URI_SMS)) {
				eName.setText(mAdapter3.arSrc.get(position).fileName);
				dialog.setTitle(context.getString(R.string.title_head_sms) + " " + context.getString(R.string.sms_title_delete));
			}
			else {
				eName.setText(mAdapter3.arSrc.get(position).fileName);
				dialog.setTitle(context.getString(R.string.title_head_calllogs) + " " + context.getString(R.string.sms_title_delete));
			}
				    
			// ok button process
			dialog.setButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					File df;
					if(CURR_URI.equals(URI_SMS)) df = new File(SMSBackupRootPath + "/" + mAdapter3.arSrc.get(fnlPosition).fileName);
					else df = new File(CallLogsBackupRootPath + "/" + mAdapter3.arSrc.get(fnlPosition).fileName);
					if( df.exists() ) df.delete();
					// Reloading rebuilds listItem3 from disk, so the deleted entry disappears and
					// positions shift; any index captured earlier no longer matches.
					loadList();
				}
			});
			// cancel button process
			dialog.setButton2(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			dialog.show();
		}
	}

	//-------------------------------------------------
	//	Restore Backup SMS / Call Logs
	//-------------------------------------------------
	public void RestoreDialog() {
		// Restores the checked row; with no row checked (-1) it only shows the sms_msg_03 alert.
		int sPos = getSelectedItem();
		if( sPos >= 0 ) RestoreDialog(sPos);
		else showAlert(R.string.sms_msg_03);
	}
	
	/**
	 * On OK it stores the full path of the chosen file in BackupFileName and starts the restore
	 * task. onPreExecute then parses that path once to count elements for the progress maximum.
	 */
	public void RestoreDialog(int position) {
		if( Main.OCOM.CheckSD() == false ) {
			showAlert(R.string.sdcardnotready);
		}
		else {
			final int fnlPosition = position;
			TextView txtTitle = (TextView)layoutPub.findViewById(R.id.txtMsg);
			txtTitle.setText(R.string.sms_msg_04);

			EditText eName = (EditText)layoutPub.findViewById(R.id.edtName);
			if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				eName.setTextColor(Color.WHITE);
				eName.setBackgroundColor(Color.BLACK);
			}
			eName.setEnabled(false);

			if(CURR_URI.equals(URI_SMS)) {
				eName.setText(mAdapter3.arSrc.get(position).fileName);
				dialog.setTitle(context.getString(R.string.title_head_sms) + " " + context.getString(R.string.sms_title_restore));
			}
			else {
				eName.setText(mAdapter3.arSrc.get(position).fileName);
				dialog.setTitle(context.getString(R.string.title_head_calllogs) + " " + context.getString(R.string.sms_title_restore));
			}
				    
			// ok button process
			dialog.setButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					SMS_Task_Type = SMS_Task_Restore;
					// Unlike backup, the restore path includes the root folder, because the
					// restore parsers open BackupFileName directly.
					if(CURR_URI.equals(URI_SMS)) BackupFileName = SMSBackupRootPath + "/" + mAdapter3.arSrc.get(fnlPosition).fileName;
					else BackupFileName = CallLogsBackupRootPath + "/" + mAdapter3.arSrc.get(fnlPosition).fileName;
					new SMSListAsyncTask().execute(new Integer[]{100});
				}
			});
			// cancel button process
			dialog.setButton2(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			dialog.show();
		}
	}

	//-------------------------------------------------
	//	Alert Dialog
	//-------------------------------------------------
	private void showAlert(int msgid) {
		showAlert(getString(msgid));
	}
	
	/**
	 * Generic one-button alert titled "Notification"; used for both status messages and raw
	 * exception text.
	 */
	private void showAlert(String msg) {
		new AlertDialog.Builder(this).setTitle("Notification").setMessage(msg)
				.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int which) {
				            	dialog.dismiss();
				            }
						}).show();
	}

	//-------------------------------------------------
	//	AsyncTask Background Functions
	//-------------------------------------------------
	class SMSListAsyncTask extends AsyncTask<Integer, Integer, Integer> {
		/**
		 * Created in onPreExecute. Its maximum doubles as the item count that the backup and
		 * restore helpers read back through getMax().
		 */
		protected ProgressDialog progressDialog;
		protected int resultFlag = 0;
		/**
		 * Null after a helper call means success; any other value is the message shown to the
		 * user.
		 */
		protected String resultString  = "";
				
		/**
		 * Runs on the calling (UI) thread inside execute(). For backup it queries the provider to
		 * count rows; for restore it parses the whole file to count elements. These counts become
		 * the progress maximum.
		 */
		@Override
		protected void onPreExecute() {
			resultFlag = resultNotCompleted;
			progressDialog = new ProgressDialog(context);
			if(SMS_Task_Type == SMS_Task_Backup) {											// Backup type Loading Progress
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setMessage(context.getString(R.string.sms_msg_07));
				
				// A zero here (empty provider or failed query) later makes
				// goSmsBackup/goCallBackup return sms_msg_02 without writing a file.
				if(CURR_URI.equals(URI_SMS)) progressDialog.setMax(goSmsBackupCount());
				else progressDialog.setMax(goCallBackupCount());
			}
			else if(SMS_Task_Type == SMS_Task_Restore) {									// Restore type Loading Progress
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setMessage(context.getString(R.string.sms_msg_08));
				
				// If the file cannot be opened or parsed, the count helper returns 0 and the
				// maximum stays 0.
				if(CURR_URI.equals(URI_SMS)) progressDialog.setMax(goSmsRestoreCount(BackupFileName));
				else progressDialog.setMax(goCallRestoreCount(BackupFileName));
			}
			else {																			// Backup File Listing Progress
				// Listing has no known total, so a spinner is used and the maximum is just a fixed
				// 100.
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setMessage(context.getString(R.string.sms_msg_06));
				progressDialog.setMax(100);
			}
			// Not cancelable, so the user cannot dismiss the dialog while the background work
			// runs.
			progressDialog.setCancelable(false);
			progressDialog.setProgress(0);
			progressDialog.show();
		}
		
		/**
		 * Dispatches on the static task type and target to one helper, then maps its return string
		 * to a result flag. Exceptions and interruption are turned into resultError with the
		 * exception text.
		 */
		@Override
		protected Integer doInBackground(Integer... params) {
			resultFlag = resultProcessing;
			try {
				if(SMS_Task_Type == SMS_Task_Backup) {										// Backup type execute
					if(CURR_URI.equals(URI_SMS)) resultString = goSmsBackup(BackupFileName);
					else resultString = goCallBackup(BackupFileName);
				}
				else if(SMS_Task_Type == SMS_Task_Restore) {								// Restore type execute
					if(CURR_URI.equals(URI_SMS)) resultString = goSmsRestore(BackupFileName);
					else resultString = goCallRestore(BackupFileName);
				}
				else if(SMS_Task_Type == SMS_Task_Load) {									// Backup File Listing Progress
					if(CURR_URI.equals(URI_SMS)) resultString = loadSMSBackup();
					else resultString = loadCallLogsBackup();
				}
				
				// The helpers signal success with null; some also set resultFlag themselves, but
				// this line overrides that from the returned string.
				if(resultString == null) resultFlag = resultCompleted;
				else resultFlag = resultError;
				
				// A short pause before returning; an interruption here is reported as an error
				// like any other failure.
				Thread.sleep(50);
			} catch (InterruptedException e) {
				resultFlag = resultError;
				resultString = e.toString();
				e.printStackTrace();
			} catch (Exception e) {
				resultFlag = resultError;
				resultString = e.toString();
				e.printStackTrace();
			}

			return resultFlag;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			// Backup and restore publish the running item count, so the horizontal bar moves from
			// 0 up to the maximum set in onPreExecute.
			progressDialog.setProgress(progress[0]);
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Runs on the UI thread after doInBackground, so the list refresh and alerts in
			// ListTaskCompleteProgress touch views safely.
			progressDialog.dismiss();
			ListTaskCompleteProgress();
		}				
		
		@Override
		protected void onCancelled() {
			progressDialog.dismiss();
			resultFlag = resultCancel;
			ListTaskCompleteProgress();
		}
		
		/**
		 * Turns the result flag into user feedback. A finished backup shows a message and relists
		 * the files. A finished restore shows a message. A finished listing toasts the file count,
		 * then sorts and refreshes the adapter.
		 */
		protected void ListTaskCompleteProgress() {
			int cnt = 0;
			
			try {
				if(resultFlag == resultCancel) showAlert(context.getString(R.string.cancel));
				else if(resultFlag == resultError) showAlert(resultString);
				else if(resultFlag == resultCompleted) {
					if(SMS_Task_Type == SMS_Task_Backup) {
						showAlert(R.string.sms_msg_09);
						// Starts a new listing task so the file just written appears; this nests a
						// second task after the current one's dialog is dismissed.
						loadList();
					}
					else if(SMS_Task_Type == SMS_Task_Restore) showAlert(R.string.sms_msg_05);
					else {
						// cnt is the number of backup files listed, not the number of messages or
						// calls inside them.
						if(mAdapter3 != null) cnt = mAdapter3.getCount();
									
						if(CURR_URI.equals(URI_SMS)) {
							Toast.makeText(context, "SMS backed-up count = " + cnt, Toast.LENGTH_SHORT).show();
							loadSMSCompleted();
						}
						else {
							Toast.makeText(context, "Call backed-up count = " + cnt, Toast.LENGTH_SHORT).show();
							loadCallLogsCompleted();
						}
					}
				}
				else if(resultString != null) showAlert(resultString);
				else showAlert("work failed.");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}	

		//-------------------------------------------------
		//	SMS File Listing Progress
		//-------------------------------------------------
		protected String loadSMSBackup() {
			// Rebuilds listItem3 from the SMS backup folder. Each file contributes its name, a
			// localized date-time string and its lastModified millis as text, and a missing folder
			// is created so later backups have somewhere to go.
			String rstString;
			
			try {
				int cnt = 0;				
				// The list is cleared in the background and the adapter is only notified later in
				// loadSMSCompleted, on the UI thread.
				listItem3.clear();
				
				File dir = new File(SMSBackupRootPath);
				if(dir.exists() && dir.isDirectory()) {
					File[] fileList = Main.FCOM.getFiles(context, Main.OCOM, SMSBackupRootPath, fExt);
					for (int i = 0; i < fileList.length; i++) {
						if (fileList[i].isFile()) {
							String fDateTime = DateFormat.getDateFormat(context).format(new Date(fileList[i].lastModified()));
							fDateTime = fDateTime + " " + DateFormat.getTimeFormat(context).format(new Date(fileList[i].lastModified()));
							// The millisecond value is stored as a string; backupComparatorDes
							// sorts on it.
							listItem3.add(new SmsListItem(context, URI_SMS, fileList[i].getName(), fDateTime, (fileList[i].lastModified()) + "", false));
							cnt++;
							
							publishProgress(100);
						}
					}
				}
				else {
					// A missing or non-directory path leaves the list empty but still counts as
					// success (null).
					dir.mkdirs();
				}
				
				rstString = null;
			}
			catch (Exception e) {
				rstString = e.toString();
				e.printStackTrace();
			}
			
			return rstString;
		}
		
		protected void loadSMSCompleted() {
			// Sorts newest first, then tells the adapter, which shares listItem3, to redraw.
			Collections.sort(listItem3, backupComparatorDes);
			
			mAdapter3.notifyDataSetChanged();
		}
		
		protected String loadCallLogsBackup() {
			String rstString;
			
			try {
				int cnt = 0;				
				listItem3.clear();
				
				File dir = new File(CallLogsBackupRootPath);
				if(dir.exists() && dir.isDirectory()) {
					File[] fileList = Main.FCOM.getFiles(context, Main.OCOM, CallLogsBackupRootPath, fExt);
					for (int i = 0; i < fileList.length; i++) {
						if (fileList[i].isFile()) {
							String fDateTime = DateFormat.getDateFormat(context).format(new Date(fileList[i].lastModified()));
							fDateTime = fDateTime + " " + DateFormat.getTimeFormat(context).format(new Date(fileList[i].lastModified()));
							listItem3.add(new SmsListItem(context, URI_CALLLOG, fileList[i].getName(), fDateTime, (fileList[i].lastModified()) + "", false));
							cnt++;
							
							publishProgress(100);
						}
					}
				}
				else {
					dir.mkdirs();
				}
				
				rstString = null;
			}
			catch (Exception e) {
				rstString = e.toString();
				e.printStackTrace();
			}
			
			return rstString;
		}
		
		protected void loadCallLogsCompleted() {
			Collections.sort(listItem3, backupComparatorDes);
			
			mAdapter3.notifyDataSetChanged();
		}
		
		/**
		 * Parses the whole file with DOM only to count "sms" elements for the progress maximum. A
		 * missing SD card, a missing file or any parse error yields 0.
		 */
		protected int goSmsRestoreCount(String xmlFileName) {
			int cnt = 0;

			if( Main.OCOM.CheckSD() == true ) {
				InputStream fileIn = null;
				try {
					fileIn = new FileInputStream(new File(xmlFileName));
					Reader reader = new InputStreamReader(fileIn, "UTF-8");
					InputSource is = new InputSource(reader);
					is.setEncoding("UTF-8");
					DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
					DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
					Document doc = dBuilder.parse(is);
					doc.getDocumentElement().normalize();
					
					// getElementsByTagName searches every depth, so nested "sms" elements are
					// counted too, matching what goSmsRestore iterates.
					NodeList nList = doc.getElementsByTagName("sms");
					cnt = nList.getLength();
				}
				catch(Exception e) {
					e.printStackTrace();
					cnt = 0;
				}
				finally {
					try {
						if( fileIn != null ) fileIn.close();
					} catch (Exception e) {}
				}
			}
			return cnt;
		
		}
		
		/**
		 * Parses the backup file and inserts one provider row per "sms" element through
		 * SmsWriteByElement, publishing progress after each. It returns null on success or the
		 * error text.
		 */
		protected String goSmsRestore(String xmlFileName) {
			String rstString;
			
			if( Main.OCOM.CheckSD() == false ) {
				rstString = context.getString(R.string.sdcardnotready);
			}
			else {
				InputStream fileIn = null;
				// The maximum was set in onPreExecute from goSmsRestoreCount on the same file, so
				// it equals the element count unless the file changed in between.
				int MaxCnt = progressDialog.getMax();
				
				try {
					ContentResolver cntResolver = context.getContentResolver();
					fileIn = new FileInputStream(new File(xmlFileName));
					Reader reader = new InputStreamReader(fileIn, "UTF-8");
					InputSource is = new InputSource(reader);
					is.setEncoding("UTF-8");
					DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
					DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
					Document doc = dBuilder.parse(is);
					doc.getDocumentElement().normalize();
					
					NodeList nList = doc.getElementsByTagName("sms");
					for (int i = 0; i < nList.getLength(); i++) {
						Node node = nList.item(i);
						if (node.getNodeType() == Node.ELEMENT_NODE) {
							Element elem = (Element) node;
							SmsWriteByElement(cntResolver, elem);
						}
						
						// (i+1)*MaxCnt/MaxCnt reduces to i+1; with MaxCnt 40 and i 9 it publishes
						// 10*40/40 = 10. A MaxCnt of 0 throws ArithmeticException, which the catch
						// turns into an error string.
						publishProgress((((i+1) * MaxCnt) / MaxCnt));
					}
					
					rstString = null;
				}
				catch(Exception e) {
					e.printStackTrace();
					rstString = e.toString();
				}
				finally {
					try {
						if( fileIn != null ) fileIn.close();
					} catch (Exception e) {}
				}
			}
			
			return rstString;
		}
		
		protected int goSmsBackupCount() {
			int cnt = 0;
			
			try {
				Cursor cursor = context.getContentResolver().query(URI_SMS, null, null, null, null);
	
				if (cursor != null) {
					cnt = cursor.getCount();
					cursor.close();
				}
			}
			catch(Exception e) {
				e.printStackTrace();
				cnt = 0;
			}
			
			return cnt;
		}
		
		protected int goCallBackupCount() {
			int cnt = 0;
			
			try {
				Cursor cursor = context.getContentResolver().query(URI_CALLLOG, null, null, null, null);
	
				if (cursor != null) {
					cnt = cursor.getCount();
					cursor.close();
				}
			}
			catch(Exception e) {
				e.printStackTrace();
				cnt = 0;
			}
			
			return cnt;
		}
		
		/**
		 * Writes every SMS row, oldest first by "date", into one XML document held in memory, then
		 * saves it to the SMS root folder under xmlFileName. It returns null on success, or a
		 * message string for no SD card, no messages or an exception.
		 */
		protected String goSmsBackup(String xmlFileName) {
			String rstString;
			if( Main.OCOM.CheckSD() == false ) {
				resultFlag = resultError;
				rstString = context.getString(R.string.sdcardnotready);
			}
			else if( progressDialog.getMax() < 1 ) {
				resultFlag = resultError;
				rstString = context.getString(R.string.sms_msg_02);
			}
			else {
				// Read back from the progress dialog; it is only used to scale publishProgress,
				// which reduces to icnt.
				int MaxCnt = progressDialog.getMax();
				
				try {
			        int icnt = 0;
			        XmlSerializer xmls = Xml.newSerializer();
			        StringWriter writer = new StringWriter();
			        xmls.setOutput(writer);
			        
					// Sorting by "date" makes the file, and so a later restore, run in ascending
					// date order.
					Cursor cursor = context.getContentResolver().query(URI_SMS, null, null, null, "date");
			
					// The root element carries the row count as "count"; an empty or null cursor
					// yields sms_msg_02 and no file.
					if (cursor != null && cursor.getCount() > 0) {
						int cnt = cursor.getCount();
						
						xmls.startDocument("UTF-8", true);
						xmls.startTag("", "messages");
						xmls.attribute("", "count", String.valueOf(cnt));

						if (cursor != null && cursor.getCount() > 0) {
							while (cursor.moveToNext()) {
			                    xmls.startTag("", "sms");
			                    xmls.attribute("", "thread_id", String.valueOf(cursor.getInt(cursor.getColumnIndexOrThrow("thread_id"))));
			                    xmls.attribute("", "date", String.valueOf(cursor.getLong(cursor.getColumnIndexOrThrow("date"))));
			                    xmls.attribute("", "protocol", String.valueOf(cursor.getInt(cursor.getColumnIndexOrThrow("protocol"))));
			                    xmls.attribute("", "read", String.valueOf(cursor.getInt(cursor.getColumnIndexOrThrow("read"))));
			                    xmls.attribute("", "status", String.valueOf(cursor.getInt(cursor.getColumnIndexOrThrow("status"))));
			                    xmls.attribute("", "type", String.valueOf(cursor.getInt(cursor.getColumnIndexOrThrow("type"))));
			                    // service_center is written only when not null, so on restore
			                    // hasAttribute tells an absent value from an empty one.
			                    if (!cursor.isNull(cursor.getColumnIndexOrThrow("service_center"))) xmls.attribute("", "service_center", String.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("service_center"))));
			                    xmls.attribute("", "locked", String.valueOf(cursor.getInt(cursor.getColumnIndexOrThrow("locked"))));

								xmls.startTag("", "address");
		                        // String.valueOf on a null String gives the text "null", so a null
		                        // address or body is stored as those four letters.
		                        xmls.text(String.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("address"))));
		                        xmls.endTag("", "address");
		                        xmls.startTag("", "subject");
		                        // The subject element is always written but left empty for a null
		                        // subject; SmsWriteByElement checks for no child nodes to restore
		                        // null.
		                        if (!cursor.isNull(cursor.getColumnIndexOrThrow("subject"))) xmls.text(String.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("subject"))));
		                        xmls.endTag("", "subject");
		                        xmls.startTag("", "body");
		                        xmls.text(String.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("body"))));
		                        xmls.endTag("", "body");
			                    xmls.endTag("", "sms");
						
			        			icnt++;
			        			publishProgress(((icnt * MaxCnt) / MaxCnt));
							}
						
							xmls.endTag("", "messages");
							xmls.endDocument();
	
							File dir = new File(SMSBackupRootPath);
							// Creates the root folder if needed, since the user may have removed
							// it after listing created it.
							if( dir.exists() == false || dir.isDirectory() == false ) dir.mkdirs();
							
							// The full document is built in memory before this single write, so a
							// failure during the cursor loop leaves no partial file.
							BufferedOutputStream BOS = new BufferedOutputStream(new FileOutputStream(new File(SMSBackupRootPath + "/" + xmlFileName)));
							BOS.write(writer.toString().getBytes());
							BOS.close();

							rstString = null;
						}
						else rstString = context.getString(R.string.sms_msg_02);
					}
					else rstString = context.getString(R.string.sms_msg_02);
				}
				catch(Exception e) {
					e.printStackTrace();
					rstString = e.toString();
				}
			}
			
			return rstString;
		}

		/**
		 * Same flow as goSmsBackup for content of CallLog.Calls: rows sorted by date become "call"
		 * elements under a "calllogs" root, written to the call-log folder.
		 */
		protected String goCallBackup(String xmlFileName) {
			String rstString;
			if( Main.OCOM.CheckSD() == false ) {
				resultFlag = resultError;
				rstString = context.getString(R.string.sdcardnotready);
			}
			else if( progressDialog.getMax() < 1 ) {
				resultFlag = resultError;
				rstString = context.getString(R.string.sms_msg_02);
			}
			else {
				int MaxCnt = progressDialog.getMax();
				
				try {
			        int icnt = 0;
			        XmlSerializer xmls = Xml.newSerializer();
			        StringWriter writer = new StringWriter();
			        xmls.setOutput(writer);
			        
					Cursor cursor = context.getContentResolver().query(URI_CALLLOG, null, null, null, "date");
			
					if (cursor!= null && cursor.getCount() > 0) {
						int cnt = cursor.getCount();
						
						xmls.startDocument("UTF-8", true);
						xmls.startTag("", "calllogs");
						xmls.attribute("", "count", String.valueOf(cnt));

						if (cursor != null && cursor.getCount() > 0) {
							while (cursor.moveToNext()) {
			                    xmls.startTag("", "call");
			                    xmls.attribute("", "number", String.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("number"))));
			                    xmls.attribute("", "date", String.valueOf(cursor.getLong(cursor.getColumnIndexOrThrow("date"))));
			                    xmls.attribute("", "duration", String.valueOf(cursor.getInt(cursor.getColumnIndexOrThrow("duration"))));
			                    xmls.attribute("", "type", String.valueOf(cursor.getInt(cursor.getColumnIndexOrThrow("type"))));
			                    xmls.attribute("", "new", String.valueOf(cursor.getInt(cursor.getColumnIndexOrThrow("new"))));
			                    // Cached name, number type and label are written only when not
			                    // null, under the "cached_" attribute names that
			                    // CallWriteByElement maps back to name, numbertype and
			                    // numberlabel.
			                    if (!cursor.isNull(cursor.getColumnIndexOrThrow("name"))) xmls.attribute("", "cached_name", String.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("name"))));
			                    if (!cursor.isNull(cursor.getColumnIndexOrThrow("numbertype"))) xmls.attribute("", "cached_number_type", String.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("numbertype"))));
			                    if (!cursor.isNull(cursor.getColumnIndexOrThrow("numberlabel"))) xmls.attribute("", "cached_number_label", String.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("numberlabel"))));
			                    
			                    xmls.endTag("", "call");
						
			        			icnt++;
			        			publishProgress(((icnt * MaxCnt) / MaxCnt));
							}
						
							xmls.endTag("", "calllogs");
							xmls.endDocument();
	
							File dir = new File(CallLogsBackupRootPath);
							if( dir.exists() == false || dir.isDirectory() == false ) dir.mkdirs();
							
							BufferedOutputStream BOS = new BufferedOutputStream(new FileOutputStream(new File(CallLogsBackupRootPath + "/" + xmlFileName)));
							BOS.write(writer.toString().getBytes());
							BOS.close();

							rstString = null;
						}
						else rstString = context.getString(R.string.sms_msg_02);
					}
					else rstString = context.getString(R.string.sms_msg_02);
				}
				catch(Exception e) {
					e.printStackTrace();
					rstString = e.toString();
				}
			}
			
			return rstString;
		}

		/**
		 * Counterpart of goSmsRestoreCount that counts "call" elements; any failure yields 0.
		 */
		protected int goCallRestoreCount(String xmlFileName) {
			int cnt = 0;

			if( Main.OCOM.CheckSD() == true ) {
				InputStream fileIn = null;
				try {
					fileIn = new FileInputStream(new File(xmlFileName));
					Reader reader = new InputStreamReader(fileIn, "UTF-8");
					InputSource is = new InputSource(reader);
					is.setEncoding("UTF-8");
					DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
					DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
					Document doc = dBuilder.parse(is);
					doc.getDocumentElement().normalize();
					
					NodeList nList = doc.getElementsByTagName("call");
					cnt = nList.getLength();
				}
				catch(Exception e) {
					e.printStackTrace();
					cnt = 0;
				}
				finally {
					try {
						if( fileIn != null ) fileIn.close();
					} catch (Exception e) {}
				}
			}
			return cnt;
		
		}
		
		/**
		 * Inserts each "call" element through CallWriteByElement. Because that method rethrows,
		 * the first bad element ends the loop and the error text is returned, while rows already
		 * inserted stay in place.
		 */
		protected String goCallRestore(String xmlFileName) {
			String rstString;
			
			if( Main.OCOM.CheckSD() == false ) {
				rstString = context.getString(R.string.sdcardnotready);
			}
			else {
				InputStream fileIn = null;
				int MaxCnt = progressDialog.getMax();
				
				try {
					ContentResolver cntResolver = context.getContentResolver();
					fileIn = new FileInputStream(new File(xmlFileName));
					Reader reader = new InputStreamReader(fileIn, "UTF-8");
					InputSource is = new InputSource(reader);
					is.setEncoding("UTF-8");
					DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
					DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
					Document doc = dBuilder.parse(is);
					doc.getDocumentElement().normalize();
					
					NodeList nList = doc.getElementsByTagName("call");
					for (int i = 0; i < nList.getLength(); i++) {
						Node node = nList.item(i);
						if (node.getNodeType() == Node.ELEMENT_NODE) {
							Element elem = (Element) node;
							CallWriteByElement(cntResolver, elem);
						}
						
						// Reduces to i+1, the number of elements processed so far, as in
						// goSmsRestore.
						publishProgress((((i+1) * MaxCnt) / MaxCnt));
					}

					rstString = null;
				}
				catch(Exception e) {
					e.printStackTrace();
					rstString = e.toString();
				}
				finally {
					try {
						if( fileIn != null ) fileIn.close();
					} catch (Exception e) {}
				}
			}
			
			return rstString;
		}
	
		protected void SmsWriteByElement(ContentResolver cntResolver, Element elem) {
			try {
				ContentValues smsCV = new ContentValues();
				smsCV.put("date", ((elem.getAttribute("date") == null) ? 0 :Long.parseLong(elem.getAttribute("date"))));
				smsCV.put("protocol", ((elem.getAttribute("protocol") == null) ? 0 :Integer.parseInt(elem.getAttribute("protocol"))));
				smsCV.put("read", ((elem.getAttribute("read") == null) ? 1 : Integer.parseInt(elem.getAttribute("read"))));
				smsCV.put("status", ((elem.getAttribute("status") == null) ? -1 : Integer.parseInt(elem.getAttribute("status"))));
				smsCV.put("type", ((elem.getAttribute("type") == null) ? 0 : Integer.parseInt(elem.getAttribute("type"))));
				smsCV.put("locked", ((elem.getAttribute("locked") == null) ? 0 : Integer.parseInt(elem.getAttribute("locked"))));
				// hasAttribute keeps an absent service_center as null instead of storing an empty
				// string.
				smsCV.put("service_center", elem.hasAttribute("service_center") ? elem.getAttribute("service_center") : null);
				smsCV.put("address", String.valueOf(elem.getElementsByTagName("address").item(0).getChildNodes().item(0).getNodeValue()));	
				// An empty subject element (no child nodes) becomes null; otherwise its first text
				// node is used.
				smsCV.put("subject", (elem.getElementsByTagName("subject").item(0).getChildNodes().getLength() == 0) ? null : String.valueOf(elem.getElementsByTagName("subject").item(0).getChildNodes().item(0).getNodeValue()));	
				smsCV.put("body", String.valueOf(elem.getElementsByTagName("body").item(0).getChildNodes().item(0).getNodeValue()));	

				// No lookup for an existing matching row is made here, so restoring the same file
				// twice calls insert for every element again.
				cntResolver.insert(Uri.parse("content://sms"), smsCV);
				smsCV.clear();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Maps a "call" element back onto call-log columns and inserts it. Unlike
		 * SmsWriteByElement it passes every exception to its caller, so goCallRestore stops at the
		 * first failure.
		 */
		protected void CallWriteByElement(ContentResolver cntResolver, Element elem) throws Exception {
			try {
				ContentValues cv = new ContentValues();
				// String.valueOf keeps whatever getAttribute returns, so a missing number
				// attribute becomes that returned text rather than a null column.
				cv.put("number", String.valueOf(elem.getAttribute("number")));	
				cv.put("date", ((elem.getAttribute("date") == null) ? 0 :Long.parseLong(elem.getAttribute("date"))));
				cv.put("duration", ((elem.getAttribute("duration") == null) ? 0 :Integer.parseInt(elem.getAttribute("duration"))));
				cv.put("type", ((elem.getAttribute("type") == null) ? 0 : Integer.parseInt(elem.getAttribute("type"))));
				cv.put("new", ((elem.getAttribute("new") == null) ? 0 : Integer.parseInt(elem.getAttribute("new"))));
				cv.put("name", elem.hasAttribute("cached_name") ? elem.getAttribute("cached_name") : null);	
				cv.put("numbertype", elem.hasAttribute("cached_number_type") ? elem.getAttribute("cached_number_type") : null);	
				cv.put("numberlabel", elem.hasAttribute("cached_number_label") ? elem.getAttribute("cached_number_label") : null);	

				cntResolver.insert(CallLog.Calls.CONTENT_URI, cv);
				cv.clear();
			} catch (Exception e) {
				throw e;
			}
		}
	}

	//-------------------------------------------------
	//	Date Order
	//-------------------------------------------------
	public static final Comparator<SmsListItem> backupComparatorDes = new Comparator<SmsListItem>() {
		// Orders list items newest first by comparing their lastModified strings as text, from
		// object2 to object1. For equal-length digit strings, such as 1700000000000 against
		// 1600000000000, text order matches numeric order.
		private final Collator collator = Collator.getInstance();
		
		public int compare(SmsListItem object1, SmsListItem object2) {
			return object2.lFileDateMili.compareToIgnoreCase(object1.lFileDateMili);
		}
	};
}
