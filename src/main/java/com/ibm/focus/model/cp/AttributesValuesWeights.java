/*
 * Reads per-attribute value weights from an old-format XML element into an already loaded model.
 * For each weight-req child it finds the named attribute, checks that its weight children name
 * exactly the attribute's values in the model's order, and only then stores the parsed integers on
 * that attribute. Unknown attribute names and mismatched value lists are collected by name and
 * reported together in one InvalidFileException after every child is read, so attributes that
 * matched keep the weights already set on them.
 */
package com.ibm.focus.model.cp;

import com.ibm.focus.utils.InvalidFileException;
import com.ibm.focus.utils.LimitedVersionExceptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class AttributesValuesWeights {

	public static final String WEIGHTS_NODE = "attr-values-weights";

	public static final String ATTRIBUTE_WEIGHT_REQ = "weight-req";
	public static final String VALUE_WEIGHT_REQ = "weight";
	private static final String ATTRIBUTE_ATT = "attribute";
	private static final String VALUE_ATT = "value";

	public static void readWeightsFromOldXML(Element weightsElem,
			CartesianProductModel model) throws InvalidFileException,
			IOException, LimitedVersionExceptions.LimitedVersionException {

		String missingAttributes = "";
		String badValues = "";
		for (Node node = weightsElem.getFirstChild(); node != null; node = node
				.getNextSibling()) {
			if (node.getNodeName().equalsIgnoreCase(ATTRIBUTE_WEIGHT_REQ)) {
				Element elem = (Element) node;
				String attrName = elem.getAttribute(ATTRIBUTE_ATT);
				Node valueNode = elem.getFirstChild();
				// valIndex is the position of the next expected model value and, after the loop,
				// the number of weights collected.
				int valIndex = 0;
				int attrIndex = model.getAttributesAndAuxVars().getNameIndex(
						attrName);
				if (attrIndex != -1) {
					CartesianProductAttribute attr = model
							.getAttributesAndAuxVars().get(attrIndex);
					ArrayList<String> values = attr.getSetOfValues();
					List<Integer> attrWeights = new ArrayList<Integer>();
					boolean attrHasBadValues = false;
					while (valueNode != null) {
						if (valueNode.getNodeName().equalsIgnoreCase(
								VALUE_WEIGHT_REQ)) {
							Element valElem = (Element) valueNode;
							String val = valElem.getAttribute(VALUE_ATT);
							// Order matters: with model values V0,V1, a weight for V1 first fails
							// here, as does a third weight; the attribute name goes into badValues
							// only once.
							if (valIndex >= values.size() || !val.equals(values.get(valIndex))) {
								if (!attrHasBadValues) {
									if (badValues.length() > 0) {
										badValues += ", ";
									}
									badValues += attrName;
									attrHasBadValues = true;
								}
							} else {
								Node weightNode = valElem.getFirstChild();
								// Each matched weight element must start with a text node holding
								// the number; anything else stops the whole read at once.
								if (weightNode == null || weightNode.getNodeType() != Node.TEXT_NODE) {
									throw new InvalidFileException(
											"Unexpected node type in XML file");
								}
								String weightStr = ((Text) weightNode).getData();
								attrWeights.add(Integer.valueOf(weightStr));
								valIndex++;
							}
						}
						valueNode = valueNode.getNextSibling();
					}
					if (!attrHasBadValues) {
						// Catches too few weights: two weights for a three-value attribute leave
						// valIndex at 2, so nothing is set.
						if (valIndex != values.size()) {
							if (badValues.length() > 0) {
								badValues += ", ";
							}
							badValues += attrName;
						} else {
							attr.setValuesWeights(attrWeights);
						}
					}
				} else {
					if (missingAttributes.length() > 0) {
						missingAttributes += ", ";
					}
					missingAttributes += attrName;
				}
			}
		}
		String errorMessage = "";
		if (missingAttributes.length() > 0) {
			errorMessage = "\nThe following attributes appear in the weights but not in the model: "
					+ missingAttributes;
		}
		if (badValues.length() > 0) {
			errorMessage += "\nValues do not match the values in the model for the following attributes: "
					+ badValues;
		}
		if (errorMessage.length() > 0) {
			throw new InvalidFileException(errorMessage);
		}

	}

}
