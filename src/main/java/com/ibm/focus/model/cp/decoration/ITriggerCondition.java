/*
 * Contract for a trigger's application condition: which attributes it uses, whether a task
 * satisfies it, keeping it current when the model changes or attributes are renamed, XML output,
 * validation into problem collections, and copying against a model. FreeTextTriggerCondition
 * implements it by wrapping a boolean expression compiled to a BDD.
 */
package com.ibm.focus.model.cp.decoration;

import com.ibm.contest.shared.java5.focusutils.Task;
import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.model.RenameData;
import com.ibm.focus.model.Status;
import com.ibm.focus.model.cp.CartesianProductAttribute;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.decoration.Trigger.TriggerProblem;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public interface ITriggerCondition {

	Set<String> getConditionAttributes();

	boolean isEmpty();

	/**
	 * In FreeTextTriggerCondition this depends on state set by recompute for the same model.
	 */
	boolean doesTaskMatchCondition(final CartesianProductModel model,
			final Task t);

	void recompute(final CartesianProductModel model) throws IOException;

	void renameAttribute(final String oldName, final String newName) throws IOException;

	void renameAttributes(
			final Map<String, CartesianProductAttribute> renamedAttributes);

	void toXML(final Element triggerElement, final Document modelDoc,
			final RenameData renameData, final CartesianProductModel model) throws ErrorMessageException;

	String getConditionXMLType();

	/**
	 * Implementations add entries to problemSet and problems and return the overall status.
	 */
	Status validate(final CartesianProductModel model,
			final Set<TriggerProblem> problemSet,
			final Map<String, Status> problems);

	ITriggerCondition copy(final CartesianProductModel model) throws IOException;

}
