/*
 * Main application window that loads a test plan CSV together with an ATC mapping file, shows the
 * mapping in an AbstractModelScreen, and saves it back. Only Open and Exit start enabled;
 * openTestplanATC enables Save As, Close and Run once a plan is loaded. Save is turned off after
 * each successful save and turned back on by onATCModelChanged when the model reports an edit.
 * closeATC clears the screen and rebuilds the menus, which puts every item back to its starting
 * state. Closing the window goes through close(), which asks the user before the process exits.
 */
package gui;

import gui.utils.FileDialogUtil;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

import model.ATCModel;
import model.TestPlanATC;

import com.ibm.focus.gui.utils.GeneralExceptionHandler;

/**
 * Registers itself on each loaded TestPlanATC so that model edits can re-enable the Save item.
 */
public class MainFrame extends JFrame implements ATCModel.ATCModelChangeListener {

	/**
	 * Null while no mapping is shown; saveATC does nothing in that state.
	 */
	AbstractModelScreen currentScreen;

	private JFileChooser tpChooser;
	private JFileChooser atcChooser;

	TestPlanATC testPlan = null;

	/**
	 * Starting folders for the two open dialogs, moved to the folder of the last file opened or
	 * saved so the next dialog opens there.
	 */
	private File currentTPDirectory = new File(System.getProperty("user.dir"));
	private File currentATCDirectory = new File(System.getProperty("user.dir"));

	private JMenuItem saveItem;
	private JMenuItem saveAsItem;
	private JMenuItem closeItem;
	private JMenu runMenu;
	private JMenuItem genConcreteTPItem;

