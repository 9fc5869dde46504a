/*
 * Builds and runs a phone overclock dialog on a layout view passed in by the caller.
 * OverClockDialog reads the five CPU clock/vsel pairs from /proc/overclock/mpu_opps, the current
 * governor, the min and max frequencies and the GPU clock, and shows them in edit boxes and
 * spinners. Preset entries come from resources and from two optional SD-card files. The spinner
 * listeners write the shared index fields, and goNewCpuPolicy reads them when applying. The apply
 * buttons first pass through setCpuPolicy's empty-field checks and a confirmation before the
 * values reach OptimizeScripts. OverClockDialog must run first, because it assigns the spinners
 * and arrays the other methods use.
 */
package com.j.y.daddy.optimizer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

public class CPUSettingsRAZR {
    /**
     * Static, so every instance shares the Context of the most recently constructed one; it is
     * taken from the layout view's context.
     */
    private static Context currActivity = null;

    private OptimizeScripts OSCR = null;
    /**
     * Holds all the edit boxes and spinners, and becomes the dialog's content each time
     * OverClockDialog runs.
     */
    private View layoutPub = null;
    /**
     * SDClock and SDVsel are comma lists read from the SD-card script folder; an empty string in
     * either means there is no SD preset.
     */
    private String SDClock;
    private String SDVsel;
    private int SDIndex;
    /**
     * These three indexes are spinner positions; 4 is the last of the five range positions.
     */
    private int CpuScalingMethodIdx = 0;
    private int CpuScalingRangeMinIdx = 0;
    private int CpuScalingRangeMaxIdx = 4;
    /**
     * Both arrays need at least five entries, because DisplayEditBox reads slots 0 to 4.
     */
    private String[] BuffCpuClk;
    private String[] BuffCpuVsel;
    private String[] BuffGpuClk;
	/**
	 * Fallback GPU position used when the value read from gpu_opps matches no entry of BuffGpuClk.
	 */
	private static int GpuClockDefaultIdx = 4;
    private int GpuClockIdx = GpuClockDefaultIdx;
    private Spinner spinner;
    private Spinner spinner1;
    private Spinner spinner2;
    private Spinner cpuspinner;
    private Spinner gpuspinner;
    /**
     * Set by setCpuPolicy so the confirmation button can read the chosen mode when it is clicked.
     */
    private boolean NowFlag = false;
    /**
     * True when mpu_opps is missing or unreadable; the edit boxes are then left unfilled, and an
     * alert appears after the dialog opens.
     */
    private boolean NotOver = false;

    public CPUSettingsRAZR(Context context, View layoutView) {
        layoutPub = layoutView;
		currActivity = layoutPub.getContext();
		OSCR = new OptimizeScripts(currActivity);
	}

