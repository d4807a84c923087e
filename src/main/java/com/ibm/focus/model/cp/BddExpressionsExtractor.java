/*
 * Turns a boolean restriction text over model attributes into a BDD over attribute values, and
 * records the outcome as a status and error text on the BinaryExpression. extract wraps the text
 * in a return statement, parses it with Eclipse JDT, and walks the tree with the inner visitor.
 * The visitor stores a BDD per node in nodeToBDD and combines children with and, or and not. If
 * the visitor meets a construct it cannot translate, it marks the expression UNPARSED. extract
 * then falls back to compiling the text with ExpressionMethod and evaluating it on every
 * combination of participating values in runExpression_rec. The expression field is reset by each
 * extract call and read by the visitor and the fallback, so an instance serves one extraction at a
 * time.
 */
package com.ibm.focus.model.cp;

import com.ibm.focus.model.Attribute;
import com.ibm.focus.model.Attribute.AttributeType;
import com.ibm.focus.model.BinaryExpression;
import com.ibm.focus.model.BinaryExpressionParser;
import com.ibm.focus.model.ExpressionMethod;
import com.ibm.focus.model.ExpressionMethod.NoJDKCompilationException;
import com.ibm.focus.model.ExpressionMethod.RestrictionsCompilationException;
import com.ibm.focus.model.Restrictions.TypeMismatchException;
import com.ibm.focus.model.Status;
import com.ibm.focus.model.cp.BddJddWrapper.BDD;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.InfixExpression.Operator;
import org.eclipse.jdt.core.dom.ParenthesizedExpression;
import org.eclipse.jdt.core.dom.PrefixExpression;
import org.eclipse.jdt.core.dom.ReturnStatement;

public class BddExpressionsExtractor {

	private CartesianProductModel model;
	/**
	 * Expression of the current extract call; the visitor and the fallback both write status,
	 * error and BDD into it.
	 */
	private BinaryExpression expression;
	private CartesianProductAttributes attributes;
	private BddJddWrapper bddPackage;
	
	public BddExpressionsExtractor(CartesianProductModel m, BddJddWrapper bddPack) {
		model = m;
		bddPackage = bddPack;
		// Includes auxiliary variables; every name lookup in the visitor goes through this list,
		// so auxiliary variables can appear in expressions.
		attributes = model.getAttributesAndAuxVars();
	}
	
	public void extract(BinaryExpression expr) throws IOException {
		expression = expr;
		// Defaults the BDD to FALSE, so empty, erroneous or unresolved expressions still carry a
		// BDD.
		expr.setBdd(bddPackage.FALSE());
		expr.setParticipatingAttributes();
		
		// A whitespace-only expression is only a WARNING and is never parsed.
		if (expr.getBinaryExpression().trim().length() == 0) {
			expr.setStatus(Status.WARNING);
			expr.setError("Empty expression");
			return;
		}
		
		expr.setStatus(Status.ERROR);
		expr.setError("Syntax error when parsing expression"); // assuming syntax error by default - will
														// change if AST and
														// visitor are created
														// successfully
		
		String restString = "return ";
		// Parenthesising keeps the whole text as a single return operand, e.g. "a == 1 || b == 2"
		// becomes "return (a == 1 || b == 2);".
		restString += "(";
		restString += expr.getBinaryExpression();
		restString += ");";

		// K_STATEMENTS lets the parser accept a bare statement without an enclosing class or
		// method; only the visitor's return-statement handler changes the ERROR status set above.
		ASTParser parser = ASTParser.newParser(AST.JLS3);
		parser.setKind(ASTParser.K_STATEMENTS);
		parser.setSource(restString.toCharArray()); // source code is a
													// statement
		ASTNode ast = parser.createAST(null);
		ExcludedBddExtractor visitor = new ExcludedBddExtractor();
		ast.accept(visitor);

		// UNPARSED is set only when the visitor hit an untranslatable construct; hard errors stay
		// ERROR and skip the fallback.
		if (expr.getStatus() == Status.UNPARSED) {
			handleUnparsableExpression();
		}
	}
	
