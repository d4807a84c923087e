package com.ibm.focus.model.cp.decoration;

import com.ibm.focus.model.Attributes;
import com.ibm.focus.utils.InvalidFileException;
import com.ibm.focus.utils.Template;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * This is a subclass of the {@link Template} class, which is specific for generating a cucumber file.
 */
public class CucumberTemplate extends Template {

    /**
     * This is the opening of a cucumber outline placeholder. An attribute name converts to
     * "<name>".
     */
    public static final String CUCUMBER_ATT_NAME_CODE = "<";

    public static final String CUCUMBER_ATT_DESC_VAR_NAME = "AttValDesc";
    /**
     * The value-description placeholder opens as "<AttValDesc". It is followed by the attribute
     * name and the closing '>'.
     */
    public static final String CUCUMBER_ATT_DESC_CODE = CUCUMBER_ATT_NAME_CODE + CUCUMBER_ATT_DESC_VAR_NAME;
    public static final String CUCUMBER_ATT_NAME_DESC_CLOSING = ">";

    public CucumberTemplate(){
    }

    /**
     * Creates a template from the given text.
     *
     * @param text the content of the template
     */
    public CucumberTemplate(String text) {
        super(text);
    }

    /**
     * Initialize the template from xml element.
     * @param elem xml element
     * @throws InvalidFileException the file is missing/corrupted
     */
    public CucumberTemplate(Element elem) throws InvalidFileException {
        super(elem);
    }

    /**
     * Returns the template processed for cucumber - the attribute variables are translated to
     * cucumber outline wildcard: i.e. "<att_name = attName>" -> "<attName>".
     *
     * @return the template processed for cucumber
     */
    public String getTemplateCucumberOutline() {
        // The two wildcards never contain each other, so each pass only touches its own
        // placeholders.
        String outlineText = wildcardToCucumberWildcard(text, "<att_name = ", CUCUMBER_ATT_NAME_CODE);
        outlineText = wildcardToCucumberWildcard(outlineText, "<att_val_desc = ", CUCUMBER_ATT_DESC_CODE);
        return outlineText;
    }

    /**
     * Translates wildcard (e.g. "<att_name = ") in an input text, to cucumber outline wildcard
     * (through the inserted replacingWildcard, e.g. "<att_name = attName>" => "replacingWildcard + attName>")
     *
     * @param currentText the text that needs to be changed
     * @param wildcard the wildcard to be replaced, e.g. "<att_name = " or "<att_val_desc = "
     * @param replacingWildcard the new wildcard to be inserted, e.g. "<" or "<AttValDesc"
     * @return the translated text
     */
    private String wildcardToCucumberWildcard(String currentText, String wildcard, String replacingWildcard) {
        StringBuilder textOut = new StringBuilder();
        int prevPointer = 0;
        while(true) {
            int nextPointer = currentText.indexOf(wildcard, prevPointer);
            if(nextPointer == -1){
                textOut.append(currentText.substring(prevPointer));
                break;
            }
            textOut.append(currentText.substring(prevPointer, nextPointer));
            prevPointer = nextPointer + wildcard.length();
            // The first '>' after the wildcard ends the attribute name, so "<att_name = Color> x"
            // becomes "<Color> x".
            nextPointer = currentText.indexOf(">", prevPointer);
            // An unclosed wildcard is copied unchanged. Scanning then resumes after it, so the
            // rest of the text is still copied.
            if(nextPointer == -1){
                textOut.append(wildcard);
                continue;
            }
            String attName = currentText.substring(prevPointer, nextPointer);
            textOut.append(replacingWildcard + attName + CUCUMBER_ATT_NAME_DESC_CLOSING);
            // Resume right after the consumed '>' so it is not copied twice.
            prevPointer = nextPointer + CUCUMBER_ATT_NAME_DESC_CLOSING.length();
        }
        return textOut.toString();
    }


    /**
     * Returns the variables and their values for the cucumber example section. For each attribute variable
     * in the template (e.g. "<att_name = some_attribute>"), returns a name-value pair, that replaces it in
     * cucumber (e.g. <some_attribute> = <some value>).
     *
     * @param relevantAtts the relevant attributes for the scanner
     * @param testNumber the number of the test
     * @param modelName optional - the path + name of the model to use. Could be null
     * @param goodBadPath optional - the test is "good" or "bad". If no "good" or "bad" could be used,
     *                   the value of this argument is null
     * @param task the current task - the tested point
     * @return a {@link CucumberOutlineVariablesAndValues} object, which contains the relevant variables and their values
     */
    public CucumberOutlineVariablesAndValues getTestVariablesAndValues(Attributes relevantAtts, int testNumber, String modelName, String goodBadPath, String[] task){
        CucumberOutlineVariablesAndValues varNamesAndValues = new CucumberOutlineVariablesAndValues();
        //check if the test number is used in the template
        if(text.indexOf("<test_number>") != -1)
            varNamesAndValues.addVar("test_number", String.valueOf(testNumber));
        //check if the model name is used in the template
        if(modelName != null && text.indexOf("<model>") != -1)
            varNamesAndValues.addVar("model", modelName);
        //check if the string "good"/"bad" is used in the template
        if(goodBadPath != null && text.indexOf("<good_bad>") != -1)
            varNamesAndValues.addVar("good_bad", goodBadPath);

        //find all attribute variables and their values in the template
        extractVariables("<att_name = ", varNamesAndValues, relevantAtts, task);
        extractVariables("<att_val_desc = ", varNamesAndValues, relevantAtts, task);

        return varNamesAndValues;
    }