    public void OverClockDialog(){
    	try {
    		// These resource defaults stay in use when mpu_opps cannot be read, both for the
    		// min/max lookup and for the array bounds below.
    		BuffCpuClk = currActivity.getString(R.string.V_AUTO_CPU_CLK).split(",");
    		BuffCpuVsel = currActivity.getString(R.string.V_AUTO_CPU_VSEL).split(",");
    		NotOver = false;
				
				// The file counts as present only if the listing returns exactly its path; any
				// other output sets NotOver.
				String getBuff = Main.OCOM.ExcuteProcessResult("ls /proc/overclock/mpu_opps");
				if (getBuff.toUpperCase().indexOf("NO SUCH") < 0) {
					if (getBuff.equals("/proc/overclock/mpu_opps")) {
						getBuff = Main.OCOM.ExcuteProcessResult("cat /proc/overclock/mpu_opps");
						if (getBuff.toUpperCase().indexOf("NO SUCH") < 0) {
							// Read clock (trimmed to MHz) and vsel of each operating point
							String[] getClkLine = getBuff.split("\\n");
							if (getClkLine.length > 0) {
								// Slot i follows line i, so a line with fewer than four
								// space-separated tokens leaves its slot null, and a sixth
								// qualifying line indexes past the array and ends in the catch
								// block's alert.
								BuffCpuClk = new String[5];
								BuffCpuVsel = new String[5];
								for (int i = 0; i < getClkLine.length; i++) {
									// Token 1 holds the clock as key=value and token 3 holds the
									// vsel; the text after '=' is kept.
									String[] lineSplit = getClkLine[i].split(" ");
									if (lineSplit.length >= 4) {
										String[] colSplit = lineSplit[1].split("=");
										// Drops the last six characters, so a value of 1200000000
										// becomes "1200" and matches the MHz form used below.
										BuffCpuClk[i] = colSplit[1].substring(0, colSplit[1].length() - 6);
										colSplit = lineSplit[3].split("=");
										BuffCpuVsel[i] = colSplit[1];
									}
								}
							}
						} else {
							NotOver = true;
						}
					} else {
						NotOver = true;
					}
				} else {
					NotOver = true;
				}
        	
        	if (!NotOver) {
				// With scalingFlag false, only the boxes are filled; the spinners are not reset
				// and no alert is shown.
				DisplayEditBox(BuffCpuClk, BuffCpuVsel, false);
			}

		//AdditiveMenu		
			getBuff = Main.OCOM.ExcuteProcessResult("cat /sys/devices/system/cpu/cpu0/cpufreq/scaling_governor");
			String SCALGOVStr = Main.OCOM.ExcuteProcessResult("cat /sys/devices/system/cpu/cpu0/cpufreq/scaling_available_governors");
			List<String> scalgovList = new ArrayList<String>();
			
			String[] governors;
			// Empty tokens from repeated spaces are skipped, so idx counts only the kept entries
			// and matches list positions. If no entry matches the current governor,
			// CpuScalingMethodIdx keeps its earlier value.
			governors = SCALGOVStr.split(" ");
			int idx = 0;
			for (int i = 0; i < governors.length; i++) {
				if (!governors[i].trim().equals("")) {
					scalgovList.add(governors[i]);
					if (governors[i].trim().equals(getBuff)) {
						CpuScalingMethodIdx = idx;
					}
					idx++;
				}
			}
			
			getBuff = Main.OCOM.ExcuteProcessResult("cat /sys/devices/system/cpu/cpu0/cpufreq/scaling_min_freq");
			// scaling_min_freq is in kHz. It loses its last three digits to compare with the MHz
			// strings, e.g. "300000" gives "300" and "1200000" gives "1200".
			if (getBuff.length() >= 3) {
				getBuff = getBuff.substring(0, getBuff.length() - 3);
			}
			// When no entry matches, the min index stays at its earlier value.
			for (int i = 0; i < BuffCpuClk.length; i++) {
				if (getBuff.equals(BuffCpuClk[i])) {
					// Spinner positions run opposite to array slots: a match at BuffCpuClk[4]
					// gives position 0, and a match at BuffCpuClk[0] gives position 4.
					CpuScalingRangeMinIdx = (4 - i);
					break;
				}
			}
			getBuff = Main.OCOM.ExcuteProcessResult("cat /sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq");
			if (getBuff.length() >= 3) {
				getBuff = getBuff.substring(0, getBuff.length() - 3);
			}
			for (int i = 0; i < BuffCpuClk.length; i++) {
				if (getBuff.equals(BuffCpuClk[i])) {
					CpuScalingRangeMaxIdx = (4 - i);
					break;
				}
			}

			//------------------------Spinner Set
			spinner = (Spinner) layoutPub.findViewById(R.id.cpuscalm);
			ArrayAdapter<String> adapterArr3 = new ArrayAdapter<String>(currActivity, android.R.layout.simple_spinner_item, scalgovList);
			adapterArr3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapterArr3);
			spinner.setSelection(CpuScalingMethodIdx);
			spinner.setOnItemSelectedListener(new SpinnerOnItemSelectedListener());
			 
			// Spinner1
			ArrayAdapter.createFromResource(currActivity, R.array.cpuscalingmethoditem, android.R.layout.simple_spinner_item);
			spinner1 = (Spinner) layoutPub.findViewById(R.id.cpuscalr1);
			// Both range spinners share one item list, whose five positions must follow the
			// reversed mapping above.
			ArrayAdapter<CharSequence> adapter1 = ArrayAdapter.createFromResource(currActivity, R.array.cpuscalingrangeitem, android.R.layout.simple_spinner_item);
			adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner1.setAdapter(adapter1);
			spinner1.setSelection(CpuScalingRangeMinIdx);
			spinner1.setOnItemSelectedListener(new Spinner1OnItemSelectedListener());
			
			// Spinner2
			spinner2 = (Spinner) layoutPub.findViewById(R.id.cpuscalr2);
			adapter1 = ArrayAdapter.createFromResource(currActivity, R.array.cpuscalingrangeitem, android.R.layout.simple_spinner_item);
			adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner2.setAdapter(adapter1);
			spinner2.setSelection(CpuScalingRangeMaxIdx);
			spinner2.setOnItemSelectedListener(new Spinner2OnItemSelectedListener());

			//------------------AtoZ Setting
			List<String> cpuList = new ArrayList<String>();
			// The display array has one leading entry more than the value arrays: SetPreset reads
			// position p from slot p - 1, and the listener ignores position 0.
			String[] presetList = currActivity.getResources().getStringArray(R.array.CPU_CLOCK_RAZR_DISPLAY);
			for (int i = 0; i < presetList.length; i++) {
				cpuList.add(presetList[i]);
			}
			
			SDClock = "";
			SDVsel = "";
			SDIndex = 0;
			String scriptSDPath = Common.SDCardRootPath + currActivity.getString(R.string.C_MOT_SDCARD_SCRIPTS_PATH);
			// Empty output leaves SDClock as "", which means there is no SD entry.
			String tmpVal = Main.OCOM.ExcuteProcessResult("cat " + scriptSDPath + "/cpuclocks");
			if (tmpVal != null && !tmpVal.equals("")) {
				SDClock = tmpVal;
			}
	    	tmpVal = Main.OCOM.ExcuteProcessResult("cat " + scriptSDPath + "/cpuvsels");
			if (tmpVal != null && !tmpVal.equals("")) {
				SDVsel = tmpVal;
			}
			if (SDClock.length() > 0 && SDVsel.length() > 0) {
				// The SD-card entry is appended after the presets, so its spinner position equals
				// presetList.length. SetPreset tests for that position before indexing the preset
				// arrays with idx - 1. Clocks without vsels are no entry: the edit boxes need both.
				SDIndex = presetList.length;
		    	// The spinner label shows only the first clock and the first vsel of the SD lists.
		    	String[] ocArr = SDClock.split(",");
		        String[] ovArr = SDVsel.split(",");
		        cpuList.add(ocArr[0] + "Mhz / " + ovArr[0] + "VSel " + "(" + currActivity.getString(R.string.etc_msg_103) + ")");
		    }

			// No selection is set, so the spinner opens at position 0. The listener ignores that
			// position, so the values read from mpu_opps stay in the boxes.
			cpuspinner = (Spinner) layoutPub.findViewById(R.id.cpupreset);
			ArrayAdapter<String> adapterArr = new ArrayAdapter<String>(currActivity, android.R.layout.simple_spinner_item, cpuList);
			adapterArr.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        	cpuspinner.setAdapter(adapterArr);
        	cpuspinner.setOnItemSelectedListener(new SpinnerCpuOnItemSelectedListener());

			
        	//-----------------GPU Part
			BuffGpuClk = currActivity.getString(R.string.RAZR_GPU_CLOCKS).split(",");
			// Keeps the text between the first '=' and the next space, so "a=b c" gives "b". Empty
			// output matches no entry.
			getBuff = Main.OCOM.ExcuteProcessResult("cat /proc/overclock/gpu_opps");
			if (!getBuff.equals("")) {
				String[] gpuSplit = getBuff.split("=");
				if (gpuSplit.length >= 2) {
					getBuff = gpuSplit[1].split(" ")[0].trim();
				}
			}
			
			// Reset on every open, so a clock that is no longer found falls back to the default
			// rather than the last choice.
			GpuClockIdx = GpuClockDefaultIdx;
			for (int i = 0; i < BuffGpuClk.length; i++) {
				if (getBuff.equals(BuffGpuClk[i])) {
					GpuClockIdx = i;
					break;
				}
			}
			gpuspinner = (Spinner) layoutPub.findViewById(R.id.gpuspinner);
			adapter1 = ArrayAdapter.createFromResource(currActivity, R.array.RAZR_GPU_CLOCKS_DISPLAY, android.R.layout.simple_spinner_item);
			adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        	gpuspinner.setAdapter(adapter1);
        	gpuspinner.setSelection(GpuClockIdx);
        	gpuspinner.setOnItemSelectedListener(new SpinnerGpuOnItemSelectedListener());
			
        	
			AlertDialog.Builder builder = new AlertDialog.Builder(currActivity);
			// a dialog opened before on this object still holds the view
			if (layoutPub.getParent() != null)
				((ViewGroup) layoutPub.getParent()).removeView(layoutPub);
			builder.setView(layoutPub);
			AlertDialog dlg = builder.create();
			dlg.setTitle(currActivity.getString(R.string.overclockdialog));
			
			// Positive button: applies the values in the mode whose confirmation text is
			// messsage_02.
			dlg.setButton(currActivity.getString(R.string.oktemp), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					setCpuPolicy(true);
				}
			});
			
			// Neutral button: applies in the other mode, and only when the SD-card check passes.
			dlg.setButton3(currActivity.getString(R.string.okfix), new DialogInterface.OnClickListener() {    
				public void onClick(DialogInterface dialog, int whichButton) {
					if (Main.OCOM.CheckSD()) {
						setCpuPolicy(false);
					} else {
						Main.OCOM.showAlert(currActivity.getString(R.string.sdcardnotready));
					}
				}  
			});  
			 
			dlg.setButton2(currActivity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			});
			
			dlg.show();
			// Shown after dlg.show(), so the alert appears over the dialog.
			if (NotOver) {
				Main.OCOM.showAlert(currActivity.getString(R.string.messsage_BA));
			}	
    	} catch(Exception e) {
    		// Any failure while reading or building is logged and shown as an alert; the dialog
    		// may then not appear.
    		Log.d(currActivity.getString(R.string.logerrtag), e.toString());
    		Main.OCOM.showAlert(e.toString());
    	}
    }