	// the expression uses the ExpressionMethod class to compile the expression then runs it on
	// all combinations of the participating attributes' values to build its BDD
	private void handleUnparsableExpression() throws IOException {
		
		// Precondition: callable only after the visitor gave up on the expression.
		if (expression.getStatus() != Status.UNPARSED) {
			throw new AssertionError();
		}
		
		try {
			
			// Compiles the raw text, giving it both the plain attributes and the attributes plus
			// auxiliary variables.
			ExpressionMethod exprMethod = new ExpressionMethod(expression.getBinaryExpression(), model.getAttributes(), model.getAttributesAndAuxVars());
			// Recursion starts from FALSE at attribute index 0 with an empty value stack.
			BDD exprBdd = runExpression_rec(bddPackage.FALSE(), 0, new ArrayList<String>(), exprMethod, 
					expression.getParticipatingAttributes(true), attributes, bddPackage);
			expression.setBdd(exprBdd);
			
		} catch (NoJDKCompilationException e) {
			// leave the expression unparsed
			return;
		}  catch (RestrictionsCompilationException e) {
			String cause = "Exception thrown when compiling the expression: " + e.getMessage();
			expression.setStatus(Status.ERROR);
			expression.setError(cause);
			return;
		} catch (InvocationTargetException e) {
			// Reports the exception thrown inside the evaluated expression, not the reflection
			// wrapper.
			String cause = "Exception thrown when running expression: " + e.getTargetException().getMessage();
			expression.setStatus(Status.ERROR);
			expression.setError(cause);
		} catch (TypeMismatchException e) {
			String cause = "Argument type mismatch when running expression: " + e.getMessage();
			expression.setStatus(Status.ERROR);
			expression.setError(cause);
		}
		
		// Reached without a prior return only on success or after an ERROR catch; the status check
		// keeps ERROR from being overwritten.
		if (expression.getStatus() == Status.UNPARSED) {
			expression.setStatus(Status.VALID);
		}
	}
	
	
	// Util methods:
	
	public static BDD runExpression_rec(BDD bdd, 
			int curIndex, ArrayList<String> values, ExpressionMethod exprMethod, 
			Collection<String> participatingAttributes,
			CartesianProductAttributes modelAttributes, BddJddWrapper bddPackage) throws InvocationTargetException, TypeMismatchException {

		// Base case: values now holds one value per attribute, index-aligned with modelAttributes.
		if (curIndex == modelAttributes.size()) {
			BDD exprBdd = bddPackage.FALSE();
			// An accepted tuple contributes one cube, the domain ANDed with each participating
			// attribute's value BDD; a rejected tuple contributes FALSE.
			if (exprMethod.checkRestrictionOnTask(values)) {
				exprBdd = bddPackage.getDomain();
				for (String att : participatingAttributes) {
					int index = modelAttributes.getNameIndex(att);
					String val = values.get(index);
					exprBdd = exprBdd.and(bddPackage.getBddForVarValue(att, val));
				}
				return exprBdd;
			}
			return exprBdd;
		}

		CartesianProductAttribute curAttr = modelAttributes.get(curIndex);
		String curAttrName = curAttr.getName();
		ArrayList<String> setOfValues = curAttr.getSetOfValues();
		ArrayList<String> attrValues;
		// Non-participating attributes get the single placeholder "0", so only participating
		// values multiply: with 3 attributes of 4, 5 and 2 values where the first and third
		// participate, 4*1*2 = 8 tuples are checked instead of 40.
		if (participatingAttributes.contains(curAttrName)) {
			attrValues = setOfValues;
		} else {
			attrValues = new ArrayList<String>(1);
			attrValues.add("0");
		}

		BDD exprBDD = bdd;
		BDD valBDD; 

		// values acts as a stack: each value is pushed before the recursive call and popped after
		// it, so its length equals curIndex again when the loop ends.
		for (String val : attrValues) {
			values.add(val);
			valBDD = runExpression_rec(exprBDD, curIndex + 1, values, exprMethod, participatingAttributes, modelAttributes, bddPackage);
			values.remove(values.size()-1);
			// The result is the incoming bdd ORed with the cubes of every accepted tuple below
			// this level.
			exprBDD = exprBDD.or(valBDD);
		}

		return exprBDD;
	}

	
	/**
	 * This class will go over the abstract syntax tree of the expression and create a BDD representation 
	 * of the values of the expression which are irrelevant for the solution (can be ignored).
	 * In this class we do not use the JVM but instead try to build the BDDs in a naive way.
	 * The advantage of this method is that it will work as long as we know how to process the expressions method.
	 */
	@SuppressWarnings("unchecked")
	private class ExcludedBddExtractor extends BinaryExpressionParser {
		
