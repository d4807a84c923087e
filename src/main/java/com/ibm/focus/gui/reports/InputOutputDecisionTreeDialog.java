/*
 * Builds a decision tree dialog that asks for input and output attributes and one of three report
 * types, then computes one or two DecisionTree objects and shows them in drill-down views.
 * getAttrSelectionPanel creates the two selection panels that createReport and
 * getSelectedAttributesRelevantForOrderConstraints later read, so it must run before either. The
 * radio buttons from getReportTypePanel only store the chosen ReportType in a field. createReport
 * reads it, picks the DecisionTree flags and maps tree-building failures to error dialogs. For
 * separate trees, it lays the two views side by side in one window whose closing disposes both
 * source frames.
 */
package com.ibm.focus.gui.reports;

import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.gui.utils.AttributeSelectionsPanel;
import com.ibm.focus.gui.utils.GeneralExceptionHandler;
import com.ibm.focus.gui.utils.HelpItem;
import com.ibm.focus.model.Attribute;
import com.ibm.focus.model.Attributes;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.reports.DecisionTree;
import com.ibm.focus.reports.ID3;
import com.ibm.focus.usage.UsageReportSender;

import java.awt.Cursor;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * GUI showing the "decision tree" dialog for input-to-output combinations. The user selects input and output
 * attributes and a report type: an input-to-output tree only, separate trees for legal inputs and for
 * input-to-output, or a full decision tree.<br>
 * The generated tree(s) are displayed using the drill-down tree view.
 * 
 */
public class InputOutputDecisionTreeDialog extends DecisionTreeDialog {

  /**
   * Null until getAttrSelectionPanel runs; both panels are dereferenced without checks.
   */
  private AttributeSelectionsPanel inputAttributeSelectionsPanel;
  private AttributeSelectionsPanel outputAttributeSelectionsPanel;

  private enum ReportType {
    SeparateTrees, FullTree, InputToOutput
  };
  /**
   * Starts at InputToOutput to match the radio button that getReportTypePanel preselects; the two
   * must change together.
   */
  protected ReportType reportType = ReportType.InputToOutput;

  public InputOutputDecisionTreeDialog(Frame owner, CartesianProductModel model) throws ErrorMessageException {

    super(owner, model);
  }
  
  @Override
  protected JPanel getAttrSelectionPanel() throws ErrorMessageException {

    Attributes inputAttrs = attributes.getByType(Attribute.IOType.INPUT);
    Attributes outputAttrs = attributes.getByType(Attribute.IOType.OUTPUT);

    // Every report type passes both input and output selections to DecisionTree, so a null or
    // empty list on either side throws instead of returning a panel.
    if (inputAttrs == null || inputAttrs.size() == 0 || outputAttrs == null || outputAttrs.size() == 0)
      throw new ErrorMessageException("at least one input and one output attribute are required");

    inputAttributeSelectionsPanel = new AttributeSelectionsPanel(inputAttrs.getNames(),
                                                                 inputAttrs.getDescriptions(),
                                                                 "Select input attributes");

    outputAttributeSelectionsPanel = new AttributeSelectionsPanel(outputAttrs.getNames(),
                                                                  outputAttrs.getDescriptions(),
                                                                  "Select output attributes");

    JPanel attSelectionPanel = new JPanel();
    // X_AXIS places the input panel to the left of the output panel.
    attSelectionPanel.setLayout(new BoxLayout(attSelectionPanel, BoxLayout.X_AXIS));

    attSelectionPanel.add(inputAttributeSelectionsPanel);
    attSelectionPanel.add(outputAttributeSelectionsPanel);

    return attSelectionPanel;
  }

