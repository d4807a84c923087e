/*
 * Parses a snippet of Java statements with the Eclipse JDT parser and turns its if/else, assert
 * statement, assert(...) call and assignment constructs into exclusion restrictions. The
 * constructor parses once and rejects malformed or empty input. Each extractRestrictions call
 * stores either an Attributes or an AttributeData collection as the type source, resets the
 * warning set, and walks the tree with a fresh RestrictionsExtractor. That visitor carries the
 * conjunction of enclosing if conditions in collectedCondition and joins it with the negation of
 * each assertion or assignment. Constructs it does not support are recorded as warnings, readable
 * through getWarnings until the next extraction.
 */
package com.ibm.focus.importers;

import com.ibm.focus.importer.ImporterRestrictions;
import com.ibm.focus.model.Attribute;
import com.ibm.focus.model.AttributeData;
import com.ibm.focus.model.Attributes;
import com.ibm.focus.utils.ExclusionUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.AssertStatement;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.BooleanLiteral;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.IfStatement;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.PrefixExpression;
import org.eclipse.jdt.core.dom.SimpleName;

/**
 * An importer for restrictions defined in java code.
 */
public class JavaCodeRestrictionsImporter {

    private static final String GENERAL_RESTRICTION_DESCRIPTION = "Imported from Java";
    private static final String INPUT_RESTRICTION_DESCRIPTION = "Input Restriction";
    private static final String INPUT_TO_OUTPUT_RESTRICTION_DESCRIPTION = "Input-to-Output Restriction";

    /**
     * Holds the parse result; with K_STATEMENTS this is a Block whose statements are the parsed
     * code, and it is reused by every extraction.
     */
    private ASTNode ast;

    // attributes and attrData are mutually exclusive.
    private Attributes attributes;
    private Collection<AttributeData> attrData;
    /**
     * When true, assignments are accepted and assertions get the input description; otherwise
     * assignments are skipped with a warning and assertions get the general description.
     */
    private boolean ioModel;

    /**
     * Replaced by a new set at the start of each extraction, so getWarnings returns null before
     * the first extraction and only the latest extraction's messages afterwards.
     */
    private Set<String> warningsInLastExtraction;

    public JavaCodeRestrictionsImporter(File file, boolean ioModel) throws IOException, SyntaxErrorException {
        this(readFile(file), ioModel);
    }

    public JavaCodeRestrictionsImporter(String javaCode, boolean ioModel) throws SyntaxErrorException {
        this.ioModel = ioModel;
        ASTParser parser = ASTParser.newParser(AST.JLS3);  // Enable Java 1.0-5.0 syntax
        Map<String, String> options = JavaCore.getOptions();
        JavaCore.setComplianceOptions(JavaCore.VERSION_1_5, options); // the default 1.3 source has no assert statement
        parser.setCompilerOptions(options);
        parser.setKind(ASTParser.K_STATEMENTS); // We parse statements
        parser.setSource(javaCode.toCharArray());
        ast = parser.createAST(null);
        int flags = ast.getFlags();
        // Besides trees flagged MALFORMED, a snippet that yields a Block with no statements, such
        // as blank input or input holding only comments, is also rejected as a syntax error.
        if ((flags & ASTNode.MALFORMED) != 0 || ast instanceof Block && ((Block) ast).statements().size() == 0) {
            throw new SyntaxErrorException();
        }
    }

    public ImporterRestrictions extractRestrictions(Attributes attr) {
        return extractRestrictions(attr,
            GENERAL_RESTRICTION_DESCRIPTION, INPUT_RESTRICTION_DESCRIPTION, INPUT_TO_OUTPUT_RESTRICTION_DESCRIPTION);
    }

    public ImporterRestrictions extractRestrictions(Attributes attr,
        String generalRestrictionDescription, String inputRestrictionDescription, String inputToOutputRestrictionDescription) {
        // Setting one type source and clearing the other keeps the exclusivity that attrIsString
        // asserts; both fields must be set before accept, because the visitor reads them.
        this.attributes = attr;
        this.attrData = null;

        warningsInLastExtraction = new HashSet<String>();
        RestrictionsExtractor restrictionsExtractor = new RestrictionsExtractor(
            generalRestrictionDescription, inputRestrictionDescription, inputToOutputRestrictionDescription);
        ast.accept(restrictionsExtractor);

        return restrictionsExtractor.getRestrictions();
    }

