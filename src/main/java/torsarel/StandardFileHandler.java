package torsarel;

import com.ibm.contest.shared.build.BuildUtils;
import com.ibm.contest.shared.controlledprocess.ExecutionLoggerFactory;
import com.ibm.contest.shared.exceptions.BuildException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**Match the structure of one file, or files under a directory, against one or more text files, which serve as a reference to allow verifying that a test case has performed as expected.
 * The reference files are compared with the following options:
 * <ul>
 * <li>Each line in the reference file is compared, after trimming, to the corresponding line in the tested file.
 * Empty lines at the end of either file are ignored.
 * <li>One or more match patterns can be specified (see {@link Builder#setMatchPatterns(List)}).
 * In this case, the line from the reference file will be compared to the tested file after substituting any designated matched substrings by the corresponding content
 * that was found in the tested file.
 * <li>If symbolic names are defined (see description of constructor {@link #StandardFileHandler(File, char, List, Map)}), the reference file can include <i>placeholders</i> of the form
 * <i>delimiter</i>name<i>delimiter</i>.
 * Each such placeholder is replaced by the value that is mapped to the name (after applying the replacements of the matched patterns, if any).
 * <li>If ignore patterns are defined, the first match of such a pattern is removed from the tested line before the comparison.
 * <li>If a single tested file whose name ends with .xml is compared, both files are compared as XML documents.
 * </ul>
 */
public class StandardFileHandler {
	private final File standardFileOrDir;
	private final Pattern placeHolderPattern;
	private final List<Pattern> matchPatterns;
    /**
     * Not final because the five-argument constructor assigns it after delegating to this(...).
     */
    private List<Pattern> ignorePatterns = null; 
	private final Map<String, String> symbolicNameMap;
    
    private static Logger logger = ExecutionLoggerFactory.get("buildOrRegression");

    /**Returns a configured {@link StandardFileHandler}.
     */
    public static class Builder {
    	private final File standardFileOrDir;
    	private char delimiter = '\0';
    	private List<Pattern> matchPatterns = null;
        private List<Pattern> ignorePatterns = null;
    	private Map<String, String> symbolicNameMap = null;

    	public Builder (File standardFileOrDir) {
    		this.standardFileOrDir = standardFileOrDir;
    	}
    	
    	public StandardFileHandler get() {
    		// With no symbolic names the map stays null and the constructor ignores the '\0'
    		// delimiter.
    		return new StandardFileHandler(standardFileOrDir, delimiter, matchPatterns, symbolicNameMap, ignorePatterns);
    	}
    	
    	/**Add the symbolic names that appear in <code>srcHooker</code> to the set of names known to this handler, and set the delimiter that is used for identifying these names.
    	 * @param mode specifies selection criteria for source hooks
    	 */
    	public Builder useSrcHooker (SrcHookHandler srcHooker, char symbolicNamesDelimiter, SrcHookHandler.LOCATION_DATA_MODE mode) {
    		addSymbolicNamesAndSetOrVerifyDelimiter (srcHooker.getHooksMap(mode), symbolicNamesDelimiter);
    		return this;
    	}
    	
    	/**Verify that the <code>newDelimiter</code> is either the one that was already defined to this builder,
    	 * or that it is the first to be defined.
    	 * Add {@code newSymNames} to the names that this build knows.
    	 * Throw an exception if the check fails.
    	 * @param newSymNames map of keys and their actual values 
    	 * @param newDelimiter delimiter, which must be a non-alphanumeric character 
    	 */
    	private void addSymbolicNamesAndSetOrVerifyDelimiter (Map<String, String> newSymNames, char newDelimiter) {
    		// '\0' is the marker for "no delimiter set yet", so the first call stores the given
    		// map itself and later calls add their names into that same map.
    		if (delimiter == '\0') {
    			assert (symbolicNameMap == null);
    			delimiter = newDelimiter;
    			symbolicNameMap = newSymNames;
    		} else {
    			if (delimiter != newDelimiter) {
    				throw new IllegalArgumentException();
    			}
    			// Names from later sources overwrite earlier ones with the same key, and the first
    			// map passed in is modified.
    			symbolicNameMap.putAll(newSymNames);
    		}
    	}
    	
    	/**Set the list of patterns used for matching the line from the reference file to the file that is compared against this reference.
    	 * The same list of patterns is used for all lines of one or more reference files.
    	 */
    	public Builder setMatchPatterns (List<Pattern> matchPatterns) {
    		this.matchPatterns = matchPatterns;
    		return this;
    	}
    	
    	/**Add the names in <code>symNames</code> as used symbolic names, and set or verify that <code>newDelimiter</code> is used as the delimiter for parsing these names in
    	 * reference files.
    	 */
    	public Builder useSymbolicNames (Map<String, String> symNames, char newDelimiter) {
    		addSymbolicNamesAndSetOrVerifyDelimiter (symNames, newDelimiter);
    		return this;
    	}
    }

	/**Match the structure of one file, or files under the given directory, against the standard file/s (see above).
	 *@param standardFileOrDir see {@link #compare}
	 *@param delimiter a non-alphanumeric character other than _, such as @, to be used as a symbolic name delimiter; not used if <code>symbolicNames</code> is null
	 *@param patterns patterns for describing equivalent strings. For example, if a line in the file needs to match, contain a substring in format "@xyz@", where different such strings are possible and the expected string does not matter, it can be replaced by this pattern. The pattern may include sub-group descriptors, and then the
	 * corresponding substrings in the matched lines, will replace references to them in the standard file.
	 *@param symbolicNames a map to hold symbolic names, that is names used for values that are not predetermined. During the comparison, each <code>symbolicName</code> appearing between two instances of <code>delimiter</code> in the standard file, will be replaced by the corresponding 
	 * value in this map. If not null, <code>delimiter</code> must be a non-alphanumeric character, otherwise the names are not recognized properly.
	 *@throws IllegalArgumentException if <code>symbolicNames</code> is not null and <code>delimiter</code> is an alphanumeric character, a whitespace or _
	 */
    public StandardFileHandler (File standardFileOrDir, char delimiter, List<Pattern> patterns, Map<String, String> symbolicNames) {
    	this.standardFileOrDir = standardFileOrDir;
    	this.matchPatterns = patterns;
    	this.symbolicNameMap = symbolicNames;
    	if (symbolicNames == null) {
    		placeHolderPattern = null;
    	} else {
        	// Whitespace is rejected as well, because standard lines are trimmed and a leading or
        	// trailing delimiter would be lost.
        	if ((delimiter == '_') || Character.isLetterOrDigit(delimiter) || Character.isWhitespace(delimiter)) {
        		throw new IllegalArgumentException("illegal delimiter");
        	}
			// The delimiter is escaped with a backslash so that it is taken literally by the
			// regex. For example, '@' gives \@(\w+)\@, so "@hook1@" captures "hook1". Because \w
			// covers letters, digits and _, those characters cannot also serve as the delimiter.
			placeHolderPattern = Pattern.compile(String.format("\\%c(\\w+)\\%1$c", delimiter));
    	}
    }
    
   	/**Useful in case there are lines in tested file that needn't match.
   	 * The ignorePatterns patterns define text to be ignored in compared (tested) files - text that may be printed but does not have to match.
   	 * Whenever such pattern matches a tested file's line, the matched text is removed from the line (hence it should include proper grouping if parts of it should be matched).
   	 * During the comparison, a {@link BuildException} is thrown if a tested line gets cancelled entirely (ends up with length of zero).
   	 * The exception will help in case ignore pattern entirely includes expected pattern as well.
   	 */
   	public StandardFileHandler (File standardFileOrDir, char delimiter, List<Pattern> matchPatterns, Map<String, String> symbolicNameMap, List<Pattern> ignorePatterns) {
   		this(standardFileOrDir, delimiter, matchPatterns, symbolicNameMap);
   		this.ignorePatterns = ignorePatterns;
   	}
    
	/**Pairs of strings that corresponds to text that has already been matched by the patterns.
	 * Replacing occurrences of the first string by the second in predetermined text will ensure that the text agrees with
	 * previously-determined terminology.
	 */
	private static class Replacement {
		final String standardSubstr, destSubstr;
		
		Replacement (String standardSubstr, String destSubstr) {
			this.standardSubstr = standardSubstr;
			this.destSubstr = destSubstr;
		}		
	}
	
	/**Compare each line of the standard file to the file under consideration.
	 * If <code>standardFileOrDir</code> is a directory, the files and subdirectories under
	 * that directory will be compared (associating corresponding files and subdirectories by sorted order and name). In this case, <code>filter</code> can be specified to limit the comparison.
	 * @param testedFileOrDir the file/s to be compared to the reference file/s.
     *  Can be a single file or a directory, depending on the type of <code>standardFileOrDir</code>.
     *@throws BuildException if the comparison was not successful
     *@throws IOException if a file could not be opened or an XML file could not be parsed.
     */
    public void compare (File testedFileOrDir, FileFilter filter) throws IOException {
	    if (standardFileOrDir.isFile()) {
	    	// XML mode is chosen only for a single file and only by the tested file's name. In
	    	// this mode match patterns, ignore patterns and placeholders are not applied.
	    	if (testedFileOrDir.getName().endsWith(".xml")) {
	    		compareXML (standardFileOrDir, testedFileOrDir);
	    	} else {
	    		compareFile (standardFileOrDir, testedFileOrDir);
	    	}
	    } else {
	    	compareDir(standardFileOrDir, testedFileOrDir, filter);
	    }
    }
    
	public void compare (File testedFileOrDir) throws IOException {
    	compare (testedFileOrDir, null);
    }
	
    private void compareXML (File standardFile, File testedFile) throws IOException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Coalescing folds CDATA into text, and ignoring comments keeps them out of the tree, so
        // neither affects isEqualNode.
        dbf.setNamespaceAware(true);
        dbf.setCoalescing(true);
        dbf.setIgnoringElementContentWhitespace(true);
        dbf.setIgnoringComments (true);
        try {
        	// external entities are not resolved
        	dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        	dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        	DocumentBuilder db = dbf.newDocumentBuilder();
        	Document doc1 = db.parse (standardFile);
        	// Normalizing merges adjacent text nodes, so equal text split differently by the
        	// parser still compares equal.
        	doc1.normalizeDocument ();
        	Document doc2 = db.parse (testedFile);
        	doc2.normalizeDocument ();
        	if (!doc1.isEqualNode (doc2)) {
        		throw new BuildException (String.format("matching problem in file %s", testedFile));
        	}
        } catch (ParserConfigurationException e) {
        	throw new IOException ("xml parsing failure: " + e.getMessage());
        } catch (SAXException e) {
        	throw new IOException ("xml parsing failure: " + e.getMessage());
        }
    }
    
    /**Compare each line in the given files.
     *@throws BuildException if the comparison was not successful
     */
    private void compareFile (File standardFile, File testedFile) throws IOException {
		// Replacements are collected per file and start empty for each compared file.
		List<Replacement> replacements = new LinkedList<Replacement>();
		LineNumberReader standardReader = new LineNumberReader (new FileReader (standardFile));
		BufferedReader testedReader = new BufferedReader (new FileReader (testedFile));
		logger.fine ("Comparing " + testedFile + " against " + standardFile);
		while (true) {
			String standardLine = standardReader.readLine();
	    	String testedLine = testedReader.readLine();
	    	
			try {
		    	// Once either file runs out, the other may only hold blank lines from its current
		    	// line onward.
		    	if (standardLine == null) {
		    		if (testedLine != null) {
		    			verifyFinished (testedLine, testedReader);
		    		}
		    		break;
		    	} else if (testedLine == null) {
		    		verifyFinished (standardLine, standardReader);
		    		break;		    		
		    	}
		    	logger.fine ("checking line " + standardReader.getLineNumber());
		    	compare (standardLine.trim(), testedLine.trim(), replacements);
	    	} catch (BuildException e) {
	    		standardReader.close();
	    		testedReader.close();
				logger.fine ("file comparison failed");
				// The reported line number is that of the standard file. Readers are closed before
				// rethrowing, but getLineNumber still returns the last count.
				throw new BuildException (String.format ("matching problem in file %s at line %d", testedFile, standardReader.getLineNumber()), e);
			}
		}
		standardReader.close();
		testedReader.close();
		logger.fine ("file comparison successful");
    }

    /**Compare all files in two directories.
     *@throws BuildException if the comparison was not successful
     */
    private void compareDir (File standardDir, File testedDir, FileFilter filter) throws IOException {
		logger.fine ("Comparing " + testedDir + " against " + standardDir);
    	File[] standardList = standardDir.listFiles(filter);
		if (standardList == null) {
			throw new FileNotFoundException ("not a readable directory: " + standardDir);
		}
		File[] testedList = testedDir.listFiles(filter);
		if (testedList == null) {
			throw new FileNotFoundException ("not a readable directory: " + testedDir);
		}
		// Files are paired by index after sorting by path. This is why counts are checked first
		// and names are checked pairwise.
		Arrays.sort(standardList);
		Arrays.sort(testedList);
		try {
			BuildUtils.verifyEqual(standardList.length, testedList.length);
		} catch (BuildException e) {
			throw new BuildException ("mismatch file count in " + testedDir + " against " + standardDir, e);
		}
		for (int i = 0; i < standardList.length; i++) {
			File sFile = standardList[i];
			File tFile = testedList[i];
			BuildUtils.verifyEqual(sFile.getName(), tFile.getName());
			// The type of the tested entry is not checked. Entries that are neither a file nor a
			// directory are skipped.
			if (sFile.isFile()) {
				compareFile (sFile, tFile);
			} else if (sFile.isDirectory()) {
				compareDir (sFile, tFile, filter);
			}
        }
    }
    
    /**Verify that the given file contains nothing but empty lines.
	 *@param fileLine the current line of the file that caused the call
	 *@param file the file to be read from after the current line
	 *@throws BuildException if not all lines are empty
	 */
	private void verifyFinished (String fileLine, BufferedReader file) throws IOException {
		while (true) {
			// A line counts as empty when only whitespace remains after trimming.
			if (fileLine.trim().length() > 0) {
				throw new BuildException ("tested file contains more or less lines than standard file");
			}
			fileLine = file.readLine();
			if (fileLine == null) {
				return;	 // good, read all lines of second file as well
			}
		}
    }
	
    /**
     * Order matters. Ignore patterns are first stripped from the tested line. If a match pattern
     * accepts the line, no equality check is done. Otherwise replacements from earlier lines are
     * applied to the standard line, placeholders are resolved, and only then are the lines
     * compared.
     */
    private void compare (String standardLine, String testedLine, List<Replacement> replacements) {
    	String fixedTestedLine = matchPattern (testedLine);
    	if (!matchPattern (standardLine, fixedTestedLine, replacements)) {
	    	String fixedStandardLine = replaceSubstrings (standardLine, replacements);
	    	if (placeHolderPattern != null) {
	    		fixedStandardLine = replacePlaceHolders (fixedStandardLine);
	    	}
	    	BuildUtils.verifyEqual (fixedStandardLine, fixedTestedLine); 
    	}
    }
    	
    /**Verify that the compared line matches one of the predefined patterns, and if this match succeeds, compute the
     * respective replacements
    * to be used in subsequent comparisons.
     *@return true if the line matched one of the patterns
     */
    private boolean matchPattern (String standardLine, String testedLine, List<Replacement> replacements) {
    	if (matchPatterns == null) {
    		return false;
    	}
    	// The first pattern that fully matches the standard line decides. The tested line must
    	// then match that same pattern, and its groups map the standard text to the tested text.
    	for (Pattern p: matchPatterns) {
    		Matcher standardMatcher = p.matcher(standardLine);
    		if (standardMatcher.matches()) {
    			Matcher testedLineMatcher = p.matcher(testedLine);
    			BuildUtils.verifyMatch (testedLineMatcher, BuildUtils.MatchType.MATCHES);
    			logger.fine ("match according to pattern");
    			int groupCount = standardMatcher.groupCount();
    			// Both matchers come from the same pattern, so their group counts are always
    			// equal.
    			assert (testedLineMatcher.groupCount() == groupCount);
    			for (int i = 1; i <= groupCount; i++) {
    				String key = standardMatcher.group(i);
    				String value = testedLineMatcher.group(i);
    				logger.fine ("replacing [" + key + "] with [" + value + ']');
    				// Replacements accumulate for the rest of the file. For example, pattern
    				// "id=(\w+)" with standard "id=X1" and tested "id=77" makes a later standard
    				// line "ref X1" read "ref 77".
    				replacements.add (new Replacement (key, value));
    			}
     			return true;
    		}
    	}
   		return false;
   	}
	
    /**Verify if the line matches one of the ignoredPatterns.
    * If the line does match an ignorePattern, return the line after removing the ignorePattern,
    * Or return the line on its own if no ignorePattern have been found.  
    */
    private String matchPattern (String testedLine) {
    	if (ignorePatterns == null) {
    		return testedLine;
    	}
    	for (Pattern p: ignorePatterns) {
    		Matcher testedLineMatcher = p.matcher(testedLine);
    		// Only the first ignore pattern that finds anything is used. String.replace removes
    		// every occurrence of the found text, not just the matched span. For example, with
    		// pattern "x" the line "axbx" becomes "ab".
    		if (testedLineMatcher.find()) {
    			// replace the substring from testedLine found by ignore pattern
    			String fixedTestedLine = testedLine.replace(
    					testedLine.substring(testedLineMatcher.start(), testedLineMatcher.end()), "")
    					.trim();
    			if (fixedTestedLine.length() == 0) {
    				throw new BuildException("Tested line matches entire ignore pattern");
    			}
    			logger.fine("match without ignore pattern");
    			return fixedTestedLine;
    		}
    	}
   		return testedLine;
   	}
	

    /**For all the given replacements, replace the occurrences of the respective strings in the given string.
     *@param str the input string
     *@param replacements the pairs of strings that will be replaced
     *@return the given string after the replacements
     */
	private static String replaceSubstrings (String str, List<Replacement> replacements) {
		String modifiedStr = str;
		for (Replacement replacement: replacements) {
			// This is a literal replace, not a regex, applied in the order the pairs were
			// recorded. Later pairs therefore see text already rewritten by earlier ones.
			modifiedStr = modifiedStr.replace (replacement.standardSubstr, replacement.destSubstr);
		}
		return modifiedStr;
	}
	
	/**Replace the place holders in the standard line by the corresponding symbolic values.
	 */
	private String replacePlaceHolders (String str) {
		Matcher placeHolderMatcher = placeHolderPattern.matcher (str);
		// StringBuffer is used because that is what Matcher.appendReplacement accepts here.
		StringBuffer result = new StringBuffer();
		while (placeHolderMatcher.find()) {
			String symbolicName = placeHolderMatcher.group(1);
			String actualValue = symbolicNameMap.get(symbolicName);
			if (actualValue == null) {
				throw new BuildException ("symbolic name " + symbolicName + " not recognized");
			}
    		// The value is escaped so that '$' and '\' in it are inserted literally rather than
    		// read as group references.
    		placeHolderMatcher.appendReplacement (result, handleSpecialChars(actualValue));
    	}
    	placeHolderMatcher.appendTail (result);
 		return result.toString();
    }

	/**Escape the characters that have a special meaning in a regex replacement string.
	 */
	private String handleSpecialChars (String val) {
		// Backslashes must be doubled before '$' is escaped. Otherwise the backslash added for '$'
		// would itself be doubled: "$" must become "\$", not "\\$".
		String res = val.replace ("\\", "\\\\");
		return res.replace ("$", "\\$");
	}
    
}
