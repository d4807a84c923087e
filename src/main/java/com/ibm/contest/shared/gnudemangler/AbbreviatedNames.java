/*
 * Keeps an insertion-ordered, duplicate-free table of names that later parts of a mangled string
 * refer to by position, plus an optional list of template function type arguments. Entries are
 * added through addRegularName or add and read back by index. Looking up a template argument also
 * appends a record of it to the same table. Any failed lookup becomes a DemanglingException.
 */
package com.ibm.contest.shared.gnudemangler;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.NoSuchElementException;

class AbbreviatedNames {
	
	List<String> templateFuncTypeArgs = null;
	
	/**
	 * LinkedHashSet keeps insertion order, so index n is the n-th distinct entry; adding an entry
	 * equal to one already present leaves every index unchanged.
	 */
	private final LinkedHashSet<AbbreviatedName> regularList = new LinkedHashSet<AbbreviatedName>(4);
	
	void addRegularName(String name){
		regularList.add(new AbbreviatedName(name));
	}
	
	void add(AbbreviatedName name){
		regularList.add(name);
	}
	
	String getAbbreviatedName(int index) throws DemanglingException{
		//get me the name, without removing the original.
		Iterator<AbbreviatedName> iter = regularList.iterator();
		AbbreviatedName name;
		try {
			// Linear walk: for index 2, next() runs twice to skip and once more to read the third
			// entry; running past the end throws NoSuchElementException, which is turned into
			// DemanglingException.
			for(int i=0; i < index; i++) iter.next();
			name = iter.next();
		} catch (NoSuchElementException e){
			throw new DemanglingException();
		}
		return name.getName();
	}

	String getAbbreviatedTemplateArg(int index) throws DemanglingException {
		String actualName;
		try {
			actualName = templateFuncTypeArgs.get(index);
		} catch (NullPointerException e){
			throw new DemanglingException();
		} catch (IndexOutOfBoundsException e){
			throw new DemanglingException();
		}
		// Recording the argument in the regular table makes it referable by a later index.
		regularList.add(new ReAbbreviatedTemplateArg(index, actualName));
		return actualName;
	}

	/**
	 * getName always throws, and equality is identity only, with a matching identity hash.
	 */
	static final AbbreviatedName UNREFERRABLE = new AbbreviatedName(null){
		@Override
		String getName() throws DemanglingException{
			throw new DemanglingException();
		}
		@Override
		public boolean equals(Object other){
			if( this == other )
				return true;
			else
				return false;	//shouldn't happen
		}
		
		@Override
		public int hashCode(){
			return System.identityHashCode(this);
		}
	};
	
}
