package com.ibm.focus.traces;

import com.ibm.contest.shared.FileUtilities;
import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.model.Model;
import com.ibm.focus.utils.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *
 * This is an abstract class to read a trace. Namely, given a trace file it will
 * return the next task which is the next line in the trace plus the count of
 * the task. If there is a header line, this will be read. If not - no
 * attribute mask is used.
 */
public abstract class TraceReader {

	public static class ReturnedTask {
		public enum FieldNumVSAttrNum {
			SMALLER(IllegalTaskInfo.IllegalityReason.LESSATTRNUM),
			/**
			 * Only mismatched field counts carry an illegality reason.
			 */
			EQUAL(null),
			LARGER(IllegalTaskInfo.IllegalityReason.MOREATTRNUM);
			public IllegalTaskInfo.IllegalityReason illegalityReason;
			FieldNumVSAttrNum(IllegalTaskInfo.IllegalityReason r) {
				this.illegalityReason = r;
			}
		}
		public ArrayList<String> task;
		public int count;
		public FieldNumVSAttrNum fieldsVSAttributes;
		ReturnedTask(ArrayList<String> task, int count,
				FieldNumVSAttrNum nfieldsVSAttributes) {
			this.task = task;
			this.count = count;
			fieldsVSAttributes = nfieldsVSAttributes;
		}

		public ReturnedTask(ArrayList<String> task, int count) {
			this(task, count, FieldNumVSAttrNum.EQUAL);
		}
	}

	private Logger logger = Logger.getLogger("com.ibm.focus.traces");

	/**
	 * Matches a whole line such as "<traceReader=some.pkg.Reader>"; group 1 is the class name.
	 */
	public static final Pattern TRACE_READER_MARKING = Pattern
			.compile("<traceReader=([.A-Za-z0-9_]++)>");
	public static final Pattern TRACE_HEADER_MARKING = Pattern
			.compile("<traceHeader=([^>]++)>");

	protected String traceHeader = null;

	/**
	 * Creates a new instance of TraceReader
	 */
	public TraceReader() {
	}

	public AttributeMask mask;

	/**
	 * Reads a trace. Must close the trace reader
	 */
	protected abstract void newTrace(LineNumberReader traceFileReader)
			throws IOException, ErrorMessageException;

	private File curFile;

	protected File getCurFile() {
		return curFile;
	}

	/**
	 * Gets the next task in the trace and the number of occurrences of the task
	 * or null if there is no next task
	 */
	public abstract ReturnedTask getNextTask() throws IOException,
			ErrorMessageException;

	protected final void printWarning(String msg, int lineNum) {
		String message = String.format("problem in trace: %s %s: %s", curFile,
				lineNum > 0 ? lineNum : "", msg);
		logger.log(Level.SEVERE, message);
	}

	protected final void printWarning(Exception e, int lineNum) {
		printWarning(e.getMessage(), lineNum);
	}

	static final Map<String, String> aliases = new HashMap<String, String>();

	/**
	 * map requested trace reader class names to the class names to use instead
	 */
	public static void registerAlias(String orig, String alias) {
		aliases.put(orig, alias);
	}

	public static class ReturnedLine {
		public String line;
		public int count;

		ReturnedLine(String line, int count) {
			this.line = line;
			this.count = count;
		}
	}

	private Model curModel = null;

	protected void modelUpdated(Model model) throws IOException,
			ErrorMessageException {
	}

	protected void newTrace(LineNumberReader traceFileReader, File traceFile,
			Model curModel,
			IReportDifferentAttributes differentAttributesReporter)
			throws IOException, ErrorMessageException,
			DifferentAttributesEncounteredException {
		this.curFile = traceFile;
		// curFile is set first so that warnings and reports from later steps name this file.
		// modelUpdated runs while curModel still holds the previous model. curModel must be
		// assigned before parseTraceHeader, which reads its attributes.
		modelUpdated(curModel);
		this.curModel = curModel;
		parseTraceHeader(differentAttributesReporter);
		newTrace(traceFileReader);
	}

