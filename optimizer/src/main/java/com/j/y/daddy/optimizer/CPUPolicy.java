/*
 * Reads the cpu0 cpufreq values from sysfs (current minimum, maximum and governor, plus the
 * available frequencies and governors), fills three spinners on the supplied layout with them,
 * preselects the current values and shows the layout in an AlertDialog. Each of the two apply
 * buttons calls setCpuPolicy with a different flag. setCpuPolicy turns the chosen labels back into
 * kHz strings, rejects a minimum above the maximum and asks for confirmation. It then hands the
 * governor, the limits and the flag to OptimizeScripts.ExecuteCPUPolicyOnlyScript. CPUPolicyDialog
 * must run first, because it assigns the spinner fields that setCpuPolicy and its listener read.
 */
package com.j.y.daddy.optimizer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

public class CPUPolicy {

	private Spinner scalminspinner;
	private Spinner scalmaxspinner;
	private Spinner scalgovspinner;

	private String newScalMinValue;
	private String newScalMaxValue;
	private int scalminindex;
	private int scalmaxindex;
	private int scalgovindex;
	/**
	 * The label unit and divisor work as a pair: a sysfs value of 1512000 kHz is shown as
	 * "1512Mhz", and setCpuPolicy strips these three characters and multiplies by the same 1000 to
	 * reverse it.
	 */
	private static String scalDisplayUnit = "Mhz";
	private static int scalDevideNum = 1000;

	private OptimizeScripts OSCR = null;
	/**
	 * Static, so every constructor call overwrites it for all instances.
	 */
	private static Context currActivity = null;
	private View layoutPub = null;

	/**
	 * Holds the apply mode so that the confirmation listener in setCpuPolicy can still read it
	 * after that method returns.
	 */
	private boolean NowFlag = false;

	public CPUPolicy(Context parentAtv, View v) {
		layoutPub = v;
		currActivity = layoutPub.getContext();
		OSCR = new OptimizeScripts(currActivity);
	}

