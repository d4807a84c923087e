package com.ibm.focus.model.cp.requirements;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Natural order is by ranking alone, so two nodes with equal ranking compare as 0 even when their
 * IDs differ.
 */
public class RequirementNode implements Comparable<Object>
{
	public static final String REQ_NODE_ELEMENT = "requirement-node";
	
	/**
	 * These titles are the CSV header names, matched exactly. With spaces removed they are also
	 * the XML attribute names, e.g. "Requirement Id" becomes "RequirementId".
	 */
	private static final String RA_FIRST_COLUMN_NAME = "Document Name";
	private static final String RA_SECOND_COLUMN_NAME = "Requirement Id";
	private static final String RA_THIRD_COLUMN_NAME = "Requirement Description";
	private static final String RA_FOURTH_COLUMN_NAME = "Complexity";
	private static final String RA_FIFTH_COLUMN_NAME = "Ranking";	
	private static final String RA_SIXTH_COLUMN_NAME = "Restrictions";
	private static final String RA_SEVENTH_COLUMN_NAME = "Ambiguity";
	private static final String RA_EIGHTH_COLUMN_NAME = "Keywords";
		
	/**
	 * Weights are 1, 2 and 4. Parsing matches the enum names exactly, so "complex" in lower case
	 * falls back to Simple.
	 */
	public enum Complexity {Simple(1), Medium(2), Complex(4);
	private int value;
	public int getValue() {
		return value;
	}
	Complexity(int num) {
		value = num;
	} ;
	}
	
	// This class  contains data regarding the model part 
	public class RequirementData{
		
		public RequirementData(String name, String complexity, String ranking) {
			this.concatenatedName = name;
			this.complexity = complexity;
			this.ranking = ranking;
		}
		public String concatenatedName;
		public String complexity;
		public String ranking;
		
		
	}
	/**
	 * The CSV constructor switches on the index in this list, so cases 0 to 7 there must stay
	 * aligned with the order of the names added here.
	 */
	private static List<String> raColNamesList = initRAColNamesList();
	private String ID;
	private String documentName = "";
	private String requirementDescription = "";
	private Complexity complexity = Complexity.Simple;
	/**
	 * Integer.MAX_VALUE marks an unranked requirement, so under compareTo it sorts after every
	 * ranked one.
	 */
	private int ranking = Integer.MAX_VALUE;
	private String restriction = "";
	private String ambiguity = "";
	private String keywords = "";
	/**
	 * Set only by combineName at construction. No setter changes documentName or ID, so it stays
	 * in step with them.
	 */
	private String uniqueName; //A name combining the document name and the requirement ID

	
	
