/*
 * Wraps one Template as a trigger's template container, built from text, from an existing Template
 * or from an XML element. Renaming, attribute lookup and XML output are passed straight to that
 * template. getDescription renders one test through Template.createOneTest into a fresh buffer and
 * appends the result as a single entry of descriptionList, leaving the test step counter
 * unchanged. Equality and hashing depend on the wrapped template alone.
 */
package com.ibm.focus.model.cp.decoration;

import com.ibm.focus.export.TestPlanExporter.TestPlanExporterData.LinedDescription;
import com.ibm.focus.model.RenameData;
import com.ibm.focus.model.Status;
import com.ibm.focus.model.cp.CartesianProductAttribute;
import com.ibm.focus.model.cp.CartesianProductAttributes;
import com.ibm.focus.utils.InvalidFileException;
import com.ibm.focus.utils.Template;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SingleTemplateContainer implements ITriggerTemplateContainer {
	
	protected Template template;
	public static final String SINGLE_TEMPLATE_ELEM = "focus-ctd-single-template";
	
	public SingleTemplateContainer() { 
		this.template = new Template(); 
	}
	
	public SingleTemplateContainer(String templateText){ 
		this.template = new Template(templateText); 
	}
	
	public SingleTemplateContainer(Template template){ 
		this.template = template; 
	}
	
	/**
	 * Expects the template element as the first child node, or as the second child node when the
	 * first child is whitespace text. If no element is found there, InvalidFileException is thrown.
	 */
	public SingleTemplateContainer(Element element) throws InvalidFileException {
		Node node = element.getFirstChild(); // A whitespace node or the template itself...
		// Only one non-element node is skipped, so a second whitespace or comment node before the
		// template still ends in the exception below.
		if (node != null && node.getNodeType() != Element.ELEMENT_NODE) {
			node = node.getNextSibling();
		}
		if(node != null && node.getNodeType() == Element.ELEMENT_NODE) {
			initTemplateFromXML((Element) node);
		} else {
			throw new InvalidFileException("Model Single Template", "Missing template ");
		}
	}

	protected void initTemplateFromXML(Element templateElem)
			throws InvalidFileException {
		this.template = new Template(templateElem);
	}
	
	@Override 
	public Set<String> getAttributeNames() {
		return template.getAttributeNames();
	}
	
	@Override
	public ITriggerTemplateContainer copy() {
		// The copy is rebuilt from the template's text alone, which gives a separate Template
		// instance rather than a shared one.
		return new SingleTemplateContainer(new Template(new String(template.toString())));
	}

	@Override
	public void renameAttributes(Map<String, CartesianProductAttribute> renamedAttributes) {
		template.renameAttributes(renamedAttributes);
	}

	@Override
	public void renameAttribute(String oldName, String newName) {
		template.renameAttribute(oldName, newName);		
	}	

	@Override 
	public void toXML(Element father, Document modelDoc, RenameData renameData) {
		Element singleElement = modelDoc.createElement(SINGLE_TEMPLATE_ELEM);
		// The template writes itself inside the wrapper element before the wrapper is attached, so
		// father receives the finished subtree.
		template.toXML(singleElement, modelDoc, renameData);
		father.appendChild(singleElement);
	}
	
	@Override
	public int getDescription(int currentTestStep, CartesianProductAttributes attrs,
			List<String> reqs, String[] task, int testNumber, String modelTag,
			String goodBadPath, List<String> descriptionList,
			List<LinedDescription> linedDescription, List<Integer> scores, List<Integer> priorities) {
		StringBuilder description = new StringBuilder();
		
		// Passes null as the fourth argument and leaves linedDescription untouched, so each call
		// adds exactly one plain string to descriptionList.
		template.createOneTest(attrs, reqs, testNumber, null, modelTag,
				goodBadPath, task, description, scores, priorities);
		
		descriptionList.add(description.toString());
		// Returns the step number unchanged: a single template never advances the per-task step
		// counter that StructuredDecoration keeps.
		return currentTestStep;
	}	

	@Override
	public String toString() {
		return template.toString();
	}
	
	/**
	 * Sets the final text of this template container.
	 * It really sets the template's text but should be used only on freshly created ones.
	 * 
	 * @param text the text to set
	 */
	public void setText(String text) {
		template.updateText(text);
	}

	@Override
	public boolean isEmpty() {
		// Empty means the template's text has length zero; whitespace-only text counts as
		// non-empty.
		if (template.toString().isEmpty()) return true;
		else return false;
	}
	
	@Override
	public Status validate(Set<Trigger.TriggerProblem> problemSet,
			HashMap<String, Status> problems) {
		// No checks apply to a single template: problemSet and problems are left untouched and the
		// result is always VALID.
		return Status.VALID;
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null)
			return false;
		// Compares exact classes, so a subclass instance never equals a SingleTemplateContainer,
		// even with the same template.
		if (getClass() != o.getClass())
			return false;
		
		SingleTemplateContainer other = (SingleTemplateContainer) o;
		return template.equals(other.template);
	}
	
	@Override
	public int hashCode() {
		// Agrees with equals, since both depend only on the template.
		return template.hashCode();
	}	

}
