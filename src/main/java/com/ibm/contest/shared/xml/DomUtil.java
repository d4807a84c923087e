package com.ibm.contest.shared.xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class DomUtil
{
	/**
	 * The node name the DOM gives to text nodes.
	 */
	public static final String TEXT_TAG = "#text";


	/**
	 * Returns a new Document with no nodes in it.
	 * @return
	 * @throws ParserConfigurationException
	 */
	public static Document buildEmptyDocument () throws ParserConfigurationException
	{
		// Default factory settings: not namespace-aware and not validating.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance ();
		DocumentBuilder builder = factory.newDocumentBuilder ();

		Document document = builder.newDocument ();
		return document;
	}

	/**
	 * Saves the document to the specified file.
	 * @param file
	 * @param document
	 * @throws IOException
	 * @throws TransformerException
	 */
	public static void saveDocument (File file, Document document) throws IOException, TransformerException
	{
		if (file == null)
		{
			throw new IllegalArgumentException ();
		}

		if (document == null)
		{
			throw new IllegalArgumentException ();
		}

		Source source = new DOMSource (document);
		// Opened only after the argument checks, so invalid arguments leave an existing file
		// untouched. Opening truncates the file.
		OutputStream stream = new FileOutputStream (file);
		try
		{
			StreamResult result = new StreamResult (stream);
			Transformer xformer = createTransformer ();
			xformer.transform (source, result);
		}
		finally
		{
			// Closed even when transform fails, which can leave a partly written file.
			stream.close ();
		}
	}

	/**
	 * Converts the specified dom document into a string that can be saved.
	 * @param document
	 * @return
	 * @throws TransformerException
	 */
	public static String documentToString (Document document) throws TransformerException
	{
		if (document == null)
		{
			throw new IllegalArgumentException ();
		}

		Source source = new DOMSource (document);

		StringWriter stringWriter = new StringWriter ();
		StreamResult result = new StreamResult (stringWriter);

		// Indented output adds whitespace-only text nodes when the string is parsed again.
		Transformer xformer = createTransformer ();
		xformer.transform (source, result);

		return stringWriter.toString ();
	}

	/**
	 * Parses the specified xml string.
	 * @param string
	 * @return
	 * @throws SAXException
	 * @throws IOException
	 * @throws ParserConfigurationException
	 */
	public static Document parseXmlString (String string) throws SAXException, IOException, ParserConfigurationException
	{
		InputSource is = new InputSource ();
		// A null string fails here with a NullPointerException from StringReader.
		is.setCharacterStream (new StringReader (string));
		return inputSourceToDocument (is);
	}

	/**
	 * Parses the specified xml file.
	 * @param file
	 * @return
	 * @throws IOException
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 */
	public static Document parseXmlFile (File file) throws IOException, SAXException, ParserConfigurationException
	{
		InputStream stream = new FileInputStream (file);
		try
		{
			// inputStreamToDocument does not close the stream; this method owns it and closes it
			// in finally.
			return inputStreamToDocument (stream, file.getAbsolutePath ());
		}
		finally
		{
			stream.close ();
		}
	}

	/**
	 * Reads an xml file and returns the document.
	 * @param stream theStream to read from
	 * @param fileName used on error message
	 * @return the parsed document
	 * @throws SAXException
	 * @throws IOException
	 * @throws ParserConfigurationException
	 */
	public static Document inputStreamToDocument (InputStream stream, String fileName) throws SAXException, IOException, ParserConfigurationException
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance ();
		// Don't resolve external entities or DTDs
		factory.setFeature ("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature ("http://xml.org/sax/features/external-parameter-entities", false);
		// The load-external-dtd feature is specific to Xerces-based parsers, such as the JDK
		// default. If a parser does not support a feature, setFeature throws
		// ParserConfigurationException.
		factory.setFeature ("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder builder = factory.newDocumentBuilder ();

		// fileName is used only in the error message below.
		Document document = builder.parse (stream);
		if (document == null)
		{
			throw new RuntimeException ("null Document! " + fileName);
		}

		return document;
	}

	/**
	 * Reads an xml source and returns the document.
	 * @param stream theStream to read from
	 * @return the parsed document
	 * @throws SAXException
	 * @throws IOException
	 * @throws ParserConfigurationException
	 */
	private static Document inputSourceToDocument (InputSource stream) throws SAXException, IOException, ParserConfigurationException
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance ();
		// Don't resolve external entities or DTDs
		factory.setFeature ("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature ("http://xml.org/sax/features/external-parameter-entities", false);
		// Same features as inputStreamToDocument; keep the two lists in step.
		factory.setFeature ("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder builder = factory.newDocumentBuilder ();

		Document document = builder.parse (stream);
		if (document == null)
		{
			throw new RuntimeException ("null Document!");
		}

		return document;
	}

	/**
	 * Creates a transformer that can be used for saving documents.
	 * @return
	 * @throws TransformerConfigurationException
	 * @throws TransformerFactoryConfigurationError
	 */
	public static Transformer createTransformer () throws TransformerConfigurationException
	{
		TransformerFactory transformerFactory = TransformerFactory.newInstance ();
		Transformer xformer = transformerFactory.newTransformer ();

		// Applies to every caller, so saveDocument and documentToString both produce indented
		// output.
		xformer.setOutputProperty (OutputKeys.INDENT, "yes");
		// Because this property is namespace-qualified, a transformer that does not recognise it
		// ignores it rather than throwing.
		xformer.setOutputProperty ("{http://xml.apache.org/xalan}indent-amount", "2"); // Xalan specific

		return xformer;
	}
}
