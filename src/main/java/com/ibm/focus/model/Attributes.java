package com.ibm.focus.model;

import com.ibm.contest.shared.java5.focusutils.Task;
import com.ibm.focus.exceptions.ErrorMessageException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Represents a list of attributes.
 */
public abstract class Attributes {

	/**
	 * Describes an indexed subset (original Attributes)
	 */
	public static interface IndexSelector {
		Attributes getSelectedAttributes();
		int[] getSelectedIndices();
	}
	
	/**
	 * Gets an iterator to the subtypes of Attribute contained
	 * in this group.
	 */
	public abstract Iterator<? extends Attribute> iterator();
	
	public abstract int size();
	
	public abstract Attribute get(int index);
	
	/**
	 * Gets an indexed subset of this {@link Attributes}.
	 */
	public abstract IndexSelector getIndexSelector(List<String> attrNames);
	
	/**
	 * Support for subclasses implementations.
	 */
	protected static int[] integerCollectionToIntArray(Collection<Integer> ci) {
		// Elements are unboxed in the collection's iteration order; a null element throws
		// NullPointerException.
		int[] ia = new int[ci.size()];
		int index = 0;
		for(int i : ci) ia[index++] = i;
		return ia;
	}
	
	/**
	 * Returns true if at least one Attribute has the given name.
	 */
	public boolean containsName(String name) {
		Iterator<? extends Attribute> iterator = iterator();
		while(iterator.hasNext()) {
			Attribute a = iterator.next();
			if(a.getName().equals(name)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Linear scan that returns the first match, or -1 when no attribute has the name.
	 */
	public int getNameIndex(String name) {
		int i = 0;
	    Iterator<? extends Attribute> iterator = iterator();
		while(iterator.hasNext()) {
			Attribute a = iterator.next();
			if(a.getName().equals(name)) {
				return i;
			}
			i++;
		}
		return -1;
	}
	
	/**
	 * Get indexes of the given attribute names.
	 * The given list may contain any number of names, which do
	 * not have to be unique. The order of the returned indices in
	 * position i, conforms the order of names in the given list.
	 */
	public int[] getNameIndices(List<String> names) {
		// Unknown names yield -1 entries, and a repeated name yields the same index each time.
		int[] result = new int[names.size()];
		int i = 0;
		for(String name : names) 
			result[i++] = getNameIndex(name);
		return result;
	}
	
	/**
	 * Like {@link #getNameIndices(List)}
	 */
	public List<Integer> getIndicesForNames(List<String> names) {
        List<Integer> result = new ArrayList<Integer>(names.size());
        for(String name : names) 
            result.add(Integer.valueOf(getNameIndex(name)));
        return result;
    }
	
	public String getArgumentListString() {
		StringBuilder signature = new StringBuilder("(");
		int idx = 0;
		Iterator<? extends Attribute> iterator = iterator();
		while(iterator.hasNext()) {
			Attribute a = iterator.next();
			// The placeholder is numbered by position, so the third attribute may get
			// "MOCK_ARGUMENT_2".
			String alternativeName = "MOCK_ARGUMENT_" + (idx++);
			String arg = a.getArgument(alternativeName);
			signature.append(arg).append(',');
		}
		// With no attributes the result is "()". Otherwise the trailing comma is dropped, e.g.
		// "(a,b)".
		if(size() > 0)
			signature.deleteCharAt(signature.length()-1); // remove last comma
		signature.append(')');
		return signature.toString();
	}
	
	public ArrayList<String> getNames() {
		ArrayList<String> names = new ArrayList<String>(size());
		Iterator<? extends Attribute> iterator = iterator();
		while(iterator.hasNext()) {
			Attribute a = iterator.next();
			names.add(a.getName());
		}
		return names;
	}
	
	public List<String> getNames(List<Integer> attributeIndices) {
		ArrayList<String> names = new ArrayList<String>(attributeIndices.size());
		// Each index is passed straight to get, so it must be in range.
		for(int i : attributeIndices) {
			names.add(get(i).getName());
		}
		return names;
	}
	
	public ArrayList<String> getDescriptions() {
		ArrayList<String> descs = new ArrayList<String>(size());
		Iterator<? extends Attribute> iterator = iterator();
		while(iterator.hasNext()) {
			Attribute a = iterator.next();
			descs.add(a.getDescription());
		}
		return descs;
	}
	
	public ArrayList<ArrayList<String>> getValueSets() {
		ArrayList<ArrayList<String>> sets = new ArrayList<ArrayList<String>>(size());
		Iterator<? extends Attribute> iterator = iterator();
		while(iterator.hasNext()) {
			Attribute a = iterator.next();
			sets.add(a.getSetOfValues());
		}
		return sets;
	}
	
	/**
	 * Appends the XML elements of all attributes to father.
	 */
	public void toXML(Element father, Document modelDoc, RenameData renameData) {
		Iterator<? extends Attribute> iterator = iterator();
		while(iterator.hasNext()) {
			Attribute a = iterator.next();
			// Elements are appended in iterator order.
			Element attrElem = a.toXML(modelDoc, renameData);
			father.appendChild(attrElem);
		}
	}
	
	/*
	 * VALIDATION SECTION
	 */
	
	private void validateAttribute(Attribute attr, Restrictions restrictions) {
		// check if the attribute entered values are OK
		attr.testValues(false);
		
		String name = attr.getName();
		
		/*
		 * A name that is not a valid Java variable is an error only
		 * when there are restrictions.
		 */
		if(name.length() == 0) {
			// An empty name stops validation here, so no Java-name or duplicate check runs for it.
			attr.addProblem(Status.ERROR, "Attribute name may not be empty");
			return;
		} 
		else {
			try {
				attr.testNameAsJavaVariable();
			} catch (ErrorMessageException e) {
				String errorMessage = e.getMessage();
				// An invalid Java name counts as an error only when restrictions exist; otherwise
				// it is ignored.
				if(restrictions != null && restrictions.size() != 0) {
					attr.addProblem(Status.ERROR, errorMessage);
				}
				Status status = Status.VALID;
			}
		}
		// check for duplicate names
		Iterator<? extends Attribute> iterator = iterator();
		// The loop also meets attr itself, so the first match only sets exist and a second match
		// means a duplicate. Each copy is flagged when it is validated itself.
		boolean exist = false;
		while(iterator.hasNext()) {
			Attribute a = iterator.next();
			if(!a.getName().equals(name)) continue;
			if(exist) {
				attr.addProblem(Status.ERROR, "Duplicate attribute names: " + name);
				// Stops after one match, so an attribute gets at most one duplicate problem per
				// call.
				break;
			}
			exist = true;
		}
	}
	
	private HashSet<Attribute> errors = null;
	protected HashSet<Attribute> problems = null;

	public void computeProblems(Restrictions restrictions) {
		// Sets are rebuilt on every call. problems always contains every member of errors.
		errors = new HashSet<Attribute>();
		problems = new HashSet<Attribute>();
		Iterator<? extends Attribute> iterator = iterator();
		while(iterator.hasNext()) {
			Attribute a = iterator.next();
			validateAttribute(a, restrictions);
			if (a.getStatus() == Status.ERROR) {
				errors.add(a);
				problems.add(a);
			} else if (a.getStatus() == Status.WARNING) {
				problems.add(a);
			}
		}
	}
	
	public Set<Attribute> getErrors() {
		// Throws AssertionError, an Error rather than an Exception, when computeProblems has not
		// run yet.
		if(errors == null) throw new AssertionError("Attribute errors not computed");
		return errors;
	}
	
	public Set<Attribute> getProblems() {
		if(problems == null) throw new AssertionError("Attribute problems not computed");
		return problems;
	}
	
	/**
	 * Reads current statuses directly, so it works even if computeProblems has not run.
	 */
	public boolean hasWarnings() {
		Iterator<? extends Attribute> iterator = iterator();
		while(iterator.hasNext()) {
			Attribute attr = iterator.next();
			if(attr.getStatus() == Status.WARNING) 
				return true;
		}
		return false;
	}

    /**
     * Gets the types of the selected attributes in order.
     */
    public List<Attribute.AttributeType> getTypes(List<String> selectedAttrs) {
        List<Attribute.AttributeType> types = new ArrayList<Attribute.AttributeType>(selectedAttrs.size());
        for(String name : selectedAttrs) {
            // Every selected name must exist. An unknown name passes -1 to get.
            types.add(get(getNameIndex(name)).getType());
        }
        return types;
    }
    
    public List<Attribute.AttributeType> getTypes() {
        return getTypes(getNames());
    }
    
    /**
     * Gets the subset of this Attributes having the given IO type.
     */
    public abstract Attributes getByType(Attribute.IOType ioType) throws IllegalArgumentException;

    /**
     * Notifies that the IO types of the attributes have changed.
     */
    public abstract void inputOutputChanged();
    
    public abstract int[] getIndices(Attribute.IOType type) throws IllegalArgumentException;
    
    /**
     * Builds an expression that holds when each attribute equals its value in values.
     */
    public String createRestriction(Task values) { 
        int length = values.size(); 
        // values must hold exactly one value per attribute, in the same order.
        if(length != size()) throw new IllegalArgumentException();
        // With no attributes the restriction always holds.
        if(length == 0) return "true";  
        StringBuilder exp = new StringBuilder();
        for(int i = 0; i < length; i++) {
            String curAttExp = get(i).createEqualityExpression(values.getValueAt(i));
            exp.append(curAttExp);
            // Joins expressions pairwise, e.g. three attributes give "e0 && e1 && e2" with no
            // trailing operator.
            if (i < values.size() - 1) {
                exp.append(" && ");  
            }   
        }   
        return exp.toString(); 
    }   
    
    /**
     * Product of the value set sizes of all attributes.
     */
    public double computeTotalCombinationsCount() { 
        // A double avoids int overflow on large products, but exactness is lost past 2^53. For
        // example, sizes 3, 4 and 5 give 60. With no attributes the result is 1.
        double total = 1; 
        Iterator<? extends Attribute> iterator = iterator(); 
        while(iterator.hasNext()) { 
            Attribute attr = iterator.next(); 
            total *= attr.getSetOfValues().size(); 
            // Any empty value set makes the product 0, so the loop stops early.
            if(total == 0) return 0; 
        }   
        return total; 
    }  
    
    public abstract Collection<Attribute.CountedValue> getCountedValues(
            Attribute attr);
}
