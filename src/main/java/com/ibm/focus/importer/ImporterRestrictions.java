/*
 * A restrictions collection for the importer. Its factory methods build ImporterRestriction and
 * ImporterIfThenRestriction objects, and its change, add, remove and clear hooks do nothing. The
 * two add methods call the parent and turn its checked exceptions into AssertionError, so callers
 * need no throws clause. Task checking and the string-based if-then factories throw
 * UnsupportedOperationException.
 */
package com.ibm.focus.importer;

import com.ibm.contest.shared.java5.focusutils.Task;
import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.model.Restriction;
import com.ibm.focus.model.Restrictions;
import com.ibm.focus.model.cp.ExpressionContainer;

import java.io.IOException;

import org.w3c.dom.Element;

public class ImporterRestrictions extends Restrictions {
	
	
	/**
	 * The parent's IOException is treated as impossible here; if it ever occurs, it surfaces as
	 * AssertionError.
	 */
	@Override
	 public int addExclusionRestriction(boolean autoExclusion, String expr, String name) {
		try {
			return super.addExclusionRestriction(autoExclusion, expr, name);
		}
		catch (IOException e) {
			// never throws the exception
			throw new AssertionError();
		}
	}
	
	@Override
	public int addIfThenRestriction(String name, ExpressionContainer ifExpr, ExpressionContainer thenExpr, boolean iff) {
		try {
			return super.addIfThenRestriction(name, ifExpr, thenExpr, iff);
		}
		catch (IOException  | ErrorMessageException e) {
			// never throws the exception
			throw new AssertionError();
		}
	}
	
	@Override
	public Restriction createRestriction(boolean general) {
		return new ImporterRestriction(this);
	}

	@Override
	public Restriction createRestrictionFromXml(Element elem) throws IOException {
		return new ImporterRestriction(this,elem);
	}

	@Override
	public Restriction createExclusionRestriction(String expr, String name, boolean autoExclusion) {
		// The autoExclusion flag is ignored; the ImporterRestriction constructor stores the
		// expression in negated form.
		return new ImporterRestriction(this,expr, name);
	}

	@Override
	public Restriction createCopyOf(Restriction rest) {
		return new ImporterRestriction(this, rest);
	}

	@Override
	protected void restrictionChanged(Restriction restriction) {
		// no action for importer
		return;
	}

	@Override
	protected void restrictionAdded(Restriction ret) {
		return;
	}

	@Override
	protected void restrictionRemoved(Restriction restriction) {
		return;
	}

	@Override
	protected void restrictionsCleared() {
		return;
	}

	@Override
	public boolean isTaskNotExcluded(Task task) throws TypeMismatchException {
		throw new UnsupportedOperationException();
	}

	@Override
	protected Restriction createIfThenRestriction(String name) {
		throw new UnsupportedOperationException();
	}

	@Override
	protected Restriction createIfThenRestriction(String name, String ifExpr,
			String thenExpr, boolean iff) throws IOException,
			ErrorMessageException {
		throw new UnsupportedOperationException();
	}

	@Override
	public Restriction createIfThenRestriction(String name,
			ExpressionContainer ifExpr, ExpressionContainer thenExpr,
			boolean iff) {
		// This ExpressionContainer overload is the only working if-then factory here, and it
		// builds the expression string immediately.
		return new ImporterIfThenRestriction(this, name, ifExpr, thenExpr, iff);
	}
	
	
}
