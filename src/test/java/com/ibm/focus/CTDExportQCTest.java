/*
 * Exports a fixed test plan and compares the result with a stored standard file. Before each test,
 * setUp makes sure the output folder exists, loads the model project, builds the exporter from
 * fixed details and reads the plan's tasks from a CSV file. The test then derives requirement
 * strings and decorations for those tasks and exports them together. tearDown deletes the output
 * folder after each test.
 */
package com.ibm.focus;

import com.ibm.contest.shared.files.FileUtil;
import com.ibm.contest.shared.java5.focusutils.Task;
import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.export.TestPlanExporter;
import com.ibm.focus.hpqc.HPQCDetails;
import com.ibm.focus.hpqc.HPQCExporter;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.CartesianProductModelProject;
import com.ibm.focus.model.cp.decoration.Decoration;
import com.ibm.focus.utils.InvalidFileException;
import com.ibm.focus.utils.LimitedVersionExceptions;
import com.ibm.focus.utils.OperationInterruptedException;
import com.ibm.focus.utils.Registry;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import torsarel.StandardFileHandler;

public class CTDExportQCTest extends AbstractTest {
    
    private static final File TEST_DIR = new File( TESTS_DATA_DIR + "CTDExportQC");
    private static final File STANDARD_DIR = new File(TEST_DIR, "standard");
    private static final File OUTPUT_DIR = new File(TEST_DIR, "output");
    
    // model and test data for CTD export
    private static final String TEST_MODEL = "CTD_qc_export";
    private static final File MODEL_DIR = new File(TEST_DIR, TEST_MODEL);
    private File modelFile = null;
    private File tasksFile = null;
    private static final String CTD_TASKS_FILE_NAME = "CTD_goodPath.csv";
    private static final String EXPORTED_FILE_NAME = "export_qc.csv";
    
    private CartesianProductModel model = null;
    private HPQCExporter exporter = null;
    /**
     * JUnit builds a new instance for every test method, so this list starts empty each time and
     * setUp fills it once.
     */
    private List<Task> tasksList = new ArrayList<Task>();
    private static final String EVERY2_COVREQS_NAME = "every2";
    
    @Before
    public void setUp() throws IOException, InvalidFileException, ErrorMessageException, LimitedVersionExceptions.LimitedVersionException {
        // mkdir creates only the last folder, so TEST_DIR must already exist or the assertion
        // fails.
        Assert.assertTrue(OUTPUT_DIR.exists() || OUTPUT_DIR.mkdir());
        
        this.modelFile = new File(TEST_DIR, "CTD_qc_export.model");
        this.tasksFile = new File(TEST_DIR, CTD_TASKS_FILE_NAME);
        
        // load the model project
        final CartesianProductModelProject proj = new CartesianProductModelProject(MODEL_DIR, false, Registry.getLicenseHandler(), TestingReportMode.TEST);        
        this.model = proj.getModel();
        exporter = new HPQCExporter(getHPQCDetails(), TEST_MODEL);
        getTasksFromCsvFile();
    }


    @Test
    public void testCTDExportHPQC() throws IOException, OperationInterruptedException  {
        File exportedStandardFile = new File(STANDARD_DIR, EXPORTED_FILE_NAME);
        File exportedOutputFile = new File(OUTPUT_DIR, EXPORTED_FILE_NAME);
        
        // get the decorations for the tasks in the test plan
        List<String> relevantReqs = model.getRequirementsTraceability().computeRequirementsStrings(tasksList);
        Decoration.DecorationInfo decInfo = 
        		model.getDecoration().processTestPlan(tasksList, null, tasksList.size(), relevantReqs, null);
        List<List<TestPlanExporter.TestPlanExporterData.LinedDescription>> descriptions = decInfo.getLinedDescriptions();
        
        // export the test plan and compare it to the standard file
        exporter.exportResult(exportedOutputFile, tasksList, descriptions, model.getAttributes(), null, relevantReqs, null);
        // The fresh export is checked against the stored file of the same name in the standard
        // folder.
        new StandardFileHandler.Builder(exportedStandardFile).get().compare(exportedOutputFile);
	} // test
    
    /**
     * The export is compared with a stored file, so changing any of these values may change the
     * output and break that comparison.
     */
    private HPQCDetails getHPQCDetails() {
        String subjectTemplateStr = "<model> Coverage Goal 2";
        String testNameTemplateStr = "Test <test_number>";
        String application = "FoCuS";
        String projectPhase = "Alpha";
        String codeType = "21";
		return new HPQCDetails(subjectTemplateStr, testNameTemplateStr, application, projectPhase, codeType, new ArrayList<>(), new ArrayList<>());
    }
    
    /**
     * Each line, including the first, becomes one task through model.getTask, so the CSV must have
     * no header. All double quotes are removed before splitting on commas, so a value cannot
     * contain a comma; for example "x1","y2" becomes [x1, y2]. String.split drops trailing empty
     * fields, so a line that ends in a comma yields one value fewer.
     */
    private void getTasksFromCsvFile() throws IOException, ErrorMessageException {
    	BufferedReader br = null;
		String line = null;
		try {
			br = new BufferedReader(new FileReader(tasksFile));
			while ((line = br.readLine()) != null) {
				line = line.replace("\"", ""); // remove quotation marks from line
				String[] task_as_array = line.split(","); 
				ArrayList<String> task_as_list = new ArrayList<String>(Arrays.asList(task_as_array));
				Task task = model.getTask(task_as_list);
				tasksList.add(task);
			}
		} finally {
			if(br != null) {
				br.close();
			}
		}
    }
    
    /**
     * Runs after each test, so every test starts without output files from earlier runs.
     */
    @After
    public void tearDown() {
        // delete the output dir and all the files under
        FileUtil.delete(OUTPUT_DIR);
    }
}
