/*
 * Main window of a Swing desktop tool for editing Cartesian product models kept in model project
 * folders. The frame holds at most one open project through currentScreen, which is null while no
 * model is open. Menu actions first stop editing on that screen, then ask the user to save through
 * verifySaveModel or verifySaveModelBeforeClose, and only then open a report dialog, load a
 * project or merge data into the current model. Loading a project goes through
 * switchToNewModelProject, which registers the frame as a model listener, rebuilds the screen and
 * enables the menus. Model events then keep the title, the View and Run menus and the Save item up
 * to date.
 */
package com.ibm.focus.app;

import com.ibm.contest.shared.FileUtilities;
import com.ibm.contest.shared.java5.FileUtilities5;
import com.ibm.focus.event.ModelEventListener;
import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.exceptions.ModelMergeException;
import com.ibm.focus.focusData.gui.DatabaseImporterGUI;
import com.ibm.focus.focusData.utils.Service;
import com.ibm.focus.gui.importer.MergerImporterDialogProxy;
import com.ibm.focus.gui.importer.ShowHelpImporterDialogProxy;
import com.ibm.focus.gui.model.AttributeValuesSelectionTreePanel;
import com.ibm.focus.gui.model.CartesianProductModelScreen;
import com.ibm.focus.gui.model.ProjectFolderFileChooser;
import com.ibm.focus.gui.model.ProjectModelImporter;
import com.ibm.focus.gui.model.SelectionDialogAddModel;
import com.ibm.focus.gui.modelsDB.RegisterModelVersionControlDialog;
import com.ibm.focus.gui.modelsDB.SearchModelsVersionControlDialog;
import com.ibm.focus.gui.reports.CTDTestSelectionDialog;
import com.ibm.focus.gui.reports.CartesianProductDialog;
import com.ibm.focus.gui.reports.CombinatorialTestDesignDialog;
import com.ibm.focus.gui.reports.DerivedExclusionsDialog;
import com.ibm.focus.gui.reports.EquivalentValuesDialog;
import com.ibm.focus.gui.reports.InputOutputDecisionTreeDialog;
import com.ibm.focus.gui.reports.InputOutputReportDialog;
import com.ibm.focus.gui.reports.LegalTasksDecisionTreeDialog;
import com.ibm.focus.gui.reports.SemanticDiffDialog;
import com.ibm.focus.gui.reports.SubsetHolesDialog;
import com.ibm.focus.gui.reports.TestPlanAlternativesDialog;
import com.ibm.focus.gui.rqm.RQMImporterGUI;
import com.ibm.focus.gui.sanitizer.FocusModelSanitizerDialog;
import com.ibm.focus.gui.sanitizer.FocusMultiModelSanitizerDialog;
import com.ibm.focus.gui.utils.BrowserLaunch;
import com.ibm.focus.gui.utils.ColorDialog;
import com.ibm.focus.gui.utils.FileSelectionPanel;
import com.ibm.focus.gui.utils.GeneralExceptionHandler;
import com.ibm.focus.gui.utils.HelpItem;
import com.ibm.focus.gui.utils.LicenseDependantJMenuItem;
import com.ibm.focus.gui.utils.ModelFileFilter;
import com.ibm.focus.gui.utils.RecentFilesManager;
import com.ibm.focus.gui.utils.UIUtil;
import com.ibm.focus.gui.utils.UsageUtils;
import com.ibm.focus.importer.CartesianProductImporter;
import com.ibm.focus.model.AttributeData;
import com.ibm.focus.model.ImportersHandler;
import com.ibm.focus.model.Model;
import com.ibm.focus.model.Status;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.CartesianProductModelProject;
import com.ibm.focus.model.cp.requirements.RequirementsFileImporterGUI;
import com.ibm.focus.modelsDB.SearchModelsDB;
import com.ibm.focus.modelsDB.git.GitAPIWrapper;
import com.ibm.focus.modelsDB.github.GitHubAPIWrapper;
import com.ibm.focus.utils.InvalidFileException;
import com.ibm.focus.utils.JarPathLocator;
import com.ibm.focus.utils.LimitedVersionExceptions;
import com.ibm.focus.utils.Registry;
import com.ibm.focus.utils.VersionContainer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileView;

/**
 * The <code>MainFrame</code> class represents the main frame of the tool.
 */
public class MainFrame extends UIUtil.CenteredFrame implements ModelEventListener {
	/**
	 * Used to log warnings when the recent-files list cannot be read, and passed on to the
	 * importer help dialogs.
	 */
	private Logger logger = Logger.getLogger("com.ibm.focus.app");
	/**
	 * Chooser for model files. It is created in the constructor, and its only choosable filter is
	 * ModelFileFilter.
	 */
	private JFileChooser modelChooser;
	/**
	 * Null while no model is open. Handlers that use it without a null check are reached only from
	 * items that start disabled and are enabled by switchToNewModelProject, or that sit in the
	 * View and Run menus, which stay disabled until updateMenus runs.
	 */
	private CartesianProductModelScreen currentScreen = null;
	/**
	 * Folder where the choosers start. Each project switch, rename or save-as sets it to the
	 * parent of the project folder.
	 */
	private java.io.File currentDirectory = FileUtilities.CURRENT_WORKING_DIR;
	private JMenuItem closeItem;
	private JMenuItem saveItem;
	private JMenu openCPMenu;
	private JMenuItem viewItem;
	/**
	 * Count of fixed entries at the top of the Open submenu (the "Model" item).
	 * addRecentFilesToMenu trims the submenu back to this count before adding the recent entries
	 * again.
	 */
	private final static int NUM_FIXED_OPEN_MENU_ITEMS = 1;
	private final static String REQ_FILE_IMPORT_BUTTON_TEXT = "Import Requirements File";
	private JMenuItem saveAsItem;
	private JMenuItem renameItem;
	private JMenuItem sanitizeItem;
	private JMenuItem genCPItem;
	protected JMenuItem genDiffItem;
	protected JMenuItem genLegalTasksDTItem;
	protected JMenuItem genEquivValsItem;
	private JMenuItem genIOItem;
	private JMenuItem genIODTItem;
	private JMenuItem genCTDItem;
	private JMenu viewMenu;
	private JMenu runMenu;
	private JMenuItem genDerivedItem;
	/**
	 * Items of the "Add to Model" submenu. They are created disabled, and switchToNewModelProject
	 * enables them when a project is opened.
	 */
	private java.util.List<JMenuItem> addMenuItems = new ArrayList<JMenuItem>();
	private JMenuItem registerModelMenuItem;
	private JMenuItem searchModelsMenuItem;
	/**
	 * Holds the Cartesian product dialog most recently opened by generateCartesianProduct.
	 */
	private CartesianProductDialog dialog;
	private JMenuItem addInputsToProjectMenuItem;
	/**
	 * The constructor replaces this instance on both of its branches, so the chooser that is
	 * actually used always comes from the constructor.
	 */
	private ProjectFolderFileChooser modelProjectFolderChooser = new ProjectFolderFileChooser();
	
