/*
 * Modal dialog holding a DbCredentialsBox and a connect button that is enabled only while the box
 * reports a selection and a password. Connect builds a DbService and reads the columns of every
 * table. On success the dialog closes, and getDbService and getTableToCols return what was read.
 * On failure an error is shown, the service is reset to null and the dialog stays open. Before any
 * successful connect, both getters return null.
 */
package com.ibm.focus.focusData.gui;

import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.focusData.utils.DbDetails;
import com.ibm.focus.focusData.utils.DbService;
import com.ibm.focus.focusData.utils.Service;
import com.ibm.focus.gui.utils.GeneralExceptionHandler;
import com.ibm.focus.gui.utils.UIUtil;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * A simple dialog to ask for db details
 * 
 */
public class DbCredentialsDialog extends UIUtil.CenteredDialog
{
	private final DbCredentialsBox					dbDetailsBox;
	private final JButton							connect				=
							new JButton("connect");
	private DbService								dbService			= null;
	private Map<String, List<Service.ColumnInfo>>	tableToCols;

	public DbCredentialsDialog(String title)
	{
		super(title, true);
		// Being modal, setVisible blocks the caller until dispose, so DatabaseImporterGUI can read
		// getDbService right after showing the dialog.
		setModal(true);

		JPanel buttonsPanel = new JPanel();
		// Starts disabled; the box's listener enables it through updataButtons once isReady is
		// true.
		connect.setEnabled(false);
		buttonsPanel.add(connect);
		connect.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				connect();
			}
		});

		dbDetailsBox = new DbCredentialsBox();

		dbDetailsBox.addDbCredentialsListener(new DbCredentialsBox.DbCredentialsListener()
		{

			@Override
			public void credentialsChanged()
			{
				updataButtons();

			}
		});

		JPanel mainPanel = new JPanel(new BorderLayout());
		mainPanel.add(dbDetailsBox, BorderLayout.NORTH);
		mainPanel.add(buttonsPanel, BorderLayout.SOUTH);

		add(mainPanel);
		pack();
	}

	private void updataButtons()
	{
		connect.setEnabled(dbDetailsBox.isReady());
	}

	/**
	 * @return the connected dbService. null if the dialog was canceled.
	 */
	public DbService getDbService()
	{
		return dbService;
	}

	/**
	 * call after calling getDbService()
	 * 
	 * @return a map from table names to all their columns
	 */
	public Map<String, List<Service.ColumnInfo>> getTableToCols()
	{
		return tableToCols;
	}

	/* closes this dialog, only if "connect" button is enabled: */
	private void connect()
	{
		DbDetails dbDetails;

		try
		{
			// With no entry selected the message is shown and the dialog stays open for another
			// try.
			dbDetails = dbDetailsBox.getDbDetails();
		}
		catch (ErrorMessageException e1)
		{
			GeneralExceptionHandler.showErrorMessageDialog(this, e1.getMessage());
			return;
		}

		/* this might take long, set the wait cursor: */
		final Cursor saveCursor = getCursor();
		// The finally block restores the saved cursor after both success and failure.
		setCursor(new Cursor(Cursor.WAIT_CURSOR));
		try
		{
			dbService = new DbService(dbDetails);
			tableToCols = dbService.getAllDataSourceColumns();
		}
		catch (Service.ServiceException e)
		{
			// Cleared so that a failed attempt leaves no service behind.
			dbService = null;
			GeneralExceptionHandler.showErrorMessageDialog(this, e.getMessage());
			return;
		}
		finally
		{
			setCursor(saveCursor);
		}

		dispose();
	}
}
