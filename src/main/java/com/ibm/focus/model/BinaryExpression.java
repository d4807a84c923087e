/*
 * Holds one boolean constraint over model attributes as Java-like source text and analyses or
 * rewrites it with the Eclipse JDT parser. Attribute names, the literal values compared against
 * them, and identifier renames are all derived by parsing the text, usually wrapped as "return
 * (...);", and visiting SimpleName nodes against the model's CartesianProductAttributes.
 * sanitizeExpression walks the tree with ExpressionSanitizer, whose BinaryExpressionParser
 * callbacks store a rewritten string per node in a shared map that each parent reads after
 * visiting its children. Fragments the callbacks cannot rewrite directly are turned into a BDD
 * through ExpressionMethod and re-emitted by sanitizeExpressionFromBdd as an OR of AND-ed
 * attribute assignments, with names and values passed through RenameData. Status, error and BDD
 * are plain holders that other code sets.
 */
package com.ibm.focus.model;

import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.model.cp.BddExpressionsExtractor;
import com.ibm.focus.model.cp.BddJddWrapper;
import com.ibm.focus.model.cp.CartesianProductAttribute;
import com.ibm.focus.model.cp.CartesianProductAttributes;
import com.ibm.focus.model.cp.CartesianProductModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.ParenthesizedExpression;
import org.eclipse.jdt.core.dom.PrefixExpression;
import org.eclipse.jdt.core.dom.ReturnStatement;
import org.eclipse.jdt.core.dom.SimpleName;

/****************************************************
 * Class BinaryExpression holds a single binary expression of the model,
 * together with the status and error computed for it, its BDD and the
 * attributes participating in it.
 */
public class BinaryExpression {

    /**
     * Raw constraint text; renameAttribute replaces it with text regenerated from the parse tree.
     */
    private String expression;
    /**
     * Assigned only through setBdd; nothing in this class computes it.
     */
    private BddJddWrapper.BDD bdd;
    /**
     * A set, so a name that appears several times in the text is kept once; both
     * setParticipatingAttributes overloads clear and refill it in place.
     */
    private final Collection<String> participatingAttributes = new HashSet<String>();
    /**
     * Stays UNINITIALIZED until setStatus is called.
     */
    private Status status = Status.UNINITIALIZED;
    /**
     * Empty rather than null when no error has been set.
     */
    private String error = "";
    /**
     * Supplies the attribute table, rename data and, through a cast to CartesianProductModel, the
     * BDD package used during sanitization.
     */
    private Model model;

    /**
     * Only stores the text; participating attributes stay empty until setParticipatingAttributes
     * is called.
     */
    public BinaryExpression(Model model, String expression) {
        this.model = model;
        this.expression = expression;
    }

    public Status getStatus() {
        return status;
    }

    public String getError() {
        return error;
    }

    public void setStatus(Status newStatus) {
        this.status = newStatus;
    }

    public void setError(String newError) {
        this.error = newError;
    }

    public void setBdd(BddJddWrapper.BDD bdd) {
        this.bdd = bdd;
    }

    public BddJddWrapper.BDD getBdd() {
        return this.bdd;
    }

    /**
     * Recomputes the set from the current text; empty text leaves it empty without parsing, and
     * neither renameAttribute nor setBinaryExpression refreshes it, so call this again after
     * either.
     */
    public void setParticipatingAttributes() {
        participatingAttributes.clear();

        if (!expression.isEmpty()) {
            // The cast requires the model's attribute-and-aux-var collection to be a
            // CartesianProductAttributes, or a ClassCastException is thrown.
            Collection<String> attrs = findAttributesInExpression(expression, (CartesianProductAttributes) model.getAttributesAndAuxVars());
            participatingAttributes.addAll(attrs);
        }
    }

    /**
     * Copies the given names without checking them against the model.
     */
    public void setParticipatingAttributes(Collection<String> attrs) {
        participatingAttributes.clear();
        participatingAttributes.addAll(attrs);
    }

    public String getBinaryExpression() {
        return expression;
    }

