/*
 * Holds a saved query made of attribute names, an optional set of restrictions and a description,
 * and reads and writes it as XML. The file constructor parses the root element, lets the subclass
 * read its own data through readExtraXMLInfo, and then collects attribute and restriction
 * children. writeXML produces the same layout under a root named by getXMLDocType and lets the
 * subclass add data through addXMLInfo. Callers use checkValidity to check a query against a model
 * before running it.
 */
package com.ibm.focus.gui.reports;

import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.gui.utils.FileDialogUtil;
import com.ibm.focus.model.Attributes;
import com.ibm.focus.model.Model;
import com.ibm.focus.model.Restrictions;
import com.ibm.focus.utils.InvalidFileException;
import com.ibm.focus.utils.XmlUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class Query {
	public final List<String> attributes;
	public final Restrictions constraints;
	public final String description;

	public static class FileFilter extends FileDialogUtil.ExtensionFileFilter {
		public FileFilter() {
			super(".xml", "restrictions files");
		}
	}
	
	public Query(Collection<String> atts, Restrictions cons, String desc) {
		// The collection is copied, so later changes to the caller's collection do not reach this
		// query.
		attributes = new LinkedList<String>(atts);
		constraints = cons;
		description = desc;
	}

	public Query(File file, Model model) throws IOException, InvalidFileException {
		attributes = new LinkedList<String>();
		Restrictions consTmp = model.newRestrictions();
		Document doc = XmlUtils.parseDocument(file);
		Element queryElement = doc.getDocumentElement();
		description = queryElement.getAttribute("description");
 		// This runs while attributes is still empty and constraints is not yet assigned, so a
 		// subclass must not rely on either here.
 		readExtraXMLInfo(queryElement);
		// Only element nodes are examined, so whitespace text and comments between children are
		// skipped.
		for (Node node = queryElement.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Element elem = (Element) node;
				// Names match case-insensitively, and any other child element rejects the whole
				// file, so subclass data read back later has to avoid extra child elements.
				if (elem.getNodeName().equalsIgnoreCase("attribute")) {
					attributes.add(elem.getAttribute("name"));
				} else if (elem.getNodeName().equalsIgnoreCase("restriction")) {
					consTmp.addFromXML(elem);
				} else {
					throw new InvalidFileException("query", "unexpected type in XML file: " + elem.getNodeName());
				}
			}
		}
		// An empty restriction set is stored as null, so checkValidity and writeXML treat a file
		// with no restriction elements the same as a query built with null restrictions.
		if (consTmp.size() == 0) {
			constraints = null;
		} else {
			constraints = consTmp;
		}
	}

	public abstract void readExtraXMLInfo(Element queryElement) throws IOException, InvalidFileException;

	public abstract void addXMLInfo(Element queryElement);

	public abstract String getQueryExtension();

	public abstract String getXMLDocType();

	public void checkValidity(Model model) throws IOException, ErrorMessageException {
		Attributes modelAttributes = model.getAttributes();
		for (String name : attributes) {
			// The first attribute missing from the model stops the check and names both the
			// attribute and the model.
			if (!modelAttributes.containsName(name)) { throw new ErrorMessageException(
			        "Illegal query - attribute '" + name + "' does not exist in model '" + model.getName() + "'"); }
		}
		if (constraints != null && !constraints.isValid()) { throw new ErrorMessageException(
		        "Illegal query - restrictions contain errors"); }
	}

	public void save(File selectedFile) throws IOException {
		// FileWriter replaces any existing file, and the finally block closes the writer even when
		// writing fails.
		BufferedWriter bw = new BufferedWriter(new FileWriter(selectedFile));
		try {
			writeXML(bw);
		} finally {
			bw.close();
		}
	}

	private void writeXML(BufferedWriter out) throws IOException {
		String docType = getXMLDocType();
		// The header and the root element both use getXMLDocType, so one subclass value names
		// both.
		XmlUtils.writeHeader(out, docType);
		Document queryDoc = XmlUtils.getNewDocument();
		Element queryElem = queryDoc.createElement(docType);
		for (String attr : attributes) {
			Element attrElem = queryDoc.createElement("attribute");
			attrElem.setAttribute("name", attr);
			queryElem.appendChild(attrElem);
		}
		if (constraints != null) {
			constraints.toXML(queryElem, queryDoc);
		}
		// Subclass data is added after the attributes and restrictions, and the description is set
		// as a root attribute only when it is non-null.
		addXMLInfo(queryElem);
		if (description != null) {
			queryElem.setAttribute("description", description);
		}
		queryDoc.appendChild(queryElem);
		XmlUtils.printWithFormat(queryDoc, out, true);
	}

}