		/**
		 * A null or absent entry marks a subtree that could not be translated; parents propagate
		 * the null up to the return statement.
		 */
		private Map<ASTNode, BDD> nodeToBDD = new HashMap<>();
		
		//return statement
		@Override
		public boolean visit(ReturnStatement node) {
			Expression son = node.getExpression();
			
			// Set to VALID first, so a handler can lower it to WARNING for a missing value and the
			// BDD is still kept.
			expression.setStatus(Status.VALID);
			try {
				son.accept(this);
				// A missing root BDD is treated like an unsupported construct, which sends the
				// expression to the fallback.
				if (nodeToBDD.get(son) == null) {
					throw new UnsupportedConstructException("Failed to parse expression " + son.toString());
				}
				expression.setBdd(nodeToBDD.get(son));
			} catch (UnsupportedConstructException parsingExc) {
				// Unsupported constructs leave the expression for the compiled fallback; parsing
				// errors below are final.
				expression.setStatus(Status.UNPARSED);
			} catch (ExpressionParsingException parsingExc) {
				expression.setStatus(Status.ERROR);
				expression.setError(parsingExc.getMessage());
			}
			
			// Returning false stops JDT from visiting the children again, since each handler
			// visits them explicitly.
			return false;
		}
		
		
//Handle different types of nodes:
		
		@Override
		public boolean visit(ParenthesizedExpression node) {
			// Parentheses pass the child's BDD through unchanged.
			Expression son = node.getExpression();
			son.accept(this);
			
			BDD sonBdd = nodeToBDD.get(son);
			
			if (sonBdd == null) {
				nodeToBDD.put(node, null);
			} else {
				nodeToBDD.put(node, sonBdd);
			}
			
			return false;
		}
		
		@Override
		public boolean visit(PrefixExpression node) {
			assert !nodeToBDD.containsKey(node);
			// Unsupported prefix operators throw up to the return-statement handler, which marks
			// the expression UNPARSED.
			if (!isSupported(node)) {
				throw new UnsupportedConstructException("Unsupported expression " + node.toString() +
						" when parsing restrictions");
			}
			
			Expression son = node.getOperand();
			son.accept(this);
			
			BDD sonBdd = nodeToBDD.get(son);
			
			if (sonBdd == null) {
				nodeToBDD.put(node, null);
			} else {
				// Negation is the BDD complement, e.g. !(a == 1) is every assignment where a is
				// not 1.
				nodeToBDD.put(node, sonBdd.not());
			}
			
			return false;
		}
		
		@Override
		protected void handleAttributeEqualsValue(ASTNode node, String attrName, String value, AttributeType type, boolean notEquals) {
			assert !nodeToBDD.containsKey(node);
			
			int idx = attributes.getNameIndex(attrName); 
			// An unknown attribute here is a hard error, while attribute-to-attribute equality
			// treats it as unsupported.
			if (idx < 0) {
				throw new ExpressionParsingException("Unknown attribute: " + attrName);
			}
			
			// Counters may be compared with int constants; any other type difference is an invalid
			// comparison.
			if (attributes.get(idx).getType() != type && 
					!(attributes.get(idx).isCounter() && type == AttributeType.INT)) {
				handleInvalidComparison(
						"Attribute of type " + attributes.get(idx).getType() + " cannot be compared with a " + type + " value");
			}
			
			BDD tempBdd = null;
			try {
				// A value not in the attribute's domain lowers the status to WARNING and makes
				// this comparison FALSE.
				tempBdd = getValuesBdd(attrName, value);
			} catch (IndexOutOfBoundsException e) {
				expression.setStatus(Status.WARNING);
				expression.setError("Attribute " + attrName + " does not contain value " + value);
				tempBdd = bddPackage.FALSE();
			}
			
			// != is the complement of the == BDD; the assertion limits it to types other than
			// STRING and CATEGORY.
			if (notEquals) {
				assert type != AttributeType.STRING && type != AttributeType.CATEGORY;
				tempBdd = tempBdd.not();
			}
			
			nodeToBDD.put(node, tempBdd);
		}
		
