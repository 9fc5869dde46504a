/*
 * Builds the name lists behind the app's pickers by reading one directory each, mostly under the
 * SD-card root joined with a path string resource. Each getter checks OCOM.CheckSD first, lists
 * the directory, keeps only entries of the wanted kind, sorts them case-insensitively and returns
 * a fresh list that stays empty when anything fails. Problems are shown through OCOM.showAlert,
 * except in the two extension-filtered getters, which only log. getFiles returns the raw File
 * array or null instead of names.
 */
package com.j.y.daddy.optimizer;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.StringTokenizer;

public class FileCommon {
	/**
	 * Splits a file name on every dot and returns the pieces in order. StringTokenizer skips empty
	 * pieces, so "a..b.ttf" gives [a, b, ttf] and ".ttf" gives [ttf], while a name made only of
	 * dots gives an empty list. Callers use element 0 as the base name.
	 */
	public ArrayList<String> FileTokenizer(String FileName) {
		ArrayList<String> resultList = new ArrayList<String>();
		StringTokenizer st = new StringTokenizer(FileName, ".");
		while (st.hasMoreTokens()) {
			resultList.add(st.nextToken());
		}
		return resultList;
	}

	public ArrayList<String> getFontsFiles(Context cntxt, Common OCOM) {
		ArrayList<String> resultList = new ArrayList<String>();
		try {

			if (OCOM.CheckSD()) { // SD카드 확인
				File file = new File(OCOM.SDCardRootPath + cntxt.getString(R.string.C_MOT_SDCARD_FONT_PATH));

				File[] files = file.listFiles(); // 디렉토리 정보 가져오기

				// 파일만 가져오기
				if (files != null) {
					for (int i = 0, n = files.length; i < n; i++) {
						if (!files[i].isDirectory()) {
							String fname = files[i].getName();
							// Bold variants are left out, so "Nanum-Regular.ttf" adds
							// "Nanum-Regular" and "Nanum-Bold.ttf" adds nothing. Only the text
							// before the first dot is kept, so "a.ttf" and "a.otf" both add "a",
							// and the duplicate stays in the list.
							if (fname.indexOf("-Bold") < 0) {
								resultList.add(FileTokenizer(fname).get(0));
							}
						}
					}
					Collections.sort(resultList, String.CASE_INSENSITIVE_ORDER);
				}

				// The alert fires both when listFiles returns null (missing, not a directory or
				// unreadable) and when no file matched; the empty list is still returned.
				if (files == null || resultList.size() < 1) {

					OCOM.showAlert(cntxt.getString(R.string.subpacknotinstall));
				}
			} else {
				OCOM.showAlert(cntxt.getString(R.string.sdcardnotready));
			}
		} catch (Exception e) {
			// Any exception, including an IndexOutOfBoundsException from a dots-only name, ends
			// the scan and returns whatever was collected so far, unsorted.
			OCOM.showAlert(e.toString());
		}
		return resultList;
	}

	public ArrayList<String> getFrameworkFiles(Context cntxt, Common OCOM, int ver) {
		ArrayList<String> resultList = new ArrayList<String>();
		try {
			int dirID;
			// ver picks the directory: 2 and 1 choose their own path resources, and any other
			// value falls back to the default framework path.
			if (ver == 2) {
				dirID = R.string.C_MOT_SDCARD_FRAMEG_PATH;
			} else if (ver == 1) {
				dirID = R.string.C_MOT_SDCARD_FRAMEQ_PATH;
			} else {
				dirID = R.string.C_MOT_SDCARD_FRAME_PATH;
			}

			if (OCOM.CheckSD()) { // SD카드 확인
				File file = new File(OCOM.SDCardRootPath + cntxt.getString(dirID));

				File[] files = file.listFiles(); // 디렉토리 정보 가져오기

				// 파일만 가져오기
				if (files != null) {
					for (int i = 0, n = files.length; i < n; i++) {
						if (!files[i].isDirectory()) {
							String fname = files[i].getName();
							// Files whose name contains "Common" are skipped (case-sensitive
							// match). The rest are cut to the text before their first dot, as in
							// getFontsFiles.
							if (fname.indexOf("Common") < 0) {
								resultList.add(FileTokenizer(fname).get(0));
							}
						}
					}
					Collections.sort(resultList, String.CASE_INSENSITIVE_ORDER);
				}

				if (files == null || resultList.size() < 1) {

					OCOM.showAlert(cntxt.getString(R.string.subpacknotinstall));
				}
			} else {
				OCOM.showAlert(cntxt.getString(R.string.sdcardnotready));
			}
		} catch (Exception e) {
			OCOM.showAlert(e.toString());
		}
		return resultList;
	}

