/*
 * Holds one restriction of a Restrictions set: a name plus a BinaryExpression that also carries
 * the restriction's status and error. Constructors build it empty, from an XML element, from a
 * string or as a copy, and subclasses supply the model, the XML output, sanitizing and the
 * reaction to edits. setExpression runs the subclass hook and then tells the owning set. The
 * status getters and setters and getProblems all read through to the expression.
 */
package com.ibm.focus.model;

import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.model.cp.CartesianProductAttribute;
import com.ibm.focus.model.cp.CartesianProductModel;
import com.ibm.focus.utils.SetUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Class responsible for read, save and simple operations of a single
 * Restriction of the Restrictions set.
 */

public abstract class Restriction implements IElementWithStatus {

   public static final String MISSING_JDK_ERROR = "Restriction contains advanced constructs that require a JDK, but a JRE is in use";


   protected final Restrictions owner;

   private  String name = "";
   private  BinaryExpression expression;
   // Restriction xml tags.
   protected final String NAME = "name";
   public static final String EXPRESSION = "expression";
   protected final String TYPE = "type";

   // Problems cache
   protected Map<Status, List<String>> problems;

   // Base constructor called by the other constructors
   protected Restriction(Restrictions owner) {
      this.owner = owner;
      // Every other constructor calls this one first and then replaces this empty expression.
      expression = new BinaryExpression(getModel(), "");
      this.problems = new HashMap<Status, List<String>>();
      problems.put(Status.ERROR,new ArrayList<String>());
      problems.put(Status.WARNING,new ArrayList<String>());
      problems.put(Status.UNPARSED,new ArrayList<String>());
      problems.put(Status.UNINITIALIZED,new ArrayList<String>());
   }

   /**
    * Constructor to read the structure form xml
    * @param owner The parent restrictions set.
    * @param elem The xml node
    */
   protected Restriction(Restrictions owner, Element elem) {
      this(owner);
      this.name = elem.getAttribute(NAME);
      String restXMLType = elem.getAttribute(TYPE);
      String expr = elem.getAttribute(EXPRESSION);
      // Any type other than "Allowed", in any letter case, stores the text as its negation, so
      // "a==1" becomes "!(a==1)". A missing type attribute reads as an empty string and is negated
      // as well.
      boolean allowed = restXMLType.equalsIgnoreCase("Allowed");
      if (!allowed) {
         expr = new StringBuilder("!(").append(expr).append(")").toString();
      }
      this.expression = new BinaryExpression(getModel(), expr);
   }

   // Constructor to be called when adding new restriction
   protected Restriction(Restrictions owner, String expr,  String nam) {
      this(owner);
      this.name = nam;
      this.expression = new BinaryExpression(getModel(), expr);
   }

   protected Restriction(Restrictions owner, Restriction copyFrom) {
      this(owner);
      this.name = copyFrom.name;
      // The copy gets its own BinaryExpression built from the source's text. It then takes over
      // the source's status and error, so it reports the same state.
      this.expression = new BinaryExpression(getModel(), copyFrom.expression.getBinaryExpression());
      this.setStatus(copyFrom.getStatus());
      this.setError(copyFrom.getError());
   }

   /**
    * returns the xml element
    * @param document The document
    * @param renameData The renaming to apply
    * @return the xml element
    */
   abstract public Element toXML(Document document, RenameData renameData) throws ErrorMessageException;

   public String getName() {
      return this.name;
   }

   public String getExpression() {
      return expression.getBinaryExpression();
   }

   public BinaryExpression getBinaryExpression() {
      return expression;
   }

   public void setName(String nam) {
      this.name = nam;
   }

   public void setExpression(String exp) throws IOException {
      // When the text is unchanged the method returns early, so neither expressionChanged nor the
      // owner is notified.
      if (this.expression.getBinaryExpression().equals(exp)) {
         return;
      }

      this.expression.setBinaryExpression(exp);

      // The new text is already set when this runs, and the subclass hook runs before the owner
      // hears of the change.
      this.expressionChanged();
      owner.restrictionChanged(this);
   }

   /**
    * Return the model this restriction belongs to.
    * @return The model.
    */
   abstract public CartesianProductModel getModel();

   @Override
   public Status getStatus(){
      return expression.getStatus();
   }
   public String getError(){
      return expression.getError();
   }
   public void setStatus(Status newStatus){
      expression.setStatus(newStatus);
   }
   public void setError(String newError){
      expression.setError(newError);
   }

   /**
    * Function called when this restriction expression has changed.
    * @throws IOException
    */
   abstract protected void expressionChanged() throws IOException;

   /**
    * @return true if the Restriction is an exclusion
    */
   abstract public boolean isExclusion();

   public String getPresentableExpression(){
      return getExpression();
   }

   public String exprToString(){
      return getExpression();
   }

   public abstract String getPresentableType();

   public boolean isAutoExclusion(){
      return false;
   }

   public abstract String sanitizeRestriction() throws ErrorMessageException;

   public String toUsageReport(){
      String expr = "";
      // Only restrictions that are valid or have a warning are reported; all others give an empty
      // string.
      if (getStatus() != Status.VALID &&
            getStatus() != Status.WARNING){
         return expr;
      }
      try {
         expr = sanitizeRestriction();
      } catch (ErrorMessageException e) {
         expr = "Failed to sanitize restriction";
      }
      // replace "&&" with "AND"
      expr = expr.replaceAll("&&", "AND");
      return expr;
   }

   public void renameAttribute(String oldName, String newName) {
      expression.renameAttribute(oldName, newName);
   }

   public void modifyWithRenamedAttributes(Map<String, CartesianProductAttribute> renamedAttributes) {
      // The map is keyed by old name, and each value's current name is the new name. Renames are
      // applied one after another in key-set order.
      for (String oldName : renamedAttributes.keySet()) {
         String newName = renamedAttributes.get(oldName).getName();
         renameAttribute(oldName, newName);
      }
   }

   public String toText(){
      return getExpression();
   }

   public int getIndex(){
      // Looks for this restriction in the owner's list by equals and returns -1 when it isn't
      // there.
      for(int i=0;i<owner.size();i++){
         if (this.equals(owner.get(i))){
            return i;
         }
      }
      return -1;
   }

   /*
    * Refills the problems cache with the error of the binary expression
    * when its status is not valid.
    */
   @Override
   public Map<Status,List<String>> getProblems(){
      // The same map is cleared and refilled on every call, so a caller still holding an earlier
      // result sees it change.
      problems.get(Status.ERROR).clear();
      problems.get(Status.WARNING).clear();
      problems.get(Status.UNPARSED).clear();
      problems.get(Status.UNINITIALIZED).clear();
      if (this.getStatus()!=Status.VALID){
         problems.get(getStatus()).add(getError());
      }
      return problems;
   }


   public boolean isValid() {
      Status status = getStatus();
      // A warning still counts as valid, in line with toUsageReport.
      if (status == Status.VALID || status == Status.WARNING){
         return true;
      }
      return false;
   }

   public boolean refersToAttributesAndValues(Map<String, List<String>> selectedAttrsAndValues){
      // The result comes from SetUtils.containsOne over the expression's participating attributes
      // and the map's keys only, so the value lists in the map are never consulted.
      return SetUtils.containsOne(
            this.getBinaryExpression().getParticipatingAttributes(true), selectedAttrsAndValues.keySet());

   }


}
