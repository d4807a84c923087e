/*
 * Reads a single Java file made of bare statements, parses it with the Eclipse JDT parser, and
 * infers test-model attributes from it: their types, input or output roles, and value sets. The
 * attributes come from assignments, if conditions, assert statements and assert(...) calls.
 * prepare drives the work. It reads the file stored by initAndGetModelInfo and builds the AST. It
 * then runs AttributesExtractor, which records literal-based attributes at once and defers
 * name-to-name assignments and comparisons. Those deferred pairs are resolved by propagating types
 * and value sets to a fixed point. Finally the attribute list goes to
 * JavaCodeRestrictionsImporter. The getters only return what prepare stored, and the coverage
 * requirement is pairwise over every extracted attribute.
 */
package com.ibm.focus.importers;

import com.ibm.focus.importer.CartesianProductImporter;
import com.ibm.focus.importer.ImporterException;
import com.ibm.focus.importer.ImporterRestrictions;
import com.ibm.focus.importer.ModelInfo;
import com.ibm.focus.importer.TriggerData;
import com.ibm.focus.model.AttributeData;
import com.ibm.focus.model.AttributeData.IOType;
import com.ibm.focus.model.AttributeData.Type;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.AssertStatement;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.IfStatement;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.InfixExpression.Operator;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.NumberLiteral;
import org.eclipse.jdt.core.dom.PrefixExpression;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.StringLiteral;

public class JavaCodeImporter implements CartesianProductImporter{

	/**
	 * Set by initAndGetModelInfo and read by prepare and the restrictions importer, so
	 * initAndGetModelInfo has to run before prepare.
	 */
	private File file;
	/**
	 * Root of the parse; with the statements parser kind used in prepare, a successful parse is
	 * checked as a Block.
	 */
	private ASTNode ast;
	/**
	 * Reset to false by each prepare and set true by the visitor once any supported assignment is
	 * seen; the restrictions importer receives this value.
	 */
	private boolean ioModel;
	/**
	 * Built from a name-sorted map, so attributes and values are parallel lists: entry i of values
	 * holds the values of attribute i.
	 */
	private List<AttributeData> attributes;
	private List<SortedSet<String>> values;
	/**
	 * A fresh set per prepare, filled by both nested visitors and by the restrictions importer;
	 * identical messages collapse into one entry.
	 */
	private Set<String> warnings;
	private ImporterRestrictions restrictions;

	/**
	 * Keeps only the first file and builds no model info; verifyCompatibleInput is what rejects
	 * anything other than a single regular file.
	 */
	public ModelInfo initAndGetModelInfo(File[] rootDirsOrFiles) {
		this.file = rootDirsOrFiles[0];
		return null;
	}

	public void verifyCompatibleInput(File[] rootDirsOrFiles)
			throws ImporterException {
		// Two files, no files, or a directory all fail here, because the importer reads exactly
		// one source file.
		if(rootDirsOrFiles.length != 1 || !rootDirsOrFiles[0].isFile()) {
			throw new ImporterException("Java code importer excepts exactly one file");
		}

	}

	public String getImporterDescription() {
		return "from Java Code";
	}