  @Override
  protected void createReport() {

    Cursor saveCursor = getCursor();
    final Cursor waitCursor = new Cursor(Cursor.WAIT_CURSOR);
    // The saved cursor is restored in the finally block below, which also runs on the early error
    // returns.
    setCursor(waitCursor);

    DecisionTree dt = null;
    DecisionTree inputDt = null;
    // Sent before any tree is built, so it is recorded even when generation fails.
    UsageReportSender.sendReport("Decision Tree", model);

    try {

      // The cases pass identical arguments except the two trailing flags: InputToOutput uses
      // (true, false) and FullTree uses (true, true). SeparateTrees builds both a (true, false)
      // tree into dt and a (false, true) tree into inputDt. The fourth argument is always every
      // input attribute of the model, not only the selected ones.
      switch (reportType) {
        case InputToOutput:
          try {
            dt = new DecisionTree(model, inputAttributeSelectionsPanel.getSelections(),
                outputAttributeSelectionsPanel.getSelections(),
                model.getAttributes().getByType(Attribute.IOType.INPUT).getNames(),
                pruningThreshold, null,
                attOrderConstraintsHolder.getAttrPartialOrder(), true, false);
          } catch (ID3.NotAFunctionException e) {
            // ID3 reports a non-function, so the message says one input assignment leads to
            // several output values.
            throw new ErrorMessageException(
                "The same assignment to the input attributes can result in different output values");
          }

          break;
        case SeparateTrees:
          try {
            dt = new DecisionTree(model, inputAttributeSelectionsPanel.getSelections(),
                outputAttributeSelectionsPanel.getSelections(),
                model.getAttributes().getByType(Attribute.IOType.INPUT).getNames(),
                pruningThreshold, null,
                attOrderConstraintsHolder.getAttrPartialOrder(), true, false);
          } catch (ID3.NotAFunctionException e) {
            throw new ErrorMessageException(
                "The same assignment to the input attributes can result in different output values");
          }
          try {
            inputDt = new DecisionTree(model, inputAttributeSelectionsPanel.getSelections(),
                outputAttributeSelectionsPanel.getSelections(),
                model.getAttributes().getByType(Attribute.IOType.INPUT).getNames(),
                pruningThreshold, null,
                attOrderConstraintsHolder.getAttrPartialOrder(), false, true);
          } catch (ID3.NotAFunctionException e) {
            // The flags differ from the first tree, so the same exception is given a message about
            // partially legal inputs.
            throw new ErrorMessageException(
                "Some input combinations are partially legal, and can not be displayed as a decision tree.");
          }
          break;
        case FullTree:
          try {
            dt = new DecisionTree(model, inputAttributeSelectionsPanel.getSelections(),
                outputAttributeSelectionsPanel.getSelections(),
                model.getAttributes().getByType(Attribute.IOType.INPUT).getNames(),
                pruningThreshold, null,
                attOrderConstraintsHolder.getAttrPartialOrder(), true, true);
          } catch (ID3.NotAFunctionException e) {
            throw new ErrorMessageException(
                "Can not generate a decision tree. Either partially legal inputs exist, or the same assignment to the input attributes can result in a different assignment to output attributes");
          }

          break;

        default:
          // Unreachable while ReportType has only these three values.
          throw new AssertionError();
      }

    } catch (ErrorMessageException e) {
      // The exception shows its own dialog; returning here skips the tree display but still
      // restores the cursor.
      e.showMessageDialog(this);
      return;
    } catch (IllegalArgumentException e) {
      GeneralExceptionHandler.showErrorMessageDialog(this, e.getMessage());
      return;
    } finally {
      setCursor(saveCursor);
    }

    // inputDt is set only by SeparateTrees, so this test chooses between a single tree frame and
    // the combined window.
    if (inputDt == null) {
      new DrillDownFrame(dt, model.getParentProject(), new DecisionTreeCellRenderer(), true).setVisible(true);
    } else {
      JFrame dlg = new JFrame("Legal Inputs & Input-to-Outputs");
      // Zero rows and two columns: the legal-input tree goes left and the input-to-output tree
      // right.
      dlg.setLayout(new GridLayout(0, 2));

      DrillDownFrame legalDtFrame = new DrillDownFrame(inputDt, model.getParentProject(), new DecisionTreeCellRenderer(), true);
      // Only the content panes of these two frames are shown, moved into dlg; the frames stay
      // hidden and are kept only so they can be disposed. The cast assumes DrillDownFrame uses a
      // JPanel content pane.
      JPanel legalDtPanel = (JPanel) legalDtFrame.getContentPane();
      legalDtPanel.setBorder(BorderFactory.createTitledBorder("Legal Inputs"));
      dlg.getContentPane().add(legalDtPanel);

      DrillDownFrame dtFrame = new DrillDownFrame(dt, model.getParentProject(), new DecisionTreeCellRenderer(), true);
      JPanel dtPanel = (JPanel) dtFrame.getContentPane();
      dtPanel.setBorder(BorderFactory.createTitledBorder("Inputs to Outputs"));
      dlg.getContentPane().add(dtPanel);

      // Without this listener, closing dlg would leave the two hidden frames undisposed.
      dlg.addWindowListener(new WindowCloseListener(dtFrame, legalDtFrame));
      dlg.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
      dlg.pack();
      dlg.setVisible(true);
    }
  }

