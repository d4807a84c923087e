/*
 * Generates decision-tree reports from two models and checks the input/output reports against
 * stored standard files. testDecisionTree builds one ReportGenerator per model into static fields
 * and then calls the two helpers with different flag combinations. Each helper configures a
 * generator through prepareRg, writes one report, and resets the generator through cleanupRg so
 * the next call starts from the same state. After each test, files ending in csv, java, c or html
 * are removed from the decisionTree data directory.
 */
package com.ibm.focus;

import com.ibm.contest.shared.JavaCompilerException;
import com.ibm.contest.shared.applicationLimitation.LimitationException;
import com.ibm.contest.shared.files.FileUtil;
import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.export.FormatType;
import com.ibm.focus.utils.InvalidFileException;
import com.ibm.focus.utils.LimitedVersionExceptions;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import torsarel.StandardFileHandler;

public class DecisionTreeTest extends AbstractTest {

    private static final String HTML_SUFFIX = "html";
    private static final String C_SUFFIX = "c";
    private static final String JAVA_SUFFIX = "java";
    private static final String CSV_SUFFIX = "csv";

    /**
     * Holds both model folders, the constraints file and the .standard files that the input/output
     * reports are compared with.
     */
    private static final File TEST_DIR = new File(TESTS_DATA_DIR + "decisionTree");

    /**
     * Each model file sits in a folder of the same name, for example dump/dump.model and
     * dump_nonIo/dump_nonIo.model.
     */
    private static final String TEST_IO_MODEL = "dump";
    private static final File TEST_IO_MODEL_DIR = new File(TEST_DIR, TEST_IO_MODEL);
    private static final String TEST_NON_IO_MODEL = "dump_nonIo";
    private static final File TEST_NON_IO_MODEL_DIR = new File(TEST_DIR, TEST_NON_IO_MODEL);

    /**
     * prepareRg joins this with CONSTRAINTS_FILE_NAME and a dot, giving
     * constraints.constraints.xml.
     */
    private static final String CONSTRAINTS_EXTENSION = "constraints.xml";
    private static final String CONSTRAINTS_FILE_NAME = "constraints";

    /**
     * Appended to a report name to find its expected output, for example Test1.c gives
     * Test1.c.standard.
     */
    private static final String STANDARD_SUFFIX = "standard";

    /**
     * Set in testDecisionTree and shared by every helper call, so any configuration left behind
     * would leak into the next report unless cleanupRg resets it.
     */
    private static ReportGenerator io_rg;
    private static ReportGenerator non_io_rg;

    @Before
    public void setUp() throws LimitationException, LimitedVersionExceptions.LicenseExpiredException,
            LimitedVersionExceptions.InternalLicenseException, LimitedVersionExceptions.ClientNetworkLicenseException {
        // Runs before each test so the report generators can be built under the license setup from
        // AbstractTest.
        initLicenseAndNoUsage();
    }

    @Test
    public void testDecisionTree() throws IOException, InvalidFileException, JavaCompilerException, LimitationException, ErrorMessageException, LimitedVersionExceptions.LimitedVersionException {
        File ioModelFile = new File(TEST_IO_MODEL_DIR, TEST_IO_MODEL + ".model");
        io_rg = new ReportGenerator(ioModelFile);
        File nonIoModelFile = new File(TEST_NON_IO_MODEL_DIR, TEST_NON_IO_MODEL + ".model");
        non_io_rg = new ReportGenerator(nonIoModelFile);

        // The boolean arguments are, in order, pruning, filterAttributes, constraints and
        // orderConstraints; every call that sets filterAttributes also sets constraints, which
        // prepareRg requires.
        testIoDt(false, false, false, true, FormatType.c, ReportGenerator.IODecisionTreeReportType.InputToOutput, "Test1.c");
        testIoDt(false, false, false, false, FormatType.c, ReportGenerator.IODecisionTreeReportType.FullTree, "Test2.c");
        testIoDt(false, true, true, true, FormatType.c, ReportGenerator.IODecisionTreeReportType.FullTree, "Test3.c");
        testIoDt(false, false, false, false, FormatType.csv, ReportGenerator.IODecisionTreeReportType.LegalInputs, "Test4.csv");
        // Legal-task reports take the generator as their first argument, so both the non-io and
        // the io model are exercised.
        testLegalTasksDt(non_io_rg, false, false, true, true, FormatType.java, "Test5.java");
        testLegalTasksDt(io_rg, false, true, true, false, FormatType.html, "Test6.html");
        testIoDt(true, true, true, false, FormatType.html, ReportGenerator.IODecisionTreeReportType.InputToOutput, "Test7.html");
        testLegalTasksDt(non_io_rg, false, false, false, false, FormatType.java, "Test8.java");
        testIoDt(false, true, true, true, FormatType.c, ReportGenerator.IODecisionTreeReportType.LegalInputs, "Test9.c");
    }