	/**
	 * Returns true on success; every problem it detects is reported as an ImporterException, so
	 * callers only see one checked failure type.
	 */
	public boolean prepare(File modelFile) throws ImporterException {

		this.warnings = new HashSet<String>();
		this.ioModel = false;

		// read the file and create AST
		String code;
		try {
			code = readFile(this.file);
		} catch (IOException e) {
			throw new ImporterException("I/O error when reading input file: " + e.getMessage());
		}
		// JLS3 is the AST level that includes Java 5 constructs, matching the 1.5 compliance
		// options set below.
		ASTParser parser = ASTParser.newParser(AST.JLS3);
		Map<String, String> options = JavaCore.getOptions();
		JavaCore.setComplianceOptions(JavaCore.VERSION_1_5, options); // the default 1.3 source has no assert statement
		parser.setCompilerOptions(options);
		// Parses the text as a sequence of statements instead of a compilation unit, so the file
		// holds bare statements such as if blocks and assignments rather than a class.
		parser.setKind(ASTParser.K_STATEMENTS);
		parser.setSource(code.toCharArray());
		this.ast = parser.createAST(null);

		// MALFORMED marks a parse that needed recovery from syntax errors, and an empty Block
		// means no statement was found; both cases reject the file.
		if((this.ast.getFlags() & ASTNode.MALFORMED) != 0 ||
				(this.ast instanceof Block &&
						((Block)this.ast).statements().size() == 0)) {
			throw new ImporterException("Syntax error encountered when parsing source file");
		}

		// extract attributes and their values
		AttributesExtractor visitor = new AttributesExtractor();
		try {
			// The traversal must finish before parseAssignmentsAndComparisons runs, because that
			// step needs every literal-derived type and value in order to type the name-only
			// pairs.
			this.ast.accept(visitor);
			visitor.parseAssignmentsAndComparisons();
		} catch (JavaImportException e) {
			// JavaImportException is the visitor's unchecked signal for type or role conflicts,
			// and NumberFormatException comes from integer literals that parseInt rejects; both
			// become ImporterException.
			throw new ImporterException(e);
		} catch (NumberFormatException e) {
			throw new ImporterException(e);
		}

		this.attributes = visitor.getAttributes();
		this.values = visitor.getValues();

		// extract restrictions
		try {
			// Runs after extraction because it needs both the final attribute list and the ioModel
			// flag that the visitor set.
			JavaCodeRestrictionsImporter restImporter = new JavaCodeRestrictionsImporter(this.file, this.ioModel);
			this.restrictions = restImporter.extractRestrictions(this.attributes);
			this.warnings.addAll(restImporter.getWarnings());
		} catch (IOException e) {
			throw new ImporterException(e);
		} catch (JavaCodeRestrictionsImporter.SyntaxErrorException e) {
			throw new ImporterException(e);
		}

		return true;
	}

	/**
	 * Reads the whole file into one string with FileReader's default charset; the finally block
	 * closes the reader even when a read fails.
	 */
	private static String readFile(File file) throws IOException {
		BufferedReader reader = new BufferedReader(new FileReader(file));
		StringBuilder sb = new StringBuilder(1024);
		char buf[] = new char[1024];
		int read;
		try {
			while((read = reader.read(buf)) != -1){
				sb.append(buf, 0, read);
			}
		} finally {
			reader.close();
		}
		return sb.toString();
	}

	/**
	 * Returns the live set rather than a copy; it is null until prepare has run.
	 */
	public Set<String> getWarnings() {
		return this.warnings;
	}

	public List<AttributeData> getAttributes() {
		return this.attributes;
	}

	public List<SortedSet<String>> getValues() {
		return this.values;
	}

	public ImporterRestrictions getRestrictions() {
		return this.restrictions;
	}

	public boolean isInputOutput() {
		return this.ioModel;
	}

	/**
	 * Statement-level visitor. It handles blocks, ifs, asserts and supported assignments directly,
	 * passes conditions to AttributesExtractorFromBooleanExpr, and stores name-to-name pairs for
	 * the later resolution step.
	 */
	private class AttributesExtractor extends ASTVisitor {

		/**
		 * Both maps use the same keys, since every put into one is paired with a put into the
		 * other; TreeMap keeps attributes in name order.
		 */
		private SortedMap<String, AttributeData> collectedAttributes;
		private SortedMap<String, SortedSet<String>> collectedAttrValues;
		/**
		 * Reset by preVisit for each node and overwritten by the isSupported checks; it is used
		 * only to word the skip warning.
		 */
		private String unsupportedReason;
		/**
		 * Assignments whose right side is a simple name, such as y = x, whose type is unknown
		 * until the other side is typed.
		 */
		private List<Assignment> allAttrAttrAssignments;
		/**
		 * Comparisons between two names, either a == b / a != b or a.equals(b), collected from
		 * conditions for the same deferred resolution.
		 */
		private List<ASTNode> allAttrAttrComparisons;


