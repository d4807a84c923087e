/*
 * Builds a single cartesian-product attribute model from one or more XML files, each holding
 * Attribute elements with a name and a space-separated Values text. initAndGetModelInfo must run
 * first, because it stores the file list and creates the empty collections; prepare then parses
 * each file in order and fills them. The first file fixes the attribute names and their order, and
 * later files may only repeat those names and add values to the matching sets. Coverage asks for
 * one pairwise requirement over all attributes.
 */
package com.ibm.focus.importers;

import com.ibm.focus.importer.CartesianProductImporter;
import com.ibm.focus.importer.ImporterException;
import com.ibm.focus.importer.ImporterRestrictions;
import com.ibm.focus.importer.ModelInfo;
import com.ibm.focus.importer.TriggerData;
import com.ibm.focus.model.AttributeData;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class DetailedSearchImporter implements CartesianProductImporter 
{
    public final static String ATTRIBUTE_TAG = "Attribute";
    public final static String ATTRIBUTE_NAME = "name";
    public final static String ATTRIBUTE_VALUES = "Values";
    public final static String VALUES_SEP = " ";

    /**
     * Copied from the array passed to initAndGetModelInfo; prepare iterates over these.
     */
    private File[] files = null; 
    /**
     * True while the first file is parsed: it decides whether attributes are registered or only
     * checked, and is cleared once each file completes.
     */
    private boolean firstFile = true;

    /**
     * attributes, attributesNames and values are parallel: index i in each refers to the same
     * attribute, in first-file order.
     */
    private Vector<AttributeData> attributes = null;
    private ArrayList<String> attributesNames = null;
    /**
     * Each set is a TreeSet, so values are sorted and duplicates across files collapse.
     */
    private Vector<SortedSet<String>> values = null;


    @Override
    public List<AttributeData> getAttributes() 
    {
        return attributes;
    }

    @Override
    public ImporterRestrictions getRestrictions() 
    {
        return null;
    }

    @Override
    public List<SortedSet<String>> getValues() 
    {
        return values;
    }

    @Override
    public boolean isInputOutput() 
    {
        return false;
    }

    @Override
    public String getImporterDescription() 
    {
        return "Import from Details Search tool xml files";
    }

    @Override
    public Set<String> getWarnings() 
    {
        return null;
    }

    @Override
    public ModelInfo initAndGetModelInfo(File[] rootDirsOrFiles) 
    {
        // Cloning the array keeps later changes to the caller's array from altering which files
        // prepare reads.
        files = rootDirsOrFiles.clone();
        attributes = new Vector<AttributeData>();
        values = new Vector<SortedSet<String>>();
        attributesNames= new ArrayList<>();
        // Resetting the flag lets the same instance import a new set of files.
        firstFile = true;
        return null;
    }

    @Override
    public void verifyCompatibleInput(File[] rootDirsOrFiles) 
            throws ImporterException 
    {
        // An empty array and any entry that is not a regular file, such as a directory, are both
        // rejected.
        if (rootDirsOrFiles.length == 0)
        {
            throw new ImporterException("Detailed Search importer expects at least one file");
        }

        for (File file: rootDirsOrFiles) 
        {
            if (!file.isFile()) 
            {
                throw new ImporterException("Detailed Search importer expects file:" + file.getName());
            }
        }
    }

    @Override
    public boolean prepare(File modelFile) 
            throws ImporterException 
    {
        DocumentBuilderFactory fact = DocumentBuilderFactory.newInstance();
        Document doc;

        // Files are parsed in array order, so the first entry defines the attribute names that
        // every other file is checked against.
        for (File file: files)
        {
            try 
            {
                // do not resolve external entities or DTDs from the input files
                fact.setFeature("http://xml.org/sax/features/external-general-entities", false);
                fact.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                fact.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                DocumentBuilder builder = fact.newDocumentBuilder();
                doc = builder.parse(file.getPath() );
            } 
            catch (SAXException e) 
            {
                // Each parser failure becomes an ImporterException naming the file, so prepare
                // stops at the first bad file with earlier files already merged.
                throw new ImporterException("Invalid xml file " + file.getName() + e.getMessage());
            } 
            catch (IOException e) 
            {
                throw new ImporterException("IO error when process xml file " + file.getName()+ e.getMessage());
            } 
            catch (ParserConfigurationException e)
            {
                throw new ImporterException("Failed to create parser for " + file.getName() + e.getMessage());
            }

            parseTheDocumentAndSetModel(doc, file);
            // Cleared only after the whole first file is parsed, so every attribute in it is
            // registered before any name check runs.
            this.firstFile = false;
        }
        return true;
    }

    private void parseTheDocumentAndSetModel(Document doc, File file) 
            throws ImporterException
    {
        Element queryElement = doc.getDocumentElement();
        NodeList nl = queryElement.getElementsByTagName(ATTRIBUTE_TAG); 
        if (nl == null)
        {
            throw new ImporterException("Attribute Element does not exist in " + file.getName());
        }

        for(int i = 0 ; i < nl.getLength();i++) 
        {
            Element el = (Element)nl.item(i);
            String attributeName = el.getAttribute(ATTRIBUTE_NAME);

            // A name repeated inside the first file is registered again, and lastIndexOf below
            // then points to the newest entry.
            if (firstFile)
            {   
                attributesNames.add(attributeName);
            }
            else
            {
                // An attribute present in the first file but absent from a later one is accepted;
                // only names unknown to the first file fail.
                if (!attributesNames.contains(attributeName))
                {
                    String msg = String.format("%s %n", "Attribute " + attributeName + 
                            " does not exist in first file but in file " + file.getName());
                    throw new ImporterException(msg);
                }
            }

            NodeList attributeValues = el.getElementsByTagName(ATTRIBUTE_VALUES);
            // Only the first Values element under the attribute is read, and only the text of its
            // first child node.
            Element valElement = (Element) attributeValues.item(0);
            if (valElement == null || valElement.getFirstChild() == null)
            {
                throw new ImporterException("Values element missing or empty for attribute " + attributeName +
                        " in " + file.getName());
            }

            String attrValues = valElement.getFirstChild().getNodeValue(); 
            // Values are merged by name, so later files may list the attributes in any order.
            setModelAttributeAndItsValues(attributesNames.lastIndexOf(attributeName), attributeName,  attrValues);
        }
    }

    /**
     * Adds the split values to the set at attrIndex, first creating the attribute and its empty
     * set while the first file is read. Example: with names [color, size], a later file's size
     * text "S M" adds S and M to the set at index 1.
     */
    private void setModelAttributeAndItsValues(int attrIndex, 
            String attrName, 
            String attrValues)
    {
        if (firstFile)
        {
            // Every imported attribute is typed STRING with IOType NEITHER and empty strings for
            // the second and third arguments.
            AttributeData attr = new AttributeData(attrName, "",  "", AttributeData.Type.STRING,
                    AttributeData.IOType.NEITHER);
            this.attributes.add(attr);
            this.values.add(new TreeSet<String>());
        }

        // Splits on a single space; for text "red green blue" the set receives blue, green and red
        // in sorted order.
        for (String val : attrValues.split(VALUES_SEP)) 
        {
            this.values.get(attrIndex).add(val);
        }
    }

    @Override
    public Map<String, Set<String>> getValuesDependencies(int index) 
    {
        return null;
    }

    @Override
    public Set<String> getNegativeValues(int index) 
    {
        return null;
    }

    @Override
    public List<Integer> getCoverageRequirementsInteractionLevels() 
    {
        ArrayList<Integer> levels = new ArrayList<Integer>();
        // One requirement at interaction level 2, matching the single list of all attribute names
        // built below.
        levels.add(2);
        return levels;
    }

    @Override
    public List<List<String>> getCoverageRequirementsAttributesNames()
    {
        List<List<String>> attrNamesLists = new ArrayList<List<String>>();
        List<String> allAttrNames = new ArrayList<String>();

        for (AttributeData attr: this.attributes)
        {
            allAttrNames.add(attr.name);
        }

        attrNamesLists.add(allAttrNames);
        return attrNamesLists;
    }

    @Override
    public Map<String, List<Integer>> getAttributesValuesWeights() 
    {
        return Collections.emptyMap();
    }

    @Override
    public List<TriggerData> getTriggers() 
    {
        return null;
    }

    @Override
    public boolean needInput() 
    {
        return true;
    }
}