	private String firstLine = null;

	/**
	 * if the traceReader is a default one, this will set the first line to be
	 * used in the newTrace function
	 */
	void registerFirstLine(String first) {
		this.firstLine = first;
	}

	String getFirstLine() {
		return this.firstLine;
	}

	public static TraceReader getTraceReaderFor(File trace,
			LineNumberReader traceFileReader, Model curModel,
			IReportDifferentAttributes differentAttributesReporter)
			throws IOException, ErrorMessageException,
			DifferentAttributesEncounteredException {
		String firstLine = traceFileReader.readLine();
		// An empty file yields no reader.
		if (firstLine == null)
			return null;
		firstLine = FileUtil.removeByteOrderMark(firstLine);
		firstLine = firstLine.trim();
		TraceReader traceReader;
		// For .csv files the first line is always passed as the header, whatever its content.
		if (trace.getName().endsWith(".csv")) {
			// the "CSV" here doesn't mean a specific format (field
			// separator, quote mark, escaping...), just the extension of
			// the file
			traceReader = new CSVReaderForExistingModel();
			traceReader.setTraceHeader(firstLine);
		} else {
			// let's see what sort of first line we have - might be a switch for
			// a special trace reader, might be a special header line, or it
			// might be a regular line in the middle of the trace..
			traceReader = getTraceReader(firstLine);
			if (traceReader != null) {
				// here we got a trace-file level specification, so we
				// need to look one line beyond (which is also sometimes
				// a line that tells about the fields in the trace...)
				String secondLine = traceFileReader.readLine();
				if (secondLine != null) {
					if (isTraceHeader((secondLine.trim())))
						// here if we found a header
						traceReader.setTraceHeader(secondLine.trim());
					// otherwise this was an actual data line, to be used as
					// the first line
					else
						traceReader.registerFirstLine(secondLine);
				}
			} else if (isTraceHeader(firstLine)) {
				// so we've got a generic header
				// let's check the format of the second line
				String secondLine = traceFileReader.readLine();
				if (secondLine != null) {
					secondLine = secondLine.trim();
					if ((traceReader = getTraceReader(secondLine)) == null)
						traceReader = getDefaultTraceReader(secondLine);
				} else
					traceReader = DefaultTraceReader.getInstance();
				traceReader.setTraceHeader(firstLine);
			} else {
				// if this is just a regular line, let's assume this is our
				// format, and pass this line on
				traceReader = getDefaultTraceReader(firstLine);
			}
		}
		// now we've got ourselves a trace reader - let's use it to set up a new
		// trace using the file reader
		traceReader.newTrace(traceFileReader, trace, curModel,
				differentAttributesReporter);
		return traceReader;
	}

	private static TraceReader getDefaultTraceReader(String firstLine) {
		// we have got some line - let's assume this is some actual data
		// and use this line for the first line
		DefaultTraceReader dtr = DefaultTraceReader.getInstance();
		dtr.registerFirstLine(firstLine);
		return dtr;
	}

	private static TraceReader getTraceReader(String firstLine)
			throws ErrorMessageException {
		TraceReader traceReader = null;
		Matcher traceReaderMatcher = TRACE_READER_MARKING.matcher(firstLine);
		if (traceReaderMatcher.matches()) {
			String requestedTraceReader = traceReaderMatcher.group(1);
			traceReader = getTraceReaderByName(requestedTraceReader);
			if (traceReader == null)
				throw new ErrorMessageException(requestedTraceReader
						+ " could not be instantiated");
		}
		return traceReader;
	}

	static boolean isTraceHeader(String traceLine) {
		Matcher traceHeaderMatcher = TRACE_HEADER_MARKING.matcher(traceLine);
		return traceHeaderMatcher.matches();
	}