		private AttributesExtractor() {
			this.collectedAttributes = new TreeMap<String, AttributeData>();
			this.collectedAttrValues = new TreeMap<String, SortedSet<String>>();
			this.allAttrAttrAssignments = new Vector<Assignment>();
			this.allAttrAttrComparisons = new Vector<ASTNode>();
		}

		private void warnSkipped(String s) {
			warnings.add(s);
		}

		private List<AttributeData> getAttributes() {
			return new ArrayList<AttributeData>(this.collectedAttributes.values());
		}

		private List<SortedSet<String>> getValues() {
			return new ArrayList<SortedSet<String>>(this.collectedAttrValues.values());
		}

		/**
		 * Only warns and never stops traversal. The reason is reset first because isSupported
		 * overwrites it only when a check fails. Assignments and calls are accepted only if
		 * isSupported passes.
		 */
		@Override
		public void preVisit(ASTNode node) {
			this.unsupportedReason = "Unsupported construct type";
			int nodeType = node.getNodeType();
			boolean supported =
					(nodeType == ASTNode.BLOCK) ||
					(nodeType == ASTNode.IF_STATEMENT) ||
					(nodeType == ASTNode.ASSERT_STATEMENT) ||
					(nodeType == ASTNode.EXPRESSION_STATEMENT) ||
					(node instanceof Assignment) &&
						isSupported((Assignment)node) ||
					(node instanceof MethodInvocation) &&
						isSupported((MethodInvocation)node);

			if(!supported) {
				this.warnSkipped("Construct " + node.toString() + " " +
						"skipped when extracting attributes. " +
						"Reason: " + this.unsupportedReason);
			}
		}