    /**
     * Replaces the text only; the participating set and BDD keep their old values.
     */
    public void setBinaryExpression(String expr) {
        expression = expr;
    }

    /**
     * Returns participating attributes written inside expression. If includeCounters is true then counter attributes
     * are returned and NOT their counted attributes. In other case counted attribute are returned instead of their
     * counters.
     * @param includeCounters
     * @return Participating attributes names
     */
    public Collection<String> getParticipatingAttributes(boolean includeCounters) {
        // A read-only view of the live set, so later refills show through it.
        if (includeCounters) {
            return Collections.unmodifiableCollection(participatingAttributes);
        }

        // Counters are expanded into the attributes they count: with participants {c, x}, where c
        // is a counter over a and b, the result is {x, a, b}, and a name reached twice is kept
        // once.
        CartesianProductAttributes attsAndAux = (CartesianProductAttributes) model.getAttributesAndAuxVars();
        Collection<String> ret = new HashSet<String>();
        for (String name : participatingAttributes) {
            // Each name is looked up by position in the current attribute table, so it must still
            // be present there.
            int idx = attsAndAux.getNameIndex(name);
            CartesianProductAttribute attr = attsAndAux.get(idx);
            if (!attr.isCounter()) {
                ret.add(name);
            } else {
                // Each counted value contributes the name of the attribute it counts.
                for (Attribute.CountedValue cv : attsAndAux.getCountedValues(attr)) {
                    ret.add(cv.getAttribute().getName());
                }
            }
        }
        return ret;
    }

    /**
     * Wrapping the text as "return (...);" and parsing it as statements lets JDT accept a bare
     * expression; every SimpleName anywhere in the tree is tested, so "os.equals(\"linux\") && cpu
     * > 2" yields {os, cpu}, while "equals" and the string literal are dropped unless they name an
     * attribute.
     */
    public static Collection<String> findAttributesInExpression(String exprText, CartesianProductAttributes attributes) {
        final Collection<String> exprAttrs = new HashSet<String>();
        String expr = new StringBuilder("return (").append(exprText).append(");").toString();
        ASTParser parser = ASTParser.newParser(AST.JLS3);
        parser.setKind(ASTParser.K_STATEMENTS);
        parser.setSource(expr.toCharArray());
        ASTNode ast = parser.createAST(null);

        ast.accept(new ASTVisitor() {
            @Override
            public boolean visit(SimpleName sn) {
                String name = sn.getIdentifier();
                int idx = attributes.getNameIndex(name);
                // Attributes that have no values are not reported.
                if (idx >= 0 && !attributes.get(idx).getSetOfValues().isEmpty()) {
                    exprAttrs.add(name);
                }
                return true;
            }
        });
        return exprAttrs;
    }

