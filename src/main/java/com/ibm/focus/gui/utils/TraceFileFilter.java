package com.ibm.focus.gui.utils;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * a file filter for setting the file types available .trace
 */
public class TraceFileFilter extends FileFilter implements java.io.FileFilter {
    /**
     * One object serves both JFileChooser and File.listFiles, as it implements both filter types.
     */
    private final boolean acceptDirectories;
    
    public static final String TRACE_EXTENSION = "trace";
    public static final String TRACE_EXTENSION_FULL = "."+TRACE_EXTENSION;

    /**
     * create a new filter object
     * 
     * @param toAcceptDirectories whether directories are accepted
     */
    public TraceFileFilter(boolean toAcceptDirectories) {
        acceptDirectories = toAcceptDirectories;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.io.FileFilter#accept(java.io.File)
     */
    @Override
    public boolean accept(File f) {
        if (f.isDirectory()) {
            return acceptDirectories;
        }
        // Case-sensitive suffix match: "run.trace" passes and "run.TRACE" does not. Directories
        // are decided above, so one named "x.trace" follows acceptDirectories.
        return f.getName().endsWith(TRACE_EXTENSION_FULL);
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.filechooser.FileFilter#getDescription()
     */
    @Override
    public String getDescription() {
        return "trace files (*" + TRACE_EXTENSION_FULL + ")";
    }
}