	protected void setTraceHeader(String headerLine) {
		this.traceHeader = headerLine;
	}

	protected void parseTraceHeader(
			IReportDifferentAttributes differentAttributesReporter)
			throws ErrorMessageException,
			DifferentAttributesEncounteredException, IOException {
		if (traceHeader == null) {
			mask = null;
			return;
		}
		Matcher traceHeaderMatcher = TRACE_HEADER_MARKING.matcher(traceHeader);
		boolean matches = traceHeaderMatcher.matches();
		assert matches;
		// The header is consumed here, so a reused reader instance does not apply it to the next
		// trace.
		traceHeader = null;
		String header = traceHeaderMatcher.group(1);
		parseHeaderAndCreateMask(header.split(","), differentAttributesReporter);
	}

	void parseHeaderAndCreateMask(String[] attributeNamesFromHeader,
			IReportDifferentAttributes differentAttributesReporter)
			throws ErrorMessageException,
			DifferentAttributesEncounteredException {
		ArrayList<String> attributeNamesFromModel = curModel.getAttributes()
				.getNames();
		// A single name must equal the sole model attribute. Any other single-column header is
		// rejected rather than masked.
		if (attributeNamesFromHeader.length == 1) {
			if (attributeNamesFromModel.size() != 1
					|| !(attributeNamesFromHeader[0].trim().equals(attributeNamesFromModel
							.get(0))))
				throw new ErrorMessageException(
						"Trace header should contain model attribute names separated by commas");
			mask = null;
			return;
		} else {
			// Each header column maps to a model attribute index, or stays -1 when the model has
			// no such name. Example: model [A,B,C], header "C,A,X" gives [2,0,-1], and X is
			// reported.
			int[] newMask = new int[attributeNamesFromHeader.length];
			Arrays.fill(newMask, -1);
			// No mask is needed only when the header lists exactly the model attributes in model
			// order.
			boolean allAttrsExistInOrder = (attributeNamesFromHeader.length == attributeNamesFromModel
					.size());
			boolean atleastOneAttrExists = false;
			ArrayList<String> differentAttributes = new ArrayList<String>();
			for (int i = 0; i < attributeNamesFromHeader.length; i++) {
				int index = attributeNamesFromModel
						.indexOf(attributeNamesFromHeader[i].trim());
				if (index >= 0) {
					newMask[i] = index;
					atleastOneAttrExists = true;
					if (allAttrsExistInOrder && i != index)
						allAttrsExistInOrder = false;
				} else {
					allAttrsExistInOrder = false;
					differentAttributes
							.add(attributeNamesFromHeader[i].trim());
				}
			}
			if (!atleastOneAttrExists)
				throw new ErrorMessageException(
						"Trace header should contain at least one attribute of the current model");
			if (!differentAttributes.isEmpty()
					&& differentAttributesReporter != null)
				differentAttributesReporter.reportDifferentAttributes(
						differentAttributes, curFile);
			if (allAttrsExistInOrder)
				mask = null;
			else
				mask = new AttributeMask(newMask, attributeNamesFromModel
						.size());
		}
	}

	protected ReturnedTask createIllegalTask(ArrayList<String> task, int count,
			int lineNum, int fields_num, int task_size) {
		printWarning(String.format("found %d values, expects %d", task.size(),
				fields_num), lineNum);
		// Missing values are padded with empty strings up to task_size, so callers can index every
		// attribute.
		if (task.size() < fields_num) {
			for (int i = task.size(); i < task_size; i++)
				task.add("");
			return new ReturnedTask(task, count,
					ReturnedTask.FieldNumVSAttrNum.SMALLER);
		} else {
			// Extra values are folded into the last kept field so nothing is lost. Example:
			// fields_num 3, task_size 3, task [a,b,c,d,e] gives end_task 3 and task [a,b,"c, d,
			// e"].
			int end_task = (fields_num > task_size) ? task_size : fields_num;
			StringBuilder sb = new StringBuilder(getTaskVal(task, end_task - 1));
			int task_original_size = task.size();
			for (int i = end_task; i < task_original_size; i++) {
				sb.append(", ").append(getTaskVal(task, end_task));
				task.remove(end_task);
			}
			task.set(end_task - 1, sb.toString());
			// After merging, the task is padded again, because task_size may exceed fields_num.
			for (int i = task.size(); i < task_size; i++)
				task.add("");
			return new ReturnedTask(task, count,
					ReturnedTask.FieldNumVSAttrNum.LARGER);
		}
	}

