/*
 * For each illegal task whose reason is restriction, value or multiple-negative illegality, the
 * constructor builds a corrected value list and records it against every file line where the task
 * occurred. It then writes a copy of each affected file with those lines replaced. Correction
 * blanks illegal positions, drops negative values while more than one negative combination
 * matches, and recurses on a minimal illegal combination until the partial task can still be
 * completed legally. Tasks with other reasons are not fixed; their reasons are collected instead.
 * All work happens in the constructor, so getReasons and getFixedOutputFilesNames report finished
 * results.
 */
package com.ibm.focus.traces;

import com.ibm.contest.shared.java5.focusutils.Task;
import com.ibm.focus.model.cp.BddJddWrapper;
import com.ibm.focus.model.cp.BddJddWrapper.BDD;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.ValueCombinations;
import com.ibm.focus.traces.IllegalTaskInfo.IllegalityReason;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.SortedMap;

public class IllegalTasksFixer {

	/**
	 * Reasons of illegal tasks the constructor skipped, exposed read-only through getReasons.
	 */
	private Set<IllegalityReason> remainingIllegalReasons = new HashSet<IllegalTaskInfo.IllegalityReason>();
	/**
	 * Plain output file names, not paths, of the copies written, in the order each finished.
	 */
	private List<String> fixedOutputFilesNames = new ArrayList<String>();
	
	/**
	 * One replacement for a single line of a trace file: the values to write, and the line number
	 * it replaces, counted from 1 as LineNumberReader counts.
	 */
	private static class FixItem {
		private List<String> fixedLine;
		private Integer line;
		
		public FixItem(List<String> task, Integer line) {
			this.fixedLine = task;
			this.line = line;
		}
	}
	
	public IllegalTasksFixer(Map<Task, IllegalTaskInfo> illegalData, CartesianProductModel model) throws IOException {
		Map<File, List<FixItem>> fileToFixedLines = new HashMap<File, List<FixItem>>();
		
		for (Entry<Task, IllegalTaskInfo> entry : illegalData.entrySet()) {
			Task illegalTask = entry.getKey();
			IllegalTaskInfo taskInfo = entry.getValue();
			IllegalityReason reason = taskInfo.illegalityReason.getReason();
			if (reason != IllegalityReason.RESTRICTIONS && reason != IllegalityReason.VALUES && reason != IllegalityReason.MULTIPLE_NEGATIVE) { // don't fix other reasons
				this.remainingIllegalReasons.add(reason);
				continue;
			}
			
			// A VALUES reason blanks every listed illegal index; the other two reasons blank only
			// the first one and leave the BDD check to blank more.
			List<String> fixedTask = cleanTask(illegalTask, taskInfo, model, (reason == IllegalityReason.VALUES));
			SortedMap<File, String> locations = taskInfo.getTaskLocation();
			updateFileRecords(locations, fixedTask, fileToFixedLines);
		}
		// Files are written only after every task is queued, so each output copy holds all fixes
		// for its file.
		updateFiles(fileToFixedLines);
	}

