/*
 * Writes two CSV outputs from good-path and bad-path task lists. One is a test plan in which each
 * distinct sequence of trigger names becomes one numbered test, with one row per trigger. The
 * other is a data file with one row per task, giving its test name and values only for the
 * attributes used by that test's templates. The export method writes both headers, then runs the
 * good-path tasks before the bad-path ones. The test counter and the trigger-to-test map persist
 * across both passes and across calls. A later task whose trigger sequence was already seen reuses
 * that test and adds only a data row.
 */
package com.ibm.focus.ata;

import com.ibm.contest.shared.java5.focusutils.Task;
import com.ibm.focus.model.cp.decoration.Decoration;
import com.ibm.focus.utils.FileUtil;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ATAExporter {

    private final List<Task> goodPathTasks, badPathTasks;
    private final Map<Task, List<Decoration.TaskTriggerInfo>> goodPathDecorationInfo, badPathDecorationInfo;
    private final List<String> attributeNames;
    /**
     * Number given to the next new test. It increases only when a trigger sequence is seen for the
     * first time.
     */
    private int currentTestId = 1;
    /**
     * A trigger with this name, matched case-insensitively, puts its template text under Expected
     * Results and its parameters under Verification Parameters instead of Descriptions and Action
     * Parameters.
     */
    private final static String POST_CONDITION_TRIGGER = "post conditions";
    /**
     * The key is the trigger names concatenated in order with no separator. For example, triggers
     * [a, b] give "ab", a different test from [b, a].
     */
    private Map<String, TestInfo> triggersToTestInfo = new HashMap<String, TestInfo>();

    /**
     * Holds a test's name and the set of attribute names referenced by any of its trigger
     * templates. The data rows use this set to choose which values to fill.
     */
    private class TestInfo {

        private final String testName;
        private final Set<String> dataParams;

        private TestInfo(String name, Set<String> params) {
            testName = name;
            dataParams = params;
        }
    }

    public ATAExporter(List<String> attrs, List<Task> goodPathTasks, List<Task> badPathTasks,
                       Map<Task, List<Decoration.TaskTriggerInfo>> goodPathDecorationInfo,
                       Map<Task, List<Decoration.TaskTriggerInfo>> badPathDecorationInfo) {
        attributeNames = attrs;
        this.goodPathTasks = goodPathTasks;
        this.badPathTasks = badPathTasks;
        this.goodPathDecorationInfo = goodPathDecorationInfo;
        this.badPathDecorationInfo = badPathDecorationInfo;
    }

    public void export(BufferedWriter writer, BufferedWriter dataWriter) throws IOException {
        // Write header for data file
        dataWriter.write(",");
        for (String attr : attributeNames) {
            FileUtil.writeCSVFieldDelimited(dataWriter, attr, false);
        }
        dataWriter.newLine();
        // Write header for test plan file
        FileUtil.writeCSVFieldDelimited(writer, "Test Number", false);
        FileUtil.writeCSVFieldDelimited(writer, "Test Name", false);
        FileUtil.writeCSVFieldDelimited(writer, "Good Path/Bad Path", false);
        FileUtil.writeCSVFieldDelimited(writer, "Steps", false);
        FileUtil.writeCSVFieldDelimited(writer, "Triggers", false);
        FileUtil.writeCSVFieldDelimited(writer, "Descriptions", false);
        FileUtil.writeCSVFieldDelimited(writer, "Expected Results", false);
        FileUtil.writeCSVFieldDelimited(writer, "Action Parameters", false);
        // Only the last header field passes true. Plan rows likewise end with a true field and no
        // explicit newLine, whereas data rows pass false throughout and then call newLine.
        FileUtil.writeCSVFieldDelimited(writer, "Verification Parameters", true);
        exportTestPlan(true, writer, dataWriter, goodPathTasks, goodPathDecorationInfo);
        exportTestPlan(false, writer, dataWriter, badPathTasks, badPathDecorationInfo);

    }

    private void exportTestPlan(boolean goodPath, BufferedWriter writer,
                                BufferedWriter dataWriter, List<Task> tasks,
                                Map<Task, List<Decoration.TaskTriggerInfo>> decorationInfo) throws IOException {
        for (Task t : tasks) {
            // Every task needs an entry in decorationInfo, even an empty list. A missing entry
            // gives null, and the loop below would throw.
            List<Decoration.TaskTriggerInfo> info = decorationInfo.get(t);
            StringBuilder triggers = new StringBuilder();
            for (Decoration.TaskTriggerInfo currentTrigger : info) {
                triggers.append(currentTrigger.triggerName);
            }
            TestInfo testInfo = triggersToTestInfo.get(triggers.toString());
            // A trigger sequence seen before skips all plan output. Only the data row below is
            // written, reusing the earlier test's name and parameters.
            if (testInfo == null) {
                String testName = new StringBuilder("Test").append(currentTestId).toString();
                Set<String> dataParams = new HashSet<String>();
                FileUtil.writeCSVFieldDelimited(writer, String.valueOf(currentTestId++), false);
                FileUtil.writeCSVFieldDelimited(writer, testName, false);
                FileUtil.writeCSVFieldDelimited(writer, goodPath ? "good path" : "bad path", false);
                // An empty trigger list fills the six step columns with empty quoted fields and
                // ends the row, so the test has no steps.
                if (info.isEmpty()) {
                    writer.write("\"\",\"\",\"\",\"\",\"\",\"\"");
                    writer.newLine();
                }
                for (int i = 0; i < info.size(); i++) {
                    // Continuation rows begin with three empty fields, so number, name and path
                    // appear only on a test's first row.
                    if (i > 0) {
                        writer.write(",,,");
                    }
                    Decoration.TaskTriggerInfo currentTrigger = info.get(i);
                    FileUtil.writeCSVFieldDelimited(writer, String.valueOf(i + 1), false);
                    FileUtil.writeCSVFieldDelimited(writer, currentTrigger.triggerName, false);
                    boolean isPostConditions = currentTrigger.triggerName.equalsIgnoreCase(POST_CONDITION_TRIGGER);
                    FileUtil.writeCSVFieldDelimited(writer,
                                                    isPostConditions ? "" : currentTrigger.templateText,
                                                    false);
                    FileUtil.writeCSVFieldDelimited(writer,
                                                    isPostConditions ? currentTrigger.templateText : "",
                                                    false);
                    StringBuilder params = new StringBuilder();
                    for (String param : currentTrigger.getTemplateAttrNames()) {
                        params.append(new StringBuilder(String.valueOf(param)).append(",").toString());
                        dataParams.add(param);
                    }
                    // Drops the trailing comma, for example "x,y," becomes "x,y". The joined names
                    // are written as a single CSV field.
                    if (params.length() > 0) {
                        params.deleteCharAt(params.length() - 1);
                    }
                    FileUtil.writeCSVFieldDelimited(writer,
                                                    isPostConditions ? "" : params.toString(),
                                                    false);
                    FileUtil.writeCSVFieldDelimited(writer,
                                                    isPostConditions ? params.toString() : "",
                                                    true);
                }
                testInfo = new TestInfo(testName, dataParams);
                triggersToTestInfo.put(triggers.toString(), testInfo);
            }
            // Task values are read by position: the i-th attribute name is paired with
            // t.getValueAt(i). A value is written only if that attribute is among the test's
            // template parameters.
            FileUtil.writeCSVFieldDelimited(dataWriter, testInfo.testName, false);
            int i = 0;
            for (String attr : attributeNames) {
                FileUtil.writeCSVFieldDelimited(dataWriter,
                                                testInfo.dataParams.contains(attr) ? t.getValueAt(i) : "",
                                                false);
                i++;
            }
            dataWriter.newLine();
        }
    }
}
