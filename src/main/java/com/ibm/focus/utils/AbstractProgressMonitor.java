package com.ibm.focus.utils;

/**
 * This class is an abstract implementation of the {@link IProgressListener} contract.
 * 
 */
public abstract class AbstractProgressMonitor implements IProgressListener {
	/** Defines the update pace of the progress monitor */
	private int updatePace = 1;

	/** Defines the type of the progress monitor */
	private boolean displayProgressAsPercent = true;

	/** The maximum progress amount. Default = 0 */
	private int maxValue = 0;
	/**
	 * The note that describes the task Default = ""
	 */
	private String note = "";

	/**
	 * Set only by the constructors; the no-argument constructor leaves it empty and nothing here
	 * changes it afterwards.
	 */
	private String message = "";

	/**
	 * The current progress amount. Not the percentage. Between 0 and maxValue
	 */
	private int currentProgressLevel = 0;

	/**
	 * Checks that the value of the input is in the legal range (between 0 and INT_MAX). If not sets
	 * the value to be INT_MAX. Throws an AssertionError if the input is negative
	 * 
	 * @param max - the number in question
	 * @return - the fixed value
	 */
	private int checkValueAndFixIfNeeded(long max) {
		// Thrown explicitly, so negative values fail even when assertions are disabled; values at
		// or above Integer.MAX_VALUE clamp, e.g. 3,000,000,000 becomes 2,147,483,647.
		if (max < 0)
			throw new AssertionError("Montior progress is assumed to be >= 0");
		int legalValue = (max < Integer.MAX_VALUE) ? (int) max : Integer.MAX_VALUE;
		return legalValue;
	}

	/**
	 * Default constructor - initializes the max value to 0 and sets displayProgressAsPrecentage to be true.
	 */
	protected AbstractProgressMonitor() {
	}

	/**
	 * Constructor - sets the message to be message, the note to be the input note and the max value to the input max
	 * value
	 * 
	 * @param message - the message
	 * @param note - the note
	 * @param max - the max value
	 */
	protected AbstractProgressMonitor(String message, String note, long max) {
		maxValue = checkValueAndFixIfNeeded(max);
		this.note = note;
		this.message = message;
	}

	/**
	 * Constructor - refreshes the progress monitor by setting the message to be message and the note to be the input
	 * note, the max value to the input max value and the progress monitor type according to the input display in
	 * percentage boolean.
	 * 
	 * @param message - the message
	 * @param note - the note
	 * @param max - the max value to the input max
	 * @param displayInPrecentage - show the progress monitor in percentage
	 */
	protected AbstractProgressMonitor(String message, String note, long max, boolean displayInPrecentage) {
		this(message, note, max);
		displayProgressAsPercent = displayInPrecentage;
	}

	/**
	 * Constructor - refreshes the progress monitor by setting the message to be message and the note to be the input
	 * note, the max value to the input max value, the progress monitor type according to the input display in
	 * percentage boolean and the update pace to be updatePace. The update pace will be used to reduce a possible large
	 * amount of operations on the amount of data in input. Thus, the refresh method will only update the progress once
	 * every updatePace calls (it will ignore calls which are not multiples of updatePace)
	 * 
	 * @param message - the message
	 * @param note - the note
	 * @param max - the max value to the input max
	 * @param displayInPrecentage - show the progress monitor in percentage
	 * @param updatePace - the number of calls before the progress monitor will be updated (used to avoid large amount
	 *        of calls)
	 */
	protected AbstractProgressMonitor(String message, String note, long max, boolean displayInPrecentage,
									  int updatePace) {
		this(message, note, max, displayInPrecentage);
		// The pace is used as a modulo divisor, so it must be positive; zero makes the first
		// progress update throw ArithmeticException.
		this.updatePace = updatePace;
	}

