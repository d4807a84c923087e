/*
 * Keeps a list of files in a Swing list model, shows it in a JList and changes it through Add,
 * Remove and Replace All buttons, where Add picks files with a multi-selection file chooser. Each
 * button handler changes the Data model, resets the enabled state of the delete button and then
 * calls every registered FileSelectionListener. currentDir is shared state: the constructor lists
 * it, the chooser is created lazily to start in it, refreshData resets it, and every approved
 * choice in the chooser updates it. getFiles hands out the model's live list, not a copy.
 */
package com.ibm.focus.gui.utils;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class FileSelectionPanel extends JPanel {
	/**
	 * List model behind the JList; every change to filesList is followed by a matching fire event,
	 * so the view never shows stale rows.
	 */
	public class Data extends javax.swing.AbstractListModel<File> {

		private static final long serialVersionUID = 1L;

		final ArrayList<File> filesList;

		Data(File[] files) {
			// Sorts the caller's array in place, by File's natural pathname order; only the
			// initial contents are sorted, because later additions are appended at the end.
			Arrays.sort(files);
			filesList = new ArrayList<File>(Arrays.asList(files));
		}

		@Override
		public File getElementAt(int index) {
			return filesList.get(index);
		}

		@Override
		public int getSize() {
			return filesList.size();
		}

		/**
		 * Appends only files not already present (File.equals), so duplicates inside one call are
		 * also dropped; the warning is shown at most once per call. Example: list [a], add [a, b,
		 * b] gives one warning and list [a, b], firing interval 1..1.
		 */
		public void add(File[] files) {
			int oldSize = filesList.size();
			boolean showWarning = true;

			for (File file : files) {
				if (filesList.contains(file)) {
					if (showWarning) {
						GeneralExceptionHandler.showWarningMessageDialog(
								FileSelectionPanel.this,
								allreadySelectedWarning);
						showWarning = false;
					}
				} else {
					filesList.add(file);
				}

			}
			int newSize = filesList.size();
			// One event covers all appended rows, from the old size to the new size minus one; it
			// is skipped when nothing was added, so no empty interval is fired.
			if (newSize != oldSize) {
				this.fireIntervalAdded(this, oldSize, newSize - 1);
			}
		}

		/**
		 * Expects indices in ascending order, as JList.getSelectedIndices returns them; each
		 * removal shifts later rows up, so the count of rows already removed is subtracted.
		 * Example: indices [1, 3] on [a, b, c, d] removes b, then row 2 of [a, c, d], which is d.
		 */
		public void delete(int[] indices) {
			if (indices.length == 0)
				return;
			int removedSoFar = 0;
			for (int index : indices) {
				filesList.remove(index - removedSoFar);
				this.fireIntervalRemoved(this, index - removedSoFar,
						index - removedSoFar);
				removedSoFar++;
			}
		}

		void clear() {
			// The size is read before clearing so that the removal event covers the old rows; no
			// event is fired for an empty list.
			int size = filesList.size();
			filesList.clear();
			if (size > 0)
				this.fireIntervalRemoved(this, 0, size - 1);
		}
	}

	String kindOfElements = "files";
	/**
	 * Formatted once when the field is initialised, using the value kindOfElements has at that
	 * point; assigning kindOfElements later does not change the message.
	 */
	String allreadySelectedWarning = String.format(
			"Some of the %s were already selected, adding only new %s",
			kindOfElements, kindOfElements);

	protected final Data data;
	private JFileChooser fileChooser;
	final Box buttonsPanel = new Box(BoxLayout.Y_AXIS);
	final Box topPanel = new Box(BoxLayout.X_AXIS);
	final JButton deleteButton;
	final JList<File> fileTable;
	final JButton addButton;
	private File currentDir;
	
	public JButton getAddButton() {
		return addButton;
	}

	public Box getTopPanel() {
		return topPanel;
	}

	Box getButtonsPanel() {
		return buttonsPanel;
	}

	public FileSelectionPanel(File currentDir) {
		this(currentDir, true);

	}

	/**
	 * initFilesList is overridable and runs inside this constructor, before a subclass's own
	 * fields are set, so an override must not rely on them.
	 */
	public FileSelectionPanel(File currentDir, boolean initFilesList) {
		super(new BorderLayout());

		this.currentDir = currentDir;
		File fileList[];
		if (initFilesList) {
			fileList = initFilesList(currentDir);
		} else {
			fileList = new File[]{};
		}

		this.data = new Data(fileList);
		fileTable = new JList<File>(data);
		addButton = new JButton("Add");
		// The listeners are notified even when the user closes the chooser without choosing; an
		// IOException shows an error and skips both the button update and the notification.
		addButton.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent e) {
				try {
					addFiles();
					deleteButton.setEnabled(fileTable.getSelectedIndices().length > 0);
					for (FileSelectionListener filesSelectionListener : listeners) {
						filesSelectionListener.onSelectionChanged();
					}
				} catch (IOException e1) {
					GeneralExceptionHandler.showErrorMessageDialog(
							FileSelectionPanel.this, String.format(
									"Problem retrieving files: %s",
									e1.getMessage()));

				}
			}
		});

		deleteButton = new JButton("Remove");
		deleteButton.setEnabled(false);
		deleteButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				deleteFiles();
				for (FileSelectionListener fileSelectionListener : listeners) {
					fileSelectionListener.onSelectionChanged();
				}
			}
		});

		final JButton replaceAllButton = new JButton("Replace All");
		// Takes a snapshot before clearing; if the chooser is cancelled or fails, the snapshot is
		// added back in its old order, and no duplicate warning appears because the list is empty
		// at that point.
		replaceAllButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				List<File> files = new ArrayList<File>(data.filesList);
				data.clear();
				boolean added = false;
				try {
					added = addFiles();
				} catch (IOException e1) {
					GeneralExceptionHandler.showErrorMessageDialog(
							FileSelectionPanel.this, String.format(
									"Problem retrieving files: %s",
									e1.getMessage()));
				}
				if (!added) {
					data.add(files.toArray(new File[files.size()]));
				}
				deleteButton
						.setEnabled(fileTable.getSelectedIndices().length > 0);
				//tell listeners about selection change
				for (FileSelectionListener fileSelectionListener : listeners) {
					fileSelectionListener.onSelectionChanged();
				}
				
			}
		});

		// Only ever enables the delete button; disabling happens in deleteFiles and in the Add and
		// Replace All handlers. Events where the value is still adjusting are ignored.
		fileTable.getSelectionModel().addListSelectionListener(
				new ListSelectionListener() {

					@Override
					public void valueChanged(ListSelectionEvent e) {
						if (!e.getValueIsAdjusting()) {
							if (!fileTable.isSelectionEmpty()) {
								deleteButton.setEnabled(true);
							}
						}
					}
				});

		buttonsPanel.add(addButton);
		buttonsPanel.add(deleteButton);
		buttonsPanel.add(replaceAllButton);

		add(new JScrollPane(fileTable), BorderLayout.CENTER);
		add(buttonsPanel, BorderLayout.WEST);

	}

	/**
	 * Returns every entry of currentDir, including subdirectories, and Data sorts them. A null
	 * directory gives an empty array; when listFiles returns null (not a directory, or an I/O
	 * error) an error dialog is shown and the result is also empty.
	 */
	protected File[] initFilesList(File currentDir) {
		File[] fileList = new File[]{};
		if (currentDir != null) {
			fileList = currentDir.listFiles();
			if (fileList == null) {
				GeneralExceptionHandler
						.showErrorMessageDialog(this,
								"IO error while accessing direcotry "
										+ currentDir);
				fileList = new File[]{};

			}
		}
		return fileList;
	}

	/**
	 * Builds one chooser and reuses it, so it keeps its last directory between dialogs.
	 */
	protected JFileChooser createFileChooser() {
		if (fileChooser == null) {
			fileChooser = new JFileChooser(currentDir);
			fileChooser.setApproveButtonText("Choose");
			fileChooser.setMultiSelectionEnabled(true);
		}

		return fileChooser;
	}

	/**
	 * A non-directory is rejected before any state changes, while null is accepted. Only the start
	 * directory for later choices changes; the files already listed stay.
	 */
	public void refreshData(File dirForRefresh) throws IOException {
		if (dirForRefresh != null && !dirForRefresh.isDirectory()) {
			throw new IOException("invalid directory: " + dirForRefresh);
		}
		currentDir = dirForRefresh;
		if (fileChooser != null) {
			fileChooser.setCurrentDirectory(dirForRefresh);
		}

	}

	public void displayTitle(String title) {
		setBorder(BorderFactory.createTitledBorder(title));
	}

	/**
	 * The live model list: changing it directly fires no model events, so the JList is not told.
	 */
	public List<File> getFiles() {
		return this.data.filesList;
	}

	public void addTopPanel() {
		add(getTopPanel(), BorderLayout.NORTH);
	}

	public void removeTopPanel() {
		remove(getTopPanel());
	}

	/**
	 * Returns false only when the chooser was not approved; it returns true even if every chosen
	 * file was already listed.
	 */
	boolean addFiles() throws java.io.IOException {
		File files[] = retrieveFiles();
		if (files == null)
			return false;
		addFiles(files);
		return true;
	}

	void addFiles(File[] files) {
		data.add(files);
	}

	protected File[] retrieveFiles() throws java.io.IOException {
		createFileChooser();

		//let the user choose the files
		int returnVal = fileChooser.showOpenDialog(FileSelectionPanel.this);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			// The directory to remember is the selected file itself when that is a directory, and
			// otherwise the folder the chooser is showing.
			currentDir = fileChooser.getSelectedFile();
			if (!currentDir.isDirectory()) {
				currentDir = fileChooser.getCurrentDirectory();
			}
			File files[] = fileChooser.getSelectedFiles();
			return files;
		} else {
			return null;

		}

	}

	private void deleteFiles() {
		int indices[] = fileTable.getSelectedIndices();

		data.delete(indices);

		// After a removal the button stays disabled until the selection listener sees a new,
		// non-empty selection.
		deleteButton.setEnabled(false);

	}

	/**
	 * Notified in the order they were registered; there is no way to remove a listener, and one
	 * added twice is called twice.
	 */
	final ArrayList<FileSelectionListener> listeners = new ArrayList<FileSelectionListener>();

	public void addFileSelectionListener(
			FileSelectionListener fileSelectionListener) {
		listeners.add(fileSelectionListener);
	}

	public File getCurrentDir() {
		return currentDir;
	}
}
