package com.ibm.focus.traces;

import com.ibm.focus.exceptions.ErrorMessageException;

import java.io.IOException;

/**
 * 
 * Line based trace reader in which the first line is returned with 
 * a single occurrence. 
 *
 */
class
 DefaultTraceReader extends LineTraceReader {
	
	/**
	 * the singleton instance of the class
	 */
	private static DefaultTraceReader instance = new DefaultTraceReader();
	
	/**
	 * One shared instance, so its first-line state is common to all callers.
	 */
	static DefaultTraceReader getInstance() {
		return instance;
	}

	@Override
	public ReturnedLine getNextLine() throws IOException, ErrorMessageException {
		// The first line was read ahead. It is returned whole and then cleared so that the next
		// call reads from the file.
		if(getFirstLine() != null) {
			// there is no count in the line, so the first line is returned with 
			// a single occurrence
			ReturnedLine returnedLine = new ReturnedLine(getFirstLine(), 1);
			registerFirstLine(null);
			return returnedLine;
		}
		
		// this is not the first line
		return super.getNextLine();
	}
	
}
