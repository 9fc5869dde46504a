/*
 * Builds and runs the overclock dialog. It fills five clock and five VSEL edit boxes from the
 * kernel's /proc/cpu_control OPP table, or warns when that table cannot be read. It also selects
 * governor and min/max range spinner positions from cpu0's cpufreq files. A preset spinner offers
 * resource presets plus an optional one read from the SD card scripts folder; choosing one
 * rewrites the boxes through SetPreset and DisplayEditBox. Either OK button runs setCpuPolicy,
 * which checks that every box is filled and asks for confirmation; goNewCpuPolicy then joins the
 * boxes into comma lists and hands them, with the governor and range, to OptimizeScripts.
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
import java.util.StringTokenizer;

public class CPUSettingsRAZRICS {

	private Spinner spinner, spinner1, spinner2, cpuspinner;
	private Spinner gpuspinner;
	/**
	 * Static, so each new instance replaces the context every instance shares. The constructor
	 * takes it from the view, and the dialogs, resources and OptimizeScripts here all use it.
	 */
	private static Context	currActivity = null;
	private OptimizeScripts OSCR = null;
	private View		layoutPub = null;
	/**
	 * Index 0 feeds the cpuclk5/cpuvsel5 boxes and index 4 the cpuclk1/cpuvsel1 boxes. They start
	 * as the comma-split resource defaults and become fresh five-slot arrays when the OPP table is
	 * read.
	 */
	private String[]	BuffCpuClk, BuffCpuVsel;
	private String		BuffGpuClk[];
	/**
	 * SDIndex is the SD preset's spinner position, or 0 when there is none; the preset listener
	 * never passes 0 on, so 0 can never match in SetPreset.
	 */
	private String      SDClock,SDVsel;
	private int SDIndex;
	/**
	 * Spinner positions kept between openings of the dialog: when the current governor or
	 * frequency matches no entry, the earlier value (at first 0, 0 and 4) stays selected.
	 */
	private int CpuScalingMethodIdx = 0;
	private int CpuScalingRangeMinIdx = 0;
	private int CpuScalingRangeMaxIdx = 4;
	private static int	GpuClockDefaultIdx = 4;
	private int GpuClockIdx = GpuClockDefaultIdx;
	/**
	 * Holds the temporary-or-fixed choice for the confirmation dialog's OK listener, which reads
	 * it when clicked.
	 */
	private boolean NowFlag = false;
	/**
	 * Set when the OPP table is missing or unreadable; the edit boxes are then not filled from it,
	 * and a warning follows the dialog.
	 */
	private boolean NotOver = false;

	/**
	 * The context is taken from the view, and the same view is placed into each dialog
	 * OverClockDialog builds.
	 */
	public CPUSettingsRAZRICS(Context con, View vw){
		layoutPub = vw;
		currActivity = layoutPub.getContext();
		OSCR = new OptimizeScripts(currActivity);
	}

	/**
	 * Any exception from shell reads, number parsing or array indexing lands in the catch at the
	 * end, which logs it and shows its text; if that happens before dialog.show, no dialog
	 * appears.
	 */
	public void OverClockDialog() {
		try {
			// When the table is read these are replaced; otherwise they are what the min/max
			// frequency matching below compares against.
			BuffCpuClk = currActivity.getString(R.string.V_AUTO_CPU_CLK).split(",");
			BuffCpuVsel = currActivity.getString(R.string.V_AUTO_CPU_VSEL).split(",");
			NotOver = false;

			// ls echoes the path when the file exists; output containing NO SUCH, or differing
			// from the path, counts as no table.
			String getBuff = Main.OCOM.ExcuteProcessResult("ls /proc/cpu_control/opp_table_current");
			if (getBuff.toUpperCase().indexOf("NO SUCH") < 0) {
				if (getBuff.equals("/proc/cpu_control/opp_table_current")) {
					getBuff = Main.OCOM.ExcuteProcessResult("cat /proc/cpu_control/opp_table_current");
					if (getBuff.toUpperCase().indexOf("NO SUCH") < 0) {
						String[] getClkLine = getBuff.split("\\n");
						if (getClkLine.length > 0 ) {
							// A slot whose id has no row stays null, and header lines are skipped
							// by the ID/FREQ/VOLT test below.
							BuffCpuClk = new String[5];
							BuffCpuVsel = new String[5];
							for (int i = 0;i<getClkLine.length;i++) {
								Log.d("##########", getClkLine[i]);
								if (getClkLine[i].toUpperCase().indexOf("ID") < 0 &&
										getClkLine[i].toUpperCase().indexOf("FREQ") < 0 &&
										getClkLine[i].toUpperCase().indexOf("VOLT") < 0 )
								{
									int k = 0;
									String col1 = "", col2 = "", col3 = "";
									// Columns are tab-separated; blank tokens are skipped and only
									// the first three non-blank ones are kept, the first being
									// parsed as the row's id.
									StringTokenizer tokenizer = new StringTokenizer(getClkLine[i], "\t");
									while(tokenizer.hasMoreTokens()){
										String token = tokenizer.nextToken();
										if (!token.trim().equals("")) {
											k++;
											if (k == 1)
												col1 = token.trim();
											else if (k == 2)
												col2 = token.trim();
											else if (k == 3)
												col3 = token.trim();
										}
									}
									// Rows with fewer than three columns are ignored. Example: a
									// row "1\t1000\t1100" lands in slot 3 with clock "1000" and
									// VSEL round(500 / 12.5) = 40. An id outside 0..4 or a
									// non-numeric column throws and ends in the catch.
									if (!col1.equals("") && !col2.equals("") && !col3.equals("")) {
										// table rows are stored in reverse id order; voltage is converted to a VSEL step
										BuffCpuClk[4 - Integer.parseInt(col1)] = col2;
										BuffCpuVsel[4 - Integer.parseInt(col1)] = "" + Math.round((Integer.parseInt(col3) - 600) / 12.5);
									}
									Log.d("##########", col1 + "," + col2 + "," + col3);
								}
							}
						}
					}
					else {
						NotOver = true;
					}
				}
				else {
					NotOver = true;
				}
			}
			else {
				NotOver = true;
			}

			// Filled only from a read table; scalingFlag is false here so the range positions
			// found below are not reset.
			if (!NotOver)
				DisplayEditBox(BuffCpuClk, BuffCpuVsel, false);

			/* CPU Scaling method and range */
			getBuff = Main.OCOM.ExcuteProcessResult("cat /sys/devices/system/cpu/cpu0/cpufreq/scaling_governor");
			String SCALGOVStr = Main.OCOM.ExcuteProcessResult("cat /sys/devices/system/cpu/cpu0/cpufreq/scaling_available_governors");
			List<String> scalgovList = new ArrayList<String>();
			// Only non-blank names get a position, so idx stays equal to the list position even
			// when the output holds double spaces; the current governor is compared with each
			// trimmed name.
			String[] governors = SCALGOVStr.split(" ");
			int idx = 0;
			for (int i=0;i<governors.length;i++) {
				if (!governors[i].trim().equals("")) {
					scalgovList.add(governors[i]);
					if (governors[i].trim().equals(getBuff)) {
						CpuScalingMethodIdx = idx;
					}
					idx ++;
				}
			}
			getBuff = Main.OCOM.ExcuteProcessResult("cat /sys/devices/system/cpu/cpu0/cpufreq/scaling_min_freq");
			// The kHz reading loses its last three digits to compare with the MHz entries in
			// BuffCpuClk, so 1200000 becomes "1200" and 300000 becomes "300".
			if (getBuff.length() >= 3)
				getBuff = getBuff.substring(0, getBuff.length() - 3);
			// A match at index i gives range position 4 - i, e.g. "1200" at index 0 gives position
			// 4; null slots never match.
			for (int i=0; i<BuffCpuClk.length; i++) {
				if (getBuff.equals(BuffCpuClk[i])) {
					CpuScalingRangeMinIdx = 4 - i;
					break;
				}
			}
			getBuff = Main.OCOM.ExcuteProcessResult("cat /sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq");
			if (getBuff.length() >= 3)
				getBuff = getBuff.substring(0, getBuff.length() - 3);
			for (int i=0; i<BuffCpuClk.length; i++) {
				if (getBuff.equals(BuffCpuClk[i])) {
					CpuScalingRangeMaxIdx = 4 - i;
					break;
				}
			}

			// The governor spinner shows the names as listed; goNewCpuPolicy later sends its
			// selected item's text.
			spinner = (Spinner) layoutPub.findViewById(R.id.cpuscalm);
			ArrayAdapter<String> adapterArr3 = new ArrayAdapter<String>(currActivity,
					android.R.layout.simple_spinner_item, scalgovList);
			adapterArr3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapterArr3);
			spinner.setSelection(CpuScalingMethodIdx);
			spinner.setOnItemSelectedListener(new SpinnerOnItemSelectedListener());

			ArrayAdapter.createFromResource(
					currActivity, R.array.cpuscalingmethoditem, android.R.layout.simple_spinner_item);

			// Both range spinners list the same resource items, each through its own adapter.
			spinner1 = (Spinner) layoutPub.findViewById(R.id.cpuscalr1);
			ArrayAdapter<CharSequence> adapter1 = ArrayAdapter.createFromResource(
					currActivity, R.array.cpuscalingrangeitem, android.R.layout.simple_spinner_item);
			adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner1.setAdapter(adapter1);
			spinner1.setSelection(CpuScalingRangeMinIdx);
			spinner1.setOnItemSelectedListener(new Spinner1OnItemSelectedListener());
			spinner2 = (Spinner) layoutPub.findViewById(R.id.cpuscalr2);

			adapter1 = ArrayAdapter.createFromResource(
					currActivity, R.array.cpuscalingrangeitem, android.R.layout.simple_spinner_item);
			adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner2.setAdapter(adapter1);
			spinner2.setSelection(CpuScalingRangeMaxIdx);
			spinner2.setOnItemSelectedListener(new Spinner2OnItemSelectedListener());

			List<String> cpuList = new ArrayList<String>();
			// These labels take spinner positions 0 up to presetList.length - 1; SetPreset maps
			// position n to resource row n - 1.
			String[] presetList = currActivity.getResources().getStringArray(R.array.CPU_CLOCK_RAZR_DISPLAY);
			for (int i = 0;i<presetList.length;i++)
			{
				cpuList.add(presetList[i]);
			}
			SDClock = "";
			SDVsel = "";
			SDIndex = 0;
			String scriptSDPath = Common.SDCardRootPath + currActivity.getString(R.string.C_MOT_SDCARD_SCRIPTS_PATH);
			String tmpVal = Main.OCOM.ExcuteProcessResult("cat " + scriptSDPath + "/cpuclocks");
			if (tmpVal != null && !tmpVal.equals("")) SDClock = tmpVal;
			tmpVal = Main.OCOM.ExcuteProcessResult("cat " + scriptSDPath + "/cpuvsels");
			if (tmpVal != null && !tmpVal.equals("")) SDVsel = tmpVal;

			if (SDClock.length() > 0 && SDVsel.length() > 0) {
				// The SD card preset always goes after the resource presets, so its spinner
				// position equals presetList.length. SetPreset relies on that position to tell it
				// apart. Clocks without vsels are no entry: the edit boxes need both.
				SDIndex = presetList.length;
				String[] ocArr = SDClock.split(",");
				String[] ovArr = SDVsel.split(",");
				// The label shows only the first clock and first VSEL of the SD lists.
				cpuList.add(ocArr[0] + "Mhz / " + ovArr[0] + "VSel (" + currActivity.getString(R.string.etc_msg_103) + ")");
			}

			cpuspinner = (Spinner) layoutPub.findViewById(R.id.cpupreset);
			ArrayAdapter<String> adapterArr = new ArrayAdapter<String>(currActivity,
					android.R.layout.simple_spinner_item, cpuList);
			adapterArr.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			cpuspinner.setAdapter(adapterArr);
			cpuspinner.setOnItemSelectedListener(new SpinnerCpuOnItemSelectedListener());

			AlertDialog.Builder builder = new AlertDialog.Builder(currActivity);
			// a dialog opened before on this object still holds the view
			if (layoutPub.getParent() != null)
				((ViewGroup) layoutPub.getParent()).removeView(layoutPub);
			builder.setView(layoutPub);
			AlertDialog dialog = builder.create();
			dialog.setTitle(currActivity.getString(R.string.overclockdialog));
			// setButton, setButton3 and setButton2 are the positive, neutral and negative buttons.
			// The oktemp button passes true; the okfix button passes false and first needs CheckSD
			// to succeed.
			dialog.setButton(currActivity.getString(R.string.oktemp), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					setCpuPolicy(true);
				}
			});
			dialog.setButton3(currActivity.getString(R.string.okfix), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (Main.OCOM.CheckSD()) {
						setCpuPolicy(false);
					}
					else
						Main.OCOM.showAlert(currActivity.getString(R.string.sdcardnotready));
				}
			});
			dialog.setButton2(currActivity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			dialog.show();

			if (NotOver)
				Main.OCOM.showAlert(currActivity.getString(R.string.messsage_BA));

		} catch (Exception e) {
			Log.d(currActivity.getString(R.string.logerrtag), e.toString());
			Main.OCOM.showAlert(e.toString());
		}
	}

	/**
	 * Slot 0 goes to the boxes numbered 5 and slot 4 to those numbered 1, so both arrays need at
	 * least five entries. With scalingFlag the range spinners go back to positions 0 and 4,
	 * covering all five slots.
	 */
	private void DisplayEditBox(String[] CpuClk, String[] CpuVsel, boolean scalingFlag) {
		((EditText) layoutPub.findViewById(R.id.cpuclk5)).setText(CpuClk[0]);
		((EditText) layoutPub.findViewById(R.id.cpuclk4)).setText(CpuClk[1]);
		((EditText) layoutPub.findViewById(R.id.cpuclk3)).setText(CpuClk[2]);
		((EditText) layoutPub.findViewById(R.id.cpuclk2)).setText(CpuClk[3]);
		((EditText) layoutPub.findViewById(R.id.cpuclk1)).setText(CpuClk[4]);
		((EditText) layoutPub.findViewById(R.id.cpuvsel5)).setText(CpuVsel[0]);
		((EditText) layoutPub.findViewById(R.id.cpuvsel4)).setText(CpuVsel[1]);
		((EditText) layoutPub.findViewById(R.id.cpuvsel3)).setText(CpuVsel[2]);
		((EditText) layoutPub.findViewById(R.id.cpuvsel2)).setText(CpuVsel[3]);
		((EditText) layoutPub.findViewById(R.id.cpuvsel1)).setText(CpuVsel[4]);
		if (scalingFlag) {
			spinner1.setSelection(0);
			spinner2.setSelection(4);
			Main.OCOM.showAlert(R.string.etc_msg_107);
		}
	}

	/**
	 * Display position idx reads row idx - 1 of CPU_CLOCK_RAZR and CPU_VSEL_RAZR, so position 1
	 * loads row 0. The SD position is tested first because those arrays have no row for it; each
	 * row is a comma list in BuffCpuClk order.
	 */
	private void SetPreset(int idx)
	{
		String[] OCLists = currActivity.getResources().getStringArray(R.array.CPU_CLOCK_RAZR);
		String[] OVLists = currActivity.getResources().getStringArray(R.array.CPU_VSEL_RAZR);
		String[] buffOC;
		String[] buffOV;

		if (idx == SDIndex) {
			buffOC = SDClock.split(",");
			buffOV = SDVsel.split(",");
		}
		else {
			buffOC = OCLists[idx-1].split(",");
			buffOV = OVLists[idx-1].split(",");
		}
		DisplayEditBox(buffOC, buffOV, true);
	}

	/**
	 * Checks the clock boxes from 5 down to 1, then the VSEL boxes, and reports only the first
	 * empty one; contents are checked for emptiness only. nowFlag goes into NowFlag, which the
	 * confirmation's OK listener reads.
	 */
	private void setCpuPolicy(boolean nowFlag) {
		boolean goFlag = true;
		int errMsg = 0;
		if (((EditText) layoutPub.findViewById(R.id.cpuclk5)).getText().toString().equals("")) {
			goFlag = false;
			errMsg = R.string.messsage_04;
		}
		else if (((EditText) layoutPub.findViewById(R.id.cpuclk4)).getText().toString().equals("")) {
			goFlag = false;
			errMsg = R.string.messsage_05;
		}
		else if (((EditText) layoutPub.findViewById(R.id.cpuclk3)).getText().toString().equals("")) {
			goFlag = false;
			errMsg = R.string.messsage_06;
		}
		else if (((EditText) layoutPub.findViewById(R.id.cpuclk2)).getText().toString().equals("")) {
			goFlag = false;
			errMsg = R.string.messsage_07;
		}
		else if (((EditText) layoutPub.findViewById(R.id.cpuclk1)).getText().toString().equals("")) {
			goFlag = false;
			errMsg = R.string.messsage_08;
		}
		if (goFlag) {
			if (((EditText) layoutPub.findViewById(R.id.cpuvsel5)).getText().toString().equals("")) {
				goFlag = false;
				errMsg = R.string.messsage_09;
			}
			else if (((EditText) layoutPub.findViewById(R.id.cpuvsel4)).getText().toString().equals("")) {
				goFlag = false;
				errMsg = R.string.messsage_10;
			}
			else if (((EditText) layoutPub.findViewById(R.id.cpuvsel3)).getText().toString().equals("")) {
				goFlag = false;
				errMsg = R.string.messsage_11;
			}
			else if (((EditText) layoutPub.findViewById(R.id.cpuvsel2)).getText().toString().equals("")) {
				goFlag = false;
				errMsg = R.string.messsage_12;
			}
			else if (((EditText) layoutPub.findViewById(R.id.cpuvsel1)).getText().toString().equals("")) {
				goFlag = false;
				errMsg = R.string.messsage_13;
			}
		}
		if (goFlag) {
			try {
				NowFlag = nowFlag;
				String msg;
				if (NowFlag){
					msg = currActivity.getString(R.string.messsage_02);
				}
				else {
					msg = currActivity.getString(R.string.messsage_03);
				}
				new AlertDialog.Builder(currActivity)
						.setTitle("Policy of CPU")
						.setMessage(msg)
						.setPositiveButton(currActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								goNewCpuPolicy(NowFlag);
							}
						})
						.setNegativeButton(currActivity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						}).show();
			} catch (Exception e) {

			}

		}
		else {
			Main.OCOM.showAlert(errMsg);
		}
	}
	/**
	 * Joins the boxes in the order DisplayEditBox fills them, box 5 first, so the lists share the
	 * layout of the presets and the SD files. Range positions are sent one-based: the full range 0
	 * and 4 becomes "1" and "5".
	 */
	private void goNewCpuPolicy(boolean nowFlag) {

		try {

			String nowClks = ((EditText) layoutPub.findViewById(R.id.cpuclk5)).getText().toString();
			nowClks += "," + ((EditText) layoutPub.findViewById(R.id.cpuclk4)).getText().toString();
			nowClks += "," + ((EditText) layoutPub.findViewById(R.id.cpuclk3)).getText().toString();
			nowClks += "," + ((EditText) layoutPub.findViewById(R.id.cpuclk2)).getText().toString();
			nowClks += "," + ((EditText) layoutPub.findViewById(R.id.cpuclk1)).getText().toString();
			String nowVsel = ((EditText) layoutPub.findViewById(R.id.cpuvsel5)).getText().toString();
			nowVsel += "," + ((EditText) layoutPub.findViewById(R.id.cpuvsel4)).getText().toString();
			nowVsel += "," + ((EditText) layoutPub.findViewById(R.id.cpuvsel3)).getText().toString();
			nowVsel += "," + ((EditText) layoutPub.findViewById(R.id.cpuvsel2)).getText().toString();
			nowVsel += "," + ((EditText) layoutPub.findViewById(R.id.cpuvsel1)).getText().toString();
			OSCR.ExecuteCPUScriptRAZRICS(true, nowClks, nowVsel,
					spinner.getSelectedItem().toString(), "" + (CpuScalingRangeMinIdx+1), "" + (CpuScalingRangeMaxIdx+1), nowFlag, true, false, true);
		}
		catch (Exception e){
			Log.d(currActivity.getString(R.string.logerrtag), e.toString());
			Main.OCOM.showAlert(e.toString());
		}
	}

	/**
	 * Stores the position only; the governor sent comes from the spinner's selected item instead.
	 */
	private class SpinnerOnItemSelectedListener implements OnItemSelectedListener {
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			CpuScalingMethodIdx = pos;
		}

		public void onNothingSelected(AdapterView<?> parent) {
		}
	}
	/**
	 * The stored position becomes the one-based minimum sent by goNewCpuPolicy.
	 */
	private class Spinner1OnItemSelectedListener implements OnItemSelectedListener {
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			CpuScalingRangeMinIdx = pos;
		}

		public void onNothingSelected(AdapterView<?> parent) {
		}
	}
	/**
	 * The stored position becomes the one-based maximum sent by goNewCpuPolicy.
	 */
	private class Spinner2OnItemSelectedListener implements OnItemSelectedListener {
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			CpuScalingRangeMaxIdx = pos;
		}

		public void onNothingSelected(AdapterView<?> parent) {
		}
	}

	private class SpinnerGpuOnItemSelectedListener implements OnItemSelectedListener {
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			GpuClockIdx = pos;
		}

		public void onNothingSelected(AdapterView<?> parent) {
		}
	}
	/**
	 * Position 0 is skipped: it has no resource row, and a spinner reports it when first laid out,
	 * so opening the dialog leaves boxes filled from the OPP table untouched.
	 */
	private class SpinnerCpuOnItemSelectedListener implements OnItemSelectedListener {
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			if (pos > 0) SetPreset(pos);
		}

		public void onNothingSelected(AdapterView<?> parent) {
		}
	}
}
