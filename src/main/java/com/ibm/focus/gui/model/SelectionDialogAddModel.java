package com.ibm.focus.gui.model;

import com.ibm.focus.app.MainFrame;
import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.exceptions.ModelMergeException;
import com.ibm.focus.gui.utils.GeneralExceptionHandler;
import com.ibm.focus.gui.utils.SelectionDialog;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.usage.UsageReportSender;
import com.ibm.focus.utils.LimitedVersionExceptions;

import java.awt.BorderLayout;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * SelectionDialogAddModel provides a selection panel which allows the user to view the result of append/merge
 * and select which values to append
 */
public class SelectionDialogAddModel extends SelectionDialog {

    /**
     * These are null until createModelArtifactsToAddBox runs. okCallback reads all of them.
     */
    JCheckBox addAttrsValues, addRestrictions, addDecoration, addDontcares, addNegativeCombinations, addNAMappings, addCovReqs, addReqsTracking;
    CartesianProductModel currentModel, loadedModel;
    MainFrame main;

    /**
     * Creates the dialog with the given selection panel and title
     *
     * @param selectionPanel - the tree panel containing the addable values
     * @param title          - the title of the selection panel
     */
    private SelectionDialogAddModel(ISelectionPanel selectionPanel, String title) {
        super(selectionPanel, title);
    }

    /**
     * Creates and shows the dialog for appending/merging the loaded model into the current model
     *
     * @param main          The main frame, for starting merge
     * @param currentModel  The current model for merge
     * @param loadedModel   The model to append to the current model
     * @param selectionPanel Tree Panel containing the model's values
     * @param title          Title of the concept selection dialog
     */
    public SelectionDialogAddModel(MainFrame main, CartesianProductModel currentModel, CartesianProductModel loadedModel, ISelectionPanel selectionPanel, String title) {
        this(selectionPanel, title);
        this.currentModel = currentModel;
        this.loadedModel = loadedModel;
        this.main = main;
        // currentModel, loadedModel and main are assigned before this, since the OK handling reads
        // them once the dialog is shown.
        setVisible(true);
        pack();
    }

    /**
     * Add additional panel content
     *
     * @param mainPanel The main panel containing all elements
     */
    @Override
    protected void addToMainPanelNorth(JPanel mainPanel) {
        Box modelArtifactsToAddBox = createModelArtifactsToAddBox();
        JPanel northPanel = new JPanel(new BorderLayout());
        northPanel.add(modelArtifactsToAddBox, BorderLayout.WEST);
        northPanel.setBorder(BorderFactory.createTitledBorder("Model Artifacts to Append/Merge"));
        mainPanel.add(northPanel, BorderLayout.NORTH);
    }

    /**
     * Creates a box to contain the selection boxes for the various artifacts and values in the panel
     * <p>
     * The artifacts are the model's attributes and values, restrictions, decorations (triggers),
     * don't cares and negative combinations
     *
     * @return The artifacts box
     */
    private Box createModelArtifactsToAddBox() {
        // Every artifact kind is selected by default, so an unchanged dialog appends or merges
        // everything.
        addAttrsValues = new JCheckBox("Attributes and Values (as selected below)", true);
        addRestrictions = new JCheckBox("Restrictions", true);
        addDecoration = new JCheckBox("Test Generation Triggers", true);
        addDontcares = new JCheckBox("Don't Cares", true);
        addNegativeCombinations = new JCheckBox("Negative Combinations", true);
        addNAMappings = new JCheckBox("NA Mapping Combinations", true);
        addCovReqs = new JCheckBox("Coverage Requirements", true);
        addReqsTracking = new JCheckBox("Requirements Traceability", true);

        Box box = new Box(BoxLayout.Y_AXIS);
        box.add(addAttrsValues);
        box.add(addRestrictions);
        box.add(addDecoration);
        box.add(addDontcares);
        box.add(addNegativeCombinations);
        box.add(addNAMappings);
        box.add(addCovReqs);
        box.add(addReqsTracking);

        return box;
    }