    /**
     * Same traversal as the Attributes overload, with the default descriptions, but attribute
     * types are looked up by name in this collection.
     */
    public ImporterRestrictions extractRestrictions(Collection<AttributeData> attrData) {
        this.attributes = null;
        this.attrData = attrData;

        warningsInLastExtraction = new HashSet<String>();
        RestrictionsExtractor restrictionsExtractor = new RestrictionsExtractor(
            GENERAL_RESTRICTION_DESCRIPTION, INPUT_RESTRICTION_DESCRIPTION, INPUT_TO_OUTPUT_RESTRICTION_DESCRIPTION);
        ast.accept(restrictionsExtractor);

        return restrictionsExtractor.getRestrictions();
    }

    public Set<String> getWarnings() {
        return warningsInLastExtraction;
    }

    /**
     * True only when the named attribute is found and has string type. A negative index from
     * getNameIndex means not found.
     */
    private boolean attrIsString(String attrName) {
        if (attributes != null) {
            assert attrData == null;
            int index = attributes.getNameIndex(attrName);
            if (index < 0)
                return false; // XXX: throw exception because attribute wasn't found?
            if (attributes.get(index).getType() == Attribute.AttributeType.STRING) {
                return true;
            }
        }
        else {
            assert attrData != null;
            // The first entry with a matching name decides; a name absent from the collection
            // yields false.
            for (AttributeData attr : attrData) {
                if (attr.name.equals(attrName)) {
                    if (attr.getType() == AttributeData.Type.STRING)
                        return true;
                    else
                        return false;
                }
            }
        }
        return false;
    }

    private class RestrictionsExtractor extends ASTVisitor {
        /**
         * Conjunction of all enclosing if conditions, with else branches negated; null at top
         * level. Inside the else branch of if (a), a nested if (b) then-branch sees "( ! (a) ) &&
         * (b)".
         */
        private String collectedCondition;
        private ImporterRestrictions restrictions;
        /**
         * Set to a generic reason by preVisit and overwritten by the isSupported checks, so the
         * warning carries the most specific reason found.
         */
        private String unsupportedReason;
        private String generalRestDesc;
        private String inputRestDesc;
        private String ioRestDesc;

        private RestrictionsExtractor(String generalRestrictionDescription,
            String inputRestrictionDescription, String inputToOutputRestrictionDescription) {
            this.generalRestDesc = generalRestrictionDescription;
            this.inputRestDesc = inputRestrictionDescription;
            this.ioRestDesc = inputToOutputRestrictionDescription;
            collectedCondition = null;
            restrictions = new ImporterRestrictions();
        }

        private void warnSkipped(String msg) {
            warningsInLastExtraction.add(msg);
        }

        private ImporterRestrictions getRestrictions() {
            return restrictions;
        }

        @Override
        public void preVisit(ASTNode node) {
            int nodeType = node.getNodeType();

            unsupportedReason = "Unsupported construct type";
            // Because the visit methods for supported statements return false and the if visitor
            // walks only its branches, conditions and assertion operands are never preVisited and
            // raise no warnings.
            boolean supported =
                nodeType == ASTNode.IF_STATEMENT ||
                node instanceof Assignment && isSupported((Assignment) node) ||
                nodeType == ASTNode.ASSERT_STATEMENT ||
                node instanceof MethodInvocation && isSupported((MethodInvocation) node) ||
                nodeType == ASTNode.BLOCK ||
                nodeType == ASTNode.EXPRESSION_STATEMENT;

            if (!supported) {
                warnSkipped("Construct " + node.toString() + " skipped when extracting restrictions. Reason: " +
                    unsupportedReason);
            }
        }

