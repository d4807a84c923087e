/*
 * Checks that model decorations turn a test plan into the expected per-task descriptions. Test
 * plans are read from CSV files by readTestPlan, which maps each line to a Task of a given model.
 * Requirement strings and rankings from the model's requirements traceability are passed along
 * with the plan into the model's decoration. testDecoration compares free-text and structured
 * descriptions against expected text files, and testCucumberDecoration exports a feature file and
 * an outline file and compares them with stored standards. tearDown removes the output directory
 * and the Cucumber project's reports directory.
 */
package com.ibm.focus;

import com.ibm.contest.shared.files.FileUtil;
import com.ibm.contest.shared.java5.focusutils.Task;
import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.export.FormatType;
import com.ibm.focus.model.Status;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.CartesianProductModelProject;
import com.ibm.focus.model.cp.decoration.CucumberDecoration;
import com.ibm.focus.model.cp.decoration.Decoration;
import com.ibm.focus.model.cp.decoration.StructuredDecoration;
import com.ibm.focus.reports.decoration.CucumberTestPlanExporter;
import com.ibm.focus.utils.InvalidFileException;
import com.ibm.focus.utils.LimitedVersionExceptions;
import com.ibm.focus.utils.Registry;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

import torsarel.StandardFileHandler;

public class DecorationsTest extends AbstractTest {

    /**
     * Test plan without descriptions, used as input for both the free-text and the structured
     * model.
     */
    private static final String RESULT_WITHOUT = "testPlanWithoutDescriptions.csv";
    private static final File TEST_DIR = new File(TESTS_DATA_DIR, "decorations");
    private static final File OUTPUT_DIR = new File(TEST_DIR, "output");

    private static final String MODEL_FREE_NAME = "ShoppingShippingWithFreeDescriptions.model";
    private static final String MODEL_STRUCTURED_NAME = "ShoppingShippingWithStructuredDescriptions.model";

    /**
     * Each line's last comma-separated field holds the expected free description for the task at
     * that position.
     */
    private static final String RESULT_FREE = "expectedFreeDescriptions.csv";
    /**
     * Names both the Cucumber project directory and the model file inside it.
     */
    private static final String CUCUMBER_NAME = "Ford.v1.3Cucumber";
    private static final String MODEL_CUCUMBER_NAME = CUCUMBER_NAME + ".model";
    private static final File CUCUMBER_DESCRIPTION_DIR = new File(TEST_DIR, CUCUMBER_NAME);
    private static final File CUCUMBER_DESCRIPTION_FILE = new File(CUCUMBER_DESCRIPTION_DIR, MODEL_CUCUMBER_NAME);

    private static final String CUCUMBER_TESTS_FILENAME = "cucumberTests.csv";
    /**
     * Bad-path tasks are read from this file and appended after the good-path ones.
     */
    private static final String CUCUMBER_BADPATH_TESTS_FILENAME = "cucumberTests-badPath.csv";

    private static final File CUCUMBER_TESTS_FILE = new File(TEST_DIR, CUCUMBER_TESTS_FILENAME);

    /**
     * The same names are used for the exported files under reports/features and for the expected
     * files in TEST_DIR.
     */
    private static final String CUCUMBER_FEATURE_FILE_NAME = "feature.txt";
    private static final String CUCUMBER_OUTLINE_FILE_NAME = "outline.txt";

    private static final File CUCUMBER_BADPATH_TESTS_FILE = new File(TEST_DIR, CUCUMBER_BADPATH_TESTS_FILENAME);

    private final File withoutDescriptionResult = new File(TEST_DIR, RESULT_WITHOUT);
    private final File freeDescriptionFile = new File(TEST_DIR, MODEL_FREE_NAME);
    private final File structuredDescriptionFile = new File(TEST_DIR, MODEL_STRUCTURED_NAME);
    private final File freeDescriptionResult = new File(TEST_DIR, RESULT_FREE);
    /**
     * Combined with an index to name the expected structured files, for example
     * expectedStructured_0.txt.
     */
    private final String structuredDescriptionResultPrefix = "expectedStructured_";


