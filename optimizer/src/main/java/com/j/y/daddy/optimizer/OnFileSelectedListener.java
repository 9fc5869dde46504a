package com.j.y.daddy.optimizer;

/**
 * Called by OpenDialog when a file is picked: path is the folder, ending in "/", and fileName the
 * bare name, so path + fileName is the full path.
 */
public interface OnFileSelectedListener {
	/**
	 * Called after the dialog is dismissed, so the listener may open another one.
	 */
	void onSelected(String path, String fileName);
}