        /**
         * Called both from preVisit, to choose the warning reason, and from visit, to skip the
         * node.
         */
        private boolean isSupported(Assignment node) {
            if (!ioModel) {
                unsupportedReason = "Assignments are considered only for input/output models";
                return false;
            }
            Expression leftHandSide = node.getLeftHandSide();
            if (leftHandSide.getNodeType() != ASTNode.SIMPLE_NAME) {
                unsupportedReason = "Left hand side of an assignment must be a simple name";
                return false;
            }
            Expression rightHandSide = node.getRightHandSide();
            if (rightHandSide.getNodeType() != ASTNode.STRING_LITERAL &&
                rightHandSide.getNodeType() != ASTNode.NUMBER_LITERAL &&
                rightHandSide.getNodeType() != ASTNode.BOOLEAN_LITERAL &&
                rightHandSide.getNodeType() != ASTNode.SIMPLE_NAME) {
                unsupportedReason = "Right hand side of the assignment must be one of: "
                    + "string literal, numeric literal, boolean literal or an attribute name";
                return false;
            }
            return true;
        }

        private boolean isSupported(MethodInvocation node) {
            SimpleName methodName = node.getName();
            // Accepts only an unqualified call named assert with exactly one argument, e.g.
            // assert(x > 3); a.assert(x) or assert(x, y) is rejected.
            if (node.getExpression() == null &&
                methodName.getIdentifier().equals("assert") && node.arguments().size() == 1) {
                return true;
            }
            unsupportedReason = "Method invocations unsupported (only assert calls are supported).";
            return false;
        }

        @Override
        public boolean visit(IfStatement node) {
            // We only consider simple if statements with optional else clause.
            String conditionBeforeMe = collectedCondition;
            Expression condition = node.getExpression();
            String conditionStr = condition.toString();

            // The then-branch prefix extends the inherited one: with no outer condition, if (x >
            // 1) gives "(x > 1)"; nested inside if (a) it gives "(a) && (x > 1)".
            if (collectedCondition != null) {
                collectedCondition += " && ";
            }
            else {
                collectedCondition = "";
            }
            collectedCondition += "(" + conditionStr + ")";
            node.getThenStatement().accept(this);
            // Restoring the saved prefix before the else branch keeps the then-condition out of
            // it; the else branch gets the negation instead, e.g. "(a) && ( ! (x > 1) )".
            collectedCondition = conditionBeforeMe;
            if (node.getElseStatement() != null) {
                if (collectedCondition != null) {
                    collectedCondition += " && ";
                }
                else {
                    collectedCondition = "";
                }
                collectedCondition += "( ! (" + conditionStr + ") )";
                node.getElseStatement().accept(this);
            }
            collectedCondition = conditionBeforeMe;
            // Returning false stops the default traversal, which would visit the branches again
            // without the condition and also visit the condition expression.
            return false;
        }

        @Override
        public boolean visit(Assignment node) {
            if (!isSupported(node))
                return false;

            Expression leftHandSide = node.getLeftHandSide();
            Expression rightHandSide = node.getRightHandSide();

            // An assignment states the expected output, so the restriction excludes cases where
            // the prefix holds and the equality does not. Inside if (a), y = 5 yields "(a) && (!
            // (y == 5) )"; out = "ok" uses out.equals("ok"); flag = false uses !flag.
            String conditionStr;
            if (rightHandSide.getNodeType() == ASTNode.STRING_LITERAL) {
                conditionStr = leftHandSide.toString() + ".equals(" + rightHandSide.toString() + ")";
            }
            else if (rightHandSide.getNodeType() == ASTNode.BOOLEAN_LITERAL) {
                BooleanLiteral booleanLiteral = (BooleanLiteral) rightHandSide;
                if (booleanLiteral.booleanValue()) {
                    conditionStr = leftHandSide.toString();
                }
                else {
                    conditionStr = "!" + leftHandSide.toString();
                }
            }
            else if (rightHandSide.getNodeType() == ASTNode.NUMBER_LITERAL) {
                conditionStr = leftHandSide.toString() + " == " + rightHandSide.toString();
            }
            else if (rightHandSide.getNodeType() == ASTNode.SIMPLE_NAME) {
                // When the right side is a name, the left attribute's type picks equals or ==; an
                // unknown left name falls back to ==.
                if (attrIsString(leftHandSide.toString())) {
                    conditionStr = leftHandSide.toString() + ".equals(" + rightHandSide.toString() + ")";
                }
                else {
                    conditionStr = leftHandSide.toString() + " == " + rightHandSide.toString();
                }
            }
            else {
                // Reached only if the kinds accepted by isSupported and the branches above
                // diverge.
                throw new AssertionError(
                    "An unexpected error occurred while parsing Java code. " +
                    "Unexpected node type in an assignment: " + rightHandSide.getNodeType());
            }

            if (collectedCondition != null)
                conditionStr = collectedCondition + " && (! (" + conditionStr + ") )";
            else
                conditionStr = "(! (" + conditionStr + ") )";

            addRestriction(ioRestDesc, conditionStr);
            return false;
        }

