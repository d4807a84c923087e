/*
 * Swing panel for choosing stored database credentials from a combo box and typing a password. New
 * entries are added, and existing ones edited, through a modal inner dialog. Entries are persisted
 * through DbsCredentialsHandler first and only then mirrored in the combo. Every combo selection
 * change and every password edit notifies the registered DbCredentialsListener objects, which call
 * isReady to learn whether an entry is selected and a password has been typed. getDbDetails then
 * joins the selected entry with the typed password. The DbCredentials built by the dialog carry no
 * password.
 */
package com.ibm.focus.focusData.gui;

import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.focusData.utils.DbDetails;
import com.ibm.focus.focusData.utils.DbService;
import com.ibm.focus.focusData.utils.DbsCredentialsHandler;
import com.ibm.focus.focusData.utils.DbsCredentialsHandler.DbCredentials;
import com.ibm.focus.gui.utils.GeneralExceptionHandler;
import com.ibm.focus.gui.utils.UIUtil;
import com.ibm.focus.gui.utils.UIUtil.CenteredDialog;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class DbCredentialsBox extends Box
{
	/**
	 * Loaded once at construction; later adds and edits go through it so they persist.
	 */
	DbsCredentialsHandler							dbCredentialsHandler;
	private final JPasswordField					passwordField				=
									new JPasswordField(20);
	private JComboBox<DbCredentials>				credentialsCombo;
	private List<String>							supportedDBMS;
	private JButton									addCredentials				=
									new JButton("Add Credentials");
	private JButton									editCredentials				=
									new JButton("Edit Credentials");
	private List<DbCredentialsListener>				listeners;

	private static final String						NO_CREDENTIALS				=
							"You need to add Database Credentials";
	

	public DbCredentialsBox()
	{
		super(BoxLayout.Y_AXIS);

		// Fills the DBMS combo of each CredentialsDialog. setFields fails with an AssertionError
		// for any stored entry whose dbms is not in this list.
		supportedDBMS = DbService.getDbmsProviders();

		try
		{
			dbCredentialsHandler = new DbsCredentialsHandler();
		}
		catch (IOException e)
		{
			// A failure to read stored credentials makes constructing the box fail instead of
			// showing an empty list.
			throw new AssertionError(e);
		}

		// With at least one stored entry, the combo starts with the first one selected. With none,
		// the selection is null, which isReady reports as not ready and getDbDetails reports as an
		// error.
		credentialsCombo = new JComboBox<>(getCredentials());
		add(credentialsCombo);

		credentialsCombo.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				selectionChanged();
			}
		});

		// All three document callbacks lead to the same notification, so listeners see each
		// insertion and each deletion in the password.
		passwordField.getDocument().addDocumentListener(new DocumentListener()
		{
			@Override
			public void removeUpdate(DocumentEvent e)
			{
				passwordChanged();
			}

			@Override
			public void insertUpdate(DocumentEvent e)
			{
				passwordChanged();
			}

			@Override
			public void changedUpdate(DocumentEvent e)
			{
				passwordChanged();
			}
		});

		add(addNamedComponent(passwordField, "Password"));

		JPanel buttonsPanel = new JPanel();
		buttonsPanel.add(addCredentials);
		buttonsPanel.add(editCredentials);

		add(buttonsPanel);

		addCredentials.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				addCredentials();
			}
		});

		editCredentials.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				editCredentials();
			}
		});

		listeners = new ArrayList<>();
	}

	private void passwordChanged()
	{
		notifyListeners();
	}

	private void selectionChanged()
	{
		// notify listeners
		notifyListeners();

	}

	private void notifyListeners()
	{
		for (DbCredentialsListener listener : listeners)
		{
			listener.credentialsChanged();
		}
	}

	private void addCredentials()
	{
		// open new Credentials Dialog in "add" mode
		CredentialsDialog credentialsDialog = new CredentialsDialog();
		// A null result means the dialog closed without passing validation in ok, and nothing is
		// stored.
		credentialsDialog.setVisible(true);
		DbCredentials credentials = credentialsDialog.getCredentials();
		if (credentials != null)
		{
			try
			{
				// Storage is updated before the combo. Selecting the new item fires the combo's
				// action listener and so notifies listeners.
				dbCredentialsHandler.addCredentials(credentials);
			}
			catch (IOException e)
			{
				// shouldn't happen
				throw new AssertionError();
			}
			credentialsCombo.addItem(credentials);
			credentialsCombo.setSelectedItem(credentials);
		}
	}

	private void editCredentials()
	{
		// get selected credentials
		DbCredentials selected =
						(DbCredentials) credentialsCombo.getSelectedItem();
		// The index is captured before the dialog opens so that the edited entry goes back into
		// the same slot.
		int selectedIndex = credentialsCombo.getSelectedIndex();
		if (selected == null)
		{
			GeneralExceptionHandler.showErrorMessageDialog(this, NO_CREDENTIALS);
			return;
		}
		// open new credentials dialog with selected credentials
		CredentialsDialog credentialsDialog = new CredentialsDialog(selected);
		credentialsDialog.setVisible(true);
		DbCredentials credentials = credentialsDialog.getCredentials();
		if (credentials != null)
		{
			try
			{
				// The old entry is replaced in storage first. Then the combo item is removed and a
				// new one is inserted at the same index, so the list order is unchanged.
				dbCredentialsHandler.replaceCredentials(selected, credentials);
			}
			catch (IOException e)
			{
				// shouldn't happen
				throw new AssertionError();
			}
			// change combo element to new edited element
			credentialsCombo.removeItemAt(selectedIndex);
			credentialsCombo.insertItemAt(credentials, selectedIndex);
			credentialsCombo.setSelectedItem(credentials);
		}

	}

	private DbCredentials[] getCredentials()
	{
		List<DbCredentials> credentials =
						dbCredentialsHandler.getDbCredentials();
		// Copied into an array because it seeds the combo's constructor.
		DbCredentials[] credentialsArray =
						new DbCredentials[credentials.size()];
		for (int i = 0; i < credentials.size(); i++)
		{
			credentialsArray[i] = credentials.get(i);
		}
		return credentialsArray;
	}

	private String getPassword()
	{
		// An empty field gives an empty string, which isReady treats as not ready.
		return String.valueOf(passwordField.getPassword());
	}

	public DbDetails getDbDetails() throws ErrorMessageException
	{
		DbCredentials selected =
						(DbCredentials) credentialsCombo.getSelectedItem();
		if (selected == null)
		{
			throw new ErrorMessageException(NO_CREDENTIALS);
		}
		String password = getPassword();

		// The port is stored as text. Entries saved through ok have already passed
		// Integer.parseInt, so they convert here. Any other text throws NumberFormatException.
		int port = new Integer(selected.port);

		return new DbDetails(selected.dbms, selected.host, port,
						selected.dbName, selected.userName, password,
						selected.schema, selected.integratedSecurity);

	}

	public boolean isReady()
	{
		// Checks only that an entry is selected and a password is typed. Whether the connection
		// works is found only when connecting.
		if (credentialsCombo.getSelectedItem() == null
						|| getPassword().isEmpty())
		{
			return false;
		}

		return true;
	}

	public void addDbCredentialsListener(DbCredentialsListener listener)
	{
		listeners.add(listener);
	}

	public interface DbCredentialsListener
	{
		public void credentialsChanged();
	}

	/**
	 * Modal form for one credentials entry. credentials stays null unless ok passes every check.
	 * edit decides whether keeping the selected entry's current name is allowed.
	 */
	private class CredentialsDialog extends CenteredDialog
	{
		private final JTextField					nameField				=
										new JTextField(20);
		private final JComboBox<String>				dbmsCombo;
		private final JTextField					hostField				=
										new JTextField(20);
		private final JTextField					portField				=
										new JTextField(20);
		private final JTextField					dbNameField				=
										new JTextField(20);
		private final JTextField					userNameField			=
										new JTextField(20);
		private final JTextField					schemnaNameField		=
										new JTextField(20);

		private final JCheckBox						integratedSecurityField	=
										new JCheckBox("Integrated Security (SQL Server only)");
		private DbCredentials						credentials;
		private boolean								edit;

		private final JButton						ok						=
										new JButton("Ok");

		public CredentialsDialog()
		{
			super("Credentials", true);

			dbmsCombo = new JComboBox<>(supportedDBMS.toArray(new String[supportedDBMS.size()]));

			Box box = new Box(BoxLayout.Y_AXIS);

			box.add(addNamedComponent(nameField, "Credentials Name"));
			box.add(addNamedComponent(dbmsCombo, "DBMS"));
			box.add(addNamedComponent(hostField, "Host"));
			box.add(addNamedComponent(portField, "Port"));
			box.add(addNamedComponent(dbNameField, "Database Name"));
			box.add(addNamedComponent(userNameField, "User Name"));
			box.add(addNamedComponent(schemnaNameField, "Schema Name"));
			box.add(integratedSecurityField);

			// New entries default to integrated security; in edit mode setFields overrides this
			// default.
			integratedSecurityField.setSelected(true);

			JPanel buttonsPanel = new JPanel();
			buttonsPanel.add(ok);
			box.add(buttonsPanel);

			add(box);

			pack();

			ok.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					ok();
				}
			});

			edit = false;
		}

		public CredentialsDialog(DbCredentials credentials)
		{
			// this() builds the empty form, then the stored values are filled in and edit mode is
			// set.
			this();
			setFields(credentials);
			edit = true;
		}

		private void setFields(DbCredentials credentials)
		{
			if (!supportedDBMS.contains(credentials.dbms))
			{
				throw new AssertionError();
			}
			nameField.setText(credentials.name);
			dbmsCombo.setSelectedItem(credentials.dbms);
			hostField.setText(credentials.host);
			portField.setText(credentials.port);
			dbNameField.setText(credentials.dbName);
			userNameField.setText(credentials.userName);
			schemnaNameField.setText(credentials.schema);
			integratedSecurityField.setSelected(credentials.integratedSecurity);
		}

		private void ok()
		{
			String credentialsName = nameField.getText();

			if (credentialsName.isEmpty())
			{
				GeneralExceptionHandler.showErrorMessageDialog(this,
								"Database Credentials Name can't be empty");
				return;
			}

			// Duplicate names are rejected when adding and when editing. In edit mode keeping the
			// current name passes.
			if ((!edit || !credentialsName.equals(
							((DbCredentials) credentialsCombo.getSelectedItem()).name))
							&& getCredentialsNames().contains(credentialsName))
			{
				GeneralExceptionHandler.showErrorMessageDialog(this,
								"Database Credentials Name already exists");
				return;
			}

			try
			{
				// Used only as a check; the text, not the parsed number, is saved. Blank text,
				// letters and values outside the int range are rejected; a leading sign is
				// accepted.
				Integer.parseInt(portField.getText());
			}
			catch (NumberFormatException e)
			{
				GeneralExceptionHandler.showErrorMessageDialog(this,
								"Port must be a number");
				return;
			}

			final String dbms = (String) dbmsCombo.getSelectedItem();
			final String host = hostField.getText();
			final String dbName = dbNameField.getText();
			final String schemaName = schemnaNameField.getText();
			final String userName = userNameField.getText();

			// No password is part of the entry; it is supplied for each connection through the
			// box's password field.
			credentials = new DbCredentials(credentialsName, dbms,
							host, portField.getText(), dbName, userName,
							schemaName, integratedSecurityField.isSelected());

			// Reached only when every check passes. Any failed check returns earlier and leaves
			// the dialog open with credentials unchanged.
			dispose();

		}

		public DbCredentials getCredentials()
		{
			return credentials;
		}

	}

	private static Box addNamedComponent(Component field, String name)
	{
		// Example: "Port" becomes the label "Port : ".
		final String Label = new StringBuilder(name).append(" : ").toString();
		return UIUtil.getLabeledComponent(field, Label);
	}

	/**
	 * Names are read from the handler, not the combo, and ok uses them for its duplicate-name
	 * check.
	 */
	private List<String> getCredentialsNames()
	{
		List<String> credentialsNames = new ArrayList<>();
		for (DbCredentials credentials : dbCredentialsHandler.getDbCredentials())
		{
			credentialsNames.add(credentials.name);
		}
		return credentialsNames;
	}
}
