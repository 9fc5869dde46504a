/*
 * Loads the name=value lines of the file named by the C_BUILD_PROP_FILE string resource into a
 * list, lets the user stage edits, deletions, restores and additions on them, and hands the staged
 * changes to Main.OSYS.setBuildPropValues. onCreate fills six parallel lists that share one index,
 * which is stored as a string in each row's ListPropItem. The dialogs read that index to record a
 * change flag, name and value per row. The Apply button shows a summary, then a background task
 * writes the changes and, on success, offers a reboot through Main.OCOM.
 */
package com.j.y.daddy.optimizer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class BuildPropManager extends Activity {
	/**
	 * Result codes kept in resultFlag: resultProcessing is set when the background work starts and
	 * remains if setBuildPropValues returns false, which installCmpleteProgress reports as "apply
	 * failed."; resultCancel is checked there but never set in this class.
	 */
	private static int resultNotCompleted = 0;
	private static int resultCompleted    = 1;
	private static int resultError        = 2;
	private static int resultCancel       = 3;
	private static int resultProcessing   = -1;
	
	/**
	 * Static so the anonymous listeners can build dialogs from it; it is set to the newest
	 * instance in onCreate.
	 */
	private static Context currActivity = null;
	private ListView ListBox1;
	PropListAdapter mAdapter1;
	ProgressDialog progressDialog ;
	/**
	 * Written on the background thread in doInBackground and read in installCmpleteProgress after
	 * onPostExecute has run on the UI thread.
	 */
	private int resultFlag = 0 ;
	private String resultString = "";
	/**
	 * Next free index in the parallel lists; it equals their common size and grows by one per
	 * loaded line or appended row.
	 */
	private int CurrentIndexMax = 0;
	
	private ArrayList<String> lstOriginalBuildPorp = null;		// original lines for buildprop file
	/**
	 * lstCurrent* hold each row's name and value as loaded (or as first appended) and are the
	 * source for restore and delete.
	 */
	private ArrayList<String> lstCurrentBuildPorpName = null;
	private ArrayList<String> lstCurrentBuildPorpValue = null; 
	/**
	 * lstChange* hold the staged name, value and flag per index; a flag of flagDefault ("") means
	 * the row is unchanged and is skipped by isChangeValue and processConfirm.
	 */
	private ArrayList<String> lstChangeBuildPorpName = null;
	private ArrayList<String> lstChangeBuildPorpValue= null;
	private ArrayList<String> lstChangeBuildPorpFlag= null;
	/**
	 * Change flags: "U" update, "D" delete, "A" append; setItemValue maps each one to one of the
	 * row colors below.
	 */
	private String flagDefault = "";
	private String flagUpdate = "U";
	private String flagDelete = "D";
	private String flagAppend = "A";
	private int BackgroundColor = Color.WHITE;
	private int DefaultColor = Color.BLACK;
	private int UpdateColor = Color.BLUE;
	private int DeleteColor = Color.RED;
	private int AppendColor = Color.GREEN;
	/**
	 * Working values shared between a dialog and its button listeners, which read them when
	 * clicked rather than when the dialog was built.
	 */
	private String currentFlag;
	private String currentName;
	private String currentText;
	private int    currentPosition;
	
    /**
     * Rows shown by the ListView; the same list is handed to PropListAdapter, so adding to it adds
     * a row.
     */
    private ArrayList<ListPropItem> listItem1;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.buildpropmain);
		
		currActivity = this;
		setTitle(this.getString(R.string.app_name_buildprop));
		
		LinearLayout buildprop_layout = (LinearLayout) findViewById(R.id.buildprop_layout);
		buildprop_layout.setBackgroundColor(BackgroundColor);
		
        // If reading or setup throws, the empty catch drops the exception, and the screen is left
        // without an adapter or button handlers.
        try {
			BufferedReader br = new BufferedReader(
					new InputStreamReader(
		         	new FileInputStream(this.getString(R.string.C_BUILD_PROP_FILE)))); 
			String readLine;
			// Collects only the lines worth listing, joined by newlines, so they can be split
			// again below.
			StringBuffer propListBuffer = new StringBuffer(); 
			
			while((readLine = br.readLine()) != null) {
				if (!readLine.trim().equals("")) {
					// Blank lines are already skipped, so substring(0,1) always has a character; a
					// line whose first character is "#" is a comment and is dropped, as is any
					// line without "=".
					if (!readLine.substring(0,1).equals("#")) {
						if (readLine.indexOf("=") >= 0) {
							propListBuffer.append(readLine + "\n");
						}
					}
				}
			}
			
			br.close();
			
			listItem1 = new ArrayList<ListPropItem>();
			lstOriginalBuildPorp = new ArrayList<String>();
			lstCurrentBuildPorpName = new ArrayList<String>();
			lstCurrentBuildPorpValue = new ArrayList<String>();
			lstChangeBuildPorpName= new ArrayList<String>();
			lstChangeBuildPorpValue= new ArrayList<String>();
			lstChangeBuildPorpFlag= new ArrayList<String>();
			
			 StringBuffer porpNameBuff = new StringBuffer();
			 StringBuffer porpValueBuff = new StringBuffer();
			 
		     String[] propList = propListBuffer.toString().split("\n");
	    	 CurrentIndexMax = 0;
	         for (int i = 0; i < propList.length; i++) {
	        	 String propN = "";
	        	 String propV = "";
		     	// String.split drops trailing empty parts: "a=" gives ["a"] (value ""), "=b" gives
		     	// ["", "b"] (name ""), and "a=b=c" gives three parts that the loop below joins
		     	// back into the value "b=c".
		     	String[] propDiv = propList[i].split("="); 
		     	if ( propDiv.length >= 1 ) {	// a line of only "=" splits into no parts
		     		if ( propDiv.length > 2 ) {
		     			for (int j = 2; j < propDiv.length; j++) { 
		     				propDiv[1] += "=" + propDiv[j];
		     			}
		     		}
			     	propN = propDiv[0].trim();
			     	if ( propDiv.length > 1 )   propV = propDiv[1].trim();
			     	
			     	porpNameBuff.append(propN + "\n");
			     	porpValueBuff.append(propV + "\n");
	         	
				 	// All six lists get an entry at the same index, so every later lookup by
				 	// strIndex stays aligned.
				 	lstOriginalBuildPorp.add(CurrentIndexMax, propList[i]);
				 	lstCurrentBuildPorpName.add(CurrentIndexMax, propN);
				 	lstCurrentBuildPorpValue.add(CurrentIndexMax, propV);
				 	lstChangeBuildPorpName.add(CurrentIndexMax, "");
				 	lstChangeBuildPorpValue.add(CurrentIndexMax, "");
				 	lstChangeBuildPorpFlag.add(CurrentIndexMax, "");
	
				 	// The row carries its list index as a string, later parsed back with
				 	// Integer.parseInt.
				 	listItem1.add(new ListPropItem(R.drawable.listicon1, 
				 			propN, propV, CurrentIndexMax + "", DefaultColor));
				 	
					CurrentIndexMax++;
		     	}
	         }
		
	         mAdapter1 = new PropListAdapter(this, R.layout.buildproplist, listItem1);
	         ListBox1=(ListView)findViewById(R.id.listView31);
	         ListBox1.setAdapter(mAdapter1);
	         
	    	 // 좌측 ListView Item Check 변경 이벤트
		     ListBox1.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		     ListBox1.setOnItemClickListener(ListBox1OnItemClickListener);
	    		
		     Button btnapply = (Button)findViewById(R.id.btnapply);
		     btnapply.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) { 
					// Apply only proceeds when at least one row has a non-empty change flag;
					// otherwise the etc_msg_D04 notice is shown.
					if ( isChangeValue() ) {
						processConfirm();
					} else {
						showAlert( getString(R.string.etc_msg_D04) );
					}
				}
		     });
		     
		     Button btncancel = (Button)findViewById(R.id.btncancel);
		     btncancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) { 
					finish();
				}
		     });
		     
		     showAlert( getString(R.string.etc_msg_D01) );

        } catch (Exception e) {
        }
        
    }

    // 좌측 ListView 클릭하면 선택한 항목에 대하여 수정할 Popup Dialog 를 호출한다.
    AdapterView.OnItemClickListener ListBox1OnItemClickListener = new AdapterView.OnItemClickListener() { 
        // position is the row's place in the adapter; showButtonMenu turns it into the list index.
        public void onItemClick(AdapterView parent, View view, int position, long id) {
        	showButtonMenu(position);
        };
    };
    
    /**
     * Shows a menu for one row: Update and Delete for a row not marked deleted, Restore instead of
     * Delete for a deleted one, and Append always.
     */
    private void showButtonMenu(int position) {
        currentPosition = position;

    	// The row's strIndex, not its position, addresses the parallel lists; idx is final so the
    	// Restore listener can use it.
    	ListPropItem mai = mAdapter1.arSrc.get(position);
    	final int idx = Integer.parseInt(mai.strIndex);

		AlertDialog.Builder dialog = new AlertDialog.Builder(currActivity);
		dialog.setTitle( currActivity.getString(R.string.etc_msg_D13) );
		dialog.setMessage("\n" + mai.Name + "=" + mai.Text + "\n");
		
		if ( !lstChangeBuildPorpFlag.get(idx).equals(flagDelete) ) {
			dialog.setPositiveButton( currActivity.getString(R.string.btn_update), new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int whichButton) {
			    	dialog.dismiss();
			    	showUpdatePop(currentPosition,flagUpdate);
			    }
			});
		}
		if ( !lstChangeBuildPorpFlag.get(idx).equals(flagDelete) ) {
			dialog.setNeutralButton( currActivity.getString(R.string.btn_delete), new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int whichButton) {
			    	dialog.dismiss();
			    	showDeletePop(currentPosition);
			    }
			});
		} else {
			dialog.setNeutralButton( currActivity.getString(R.string.btn_restore), new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int whichButton) {
			    	dialog.dismiss();
			    	// Restoring sets the flag back to flagDefault and the text back to the loaded
			    	// value, so the row drops out of the staged changes.
			    	setItemValue(currentPosition,flagDefault,lstCurrentBuildPorpName.get(idx),lstCurrentBuildPorpValue.get(idx));
			    }
			});
		}
		// Append is offered from any row; the row clicked does not affect where the new entry
		// goes.
		dialog.setNegativeButton( currActivity.getString(R.string.btn_append), new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
		    	dialog.dismiss();
		    	showUpdatePop(currentPosition,flagAppend);
		    }
		});
		
		dialog.show();

    }

    // update popup
    private void showUpdatePop(int position, String flagStr) {
    	// For updates the dialog starts from the row's displayed text, which may already hold a
    	// staged value.
    	ListPropItem mai = mAdapter1.arSrc.get(position);
    	String title;
    	currentFlag = flagStr;
		currentName = mai.Name;
		currentText = mai.Text;
    	// Append starts with empty fields and uses the buildpropadd layout; update uses
    	// buildproppop.
    	if ( currentFlag.equals(flagAppend) ) {
    		title = currActivity.getString(R.string.etc_msg_D14);
    		currentName = "";
    		currentText = "";
    		currentPosition = mAdapter1.getCount();     // list 제일 마지막에 추가한다.
    		popupLayout = (LinearLayout) View.inflate(currActivity, R.layout.buildpropadd, null);
    	} else {
    		title = currActivity.getString(R.string.etc_msg_D02);
    		currentPosition = position;
    		popupLayout = (LinearLayout) View.inflate(currActivity, R.layout.buildproppop, null);
    	}
    	TextView txtName = (TextView) popupLayout.findViewById(R.id.txtName);
    	EditText txtValue = (EditText) popupLayout.findViewById(R.id.txtValue);
		
		txtName.setText(currentName);
		txtValue.setText(currentText);
        // popupLayout is a field so the OK listener can find the same edit fields that were filled
        // here.
        new AlertDialog.Builder(currActivity)
        .setTitle(title)
        .setView(popupLayout)
        .setPositiveButton( currActivity.getString(R.string.okapply), new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
              	TextView txtName = (TextView) popupLayout.findViewById(R.id.txtName);
              	EditText txtValue = (EditText) popupLayout.findViewById(R.id.txtValue);
              	
              	// An update whose value equals the text shown when the dialog opened is refused
              	// with etc_msg_D03, and an append with a blank name or value is refused with
              	// etc_msg_D16; in both cases nothing is staged.
              	if ( currentFlag.equals(flagUpdate) &&  txtValue.getText().toString().equals(currentText) ){
              		showAlert( currActivity.getString(R.string.etc_msg_D03) );
        		} else if ( currentFlag.equals(flagAppend) && (txtName.getText().toString().trim().equals("") || txtValue.getText().toString().trim().equals("") ) ) {
        			showAlert( currActivity.getString(R.string.etc_msg_D16) );
        		} else {
        				setItemValue(currentPosition,currentFlag,txtName.getText().toString(),txtValue.getText().toString());
        		}
              	dialog.dismiss();
              }
        })
        .setNegativeButton( currActivity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
            	  dialog.dismiss();
              }
        }).show();
    }

    // delete popup
    private void showDeletePop(int position) {
    	// Unlike update, the confirmation shows and stages the loaded name and value, so a deleted
    	// row's text returns to its original value.
    	ListPropItem mai = mAdapter1.arSrc.get(position);
    	currentPosition = position;
		currentName = lstCurrentBuildPorpName.get(Integer.parseInt(mai.strIndex));
		currentText = lstCurrentBuildPorpValue.get(Integer.parseInt(mai.strIndex));
    	String msg = currActivity.getString(R.string.etc_msg_D12);
    	msg += "\n\n" + currentName + " = " + currentText;
        new AlertDialog.Builder(currActivity)
        .setTitle(currActivity.getString(R.string.etc_msg_D11))
        .setMessage(msg)
        .setPositiveButton( currActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
              	setItemValue(currentPosition,flagDelete,currentName,currentText);
              }
        })
        .setNegativeButton( currActivity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
            	  dialog.dismiss();
              }
        }).show();
    }	
	
	/**
	 * Records one staged change: an append adds a new row and entries at index CurrentIndexMax,
	 * ignoring position, while any other flag overwrites the change entries at the row's stored
	 * index and recolors the row.
	 */
	private void setItemValue(int position, String flagChar, String chgName, String chgValue) {
    	// An append grows the original and current lists along with the change lists, so a
    	// delete or restore of the added row finds its entries at the row's index.
    	if ( flagChar.equals(flagAppend) ) {
    		listItem1.add(new ListPropItem(R.drawable.listicon1, 
    				chgName, chgValue, CurrentIndexMax + "", AppendColor));
			lstChangeBuildPorpName.add(CurrentIndexMax, chgName);
		 	lstChangeBuildPorpValue.add(CurrentIndexMax, chgValue);
		 	lstChangeBuildPorpFlag.add(CurrentIndexMax, flagChar);
		 	lstOriginalBuildPorp.add(CurrentIndexMax, chgName + "=" + chgValue);
		 	lstCurrentBuildPorpName.add(CurrentIndexMax, chgName);
		 	lstCurrentBuildPorpValue.add(CurrentIndexMax, chgValue);
			
			CurrentIndexMax++;
			// Keeps the list scrolled to the bottom so the newly added last row is visible.
			ListBox1.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
    	} else {
	    	ListPropItem mai = mAdapter1.arSrc.get(position);
	    	// An added row has no line in the file yet, so updating it keeps it to be appended.
	    	if (flagChar.equals(flagUpdate) && lstChangeBuildPorpFlag.get(Integer.parseInt(mai.strIndex)).equals(flagAppend)) flagChar = flagAppend;
	    	// Only the change lists are written; the current lists keep the loaded values that
	    	// restore and delete rely on.
	    	lstChangeBuildPorpName.set(Integer.parseInt(mai.strIndex), chgName);
	        lstChangeBuildPorpValue.set(Integer.parseInt(mai.strIndex), chgValue);
	        lstChangeBuildPorpFlag.set(Integer.parseInt(mai.strIndex), flagChar);
            // The row now displays the staged value.
            mai.Text = chgValue;
            // The flag is compared by reference to the flag fields; the callers in this class pass
            // those fields, and the update case above reassigns to flagAppend itself.
            if (flagChar == flagUpdate) {
                    mai.Color = UpdateColor;
            } else if (flagChar == flagDelete) {
                    mai.Color = DeleteColor;
            } else if (flagChar == flagAppend) {
                    mai.Color = AppendColor;
            } else {
                    mai.Color = DefaultColor;
            }
            // mai came from arSrc at this position, so setting it back leaves the list as it was;
            // the display refreshes through notifyDataSetChanged.
            mAdapter1.arSrc.set(position,mai);
    	}
		mAdapter1.notifyDataSetChanged();            			
	}	

	/**
	 * True as soon as any index has a non-empty change flag; an empty list gives false.
	 */
	private boolean isChangeValue() {
		boolean rst = false;
		for (int i = 0; i < lstChangeBuildPorpFlag.size(); i++) {
			if ( !lstChangeBuildPorpFlag.get(i).equals("") ) {
				rst = true;
				break;
			}
		}
		return rst;
	}
	
	/**
	 * Holds the layout inflated by the latest showUpdatePop call.
	 */
	private LinearLayout popupLayout = null; 
	
    /**
     * Shows a one-button notice; used for hints at start, refused input and failed applies.
     */
    public void showAlert(String msg) {
        new AlertDialog.Builder(this)
        .setTitle("Notification")
        .setMessage(msg)
        .setPositiveButton(this.getString(R.string.ok), new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                      dialog.dismiss();
              }
        }).show();    	
    }   	
    
    /**
     * Builds a summary grouped into update, delete and append sections, each listing name=value
     * lines in index order; a section with no entries is left out.
     */
    private void processConfirm() {
        String msg = this.getString(R.string.etc_msg_D06);
        String msgUpdate = "";
        String msgDelete = "";
        String msgAppend = "";
        // Indexes whose flag is empty are unchanged and are skipped.
        for (int i = 0; i < lstChangeBuildPorpFlag.size(); i++) {
			if ( !lstChangeBuildPorpFlag.get(i).equals("") ) {
				if ( lstChangeBuildPorpFlag.get(i).equals(flagUpdate) ) {
					msgUpdate += "\n" + lstChangeBuildPorpName.get(i) + "=" + lstChangeBuildPorpValue.get(i);
				} else if ( lstChangeBuildPorpFlag.get(i).equals(flagDelete) ) {
					msgDelete += "\n" + lstChangeBuildPorpName.get(i) + "=" + lstChangeBuildPorpValue.get(i);
				} else if ( lstChangeBuildPorpFlag.get(i).equals(flagAppend) ) {
					msgAppend += "\n" + lstChangeBuildPorpName.get(i) + "=" + lstChangeBuildPorpValue.get(i);
				}
			}
        }
        
        if ( !msgUpdate.equals("")) {
        	msg += "\n\n[" + this.getString(R.string.btn_update) + "]" + msgUpdate;
        }
        if ( !msgDelete.equals("")) {
        	msg += "\n\n[" + this.getString(R.string.btn_delete) + "]" + msgDelete;
        }
        if ( !msgAppend.equals("")) {
        	msg += "\n\n[" + this.getString(R.string.btn_append) + "]" + msgAppend;
        }
        
        new AlertDialog.Builder(this)
        .setTitle( this.getString(R.string.etc_msg_D05) )
        .setMessage(msg)
        .setPositiveButton( this.getString(R.string.ok), new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
            	  // Starts the write in the background only after the user confirms the summary.
            	  new ProcessAsyncTask().execute(100);
              }
        })
        .setNegativeButton( this.getString(R.string.cancel), new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
            	  dialog.dismiss();
              }
        }).show();    	    
    }
    
	// applies the changes to build.prop in the background
	class ProcessAsyncTask extends AsyncTask<Integer, Integer, Integer> {
		/**
		 * Runs on the UI thread before the work: keeps the screen on and shows a spinner that
		 * cannot be cancelled by the user.
		 */
		@Override
		protected void onPreExecute() {
				//Screen Locking inhibition.
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

				resultFlag = resultNotCompleted ;
				progressDialog = new ProgressDialog(BuildPropManager.this);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setMessage(getString(R.string.etc_msg_D07)); 
				progressDialog.setCancelable(false);
				progressDialog.setProgress(0);
				progressDialog.show() ;
		}
	
		@Override
		protected Integer doInBackground(Integer... params) {
			// Stays resultProcessing if setBuildPropValues returns false, becomes resultCompleted
			// if it returns true, or resultError with the exception text if anything throws.
			resultFlag = resultProcessing ;
				try {
					// Passes the original lines with the staged flags, names and values, all
					// aligned by index.
					if ( Main.OSYS.setBuildPropValues(lstOriginalBuildPorp,
												lstChangeBuildPorpFlag,
												lstChangeBuildPorpName,
												lstChangeBuildPorpValue) ) {
						resultFlag = resultCompleted;
					}
				  	// Short pause after the write; an interrupt here is reported as an error as
				  	// well.
				  	Thread.sleep(100);
				} catch(InterruptedException e) {
					resultFlag = resultError ;
					resultString = e.toString() ;
                 	e.printStackTrace();
				} catch(Exception e) {
					resultFlag = resultError ;
					resultString = e.toString() ;
                 	e.printStackTrace();
				}
				// The returned value is not used by onPostExecute, which relies on the resultFlag
				// field instead.
				return resultFlag ;
		}
	
		@Override
		protected void onProgressUpdate(Integer... progress) {
			// Updates the spinner when progress is published; this class never calls
			// publishProgress.
			progressDialog.setProgress(progress[0]);
		}
	
		@Override
		protected void onPostExecute(Integer result){
			// Runs on the UI thread after doInBackground, so the spinner is closed before the
			// outcome dialog appears.
			progressDialog.dismiss();
			installCmpleteProgress() ;
		}
	}

	/**
	 * After a successful write, OK calls Main.OCOM.directReboot(); Cancel closes the dialog and
	 * leaves this screen.
	 */
	private void completedConfirm() {
        String msg = this.getString(R.string.etc_msg_D15);
        msg += "\n\n" + this.getString(R.string.etc_msg_D09) + "\n";
        new AlertDialog.Builder(this)
        .setTitle( this.getString(R.string.etc_msg_D08) )
        .setMessage(msg)
        .setPositiveButton( this.getString(R.string.ok), new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
            	  Main.OCOM.directReboot();
              }
        })
        .setNegativeButton( this.getString(R.string.cancel), new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                      dialog.dismiss();
                      finish();
              }
        }).show();    	
	}
	
	//AsyncTask 작업 성공/실패에 따라 동작
	public void installCmpleteProgress() {
		// Error (and cancel) show resultString, success asks about rebooting, and any other value,
		// such as resultProcessing after a false return, shows a fixed failure text.
		if ( resultFlag == resultCancel || resultFlag == resultError ) { 
			showAlert(resultString);
		} else if ( resultFlag == resultCompleted ) { 
			completedConfirm();
		} else {
			showAlert("apply failed.");
		}
	}
}
