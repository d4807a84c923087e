package com.ibm.focus.model.tasks;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This class represent the encoding info for a list of value sets.
 * <p>
 * Each value set appears as an integer between 0 and the size of the value set minus 1.
 * <p>
 * {@code EncodingInfo} tries to save memory by using only the space needed to encode a tuple.
 * <br>
 */
public class EncodingInfo {

	/**
	 * The shift of every tcl
	 */
	final int[] tclShift;

	/**
	 * The number of bits for every tcl representing its value
	 */
	final int[] tclNumBits;
	
	/**
	 * The masks to extract each tcl value from the encoding
	 */
	final int[] mask;
	
	/**
	 * The total number of bits needed to represent all the tcls values
	 */
	public final int totalTclBits;
	
	/**
	 * The number of values of each attribute
	 */
	final int[] attrsCount;
	
	/**
	 * Mapping from each attribute ID to a map mapping each attribute value to its encoding
	 */
	final HashMap<Integer,HashMap<String,Integer>> valueToIndex;
	/**
	 * The list of values for each value set
	 */
	final ArrayList<ArrayList<String>> values;

	/**
	 * Cache keyed by the value lists. ArrayList equality is by content, so equal lists share one
	 * instance. The key lists must not be changed after they are cached.
	 */
	private static final HashMap<ArrayList<ArrayList<String>>, EncodingInfo> indicesToEncoding = new HashMap<ArrayList<ArrayList<String>>, EncodingInfo>();
	
	/**
	 * Maximum number of bits in a long field
	 */
	public static final int MAX_NUM_BITS = 64;

	/**
	 * Encoding info generator
	 * 
	 * @param attrs the list o values for each value set
	 */
	private EncodingInfo(ArrayList<ArrayList<String>> attrs) {
		this.values = attrs;
		int totalBits = 0;
		int size = values.size();
		tclShift = new int[size];
		tclNumBits = new int[size];
		mask = new int[size];
		attrsCount = new int[size];
		valueToIndex = new HashMap<Integer,HashMap<String,Integer>>(size);
		// Going from the last set gives it shift 0, so the first set lands in the highest bits.
		// This matches the left-shift order LongTask uses to encode.
		for (int i=size-1; i >= 0; i--){
			ArrayList<String> attr = values.get(i);
			int attrCount = attr.size();
			attrsCount[i] = attrCount;
			HashMap<String,Integer> nextValues = new HashMap<String,Integer>(attrCount);
			for (int k=0; k<attrCount; k++) 
			{
				// A duplicate value keeps its last index.
				nextValues.put(attr.get(k),k);
			}
			valueToIndex.put(i,nextValues);
			// Bits needed for indices 0..count-1, at least 1. 5 values need 3 bits, 4 need 2, and
			// 1 needs 1.
			int numBits = 1;
			int n = attrCount-1;
			while ((n >>= 1) > 0)  {
				numBits++;
			}
			tclNumBits[i] = numBits;
			// The low numBits bits set, so 3 bits gives 7.
			int curMask = 1;
			for (int k=1; k <  numBits; k++) {
				curMask = ((curMask<<1) | 1);
			}
			mask[i] = curMask;
			tclShift[i] = totalBits;
			totalBits += numBits;
		}
		this.totalTclBits = totalBits;
		// Every new instance registers itself, so both factories return it on the next equal
		// request.
		indicesToEncoding.put(attrs,this);
	}

	/**
	 * Creates an encoding information for supporting tuples projection using arrays of attribute indices
	 * 
	 * @param indices leave for {@code EncodingInfo} only those attributes according to the given indices
	 * @return encoding info for representing projection of tuples according to {@code indices}
	 */
	EncodingInfo generateEncodingInfo(int[] indices) {
		ArrayList<ArrayList<String>> projectedAttrs = new ArrayList<ArrayList<String>>(indices.length);
		int length = indices.length;
		for (int i=0; i<length; i++) {
			int index = indices[i];
			projectedAttrs.add(values.get(index));
		}
		// The projected sets follow the order of indices, so {2,0} gives set 2 then set 0.
		EncodingInfo projectedInfo = indicesToEncoding.get(projectedAttrs);
		if (projectedInfo == null) {
			projectedInfo = new EncodingInfo(projectedAttrs);
		}
		return projectedInfo;
	}

	public static EncodingInfo getEncodingInfo(ArrayList<ArrayList<String>> attrValueSets) {
		EncodingInfo enc = indicesToEncoding.get(attrValueSets);
		if (enc == null) {
			enc = new EncodingInfo(attrValueSets);
		}
		return enc;
	}
}
