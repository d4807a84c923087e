package com.ibm.focus.model;

import com.ibm.focus.model.Attribute.AttributeType;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.InfixExpression.Operator;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.NumberLiteral;
import org.eclipse.jdt.core.dom.PrefixExpression;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.StringLiteral;
import org.eclipse.jdt.core.dom.TypeDeclaration;

/**
 * Visitor that walks a method body as a boolean expression and reports each recognised form to the
 * abstract handlers below. Nodes outside the recognised set are passed to the unsupported-node
 * handlers instead.
 */
public abstract class BinaryExpressionParser extends ASTVisitor {

	// errors handling
	protected abstract void handleUnsupportedNodePreVisit(ASTNode node);
	protected abstract void handleUnsupportedNodeVisit(ASTNode node);
	protected abstract void handleInvalidComparison(String msg);

	// constructing the parse output
	protected abstract void handleBooleanOperator(InfixExpression node, Operator operator);
	protected abstract void handleAttributeEqualsValue(ASTNode node, String attrName, String value, AttributeType attrType, boolean isNegative);
	protected abstract void handleAttributeEqualsAttribute(ASTNode node, String attrName, String attrName2, boolean isNegative, boolean booleanDeclaration);
	protected abstract void handleAttributeAttributeNumericComparison(InfixExpression node, String attr1, String attr2, Operator op);
	protected abstract void handleAttributeNumericComparisonToConstant(InfixExpression node, String attr1, String constant, Operator op);

	/**
	 * Runs before every visited node, whitelisted or not, and only reports; it never stops
	 * traversal. Number and string literals are absent from the list because the visit methods
	 * return false and never descend into infix or invocation operands.
	 */
	public void preVisit(ASTNode node) {
		// ignore the method name declaration (someone in the ast writes that the beginning of the code belong to this method)
		int nodeType = node.getNodeType();
		boolean valid = false;
		if (nodeType == ASTNode.METHOD_DECLARATION
				|| (node instanceof InfixExpression && isSupported((InfixExpression) node))
				|| (node instanceof PrefixExpression && isSupported((PrefixExpression) node))
				|| (node instanceof MethodInvocation && isSupported((MethodInvocation) node))
				|| nodeType == ASTNode.SIMPLE_NAME
				|| nodeType == ASTNode.RETURN_STATEMENT
				|| nodeType == ASTNode.BLOCK
				|| nodeType == ASTNode.PARENTHESIZED_EXPRESSION
				|| nodeType == ASTNode.BOOLEAN_LITERAL
				|| nodeType == ASTNode.TYPE_DECLARATION
				|| nodeType == ASTNode.TYPE_DECLARATION_STATEMENT) {

			valid = true;
		}
		if (!valid) {
			handleUnsupportedNodePreVisit(node);
		}
	}

	/**
	 * determine if a AST node parsed with the InfixExpression.
	 * Operation must be one of {&&, ||, ==, !=, <, <=, >, >=}.
	 * The left operand must be a variable node.
	 * The right operand can be:
	 * 1. constant long/int
	 * 2. string constant
	 * 3. variable
	 * 4. boolean - true/false
	 * 5. negative long/int
	 * 
	 * @param node The AST node
	 * @return is supported by the parser
	 */
	boolean isSupported(InfixExpression node) {
		// && and || are accepted here without looking at their operands. Those operands are not
		// checked in this method.
		Operator operator = node.getOperator();
		int leftOperandType = node.getLeftOperand().getNodeType();
		int rightOperandType = node.getRightOperand().getNodeType();

		Operator conditionalAnd = InfixExpression.Operator.CONDITIONAL_AND;
		Operator conditionalOr = InfixExpression.Operator.CONDITIONAL_OR;

		Operator equalsOper = InfixExpression.Operator.EQUALS;
		Operator notEqualsOper = InfixExpression.Operator.NOT_EQUALS;
		// A string literal is accepted after == or != so that visit can report it through
		// handleInvalidComparison rather than as an unsupported node.
		boolean equalityExpr = (operator.equals(equalsOper) || operator.equals(notEqualsOper))
				&& leftOperandType == ASTNode.SIMPLE_NAME
				&& (rightOperandType == ASTNode.BOOLEAN_LITERAL // boolean - true
				|| rightOperandType == ASTNode.NUMBER_LITERAL // long/int
				|| rightOperandType == ASTNode.SIMPLE_NAME // variable
				|| rightOperandType == ASTNode.STRING_LITERAL // string
				|| isNegativeNumber(node.getRightOperand())); // negative number

		Operator gt = InfixExpression.Operator.GREATER;
		Operator ge = InfixExpression.Operator.GREATER_EQUALS;
		Operator lt = InfixExpression.Operator.LESS;
		Operator le = InfixExpression.Operator.LESS_EQUALS;
		boolean comparisonOp = operator.equals(gt) || operator.equals(ge) || operator.equals(lt) || operator.equals(le);
		// Ordering comparisons accept only numbers or names; a boolean or string literal on the
		// right makes the whole expression unsupported.
		boolean comparisonExpr = comparisonOp
				&& leftOperandType == ASTNode.SIMPLE_NAME
				&& (rightOperandType == ASTNode.NUMBER_LITERAL // long/int
				|| rightOperandType == ASTNode.SIMPLE_NAME // variable
				|| isNegativeNumber(node.getRightOperand())); // negative number

		if (!(
				operator.equals(conditionalAnd)
				|| operator.equals(conditionalOr)
				|| equalityExpr
				|| comparisonExpr)) {
			return false;
		} else {
			return true;
		}

	}

