/*
 * Loads one JSON file with Gson into an object whose attributes each carry a name and a list of
 * values, then copies them into parallel lists of AttributeData and sorted value sets.
 * initAndGetModelInfo stores the first file and creates empty lists; prepare reads the file and
 * fills them, so it must be called afterwards. The remaining getters report a single pairwise
 * requirement over all attributes and return null or empty results for the rest.
 */
package com.ibm.focus.importers;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.ibm.focus.importer.CartesianProductImporter;
import com.ibm.focus.importer.ImporterException;
import com.ibm.focus.importer.ImporterRestrictions;
import com.ibm.focus.importer.ModelInfo;
import com.ibm.focus.importer.TriggerData;
import com.ibm.focus.model.AttributeData;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * The importer reads a JSON format model of attributes and their values and generates the model.
 * Assumes that the file has only one JSON object that the gson library can directly convert.
 * Assumes that there are no constraints and there is only one cartesian product.
 * Assumes that all attributes are covered with 2-wise combinations.
 */
public class JSONImporter implements CartesianProductImporter 
{
    /**
     * The first entry of the array given to initAndGetModelInfo; prepare reads from this field.
     */
    private File file;
    /**
     * attributes and values are parallel lists: entry i of each describes the same attribute, in
     * file order.
     */
    private List<AttributeData> attributes = null;
    private List<SortedSet<String>> values = null;

    @Override
    public boolean needInput() 
    {
        return true;
    }

    @Override
    public ModelInfo initAndGetModelInfo(File[] rootDirsOrFiles) 
    {
        // calls were verified, so assume input contains a single file
        file = rootDirsOrFiles[0];
        // New lists on each call discard anything left from an earlier import.
        attributes = new ArrayList<AttributeData>();
        values = new ArrayList<SortedSet<String>>();
        return null;
    }

    @Override
    public boolean prepare(File modelFile) throws ImporterException 
    {
        JsonReader reader = null;

        try 
        {
            // FileReader uses the platform default character encoding; a missing file surfaces as
            // an IOException.
            reader = new JsonReader(new FileReader(this.file));
            Gson gson = new Gson();
            JSONModelObject modelObj = gson.fromJson(reader, JSONModelObject.class);

            //set model
            for (JSONModelObject.JSONModelAttribute jsonAttr: modelObj.getAttributes())
            {
                this.attributes.add(new AttributeData(jsonAttr.name, "",  "", AttributeData.Type.STRING,
                        AttributeData.IOType.NEITHER));

                SortedSet<String> vals = new TreeSet<>();
                // The TreeSet sorts the values and drops duplicates, so ["b", "a", "b"] becomes
                // {a, b}.
                for (String val: jsonAttr.values)
                {
                    vals.add(val);
                }

                // Added in the same iteration as its AttributeData, which keeps the two lists
                // aligned.
                this.values.add(vals);
            }

            return true;
        } 
        catch (IOException e1) 
        {
            // Only IOException is wrapped; unchecked exceptions thrown by Gson pass through
            // unchanged.
            throw new ImporterException(e1);
        }
        finally 
        {
            if (reader != null) 
            {
                // A failure while closing is ignored so it cannot replace the result or an
                // exception already in flight.
                try	{reader.close();} catch (IOException e) {}
            }
        }
    }

    @Override
    public Set<String> getWarnings() 
    {
        return null;
    }

    @Override
    public String getImporterDescription() 
    {
        return "Import from JSON format";
    }

    @Override
    public void verifyCompatibleInput(File[] rootDirsOrFiles) 
            throws ImporterException 
    {
        // Rejects zero files, more than one, or a single entry that is not a regular file.
        if (rootDirsOrFiles.length == 1 && rootDirsOrFiles[0].isFile()) {return;} // OK

        throw new ImporterException("JSON importer expects exactly one file");
    }

    @Override
    public List<AttributeData> getAttributes() 
    {
        return this.attributes;
    }

    @Override
    public List<SortedSet<String>> getValues() 
    {
        return values;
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
    public boolean isInputOutput() 
    {
        return false;
    }

    @Override
    public ImporterRestrictions getRestrictions() 
    {
        return null;
    }

    @Override
    public List<Integer> getCoverageRequirementsInteractionLevels() 
    {
        ArrayList<Integer> levels = new ArrayList<Integer>();
        // A single requirement at interaction level 2, paired with the one list of all attribute
        // names below.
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
}
