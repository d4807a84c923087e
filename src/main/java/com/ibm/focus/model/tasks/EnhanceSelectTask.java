package com.ibm.focus.model.tasks;

import com.ibm.contest.shared.java5.focusutils.RowData;
import com.ibm.contest.shared.java5.focusutils.Task;

/**
 * The enhance selection row data
 * <p>
 * A row holds the file and line of a task together with its selection status,
 * which is either selected or generated. When the selection status is turned on,
 * it is shown as the first value of the row.
 * <p>
 * For this information {@code EnhanceSelectTask} enhance {@code Task}
 */
public class EnhanceSelectTask implements RowData {

	public enum SelectionStatus {
		SELECTED("selected"), 
		GENERATED("generated");
		
		private String selectionStatusStr;

		private SelectionStatus(String str) {
			selectionStatusStr = str;
		}
		
		public String toString() {
			return selectionStatusStr;
		}
	}
	
	SelectionStatus selected;
	

	private boolean isSelectedOn;
	
	private Task task;
	private String fileName; // full path or name of generated
	private int lineNumber;
	/**
	 * Column count is the file name and line number plus the task values, plus one while the
	 * status column is on.
	 */
	int size;

	/**
	 * constructor a new generated enhance selection task
	 * <p>
	 * no file/project is passed but rather "generated"
	 * no line number but rather -1 -- meaning has no line number
	 *
	 * @param task the task that was selected for enhancement selection
	 */
	public EnhanceSelectTask(Task task) {
		this(task, "", -1, SelectionStatus.GENERATED);
	}

	/**
	 * constructor a new enhance selection task
	 *
	 * @param task the task that was selected for enhancement selection
	 * @param fileName the full path project file
	 * @param lineNumber the file line number 
	 * @param selectedStatus indicates if the given values were selected or generated
	 */
	public EnhanceSelectTask(Task task, String fileName, int lineNumber, SelectionStatus selectedStatus) {
		if (task == null) {
			throw new NullPointerException("task may not be null");
		}
		this.fileName = fileName;
		this.lineNumber = lineNumber;
		this.task = task;
		this.size = task.size() + 2;
		this.selected = selectedStatus;
		
		// A generated row always shows the status text as its file name, so the file name passed
		// for it is not kept.
		if (selectedStatus == SelectionStatus.GENERATED) {
			this.fileName = selectedStatus.toString();
		}
		
		this.isSelectedOn = false;
	}

	/**
	 * turns "on" the selection status value, adding it as the first value of the row
	 */
	public void turnOnSelectedValue() {
		// Each call changes size by one without checking the flag, so on and off calls must
		// alternate.
		isSelectedOn = true;
		size++;
	}
	
	/**
	 * turns "off" the selection status value, removing it from the row values
	 */
	public void turnOffSelectedValue() {
		isSelectedOn = false;
		size--;
	}
	
	/**
	 * 
	 * @return the full path to the file
	 */
	public String getFullPathFileName() {
		return fileName;
	}

	/**
	 * 
	 * @return the line Number in which the test requirement resides
	 */
	public int getLineNumber() {
		return lineNumber;
	}

	/**
	 * 
	 * @return the {@code Task} which is an enhanced selection task
	 */
	public Task getTask() {
		return task;
	}

	@Override
	public int hashCode() {
		// fileName must be non-null here, in equals and in getFileName.
		return 2 * task.hashCode() + 3 * lineNumber + 5 * fileName.hashCode();
	}
	
	@Override
	public int size() {
		return size;
	}
	
	public int compareTo(EnhanceSelectTask t) {
		if (t == null) {
			return 1;
		}

		// Rows with fewer columns order first, and a null argument orders before this one.
		if (t.size() < this.size()) {
			return 1;
		}
		if (t.size() > this.size()) {
			return -1;
		}

		for (int i=0; i < this.size(); i++) {
			String val1 = this.getValueAt(i);
			String val2 = t.getValueAt(i);

			if (val1.compareTo(val2) != 0) {
				return val1.compareTo(val2);
			}
		}
		return 0;
	}

	@Override
	public boolean equals(Object object) {
		if (object == null || !(object instanceof EnhanceSelectTask)) {
			return false;
		}
		
		EnhanceSelectTask otherTask = (EnhanceSelectTask) object;

		// Differing hashes are a cheap early reject, because equal tasks, lines and file names
		// always hash alike. Selection status takes no part in equality.
		if (this.hashCode() != otherTask.hashCode()) {
			return false;
		}

		if (otherTask.getTask().compareTo(this.getTask()) != 0) {
			return false;
		}

		if (lineNumber != otherTask.getLineNumber()) {
			return false;
		}

		if (!fileName.equals(otherTask.getFullPathFileName()))	{
			return false;
		}

		return true;
	}


	@Override
	public String getValueAt(int index) {
		
		if (isSelectedOn) {
			return getValueWithSelectionStatus(index);
		}
		
		// Without the status column, 0 is the file name, 1 is the line number and the task values
		// start at 2.
		if (index == 0) {
			return getFileName();
		}
		
		if (index == 1) {
			return String.valueOf(lineNumber);
		}
		
		return task.getValueAt(index - 2);
	}
	
	
	private String getValueWithSelectionStatus(int index) {
		
		// the selection status comes first, before the file name and line number
		
		if (index == 0) {
			return selectedValuesAsString();
		}
		
		if (index == 1) {
			return getFileName();
		}
		
		if (index == 2) {
			return String.valueOf(lineNumber);
		}
		
		return task.getValueAt(index - 3);
	}

	
	public String getFileName() {
		// Keeps the text after the last backslash or slash, so C:\src\A.java and /src/A.java give
		// A.java.
		return fileName.substring(Math.max(fileName.lastIndexOf('\\'), fileName.lastIndexOf('/')) + 1);
	}

	public String getFullPath() {
		return fileName;
	}

	public void setFileName(String fullPathFileName) {
		this.fileName = fullPathFileName;
	}
	
	public void setLineNumber(int lineNumber) {
		this.lineNumber = lineNumber;
	}
	
	public boolean isGenerated() {
		if (selected == SelectionStatus.GENERATED) {
			return true;
		}
		
		return false;
	}
	
	private String selectedValuesAsString() {
		return selected.toString();
	}

	public static SelectionStatus getStatus(String value) {
		// Accepts only the exact lowercase status text. Anything else throws AssertionError, even
		// with assertions disabled.
		if (value.equals(SelectionStatus.SELECTED.toString())) {
			return SelectionStatus.SELECTED;
		}
		
		if (value.equals(SelectionStatus.GENERATED.toString())) {
			return SelectionStatus.GENERATED;
		} 
		
		throw new AssertionError("illegal enhance selection value");
	}
	
	public void setSelectedStatus(boolean isSelected) {
		// Only the status changes. fileName keeps whatever was set before.
		if (isSelected) {
			this.selected = SelectionStatus.SELECTED;
		} else {
			this.selected = SelectionStatus.GENERATED;
		}
	}

	public SelectionStatus getSelected() {
		return selected;
	}
}