		/**
		 * Runs in three phases over the deferred pairs: filtering comparisons, propagating types
		 * and values to a fixed point, and warning about pairs that stayed untyped.
		 */
		private void parseAssignmentsAndComparisons() {

			// attributesToConsider will contain all assignments, and those comparisons that do not seem
			// redundant after the first inference of types and values
			List<ASTNode> attributesToConsider = new Vector<ASTNode>(this.allAttrAttrAssignments);

			for(ASTNode node : this.allAttrAttrComparisons) {
				SimpleName lhs, rhs;
				if (node instanceof InfixExpression) {
					lhs = (SimpleName) ((InfixExpression) node).getLeftOperand();
					rhs = (SimpleName) ((InfixExpression) node).getRightOperand();
				} else if (node instanceof MethodInvocation) {
					lhs = (SimpleName) ((MethodInvocation) node).getExpression();
					rhs = (SimpleName) ((MethodInvocation) node).arguments().get(0);
				} else {
					throw new RuntimeException("An unexpected error occurred while parsing Java code. " +
							"Unexpected node type in a comparison: " + node.getNodeType());
				}

				AttributeData lData = this.collectedAttributes.get(lhs.getIdentifier());
				AttributeData rData = this.collectedAttributes.get(rhs.getIdentifier());
				// Comparisons involving an unknown name, or names of different types, are always
				// kept; a type clash then surfaces as an exception in the next phase.
				if(lData == null || rData == null || lData.getType() != rData.getType()) {
					attributesToConsider.add(node);
					continue;
				}

				TreeSet<String> lVals = new TreeSet<String>(this.collectedAttrValues.get(lhs.getIdentifier()));
				TreeSet<String> rVals = new TreeSet<String>(this.collectedAttrValues.get(rhs.getIdentifier()));
				// removeAll reports whether the sets overlap. For a in {1,2} and b in {2,3}, 2 is
				// removed, so the comparison is dropped as redundant. For a in {1} and b in {3},
				// nothing changes, so it is kept and both later become {1,3}.
				boolean mod = lVals.removeAll(rVals);
				if(!mod) {
					attributesToConsider.add(node);
				}
			}

			// Each pass either creates a new attribute or grows a value set with values that
			// already exist somewhere, so with finitely many names and values the loop stops. It
			// stops when a full pass changes nothing.
			boolean fixedPoint = false;
			while(!fixedPoint) {
				fixedPoint = true;

				for(ASTNode node : attributesToConsider) {

					SimpleName lhs, rhs;
					if(node instanceof Assignment) {
						lhs = (SimpleName)((Assignment)node).getLeftHandSide();
						rhs = (SimpleName)((Assignment)node).getRightHandSide();
					} else if (node instanceof InfixExpression) {
						lhs = (SimpleName) ((InfixExpression) node).getLeftOperand();
						rhs = (SimpleName) ((InfixExpression) node).getRightOperand();
					} else if (node instanceof MethodInvocation) {
						lhs = (SimpleName) ((MethodInvocation) node).getExpression();
						rhs = (SimpleName) ((MethodInvocation) node).arguments().get(0);
					} else {
						throw new RuntimeException("An unexpected error occurred while parsing Java code. " +
								"Unexpected node type: " + node.getNodeType());
					}

					String lName = lhs.getIdentifier();
					String rName = rhs.getIdentifier();

					AttributeData lData = this.collectedAttributes.get(lName);
					AttributeData rData = this.collectedAttributes.get(rName);

					if (lData != null && rData != null) {
						// check for the same type
						if(lData.getType() != rData.getType()) {
							throw new JavaImportException("Cannot parse assignment between " +
									lName + " and " + rName + " - they have different types");
						}
						// if there are any updates, mark as not fixed point
						Set<String> lVals = this.collectedAttrValues.get(lName);
						Set<String> rVals = this.collectedAttrValues.get(rName);
						// Union in both directions makes the two sides equal. addAll returns true
						// only when the set actually grew, so a pass that only repeats old unions
						// leaves fixedPoint true.
						if(lVals.addAll(rVals)) {
							fixedPoint = false;
						}
						if(rVals.addAll(lVals)) {
							fixedPoint = false;
						}
					} else if (rData != null) {
						// need to create a lhs data and add its values
						IOType ioType = (node instanceof Assignment)?IOType.OUTPUT:IOType.INPUT;
						AttributeData newData = new AttributeData(lName, "", "", rData.getType(), ioType);
						this.collectedAttributes.put(lName, newData);
						SortedSet<String> newVals = new TreeSet<String>(this.collectedAttrValues.get(rName));
						this.collectedAttrValues.put(lName, newVals);
						fixedPoint = false;
					} else if (lData != null) {
						IOType ioType;
						// An unknown source of an assignment is an input unless it is itself
						// assigned from another name somewhere in the file, in which case it
						// counts as an output.
						if(node instanceof Assignment) {
							ioType = IOType.INPUT;
							for(Assignment assignment : this.allAttrAttrAssignments) {
								if(((SimpleName)assignment.getLeftHandSide()).getIdentifier().equals(rName)) {
									ioType = IOType.OUTPUT;
								}
							}
						} else {
							ioType = IOType.INPUT;
						}
						AttributeData newData = new AttributeData(rName, "", "", lData.getType(), ioType);
						this.collectedAttributes.put(rName, newData);
						SortedSet<String> newVals = new TreeSet<String>(this.collectedAttrValues.get(lName));
						this.collectedAttrValues.put(rName, newVals);
						fixedPoint = false;
					}
				}
			}

			// if there are any assignments left with no information whatsoever, throw a warning
			for(ASTNode node : attributesToConsider) {
				SimpleName lhs, rhs;
				if(node instanceof Assignment) {
					lhs = (SimpleName)((Assignment)node).getLeftHandSide();
					rhs = (SimpleName)((Assignment)node).getRightHandSide();
				} else if (node instanceof InfixExpression) {
					lhs = (SimpleName) ((InfixExpression) node).getLeftOperand();
					rhs = (SimpleName) ((InfixExpression) node).getRightOperand();
				} else if (node instanceof MethodInvocation) {
					lhs = (SimpleName) ((MethodInvocation) node).getExpression();
					rhs = (SimpleName) ((MethodInvocation) node).arguments().get(0);
				} else {
					throw new RuntimeException("An unexpected error occurred while parsing Java code. " +
							"Unexpected node type: " + node.getNodeType());
				}
				String lName = lhs.getIdentifier();
				String rName = rhs.getIdentifier();

				AttributeData lData = this.collectedAttributes.get(lName);
				AttributeData rData = this.collectedAttributes.get(rName);

				// A pair that still has neither side typed was never linked to any literal or
				// condition; a single known side would have typed the other during the fixed-point
				// loop.
				if(lData == null && rData == null) {
					this.warnSkipped("Skipped assignment or comparison " + node.toString() + " " +
							"when extracting attributes. Neither of the attributes " +
							"appear anywhere else");
				}
			}
		}