	/**
	 * Called from the static field initializer while raColNamesList is still null, so the list is
	 * built here.
	 */
	private static  List<String> initRAColNamesList() {
		if(raColNamesList == null ){
		List<String> ret = new ArrayList<String>();
		ret.add(RA_FIRST_COLUMN_NAME);
		ret.add(RA_SECOND_COLUMN_NAME);
		ret.add(RA_THIRD_COLUMN_NAME);
		ret.add(RA_FOURTH_COLUMN_NAME);
		ret.add(RA_FIFTH_COLUMN_NAME);
		ret.add(RA_SIXTH_COLUMN_NAME);
		ret.add(RA_SEVENTH_COLUMN_NAME);
		ret.add(RA_EIGHTH_COLUMN_NAME);
		
		return ret;
		}
		else return raColNamesList;
		}
	/**
	 * Constructs a RequirementNode object according to an XML requirement-node element
	 * 
	 * @param requirementNodeElem
	 *            - an XML requirement-node element
	 */
	public RequirementNode(Element requirementNodeElem) 
	{
		// Initialize the fields to default values.
		documentName = "";
		requirementDescription = ""; 
		complexity = Complexity.Simple;
		ranking = Integer.MAX_VALUE;	
		restriction = "";
		ambiguity = "";
		keywords = "";
		
		// Read all attributes of the node
		for(String attributeString : raColNamesList)
		{
			String attrXMLName = attributeString.replaceAll(" ", "");
			// DOM getAttribute returns "" for an absent attribute, so missing text fields become
			// empty strings, not null.
			String attrXMLValue = requirementNodeElem.getAttribute(attrXMLName);
			switch(attributeString){				
				case RA_FIRST_COLUMN_NAME: documentName = attrXMLValue;
				break;
				case RA_SECOND_COLUMN_NAME: ID = attrXMLValue;
				break;
				case RA_THIRD_COLUMN_NAME: requirementDescription = attrXMLValue;
				break;
				// Any value other than exactly "Complex" or "Medium", including "", yields Simple.
				case RA_FOURTH_COLUMN_NAME: if(attrXMLValue.contentEquals(Complexity.Complex.name()))
					complexity = Complexity.Complex;
				else if(attrXMLValue.contentEquals(Complexity.Medium.name()))
					complexity = Complexity.Medium;				
				else 
					complexity = Complexity.Simple;								
				break;
				// There is no fallback on this path. An absent or non-numeric Ranking attribute
				// ("" included) throws NumberFormatException out of the constructor.
				case RA_FIFTH_COLUMN_NAME: ranking = Integer.parseInt(attrXMLValue);
				break;
				case RA_SIXTH_COLUMN_NAME: restriction = attrXMLValue;
				break;
				case RA_SEVENTH_COLUMN_NAME: ambiguity = attrXMLValue;
				break;
				case RA_EIGHTH_COLUMN_NAME: keywords = attrXMLValue;
				break;
				
			}			
		}	
		combineName();
	}
	
	/**
	 * Constructs a new RequirementNode object using data from a line in the CSV requirements file.
	 * 
	 * @param splittedLine - The split line as array list.
	 * @param splittedHeader - The split header line, used for validating the values in the line 
	 */
	public RequirementNode(ArrayList<String> splittedLine, ArrayList<String> splittedHeader)
	{
		//ID cannot be not initialized, all other initializations are only for valid checks. 
		this.documentName = "";
		this.requirementDescription = "";
		this.complexity = Complexity.Simple;
		ranking = Integer.MAX_VALUE;	
		this.restriction = "";
		this.ambiguity = "";
		this.keywords = "";
		//Read all the line. If the header matches a known titles, match the values accordingly. 
		for(int i = 0; i < splittedHeader.size(); i++)
		{
			// Header titles must match a column name exactly, case and inner spaces included.
			// Unknown columns are skipped.
			int indexInRAColNamesList = findIndexInRAColNamesList(splittedHeader.get(i));
			//Ignore a header that don't match the current header. 
			if(indexInRAColNamesList == -1) continue;
			try{
				//Get the cell
				String currentCellValue =splittedLine.get(i);
				switch(indexInRAColNamesList)
				{
				case 0: documentName = currentCellValue; break;
				case 1: ID = currentCellValue; break;
				case 2: requirementDescription = currentCellValue; break;
				case 3: if(currentCellValue.contentEquals(Complexity.Complex.name()))
							this.complexity = Complexity.Complex;
						else if(currentCellValue.contentEquals(Complexity.Medium.name()))
							this.complexity = Complexity.Medium;
						else 
							complexity = Complexity.Simple;
						break;
				// A blank or non-numeric ranking cell leaves the requirement unranked (MAX_VALUE)
				// instead of failing the line.
				case 4: try{ranking = Integer.valueOf(currentCellValue); }catch (NumberFormatException nfe ){ ranking = Integer.MAX_VALUE; }; break;
				case 5: restriction = currentCellValue; break;
				case 6: ambiguity = currentCellValue; break;
				case 7: keywords = currentCellValue; break;
				default:;//ignore the rest
				}				
			}
			catch(IndexOutOfBoundsException e){
				// if it doesn't exist, leave it as empty string.	
			}
		}
		// Ensure that the fields not initialized will be presented as an empty string.
		nullToEmptyString();
		// Must run after nullToEmptyString, so a line without an ID yields "Missing Requirement
		// ID" in the unique name rather than null.
		combineName();
	}
	/**
	 * Constructs a new RequirementNode object with only a requirement ID.
	 * @param ID - The requirement ID.
	 */
	public RequirementNode(String ID){
		// All other fields keep their declared defaults: empty strings, Simple and MAX_VALUE. A
		// null ID gives a null uniqueName and toString.
		this.ID = ID;
		combineName();
	}
	/**
	 * Constructs a new RequirementNode object using a list of values.
	 * 
	 * @param docName - The Name of the document where the requirement is pulled from.
	 * @param ID - The value of the requirement (Unique identifier)
	 * @param requirementDescription - A textual description of what you need from your config. 
	 * @param complexity - One of the strings: "Simple", "Medium", "Complex".
	 * @param ranking - A ranking representing the precedence of the requirement.
	 * @param restrictions - The known restrictions, in the interim representation .
	 * @param ambiguity - The discussion of ambiguous restrictions that require further attention. In the interim representation.
	 * @param keywords - Any needed keywords, in the interim representation.
	 */
	public RequirementNode(String docName, String ID, String requirementDescription, String complexity, int ranking,
						String restrictions, String ambiguity, String keywords)
	{
		// Null text arguments keep the empty-string defaults, but a null ID is stored as is.
		if(docName != null)
			this.documentName = docName;
		this.ID = ID;
		if(requirementDescription != null)
			this.requirementDescription = requirementDescription;
		// Complexity.valueOf needs an exact enum name and throws IllegalArgumentException
		// otherwise.
		if(complexity != null)
			this.complexity = Complexity.valueOf(complexity);
		// Stored without the positive check that setRanking applies.
		this.ranking = ranking;		
		if(restrictions != null)
			this.restriction = restrictions;
		if(ambiguity != null)
			this.ambiguity = ambiguity;
		if(keywords != null)
			this.keywords = keywords;
		combineName();
	}