    /**
     * Maps each attribute with values to the distinct values it is compared against, in first-seen
     * order. For example, "os.equals(\"linux\") && cpu == 4" gives os:[linux] and cpu:[4]. An
     * attribute that appears in any other position gets an empty list.
     */
    public static Map<String, List<String>> findValuesForAttributesInExpression(String exprText, CartesianProductAttributes attributes) {
        final Map<String, List<String>> exprAttrsAndVals = new HashMap<String, List<String>>();
        String expr = new StringBuilder("return (").append(exprText).append(");").toString();
        ASTParser parser = ASTParser.newParser(AST.JLS3);
        parser.setKind(ASTParser.K_STATEMENTS);
        parser.setSource(expr.toCharArray());
        ASTNode ast = parser.createAST(null);

        ast.accept(new ASTVisitor() {
            @Override
            public boolean visit(SimpleName sn) {
                String name = sn.getIdentifier();
                int idx = attributes.getNameIndex(name);
                if (idx >= 0 && !attributes.get(idx).getSetOfValues().isEmpty()) {
                    // The entry is created on first sight, so the attribute is recorded even when
                    // no value is found for it.
                    if (!exprAttrsAndVals.containsKey(name)) {
                        ArrayList<String> values = new ArrayList<String>();
                        exprAttrsAndVals.put(name, values);
                    }

                    // When the name sits in a method call such as os.equals("linux"), every
                    // argument of that call is taken as a value.
                    if (sn.getParent() instanceof MethodInvocation) {
                        for (int i = 0; i < ((MethodInvocation) sn.getParent()).arguments().size(); i++) {
                            //Get attribute's value and remove "
                            String currValue = ((MethodInvocation) sn.getParent()).arguments().get(i).toString();
                            // All double-quote characters are removed, so the literal "linux" is
                            // stored as linux, while a number such as 4 keeps its text.
                            currValue = currValue.replace("\"", "");
                            if (!exprAttrsAndVals.get(name).contains(currValue)) {
                                exprAttrsAndVals.get(name).add(currValue);
                            }
                        }
                    } else if (sn.getParent() instanceof InfixExpression) {
                        InfixExpression infix = (InfixExpression) sn.getParent();
                        // Picks the operand on the other side of the name; extended operands of a
                        // longer chain are not examined.
                        Expression other = infix.getLeftOperand() == sn ? infix.getRightOperand() : infix.getLeftOperand();
                        // Attribute-to-attribute comparisons such as a == b record no value; any
                        // other operand is stored in its printed form.
                        if (!(other instanceof SimpleName && attributes.getNameIndex(((SimpleName) other).getIdentifier()) >= 0)) {
                            //Get attribute's value and remove "
                            String currValue = other.toString();
                            currValue = currValue.replace("\"", "");
                            if (!exprAttrsAndVals.get(name).contains(currValue)) {
                                exprAttrsAndVals.get(name).add(currValue);
                            }
                        }
                    }

                }
                return true;
            }
        });
        return exprAttrsAndVals;
    }

    /**
     * Parses the text as a bare expression, not wrapped. If JDT reports it malformed, or falls
     * back to a CompilationUnit with no valid start, the text is left untouched. Otherwise the
     * text is rebuilt from the tree, so spacing may change even when no name matches.
     */
    public void renameAttribute(String oldName, String newName) {
        ASTParser parser = ASTParser.newParser(AST.JLS3);
        parser.setKind(ASTParser.K_EXPRESSION);
        parser.setSource(expression.toCharArray());
        ASTNode ast = parser.createAST(null);
        if ((ast.getFlags() & ASTNode.MALFORMED) != 0 || (ast instanceof CompilationUnit && ((CompilationUnit) ast).getStartPosition() < 0)) {
            return;
        }
        ast.accept(new AttributeRenameVisitor(oldName, newName));
        // The participating set and BDD are not updated here.
        expression = ast.toString();
    }

    /**
     * Renames every SimpleName whose identifier matches, whatever its role in the tree, including
     * a method or qualifier name.
     */
    static final class AttributeRenameVisitor extends ASTVisitor {

        private final String newName;
        private final String oldName;

        private AttributeRenameVisitor(String oldName, String newName) {
            super();
            this.newName = newName;
            this.oldName = oldName;
        }

        @Override
        public boolean visit(SimpleName node) {
            // The match is exact and case-sensitive.
            if (node.getIdentifier().equals(oldName)) {
                node.setIdentifier(newName);
            }
            return false;
        }

    }

    /**
     * Renames are applied one after another, each on the result of the previous one. With a→b and
     * b→c, an original a ends as c if a is processed first, so the outcome depends on the map's
     * key iteration order.
     */
    public void renameAttributes(Map<String, CartesianProductAttribute> renamedAttributes) {
        for (String oldName : renamedAttributes.keySet()) {
            String newName = renamedAttributes.get(oldName).getName();
            renameAttribute(oldName, newName);
        }
    }

