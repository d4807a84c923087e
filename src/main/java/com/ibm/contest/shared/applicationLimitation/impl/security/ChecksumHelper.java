package com.ibm.contest.shared.applicationLimitation.impl.security;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * This class supports appending a message checksum and removing and 
 * validating a message checksum.  Checksums are not a true security feature, i.e.
 * they can be easily recreated for a modified message.  It is of value in 
 * that it serves as a message consistency check.
 */
public class ChecksumHelper {

	/**
	 * @param data
	 * @param length number of bytes in data to use in calculating the checksum.  
	 * @return the checksum for the specified data
	 * @throws IllegalArgumentException if data does not have at least 
	 *                                  length bytes.
	 */

	public static int calcChecksum(byte[] data, int length) {
		if (data.length<length) {
			throw new IllegalArgumentException();
		}
		int checksum = 0;
		for (int i=0; i<length; ++i) {
			checksum += data[i];
		}
		return checksum;
	}
	
	/**
	 * Verifies that the checksum appended to the message matches the calculated
	 * checkum for the message data.  This method assumes that the last four bytes
	 * of the message are the checksum specified for the rest of the message.
	 * @param input
	 * @param data
	 * @return true if the appended checksum matches the calculated checksum
	 */
	public static boolean validateChecksum(DataInputStream input, byte[] data) {
		try {
			int storedChecksum = input.readInt();
				
			int calculatedChecksum = calcChecksum(data, data.length - 4);
			
			if (calculatedChecksum==storedChecksum) {
				return true;
			}
		} catch (IOException ioe) {
			// no message should be returned
			
		}
		return false;
	}

	
}