	public void CPUPolicyDialog() {
		try {
			// If the current value is not found in the available list, the index stays 0 and the
			// first entry is preselected.
			this.scalminindex = 0;
			this.scalmaxindex = 0;
			this.scalgovindex = 0;

			String SCALMIN = Main.OCOM
					.ExcuteProcessResult("cat /sys/devices/system/cpu/cpu0/cpufreq/scaling_min_freq");
			String SCALMAX = Main.OCOM
					.ExcuteProcessResult("cat /sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq");
			String SCALGOV = Main.OCOM
					.ExcuteProcessResult("cat /sys/devices/system/cpu/cpu0/cpufreq/scaling_governor");
			String SCALCLKStr = Main.OCOM
					.ExcuteProcessResult("cat /sys/devices/system/cpu/cpu0/cpufreq/scaling_available_frequencies");
			String SCALGOVStr = Main.OCOM
					.ExcuteProcessResult("cat /sys/devices/system/cpu/cpu0/cpufreq/scaling_available_governors");

			List<String> scalList = new ArrayList<String>();
			// Splitting on single spaces can leave empty pieces, which are skipped; idx counts
			// only kept entries, so it always matches the entry's position in scalList.
			String[] frequencies = SCALCLKStr.split(" ");
			int idx = 0;
			for (int i = 0; i < frequencies.length; i++) {
				if (!frequencies[i].trim().equals("")) {
					// Integer division truncates, so an available frequency of 1512500 shows as
					// "1512Mhz".
					long mhz = Long.parseLong(frequencies[i])
							/ CPUPolicy.scalDevideNum;
					scalList.add(mhz + CPUPolicy.scalDisplayUnit);
					// If a value appears more than once, the last matching position wins.
					if (frequencies[i].trim().equals(SCALMIN)) {
						scalminindex = idx;
					}
					if (frequencies[i].trim().equals(SCALMAX)) {
						scalmaxindex = idx;
					}
					idx++;
				}
			}

			// The min and max spinners share scalList but each gets its own adapter.
			scalminspinner = (Spinner) layoutPub.findViewById(R.id.scalminspinner);
			ArrayAdapter<String> adapterArr1 = new ArrayAdapter<String>(
					currActivity, android.R.layout.simple_spinner_item, scalList);
			adapterArr1
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			scalminspinner.setAdapter(adapterArr1);

			scalmaxspinner = (Spinner) layoutPub.findViewById(R.id.scalmaxspinner);
			ArrayAdapter<String> adapterArr2 = new ArrayAdapter<String>(
					currActivity, android.R.layout.simple_spinner_item, scalList);
			adapterArr2
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			scalmaxspinner.setAdapter(adapterArr2);

			List<String> scalgovList = new ArrayList<String>();
			String[] governors = SCALGOVStr.split(" ");
			idx = 0;
			for (int i = 0; i < governors.length; i++) {
				if (!governors[i].trim().equals("")) {
					scalgovList.add(governors[i]);
					if (governors[i].trim().equals(SCALGOV)) {
						scalgovindex = idx;
					}
					idx++;
				}
			}
			scalgovspinner = (Spinner) layoutPub.findViewById(R.id.scalgovspinner);
			ArrayAdapter<String> adapterArr3 = new ArrayAdapter<String>(
					currActivity, android.R.layout.simple_spinner_item,
					scalgovList);
			adapterArr3
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			scalgovspinner.setAdapter(adapterArr3);

			// Selections are applied only after all three adapters are set, because an index
			// refers to the adapter's entries.
			scalminspinner.setSelection(scalminindex);
			scalmaxspinner.setSelection(scalmaxindex);
			scalgovspinner.setSelection(scalgovindex);

			AlertDialog.Builder builder = new AlertDialog.Builder(currActivity);
			// a dialog opened before on this object still holds the view
			if (layoutPub.getParent() != null)
				((ViewGroup) layoutPub.getParent()).removeView(layoutPub);
			builder.setView(layoutPub);
			final AlertDialog dialog = builder.create();
			dialog.setTitle(currActivity.getString(R.string.overclockdialog));
			// The first button applies with nowFlag true. The third button applies with false, but
			// only when Main.OCOM.CheckSD() returns true; otherwise it shows an alert.
			dialog.setButton(currActivity
					.getString(R.string.oktemp), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					setCpuPolicy(true);
				}
			});
			dialog.setButton3(currActivity.getString(R.string.okfix), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (Main.OCOM.CheckSD()) {
						setCpuPolicy(false);
					} else {
						Main.OCOM.showAlert(currActivity.getString(R.string.sdcardnotready));
					}
				}
			});
			dialog.setButton2(currActivity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			
			dialog.show();
		} catch (Exception e) {
			// Any failure, for example a NumberFormatException from a non-numeric frequency, is
			// logged and shown to the user instead of being thrown.
			Log.d(currActivity.getString(R.string.logerrtag), e.toString());
			Main.OCOM.showAlert(e.toString());
		}
	}

	private void setCpuPolicy(boolean nowFlag) {
		NowFlag = nowFlag;
		try {
			String msg = "";
			if (nowFlag) {
				// The two modes differ here only in the confirmation text; the flag itself is
				// passed on later.
				msg = currActivity.getString(R.string.messsage_02);
			} else {
				msg = currActivity.getString(R.string.messsage_03);
			}

			String minString = scalminspinner.getSelectedItem().toString();
			String maxString = scalmaxspinner.getSelectedItem().toString();

			// Reverses the display label, for example "1512Mhz" → "1512" → 1512 × 1000 →
			// "1512000". A truncated entry such as 1512500 comes back as 1512000.
			newScalMinValue = ""
					+ Long.parseLong(minString.substring(
							0,
							minString.length()
									- CPUPolicy.scalDisplayUnit
											.length()))
					* CPUPolicy.scalDevideNum;
			newScalMaxValue = ""
					+ Long.parseLong(maxString.substring(
							0,
							maxString.length()
									- CPUPolicy.scalDisplayUnit
											.length()))
					* CPUPolicy.scalDevideNum;

			// Equal minimum and maximum pass this check; only min > max is refused.
			if (Long.parseLong(newScalMinValue) > Long
					.parseLong(newScalMaxValue)) {
				Main.OCOM.showAlert(R.string.cpupolicyalert1);
			} else {

				new AlertDialog.Builder(currActivity)
						.setTitle("CPU Policy")
						.setMessage(msg)
						.setPositiveButton(
								currActivity.getString(R.string.ok),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										// Reads the governor spinner and the fields at click time,
										// so the values passed are the ones in place when the user
										// confirms.
										OSCR.ExecuteCPUPolicyOnlyScript(
												true,
												scalgovspinner
														.getSelectedItem()
														.toString(),
												newScalMinValue,
												newScalMaxValue, NowFlag,
												true, false);
									}
								})
						.setNegativeButton(
								currActivity.getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										dialog.dismiss();
									}
								}).show();
			}
		} catch (Exception e) {
			// Covers, among other cases, an empty spinner whose getSelectedItem() gives null.
			Log.d(currActivity.getString(R.string.logerrtag), e.toString());
			Main.OCOM.showAlert(e.toString());
		}
	}
}