    /**
     * The "return (...);" wrapper makes the ReturnStatement the entry point for
     * ExpressionSanitizer. A null result means an unsupported construct aborted the walk, and it
     * is reported as ErrorMessageException.
     */
    public String sanitizeExpression(String exprToSanitize) throws ErrorMessageException {
        String curExpr = new StringBuilder("return (").append(exprToSanitize).append(");").toString();
        // Create a new expression parser
        ASTParser parser = ASTParser.newParser(AST.JLS3);
        parser.setKind(ASTParser.K_STATEMENTS);
        parser.setSource(curExpr.toCharArray());
        ASTNode ast = parser.createAST(null);
        ExpressionSanitizer visitor = new ExpressionSanitizer();

        // Initiate the expression sanitization process
        ast.accept(visitor);

        // Get the resulting sanitized expression
        String sanitizedExpr = visitor.getSanitizedExpression();
        if (sanitizedExpr == null) {
            throw new ErrorMessageException("Unsupported binary expression");
        }

        return sanitizedExpr;
    }

    /**
     * Inner rather than static so that it can read the model. Each handled node visits its
     * children first, then reads their strings from nodeToString and stores its own, so results
     * flow bottom-up to the root expression.
     */
    private class ExpressionSanitizer extends BinaryExpressionParser {

        /**
         * ASTNode equality is identity, so each node instance has its own entry.
         */
        private Map<ASTNode, String> nodeToString;
        private String sanitizedExpression;
        private CartesianProductAttributes attributes;
        private RenameData renameData;

        private ExpressionSanitizer() {
            nodeToString = new HashMap<ASTNode, String>();
            // Stays null unless the ReturnStatement visit completes without an
            // UnsupportedConstructException.
            sanitizedExpression = null;
            // Attribute table and rename data are captured once, so an instance serves a single
            // sanitizeExpression call.
            attributes = (CartesianProductAttributes) model.getAttributesAndAuxVars();
            renameData = model.getRenameData();
        }

        private String getSanitizedExpression() {
            return sanitizedExpression;
        }

        @Override
        public boolean visit(ReturnStatement node) {
            // An UnsupportedConstructException thrown at any depth unwinds to here, leaving
            // sanitizedExpression null. Returning false stops the default traversal from visiting
            // the children a second time.
            Expression son = node.getExpression();
            try {
                son.accept(this);
                sanitizedExpression = nodeToString.get(son);
            } catch (UnsupportedConstructException e) {
                // Unsupported binary expression
            }
            return false;
        }

        @Override
        public boolean visit(ParenthesizedExpression node) {
            Expression son = node.getExpression();
            son.accept(this);
            // Keeps the source parentheses around the child's rewritten text.
            nodeToString.put(node, new StringBuilder("(").append(nodeToString.get(son)).append(")").toString());
            return false;
        }

        @Override
        public boolean visit(PrefixExpression node) {
            assert (!nodeToString.containsKey(node));

            // Once isSupported accepts the node, the output is always written as "!(...)".
            if (!isSupported(node)) {
                throw new BinaryExpression.UnsupportedConstructException();
            }

            Expression son = node.getOperand();
            son.accept(this);
            // For !(a == 1) the operand is the parenthesized node, so the result is "!((a == 1))"
            // with names mapped through rename data.
            nodeToString.put(node, new StringBuilder("!(").append(nodeToString.get(son)).append(")").toString());
            return false;
        }

        @Override
        protected void handleAttributeEqualsValue(ASTNode node, String attrName, String value, Attribute.AttributeType type, boolean notEquals) {
            assert (!nodeToString.containsKey(node));

            String sanitizedExpr = "";
            // Both the name and the value are mapped through RenameData before being written out.
            String sanitizedAttrName = renameData.getNewAttrName(attrName);
            String sanitizedValue = renameData.getNewValName(attrName, value);

            // Not-equals is written as "!=" without spaces; the assertion, checked only with
            // assertions enabled, states that string and category types never arrive here.
            if (notEquals) {
                assert (type != Attribute.AttributeType.STRING && type != Attribute.AttributeType.CATEGORY);
                sanitizedExpr = new StringBuilder(String.valueOf(sanitizedAttrName)).append("!=").append(sanitizedValue).toString();
            } else if (type == Attribute.AttributeType.STRING || type == Attribute.AttributeType.CATEGORY) {
                // String and category comparisons become a.equals(value), for example
                // os.equals("linux").
                sanitizedExpr = new StringBuilder(String.valueOf(sanitizedAttrName)).append(".equals(").append(sanitizedValue).append(")").toString();
            } else {
                // All other types are written with a spaced " == ".
                sanitizedExpr = new StringBuilder(String.valueOf(sanitizedAttrName)).append(" == ").append(sanitizedValue).toString();
            }
            nodeToString.put(node, sanitizedExpr);
        }

