/*
 * Finds an unsatisfiable subset of a clause formula using SAT4J's Xplain wrapper. getUnsatCore
 * loads every clause into the solver and solves under the assumption literals. It returns null
 * when a solution exists. Otherwise it maps the solver's explanation indices back to the caller's
 * clause objects.
 */
package com.ibm.focus.model.cp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.sat4j.minisat.SolverFactory;
import org.sat4j.specs.ContradictionException;
import org.sat4j.specs.ISolver;
import org.sat4j.specs.TimeoutException;
import org.sat4j.tools.xplain.Xplain;

public class Sat4JWrapper 
{
    public static Collection<ModelValuesClause> getUnsatCore(
            CartesianProductModel model, // used for the number of bdd levels
            Collection<ModelValuesClause> formula,
            ModelValuesClause assumptions
            )
    {
        Xplain<ISolver> solver = new Xplain<ISolver>(SolverFactory.newDefault());
        // ...and adding the clauses
        solver.newVar(model.getBddPackage().getNumLevels());
        solver.setExpectedNumberOfClauses(formula.size());
        // Clauses are recorded in the order they were added, so a 1-based solver index k maps to
        // clauses.get(k - 1); for example, index 3 maps to the third clause added.
        List<ModelValuesClause> clauses = new ArrayList<ModelValuesClause>();
        for (ModelValuesClause clause : formula)
        {
            try {
                solver.addClause(clause.getClause());
                clauses.add(clause);
            } catch (ContradictionException e) {
                throw new AssertionError();
            }
        }
        try {
            if (solver.isSatisfiable(assumptions.getClause()))
            {
                // A satisfiable formula has no core, so callers get null here rather than an empty
                // list.
                return null;
            }
            int[] mus = solver.minimalExplanation();
            List<ModelValuesClause> ret = new ArrayList<ModelValuesClause>();
            for (int clauseIndex : mus)
            {
                ret.add(clauses.get(clauseIndex - 1)); // SAT4J start counting from 1...
            }
            return ret;
        } catch (TimeoutException e) {
            throw new AssertionError();
        }
    }
}
