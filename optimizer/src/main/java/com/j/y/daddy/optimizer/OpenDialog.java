package com.j.y.daddy.optimizer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

/**
 * File picker shown as a dialog. It lists one folder at a time with the FileExplorer rows; a
 * folder (or "..") opens in place, a file closes the dialog and is handed to the selected
 * listener as (folder ending in "/", file name). Cancel or back calls the cancel listener.
 */
public class OpenDialog {
	private Context currActivity = null;
	/**
	 * Holds no trailing "/", except at the root, where getAbsolutePath keeps "/".
	 */
	private String currentPath = "/";
	private String dialogTitle = "";
	private ArrayList<FileListItem> listItem;
	private FileListCntlAdapter mAdapter;
	private AlertDialog dialog = null;
	private OnFileSelectedListener _OnFileSelected = null;
	private OnNotifyEventListener _OnCanceled = null;

	public OpenDialog(Context context, String startDir, String title) {
		currActivity = context;
		dialogTitle = title;
		// The callers keep the last folder with its trailing "/", which is dropped here so that
		// child paths are joined with a single "/".
		currentPath = new File(startDir).getAbsolutePath();
	}

	public void setOnFileSelected(OnFileSelectedListener listener) {
		_OnFileSelected = listener;
	}

	public void setOnCanceled(OnNotifyEventListener listener) {
		_OnCanceled = listener;
	}

	public void Show() {
		// Each Show builds a fresh list and adapter. A dialog shown again opens in the last folder
		// browsed, because currentPath is kept.
		listItem = new ArrayList<FileListItem>();
		mAdapter = new FileListCntlAdapter(currActivity, R.layout.filelist, listItem);

		ListView ListBox = new ListView(currActivity);
		ListBox.setAdapter(mAdapter);
		ListBox.setOnItemClickListener(ListBoxOnItemClickListener);
		loadList(currentPath);

		dialog = new AlertDialog.Builder(currActivity)
		.setTitle(dialogTitle)
		.setView(ListBox)
		.setNegativeButton(currActivity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dlg, int which) {
				dlg.cancel();
			}
		})
		.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dlg) {
				if (_OnCanceled != null) _OnCanceled.onNotify(OpenDialog.this);
			}
		})
		.create();
		dialog.show();
	}

	AdapterView.OnItemClickListener ListBoxOnItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View clickedView, int position, long id) {
			FileListItem item = mAdapter.arSrc.get(position);
			if (item.isDir) {
				// ".." carries the parent's absolute path, as in FileExplorer.
				if (item.fName.equals("..")) {
					currentPath = item.fParent;
				} else {
					// new File(parent, name) joins with a single "/", so the root gives "/name",
					// not "//name".
					currentPath = new File(currentPath, item.fName).getAbsolutePath();
				}
				loadList(currentPath);
			} else {
				dialog.dismiss();
				// The folder is handed on with its trailing "/", so path + name is the file.
				String folder = currentPath.endsWith("/") ? currentPath : currentPath + "/";
				if (_OnFileSelected != null) _OnFileSelected.onSelected(folder, item.fName);
			}
		}
	};

	private void loadList(String tarPath) {
		try {
			// Cleared first, so an unreadable folder never shows the rows of the previous one.
			listItem.clear();

			File file = new File(tarPath);
			File[] lstFiles = file.listFiles();

			// The root has no parent, so it gets no ".." row.
			if (file.getParent() != null) {
				FileListItem mi = new FileListItem(false, currActivity.getResources().getDrawable(R.drawable.f_folder), "..", "", "",
						"", file.getParentFile().getAbsolutePath(), true, false, false, false, false);
				listItem.add(mi);
			}

			// listFiles gives null for an unreadable folder; the list then holds only "..", or
			// nothing at the root.
			if (lstFiles != null) {
				for (int i = 0; i < lstFiles.length; i++) {
					boolean isDir = lstFiles[i].isDirectory();
					Drawable fIcon = currActivity.getResources().getDrawable(isDir ? R.drawable.f_folder : R.drawable.f_file_unknown);
					Date modified = new Date(lstFiles[i].lastModified());
					String fDateTime = DateFormat.getDateFormat(currActivity).format(modified) + " " + DateFormat.getTimeFormat(currActivity).format(modified);

					FileListItem mi = new FileListItem(false, fIcon, lstFiles[i].getName(), fDateTime, "", "", lstFiles[i].getParent(), isDir,
							lstFiles[i].isHidden(), false, false, false);
					listItem.add(mi);
				}
				Collections.sort(listItem, FileExplorer.CprtName);
			}
			mAdapter.notifyDataSetChanged();
		} catch (Exception e) {
			Log.d("FileError", e.toString());
		}
	}
}