        @Override
        protected void handleBooleanOperator(InfixExpression node, InfixExpression.Operator operator) {
            // Left, right, then any extended operands are visited in source order, so JDT's flat
            // form of a && b && c (left a, right b, extended [c]) comes out as "a && b && c". Any
            // other operator throws AssertionError, which is not an UnsupportedConstructException
            // and so escapes sanitizeExpression.
            assert (!nodeToString.containsKey(node));

            String sanitizedExpr = "";

            Expression leftOperand = node.getLeftOperand();
            leftOperand.accept(this);
            String leftExpr = nodeToString.get(leftOperand);

            Expression rightOperand = node.getRightOperand();
            rightOperand.accept(this);
            String rightExpr = nodeToString.get(rightOperand);

            if (operator.equals(InfixExpression.Operator.CONDITIONAL_AND)) {
                sanitizedExpr = new StringBuilder(String.valueOf(leftExpr)).append(" && ").append(rightExpr).toString();
                if (node.hasExtendedOperands()) {
                    for (Object op : node.extendedOperands()) {
                        Expression son = (Expression) op;
                        son.accept(this);
                        String sonExpr = nodeToString.get(son);
                        sanitizedExpr = new StringBuilder(String.valueOf(sanitizedExpr)).append(" && ").append(sonExpr).toString();
                    }
                }

            } else if (operator.equals(InfixExpression.Operator.CONDITIONAL_OR)) {
                sanitizedExpr = new StringBuilder(String.valueOf(leftExpr)).append(" || ").append(rightExpr).toString();
                if (node.hasExtendedOperands()) {
                    for (Object op : node.extendedOperands()) {
                        Expression son = (Expression) op;
                        son.accept(this);
                        String sonExpr = nodeToString.get(son);
                        sanitizedExpr = new StringBuilder(String.valueOf(sanitizedExpr)).append(" || ").append(sonExpr).toString();
                    }
                }

            } else {
                throw new AssertionError();
            }

            nodeToString.put(node, sanitizedExpr);
        }

        @Override
        protected void handleAttributeEqualsAttribute(ASTNode node, String attrName, String otherAttrName, boolean notEquals, boolean isStringComparison) {
            // Only the left attribute's type chooses between ".equals(...)" and " == ", and the
            // left name must exist in the attribute table.
            int lhsAttrIndex = attributes.getNameIndex(attrName);
            Attribute lhsAttr = attributes.get(lhsAttrIndex);
            Attribute.AttributeType type = lhsAttr.getType();

            String sanitizedExpr = "";
            String sanitizedLeftAttrName = renameData.getNewAttrName(attrName);
            String sanitizedRightAttrName = renameData.getNewAttrName(otherAttrName);

            if (notEquals) {
                sanitizedExpr = new StringBuilder(String.valueOf(sanitizedLeftAttrName)).append("!=").append(sanitizedRightAttrName).toString();
            } else if (type == Attribute.AttributeType.STRING || type == Attribute.AttributeType.CATEGORY) {
                sanitizedExpr = new StringBuilder(String.valueOf(sanitizedLeftAttrName)).append(".equals(").append(sanitizedRightAttrName).append(")").toString();
            } else {
                sanitizedExpr = new StringBuilder(String.valueOf(sanitizedLeftAttrName)).append(" == ").append(sanitizedRightAttrName).toString();
            }

            nodeToString.put(node, sanitizedExpr);
        }