    @Test
    public void testDecoration() throws IOException, InvalidFileException, ErrorMessageException, LimitedVersionExceptions.LimitedVersionException {

        // The free-description model is loaded straight from its file with the registry license
        // handler in TEST reporting mode.
        CartesianProductModel model_free = new CartesianProductModel(null, freeDescriptionFile, false, Registry.getLicenseHandler(), AbstractTest.TestingReportMode.TEST);
        // Read the test plan
        List<Task> testPlan = readTestPlan(model_free, withoutDescriptionResult);
        // Requirement strings and rankings are computed from the same plan and passed with it to
        // processTestPlan.
        List<String> reqs = model_free.getRequirementsTraceability().computeRequirementsStrings(testPlan);
        List<Integer> ranks = model_free.getRequirementsTraceability().computeRankings(testPlan);

        // Process the task
        Decoration.DecorationInfo decInfo = model_free.getDecoration().processTestPlan(testPlan, null, testPlan.size(), reqs, ranks);

        // Descriptions come back as one string per task in plan order, so index i lines up with
        // line i of the expected file.
        List<String> freeDescriptions = decInfo.getDescriptions();

        int i = 0;
        BufferedReader br = null;
        String line = null;
        try {
            br = new BufferedReader(new FileReader(freeDescriptionResult));
            while ((line = br.readLine()) != null) {
                // New task available - read into a list of strings
                String[] task_as_array = line.split(",");
                ArrayList<String> task_as_list = new ArrayList<String>(
                        Arrays.asList(task_as_array));
                // For example a line ending in ,"Buy and ship" yields Buy and ship as the expected
                // description.
                String expected = trimQuotes(task_as_list.get(task_as_list.size() - 1));
                // After the loop, i equals the number of lines read from the expected file.
                Assert.assertEquals(expected, freeDescriptions.get(i++));
           }
        } finally {
            if (br != null) {
                br.close();
            }
        }

        // The plan built from the free model is reused here; the cast requires the structured
        // model's decoration to return StructuredDecorationInfo, or a ClassCastException fails the
        // test.
        CartesianProductModel model_structured = new CartesianProductModel(null, structuredDescriptionFile, false, Registry.getLicenseHandler(),AbstractTest.TestingReportMode.TEST);
        // Process the task
        StructuredDecoration.StructuredDecorationInfo sDecInfo = (StructuredDecoration.StructuredDecorationInfo) model_structured.getDecoration().processTestPlan(testPlan, null, testPlan.size(),
                model_structured.getRequirementsTraceability().computeRequirementsStrings(testPlan),
                model_structured.getRequirementsTraceability().computeRankings(testPlan));

        // Keyed by trigger type name, each list holds one description per task in plan order.
        Map<String, List<String>> typedDescription = sDecInfo.getTypedDescriptions();

        int j = 0;
        // i still holds the line count from the free-description check, so the loop runs until it
        // reaches 11 while j counts files from 0; with 8 lines read, files 0, 1 and 2 are checked.
        while (i < 11) {
            try {
                br = new BufferedReader(new FileReader(new File(TEST_DIR,String.format("%s%d.txt", structuredDescriptionResultPrefix,j))));
                StringBuilder expected = new StringBuilder();
               // Lines are joined without separators, so line breaks in the expected file don't
               // take part in the comparison.
               while ((line = br.readLine()) != null) {
                   expected.append(line);
               }
               StringBuilder result = new StringBuilder();
               // Concatenates task j's descriptions for the first three TriggerType constants in
               // declaration order.
               for (int c = 0; c < 3; c++) {
                   result.append(typedDescription.get(StructuredDecoration.TriggerType.values()[c].toString()).get(j));
               }
               Assert.assertEquals(expected.toString(), result.toString());

            }
            finally {
                if (br != null) {
                    br.close();
                }
           }
            i++;
            j++;
        }
    }

