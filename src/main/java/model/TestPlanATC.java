package model;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Methods for creating ATC files.
 * Does the essential work of Retrieving a abstract test plan  from a xml project file, conversion to concrete test
 * plan, creating of ATC model and writing back the ATC to to atc file.
 */
/**
 * Each ATC file contains Abstract Test Plan and ATCModel.
 * Abstract test cases contain for each parameter only abstract parameter values.
 * ATC file contains:
 * v1.list of attribute names.
 * v2.list of abstract test cases, Abstract Test Plan.
 * v3.ATCModel.
 * Method getConcreteTestPlan() returns list of concrete test cases whit respect to the stored ATC model.
 */
public class TestPlanATC {
/**
 * The model name is derived by cutting this many characters off the file name, so files handled
 * here are expected to end in ".atc".
 */
public static final String ATC_EXTENSION = "atc";
public static final String ATC_EXTENSION_FULL = "."+ATC_EXTENSION;

private List<String> attributeNames;
private List<List<String>> tasks;
private ATCModel atcModel;
private File fileToSave;
/**
 * Creates a testplan from the xml file specified. If the atc file does not exist yet a new ATC model is
 * created, otherwise the ATC model is parsed from it.
 * @param testplanFile the file containing the testplan and related data (attributes, atc etc...)
 * @param atcFileToSave the full path to the file where the atc model will be saved.
 * @throws java.io.IOException
 */
public TestPlanATC(File testplanFile, File atcFileToSave) throws IOException {
	TestPlan testPlan = new TestPlan(testplanFile);
	// The lists are shared with the TestPlan, not copied.
	this.attributeNames = testPlan.attributeNames;
	this.tasks = testPlan.tasks;
	setATCFile(atcFileToSave);
}
public TestPlanATC(List<String> attributes, List<List<String>> testplan, File atcFileToSave) throws IOException {
	this.attributeNames = attributes;
	this.tasks = testplan;
	setATCFile(atcFileToSave);
}
private void setATCFile(File atcFile) throws IOException {
	this.fileToSave = atcFile;
	// Whether the file exists decides the source of the model: absent means a fresh model built
	// from the tasks, present means the model is parsed from that file.
	boolean newFile = !fileToSave.exists();
	String atcModelName = atcFileToATCModelName();
	if (newFile)
		atcModel = new ATCModel(atcModelName, attributeNames, tasks);
	else
		parseATCFromXML(atcFile, atcModelName);
}
/**
   * Converts a file to save/opened ATC to a model name
   */
private String atcFileToATCModelName() {
	String fileName = fileToSave.getName();
	// Cuts off the last four characters without checking them, e.g. "plan.atc" gives "plan". A
	// name shorter than ".atc" makes substring throw StringIndexOutOfBoundsException.
	fileName = fileName.substring(0,fileName.length()-ATC_EXTENSION_FULL.length());
	return fileName;
}
private void parseATCFromXML(File atcFileToSave, String atcModelName) throws IOException {
	atcModel = new ATCModel(atcModelName, attributeNames, tasks, atcFileToSave);
}

/**
 * 
 * @return a list of the names of all the attributes
 */
public List<String> getAttributeNames() {
	return attributeNames;
}

/**
 * @returns true if all of the tasks has the same size and that size is the same as the attribute names
 */
public boolean validate() {
	// An empty plan is valid even when attributes exist.
	if (tasks.size() == 0) return true; // no tasks - valid
	List<String> sampleTask = tasks.get(0); 
	for (List<String> test : tasks) {
		if (sampleTask.size()!=test.size()) return false;
		// Each row is compared with the previous one, so once the loop ends all rows share the
		// first row's size.
		sampleTask = test;
	}
	if (attributeNames.size()==sampleTask.size()) return true;
	return false;
}

private int getColumnsCount() {return attributeNames.size();}
private int getRowsCount() {return tasks.size();} 
/**
 * Returns a reference to the test plan.
 * You must call validate and get a true result otherwise the test plan might not be valid.
 * 
 * @return a reference to the test plan NOT a new one. 
 */
public List<List<String>> getAbstractTestPlan() {return tasks;}

public ATCModel getATCModel() {return atcModel;}

public String getATCModelName() {return atcModel.getATCModelName();}
 
/**
 * Returns a concrete test plan constructed from abstract test plan attached to TestPlanATC object 
 * and the ATC model.  
 */
public List<List<String>> getConcreteTestPlan() {
	// All rows are created up front so each column pass can append one cell per row, keeping cells
	// in column order.
	List<List<String>> concreteTestPlan = new ArrayList<List<String>>(getRowsCount());
	for (int row = 0; row < getRowsCount(); ++row)
		concreteTestPlan.add(new ArrayList<String>(getColumnsCount()));
	for (int col = 0; col < getColumnsCount(); ++col) {
		// distribute resources
		Map<String,Integer> valuesCount = new HashMap<String,Integer>();
		// Counts each abstract value in this column so the model is asked for exactly that many
		// concrete values, e.g. column A,B,A gives A=2, B=1.
		for (int row = 0; row < getRowsCount(); ++row) {
			String value = tasks.get(row).get(col);
			if ( ! valuesCount.containsKey(value))
				valuesCount.put(value,0);
			valuesCount.put(value, valuesCount.get(value) + 1); 
		}
		Map<String,List<String>> toConcrete = new HashMap<String, List<String>>();
		for (Map.Entry<String,Integer> valueEntry : valuesCount.entrySet())
			toConcrete.put(valueEntry.getKey(),atcModel.getConcreteValues(attributeNames.get(col), 
								valueEntry.getKey(), valueEntry.getValue()));
		//construct concrete test plan
		for (int row = 0; row < getRowsCount(); ++row) {
			String abstractValue = tasks.get(row).get(col);
			List<String> concreteValues = toConcrete.get(abstractValue);
			// Every counted value has a key, so null here means the model returned null for it;
			// the abstract value is then kept as is.
			if (concreteValues == null)
				concreteTestPlan.get(row).add(abstractValue);
			else concreteTestPlan.get(row).add(concreteValues.remove(0));
		}
		// assert everything was used
		for (List<String> concreteValues : toConcrete.values())
			assert concreteValues == null || concreteValues.isEmpty();	
	}
	return concreteTestPlan;
}


/**
   * Saves the entire test plan and all the data that was added to the model in fileToSave.
   */
public void save() throws IOException {
	File parentDir = fileToSave.getParentFile();
	// A bare file name has no parent, so there is no directory to create.
	if (parentDir != null)
		parentDir.mkdirs();
	atcModel.save(fileToSave);
}

/**
 * Changes the file where this test plan is written.
 */
public void setFileToSave(File newFileToSave) {
	fileToSave = newFileToSave;
	// The model name tracks the file name, so moving the file also renames the model.
	atcModel.setATCModelName(atcFileToATCModelName());
}

/**
   * Returns the file used as destination for TestPlan
   */
public File getATCFile() {return fileToSave;}

public void addATCModelChangeListener(ATCModel.ATCModelChangeListener listener) {
	atcModel.addListener(listener);
}
}
