package com.ibm.focus.traces;

import com.ibm.focus.exceptions.ErrorMessageException;

import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.regex.Pattern;

public abstract class CSVReader extends TraceReader {
	protected LineNumberReader curReader;
	protected int lineNumber = 0;
	protected String line;
	
	/**
	 * Returns the next non-blank line split into cells, or null at end of input. The line after
	 * the header is dropped when it matches the attribute descriptions.
	 */
	protected ArrayList<String> readNextLine() throws IOException {
		line = curReader.readLine();
		++lineNumber;
		
		if(line == null) {
			return null;
		}
		
		// Only the line right after the header can be a description line. For this check it is
		// split with limit 0, which drops trailing empty cells.
		if(lineNumber == 2 && isDescriptionLine(splitLine(line, lineNumber, 0))) {
			++ lineNumber;
	   		line = curReader.readLine();
		}
		
		while(line != null && line.trim().length() == 0) {
			++ lineNumber;
	   		line = curReader.readLine();
		}
		
		if(line == null) {
			return null;
		}
			
		// Limit -1 keeps trailing empty cells, so "a,b," yields three values with the last one
		// null.
		return splitLine(line, lineNumber, -1);
	}

	protected abstract boolean isDescriptionLine(ArrayList<String> splitLine);

	@Override
	protected void newTrace(LineNumberReader newTraceReader)
				throws IOException, ErrorMessageException {
		curReader = newTraceReader;
	}
	
	/**
	 * splitLine splits an input line to strings according to commas, 
	 * which are not embraced by quotation marks. 
	 * From the beginning of the line, a comma is used as a delimiter, unless
	 * a substring starts with a quotation mark, in which case it is read until
	 * the next piece which ends with a quotation mark. The surrounding 
	 * quotation marks are then removed.
	 */
	public static ArrayList<String> splitLine(String line, int lineNumber, 
								int resultLimit) throws IOException {
		if(line == null) {
			return null;
		}
		String[] vals = null;
		ArrayList<String> valsArray = new ArrayList<String>();
		vals = line.split(",");
		vals = Pattern.compile(",").split(line, resultLimit);
		for(int i = 0; i < vals.length; ++i) {
			String val = vals[i];
			val = val.trim();
			// The length > 1 test stops a lone quote from being read as an empty quoted cell.
			if(val.startsWith("\"") && val.endsWith("\"") && val.length() > 1) {
				val = val.substring(1, val.length() - 1);
			} else if (val.startsWith("\"")) {
				StringBuilder sb = new StringBuilder(val);
				i++;
				if(i>=vals.length)
				{
					throw new IOException("Problem in line " + lineNumber + ". Expected more than " + valsArray.size() + " values. This may be caused when one of the columns contains line breaks within a single cell.");
				}
				val = vals[i];
				while(!val.endsWith("\"")) {
					// restore the comma the split removed inside the quoted cell
					sb.append(",");
					sb.append(val);
					i++;
					if (i >= vals.length ) {
						throw new IOException("Problem in line " + lineNumber + ". Expected more than " + valsArray.size() + " values. This may be caused when one of the columns contains line breaks within a single cell.");
					}
					val = vals[i];
				}
				sb.append(",");
				sb.append(val);
				String compound = sb.toString();
				// Only the outer quotes are removed; "\"a" and "b\"" become a,b.
				val = compound.substring(1, compound.length() - 1);
			}
			// Empty cells, including a quoted "", are stored as null.
			if(val != null && val.length() == 0) {
				// convert empty string to null. This is because we want to treat 
				// the empty string value as null
				val = null;
			}
			valsArray.add(val);
		}

		return valsArray;
	}
}
