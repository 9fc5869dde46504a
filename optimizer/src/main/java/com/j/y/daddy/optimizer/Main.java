/*
 * Main menu activity of the optimizer. onCreate builds the Common, OptimizeSystem and FileCommon
 * helpers into static fields that other classes read as Main.OCOM, Main.OSYS and Main.FCOM, plus
 * an OptimizeThread for long jobs, and then runs the start checks. A tapped row is dispatched by
 * its position. Most jobs first ask for a confirmation or a choice through choose or confirm and
 * then call OSYS, OCOM or OTHR, while others open an activity or a settings dialog. Each onCreate
 * replaces the helpers with ones built on the new Main.
 */
package com.j.y.daddy.optimizer;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * The app's start: creates the shared helpers, runs the start checks and lists every job; choosing
 * a job hands it to the code that does it.
 */
public class Main extends ListActivity {

	/**
	 * Static so that code without a Main reference, such as OptimizeFramework, reaches the
	 * helpers; they stay null until the first onCreate.
	 */
	public static Common OCOM = null;
	public static OptimizeSystem OSYS = null;
	public static FileCommon FCOM = null;

	/**
	 * Static for goRecoveryUpdaterDialog, which is static and needs a Context for its dialog; it
	 * holds the last Main created.
	 */
	private static Context currActivity = null;
	private OptimizeThread OTHR = null;
	/**
	 * Row titles. A row's position both indexes this array and picks the switch case, so
	 * R.array.main_menu must keep the order of cases 0 to 59.
	 */
	private String[] menu;
	/**
	 * Belongs to this instance and starts false, so it is not read back from the phone.
	 */
	private boolean flashOn = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		currActivity = this;
		OCOM = new Common(this);
		OSYS = new OptimizeSystem(this);
		FCOM = new FileCommon();
		OTHR = new OptimizeThread(this);

