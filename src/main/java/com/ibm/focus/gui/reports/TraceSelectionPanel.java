/*
 * Lets the user pick trace files through a file chooser, and expands chosen directories into their
 * matching files when the "all supported files" box is ticked. createFileChooser builds the
 * chooser and wires the two accessory checkboxes. retrieveFiles shows the chooser and turns the
 * choice into a file array, while initFilesList and refreshData fill the panel's list from a
 * directory through TraceFileFilter. The filters and description set by the constructors decide
 * both the chooser's file filter and the extensions used when expanding directories; null filters
 * fall back to TraceFileFilter and "trace".
 */
package com.ibm.focus.gui.reports;

import com.ibm.contest.shared.FileUtilities;
import com.ibm.focus.gui.utils.FileDialogUtil;
import com.ibm.focus.gui.utils.FileSelectionPanel;
import com.ibm.focus.gui.utils.GeneralExceptionHandler;
import com.ibm.focus.gui.utils.TraceFileFilter;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;

/**
 * A panel that supports selection of a set of trace files.
 * The user can choose to add all the trace files in a given folder to those
 * selected (optionally including files in the folder's subfolders).
 */

public class TraceSelectionPanel extends FileSelectionPanel
{
	/**
	 * Both checkboxes are fields that outlive each chooser, so every call to createFileChooser
	 * puts them into a new Box that becomes the new chooser's accessory.
	 */
	private final JCheckBox fileChooserAllFilesInThisFolderCheckBox = new JCheckBox("all supported files in this directory");
	private final JCheckBox fileChooserSubFoldersCheckBox = new JCheckBox("also in subdirectories");    
	/**
	 * Tick state given to the all-files box each time a chooser is created.
	 */
	private final boolean allCheckButtonSelected; 

	private Set<String> filters;
	private String description;
	/**
	 * The listener currently attached to the shared all-files box, kept so the next
	 * createFileChooser can detach it before adding its own; otherwise the listeners of earlier
	 * choosers would fire as well.
	 */
	private ItemListener allFilesListener;
	
	public TraceSelectionPanel(File traceDir) {
		this(traceDir, false);
	}
	
	public TraceSelectionPanel(File traceDir, boolean allCheckButtonSelected) {
		this(traceDir, allCheckButtonSelected, true);
	}

	/**
	 * Package-private variant that fixes the extensions to {"trace"} and the description to "trace
	 * files"; initData is passed on to the superclass.
	 */
	TraceSelectionPanel(File traceDir, boolean allCheckButtonSelected, boolean initData) {
		super(traceDir,initData);
        assert traceDir != null;
        this.allCheckButtonSelected = allCheckButtonSelected;
		displayTitle("Selected files"); // TODO : i18n
		this.filters = new HashSet<String>(Arrays.asList("trace"));
		this.description = "trace files";
	}
	
	/**
	 * filters may be null, in which case the chooser uses TraceFileFilter and directory expansion
	 * uses "trace".
	 */
	public TraceSelectionPanel(File traceDir, boolean allCheckButtonSelected, boolean initData, Set<String> filters, String description) {
		super(traceDir,initData);
        assert traceDir != null;
        this.allCheckButtonSelected = allCheckButtonSelected;
		displayTitle("Selected files"); // TODO : i18n
		this.filters = filters;
		this.description = description;
	}

	@Override
	protected File[] initFilesList(File currentDir) {
		
		// A null directory gives an empty list rather than an error.
		File[] fileList = new File[0]; 
		if (currentDir != null) {
			fileList = currentDir.listFiles(new TraceFileFilter(false));
			// listFiles returns null instead of throwing on an IO failure; here the error is shown
			// in a dialog and an empty list is returned, whereas refreshData throws instead.
			if (fileList == null) { // IO error occurred
				GeneralExceptionHandler.showErrorMessageDialog(TraceSelectionPanel.this, 
						"IO error while accessing directory " + currentDir);
				fileList = new File[0];					
			}
		}
		return fileList;		
	}

