/*
 * Represents an evenly spaced run of integers written as text such as "10 to 16 by 3 's", which
 * parse reads and present writes back. readXML also loads a description, weight, requirement IDs
 * and valuePredecessor names from a DOM element. The constructors set from, to and gaps and derive
 * count without checking them; validate is the only check that the run is well formed, so callers
 * must invoke it themselves. contains, overlaps and getValues all walk the same progression,
 * starting at from and stepping by gaps up to to.
 */
package com.ibm.focus.model;

import com.ibm.focus.model.cp.requirements.RequirementsTraceability;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class RangeValue implements Cloneable {

	public final int from;
	public final int to;
	/**
	 * Step between consecutive members; validate requires it to be at least 1 and to divide to -
	 * from exactly.
	 */
	public final int gaps;
	public final int count;
	
	private Integer weight = Attribute.Value.DEFAULT_WEIGHT;
	private String description;
	private SortedSet<String> requirementsIDs = new TreeSet<String>();
	
	/**
	 * Names read from valuePredecessor child elements; null unless readXML or clone fills it or a
	 * caller assigns it.
	 */
	public Set<String> predecessorValues;

	public String getDescription() {
		// A null description, including one passed to a constructor, becomes an empty string on
		// first read.
		if (description == null) description = "";
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public Integer getWeight() {
		return weight;
	}
	public void setWeight(Integer weight) {
		this.weight = weight;
	}
	public RangeValue(String fromText, String toText, String gapsText) {
		this(fromText, toText, gapsText, "", Attribute.Value.DEFAULT_WEIGHT.toString(), "");
	}
	
	public RangeValue(String fromText, String toText, String gapsText, String description, String weight, String reqIDsString)
	{
		this(Integer.parseInt(fromText), Integer.parseInt(toText), Integer.parseInt(gapsText), description, Integer.parseInt(weight), reqIDsString);
	}
	
	public RangeValue(int fromValue, int toValue, int gapValue, String description, Integer weight, String reqIDsString)
	{
		this.from = fromValue;
		this.to = toValue;
		this.gaps = gapValue;
		// Number of members by integer division: 10 to 16 by 3 gives 6 / 3 + 1 = 3 (10, 13, 16). A
		// gap of 0 throws ArithmeticException here.
		count = (to - from) / gaps + 1;
		setDescription(description);
		setWeight(weight);
		requirementsIDs = RequirementsTraceability.stringToRequirementsSet(reqIDsString);
	}
	
	/**
	 * Captures from and to, each with an optional minus sign, and an unsigned gap; the whole text
	 * must match, including the trailing " 's".
	 */
	private final static Pattern pattern = Pattern.compile("(-?\\d++) to (-?\\d++) by (\\d++) 's");
	
	static boolean isMatch(String text)
	{
		Matcher m = pattern.matcher(text);
		return m.matches();
	}
	
	public static RangeValue parse(String text)
	{
		Matcher m = pattern.matcher(text);
		if (m.matches())
		{
			// Digit runs too large for an int make parseInt throw NumberFormatException.
			return new RangeValue(m.group(1), m.group(2), m.group(3));
		}
		return null;
	}
	
	public static RangeValue readXML(Element elem) {
		// Null when the name attribute is not range text, in which case every step below is
		// skipped.
		RangeValue range = parse(elem.getAttribute("name"));
				
		if (range != null) {
			String descriptionString = elem.getAttribute("description");
			if (descriptionString == null)
				descriptionString = "";
			range.setDescription(descriptionString);
			
			String weightStr = elem.getAttribute("weight");
			// A blank or absent weight keeps the default; a non-numeric one throws
			// NumberFormatException.
			if (weightStr != null && !weightStr.trim().isEmpty()) {
				range.setWeight(Integer.valueOf(weightStr));
			}
			
			Set<String> predecessors = new HashSet<String>();
			for (Node son = elem.getFirstChild(); son != null; son = son.getNextSibling()) {
				if (son.getNodeType() == Node.ELEMENT_NODE) {
					Element sonElem = (Element) son;
					if (sonElem.getNodeName().equalsIgnoreCase("valuePredecessor")) {
						predecessors.add(sonElem.getAttribute("name"));
					}
				}
			}
			range.predecessorValues=predecessors;
			// Replaces the set that the constructor built from an empty requirements string.
			range.requirementsIDs = RequirementsTraceability.readRequirementsFromXMLElement(elem);
		}
		return range;
	}
	
	public void validate() throws InvalidRangeException
	{
		if (from >= to)
		{
			throw new InvalidRangeException("Initial number must be smaller than final number");
		}
		
		// Checks run in this order, so a negative gap passes this test (to - from is positive
		// here) and is reported by the next one.
		if (gaps > to - from)
		{
			throw new InvalidRangeException("Gap is too big");
		}
		if (gaps < 1)
		{
			throw new InvalidRangeException("Gap must be positive");
		}
		// For example, 10 to 16 by 4 fails because 6 % 4 is 2.
		if ((to - from) % gaps != 0)
		{
			throw new InvalidRangeException("Gap doesn't fit in range!");
		}
	}
	
	public String present()
	{
		return String.format("%d to %d by %d 's", from, to, gaps);
	}
	
	@Override
	public String toString() {
		return present();
	}
	
	private boolean contains(int num)
	{
		// A member lies within the bounds and a whole number of gaps past from: 13 is in 10 to 16
		// by 3, 12 is not.
		if (num <= to && num >= from && (num - from) % gaps == 0)
			return true;
		return false;
	}
	
	public boolean overlaps(String value)
	{
		try
		{
			// A plain integer is tested directly; any other text is parsed as a range, and text
			// that is neither gives null and therefore false.
			int intVal = Integer.parseInt(value);
			return contains(intVal);
		}
		catch (NumberFormatException e)
		{
			RangeValue rv = parse(value);
			return overlaps(rv);
		}
	}
	
	public boolean overlaps(RangeValue rv)
	{
		if  (rv != null)
		{
			// Walks each member of rv and stops at the first one this range contains: 12 to 14 by
			// 1 against 10 to 16 by 3 misses at 12 and hits at 13.
			for (int i = rv.from; i <= rv.to; i += rv.gaps)
			{
				if (contains(i))
					return true;
			}
			return false;
		}
		else
			return false;
	}
	@Override
	public RangeValue clone() {
		String newFrom = String.valueOf(from);
		String newTo = String.valueOf(to);
		String newGaps = String.valueOf(gaps);
		String newDesc = new String(getDescription());
		String newWeight = String.valueOf(getWeight()); //Integer to string conversion.
		String newReqs = RequirementsTraceability.requirementsSetToString(requirementsIDs);

		// Rebuilds through the string constructor, so requirement IDs travel through their string
		// form and are parsed back.
		RangeValue newObject = new RangeValue(newFrom, newTo, newGaps, newDesc, newWeight, newReqs);
		// A new set, so later edits to the copy's predecessors do not reach this object.
		newObject.predecessorValues = predecessorValues == null ? null : new HashSet<String>(predecessorValues);
		return newObject;
	}
	
	public static class InvalidRangeException extends Exception
	{
		public InvalidRangeException(String msg) {
			super(msg);
		}
	}

	public List<String> getValues() {
		ArrayList<String> result = new ArrayList<String>();
		for (int i=from;i<=to;i+=gaps) {
			 result.add(String.valueOf(i));
		}
		return result;
	}
	public SortedSet<String> getRequirementsIDs() {
		return requirementsIDs;
	}
	public void setRequirementsIDs(SortedSet<String> requirementsIDs) {
		this.requirementsIDs = requirementsIDs;
	}
}
