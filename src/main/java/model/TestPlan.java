/*
 * Table of test cases: a header row of attribute names plus one row of values per task. It is
 * built from lists or read from a CSV file, and can be written back as CSV. getAttributes turns
 * each column into an Attribute holding that column's distinct values.
 */
package model;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import utils.CSVReader;
import com.ibm.focus.utils.FileUtil;

public class TestPlan {
    List<String> attributeNames;
    List<List<String>> tasks;

	public TestPlan(List<String> attributeNames, List<List<String>> tasks) {
		this.attributeNames = attributeNames;
		this.tasks = tasks;
	}


	public TestPlan(File testPlanFile) throws IOException {

        CSVReader reader = new CSVReader(testPlanFile);
        // The first CSV line is the header. With assertions enabled, an empty file or a row whose
        // length differs from the header fails an assert.
        this.attributeNames = reader.getNextLine();
        assert attributeNames != null;
        this.tasks = new ArrayList<List<String>>();
        List<String> testCase;
        while ((testCase = reader.getNextLine()) != null){
            assert (attributeNames.size() == testCase.size());
            tasks.add(testCase);
        }

    }

     public List<Attribute> getAttributes(){
        int attrsNumber = attributeNames.size();
        List<Attribute> attributes = new ArrayList<Attribute>(attrsNumber);
        for (int i=0; i<attrsNumber; ++i){
            List<String> vals = new ArrayList<String>(tasks.size());
            String attributeName = attributeNames.get(i);
            for (int j=0; j<tasks.size(); ++j){
                vals.add(tasks.get(j).get(i));
            }
            attributes.add(new Attribute(attributeName, vals));
        }
        return attributes;
    }


	public void printTestPlan(File outputFile) throws IOException{

		BufferedWriter writer = null;
        try {
            writer = new BufferedWriter(new FileWriter(outputFile));
            // A byte order mark goes first, then the header, then each task on its own line, with
            // no newline after the last row.
            FileUtil.writeByteOrderMark(writer);


            FileUtil.writeCSVRowDelimited(writer, attributeNames);
            for (int i=0; i< tasks.size(); ++i){
                writer.newLine();
                FileUtil.writeCSVRowDelimited(writer, tasks.get(i));
            }


        } finally {
            if (writer != null) writer.close();
        }

	}

}
