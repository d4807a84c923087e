/*
 * Models an if-then or if-and-only-if restriction as two expression containers, an "if" side and a
 * "then" side, plus an iff flag. The boolean expression kept by the superclass is built from the
 * containers by createExpression, or taken verbatim from XML. toXML writes the containers as child
 * elements, and the XML constructor reads them back. The presentation methods render the two sides
 * joined by "==>" or "<==>". recompute warns when the restriction holds for every task.
 * sanitizeRestrictionSyntactically rebuilds a fresh restriction from sanitized copies of both
 * sides.
 */
package com.ibm.focus.model.cp;

import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.importer.ImporterIfThenRestriction;
import com.ibm.focus.model.BinaryExpression;
import com.ibm.focus.model.Model;
import com.ibm.focus.model.RenameData;
import com.ibm.focus.model.Restriction;
import com.ibm.focus.model.Restrictions;
import com.ibm.focus.model.Status;
import com.ibm.focus.utils.InvalidFileException;
import com.ibm.focus.utils.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CartesianProductIfThenRestriction extends
	CartesianProductRestriction 
{
	private ExpressionContainer ifExpr;
	private ExpressionContainer thenExpr;
	private boolean iff;

	/**
	 * Tag and attribute names used by both toXML and the XML constructor; they are matched
	 * ignoring case when read.
	 */
	private final String IF_NODE = "if-expr";
	private final String THEN_NODE = "then-expr";	
	private final String IFF = "iff";
	
	CartesianProductIfThenRestriction(Restrictions owner)
	{
		super(owner);
		ifExpr = new ExpressionContainer();
		thenExpr = new ExpressionContainer();
		iff = false;
	}
	
	CartesianProductIfThenRestriction(Restrictions owner,ExpressionContainer ifExpr, ExpressionContainer thenExpr, boolean isIff, String name)
	throws IOException
	{
		super(owner);
		this.ifExpr = ifExpr;
		this.thenExpr = thenExpr;
		this.iff = isIff;
		
		// iff is assigned before this call because a null expression makes setExpression rebuild
		// the text through createExpression, which reads this.iff.
		setExpression(ifExpr, thenExpr, null);
		setName(name);
	}
	
	CartesianProductIfThenRestriction(Restrictions owner,Element elem)
	throws IOException
	{
		super(owner, elem);
		// Created before the child scan so that a missing if-expr or then-expr element leaves an
		// empty container rather than null.
		ifExpr = new ExpressionContainer();
		thenExpr = new ExpressionContainer();
			
		String expr = elem.getAttribute("expression");
		
		try{
			// The iff attribute is mandatory; its absence surfaces as an IOException carrying the
			// reader's message.
			iff = XmlUtils.readBooleanXmlAttr(elem, IFF, XmlUtils.MissingAttrBehavior.THROW);
		} catch (InvalidFileException e2) {
			throw new IOException(e2.getMessage());
		}
		
		for(Node node = elem.getFirstChild(); node != null; node = node.getNextSibling())
		{
			if(node.getNodeType() == Node.ELEMENT_NODE)
			{
				Element nodeElem = (Element)node;
				if(nodeElem.getNodeName().equalsIgnoreCase(IF_NODE))
				{
					try {
						ifExpr.fromXML((Element)node);
					} catch (InvalidFileException e) {
						throw new IOException(e.getMessage());
					}
				}
				else if(nodeElem.getNodeName().equalsIgnoreCase(THEN_NODE))
				{
					try {
						thenExpr.fromXML((Element)node);
					} catch (InvalidFileException e) {
						throw new IOException(e.getMessage());
					}
				}
			}
		}
		
		// The expression attribute is passed as given, so the stored text comes from the file
		// rather than being rebuilt from the containers.
		setExpression(ifExpr, thenExpr, expr);
		recompute();		
	}
	
	public CartesianProductIfThenRestriction(CartesianProductRestrictions owner, Restriction copyFrom)throws IOException{
		super(owner, copyFrom);
		// For a source of either known if-then type, new containers are built from the source's
		// containers. For any other source they stay null, which isIfExprOr and isThenExprOr
		// tolerate.
		if(copyFrom instanceof CartesianProductIfThenRestriction){
			CartesianProductIfThenRestriction copyFromRest = (CartesianProductIfThenRestriction) copyFrom;
			this.iff = copyFromRest.iff;
			this.ifExpr = new ExpressionContainer(copyFromRest.ifExpr);
			this.thenExpr = new ExpressionContainer(copyFromRest.thenExpr);
		}
		else if (copyFrom instanceof ImporterIfThenRestriction){
			ImporterIfThenRestriction copyFromRest = (ImporterIfThenRestriction) copyFrom;
			this.iff = copyFromRest.iff;
			this.ifExpr = new ExpressionContainer(copyFromRest.ifExpr);
			this.thenExpr = new ExpressionContainer(copyFromRest.thenExpr);
		}
			
	}
	
	CartesianProductIfThenRestriction(Restrictions owner, String name)
	{
		this(owner);
		setName(name);
	}
	
	public static String createExpression( CartesianProductModel model, 
										   ExpressionContainer ifExprString, 
										   ExpressionContainer thenExprString,
										   boolean iff)
	{
		// Implication as "not if, or then": if "a" and then "b" give "!(a) || b".
		String expr = new StringBuilder("!(")
							.append(ifExprString.toExprString(model))
							.append(")")
							.append(" || ")
							.append(thenExprString.toExprString(model))
							.toString();
		
		if( iff )
		{
			// Adds the converse for iff, so "a" and "b" give "(!(a) || b) && (a || !(b))".
			expr = new StringBuilder("(")
						.append(expr)
						.append(")")
						.append(" && ")
						.append("(")
						.append(ifExprString.toExprString(model))
						.append(" || ")
						.append("!(")
						.append(thenExprString.toExprString(model))
						.append("))")
						.toString();
		}
		
		return expr;
	}

	public boolean isIfExprOr() 
	{
		// A null container counts as not an OR expression.
		if( ifExpr != null )
			return ifExpr.isOrExpr(); 
		
		return false;
	}
	
	public boolean isThenExprOr() 
	{
		if( thenExpr != null )
			return thenExpr.isOrExpr(); 
		
		return false;
	}
	
	
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		String nameOfConstraint = getName();

        if( nameOfConstraint.length()  == 0 )
            nameOfConstraint = "--No-name";

		String type = "If-Then";

        // Produces "name--If-Then-- [if] ==> [then]", with "--No-name" for an empty name. The type
        // text stays "If-Then" even for iff; only the arrow changes.
        sb.append(nameOfConstraint)
        	.append("--")
        	.append(type)
        	.append(exprToString());

        return sb.toString();

	}

	public String exprToString()
	{
		StringBuilder sb = new StringBuilder();

		String ifExprString = ifExpr.toString();
		String thenExprString = thenExpr.toString();

		String arrow = "==>";
		if(iff)
			arrow = "<==>";

        sb.append("-- [")
            .append(ifExprString)
            .append("] ")
            .append(arrow)
            .append(" [")
            .append(thenExprString)
            .append("]");

		return sb.toString();
	}
	
	public ExpressionContainer getIfExpr() {
		return ifExpr;
		}

	public ExpressionContainer getThenExpr() {
		return thenExpr;
	}
	
	public Element toXML(Document modelDoc, RenameData renameData) throws ErrorMessageException
	{
		Element restElem = super.toXML(modelDoc,renameData);
		restElem.setAttribute("type", "If-Then");
		// Children are written only when renameData is null; with rename data, the element carries
		// only the superclass content and these two attributes.
		restElem.setAttribute(IFF, iff?"true":"false");

		
		if (renameData == null) {
		    
		    Element ifElem = modelDoc.createElement(IF_NODE);
			ifExpr.toXML(ifElem, modelDoc, null);
			restElem.appendChild(ifElem);
			
			
			Element thenElem = modelDoc.createElement(THEN_NODE);
			thenExpr.toXML(thenElem, modelDoc, null);
			restElem.appendChild(thenElem);
		}
		
		return restElem;
	}

	public boolean isExclusion() 
	{
		return false;
	}
	
	/**
	 * Only the flag changes; the stored expression keeps its old form until a later setExpression
	 * or setThenExpression call with a null expression rebuilds it.
	 */
	public void setIff(boolean iff) 
	{
		this.iff = iff;
	}
	
	public void setExpression(ExpressionContainer ifExpr, ExpressionContainer thenExpr, String expr)
	throws IOException
	{
		this.ifExpr = ifExpr;
		this.thenExpr = thenExpr;
		
		// A null expression means "derive it from the containers"; any other string, even one that
		// disagrees with them, is stored as is.
		if( expr == null )
			setExpression(createExpression(((CartesianProductRestrictions)owner).getModel(), ifExpr, thenExpr, this.iff));
		else
			setExpression(expr);

	}
	
	/**
	 * Replaces only the then side and keeps the current if container when rebuilding.
	 */
	public void setThenExpression(ExpressionContainer thenExpr, String expr)
	throws IOException
	{
		this.thenExpr = thenExpr;
		
		if( expr == null )
			setExpression(createExpression(((CartesianProductRestrictions)owner).getModel(), ifExpr, thenExpr, this.iff));
		else
			setExpression(expr);

	}
	
	public String getPresentableExpression() 
	{
		return getPresentableExpression(ifExpr,thenExpr,iff,((CartesianProductRestrictions)owner).getModel());
	}
	
	public static String getPresentableExpression(ExpressionContainer ifExpr, ExpressionContainer thenExpr, boolean iff, CartesianProductModel model)
	{
		String eol = System.getProperty( "line.separator" );
		String expr = "";
        int lineLimit = 120;
        String ifPresentation = ifExpr.getPresentableExpression(lineLimit, model);
        String thenPresentation = thenExpr.getPresentableExpression(lineLimit, model);
        // Both sides share one 120-character budget. For example, 70 and 60 characters total 130,
        // so a line break replaces the space before the arrow.
        String spaceAfterIf = (ifPresentation.length() + thenPresentation.length()) > lineLimit ? eol : " ";
        String arrow = "==> ";
        if(iff)
        	arrow = "<==> ";
        // An if side with no expressions yields an empty string, whatever the then side holds.
        if(ifExpr.getNumExpressions() != 0)
		{
	        expr = new StringBuilder("[")
	        			.append(ifPresentation)
	        			.append("]")
						.append(spaceAfterIf)
						.append(arrow)
						.append("[")
						.append(thenPresentation)
						.append("]")
						.toString();
		}
		return expr;
	}
	
	public String toText()
	{
	    // Mirrors the presentable form as "[if] ==> [then]", but stays on one line and returns
	    // empty under the same no-if condition.
	    if(ifExpr.getNumExpressions() == 0)
	        return "";
	    
		String arrow = "] ==> [";
		if(iff) arrow = "] <==> [";
		return new StringBuilder()
			.append("[")
			.append(ifExpr.toText())
			.append(arrow)
			.append(thenExpr.toText())
			.append("]")
			.toString()
			;
	}

	public boolean getIff() {
		return iff;
	}

	@Override
	public void renameAttribute(String oldAttribute, String newAttribute) 
	{
		
		// Rebuilds each name list in order, replacing every exact match, so [a, b, a] renamed a to
		// c becomes [c, b, c]. The superclass then handles its own part of the rename.
		List<String> newAttrNames = new ArrayList<String>();
		for(String attrName: ifExpr.getAttrNames()){
			if(oldAttribute.equals(attrName)){
				newAttrNames.add(newAttribute);
			}
			else{
				newAttrNames.add(attrName);
			}
		}
		ifExpr.setAttrNames(newAttrNames);
		
		newAttrNames = new ArrayList<String>();
		for(String attrName: thenExpr.getAttrNames()){
			if(oldAttribute.equals(attrName)){
				newAttrNames.add(newAttribute);
			}
			else{
				newAttrNames.add(attrName);
			}
		}
		thenExpr.setAttrNames(newAttrNames);
		
		super.renameAttribute(oldAttribute, newAttribute);
	}

	@Override
	public String getPresentableType() 
	{
		if(iff){
			return "If and Only If";
		}	
			return "If-Then";
	}	
	
    @Override
    public String sanitizeRestriction() throws ErrorMessageException
    {
        Model model = ((CartesianProductRestrictions)owner).getModel();
        String sanitizedIf = getBinaryExpression().sanitizeExpression(ifExpr.toExprString((CartesianProductModel)model));
        String sanitizedThen = getBinaryExpression().sanitizeExpression(thenExpr.toExprString((CartesianProductModel)model));
        // With iff the result reads "IF AND ONLY IF x THEN y", otherwise "IF x THEN y"; each side
        // is sanitized on its own from its container.
        String prefix = (iff) ? "IF AND ONLY " : "";
        
        return ""+prefix+"IF "+sanitizedIf+" THEN "+sanitizedThen;
        
    }
    
    @Override
    void recompute()throws IOException
	{
		super.recompute();
		
		BinaryExpression expr = getBinaryExpression();
		// A BDD equal to the whole domain means every task satisfies the restriction, so it
		// excludes nothing and is marked as a warning instead of valid.
		if (expr.getStatus() == Status.VALID
				&& expr.getBdd().equals(getModel().getBddPackage().getDomain())) 
		{
			expr.setStatus(Status.WARNING);
			expr.setError("This restriction does not match any task");
		}
	}

    
	@Override
	CartesianProductRestriction sanitizeRestrictionSyntactically(Model model, RenameData renameData,
			CartesianProductRestrictions newRests) throws IOException {
		//Sanitizes the if and then expressions separately and builds a new restriction from them.
		ExpressionContainer newIfExpr = getIfExpr().sanitizeSyntactically(model, renameData);
		// The then side is sanitized with the same model and rename data as the if side.
		ExpressionContainer newThenExpr = getThenExpr().sanitizeSyntactically(model, renameData);
		
		// The empty name and null-expression path of this constructor make the new restriction
		// rebuild its expression text from the sanitized containers, under newRests as owner.
		CartesianProductIfThenRestriction newIfThenRest = new CartesianProductIfThenRestriction(newRests, newIfExpr,
																								newThenExpr, getIff(), "");
		
		//Set active and autoGenerated status of new constraint.
		newIfThenRest.setActive(isActive());
		newIfThenRest.setAutoGenerated(isAutoGenerated());
		return newIfThenRest;
	}
	
}
