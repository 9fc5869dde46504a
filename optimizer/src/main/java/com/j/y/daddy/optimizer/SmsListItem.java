/*
 * Holds one backup file entry for the SMS list: its name, time, URI, a millisecond value kept as
 * text and a checked flag. The display date adds a "backed-up: " prefix.
 */
package com.j.y.daddy.optimizer;

import android.content.Context;
import android.net.Uri;

public class SmsListItem {

	// 파일명
	String fileName;
	// 표시용 파일명
	String dispName;
	// 표시용 파일시간
	String dispDate;
	boolean chkVal;
	String fileDateTime;
	Uri uri;
	String lFileDateMili;

	SmsListItem(Context cntx, Uri iUri, String fName, String fDateTime,
			String lfiledatemilli, boolean chkFlag) {
		fileName = fName; // 파일명
		fileDateTime = fDateTime; // 파일시간
		chkVal = chkFlag;
		uri = iUri;
		lFileDateMili = lfiledatemilli;
		dispName = fileName;
		dispDate = "backed-up: " + fileDateTime; // backed-up date
	}
}
