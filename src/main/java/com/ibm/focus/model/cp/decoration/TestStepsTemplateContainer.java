/*
 * Holds an ordered list of test-step templates and a parallel list of expected-result templates,
 * where the entry at index i of each list forms one step. The XML constructor and toXML read and
 * write the same two-child element layout, and the editing methods keep both lists the same
 * length. getDescription fills the templates into text for one generated test: steps and results
 * are numbered from the same starting value so that each result lines up with its step, and it
 * returns the next free step number.
 */
package com.ibm.focus.model.cp.decoration;

import com.ibm.focus.export.TestPlanExporter.TestPlanExporterData.LinedDescription;
import com.ibm.focus.model.Attributes;
import com.ibm.focus.model.RenameData;
import com.ibm.focus.model.Status;
import com.ibm.focus.model.cp.CartesianProductAttribute;
import com.ibm.focus.model.cp.CartesianProductAttributes;
import com.ibm.focus.utils.InvalidFileException;
import com.ibm.focus.utils.Template;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class TestStepsTemplateContainer implements ITriggerTemplateContainer {
	/**
	 * Index i here pairs with index i of expectedResultsTemplates; getAttributeNames and the parse
	 * methods index both lists by position, so their lengths must stay equal.
	 */
	private List<Template> testStepsTemplates;
	private List<Template> expectedResultsTemplates;

	public static final String MULTIPLE_TEMPLATE_ELEM = "focus-ctd-multiple-template";
	public static final String TEST_STEPS_ELEM = "focus-ctd-multiple-template-testSteps";
	public static final String EXPECTED_RESULTS_ELEM = "focus-ctd-multiple-template-expectedResults";

	public TestStepsTemplateContainer(){
		this.testStepsTemplates = new ArrayList<>();
		this.expectedResultsTemplates = new ArrayList<>();
	}
	public TestStepsTemplateContainer(final List<String> testSteps,
			final List<String> expectedResults){
		this.testStepsTemplates = new ArrayList<>(testSteps.size());
		this.expectedResultsTemplates = new ArrayList<>(expectedResults.size());
		// The loop runs over testSteps.size() only, so expectedResults must have at least as many
		// entries or get(i) throws; any extra results are ignored.
		for (int i =0; i<testSteps.size(); i++){
			this.testStepsTemplates.add(new Template(testSteps.get(i)));
			this.expectedResultsTemplates.add(new Template(expectedResults.get(i)));	
		}
	}

	public TestStepsTemplateContainer(final TestStepsTemplateContainer multipleTemplate) {
		// The lists are new, but the Template objects in them are shared with the source
		// container.
		this.testStepsTemplates = new ArrayList<>(multipleTemplate.testStepsTemplates);
		this.expectedResultsTemplates = new ArrayList<>(multipleTemplate.expectedResultsTemplates);
	}

	public TestStepsTemplateContainer(final Element multipleElement) throws InvalidFileException{
		this.testStepsTemplates = new ArrayList<>();
		this.expectedResultsTemplates = new ArrayList<>();

		Node testStepsElement = multipleElement.getFirstChild();
		// The first child node is skipped, so the test-steps element must be the second child
		// node; otherwise the name check below rejects the input.
		testStepsElement = testStepsElement.getNextSibling();//make sure the first Element is Test Steps Elements
		if (!testStepsElement.getNodeName().equalsIgnoreCase(TEST_STEPS_ELEM)) throw new InvalidFileException("Model MultipleTemplate", "Missing Test Steps");

		Node node;
		for (node = testStepsElement.getFirstChild(); node != null; node = node.getNextSibling()){
			Template testStepTemplate = null;
			if (node.getNodeType() == Node.ELEMENT_NODE){
				testStepTemplate = new Template((Element) node);
				// A test step whose template text is empty makes the whole load fail, while empty
				// expected results are accepted.
				if (testStepTemplate.toString().isEmpty()) throw new InvalidFileException("Model MultipleTemplate", "Test Step Is Empty");
				this.testStepsTemplates.add(testStepTemplate);
			}
		}

		Node expectedResults = testStepsElement.getNextSibling();
		// Two sibling steps are taken from the test-steps element, so exactly one node must lie
		// between it and the expected-results element.
		expectedResults = expectedResults.getNextSibling();
		if (!expectedResults.getNodeName().equalsIgnoreCase(EXPECTED_RESULTS_ELEM)) throw new InvalidFileException("Model MultipleTemplate", "Missing Expected Results");

		Template expectedResultTemplate = null;
		for (node = expectedResults.getFirstChild(); node != null; node = node.getNextSibling()){
			if (node.getNodeType() == Node.ELEMENT_NODE){
				expectedResultTemplate = new Template((Element) node);
				this.expectedResultsTemplates.add(expectedResultTemplate);
			}
		}
	}

	@Override
	public Set<String> getAttributeNames() {
		Set<String> attributeNames = new HashSet<>();
		for (int i=0; i<testStepsTemplates.size(); i++){
			attributeNames.addAll(testStepsTemplates.get(i).getAttributeNames());
			// Expected results are read by the step index, which relies on the two lists being the
			// same length; a null name set from a result template is skipped.
			if (expectedResultsTemplates.get(i).getAttributeNames() !=null  )
				attributeNames.addAll(expectedResultsTemplates.get(i).getAttributeNames());
		}
		return attributeNames;
	}

	@Override
	public ITriggerTemplateContainer copy() {
		// As in the copy constructor, only the lists are new and the Template instances are shared
		// with this container.
		List<Template> testStepsTemplatesCopy = new ArrayList<>(testStepsTemplates);
		List<Template> expectedResultsTemplatesCopy = new ArrayList<>(expectedResultsTemplates);
		TestStepsTemplateContainer copy = new TestStepsTemplateContainer();
		copy.testStepsTemplates = testStepsTemplatesCopy;
		copy.expectedResultsTemplates = expectedResultsTemplatesCopy;
		return copy;
	}

	@Override
	public void renameAttributes(Map<String, CartesianProductAttribute> renamedAttributes) {
		for (Template template: testStepsTemplates) {template.renameAttributes(renamedAttributes);}
		for (Template template: expectedResultsTemplates) {template.renameAttributes(renamedAttributes);}
	}

	@Override
	public void renameAttribute(String oldName, String newName) {
		for (Template template: testStepsTemplates) {template.renameAttribute(oldName, newName);}
		for (Template template: expectedResultsTemplates) {template.renameAttribute(oldName, newName);}
	}

	private int parseTestStepDescription(Attributes relevantAtts,
			List<String> relevantReqs,
			int testNumber,
			String modelName,
			String modelTag,
			String goodBadPath,
			String[] task,
			StringBuilder parsed,
			int currentTestStep,
			LinedDescription linedTestSteps,
			List<Integer> scores,
			List<Integer> priorities){
		// Numbering starts at the caller's step number. For example, with currentTestStep 3 and
		// two templates, the lines become "Test Step 3 : ..." and "Test Step 4 : ..." and 5 is
		// returned.
		Integer testStep = (Integer)currentTestStep;
		int i=0;
		for(Template template: testStepsTemplates){
			StringBuilder currentTest = new StringBuilder();
			String currentDescription = null;
			template.createOneTest(relevantAtts, relevantReqs, testNumber, modelName, modelTag, goodBadPath, task, currentTest, scores, priorities);
			currentDescription = new StringBuilder("Test Step ").append(testStep.toString()).append(" : ").append(currentTest.toString()).toString();
			parsed.append(currentDescription);
			linedTestSteps.descriptionLines.add(currentDescription);
			testStep++;
			// A line separator goes between entries but not after the last one, so the joined text
			// has no trailing line break.
			if (i<testStepsTemplates.size()-1){
				parsed.append(System.getProperty("line.separator"));
			}
			i++;
		}
		return testStep;
	}
	private void parseExpectedResults(Attributes relevantAtts,
			List<String> relevantReqs,
			int testNumber,
			String modelName,
			String modelTag,
			String goodBadPath,
			String[] task,
			StringBuilder parsed,
			int currentTestStep,
			LinedDescription linedExpectedResults,
			List<Integer> scores,
			List<Integer> priorities){
		// The numbering starts from the same value as the test steps, so result n carries the same
		// number as step n.
		Integer testStep = (Integer)currentTestStep;
		int i=0;
		for(Template template: expectedResultsTemplates){
			StringBuilder currentTest = new StringBuilder();
			String currentDescription = null;
			// An empty result template adds an empty line and no text, but the number still
			// advances and a separator is still appended, so later results stay aligned with their
			// steps.
			if(!template.toString().isEmpty()){
				template.createOneTest(relevantAtts, relevantReqs,testNumber,modelName, modelTag, goodBadPath, task, currentTest, scores, priorities);
				currentDescription = new StringBuilder("Test Step ").append(testStep.toString()).append(" : ").append(currentTest.toString()).toString();
				parsed.append(currentDescription);
				linedExpectedResults.descriptionLines.add(currentDescription);
			}else
				linedExpectedResults.descriptionLines.add("");
			testStep++;
			if (i<expectedResultsTemplates.size()-1){
				parsed.append(System.getProperty("line.separator"));
			}
			i++;
		}	
	}

	@Override
	public void toXML(Element father, Document modelDoc, RenameData renameData) {
		Element multipleTemplateElemenet = modelDoc.createElement(MULTIPLE_TEMPLATE_ELEM);

		// Steps are written before expected results, which is the child order the Element
		// constructor expects when reading back.
		Element testStepsElement = modelDoc.createElement(TEST_STEPS_ELEM);
		Element expectedResult = modelDoc.createElement(EXPECTED_RESULTS_ELEM);

		for (Template template : testStepsTemplates)
			template.toXML(testStepsElement, modelDoc, renameData);

		for (Template template : expectedResultsTemplates)
			template.toXML(expectedResult, modelDoc, renameData);		

		multipleTemplateElemenet.appendChild(testStepsElement);
		multipleTemplateElemenet.appendChild(expectedResult);
		father.appendChild(multipleTemplateElemenet);
	}


	@Override
	public int getDescription(int currentTestStep, CartesianProductAttributes attrs, List<String> reqs, 
			String[] task, int testNumber, String modelTag, String goodBadPath, List<String> descriptionList,
			List<LinedDescription> linedDescription, List<Integer> scores, List<Integer> priorities) {
		StringBuilder testStepsDescription = new StringBuilder();
		LinedDescription linedTestSteps = new LinedDescription(new ArrayList<>());
		// No model name is passed here, so templates are filled with a null model name.
		int newTestStep = parseTestStepDescription(attrs, reqs,testNumber, null, modelTag, goodBadPath, task, testStepsDescription, currentTestStep, linedTestSteps, scores, priorities);

		LinedDescription linedExpectedResults = new LinedDescription(new ArrayList<>());
		StringBuilder expectedResultsDescription = new StringBuilder();
		// Both parsers get the same currentTestStep; only the step parser's return value moves the
		// counter on for the caller.
		parseExpectedResults(attrs, reqs,testNumber, null, modelTag, goodBadPath, task, expectedResultsDescription, currentTestStep, linedExpectedResults, scores, priorities);

		// Each call adds exactly two entries to each output list, steps first and then results,
		// and callers rely on that order.
		descriptionList.add(testStepsDescription.toString());
		descriptionList.add(expectedResultsDescription.toString());

		linedDescription.add(linedTestSteps);
		linedDescription.add(linedExpectedResults);

		return newTestStep;
	}

	public void addTestStep(String testStep, String expectedResult){
		// Only the step text must be non-empty; the expected result may be empty, and
		// parseExpectedResults then writes an empty line for it.
		if (testStep.isEmpty()) throw new IllegalArgumentException();
		testStepsTemplates.add(new Template(testStep));
		expectedResultsTemplates.add(new Template(expectedResult));
	}

	public void updateTestStepAt(int index,String testStep, String expectedResult){
		// Both lists are replaced at the same index, so an index out of range throws before or
		// after the first set, depending on which list rejects it.
		if (testStep.isEmpty()) throw new IllegalArgumentException();
		testStepsTemplates.set(index, new Template(testStep));
		expectedResultsTemplates.set(index, new Template(expectedResult));
	}
	/**
	 * The backward walk only keeps indices valid when the array is sorted in ascending order;
	 * indices[i] is an int, so List.remove removes by position.
	 */
	public void deleteTestStepAt(int[] indices){
		//Delete from the last index backwards so the earlier indices stay valid.
		for (int i=indices.length-1; i>=0; --i){
			testStepsTemplates.remove(indices[i]);
			expectedResultsTemplates.remove(indices[i]);
		}

	}
	/**
	 * 
	 * @return how many templates stored in the model
	 */
	public int getSize(){
		// Equal to the number of expected results, as long as every edit goes through the paired
		// methods.
		return testStepsTemplates.size();
	}

	@Override
	public boolean isEmpty(){
		return testStepsTemplates.isEmpty();
	}

	public String getTestStepTemplateString(int testStepIndex){
		return testStepsTemplates.get(testStepIndex).toString();
	}

	public String getStepExpectedResultsTemplateString(int testStepIndex){
		return expectedResultsTemplates.get(testStepIndex).toString();
	}

	public void moveStepsUp(int from, int to){
		// Moves the block from..to up one row, and the row above it drops to position to;
		// out-of-range or inverted bounds are ignored silently. For example, with A B C D, from 1
		// and to 2 give B C A D.
		if(from < 1 || to > testStepsTemplates.size()-1|| from>to) return;
		List<Template> stepsBuffer = new ArrayList<>(to-from+1);
		List<Template> resultsBuffer = new ArrayList<>(to-from+1);
		for (int i= from; i<= to; ++i){
			stepsBuffer.add(testStepsTemplates.get(i));
			resultsBuffer.add(expectedResultsTemplates.get(i));
		}

		// The block is buffered first because its old slots are overwritten when the row from-1
		// goes to position to and the block shifts up.
		testStepsTemplates.set(to, testStepsTemplates.get(from-1));
		expectedResultsTemplates.set(to, expectedResultsTemplates.get(from-1));
		int index = 0;
		for (int i=from-1 ; i<= to-1; ++i){
			testStepsTemplates.set(i, stepsBuffer.get(index));
			expectedResultsTemplates.set(i, resultsBuffer.get(index));
			++index;
		}
	}

	public void moveStepsDown(int from, int to){
		// Moves the block from..to down one row, and the row below it rises to position from. For
		// example, with A B C D, from 1 and to 2 give A D B C; a block that ends on the last row
		// is ignored.
		if(from < 0 || to > testStepsTemplates.size()-2 || from>to) return;
		List<Template> stepsBuffer = new ArrayList<>(to-from+1);
		List<Template> resultsBuffer = new ArrayList<>(to-from+1);
		for (int i= from; i<= to; ++i){
			stepsBuffer.add(testStepsTemplates.get(i));
			resultsBuffer.add(expectedResultsTemplates.get(i));
		}
		testStepsTemplates.set(from, testStepsTemplates.get(to+1));
		expectedResultsTemplates.set(from, expectedResultsTemplates.get(to+1));
		int index = 0;
		for (int i=from+1 ; i<= to+1; ++i){
			testStepsTemplates.set(i, stepsBuffer.get(index));
			expectedResultsTemplates.set(i, resultsBuffer.get(index));
			++index;
		}
	}

	/**
	 * Appends the duplicate at the end of the lists rather than after the source row; new Template
	 * objects are built from the source text, so later edits to one do not touch the other.
	 */
	public void copy(int row){
		Template copiedStep = testStepsTemplates.get(row);
		Template copiedResult = expectedResultsTemplates.get(row);

		testStepsTemplates.add(new Template(copiedStep.toString()));
		expectedResultsTemplates.add(new Template(copiedResult.toString()));
	}

	@Override
	public Status validate(Set<Trigger.TriggerProblem> problemSet,
			HashMap<String, Status> problems) {
		// Always reports valid, so the problem collections passed in are left untouched.
		return Status.VALID;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null) return false;
		if (getClass() != o.getClass()) return false;
		TestStepsTemplateContainer other = (TestStepsTemplateContainer) o;
		// Equality is order-sensitive and relies on Template.equals for each element.
		if (!testStepsTemplates.equals(other.testStepsTemplates))
			return false;
		if (!expectedResultsTemplates.equals(other.expectedResultsTemplates))
			return false;
		return true;
	}
	@Override
	public int hashCode() { 
		// Combines the same two lists that equals compares, so equal containers give equal hash
		// codes.
		return 31 * testStepsTemplates.hashCode() + expectedResultsTemplates.hashCode();
	}
}
