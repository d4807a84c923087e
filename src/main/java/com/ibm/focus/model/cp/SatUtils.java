/*
 * Translates model constraints into CNF clauses whose boolean variables are BDD levels. One method
 * enumerates a projected BDD's satisfying assignments as clauses. Another excludes every binary
 * encoding of an attribute that falls outside its domain, writing level n as variable n + 1.
 * printAsDiamcs writes a clause list as DIMACS text and declares as many variables as the BDD
 * package has levels, the same count Sat4JWrapper passes to newVar.
 */
package com.ibm.focus.model.cp;

import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.model.Attribute;
import com.ibm.focus.model.cp.BddJddWrapper.AllSatIterator;
import com.ibm.focus.model.cp.BddJddWrapper.BDD;
import com.ibm.focus.model.cp.BddJddWrapper.BddIterationException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * @see {@link Sat4JWrapper}
 */
public class SatUtils
{
    /**
     * Upper bound on the projected BDD's satisfying-assignment count; with 100001 or more
     * assignments, constructClausesFromBDDSatisfyingAssignments throws instead of enumerating
     * them.
     */
    public final static int MAX_SAT_COUNT = 100000;
    
    private SatUtils() {}
    
    /**
     * Projects bdd to indices of attributes in the model's attribute list 
     * and constructs satisfying assignments
     * of bdd as disjunctive clauses using bdd level (and negation) as boolean variables. 
     * @param sign true for positive clauses, false for negative clauses, i.e.
     *      true means we constructed the satisfying assignments, false means the falsifying ones.
     * @return one clause per satisfying assignment of the projected bdd
     */
    public static Collection<ModelValuesClause> constructClausesFromBDDSatisfyingAssignments(
            CartesianProductModel model, BDD bdd, Collection<String> participatingAttributes,
            boolean sign) throws ErrorMessageException
    {
        HashSet<ModelValuesClause> ret = new HashSet<ModelValuesClause>();
        CartesianProductAttributes attributes = model.getAttributes();
        // The array sizes assume each participating name matches exactly one model attribute, so
        // the loop below fills both arrays exactly, with indices kept in model order.
        int[] includedAttrIndices = new int[participatingAttributes.size()];
        int[] nonIncludedAttrIndices = new int[attributes.size() -
                participatingAttributes.size()];
        int includedCount = 0;
        int nonIncludedCount = 0;
        for (int j=0; j<attributes.size(); j++)
        {
            if (participatingAttributes.contains(attributes.get(j).getName()))
            {
                includedAttrIndices[includedCount++] = j;
            }
            else
            {
                nonIncludedAttrIndices[nonIncludedCount++] = j;
            }
        }
        // Existentially quantifying the other attributes leaves a BDD over the participating
        // attributes only, so each enumerated assignment carries one value per included index.
        BDD tempBdd = bdd.exists(nonIncludedAttrIndices);
        AllSatIterator satIter;
        try 
        {
	        // The count is checked before iterating, so an oversized expression fails with a
	        // user-facing message instead of building a huge clause set.
	        if (tempBdd.satCount(includedAttrIndices) > MAX_SAT_COUNT)
	        {
	            throw new ErrorMessageException("Resulting expression is too large to handle. Please" +
	                    " consider simplifying your restriction by breaking it into several simpler ones");
	        }
	        satIter = tempBdd.satIterator(
	                includedAttrIndices, 
	                true, false
	                );
        } 
        catch (BddIterationException e) 
        {
        	throw new AssertionError();
        }
        while (satIter.hasNext()) 
        {
            final List<Integer> nextSat = satIter.next();
            final ModelValuesClause clause = 
                    new ModelValuesClause(model, includedAttrIndices, nextSat, sign);
            // Clauses go into a HashSet, so clauses that are equal under ModelValuesClause
            // equality are kept only once.
            ret.add(clause);
        }
        return ret;
    }
    
    /**
     * @return for each attribute, one clause per binary encoding that lies outside the
     * attribute's domain, excluding that encoding
     */
    public static Collection<ModelValuesClause> getDomainClauses(CartesianProductModel model)
    {
        CartesianProductAttributes attrs = model.getAttributes();
        Collection<ModelValuesClause> ret = new ArrayList<ModelValuesClause>();
        for (int i=0; i<attrs.size(); i++)
        {
            Attribute attr = attrs.get(i);
            String attrName = attr.getName();
            Set<Map<Integer,Boolean>> nonDomainBinRep = model.getBddPackage().getNonDomainBinaryRepresentation(attrName);
            for (Map<Integer,Boolean> map : nonDomainBinRep)
            {
                ModelValuesClause clause = new ModelValuesClause(model);
                for (Map.Entry<Integer,Boolean> entry : map.entrySet())
                {
                    // Each bit of an out-of-domain encoding becomes a literal that is false
                    // exactly when the bit has that value, so the clause rules out only that
                    // encoding; for {0=true, 2=false} the clause is -1 3.
                    clause.getClause().push((entry.getKey() + 1) * (entry.getValue() ? -1 :1));
                }
                ret.add(clause);
            }
        }
        return ret;
    }
    
    public static void printAsDiamcs(CartesianProductModel model, List<ModelValuesClause> formula,
                                     File file) throws IOException
    {
        final BufferedWriter writer = new BufferedWriter(new FileWriter(file));
        try
        {
        // In the DIMACS header, the variable count is the number of BDD levels and the clause
        // count is the formula size; each clause line below ends with the terminating 0.
        writer.write(String.format("p cnf %d %d", model.getBddPackage().getNumLevels(), formula.size()));
        writer.newLine();
        for (ModelValuesClause clause : formula)
        {
            for (int i=0; i<clause.getClause().size(); i++)
            {
                writer.write(clause.getClause().get(i) + " ");
            }
            writer.write("0");
            writer.newLine();
        }
        }
        finally
        {
            // Closing in finally releases the file even when a write throws.
            writer.close();
        }
    }
}
