/*
 * Exposes a consumer's collected text as one string, each line preceded by a newline.
 */
package com.ibm.contest.shared.commandlineutils;

import java.io.InputStream;

public class ErrorStreamConsumer extends PlainStreamConsumer {
	public ErrorStreamConsumer(InputStream is) {
		super(is);
	}

	public synchronized String getOutputString(){
		return sb.toString();
	}
}
