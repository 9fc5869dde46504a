/*
 * Shows a dialog for editing three CPU clock and voltage-select pairs and a scaling governor, then
 * applies them through a root shell. OverClockDialog reads /proc/overclock/mpu_opps and the
 * current governor, fills the edit boxes and spinner inside layoutPub, and shows the dialog. Its
 * buttons call setCpuPolicy, which checks the six boxes and asks for confirmation before
 * goNewCpuPolicy runs. goNewCpuPolicy fills an asset script template and runs it with su; for the
 * fixed choice, after success, it also rewrites the bootmenu overclock.conf with sed. The spinner
 * listener and the button handlers share state through the CpuScalingMethodIdx and NowFlag fields.
 */
package com.j.y.daddy.optimizer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;

public class CPUSettingsBootMenu {
	/**
	 * Static and set from the view's context in the constructor, so the most recently constructed
	 * instance decides the context for every instance.
	 */
	private static Context currActivity = null;
	private OptimizeScripts OSCR = null;
	/**
	 * Dialog content view holding the six edit boxes and the spinner; every read and write of
	 * those widgets goes through it, and it is reused each time the dialog opens.
	 */
	private View layoutPub = null;
	/**
	 * Spinner position: 0 ondemand, 1 interactive, 2 conservative, as matched in OverClockDialog;
	 * any other governor text keeps the previous value.
	 */
	private int CpuScalingMethodIdx = 0;
	/**
	 * Nothing in this class changes the range indexes; they are passed plus one, so the script
	 * gets "1" and "3".
	 */
	private int CpuScalingRangeMinIdx = 0;
	private int CpuScalingRangeMaxIdx = 2;
	/**
	 * Holds the button choice so the confirmation listener can read it later; true means apply now
	 * only, false means also write the boot config.
	 */
	private boolean NowFlag = false;
	private Spinner spinner;
	private String[] BuffCpuClk;
	private String[] BuffCpuVsel;
	/**
	 * Set when the overclock proc entry is missing or unreadable; it skips filling the edit boxes
	 * and raises an alert after the dialog is shown.
	 */
	private boolean NotOver = false;

	public CPUSettingsBootMenu(Context context, View vw) {
		layoutPub = vw;
		currActivity = layoutPub.getContext();
		OSCR = new OptimizeScripts(currActivity);
	}