	public ArrayList<String> getNandroidBackupDirs(Context cntxt, Common OCOM) {
		ArrayList<String> resultList = new ArrayList<String>();
		int dirID = R.string.recovery_backup_path;

		try {
			if (OCOM.CheckSD()) { // SD카드 확인
				File file = new File(OCOM.SDCardRootPath + cntxt.getString(dirID));

				File[] files = file.listFiles(); // 디렉토리 정보 가져오기

				// 디렉토리만 가져오기
				if (files != null) {
					for (int i = 0, n = files.length; i < n; i++) {
						// Only subdirectories count here, each listed by its own name; plain files
						// in the backup folder are ignored.
						if (files[i].isDirectory()) {
							resultList.add(files[i].getName());
						}
					}
					Collections.sort(resultList, String.CASE_INSENSITIVE_ORDER);
				}

				if (files == null || resultList.size() < 1) {

					OCOM.showAlert(cntxt.getString(R.string.message_add_043));
				}
			} else {
				OCOM.showAlert(cntxt.getString(R.string.sdcardnotready));
			}
		} catch (Exception e) {
			OCOM.showAlert(e.toString());
		}
		return resultList;
	}

	public ArrayList<String> getCWMBackupDirs(Context cntxt, Common OCOM) {
		ArrayList<String> resultList = new ArrayList<String>();
		// Same scan as getNandroidBackupDirs, differing only in the path resource that picks the
		// folder.
		int dirID = R.string.cwm_recovery_backup_dir;

		try {
			if (OCOM.CheckSD()) { // SD카드 확인
				File file = new File(OCOM.SDCardRootPath + cntxt.getString(dirID));

				File[] files = file.listFiles(); // 디렉토리 정보 가져오기

				// 디렉토리만 가져오기
				if (files != null) {
					for (int i = 0, n = files.length; i < n; i++) {
						if (files[i].isDirectory()) {
							resultList.add(files[i].getName());
						}
					}
					Collections.sort(resultList, String.CASE_INSENSITIVE_ORDER);
				}

				if (files == null || resultList.size() < 1) {

					OCOM.showAlert(cntxt.getString(R.string.message_add_043));
				}
			} else {
				OCOM.showAlert(cntxt.getString(R.string.sdcardnotready));
			}
		} catch (Exception e) {
			OCOM.showAlert(e.toString());
		}
		return resultList;
	}

	public ArrayList<String> getApplyUpdateDirs(Context cntxt, Common OCOM) {
		ArrayList<String> resultList = new ArrayList<String>();
		int dirID = R.string.recovery_applyupdate_path;

		try {
			if (OCOM.CheckSD()) { // SD카드 확인
				File file = new File(OCOM.SDCardRootPath + cntxt.getString(dirID));

				File[] files = file.listFiles(); // 디렉토리 정보 가져오기

				// zip 파일만 가져오기
				if (files != null) {
					for (int i = 0, n = files.length; i < n; i++) {
						if (files[i].isFile()) {
							String fname = files[i].getName();
							// Only the last three characters are compared, ignoring case, so
							// "update.ZIP" and also "backupzip" without a dot are accepted. The
							// length check keeps substring from failing on names shorter than
							// three characters.
							if (fname.length() >= 3 && fname.substring(fname.length() - 3).equalsIgnoreCase("zip")) {
								resultList.add(fname);
							}
						}
					}
					Collections.sort(resultList, String.CASE_INSENSITIVE_ORDER);
				}

				if (files == null || resultList.size() < 1) {

					OCOM.showAlert(cntxt.getString(R.string.message_add_055));
				}
			} else {
				OCOM.showAlert(cntxt.getString(R.string.sdcardnotready));
			}
		} catch (Exception e) {
			OCOM.showAlert(e.toString());
		}
		return resultList;
	}