	private String getTaskVal(ArrayList<String> task, int i) {
		String val = task.get(i);
		return (val == null) ? "" : val;
	}

	// Static info ////////////////////////////////////////////////////
	private static final Set<String> failedRequestedClasses = new HashSet<String>();
	private static final Map<String, TraceReader> traceReadersByClassName = new HashMap<String, TraceReader>();

	private static TraceReader getTraceReaderByName(String className)
			throws ErrorMessageException {
		TraceReader tr = traceReadersByClassName.get(className);
		// Instances are cached per requested name and shared by every trace that asks for it. A
		// name that failed once is not loaded again; later requests get null and are rejected by
		// getTraceReader.
		if (tr == null && !failedRequestedClasses.contains(className)) {
			try {
				tr = instantiateTraceReader(className);
			} catch (ErrorMessageException e) {
				failedRequestedClasses.add(className);
				throw e;
			}
			traceReadersByClassName.put(className, tr);
		}
		return tr;
	}

	private static TraceReader instantiateTraceReader(String requestedClassName)
			throws ErrorMessageException {
		String className = requestedClassName;
		// Aliases are resolved after the cache lookup, so an alias registered after a name was
		// first requested has no effect on that name.
		String aliased = aliases.get(className);
		if (aliased != null)
			className = aliased;
		Class<?> clazz;
		try {
			// The class is loaded without initializing it; static initializers run at newInstance.
			clazz = Class.forName(className, false,
					TraceReader.class.getClassLoader());
		} catch (ClassNotFoundException e) {
			// so maybe this is a path to class file?
			File classFile = new File(className + ".class");
			if (!classFile.isFile())
				throw new ErrorMessageException("class "
						+ classFile.getAbsolutePath() + " not found");
			URL dirUrl;
			try {
				dirUrl = FileUtilities.CURRENT_WORKING_DIR.toURI().toURL();
			} catch (MalformedURLException ex) {
				throw new ErrorMessageException(ex);
			}
			// Classes in the working directory are loaded through a separate class loader, so the
			// class name must match the file's location under that directory.
			ClassLoader cl = new URLClassLoader(new URL[] { dirUrl });
			try {
				clazz = Class.forName(className, false, cl);
			} catch (ClassNotFoundException ex) {
				throw new ErrorMessageException("wrong class in the class file "
						+ classFile);
			} catch (NoClassDefFoundError ex) {
				throw new ErrorMessageException("missing class (required by "
						+ className + "?): " + ex.getMessage());
			}
		}
		Class<? extends TraceReader> subclass;
		try {
			// A class that loads but does not extend TraceReader is reported as an error instead
			// of failing later with a cast error.
			subclass = clazz.asSubclass(TraceReader.class);
		} catch (ClassCastException e) {
			throw new ErrorMessageException(className + " does not extend "
					+ TraceReader.class.getName());
		}
		TraceReader traceReader;
		try {
			traceReader = subclass.newInstance();
		} catch (IllegalAccessException e) {
			throw new ErrorMessageException(
					className
							+ " is not public or default constructor is not public");
		} catch (InstantiationException e) {
			throw new ErrorMessageException("couldn't instnatiate "
					+ className + " (no default constructor?)", e);
		}
		System.out.println("Instantiated trace reader: " + className);
		return traceReader;
	}

}