/**
 * Array slot 0 goes to the boxes numbered 5 and slot 4 to the boxes numbered 1; goNewCpuPolicy
 * joins them back in the same order. A preset also resets the spinners to the first governor and
 * the full range (0 to 4), then shows a notice.
 */
private void DisplayEditBox(String[] CpuClk, String[] CpuVsel, boolean scalingFlag) {
	((EditText)layoutPub.findViewById(R.id.cpuclk5)).setText(CpuClk[0]);
	((EditText)layoutPub.findViewById(R.id.cpuclk4)).setText(CpuClk[1]);
	((EditText)layoutPub.findViewById(R.id.cpuclk3)).setText(CpuClk[2]);
	((EditText)layoutPub.findViewById(R.id.cpuclk2)).setText(CpuClk[3]);
	((EditText)layoutPub.findViewById(R.id.cpuclk1)).setText(CpuClk[4]);
	((EditText)layoutPub.findViewById(R.id.cpuvsel5)).setText(CpuVsel[0]);
	((EditText)layoutPub.findViewById(R.id.cpuvsel4)).setText(CpuVsel[1]);
	((EditText)layoutPub.findViewById(R.id.cpuvsel3)).setText(CpuVsel[2]);
	((EditText)layoutPub.findViewById(R.id.cpuvsel2)).setText(CpuVsel[3]);
	((EditText)layoutPub.findViewById(R.id.cpuvsel1)).setText(CpuVsel[4]);
	if (scalingFlag) {
		spinner.setSelection(0);
		spinner1.setSelection(0);
		spinner2.setSelection(4);
		Main.OCOM.showAlert(R.string.etc_msg_107);
	}
}

