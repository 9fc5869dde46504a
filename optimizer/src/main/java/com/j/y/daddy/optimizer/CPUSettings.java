/*
 * Shows the overclock dialog on the layout it is given and applies the user's CPU settings.
 * OverClockDialog reads the current clock and vsel table from /proc/overclock/mpu_opps, plus
 * cpu0's governor and min/max frequency, through shell commands run by Main.OCOM. It then fills
 * five clock/vsel edit boxes and four spinners. Spinner listeners store positions in index fields,
 * and the preset spinner refills the boxes from model-specific arrays or SD-card files. The dialog
 * buttons call setCpuPolicy, which checks all ten boxes and asks for confirmation; goNewCpuPolicy
 * then passes comma lists and indexes to OptimizeScripts.ExecuteCPUScript.
 */
package com.j.y.daddy.optimizer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

public class CPUSettings {
	
	/**
	 * Static, so every instance shares it, and each constructor call overwrites it with the
	 * context of the view passed in.
	 */
	private static Context currActivity = null;
	private OptimizeScripts OSCR = null;
	private View layoutPub = null;
	private Spinner cpuspinner,spinner,spinner1,spinner2;
	/**
	 * Governor spinner position as OverClockDialog maps it: 0 ondemand, 1 interactive, 2
	 * conservative. It keeps 2 when the governor read is none of these.
	 */
	private int CpuScalingMethodIdx = 2;
	/**
	 * Positions in cpuscalingrangeitem; they run in reverse of BuffCpuClk (position 4 - i) and are
	 * sent to the script plus one.
	 */
	private int CpuScalingRangeMinIdx = 0;
	private int CpuScalingRangeMaxIdx = 4;
	/**
	 * Holds setCpuPolicy's argument until the confirmation button's listener reads it.
	 */
	private boolean NowFlag = false;
	/**
	 * Set when mpu_opps cannot be listed or read; the edit boxes then keep the layout's text, and
	 * messsage_BA is shown after the dialog opens.
	 */
	private boolean NotOver = false;
	/**
	 * Entry 0 fills cpuclk5/cpuvsel5 and entry 4 fills cpuclk1/cpuvsel1; DisplayEditBox reads
	 * exactly five entries.
	 */
	private String[] BuffCpuClk;
	private String[] BuffCpuVsel;
	/**
	 * Raw comma lists read from the SD-card scripts folder; both empty means no SD entry in the
	 * preset spinner.
	 */
	private String SDClock;
	private String SDVsel;
	private int SDIndex;
	
	/**
	 * The context argument is not used; the context comes from vw instead.
	 */
	public CPUSettings(Context context, View vw){
		this.layoutPub = vw;
		currActivity = layoutPub.getContext();
		
		OSCR = new OptimizeScripts(currActivity);
	}
	