        @Override
        protected void handleUnsupportedNodePreVisit(ASTNode node) {
            // Infix and method-call nodes are skipped here so their own visit handlers process
            // them; any other unsupported node is rewritten as a whole from its printed text
            // through the BDD.
            if (node instanceof InfixExpression || node instanceof MethodInvocation) {
                // These are left to their respective visitors
                return;
            }

            // A null from handleExpression aborts the entire sanitization, not just this node.
            String sanitizedExpr = handleExpression(node.toString());
            if (sanitizedExpr == null) {
                // Unsupported expression found. Abort the sanitization process
                throw new BinaryExpression.UnsupportedConstructException();
            }

            nodeToString.put(node, sanitizedExpr);
        }

        @Override
        protected void handleUnsupportedNodeVisit(ASTNode node) {
            String sanitizedExpr = handleExpression(node.toString());
            if (sanitizedExpr == null) {
                // Unsupported expression found. Abort the sanitization process
                throw new BinaryExpression.UnsupportedConstructException();
            }
            nodeToString.put(node, sanitizedExpr);
        }

        /**
         * Any invalid comparison aborts the whole rewrite, and the error text is not kept.
         */
        @Override
        protected void handleInvalidComparison(String err) {
            throw new BinaryExpression.UnsupportedConstructException();
        }

        @Override
        protected void handleAttributeAttributeNumericComparison(InfixExpression node, String attrName, String otherAttrName, InfixExpression.Operator operator) {
            String sanitizedExpr = "";
            String sanitizedLeftAttrName = renameData.getNewAttrName(attrName);
            String sanitizedRightAttrName = renameData.getNewAttrName(otherAttrName);

            // The operator's token is written between the names without spaces, for example
            // "cpu<mem".
            sanitizedExpr = new StringBuilder(String.valueOf(sanitizedLeftAttrName)).append(operator.toString()).append(sanitizedRightAttrName).toString();

            nodeToString.put(node, sanitizedExpr);
        }

        @Override
        protected void handleAttributeNumericComparisonToConstant(InfixExpression node, String attrName, String numericConst, InfixExpression.Operator operator) {
            String sanitizedExpr = "";
            String sanitizedLeftAttrName = renameData.getNewAttrName(attrName);

            // The constant is appended as given, for example "cpu>=4".
            sanitizedExpr = new StringBuilder(String.valueOf(sanitizedLeftAttrName)).append(operator.toString()).append(numericConst).toString();

            nodeToString.put(node, sanitizedExpr);
        }

        /**
         * Finds the fragment's participating attributes, compiles the fragment into an
         * ExpressionMethod, builds a BDD through runExpression_rec starting from FALSE, intersects
         * the domain with its negation, and enumerates the result. Any exception, including a
         * failed cast of the model to CartesianProductModel, makes it return null.
         */
        private String handleExpression(String expr) {
            ExpressionMethod exprMethod = null;
            Collection<String> participatingAttrs = findAttributesInExpression(expr, attributes);
            String sanitizedExpr = null;
            BddJddWrapper.BDD excludesBdd = null;

            try {
                exprMethod = new ExpressionMethod(expr, model.getAttributes(), model.getAttributesAndAuxVars());
                excludesBdd = BddExpressionsExtractor.runExpression_rec(((CartesianProductModel) model).getBddPackage().FALSE(), 0, new ArrayList<>(), exprMethod, participatingAttrs, attributes, ((CartesianProductModel) model).getBddPackage());

                // The excludesBDD variable contains all the variable assignments which satisfy the expression. Negate this BDD to obtain the non-satisfying assignment BDD
                BddJddWrapper.BDD restricted = ((CartesianProductModel) model).getBddPackage().getDomain().and(excludesBdd.not());

                // The enumerated disjunction is wrapped in parentheses so that it stays a single
                // operand inside the enclosing && or || chain.
                sanitizedExpr = "(" + sanitizeExpressionFromBdd(restricted, renameData, participatingAttrs, attributes) + ")";

            } catch (Exception e) {
                return null;
            }

            return sanitizedExpr;
        }
    }

