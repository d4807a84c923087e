package com.ibm.contest.shared.applicationLimitation.impl.security;

import java.util.LinkedList;
import java.util.ListIterator;

/**
 * This class is for use only by classes dealing with license file handling.
 * This class is used to decrypt a message read from a license file.
 *
 */


public class MessageDecrypter {
	
	private final byte[] masks;
	private final byte[] swapIncrements;

	/**
	 * Constructor
	 * @param keyNum is a key value such as Keys.CcrtKey
	 */
	public MessageDecrypter(int keyNum) {
		// This is the only place these values are to be validated.
		this.masks = Keys.getMasks(keyNum);
		this.swapIncrements = Keys.getSwapIncrements(keyNum);
	}

	/**
	 * @return the decrypted license message extracted from the provided
	 * 		encrypted license file contents.
	 * NOTE: no checksum validation is performed here; the decrypted license
	 * 		message returned may be incorrect and fail standard message validations.
	 */
	public byte[] decryptMessage(byte[] fileContents) {
		byte[] scrambled = fileContents;
		byte[] unmasked = unscramble(scrambled);
		
		byte[] decrypted = applyMask(unmasked, masks);
		
		return decrypted;
	}
	

	/**
	 * 
	 * @param data
	 * @param masks 
	 * @return data XOR'ed with masks
	 */
	public static byte[] applyMask(byte[] data, byte[] masks) {
		byte[] result = new byte[data.length];
		for (int i=0, maskIndex=0; i<data.length; ++i) {
			result[i] = (byte) (data[i]^masks[maskIndex]);
			maskIndex = (maskIndex + 1) % masks.length;
		}
		return result;
	}


	/**
	 * Unscrambles the data provided by MessageEncrypter.scramble
	 * @param data
	 * @return the unscrambled data
	 */
	private byte[] unscramble(byte[] data) {
		LinkedList<SwapPair> pairs = generateSwapPairs(data.length, swapIncrements);
		
		byte[] scrambledData = cloneArray(data);
		
		// undo the swaps in the opposite order in which they were created.
		ListIterator<SwapPair> iter = pairs.listIterator(pairs.size());
		while (iter.hasPrevious()) {
			SwapPair pair = iter.previous();
			swapBytes(scrambledData, pair.getIndex(), pair.getIncrementIndex());
		}
		
		return scrambledData;
	}

	public static int calcSwapIterations(int dataLen, int incrementsCnt) {
		return 1 + dataLen/incrementsCnt;
	}

	public static byte[] cloneArray(byte[] array) {
		byte[] clone = new byte[array.length];
		for (int i=0; i<array.length; ++i) {
			clone[i] = array[i];
		}
		return clone;
	}


	public static void swapBytes(byte[] array, int index1, int index2) {
		byte b1 = array[index1];
		byte b2 = array[index2];
		array[index1] = b2;
		array[index2] = b1;
	}


	/**
	 * Generate the list of pairs whose elements are to be swapped 
	 * for scrambling and unscrambling the provided data.  
	 * For unscrambling, the returned list of SwapPairs should be traversed
	 * in the reverse order of that in which they were created, i.e. the 
	 * swaps in the LinkedList returned from this method should be undone
	 * for unscrambling to be successful.
	 * @param dataLen
	 * @param swapIncrements
	 * @return the list of SwapPairs whose elements are to be swapped for scrambling
	 * 		the provided data or unscrambling (i.e. unscrambling should undo the swaps
	 * 		performed for scrambling)
	 */
	public static LinkedList<SwapPair> generateSwapPairs(int dataLen, byte[] swapIncrements) {
		LinkedList<SwapPair> pairs = new LinkedList<SwapPair>();
		if (dataLen==0) {
			return pairs;
		}
		int swapIterations = calcSwapIterations(dataLen, swapIncrements.length);
		
		int index = 0;
		for (int iterNum=0; iterNum<swapIterations; ++iterNum) {
			for (int incrementIndex=0; incrementIndex<swapIncrements.length; ++incrementIndex) {
				int increment = swapIncrements[incrementIndex];
				index = calcSwapIndex(index, increment, dataLen);
				
				int swappedIndex = (index+1)%dataLen;
				pairs.add(new SwapPair(swappedIndex, index, dataLen));
			}
		}
		
		return pairs;

	}

	private static int calcSwapIndex(int oldSwapIndex, int increment, int dataLen) {
		int newIndex = oldSwapIndex + increment;
		if (newIndex>=dataLen) {
			newIndex = newIndex % dataLen;
		} else if (newIndex < 0) {  // fragile condition depending on max increment < abs(min increment).
			for (; newIndex<0; newIndex += dataLen)
				;
		}
		return newIndex;
	}

	/**
	 * This class represents a pair of bytes whose locations in an array are to be swapped.
	 */
	public static class SwapPair {
		final int index;
		final int incrementIndex;
		
		/**
		 * The array applied to this SwapPair is implied to be specified elsewhere.
		 * @param index
		 * @param incrementIndex
		 * @param dataLen
		 * @throws IllegalArgumentException unless index and 
		 * 		   incrementIndex are in the range 0 to dataLen-1.
		 */
		public SwapPair(int index, int incrementIndex, int dataLen) {
			validateIndex(index, dataLen);
			validateIndex(incrementIndex, dataLen);
			this.index = index;
			this.incrementIndex = incrementIndex;
		}
		
		public int getIndex() {
			return index;
		}

		public int getIncrementIndex() {
			return incrementIndex;
		}

		private void validateIndex(int index, int dataLen) {
			if (index<0) {
				throw new IllegalArgumentException();
			} else if (index>=dataLen) {
				throw new IllegalArgumentException();
			}
		}
	}
}
