/*
 * Streams stored test rows from a database as tasks for the trace logic inherited from
 * TasksIterator. The constructor opens a DbService and keeps only the model attributes that exist
 * as table columns. It queries those columns into one ResultSet and reads ahead to the first
 * accepted task. next hands out that task and reads ahead again, while hasNext reports whether one
 * is waiting. Each row read can also be written as CSV to a dump file, headed by the model
 * attribute names. dispose flushes that file and releases the database.
 */
package com.ibm.focus.focusData.traces;

import com.ibm.contest.shared.java5.focusutils.StringArrayTask;
import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.focusData.utils.DbAttribute;
import com.ibm.focus.focusData.utils.DbDetails;
import com.ibm.focus.focusData.utils.DbService;
import com.ibm.focus.focusData.utils.Service;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.CartesianProductRestrictions;
import com.ibm.focus.traces.AttributeMask;
import com.ibm.focus.traces.TasksIterator;
import com.ibm.focus.utils.FileUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DBTasksIterator extends TasksIterator {

	private DbService dbService;
	private ResultSet rs;

	private List<String> dbAttributes;
	private AttributeMask dbAttrsMask = null;
	private IteratedTask next;
	/**
	 * Dumping is on whenever the system property focus.dumpDBTrace is set, whatever its value. The
	 * constructor flag can switch dumping on but never off.
	 */
	boolean dumpDBTasks = (System.getProperty("focus.dumpDBTrace") != null);
	public File dbTasksOutFile = null;
	private BufferedWriter dbTasksBW = null;
	
	public DBTasksIterator(CartesianProductModel cpModel, CartesianProductRestrictions restrictions, boolean considerMissingValues, DbDetails dbDetails, File dumpDir, boolean dumpDBTrace) throws ErrorMessageException {
		super(cpModel, restrictions, considerMissingValues);
		

		if(dumpDBTrace){
			dumpDBTasks = true;	
		}
		
		if (dumpDBTasks) {

			// The dump is named after the model plus _dbTasks.csv inside dumpDir. FileWriter is
			// opened without append, so an existing file is replaced.
			dbTasksOutFile = new File(dumpDir,	cpModel.getName() + "_dbTasks.csv");
			try {
				dbTasksBW = new BufferedWriter(new FileWriter(dbTasksOutFile));
				writeDBTaskOrHeader(cpModel.getAttributes().getNames());
			} catch (IOException ioe) {
				// The writer is closed before rethrowing. Either way the reported cause is the
				// original IOException.
				if (dbTasksBW != null){
					try {
						dbTasksBW.close();
					} catch (IOException e) {
						throw new ErrorMessageException("Cannot create DB Task Iterator: ", ioe);
					}
				}
				throw new ErrorMessageException("Cannot create DB Task Iterator: ", ioe);
			}
		}
		

		try {
			dbService = new DbService(dbDetails);

			List<String> modelAttrs = cpModel.getAttributes().getNames();
			// Keeps only names of the form table$column whose table and column exist in the
			// schema, in the model's order.
			dbAttributes = dbService.filterAttributeNamesExistingInDB(modelAttrs);
			
			if (dbAttributes.isEmpty())
				throw new ErrorMessageException("Error reading existing tests from DB. None of the model attributes exist in the DB.");
			// The mask is built only when some model attribute is missing from the database.
			// Otherwise dbAttrsMask stays null.
			if (dbAttributes.size() < modelAttrs.size())
				initMask(modelAttrs);
			rs = dbService.getData(dbAttributes);
		} catch (Service.ServiceException e) {
			// Both failure paths close the dump writer and the service, because the caller never
			// receives an iterator it could dispose.
			releaseOnError();
			throw new ErrorMessageException("Error reading existing tests from DB.", e);
		} catch (ErrorMessageException e) {
			releaseOnError();
			throw e;
		}
		
		// Reading ahead here lets hasNext answer from next before the first call to next.
		getNext();
	}
	
	private void initMask(List<String> modelAttrs){
		// Entry i holds the model index of database attribute i. For example, model [a$x, b$y,
		// c$z] with database [a$x, c$z] gives mask [0, 2] over 3 attributes. indexOf always finds
		// a match because dbAttributes was filtered from modelAttrs.
		int[] newMask = new int[dbAttributes.size()];
		for (int i = 0; i < dbAttributes.size(); i++)
			newMask[i] = modelAttrs.indexOf(dbAttributes.get(i));
		dbAttrsMask = new AttributeMask(newMask,modelAttrs.size());
	}

	private void releaseOnError() {
		if (dbTasksBW != null) {
			try {
				dbTasksBW.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (dbService != null)
			dbService.dispose();
	}

	/**
	 * Reads rows from database until it gets a non null task (that matches constraints).
	 * @throws ErrorMessageException 
	 */
	private void getNext() throws ErrorMessageException {
		// next is cleared first, so running out of rows leaves it null, which hasNext treats as
		// the end.
		next = null;
		try{
			while(rs.next()){
				List<String> taskFields = new ArrayList<String>();
				for (String attrName : dbAttributes) {
					// Values are fetched by column name only, without the table part. For example,
					// orders$qty reads column qty.
					String colName = DbAttribute.getColumnName(attrName);
					String DBValue = rs.getString(colName);
					taskFields.add(DBValue);
				}
				
				// Rows are dumped before handleOneTask runs, so the dump also holds rows that
				// yield no task.
				if (dumpDBTasks && dbTasksBW != null) 
					writeDBTaskOrHeader(taskFields);

				// A null result sends the loop on to the following row. The mask, which may be
				// null, places the database fields among the model's attributes.
				next = handleOneTask(new StringArrayTask(taskFields, false), null, -1, dbAttrsMask);
				if (next != null)	return;
			}
		} catch (SQLException e) {
			throw new ErrorMessageException("Error reading existing tests from DB.", e);
		}
	}
	
	
	/**
	 * Drains the remaining rows into the dump without building tasks, then flushes and closes the
	 * writer. It reads the same rs as getNext, so rows the iterator already consumed are not
	 * written again. Rows are written only when dumping is on.
	 */
	public void DbToFile() throws ErrorMessageException, IOException {
		try{
			while(rs.next()){
				List<String> taskFields = new ArrayList<String>();
				for (String attrName : dbAttributes) {
					String colName = DbAttribute.getColumnName(attrName);
					String DBValue = rs.getString(colName);
					taskFields.add(DBValue);
				}
				
				if (dumpDBTasks && dbTasksBW != null) 
					writeDBTaskOrHeader(taskFields);
			}
			if (dbTasksBW != null) {
				try {
					dbTasksBW.flush();
					dbTasksBW.close();
				} catch (IOException e) {
					// Only the message of the write error is carried into the new IOException.
					throw new IOException("Cannot write DB to file: " + e.getMessage());
				}
			}

			
		} catch (SQLException e) {
			throw new ErrorMessageException("Error creating tests file retrieved from DB.", e);
		}
		
	}
	
	/**
	 * Writes one CSV line: each field goes through FileUtil with false as the last argument,
	 * followed by a newline. On failure the writer is closed and the write error is reported,
	 * unless closing also fails, in which case the close error is reported instead.
	 */
	private void writeDBTaskOrHeader(List<String> taskFields) throws ErrorMessageException {
		try{
			for(String f: taskFields)
				FileUtil.writeCSVFieldDelimited(dbTasksBW, f, false);
			dbTasksBW.newLine();
		} catch (IOException e) {
			if (dbTasksBW!= null){
				try {
					dbTasksBW.close();
				} catch (IOException e1) {
					throw new ErrorMessageException("Cannot write DB task or header: " + e1.getMessage());
				}
			}
			throw new ErrorMessageException("Cannot write DB task or header: " + e.getMessage());
		}		
	}

	@Override
	public boolean hasNext() {
		// Disposes as soon as no task is waiting, so reaching the end of iteration releases the
		// dump file and the database.
		if (next == null)
			dispose();
		if (next != null)
			return true;
		else
			return false;
	}

	@Override
	public IteratedTask next() {
		// The task to return is saved before reading ahead overwrites next. The checked
		// ErrorMessageException is wrapped in a RuntimeException because next cannot declare it.
		IteratedTask ret = next;
		try {
			getNext();
		} catch (ErrorMessageException e) {
			throw new RuntimeException(e);
		}
		return ret;
	}

	@Override
	public boolean differentAttributesEncountered() {
		return false;
	}

	public void dispose() {
		// The writer is flushed and closed only when dumping. The service's dispose releases the
		// DataExplorer that getData left open for rs.
		if (dumpDBTasks && dbTasksBW != null) {
			try {
				dbTasksBW.flush();
				dbTasksBW.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		dbService.dispose();
	}

	@Override
	public AttributeMask getMask() {
		// Returns null when every model attribute was found in the database.
		return dbAttrsMask;
	}

}