	public void OverClockDialog() {
		try {
			BuffCpuClk = new String[3];
			BuffCpuVsel = new String[3];
			NotOver = false;
			String getBuff = "";
			try {
				// ls serves as an existence check: its output must equal the path exactly to go
				// on.
				getBuff = Main.OCOM.ExcuteProcessResult("ls /proc/overclock/mpu_opps");
				if (getBuff.toUpperCase().indexOf("NO SUCH") < 0) {
					if (getBuff.equals("/proc/overclock/mpu_opps")) {
						String[] getClkLine;
						String[] lineSplit;
						String[] colSplit;
						getBuff = Main.OCOM.ExcuteProcessResult("cat /proc/overclock/mpu_opps");
						if (getBuff.toUpperCase().indexOf("NO SUCH") < 0) {
							// Each line of mpu_opps must have at least four space-separated
							// columns; columns 1 and 3 are read as key=value pairs and shorter
							// lines are skipped.
							getClkLine = getBuff.split("\\n");
							if (getClkLine.length > 0) {
								BuffCpuClk = new String[3];
								BuffCpuVsel = new String[3];
								// Row i fills slot i, so the first row ends up in the clk3/vsel3
								// boxes through DisplayEditBox.
								for (int i = 0; i < getClkLine.length; i++) {
									lineSplit = getClkLine[i].split(" ");
									if (lineSplit.length >= 4) {
										colSplit = lineSplit[1].split("=");
										// Drops the last six characters of the value, e.g. a
										// column "rate=1000000000" gives "1000".
										BuffCpuClk[i] = colSplit[1].substring(0, colSplit[1]
												.length() - 6);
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
			} catch (Exception e) {
				// A parse failure only shows an alert prefixed "1:"; the dialog still opens, with
				// boxes filled from whatever slots were set.
				Main.OCOM.showAlert("1:" + e.toString());
			}
			// Display EditBoxes
			if (!NotOver)
				DisplayEditBox(BuffCpuClk, BuffCpuVsel);
			// Compared with equals, so the text must match a governor name exactly to change the
			// spinner position.
			getBuff = Main.OCOM.ExcuteProcessResult("cat /sys/devices/system/cpu/cpu0/cpufreq/scaling_governor");
			if (getBuff.equals("ondemand"))
				CpuScalingMethodIdx = 0;
			else if (getBuff.equals("interactive"))
				CpuScalingMethodIdx = 1;
			else if (getBuff.equals("conservative"))
				CpuScalingMethodIdx = 2;
			spinner = (Spinner) layoutPub.findViewById(R.id.cpuscalm);
			ArrayAdapter<CharSequence> adapter = ArrayAdapter
					.createFromResource(currActivity, R.array.cpuscalingmethoditem,
							android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);
			spinner.setSelection(CpuScalingMethodIdx);
			spinner.setOnItemSelectedListener(new SpinnerOnItemSelectedListener());
			AlertDialog.Builder builder = new AlertDialog.Builder(currActivity);
			// a dialog opened before on this object still holds the view
			if (layoutPub.getParent() != null)
				((ViewGroup) layoutPub.getParent()).removeView(layoutPub);
			builder.setView(layoutPub);
			AlertDialog dialog = builder.create();
			dialog.setTitle(currActivity.getString(R.string.overclockdialog));
			// The "oktemp" button passes true and the "okfix" button passes false; only the false
			// path also writes the boot menu config.
			dialog.setButton(currActivity.getString(R.string.oktemp),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							setCpuPolicy(true);
						}
					});
			dialog.setButton3(currActivity.getString(R.string.okfix),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							setCpuPolicy(false);
						}
					});
			dialog.setButton2(currActivity.getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			dialog.show();
			// Shown after dialog.show so the warning appears on top of the already open dialog.
			if (NotOver)
				Main.OCOM.showAlert(currActivity.getString(R.string.messsage_BA));
		} catch (Exception e) {
			Log.d(currActivity.getString(R.string.logerrtag), e.toString());
			Main.OCOM.showAlert("main: " + e.toString());
		}
	}

	// CPU Scaling Method list is selected
	private class SpinnerOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// Only stored here; goNewCpuPolicy reads it when the confirmation is accepted.
			CpuScalingMethodIdx = position;
		}

		public void onNothingSelected(AdapterView<?> parent) {
		}
	}

	/**
	 * Array order runs opposite to box numbers: index 0 goes to box 3, index 2 to box 1.
	 */
	private void DisplayEditBox(String[] CpuClk, String[] CpuVsel) {
		((EditText) layoutPub.findViewById(R.id.cpuclk3)).setText(CpuClk[0]);
		((EditText) layoutPub.findViewById(R.id.cpuclk2)).setText(CpuClk[1]);
		((EditText) layoutPub.findViewById(R.id.cpuclk1)).setText(CpuClk[2]);
		((EditText) layoutPub.findViewById(R.id.cpuvsel3)).setText(CpuVsel[0]);
		((EditText) layoutPub.findViewById(R.id.cpuvsel2)).setText(CpuVsel[1]);
		((EditText) layoutPub.findViewById(R.id.cpuvsel1)).setText(CpuVsel[2]);
	}

	// Check Value: only digits, as the values go into root shell commands
	private void setCpuPolicy(boolean nowFlag) {
		// Checks stop at the first failing box, clocks 3 to 1 then vsels 3 to 1; errMsg keeps the
		// string resource id for that box.
		boolean goFlag = true;
		int errMsg = 0;
		// Check Clk
		if (!((EditText) layoutPub.findViewById(R.id.cpuclk3)).getText().toString().matches("[0-9]+")) {
			goFlag = false;
			errMsg = R.string.messsage_06;
		} else if (!((EditText) layoutPub.findViewById(R.id.cpuclk2)).getText().toString()
				.matches("[0-9]+")) {
			goFlag = false;
			errMsg = R.string.messsage_07;
		} else if (!((EditText) layoutPub.findViewById(R.id.cpuclk1)).getText().toString()
				.matches("[0-9]+")) {
			goFlag = false;
			errMsg = R.string.messsage_08;
		}
		// Check Vsel
		if (goFlag) {
			if (!((EditText) layoutPub.findViewById(R.id.cpuvsel3)).getText().toString()
					.matches("[0-9]+")) {
				goFlag = false;
				errMsg = R.string.messsage_11;
			} else if (!((EditText) layoutPub.findViewById(R.id.cpuvsel2)).getText().toString()
					.matches("[0-9]+")) {
				goFlag = false;
				errMsg = R.string.messsage_12;
			} else if (!((EditText) layoutPub.findViewById(R.id.cpuvsel1)).getText().toString()
					.matches("[0-9]+")) {
				goFlag = false;
				errMsg = R.string.messsage_13;
			}
		}

		if (goFlag) {
			try {
				String msg = "";
				// The parameter is copied into the field because the listener below runs after
				// this method returns.
				NowFlag = nowFlag;
				if (NowFlag)
					msg = currActivity.getString(R.string.messsage_02);
				else
					msg = currActivity.getString(R.string.messsage_03);

				new AlertDialog.Builder(currActivity).setTitle("Policy of CPU")
						.setMessage(msg)
						.setPositiveButton(currActivity.getString(R.string.ok),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Nothing is applied unless the user accepts this second
										// dialog; cancel only dismisses it.
										goNewCpuPolicy(NowFlag);
									}
								})
						.setNegativeButton(currActivity.getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								}).show();
			} catch (Exception e) {
			}
		} else
			Main.OCOM.showAlert(errMsg);
	}

	private void goNewCpuPolicy(boolean nowFlag) {
		try {
			String nowClks = "";
			String nowVsel = "";
			int scalVal = CpuScalingMethodIdx;
			boolean rstFlag = false;
			// Builds "clk3,clk2,clk1", e.g. "1000,800,600"; both later methods split on commas,
			// and the digits-only check guarantees three non-empty parts.
			nowClks = ((EditText) layoutPub.findViewById(R.id.cpuclk3)).getText().toString();
			nowClks += ","
					+ ((EditText) layoutPub.findViewById(R.id.cpuclk2)).getText().toString();
			nowClks += ","
					+ ((EditText) layoutPub.findViewById(R.id.cpuclk1)).getText().toString();
			nowVsel = ((EditText) layoutPub.findViewById(R.id.cpuvsel3)).getText().toString();
			nowVsel += ","
					+ ((EditText) layoutPub.findViewById(R.id.cpuvsel2)).getText().toString();
			nowVsel += ","
					+ ((EditText) layoutPub.findViewById(R.id.cpuvsel1)).getText().toString();
			// the script's scaling value runs opposite to the spinner order for indexes 0 and 2
			if (CpuScalingMethodIdx == 0)
				scalVal = 2;
			else if (CpuScalingMethodIdx == 2)
				scalVal = 0;
			// Example: spinner index 0 (ondemand) sends scaling "2", with range "1" and "3" from
			// the default indexes.
			rstFlag = executeCPUScript(nowClks, nowVsel, "" + scalVal, ""
					+ (CpuScalingRangeMinIdx + 1), ""
					+ (CpuScalingRangeMaxIdx + 1));
			// The boot config is written only after the script step reports success and only for
			// the fixed button.
			if (rstFlag) {
				if (!nowFlag) {
					applyBootMenuConfig(nowClks, nowVsel, scalVal);
				}
			}
		} catch (Exception e) {
			Log.d(currActivity.getString(R.string.logerrtag), e.toString());
			Main.OCOM.showAlert(e.toString());
		}
	}

	// apply boot menu profile
	private void applyBootMenuConfig(String Clks, String Vsels, int ScalIdx) throws Exception {
		String cfgFile = "";
		String[] pClksArr;
		String[] pVselsArr;
		DataOutputStream os = null;
		try {
			// The file must already exist; each sed only rewrites lines whose key is already
			// present and adds none.
			cfgFile = "/system/bootmenu/config/overclock.conf";
			pClksArr = Clks.split(",");
			pVselsArr = Vsels.split(",");
			File f = new File(cfgFile);
			if (!f.exists()) {
				Main.OCOM.showAlert(R.string.etc_msg_F02);
				return;
			}
			Process p = Runtime.getRuntime().exec("su");
			os = new DataOutputStream(p.getOutputStream());
			// /system is remounted read-write before the script removal and the config edits that
			// follow.
			os.writeBytes("mount -o rw,remount /system /system\n");
			os.writeBytes("/system/xbin/busybox rm -f " + Common.SCRIPT_DIR_PATH
					+ "/03.cpupolicy.sh\n");
			// Each sed replaces the key and the rest of its line with the key and new value; the
			// enable and load_all lines are set to 1.
			os.writeBytes("/system/xbin/busybox sed -i \"s/enable.*/enable 1/g\" " + cfgFile
					+ "\n");
			os.writeBytes("/system/xbin/busybox sed -i \"s/load_all.*/load_all 1/g\" " + cfgFile
					+ "\n");
			os.writeBytes("/system/xbin/busybox sed -i \"s/scaling.*/scaling " + ScalIdx + "/g\" "
					+ cfgFile + "\n");
			// Reversed indexes line up box numbers with config keys: clk1 gets the cpuclk1 box
			// value held at index 2.
			os.writeBytes("/system/xbin/busybox sed -i \"s/clk1.*/clk1 " + pClksArr[2] + "/g\" "
					+ cfgFile + "\n");
			os.writeBytes("/system/xbin/busybox sed -i \"s/clk2.*/clk2 " + pClksArr[1] + "/g\" "
					+ cfgFile + "\n");
			os.writeBytes("/system/xbin/busybox sed -i \"s/clk3.*/clk3 " + pClksArr[0] + "/g\" "
					+ cfgFile + "\n");
			os.writeBytes("/system/xbin/busybox sed -i \"s/vsel1.*/vsel1 " + pVselsArr[2] + "/g\" "
					+ cfgFile + "\n");
			os.writeBytes("/system/xbin/busybox sed -i \"s/vsel2.*/vsel2 " + pVselsArr[1] + "/g\" "
					+ cfgFile + "\n");
			os.writeBytes("/system/xbin/busybox sed -i \"s/vsel3.*/vsel3 " + pVselsArr[0] + "/g\" "
					+ cfgFile + "\n");
			// exit closes the su shell so waitFor can return; waitFor blocks the calling thread
			// until then.
			os.writeBytes("exit\n");
			os.flush();
			p.waitFor();
			os.close();
		} catch (Exception e) {
			Log.d(currActivity.getString(R.string.logerrtag), "cpu: " + e.toString());
			Main.OCOM.showAlert(e.toString());
		} finally {
			try {
				if (os != null)
					os.close();
			} catch (Exception ignored) {
			}
		}
	}

	// Create and run CPU script
	private boolean executeCPUScript(String Clks, String Vsels, String Scal, String ScalMin,
			String ScalMax) {
		boolean rstFlag = false;
		// The filled script is written to the app's data directory under the same name as the
		// asset.
		String dataDir = Common.DataRootPath + "/data/" + Common.PkgName + "/";
		Process p = null;
		DataOutputStream os = null;
		AssetManager am = currActivity.getAssets();
		try {
			// Template read from assets; ScriptFileName[2] names both the asset and the output
			// file.
			InputStream is = am.open("MOFScripts/MB525/" + Common.ScriptFileName[2]);
			String sFileTxt = "";
			String[] pClksArr;
			String[] pVselsArr;
			sFileTxt = Main.OCOM.getProcessReturnString(is);
			pClksArr = Clks.split(",");
			pVselsArr = Vsels.split(",");
			// replace
			sFileTxt = sFileTxt.replaceAll("<SCALING_VALUE>", Scal);
			sFileTxt = sFileTxt.replaceAll("<CPU_MAXCLK_VALUE>", pClksArr[0]);
			sFileTxt = sFileTxt.replaceAll("<CPU_CLK2_VALUE>", pClksArr[1]);
			sFileTxt = sFileTxt.replaceAll("<CPU_CLK1_VALUE>", pClksArr[2]);
			sFileTxt = sFileTxt.replaceAll("<CPU_MAXVSEL_VALUE>", pVselsArr[0]);
			sFileTxt = sFileTxt.replaceAll("<CPU_VSEL2_VALUE>", pVselsArr[1]);
			sFileTxt = sFileTxt.replaceAll("<CPU_VSEL1_VALUE>", pVselsArr[2]);
			sFileTxt = sFileTxt.replaceAll("<CPU_SCMIN_VALUE>", ScalMin);
			sFileTxt = sFileTxt.replaceAll("<CPU_SCMAX_VALUE>", ScalMax);
			// Any earlier copy is removed before writing, and the new copy is removed again after
			// the shell returns.
			File f = new File(dataDir + Common.ScriptFileName[2]);
			if (f.exists())
				f.delete();
			FileOutputStream fos = new FileOutputStream(f);
			OutputStreamWriter osw = new OutputStreamWriter(fos);
			BufferedWriter bw = new BufferedWriter(osw);
			bw.write(sFileTxt + "\n");
			bw.close();
			osw.close();
			fos.close();
			p = Runtime.getRuntime().exec("su");
			os = new DataOutputStream(p.getOutputStream());
			os.writeBytes("mount -o rw,remount /system /system\n");
			// Marks the written script executable before running it with /system/bin/sh in the
			// same su session.
			os.writeBytes("/system/xbin/busybox chmod 755 " + dataDir
					+ Common.ScriptFileName[2] + "\n");
			os.writeBytes("/system/bin/sh " + dataDir + Common.ScriptFileName[2] + " \n");
			os.writeBytes("exit\n");
			os.flush();
			p.waitFor();
			os.close();
			// Success is recorded once waitFor returns without an exception; the process exit
			// value is not read.
			rstFlag = true;
			if (f.exists())
				f.delete();
		} catch (IOException e) {
			rstFlag = false;
			Log.d(currActivity.getString(R.string.logerrtag), "cpu: " + e.toString());
			Main.OCOM.showAlert(e.toString());
		} catch (Exception e) {
			rstFlag = false;
			Log.d(currActivity.getString(R.string.logerrtag), "cpu: " + e.toString());
			Main.OCOM.showAlert(e.toString());
		} finally {
			try {
				if (os != null)
					os.close();
			} catch (Exception ignored) {
			}
		}
		// A result alert follows on both paths, so a failure shows both the exception text and the
		// failure message.
		if (rstFlag)
			Main.OCOM.showAlert(currActivity.getString(R.string.messsage_AA));
		else
			Main.OCOM.showAlert(currActivity.getString(R.string.messsage_AB));
		return rstFlag;
	}
}