	private List<String> cleanTask(Task illegalTask, IllegalTaskInfo taskInfo, CartesianProductModel model, boolean removeAllIndices) {
		List<String> illegalTaskArray = new ArrayList<String>(illegalTask.size());
		
		for (int i = 0; i < illegalTask.size(); i++) {
			illegalTaskArray.add(illegalTask.getValueAt(i));
		}

		// First, remove any illegal indices from the task
		List<String> cleanedTask = removeIllegalIndices(illegalTaskArray, taskInfo.getillegalIndices(), model, removeAllIndices);
		
		// The mask maps trace columns to model attributes; without one, the cleaned list, in model
		// order, is written as it is.
		AttributeMask mask = taskInfo.illegalityReason.getMask();
		if (mask == null)
		{
			return cleanedTask;
		}
		
		List<String> traceTask = new ArrayList<String>();
		// Rebuilds the task in the trace file's column order, and columns with no model attribute
		// (-1) become empty. For example, a mask of length 3 mapping to 1, -1, 0 gives
		// [cleaned[1], "", cleaned[0]].
		for (int i = 0; i < mask.getLength(); i++) {
			int modelInd = mask.getModelEntryForInputTaskEntry(i);
			if (modelInd == -1) {
				traceTask.add("");
			} else {
				traceTask.add(cleanedTask.get(modelInd));
			}
		}
		return traceTask;
	}
	
	
	/**
	 * Remove the given indices from the task (replace them with the '' value).
	 * Also check for negatives in the task
	 * 
	 * @param removeAllIndices true to remove every illegal index, false to remove only the first one
	 */
	private List<String> removeIllegalIndices(List<String> illegalTask,
			List<Integer> illegalIndices, CartesianProductModel model, boolean removeAllIndices) {

		List<String> result = new ArrayList<String>(illegalTask.size());
		List<String> resultForNegative = new ArrayList<String>();
		Set<Integer> illegalIndicesSet = new HashSet<Integer>(illegalIndices);
		
		// BDDs for indices that weren't removed from the task
		BddJddWrapper bddPackage = model.getBddPackage();
		// Conjunction of the value BDDs of every kept, non-blank position, used at the end to test
		// whether this partial task can still be completed legally.
		BDD currentTaskBdd = bddPackage.TRUE();
		ArrayList<BDD> bddArray = new ArrayList<BDD>();
		ArrayList<Integer> indicesArray = new ArrayList<Integer>();
		
		boolean doneRemoving = false;
		
		for (int i=0; i < illegalTask.size(); i++) {
			// Once the first illegal index is blanked with removeAllIndices false, doneRemoving
			// stays true. Later illegal indices then keep their values and enter the BDD like
			// legal ones; with indices {1,3}, index 1 is blanked and index 3 kept.
			if (illegalIndicesSet.contains(i) && !doneRemoving) { // index is illegal, either remove it or filter it out from the BDD
				result.add(i, "");
				doneRemoving = !removeAllIndices;
			}
			else {
				String val = illegalTask.get(i);
				result.add(val == null ? "" : val); // if there's no value, replace it with ''
				if (val != null && !val.trim().isEmpty()) {
					BDD valBdd = bddPackage.getBddForVarValue(i, val); // we add it to the set needed for cleaning negative
					
					currentTaskBdd = currentTaskBdd.and(valBdd);
					bddArray.add(valBdd);
					indicesArray.add(i);
					resultForNegative.add(val);
				}
			}
		}
		
		// check for illegal multiple negative
		ValueCombinations.CombinationStatus status = model.getNegativeCombinations().checkValueCombination(resultForNegative, indicesArray, null);
		// Each round blanks the first position reported for the matching combinations and removes
		// it from resultForNegative, indicesArray and bddArray, which must stay aligned entry by
		// entry. It then rebuilds the task BDD from the entries that remain.
		while (status == ValueCombinations.CombinationStatus.MORE_THAN_ONE_COMBINATION) {
			Iterator<Integer> iter = model.getNegativeCombinations().getValueCombinationsIndices(resultForNegative, indicesArray).iterator();
			int negativeInd = iter.next();
			int index = -1;
			for (int i = 0; i < indicesArray.size(); i++) {
				if (indicesArray.get(i) == negativeInd) {
					index = i;
					break;
				}
			}
			if (index == -1) {
				throw new AssertionError("Unexpeced condition: could not find negative index");
			}
			
			result.set(negativeInd, "");
			resultForNegative.remove(index);
			indicesArray.remove(index);
			bddArray.remove(index);
			currentTaskBdd = bddPackage.TRUE();
			for (BDD remainingBdd : bddArray) {
				currentTaskBdd = currentTaskBdd.and(remainingBdd);
			}
			
			status = model.getNegativeCombinations().checkValueCombination(resultForNegative, indicesArray, null);
		}
		
		// if the task is still illegal, recurse with its minimal illegal combination
		BDD legalTasksBdd = model.getTasks().getLegalTasksBdd();
		// A FALSE conjunction with the legal tasks means no completion of this partial task is
		// legal. The recursion passes false, so it blanks only the first index of the minimal
		// combination in each round, and it repeats until this check passes.
		if (legalTasksBdd.and(currentTaskBdd).equals(bddPackage.FALSE())) {
			return removeIllegalIndices(result, 
					TasksIterator.findMinimalIllegalCombination(bddArray, indicesArray, legalTasksBdd, bddPackage), 
					model, false);
		}
		else
			return result;
	}
	
