/*
 * Helpers for writing and reading XML with JAXP and DOM. On the write side, writeHeader emits an
 * XML declaration and optionally an empty internal DOCTYPE, and printWithFormat serializes a node
 * without a second declaration. On the read side, parseDocument turns off external entities and
 * DTD loading on the factory before building, installs a FocusXMLErrorHandler, and rethrows parser
 * setup and SAX failures as IOException. readBooleanXmlAttr then reads strict true/false
 * attributes, and MissingAttrBehavior decides the result when an attribute is absent.
 */
package com.ibm.focus.utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.charset.Charset;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Contains stuff that needed for the parsing of the xml files
 * 
 */
public class XmlUtils {

    // for domain related
    public static final String IOTYPE              = "iotype";
    public static final String TYPE                = "type";
    public static final String ATTRCLASS           = "attr_class";
    public static final String ATTRIBUTE_NAME      = "name";
    public static final String ATTRIBUTE_REVISION  = "revision";
    public static final String ATTRIBUTE_GROUP     = "group";
    public static final String ATTRIBUTE_POOL_ID   = "poolId";
    public static final String ATTRIBUTE_DATA_NODE = "attribute_data";
    public static final String ATTRIBUTE_NODE      = "attribute";
    public static final String RESTRICTION_NODE    = "restriction";
    public static final String ATTR_REST_PAIR_NODE = "attr_rest_pair";
    public static final String DESCRIPTION         = "description";
    public static final String NEGATIVE_VALUE      = "negative_value";

    public static final String MANUAL_XML_ATT         = "manual";
    public static final String IO_XML_ATT             = "inputOutput";
    public static final String NA_VAL_XML_ATT         = "NAValue";
    public static final String NEGATIVE_VALUES_ATT    = "negativeValuesEnabled";
    public static final String CLASSIFY_ATTRIBUTES_ATT= "classifyAttributesEnabled";
    public static final String AUX_DATAFILES_LOC_ATT  = "auxDataFilesFolder";
    public static final String ATC_FILE_PATH_ATT      = "atcFilePath";

    public static final String REQ_COLLECTION_ATT     = "requirements-collection";
    public static final String PARENT_DETAILS_PORTFOLIO = "parentDetailsPortfolio";
    public static final String PARENT_DETAILS_TENANT_ID = "parentDetailsTenantId";
    public static final String PARENT_DETAILS_APPLICATION_NAME = "parentDetailsApplicationName";
    public static final String PARENT_DETAILS_USERNAME = "parentDetailsUsername";
    public static final String PARENT_DETAILS_FUNCTIONALITY = "parentDetailsFunctionality";
    public static final String PARENT_DETAILS_MODEL = "parentDetailsModel";
    public static final String PARENT_DETAILS_MODEL_TAG = "parentDetailsModelTag";
    public static final String DEFAULT_PARENT_DETAILS = "defaultParentDetails";

    /**
     * Chooses what readBooleanXmlAttr does when an attribute is absent or empty: return a fixed
     * true, return a fixed false, or throw InvalidFileException.
     */
    public enum MissingAttrBehavior {
        TRUE,
        FALSE,
        THROW
    }
    
    /**
     * Writes only the declaration: with a null docType no DOCTYPE is opened, so writeEndOfHeader
     * is not called and nothing is left to close.
     */
    public static void writeHeader(Writer writer) throws IOException {
        writeStartOfHeader(writer, null);
    }
    
    /**
     * Opens and at once closes the internal subset; for example, docType "model" yields <!DOCTYPE
     * model [ and then ]> on the next line, an empty DOCTYPE declaration.
     */
    public static void writeHeader(Writer writer, String docType) throws IOException {
        writeStartOfHeader(writer, docType);
        writeEndOfHeader(writer);
    }

    private static void writeStartOfHeader(Writer out, String docType) throws IOException {
        
        out.write("<?xml version=\"1.0\" encoding=\"");
        // The declaration names the JVM default charset, so the Writer must encode with that same
        // charset or readers will decode the text wrongly; parseDocument(String) also encodes with
        // the default charset, which keeps the two consistent.
        out.write( Charset.defaultCharset().name());
        out.write("\" standalone=\"no\"?>");
        out.write(System.getProperty("line.separator"));
       
        if (docType != null) {
            // The trailing [ leaves the internal subset open, and only the two-argument
            // writeHeader closes it through writeEndOfHeader.
            out.write(String.format("<!DOCTYPE %s [", docType));
            out.write(System.getProperty("line.separator"));
        }
        
    }
        
    private static void writeEndOfHeader(Writer out) throws IOException {
        
        out.write("]>");
        out.write(System.getProperty("line.separator"));
    }

