package com.j.y.daddy.optimizer;

import android.os.Environment;

/**
 * State of the external storage (SD card).
 */
public class StorageStatus {

	/**
	 * True only when the card is mounted read-write; a shared or read-only card counts as not
	 * available.
	 */
	public boolean externalMemoryAvailable() {
		// The state is read on every call; nothing is cached.
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
}