		@Override
		protected void handleBooleanOperator(InfixExpression node, Operator operator) {
			
			assert !nodeToBDD.containsKey(node);
			
			Expression leftOperand = node.getLeftOperand();
			// Both operands are always visited before the null check, so an unsupported construct
			// in either one throws.
			leftOperand.accept(this);
			BDD leftBdd = nodeToBDD.get(leftOperand);
			
			BDD tempBdd;
			Expression son;
			
			Expression rightOperand =  node.getRightOperand();
			rightOperand.accept(this);
			BDD rightBdd = nodeToBDD.get(rightOperand);
			
			if (leftBdd == null || rightBdd == null) {
				nodeToBDD.put(node, null);
				return;
			}
			
			// JDT stores a chain such as "a && b && c" as one node with c among the extended
			// operands, so the chain is folded left to right.
			if (operator.equals(Operator.CONDITIONAL_AND)) {

				tempBdd = leftBdd.and(rightBdd);
				if (node.hasExtendedOperands()) {
					for(Object op : node.extendedOperands()) {
						son = ((Expression)op);
						son.accept(this);
						BDD sonBdd = nodeToBDD.get(son);
						if (sonBdd == null) {
							nodeToBDD.put(node, null);
							return;
						}
						tempBdd = tempBdd.and(sonBdd);
					}
				}
				
			} else if (operator.equals(Operator.CONDITIONAL_OR)) {
				
				tempBdd = leftBdd.or(rightBdd);
				if (node.hasExtendedOperands()) {
					for(Object op : node.extendedOperands()) {
						son = ((Expression)op);
						son.accept(this);
						BDD sonBdd = nodeToBDD.get(son);
						if (sonBdd == null) {
							nodeToBDD.put(node, null);
							return;
						}
						tempBdd = tempBdd.or(sonBdd);
					}
				}
				
			} else {
				// we should have taken care of all the legal infix operators
				throw new AssertionError();
			}
			
			nodeToBDD.put(node, tempBdd);
		}
		