        @Override
        public boolean visit(AssertStatement node) {
            addRestrictionFromAssertion(node.getExpression());
            return false;
        }

        @Override
        public boolean visit(MethodInvocation node) {
            if (!isSupported(node))
                return false;

            // isSupported has already ensured that there is exactly one argument.
            Expression expression = (Expression) node.arguments().get(0);

            addRestrictionFromAssertion(expression);
            return false;
        }

        /**
         * Builds the excluded case, the negation of the assertion, conjoined with the current if
         * prefix.
         */
        private void addRestrictionFromAssertion(Expression assertion) {
            String notAssertion;
            boolean useNotAssertion = true;
            // For an assertion of the form !x, the excluded case is x itself, so the operand is
            // used directly instead of wrapping a double negation.
            if (assertion.getNodeType() == ASTNode.PREFIX_EXPRESSION
                && ((PrefixExpression) assertion).getOperator() == PrefixExpression.Operator.NOT) {
                PrefixExpression pe = (PrefixExpression) assertion;
                notAssertion = pe.getOperand().toString();
            }
            else if (assertion.getNodeType() == ASTNode.BOOLEAN_LITERAL) {
                BooleanLiteral booleanLiteral = (BooleanLiteral) assertion;
                // assert(true) yields "( false )", excluding nothing; assert(false) drops the
                // operand, so the restriction is the prefix alone, or "( true )" at top level,
                // excluding everything.
                notAssertion = String.valueOf(!booleanLiteral.booleanValue());
                // Asserting 'false' excludes the collected condition alone
                if (!booleanLiteral.booleanValue())
                    useNotAssertion = false;
            }
            else {
                // Any other expression is wrapped in a negation, e.g. x > 3 becomes "( ( ! (x > 3)
                // ) )" after the outer parentheses below.
                notAssertion = "( ! (" + assertion.toString() + ") )";
            }

            notAssertion = "( " + notAssertion + " )";

            String desc = ioModel ?  inputRestDesc : generalRestDesc;

            if (collectedCondition != null) {
                String restriction = collectedCondition;
                if (useNotAssertion)
                    restriction += " && " + notAssertion;
                addRestriction(desc, restriction);
            }
            else {
                addRestriction(desc, notAssertion);
            }
        }

        private void addRestriction(String description, String restriction) {
            // We feed the current date into the description.
            DateFormatSymbols dfs = new DateFormatSymbols();
            // MMM in the pattern below takes its month abbreviations from ExclusionUtils.MONTHS
            // rather than from the default locale.
            dfs.setShortMonths(ExclusionUtils.MONTHS);

            // hh is the 12-hour clock and the pattern has no AM/PM marker.
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yy hh:mm:ss", dfs);

            // The extraction time is appended in parentheses after the description.
            description = description + " (" + dateFormat.format(new Date()) + ")";
            restrictions.addExclusionRestriction(false, restriction, description);
        }
    }

    /**
     * Reads the whole file into one string through FileReader, which uses the platform default
     * charset; the reader is closed in finally even when a read fails.
     */
    private static String readFile( File file ) throws IOException {
        BufferedReader reader = new BufferedReader( new FileReader( file ));
        StringBuilder stringBuilder = new StringBuilder(1024);

        char[] buf = new char[1024];
        int numRead = 0;
        try {while ((numRead = reader.read(buf)) != -1) {
                stringBuilder.append(buf, 0, numRead);
            }
        } finally {
            reader.close();
        }

        return stringBuilder.toString();
    }

    /**
     * Thrown by the constructor for malformed or statement-free input.
     */
    public static class SyntaxErrorException extends Exception {
    }
}
