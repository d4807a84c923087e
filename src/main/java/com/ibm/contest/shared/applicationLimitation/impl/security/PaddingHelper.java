package com.ibm.contest.shared.applicationLimitation.impl.security;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * This class supports appending padding information to a message.  The padding 
 * is to be specified when a message is encrypted by a MessageEncrypter, prior to
 * encrypting and to be removed when a message is decrypted, post decrypting.
 * 
 * Padding may need to be added to a message to prevent observed message length as 
 * a form of encryption breaking (lessens effect of plaintext).
 *
 */
public class PaddingHelper {

	/**
	 * Verifies that the padding content and length matches expected values.
	 * @param input
	 * @return true if the padding matches expected
	 */
	public static boolean validatePadding(DataInputStream input) {
		try {
			int paddingLen = input.readInt();
			for (int i=0; i<paddingLen; ++i) {
				byte padding = input.readByte();
				if (padding!=i) {
					return false;
				}
			}
			return true;
		} catch (IOException ioe) {
			// no message should be returned
		}
		return false;
	}	
}
