package com.ibm.focus.gui.reports;

import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.focusData.gui.DbCredentialsBox;
import com.ibm.focus.focusData.utils.DbDetails;
import com.ibm.focus.gui.utils.FileSelectionListener;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;

/**
 * GUI component for selection of existing tests report parameters: either select files, or select existing trace DB.
 *
 *
 * @see DbCredentialsBox
 * @see TraceSelectionPanel
 *
 */
@SuppressWarnings("serial")
public class ExistingTestsBox extends Box {
    private TraceSelectionPanel traceSelectionPanel;
    private JRadioButton selectFilesButton;
    private JRadioButton selectDBButton;
    private DbCredentialsBox dbSelectionPanel;

    /**
     * Listeners are notified in the order added and cannot be removed; a listener added twice is
     * notified twice.
     */
    private List<TraceSelectionListener> listeners = new ArrayList<ExistingTestsBox.TraceSelectionListener>();

    /** constructor. */
    public ExistingTestsBox(File defaultTracesFolder) {
        super(BoxLayout.Y_AXIS);

        // Trace selection
        traceSelectionPanel = new TraceSelectionPanel(defaultTracesFolder, false, false,
                Collections.singleton(".csv"), "csv files");
        traceSelectionPanel.addFileSelectionListener(new FileSelectionListener() {

            @Override
            public void onSelectionChanged() {
                notifyListeners();
            }
        });

        ButtonGroup filesOrDBGroup = new ButtonGroup();
        selectFilesButton = new JRadioButton("Traces from Files");
        selectDBButton = new JRadioButton("Trace from Database");

        filesOrDBGroup.add(selectFilesButton);
        filesOrDBGroup.add(selectDBButton);

        // Files mode is the default, matching the database panel starting disabled.
        selectFilesButton.setSelected(true);
        selectDBButton.setSelected(false);

        selectFilesButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // dbSelectionPanel is assigned later in the constructor. This listener runs only
                // on a later click, when the panel already exists.
                dbSelectionPanel.setEnabled(false);
                traceSelectionPanel.setEnabled(true);
                // Every mode switch notifies listeners so they can re-check traceSelectionReady.
                notifyListeners();
            }
        });

        selectDBButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dbSelectionPanel.setEnabled(true);
                traceSelectionPanel.setEnabled(false);
                notifyListeners();
            }
        });

        add(selectFilesButton);
        add(traceSelectionPanel);

        add(selectDBButton);

        // The database panel's own changes also notify listeners, in either mode.
        dbSelectionPanel = new DbCredentialsBox();
        dbSelectionPanel.addDbCredentialsListener(new DbCredentialsBox.DbCredentialsListener() {

            @Override
            public void credentialsChanged() {
                notifyListeners();
            }
        });
        dbSelectionPanel.setBorder(BorderFactory.createTitledBorder("Select Database"));
        dbSelectionPanel.setEnabled(false);
        add(dbSelectionPanel);
    }

    /** notify listeners that selection has changed. */
    protected void notifyListeners() {
        for (TraceSelectionListener listener : listeners) {
            listener.traceSelectionChanged();
        }
    }

    /** @return true if traces should be picked from files, from panel (or not, if picking from database).*/
    public boolean isTraceFromFiles() {
        return selectFilesButton.isSelected();
    }

    /** get list of trace files.
     * @return list of trace files selected (if picking traces from files), or empty list.
     */
    public List<File> getTraceFiles() {
        // In database mode this returns an empty list even if files were chosen in the panel.
        if (selectFilesButton.isSelected()) {
            return traceSelectionPanel.getFiles();
        } else {
            return Collections.emptyList();
        }
    }

    /** @return true if traces should be picked from DB, from panel (or not, if picking from files).*/
    public boolean isTraceFromDB() {
        return selectDBButton.isSelected();
    }

    /**
     * get db details selected for trace selection from DB (or null, if not picking traces from DB).
     * @return the dbDetails selected (or null if not selecting from DB)
     * @throws ErrorMessageException
     *             if the db details cannot be obtained.
     */
    public DbDetails getDbDetails() throws ErrorMessageException {
        // Returns null both in files mode and when the database panel is not ready; callers must
        // handle null.
        if (selectDBButton.isSelected() && dbSelectionPanel.isReady()) {
            return dbSelectionPanel.getDbDetails();
        } else {
            return null;
        }
    }

    /** @return true if existing tests selection is ready (i.e. either file selection non-empty or db details are valid).*/
    public boolean traceSelectionReady() {
        // Files mode is ready only with at least one file; database mode defers to the credentials
        // panel.
        if (selectFilesButton.isSelected()) {
            return !traceSelectionPanel.getFiles().isEmpty();
        } else {
            return dbSelectionPanel.isReady();
        }
    }

    /** add existing tests selection listener.
     * @param listener
     *            selection listener to be added.
     */
    public void addTraceSelectionListener(TraceSelectionListener listener) {
        listeners.add(listener);
    }

    /** listener interface for notification of trace selection changes. */
    public static interface TraceSelectionListener {
        /** notification that selection has changed. */
        public void traceSelectionChanged();
    }

}
