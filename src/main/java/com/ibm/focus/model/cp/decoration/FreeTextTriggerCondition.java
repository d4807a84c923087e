/*
 * Holds a trigger's application condition as a textual boolean expression wrapped in a
 * BinaryExpression, and compiles it to a BDD against a model. The constructors and setExpression
 * all call recompute, which runs BddExpressionsExtractor on the expression and turns a valid but
 * unsatisfiable result into a warning. doesTaskMatchCondition then tests a task against that BDD,
 * and validate reports the stored status and error into the caller's problem collections. The
 * expression text alone drives equality, hashing, copying and XML output, so a copy is recompiled
 * against whichever model it is given.
 */
package com.ibm.focus.model.cp.decoration;

import com.ibm.contest.shared.java5.focusutils.Task;
import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.model.BinaryExpression;
import com.ibm.focus.model.RenameData;
import com.ibm.focus.model.Status;
import com.ibm.focus.model.cp.BddExpressionsExtractor;
import com.ibm.focus.model.cp.BddJddWrapper.BDD;
import com.ibm.focus.model.cp.CartesianProductAttribute;
import com.ibm.focus.model.cp.CartesianProductAttributes;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.decoration.Trigger.TriggerProblem;
import com.ibm.focus.utils.InvalidFileException;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Representation of a text field that holds a boolean expression for a Trigger's
 * application condition.
 * 
 * This implementation is just a wrapper for BinaryExpression - we don't do
 * anything more here.
 */
