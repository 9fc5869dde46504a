/*
 * Drains an input stream, such as a process's output, on its own thread and appends the text to a
 * StringBuffer shared with whoever created the thread.
 */
package com.j.y.daddy.optimizer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ProcessOutputThread extends Thread 
{	
	private InputStream is;
	private StringBuffer msg;
	
	public ProcessOutputThread(InputStream is,StringBuffer msg){
		this.is = is;
		this.msg = msg;
	}
	public void run() {
		try {
			msg.append(getStreamString(is));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	private String getStreamString(InputStream is) {
		BufferedReader r = null;
		try {
			r = new BufferedReader(new InputStreamReader(is));
			StringBuffer out = new StringBuffer();
			// Lines are joined without separators and then trimmed, so "a\nb\n" becomes "ab". On a
			// read error the method returns "" and nothing is appended.
			for (String s = ""; (s = r.readLine()) != null; out.append(s));
			return out.toString().trim();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (r != null)
					r.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		return "";
	}
}