    /**
     * Writes the document without an XML declaration, optionally indented.
     */
    @SuppressWarnings("ThrowInsideCatchBlockWhichIgnoresCaughtException")
    public static void printWithFormat(Node doc, Writer writer, boolean indent) throws IOException {

        try {
            
            TransformerFactory transformerFact = TransformerFactory.newInstance();
            Transformer transformer = transformerFact.newTransformer();
            // Omitting the declaration lets this output follow one already written by writeHeader
            // without producing two declarations.
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            
            if (indent) {
            	
                // Without this setting the identity transform writes the tree with no added
                // whitespace.
                transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            }
            
            DOMSource source = new DOMSource(doc);
            StreamResult result = new StreamResult(writer);
            transformer.transform(source, result);
            
        }
        catch ( TransformerConfigurationException e ) {
        	
        	// All three transformer failures surface as IOException, and only the message text of
        	// the original error is carried into it.
        	throw new IOException( "Failed to transform XML " + e.getMessage() );
        }
        catch ( TransformerFactoryConfigurationError e ) {
        	
        	throw new IOException( "Failed to transform XML " + e.getMessage() );
        }
        catch ( TransformerException e ) {
        	
        	throw new IOException( "Failed to transform XML " + e.getMessage() );
        }
    }    
    
    @SuppressWarnings("ThrowInsideCatchBlockWhichIgnoresCaughtException")
    public static Document getNewDocument() throws IOException {
        DocumentBuilderFactory fact = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder;
		try {
			builder = fact.newDocumentBuilder();
		} catch  (ParserConfigurationException e) {
			throw new IOException( "Failed to create XML " + e.getMessage() );
		}
        
        // Returns an empty Document with no root element; the caller must create and append one.
        return builder.newDocument();
    }

    // keeps the internal DOCTYPE subset usable while refusing to load external entities and DTDs
    private static void disableExternalEntities(DocumentBuilderFactory fact) throws ParserConfigurationException {
        // setFeature throws ParserConfigurationException if the parser does not recognize a
        // feature; parseDocument turns that into IOException, so such a parser fails every parse
        // rather than parsing without these settings.
        fact.setFeature("http://xml.org/sax/features/external-general-entities", false);
        fact.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        // Stops the external DTD from being fetched; switching validation off alone does not
        // prevent that fetch.
        fact.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    }
    
    @SuppressWarnings("ThrowInsideCatchBlockWhichIgnoresCaughtException")
    public static Document parseDocument(File source) throws IOException  {
        DocumentBuilderFactory fact = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder;
        FileInputStream fis = null;
        try {
			// The features must be set before newDocumentBuilder, because a builder takes its
			// configuration from the factory at the moment it is created.
			disableExternalEntities(fact);
			builder = fact.newDocumentBuilder();
	      	builder.setErrorHandler(new FocusXMLErrorHandler());
            // A missing or unreadable file raises an IOException here or during parse, and it
            // passes through without being wrapped.
            fis = new FileInputStream(source);
			return builder.parse(fis);
		} catch (SAXException e) {
			throw new IOException( "Failed to create parser for " + source.getName() + e.getMessage());
		} catch (ParserConfigurationException e) {
			throw new IOException( "Failed to create parser for " + source.getName() + e.getMessage());
		}
        finally{
			// fis stays null when setup fails before the file is opened, so the close is guarded
			// and the stream is released on every path after opening.
			if( fis != null ) fis.close();
		}
     }

    @SuppressWarnings("ThrowInsideCatchBlockWhichIgnoresCaughtException")
    public static Document parseDocument(String source) throws IOException  {
        DocumentBuilderFactory fact = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder;
        InputStream is = null;
        try {
			disableExternalEntities(fact);
			builder = fact.newDocumentBuilder();
	      	builder.setErrorHandler(new FocusXMLErrorHandler());
            is = new ByteArrayInputStream(source.getBytes());
			// The bytes come from getBytes() with the platform default charset, which is the same
			// encoding that writeHeader declares.
			return builder.parse(is);
		} catch (SAXException e) {
			// The message embeds the whole source text, so it can be very long for large
			// documents.
			throw new IOException("Failed to create parser for " + source + e.getMessage());
		} catch (ParserConfigurationException e) {
			throw new IOException("Failed to create parser for " + source + e.getMessage());
		}
        finally{
			if( is != null ) is.close();
		}
     }

    public static boolean readBooleanXmlAttr(Element elem, String attName, MissingAttrBehavior mab) throws
            InvalidFileException {

        // DOM getAttribute returns an empty string rather than null for an absent attribute, so an
        // attribute that is present but empty is treated as missing too.
        String val = elem.getAttribute(attName);

        if (val.length() == 0) {
            // For example, a missing attribute with FALSE returns false, and with THROW raises
            // InvalidFileException naming the attribute; a null mab makes the switch throw
            // NullPointerException.
            switch (mab) {
                case TRUE:
                    return true;
                case FALSE:
                    return false;
                case THROW:
                    throw new InvalidFileException("Attribute: " + attName + " not found");
                default:
                    // Unreachable with the three current constants; a constant added without its
                    // own case would end up here.
                    throw new AssertionError();
            }
        }

        // Matching is exact and case-sensitive, so "True" or " true" falls through to the
        // illegal-value exception.
        if (val.equals("true")) {
            return true;
        }
        if (val.equals("false")) {
            return false;
        }

        throw new InvalidFileException("illegal value: " + val + " for attribute: " + attName);
    }

}
