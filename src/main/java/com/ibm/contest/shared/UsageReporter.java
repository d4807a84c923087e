package com.ibm.contest.shared;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

@SuppressWarnings({"CallToPrintStackTrace","ThrowableInstanceNeverThrown", "ThrowCaughtLocally", "NestedAssignment"})
public class UsageReporter {
    /**
     * Report the Usage of this toll.
     *
     * @param targetName       [FILE[:<filename>] | DB | NONE]
     * @param dbAddress        If null, use default
     * @param scriptName       The name of the script,
     * @param givenParameters  All other user parameters, whose names can't be 'time' key
     * @param date             The time of the usage.
     * @throws com.ibm.contest.shared.UsageReporterException
     *          In case of any error.
     */
    public static void report(
            String targetName,
            String dbAddress,
            String scriptName,
            Map<String,String> givenParameters,
            Date date) throws UsageReporterException {
        // The target is resolved before the query is built, so NONE returns without touching the
        // parameters or the date, and an unknown name throws before any work is done.
        final int target = targetNameToTarget(targetName);
        if (target == TARGET_IS_NONE) return;
        final String dbQuery = getDbQuery(dbAddress, scriptName, givenParameters, date);
        report (target, targetName, dbQuery);
    }

    //////////// Constants ////////////
    @SuppressWarnings({"UnusedDeclaration"})
    private static final int TARGET_IF_NOT_GIVEN_AS_PROP = 1;
    private static final String DEFAULT_DB_ADDRESS = "http://usage-db.example/reports/";
    private static final String DEFAULT_FILE_NAME = "com.ibm.star.usageReports.txt";
    private static final int TARGET_IS_DB = 1;
    private static final int TARGET_IS_FILE = 2;
    private static final int TARGET_IS_NONE = 3;
    private static final String QUESTION_MARK = "?";
    private static final String AMPERSAND_MARK = "&";
    private static final String EQUAL_MARK = "=";
    private static final String TIME_KEY = "time=";
    private static final String ERROR_STRING = "ERROR";
    private static final String ASCII_SPACE = "%20";

    //////////// Helper methods ////////////
    /**
     * Translate the targetName to target constant
     */
    private static int targetNameToTarget(final String targetName) throws UsageReporterException {
        // A null target name means report to the database.
        if (targetName==null)
            return TARGET_IS_DB;
        // "DB" is matched exactly and case-sensitively.
        if (targetName.equals("DB"))
            return TARGET_IS_DB;
        // Any name starting with "FILE" selects the file target. Only the "FILE:" prefix picks a
        // custom file name in getUsageFile.
        if (targetName.startsWith("FILE"))
            return TARGET_IS_FILE;
        if (targetName.equals("NONE"))
            return TARGET_IS_NONE;
        throw new UsageReporterException("Unexpected usage report target name" + ": " + targetName);
    }

