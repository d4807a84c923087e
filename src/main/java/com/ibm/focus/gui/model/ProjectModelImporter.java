package com.ibm.focus.gui.model;

import com.ibm.focus.app.MainFrame;
import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.gui.utils.FileSelectionPanel;
import com.ibm.focus.gui.utils.GeneralExceptionHandler;
import com.ibm.focus.gui.utils.HelpItem;
import com.ibm.focus.gui.utils.PanelWithTitle;
import com.ibm.focus.gui.utils.UIUtil;
import com.ibm.focus.gui.utils.UsageUtils;
import com.ibm.focus.model.cp.CartesianProductModelProject;
import com.ibm.focus.model.cp.CartesianProductModelProject.ModelProjectArtifactType;
import com.ibm.focus.utils.InvalidFileException;
import com.ibm.focus.utils.LimitedVersionExceptions;
import com.ibm.focus.utils.Registry;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

/**
 * A popup dialog which allows importing artifacts into a model project.
 */
public class ProjectModelImporter extends UIUtil.CenteredDialog {
    private final File modelFile;
    private final File modelProjFolderFile;
    private final ModelProjectArtifactType[] artifactsToSelect;
    private JTabbedPane mainPanel;
    protected CartesianProductModelProject newModelProject;

    /**
     * Constructor - creates a new dialog
     *
     * @param parent    Parent window
     * @param modelFile The model file to be imported
     */
    public ProjectModelImporter(MainFrame parent, File modelFile) {
        super(parent, true);
        this.modelFile = modelFile;
        String modelProjName = modelFile.getName();
        // The file name must contain ".model", or lastIndexOf returns -1 and substring throws. For
        // "Bank.model" the project folder is "Bank", next to the model file.
        modelProjName = modelProjName.substring(0, modelProjName.lastIndexOf(".model"));
        modelProjFolderFile = new File(modelFile.getParentFile(), modelProjName);
        // There is one tab per artifact type, in enum order. Index i links the tab, its entry in
        // the panel list and artifactsToSelect[i].
        artifactsToSelect = ModelProjectArtifactType.values();
        initComponents();
    }

    /**
     * Initializes the dialog's components
     */
    private void initComponents() {
        setTitle("Model Project Importer");
        setResizable(false);
        getContentPane().setLayout(new BorderLayout());
        // The menu bar is set before pack() so the packed size includes it.
        makeMenu();

        mainPanel = new JTabbedPane();
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        List<FileSelectionPanel> fileSelectionPanel = new ArrayList<>();

        // createTab appends exactly one panel per call, so each call must run in index order
        // starting from 0.
        for (Integer i = 0; i < artifactsToSelect.length; i++) {
            createTab(fileSelectionPanel, i);
        }
        JPanel buttonPanel = createButtons(fileSelectionPanel);

        getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        getContentPane().add(mainPanel, BorderLayout.CENTER);

        pack();
    }

    /**
     * Adds a new tab of a file selection panel
     *
     * @param fileSelectionPanel The panels to add the file selection panel to
     * @param i                  The number for the file selection panel
     */
    private void createTab(List<FileSelectionPanel> fileSelectionPanel, Integer i) {
        Box fileBox = new Box(BoxLayout.Y_AXIS);
        // Each chooser opens in the folder holding the model file, which is the parent of the
        // project folder.
        fileSelectionPanel.add(new FileSelectionPanel(modelProjFolderFile.getParentFile(), false));

        // get(i) returns the panel added just above only because the list had exactly i entries
        // before this call.
        fileBox.add(fileSelectionPanel.get(i));
        fileBox.setBorder(BorderFactory.createEmptyBorder(10, 5, 8, 5));
        // Each line of the artifact explanation becomes one subtitle line.
        addSettingsPanel(fileBox, artifactsToSelect[i].getArtifactName(), artifactsToSelect[i].getArtifactExplanation().split("\n"));
    }

    /**
     * Creates the buttons panel
     *
     * @param fileSelectionPanel The panels matching the buttons
     * @return The JPanel which was created
     */
    private JPanel createButtons(List<FileSelectionPanel> fileSelectionPanel) {
        JSeparator separator = new JSeparator();
        JPanel buttonPanel = new JPanel();
        Box buttonBox = new Box(BoxLayout.X_AXIS);

        buttonPanel.setLayout(new BorderLayout());
        buttonPanel.add(separator, BorderLayout.NORTH);
        buttonBox.setBorder(new EmptyBorder(new Insets(5, 10, 5, 10)));
        JButton okButton = createOkButton(fileSelectionPanel);
        JButton cancelButton = createCancelButton();

        buttonBox.add(okButton);
        buttonBox.add(cancelButton);
        buttonPanel.add(buttonBox, BorderLayout.EAST);

        return buttonPanel;
    }