    private void testLegalTasksDt(final ReportGenerator rg, boolean pruning, boolean filterAttributes, boolean constraints,
                                  boolean orderConstraints, FormatType outputType, String outputFileName) throws IOException, ErrorMessageException, InvalidFileException,
            LimitedVersionExceptions.LimitedExportException {
        prepareRg(rg, filterAttributes, constraints, orderConstraints);
        // Pruning is either off (level 0) or a fixed level of 10.
        int pruningLevel = pruning ? 10 : 0;
        File outputFile = new File(TEST_DIR, outputFileName);
        // The legal-task report is written straight into TEST_DIR and is not compared with a
        // standard file here.
        rg.generateLegalTasksDecisionTreeReport(outputFile, pruningLevel, outputType);
        cleanupRg(rg);
    }

    private void testIoDt(boolean pruning, boolean filterAttributes, boolean constraints, boolean orderConstraints,
                          FormatType outputType, ReportGenerator.IODecisionTreeReportType ioDtType, String outputFileName) throws IOException, ErrorMessageException,
            InvalidFileException, LimitedVersionExceptions.LimitedExportException {
        prepareRg(DecisionTreeTest.io_rg, filterAttributes, constraints, orderConstraints);
        int pruningLevel = pruning ? 10 : 0;
        // For example Test1.c is written to decisionTree/dump/reports/misc/Test1.c.
        File outputFile = new File(new File(new File(TEST_IO_MODEL_DIR, "reports"), "misc"), outputFileName);
        DecisionTreeTest.io_rg.generateInputOutputDecisionTreeReport(outputFile, pruningLevel, outputType, ioDtType);
        // The comparison happens before cleanupRg, so a mismatch stops the helper with the
        // generator still configured.
        compareToStandard(outputFileName, outputFile);
        cleanupRg(io_rg);
    }

    private void compareToStandard(String outputFileName, File outputFile) throws IOException {
        // Builds a handler from TEST_DIR/<name>.standard and passes it the generated file; an
        // IOException from either step fails the test.
        new StandardFileHandler.Builder(new File(TEST_DIR, outputFileName + "." + STANDARD_SUFFIX)).get().compare(outputFile);
    }

    /**
     * Undoes each change prepareRg can make (constraints, attribute deselection and order
     * constraints), so the shared generators are back to a neutral state for the next call.
     */
    private void cleanupRg(ReportGenerator rg) {
        rg.clearConstraints();
        rg.selectAllAttributes();
        rg.clearAttributeOrderConstraints();
    }

    /**
     * Chooses one of three constraint modes: a constraints file plus deselecting position, a
     * single inline constraint, or none, and then optionally adds attribute order constraints.
     */
    private void prepareRg(ReportGenerator rg, boolean filterAttributes, boolean constraints, boolean orderConstraints)
            throws IOException, ErrorMessageException, InvalidFileException {
        if (filterAttributes) {
            if (!constraints) {
                // An unchecked exception stops the test when filtering is requested without
                // constraints.
                throw new RuntimeException(); // filter=true & constraints=false
                // isn't supported
            }
            // filter
            if (!rg.deselectAttribute("position")) {
                throw new RuntimeException();
            }
            // select constraints
            File constraintsFile = new File(TEST_DIR, CONSTRAINTS_FILE_NAME + "." + CONSTRAINTS_EXTENSION);
            rg.addConstraints(constraintsFile);
        } else if (constraints) {
            // Inline constraint named testConstraint over chiplet, position and
            // connected_to_failed_chip, with System.out passed as the stream argument.
            rg.addConstraint("chiplet.equals(\"not_applicable\") && position.equals(\"fail\") "
                            + "&& connected_to_failed_chip.equals(\"yes\")", "testConstraint",
                    System.out);
        }

        // select attribute order
        if (orderConstraints) {
            // Without the constraints file two order pairs are added; with it, a single
            // isChiplet/chiplet pair is used instead.
            if (!filterAttributes) {
                // select an order to test
                rg.addAttributeOrderConstraints("position", "chiplet");
                rg.addAttributeOrderConstraints("connected_to_failed_chiplet", "position");
            } else {
                // constraints file currently in use
                rg.addAttributeOrderConstraints("isChiplet", "chiplet");
            }
        }
    }

    @After
    public void tearDown() throws Exception {
        // The suffix set matches the FormatType values the calls above produce: c, csv, java and
        // html.
        Set<String> suffixes = new HashSet<String>(Arrays.asList(CSV_SUFFIX, JAVA_SUFFIX, C_SUFFIX,
                HTML_SUFFIX));
        FileUtil.deleteFilesBySuffix(TEST_DIR, false, suffixes);
    }

}