    @Test
    public void testCucumberDecoration() throws IOException, InvalidFileException, ErrorMessageException, LimitedVersionExceptions.LimitedVersionException {


        // Load the model
        CartesianProductModelProject proj = new CartesianProductModelProject(CUCUMBER_DESCRIPTION_DIR, false, Registry.getLicenseHandler(), AbstractTest.TestingReportMode.TEST);
        CartesianProductModel model_cucumber = proj.getModel();
        // The project must load as a VALID model before the plan is read against it.
        Assert.assertTrue(model_cucumber.getStatus() == Status.VALID);

        // Read the test plan
        List<Task> testPlan = new ArrayList<Task>();
        testPlan.addAll(readTestPlan(model_cucumber, CUCUMBER_TESTS_FILE));
        // Good-path tasks come first, so firstBad is both their count and the index where the
        // bad-path tasks start.
        int firstBad = testPlan.size();
        testPlan.addAll(readTestPlan(model_cucumber, CUCUMBER_BADPATH_TESTS_FILE));

        // firstBad fills the slot that testDecoration fills with the full plan size.
        CucumberDecoration.CucumberDecorationInfo cucumberDecInfo = (CucumberDecoration.CucumberDecorationInfo) model_cucumber.getDecoration().processTestPlan(testPlan, null, firstBad,
                                                             model_cucumber.getRequirementsTraceability().computeRequirementsStrings(testPlan),
                                                             model_cucumber.getRequirementsTraceability().computeRankings(testPlan));

        CucumberTestPlanExporter exporter = new CucumberTestPlanExporter(model_cucumber);
        // The export data pairs the model's Cucumber tag with the decoration result and is reused
        // for both exports.
        CucumberTestPlanExporter.CucumberTestPlanExporterData exportData = new CucumberTestPlanExporter.CucumberTestPlanExporterData(model_cucumber.getModelTagForCucumber(), cucumberDecInfo);


        File featuresDir = new File(new File(CUCUMBER_DESCRIPTION_DIR, "reports"), "features");
        File featureFile = new File(featuresDir,CUCUMBER_FEATURE_FILE_NAME);
        // The exporter receives only the file name; per tearDown, output lands in the project's
        // reports directory, which is why featuresDir points there.
        exporter.export(exportData, FormatType.feature, featureFile.getName());

        File outlineFile = new File(featuresDir,CUCUMBER_OUTLINE_FILE_NAME);
        // Outline mode is switched on only after the plain feature export, so the order of these
        // two exports matters.
        exporter.setExportAsOutlines(true);
        exporter.export(exportData, FormatType.feature, outlineFile.getName());

        // compare the two:
        new StandardFileHandler.Builder(new File(TEST_DIR,CUCUMBER_FEATURE_FILE_NAME)).get().compare(featureFile);
        // Each exported file is compared with the stored file of the same name in TEST_DIR.
        new StandardFileHandler.Builder(new File(TEST_DIR,CUCUMBER_OUTLINE_FILE_NAME)).get().compare(outlineFile);
    }


    /**
     * Reads every line as a task, with no header skipped, keeping file order; each field has its
     * quotes stripped before the model maps the values to a Task.
     */
    private List<Task> readTestPlan(CartesianProductModel model, File testPlanFile) throws IOException, ErrorMessageException {
        List<Task> testPlan = new ArrayList<Task>();
        BufferedReader br = null;
        String line = null;
        try {

            br = new BufferedReader(new FileReader(testPlanFile));
            while ((line = br.readLine()) != null) {
                // New task available - read into a list of strings
                String[] task_as_array = line.split(",");
                ArrayList<String> task_as_list = new ArrayList<String>();
                for (String val : task_as_array) {
                    task_as_list.add(trimQuotes(val));
                }

                Task task = model.getTask(task_as_list);
                testPlan.add(task);
           }
        } finally {
            if (br != null) {
                br.close();
            }

        }
        return testPlan;
    }

    /**
     * Returns the input unchanged when it has no quote, otherwise the text between the first quote
     * and the next one.
     */
    private String trimQuotes(String quoted) {
        int firstQuote = quoted.indexOf("\"");
        if (firstQuote == -1) {
            return quoted;
        }
        // Covers short quoted fields such as "" (two quote characters), which give an empty
        // string.
        if (quoted.length() < 3) {
            return "";
        }
        // For example "abc" in quotes gives abc, and x"ab"y gives ab.
        return quoted.substring(firstQuote + 1, quoted.indexOf("\"", firstQuote + 1));
    }


    @After
    public void tearDown() {
        // Deletes the whole output directory after each test.
        FileUtil.delete(OUTPUT_DIR);
        // the feature files are exported into the Cucumber model's project
        FileUtil.delete(new File(CUCUMBER_DESCRIPTION_DIR, "reports"));
    }
}