		/**
		 * Accepts only name = literal or name = name. A negative number or null on the right
		 * fails, because those are not among the four accepted node kinds.
		 */
		private boolean isSupported(Assignment node) {
			Expression lhs = node.getLeftHandSide();
			if(lhs.getNodeType() != ASTNode.SIMPLE_NAME) {
				this.unsupportedReason = "Left hand side of the assignment must be an attribute name.";
				return false;
			}
			Expression rhs = node.getRightHandSide();
			if(rhs.getNodeType() != ASTNode.STRING_LITERAL &&
					rhs.getNodeType() != ASTNode.BOOLEAN_LITERAL &&
					rhs.getNodeType() != ASTNode.NUMBER_LITERAL &&
					rhs.getNodeType() != ASTNode.SIMPLE_NAME) {
				this.unsupportedReason = "Right hand side of the assignment must be a string, boolean " +
						"or numeric literal, or a simple name";
				return false;
			}
			return true;
		}

		/**
		 * Only an unqualified call named assert with exactly one argument is accepted; any call
		 * with a receiver is rejected.
		 */
		private boolean isSupported(MethodInvocation node) {
			SimpleName name = node.getName();
			if(node.getExpression() != null ||
					!name.getIdentifier().equals("assert") ||
					node.arguments().size() != 1) {
				this.unsupportedReason = "Method invocations unsupported (only assert calls are supported).";
				return false;
			}
			return true;
		}

		/**
		 * Returning false stops the default traversal, which would otherwise walk the condition a
		 * second time under statement rules and warn about each of its names.
		 */
		@Override
		public boolean visit(IfStatement node) {
			// collect attributes from the condition
			Expression cond = node.getExpression();
			cond.accept(new AttributesExtractorFromBooleanExpr());

			// then-branch
			node.getThenStatement().accept(this);

			// else-branch
			if(node.getElseStatement() != null) {
				node.getElseStatement().accept(this);
			}

			// don't go any further
			return false;
		}

		/**
		 * A literal right side creates or extends an OUTPUT attribute immediately; a name right
		 * side is deferred. Returning false keeps preVisit away from the child names and literals,
		 * which it would flag.
		 */
		@Override
		public boolean visit(Assignment node) {
			if(!isSupported(node)) {
				return false;
			}
			// Set for every supported assignment, including the deferred name-to-name ones.
			ioModel = true;

			Expression lhs = node.getLeftHandSide();
			Expression rhs = node.getRightHandSide();
			SimpleName attr = (SimpleName)lhs;
			if(rhs.getNodeType() == ASTNode.BOOLEAN_LITERAL) {
				// Boolean attributes get an empty value set, so the literal true or false itself
				// is not recorded.
				this.addBooleanAttr(attr.getIdentifier(), IOType.OUTPUT);
			}  else if (rhs.getNodeType() == ASTNode.NUMBER_LITERAL) {
				NumberLiteral literal = (NumberLiteral)rhs;
				// The token must be a plain decimal that fits in an int. A token such as 10L or
				// 0x1F makes parseInt throw NumberFormatException, which prepare wraps in
				// ImporterException. A negative value such as -3 is a PrefixExpression, so the assignment is
				// rejected earlier.
				int val = Integer.parseInt(literal.getToken());
				this.addIntAttrWithVal(attr.getIdentifier(), IOType.OUTPUT, val);
			}  else if (rhs.getNodeType() == ASTNode.STRING_LITERAL) {
				StringLiteral literal = (StringLiteral)rhs;
				// getLiteralValue removes the quotes and escapes, so the token "a\"b" stores the
				// value a"b.
				String val = literal.getLiteralValue();
				this.addStringAttrWithVal(attr.getIdentifier(), IOType.OUTPUT, val);
			} else {
				this.allAttrAttrAssignments.add(node);
			}

			return false;
		}

