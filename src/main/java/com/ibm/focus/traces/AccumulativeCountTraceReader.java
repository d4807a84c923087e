package com.ibm.focus.traces;

import com.ibm.focus.exceptions.ErrorMessageException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * AccumulativeCountTraceReader is a line based trace reader. The last token of
 * every line is read as the number of occurrences of the task which the rest of
 * the line describes.
 *
 */
public class AccumulativeCountTraceReader extends LineTraceReader {
	private Logger logger = Logger.getLogger("com.ibm.focus.traces");
	
	/**
	 * the singleton instance of the class
	 */
	private static AccumulativeCountTraceReader instance = new AccumulativeCountTraceReader();
	
	/**
	 * One shared instance, so every caller shares its registered first-line state.
	 */
	static AccumulativeCountTraceReader getInstance() {
		return instance;
	}

	@Override
	public ReturnedLine getNextLine() throws IOException, ErrorMessageException {
		ReturnedLine returnedLineFromFile = null;
		ReturnedLine returnedLine = null;
		
		// The first line was read ahead and registered. It is parsed once and then cleared, so
		// later calls read from the file.
		if(getFirstLine() != null) {
			returnedLine = parseAndFindTheInteger(getFirstLine());
			registerFirstLine(null);
			if(returnedLine != null) {
				return returnedLine;
			}
		}
		
		while(returnedLine == null) {
			// this is not the first line
			returnedLineFromFile = super.getNextLine();
			if(returnedLineFromFile == null) {
				break;
			}
			
			returnedLine = parseAndFindTheInteger(returnedLineFromFile.line);
		}

		return returnedLine;
	}
	
	private ReturnedLine parseAndFindTheInteger(String line) throws ErrorMessageException  {
		StringBuilder joined = new StringBuilder();

		StringTokenizer st = new StringTokenizer(line, " \t");
		ArrayList<String> tokens = new ArrayList<String>();
		while (st.hasMoreTokens()) {
			tokens.add(st.nextToken());
		}
		
		int count = 0;
		try {
			// The last whitespace-separated token is the count. A non-numeric last token becomes
			// an ErrorMessageException.
			Long l = Long.parseLong(tokens.remove(tokens.size() - 1));
			
			// Out-of-range counts are logged and replaced by Integer.MAX_VALUE instead of failing
			// the read; 5000000000 becomes 2147483647.
			if (l < 0 || l > Integer.MAX_VALUE) {
				// do not throw an exception, just write a log message
				logger.log(Level.WARNING, "Invalid count value found: " + l);
				l = (long) Integer.MAX_VALUE;
			}
			
			count = l.intValue();
		} 
		catch (NumberFormatException e) {
			throw new ErrorMessageException(e);
		}
		
		// The remaining tokens are rejoined with single spaces, so "a\t b  3" yields "a b" with
		// count 3.
		for (String s : tokens) {
			joined.append(s);
			joined.append(" ");
		}
		
		String truncatedLine = joined.toString().trim();
		
		ReturnedLine returnedLine = new ReturnedLine(truncatedLine, count);
		return returnedLine;
	}
}