	/**
	 * @param ID - The ID of the requirement
	 * @param ranking - The deducted ranking of the requirement.
	 */
	public RequirementNode(String ID, int ranking) {
		this.ID = ID;
		this.ranking = ranking;
		combineName();
	}

	/**
	 * If there is any null value in the fields, change it to an empty string.
	 */
	private void nullToEmptyString() {
		//A missing ID is replaced with "Missing Requirement ID"
		if(ID == null)
			ID = "Missing Requirement ID";
		if(documentName == null)
			documentName = "";
		if(requirementDescription == null)
			requirementDescription = "";
		if(restriction == null)
			restriction = "";
		if(ambiguity == null)
			ambiguity = "";
		if(keywords == null)
			keywords = "";
		if(uniqueName == null)
			uniqueName = "";

	}

	/**
	 * Finds the index of a column with the given name.
	 * @param colName - The name of the column.
	 * @return - The index of the column. If no column contains this title, it will return -1
	 */
	private int findIndexInRAColNamesList(String colName){
		// Comparison uses contentEquals, so case and spacing must match exactly.
		if(colName == null)
			return -1;
		for(int i = 0; i< raColNamesList.size(); i++)
			if(raColNamesList.get(i).contentEquals(colName))
				return i;
		return -1;
	}
	
	@Override
	public String toString() {
		return uniqueName;
	}

	/**
	 * Creates the name of the node and allocates it to the uniqueName field.
	 */
	private void combineName() {
		// Document "SRS" with ID "R7" gives "SRS.R7". An empty document name gives just "R7".
		if (documentName == null)
			documentName = "";
		
		if (documentName.contentEquals(""))
			uniqueName = ID;
		else
			uniqueName = documentName + "." + ID;
	}

	@Override
	public int compareTo(Object o) {
		// An argument that is not a RequirementNode always yields -1.
		if (o instanceof RequirementNode) {
			RequirementNode reqNode = (RequirementNode) o;
			Integer thisRank = new Integer(ranking);
			Integer reqNodeRank = new Integer(reqNode.ranking);
			return thisRank.compareTo(reqNodeRank);
		} else {
			return -1;
		}
	}
	
