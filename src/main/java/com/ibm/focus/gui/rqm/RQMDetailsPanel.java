package com.ibm.focus.gui.rqm;

import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.gui.utils.GeneralExceptionHandler;
import com.ibm.focus.gui.utils.GraphicalProgressMonitor;
import com.ibm.focus.gui.utils.PreferencesHandler;
import com.ibm.focus.rqm.RQMUtils;
import com.ibm.focus.utils.OperationInterruptedException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A panel for receiving user-name, password and RQM server details from the user 
 */
class RQMDetailsPanel extends JPanel {

  /**
   * A single character, because callers split on it inside a regex character class and strip the
   * trailing one with deleteCharAt.
   */
  static final String PREF_LIST_DELIMITER = "$";

	// Fields for RQM authentication and general details
	private final JTextField rqmServerField = new JTextField(20);
	/**
	 * The initial text is replaced by the saved preference when one exists.
	 */
	private final JTextField rqmPortField = new JTextField("443");
	private final JTextField projectAreaField = new JTextField(20);
	private final JTextField domainField = new JTextField("qm");
	private final JTextField userNameField = new JTextField(20);
  private final JPasswordField userPasswordField = new JPasswordField(20);
	private final JComboBox<String> testPlanField = new JComboBox<String>();
	private Box testPlanFieldBox;
	
	private JButton fetchTPNamesButton;
	private final JDialog parentDialog;
	private final IRQMDetailsPanelListener detailsListener;
  
	/**
	 * Do initialization.
	 * @param parent The Rqm dialog panel containing this panel
	 * @param detailsListener The object that will be notified by updates in RQM connection details
	 */
  RQMDetailsPanel(JDialog parent, IRQMDetailsPanelListener detailsListener) {
    super(new BorderLayout());
    parentDialog = parent;
    // Must be assigned before the fields are created: loading preference text fires the document
    // listeners, which call updateStatus and then detailsListener.
    this.detailsListener = detailsListener;
    Box rqmDetailsPanel = new Box(BoxLayout.Y_AXIS);
    rqmDetailsPanel.add(createLabelBox("Make sure you have authenticated to the firewall", Color.MAGENTA));  //$NON-NLS-1$
    rqmDetailsPanel.add(createLabelBox("Please refer to the help file for concrete examples of how to fill the fields below", Color.MAGENTA)); //$NON-NLS-1$
    // Only the port field raises the port error dialog and only the server field raises the server
    // error dialog, so typing elsewhere does not repeat them.
    rqmDetailsPanel.add(addTextField(rqmServerField, "RQM server:", false, true)); //$NON-NLS-1$
    rqmDetailsPanel.add(addTextField(rqmPortField, "RQM port:", true, false)); //$NON-NLS-1$
    rqmDetailsPanel.add(addTextField(domainField, "Context:", false, false)); //$NON-NLS-1$
    rqmDetailsPanel.add(addTextField(projectAreaField, "Project area:", false, false)); //$NON-NLS-1$
    rqmDetailsPanel.add(addTextField(userNameField, "User name:", false, false));
    rqmDetailsPanel.add(addTextField(userPasswordField, "Password:", false, false));
    testPlanFieldBox = addComboFieldWithFetch(testPlanField, "Test Plan:", false, false); //$NON-NLS-1$
    rqmDetailsPanel.add(testPlanFieldBox);
    rqmDetailsPanel.setBorder(BorderFactory.createTitledBorder("RQM Details")); //$NON-NLS-1$

    JPanel mainPanel = new JPanel(new GridBagLayout());
    GridBagConstraints gbConstraints = new GridBagConstraints();
    gbConstraints.fill = GridBagConstraints.HORIZONTAL;
    gbConstraints.gridwidth = 3;
    gbConstraints.gridx = 0;
    gbConstraints.gridy = 0;
    gbConstraints.weightx = 0.0;
    gbConstraints.weighty = 0.0;
    mainPanel.add(rqmDetailsPanel, gbConstraints);
    add(mainPanel, BorderLayout.WEST);
  }