    /**
     * The callback method for the OK button
     * <p>
     * Checks if merge is necessary due to common named attributes before sending report
     */
    @Override
    protected void okCallback() {
        Map<String, List<String>> selectedAttrsAndValues = selectionPanel.getSelections();
        // Attribute names are the keys of the selection map. They are copied so the rename test
        // gets its own set.
        Set<String> selectedAttrNames = new HashSet<>(selectionPanel.getSelections().keySet());

        CartesianProductModel.AppendMergeModelOptions selectedOptions =
                new CartesianProductModel.AppendMergeModelOptions(addAttrsValues.isSelected(),
                        addRestrictions.isSelected(),
                        addDecoration.isSelected(),
                        addDontcares.isSelected(),
                        addNegativeCombinations.isSelected(),
                        addNAMappings.isSelected(),
                        addCovReqs.isSelected(),
                        addReqsTracking.isSelected(),
                        selectedAttrsAndValues);

        try {
            // Shared attribute names make the user choose between merge and append. Otherwise the
            // loaded model is appended with no prompt.
            if (currentModel.testIfRenameUponMergeIsRequired(selectedAttrNames)) {
                appendMergeWarning(selectedOptions);
            } else {
                append(selectedOptions);
            }
        } catch (IOException | LimitedVersionExceptions.LimitedVersionException | ModelMergeException | ErrorMessageException ex) {
            // After a failure the current model may be partly changed, so it is replaced by what
            // openModelFile loads from its file.
            main.openModelFile(currentModel.getFile()); //Reverting to saved file.
            GeneralExceptionHandler.showErrorMessageDialog(main, ex.getMessage());
        }
        // This runs after success, after an error and after Cancel in the warning, so Cancel
        // closes this dialog too.
        dispose();    //appendModel complete, Close dialog
    }

    /**
     * Asks the user whether to merge or append when the models share attribute names
     *
     * @param selectedOptions Options for the merge
     * @throws IOException             General exception in reading the model files
     * @throws ModelMergeException     Exception for merger error
     * @throws LimitedVersionException License error
     * @throws ErrorMessageException   General exception in merger
     */
    private void appendMergeWarning(CartesianProductModel.AppendMergeModelOptions selectedOptions) throws IOException, ModelMergeException, LimitedVersionExceptions.LimitedVersionException, ErrorMessageException {
        // The choices map by position: Merge gives YES_OPTION (0), Append NO_OPTION (1), Cancel
        // CANCEL_OPTION (2). Closing the window gives CLOSED_OPTION (-1), which, like Cancel,
        // changes nothing.
        int merge = JOptionPane.showOptionDialog(main,
                "The selected model file contains attributes with the same name as the original model. Click Merge to merge values, Append to rename conflicting attributes or Cancel to choose another file.",
                "Models contain attributes with identical names", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null, new Object[]{"Merge", "Append", "Cancel"}, null);
        if (merge == JOptionPane.YES_OPTION) {
            merge(selectedOptions);
        } else if (merge == JOptionPane.NO_OPTION) {
            append(selectedOptions);
        }
    }

    /**
     * Merges the common named attributes and everything else appends to the model
     *
     * @param selectedOptions Options for the merge
     * @throws IOException             General exception in reading the model files
     * @throws ModelMergeException     Exception for merger error
     * @throws LimitedVersionException License error
     * @throws ErrorMessageException   General exception in merger
     */
    private void merge(CartesianProductModel.AppendMergeModelOptions selectedOptions) throws IOException, ModelMergeException, LimitedVersionExceptions.LimitedVersionException, ErrorMessageException {
        // The report is sent before merging, so it goes out even when the merge throws.
        UsageReportSender.sendReport("Merge Models", loadedModel);
        currentModel.merge(loadedModel, selectedOptions);
    }

    /**
     * Appends a model to the current model
     *
     * @param selectedOptions Options for the merge
     * @throws LimitedVersionException License error
     * @throws IOException             General model file reading error
     */
    private void append(CartesianProductModel.AppendMergeModelOptions selectedOptions) throws LimitedVersionExceptions.LimitedVersionException, IOException {
        // The report is sent before appending, so it goes out even when the append throws.
        UsageReportSender.sendReport("Append Models", loadedModel);
        currentModel.append(loadedModel, selectedOptions);
    }
}