    /**
     * Returns true if we can append to the given file,
     * false otherwise.
     */
    private static boolean canAppendToFile(final File path) {
        try {
            // Append mode creates a missing file and leaves existing content untouched. The writer
            // is closed at once, so this only probes whether the path is writable.
            final Writer writer = new FileWriter(path, true);
            writer.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * @return The db query string.
     */
    private static String getDbQuery(final String dbAddress,
                                     final String scriptName,
                                     final Map<String, String> givenParameters,
                                     final Date date) {
        // '%' and digits are not pattern letters, so "%20" is copied literally. The date and time
        // therefore come out joined by an already URL-encoded space.
        final String formattedDate = new SimpleDateFormat("yyyy-MM-dd%20HH:mm:ss").format(date);
        // The query has the form address + script name + "?time=<date>", followed by "&key=value"
        // for each parameter. The address must end where the script name can follow directly.
        final StringBuffer sb = new StringBuffer(dbAddress == null ? System.getProperty("focus.usage.url", DEFAULT_DB_ADDRESS) : dbAddress).
                append(scriptName).
                append(QUESTION_MARK).
                append(TIME_KEY).
                append(formattedDate);
        // Keys are appended as given and only values are escaped. A parameter named "time" would
        // repeat the time key.
        for(Map.Entry<String,String> entry: givenParameters.entrySet()) {
            String value = entry.getValue();
            // Each space becomes %20; for example, "a b" becomes "a%20b".
            value = value.replaceAll(" ", ASCII_SPACE);
            // Both the regex and the replacement double each backslash, so a single backslash in a
            // value is written as two.
            value = value.replaceAll("\\\\", "\\\\\\\\" );
            // An ampersand in a value is percent-encoded so it does not start a new parameter.
            value = value.replaceAll("&", "%26");
            sb.append(AMPERSAND_MARK).append(entry.getKey()).append(EQUAL_MARK).append(value);
        }
        return sb.toString();
    }

    /**
     * @param target a valid target (not TARGET_IS_NONE)
     */
    private static void report(final int target, final String targetName, final String dbQuery) throws UsageReporterException {
        try {
            if (target == TARGET_IS_DB) {
                reportToDb(dbQuery);
            } else {
                // This is checked only when assertions are enabled. Otherwise every non-DB target
                // goes to the file.
                assert (target == TARGET_IS_FILE);
                reportToFile(targetName, dbQuery);
            }
        } catch (IOException e) {
            // IO failures are wrapped, so callers only ever see UsageReporterException.
            throw new UsageReporterException(e);
        }
    }

    /**
     * Report to the DB on the basis of the provided db query.
     *
     * @throws java.io.IOException In case of any read/write error
     */
    private static void reportToDb(final String dbQuery) throws IOException, UsageReporterException {
        final URL url = new URL(dbQuery);
        final HttpURLConnection connection = (HttpURLConnection)url.openConnection();
        InputStream inputStream = null;
        final byte[] result;
        try {
            // The reply is read to the end of the stream. A content length of -1 means the server
            // sent none.
            final int length = connection.getContentLength();
            inputStream = connection.getInputStream();
            final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            final byte[] chunk = new byte[4096];
            int count;
            while ((count = inputStream.read(chunk)) != -1) {
                buffer.write(chunk, 0, count);
            }
            // Only a reply shorter than the announced content length fails here.
            if (length != -1 && buffer.size() < length) {
                throw new UsageReporterException("Failed to read result from connection");
            }
            result = buffer.toByteArray();
        } finally {
            if (inputStream!=null) {
                inputStream.close();
            }
            // The stream and the connection are released even when the length check or the read
            // throws.
            connection.disconnect();
        }
        // The reply is decoded with the platform default charset.
        final String resultString = new String(result);
        // Any "ERROR" in the reply fails the report. The message is the reply from that word
        // onward.
        if (resultString.indexOf(ERROR_STRING)!=-1) {
            throw new UsageReporterException(resultString.substring(resultString.indexOf(ERROR_STRING)));
        }
    }

    /**
     * Report to the file on the basis of the provided db query.
     *
     * @throws IOException In case of any read/write error
     */
    private static synchronized void reportToFile(final String targetName, final String dbQuery)
            throws IOException, UsageReporterException {
        // The method is synchronized on the class, so reporter threads in this JVM append whole
        // lines one at a time.
        final File file = getUsageFile(targetName);
        // Each report is appended as one query per line.
        final BufferedWriter writer = new BufferedWriter(new FileWriter(file, true));
        try {
            writer.write(dbQuery);
            writer.newLine();
        } finally {
            writer.close();
        }
    }

    /**
     * Return a valid file.
     */
    private static File getUsageFile(final String targetName) throws UsageReporterException {
        String fileName = DEFAULT_FILE_NAME;
        // Plain "FILE", or any other name without "FILE:", uses the default file name relative to
        // the working directory.
        if (targetName.startsWith("FILE:")) {
            fileName = targetName.substring("FILE:".length(), targetName.length());
        }
        final File file = new File(fileName);
        // This probe turns an unwritable path into a UsageReporterException that names the
        // absolute path.
        if (!canAppendToFile(file)) {
            throw new UsageReporterException("unable to write to file " + file.getAbsolutePath());
        }
        return file;
    }
}
