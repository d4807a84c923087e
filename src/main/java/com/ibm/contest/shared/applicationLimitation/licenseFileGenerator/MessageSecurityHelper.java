package com.ibm.contest.shared.applicationLimitation.licenseFileGenerator;

import com.ibm.contest.shared.applicationLimitation.impl.security.ChecksumHelper;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

/**
 * This class supports the generation of a message that guarantees (within limits)
 * variations in length and a checksum to guarantee message consistency.  These are not
 * true security features.  Padding may need to be added as a form of encryption 
 * breaking (lessens effect of plaintext).  Checksums are not a true security feature, 
 * i.e. they can be easily recreated for a modified message.  It is of value in 
 * that it serves as a message consistency check. 
 *
 */
public class MessageSecurityHelper {

	private static final Random random = new Random();

	/**
	 * Content will be a string of values such as 0, 1, 2, 3
	 * @param dos
	 * @throws IOException
	 */
	public static void addPadding(DataOutputStream dos) throws IOException {
		int size = 50 + random.nextInt(50);
		dos.writeInt(size);
		for (int i=0; i<size; ++i) {
			dos.writeByte(i);
		}
	}

	public static void addChecksum(DataOutputStream dos, byte[] data) throws IOException {
		int checksum = ChecksumHelper.calcChecksum(data, data.length);
		dos.writeInt(checksum);
	}
}
