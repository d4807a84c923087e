package com.ibm.focus.sanitizer;

import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.model.Attribute;
import com.ibm.focus.model.RangeValue;
import com.ibm.focus.model.RenameData;
import com.ibm.focus.model.Status;
import com.ibm.focus.model.cp.CartesianProductAttribute;
import com.ibm.focus.model.cp.CartesianProductAttributes;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.CartesianProductModelProject;
import com.ibm.focus.traces.DifferentAttributesEncounteredException;
import com.ibm.focus.traces.IReportDifferentAttributes;
import com.ibm.focus.traces.TraceReader;
import com.ibm.focus.usage.UsageReportSender;
import com.ibm.focus.utils.InvalidFileException;
import com.ibm.focus.utils.LimitedVersionExceptions;
import com.ibm.focus.utils.Registry;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds a renamed copy of a model project: attributes, values, restrictions, don't-cares,
 * negative combinations, coverage requirements and CSV traces, all mapped through one RenameData.
 */
public class FocusModelSanitizer {
	private CartesianProductModel curModel, newModel;
	private List<File> traces;
	private RenameData renameData;
	private IReportDifferentAttributes differentAttributesReporter;
	private static final String REPORT_NAME = "Model sanitizer";

	/**
	 * creates a sanitizer for the model. does not modify the model but just creates a sanitized version.
	 *
	 * @param curModelProj a project
	 * @param renameData new names for everything. assumes that the names are comprised of legal characters
	 * @param difAttrReporter this class listens to the traces and may decide to warn the user if the files contain unexpected attributes and/or entries.
	 */
	public FocusModelSanitizer(CartesianProductModelProject curModelProj, RenameData renameData, IReportDifferentAttributes difAttrReporter){
		curModel = curModelProj.getModel();
		// Only .csv files in the reports-inputs folder are taken as traces, and their order here
		// fixes the order of the output files.
		traces = curModelProj.getAllFiles(CartesianProductModelProject.ModelProjectArtifactType.REPORTS_INPUTS, ".csv");
		this.renameData = renameData;
		differentAttributesReporter = difAttrReporter;
	}

	/**
	 * sanitizes and saves the model into a sanitized version in the given directory. does not modify the current model project.
	 * 
	 * @param newModelProjectFile the folder of the new model project
	 */
	public void sanitize(File newModelProjectFile) throws IOException, ErrorMessageException, DifferentAttributesEncounteredException, InvalidFileException, LimitedVersionExceptions.LimitedVersionException {
		// The usage report is sent before the status check, so a model that is then rejected is
		// still reported.
		UsageReportSender.sendReport(REPORT_NAME, curModel);
		
		if (curModel.getStatus() == Status.ERROR){
			throw new ErrorMessageException("Cannot sanitize invalid models");
		}
		
		CartesianProductModelProject newModelProject = new CartesianProductModelProject(newModelProjectFile, true, Registry.getLicenseHandler(), curModel.getUsageReportMode());
		newModel = newModelProject.getModel();
		
		// Attributes are copied first, so the steps that follow work on a newModel that already
		// holds the renamed attributes.
		sanitizeAttributes();
		curModel.getRestrictions().sanitizeRestrictions(renameData, newModel);
		curModel.getDontCares().sanitize(renameData, newModel, newModel.getDontCares());
		curModel.getNegativeCombinations().sanitize(renameData, newModel, newModel.getNegativeCombinations());
		
		curModel.getCoverageRequirementsAlternatives().sanitize(renameData, newModel);
		curModel.getNegativeCoverageRequirementsAlternatives().sanitize(renameData, newModel);
		
		// The model is saved before any trace is written, so a trace failure leaves a saved model
		// with only some traces written.
		newModel.save(false);
		
		if (!traces.isEmpty()){
			// The reports-inputs folder is created only when there are traces. Each copy goes
			// there under its original file name.
			newModelProject.createAndGetArtifactSubFolder(CartesianProductModelProject.ModelProjectArtifactType.REPORTS_INPUTS);
			sanitizeTraces(getNewTraceFiles(newModelProject));
		}
	}