/**
 * idx is a preset spinner position above 0. The SD check comes first, and because SDIndex is 0
 * when there is no SD entry, it can only match a real SD position. For example, with four display
 * entries, position 2 reads slot 1 of CPU_CLOCK_RAZR.
 */
private void SetPreset(int idx) {
	String[] buffOC;
	String[] buffOV;
	// Each preset entry is one comma list of five values, split the same way as the SD files.
	String[] OCLists = currActivity.getResources().getStringArray(R.array.CPU_CLOCK_RAZR);
	String[] OVLists = currActivity.getResources().getStringArray(R.array.CPU_VSEL_RAZR);

	if (idx == SDIndex) {
        buffOC = SDClock.split(",");
        buffOV = SDVsel.split(",");
    } else {
		buffOC = OCLists[idx - 1].split(",");
		buffOV = OVLists[idx - 1].split(",");
    }
	
	DisplayEditBox(buffOC, buffOV, true);
}

/**
 * Checks the ten boxes in order, the clocks 5 to 1 and then the vsels 5 to 1, and reports only the
 * first empty one. Only emptiness is checked, not numeric form.
 */
private void setCpuPolicy(boolean nowFlag) {
	int errMsg = 0;
	boolean goFlag = true;
	if (((EditText)layoutPub.findViewById(R.id.cpuclk5)).getText().toString().equals("")) {
		goFlag = false;
		errMsg = R.string.messsage_04;
	} else if (((EditText)layoutPub.findViewById(R.id.cpuclk4)).getText().toString().equals("")) {
		goFlag = false;
		errMsg = R.string.messsage_05;
	} else if (((EditText)layoutPub.findViewById(R.id.cpuclk3)).getText().toString().equals("")) {
		goFlag = false;
		errMsg = R.string.messsage_06;
	} else if (((EditText)layoutPub.findViewById(R.id.cpuclk2)).getText().toString().equals("")) {
		goFlag = false;
		errMsg = R.string.messsage_07;
	} else if (((EditText)layoutPub.findViewById(R.id.cpuclk1)).getText().toString().equals("")) {
		goFlag = false;
		errMsg = R.string.messsage_08;
	}
	
	if (goFlag) {
		if (((EditText)layoutPub.findViewById(R.id.cpuvsel5)).getText().toString().equals("")) {
			goFlag = false;
			errMsg = R.string.messsage_09;
		} else if (((EditText)layoutPub.findViewById(R.id.cpuvsel4)).getText().toString().equals("")) {
			goFlag = false;
			errMsg = R.string.messsage_10;
		} else if (((EditText)layoutPub.findViewById(R.id.cpuvsel3)).getText().toString().equals("")) {
			goFlag = false;
			errMsg = R.string.messsage_11;
		} else if (((EditText)layoutPub.findViewById(R.id.cpuvsel2)).getText().toString().equals("")) {
			goFlag = false;
			errMsg = R.string.messsage_12;
		} else if (((EditText)layoutPub.findViewById(R.id.cpuvsel1)).getText().toString().equals("")) {
			goFlag = false;
			errMsg = R.string.messsage_13;
		}
	}
	
	if (goFlag) {
		try {
			NowFlag = nowFlag;
			String msg;
			if (NowFlag) {
				msg = currActivity.getString(R.string.messsage_02);
			} else {
				msg = currActivity.getString(R.string.messsage_03);
			}
			new AlertDialog.Builder(currActivity)
            .setTitle("Policy of CPU")
            .setMessage(msg)
            .setPositiveButton(currActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Passes the field rather than the parameter, because the listener runs later.
					goNewCpuPolicy(NowFlag);
				}
			    })
			.setNegativeButton(currActivity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			    })
		    .show();
		} catch(Exception e){
		}
	} else {
		Main.OCOM.showAlert(errMsg);
	}
}

