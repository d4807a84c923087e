/*
 * Holds test-template text with placeholders such as <test_number>, <requirements>, <score>,
 * <priority>, <att_name = X> and <att_val_desc = X>, and fills them in to produce one concrete
 * test. createOneTest runs plain replaceWildcard passes for the fixed placeholders. It then runs
 * replaceAttrWildcard twice, first for value descriptions and then for raw values, each pass
 * feeding the next. The attribute names the text refers to are cached in attributesInText, and
 * every method here that changes text resets that cache. The text is saved to and loaded from
 * plain files, or stored as the text attribute of an XML element.
 */
package com.ibm.focus.utils;

import com.ibm.focus.model.Attributes;
import com.ibm.focus.model.RenameData;
import com.ibm.focus.model.cp.CartesianProductAttribute;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Template {
	
	private Logger logger = Logger.getLogger("com.ibm.focus.utils");
	protected String text;

	/**
	 * Filled lazily by getAttributeNames; null means it must be recomputed from text.
	 */
	private Set<String> attributesInText = null;

	public static final String TEST_NUMBER_VAR_NAME = "test_number";	
	public static final String TEST_NUMBER_CODE = "<" + TEST_NUMBER_VAR_NAME + ">";
	public static final String REQUIREMENTS_VAR_NAME = "requirements";
	public static final String REQUIREMENTS_CODE = "<" + REQUIREMENTS_VAR_NAME + ">";
	public static final String SCORE_VAR_NAME = "score";
	public static final String SCORE_CODE = "<" + SCORE_VAR_NAME + ">";
	public static final String PRIORITY_VAR_NAME = "priority";
	public static final String PRIORITY_CODE = "<" + PRIORITY_VAR_NAME + ">";
	/**
	 * An attribute placeholder is this prefix, the attribute name, then ATT_NAME_DESC_CLOSING, as
	 * in <att_name = Color>.
	 */
	public static final String ATT_NAME_CODE = "<att_name = ";
	public static final String ATT_DESC_VAR_NAME = "att_val_desc = ";
	public static final String ATT_DESC_CODE = "<" + ATT_DESC_VAR_NAME;
	public static final String ATT_NAME_DESC_CLOSING = ">";
	public static final String TEST_STEP_CODE = "<test_step>";
	private static final String ENDL = System.getProperty("line.separator");	
	public static final String MODEL_NAME_VAR_NAME = "model";
	public static final String MODEL_NAME_CODE = "<" + MODEL_NAME_VAR_NAME + ">";
	public static final String MODEL_TAG_VAR_NAME = "modelTag";
	public static final String MODEL_TAG_CODE = "<" + MODEL_TAG_VAR_NAME + ">";
	public static final String GOOD_BAD_PATH_VAR_NAME = "good_bad";
	public static final String GOOD_BAD_PATH_CODE = "<" + GOOD_BAD_PATH_VAR_NAME + ">";

	public Template() {
		this("");
	}
	
	public Template(String text) {
		this.text = text;
	}

	public Template(File templateFile) throws IOException {
		load(templateFile);
	}

	/**
	 * DOM getAttribute returns an empty string for a missing attribute, so presence is checked
	 * separately, and a missing text attribute throws InvalidFileException.
	 */
	public Template(Element elem) throws InvalidFileException {
		text = elem.getAttribute(TEXT);
		if (!elem.hasAttribute(TEXT)) {
			throw new InvalidFileException("Model Template", "Missing text field at "
					+ elem.getNodeName());
		}
	}

	public void updateText(String newText) {
		this.text = newText;		
		this.attributesInText = null;
	}

	public String toString() {
		return text;
	}

	/**
	 * Builds one test into test_out and returns false if any attribute placeholder could not be
	 * filled. testNumber counts from 1: the requirement, score and priority lists are read at
	 * testNumber - 1, so each list that is not empty must hold at least testNumber entries. A null
	 * modelName, modelTag or goodBadPath leaves its placeholder in the text.
	 */
	@SuppressWarnings("unused")
	public boolean createOneTest(Attributes relevantAtts, List<String> relevantReqs,
			int testNumber, String modelName, String modelTag, String goodBadPath,
			String[] task, StringBuilder test_out, List<Integer> scores,
			List<Integer> priorities) {
		String currentTest = text;

		String requirements = "";
		String curScoreString = "";
		String priorityString = "";
		currentTest = replaceWildcard(TEST_NUMBER_CODE,
				String.valueOf(testNumber), currentTest);
		if (modelName != null) {
			currentTest = replaceWildcard(MODEL_NAME_CODE, modelName, currentTest);
		}
		if (modelTag != null) {
			currentTest = replaceWildcard(MODEL_TAG_CODE, modelTag, currentTest);
		}
		if (goodBadPath != null) {
			currentTest = replaceWildcard(GOOD_BAD_PATH_CODE, goodBadPath, currentTest);
		}

		// An entry such as R1,R2 becomes "Req_R1 Req_R2 " with a trailing space; an empty entry or
		// an empty list leaves requirements empty.
		if (!relevantReqs.isEmpty()
				&& !relevantReqs.get(testNumber - 1).equals("")) {
			requirements = "Req_"
					+ relevantReqs.get(testNumber - 1).replaceAll(",", " Req_")
					+ " ";
		}
		// The @-prefixed form is replaced first so that its @ is removed too; replacing
		// <requirements> first would leave a stray @ in front of the value.
		currentTest = replaceWildcard("@" + REQUIREMENTS_CODE, requirements,
				currentTest);
		currentTest = replaceWildcard(REQUIREMENTS_CODE, requirements,
				currentTest);

		// Appending score, priority if exists:
		if (scores != null) {
			curScoreString = "";
			if (!scores.isEmpty()) {
				curScoreString = "@Score_"
						+ Integer.toString(scores.get(testNumber - 1));
			}
		}
		// With no scores the placeholder is still removed, replaced by an empty string; a score of
		// 7 gives @Score_7.
		currentTest = replaceWildcard(SCORE_CODE, curScoreString, currentTest);

		if (priorities != null && !priorities.isEmpty()) {
			priorityString = "@Priority_"
					+ Integer.toString(priorities.get(testNumber - 1));
		}

		currentTest = replaceWildcard(PRIORITY_CODE, priorityString,
				currentTest);

		StringBuilder attr_desc_out = new StringBuilder();

		// Descriptions go into a scratch buffer, and its text becomes the input of the name pass
		// that writes test_out.
		boolean isLegal = replaceAttrWildcard(ATT_DESC_CODE, relevantAtts, task,
				currentTest, attr_desc_out);

		currentTest = attr_desc_out.toString();

		// Because of &&, the name pass is skipped when the description pass failed, and test_out
		// then gets nothing from this call.
		isLegal = isLegal
				&& replaceAttrWildcard(ATT_NAME_CODE, relevantAtts, task,
						currentTest, test_out);

		return isLegal;
	}
	
	/**
	 * Copies currentTest to test_out and replaces each wildcard-name-closing group with a value
	 * from task at that attribute's index. With the name wildcard and task value red for Color, x
	 * <att_name = Color> y becomes x red y; the description wildcard writes that value's
	 * description instead. An unknown name or a missing closing bracket logs a warning, sets the
	 * result to false and copies the placeholder text unchanged.
	 */
	private boolean replaceAttrWildcard(String wildcard,
			Attributes relevantAtts, String[] task, String currentTest,
			StringBuilder test_out) {
		int nextPointer;
		int prevPointer = 0;
		int index;
		String attName;
		String replaceValue;
		boolean isLegal = true;
		do {
			nextPointer = currentTest.indexOf(wildcard, prevPointer);
			if (nextPointer != -1) {
				test_out.append(currentTest.substring(prevPointer, nextPointer));
				prevPointer = nextPointer + wildcard.length();
				int closingPointer = currentTest.indexOf(ATT_NAME_DESC_CLOSING,
						prevPointer);
				if (closingPointer == -1) {
					logger.log(Level.WARNING, "warning: field: " + wildcard
							+ " without closing bracket, ignored");
					isLegal = false;
					test_out.append(wildcard);
				} else {
					attName = currentTest.substring(prevPointer, closingPointer);
					index = relevantAtts.getNameIndex(attName);
					if (index == -1) {
						logger.log(Level.WARNING, "warning: attribute "
										+ attName
										+ " not selected, or does not appear in the model. ignored in test generation");
						isLegal = false;
						test_out.append(wildcard + attName
								+ ATT_NAME_DESC_CLOSING);
					} else {
						replaceValue = wildcard.equals(ATT_NAME_CODE) ? task[index]
								: relevantAtts.get(index).getValueDescription(
										task[index]);
						// A value with no description is written as the text unspecified.
						if (replaceValue == null) {
							replaceValue = "unspecified";
						}
						replaceValue = getReplaceStringForValue(replaceValue);
						test_out.append(replaceValue);
					}
					prevPointer = closingPointer + ATT_NAME_DESC_CLOSING.length();
				}
			} else {
				test_out.append(currentTest.substring(prevPointer));
			}
		} while (nextPointer != -1);
		return isLegal;
	}

	/**
	 * Hook applied to each attribute value before it is written; this class returns the value
	 * unchanged.
	 */
	protected String getReplaceStringForValue(String replaceValue) {
		return replaceValue;
	}

	/**
	 * Replaces every non-overlapping occurrence of wildcard, scanning left to right; text without
	 * the wildcard comes back with the same content.
	 */
	private String replaceWildcard(String wildcard, String concreteValue,
			String currentTest) {
		int nextPointer;
		int prevPointer = 0;
		StringBuilder test1 = new StringBuilder();
		do {
			nextPointer = currentTest.indexOf(wildcard, prevPointer);
			if (nextPointer != -1) {
				test1.append(currentTest.substring(prevPointer, nextPointer)
						+ concreteValue);
				prevPointer = nextPointer + wildcard.length();
			} else {
				test1.append(currentTest.substring(prevPointer));
			}
		} while (nextPointer != -1);
		return test1.toString();
	}

	/**
	 * Writes the text exactly, with no line ending added; the data stream is closed before the
	 * file stream.
	 */
	void saveAs(File chosenFile) throws IOException {
		FileOutputStream fis = new FileOutputStream(chosenFile);
		try {
			DataOutputStream dos = new DataOutputStream(fis);
			try {
				// Encodes with the platform default charset, as load decodes.
				dos.write(text.getBytes());
			}
			finally {
				dos.close();
			}
		}
		finally {
			fis.close();
		}
		
	}

	/**
	 * Joins the file's lines with the platform line separator, so line endings become the
	 * platform's and a trailing newline is dropped; an empty file gives empty text. The reader,
	 * the stream reader and the file stream are closed in that order even when reading fails.
	 */
	public void load(File selected) throws IOException {
		FileInputStream fis = null;
		InputStreamReader isr = null;
		BufferedReader file = null;
		try {
			fis = new FileInputStream(selected);
			isr = new InputStreamReader(fis);
			file = new BufferedReader(isr);

			String line;
			StringBuilder newText = new StringBuilder();
			boolean first = true;
			while ((line = file.readLine()) != null) {
				if (!first)
					newText.append(ENDL);
				newText.append(line);
				first = false;
			}
			text = newText.toString();
			attributesInText = null;			
		} finally {
			if (file != null)
				file.close();
			if (isr != null)
				isr.close();
			if (fis != null)
				fis.close();
		}
	}
	
	public static final String TEMPLATE_ELEM = "focus-ctd-template";
	private static final String TEXT = "text";
		
	/**
	 * When renameData is given, the stored text attribute is the output of sanitizeText, not the
	 * template text.
	 */
	public void toXML(Element father, Document modelDoc, RenameData renameData) {		
		Element templateElem = modelDoc.createElement(TEMPLATE_ELEM);
		String text_ = text;
		if (renameData != null) {
			text_ = sanitizeText(renameData); 
		}
		templateElem.setAttribute(TEXT, text_);
		father.appendChild(templateElem);
	}

	/**
	 * Returns early when the text has no attribute placeholder. For each entry, exact placeholders
	 * of the old name in both forms get the mapped attribute's name. Entries apply one after
	 * another in map order, so a later entry can rename the result of an earlier one.
	 */
	public void renameAttributes(
			Map<String, CartesianProductAttribute> renamedAttributes) {
		int ind1 = text.indexOf(ATT_NAME_CODE);
		int ind2 = text.indexOf(ATT_DESC_CODE);
		if ((ind1 == -1) && (ind2 == -1)) {
			return;
		}
		for (Map.Entry<String, CartesianProductAttribute> entry : renamedAttributes.entrySet()) {
			String oldName = entry.getKey();
			String newName = entry.getValue().getName();
			
			text = text.replace(ATT_NAME_CODE+oldName+">", ATT_NAME_CODE+newName+">");
			text = text.replace(ATT_DESC_CODE+oldName+">", ATT_DESC_CODE+newName+">");
		}
		attributesInText = null;
	}
	
	public void renameAttribute(String oldName, String newName) {
		text = text.replace(ATT_NAME_CODE+oldName+">", ATT_NAME_CODE+newName+">");
		text = text.replace(ATT_DESC_CODE+oldName+">", ATT_DESC_CODE+newName+">");
		attributesInText = null;
	}	

	/**
	 * Joins the new name of each attribute in the text with commas, in the set's iteration order;
	 * two names give newA,newB, and no names give an empty string.
	 */
	private String sanitizeText(RenameData renameData) {
		String sanitizedText = "";
		Set<String> attrNames = getAttributeNames();
		for (String attrName: attrNames) {
			String sanitizedName = renameData.getNewAttrName(attrName);
			sanitizedText += sanitizedName + ",";
		}
		// Drop the trailing separator.
		if (sanitizedText.length() > 0) {
			sanitizedText = sanitizedText.substring(0, sanitizedText.length() - 1);
		}
		return sanitizedText;
	}
	
	/**
	 * Returns the cached set itself, so callers share it; it is the union of the names found in
	 * both placeholder forms.
	 */
	public Set<String> getAttributeNames() {		
		if (attributesInText == null) {			
			attributesInText = getAttributeNamesFromText(ATT_NAME_CODE);
			attributesInText.addAll(getAttributeNamesFromText(ATT_DESC_CODE));			
		}
		return attributesInText;		
	}
	
	/**
	 * Collects the text between wildcard and the next closing bracket. For the name wildcard,
	 * names starting with att_val_desc = and the name test_number are skipped; the description
	 * wildcard keeps every name. A wildcard with no closing bracket is logged, and scanning
	 * resumes just after it.
	 */
	private Set<String> getAttributeNamesFromText(String wildcard) {
		Set<String> attrs = new HashSet<String>();
		int nextIndex;
		int prevIndex = 0;
		do {
			nextIndex = text.indexOf(wildcard, prevIndex);
			if (nextIndex != -1) {					
				prevIndex = nextIndex + wildcard.length();
				int closingIndex = text.indexOf(ATT_NAME_DESC_CLOSING, prevIndex);
				if (closingIndex == -1) {
					logger.log(Level.WARNING, "warning: field: " + wildcard
							+ " without closing bracket, ignored");
				} else {
					String attrName = text.substring(prevIndex, closingIndex);
					
					if (wildcard.equals(ATT_DESC_CODE)
							|| !attrName.startsWith(ATT_DESC_VAR_NAME) && !attrName.equals(TEST_NUMBER_VAR_NAME)) {
						attrs.add(attrName);
					}
					
					prevIndex = closingIndex + ATT_NAME_DESC_CLOSING.length();
				}
			} 
		} while (nextIndex != -1);
		return attrs;
	}
	
	/**
	 * Equality and hashCode depend only on text, and only objects of exactly the same class
	 * compare equal.
	 */
	public boolean equals(Object o) {		
		if (this == o) {
			return true;
		}
		
		if (o == null) {
			return false;
		}
		
		if (getClass() != o.getClass()) {
			return false;
		}
		
		return this.text.equals(((Template) o).text);
	}
	
	public int hashCode() {
		return text == null ? 0 : text.hashCode();
	}
			
}