		@Override
		public boolean visit(AssertStatement node) {
			// Only the asserted condition is read; an assert message expression is ignored.
			node.getExpression().accept(new AttributesExtractorFromBooleanExpr());
			return false;
		}

		@Override
		public boolean visit(MethodInvocation node) {
			if(!isSupported(node)) {
				return false;
			}
			// isSupported guaranteed exactly one argument, which is treated like an if condition.
			Expression exp = (Expression)node.arguments().get(0);
			exp.accept(new AttributesExtractorFromBooleanExpr());

			return false;
		}

		/**
		 * The first sighting creates the attribute with an empty value set. A later sighting must
		 * match both type and role: flag = true; followed by if (flag) makes flag an OUTPUT and
		 * then an INPUT, which throws.
		 */
		private void addBooleanAttr(String attName, IOType ioType) {
			AttributeData existing = this.collectedAttributes.get(attName);
			if(existing != null) {
				if(existing.getType() != Type.BOOLEAN) {
					throw new JavaImportException("Attribute " + attName + " already extracted " +
							"as type " + existing.getType().name() + " and now encountered as " +
							"boolean");
				}
				if (existing.getIOType() != ioType) {
					throw new JavaImportException("Attribute " + attName + " encountered " +
							"both as an input attribute and an output one");
				}
			} else {
				AttributeData newData = new AttributeData(attName, "", "", Type.BOOLEAN, ioType);
				this.collectedAttributes.put(attName, newData);
				this.collectedAttrValues.put(attName, new TreeSet<String>());
			}
		}

		private void addStringAttrWithVal(String attName, IOType ioType, String val) {
			addAttrWithVal(attName, ioType, Type.STRING, val);
		}

		private void addIntAttrWithVal(String attName, IOType ioType, int val) {
			addAttrWithVal(attName, ioType, Type.INT, String.valueOf(val));
		}

		/**
		 * Values are stored as strings in a TreeSet, so duplicates collapse and ordering is
		 * lexicographic: integer values 9 and 10 are kept as "10", "9".
		 */
		private void addAttrWithVal(String attName, IOType ioType, Type type, String val) {
			AttributeData existing = this.collectedAttributes.get(attName);
			SortedSet<String> thisAttrValues;
			if(existing != null) {
				if(existing.getType() != type) {
					throw new JavaImportException("Attribute " + attName + " already extracted " +
							"as type " + existing.getType().name() + " and now encountered as " +
							type.name());
				}
				if (existing.getIOType() != ioType) {
					throw new JavaImportException("Attribute " + attName + " encountered " +
							"both as an input attribute and an output one");
				}
				thisAttrValues = this.collectedAttrValues.get(attName);
				// Holds because both maps are always filled together.
				assert(thisAttrValues != null);
				thisAttrValues.add(val);
			} else {
				assert(!this.collectedAttrValues.containsKey(attName));
				AttributeData newData = new AttributeData(attName, "", "", type, ioType);
				this.collectedAttributes.put(attName, newData);
				thisAttrValues = new TreeSet<String>();
				thisAttrValues.add(val);
				this.collectedAttrValues.put(attName, thisAttrValues);
			}
		}

		/**
		 * Walks one boolean condition. Literal comparisons and equals calls create INPUT
		 * attributes with values, name-to-name comparisons are deferred, and bare names become
		 * boolean inputs.
		 */
		private class AttributesExtractorFromBooleanExpr extends ASTVisitor{