	/**
	 * Updates the progress bar current level by calculating the percentage of the current progress out of the overall
	 * progress and assigning the result to the progress bar. Updates the note as well.
	 * 
	 * @param currentProgress the progress of the operation so far
	 * @param newNote The note to update in case of null we will calc the note locally
	 */
	private void updateCurrentProgressLevel(long currentProgress, String newNote) {
		// Runs before the percent branch, so a negative currentProgress throws in both display
		// modes.
		int progress = checkValueAndFixIfNeeded(currentProgress);
		if (displayProgressAsPercent) {
			// Example: 37 out of a maximum of 200 gives 18.5, which rounds to 19.
			double progPercent = (getMaximum() == 0) ? 0 : ((double) currentProgress / (double) getMaximum()) * 100;
			progress = (int) Math.round(progPercent);
		}
		// Make sure we are not exceeding the maximum progress level
		int maxLevel = displayProgressAsPercent ? 100 : getMaximum();
		if (progress > maxLevel) {
			progress = maxLevel;
		}

		currentProgressLevel = progress;
		// onProgressUpdated(long) passes an empty string, not null, so that path sets an empty
		// note rather than a generated one.
		if (newNote != null) {
			setNote(newNote);
		} else {
			if (displayProgressAsPercent) {
				setNote("Completed " + progress + "%");
			} else {
				// Reports the raw count, e.g. "Completed 40 out of 200".
				setNote(String.format("Completed %d out of %d", currentProgress, getMaximum()));
			}

		}
	}

	/**
	 * Checks whether the current progress should be updated now, according to the defined update pace. The update pace
	 * will be used to reduce a possible large amount of operations on the amount of data in input. Thus, the refresh
	 * method will only update the progress once every updatePace calls (it will ignore calls which are not multiples
	 * of updatePace)
	 * 
	 * @param currentProgress - an int representing the current progress.
	 * @return true only if the progress monitor should be displayed now
	 */
	private boolean shouldBeUpdatedNowAccordingToPace(long currentProgress) {

		// With a pace of 10, progress 10, 20 and 30 update the level and 15 does not; 0 always
		// updates.
		if (currentProgress % updatePace == 0)
			return true;

		return false;
	}

	/**
	 * @see com.ibm.focus.utils.IProgressListener#onProgressUpdated(long)
	 */
	@Override
	public void onProgressUpdated(long currentProgress) {
		onProgressUpdated(currentProgress, "");

	}

	/**
	 * {@inheritDoc}
	 * 
	 * @param newNote - the new note
	 */
	@Override
	public void onProgressUpdated(long currentProgress, String newNote) {
		if (shouldBeUpdatedNowAccordingToPace(currentProgress)) {
			updateCurrentProgressLevel(currentProgress, newNote);
		}
	}

	/**
	 * @see com.ibm.focus.utils.IProgressListener#onMaximumUpdated(long)
	 */
	@Override
	public void onMaximumUpdated(long maximumProgressValue) {
		// Only the maximum changes; the current level stays as it is until the next paced update.
		maxValue = checkValueAndFixIfNeeded(maximumProgressValue);

	}

	/**
	 * @return the maxValue
	 */
	@Override
	public int getMaximum() {
		return maxValue;
	}

	/**
	 * @return the currentProgressLevel
	 */
	@Override
	public int getCurrentProgressLevel() {
		return currentProgressLevel;
	}

	/**
	 * An abstract method which navigates between the monitor types and closes them appropriately when the task is
	 * completed. Subclasses should implement this method appropriately.
	 */
	@Override
	public abstract void onCompletion();

	/**
	 * Sets the note to be the input note
	 * 
	 * @see com.ibm.focus.utils.IProgressListener#onNoteUpdated(java.lang.String)
	 */
	@Override
	public void onNoteUpdated(String newNote) {
		setNote(newNote);

	}

	/**
	 * @param note the note to set
	 */
	protected void setNote(String note) {
		this.note = note;
	}

	/**
	 * @return the note
	 */
	public String getNote() {
		return note;
	}

	/**
	 * @return the message
	 */
	public String getMessage() {
		return message;
	}

	/** @return true if canceled */
	@Override
	public abstract boolean isCanceled();

	/**
	 * Refreshes the progress monitor by setting the max value to max value according to the input.
	 * 
	 * @param max - the maximum progress amount
	 * @param displayProgressAsPercentage - whether the progress is displayed in percent (not used here)
	 * @see com.ibm.focus.utils.IProgressListener#onRefresh(long, boolean)
	 */
	@Override
	public void onRefresh(long max, boolean displayProgressAsPercentage) {
		// Same range rule as checkValueAndFixIfNeeded; the display flag is ignored and the current
		// level is left unchanged.
		if (max < 0)
			throw new AssertionError("Montior max values is assumed to be >= 0");
		int maxProgress = (max < Integer.MAX_VALUE) ? (int) max : Integer.MAX_VALUE;

		maxValue = maxProgress;

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public abstract void onRefresh(String message, String note, long maxValue);

	/**
	 * {@inheritDoc}
	 */
	@Override
	public abstract void onRefresh(String message, String note, long maxValue, boolean displayInPercentage);

}
