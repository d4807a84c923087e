/*
 * Holds a trigger condition as a list of attribute, operation and value-list clauses in one
 * ExpressionContainer, joined either by OR or by AND. The instance can be built from a flag, from
 * an existing container or from an XML element whose child elements are parsed into clauses.
 * doesTaskMatchCondition tests a task against the clauses and stops as soon as the outcome is
 * known. validate checks the clauses against the model's attributes and values, and the rename
 * methods rewrite attribute names in place. toXML writes either structured children or a sanitized
 * expression string. Every method works through the single conditions field, which setConditions
 * replaces and copy rebuilds.
 */
package com.ibm.focus.model.cp.decoration;

import com.ibm.contest.shared.java5.focusutils.Task;
import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.model.BinaryExpression;
import com.ibm.focus.model.RenameData;
import com.ibm.focus.model.Status;
import com.ibm.focus.model.cp.CartesianProductAttribute;
import com.ibm.focus.model.cp.CartesianProductAttributes;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.ExpressionContainer;
import com.ibm.focus.utils.InvalidFileException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class StructuredTriggerCondition implements ITriggerCondition {

    /**
     * Keeps the clauses as parallel per-index data: attribute name, operation and value list,
     * together with the OR flag.
     */
    private ExpressionContainer conditions;

    final static String ABSENT_VALUE_ERR_MSG = "Model doesn't contain all values required by this trigger: ";
    final static String ABSENT_ATTR_ERR_MSG = "Model doesn't contain all attributes required by this trigger: ";
    final static String TRIGGER_ELEM = "focus-ctd-trigger";
    /**
     * Name of the XML attribute that carries the OR flag; the value "true" means the clauses are
     * joined by OR.
     */
    private static final String TRIGGER_OR = "negative";

    public StructuredTriggerCondition(boolean or) {
        super();
        conditions = new ExpressionContainer();
        conditions.setOr(or);
    }

    public StructuredTriggerCondition(ExpressionContainer triggerConditions) {
        super();
        conditions = new ExpressionContainer();
        conditions.setOr(triggerConditions.isOrExpr());
        // This assignment replaces the container built just above, so the instance keeps the
        // caller's container itself, and changes made through either reference affect both.
        conditions = triggerConditions;
    }

    public StructuredTriggerCondition(Element triggerElem) throws InvalidFileException{
        super();
        conditions = new ExpressionContainer();
        // DOM getAttribute returns an empty string when the attribute is absent, and
        // Boolean.valueOf gives false for that, so a missing attribute yields an AND condition.
        conditions.setOr(Boolean.valueOf(triggerElem.getAttribute(TRIGGER_OR)));
        for (Node node = triggerElem.getFirstChild(); node != null; node = node
                .getNextSibling()) {
            // Only element children become clauses; text and comment nodes between them are
            // skipped.
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                Element elem = (Element) node;
                try {
                    conditions.exprFromXML(elem);
                } catch (InvalidFileException e) {
                    // Rethrows with a "Model Decoration" context but keeps the parser's message.
                    throw new InvalidFileException("Model Decoration",e.getMessage());
                }
            }
        }
    }

    public void setConditions(ExpressionContainer newConditions) {
        conditions = newConditions;
    }

    public boolean isOrTriggerCondition() {
        return conditions.isOrExpr();
    }

    public void setOr(boolean or) {
        conditions.setOr(or);
    }

    public ExpressionContainer getConditions() {
        return conditions;
    }

    public void clearClauses() {
        conditions.clearExpression();
    }

    public int getNumConditions() {
        return conditions.getNumExpressions();
    }

    public String getAttrAt(int index) {
        return conditions.getAttrAt(index);
    }

    public List<String> getAttrNames() {
        return conditions.getAttrNames();
    }

    public List<ExpressionContainer.Operation> getOperations() {
        return conditions.getOperations();
    }

    public List<List<String>> getValues() {
        return conditions.getValues();
    }

    @Override
    public Set<String> getConditionAttributes() {
        // The set drops repeated attribute names, so two clauses on the same attribute count once.
        return new HashSet<String>(conditions.getAttrNames());
    }

    @Override
    public boolean isEmpty() {
        if (getNumConditions() == 0){
            return true;
        }
        return false;
    }

    @Override
    public boolean doesTaskMatchCondition(CartesianProductModel model, Task task) {
        CartesianProductAttributes attrs = model.getAttributes();
        if (conditions.getNumExpressions() == 0) return true;
        for (int i = 0; i < conditions.getNumExpressions(); i++) {
            boolean ok = false;
            String val = task.getValueAt(attrs.getNameIndex(conditions.getAttrAt(i)));
            if (val == null) {
                // A missing value makes the clause irrelevant under OR but fails the whole
                // condition under AND.
                if (conditions.isOrExpr()) continue; else return false;
            }
            switch (conditions.getOperationAt(i)){
                case EQUALS:
                    // Positive operations become true if any listed value matches; the loop stops
                    // at the first hit, and an empty value list leaves the clause false.
                    for (int j = 0; j < conditions.getValuesAt(i).size()&& ok == false; j++) {
                        ok |= val.equals(conditions.getValuesAt(i).get(j));
                    }
                    break;
                case STARTSWITH:
                    for (int j = 0; j < conditions.getValuesAt(i).size()&& ok == false; j++) {
                        ok |= val.startsWith(conditions.getValuesAt(i).get(j));
                    }
                    break;
                case ENDSWITH:
                    for (int j = 0; j < conditions.getValuesAt(i).size()&& ok == false; j++) {
                        ok |= val.endsWith(conditions.getValuesAt(i).get(j));
                    }
                    break;
                case CONTAINS:
                    for (int j = 0; j < conditions.getValuesAt(i).size()&& ok == false; j++) {
                        ok |= val.contains( conditions.getValuesAt(i).get(j));
                    }
                    break;
                case NOTEQUALS:
                    // Negated operations start true and turn false at the first listed value that
                    // matches, so an empty value list leaves them true.
                    ok = true;
                    for (int j = 0; j < conditions.getValuesAt(i).size()&& ok == true; j++) {
                        ok &= !val.equals(conditions.getValuesAt(i).get(j));
                    }
                    break;
                case NOTSTARTSWITH:
                    ok = true;
                    for (int j = 0; j < conditions.getValuesAt(i).size()&& ok == true; j++) {
                        ok &= !val.startsWith(conditions.getValuesAt(i).get(j));
                    }
                    break;
                case NOTENDSWITH:
                    ok = true;
                    for (int j = 0; j < conditions.getValuesAt(i).size()&& ok == true; j++) {
                        ok &= !val.endsWith(conditions.getValuesAt(i).get(j));
                    }
                    break;
                case NOTCONTAINS:
                    ok = true;
                    for (int j = 0; j < conditions.getValuesAt(i).size()&& ok == true; j++) {
                        ok &= !val.contains( conditions.getValuesAt(i).get(j));
                    }
                    break;
                default:
                    // Reached only for an operation constant outside the eight handled above.
                    throw new AssertionError();
            }
            // Short-circuits: under OR the first true clause decides the result as true, and under
            // AND the first false clause decides it as false. Example, AND with color EQUALS [red,
            // blue] and size NOTEQUALS [L]: for color=blue, size=L the first clause is true and
            // the loop continues, then the second is false and false is returned.
            if (ok == conditions.isOrExpr()) { return ok; }
        }
        // Reached only when no clause decided the result, so OR yields false (nothing matched) and
        // AND yields true (everything matched).
        return !conditions.isOrExpr();
    }

    /**
     * Clauses name attributes as strings and are resolved at match time, so there is nothing to
     * rebuild here.
     */
    @Override
    public void recompute(CartesianProductModel model) throws IOException {
    }

    @Override
    public void renameAttribute(String oldName, String newName)
            throws IOException {
        // A new list is built with each name kept at its position, so the names stay aligned by
        // index with their operations and values.
        List<String> newAttrNames = new ArrayList<String>();
        for (String name : conditions.getAttrNames()) {
            if (name.equals(oldName)) {
                name = newName;
            }
            newAttrNames.add(name);
        }
        conditions.setAttrNames(newAttrNames);
    }

    @Override
    public void renameAttributes(
            Map<String, CartesianProductAttribute> renamedAttributes) {
        List<String> newAttrNames = new ArrayList<String>();
        for (String name : conditions.getAttrNames()) {
            // Names absent from the map are kept; a renamed one takes its new name from the
            // attribute object.
            if (renamedAttributes.containsKey(name)) {
                String newName = renamedAttributes.get(name).getName();
                name = newName;
            }
            newAttrNames.add(name);
        }
        conditions.setAttrNames(newAttrNames);
    }

    @Override
    public void toXML(Element triggerElement, Document modelDoc,
            RenameData renameData, CartesianProductModel model)throws ErrorMessageException{
        // The OR flag is always written, whichever form the clauses take below.
        triggerElement.setAttribute(TRIGGER_OR, Boolean.toString(conditions
                .isOrExpr()));
        // Without rename data the clauses become child elements. With rename data they are turned
        // into an expression string against the model, sanitized unless empty, and stored in the
        // "expression" attribute.
        if (renameData == null) {
            conditions.toXML(triggerElement, modelDoc, renameData);
        } else {
            String expr = conditions.toExprString(model);
            if (expr.length() != 0){
                BinaryExpression expression = new BinaryExpression(model, expr);
                expr = expression.sanitizeExpression(expr);
            }
            triggerElement
                    .setAttribute("expression", expr);
        }
    }

    @Override
    public String getConditionXMLType() {
        return TRIGGER_ELEM;
    }

    @Override
    public ITriggerCondition copy(CartesianProductModel model) throws IOException {
        StructuredTriggerCondition copy = new StructuredTriggerCondition(this.isOrTriggerCondition());
        // The copy gets a new container built from this one, so it does not share this instance's
        // container.
        copy.setConditions(new ExpressionContainer(conditions));
        return copy;
    }

    @Override
    public Status validate(CartesianProductModel model,
            Set<Trigger.TriggerProblem> problemSet, Map<String, Status> problems) {
        CartesianProductAttributes attrs = model.getAttributes();
        String missingAttrs = "";
        String missingValues = "";
        // Collects two comma-separated lists: attribute names the model lacks, and, for EQUALS and
        // NOTEQUALS clauses only, values missing from the attribute's values and ranges. Other
        // operations are not checked against values.
        for (int i = 0; i < conditions.getNumExpressions(); i++) {
            String attrName = conditions.getAttrAt(i);
            int index = attrs.getNameIndex(attrName);
            // An index of -1 means the model has no attribute by that name, and its values are
            // then not checked.
            if (index == -1) {
                if (missingAttrs.length() > 0)
                    missingAttrs += ", ";
                missingAttrs += attrName;
            } else if (conditions.getOperationAt(i) == ExpressionContainer.Operation.EQUALS
                    || conditions.getOperationAt(i) == ExpressionContainer.Operation.NOTEQUALS) {
                List<String> attrValues = attrs.get(index)
                        .getSetOfValuesAndRanges();
                for (String value : conditions.getValuesAt(i)) {
                    if (!attrValues.contains(value)) {
                        if (missingValues.length() > 0)
                            missingValues += ", ";
                        missingValues += value;
                    }
                }
            }
        }
        boolean valid = true;
        if (missingAttrs.length() > 0) {
            // The full message is the map key, so each distinct list of missing names gives its
            // own entry. Example: missing "os" gives "Model doesn't contain all attributes
            // required by this trigger: os. " mapped to ERROR.
            problems.put(new StringBuilder().append(ABSENT_ATTR_ERR_MSG).append(missingAttrs).append(". ").toString(),Status.ERROR);
            problemSet.add(Trigger.TriggerProblem.MISSING_ATTRS);
            valid = false;
        }
        if (missingValues.length() > 0) {
            problems.put(new StringBuilder().append(ABSENT_VALUE_ERR_MSG).append(missingValues).append(". ").toString(),Status.ERROR);
            problemSet.add(Trigger.TriggerProblem.MISSING_VALUES);
            valid = false;
        }
        // The result is VALID only when both lists stayed empty; otherwise both problem kinds that
        // were found are recorded before ERROR is returned.
        return (valid == true ? Status.VALID : Status.ERROR);
    }

    @Override
    public boolean equals(Object o){
        if(this == o){
            return true;
        }
        if(o == null){
            return false;
        }
        if(this.getClass() != o.getClass()){
            return false;
        }
        // Two conditions are equal when their containers have the same string form, whatever the
        // containers' identity.
        return this.conditions.toString().equals(((StructuredTriggerCondition)o).conditions.toString());
    }

    /**
     * A null container, which setConditions can leave behind, hashes to 0.
     */
    @Override
    public int hashCode() {
        // consistent with equals, which compares the textual form of the conditions
        return conditions == null ? 0 : conditions.toString().hashCode();
    }

}
