/*
 * Provides a cursor over a mangled name that starts just after the prefix position given by
 * ManglingIdentifierByPrefix. Its match helpers move pos on success, and on failure they return
 * false or null or throw a FormatException that marks the current position. Callers share one
 * instance, so every successful match moves the cursor for all later calls. SavedCopy lets a
 * caller snapshot pos and rewind after a speculative parse. The instance also carries the name
 * table and the expandTemplateArguments flag for other classes.
 */
package com.ibm.contest.shared.gnudemangler;

import java.util.Map;

public class Context {
	
	private final String mangledName;
	private final char[] mangledChars;
	private final int length;
	private int pos;
	
	//some of the definitions below are used outside this class, too, but keeping
	//them here for package proximity with code that uses them
	final AbbreviatedNames abbreviatedNames = new AbbreviatedNames();
	boolean expandTemplateArguments = true;
	

	
	Context(String mangledFuncName, ManglingIdentifierByPrefix manglingPrefix) throws FormatException {
		
		this.mangledName = mangledFuncName;
		this.mangledChars = mangledFuncName.toCharArray();
		this.length = mangledFuncName.length();
		// A name with nothing after its prefix is rejected right away.
		pos = manglingPrefix.positionAfterPrefix;
		if( pos >= length )
			throw generateFormatException();
	}
	
	FormatException generateFormatException(){
		return generateFormatException(null);
	}
	/**
	 * The current pos is captured, so the message points at the character where parsing stopped.
	 */
	FormatException generateFormatException(Throwable cause){
		return new FormatException(mangledName, pos, cause);
	}
	
	boolean advanceIfCurIs(char c){
		if( pos < length && mangledChars[pos] == c ){
			pos++;
			return true;
		}else{
			return false;
		}
	}
	
	boolean advanceIfCurIs(String s){
		return checkIfCurIs(s,true);
	}
	
	
	void advancePast(char c) throws FormatException {
		if( ! advanceIfCurIs(c)  )
			throw generateFormatException();
	}
	
	void advancePast(String s) throws FormatException {
		if( ! checkIfCurIs(s,true) )
			throw generateFormatException();
	}
	
	void verifyCur(String s) throws FormatException {
		if( ! checkIfCurIs(s,false) )
			throw generateFormatException();
	}
	
	/**
	 * If s runs past the end, substring throws and this counts as no match; for example, with pos
	 * 5, length 6 and s "ab", posAfter is 7 and the result is false. pos moves only on a full
	 * match and when advancePast is true.
	 */
	private boolean checkIfCurIs(String s, boolean advancePast) {
		int posAfter = pos+s.length();
		try{
			if( mangledName.substring(pos, posAfter).equals(s) ){
				if(advancePast)
					pos = posAfter;
				return true;
			}else
				return false;
		}catch(IndexOutOfBoundsException e){
			return false;
		}
	}
	
	/**
	 * Reading at pos == length means the name ended too early, which is a format error rather than
	 * a null result.
	 */
	private char getNextChar() throws FormatException {
		try {
			return mangledChars[pos];
		} catch(ArrayIndexOutOfBoundsException e){
			//we're missing a char
			throw generateFormatException();
		}	
	}
	
	void advancePastOneOf(char ... candidates) throws FormatException{
		char cur = getNextChar();
		for(char candidate : candidates )
			if( cur == candidate ){
				pos++;
				return;
			}
		throw generateFormatException();
	}
	
	/**
	 * Outside the range, this returns null without advancing; at the end of input it throws
	 * instead.
	 */
	Character advanceIfCurIsBetween(char min, char max) throws FormatException{
		char cur = getNextChar();
		if( min <= cur && cur <= max ){
			pos++;
			return cur;
		}else
			return null;	
	}
	<T> T getMappedValueIfCurIsAKey(Map<Character,T> m, Obligatory obligatory)  throws FormatException {
		char cur = getNextChar();
		// The Obligatory argument gets the lookup result and this context and decides what a
		// missing key yields; pos advances only when a non-null value comes back.
		T val = obligatory.returnValueHandleNull( m.get(cur), this );
		if( val != null  )
			pos++;
		return val;
	}
	

	String getNextSubstring(int size) throws FormatException {
		int finalPos = pos+size;
		String substr;
		try {
			// A size that runs past the end, or a negative size, throws FormatException and leaves
			// pos unchanged.
			substr = mangledName.substring(pos,finalPos);
		} catch (IndexOutOfBoundsException e) {
			throw generateFormatException();
		}
		pos = finalPos;
		return substr;
	}

	boolean isDone() {
		if( pos == length )
			return true;
		else
			return false;
	}
	
	// Manage current position (in order to be able to revert to a certain position in case of contingent demangling logic)
	
	class SavedCopy {
		/**
		 * The inner instance copies the outer pos when it is built; revertToIt undoes every
		 * advance made since then.
		 */
		private final int savedPos;
		SavedCopy(){
			savedPos = pos;
		}
		void revertToIt(){
			pos = savedPos;
		}
	}
	
	// Below are some utility methods that aren't needed by most of the other code
	
	
	static class CharPair{
		
		private final char first;
		private final char second;
		private final int hashcode;
		CharPair(char first, char second){
			this.first = first;
			this.second = second;
			// For example, ('a','b') gives 37*97+98 = 3687.
			this.hashcode = 37*first + second;  //prime arithmetic
		}
		@Override
		public int hashCode(){
			return hashcode;
		}
		@Override
		public boolean equals(Object o){
			if( o == this )
				return true;
			if( o == null || ! (o instanceof CharPair) )
				return false;
			CharPair other = (CharPair) o;
			if( other.first == first && other.second == second )
				return true;
			else
				return false;
		}
	}
	
	<T> T getMappedValueIfCurTwoCharsAreAKey(Map<CharPair,T> m) {
		// Unlike the single-character lookups, too little input here yields null instead of an
		// exception.
		if( pos+1 >= length )
			return null;
		char cur = mangledChars[pos], next = mangledChars[pos+1];
		T val = m.get( new CharPair(cur,next) );
		if( val != null  )
			pos += 2;
		return val;
	}

}
