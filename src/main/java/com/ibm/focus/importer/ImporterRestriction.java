/*
 * A restriction used during import whose change hook does nothing. Its XML element carries the
 * name, the type Exclusion and the stored expression. It reports itself as an exclusion and
 * returns no model.
 */
package com.ibm.focus.importer;

import com.ibm.focus.model.RenameData;
import com.ibm.focus.model.Restriction;
import com.ibm.focus.model.cp.CartesianProductModel;

import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ImporterRestriction extends Restriction {

	ImporterRestriction(ImporterRestrictions owner) {
		super(owner);
	}
	
	ImporterRestriction(ImporterRestrictions owner, Element elem) {
		super(owner, elem);
	}
	
	/**
	 * Passes the expression to the parent in negated form, so x becomes !(x).
	 */
	ImporterRestriction(ImporterRestrictions owner, String expr, String nam) {
		super(owner, "!("+expr+")", nam);
	}
	
	ImporterRestriction(ImporterRestrictions owner, Restriction copyFrom) {
		super(owner,copyFrom);
	}

	/* (non-Javadoc)
	 * @see com.ibm.focus.model.Restriction#expressionChanged()
	 */
	@Override
	protected void expressionChanged() throws IOException {
		// no action for importer
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.focus.model.Restriction#toXML(org.w3c.dom.Document, com.ibm.focus.model.RenameData)
	 */
	@Override
	public Element toXML(Document modelDoc, RenameData renameData) {
		// The type is fixed to Exclusion for every restriction of this class; the if-then subclass
		// overrides this method to write If-Then.
		Element restElem = modelDoc.createElement("restriction");
		restElem.setAttribute("name", getName());
		restElem.setAttribute("type", "Exclusion");
		restElem.setAttribute("expression", getExpression());

		return restElem;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.focus.model.Restriction#isExclusion()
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
		// Presentation and sanitizing are not available here and throw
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
	
	@Override
	public CartesianProductModel getModel() {
		return null;
	}
}