    /**
     * Creates the menu
     */
    private void makeMenu() {
        JMenuBar menuBar = new JMenuBar();
        setJMenuBar(menuBar);

        JMenu fileMenu;

        fileMenu = makeMenu("Help", "Project Model Importer", menuBar, new HelpItem("Inputting-a-model-opening-model", this));
        menuBar.add(fileMenu);
    }

    /**
     * Creates a menu option
     *
     * @param label     The name for the menu
     * @param itemLabel The name for the menu item
     * @param father    The parent of the menu
     * @param action    The action of the menu
     * @return The JMenu which was created
     */
    private JMenu makeMenu(String label, String itemLabel, JComponent father, ActionListener action) {
        JMenu menu = new JMenu(label);
        JMenuItem menuItem = new JMenuItem(itemLabel);

        menuItem.addActionListener(action);
        menu.add(menuItem);
        father.add(menu);

        return menu;
    }

    /**
     * Creates cancel button
     *
     * @return The JButton which was created
     */
    private JButton createCancelButton() {
        JButton cancelButton = new JButton();

        cancelButton.setText("Cancel");
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });

        return cancelButton;
    }

    /**
     * Creates ok button.
     * This button allows us to add files selected to the model project
     *
     * @return The JButton which was created
     */
    private JButton createOkButton(List<FileSelectionPanel> fileSelectionPanel) {
        JButton okButton = new JButton();

        okButton.setText("Ok");
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    // The project is built from the model file. If this fails, the error is shown
                    // and nothing is imported.
                    newModelProject = new CartesianProductModelProject(modelFile, Registry.getLicenseHandler(), UsageUtils.getGUIUsageReportMode(Registry.getLicenseHandler()));
                } catch (ErrorMessageException | IOException | InvalidFileException | LimitedVersionExceptions.LimitedVersionException ex) {
                    GeneralExceptionHandler.showErrorMessageDialog(ProjectModelImporter.this, ex.getMessage());
                    return;
                } finally {
                    // This runs whether creation succeeded or failed, so the dialog is closed
                    // before any import below starts.
                    dispose();
                }

                // An empty selection is skipped. A failure for one artifact type is reported, and
                // the loop goes on to the next type.
                for (Integer i = 0; i < artifactsToSelect.length; i++) {
                    List<File> selectedFiles = fileSelectionPanel.get(i).getFiles();

                    try {
                        if (!selectedFiles.isEmpty()) {
                            newModelProject.importFilesToModelProject(artifactsToSelect[i], selectedFiles);
                        }
                    } catch (ErrorMessageException ex) {
                        ex.showMessageDialog(ProjectModelImporter.this);
                    } catch (IOException ex) {
                        GeneralExceptionHandler.showErrorMessageDialog(ProjectModelImporter.this, ex.getMessage());
                    }
                }

                // importing RQM data files
                String rqmFolderPath = newModelProject.getModel().getAuxDataFilesFolderPath();

                // Auto-import runs only when the model names an aux data folder and the project
                // has no RQM_DATA folder yet.
                if (rqmFolderPath != null && !newModelProject.modelProjectContainsArtifactFolder(ModelProjectArtifactType.RQM_DATA)) {
                    File rqmFolder = new File(rqmFolderPath);
                    String modelName = newModelProject.getModel().getName();
                    // listFiles returns null when the path is not a readable directory, and the
                    // next check covers that.
                    File[] filesInRQMFolder = rqmFolder.listFiles();

                    if (rqmFolder.exists() && rqmFolder.isDirectory() && filesInRQMFolder != null) {
                        // getting files to import into the model project
                        List<File> rqmFilesToImport = new ArrayList<>();
                        for (File file : filesInRQMFolder) {
                            // importing only files with name starting with the model's name
                            if (file.isFile() && file.getName().startsWith(modelName)) {
                                rqmFilesToImport.add(file);
                            }
                        }

                        try {
                            // This is called even when no file matched and the list is empty.
                            newModelProject.importFilesToModelProject(ModelProjectArtifactType.RQM_DATA, rqmFilesToImport);
                        } catch (ErrorMessageException ex) {
                            ex.showMessageDialog(ProjectModelImporter.this);
                        } catch (IOException ex) {
                            GeneralExceptionHandler.showErrorMessageDialog(ProjectModelImporter.this, ex.getMessage());
                        }
                    }
                }

                dispose();
            }
        });

        return okButton;
    }

    /**
     * Adds the settings panel
     *
     * @param content  The content of the settings panel
     * @param title    The title of the settings panel
     * @param subtitle The subtitle of the settings panel
     */
    protected void addSettingsPanel(Component content, String title, String[] subtitle) {
        // The tab title is the same text as the panel title, the artifact name.
        mainPanel.add(title, new PanelWithTitle(content, title, subtitle));
    }

    /**
     * Gets the new model project which was created
     *
     * @return The newly created model project
     */
    public CartesianProductModelProject getNewModelProject() {
        // This stays null until OK creates the project, and remains null after Cancel or a failed
        // creation.
        return newModelProject;
    }

}
