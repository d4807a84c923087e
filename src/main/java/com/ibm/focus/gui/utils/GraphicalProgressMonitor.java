package com.ibm.focus.gui.utils;

import com.ibm.focus.utils.AbstractProgressMonitor;

import java.awt.Component;

import javax.swing.ProgressMonitor;

/**
 * Progress monitor for graphical actions, backed by a Swing ProgressMonitor.
 * A null component makes the monitor headless.
 */
public final class GraphicalProgressMonitor extends AbstractProgressMonitor {

	/**
	 * Constant that represent what is the minimal time in milli seconds between
	 * frames update.
	 */
	private final long timeBetweenFramesInMilliSeconds = 50;

	/*
	 * Time in milli seconds before the progress dialog pops up.
	 */
	private final int milliToPoP = 50;

	/**
	 * The generic progress monitor.
	 */
	private ProgressMonitor progressMonitor = null; // null ==> Headless

	/**
	 * The GUI component.
	 */
	private Component component = null;

	/**
	 * Does this is huge range type.
	 */
	private boolean isHugeRange = false;

	/**
	 * The time of the last frame update. In milliSeconds.
	 */
	private long timeOfLastUpdate = 0;

	/**
	 * Creates a new GraphicalProgressMonitor.
	 * 
	 * @param component
	 *            The Component instance.
	 */
	public GraphicalProgressMonitor(final Component component) {
		super();

		this.component = component;
		this.timeOfLastUpdate = 0;
	}

	/**
	 * Creates a new GraphicalProgressMonitor.
	 * 
	 * @param component
	 *            The Component instance.
	 * @param message
	 *            The message to display at construction.
	 * @param intialNote
	 *            The initial note string to display.
	 * @param max
	 *            The maximum for progress monitoring
	 * @param displayProgressAsPercent
	 *            Is the progress range is percent
	 * @param monitorUpdateIntervals
	 *            The update pace of the monitor
	 */
	public GraphicalProgressMonitor(final Component component,
			final String message, final String intialNote, final long max,
			final boolean displayProgressAsPercent,
			final int monitorUpdateIntervals) {
		super(message, intialNote, max, displayProgressAsPercent,
				monitorUpdateIntervals);

		if (component != null) // null ==> Headless
		{
			this.progressMonitor = new ProgressMonitor(component, message,
					intialNote, 0, super.getMaximum());
			// With zero decide time and a 50 ms popup time, the dialog shows about 50 ms after the
			// first progress update.
			this.progressMonitor.setMillisToDecideToPopup(0);
			this.progressMonitor.setMillisToPopup(milliToPoP);
		}

		// Ranges above Integer.MAX_VALUE are treated specially in onProgressUpdated.
		this.isHugeRange = (max > Integer.MAX_VALUE);

		this.component = component;
		this.timeOfLastUpdate = 0;
	}

	/**
	 * Creates a new GraphicalProgressMonitor.
	 * 
	 * @param component
	 *            The Component instance.
	 * @param message
	 *            The message to display at construction.
	 * @param intialNote
	 *            The initial note string to display.
	 * @param max
	 *            The maximum for progress monitoring
	 * @param displayProgressAsPercent
	 *            Is the progress range is percent
	 */
	public GraphicalProgressMonitor(final Component component,
			final String message, final String intialNote, final long max,
			final boolean displayProgressAsPercent) {
		this(component, message, intialNote, max, displayProgressAsPercent, 1);
	}

	/**
	 * Creates a new GraphicalProgressMonitor.
	 * 
	 * @param component
	 *            The Component instance.
	 * @param message
	 *            The message to display at construction.
	 * @param intialNote
	 *            The initial note string to display.
	 * @param max
	 *            The maximum for progress monitoring
	 */
	public GraphicalProgressMonitor(final Component component,
			final String message, final String intialNote, final long max) {
		this(component, message, intialNote, max, false, 1);
		this.isHugeRange = (max > Integer.MAX_VALUE);

		this.timeOfLastUpdate = 0;
	}

	/**
	 * @see AbstractProgressMonitor#onRefresh(String,String,long,boolean)
	 */
	@Override
	public void onRefresh(final String message, final String note,
			final long max, final boolean displayProgressAsPercent) {
		this.isHugeRange = (max > Integer.MAX_VALUE);
		super.onRefresh(max, displayProgressAsPercent);

		// A new Swing monitor replaces the old one on every refresh, using the stored component.
		if (this.progressMonitor != null) {
			this.progressMonitor.close();
		}
		this.progressMonitor = new ProgressMonitor(this.component, message,
				note, 0, super.getMaximum());
		this.progressMonitor.setMillisToDecideToPopup(0);
		this.progressMonitor.setMillisToPopup(milliToPoP);

		// Resetting to 0 lets the first update after a refresh through the throttle straight away.
		this.timeOfLastUpdate = 0;
	}