//AtoZMenu___________Policy
private void goNewCpuPolicy(boolean nowFlag) {
	// Joins the boxes into comma strings in slot order, box 5 first, for example
	// "1200,1000,800,600,300".
	try {
	    String nowClks;
	    nowClks = ((EditText)layoutPub.findViewById(R.id.cpuclk5)).getText().toString();
	    nowClks += "," + ((EditText)layoutPub.findViewById(R.id.cpuclk4)).getText().toString();
	    nowClks += "," + ((EditText)layoutPub.findViewById(R.id.cpuclk3)).getText().toString();
	    nowClks += "," + ((EditText)layoutPub.findViewById(R.id.cpuclk2)).getText().toString();
	    nowClks += "," + ((EditText)layoutPub.findViewById(R.id.cpuclk1)).getText().toString();
	    String nowVsel;
	    nowVsel = ((EditText)layoutPub.findViewById(R.id.cpuvsel5)).getText().toString();
	    nowVsel += "," + ((EditText)layoutPub.findViewById(R.id.cpuvsel4)).getText().toString();
	    nowVsel += "," + ((EditText)layoutPub.findViewById(R.id.cpuvsel3)).getText().toString();
	    nowVsel += "," + ((EditText)layoutPub.findViewById(R.id.cpuvsel2)).getText().toString();
	    nowVsel += "," + ((EditText)layoutPub.findViewById(R.id.cpuvsel1)).getText().toString();
	    
		// Sends the governor as the selected item's text rather than CpuScalingMethodIdx. The
		// range positions are sent as 1-based strings (position 0 becomes "1", since the int
		// addition happens before the concatenation). The GPU value is the clock string at the
		// chosen position, so the display and value arrays must line up.
		OSCR.ExecuteCPUScriptRAZR(true, nowClks, nowVsel, spinner.getSelectedItem().toString(), CpuScalingRangeMinIdx+1 + "", CpuScalingRangeMaxIdx+1 + "", BuffGpuClk[GpuClockIdx], nowFlag, true, false, true);
	} catch (Exception e) {
		Log.d(currActivity.getString(R.string.logerrtag), e.toString());
		Main.OCOM.showAlert(e.toString());
	}
}

//Spinner Value
private class SpinnerOnItemSelectedListener implements OnItemSelectedListener {
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    	CpuScalingMethodIdx = position;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}

/**
 * Stores the min range position; goNewCpuPolicy sends it plus one.
 */
private class Spinner1OnItemSelectedListener implements OnItemSelectedListener {
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		 CpuScalingRangeMinIdx = position;
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}

/**
 * Stores the max range position; no check keeps it at or above the min.
 */
private class Spinner2OnItemSelectedListener implements OnItemSelectedListener {
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		 CpuScalingRangeMaxIdx = position;
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}

private class SpinnerCpuOnItemSelectedListener implements OnItemSelectedListener {
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Position 0 is the leading entry with no values, so it leaves the boxes unchanged.
		if (position > 0) {
    		SetPreset(position);    		
    	}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}

private class SpinnerGpuOnItemSelectedListener implements OnItemSelectedListener {
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    	// Stores the GPU position, used as an index into BuffGpuClk when applying.
    	GpuClockIdx = position;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}

}