	public void OverClockDialog(){
		try{
			// Resource defaults stay in place when mpu_opps is missing, and they are still what
			// the min/max frequencies are matched against below.
			BuffCpuClk = currActivity.getString(R.string.V_AUTO_CPU_CLK).split(",");
			BuffCpuVsel = currActivity.getString(R.string.V_AUTO_CPU_VSEL).split(",");
			
			NotOver = false;
			
			//현재 오버클럭 재원을 읽어온다.
			String getBuff = Main.OCOM.ExcuteProcessResult("ls /proc/overclock/mpu_opps");
			// The shell output is plain text, so a missing file shows up as a "No such" message,
			// checked case-insensitively.
			if (getBuff.toUpperCase().indexOf("NO SUCH")<0){
				// ls prints the bare path only when the file exists.
				if (getBuff.equals("/proc/overclock/mpu_opps")){
					getBuff = Main.OCOM.ExcuteProcessResult("cat /proc/overclock/mpu_opps");
					if (getBuff.toUpperCase().indexOf("NO SUCH")<0){
						String[] getClkLine = getBuff.split("\\n");
						if (getClkLine.length>0){
							// Line i of the file goes to slot i. A line with fewer than four
							// space-separated fields leaves its slot null.
							BuffCpuClk = new String[5];
							BuffCpuVsel = new String[5];
							for(int i=0;i<getClkLine.length;i++){
								// Field 1 holds the clock and field 3 the vsel, each as key=value.
								String[] lineSplit=getClkLine[i].split(" ");	
								
								if (lineSplit.length>=4){
									String[] colSplit;
									colSplit = lineSplit[1].split("=");
									// Strips the last six characters of the value after '='. The
									// result must match scaling_min_freq and scaling_max_freq
									// below with their last three digits dropped.
									BuffCpuClk[i] = colSplit[1].substring(0, colSplit[1].length()-6);
									colSplit = lineSplit[3].split("=");
									BuffCpuVsel[i] = colSplit[1];
								}
							}
						}
					} else
						NotOver = true;
					
				} else
					NotOver = true;
			} else
				NotOver = true;
						
			// Passing scalingFlag false fills only the boxes; the spinners are not reset and no
			// message is shown.
			if (!NotOver){
				DisplayEditBox(BuffCpuClk, BuffCpuVsel,false);
			}
			
			//CPU 스케일링 정책을 읽어온다.
			getBuff = Main.OCOM.ExcuteProcessResult("cat /sys/devices/system/cpu/cpu0/cpufreq/scaling_governor");
			// Exact string match on the governor; any other name leaves the index unchanged.
			if (getBuff.equals("ondemand")){
				CpuScalingMethodIdx = 0;
			} else if (getBuff.equals("interactive")){
				CpuScalingMethodIdx = 1;
			} else if (getBuff.equals("conservative")){
				CpuScalingMethodIdx = 2;
			}
			
			int i=0;
			getBuff = Main.OCOM.ExcuteProcessResult("cat /sys/devices/system/cpu/cpu0/cpufreq/scaling_min_freq");
			// The kHz frequency loses its last three digits to compare with the MHz strings in
			// BuffCpuClk, e.g. "1000000" gives "1000".
			if (getBuff.length()>=3){
				getBuff = getBuff.substring(0, getBuff.length() - 3);
			}
			
			// A match at BuffCpuClk[0] selects position 4, and one at BuffCpuClk[4] selects 0.
			// With no match the earlier index stays.
			for(i=0;i<BuffCpuClk.length;i++){
				if (getBuff.equals(BuffCpuClk[i])){
					CpuScalingRangeMinIdx = 4 - i;
					break;
				}
			}

			getBuff = Main.OCOM.ExcuteProcessResult("cat /sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq");
			if (getBuff.length()>=3){
				getBuff = getBuff.substring(0, getBuff.length() - 3);
			}
			
			for(i=0;i<BuffCpuClk.length;i++){
				if (getBuff.equals(BuffCpuClk[i])){
					CpuScalingRangeMaxIdx = 4 - i;
					break;
				}
			}
			
			// setSelection runs before the listener is attached, but the listener still reports
			// the selected position when the spinner lays out, so the index fields end up matching
			// what is shown.
			spinner = (Spinner) layoutPub.findViewById(R.id.cpuscalm);
			ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(currActivity,R.array.cpuscalingmethoditem, android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);
			spinner.setSelection(CpuScalingMethodIdx);
			spinner.setOnItemSelectedListener(new SpinnerOnItemSelectedListener());

			spinner1 = (Spinner) layoutPub.findViewById(R.id.cpuscalr1);
			adapter = ArrayAdapter.createFromResource(currActivity,R.array.cpuscalingrangeitem, android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner1.setAdapter(adapter);
			spinner1.setSelection(CpuScalingRangeMinIdx);
			spinner1.setOnItemSelectedListener(new Spinner1OnItemSelectedListener());

			spinner2 = (Spinner) layoutPub.findViewById(R.id.cpuscalr2);
			adapter = ArrayAdapter.createFromResource(currActivity,R.array.cpuscalingrangeitem, android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner2.setAdapter(adapter);
			spinner2.setSelection(CpuScalingRangeMaxIdx);
			spinner2.setOnItemSelectedListener(new Spinner2OnItemSelectedListener());
			
			// On this model the governor is forced to position 1 and all three spinners are
			// disabled. The script then gets index 1 with the range indexes read above.
			if (Main.OCOM.checkXT720MIUI()){
				CpuScalingMethodIdx = 1;
				spinner.setSelection(CpuScalingMethodIdx);
				spinner.setEnabled(false);
				spinner1.setEnabled(false);
				spinner2.setEnabled(false);
			}
					
			// SetPreset picks its arrays with the same model test, so display position p lines up
			// with entry p-1 of the clock/vsel arrays. Position 0 loads nothing.
			int baseArrayId = 0;
			if (Common.PhoneModel.equalsIgnoreCase(Common.PhoneModelXT800W))
				baseArrayId = R.array.CPU_CLOCK_XT800W_DISPLAY;
			else if (Common.PhoneModel.equalsIgnoreCase(Common.PhoneModelA853))
				baseArrayId = R.array.CPU_CLOCK_A853_DISPLAY;
			else
				baseArrayId = R.array.CPU_CLOCK_DISPLAY;

			List<String> cpuList = new ArrayList<String>();
			String[] presetList = currActivity.getResources().getStringArray(baseArrayId);
			
			for (i=0;i<presetList.length;i++)
				cpuList.add(presetList[i]);
			
			SDClock = "";
			SDVsel = "";
			SDIndex = 0;
			String scriptSDPath = Common.SDCardRootPath + currActivity.getString(R.string.C_MOT_SDCARD_SCRIPTS_PATH);
			// Null or empty output leaves SDClock or SDVsel empty, which keeps the SD entry out of
			// the list.
			String tmpVal = Main.OCOM.ExcuteProcessResult("cat " + scriptSDPath + "/cpuclocks");
			if (tmpVal != null){
				if (!tmpVal.equals(""))
					SDClock = tmpVal;
			}
			tmpVal = Main.OCOM.ExcuteProcessResult("cat " + scriptSDPath + "/cpuvsels");
			if (tmpVal != null){
				if (!tmpVal.equals(""))
					SDVsel = tmpVal;
			}
			
			if (SDClock.length()>0 && SDVsel.length()>0){
				// The SD-card entry is appended after the presets. Its spinner position equals
				// presetList.length, and SetPreset compares against this. SDIndex stays 0 when no
				// SD file exists, which SpinnerCpuOnItemSelectedListener never passes on. Clocks
				// without vsels are no entry: the edit boxes need both.
				SDIndex = presetList.length;
				
				String[] ocArr = SDClock.split(",");
				String[] ovArr = SDVsel.split(",");
				// The label shows only the first clock and the first vsel of the SD lists.
				cpuList.add(ocArr[0] + "Mhz / " + ovArr[0] + "VSel (" + currActivity.getString(R.string.etc_msg_103) + ")");
			}
			
			// Spinner 드롭 다운(Drop Down) 모양 & 어댑터 설정
			cpuspinner = (Spinner) layoutPub.findViewById(R.id.cpupreset);
			ArrayAdapter<String> adapterArr = new ArrayAdapter<String>(currActivity,android.R.layout.simple_spinner_item, cpuList); 
			adapterArr.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);		
			cpuspinner.setAdapter(adapterArr);
			 
			// Spinner에 아이템이 선택되었을 때 일어나는 이벤트를 처리한다.
			 cpuspinner.setOnItemSelectedListener(new SpinnerCpuOnItemSelectedListener());


			
			// Building the dialog anew on each call reuses the same layoutPub and spinners.
			AlertDialog.Builder builder=new AlertDialog.Builder(currActivity);
			// a dialog opened before on this object still holds the view
			if (layoutPub.getParent() != null)
				((ViewGroup) layoutPub.getParent()).removeView(layoutPub);
			builder.setView(layoutPub);
			AlertDialog dialog =builder.create();
			
			dialog.setTitle(currActivity.getString(R.string.overclockdialog));
			// Apply now: setCpuPolicy(true). Each button runs its listener, and the dialog closes
			// after the click.
			dialog.setButton(currActivity.getString(R.string.oktemp), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					
					setCpuPolicy(true);
				}
			});
			// The fixed setting goes through setCpuPolicy(false) only when the SD card is ready.
			dialog.setButton3(currActivity.getString(R.string.okfix), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					//SD카드 준비 체크
					if (Main.OCOM.CheckSD()==true)
						setCpuPolicy(false);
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
			
			// Shown after dialog.show() so this alert appears above the dialog.
			if (NotOver)
				Main.OCOM.showAlert(currActivity.getString(R.string.messsage_BA));
			
		} catch (Exception e){
			// Any exception while reading or building is logged under the logerrtag tag and shown
			// to the user as its text.
			Log.d(currActivity.getString(R.string.logerrtag), e.toString());
			Main.OCOM.showAlert(e.toString());
		}
	}

