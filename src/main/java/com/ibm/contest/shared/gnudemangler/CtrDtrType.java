/*
 * Lists the constructor and destructor variants, each marked as constructor or destructor and
 * given an optional presentation suffix. They are decoded from a letter followed by a digit.
 * demangleIfCurIsOne first maps C or D to a digit table. Any other letter returns null and
 * consumes nothing.
 */
package com.ibm.contest.shared.gnudemangler;

import java.util.HashMap;
import java.util.Map;

//Manage Ctr and Dtr
public enum CtrDtrType{
	/**
	 * Variants with a null suffix are presented as the bare signature.
	 */
	COMPLETE_CTR(true, null),
	BASE_OBJECT_CTR(true, "BASE_OBJ"),
	ALLOCATING_CTR(true, "ALLOC"),
	COMPLETE_DTR(false, null),
	DELETING_DTR(false, "DEL"),
	BASE_OBJECT_DTR(false, "BASE_OBJ");
	
	final String presentationSuffix;
	public final boolean isCtr;
	CtrDtrType(boolean isCtr, String presentationSuffix){
		this.isCtr = isCtr;
		this.presentationSuffix = presentationSuffix;
	}
	private static final Map<Character,CtrDtrType> CTR_NUMBER_CODES, DTR_NUMBER_CODES;
	static{
		CTR_NUMBER_CODES = new HashMap<Character,CtrDtrType>(4);
		DTR_NUMBER_CODES = new HashMap<Character,CtrDtrType>(4);
		CTR_NUMBER_CODES.put('1', COMPLETE_CTR);
		CTR_NUMBER_CODES.put('2', BASE_OBJECT_CTR);
		CTR_NUMBER_CODES.put('3', ALLOCATING_CTR);
		DTR_NUMBER_CODES.put('0', DELETING_DTR);
		DTR_NUMBER_CODES.put('1', COMPLETE_DTR);
		DTR_NUMBER_CODES.put('2', BASE_OBJECT_DTR);
	}
	private static final Map<Character,Map<Character,CtrDtrType>> LETTER_CODE_TO_NUMBER_CODES = new HashMap<Character,Map<Character,CtrDtrType>>(2);
	static{
		LETTER_CODE_TO_NUMBER_CODES.put('C',CTR_NUMBER_CODES);
		LETTER_CODE_TO_NUMBER_CODES.put('D',DTR_NUMBER_CODES);
	}
	
	static CtrDtrType demangleIfCurIsOne(Context context) throws FormatException {
		Map<Character,CtrDtrType> numberCodes = context.getMappedValueIfCurIsAKey(LETTER_CODE_TO_NUMBER_CODES, Obligatory.NO);
		if( numberCodes == null )
			return null;
		// Once C or D is consumed, the digit is required: "D0" gives DELETING_DTR, while "C0" has
		// no match and the missing key goes to Obligatory.YES.
		CtrDtrType ctrDtr = context.getMappedValueIfCurIsAKey(numberCodes, Obligatory.YES);
		return ctrDtr;	
	}
}
