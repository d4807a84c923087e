/*
 * Models an exclusion restriction over a Cartesian product model by storing the negation of the
 * user's expression, so that tasks matching the expression are ruled out. Incoming expressions are
 * wrapped as "!(...)" by the constructor and by setExpression, and getExpression unwraps them.
 * recompute flags an exclusion that removes nothing. An auto-exclusion flag, read from the XML
 * type attribute or set directly, changes the presented type.
 */
package com.ibm.focus.model.cp;

import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.model.BinaryExpression;
import com.ibm.focus.model.Restriction;
import com.ibm.focus.model.Restrictions;
import com.ibm.focus.model.Status;

import java.io.IOException;

import org.w3c.dom.Element;

public class CartesianProductExclusionRestriction extends
CartesianProductRestriction 
{
	private boolean autoExclusion;
	
	CartesianProductExclusionRestriction(Restrictions owner)
	{
		super(owner);
		autoExclusion = false;
	}
	
	CartesianProductExclusionRestriction(Restrictions owner,Element elem)
	throws IOException
	{
		super(owner,elem);
		
		String restXMLType = elem.getAttribute("type");
		// The match ignores case, so "auto-exclusion" also sets the flag; any other value,
		// including an absent attribute (read as an empty string), leaves it false.
		autoExclusion = restXMLType.equalsIgnoreCase("Auto-Exclusion")?true:false;
		
		recompute();
	}
	
	public CartesianProductExclusionRestriction(CartesianProductRestrictions owner, String expr, String name,boolean autoExclusion)
	throws IOException
	{
		// Stored negated: passing "x==1" stores "!(x==1)".
		super(owner, new StringBuilder("!(").append(expr).append(")").toString(), name); 
		this.autoExclusion = autoExclusion;

	}
	
	public CartesianProductExclusionRestriction(CartesianProductRestrictions owner, Restriction copyFrom)throws IOException{
		super(owner, copyFrom);
		autoExclusion = copyFrom.isAutoExclusion();
	}
	
	public String toString()
	{		
		StringBuilder sb = new StringBuilder();
		String nameOfConstraint = getName();
		
        if( nameOfConstraint.length()  == 0 )
            nameOfConstraint = "--No-name";

        sb.append(nameOfConstraint)
        	.append("--")
        	.append(getPresentableType())
        	.append("--")
        	.append(getExpression());        
		return sb.toString();
	}
	
	public String getExpression()
	{
		String expr = super.getExpression();
		if( expr.length() == 0 )
			return expr;
		
		// Undoes the wrapping, so a stored "!(x==1)" yields "x==1"; a stored form without the
		// wrapper is returned negated instead.
		if( expr.startsWith("!(") && expr.endsWith(")") )
		{
			return expr.substring(2, expr.length() - 1);
		}
		
		return new StringBuilder("!(").append(expr).append(")").toString();
	}
	
    public void setExpression(String exp) throws IOException 
    {
    	super.setExpression(new StringBuilder("!(").append(exp).append(")").toString());
    }

    @Override
    void recompute()throws IOException
    {
        super.recompute();
        
		BinaryExpression expr = getBinaryExpression();
		// The stored form is the negation, so a BDD equal to the whole domain means the excluded
		// condition matches no task; the restriction stays in place but is downgraded to a
		// warning.
		if (expr.getStatus() == Status.VALID
				&& expr.getBdd().equals(getModel().getBddPackage().getDomain())) 
		{
			expr.setStatus(Status.WARNING);
			expr.setError("Restriction does not exclude any task");
		}
    }

	public boolean isExclusion() 
	{
		return true;
	}
	
	@Override
	public String getPresentableType() 
	{
		return autoExclusion?"Auto-Exclusion":"Exclusion";
	}
	
	@Override
	public boolean isAutoExclusion()
	{
		return autoExclusion;
	}
	
	public void setAutoExclusion(boolean autoExclusion)
	{
		this.autoExclusion = autoExclusion;
	}

    @Override
    public String sanitizeRestriction() throws ErrorMessageException
    {
        // Sanitizes the unwrapped user expression, not the stored negation.
        return getBinaryExpression().sanitizeExpression(getExpression());
    }

}