	/**
	 * Both arrays need at least five entries. When scalingFlag is true, the governor resets to 1
	 * on XT720 MIUI and to 2 otherwise, and the range resets to 0..4. Those setSelection calls
	 * fire the listeners, which update the index fields.
	 */
	private void DisplayEditBox(String[] CpuClk, String[] CpuVsel, boolean scalingFlag){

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
		
		if (scalingFlag){
			if (Main.OCOM.checkXT720MIUI()){
				spinner.setSelection(1);
			} else {
				spinner.setSelection(2);
			}
			
			spinner1.setSelection(0);
			spinner2.setSelection(4);
			Main.OCOM.showAlert(R.string.etc_msg_107);
		}
	}
	
	//미리 셋팅된 오버클럭 리스트 처리
	private void SetPreset(int idx){
		
		// Each array entry is a comma list of five values for one preset, in edit-box order from 5
		// down to 1.
		String[] OCLists;
		String[] OVLists;
		if (Common.PhoneModel.equalsIgnoreCase(Common.PhoneModelXT800W)){
			OCLists = currActivity.getResources().getStringArray(R.array.CPU_CLOCK_XT800W);
			OVLists = currActivity.getResources().getStringArray(R.array.CPU_VSEL_XT800W);
		} else if (Common.PhoneModel.equalsIgnoreCase(Common.PhoneModelA853)){
			OCLists = currActivity.getResources().getStringArray(R.array.CPU_CLOCK_A853);
			OVLists = currActivity.getResources().getStringArray(R.array.CPU_VSEL_A853);
		} else {
			OCLists = currActivity.getResources().getStringArray(R.array.CPU_CLOCK);
			OVLists = currActivity.getResources().getStringArray(R.array.CPU_VSEL);
		}
		
		String[] buffOC;
		String[] buffOV;

		// The SD check comes first because SDIndex equals presetList.length, one past the last
		// preset position. Any other position p reads entry p-1.
		if (idx == SDIndex){
			buffOC = SDClock.split(",");
			buffOV = SDVsel.split(",");
		} else {
			buffOC = OCLists[idx-1].split(",");
			buffOV = OVLists[idx-1].split(",");
		}
		
		DisplayEditBox(buffOC, buffOV, true);
	}
	