    /*
     * Finds all attribute variables and their values in the template. Adds the variables and their values to
     * varNamesAndValues object.
     *
     * @param wildcard the wildcard (e.g. "<att_name = ", or "<att_val_desc = ") for detecting the variables
     * @param varNamesAndValues potential variables (name-value pairs) are added to this object
     * @param relevantAtts the relevant attributes for the scanner
     * @param task the current task - the tested point
     */
    private void extractVariables(String wildcard, CucumberOutlineVariablesAndValues varNamesAndValues,
            Attributes relevantAtts, String[] task) {
        int attrVarIndex = text.indexOf(wildcard);
        while(attrVarIndex != -1){
            // Each wildcard here must be closed by a '>'. Unlike wildcardToCucumberWildcard, this
            // method does not tolerate an unclosed wildcard.
            int attrVarEndIndex = text.indexOf(">", attrVarIndex);
            assert(attrVarEndIndex != -1);
            // The name is everything between the wildcard and the first '>', spaces included, so
            // "<att_name = Color >" yields "Color ". The outline conversion cuts the name the same
            // way, so names and outline placeholders stay aligned.
            String attrName = text.substring(attrVarIndex+wildcard.length(), attrVarEndIndex);
            String varName = attrName;
            // The prefix keeps a value-description variable apart from the plain attribute
            // variable of the same name, and must match what getTemplateCucumberOutline writes:
            // "<att_val_desc = Color>" becomes "<AttValDescColor>", variable "AttValDescColor".
            if(wildcard.equals("<att_val_desc = "))
                varName = CUCUMBER_ATT_DESC_VAR_NAME + attrName; //add some string for att val. desc., so it will be different from the general att. variable
            // Names not among the relevant attributes get no variable, even though the outline
            // still shows their placeholder.
            int indexInTask = relevantAtts.getNameIndex(attrName);
            if(indexInTask == -1){
                attrVarIndex = text.indexOf(wildcard, attrVarIndex + wildcard.length()); //search for the next attribute
                continue;
            }
            String varValue;
            if(wildcard.equals("<att_name = "))
                varValue = task[indexInTask];
            else
                varValue = relevantAtts.get(indexInTask).getValueDescription(task[indexInTask]); //retrieve att val. description from the task
            // task is indexed in the same order as relevantAtts. A repeated wildcard just
            // reassigns the same variable, so each name appears once.
            varNamesAndValues.addVar(varName, varValue);
            attrVarIndex = text.indexOf(wildcard, attrVarIndex + wildcard.length()); //search for the next attribute
        }
    }

    /**
     * This class includes a list of variables and their respective values in cucumber.
     * The list is used to generate the cucumber example section.
     */
    public static class CucumberOutlineVariablesAndValues {

        private List<String> varNames;
        private Map<String, String> varNameToValue;

        /**
         * Initializes an empty list of variables
         */
        public CucumberOutlineVariablesAndValues() {
            this.varNames = new ArrayList<String>();
            this.varNameToValue = new HashMap<String, String>();
        }

        /**
         * Adds a new variable name (and value) to the end of the list, if it does not exist.
         * If the variable already exists, reassigns its value.
         * @param varName the name of the variable
         * @param varValue the value of the variable
         */
        public void addVar(String varName, String varValue){
            // varNames keeps first-insertion order without duplicates. A repeated name keeps its
            // position but takes the latest value.
            if(!varNames.contains(varName))
                varNames.add(varName);
            varNameToValue.put(varName, varValue);
        }

        /**
         * Appends other variable list to the end of the current list. Variables that exist in
         * the current list are added without re-appending them to the current list.
         * @param other the other variable list that we want to add
         */
        public void append(CucumberOutlineVariablesAndValues other){
            // This works on a copy so that other's list is left unchanged. Existing names keep
            // their order, new names follow in other's order, and other's values win on shared
            // names.
            List<String> newVarNames = new ArrayList<String>(other.varNames);
            newVarNames.removeAll(varNames);
            varNames.addAll(newVarNames);
            varNameToValue.putAll(other.varNameToValue);
        }

        /**
         * @return the var names of the current object
         */
        public List<String> getVarNames() {
            // This is the internal list, not a copy. Changing it changes this object.
            return varNames;
        }

        /**
         * Returns the var names to their respective values.
         * @return the var names to their respective values.
         */
        public Map<String, String> getVarNameToValue() {
            return varNameToValue;
        }

        /**
         * Returns the var value that corresponds to the given var name.
         * @param varName the name of the var
         * @return the var value
         */
        public String getVarValue(String varName){
            return varNameToValue.get(varName);
        }
    }

}
