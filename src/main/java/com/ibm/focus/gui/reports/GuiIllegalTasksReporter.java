/*
 * Asks the user, through a modal option dialog, how to handle illegal tests found while building a
 * report, and lets the caller continue only when the first choice is picked. Viewing opens a
 * separate report frame and fixing runs the fixer and reports its outcome, but both then throw the
 * same exception as cancelling. Only the first call on an instance prompts; later calls return at
 * once.
 */
package com.ibm.focus.gui.reports;

import com.ibm.contest.shared.java5.focusutils.Task;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.reports.IllegalTasksReport;
import com.ibm.focus.traces.IReportIllegalTasks;
import com.ibm.focus.traces.IllegalTaskInfo;
import com.ibm.focus.traces.IllegalTasksFixer;

import java.awt.Component;
import java.io.IOException;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import com.ibm.focus.gui.utils.GeneralExceptionHandler;

/**
 * Reports illegal tasks to the user through dialogs and lets the user choose how to proceed.
 */
public class GuiIllegalTasksReporter implements IReportIllegalTasks {

  private Component owner;
  /**
   * Cleared on the first call, before the dialog appears, so every later call on this instance
   * returns normally as if the user had chosen to ignore, whatever was answered the first time.
   */
  boolean       firstTime = true;

  public GuiIllegalTasksReporter(Component owner) {
    this.owner = owner;
  }

  @Override
  public void reportIllegalTasks(Map<Task, IllegalTaskInfo> illegalData, CartesianProductModel model)
      throws IllegalTaskInfo.IllegalTasksEncounteredException {

    if (!firstTime) {
      // avoid showing the same message more than once
      return;
    }
    firstTime = false;
    String[] choices = { "Ignore illegal tests and continue with current report", "View illegal tests",
                         "Fix illegal tests by removing their illegal combinations", "Cancel" };
    // Cancel or closing the dialog aborts; only the first choice continues,
    // all other cases throw the exception
    int choice = JOptionPane.showOptionDialog(owner, "Illegal tests were found. How would you like to proceed?",
                                              "Show Illegal Tests Report", JOptionPane.YES_NO_CANCEL_OPTION,
                                              JOptionPane.QUESTION_MESSAGE, null, choices, "Cancel");

    // The returned value is the index of the clicked entry in choices, 0 to 3, or
    // JOptionPane.CLOSED_OPTION (-1) when the window is closed; both 3 and -1 reach the default
    // branch.
    switch (choice) {
      case 0:
       return; 
      case 1:
        IllegalTasksReport data = new IllegalTasksReport(illegalData, model);
        // The frame is not modal, so it stays open for browsing after the exception below ends the
        // caller's work.
        JFrame reportFrame = new IllegalTasksReportGUI(data);
        reportFrame.setVisible(true);
        throw new IllegalTaskInfo.IllegalTasksEncounteredException("Illegal Tests Encountered");

      case 2:
        IllegalTasksFixer fixer = null;
        try {
          // Building the fixer is the only step here that can raise IOException, and the message
          // treats that as a failure to write the fixed files.
          fixer = new IllegalTasksFixer(illegalData, model);
        } catch (IOException e) {
          GeneralExceptionHandler.showErrorMessageDialog(owner,"Unable to write fixed trace files: " + e.getMessage());
          throw new IllegalTaskInfo.IllegalTasksEncounteredException("Illegal Tests Encountered");
        }
        if(!fixer.getReasons().isEmpty()){
          StringBuilder message = new StringBuilder("Fixed csv files were written to the file system. Some tests are still illegal due to the following reasons:\n");
          for(IllegalTaskInfo.IllegalityReason reason : fixer.getReasons()){
            message.append(String.format("%s\n", reason.toString()));
          }
          JOptionPane.showMessageDialog(null, message.toString(), "Illegal tasks fixing", JOptionPane.INFORMATION_MESSAGE);

        }else{
          JOptionPane.showMessageDialog(null, "Fixed csv files were written to the file system", "Illegal tasks fixing", JOptionPane.INFORMATION_MESSAGE);
        }
        // Even a successful fix ends the current run by throwing, just like Cancel.
        throw new IllegalTaskInfo.IllegalTasksEncounteredException("Illegal Tests Encountered");
        
      default:
        // for cancel buttons, x closing dialog
        throw new IllegalTaskInfo.IllegalTasksEncounteredException("Illegal Tests Encountered");

    }
  }



}