  private static final class WindowCloseListener extends WindowAdapter {
    private final DrillDownFrame dtFrame;
    private final DrillDownFrame legalDtFrame;

    private WindowCloseListener(DrillDownFrame dtFrame, DrillDownFrame legalDtFrame) {
      this.dtFrame = dtFrame;
      this.legalDtFrame = legalDtFrame;
    }

    @Override
    public void windowClosing(WindowEvent e) {
      // Runs on the user's close request, before DISPOSE_ON_CLOSE disposes dlg itself.
      legalDtFrame.dispose();
      dtFrame.dispose();
    }
  }

  @Override
  protected List<String> getSelectedAttributesRelevantForOrderConstraints() {
    // Order constraints are offered only for the selected input attributes; output selections are
    // ignored here.
    return inputAttributeSelectionsPanel.getSelections();

  }

  @Override
  protected JPanel getReportTypePanel() {
    // The group keeps the three buttons exclusive; each listener only stores a ReportType, which
    // createReport reads when the report is generated.
    ButtonGroup legalInputsGroup = new ButtonGroup();
    JPanel legalInputsPanel = new JPanel();
    legalInputsPanel.setLayout(new GridLayout(0, 1));
    legalInputsPanel.setBorder(BorderFactory.createTitledBorder("Report Type"));
    JRadioButton noInputs = new JRadioButton("Input-to-Output Only");
    noInputs.setSelected(true);
    noInputs.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent e) {
        reportType = ReportType.InputToOutput;
      }
    });
    legalInputsGroup.add(noInputs);
    legalInputsPanel.add(noInputs);
    JRadioButton separateInputs = new JRadioButton("Separate Trees For Legal Inputs and for Input-to-Output");
    separateInputs.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent e) {
        reportType = ReportType.SeparateTrees;
      }
    });
    legalInputsGroup.add(separateInputs);
    legalInputsPanel.add(separateInputs);
    JRadioButton inlineInputs = new JRadioButton("Full Decision Tree");
    inlineInputs.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent e) {
        reportType = ReportType.FullTree;

      }
    });
    legalInputsGroup.add(inlineInputs);
    legalInputsPanel.add(inlineInputs);
    return legalInputsPanel;
  }


  @Override
  protected JMenuItem getHelpMenuItem() {
    JMenuItem item = new JMenuItem("Input Output Decision Tree Generation");
    item.addActionListener(new HelpItem("InputOutputDecisionTreeReport", this));
    return item;
  }

  @Override
  protected Attributes getAttributesRelevantToOrderConstraints() {
    // Unlike the method above, this returns every input attribute of the model, whether selected
    // or not.
    return model.getAttributes().getByType(Attribute.IOType.INPUT);
  }
  
}
