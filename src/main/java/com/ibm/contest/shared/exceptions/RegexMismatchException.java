package com.ibm.contest.shared.exceptions;

import com.ibm.contest.shared.build.BuildUtils;
import com.ibm.contest.shared.controlledprocess.ExecutionLoggerFactory;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Thrown to indicate that an attempt to match a regex pattern against a string failed.
 * The constructor will log the regex pattern and string.  
 */
public class RegexMismatchException extends BuildException {

	private static final long serialVersionUID = 8944560549034660314L;
	
	/**
	 * Possessive .*+ with DOTALL matches any whole region, newlines included, as group 1.
	 */
	private static final Pattern MATCH_ALL = Pattern.compile("(.*+)", Pattern.DOTALL);
	
	/**
	 * Changes the given matcher: its pattern is replaced by MATCH_ALL, so callers must not reuse
	 * it expecting the old pattern.
	 */
	public RegexMismatchException(Matcher matcher, BuildUtils.MatchType matchType) {
		super("regular expression mismatch - see log");
		
		Pattern patSave = matcher.pattern();
		log(String.format("regular expression mismatch. Pattern:%n[%s]%n", patSave.pattern()));
		// Only a nonzero region start is logged. The checked sequence below covers the region
		// only.
		if (matcher.regionStart()!=0)
			log(String.format("nondefault search region start: %d", matcher.regionStart()));
		
		// re-match the whole region to log the checked sequence
		matcher.usePattern(MATCH_ALL);
		boolean matched = matcher.matches();
		assert matched;
		assert matcher.groupCount()==1;
		log(String.format("checked sequence:%n[%s]%n", matcher.group(1)));
		
		// log what kind of match was attempted
		log(String.format("Attempted match type: %s", matchType.name()));
	}
	
	private static void log(String s) {
		// Every message goes to the buildOrRegression logger at FINE level.
		ExecutionLoggerFactory.get("buildOrRegression").fine(s);
	}
}
