package com.ibm.focus.model.cp;

import com.ibm.contest.shared.java5.focusutils.Task;
import com.ibm.focus.model.Restriction;
import com.ibm.focus.model.cp.BddJddWrapper.BDD;
import com.ibm.focus.model.cp.BddJddWrapper.BddIterationException;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Experimental BDD-based simplification of the model restrictions;
 * results are printed to standard output.
 */
public class RestrictionsSimplifer
{
    private final CartesianProductModel model;
    private final CartesianProductAttributes modelAttributes;
    private final BddJddWrapper bddPackage;
    /**
     * Maps a consequent to the OR of the attribute-value BDDs that lead to it. The TreeMap treats
     * keys that compare equal as the same key, so consequents with equal sat counts are told
     * apart by their hash codes.
     */
    private SortedMap<BDD, BDD> thenIf = new TreeMap<BDD, BDD>(new BDDComparator());
    
    /**
     * Orders BDDs by their satisfying-assignment count over their own support, which yields a
     * single double value per BDD; ties are broken by hash code.
     */
    class BDDComparator implements Comparator<BDD>
    {
        /**
         * Compares according to satcount set support of left over restriction
         */
        @Override
        public int compare(BDD o1, BDD o2)
        {
            List<String> support1 = o1.support();
            List<String> support2 = o2.support();
            try {
                int c = Double.valueOf(o1.satCount(attrsToIndices(support1))).compareTo(
                    o2.satCount(attrsToIndices(support2)));
                return c != 0 ? c : Integer.valueOf(o1.hashCode()).compareTo(o2.hashCode());
            } catch (BddIterationException e) {
                throw new AssertionError(e); // shouldn't get here
            }
        }
    }
    
    public RestrictionsSimplifer(CartesianProductModel model)
    {
        this.model = model;
        this.modelAttributes = model.getAttributes();
        this.bddPackage = model.getBddPackage();
    }
    
    /*
     * This procedure tries to derive a decision tree with a very specific form:
     * If we negate the combinations at the root and if the resulting restriction can be 
     * factored according to some variable to a known set of allowed IF's then a negation
     * of the then rule gives a simpler restriction.
     * In other words the rules are of the following form:
     * Branch on < variable> according to following mutually exclusive cases
     * Case 1 : When < variable> is ... any of [a1,...,an] then narrow the domain to any of [b1,...,bn]
     * Case 2 : ... etc
     * If the number of allowed narrowings of the domain is small we are interested in these rules as they
     * define a reduced restriction which is equivalent to the original one but with less combinations.
     * These rules can be seen as though performing resolution on the restriction; i.e. when a variable is
     * encountered in another clause than the ones defining the factored set, i.e. it sets a domain that is not a 
     * superset of [b1,...,bn] then it is removed from that clause. When [b1,...,bn] covers the entire domain
     * then the clause is satisfied and can be removed
     * Possibly routine ends up with no such rules
     */
    public void simplifyRestrictions()
    {
        // Starts from TRUE and conjoins only the active restrictions. With no active restriction,
        // legal stays TRUE.
        BDD legal = bddPackage.TRUE();
        // compute legal tasks bdd
        for (Restriction rest : model.getRestrictions())
        {
            CartesianProductRestriction cpRest = (CartesianProductRestriction)rest;
            if (!cpRest.isActive())
            {
                continue;
            }
            // and the bdd
            legal = legal.and
                           (cpRest.getBinaryExpression().getBdd());
        }
        Collection<String> attrs = model.getRestrictions().getParticipatingAttributes(); 
        // This is the attributes participating in restrictions
        System.out.println("Attrs in restrictions:");
        for (String attr : attrs)
        {
            System.out.print(attr + " ");
        }
        System.out.println();
        List<String> attrsVars = legal.support(); //These may include also attributes not in restrictions
        System.out.println("Attrs in BDD:");
        for (String attr : attrsVars)
        {
            System.out.print(attr + " ");
        }
        System.out.println();
        for (String attrName : attrsVars)
        {
            CartesianProductAttribute attr = modelAttributes.getAttributeByName(attrName);
            int attrIndex = modelAttributes.getNameIndex(attrName);
            for (int i=0; i<attr.getSetOfValues().size(); i++)
            {
                BDD varBdd = bddPackage.getBddForVarValue(attrIndex, i);
                // This is what the remaining attributes must satisfy once attribute attrIndex is
                // fixed to value i. The attribute itself is projected out.
                BDD consequent = legal.and(varBdd).exists(attrIndex);
                // A value whose consequent equals legal adds no constraint and yields no rule.
                if (consequent.equals(legal))
                {
                    continue;
                }
                else
                {
                    // Values that share a consequent are ORed into one If side.
                    if (thenIf.containsKey(consequent))
                    {
                        thenIf.put(consequent, thenIf.get(consequent).or(varBdd));
                    }
                    else
                    {
                        thenIf.put(consequent, varBdd);
                    }
                }
            }
        }
        // Now remove the rules for which there's no effect and output the remaining
        // in a hopefully more readable manner.
        BDD newLegal = bddPackage.getDomain();
        for (Iterator<Entry<BDD, BDD>> iter = thenIf.entrySet().iterator(); iter.hasNext(); )
        {
            BDD oldLegal = newLegal;
            Entry<BDD, BDD> entry = iter.next();
            newLegal = newLegal.and(
                    entry.getValue().not().or(entry.getKey()));
            // A rule is dropped when it leaves newLegal unchanged. This depends on the rules
            // applied before it, so the comparator order decides which rules survive.
            if (newLegal.equals(oldLegal))
            {
                iter.remove();
            }
        }
        int i=0;
        for (Entry<BDD, BDD> entry : thenIf.entrySet())
        {
            System.out.println("Rule number " + i + ":");
            System.out.println("If:");
            printAsModelAssignments(model.getTasks().bddToStrongestAssignments(
                model, entry.getValue(), model.getBddPackage().getDomain(), 4));
            System.out.println("Then:");
            // The Then side is printed only for the first two surviving rules.
            if (i < 2)
            {
                printAsModelAssignments(model.getTasks().bddToStrongestAssignments(
                    model, entry.getKey(), model.getBddPackage().getDomain(), 6));
            }
            i++;
        }
        // If this holds, the surviving rules alone reproduce the legal tasks within the domain.
        BDD fullLegal = legal.and(bddPackage.getDomain());
        System.out.println("Reached all legal tasks? " + newLegal.equals(fullLegal));
    }
    
    void printAsModelAssignments(Map<List<String>, Set<Task>> assignments)
    {
        for (Entry<List<String>, Set<Task>> entry : assignments.entrySet())
        {
            List<String> attrs = entry.getKey();
            Set<Task> values = entry.getValue();
            for (Task t : values)
            {
                for (int i=0; i<t.size(); i++)
                {
                    System.out.print(attrs.get(i) + " = " + t.getValueAt(i) + ",");
                }
                System.out.println();
            }
        }
    }
    
    /**
     * Maps attribute names to model indices, keeping the order of the list.
     */
    private int[] attrsToIndices(List<String> attrs) 
    {
        int[] indices = new int[attrs.size()];
        for (int i=0; i<attrs.size(); i++)
        {
            indices[i] = modelAttributes.getNameIndex(attrs.get(i));
        }
        return indices;
    }
}