	/**
	 * Creates the main frame, optionally opening an initial model.
	 */
	MainFrame(File initialModelFile) throws InvalidFileException, IOException, ErrorMessageException {
		// The title is computed by a static method because no instance state exists yet at the
		// super call.
		super(getEmptyTitle());
		// Detects macOS by looking for the substring "os x" in the lower-cased os.name property.
		boolean isMAC = System.getProperty("os.name").toLowerCase().contains("os x");
		 				
		if(isMAC)
		{// create the choosers under the cross-platform look and feel, then restore the system one
			try {
				UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
				modelChooser = new JFileChooser();
				modelProjectFolderChooser = new ProjectFolderFileChooser();
				// updateUI is called while the cross-platform look and feel is still installed, so
				// both choosers take its UI delegates.
				modelChooser.updateUI();
				modelProjectFolderChooser.updateUI();			
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			} catch (ClassNotFoundException e) {
				// Each checked exception thrown while switching the look and feel is wrapped so
				// that the constructor declares only ErrorMessageException.
				throw new ErrorMessageException(e);
			} catch (InstantiationException e) {
				throw new ErrorMessageException(e);
			} catch (IllegalAccessException e) {
				throw new ErrorMessageException(e);
			} catch (UnsupportedLookAndFeelException e) {
				throw new ErrorMessageException(e);
			}
			// With includeParent false, only the descendants of each chooser are updated to the
			// restored system look and feel. The chooser itself keeps its cross-platform delegate.
			refreshUI(modelChooser, false);
			refreshUI(modelProjectFolderChooser, false);
		}
		else
		{
			modelChooser = new JFileChooser();
			modelProjectFolderChooser = new ProjectFolderFileChooser();
		}
		// With the accept-all filter removed, ModelFileFilter is the only filter the user can
		// pick.
		modelChooser.removeChoosableFileFilter(modelChooser.getAcceptAllFileFilter());
		FileFilter modelFilter = new ModelFileFilter();
		modelChooser.addChoosableFileFilter(modelFilter);
		// Create the interface
		Cursor origCursor = getCursor();
		// The wait cursor stays on while the menus are built and the initial model loads. The
		// finally block puts the original cursor back even if loading throws.
		setCursor(new Cursor(Cursor.WAIT_CURSOR));
		try {
			// The menus must exist first, because switchToNewModelProject enables fields such as
			// viewItem and genCPItem that makeMenu assigns.
			makeMenu();
			CartesianProductModelProject modelProject = null;
			if (initialModelFile != null) {
				try {
					// The project is opened from the folder that contains the model file. The
					// false flag is the same one openModelFile passes for existing projects, while
					// newModel passes true.
					modelProject = new CartesianProductModelProject
						(initialModelFile.getParentFile(),false,Registry.getLicenseHandler(),
								UsageUtils.getGUIUsageReportMode(Registry.getLicenseHandler()));
					// Pre-selects the initial file so the chooser opens on it later.
					modelChooser.setSelectedFile(initialModelFile.getAbsoluteFile());
					switchToNewModelProject(modelProject);
					// loaded runs only after switchToNewModelProject has set currentScreen and
					// registered this frame as a listener. onModelLoaded dereferences
					// currentScreen.
					modelProject.loaded(false);
				} catch (LimitedVersionExceptions.LimitedVersionException e) {
					// If the project constructor refuses because of the limited version,
					// modelProject stays null and the splash image below is shown instead.
					GeneralExceptionHandler.showErrorMessageDialog(this, e.getMessage());}
				}
			// With no model loaded, the content pane shows only the splash image.
			if (modelProject == null) {
				Container contentPane = this.getContentPane();
				contentPane.add(new JLabel(new ImageIcon(FileUtilities5.getPath(null, "images", "focus.gif").getPath())));
			}
			// The window does not close by itself. Closing is routed to close(), which can cancel
			// after the exit confirmation or the save prompt.
			setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
			addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(WindowEvent e) {
					close();
				}
			});
		}
		finally {
			this.setCursor(origCursor);
		}
		pack();
	}
	/**
	 * Frame title when no model is open. The limited-version suffix is added when the license
	 * handler reports a limited version.
	 */
	private static String getEmptyTitle() {
		return "IBM Functional Coverage Unified Solution" + (Registry.getLicenseHandler().isLimitedVersion() ? " (Limited Version)" : "");
	}
	
	/**
	 * Recursively calls updateUI on every JComponent below c. includeParent controls only the
	 * root: nested children are always updated, because the recursion passes true.
	 */
	private void refreshUI(JComponent c, boolean includeParent) {
		if (includeParent)
			c.updateUI();
		for (Component child : c.getComponents()) {
			if (child instanceof JComponent)
	            refreshUI((JComponent)child, true);
		}
	}
	/**
	 * Builds the whole menu bar from scratch. Items that need an open model start disabled.
	 * closeModel calls this again on an emptied bar, which resets every enabled flag to the
	 * no-model state and refills the recent entries.
	 */
	private void makeMenu() {
		JMenuBar menuBar = new JMenuBar();
		setJMenuBar(menuBar);
		JMenu fileMenu = makeMenu("File", KeyEvent.VK_F, true, menuBar);
		makeMenuItem("New", true, fileMenu, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				newModel();
			}
		});
		// The Open submenu holds the fixed "Model" item, then a separator and one entry per recent
		// file.
		openCPMenu = makeMenu("Open", -1, true, fileMenu);
		makeMenuItem("Model", true, openCPMenu, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				openModel();
			}
		});
		// Holds the merge items that makeCPMergersMenuItem creates. It stays enabled, but its
		// items stay disabled until a project is opened.
		JMenu mergeModelMenu = makeMenu("Add to Model", -1, true, fileMenu);
		try {
			makeCPMergersMenuItem(mergeModelMenu);
		} catch (IOException e) {
			// A failure to discover importers while building the menu is treated as an
			// unrecoverable error rather than shown to the user.
			throw new AssertionError(e);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		} catch (InstantiationException e) {
			throw new AssertionError(e);
		}
		// Opens a modal dialog for copying report input files into the current project.
		addInputsToProjectMenuItem = makeMenuItem("Add Inputs to Model Project", false, fileMenu, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				currentScreen.stopEditing();
				new ImportFilesToProjectDialog(MainFrame.this, currentScreen.getCurrentModelProject(), CartesianProductModelProject.ModelProjectArtifactType.REPORTS_INPUTS).setVisible(true);
			}
		});
		// Enabled from the start. The false argument makes a search open the chosen model instead
		// of merging it.
		searchModelsMenuItem = makeMenuItem("Search Models on Git/GitHub", true, fileMenu, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				searchModelsVersionControl(false);
			}
		});
		// Limited-export and I/O failures from the HTML view are both shown as error dialogs.
		viewItem = makeMenuItem("View as HTML", false, fileMenu, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					viewModelAsHTML();
				} catch (IOException e1) {
					GeneralExceptionHandler.showErrorMessageDialog(MainFrame.this, e1.getMessage());
				} catch (LimitedVersionExceptions.LimitedExportException e1) {
					GeneralExceptionHandler.showErrorMessageDialog(MainFrame.this, e1.getMessage());
				}
			}
		});
		try {
			// A failure to read the recent-files list is only logged, and the Open submenu keeps
			// just its fixed item.
			addRecentFilesToMenu();
		} catch (IOException ex) {
			logger.log(Level.WARNING, "problem in internal configuration file "+ex.getMessage());
		}
		saveItem = makeMenuItem("Save", false, fileMenu, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Ends any cell edit in progress so the value being edited is part of what
				// saveModel writes.
				currentScreen.stopEditing();
				saveModel();
			}
		});
		saveItem.setEnabled(false);
		// Enabled only while a project is open.
		saveAsItem = makeMenuItem("Save Project As", false, fileMenu, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				saveAsModel();
			}
		});
		renameItem = makeMenuItem("Rename Project", false, fileMenu, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				renameModelProject();
			}
		});
		registerModelMenuItem = makeMenuItem("Register Model to Git/GitHub", false, fileMenu, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				registerModel();
			}
		});
		sanitizeItem = makeMenuItem("Sanitize", false, fileMenu, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				sanitizeModel();
			}
		});
		// Enabled from the start, because multiSanitizeModel does not need an open model.
		makeMenuItem("Sanitize Multiple Versions", true, fileMenu, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				multiSanitizeModel();
			}
		});
		JMenu importModelMenu = makeMenu("Import", -1, true, fileMenu);
		try {
			// Any of the checked exceptions from importer discovery becomes an AssertionError, as
			// for the merge submenu above.
			makeCPImportersMenuItem(importModelMenu);
		} catch (IOException e) {
			throw new AssertionError(e);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		} catch (InstantiationException e) {
			throw new AssertionError(e);
		}
		makeMenuItem(REQ_FILE_IMPORT_BUTTON_TEXT, true, fileMenu, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				try {
					// Errors from the requirements import are shown in a dialog rather than
					// thrown.
					importReqFile();
				} catch (IOException e1) {
					GeneralExceptionHandler.showErrorMessageDialog(MainFrame.this, e1.getMessage());
				}
			}
		});
		// Enabled only while a model is open. closeModel rebuilds the menus, which turns it off
		// again.
		closeItem = makeMenuItem("Close Model", false, fileMenu, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				closeModel();
			}
		});
		fileMenu.addSeparator();
		makeMenuItem("Settings", true, fileMenu, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The settings dialog is owned by this frame.
				new ColorDialog(MainFrame.this).setVisible(true);
			}
		});
		fileMenu.addSeparator();
		makeMenuItem("Exit", true, fileMenu, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				close();
			}
		});

		// The whole View menu starts disabled. updateMenus enables it according to
		// isReadyForViewOperations.
		viewMenu = makeMenu("View", KeyEvent.VK_M, false, menuBar);
		genCPItem = makeMenuItem("Cartesian Product", true, viewMenu, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				generateCartesianProduct();
			}
		});
		genDiffItem = makeMenuItem("Compare with Another Model", true, viewMenu, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				generateSemanticDiff();
			}
		});
		genDerivedItem = makeMenuItem("Derived Exclusions", true, viewMenu, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				generateDerivedExclusions();
			}
		});
		// makeLicenseDependantMenuItem never calls setEnabled. The flag goes to the
		// LicenseDependantJMenuItem constructor instead.
		genLegalTasksDTItem = makeLicenseDependantMenuItem("Legal Tasks Decision Tree", true, viewMenu, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				createLegalTasksDecisionTreeReport();
			}
		});
		genEquivValsItem = makeLicenseDependantMenuItem("Equivalent Values", true, viewMenu, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				createEquivalentValuesReport();
			}
		});
		// The two Input/Output items are switched only by setInputOutputOptions, not by
		// switchToNewModelProject.
		genIOItem = makeMenuItem("Input/Output Report", true, viewMenu, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				openRelationsReport();
			}
		});
		genIODTItem = makeMenuItem("Input/Output Decision Tree", true, viewMenu, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				createDecisionTreeReport();
			}
		});
		
	    // The Run menu starts disabled. updateMenus enables it when the model status is not ERROR.
	    runMenu = makeMenu("Run", KeyEvent.VK_P, false, menuBar);
	    genCTDItem = makeMenuItem("Combinatorial Test Design", true, runMenu, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				CTDReport();
			}
	    });
	    makeMenuItem("Test Selection", true, runMenu, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				testsSelectionReport();
			}
	    });
	    makeMenuItem("Hole Analysis", true, runMenu, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				createSubsetHolesReport();
			}
	    });
	    // Enabled according to the license only. This item is not kept in a field, so no later
	    // code changes its state.
	    makeLicenseDependantMenuItem("Test Plan Alternatives", ! Registry.getLicenseHandler().disableTestPlanAlternatives(), runMenu, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				combinatorialWizard();
			}
	    });

		// Each help entry passes a topic key and this frame to a HelpItem listener.
		JMenu helpMenu = makeMenu("Help", KeyEvent.VK_H, true, menuBar);
		makeMenuItem("Tutorial", true, helpMenu, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				launchTutorial();
			}
		});
		helpMenu.addSeparator();
		JMenu inputModelMenu = makeMenu("Inputting a Model", -1, true, helpMenu);
		makeMenuItem("Creating a New Model", true, inputModelMenu, new HelpItem("creatingNewModel", this));
		makeMenuItem("Opening a Model", true, inputModelMenu, new HelpItem("Inputting-a-model-opening-model", this));
		helpMenu.addSeparator();
		JMenu modifyModelMenu = makeMenu("Modifying a Model", -1, true, helpMenu);
		makeMenuItem("Modifying Attributes", true, modifyModelMenu, new HelpItem("Inputting-a-model-modifying", this));
		makeMenuItem("Selecting an Attribute", true, modifyModelMenu, new HelpItem("Inputting-a-model-Selecting", this));
		helpMenu.addSeparator();
		
		// The remaining help entries are built directly instead of through makeMenuItem. They are
		// always enabled, because a new JMenuItem starts enabled.
		JMenuItem restrictionsHelpItem = new JMenuItem("Restrictions");
		restrictionsHelpItem.addActionListener(new HelpItem("Restrictions", this));
		helpMenu.add(restrictionsHelpItem);

		helpMenu.addSeparator();
		JMenuItem covReqsHelpItem = new JMenuItem("Coverage Requirements");
		covReqsHelpItem.addActionListener(new HelpItem("CoverageRequirementsTab", this));
		helpMenu.add(covReqsHelpItem);

		helpMenu.addSeparator();
		JMenuItem javaExprSyntax = new JMenuItem("Java Expression Syntax");
		javaExprSyntax.addActionListener(new HelpItem("exprSyntax", this));
		helpMenu.add(javaExprSyntax);
		JMenuItem javaFunc = new JMenuItem("Java String Functions");
		javaFunc.addActionListener(new HelpItem("java-string-functions", this));
		helpMenu.add(javaFunc);

		helpMenu.addSeparator();
		JMenuItem negCombHelpItem = new JMenuItem("Negative Combinations");
		negCombHelpItem.addActionListener(new HelpItem("NegativeCombinations", this));
		helpMenu.add(negCombHelpItem);

		helpMenu.addSeparator();
		JMenuItem negCovReqsHelpItem = new JMenuItem("Negative Coverage Requirements");
		negCovReqsHelpItem.addActionListener(new HelpItem("badPath", this));
		helpMenu.add(negCovReqsHelpItem);

        helpMenu.addSeparator();
        JMenuItem dontCaresHelpItem = new JMenuItem("Don't Cares");
        dontCaresHelpItem.addActionListener(new HelpItem("dontCares", this));
        helpMenu.add(dontCaresHelpItem);
        
        helpMenu.addSeparator();
        JMenuItem decorationHelpItem = new JMenuItem("Test Generation");
        decorationHelpItem.addActionListener(new HelpItem("Decoration", this));
        helpMenu.add(decorationHelpItem);
        
        helpMenu.addSeparator();
        JMenuItem weightsHelpItem = new JMenuItem("Weights");
        weightsHelpItem.addActionListener(new HelpItem("Weights", this));
        helpMenu.add(weightsHelpItem);
        
        
		helpMenu.addSeparator();
		JMenuItem reqTraceHelpItem = new JMenuItem("Requirements Traceability");
		reqTraceHelpItem.addActionListener(new HelpItem("RequirementsTraceability", this));
		helpMenu.add(reqTraceHelpItem);
		
		helpMenu.addSeparator();
		JMenuItem modelIdHelpItem = new JMenuItem("Model Identification");
		modelIdHelpItem.addActionListener(new HelpItem("ModelIdentification", this));
		helpMenu.add(modelIdHelpItem);
		
		helpMenu.addSeparator();
		JMenuItem classifyingHelpItem = new JMenuItem("Classifying Attributes");
		classifyingHelpItem.addActionListener(new HelpItem("classifyingAttributes", this));
		helpMenu.add(classifyingHelpItem);
		
		helpMenu.addSeparator();
		// Shows the version information dialog built by showHelp.
		makeMenuItem("About IBM FOCUS", true, helpMenu, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				showHelp();
			}
		});
	}
	/**
	 * Renames the current project folder inside its parent folder. The temporary FileView lets the
	 * chooser traverse only currentDirectory, so the user can name a folder but cannot move to
	 * another place. Only the chosen folder's name reaches renameModelProject. The original view
	 * is restored before the cancel check, so it comes back on cancel too.
	 */
	protected void renameModelProject() {
		currentScreen.stopEditing();
		CartesianProductModelProject currentModel = currentScreen.getCurrentModelProject();
		modelProjectFolderChooser.setCurrentDirInFileChooser(currentDirectory);
		FileView currentFileView = modelProjectFolderChooser.getFileView();
		modelProjectFolderChooser.setFileView(new FileView() {
			@Override
			public Boolean isTraversable(File f) {
				return currentDirectory.equals(f);
			}
		});
		File newProjFolderFile = modelProjectFolderChooser.getProjectFolderPath(MainFrame.this);
		modelProjectFolderChooser.setFileView(currentFileView);
		if (newProjFolderFile == null)
			return;
		try {
			currentModel.renameModelProject(newProjFolderFile.getName());
		} catch (IOException e) {
			// An I/O failure during the rename is treated as unrecoverable.
			throw new AssertionError(e);
		}
		setTitle("Model : " + currentModel.getModel().getName());
		// currentModelChanged rebuilds the screen for the renamed project and re-enables Save, and
		// changed marks the model as modified.
		currentModelChanged(currentModel);
		currentModel.getModel().changed();
		currentDirectory = currentModel.getModelProjectFolder().getParentFile();
		// The Open submenu is rebuilt only when rememberRecentFile returns true.
		if (RecentFilesManager.rememberRecentFile(currentModel.getModel().getFile())) {
       	 	try {
				addRecentFilesToMenu();
			} catch (IOException ex) {
					logger.log(Level.WARNING, "problem in internal configuration file "+ex.getMessage());
			}
		}
	}
	/**
	 * Merges attributes chosen from a database into the current model. The dialog receives the
	 * names of the existing attributes and auxiliary variables. A false result from startImport
	 * ends the merge with nothing changed. On success the screen is rebuilt and Save is enabled.
	 * Every failure is shown as a message, and the finally block restores the cursor, including on
	 * the early returns.
	 */
	protected void mergeFromDB() {
		Cursor origCursor = waitingState();
		try {
			// This path uses verifySaveModelBeforeClose, so onModelClosed runs on the current
			// model even though that model stays open for the merge.
			if (!verifySaveModelBeforeClose())
				return;
			CartesianProductModelProject currModelProj = currentScreen.getCurrentModelProject();
			CartesianProductModel currentModel = currModelProj.getModel();
			DatabaseImporterGUI dbImporterGUI = new DatabaseImporterGUI(currentModel.getAttributesAndAuxVars().getNames());
			if (!dbImporterGUI.startImport())
				return;
			List<AttributeData> attributes = dbImporterGUI.getSelectedAttributes();
			List<SortedSet<String>> values = dbImporterGUI.getSelectedValues();
			currModelProj.mergeAttributesImportedFromDB(attributes, values, dbImporterGUI.getC2AMappings());
			currentModelChanged(currModelProj);
		} catch (Service.ServiceException e) {
			GeneralExceptionHandler.showErrorMessageDialog(this, e.getMessage());
			return;
		} catch (LimitedVersionExceptions.LimitedVersionException e) {
			GeneralExceptionHandler.showErrorMessageDialog(this, e.getMessage());
			return;
		} catch (ModelMergeException e) {
			GeneralExceptionHandler.showErrorMessageDialog(this, e.getMessage());
			return;
		} catch (IOException e) {
			GeneralExceptionHandler.showErrorMessageDialog(this, e.getMessage());
			return;
		} finally {
			setCursor(origCursor);
		}
	}
	/**
	 * Rebuilds the screen for the project and marks it unsaved. The order matters:
	 * switchToNewModelProject disables Save, so Save must be enabled after it.
	 */
	private void currentModelChanged(CartesianProductModelProject currModelProj) {
		switchToNewModelProject(currModelProj);
		saveItem.setEnabled(true);
	}
	/**
	 * Does nothing while no model is open. The model identification check comes before the save
	 * prompt, so a model without identification is never saved or handed to the register dialog.
	 */
	protected void registerModel() {
		if (currentScreen == null)
			return;
		CartesianProductModelProject currModelProj = currentScreen.getCurrentModelProject();
		CartesianProductModel currentModel = currModelProj.getModel();
		if (!currentModel.getModelIdentification().isModelIdentificationDefined()) {
			GeneralExceptionHandler.showErrorMessageDialog(this, "Model identification is mandatory for registering a model to GitHub");
			return;
		}
		currentScreen.stopEditing();
		Cursor origCursor = getCursor();
		// The wait cursor covers the save prompt and the register dialog, and is restored in
		// finally even when the user cancels.
		setCursor(new Cursor(Cursor.WAIT_CURSOR));
		try {
			if (!verifySaveModelBeforeClose())
				return;
			RegisterModelVersionControlDialog regDialog = new RegisterModelVersionControlDialog(this, currentModel);
			regDialog.setVisible(true);
		} finally {
			setCursor(origCursor);
		}
	}
	/**
	 * isMerger chooses between opening the selected model (false) and merging it into the current
	 * model (true). A null selection means the dialog was closed without a choice, and nothing
	 * happens. The project contents are fetched through the Git or the GitHub wrapper, matching
	 * what the user picked in the dialog.
	 */
	protected void searchModelsVersionControl(Boolean isMerger) {
		Cursor origCursor = waitingState();
		try {
			if (!verifySaveModelBeforeClose())
				return;
			SearchModelsVersionControlDialog searchDialog = new SearchModelsVersionControlDialog(this, isMerger);
			searchDialog.setVisible(true);
			SearchModelsDB.ModelInfo selectedModel = searchDialog.getSelectedModelFromResults();
			if (selectedModel != null) {
				String dirForLocalModelFile = searchDialog.getDirForLocalModelFile();
				if (searchDialog.isGit())
					GitAPIWrapper.extractModelProjectContents(
							searchDialog.getGitConnectionDetails(), selectedModel, dirForLocalModelFile, isMerger);
				else
					GitHubAPIWrapper.extractModelProjectContents(
							searchDialog.getGitHubConnectionDetails(), selectedModel, dirForLocalModelFile, isMerger);
				// The local path is dir/name/name.model. For example, with dir "out" and model
				// name "Demo" on a slash-separator system, this gives out/Demo/Demo.model.
				String modelLocalFilePath = dirForLocalModelFile + File.separator + selectedModel.getModelName() +
					File.separator + selectedModel.getModelName() + ".model";
				// Merging uses the model file reported by the wrapper, while opening uses the path
				// computed above.
				if (isMerger)
					mergeModelFile(searchDialog.isGit() ? GitAPIWrapper.getModelFile() : GitHubAPIWrapper.getModelFile());
				else
					openModelFile(new File(modelLocalFilePath));
			}
		} catch (IOException e) {
			GeneralExceptionHandler.showErrorMessageDialog(this, e.getMessage());
			return;
		} catch (InvalidFileException e) {
			GeneralExceptionHandler.showErrorMessageDialog(this, e.getMessage());
			return;
		} catch (ErrorMessageException e) {
			GeneralExceptionHandler.showErrorMessageDialog(this, e.getMessage());
			return;
		} catch (LimitedVersionExceptions.LimitedVersionException e) {
			GeneralExceptionHandler.showErrorMessageDialog(this, e.getMessage());
			return;
		} finally {
			setCursor(origCursor);
		}
	}
	/**
	 * Lets the user pick a model file and merges it into the current model. It uses
	 * verifySaveModel rather than verifySaveModelBeforeClose, because the current model stays open
	 * and onModelClosed must not run. Cancelling the chooser leaves everything unchanged.
	 */
	private void mergeModel() {
		Cursor origCursor = waitingState();
		try {
			if (!verifySaveModel())
				return;
			modelChooser.setDialogTitle("Select a model file");
			modelChooser.setCurrentDirectory(currentDirectory);
			int returnVal = modelChooser.showOpenDialog(this);
			if (returnVal != JFileChooser.APPROVE_OPTION)
				return; // User cancelled action
			// The exceptions thrown by mergeModelFile are shown in dialogs by the catch blocks
			// below.
			final File selected = modelChooser.getSelectedFile();
			mergeModelFile(selected);
		} catch (IOException e) {
			GeneralExceptionHandler.showErrorMessageDialog(this, e.getMessage());
			return;
		} catch (InvalidFileException e) {
			GeneralExceptionHandler.showErrorMessageDialog(this, e.getMessage());
			return;
		} catch (ErrorMessageException e) {
			GeneralExceptionHandler.showErrorMessageDialog(this, e.getMessage());
			return;
		} catch (LimitedVersionExceptions.LimitedVersionException e) {
			GeneralExceptionHandler.showErrorMessageDialog(this, e.getMessage());
			return;
		} finally {
			setCursor(origCursor);
		}
	}
	/**
	 * Loads the project that contains the given model file, then opens the selection dialog so the
	 * user can choose which attributes and values of that model to add to the current model.
	 */
	private void mergeModelFile(File model) throws IOException, InvalidFileException, ErrorMessageException, LimitedVersionExceptions.LimitedVersionException {
		CartesianProductModelProject loadedProject = new CartesianProductModelProject
			(model.getParentFile(), false, Registry.getLicenseHandler(),
					UsageUtils.getGUIUsageReportMode(Registry.getLicenseHandler()));
		CartesianProductModelProject currModelProj = currentScreen.getCurrentModelProject();
		CartesianProductModel currentModel = currModelProj.getModel();
		AttributeValuesSelectionTreePanel attrPanel = new AttributeValuesSelectionTreePanel(loadedProject.getModel());
		String title = "Import from model " + loadedProject.getName();
		// A project name that contains "tmp", such as "tmpModel", gets the generic title "Import
		// model" instead of "Import from model tmpModel".
		if (loadedProject.getName().contains("tmp")){
			title = "Import model";
		}
	
		new SelectionDialogAddModel(this, currentModel, loadedProject.getModel(), attrPanel,
				title);
		// a failed merge was reverted by reopening the model file: that project is on screen now
		if (getCurrentModel() == currentModel)
			currentModelChanged(currModelProj);
	}
	/**
	 * Looks for the tutorial two folder levels up from focus.jar. For example, with the jar at
	 * base/lib/focus.jar, the page looked for is base/focusTutorial/focusTutorial/tutorial.html. A
	 * missing folder is reported and nothing is opened.
	 */
	private void launchTutorial() {
		try {
			String mainInstallationDir =
				JarPathLocator.getPath("focus.jar").getParentFile().getParent();
			File tutorialDir = new File(mainInstallationDir, "focusTutorial/focusTutorial");
			if (!tutorialDir.exists()) {
				GeneralExceptionHandler.showErrorMessageDialog(this, "Directory focusTutorial not found at " + mainInstallationDir);
				return;
			}
			File tutorialFile = new File(tutorialDir, "tutorial.html");
			// The page is opened by building a file URL from its absolute path.
			BrowserLaunch.openURL("file://" + tutorialFile.getAbsolutePath(), this);
		} catch (IOException e) {
			GeneralExceptionHandler.showErrorMessageDialog(this, e.getMessage());
		}
	}
	/**
	 * Adds one "From <name>" item per discovered importer, then a fixed item that runs
	 * importFromRQM. Every item is enabled unless the license disables imports. An import replaces
	 * the current model, so each handler first runs verifySaveModelBeforeClose and stops if the
	 * user cancels.
	 */
	protected void makeCPImportersMenuItem(JMenu importModelMenu)
	throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException {
		ImportersHandler ih = new ImportersHandler();
		java.util.List<CartesianProductImporter> importers = ih.getCartesianProductImporters();
		for (final CartesianProductImporter importer : importers) {
			final String importerName = ih.getImporterName(importer);
			JMenuItem item = null;
			item = new LicenseDependantJMenuItem("From " + importerName,! Registry.getLicenseHandler().disableImports());
			// The help file is looked up once while the menu is built and captured by the
			// listener.
			final File helpFile = ih.getHelpFile(importerName);
			item.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					if (currentScreen != null) 
						currentScreen.stopEditing();
					if (!verifySaveModelBeforeClose())
						return;
					new ShowHelpImporterDialogProxy(MainFrame.this, importer, importerName, helpFile, logger);
				}
			});
			importModelMenu.add(item);
		}
		makeLicenseDependantMenuItem("From RQM",! Registry.getLicenseHandler().disableImports(),
				importModelMenu, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				importFromRQM();
			}
		});
	}

    
	/**
	 * Fills the "Add to Model" submenu in this order: merge from another model, one entry per
	 * importer, Git/GitHub, then database. Every item goes into addMenuItems and starts disabled.
	 * The "Database" importer is skipped, because the last item handles it through mergeFromDB.
	 */
	protected void makeCPMergersMenuItem(JMenu importModelMenu)
	throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException {
		ImportersHandler ih = new ImportersHandler();
		java.util.List<CartesianProductImporter> importers = ih.getCartesianProductImporters();
		addMenuItems.add(makeMenuItem("From Another Model", false, importModelMenu, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				mergeModel();
			}
		}));
		for (final CartesianProductImporter importer : importers) {
			final String importerName = ih.getImporterName(importer);
			if ("Database".equals(importerName))
				continue;
			JMenuItem item = null;
			item = new LicenseDependantJMenuItem("From " + importerName,! Registry.getLicenseHandler().disableImports());
			final File helpFile = ih.getHelpFile(importerName);
			item.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					if (currentScreen != null) 
						currentScreen.stopEditing();
					// The model stays open for the merge, so only verifySaveModel runs here.
					if (!verifySaveModel())
						return;
					new MergerImporterDialogProxy(MainFrame.this, currentScreen.getCurrentModelProject(), 
							importer, importerName, helpFile);
				}
			});
			// This overrides the license-based flag given to the constructor.
			// switchToNewModelProject re-enables the item only when the license does not disable
			// imports.
			item.setEnabled(false);
			importModelMenu.add(item);
			addMenuItems.add(item);
		}
		addMenuItems.add(makeMenuItem("From Model in Git/GitHub", false, importModelMenu, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				searchModelsVersionControl(true);
			} 
		}));
		addMenuItems.add(makeMenuItem("From Database", false, importModelMenu, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				mergeFromDB();
			}
		}));
	}
	
	/**
	 * Runs the modal importer dialog and, if it returned a project, opens it as the current one.
	 * The project is switched to before it is saved, so a failed save is only reported while the
	 * imported model stays on screen. loaded(true) runs last, after this frame is registered as a
	 * listener.
	 */
	protected void importFromRQM() {
		if (currentScreen != null)
			currentScreen.stopEditing();
		if (!verifySaveModelBeforeClose())
			return;	
		
		RQMImporterGUI rqmImportGUI = new RQMImporterGUI(MainFrame.this);
		
		rqmImportGUI.setModal(true);		
		rqmImportGUI.setVisible(true);
		
		CartesianProductModelProject importedModelProj = rqmImportGUI.getImportedModelProject();
		if (importedModelProj != null) {
			// after import of RQM model, the IO relations panel should be enabled and other IO options as well
			importedModelProj.getModel().fireInputOutputAttrsChanged();
			// changed marks the new model modified after the input/output notification above.
			importedModelProj.getModel().changed();
			switchToNewModelProject(importedModelProj);
			try {
				importedModelProj.save(true);
			} catch (IOException e) {
				GeneralExceptionHandler.showErrorMessageDialog(this, "Failed to save the imported model: " + e.getMessage());
			}
			importedModelProj.loaded(true);
		}
    }
	
	/**
	 * A mnemonic of -1 means the menu gets no mnemonic key. father can be either the menu bar or
	 * another menu.
	 */
	private JMenu makeMenu(String label, int mnemonic, boolean enabled, JComponent father) {
		JMenu menu = new JMenu(label);
		if (mnemonic != -1)
			menu.setMnemonic(mnemonic);
		menu.setEnabled(enabled);
		father.add(menu);
		return menu;
	}

	/**
	 * The enabled flag is applied after the listener is attached. The new item is appended to the
	 * end of father.
	 */
	private JMenuItem makeMenuItem(String label, boolean enabled, JMenu father, ActionListener action) {
		JMenuItem item = new JMenuItem(label);
		item.addActionListener(action);
		item.setEnabled(enabled);
		father.add(item);
		return item;
	}
	/**
	 * Unlike makeMenuItem, the enabled state is left to the LicenseDependantJMenuItem constructor.
	 */
	private JMenuItem makeLicenseDependantMenuItem(String label, boolean enabled, JMenu father, ActionListener action) {
		JMenuItem item = new LicenseDependantJMenuItem(label,enabled);
		item.addActionListener(action);
		father.add(item);
		return item;
	}
	/**
	 * Exits only if the user confirms and the save check passes. Cancelling either dialog leaves
	 * the frame open. System.exit ends the whole JVM after the frame is disposed.
	 */
	void close() {
		if (currentScreen != null)
			currentScreen.stopEditing();
		if (!GeneralExceptionHandler.confirm(this, "You are about to exit IBM FOCUS"))
			return;
		if (verifySaveModelBeforeClose()) {
			this.dispose();
			System.exit(0);
		}
	}
	
	/**
	 * Creates a project in a folder chosen by the user, where null means the chooser was
	 * cancelled. The true flag asks the project constructor for a new project. The project is
	 * shown, marked loaded, then saved with false. Every checked failure is treated as
	 * unrecoverable.
	 */
	private void newModel() {
		if (currentScreen != null) 
			currentScreen.stopEditing();
		if (!verifySaveModelBeforeClose())
			return;
		File projFolderFile = modelProjectFolderChooser.getProjectFolderPath(this);
		if (projFolderFile == null)
			return;
		try {
			final CartesianProductModelProject currentModelProject =
				new CartesianProductModelProject(projFolderFile,true,Registry.getLicenseHandler(),
						UsageUtils.getGUIUsageReportMode(Registry.getLicenseHandler()));
			switchToNewModelProject(currentModelProject);
			currentModelProject.loaded(true);
			currentModelProject.save(false);
		} catch (IOException e) {
			throw new AssertionError(e);
		} catch (InvalidFileException e) {
			throw new AssertionError(e);
		} catch (ErrorMessageException e) {
			throw new AssertionError(e);
		} catch (LimitedVersionExceptions.LimitedVersionException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Rebuilds the screen and menus for the project that is already open.
	 */
	public void refreshCurrentModelProject() {
		switchToNewModelProject(currentScreen.getCurrentModelProject());
	}
	/**
	 * This method is used by the tool. It is not intended to be used by
	 * external code.
	 */
	public void switchToNewModelProject(final CartesianProductModelProject modelProject) {
		CartesianProductModel model = modelProject.getModel();
		// Registers this frame for load, change and save events, which drive the title, the menus
		// and the Save item.
		model.addModelEventListener(this);
		setTitle(model.getTitle());
		// The recent-file path is the model folder plus the model name and ".model". For example,
		// folder "Demo" and name "Demo" give Demo/Demo.model.
		if (RecentFilesManager.rememberRecentFile(new File(model.getDir(),model.getName()+".model"))) {
        	 try {
				
				addRecentFilesToMenu();
			} catch (IOException e) {
				 logger.log(Level.WARNING, "problem in internal configuration file "+e.getMessage());
			}
		}
		// Applies the status-based enabling for the View menu, Run menu, Derived Exclusions and
		// Sanitize before the fixed enabling below.
		updateMenus(model);
		viewItem.setEnabled(true);
		closeItem.setEnabled(true);
		// A project that has just been switched to counts as unmodified. Callers that changed it,
		// such as currentModelChanged, re-enable Save afterwards.
		saveItem.setEnabled(false);
		saveAsItem.setEnabled(true);
		renameItem.setEnabled(true);
		genCPItem.setEnabled(true);
		// genDerivedItem is set to true just below, which overrides the status-based value
		// updateMenus gave it above. The next model event recomputes it.
		genDiffItem.setEnabled(true);
		genDerivedItem.setEnabled(true);
		genLegalTasksDTItem.setEnabled(true);
		genEquivValsItem.setEnabled(true);
		genCTDItem.setEnabled(true);
		for (JMenuItem item : addMenuItems) {
			// Plain items are always enabled. License-dependant importer items are enabled only
			// when the license does not disable imports.
			item.setEnabled(!(item instanceof LicenseDependantJMenuItem) || !Registry.getLicenseHandler().disableImports());
		}
		registerModelMenuItem.setEnabled(true);
		searchModelsMenuItem.setEnabled(true);
		addInputsToProjectMenuItem.setEnabled(true);
		currentDirectory = model.getDir().getParentFile();
		// Every switch builds a new screen, so state held in the old screen is dropped.
		currentScreen = new CartesianProductModelScreen(modelProject, this);
		// The content pane is swapped between invalidate and validate, and pack then resizes the
		// frame to fit the new screen.
		invalidate();
		getContentPane().removeAll();
		getContentPane().add(currentScreen);
		validate();
		pack();
	}
	/**
	 * Rebuilds the recent-file entries of the Open submenu. The loop removes the last component
	 * until only the fixed item remains. For example, "Model", a separator and three files make
	 * five components, so four are removed. A separator is added only when the list is not empty.
	 */
	private void addRecentFilesToMenu() throws IOException {
		while (true) {
			// Ensure we do not add duplicates:
			if (openCPMenu.getPopupMenu().getComponentCount() > NUM_FIXED_OPEN_MENU_ITEMS)
				openCPMenu.remove(openCPMenu.getPopupMenu().getComponentCount() - 1);
			else
				break;
		}
		ArrayList<String> linesFromFile = RecentFilesManager.retrieveRecentFiles();
		if (!linesFromFile.isEmpty())
			openCPMenu.addSeparator();
		for (String line : linesFromFile) {
            final File recentFile = new File(line);
			// Each entry is labelled with the stored path line.
			makeMenuItem(line, true, openCPMenu, new ActionListener(){
				@Override
				public void actionPerformed(ActionEvent e) {
					if (currentScreen != null) 
						currentScreen.stopEditing();
					if (!verifySaveModelBeforeClose())
						return;
					 //here we check whether the model file was moved to another directory/another project
					importToProjectOrOpenModelFile(recentFile);
				}
			});
		}
	}

	/**
	 * Lets the user pick a model file and opens it, or first imports it into a new project.
	 * Cancelling the chooser leaves the current model open. The original cursor from waitingState
	 * is restored in finally on every path.
	 */
	private void openModel() {
		Cursor origCursor = waitingState();
		try {
			if (!verifySaveModelBeforeClose())
				return;
			modelChooser.setDialogTitle("Select a model file");
			modelChooser.setCurrentDirectory(currentDirectory);
			int returnVal = modelChooser.showOpenDialog(this);
			if (returnVal != JFileChooser.APPROVE_OPTION)
				return; // user cancelled action
			final File selected = modelChooser.getSelectedFile();
			importToProjectOrOpenModelFile(selected);
		} finally {
			this.setCursor(origCursor);
		}
	}

	/**
	 * Stops any edit in progress and shows the wait cursor. The caller must restore the returned
	 * cursor, which is done in a finally block in each caller.
	 */
	private Cursor waitingState() {
		if (currentScreen != null) 
			currentScreen.stopEditing();
		Cursor origCursor = getCursor();
		setCursor(new Cursor(Cursor.WAIT_CURSOR));
		return origCursor;
	}
	/**
	 * Checks only that the parent folder exists. With NOFOLLOW_LINKS, a symbolic link counts as
	 * existing even if its target is gone. A file outside a project needs the user's OK before it
	 * is imported into a new project. Cancel or closing the dialog returns without change.
	 */
	private void importToProjectOrOpenModelFile(File modelFile) {
		if (!Files.exists(modelFile.getParentFile().toPath(), LinkOption.NOFOLLOW_LINKS)) {
			GeneralExceptionHandler.showErrorMessageDialog(this, "no such file: " + modelFile.getParentFile().toPath().toString());
			return;
		}  
		if (!modelFileInModelProject(modelFile)) {
			int importToProject = JOptionPane.showOptionDialog(this,
					"The model file is not within a model project." +
					" You will need to import this model into a new project.",
					"Model project doesn't exist for model",
					JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null, null, null);
			if (importToProject != JOptionPane.OK_OPTION)
				return;
			importModelToModelProject(modelFile);
		}
		else
			openModelFile(modelFile);
	}
	
	/**
	 * A folder counts as a project when it holds the fixed project file name next to the model
	 * file.
	 */
	private boolean modelFileInModelProject(File modelFile) {
		File modelProjectFile = new File(modelFile.getParentFile(), "FOCUS.project");
		return modelProjectFile.exists();
	}
	/**
	 * Returns false for a null file or when the project cannot be loaded, and true after the
	 * project is shown and marked loaded. I/O and invalid-file errors are wrapped so
	 * ErrorMessageException shows its own dialog. A limited-version refusal is shown directly.
	 */
	public boolean openModelFile(File modelFile) {
		if (modelFile == null)
			return false;
		CartesianProductModelProject currentModelProject;
		try {
			try {
				currentModelProject = new CartesianProductModelProject(modelFile.getParentFile(),false, 
						Registry.getLicenseHandler(), UsageUtils.getGUIUsageReportMode(Registry.getLicenseHandler()));
			} catch (IOException e) {
				throw new ErrorMessageException(e);
			} catch (InvalidFileException e) {
				throw new ErrorMessageException(e);
			} catch (LimitedVersionExceptions.LimitedVersionException e) {
				GeneralExceptionHandler.showErrorMessageDialog(this, e.getMessage());
				return false;
			} 
		} catch (ErrorMessageException e) {
			e.showMessageDialog(this);
			return false;
		}
		switchToNewModelProject(currentModelProject);
		currentModelProject.loaded(false);
		return true;
	}
	
	/**
	 * A null project, for example from a cancelled import, is ignored and gives false.
	 */
	public boolean openModelProject(CartesianProductModelProject modelProject) {
		if (modelProject == null)
			return false;	
		switchToNewModelProject(modelProject);
		modelProject.loaded(false);
		return true;
	}
	
	/**
	 * The importer dialog is shown first, and then whatever project it produced, possibly null, is
	 * passed to openModelProject.
	 */
	private void importModelToModelProject(File modelFile) {
		final ProjectModelImporter projectModelImporter = new ProjectModelImporter(this, modelFile);
		projectModelImporter.setVisible(true);
		openModelProject(projectModelImporter.getNewModelProject());
	}
	
	/**
	 * Copies the current project into a new folder chosen by the user, switches to the copy and
	 * saves it. A model without identification is refused before the chooser opens. Cancelling the
	 * chooser keeps the current project. Failures while copying are treated as unrecoverable.
	 */
	private void saveAsModel() {
		currentScreen.stopEditing();
		CartesianProductModelProject currentModel = currentScreen.getCurrentModelProject();
		if(currentModel.getModel().isModelIdentificationMissing()){
			GeneralExceptionHandler.showErrorMessageDialog(this, "Model cannot be saved due to missing model identification");
			return;
		}
		modelProjectFolderChooser.setCurrentDirInFileChooser(currentDirectory);
		File newProjFolderFile = modelProjectFolderChooser.getProjectFolderPath(this);
		if (newProjFolderFile == null)
			return;
		CartesianProductModelProject newModelProject = null;
		try {
			newModelProject = new CartesianProductModelProject(currentModel, newProjFolderFile);
		} catch (IOException e) {
			throw new AssertionError(e);
		} catch (ErrorMessageException e) {
			throw new AssertionError(e);
		} catch (InvalidFileException e) {
			throw new AssertionError(e);
		} catch (LimitedVersionExceptions.LimitedVersionException e) {
			throw new AssertionError(e);
		}
		setTitle("Model : " +  newModelProject.getModel().getName());
		switchToNewModelProject(newModelProject);		
		newModelProject.loaded(false);
		// The copy is saved through saveModel, which now refers to the new project because the
		// switch has already replaced currentScreen.
		saveModel();
		currentDirectory = newModelProject.getModelProjectFolder().getParentFile();
		if (RecentFilesManager.rememberRecentFile(newModelProject.getModel().getFile())) {
      	 try {
				addRecentFilesToMenu();
			} catch (IOException ex) {
				 logger.log(Level.WARNING, "problem in internal configuration file "+ex.getMessage());
			}
		}
	}
	/**
	 * Opens the sanitizer on the current project.
	 */
	private void sanitizeModel() {
		currentScreen.stopEditing();
		FocusModelSanitizerDialog dlg = new FocusModelSanitizerDialog(this, currentScreen.getCurrentModelProject());
		dlg.setVisible(true);
	}
	private void multiSanitizeModel() {
		if (currentScreen != null) 
			currentScreen.stopEditing();
		FocusMultiModelSanitizerDialog dlg = new FocusMultiModelSanitizerDialog(this);
		dlg.setVisible(true);
	}
	/**
	 * A model must be open. Save is enabled only when importFile reports that something was
	 * imported.
	 */
	private void importReqFile() throws IOException {
		if (currentScreen != null) 
			currentScreen.stopEditing();
		CartesianProductModel model = getCurrentModel();
		if (model == null) {
			GeneralExceptionHandler.showErrorMessageDialog(this, "Please create or open model first.");
			return;
		}
		RequirementsFileImporterGUI reqImporter = new RequirementsFileImporterGUI(currentDirectory, model, this);
		if (reqImporter.importFile())
			saveItem.setEnabled(true);
	}
	/**
	 * Writes a copy of the model file named <name>.xml, with a stylesheet instruction inserted
	 * after the first line, copies the stylesheet next to it and opens the copy in a browser. The
	 * export check runs before anything else. An unsaved model must be saved first, so the copy
	 * matches the model on disk. An empty model file is reported as an IOException.
	 */
	private void viewModelAsHTML() throws IOException, LimitedVersionExceptions.LimitedExportException {
		if (Registry.getLicenseHandler().disableAllExports())
			throw new LimitedVersionExceptions.LimitedExportException(Registry.getLicenseHandler());
		currentScreen.stopEditing();
		if (!verifySaveModel())
			return;
		Model currentModel = currentScreen.getCurrentModelProject().getModel();
		File currentDir = currentModel.getDir();
		// The stylesheet name copied here must match the href in the processing instruction
		// written below.
		FileUtilities.copyFile(locateStyleFile(), new File(currentDir, "models_style.xsl"));
		Cursor origCursor = this.getCursor();
		BufferedReader reader = new BufferedReader(new FileReader(currentModel.getFile()));
		File modelWithStyle = new File(currentDir, currentModel.getName() + ".xml");
		this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
		try {
			BufferedWriter writer = new BufferedWriter(new FileWriter(modelWithStyle));
			try {
				String line = reader.readLine();
				if (line == null)
					throw new IOException("Model file is empty - please save your model first");
				writer.write(line);
				writer.newLine();
				writer.write("<?xml-stylesheet type=\"text/xsl\" href=\"models_style.xsl\"?>");
				writer.newLine();
				while ((line = reader.readLine()) != null) {
					writer.write(line);
					writer.newLine();
				}
			}
			finally {
				this.setCursor(origCursor);
				writer.close();
			}
		}
		finally {
			this.setCursor(origCursor);
			reader.close();
		}
		// The browser opens the styled copy by its absolute path.
		BrowserLaunch.openURL(modelWithStyle.getAbsolutePath(), this);
	}

	/**
	 * The focus.styleFile system property takes priority. Otherwise models_style.xsl is looked for
	 * beside focus.jar. Either way the result must be an existing regular file, or
	 * FileNotFoundException is thrown.
	 */
	private File locateStyleFile() throws FileNotFoundException {
		String resultFileName = System.getProperty("focus.styleFile");
		if (resultFileName == null) {
			try
			{
				resultFileName = new File(JarPathLocator.getPath("focus.jar").getParentFile(), "models_style.xsl").getAbsolutePath();
			}
			catch (IOException e)
			{
				throw new FileNotFoundException("XML style file not found");
			}

		}
		File result = new File(resultFileName);
		if (!result.isFile())
			throw new FileNotFoundException("XML style file not found");
		return result;
	}

	/**
	 * Returns to the empty state after the save check passes. Rebuilding the menus resets every
	 * item to its initial enabled state, and clearing currentScreen makes the null-checking
	 * handlers treat the frame as having no model.
	 */
	private void closeModel() {
		currentScreen.stopEditing();
		if (!verifySaveModelBeforeClose())
			return;
		// First, remove the existing components:
		getContentPane().removeAll();
		// Replace with image
		getContentPane().add(new JLabel(new ImageIcon(FileUtilities5.getPath(null, "images", "focus.gif").getPath())));
		currentScreen = null;
		JMenuBar menuBar = getJMenuBar();
		menuBar.removeAll();
		makeMenu();
		setTitle(getEmptyTitle());
		pack();
	}
	private void generateCartesianProduct() {
		currentScreen.stopEditing();
		CartesianProductModel currentModel = currentScreen.getCurrentModelProject().getModel();		
		// The dialog is kept in a field and shows all combinations.
		dialog = new CartesianProductDialog(this,currentModel,CartesianProductModelScreen.CPReportCombinationsType.ALL);
		dialog.setVisible(true);
	}
	/**
	 * Opens the comparison dialog for the current model.
	 */
	private void generateSemanticDiff() {
		currentScreen.stopEditing();
		CartesianProductModel currentModel = currentScreen.getCurrentModelProject().getModel();
		SemanticDiffDialog dialog = new SemanticDiffDialog(this, currentModel);
		dialog.setVisible(true);
	}
	private void generateDerivedExclusions() {
		currentScreen.stopEditing();
		CartesianProductModel currentModel = currentScreen.getCurrentModelProject().getModel();		
        DerivedExclusionsDialog dialog = new DerivedExclusionsDialog(this,currentModel);
        dialog.setVisible(true);
	}
	private void createEquivalentValuesReport() {
		currentScreen.stopEditing();
		CartesianProductModel currentModel = currentScreen.getCurrentModelProject().getModel();		
		EquivalentValuesDialog dialog = new EquivalentValuesDialog(this,currentModel);
		dialog.setVisible(true);
	}
	/**
	 * The model is cast to CartesianProductModel for the dialog.
	 */
	private void testsSelectionReport() {
		currentScreen.stopEditing();
		Model currentModel = currentScreen.getCurrentModelProject().getModel();		
		CTDTestSelectionDialog dialog = new CTDTestSelectionDialog(this,(CartesianProductModel)currentModel);
		dialog.setVisible(true);
	}
	/**
	 * Stops if checkAndWarnForIncompleteTriggers returns false.
	 */
	private void CTDReport() {	
		currentScreen.stopEditing();
		if (!currentScreen.checkAndWarnForIncompleteTriggers())
			return;
		CartesianProductModel currentModel = currentScreen.getCurrentModelProject().getModel();		
		CombinatorialTestDesignDialog dialog = new CombinatorialTestDesignDialog(this,currentModel);
		dialog.setVisible(true);
	}
	/**
	 * Uses the same trigger check as CTDReport before it opens the wizard.
	 */
	private void combinatorialWizard() {	
		currentScreen.stopEditing();
		if (!currentScreen.checkAndWarnForIncompleteTriggers())
			return;
		CartesianProductModel currentModel = currentScreen.getCurrentModelProject().getModel();		
		TestPlanAlternativesDialog dialog = new TestPlanAlternativesDialog(this,currentModel);
		dialog.setVisible(true);
	}
	/**
	 * If the dialog constructor throws an ErrorMessageException, its message is shown and no
	 * dialog opens.
	 */
	private void createDecisionTreeReport() {
		currentScreen.stopEditing();
		CartesianProductModel currentModel = currentScreen.getCurrentModelProject().getModel();
		InputOutputDecisionTreeDialog dialog = null;
		try {
			dialog = new InputOutputDecisionTreeDialog(this, currentModel);
		} catch (ErrorMessageException e) {
			e.showMessageDialog(this);
			return;
		}
		dialog.setVisible(true);
	}
	/**
	 * Handles constructor errors the same way as createDecisionTreeReport.
	 */
	private void createLegalTasksDecisionTreeReport() {
		currentScreen.stopEditing();
		CartesianProductModel currentModel = currentScreen.getCurrentModelProject().getModel();
		LegalTasksDecisionTreeDialog dialog = null;
		try {
			dialog = new LegalTasksDecisionTreeDialog(this, currentModel);
		} catch (ErrorMessageException e) {
			e.showMessageDialog(this);
			return;
		}
		dialog.setVisible(true);
	}
	/**
	 * Opens the hole analysis dialog for the current model.
	 */
	private void createSubsetHolesReport() {
		currentScreen.stopEditing();
		CartesianProductModel currentModel = currentScreen.getCurrentModelProject().getModel();
		SubsetHolesDialog dialog = new SubsetHolesDialog(this, currentModel);
		dialog.setVisible(true);
	}
	/**
	 * Returns <code>true</code> iff the current model is saved (or the user
	 * asked not to save it)
	 */
	private boolean verifySaveModelBeforeClose() {
		// Only after the save check passes is onModelClosed called, so callers use this when the
		// current model is about to be replaced or closed.
		if (currentScreen == null)
			return true;
		Model currentModel = getCurrentModel();
		if (currentModel == null)
			return true;
		boolean modelSaved = verifySaveModel();
		if (modelSaved)
			currentModel.onModelClosed();
		return modelSaved;
	}
	/**
	 * Returns true when no model is open or the model is already saved. Otherwise it asks the
	 * user: Yes returns what saveModel returns, No returns true, and Cancel or closing the dialog
	 * returns false, since CLOSED_OPTION is not NO_OPTION.
	 */
	private boolean verifySaveModel() {
		if (currentScreen == null)
			return true;
		CartesianProductModel currentModel = getCurrentModel();
		if (currentModel == null)
			return true;
		boolean modelSaved = currentModel.checkIfSaved();
		if (!modelSaved) {
			int userReply = JOptionPane.showOptionDialog(this, "Save Changes?", "save changes", JOptionPane.YES_NO_CANCEL_OPTION,
					JOptionPane.QUESTION_MESSAGE, null, null, null);
			if (userReply == JOptionPane.YES_OPTION) {
				modelSaved = saveModel();
			}
			else
				modelSaved = (userReply == JOptionPane.NO_OPTION); // If the
																		// user
																		// chooses
																		// not
																		// to
																		// save,
																		// return
																		// true,
																		// and
																		// the
																		// current
																		// model
																		// will
																		// be
																		// 'closed'
		}
		return modelSaved;
	}
	/**
	 * The report is refused with an information message when the model has any auxiliary
	 * variables.
	 */
	private void openRelationsReport() {
		CartesianProductModel currentModel = currentScreen.getCurrentModelProject().getModel();
		if (currentModel.getAuxVariables().size() > 0) {
			JOptionPane.showMessageDialog(this, "Currently, input/output report can not be used when counters exist in the model",
					"Input/Output report", JOptionPane.INFORMATION_MESSAGE);return;
		}
		new InputOutputReportDialog(this, currentModel).setVisible(true);
	}
	/**
	 * This method is used by the tool. It is not intended to be used by
	 * external code.
	 */
	public void setInputOutputOptions(boolean enabled) {
		// Turns both Input/Output items on or off together.
		genIOItem.setEnabled(enabled);
		genIODTItem.setEnabled(enabled);
	}
	/**
	 * Each version line is appended with a trailing newline, then the website lines, and the
	 * result is shown in an information dialog.
	 */
	private void showHelp() {
		String helpText = "";
		for (String helpStr : new VersionContainer().getVersionInfo()) {
			helpText = String.format("%s%s\n", helpText, helpStr);
		}
		helpText += "IBM internal website:";
		helpText +="\n";
		helpText += "http://intranet.example/softwaretesting/index.html"; 
		helpText +="\n";
		JOptionPane.showMessageDialog(this, helpText, "About FoCuS", JOptionPane.INFORMATION_MESSAGE);
	}
	/**
	 * Implement for the <code>ModelEventListener</code> interface. This method
	 * is used by the tool. It is not intended to be used by external code.
	 */
	@Override
	public void onModelLoaded(Model model) {
		// Both model handlers read the model from currentScreen rather than from the argument.
		updateTitle();
		updateMenus((CartesianProductModel) currentScreen.getCurrentModelProject().getModel());
	}
	/**
	 * Implement for the <code>ModelEventListener</code> interface. This method
	 * is used by the tool. It is not intended to be used by external code.
	 */
	@Override
	public void onModelChanged(Model model) {
		updateTitle();
		updateMenus((CartesianProductModel) currentScreen.getCurrentModelProject().getModel());
		// Any change re-enables Save. onModelSaved turns it off again.
		saveItem.setEnabled(true);
	}
	private void updateMenus(CartesianProductModel model) {
		// ERROR status turns off Derived Exclusions, the Run menu and Sanitize. The View menu
		// follows isReadyForViewOperations on its own.
		boolean isValid = model.getStatus() != Status.ERROR;
		boolean readyForView = model.isReadyForViewOperations();
		viewMenu.setEnabled(readyForView);
		genDerivedItem.setEnabled(isValid);
		runMenu.setEnabled(isValid);
		sanitizeItem.setEnabled(isValid);
	}
	private void updateTitle() {
		setTitle(currentScreen.getCurrentModelProject().getModel().getTitle());
	}
	/**
	 * Implement for the <code>ModelEventListener</code> interface. This method
	 * is used by the tool. It is not intended to be used by external code.
	 */
	@Override
	public void onModelSaved(Model model) {
		// Disables Save once the model reports it has been saved.
		saveItem.setEnabled(false);
	}
	/**
	 * Saves the current model.
	 * 
	 * @return <code>true</code> iff the model was saved, or not yet created.
	 */
	boolean saveModel() {
		// No screen or project gives true. A missing identification gives false with a message. An
		// IOException from save becomes an ErrorMessageException so that the same dialog reports
		// it, and the result is false. The finally block restores the cursor on every path.
		if (currentScreen == null)
			return true;
		CartesianProductModelProject currentModel = currentScreen.getCurrentModelProject();
		if (currentModel == null)
			return true;
		if(currentModel.getModel().isModelIdentificationMissing()){
			GeneralExceptionHandler.showErrorMessageDialog(this, "Model cannot be saved due to missing model identification");
			return false;
		}
		Cursor origCursor = getCursor();
		setCursor(new Cursor(Cursor.WAIT_CURSOR));
		try {
			try {
				currentModel.save(true);
			} catch (IOException ex) {
				throw new ErrorMessageException("problem writing files: "+ex.getMessage(), ex);
			}
		} catch (ErrorMessageException e) {
			e.showMessageDialog(this);
			return false;
		} finally {
			setCursor(origCursor);
		}
		return true;
	}
	/**
	 * Returns null when no screen or no project is open, so callers can test for an open model
	 * without a null check of their own.
	 */
	private CartesianProductModel getCurrentModel() {
		if (currentScreen == null)
			return null;
		if (currentScreen.getCurrentModelProject() == null)
			return null;
		CartesianProductModel currentModel = currentScreen.getCurrentModelProject().getModel();
		return currentModel;
	}

	/**
	 * Modal dialog for picking files of one artifact type and copying them into a project. The
	 * file panel starts at the parent of the project folder. OK with no files just closes. A
	 * failed import shows its message and leaves the dialog open so the user can retry. Cancel
	 * closes without importing.
	 */
	static class ImportFilesToProjectDialog extends UIUtil.CenteredDialog {
		public ImportFilesToProjectDialog(Frame owner, final CartesianProductModelProject modelProj, final CartesianProductModelProject.ModelProjectArtifactType artifactsToSelect) {
			super(owner,
					"Select " + artifactsToSelect.getArtifactName() + " files to import",
						true);
			setLayout(new BorderLayout());
			Box fileBox = new Box(BoxLayout.Y_AXIS);
			final FileSelectionPanel fileSelectionPanel =
				new FileSelectionPanel(modelProj.getModelProjectFolder().getParentFile(), false);
			fileBox.add(fileSelectionPanel);
			// The empty border is 10 pixels on top, 5 on the left, 8 at the bottom and 5 on the
			// right.
			fileBox.setBorder(BorderFactory.createEmptyBorder(10, 5, 8, 5));
			add(fileBox, BorderLayout.NORTH);
			JButton cancelButton = new JButton("Cancel");
			cancelButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					ImportFilesToProjectDialog.this.dispose();
				}
			});
			JButton okButton = new JButton("OK");
			okButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					List<File> selectedFiles = fileSelectionPanel.getFiles();
					try {
						if (selectedFiles.size() > 0)
							modelProj.importFilesToModelProject(artifactsToSelect, selectedFiles);
						// dispose is reached only if the import did not throw.
						ImportFilesToProjectDialog.this.dispose();
					} catch (ErrorMessageException e1) {
						e1.showMessageDialog(ImportFilesToProjectDialog.this);
					} catch (IOException e1) {
						GeneralExceptionHandler.showErrorMessageDialog(ImportFilesToProjectDialog.this, e1.getMessage());
					}
				}
			});
			JPanel buttonsPanel = new JPanel();
			buttonsPanel.add(okButton);
			buttonsPanel.add(cancelButton);
			add(buttonsPanel, BorderLayout.SOUTH);
			pack();
		}
	}
	/**
	 * Replaces only the currentScreen field with a new screen for the model's parent project.
	 * Unlike switchToNewModelProject, it leaves the content pane, listeners and menus as they are.
	 */
	public void refreshCartesianProductModelScreen(CartesianProductModel model) {
		currentScreen = new CartesianProductModelScreen(model.getParentProject(), this);
	}
}