		setTitle(getString(R.string.main_title) + " (v" + Common.VersionStr + ")");
		menu = getResources().getStringArray(R.array.main_menu);
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, menu));

		// Runs last, once every helper and the list exist, since the checks call OCOM, OTHR and
		// OptimizeUpdater.
		startChecks();
	}

	// root, busybox, installed scripts, free space, phone and firmware, then the update notices
	private void startChecks() {
		// The busybox, script and system checks run only with root. When busybox is missing, it is
		// installed on OTHR's thread instead of being checked.
		if (OCOM.rootCheck()) {
			if (OCOM.checkBusyBox()) OCOM.busyboxZoptCheck(Common.BusyBoxFilePath);
			else OTHR.BusyBoxFirstInstallThread();
			OCOM.installCheck();
			OCOM.firstSystemCheck();
		} else {
			OCOM.showAlert(R.string.main_noroot);
		}
		// An unsupported model or maker gets the alert and skips the firmware check; only a
		// supported phone on custom or XT720 MIUI firmware is warned.
		if (!OCOM.CheckPhoneModel() || !OCOM.CheckPhoneManufacturer()) OCOM.showAlert(R.string.main_notsupported);
		else if (OCOM.checkCustomFirmware() || OCOM.checkXT720MIUI()) OCOM.CustomFirmwareDontUse();

		// The update and notice steps run whether or not root or the phone checks passed.
		OptimizeUpdater upd = new OptimizeUpdater(this);
		upd.CheckPreviousAPK();
		upd.AutoBackupResultMain();
		upd.AutoUpdateMain();
		upd.firstMessagePop();
		if (!OCOM.CheckSubPack()) upd.SubPackNotice();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The row's title is reused as the title of its dialog.
		final String tit = menu[position];
		switch (position) {
		// Position 0 reruns the start checks on demand.
		case 0: startChecks(); break;
		case 1: OCOM.SystemInformation(); break;
		case 2: oneClickInstall(tit); break;
		// Confirmed jobs are handed to OTHR, which runs them on its worker thread.
		case 3: confirm(tit, (d, w) -> OTHR.ExecuteOneClickInstallPublicThread(true)); break;
		case 4: confirm(tit, (d, w) -> OTHR.ExecuteOneClickRemoveThread()); break;
		case 5: confirm(tit, (d, w) -> OTHR.ExecuteOneClickUpdateThread(true)); break;
		case 6: overClock(); break;
		case 7: new CPUPolicy(this, inflate(R.layout.cpupolicy)).CPUPolicyDialog(); break;
		case 8: new DalvikHeapSize(this, inflate(R.layout.dalvikheapsize)).DalvikHeapSizeDialog(); break;
		case 9: startActivity(new Intent(this, BuildPropManager.class)); break;
		case 10:
			final String[] lcd = getResources().getStringArray(R.array.lcd_density_values);
			// w is the tapped index, so lcd[w] is the density string that was shown.
			choose(tit, lcd, (d, w) -> OSYS.LCDDensityChange(lcd[w], true, true));
			break;
		case 11:
			new AlertDialog.Builder(this).setTitle(tit).setMessage(R.string.main_confirm)
			.setPositiveButton(R.string.okapply, (d, w) -> OSYS.HomeLauncherDelaySetting("0", true, true))
			.setNeutralButton(R.string.main_remove, (d, w) -> OSYS.HomeLauncherDelaySetting("1", true, true))
			.setNegativeButton(R.string.cancel, null).show();
			break;
		// position 0 removes the settings (jobflag 0); preset n is jobflag n + 1
		case 12: choose(tit, getResources().getStringArray(R.array.optmize3g_menu), (d, w) -> OSYS.Optimize3GSetting(w == 0 ? 0 : w + 1, true, true)); break;
		// a patched egl.cfg is set back to the stock first line
		case 13: confirm(tit, (d, w) -> OSYS.Execute3DPatch(OSYS.check3DPatch() ? "0 0" : getString(R.string.V_3D_PATCH), true, true, true)); break;
		// The title shows the current media key setting, and the tapped index w is passed as the
		// new one.
		case 14: choose(tit + " (" + OSYS.getMediaKey() + ")", getResources().getStringArray(R.array.mediakeyarr), (d, w) -> OSYS.MediaKeyChange(w, true, true)); break;
		case 15: confirm(tit, (d, w) -> OTHR.ExcuteDalvikCacheDeleteThread(true)); break;
		case 16:
			// With no font files, the row does nothing and shows no alert; the framework, nandroid
			// and CWM lists act the same way.
			final String[] fonts = FCOM.getFontsFiles(this, OCOM).toArray(new String[0]);
			if (fonts.length > 0) choose(tit, fonts, (d, w) -> OTHR.ExcuteFontsChangeThread(fonts[w], true));
			break;
		case 17: new FontUserChange(this, inflate(R.layout.fontuserchange)).FontUserChangeDialog(); break;
		case 18: new BootAniUserChange(this, inflate(R.layout.bootanichange)).BootAniUserChangeDialog(); break;
		case 19: new PowerOffAniUserChange(this, inflate(R.layout.bootanichange)).PowerOffAniUserChangeDialog(); break;
		case 20:
			// 1: QUAI firmware, 2: Android 2.3, other builds use the default framework folder
			final int ver = OCOM.checkQUAI() ? 1 : (Common.BuildVersion == 23 ? 2 : 0);
			// ver goes to both the file list and the thread, and the thread picks the same SD
			// folder from it, so the chosen name is looked for where it was listed.
			final String[] frames = FCOM.getFrameworkFiles(this, OCOM, ver).toArray(new String[0]);
			if (frames.length > 0) choose(tit, frames, (d, w) -> OTHR.ExecuteStatusbarChangeThread(ver, frames[w], true));
			break;
		case 21: new FrameworkUserChange(this, inflate(R.layout.frameworkuserchange)).FrameworkUserChangeDialog(); break;
		case 22: new DialerUserChange(this, inflate(R.layout.dialeruserchange)).DialerUserChangeDialog(); break;
		case 23: startActivity(new Intent(this, SystemAppsManager.class).putExtra("mode", "Basic")); break;
		case 24:
			// When CheckExpertFeatures is true, the expert notice is shown in place of the
			// manager.
			if (OCOM.CheckExpertFeatures("[M24]")) OCOM.ExpertFeaturesInfo(R.string.expert_title, R.string.expert_msg);
			else startActivity(new Intent(this, SystemAppsManager.class).putExtra("mode", "Expert"));
			break;
		// Each pack row passes whether the phone can take that pack, plus its title, pack file
		// name, file array and folder array.
		case 25: servicePack(OCOM.isRadioPosible(), R.string.pack_radio_title, R.string.pack_radio_file, R.array.radiofiles, R.array.radiodirs); break;
		case 26: servicePack(OCOM.isBluetoothPosible(), R.string.pack_bluetooth_title, R.string.pack_bluetooth_file, R.array.bluetoothfiles, R.array.bluetoothdirs); break;
		case 27: servicePack(OCOM.isDMBPosible(), R.string.pack_dmb_title, R.string.pack_dmb_file, R.array.dmbfiles, R.array.dmbdirs); break;
		case 28: servicePack(OCOM.isDRMPosible(), R.string.pack_phone_title, R.string.pack_phone_file, R.array.phonefiles, R.array.phonedirs); break;
		case 29: OSYS.MmsMoveToDataConfirm(); break;
		case 30:
			// A nonzero checkAPP2SD shows the main_app2sd_active alert instead of the confirm.
			if (OSYS.checkAPP2SD() != 0) OCOM.showAlert(R.string.main_app2sd_active);
			else confirm(tit, (d, w) -> OSYS.ExecuteAPP2SD(true));
			break;
		case 31: multiTouch(tit); break;
		case 32: confirm(tit, (d, w) -> OSYS.ExecuteMultiTouchPatchRemove(true)); break;
		case 33: confirm(tit, (d, w) -> OSYS.ExecuteMMCPatch(true)); break;
		case 34: confirm(tit, (d, w) -> OSYS.ExecuteMMCPatchRemove(true)); break;
		case 35:
			// ExecuteDSIPatch takes its modules from assets ModulePatch/DSI/<model>, held for these two
			if (Common.PhoneModel.equalsIgnoreCase(Common.PhoneModelXT720) || Common.PhoneModel.equalsIgnoreCase(Common.PhoneModelA853)) confirm(tit, (d, w) -> OSYS.ExecuteDSIPatch(true));
			else OCOM.showAlert(R.string.main_notsupported);
			break;
		case 36: confirm(tit, (d, w) -> OSYS.ExecuteDSIPatchRemove(true)); break;
		case 37:
			if (OCOM.isDSPPatchPosible()) confirm(tit, (d, w) -> OTHR.GoDSPPatchRestoreThread(R.string.dsp_pack_file, true));
			else OCOM.showAlert(R.string.main_notsupported);
			break;
		case 38:
			// Cases 38 to 40 need their sub pack; without it, only the subpacknotinstall alert is
			// shown.
			if (OCOM.CheckOpenRecoverySubPack()) confirm(tit, (d, w) -> OTHR.ExcuteOpenRecoveryInstallThread(true));
			else OCOM.showAlert(R.string.subpacknotinstall);
			break;
		case 39:
			if (OCOM.CheckBootMenuSubPack()) confirm(tit, (d, w) -> OTHR.ExcuteBootMenuInstallThread(true));
			else OCOM.showAlert(R.string.subpacknotinstall);
			break;
		case 40:
			if (OCOM.CheckRazrIcsKernelModulesSubPack()) confirm(tit, (d, w) -> OTHR.ExcuteRazrKernelModulesInstallThread(true));
			else OCOM.showAlert(R.string.subpacknotinstall);
			break;
		case 41: OCOM.goRecoveryBackupConfirmOLD(tit, getString(R.string.main_confirm)); break;
		case 42:
			final String[] nandroids = FCOM.getNandroidBackupDirs(this, OCOM).toArray(new String[0]);
			if (nandroids.length > 0) choose(tit, nandroids, (d, w) -> OCOM.goRecoveryRestoreConfirm(nandroids[w], R.string.main_restore, R.string.main_confirm));
			break;
		case 43:
			if (OCOM.checkBootMenu()) {
				// OK passes "0" and the backup-and-wipe button passes "1" to goCWMBackup; without
				// the boot menu, only the E03 alert is shown.
				new AlertDialog.Builder(this).setTitle(tit).setMessage(R.string.main_confirm)
				.setPositiveButton(R.string.ok, (d, w) -> OCOM.goCWMBackup("0"))
				.setNeutralButton(R.string.main_backup_wipe, (d, w) -> OCOM.goCWMBackup("1"))
				.setNegativeButton(R.string.cancel, null).show();
			} else {
				OCOM.showAlert(R.string.etc_msg_E03);
			}
			break;
		case 44:
			final String[] cwms = FCOM.getCWMBackupDirs(this, OCOM).toArray(new String[0]);
			if (cwms.length > 0) choose(tit, cwms, (d, w) -> OCOM.goCWMRestoreConfirm(cwms[w], R.string.main_restore, R.string.main_confirm));
			break;
		case 45: new ApplyUpdateFileDialog(this, inflate(R.layout.applyupdatefile), "OPEN").ApplyUpdateFileSelectDialog(); break;
		case 46: new ApplyUpdateFileDialog(this, inflate(R.layout.applyupdatefile), "CWM").ApplyUpdateFileSelectDialog(); break;
		case 47: OCOM.goRebootConfirm(tit, getString(R.string.main_confirm)); break;
		case 48: OCOM.goHotRebootConfirm(tit, getString(R.string.main_confirm)); break;
		case 49: OCOM.goRecoveryBootConfirm(tit, getString(R.string.main_confirm)); break;
		case 50: OCOM.goBootMenuBootConfirm(tit, getString(R.string.main_confirm), "bootmenu"); break;
		case 51: confirm(tit, (d, w) -> OTHR.ExcuteSafeRebootThread()); break;
		case 52:
			// Toggled before the call, so the first tap turns the flash on.
			flashOn = !flashOn;
			OCOM.flashOnOff(flashOn);
			OCOM.showAlert(flashOn ? R.string.main_flash_on : R.string.main_flash_off);
			break;
		case 53: startActivity(new Intent(this, SmsBackup.class).putExtra("target", "SMS")); break;
		case 54: startActivity(new Intent(this, SmsBackup.class).putExtra("target", "CALLLOG")); break;
		case 55: startActivity(new Intent(this, FileExplorer.class)); break;
		case 56: new PopUpDialog(this, inflate(R.layout.popupdialog)).Show(); break;
		case 57: OCOM.goBrowser(getString(R.string.link_help)); break;
		case 58: OCOM.goMarket(Common.PkgName); break;
		case 59: OCOM.ExpertFeaturesInfo(R.string.expert_title, R.string.expert_msg); break;
		}
	}

	// the phone's CPU presets; preset w is handed on with its clock and vsel lists
	private void oneClickInstall(String tit) {
		// Default arrays for any model other than the XT800W and A853.
		int disp = R.array.CPU_CLOCK_DISPLAY, clk = R.array.CPU_CLOCK, vsel = R.array.CPU_VSEL;
		if (Common.PhoneModel.equalsIgnoreCase(Common.PhoneModelXT800W)) {
			disp = R.array.CPU_CLOCK_XT800W_DISPLAY; clk = R.array.CPU_CLOCK_XT800W; vsel = R.array.CPU_VSEL_XT800W;
		} else if (Common.PhoneModel.equalsIgnoreCase(Common.PhoneModelA853)) {
			disp = R.array.CPU_CLOCK_A853_DISPLAY; clk = R.array.CPU_CLOCK_A853; vsel = R.array.CPU_VSEL_A853;
		}
		String[] names = getResources().getStringArray(disp);
		final String[] clks = getResources().getStringArray(clk);
		final String[] vsels = getResources().getStringArray(vsel);
		// One preset per clock value, so the list length follows CPU_CLOCK, not the display array.
		String[] presets = new String[clks.length];
		// Shifting by one keeps tap w matched to clks[w] and vsels[w]. For example, with display
		// entries [none, A, B], w = 1 shows B and uses clks[1]. The display array needs at least
		// clks.length + 1 entries, or arraycopy throws.
		System.arraycopy(names, 1, presets, 0, presets.length);	// display item 0 is no preset
		choose(tit, presets, (d, w) -> OTHR.ExecuteOneClickInstallThread(true, w, clks[w], vsels[w]));
	}

	// OMAP4430 phones need the overclock module (cpu_control on 4.x); boot menu phones set it there
	private void overClock() {
		if (OCOM.CheckOmapp4430()) {
			// On 4.x (checkICS), the ICS module set is required, otherwise the older overclock
			// module; if it is missing, only the notinstalled alert is shown.
			if (OCOM.checkICS() ? OCOM.checkRazrIcsModules() : OCOM.checkRazrOverclockModule()) {
				if (OCOM.checkICS()) new CPUSettingsRAZRICS(this, inflate(R.layout.cpusettingsrazrics)).OverClockDialog();
				else new CPUSettingsRAZR(this, inflate(R.layout.cpusettingsrazr)).OverClockDialog();
			} else {
				OCOM.showAlert(R.string.main_notinstalled);
			}
		} else if (OCOM.checkBootMenu()) {
			new CPUSettingsBootMenu(this, inflate(R.layout.cpusettingsbootmenu)).OverClockDialog();
		} else {
			new CPUSettings(this, inflate(R.layout.cpusettings)).OverClockDialog();
		}
	}

	private void multiTouch(String tit) {
		// Each touch_points entry is parsed as an int, so the array must hold plain numbers, or
		// parseInt throws when an entry is tapped.
		final String[] points = getResources().getStringArray(R.array.touch_points);
		if (Common.PhoneModel.equalsIgnoreCase(Common.PhoneModelXT720)) {
			choose(tit, points, (d, w) -> OSYS.ExecuteMultiTouchPatchXT720(Integer.parseInt(points[w]), true));
		} else if (Common.PhoneModel.equalsIgnoreCase(Common.PhoneModelXT800W)) {
			choose(tit, points, (d, w) -> OSYS.ExecuteMultiTouchPatchXT800W(Integer.parseInt(points[w]), true));
		} else {
			// Other models get no point choice, only a confirm.
			confirm(tit, (d, w) -> OTHR.ExecuteTouchPatchThread(true, true));
		}
	}

	// remove (0) or restore (1) the files of a service pack, backed up under the pack's SD folder
	private void servicePack(boolean possible, final int titleId, final int packId, final int filesId, final int dirId) {
		// Both the pack's own check and isRestorePackPosible must pass before the remove or
		// restore choice is offered.
		if (!possible || !OCOM.isRestorePackPosible()) {
			OCOM.showAlert(R.string.main_notsupported);
			return;
		}
		// The tapped word's index w is the mode, and titleId fills two argument slots of
		// SystemRemoveRestoreConfirm.
		choose(getString(titleId), getResources().getStringArray(R.array.all_dialog_confirm_word),
				(d, w) -> OSYS.SystemRemoveRestoreConfirm(w, titleId, packId, filesId, titleId, dirId));
	}

	/**
	 * Asks how to flash the chosen update zips (only flash, factory reset, wipe caches: methods 0, 1
	 * and 2) and hands the chosen files on to goRecoveryUpdaterConfirm2.
	 */
	public static void goRecoveryUpdaterDialog(String[] files, int titleId, int msgId, String recoveryFlag) {
		// Null and blank entries are dropped; if none remain, the dialog still shows and passes an
		// empty array.
		ArrayList<String> chosen = new ArrayList<String>();
		for (int i = 0; i < files.length; i++) {
			if (files[i] != null && !files[i].trim().equals("")) chosen.add(files[i]);
		}
		final String[] sel = chosen.toArray(new String[0]);
		// Needs a Main that has run onCreate, since the dialog is built on the static
		// currActivity. All three buttons flash, so only back closes it without flashing.
		new AlertDialog.Builder(currActivity)
		.setTitle(currActivity.getString(titleId))
		.setMessage(currActivity.getString(msgId))
		.setPositiveButton(R.string.message_add_053, (d, w) -> OCOM.goRecoveryUpdaterConfirm2(recoveryFlag, sel, "0"))
		.setNeutralButton(R.string.message_add_054, (d, w) -> OCOM.goRecoveryUpdaterConfirm2(recoveryFlag, sel, "1"))
		.setNegativeButton(R.string.message_add_065, (d, w) -> OCOM.goRecoveryUpdaterConfirm2(recoveryFlag, sel, "2"))
		.show();
	}

	private View inflate(int layoutId) {
		// Inflated with a null parent; the view is handed to the dialog class that uses it.
		return ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(layoutId, null);
	}

	private void choose(String tit, String[] items, DialogInterface.OnClickListener l) {
		// Tapping an item runs l with the item's index as w and closes the list; Cancel does
		// nothing.
		new AlertDialog.Builder(this).setTitle(tit).setItems(items, l).setNegativeButton(R.string.cancel, null).show();
	}

	private void confirm(String tit, DialogInterface.OnClickListener ok) {
		// Only OK runs ok, and the message is always main_confirm.
		new AlertDialog.Builder(this).setTitle(tit).setMessage(R.string.main_confirm)
		.setPositiveButton(R.string.ok, ok).setNegativeButton(R.string.cancel, null).show();
	}
}