  /**
   * Create a colored label and add it to a box
   * @param labelText The string to place in the label
   * @param labelColor The required color for the label text
   * @return The box component containing the label
   */
  private Component createLabelBox(String labelText, Color labelColor) {
    Box labelBox = new Box(BoxLayout.X_AXIS);
    JLabel label = new JLabel(labelText);
    label.setForeground(labelColor);
    labelBox.add(label);
    return labelBox;
  }

  /**
   * Add a simple labeled text-field for receiving some information from the user
   * @param field The text-field object
   * @param string The text label of the field
   * @param notifyPort True if a dialog popup error message to the user in case of port text error
   * @param notifyServer True if a dialog popup error message to the user in case of server name error
   */
  private Box addTextField(final JTextField field, String string, final boolean notifyPort, final boolean notifyServer) {
    JLabel labelField = new JLabel(string);
    // The label text is also the preferences key, so changing a label orphans its saved value.
    field.setName(string);
    field.getDocument().addDocumentListener(new DocumentListener() {
      @Override
      public void changedUpdate(DocumentEvent e) {
        updateStatus(notifyPort, notifyServer);
      }
      @Override
      public void insertUpdate(DocumentEvent e) {
        updateStatus(notifyPort, notifyServer);
      }
      @Override
      public void removeUpdate(DocumentEvent e) {
        updateStatus(notifyPort, notifyServer);
      }
    });
    Box fieldBox = new Box(BoxLayout.X_AXIS);
    fieldBox.add(labelField);
    fieldBox.add(field);
    String defaultValue = PreferencesHandler.getValue(string);
    // setText fires the document listener, so updateStatus already runs during construction. At
    // that point testPlanFieldBox and fetchTPNamesButton may still be null.
    if (defaultValue != null)
      field.setText(defaultValue);
    return fieldBox;
  }
  