	/**
	 * @see AbstractProgressMonitor#onRefresh(String,String,long)
	 */
	@Override
	public void onRefresh(final String message, final String note,
			final long max) {
		this.onRefresh(message, note, max, false);
	}

	/**
	 * Refreshes the monitor with a new maximum and empty message and note.
	 */
	public void refresh(final long max) {
		this.onRefresh("", "", max, false);
	}

	/**
	 * @see AbstractProgressMonitor#onRefresh(long,boolean)
	 */
	@Override
	public void onRefresh(final long max, final boolean displayProgressAsPercent) {
		this.onRefresh("", "", max, displayProgressAsPercent);
	}

	/**
	 * @see AbstractProgressMonitor#onProgressUpdated(long)
	 */
	@Override
	public void onProgressUpdated(final long currentProgressLevel) {
		this.onProgressUpdated(currentProgressLevel, "");
	}

	/**
	 * @param currentProgressLevel
	 *            the current progress level
	 * @param note
	 *            the note to be displayed in the progress monitor
	 * @see com.ibm.focus.utils.AbstractProgressMonitor#onProgressUpdated(long,
	 *      java.lang.String)
	 */
	@Override
	public void onProgressUpdated(final long currentProgressLevel,
			final String note) {
		long CurLevel = currentProgressLevel;
		final long currentTime = System.currentTimeMillis();

		// Updates the dialog at most once per 50 ms. With timeOfLastUpdate at 0, the first call
		// always passes.
		if ((currentTime - this.timeOfLastUpdate) > timeBetweenFramesInMilliSeconds) {
			if (this.isHugeRange
					&& CurLevel < (Integer.MAX_VALUE / 100)) {
				CurLevel = (Integer.MAX_VALUE / 100) + 1;
			}

			super.onProgressUpdated(CurLevel, note);

			if (this.progressMonitor != null) // null ==> Headless
			{
				this.progressMonitor.setProgress(this
						.getCurrentProgressLevel());
				this.progressMonitor.setNote(note);
			}

			this.timeOfLastUpdate = System.currentTimeMillis();
		}

		// Reaching the maximum is always shown, even inside the 50 ms window, so the final state
		// is not dropped.
		if (CurLevel >= this.getMaximum()) {
			super.onProgressUpdated(CurLevel, note);

			if (this.progressMonitor != null) // null ==> Headless
			{
				this.progressMonitor.setProgress(this
						.getCurrentProgressLevel());
				this.progressMonitor.setNote(note);
			}
		}
	}

	/**
	 * @see AbstractProgressMonitor#onMaximumUpdated(long)
	 */
	@Override
	public void onMaximumUpdated(final long maximumProgressValue) {
		super.onMaximumUpdated(maximumProgressValue);
		if (this.progressMonitor != null) // null ==> Headless
		{
			this.progressMonitor.setMaximum(super.getMaximum());
		}
	}

	/**
	 * @see AbstractProgressMonitor#onCompletion()
	 */
	@Override
	public void onCompletion() {
		if (this.progressMonitor != null) // null ==> Headless
		{
			this.progressMonitor.close();
		}
	}

	/**
	 * @see AbstractProgressMonitor#setNote(String)
	 */
	@Override
	public void setNote(final String note) {
		final long currentTime = System.currentTimeMillis();

		// The dialog note follows the same 50 ms window but does not restart it. The stored note
		// is always updated.
		if (this.progressMonitor != null
				&& (currentTime - this.timeOfLastUpdate) > timeBetweenFramesInMilliSeconds) {
			this.progressMonitor.setNote(note);
		}

		super.setNote(note);
	}

	/**
	 * @see AbstractProgressMonitor#getNote()
	 */
	@Override
	public String getNote() {
		// Reads the dialog's note, which can lag behind one stored by a throttled setNote.
		if (this.progressMonitor == null) // null ==> Headless
		{
			return super.getNote();
		}
		return this.progressMonitor.getNote();
	}

	/**
	 * @see AbstractProgressMonitor#isCanceled()
	 */
	@Override
	public boolean isCanceled() {
		if (this.progressMonitor != null) // null ==> Headless
		{
			return this.progressMonitor.isCanceled();
		} else {
			// A headless monitor has no dialog to cancel from, so it never reports cancelled.
			return false;
		}
	}
}
