/*
 * Thread that drains an input stream line by line into a shared buffer, prefixing each line with a
 * newline. An IOException is stored for getThrowable instead of propagating. The getters and run
 * share this object's monitor, so a getter called while run is active waits until the stream ends.
 */
package com.ibm.contest.shared.commandlineutils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PlainStreamConsumer extends Thread {
	private final InputStream is;
	private List<String> outputResults;
	protected StringBuffer sb;
	private Throwable throwable = null;
	PlainStreamConsumer(InputStream is) {
		super();
		this.is = is;
	}

	@Override
	synchronized public void run() {
		try {
			sb = new StringBuffer("");
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr);
			String line = null;
			while ((line = br.readLine()) != null) {
				sb.append("\n" + line);
			}
		} catch (IOException e) {
			this.throwable = e;
		}
	}

	public synchronized List<String> getOutputResults() {
		// Trimming drops the leading newline, so "\nA\nB" gives [A, B]; no output gives a list
		// holding one empty string.
		String[] strings = sb.toString().trim().split("\n");
		 outputResults = new ArrayList<String>(Arrays.asList(strings));
		return outputResults;
	}

	public synchronized Throwable getThrowable() {
		return throwable;
	}
}
