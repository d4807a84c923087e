/*
 * Base for one mapping from an attribute's abstract value to concrete values; subclasses decide
 * how concretes are produced and what extra XML content they carry. toXML writes the attribute
 * name and abstract value as XML attributes on an element named by the subclass, and the Element
 * constructor reads them back from those same two attributes.
 */
package model;

import java.io.IOException;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

abstract public class ATCValueMapping {

    private String attribute;
    private String value;


    public ATCValueMapping(String attr, String val) {
        this.attribute = attr;
        this.value = val;
    }

    /**
     * Under the DOM API, a missing XML attribute reads as an empty string.
     */
    public ATCValueMapping(Element valMappingElem) {
        this.attribute = valMappingElem.getAttribute("attributeName");
        this.value = valMappingElem.getAttribute("abstractValue");
    }

    public String getAttributeName() {
        return attribute;
    }

    public String getAbstractValue() {
        return value;
    }

    public void setAttributeName(String newName){
        this.attribute = newName;
    }

    abstract public List<String> getConcreteValues(int concreteValuesCount);

    abstract public String getConcreteValue();

    abstract public ATCValueMapping copy(String attributeName, String abstractValue);
    
    abstract public boolean isEmpty();

    public Element toXML(Document testplanATCDoc) throws IOException {
        Element valMappingElem = testplanATCDoc.createElement(getXMLValueMappingElemName());
        valMappingElem.setAttribute("attributeName", attribute);
        valMappingElem.setAttribute("abstractValue", value);
        return valMappingElem;
    }


    abstract protected String getXMLValueMappingElemName();
}
