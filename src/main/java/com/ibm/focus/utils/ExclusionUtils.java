package com.ibm.focus.utils;

import com.ibm.contest.shared.java5.focusutils.Task;
import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.model.Attributes;
import com.ibm.focus.model.Model;

import java.io.IOException;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/** utility functions that do exclusion */
public class ExclusionUtils {
	/** The months list */
	public static final String[] MONTHS = { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct",
			"Nov", "Dec" };

	/**
	 * Excludes the given tasks from the model by adding them as auto restrictions.
	 * 
	 * @param model the model
	 * @param selectedAttrs the names of the selected attributes
	 * @param tasks the tasks to exclude
	 * @throws IOException
	 * @throws ErrorMessageException
	 * @throws LimitedVersionExceptions.LimitedVersionException
	 */
	public static void exclude(Model model, List<String> selectedAttrs, List<Task> tasks) throws IOException,
			ErrorMessageException, LimitedVersionExceptions.LimitedVersionException {
		// Restrictions are built only over the selected attributes, not over the whole model.
		Attributes.IndexSelector indexSelector = model.getAttributes().getIndexSelector(selectedAttrs);
		Attributes attributes = indexSelector.getSelectedAttributes();

		// collect the tasks to invalidate from the model
		String[] expr = new String[tasks.size()];
		String[] name = new String[tasks.size()];

		DateFormatSymbols sym = new DateFormatSymbols();
		// Fixed month abbreviations keep restriction names independent of the default locale.
		sym.setShortMonths(MONTHS);
		SimpleDateFormat df = new SimpleDateFormat("dd MMM yy hh:mm:ss", sym);

		int i = 0;
		for (Task task : tasks) {
			expr[i] = attributes.createRestriction(task);
			// Tasks excluded within the same second share a timestamp, so the appended index keeps
			// names in one call distinct.
			name[i] = df.format(new Date()) + " " + Integer.toString(i);
			i++;
		}

		// add as auto restrictions
		model.addAutoRestrictions(expr, name);
	}
}
