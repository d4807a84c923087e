/*
 * Builds a small DOM document with one attribute element that has a name and text, saves it with
 * DomUtil to a temporary file and parses it back. The test checks that both the XML attribute and
 * the text content survive the round trip.
 */
package com.ibm.contest.shared.xml;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DomUtilTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void testSaveAndParse() throws Exception {
		Document document = DomUtil.buildEmptyDocument();
		Element attribute = document.createElement("attribute");
		attribute.setAttribute("name", "color");
		attribute.appendChild(document.createTextNode("red"));
		document.appendChild(document.createElement("model")).appendChild(attribute);
		File file = new File(folder.getRoot(), "model.xml");
		DomUtil.saveDocument(file, document);

		Element read = (Element) DomUtil.parseXmlFile(file).getElementsByTagName("attribute").item(0);
		assertEquals("color", read.getAttribute("name"));
		assertEquals("red", read.getTextContent());
	}
}