	@Override
	protected JFileChooser createFileChooser() {
		final JFileChooser traceFileChooser = super.createFileChooser();
		
		Box fileChooserOptions = new Box(BoxLayout.Y_AXIS);
		fileChooserOptions.add(fileChooserAllFilesInThisFolderCheckBox);
		fileChooserOptions.add(fileChooserSubFoldersCheckBox);
		if (allFilesListener != null) {
			fileChooserAllFilesInThisFolderCheckBox.removeItemListener(allFilesListener);
		}
		// Ticking the box switches the chooser to directories and enables the subfolder box;
		// unticking it restores the files-only defaults.
		allFilesListener = new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (fileChooserAllFilesInThisFolderCheckBox.isSelected()) {
					fileChooserSubFoldersCheckBox.setEnabled(true);
					traceFileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
					traceFileChooser.setDialogTitle("Select supported file directory");
				} else {
					setTraceFileChooserDefaultSettings();
				}
			}
        };
		fileChooserAllFilesInThisFolderCheckBox.addItemListener(allFilesListener);
		traceFileChooser.setAccessory(fileChooserOptions);
		setTraceFileChooserDefaultSettings();
		// Set after the listener is attached, so when this changes the box's state the listener
		// applies the matching mode; for example, true switches the chooser to directory
		// selection.
		fileChooserAllFilesInThisFolderCheckBox.setSelected(allCheckButtonSelected);
		
		return traceFileChooser;
	}

	/**
	 * Unticks and disables the subfolder box, which only matters for directory expansion. It then
	 * sets the chooser from super.createFileChooser to single files and replaces its filters with
	 * TraceFileFilter(true), or with ExtensionFileFilters built from filters and description.
	 */
	private void setTraceFileChooserDefaultSettings() {
		JFileChooser traceFileChooser = super.createFileChooser();
		fileChooserSubFoldersCheckBox.setSelected(false);
		fileChooserSubFoldersCheckBox.setEnabled(false);
		traceFileChooser.setAcceptAllFileFilterUsed(false);
		traceFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		traceFileChooser.resetChoosableFileFilters();
		if (filters == null) {
			traceFileChooser.setFileFilter(new TraceFileFilter(true));
		} else {
			traceFileChooser.setFileFilter(new FileDialogUtil.ExtensionFileFilters(new ArrayList<String>(filters), description));
		}
		traceFileChooser.setDialogTitle("Select files");
	}

    @Override
    public void refreshData(File dirForRefresh) throws IOException {
        // Removes every current entry by passing all indices from 0 to size-1 to delete; with an
        // empty list the delete call is skipped.
        int dataSize = data.getSize();
        int[] indices = new int[dataSize];
        if (dataSize > 0) {
            for(int i = 0; i < dataSize; i++) {
                indices[i] = i;
            }
            data.delete(indices);
        }
        File[] fileList = dirForRefresh.listFiles(new TraceFileFilter(false));        
        // Unlike initFilesList, an unreadable directory is reported to the caller as an
        // IOException, and by then the old entries have already been removed.
        if (fileList == null) { // IO error occurred
            throw new IOException("IO error while accessing directory " + dirForRefresh);                    
        } 
        data.add(fileList);
        super.refreshData(dirForRefresh);       
    }

	/**
	 * Retrieves files from the Trace directory.
	 * @throws IOException
	 */
	@Override
	protected File[] retrieveFiles() throws IOException {
		// A fresh chooser is built on each call, so the accessory boxes and the listener are
		// rewired to it.
		JFileChooser traceFileChooser = createFileChooser();
		int returnVal = traceFileChooser.showOpenDialog(TraceSelectionPanel.this);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			File[] selected = traceFileChooser.getSelectedFiles();
			ArrayList<File> traceFiles = new ArrayList<File>();
			// With "all files" ticked, each selected directory is expanded through getFilesInDir
			// with the configured extensions ("trace" if none), recursing only if the subfolder
			// box is ticked. Plain files are kept as chosen.
			if (fileChooserAllFilesInThisFolderCheckBox.isSelected()) {
				// getFilesInDir adds the dot itself, while the configured extensions may start with one.
				Set<String> suffixes = new HashSet<String>();
				for (String filter : filters != null ? filters : Collections.singleton("trace")) {
					suffixes.add(filter.startsWith(".") ? filter.substring(1) : filter);
				}
				for (File file : selected) {
					if (file.isDirectory()) {
						Set<String> NO_NAME_SPEC = Collections.emptySet();
						FileUtilities.getFilesInDir(file, fileChooserSubFoldersCheckBox.isSelected(), NO_NAME_SPEC, suffixes, traceFiles);
					} else {
						traceFiles.add(file);
					}
				}
				return traceFiles.toArray(new File[traceFiles.size()]);
			}
			else {
				return selected;
			}
	    }
		else {
			// Null, not an empty array, signals that the dialog was cancelled or closed.
			return null;
		}
	}

}
