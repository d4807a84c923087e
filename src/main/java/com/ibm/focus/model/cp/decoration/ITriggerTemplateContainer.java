/*
 * Contract for the templates a trigger renders into test text: the attribute names they reference,
 * renaming those attributes, copying, XML output, validation, and producing descriptions for one
 * task. FreeStyleDecoration depends on getDescription filling descriptionList, then reads its
 * first entry.
 */
package com.ibm.focus.model.cp.decoration;

import com.ibm.focus.export.TestPlanExporter.TestPlanExporterData.LinedDescription;
import com.ibm.focus.model.RenameData;
import com.ibm.focus.model.Status;
import com.ibm.focus.model.cp.CartesianProductAttribute;
import com.ibm.focus.model.cp.CartesianProductAttributes;
import com.ibm.focus.model.cp.decoration.Trigger.TriggerProblem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public interface ITriggerTemplateContainer {

	public Set<String> getAttributeNames();

	public void renameAttributes(final Map<String, CartesianProductAttribute> renamedAttributes);

	public void renameAttribute(final String oldName, final String newName);

	public ITriggerTemplateContainer copy();

	public void toXML(final Element triggerElement, final Document modelDoc,
			final RenameData renameData);

	/**
	 * Results go into the caller's descriptionList and linedDescriptions; FreeStyleDecoration
	 * passes 1 for maxDescriptions and reads only descriptionList.get(0).
	 */
	public int getDescription(int maxDescriptions,
			CartesianProductAttributes attributes, List<String> relevantReqs,
			String[] taskAsArray, int testNumber, String modelTag,
			String goodBadPath, List<String> descriptionList,
			List<LinedDescription> linedDescriptions, List<Integer> scores,
			List<Integer> priorities);

	public boolean isEmpty();
	
	public Status validate(final Set<TriggerProblem> problemSet,
			final HashMap<String, Status> problems);


}
