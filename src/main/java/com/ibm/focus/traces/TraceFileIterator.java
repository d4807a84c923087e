package com.ibm.focus.traces;

import com.ibm.contest.shared.java5.focusutils.StringArrayTask;
import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.CartesianProductRestrictions;
import com.ibm.focus.traces.TraceReader.ReturnedTask;
import com.ibm.focus.traces.TraceReader.ReturnedTask.FieldNumVSAttrNum;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.Collection;
import java.util.Iterator;

/**
 * This class iterates over trace-files.<br>
 * A trace file is a file that contains a sequence of tasks, written one in each line.<br>
 * The lines of each file are parsed by a {@link TraceReader}, which shares a LineNumberReader
 * with this iterator. Files are read one after the other.
 */
public class TraceFileIterator extends TasksIterator {
    private final Iterator<File> fileIter;
    private TraceReader traceReader = null;
    private IteratedTask next;
    private File curFile; //the current file that this trace is read from.
    private LineNumberReader lnr; //the current LineNumberReader that is used to read from the current file.
    private IReportDifferentAttributes differentAttributesReporter;
    private boolean differentAttrsEncountered;
    
    /** created new TraceFileIterator
     * @param traceFiles
     */
    public TraceFileIterator(CartesianProductModel model, CartesianProductRestrictions constraints, boolean considerNegativeValues, Collection<File> traceFiles, IReportDifferentAttributes differentAttributesReporter) throws IOException, ErrorMessageException {
        super(model, constraints, considerNegativeValues);
        this.differentAttributesReporter = differentAttributesReporter;
        differentAttrsEncountered = false;
        this.fileIter = traceFiles.iterator();
		// The first task is read here so hasNext only checks the buffered task; opening or parsing
		// the first file can therefore throw from the constructor.
		next = getNext();
		
    }
    /* (non-Javadoc)
     * @see java.util.Iterator#hasNext()
     */
    public boolean hasNext() {
        if (next != null) {
            return true;
        } else {
            return false;
        }
    }
    /* (non-Javadoc)
     * @see java.util.Iterator#next()
     */
    public IteratedTask next() {
        // Reads one task ahead. Iterator.next cannot throw checked exceptions, so I/O and parse
        // errors are rethrown unchecked.
        IteratedTask ret = next;
        try {
			next = getNext();
		} catch (IOException e) {
			throw new RuntimeException("Exception during Trace File parsing", e);
		} catch (ErrorMessageException e) {
			throw new RuntimeException("Exception during Trace File parsing", e);
		}
        return ret;
    }
    
    /* (non-Javadoc)
     * @see com.ibm.focus.traces.TasksIterator#differentAttributesEncountered()
     */
    @Override
    public boolean differentAttributesEncountered() {
    	return differentAttrsEncountered;
    }

	/* used to return the next task parsed from the trace. as we might run out of tasks in one file, we may need so switch files
	 * and then continue parsing the next file from it start.
	 */
	private IteratedTask getNext() throws IOException, ErrorMessageException {
		if (traceReader == null) {
			//which means this is the first task in the current file. 
			if (!fileIter.hasNext()) {
				//no more files - we encountered all tasks
				return null;
			}
			curFile = fileIter.next();
			//initialize the LineNumberReader that reads line by line - it is shared by the TraceReader and this object
			lnr = new LineNumberReader(new FileReader(curFile));
			//initialize the trace reader for the current file.
			try {
				traceReader = TraceReader.getTraceReaderFor(curFile, lnr, model, differentAttributesReporter);
			} catch (ErrorMessageException e) {
				// The reader is closed before rethrowing so a failing file is not left open.
				lnr.close();
				throw new ErrorMessageException(String.format("Problem in trace ") + curFile + ":" + String.format("%n") + e.getMessage(), e);
			} catch (DifferentAttributesEncounteredException e) {
				//the trace file has different attributes, do not attempt parsing and close the open file.
				this.differentAttrsEncountered = true;
				lnr.close();
				// Returning null ends the iteration even if more files remain; callers see the
				// cause through differentAttributesEncountered.
				return null;
			}
		}
		//traceReader != null here
		ReturnedTask nextTask;
		while ((nextTask = traceReader.getNextTask()) != null) {
			// A line with too few or too many fields is reported as illegal without value checks,
			// with its reason taken from the field-count result.
			if (nextTask.fieldsVSAttributes != FieldNumVSAttrNum.SMALLER && nextTask.fieldsVSAttributes != FieldNumVSAttrNum.LARGER) {
				// The line number comes from the shared reader after TraceReader has consumed the
				// task's line.
				IteratedTask ret = super.handleOneTask(new StringArrayTask(nextTask.task, false), curFile, lnr.getLineNumber(), traceReader.mask);
				if (ret == null) {
					//the task is excluded by the constraints and we should ignore it - so continue to the next task.
					continue;
				}
				return ret;
			}
			//illegal task - return structure that handles it.
			return new IllegalIteratedTask(new StringArrayTask(nextTask.task, false),null, curFile, lnr.getLineNumber(), nextTask.fieldsVSAttributes.illegalityReason, null, null, traceReader.mask);
		}
		//traceReader returned null - the current traceReader has no more lines to read from it - switch to the next file (if exists).
		traceReader = null;
		curFile = null;
		lnr.close();
		lnr = null;
		return getNext();
	}

	@Override
	public AttributeMask getMask() {
		// Mask of the file currently being read.
		return traceReader.mask;
	}

}