	public Integer toRank(){
		return ranking;
	}

	/**
	 * @param modelDoc - an XML document representing the model.
	 * @return - An XML Element representing the XML structure of this node.
	 */
	public Element toXML(Document modelDoc) {
		// Attribute names are the space-free column titles that the Element constructor reads. An
		// unranked node writes "2147483647", which parses back to MAX_VALUE.
		Element parentElem = modelDoc.createElement(REQ_NODE_ELEMENT);
		for(String attributeString : raColNamesList)
		{
			String attrXMLName = attributeString.replaceAll(" ", "");
			String attrXMLValue = "";	
			switch(attributeString){				
				case RA_FIRST_COLUMN_NAME: attrXMLValue = documentName;
				break;
				case RA_SECOND_COLUMN_NAME: attrXMLValue = ID;
				break;
				case RA_THIRD_COLUMN_NAME: attrXMLValue = requirementDescription;
				break;
				case RA_FOURTH_COLUMN_NAME: attrXMLValue = complexity.name();				
				break;
				case RA_FIFTH_COLUMN_NAME: attrXMLValue = String.valueOf(ranking);
				break;
				case RA_SIXTH_COLUMN_NAME: attrXMLValue = restriction;
				break;
				case RA_SEVENTH_COLUMN_NAME: attrXMLValue = ambiguity;
				break;
				case RA_EIGHTH_COLUMN_NAME: attrXMLValue = keywords;
				break;
				
			}	
			// A DOMException drops only that attribute; the element is still returned.
			try{
				parentElem.setAttribute(attrXMLName, attrXMLValue);
			}
			catch(DOMException e)
			{
				// attributes that cannot be set are skipped
			}
		}			
		return parentElem;
	}
	 public String getID(){
		 // new String throws NullPointerException when ID is null.
		 return new String(ID);
	 }
	
	
	
	public String getDocumentName(){
		return new String(documentName);
	}
	public String getDescription() {
		return new String(requirementDescription);
	}
	public String getComplexity() {
		return new String(complexity.name());
	}
	public int getRanking(){
		return ranking;
	}
	public String getRestriction() {
		return new String(restriction);
	}
	public String getAmbiguity() {
		return new String(ambiguity);
	}
	public String getKeywords(){
		return new String(keywords);
	}
	
	public boolean setDescription(String description){
		if(description != null)
		{
			requirementDescription = description; 
			return true; 
		}
		else
			return false;
	}
	/**
	 * Complexity.valueOf throws IllegalArgumentException for any name other than Simple, Medium or
	 * Complex.
	 */
	public boolean setComplexity(String complexityName){
		if(complexityName != null)
		{
			complexity = Complexity.valueOf(complexityName);
			return true;
		}
		return false;
	}
	/**
	 * Only positive rankings are accepted. A ranking of 0 or below leaves the value unchanged and
	 * returns false.
	 */
	public boolean setRanking(int ranking){
		if(ranking > 0)
		{
			this.ranking = ranking;
			return true;
		}
		return false;
	}
	public boolean setRestrictions(String restrictions){
		if(restrictions != null)
		{
		restriction = restrictions;
		return true;
		} 
		else
			return false;
	}
	public boolean setAmbiguity(String ambiguity){
		if(ambiguity != null)
		{
		this.ambiguity = ambiguity;
		return true;
		} 
		else
			return false;
	}
	public boolean setKeywords(String keywords){
		if(keywords != null)
		{
		this.keywords = keywords;
		return true;
		} 
		else
			return false;
	}
	
	// Creates an independent data object holding a copy of the node's name, complexity and ranking.
	
	public RequirementData getDataCopy(){
	    // Ranking is rendered as decimal text, e.g. "3", or "2147483647" when unranked.
	    return this.new RequirementData( new String(uniqueName), new String(complexity.name()),Integer.toString(ranking));
	}
	public int getComplexityValue(){
		return (complexity.getValue());
	}

}
