package com.ibm.contest.shared.java5;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.Collection;
import java.util.Iterator;

public class FileSetReader {

    private final Iterator<File> files;
    private File curFile = null;
    private LineNumberReader curReader = null;

    public FileSetReader(Collection<File> files) {
        this.files = files.iterator();
    }

    /**
     * Gets next line from all the files combined.
     *
     * <p>The line is trimmed, and empty lines are skipped. </p>
     *
     * @return next line, or null if no such exists.
     * @throws IOException opening files fails
     */
    public String getNextLine() throws IOException {
        while (true) {
            // Files are opened lazily, in iteration order, with at most one open at a time.
            if (curReader == null) { // open next file
                if (files.hasNext()) {
                    curFile = files.next();
                    curReader = new LineNumberReader(new FileReader(curFile));
                } else {
                    return null;
                }
            }

            String line = curReader.readLine();

            // At end of file the reader is closed and the loop moves on to the next file.
            if (line == null) {
                curReader.close();
                curReader = null;
                curFile = null;

            } else {
                // Blank or whitespace-only lines are skipped, so line numbers can jump.
                line = line.trim();
                if (line.length() != 0) {
                    return line;
                }
                // else - skip empty line
            }
        }
    }

    /**
     * @return String The file and line number of current line
     */
    public String getLocation() {
        // Valid only after getNextLine returned a line. After it returns null, curReader is null.
        // The number is that of the last line returned.
        return String.format("%s %d", curFile, curReader.getLineNumber());
    }
}
