/*
 * An importer-side if-then restriction that stores its if and then expressions and turns them into
 * one boolean expression string when it is built. createExpression renders each part with
 * toExprString and joins them as !(if) || then. When iff is set it adds && (if || !(then)). The
 * XML form records the name, the type If-Then and that expression. The restriction reports itself
 * as an exclusion and has no model.
 */
package com.ibm.focus.importer;

import com.ibm.focus.model.RenameData;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.model.cp.ExpressionContainer;

import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ImporterIfThenRestriction extends ImporterRestriction {
	public ExpressionContainer ifExpr;
	public ExpressionContainer thenExpr;
	public boolean iff;
	
	ImporterIfThenRestriction(ImporterRestrictions owner, String name, ExpressionContainer ifExpr, ExpressionContainer thenExpr, boolean iff) {
		super(owner);
		try {
			this.ifExpr = ifExpr;
			this.thenExpr = thenExpr;
			this.iff = iff;
			// The expressions are rendered with a null model. If setExpression throws IOException,
			// setName is skipped and the object is still created.
			this.setExpression(createExpression(null, ifExpr, thenExpr, iff));
			this.setName(name);
		}
		catch (IOException e) {
		}		
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.focus.importer.ImporterRestriction#expressionChanged()
	 */
	@Override
	protected void expressionChanged() throws IOException {
		// no action for importer
	}
	
	/**
	 * If the parts render as a == 1 and b == 2, the result is !(a == 1) || b == 2. With iff set,
	 * it becomes (!(a == 1) || b == 2) && (a == 1 || !(b == 2)).
	 */
	public static String createExpression (CartesianProductModel model, ExpressionContainer ifExprString, ExpressionContainer thenExprString, boolean iff) {
		// (!(if) || then)
		String exp = "";
		exp += "!(";
		exp += ifExprString.toExprString(model);
		exp += ")";
		exp += " || ";
		exp += thenExprString.toExprString(model);
		
		// iff then: adding (if || !then)
		if (iff) {
			exp = "("+exp+")";
			exp += " && ";
			exp += "(";
			exp += ifExprString.toExprString(model);
			exp += " || ";
			exp += "!(";
			exp += thenExprString.toExprString(model);
			exp += "))";
		}
		
		return exp;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.focus.importer.ImporterRestriction#toXML(org.w3c.dom.Document, com.ibm.focus.model.RenameData)
	 */
	@Override
	public Element toXML(Document modelDoc, RenameData renameData) {
		Element restElem = modelDoc.createElement("restriction");
		restElem.setAttribute("name", getName());
		restElem.setAttribute("type", "If-Then");
		restElem.setAttribute("expression", getExpression());

		return restElem;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.focus.importer.ImporterRestriction#isExclusion()
	 */
	@Override
	public boolean isExclusion() {
		return true;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.focus.model.Restriction#getPresentableType()
	 */
	@Override
	public String getPresentableType() {
		// Presentation and sanitizing are not available for importer restrictions and throw
		// UnsupportedOperationException.
		throw new UnsupportedOperationException();
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.focus.model.Restriction#sanitizeRestriction()
	 */
	@Override
	public String sanitizeRestriction() {
		throw new UnsupportedOperationException();
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.focus.model.Restriction#getModel()
	 */
	@Override
	public CartesianProductModel getModel() {
		return null;
	}
}