		// Does the handling of "attr1 == attr2"
		@Override
		protected void handleAttributeEqualsAttribute(ASTNode node, String attrName, String otherAttrName, boolean notEquals, boolean isStringComparison) {
			// Undefined names here mark the expression UNPARSED instead of reporting an error.
			int lhsAttrIndex = attributes.getNameIndex(attrName);
			if (lhsAttrIndex == -1) {
				throw new UnsupportedConstructException("Undefined attribute name: " + attrName);
			}
			
			int rhsAttrIndex = attributes.getNameIndex(otherAttrName);
			if (rhsAttrIndex == -1) {
				throw new UnsupportedConstructException("Undefined attribute name: " + otherAttrName);
			}
			
			Attribute lhsAttr = attributes.get(lhsAttrIndex);
			Attribute rhsAttr = attributes.get(rhsAttrIndex);
			
			// Sets remove duplicate values before the intersection below.
			Set<String> lhsVals = new HashSet<>(lhsAttr.getSetOfValues());
			Set<String> rhsVals = new HashSet<>(rhsAttr.getSetOfValues());
			
			// disallow comparison between different types
			// (except between integers and counters)
			if (lhsAttr.getType() != rhsAttr.getType() &&
					!(lhsAttr.getType() == AttributeType.INT && rhsAttr.isCounter()) &&
					!(lhsAttr.getType() == AttributeType.COUNTER && rhsAttr.getType() == AttributeType.INT)) {
				throw new ExpressionParsingException(
						"Comparison allowed only between attributes of the same type, or between an int and a counter");
			}
			
			// Only the left type is checked; the type check above already forces the right side to
			// match, apart from the int/counter case.
			if (isStringComparison &&
					lhsAttr.getType() != AttributeType.STRING && lhsAttr.getType() != AttributeType.CATEGORY) {
				throw new ExpressionParsingException("Comparison using \".equals\" allowed only between String attributes. " +
						"Use == or != instead");
			} else if (!isStringComparison &&
					(lhsAttr.getType() == AttributeType.STRING || lhsAttr.getType() == AttributeType.CATEGORY)) {
				throw new ExpressionParsingException("Comparison using == or !=  not allowed between String attributes. " +
						"Use \".equals\" instead");
			}

			BDD tempBdd = bddPackage.FALSE();
			
			// Equality is the OR, over shared values v, of (attr = v AND other = v): lhs {1,2,3}
			// and rhs {2,3,4} give (2,2) or (3,3), and disjoint domains give FALSE.
			Set<String> jointVals = new HashSet<>();
			for (String val: lhsVals) {
				if (rhsVals.contains(val)) {
					jointVals.add(val);
				}
			}
			
			for (String val : jointVals) {
				BDD lhsVal = bddPackage.getBddForVarValue(attrName, val);
				BDD rhsVal = bddPackage.getBddForVarValue(otherAttrName, val);
				tempBdd = tempBdd.or(lhsVal.and(rhsVal));
			}
			
			if (notEquals) {
				tempBdd = tempBdd.not();
			}
			
			nodeToBDD.put(node, tempBdd);
		}
		
		@Override
		protected void handleUnsupportedNodePreVisit(ASTNode node) {
			// Both unsupported-node hooks throw, so any construct the parser base does not
			// recognise sends the expression to the fallback.
			throw new UnsupportedConstructException("Unsupported boolean expression " +
					node.toString() + " while parsing");
		}

		@Override
		protected void handleUnsupportedNodeVisit(ASTNode node) {
			throw new UnsupportedConstructException("Unsupported expression " +
					node.toString() + " while parsing");
		}
		
		@Override
		protected void handleInvalidComparison(String err) {
			// Type-invalid comparisons become ERROR and are never retried by the fallback.
			throw new ExpressionParsingException(err);
		}
		
		private BDD getValuesBdd(String attrName, String value) {
			Collection<String> values = new ArrayList<>(1);
			values.add(value);
			return getValuesBdd(attrName, values);
		}
		
		/**
		 * The BDD is the OR of each value's BDD; an empty collection yields FALSE.
		 */
		private BDD getValuesBdd(String attrName, Collection<String> values) {
			BDD ret = bddPackage.FALSE();
			for (String val : values) {
				ret = ret.or(bddPackage.getBddForVarValue(attrName, val));
			}
			return ret;
		}

		/**
		 * Takes two attributes and an inequality operator (<, <=, >, >=).
		 * This method adds into the BDD all the value pairs for which the inequality is satisfied
		 * Throws an ExpressionParsingException if one of the attributes is undefined or cannot be used
		 * in the expression (due to type mismatch)
		 */
		@Override
		protected void handleAttributeAttributeNumericComparison(InfixExpression node, String attrName, 
				String otherAttrName, Operator operator) {
			int lhsIndex = attributes.getNameIndex(attrName);
			if (lhsIndex == -1) {
				throw new ExpressionParsingException("Undefined attribute name: " + attrName);
			}
			ArrayList<String> lhsAttrValues = attributes.get(lhsIndex).getSetOfValues();
			
			int rhsIndex = attributes.getNameIndex(otherAttrName);
			if (rhsIndex == -1) {
				throw new ExpressionParsingException("Undefined attribute name in expression: " + otherAttrName);
			}
			ArrayList<String> rhsAttrValues = attributes.get(rhsIndex).getSetOfValues();
			
			if (!((attributes.get(lhsIndex).getType() == AttributeType.INT) || attributes.get(lhsIndex).isCounter())
					||  !((attributes.get(rhsIndex).getType() == AttributeType.INT) || attributes.get(rhsIndex).isCounter())) {
				handleInvalidComparison("Numeric comparison allowed only between integers or counters");
			}
				
			// Enumerates every value pair, e.g. lhs {1,2}, rhs {1,2} with < keeps only (1,2); each
			// right value is passed as the constant argument.
			BDD tempBdd = bddPackage.FALSE();
			for (String lhsVal : lhsAttrValues) {
				for (String rhsVal : rhsAttrValues) {
					boolean satisfies = valuesSatisfyComparison(lhsVal, rhsVal, operator);
					if (satisfies) {
						BDD lhsBDD = bddPackage.getBddForVarValue(attrName, lhsVal);
						BDD rhsBDD = bddPackage.getBddForVarValue(otherAttrName, rhsVal);
						tempBdd = tempBdd.or(lhsBDD.and(rhsBDD));
					}
				}
			}
			
			nodeToBDD.put(node, tempBdd);
		}

