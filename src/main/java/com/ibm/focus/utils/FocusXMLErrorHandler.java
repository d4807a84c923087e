package com.ibm.focus.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Error handler of the XML parsers in XmlUtils: warnings are logged, errors stop the parse.
 */
public class FocusXMLErrorHandler implements ErrorHandler {

	public void warning(SAXParseException e) {
		Logger.getLogger("com.ibm.focus").log(Level.WARNING,
				"XML warning at line " + e.getLineNumber() + ": " + e.getMessage());
	}

	public void error(SAXParseException e) throws SAXException {
		throw e;
	}

	public void fatalError(SAXParseException e) throws SAXException {
		throw e;
	}
}