    /**
     * Turns a BDD into text: attributes outside participaringAttributes are quantified away, and
     * each remaining satisfying assignment becomes one AND-ed group, giving for example "(a == 1
     * && os.equals(\"x\")) || (...)". Positions in curAttrs are passed directly as BDD variable
     * indices, and each participating name must match exactly one entry of curAttrs so that the
     * two index arrays are filled exactly.
     */
    public static String sanitizeExpressionFromBdd(BddJddWrapper.BDD excludesBDD, RenameData renameData, Collection<String> participaringAttributes, CartesianProductAttributes curAttrs) throws ErrorMessageException {
        int[] varIndices = new int[participaringAttributes.size()];
        int[] nonVarIndices = new int[curAttrs.size() - participaringAttributes.size()];

        // Split the attributes to different BDD variables
        int k = 0;
        int l = 0;
        // Indices go into varIndices in curAttrs order, and that order fixes the order of
        // attributes inside each group.
        for (int j = 0; j < curAttrs.size(); j++) {
            if (participaringAttributes.contains(curAttrs.get(j).getName())) {
                varIndices[k++] = j;
            } else {
                nonVarIndices[l++] = j;
            }
        }

        // Existential quantification drops the non-participating attributes, so every remaining
        // assignment concerns only the participating ones.
        BddJddWrapper.BDD bdd = excludesBDD.exists(nonVarIndices);
        List<Integer> nextSat;

        BddJddWrapper.AllSatIterator satIter;
        try {
            // A failure to create the iterator is turned into AssertionError rather than a checked
            // exception.
            satIter = bdd.satIterator(varIndices, true, false);
        } catch (BddJddWrapper.BddIterationException e) {
            throw new AssertionError();
        }

        StringBuilder newExprBuilder = new StringBuilder();
        while (satIter.hasNext()) {
            nextSat = satIter.next();

            // Groups after the first are joined with " || ".
            if (newExprBuilder.length() > 0) {
                newExprBuilder.append(" || ");
            }
            newExprBuilder.append("(");
            for (int j = 0; j < participaringAttributes.size(); j++) {
                int attrIdx = varIndices[j];
                // The j-th entry of an assignment belongs to varIndices[j] and indexes its
                // presentation values: with varIndices [0, 2] and assignment [1, 0], attribute 0
                // takes its value number 1 and attribute 2 its value number 0.
                int valIdx = nextSat.get(j);
                CartesianProductAttribute curAttr = curAttrs.get(attrIdx);
                String curVal = curAttr.getPresentationValues().get(valIdx).getValue();

                if (j > 0) {
                    newExprBuilder.append(" && ");
                }

                // Names and values are mapped through RenameData, as in the tree-based rewrite.
                String newAttrName = renameData.getNewAttrName(curAttr.getName());
                String newVal = renameData.getNewValName(curAttr.getName(), curVal);

                if (curAttr.getType() == Attribute.AttributeType.STRING || curAttr.getType() == Attribute.AttributeType.CATEGORY) {
                    // Values read from the BDD are bare, so they are quoted and escaped here. In
                    // handleAttributeEqualsValue the value is appended exactly as it was received.
                    newExprBuilder.append(new StringBuilder(String.valueOf(newAttrName)).append(".equals(\"").append(Attribute.escapeStringValue(newVal)).append("\")").toString());
                } else {
                    // Non-string values are written unquoted, for example "cpu == 4".
                    newExprBuilder.append(new StringBuilder(String.valueOf(newAttrName)).append(" == ").append(newVal).toString());
                }
            }
            newExprBuilder.append(")");
        }

        return newExprBuilder.toString();
    }

    /**
     * Unchecked, so it can leave visitor callbacks that cannot declare checked exceptions; it is
     * caught in visit(ReturnStatement).
     */
    public static class UnsupportedConstructException extends RuntimeException {

        public UnsupportedConstructException(String error) {
            super(error);
        }

        /**
         * Throw sites in this class use this form, whose message is empty.
         */
        public UnsupportedConstructException() {
            super("");
        }
    }
}