	/**
	 * Clock boxes are checked from 5 down to 1, then vsel boxes the same way. Only the first empty
	 * box sets errMsg, a string resource id.
	 */
	private void setCpuPolicy(boolean nowFlag) {
		int errMsg=0;
		boolean goFlag = true;
		
		if (((EditText) layoutPub.findViewById(R.id.cpuclk5)).getText().toString().equals("")) {
			goFlag = false;
			errMsg = R.string.messsage_04;
		} else if (((EditText) layoutPub.findViewById(R.id.cpuclk4)).getText().toString().equals("")) {
			goFlag = false;
			errMsg = R.string.messsage_05;
		} else if (((EditText) layoutPub.findViewById(R.id.cpuclk3)).getText().toString().equals("")) {
			goFlag = false;
			errMsg = R.string.messsage_06;
		} else if (((EditText) layoutPub.findViewById(R.id.cpuclk2)).getText().toString().equals("")) {
			goFlag = false;
			errMsg = R.string.messsage_07;
		} else if (((EditText) layoutPub.findViewById(R.id.cpuclk1)).getText().toString().equals("")) {
			goFlag = false;
			errMsg = R.string.messsage_08;
		}
		
		if (goFlag){
			if (((EditText) layoutPub.findViewById(R.id.cpuvsel5)).getText().toString().equals("")) {
				goFlag = false;
				errMsg = R.string.messsage_09;
			} else if (((EditText) layoutPub.findViewById(R.id.cpuvsel4)).getText().toString().equals("")) {
				goFlag = false;
				errMsg = R.string.messsage_10;
			} else if (((EditText) layoutPub.findViewById(R.id.cpuvsel3)).getText().toString().equals("")) {
				goFlag = false;
				errMsg = R.string.messsage_11;
			} else if (((EditText) layoutPub.findViewById(R.id.cpuvsel2)).getText().toString().equals("")) {
				goFlag = false;
				errMsg = R.string.messsage_12;
			} else if (((EditText) layoutPub.findViewById(R.id.cpuvsel1)).getText().toString().equals("")) {
				goFlag = false;
				errMsg = R.string.messsage_13;
			}
		} 
		
		if (goFlag){
			try {
				// The anonymous listener reads the field when the button is clicked, so a later
				// call before confirmation changes what is applied.
				NowFlag = nowFlag;
				String msg;
				if (NowFlag)
					msg = currActivity.getString(R.string.messsage_02);
				else
					msg = currActivity.getString(R.string.messsage_03);
				
				// dialog
				new AlertDialog.Builder(currActivity)
				.setTitle("Policy of CPU")
				.setMessage(msg)
				.setPositiveButton(currActivity.getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog, final int which) {
								goNewCpuPolicy(NowFlag);
							}
						})
				.setNegativeButton(currActivity.getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog, final int which) {
								dialog.dismiss();
							}
						})
				.show();
			} catch (Exception e) { 
			}
		} else {
			Main.OCOM.showAlert(errMsg);
		}
	}

	/**
	 * The boxes are joined from 5 down to 1, the order DisplayEditBox fills them. For example,
	 * boxes 1200, 1000, 800, 600, 300 give "1200,1000,800,600,300". Range positions are sent plus
	 * one, so position 0 becomes "1". Exceptions are dropped without a message.
	 */
	private void goNewCpuPolicy(boolean nowFlag) {
		try{
			String nowClks;
			String nowVsel;
			
			nowClks = ((EditText) layoutPub.findViewById(R.id.cpuclk5)).getText().toString();
			nowClks += "," + ((EditText) layoutPub.findViewById(R.id.cpuclk4)).getText().toString();
			nowClks += "," + ((EditText) layoutPub.findViewById(R.id.cpuclk3)).getText().toString();
			nowClks += "," + ((EditText) layoutPub.findViewById(R.id.cpuclk2)).getText().toString();
			nowClks += "," + ((EditText) layoutPub.findViewById(R.id.cpuclk1)).getText().toString();
			
			nowVsel = ((EditText) layoutPub.findViewById(R.id.cpuvsel5)).getText().toString();
			nowVsel += "," + ((EditText) layoutPub.findViewById(R.id.cpuvsel4)).getText().toString();
			nowVsel += "," + ((EditText) layoutPub.findViewById(R.id.cpuvsel3)).getText().toString();
			nowVsel += "," + ((EditText) layoutPub.findViewById(R.id.cpuvsel2)).getText().toString();
			nowVsel += "," + ((EditText) layoutPub.findViewById(R.id.cpuvsel1)).getText().toString();
						
			//적용
			OSCR.ExecuteCPUScript(true, 
					nowClks, 
					nowVsel, 
					CpuScalingMethodIdx+"", 
					(CpuScalingRangeMinIdx+1)+"", 
					(CpuScalingRangeMaxIdx+1)+"", 
					nowFlag);
		} catch (Exception e){

		}
	}	

	/**
	 * Also fired by the setSelection calls in OverClockDialog and DisplayEditBox, so the field
	 * follows programmatic changes too.
	 */
	private class SpinnerOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			CpuScalingMethodIdx = position;
		}

		public void onNothingSelected(AdapterView<?> parent) {
		}
	}
	
	/**
	 * Stores the minimum range position passed to the script.
	 */
	private class Spinner1OnItemSelectedListener implements AdapterView.OnItemSelectedListener {
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			CpuScalingRangeMinIdx = position;
		}

		public void onNothingSelected(AdapterView<?> parent) {
		}
	}

	/**
	 * Stores the maximum range position passed to the script.
	 */
	private class Spinner2OnItemSelectedListener implements AdapterView.OnItemSelectedListener {
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			CpuScalingRangeMaxIdx = position;
		}

		public void onNothingSelected(AdapterView<?> parent) {
		}
	}
	
	private class SpinnerCpuOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
		public void onItemSelected(AdapterView<?> parent, View view,
				int position,long id) {
				// Position 0 loads nothing. Every other position, including the SD entry, refills
				// the boxes and resets the spinners through SetPreset.
				if (position>0)
					SetPreset(position);
		}
		public void onNothingSelected(AdapterView<?> parent) {
		}
	}

}