			/**
			 * Parentheses and literals are let through; parentheses have no visit override, so the
			 * default traversal reaches the inner expression.
			 */
			@Override
			public void preVisit(ASTNode node) {
				int nodeType = node.getNodeType();
				boolean supported =
						(node instanceof InfixExpression) && isSupported((InfixExpression)node) ||
						(node instanceof PrefixExpression) && isSupported((PrefixExpression)node) ||
						(node instanceof MethodInvocation) && isSupported((MethodInvocation)node) ||
						(nodeType == ASTNode.SIMPLE_NAME) ||
						(nodeType == ASTNode.PARENTHESIZED_EXPRESSION) ||
						(nodeType == ASTNode.BOOLEAN_LITERAL);
				if(!supported) {
					warnSkipped("Skipped unsupported boolean expression " + node.toString() + " " +
							"when extracting attributes");
				}
			}

			/**
			 * An operand of && or || is accepted here and checked when it is visited itself. ==
			 * and != need a name on the left and a boolean, number or name on the right, so string
			 * comparisons must use equals.
			 */
			private boolean isSupported(InfixExpression node) {
				Operator operator = node.getOperator();
				int leftOperandType = node.getLeftOperand().getNodeType();
				int rightOperandType = node.getRightOperand().getNodeType();
				Operator conditionalAnd = InfixExpression.Operator.CONDITIONAL_AND;
				Operator conditionalOr = InfixExpression.Operator.CONDITIONAL_OR;
				Operator equalsOper = InfixExpression.Operator.EQUALS;
				Operator notEqualsOper = InfixExpression.Operator.NOT_EQUALS;
				boolean correctOp = operator.equals(equalsOper) || operator.equals(notEqualsOper);
				boolean correctRHSType = rightOperandType == ASTNode.BOOLEAN_LITERAL ||
														rightOperandType == ASTNode.NUMBER_LITERAL ||
														rightOperandType == ASTNode.SIMPLE_NAME;
				boolean comparisonExpr = correctOp &&
													leftOperandType == ASTNode.SIMPLE_NAME &&
													correctRHSType;
				// if it is not a supported comparison expression, it must be an
				// expression with && or || operators
				if (!operator.equals(conditionalAnd) &&
					!operator.equals(conditionalOr) &&
					!comparisonExpr) {
					return false;
				}
				return true;
			}

			/**
			 * Only logical negation is accepted; the operand is checked when it is visited.
			 */
			private boolean isSupported(PrefixExpression node) {
				return node.getOperator().equals(PrefixExpression.Operator.NOT);
			}

			/**
			 * Accepts name.equals("text") and name.equals(other). A literal receiver, as in
			 * "text".equals(name), is rejected because the receiver must be a simple name.
			 */
			private boolean isSupported(MethodInvocation node) {
				Expression expression = node.getExpression();

				if(!node.getName().getIdentifier().equals("equals")) {
					return false;
				}
				if(expression == null) {
					return false;
				}
				if(expression.getNodeType() != ASTNode.SIMPLE_NAME) {
					return false;
				}
				if(node.arguments().size() != 1) {
					return false;
				}
				ASTNode arg = (ASTNode)node.arguments().get(0);
				if((arg.getNodeType() != ASTNode.STRING_LITERAL) &&
						(arg.getNodeType() != ASTNode.SIMPLE_NAME)) {
					return false;
				}

				return true;
			}