	public MainFrame() {
		super(getEmptyTitle());

		atcChooser = new JFileChooser();
		FileDialogUtil.setExtensionFilter(atcChooser, "atc");

		tpChooser = new JFileChooser();
		FileDialogUtil.setExtensionFilter(tpChooser, "csv");

		makeMenu();

		// The window's own close button is routed to close(), so a declined confirmation keeps the
		// window open instead of hiding it.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {

			@Override
			public void windowClosing(WindowEvent e) {
				close();
			};
		});

		// The fixed size set next replaces whatever size pack computed from the empty content.
		pack();
		setSize(1000, 500);
	}

	/** Asks for confirmation and exits the application */
	protected void close() {
		if (!GeneralExceptionHandler.confirm(this, "You are about to exit IBM FOCUS Abstract To Concrete")) {
			return;
		}

		if (!verifySaveATCBeforeClose()) {
			return;
		}

		dispose();
		System.exit(0);
	}

	private void makeMenu() {
		JMenuBar menuBar = new JMenuBar();
		setJMenuBar(menuBar);

		JMenu fileMenu;

		fileMenu = makeMenu("File", KeyEvent.VK_F, true, menuBar);

		makeMenuItem("Open", true, fileMenu, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				openATC();
			}
		});
		// Save, Save As and Close start disabled because no plan is loaded yet; openTestplanATC
		// enables them.
		saveItem = makeMenuItem("Save", false, fileMenu, new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				saveATC();
			}
		});
		saveAsItem = makeMenuItem("Save As", false, fileMenu, new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				saveAsATC();
			}
		});
		closeItem = makeMenuItem("Close", false, fileMenu, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				closeATC();
			}
		});
		fileMenu.addSeparator();
		makeMenuItem("Exit", true, fileMenu, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				close();
			}
		});
		runMenu = makeMenu("Run", KeyEvent.VK_P, false, menuBar);
		genConcreteTPItem = makeMenuItem("Generate Concrete Test Plan", true, runMenu, new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				showConcreteTestPlan();
			}
		});
	}

	protected void saveAsATC() {
		atcChooser.setCurrentDirectory(currentATCDirectory);
		File atcFile = FileDialogUtil.verifySaveDialog(atcChooser, this);
		if (atcFile == null) {
			return;
		}

		// The new file is set on the plan before saveATC runs, so the write goes to the chosen
		// file, and the title shows the name taken from the model.
		testPlan.setFileToSave(atcFile);
		setTitle(testPlan.getATCModelName());
		saveATC();

		// This runs whether or not the write succeeded, because saveATC reports its own
		// IOException and does not rethrow it.
		currentATCDirectory = atcFile.getAbsoluteFile().getParentFile();
	}

	protected void saveATC() {
		if (currentScreen == null) {
			return;
		}

		if (testPlan == null) {
			return;
		}

		Cursor origCursor = getCursor();
		setCursor(new Cursor(Cursor.WAIT_CURSOR));

		try {
			testPlan.save();
			// Save is disabled only after a successful write, so a failed save leaves it enabled
			// for a retry.
			saveItem.setEnabled(false);
		} catch (IOException ex) {
			GeneralExceptionHandler.showErrorMessageDialog(this, "problem writing files: " + ex.getMessage());
		} finally {
			setCursor(origCursor);
		}
	}

	/** close the open ATC mapping but don't close the app */
	protected void closeATC() {
		if (!verifySaveATCBeforeClose()) {
			return;
		}

		getContentPane().removeAll();
		currentScreen = null;

		JMenuBar menuBar = getJMenuBar();
		// The menus are rebuilt instead of re-disabled item by item, and makeMenu reassigns the
		// item fields to the new items with their starting enablement.
		menuBar.removeAll();

		makeMenu();

		setTitle(getEmptyTitle());
		pack();
	}

	private static String getEmptyTitle() {
		return "IBM Functional Coverage Unified Solution - Abstract to Concrete";
	}

	protected void openATC() {
		Cursor origCursor = getCursor();
		setCursor(new Cursor(Cursor.WAIT_CURSOR));

		// The early returns below are inside the try, so the finally block restores the cursor on
		// every path, including cancel.
		try {

			if (!verifySaveATCBeforeClose()) {
				return;
			}

			tpChooser.setDialogTitle("Select a test plan file");
			tpChooser.setCurrentDirectory(currentTPDirectory);
			int returnVal = tpChooser.showOpenDialog(this);
			if (returnVal != JFileChooser.APPROVE_OPTION) {
				return;
			}
			File selectedTPFile = tpChooser.getSelectedFile();

			atcChooser.setDialogTitle("Select an ATC mapping file");
			atcChooser.setCurrentDirectory(currentATCDirectory);
			returnVal = atcChooser.showOpenDialog(this);
			if (returnVal != JFileChooser.APPROVE_OPTION) {
				return;
			}
			File selectedATCFile = atcChooser.getSelectedFile();
			// A name without the suffix gets it appended, for example "plan" becomes "plan.atc";
			// "plan.atc" is returned unchanged.
			selectedATCFile = FileDialogUtil.validateExtension(selectedATCFile, ".atc");

			openTestplanATC(selectedTPFile, selectedATCFile);
		} catch (IOException e) {
			GeneralExceptionHandler.showErrorMessageDialog(this, e.getMessage());
		} finally {

			setCursor(origCursor);
		}
	}

	private boolean verifySaveATCBeforeClose() {
		// No unsaved-changes check is made; closing is always allowed
		return true;
	}

	private void openTestplanATC(File selectedTPFile, File selectedATCFile) throws IOException {

		// If the constructor throws, openATC shows the message and none of the steps below run, so
		// the previously shown screen and directories stay as they were.
		testPlan = new TestPlanATC(selectedTPFile, selectedATCFile);
		testPlan.addATCModelChangeListener(this);

		setTitle(testPlan.getATCModelName());

		closeItem.setEnabled(true);
		// A freshly loaded plan has no unsaved edits, so Save stays off until the first change
		// notification.
		saveItem.setEnabled(false);
		saveAsItem.setEnabled(true);
		runMenu.setEnabled(true);
		genConcreteTPItem.setEnabled(true);

		currentTPDirectory = selectedTPFile.getAbsoluteFile().getParentFile();
		currentATCDirectory = selectedATCFile.getAbsoluteFile().getParentFile();

		currentScreen = new AbstractModelScreen(testPlan.getATCModel(), this);
		// The old content is removed and the new screen added between invalidate and validate, so
		// the layout is recomputed once before pack resizes the window to fit.
		invalidate();
		getContentPane().removeAll();
		getContentPane().add(currentScreen);
		validate();
		pack();
	}

	private JMenu makeMenu(String label, int mnemonic, boolean enabled, JComponent father) {
		JMenu menu = new JMenu(label);
		// Passing -1 leaves the menu without a keyboard mnemonic.
		if (mnemonic != -1) {
			menu.setMnemonic(mnemonic);
		}
		menu.setEnabled(enabled);
		father.add(menu);
		return menu;
	}

	private JMenuItem makeMenuItem(String label, boolean enabled, JMenu father, ActionListener action) {
		JMenuItem item = new JMenuItem(label);
		item.addActionListener(action);
		item.setEnabled(enabled);
		father.add(item);

		return item;
	}

	void showConcreteTestPlan() {
		ConcreteTestPlan testPlanScreen = new ConcreteTestPlan(this, testPlan.getAttributeNames(),
				testPlan.getConcreteTestPlan());
		testPlanScreen.setVisible(true);
	}

	@Override
	public void onATCModelChanged() {
		saveItem.setEnabled(true);
	}
}