	/**
	 * Index i of the result is the target file for index i of traces, with the same file name, in
	 * the new project's reports-inputs folder.
	 */
	private List<File> getNewTraceFiles(CartesianProductModelProject newModelProject) {
		List<File> files = new ArrayList<>();
		
		if (traces == null){
			return files;
		}
		for (File trace: traces){
			files.add(new File(newModelProject.getArtifactSubFolder(CartesianProductModelProject.ModelProjectArtifactType.REPORTS_INPUTS), trace.getName()));
		}
		
		return files;
	}

	/**
	 * Writes one sanitized CSV per trace: a header of renamed attribute names, then one line per
	 * task. Traces and newTraceFiles are paired by index, so both lists must be the same length.
	 */
	private void sanitizeTraces(List<File> newTraceFiles) throws IOException, ErrorMessageException, DifferentAttributesEncounteredException {
		if ((traces == null) || (traces.isEmpty())){
			return;
		}
		
		if (newTraceFiles.size() != traces.size()){
			throw new AssertionError("Wrong number of trace files supplied");
		}
		
		boolean foundIllegalTasks = false;
		
		final CartesianProductAttributes curAttrs = curModel.getAttributes();
		
		for (int i = 0 ; i < traces.size(); i++){
			File origTrace = traces.get(i);
			File newTrace = newTraceFiles.get(i);
			// Opening the FileWriter creates or truncates the target even if no trace reader is
			// found, which leaves an empty file.
			LineNumberReader lnr = new LineNumberReader(new FileReader(origTrace));
			BufferedWriter bw;
			try{
				bw = new BufferedWriter(new FileWriter(newTrace)); //just creates the writer. does not write across. the real writing is done below.
			}catch (IOException e){
				lnr.close();
				throw e;
			}
			try{
				TraceReader tr = TraceReader.getTraceReaderFor(origTrace, lnr, curModel, differentAttributesReporter);
				if (tr != null){
					int numberOfAttributes;
					// With a mask, the columns follow the trace's own entries. Without one, the
					// trace is read as one column per model attribute, in model order.
					if (tr.mask != null){
						numberOfAttributes = tr.mask.getLength();
					}else{
						numberOfAttributes = curAttrs.size();
					}
					
					for (int j = 0; j < numberOfAttributes; j++){
						// we write the attributes names
						int index;
						if (tr.mask != null){
							index = tr.mask.getModelEntryForInputTaskEntry(j);
						}else{
							index = j;
						}
						
						final String newAttrName;
						if (index == -1){ // we want this column to appear in the report, but this attribute is not being used by the model. 
							newAttrName = renameData.getNameForIllegals(); //so we rename it to be something neutral that will be consistent throughout the different traces.
						}else{
							final CartesianProductAttribute modelAttr = curAttrs.get(index);
							newAttrName = renameData.getNewAttrName(modelAttr.getName());
						}
						
						if (j > 0){ //if it's not the first value, we add a comma first.
							bw.write(",");
						}
						
						bw.write(newAttrName);
					} // going over the attributes
					bw.newLine();
					
	
					TraceReader.ReturnedTask returnedTask;
					ArrayList<String> task;
					while ((returnedTask = tr.getNextTask())!=null){
						task = returnedTask.task;
						// A task whose field count differs from the attribute count is skipped and
						// not written.
						if ((returnedTask.fieldsVSAttributes == TraceReader.ReturnedTask.FieldNumVSAttrNum.SMALLER) ||
								(returnedTask.fieldsVSAttributes == TraceReader.ReturnedTask.FieldNumVSAttrNum.LARGER)){
							foundIllegalTasks = true;
						}else{
							for (int j = 0; j < numberOfAttributes; j++){
								int modelIndex; // index of the current attribute in the model
								
								if (tr.mask != null){
									modelIndex = tr.mask.getModelEntryForInputTaskEntry(j);
								}else{
									modelIndex = j;
								}
								
								String newVal;
								if (modelIndex == -1){ //task may contain data that is irrelevant for us
									newVal = renameData.getNameForIllegals(); // we don't want it in the sanitized version, so we write a legal value instead
								}else{
									final int traceIndex;
									if (tr.mask != null){
										// Mapping back from the model index finds the trace column
										// that holds this attribute's value. -1 means the trace
										// has no such column.
										traceIndex = tr.mask.getTaskEntryForModelEntry(modelIndex);
									}else{
										traceIndex = j;
									}
									if (traceIndex == -1){ // irrelevant column
										// its value does not appear in the sanitized version
										newVal = renameData.getNameForIllegals();
									}else{
										// A missing field becomes an empty cell, so the line keeps
										// its column count.
										if (task.get(traceIndex) == null){
											newVal = "";
										}else{
											final CartesianProductAttribute modelAttr = curAttrs.get(modelIndex);
											final String oldVal = task.get(traceIndex);
											
											// Only STRING and CATEGORY values are renamed. Values
											// of other types are written unchanged.
											if ((modelAttr.getType() == Attribute.AttributeType.STRING) || (modelAttr.getType() == Attribute.AttributeType.CATEGORY)){
												newVal = getSanitizedValue(modelAttr, oldVal);
												if (!modelAttr.getSetOfValues().contains(oldVal)){
													// a value the model does not have is not written as is (a maintained value is)
													newVal = renameData.getNameForIllegals();
												}
											}else{
												newVal = oldVal;
											}
										}
									}
								}
								
								if (j > 0){
									bw.write(",");
								}
								bw.write(newVal);
							}
							
							bw.newLine();
						}
					}
				}
			}catch (ErrorMessageException e){
				// The trace path is added to the message so the failing file can be identified. %n
				// inserts the platform line separator.
				throw new ErrorMessageException("Problem in trace " + origTrace + String.format(":%n") + e.getMessage(), e);
			}catch (DifferentAttributesEncounteredException e){
				// Only the message is carried over; the original stack trace is not kept.
				throw new DifferentAttributesEncounteredException(e.getMessage());
			}finally {
				// Both streams are closed on success or failure. The new file keeps whatever was
				// written before a failure.
				lnr.close();
				bw.close();
			}
			
		} // going over the traces
	}