		/**
		 * Takes an attribute and a numeric const and the operator
		 * E.g., Operator.GREATER, numericConst: 1 --> means (attr > 1) 
		 * So represent all the values of the type "XXX > 1"
		 * Throws an ExpressionParsingException if the attribute is not permitted to be used as part of the comparison
		 */
		@Override
		protected void handleAttributeNumericComparisonToConstant(InfixExpression node, String attrName, 
				String numericConst, Operator operator) {
			int index = attributes.getNameIndex(attrName);
			if (index == -1) {
				// Undefined names here mark the expression UNPARSED, unlike the attribute-pair
				// comparison, which reports an error.
				throw new UnsupportedConstructException("Undefined attribute name in expression: " + attrName);
			}
			ArrayList<String> attrValues = attributes.get(index).getSetOfValues();

			if (!((attributes.get(index).getType() == AttributeType.INT) || attributes.get(index).isCounter())
					||  !((attributes.get(index).getType() == AttributeType.INT) || attributes.get(index).isCounter())) {
				handleInvalidComparison("Numeric comparison allowed only on integers or counters");
			}
			
			// Keeps the matching domain values, e.g. {1,2,3} with > 1 keeps {2,3}; if none match,
			// the BDD is FALSE.
			Collection<String> values = new ArrayList<>();
			for (String val : attrValues) {
				if (valuesSatisfyComparison(val, numericConst, operator)) {
					values.add(val);
				}			
			}

			BDD tempBdd = getValuesBdd(attrName, values);
			
			nodeToBDD.put(node, tempBdd);
		}
		
		private boolean valuesSatisfyComparison(String val, String numericConst, Operator operator) {
			// Both sides are parsed as decimal numbers; only <, <=, > and >= are handled.
			int intVal = Integer.valueOf(val);
			// The int value is widened to long for each comparison below.
			long longConst = Long.valueOf(numericConst);
			
			if (operator == Operator.LESS) {
				if (intVal < longConst) {
					return true;
				} else {
					return false;
				}
			} else if (operator == Operator.LESS_EQUALS) {
				if (intVal <= longConst) {
					return true;
				} else {
					return false;
				}
			} else if (operator == Operator.GREATER) {
				if (intVal > longConst) {
					return true;
				} else {
					return false;
				}
			} else if (operator == Operator.GREATER_EQUALS) {
				if (intVal >= longConst) {
					return true;
				} else {
					return false;
				}
			}
			
			// Any operator other than the four relational ones fails here.
			throw new AssertionError();
		}
	}
	
	/**
	 * Thrown through JDT accept calls up to the return-statement handler, where it means "use the
	 * compiled fallback".
	 */
	private static class UnsupportedConstructException extends RuntimeException {
		
		private UnsupportedConstructException(String err) {
			super(err);
		}
	}
	
	/**
	 * Caught by the return-statement handler and reported as ERROR with this message.
	 */
	private static class ExpressionParsingException extends RuntimeException {
		
		private ExpressionParsingException(String err) {
			super(err);
		}
	}
	
}