public class FreeTextTriggerCondition
    implements ITriggerCondition
{
    /**
     * XML attribute name under which toXML writes the expression and the element constructor reads
     * it.
     */
    private static final String TRIGGER_EXPRESSION = "expression";
    private BinaryExpression expression = null;
    /**
     * Returned by getConditionXMLType as this condition's XML type.
     */
    static final String FREE_TRIGGER_ELEM = "focus-ctd-free-trigger";

    /**
     * Reported by validate in place of the parser error when the expression status is UNPARSED.
     */
    public static final String MISSING_JDK_ERROR =
        "Expression contains advanced constructs " +
        "that require a JDK, but a JRE is in use";

    /**
     * 
     * @param expr the textual BDD expression
     * @param model the model for whom we want to compute the expression
     * @throws IOException 
     */
    public FreeTextTriggerCondition(final String expr, final CartesianProductModel model) throws IOException {
        this.expression = new BinaryExpression(model, expr);
        recompute(model);
    }


    public FreeTextTriggerCondition(final Element triggerElem, final CartesianProductModel model) throws InvalidFileException, IOException
    {
        // An absent attribute reads as an empty string, so the expression is built before the
        // check below raises InvalidFileException for a missing attribute.
        this.expression =
            new BinaryExpression(model,
                    triggerElem.getAttribute(TRIGGER_EXPRESSION));
        if (!triggerElem.hasAttribute(TRIGGER_EXPRESSION)) {
            throw new InvalidFileException("Model Decoration",
                    "Missing trigger expression at " + triggerElem.getNodeName());
        }
        recompute(model);
    }

    public String getExpression()
    {
        return expression.getBinaryExpression();
    }

    public BinaryExpression getBinaryExpression() {
        return this.expression;
    }


    public void setExpression(final String expr, final CartesianProductModel model) throws IOException
    {
        // Updates the existing BinaryExpression in place, so callers that got it from
        // getBinaryExpression see the new text.
        expression.setBinaryExpression(expr);
        recompute(model);
    }

    /* (non-Javadoc)
     * @see com.ibm.focus.model.cp.decoration.ITriggerCondition#getConditionAttributes()
     */
    @Override
    public Set<String> getConditionAttributes() {
        // Returns a new set each call, so callers may modify it without affecting the expression.
        return new HashSet<String>(expression.getParticipatingAttributes(true));
    }


    /* (non-Javadoc)
     * @see com.ibm.focus.model.cp.decoration.ITriggerCondition#isEmpty()
     */
    @Override
    public boolean isEmpty() {
        // A free text condition always counts as non-empty, even when its expression text is
        // blank.
        return false;
    }


    /**
     * Does the 'task' match the expression represented by this object?
     */
    /* (non-Javadoc)
     * @see com.ibm.focus.model.cp.decoration.ITriggerCondition#doesTaskMatchCondition(com.ibm.focus.model.cp.CartesianProductModel, com.ibm.contest.shared.java5.focusutils.Task)
     */
    @Override
    public boolean doesTaskMatchCondition(final CartesianProductModel model, final Task task)
    {
        final CartesianProductAttributes attrs = model.getAttributes();
        // Passes every attribute position, e.g. {0, 1, 2} for three attributes, so the task BDD
        // covers all attributes.
        final int[] indices = new int[attrs.size()];
        for(int attrIndex=0; attrIndex<attrs.size(); attrIndex++) {
            indices[attrIndex] = attrIndex;
        }
        final BDD taskBdd = model.getTasks().taskBddWithMissingValues(task, indices);
        // The task matches when the conjunction of the expression BDD and the task BDD is not the
        // constant false.
        return !(expression.getBdd().and(taskBdd).isFalse());
    }


    @Override
    public void recompute(final CartesianProductModel model) throws IOException
    {
        // Without a BDD package, or with empty text, nothing is extracted and the status and BDD
        // are left unchanged.
        if (model.getBddPackage() == null) {
            return;
        }

        if (expression.getBinaryExpression().isEmpty()) {
            return;
        }

        final BddExpressionsExtractor extractor =
                new BddExpressionsExtractor(model, model.getBddPackage());

        // The extractor compiles the expression against the model; the status and BDD checked
        // below are the ones it leaves on the expression.
        extractor.extract(expression);

        if (expression.getStatus() == Status.VALID) {
            // A parsed expression equal to FALSE can never match a task, so it is downgraded to a
            // warning with an explanatory error.
            if (expression.getBdd().equals(model.getBddPackage().FALSE())) {
                expression.setStatus(Status.WARNING);
                expression.setError("Expression does not match any task");
            }
        }
    }


    /**
     * Rename an attribute in the expression.
     */
    /* (non-Javadoc)
     * @see com.ibm.focus.model.cp.decoration.ITriggerCondition#renameAttribute(java.lang.String, java.lang.String)
     */
    @Override
    public void renameAttribute(final String oldName, final String newName) throws IOException
    {
        expression.renameAttribute(oldName, newName);
    }


    /* (non-Javadoc)
     * @see com.ibm.focus.model.cp.decoration.ITriggerCondition#renameAttributes(java.util.Map)
     */
    @Override
    public void renameAttributes(final Map<String, CartesianProductAttribute> renamedAttributes)
    {
        expression.renameAttributes(renamedAttributes);
    }

    @Override
    public void toXML(final Element triggerElement, final Document modelDoc, final RenameData renameData, final CartesianProductModel model) throws ErrorMessageException {
        String expr = expression.getBinaryExpression();
        // When rename data is given, the sanitized form of the current text is written instead of
        // the raw text.
        if (renameData != null) {
            expr = expression.sanitizeExpression(getExpression());
        }
        triggerElement.setAttribute(TRIGGER_EXPRESSION, expr);

    }

    @Override
    public String getConditionXMLType() {
        return FREE_TRIGGER_ELEM;
    }

    @Override
    public Status validate(final CartesianProductModel model, final Set<TriggerProblem> problemSet,
            final Map<String, Status> problems) {

        final Status expressionStatus = expression.getStatus();
        if (expressionStatus != Status.VALID) {
            // UNPARSED gets the fixed JDK message; other non-valid states report the expression's
            // own error, keyed by message in problems.
            final String message = expressionStatus == Status.UNPARSED?
                    MISSING_JDK_ERROR : expression.getError();

            problems.put(message, expressionStatus);
            final boolean isWarning = expressionStatus == Status.WARNING;
            problemSet.add(isWarning?TriggerProblem.EXPR_PARSING_WARNING:TriggerProblem.EXPR_PARSING_ERROR);
            // Only WARNING stays a warning; any other non-valid status, UNPARSED included, is
            // reported as ERROR.
            return isWarning? Status.WARNING : Status.ERROR;
        }

        return Status.VALID;
    }


    @Override
    public ITriggerCondition copy(final CartesianProductModel model) throws IOException {
        // Copies by text only, so the new condition is parsed and recomputed against the given
        // model.
        return new FreeTextTriggerCondition(this.getExpression(), model);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }
        if (getClass() != o.getClass()) {
            return false;
        }

        // Two conditions are equal when their expression texts match exactly; compiled BDDs and
        // status are not compared.
        return this.getExpression().equals(
                ((FreeTextTriggerCondition)o).getExpression());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.getExpression());
    }

}