	/**
	 * Check if the node is a negative number, for example -4.
	 * @param expression
	 * @return
	 */
	boolean isNegativeNumber(Expression expression) {
		// Matches only a minus applied directly to a number literal, such as -4. Forms like -(4)
		// or -x do not match.
		if (!(expression instanceof PrefixExpression)) {
			return false;
		}
		PrefixExpression pe = (PrefixExpression) expression;
		if (pe.getOperator().equals(PrefixExpression.Operator.MINUS)
				&& pe.getOperand().getNodeType() == ASTNode.NUMBER_LITERAL) {
			return true;
		} else {
			return false;
		}
	}

	/** The literal's decimal value, with a long suffix ("5L") dropped; "0x10" throws NumberFormatException. */
	private static long parseNumber(NumberLiteral literal) {
		return Long.parseLong(literal.getToken().replaceFirst("[lL]$", ""));
	}

	/**
	 * Support prefix: ! (inverting boolean variable) 
	 * @param node
	 * @return
	 */
	protected boolean isSupported(PrefixExpression node) {
		// Only the operand's operator is checked. The default visit(PrefixExpression) descends, so
		// a name under ! then reaches visit(SimpleName).
		return node.getOperator().equals(PrefixExpression.Operator.NOT);
	}

	/**
	 * Determines if the method invocation expression is: <code> variableName.equals(modelElement)<code>.
	 * Method invocations to other methods or static methods are not supported.
	 * The literal can be a string literal or a variable name
	 * The receiver of the method must be a simple name
	 * @param node
	 * @return
	 */
	boolean isSupported(MethodInvocation node) {
		// A null expression means an unqualified equals(x) call. A receiver like a.b or this.x is
		// not a SimpleName and is rejected.
		Expression expression = node.getExpression();
		if (!node.getName().getIdentifier().equals("equals")) {
			return false;
		} else if (expression == null) {
			return false;
		} else if (expression.getNodeType() != ASTNode.SIMPLE_NAME) {
			return false;
		} else if (node.arguments().size() != 1) {
			return false;
		} else {
			ASTNode arg = (ASTNode) node.arguments().get(0);
			if ( arg.getNodeType() != ASTNode.STRING_LITERAL && arg.getNodeType() != ASTNode.SIMPLE_NAME) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Only the type's methods are walked. Fields and member types are skipped, and returning false
	 * keeps the default traversal from visiting the methods a second time.
	 */
	@Override
	public boolean visit(TypeDeclaration node) {
		// this should probably be a filter for implementing a MyVistor class, not for a BinaryExpressionParser
		for (MethodDeclaration method : node.getMethods()) {
			method.accept(this);
		}
		
		return false;
	}

	@Override
	public boolean visit(MethodDeclaration node) {
		// Walks only the body statements, so the method's name and parameters are never reported
		// as attributes. The method must have a body.
		Block block = node.getBody();
		for (Object statement : block.statements()) {
			((Statement) statement).accept(this);
		}
		return false;
	}

	@Override
	public boolean visit(InfixExpression node) {
		// Unsupported expressions are reported and not descended into.
		if (!isSupported(node)) {
			handleUnsupportedNodeVisit(node);
			return false;
		}

		Operator operator = node.getOperator();

		Operator gt = InfixExpression.Operator.GREATER;
		Operator ge = InfixExpression.Operator.GREATER_EQUALS;
		Operator lt = InfixExpression.Operator.LESS;
		Operator le = InfixExpression.Operator.LESS_EQUALS;
		boolean isComparison = operator.equals(gt) || operator.equals(ge) || operator.equals(lt) || operator.equals(le);

		int rightOperandType = node.getRightOperand().getNodeType();
			
		boolean notEquals = operator.equals(InfixExpression.Operator.NOT_EQUALS);
		if (notEquals || operator.equals(InfixExpression.Operator.EQUALS)) {

			// (attr
			String attr = ((SimpleName) node.getLeftOperand()).getIdentifier();
			if (rightOperandType == ASTNode.BOOLEAN_LITERAL) {
				// (attr (operator) boolean )
				String literal = String.valueOf(node.getRightOperand());
				handleAttributeEqualsValue(node, attr, literal, AttributeType.BOOLEAN, notEquals);

			} else if (rightOperandType == ASTNode.NUMBER_LITERAL) {
				// (attr (operator) int
				NumberLiteral literal = (NumberLiteral) node.getRightOperand();
				// Parsing normalises the token, so "007" becomes "7" and "5L" becomes "5". Tokens
				// such as "0x10" throw NumberFormatException.
				long number = parseNumber(literal);
				String val = String.valueOf(number);
				handleAttributeEqualsValue(node, attr, val, AttributeType.INT, notEquals);

			} else if (rightOperandType == ASTNode.SIMPLE_NAME) {
				// (attr (operator) attr2)
				String attr2 = ((SimpleName) node.getRightOperand()).getIdentifier();
				handleAttributeEqualsAttribute(node, attr, attr2, notEquals, false);
				
			} else if (rightOperandType == ASTNode.PREFIX_EXPRESSION) {
				// (attr (operator) -int)
				PrefixExpression expr = (PrefixExpression) node.getRightOperand();
				assert expr.getOperator().equals(PrefixExpression.Operator.MINUS);
				ASTNode operand = expr.getOperand();
				assert operand.getNodeType() == ASTNode.NUMBER_LITERAL;
				NumberLiteral literal = (NumberLiteral) operand;
				// Example: -4 and -4L yield "-4".
				String val = "-" + String.valueOf(parseNumber(literal));
				handleAttributeEqualsValue(node, attr, val, AttributeType.INT, notEquals);

			} else if (rightOperandType == ASTNode.STRING_LITERAL) {
				// using compare to string
				String error = "Comparison to a string constant should be done using \".equals\" and not == or !=";
				// Only the error is reported; no attribute handler is called for this comparison.
				handleInvalidComparison(error);

			} else {
				// Unreachable while isSupported limits the right operand to the types handled
				// above.
				throw new AssertionError();
			}

		} else if (operator.equals(InfixExpression.Operator.CONDITIONAL_AND) || operator.equals(InfixExpression.Operator.CONDITIONAL_OR)) {
			// (attr (operator) <expression>)
			handleBooleanOperator(node, operator);

		} else if (isComparison) {
			String attr = ((SimpleName) node.getLeftOperand()).getIdentifier();
			if (rightOperandType == ASTNode.SIMPLE_NAME) {
				// (attr (operator) attr2)
				String attr2 = ((SimpleName) node.getRightOperand()).getIdentifier();
				// The left operand is always a SimpleName here, because isSupported required that
				// for every comparison.
				handleAttributeAttributeNumericComparison(node, attr, attr2, operator);

			} else if (rightOperandType == ASTNode.NUMBER_LITERAL) {
				// (attr (operator) constant)
				NumberLiteral literal = (NumberLiteral) node.getRightOperand();
				long number = parseNumber(literal);
				String val = String.valueOf(number);
				handleAttributeNumericComparisonToConstant(node, attr, val, operator);

			} else if (rightOperandType == ASTNode.PREFIX_EXPRESSION) {
				// (attr (operator) -constant)
				PrefixExpression expr = (PrefixExpression) node.getRightOperand();
				assert expr.getOperator().equals(PrefixExpression.Operator.MINUS);
				ASTNode operand = expr.getOperand();
				assert operand.getNodeType() == ASTNode.NUMBER_LITERAL;
				NumberLiteral literal = (NumberLiteral) operand;
				String val = "-" + String.valueOf(parseNumber(literal));
				handleAttributeNumericComparisonToConstant(node, attr, val, operator);

			} else {
				// Unreachable given isSupported. With assertions disabled, this falls through
				// without reporting anything.
				assert false;
			}

		} else {
			assert false;
		}

		// Children are never visited from here. The && and || handlers receive the whole node
		// instead.
		return false;
	}

	@Override
	public boolean visit(MethodInvocation node) {
		if (!isSupported(node)) {
			handleUnsupportedNodeVisit(node);
			return false;
		}
		Expression expression = node.getExpression();
		// get(0) is in range because isSupported required exactly one argument.
		ASTNode arg = (ASTNode) node.arguments().get(0);
		if (arg.getNodeType() == ASTNode.STRING_LITERAL) {
			// attr.equals("val")
			StringLiteral literal = (StringLiteral) arg;
			// Gives the unquoted, unescaped string content.
			String val = literal.getLiteralValue();
			// The receiver is a SimpleName, so toString() is its identifier. isNegative is always
			// false on this path.
			handleAttributeEqualsValue(node, expression.toString(), val, AttributeType.STRING, false);

		} else {
			// attr.equals(attr2)
			SimpleName attr = (SimpleName) arg;
			// booleanDeclaration is true only on this .equals path; == between names passes false.
			handleAttributeEqualsAttribute(node, expression.toString(), attr.getIdentifier(), false, true);
		}
		return false;
	}

	/**
	 * Only bare names reach this point, for example "return flag;", a name in parentheses, or the
	 * operand of !. Names inside infix expressions or invocations are never visited.
	 */
	@Override
	public boolean visit(SimpleName node) {
		// (attr) 'true'
		handleAttributeEqualsValue(node, node.getIdentifier(), String.valueOf(true), AttributeType.BOOLEAN, false);
		return false;
	}
}