	/**
	 * Adds each occurrence of the fixed task to its file's list, keeping the list sorted by line
	 * number as updateFiles needs. Each location value is a ", "-separated line list such as "4,
	 * 12".
	 */
	private void updateFileRecords(SortedMap<File, String> locations,
			List<String> fixedTask, Map<File, List<FixItem>> fileToFixedLines) {
		for (Entry<File, String> locEntry : locations.entrySet()) {
			File file = locEntry.getKey();
			String lines = locEntry.getValue();
			
			List<FixItem> currentList = fileToFixedLines.get(file);
			if (currentList == null) {
				currentList = new ArrayList<FixItem>();
				fileToFixedLines.put(file, currentList);
			}

			String[] linesSeparated = lines.split(", ");
			for (String line : linesSeparated) {
				Integer lineAsInt = Integer.parseInt(line);
				int indToInsert = -1;
				for (int j = 0; j < currentList.size(); j++) {
					// Inserts before the first item with a larger line, so an equal line goes
					// after the existing ones; lines [3, 9] plus 5 give [3, 5, 9].
					if (currentList.get(j).line > lineAsInt) {
						indToInsert = j;
						break;
					}
				}
				
				if (indToInsert == -1) {
					currentList.add(new FixItem(fixedTask, lineAsInt));
				}
				else {
					currentList.add(indToInsert, new FixItem(fixedTask, lineAsInt));
				}
				
			}
		}
	}
	
	/**
	 * Reads each original file and writes a sibling copy, replacing each line whose number matches
	 * the next queued fix. A single cursor walks the fix list, so line numbers must be ascending
	 * and distinct for every fix to be applied.
	 */
	private void updateFiles(Map<File, List<FixItem>> fileToFixedLines) throws IOException {
		for (Entry<File, List<FixItem>> entry : fileToFixedLines.entrySet()) {
			File file = entry.getKey();
			List<FixItem> fixItems = entry.getValue();
			
			// determine the name of the output file
			String fileName = file.getName();
			// "trace.txt" becomes "trace_fixed.txt", and a name with no dot, such as "trace",
			// becomes "trace.fixed".
			int ind = fileName.lastIndexOf('.');
			String outputFileName;
			if (ind == -1) {
				outputFileName = fileName + ".fixed";
			}
			else {
				outputFileName = String.format("%s_fixed%s", fileName.substring(0, ind), fileName.substring(ind));
			}
			
			File outputFile = new File(file.getParentFile().getAbsoluteFile(), outputFileName);
			LineNumberReader reader = null;
			BufferedWriter writer = null;
			
			try {
				// open the files, attempt reading original, and write
				reader = new LineNumberReader(new FileReader(file));
				writer = new BufferedWriter(new FileWriter(outputFile));

				String line;
				FixItem nextItem = fixItems.get(0);
				int itemInd = 1;
				while ((line = reader.readLine()) != null) {
					// Each fixed value is followed by a comma, the last included, so [a, "", c] is
					// written as "a,,c,".
					if (nextItem != null && nextItem.line == reader.getLineNumber()) { // we have a fixed task for the current line
						for (String val : nextItem.fixedLine) {
							writer.write(val + ",");
						}
						writer.newLine();
						
						if (itemInd >= fixItems.size()) {
							nextItem = null;
						}
						else {
							nextItem = fixItems.get(itemInd++);
						}
					}
					else {
						writer.write(line);
						writer.newLine();
					}
				}
				// Closing here flushes the output, so a write failure throws before the file is
				// recorded as fixed.
				writer.close();
				this.fixedOutputFilesNames.add(outputFileName);
			}
			finally {
				// Failures while closing here are ignored; on success the writer is already closed.
				if (reader != null) {
					try {
						reader.close();
					} catch (Exception e) {
						// do nothing
					}
				}
				if (writer != null) {
					try {
						writer.close();
					} catch (Exception e) {
						// do nothing
					}
				}
			}
		}
	}
	
	public Set<IllegalityReason> getReasons() {
		return Collections.unmodifiableSet(this.remainingIllegalReasons);
	}
	
	/**
	 * Returns the field's own list, not a copy.
	 */
	public List<String> getFixedOutputFilesNames() {
		return this.fixedOutputFilesNames;
	}
}
