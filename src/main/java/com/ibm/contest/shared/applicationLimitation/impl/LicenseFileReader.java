/*
 * Turns a license file into LicenseFileContents. readLicenseFile loads all its bytes.
 * interpretFileContents decrypts them with a MessageDecrypter built from versionsKeyNum and hands
 * the plain bytes to MessageParser. A null result means the decrypted bytes did not parse or
 * verify.
 */
package com.ibm.contest.shared.applicationLimitation.impl;

import com.ibm.contest.shared.applicationLimitation.impl.security.MessageDecrypter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LicenseFileReader {
	private final MessageParser messageParser;
	private final MessageDecrypter messageDecrypter;
	
	public LicenseFileReader(int versionsKeyNum) {
		messageParser = new MessageParser();
		messageDecrypter = new MessageDecrypter(versionsKeyNum);
	}
	
	public LicenseFileContents readLicenseFile(File file) throws IOException {
        final FileInputStream fileInputStream = new FileInputStream(file);
        final BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream);
        // 300 is only an initial capacity; the list grows for larger files.
        final List<Byte> fileContents = new ArrayList<Byte>(300);
        try {
            while (true) {
            	final int val = bufferedInputStream.read();
            	if (val == -1) break;
           		fileContents.add((byte)val);
            }
        } finally {
            // Closing the buffered stream also closes the FileInputStream beneath it.
            bufferedInputStream.close();
        }
        final byte[] msg = new byte[fileContents.size()];
        int i=0;
        for (Byte boxed : fileContents) {
            msg[i] = boxed;
            i++;
        }
        return interpretFileContents(msg);
	}
	
	public LicenseFileContents interpretFileContents(byte[] msg)  throws IOException {
		// A null array is rejected before it reaches the decrypter.
		if (msg == null) throw new IllegalArgumentException();
		
		final byte[] decryptedMsg = messageDecrypter.decryptMessage(msg);
		return messageParser.parseMessage(decryptedMsg);
	}
}