			/**
			 * Both == and != add the compared value, so x != 3 still puts 3 into x's value set.
			 */
			@Override
			public boolean visit(InfixExpression node) {

				if(!isSupported(node)) {
					return false;
				}

				Operator operator = node.getOperator();
				if (operator.equals(InfixExpression.Operator.CONDITIONAL_AND) ||
						operator.equals(InfixExpression.Operator.CONDITIONAL_OR)) {
					// for logical operators between conditions go deeper
					node.getLeftOperand().accept(this);
					node.getRightOperand().accept(this);
					// A chain such as a && b && c is a single InfixExpression with c as an
					// extended operand, so those operands need their own walk.
					if(node.hasExtendedOperands()) {
						for (Object op : node.extendedOperands()) {
							((Expression)op).accept(this);
						}
					}
				} else {
					// in the other case, we know that left operand is simple
					// name and we can add this attribute
					SimpleName attr = (SimpleName)node.getLeftOperand();
					int rightOperandType = node.getRightOperand().getNodeType();
					// A boolean comparison such as ok == true only marks ok as a boolean input; no
					// value is stored.
					if (rightOperandType == ASTNode.BOOLEAN_LITERAL) {
						addBooleanAttr(attr.getIdentifier(), IOType.INPUT);
					}  else if (rightOperandType == ASTNode.NUMBER_LITERAL) {
						NumberLiteral literal = (NumberLiteral)node.getRightOperand();
						int val = Integer.parseInt(literal.getToken());
						addIntAttrWithVal(attr.toString(), IOType.INPUT, val);
					}  else if (rightOperandType == ASTNode.SIMPLE_NAME) {
						allAttrAttrComparisons.add(node);
					} else {
						throw new RuntimeException("An unexpected error occurred while parsing Java code. " +
								"Unexpected node type in a comparison: " + rightOperandType);
					}
				}

				return false;
			}

			@Override
			public boolean visit(PrefixExpression node) {
				if(!isSupported(node)) {
					return false;
				}
				node.getOperand().accept(this);
				return false;
			}

			@Override
			public boolean visit(MethodInvocation node) {
				if(!isSupported(node)) {
					return false;
				}
				Expression expression = node.getExpression();
				// The receiver name becomes the attribute: mode.equals("fast") makes mode a STRING
				// input containing fast.
				ASTNode arg = (ASTNode)node.arguments().get(0);
				if(arg.getNodeType() == ASTNode.STRING_LITERAL) {
					StringLiteral literal = (StringLiteral)arg;
					String val = literal.getLiteralValue();
					addStringAttrWithVal(expression.toString(), IOType.INPUT, val);
				} else if (arg.getNodeType() == ASTNode.SIMPLE_NAME) {
					allAttrAttrComparisons.add(node);
				} else {
					throw new RuntimeException("An unexpected error occurred while parsing Java code. " +
							"Unexpected node type in a comparison: " + arg.getNodeType());
				}
				return false;
			}

			@Override
			public boolean visit(SimpleName node) {
				addBooleanAttr(node.getIdentifier(), IOType.INPUT);
				return false;
			}
		}
	}

	/**
	 * Unchecked, so it can escape ASTVisitor callbacks, which declare no checked exceptions;
	 * prepare converts it to an ImporterException.
	 */
	private static class JavaImportException extends RuntimeException {

		private JavaImportException(String string) {
			super(string);
		}
	}

	@Override
	public Map<String, Set<String>> getValuesDependencies(int index) {
		return null;
	}

	@Override
	public Set<String> getNegativeValues(int index) {
		return null;
	}

	/**
	 * A single coverage requirement at interaction level 2, paired with the single name list built
	 * by the next method.
	 */
	@Override
	public List<Integer> getCoverageRequirementsInteractionLevels() {
		ArrayList<Integer> levels = new ArrayList<Integer>();
		levels.add(2);
		return levels;
	}

	@Override
	public List<List<String>> getCoverageRequirementsAttributesNames() {
		// The one requirement spans every extracted attribute, so all pairs are covered. It reads
		// attributes from prepare and would throw a NullPointerException if called earlier.
		List<List<String>> attrNamesLists = new ArrayList<List<String>>();
		List<String> allAttrNames = new ArrayList<String>();
		for(AttributeData attr : this.attributes) {
			allAttrNames.add(attr.name);
		}
		attrNamesLists.add(allAttrNames);
		return attrNamesLists;
	}

	@Override
	public Map<String, List<Integer>> getAttributesValuesWeights() {
		// An empty map gives every value no specific weight.
		return Collections.emptyMap();
	}

	@Override
	public List<TriggerData> getTriggers() {
		return null;
	}

	@Override
	public boolean needInput() {
		return true;
	}

}