	public ArrayList<String> getSystemAppFiles(Context cntxt, Common OCOM) {
		ArrayList<String> resultList = new ArrayList<String>();
		// Reads the fixed system path directly, so unlike the other getters it does not require
		// the SD card to be ready.
		String sysAppDir = "/system/app";
		try {

			File file = new File(sysAppDir);

			File[] files = file.listFiles(); // 디렉토리 정보 가져오기

			// 파일만 가져오기
			if (files != null) {
				for (int i = 0, n = files.length; i < n; i++) {
					if (files[i].isFile()) {
						resultList.add(files[i].getName());
					}
				}
				Collections.sort(resultList, String.CASE_INSENSITIVE_ORDER);
			}

			if (files == null || resultList.size() < 1) {

				OCOM.showAlert(cntxt.getString(R.string.sysapp_message_84));
			}
		} catch (Exception e) {
			OCOM.showAlert(e.toString());
		}
		return resultList;
	}

	public ArrayList<String> getSDCardAppFiles(Context cntxt, Common OCOM, String tarSDPath) {
		ArrayList<String> resultList = new ArrayList<String>();
		try {
			if (OCOM.CheckSD()) {
				// tarSDPath is used as given, not joined with the SD-card root. An empty or
				// unlistable directory returns an empty list without any alert.
				File file = new File(tarSDPath);

				File[] files = file.listFiles();

				if (files != null) {
					for (int i = 0, n = files.length; i < n; i++) {
						if (files[i].isFile()) {
							resultList.add(files[i].getName());
						}
					}
					Collections.sort(resultList, String.CASE_INSENSITIVE_ORDER);
				}
			} else {
				OCOM.showAlert(cntxt.getString(R.string.sdcardnotready));
			}
		} catch (Exception e) {
			OCOM.showAlert(e.toString());
		}
		return resultList;
	}

	public ArrayList<String> getFilesArray(Context cntxt, Common OCOM, String tarPath, final String fext) {
		ArrayList<String> resultList = new ArrayList<String>();
		try {
			if (OCOM.CheckSD()) {
				FilenameFilter filter = new FilenameFilter() {
					public boolean accept(File dir, String fname) {
						// Only the entry name is lowercased, so fext must be given in lowercase
						// (for example ".apk") for the match to ignore case: "APP.APK" then
						// matches ".apk", but no name matches ".APK".
						fname = fname.toLowerCase();
						return fname.endsWith(fext);
					}
				};

				File file = new File(tarPath);

				File[] files = file.listFiles(filter);

				if (files != null) {
					for (int i = 0, n = files.length; i < n; i++) {
						if (files[i].isFile()) {
							resultList.add(files[i].getName());
						}
					}
					Collections.sort(resultList, String.CASE_INSENSITIVE_ORDER);
				}
			} else {
				// Failures here are only logged, not shown to the user.
				Log.d("FileError", cntxt.getString(R.string.sdcardnotready));
			}
		} catch (Exception e) {
			Log.d("FileError", e.toString());
		}
		return resultList;
	}

	/**
	 * Returns null when the card is not ready, when the directory can't be listed or on an
	 * exception; otherwise returns the matching entries unsorted, with directories included if
	 * their names match. Callers must check for null.
	 */
	public File[] getFiles(Context cntxt, Common OCOM, String tarPath, final String fext) {
		File[] lstFiles = null;
		try {
			if (OCOM.CheckSD()) {
				FilenameFilter filter = new FilenameFilter() {
					public boolean accept(File dir, String fname) {
						fname = fname.toLowerCase();
						return fname.endsWith(fext);
					}
				};
				File file = new File(tarPath);
				lstFiles = file.listFiles(filter);
			} else {
				Log.d("FileError", cntxt.getString(R.string.sdcardnotready));
			}
		} catch (Exception e) {
			Log.d("FileError", e.toString());
		}
		return lstFiles;
	}
}
