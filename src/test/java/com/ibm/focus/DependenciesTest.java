/*
 * Verifies that CTD test selection picks a subset of existing tests that leaves the same coverage
 * holes. testDependencies loads a model into a ReportGenerator, adds the existing tests as a
 * trace, reads the same CSV into a set of tasks, and asks for the good-path selection under the
 * every1partial coverage requirements. validateSolution checks the selection's size and subset
 * relation, writes each set out as a trace file, and compares the subset holes computed with each
 * trace added alone. tearDown deletes the selected tests file and the trace files in the test
 * directory.
 */
package com.ibm.focus;

import com.ibm.contest.shared.JavaCompilerException;
import com.ibm.contest.shared.applicationLimitation.LimitationException;
import com.ibm.contest.shared.files.FileUtil;
import com.ibm.contest.shared.java5.focusutils.Task;
import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.reports.SubsetHoles;
import com.ibm.focus.utils.InvalidFileException;
import com.ibm.focus.utils.LimitedVersionExceptions;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Test;

public class DependenciesTest extends AbstractTest {
    private static final File TEST_DIR = new File(TESTS_DATA_DIR + "dependencies");
    private static final String SELECTED_TESTS_FILE_NAME = "selectedTests.csv";
    /**
     * Name of the coverage requirements alternative used both for selection and for computing
     * holes.
     */
    private static final String EVERY1_COVREQS_NAME = "every1partial";

    @Test
    public void testDependencies() throws IOException, ErrorMessageException, InvalidFileException, JavaCompilerException, LimitationException, LimitedVersionExceptions.LimitedVersionException {

        ReportGenerator rp = new ReportGenerator(new File(TEST_DIR, "business_values.model"));

        //load the trace
        File existingTestsFile = new File(TEST_DIR,"BH_values.csv");
        // The existing tests are added as a trace before selection and removed right after it.
        rp.addTrace(existingTestsFile);
        Set<Task> existingTests = getTasks(rp.model, existingTestsFile);
        // CPS_ID is deselected before the selection is computed.
        rp.deselectAttribute("CPS_ID");

        // generate the solution
        List<Task> selectedTests = rp.getCTDTestSelectionSolution(EVERY1_COVREQS_NAME).goodPathSolution;
        rp.removeTrace(existingTestsFile);

        // An expected size of 104 accepts 94 to 124 selected tests.
        validateSolution(rp, existingTests, new HashSet<Task>(selectedTests), EVERY1_COVREQS_NAME, 104);
    }

    /**
     * Skips the header line, fails with IOException on an empty file, and collects one task per
     * remaining non-empty line; duplicate tasks collapse in the set.
     */
    private Set<Task> getTasks(CartesianProductModel model, File file) throws IOException, ErrorMessageException {
        Set<Task> tasksToChooseFrom=new HashSet<Task>();
        BufferedReader reader = null;
         String line = "";

         try {
             reader = new BufferedReader(new FileReader(file));

             String titlesLine = reader.readLine();
                 if (titlesLine == null) {
                     throw new IOException("Null pointer returned when trying to read first line of input file: " + file.getName());
                 }

             while ((line = reader.readLine()) != null) {
                 String[] vals = line.split(",");
                 ArrayList<String> valsArray = new ArrayList<String>();
                 for (String val : vals) {
                     // Empty fields are dropped and quotes become spaces that are then trimmed, so
                     // "x",,"y" gives [x, y].
                     if (val.length() > 0)
                     {val = val.replace('"', ' ');
                     val = val.trim();
                     valsArray.add(val);}

                 }

                 if (!valsArray.isEmpty())
                	 tasksToChooseFrom.add(model.getTask(valsArray));

             }

             return tasksToChooseFrom;
         } finally {
             if (reader != null) {
                 reader.close();
             }
         }
    }

    private void validateSolution(ReportGenerator rp, Set<Task> originalTests, Set<Task> selectedTests, String covReqsSetName, int expectedSize)  throws ErrorMessageException, IOException {
        // Size must lie between 0.9 and 1.2 times the expected size, and every selected task must
        // be one of the original tests.
        if (selectedTests.size()> expectedSize*1.2 || selectedTests.size() < expectedSize*0.9) {
            throw new ErrorMessageException("Unexpected result size: "+selectedTests.size());
        }

        //assert the selected tests are a subset of the existing tests
        if (!originalTests.containsAll(selectedTests)) {
            throw new ErrorMessageException("selected tests contain a non-existing test");
        }

        //write out trace files to compare holes
        File origTrace= new File(TEST_DIR,String.format("original_%d.trace",rp.model.getCoverageRequirementsAlternativeByName(covReqsSetName).get(0).getCoverageGoal()));
        writeTraceFile(originalTests, origTrace);
        // Only one trace is added at a time and it is removed right after the holes are computed,
        // so each hole set reflects that trace alone.
        rp.addTrace(origTrace);

        SubsetHoles.SubsetHolesSolution existingHoles = rp.getSubsetHoles(covReqsSetName, 0);
        rp.removeTrace(origTrace);

        File selectedTrace= new File(TEST_DIR,String.format("selected_%d.trace",rp.model.getCoverageRequirementsAlternativeByName(covReqsSetName).get(0).getCoverageGoal()));
        writeTraceFile(selectedTests, selectedTrace);
        rp.addTrace(selectedTrace);

        //compare holes
        SubsetHoles.SubsetHolesSolution selectedHoles = rp.getSubsetHoles(covReqsSetName, 0);
        rp.removeTrace(selectedTrace);
        // The selection passes only if both trace files produce the same holes.
        if (!selectedHoles.sameHoles(existingHoles)) {
            throw new ErrorMessageException("Different holes for selected tests and original tests");
        }
    }

    /**
     * Writes one line per task with its values separated by spaces, including a trailing space, in
     * the set's iteration order.
     */
    private void writeTraceFile(Set<Task> tasks, File fileName) throws IOException {
        BufferedWriter writer = new BufferedWriter(new FileWriter(fileName));
        try {

            for (Iterator<Task> it = tasks.iterator(); it.hasNext();) {
                Task task = it.next();

                for (int i=0;i<task.size();i++)
                    writer.write(task.getValueAt(i)+" ");

                writer.newLine();
            }
        } finally {
            writer.close();
        }
    }

    @After
    public void tearDown() throws Exception {
        // Removes the selectedTests.csv file and the trace files in TEST_DIR after each test.
        FileUtil.delete(new File(TEST_DIR, SELECTED_TESTS_FILE_NAME));
        Set<String> suffix=new HashSet<String>();
        suffix.add("trace");
        FileUtil.deleteFilesBySuffix(TEST_DIR, false, suffix);
    }
}