	/**
	 * Copies every attribute and auxiliary variable into newModel in the same order, under its new
	 * name, keeping type, IO type, class and revision.
	 */
	private void sanitizeAttributes() throws IOException {
		CartesianProductAttributes currAttrs = curModel.getAttributesAndAuxVars();
		CartesianProductAttributes newAttrs = newModel.getAttributesAndAuxVars();

		/* needed because counted values are nested and we can't have any arbitrary order.
		 * if we have an attribute A which uses the value a of counter X,
		 * we want attribute A in the new model (which is attribute A' ) to use the value a' of counter X' (where X' is the counter of X, a' is renamed a and _is attribute A renamed to A').
		 * because we didn't create the new attribute A' yet, we'll just store first the pairs (X, X') and then, after all the attributes are created, add the counted values to the corresponding counters.  
		 */
		Map <CartesianProductAttribute, CartesianProductAttribute> counters = new HashMap <CartesianProductAttribute, CartesianProductAttribute>(); 
		
		for (int i = 0; i < currAttrs.size(); i++){
			CartesianProductAttribute curAttr = currAttrs.get(i);

			try {
				// addAttribute appends, so the new attribute is read below as the last element of
				// newAttrs. A LimitedVersionException is treated as impossible here.
				newModel.addAttribute();
			} catch (LimitedVersionExceptions.LimitedVersionException e) {
				throw new AssertionError();
			} 
			
			if (curAttr.hasDependencies()){
				throw new UnsupportedOperationException("Dependencies are currently unsupported for sanitizing");
			}
			
			CartesianProductAttribute newAttr = newAttrs.get(newAttrs.size() - 1);
			String curName = curAttr.getName();
			String newName = renameData.getNewAttrName(curName);
			newAttr.setName(newName);
			newAttr.setRevision(curAttr.getRevision());
			newAttr.setType(curAttr.getType());
			newAttr.setIOType(curAttr.getIOType());
			newAttr.setAttrClass(curAttr.getAttrClass());

			if (!curAttr.isCounter()){ // not a counter: copy its values and ranges
				for (String curVal : curAttr.getSetOfValues()){
					String newVal = curVal;
					if ((curAttr.getType() == Attribute.AttributeType.STRING) || (curAttr.getType() == Attribute.AttributeType.CATEGORY)){
						newVal = renameData.getNewValName(curAttr.getName(), curVal);
					}
					// Each value is created fresh with an empty description, default weight and no
					// revision. Only its text, renamed where needed, is kept.
					newAttr.addValue(new Attribute.Value((newVal), "", null, Attribute.Value.DEFAULT_WEIGHT, null)); // We set no revision, no attribute (in case it is a counted value)
				}
	
				// Ranges are copied without renaming.
				for (RangeValue range : curAttr.getRangesSet()){
					newAttr.addRangedValue(range, false);
				}
			}else{
				/* makes sure that the new counters map has already all the counters.
				 * then when we add the counted values (each counted value points to a value too) to the new model,
				 * we'll update the values of the counting counters in the new model
				 */
				counters.put(curAttr, newAttr);
			}
		} // copying the names and values of the attributes and the attributes themselves to the new model

		// This runs only after every attribute exists in newModel, so getNameIndex can find the
		// renamed attribute behind each counted value wherever it sits.
		for (Map.Entry<CartesianProductAttribute, CartesianProductAttribute> counter : counters.entrySet()){
			CartesianProductAttribute oldCounter = counter.getKey();
			CartesianProductAttribute newCounter = counter.getValue();
			List<Attribute.CountedValue> newCountedValues = new ArrayList<Attribute.CountedValue>();
			for (Attribute.CountedValue cv : currAttrs.getCountedValues(oldCounter)){
				final Attribute oldAttr = cv.getAttribute();
				final String oldVal = cv.getValue();
				
				final String newAttrName = renameData.getNewAttrName(oldAttr.getName());
				// RenameData is keyed by original names, so the value is looked up under the old
				// attribute name.
				final String newVal = renameData.getNewValName(oldAttr.getName(), oldVal);
				
				Attribute newAttr = newAttrs.get(newAttrs.getNameIndex(newAttrName)); 
				final Attribute.CountedValue newCv = new Attribute.CountedValue(newAttr, newVal);
				newCountedValues.add(newCv);
			}
			try {
				List<Attribute.CountedValue> removedValues = Collections.emptyList();
				List<Attribute.CountedValue> changedValues = Collections.emptyList();
				// The full list is passed as both the new set and the added set, with nothing
				// removed or changed, because the new counter was given no values above.
				newCounter.updateCountedValues(newCountedValues, newCountedValues, removedValues, changedValues);
			} catch (LimitedVersionExceptions.LimitedVersionException e) {
				throw new AssertionError();
			}
		}
		
		// The model is notified once, after all attributes and counters are in place.
		newModel.attributesChanged();
	}

	/**
	 * Get the sanitized value
	 * 
	 * @param curAttr	the attribute the value belongs to
	 * @param curVal	the current value
	 * 
	 * @return	a value renamed if necessary 
	 */
	private String getSanitizedValue(final Attribute curAttr, final String curVal) {
		final String newVal;
		newVal = renameData.getNewValName(curAttr.getName(), curVal);
		return newVal;
	}
}
