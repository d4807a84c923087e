package com.ibm.contest.shared.applicationLimitation.impl.security;

import java.security.InvalidParameterException;
import java.security.SecureRandom;
import java.util.Random;

/**
 * This class is for use only by classes dealing with license file creation and encryption.
 * This class provides the keys used in obfuscating license file content.  The keys are used
 * both to encrypt data at file creation and to decrypt data on reading/validating.
 *
 */


public class Keys {
	/**
	 * Key associated with the CCRT product
	 */
	public static final int CcrtKey = 0;
	
	/**
	 * Key associated with the Contest product
	 */
	public static final int ContestKey = 1;
	
	/**
	 * Key associated with the Focus product
	 */
	public static final int FocusKey = 2;
	
	/**
	 * Key associated with the Test Accelerator project
	 */
	public static final int TAKey = 3;
	
	/**
	 * Key associated with the Cocus product
	 */
	public static final int CocusKey = 4;
	
	/**
	 * Arrays of random byte values.
	 * Placeholder values; replace with the real key material.
	 */
	private static final byte[][] masks = {
		{1,2,3,4,5},
		{1,2,3,4,5},
		{1,2,3,4,5},
		{1,2,3,4,5},
		{1,2,3,4,5}
	};

	/**
	 * 
	 * @param keyNum is a valid (key) value with a masks entry (not for testing)
	 * @return a valid masks entry from above
	 */

	public static byte[] getMasks(int keyNum) {
		checkKeynumValid(keyNum, masks);
		return masks[keyNum];
	}

	/**
	 * Arrays of postive (non-zero) byte values.
	 * Placeholder values; replace with the real key material.
	 */
	private final static byte[][] swapIncrements = {
		{1, 2, 3, 4, 5},
		{1, 2, 3, 4, 5},
		{1, 2, 3, 4, 5},
		{1, 2, 3, 4, 5},
		{1, 2, 3, 4, 5}
	};

	/**
	 * 
	 * @param keyNum is a valid (key) value with a swap increments entry (not for testing)
	 * @return a valid swap increments entry from above
	 */
	public static byte[] getSwapIncrements(int keyNum) {
		checkKeynumValid(keyNum, swapIncrements);
		return swapIncrements[keyNum];
	}
	
	/**
	 * Pass through for keys private to this class.  Only keys defined in this class
	 * may be specified.
	 * @param keyNum
	 * @throws InvalidParameterException unless keyNum is non-negative and less than the size of keysList.
	 */
	private static void checkKeynumValid(int keyNum, byte[][] keysList) {
		if (keyNum<0 || keyNum>=keysList.length) {
			throw new InvalidParameterException();
		}
	}
	

	private static Random random = new SecureRandom();

	/**
	 * Main method used to generate keys
	 * @param args
	 */
	public static void main(String[] args) {
		int lenBase = 5;
		int lenRange = 5;
		
		int maskslen = 5 + random.nextInt(lenRange);
			
		byte[] masks = new byte[maskslen];
		
		random.nextBytes(masks);
		System.out.println("masks={"+arrayString(masks)+"}");
		
		int maxIncrement = 96;
		
		int incrementsLen = lenBase + random.nextInt(lenRange);
		byte[] swapIncrements = new byte[incrementsLen];
		for (int i=0; i<incrementsLen; ++i) {
			swapIncrements[i] = (byte) (1 + random.nextInt(maxIncrement));
		}
			
		
		System.out.println("swapIncrements={"+arrayString(swapIncrements)+"}");
			

		
	}

	private static String arrayString(byte[] array) {
		StringBuffer sb = new StringBuffer();
		for (int i=0, len=array.length-1; i<len; ++i) {
			sb.append(array[i]).append(",");
		}
		if (array.length > 0) {
			sb.append(array[array.length-1]);
		}
		return sb.toString();
	}
	
}
