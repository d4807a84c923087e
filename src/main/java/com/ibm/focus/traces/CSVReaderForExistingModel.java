package com.ibm.focus.traces;

import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.model.Attribute;
import com.ibm.focus.model.Attributes;
import com.ibm.focus.model.Model;

import java.io.IOException;
import java.util.ArrayList;

/**
 * This class reads CSV trace files according to an existing model 
 *
 */
class
 CSVReaderForExistingModel extends CSVReader {

	// This is initialized in modelUpdated.
	private Model model;
	
	protected Attributes attributes = null;
	/**
	 * Holds one flag per model attribute. It is filled by modelUpdated, which must run before
	 * fixBooleanValues.
	 */
	Boolean[] isTypeBoolean = null;


	@Override
	protected void modelUpdated(Model newModel) throws IOException, ErrorMessageException {
		model = newModel;
		attributes = model.getAttributes();
		isTypeBoolean = new Boolean[attributes.size()];
		for(int i = 0; i < attributes.size(); ++i) {
			 if(attributes.get(i).getType() == Attribute.AttributeType.BOOLEAN) {
				 isTypeBoolean[i] = true;
				 continue;
			 }
			 
			 isTypeBoolean[i] = false;
		}
	}

	@Override
	protected void parseTraceHeader(IReportDifferentAttributes differentAttributesReporter) throws 
			ErrorMessageException, DifferentAttributesEncounteredException, IOException {
		
		// The header is line 1, so the next readNextLine counts line 2 and may drop a description
		// line.
		lineNumber = 1;
		ArrayList<String> header = splitLine(traceHeader, 1, 0);
		parseHeaderAndCreateMask((String[])header.toArray(new String[header.size()]), differentAttributesReporter);
	}
	/**
	 * changes TRUE and FALSE strings to "true" and "false" if the attribute is boolean
	 * @param lineAsArray
	 * @return
	 */
	protected ArrayList<String> fixBooleanValues(ArrayList<String> lineAsArray) {
		// Indices here are positions in the output task, after filterAndReorder, hence
		// input=false.
		for(int i = 0; i < lineAsArray.size(); ++i) {
			String val = lineAsArray.get(i); 
			if(val != null && (val.equals("TRUE") || val.equals("FALSE"))) {
				int modelInd = getModelEntryForTaskEntry(i, false);
				// Only the exact strings TRUE and FALSE are lowercased, and only for boolean
				// attributes; "True" stays as is.
				if(modelInd > -1 && isTypeBoolean[modelInd] == true) { 
					lineAsArray.set(i, val.toLowerCase());
				}
			}
		}
		return lineAsArray;
	}

	@Override
	protected boolean isDescriptionLine(ArrayList<String> lineAsArray) {
		if(lineAsArray == null) {
			return false;
		}
		// A line counts as descriptions when every non-null cell mapped to a model attribute
		// equals that attribute's description. Unmapped and null cells are ignored, so an
		// all-empty line also counts.
		ArrayList<String> descriptions = attributes.getDescriptions();
		for(int i = 0; i < lineAsArray.size(); ++i) {
			int modelInd = getModelEntryForTaskEntry(i, true);
			if(modelInd > -1 && 
					lineAsArray.get(i) != null && !lineAsArray.get(i).equals(descriptions.get(modelInd))) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Find the corresponding entry in the model array for a given entry in the task. 
	 * Without a mask, the model index is the same as the task index. Otherwise, 
	 * the mask determines which model entry is mapped to the given index.
	 * @param ind The entry number which is requested
	 * @param input If true, interpret the index as the index in the input line. If
	 * false, interpret it as the index in the output task.
	 * @return
	 */
	private int getModelEntryForTaskEntry(int ind, boolean input) {
		if(mask == null) {
			// if we have no mask and this is a legal index, then return it
			// otherwise, it is an irrelevant index - return -1
			return ind < attributes.size() ? ind : -1;
		} else {
			// otherwise we delegate the work to the mask
			return input ? mask.getModelEntryForInputTaskEntry(ind) :
					mask.getModelEntryForOutputTaskEntry(ind);
		}
	}

	@Override
	public ReturnedTask getNextTask() throws IOException, ErrorMessageException {
		ArrayList<String> task = readNextLine();
		if(task == null) {
			return null;
		}
		// if no task mask is defined, we require that the line is of the 
		// correct length. Otherwise, we require that the line is as long 
		// as the task mask.
		int expectedSize = mask == null ? attributes.size() : mask.getLength();
		// A single missing or extra column is tolerated only when the raw line ends with a comma.
		// With 4 expected, "a,b,c," is split into 4 values and passes unchanged, "a,b," gives 3
		// and gets a null appended, and with 2 expected, "a,b," gives 3 and loses the last one.
		if (task.size() == expectedSize - 1 && line.endsWith(",")) {
			// this is the case where we have an empty trailing string
			task.add(null);
		} else if (task.size() == expectedSize + 1 && line.endsWith(",")) {
			// this is the case when we have a comma in the end of a line when none is expected
			// need to remove the comma.
			task.remove(task.size() - 1);
		} else if(task.size() != expectedSize) {
			// Other length mismatches are returned as an illegal task rather than thrown, so
			// reading continues.
			return createIllegalTask(task, 1, lineNumber, expectedSize, attributes.size());
		} 
		
		// The length is checked against the raw header width before the mask drops the columns
		// that are not in the model.
		if(mask != null) {
			task = mask.filterAndReorder(task);
 		}
		assert(task.size() > 0);
		
		task = fixBooleanValues(task);
		// Each CSV row counts as one occurrence.
		return new ReturnedTask(task, 1);
	}
}
