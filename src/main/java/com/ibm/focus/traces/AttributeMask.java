package com.ibm.focus.traces;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * 
 * This class is a data structure holding a mapping between the attributes (and their order) in a  
 * particular trace file task to the attributes of the model used for generation.  
 * Some attributes exist in the file, but are not part of the model. Some attributes
 * (not necessarily the same ones) are part of the model, but do not appear in the file.
 * So the mapping can be from one attribute to another, from one attribute to nothing, and
 * from nothing to one attribute.
 * 
 *
 */
public class AttributeMask {
	/**
	 * A mapping between input task entry number to the corresponding model element
	 */
	private final int[] headerToModel;
	/**
	 * A mapping, from the (sparse) model array to the input ("header") array
	 */
	private final int[] modelToHeader;
	/**
	 * A mapping from a model attribute index to the corresponding task entry 
	 * (skipping the irrelevant entries which exist in the task but not in the model)
	 */
	private final int[] modelToOutputTask;
	// This variable is redundant: it is always of size headerToModel.length.
	private final int length;
	// Concise array of the attributes included in the task, and their model index 
	// The model index is used to get an attribute name
	private final int[] includedAttrInds;
	
	
	/**
	 * create the mask
	 * @param headerToModel A mapping between input task entry number to the corresponding model element 
	 * (-1 for a task entry which has no model element).
	 * The length of this array must be equal to the number of entries in the task 
	 * @param numAttrs The number of attributes in the model (which will be the size of the
	 * modelToHeader array)
	 */
	public AttributeMask(int[] headerToModel, int numAttrs) {
		// The caller's array is stored without copying, so later changes to it show up here.
		this.headerToModel = headerToModel;
		this.length = headerToModel.length;
		modelToHeader = new int[numAttrs];
		Arrays.fill(modelToHeader, -1);
		int numFullEntries = 0;
		// Every entry other than -1 must be a model index in [0, numAttrs), or the array store
		// throws.
		for(int i = 0; i < headerToModel.length; ++i) {
			if (headerToModel[i] != -1) {
				modelToHeader[headerToModel[i]] = i;
				++numFullEntries;
			}
		}
		includedAttrInds = new int[numFullEntries];
		modelToOutputTask = new int[numAttrs];
		Arrays.fill(modelToOutputTask, -1);
		
		int j = 0;
		// Walking in model order fixes the output task order. For example, headerToModel {2,-1,0}
		// with numAttrs 3 gives modelToHeader {2,-1,0}, includedAttrInds {0,2} and
		// modelToOutputTask {0,-1,1}.
		for(int i = 0; i < modelToHeader.length; ++i) {
			if (modelToHeader[i] != -1) {
				includedAttrInds[j] = i;
				modelToOutputTask[i] = j;
				++j;
			}
		}
	}
	/**
	 * Returns the length of the potential "Task" values (not necessarily the length of
	 * the model, since the task might have some attributes which the model does not have, 
	 * or vice versa)
	 * @return
	 */
	public int getLength() {
		return length;
	}
	/**
	 * Given an entry in the task line, returns the corresponding attribute ordinal number 
	 * in the model. If the trace contains attributes which are not in the model, this method
	 * will return -1 when these specific index is retrieved.
	 * @param ind
	 * @return
	 */
	public int getModelEntryForInputTaskEntry(int ind) {
		return headerToModel[ind];
	}
	
	/**
	 * Given an entry index in the constructed (filtered and reordered) task array, 
	 * returns the corresponding model attribute index
	 * @param ind
	 * @return The model attribute index of the given task array entry
	 */
	public int getModelEntryForOutputTaskEntry(int ind) {
		return includedAttrInds[ind];
	}
	
	/**
	 * Returns -1 for a model attribute that the task does not carry.
	 */
	public int getTaskEntryForModelEntry(int ind) {
		return modelToOutputTask[ind];
	}
	
	/**
	 * change the task line, reorder it according to the model's order and leave only the attribute 
	 * values which are in the model
	 * @param input
	 * @return
	 */
	public ArrayList<String> filterAndReorder(ArrayList<String> input) {
		// The input must hold one value per header column; this is checked only when assertions
		// are enabled. With the mask above, input [x,y,z] gives [z,x].
		assert(input.size() == length);
		ArrayList<String> result = new ArrayList<String>(modelToHeader.length);
		for(int i = 0; i < modelToHeader.length; ++i) {
			if (modelToHeader[i] != -1) {
				result.add(input.get(modelToHeader[i]));
			}
		}
		return result;
	}
}
