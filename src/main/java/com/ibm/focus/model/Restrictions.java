package com.ibm.focus.model;

import com.ibm.contest.shared.FileUtilities;
import com.ibm.contest.shared.java5.focusutils.Task;
import com.ibm.focus.exceptions.ErrorMessageException;
import com.ibm.focus.model.cp.ExpressionContainer;
import com.ibm.focus.utils.InvalidFileException;
import com.ibm.focus.utils.LimitedVersionExceptions;
import com.ibm.focus.utils.XmlUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class Restrictions implements Iterable<Restriction> {
    public static class TypeMismatchException extends Exception {
        
    }
    protected final ArrayList<Restriction> rests = new ArrayList<Restriction>();
    private final ArrayList<HashSet<Restriction>> stack = new ArrayList<HashSet<Restriction>>();

    protected Restrictions() {}

    public int size() {
        return rests.size();
    }

    /**
     * Creates a new restriction and adds it to the list.
     * @param exclusion If true, creates an exclusion restriction, otherwise it creates an if-then restriction
     * @return The newly created (empty) restriction
     */
    public Restriction addNewRestriction(boolean exclusion) throws LimitedVersionExceptions.LimitedVersionException {
        // Creation and adding are separate so every path ends in addRestriction and fires
        // restrictionAdded.
        Restriction rest = createRestriction(exclusion);
        addRestriction(rest);
        return rest;
    }
    
    /**
     * Adds a restriction to the list.
     */
    public void  addNewRestriction(Restriction rest) throws LimitedVersionExceptions.LimitedVersionException {
        addRestriction(rest);
    }
    
    /**
     * Adds a restriction based on parsing an xml element.
     */
    public Restriction  addFromXML(Element elem) throws IOException {
        Restriction ret = createRestrictionFromXml(elem);
        addRestriction(ret);
        return ret;
    }
    
    /**
     * Adds a new exclusion restriction based on the parameters.
     * @param autoExclusion If true, the restriction will be an auto-exclusion restriction
     * @param expr The expression of the restriction
     * @param name The name of the restriction
     * @return The index of the new restriction in the list.
     * @throws IOException
     */
    public int addExclusionRestriction(boolean autoExclusion, String expr, String name) throws IOException {
        Restriction rest = createExclusionRestriction(expr, name, autoExclusion);
        addRestriction(rest);
        // addRestriction appends, so the new restriction is at the last index.
        return rests.size()-1;
    }
        
    /**
     * Adds a new if-then restriction based on the parameters.
     * @param name The name of the restriction
     * @return The index of the new restriction in the list.
     */
    public int addIfThenRestriction(String name) {
        Restriction rest = createIfThenRestriction(name);
        addRestriction(rest);
        return rests.size()-1;
    }

    /**
     * Adds a new if-then restriction based on the parameters.
     * @param name The name of the restriction
     * @param ifExpr the 'if' part of the restriction
     * @param thenExpr the 'then' part of the restriction
     * @param iff if True the restriction will be a bidirectional if-then
     * @return The index of the new restriction in the list.
     * @throws IOException
     * @throws ErrorMessageException 
     */
    public int addIfThenRestriction(String name, ExpressionContainer ifExpr, ExpressionContainer thenExpr, boolean iff) throws IOException, ErrorMessageException {
        Restriction rest = createIfThenRestriction(name, ifExpr, thenExpr, iff);
        addRestriction(rest);
        return rests.size()-1;
    }
    
    /**
     * Adds an if-then restriction based on the parameters.
     * @param name The name of the restriction
     * @param ifExpr the 'if' part of the restriction
     * @param thenExpr the 'then' part of the restriction
     * @param iff if True the restriction will be a bidirectional if-then
     * @param type The type of the restriction (if and only if, if-then)
     * @throws IOException
     * @throws ErrorMessageException 
     */
    protected void addIfThenRestriction(String name, String ifExpr, String thenExpr, boolean iff, String type) throws IOException, ErrorMessageException {
        Restriction rest = createIfThenRestriction(name, ifExpr, thenExpr, iff);
        addRestriction(rest);
    }

    protected void addExclusionRestriction(String expression, String name, boolean allowed, boolean autoExclusion, String type) throws IOException {
        String expr = expression;
        // An allowed combination is stored as an exclusion of its negation; for example "x==1"
        // becomes "!(x==1)".
        if (allowed) {
            expr = "!(" + expression + ")";
        }

        addExclusionRestriction(autoExclusion, expr, name);
    }

    /**
     * Add a restriction based on an existing restriction (depending on overriding programs this may be a deep copy or the same object.
     * @param rest The restriction to add
     * @return The added restriction
     * @throws IOException
     */
    public Restriction addCopyOf(Restriction rest) throws IOException {
        Restriction ret = createCopyOf(rest);
        addRestriction(ret);
        return ret;
    }
    
    /**
     * Adds a collection of restrictions by using addCopyOf for each restriction
     * @param restrictions
     * @throws IOException
     */
    public void addAll(Restrictions restrictions) throws IOException {
        // A null source adds nothing.
        if(restrictions == null) {
            return;
        }
        for(Restriction rest : restrictions) {
            addCopyOf(rest);
        }
    }
    
    /**
     * Adds a collection of restrictions by using addCopyOf for each restriction
     * @param buffer
     * @throws IOException
     */
    public void addAll(ArrayList<Restriction> buffer) throws IOException {
        if(buffer == null) {
            return;
        }
        for(Restriction rest : buffer) {
            addCopyOf(rest);
        }
    }
    
    /**
     * Adds a collection of restrictions, and if addToStack is true then saves them (their copies) on the stack.
     * @param newRests A collection of restrictions to add
     * @param addToStack If true, pushes the added elements to the stack
     * @throws IOException
     */
    public void addAll(Restrictions newRests, boolean addToStack) throws IOException {

        // The set holds the copies returned by addCopyOf, not the originals, so undo removes
        // exactly what this call added.
        HashSet<Restriction> stackElem = new HashSet<Restriction>();
        
        for(Restriction rest : newRests.rests) {
            Restriction newRest = addCopyOf(rest);
            if(addToStack) {
                stackElem.add(newRest);
            }
        }
        
        // With addToStack true and an empty source, an empty entry is still pushed, and undoing it
        // removes nothing.
        if(addToStack) {
            stack.add(stackElem);
        }
    }

    /**
     * Add a restriction to the list of restrictions - overrides can run any code they need to execute (XML logging, notification)
     * @param ret
     */
    protected void addRestriction(Restriction ret) {
        // The listener is notified after the add, so it sees the restriction already in the list.
        rests.add(ret);
        restrictionAdded(ret);
    }

    /**
     * Gets restriction by idx
     */
    public Restriction get (int i) {
        return rests.get(i);
    }
    
    /*
     * Gets the restriction by expression (matches the first restriction with that expression)
     */
    public Restriction get (String expr) {
        // Only the first restriction with an equal expression is returned; null means none
        // matches.
        for (Iterator<Restriction> iter = rests.iterator(); iter.hasNext();) {
            Restriction rest = iter.next();
            if (rest.getExpression().equals(expr)) {
                return rest;
            }
        }

        return null;
    }
    
    /**
     * Read-only, so callers cannot remove items past the stack bookkeeping and the removal
     * notifications.
     */
    public Iterator<Restriction> iterator() {
        return Collections.unmodifiableList(rests).iterator();
    }

    /**
     * Undo changes - remove the restrictions of the last stack entry
     */
    public void undo() {
        // Requires canUndo(); on an empty stack this is get(-1) and throws
        // IndexOutOfBoundsException.
        HashSet<Restriction> restrictions = stack.get(stack.size() - 1);
        // The entry leaves the stack before the removals, so removeFromStack inside remove() does
        // not change the set being iterated here.
        stack.remove(restrictions);

        // Each restriction in the entry is looked up again by position because earlier removals
        // and moves shift indexes.
        for (Restriction restriction : restrictions) {
            int index = rests.indexOf(restriction);
            remove(index);
        }
    }

    /**
     * Checks if the restriction stack has anything to undo
     * @return true if the stack is not empty
     */
    public boolean canUndo() {
        if (stack.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Remove a single restriction
     * @param index
     */
    public void remove(int index) {
        Restriction restriction = rests.get(index);
        remove(restriction, index);
    }
    
    /**
     * Remove a single restriction
     * @param rest
     */
    public boolean remove(Restriction rest) {
        int index = rests.indexOf(rest);
        if(index < 0) {
            return false;
        }
        
        remove(rest, index);
        return true;
    }

    /**
     * The order is stack, then list, then notification, so listeners see the list without the
     * restriction.
     */
    private void remove(Restriction restriction, int index) {
        removeFromStack(restriction);
        rests.remove(index);
        restrictionRemoved(restriction);
    }

    /**
     * Each restriction is dropped from the first stack entry that holds it; entries left empty are
     * dropped so undo never pops a set with nothing to remove.
     */
    private void removeFromStack(Restriction restriction) {
        if (stack != null && stack.size() > 0) {
            for (HashSet<Restriction> restrictions : stack) {
                if (restrictions.contains(restriction)) {
                    restrictions.remove(restriction);
                    if (restrictions.size() == 0) {
                        stack.remove(restrictions);
                    }
                    // Returning right after changing the stack ends the for-each loop before it
                    // could throw ConcurrentModificationException.
                    return;
                }
            }
        }
    }

    /**
     * Remove all of the restrictions from the list and stack - overrides can run any code they need to run (send
     * notifications)
     */
    public void clear() {
        // Clearing the stack too keeps undo from looking up restrictions that are gone; listeners
        // get one restrictionsCleared call, not one removal per restriction.
        rests.clear();
        stack.clear();
        restrictionsCleared();
    }

    /**
     * Moves a range of constraints in the list towards a lower index (upwards)
     * @param from - Starting position
     * @param to - Ending position (inclusive)
     */
    public void up(int from, int to) {
        // The range must have a slot above it, so from must be at least 1 and to a valid index;
        // out-of-range or reversed ranges are ignored.
        if (from < 1 || to > rests.size() - 1 || from > to) {
            return;
        }

        // The range is copied out first, because the next step overwrites index to, which is part
        // of the range.
        ArrayList<Restriction> buffer = new ArrayList<Restriction>(to - from + 1);
        for (int i = from; i <= to; i++) {
            buffer.add(rests.get(i));
        }
        // Example: with from=2 and to=4, the element at 1 moves to 4 and the buffered elements
        // 2..4 fill 1..3, a rotation by one place.
        rests.set(to, rests.get(from - 1));
        for (int i = from - 1, index = 0; i <= to - 1; i++) {
            rests.set(i, buffer.get(index++));
        }
    }

    /**
     * Moves a range of constraints in the list towards a higher index (downwards)
     * @param from - Starting position
     * @param to - Ending position (inclusive)
     */
    public void down(int from, int to) {
        // The range must have an element below it, so to can be at most size-2; out-of-range or
        // reversed ranges are ignored.
        if (from < 0 || to > rests.size() - 2 || from > to) {
            return;
        }

        ArrayList<Restriction> buffer = new ArrayList<Restriction>(to - from + 1);
        for (int i = from; i <= to; i++) {
            buffer.add(rests.get(i));
        }

        // Example: with from=1 and to=3, the element at 4 moves to 1 and the buffered elements
        // 1..3 fill 2..4.
        rests.set(from, rests.get(to + 1));

        for (int i = from + 1, index = 0; i <= to + 1; i++) {
            rests.set(i, buffer.get(index++));
        }
    }

    public void toXML(BufferedWriter writer) throws IOException {
        String docType = "focus-report-constraints";

        XmlUtils.writeHeader(writer, docType);

        Document queryDoc = XmlUtils.getNewDocument();
        Element queryElem = queryDoc.createElement(docType);
        try {
            toXML(queryElem, queryDoc, null);
        } catch (ErrorMessageException e) {
            throw new IOException(e.getMessage(), e);
        }
        queryDoc.appendChild(queryElem);

        XmlUtils.printWithFormat(queryDoc, writer, true);
    }

    /**
     * Converts the restrictions to XML
     * @param father
     * @param modelDoc
     * @param renameData - Optional argument (can be null) to run the conversion and get back a data structure describing
     *            what changed
     * @throws ErrorMessageException
     */
    public void toXML(Element father, Document modelDoc, RenameData renameData) throws ErrorMessageException {
        for (Restriction r : this) {
            Element restElem = r.toXML(modelDoc, renameData);
            father.appendChild(restElem);
        }
    }

    /**
     * Converts the restrictions to XML (ignoring conversion data)
     * @param father
     * @param modelDoc
     */
    public void toXML(Element father, Document modelDoc) {
        try {
            this.toXML(father, modelDoc, null);
        } catch (ErrorMessageException e) {

        }
    }
    
    public void toText(BufferedWriter writer) throws IOException {
        for (Restriction r : this) {
            writeRestrictionToText(r, writer);
        }
    }
    
    /**
     * Writes a textual description of a restriction
     */
    protected void writeRestrictionToText(Restriction r, BufferedWriter writer) throws IOException {
        String typeStr = getRestTextType(r);
        writer.write("[" + typeStr + "]");
        if (r.getName().length() > 0) {
            writer.write("/*");
            writer.write(r.getName());
            writer.write("*/");
        }

        // The trailing ";" is required when the line is read back by addFromText.
        writer.write("(" + r.toText() + ");");
        writer.newLine();
    }
    
    protected String getRestTextType(Restriction r) {
        return r.getPresentableType();
    }

    public boolean isValid() {
        // An empty list counts as valid.
        for (Restriction rest : rests) {
            if (!rest.isValid()) {
                return false;
            }
        }

        return true;
    }

    /**
     * An empty list has no warnings.
     */
    public boolean hasWarnings() {
        for (Restriction rest : rests) {
            if (rest.getStatus() == Status.WARNING) {
                return true;
            }
        }

        return false;
    }

    public boolean testCheckedTask(Task task) {
        try {
            // The checked TypeMismatchException is turned into an unchecked
            // IllegalArgumentException that keeps it as the cause.
            return isTaskNotExcluded(task);
        } catch (TypeMismatchException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Accepts a task and returns true if that task does not meet the restrictions.
     */
    public abstract boolean isTaskNotExcluded(Task task) throws TypeMismatchException;

    /**
     * Creates a new empty restriction
     */
    protected abstract Restriction createRestriction(boolean exclusion);

    /**
     * Parses the element to create a restriction object
     * @throws IOException
     */
    protected abstract Restriction createRestrictionFromXml(Element elem) throws IOException;

    /**
     * Creates an exclusion restriction object
     * @throws IOException
     */
    protected abstract Restriction createExclusionRestriction(String expr, String name, boolean autoExclusion) throws IOException;

    /**
     * Creates an empty if-then restriction object, where the user must supply if and then expressions
     */
    protected abstract Restriction createIfThenRestriction(String name);

    /**
     * Creates an if-then restriction object
     * @throws IOException
     */
    protected abstract Restriction createIfThenRestriction(String name, String ifExpr, String thenExpr, boolean biDirectional) throws IOException, ErrorMessageException;

    /**
     * Creates an if-then restriction object
     * @throws IOException
     */
    protected abstract Restriction createIfThenRestriction(String name, ExpressionContainer ifExpr,
            ExpressionContainer thenExpr, boolean biDirectional) throws IOException, ErrorMessageException;

    /**
     * Creates a copy of a restriction and returns it
     * @throws IOException
     */
    protected abstract Restriction createCopyOf(Restriction rest) throws IOException;

    /**
     * Called before a restriction changes; restrictionChanged follows.
     */
    protected void restrictionAboutToChange(Restriction restriction) {
    }

    protected abstract void restrictionChanged(Restriction restriction);

    protected abstract void restrictionAdded(Restriction ret);

    protected abstract void restrictionRemoved(Restriction restriction);

    protected abstract void restrictionsCleared();

    public void addFromXML(File file) throws IOException, InvalidFileException {
        Document doc = XmlUtils.parseDocument(file);
        Element queryElement = doc.getDocumentElement();

        Node node = queryElement.getFirstChild();
        while (node != null) {
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                Element elem = (Element) node;
                // Element names are compared case-insensitively; "attribute" elements and
                // non-element nodes such as whitespace text are skipped.
                if (! elem.getNodeName().equalsIgnoreCase("attribute")) {
                    if (elem.getNodeName().equalsIgnoreCase("restriction")) {
                        this.addFromXML(elem);
                    } else {
                        // An unexpected element stops the load, and restrictions already added
                        // from this file stay in the list.
                        throw new InvalidFileException("query", "unexpected type in XML file: " + elem.getNodeName());
                    }
                } 
            }

            node = node.getNextSibling();
        }

    }    

    public void addFromText(File file) throws IOException, InvalidFileException {
        ArrayList<String> linesFromFile = new ArrayList<String>();
        FileUtilities.readFile(file, linesFromFile);
        
        // The first line that cannot be parsed stops the load with the file name attached; lines
        // before it stay added.
        for(String restrictionString : linesFromFile) {
            try {
                addFromText(restrictionString);
            } catch (ErrorMessageException e) {
                throw new InvalidFileException(file.getName(), e.getMessage());
            }
        }
    }
    
    /**
     * This method is expecting strings of the type produced by writeRestrictionToText
     * The method will parse the format and will create the restriction and add it to the restrictions  
     */
    private void addFromText(String text) throws IOException, ErrorMessageException {
        if (!text.endsWith(";")) {
            throw new ErrorMessageException("Restriction does not end with a ';' : " + text);
        }
        
        // Groups: 2 is the type, 4 the name, 5 an optional "!" before the parentheses, 6 the
        // expression inside them.
        String patternString = "(\\[(.+)\\])?(/\\*(.+)\\*/)?([!]?)\\((.+)\\);";
        Pattern pattern = Pattern.compile(patternString);
        Matcher matcher = pattern.matcher(text);
        if (matcher.matches()) {
            String input = matcher.group();
            String type = matcher.group(2);//[Exclusion]
            String description = matcher.group(4); //description
            String not = matcher.group(5);
            String expression = matcher.group(6);
            if (type == null || type.startsWith("Exclusion") || type.startsWith("Auto-Exclusion")) {
                // Only an untyped line with no "!" counts as allowed and is negated later; for
                // typed lines the "!" prefix has no effect.
                boolean allowed = type == null && not.length() == 0;
                boolean autoExclusion = type != null && type.startsWith("Auto-Exclusion");
                addExclusionRestriction(expression, description == null ? "" : description, allowed, autoExclusion, type);
           } else if (type.startsWith("If and Only If") || type.startsWith("If-Then")) {
               boolean iff = type.startsWith("If and Only If");

               //Parse the if-then expression
               
               patternString = "\\[(.+)\\]( " + (iff ? "<" : "") + "==> )\\[(.+)\\]";
               pattern = Pattern.compile(patternString);
               matcher = pattern.matcher(expression);
               if (!matcher.matches()) {
                    throw new ErrorMessageException("Failed to parse restriction: " + text);
               }
               
               input = matcher.group();
               String ifExpr = matcher.group(1);
               String thenExpr = matcher.group(3);

               addIfThenRestriction(description == null ? "" : description, ifExpr, thenExpr, iff, type);
           } else {
               throw new ErrorMessageException("Invalid restriction type: "  + text);
           }
        } else {
            throw new ErrorMessageException("Failed to parse restriction: " + text);
        }
    }

    public static final String TEXT_FILE_EXTENSION = ".txt";
    public static final String CONSTRAINTS_EXTENSION_FULL = ".xml";
    /**
     * A set is used so an attribute used by several restrictions is listed once.
     */
    public Collection<String> getParticipatingAttributes() {
        Collection<String> result = new HashSet<String>();
        for(Restriction rest : rests) {
            result.addAll(rest.getBinaryExpression().getParticipatingAttributes(true));
        }
        
        return result;
    }
}