  /**
   * Add a comb-box field for receiving some information from the user. The field
   * will also contain a "fetch" button for fetching the field values from RQM 
   * @param field The combo-box object
   * @param string The text label of the field
   * @param notifyPort True if a dialog popup error message to the user in case of port text error
   * @param notifyServer True if a dialog popup error message to the user in case of server name error
   */
  private Box addComboFieldWithFetch(JComboBox<String> field, String string,
      final boolean notifyPort, final boolean notifyServer) {
    JLabel labelField = new JLabel(string);
    fetchTPNamesButton = new JButton("Fetch");
    fetchTPNamesButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        (new FetchTestplansThread()).start();
      }
    });
    // Enabled by updateStatus only once the basic details are ready.
    fetchTPNamesButton.setEnabled(false);
    field.setName(string);
    field.addItemListener(new ItemListener() {
      @Override
      public void itemStateChanged(ItemEvent e) {
        updateStatus(notifyPort, notifyServer);
      }
    });
    Box fieldBox = new Box(BoxLayout.X_AXIS);
    fieldBox.add(labelField);
    fieldBox.add(field);
    fieldBox.add(fetchTPNamesButton);
    // Defaults
    final String preferencesKey = string;
    String tpList = PreferencesHandler.getValue(preferencesKey);
    if (tpList != null) {
      // The first saved entry is the selection at save time and is selected again below; the rest
      // are the items. The selection is added only when it is not among them.
      String[] tpNames = tpList.split("[" + PREF_LIST_DELIMITER + "]"); //$NON-NLS-1$ //$NON-NLS-2$
      String defaultValue = tpNames[0];
      for (int i = 1; i < tpNames.length; i++) {
        field.addItem(tpNames[i]);
      }
      if (((DefaultComboBoxModel<String>) field.getModel()).getIndexOf(defaultValue) < 0) {
        field.addItem(defaultValue);
      }
      field.setSelectedItem(defaultValue);
    }
    field.setEditable(true);
    return fieldBox;
  }
	
	/**
	 * Make full details fields visible or invisible
	 * @param enable True if the full details should be visible
	 */
	void enableFullDetails(boolean enable) {
		// Visibility decides whether getRQMDetails sends a test plan, whether updateStatus
		// requires one, and whether savePreferences stores the list.
		testPlanFieldBox.setVisible(enable);
	}

  /**
   * Get the RQM details entered by the user
   * 
   * @return The RQMDetails object
   */
  RQMUtils.RQMDetails getRQMDetails() {
    String testPlan = (String) testPlanField.getSelectedItem();
    if (testPlanFieldBox.isVisible() == false) {
      // With the test plan field hidden, no test plan is sent even if one is selected.
      testPlan = null;
    }
    // Integer.valueOf throws on a non-numeric port. Callers rely on the fetch buttons being
    // enabled only after updateStatus has accepted the port.
    return new RQMUtils.RQMDetails(rqmServerField.getText(), Integer.valueOf(rqmPortField.getText()),
        projectAreaField.getText(), domainField.getText(), userNameField.getText(), 
        String.valueOf(userPasswordField.getPassword()), testPlan);
  }
  
  /** 
	 * Check RQM details validity and report to the listener 
	 * @param notifyPort True if a dialog popup error message should be sent to the user in case of a port text error
	 * @param notifyServer True if a dialog popup error message should be sent to the user in case of a server name error
	 */
	void updateStatus(boolean notifyPort, boolean notifyServer) {
		// Null checks are needed because this runs from listeners fired while the constructor is
		// still building the fields.
		boolean fullMode = ((testPlanFieldBox != null) && testPlanFieldBox.isVisible());
		boolean fullDetailsReady = false;
		boolean basicDetailsReady = false;
		// The trim only tests for blankness. The parse below uses the raw text, so a port with
		// surrounding spaces counts as invalid.
		if (rqmPortField.getText().trim().length() > 0) {
			// Check that port contains a number
			boolean portValid = true;
			try {
				@SuppressWarnings("unused")
        Integer x = Integer.valueOf(rqmPortField.getText());
			}
			catch (NumberFormatException e) {
				portValid = false;
				if (notifyPort) {
					GeneralExceptionHandler.showErrorMessageDialog(this, "Port must contain a numeric value"); //$NON-NLS-1$
				}
			}
			if (portValid && rqmServerField.getText().trim().length() > 0) {
				// Check that server-name isn't numeric (in which case it should be an IP address)
			  boolean serverValid = isServerNameValid(rqmServerField.getText().trim());
				if (!serverValid) {
				 if (notifyServer) {
						GeneralExceptionHandler.showErrorMessageDialog(this, "Server name should not be an IP address"); //$NON-NLS-1$
					} 
				}
				if (serverValid &&
						projectAreaField.getText().trim().length() > 0 &&
						domainField.getText().trim().length() > 0 &&
						userNameField.getText().trim().length() > 0 &&
						(String.valueOf(userPasswordField.getPassword()).trim().length() > 0)) {
				  basicDetailsReady = true;
				}
			}
		}
		// Outside full mode, full readiness equals basic readiness. In full mode it also needs a
		// non-blank test plan.
		if (fullMode == false) {
			fullDetailsReady = basicDetailsReady;
		} else {
			if (basicDetailsReady) {
	      String testPlan = (String) testPlanField.getSelectedItem();
	      if ((testPlan != null) && (testPlan.trim().length() > 0)) {
	        fullDetailsReady = true;
	      }
			}
		}
		if (fetchTPNamesButton != null) {
			fetchTPNamesButton.setEnabled(basicDetailsReady);
		}
		detailsListener.updateBasicDetailsStatus(basicDetailsReady);
		detailsListener.updateFullDetailsStatus(fullDetailsReady);
	}

	// Returns true iff the name doesn't look like an IP address
	private boolean isServerNameValid(String server) {
		final String serverNoDots = server.replace(".", ""); //$NON-NLS-1$ //$NON-NLS-2$
		try {
			@SuppressWarnings("unused")
      Long x = Long.valueOf(serverNoDots);
			return false;
		} catch (NumberFormatException e) {
			return true;
		}
	}

	/**
	 * The password is never written to preferences.
	 */
	void savePreferences() {
		PreferencesHandler.setValue(rqmServerField.getName(), rqmServerField.getText());
		PreferencesHandler.setValue(rqmPortField.getName(), rqmPortField.getText());
		PreferencesHandler.setValue(projectAreaField.getName(), projectAreaField.getText());
		PreferencesHandler.setValue(domainField.getName(), domainField.getText());
		PreferencesHandler.setValue(userNameField.getName(), userNameField.getText());
		if (testPlanFieldBox.isVisible()) {
  		// The selection goes first, followed by every item, matching what addComboFieldWithFetch
  		// reads back as the default.
  		StringBuilder tpListBuilder = new StringBuilder(
  		    new StringBuilder(String.valueOf((String) testPlanField.getSelectedItem()))
  		      .append(PREF_LIST_DELIMITER).toString());
  		for (int i = 0; i < testPlanField.getItemCount(); i++) {
  			tpListBuilder.append(new StringBuilder(String.valueOf((String) testPlanField.getItemAt(i)))
  			  .append(PREF_LIST_DELIMITER).toString());
  		}
  		tpListBuilder.deleteCharAt(tpListBuilder.length() - 1); // Delete last delimiter
  		PreferencesHandler.setValue(testPlanField.getName(), tpListBuilder.toString());
		}
		PreferencesHandler.savePreferences();
	}
	
	
  /**
   * A thread that asynchronously communicates with the RQM server and fetches all the
   * user test plan names associated with this center-panel 
   */
  private class FetchTestplansThread extends Thread {

    private GraphicalProgressMonitor progressListener = null;

    @Override
    public void run() {
      final Cursor saveCursor = RQMDetailsPanel.this.getCursor();
      RQMDetailsPanel.this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
      RQMUtils rqmUtils = null;
      try {
        // Reads the fields as they are when the thread runs.
        rqmUtils = new RQMUtils(getRQMDetails());
        // Display a busy window to the user:
        progressListener = new GraphicalProgressMonitor(RQMDetailsPanel.this, "", "", 10);
        final Set<String> testplans = rqmUtils.readTestPlanNames(progressListener);
        SwingUtilities.invokeLater(new Runnable() {
          @Override
          public void run() {
            // Changing the items fires the item listener, which runs updateStatus again.
            testPlanField.removeAllItems();
            for (String tpName : testplans) {
              testPlanField.addItem(tpName);
            }
            parentDialog.repaint();
            parentDialog.pack();
          }
        });
      } catch (IOException e) {
        GeneralExceptionHandler.showErrorMessageDialog(RQMDetailsPanel.this, "IO exception: "
            + e.getMessage());
      } catch (ErrorMessageException ex) {
        ex.showMessageDialog(RQMDetailsPanel.this);
      } catch (OperationInterruptedException e) {
        // Operation interrupted by user
        JOptionPane.showMessageDialog(RQMDetailsPanel.this,
          String.format("Fetching test plan names from RQM interrupted."));
      } finally {
        // Restores the cursor on success and on every failure path.
        RQMDetailsPanel.this.setCursor(saveCursor);
      }
    }
  }

	/**
	 * Both methods are called on every field change, with the recomputed readiness flags.
	 */
	interface IRQMDetailsPanelListener {
	  /**
	   * Update the status of the basic info dialog fields
	   * @param isReady True if the required dialog fields are filled correctly 
	   */
	  public void updateBasicDetailsStatus(boolean isReady);
	  
	  /**
	   * Update the status of the full info dialog fields
	   * @param isReady True if the required dialog fields are filled correctly
	   */
	  public void updateFullDetailsStatus(boolean isReady);
	}
}
