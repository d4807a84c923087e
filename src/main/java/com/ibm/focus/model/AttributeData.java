/*
 * Describes one model attribute: its name, revision, group, value type, IO type, attribute class
 * and a dependencies flag. An attribute is built either directly or from an XML element. toXML
 * writes the same XML attribute names back, storing each enum by its constant name so that the
 * element constructor's Enum.valueOf can read it again. The nested enums override toString for
 * display text, and IOType and AttributeClass both build theirs with capitalizeName.
 */
package com.ibm.focus.model;

import com.ibm.focus.utils.InvalidFileException;
import com.ibm.focus.utils.XmlUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Describes a single attribute of a model.
 */
public class AttributeData {

    
    /**
     * Definition of the type of the attribute including a special
     * type for counters.
     */
    public static enum Type {
        /**
         * These display strings differ from the constant names, so saved XML must use name(); for
         * example, valueOf rejects "int" but accepts "INT".
         */
        INT { public String toString() { return "int"; }},
        STRING { public String toString() { return "String"; }},
        BOOLEAN { public String toString() { return "boolean"; }},
        COUNTER { public String toString() { return "< counter >"; }}
    }
    
    /**
     * Definition of different IO types of attribute.
     */
    public static enum IOType {
        INPUT, OUTPUT, NEITHER;
        
        /**
         * Yields "Input", "Output" or "Neither".
         */
        @Override
        public String toString() {
            return capitalizeName(this);
        }
    };
    
    /**
     * When read from XML, a missing name, revision or group becomes an empty string, because
     * getAttribute returns one for absent attributes.
     */
    public final String name;
    
    public final String revision;
    
    public final String group;
    
    private final Type type;
    
    private IOType ioType;
    
    private AttributeClass attrClass;
    
    /**
     * The only public mutable field, true unless a caller clears it.
     */
    public boolean include = true;
    
    public final boolean hasDependencies;
    
    /**
     * Full constructor.
     */
    public AttributeData(String name, String revision, String group, 
            Type type, IOType ioType, AttributeClass attrClass, boolean hasDeps) {
        this.name = name;
        this.revision = revision;
        this.group = group;
        this.type = type;
        this.ioType = ioType;
        this.attrClass = attrClass;
        this.hasDependencies = hasDeps;
    }

    /**
     * Creates an attribute with no attribute class and no dependencies.
     */
    public AttributeData(String name, String revision, String group, Type type, IOType ioType) {
        // The shorter constructors default the attribute class to NONE and hasDependencies to
        // false.
        this(name, revision, group, type, ioType, AttributeClass.NONE, false);
    }
    
    /**
     * Creates an attribute with no dependencies.
     */
    public AttributeData(String name, String revision, String group, Type type, IOType ioType,
            AttributeClass  attrClass) {
        this(name, revision, group, type, ioType, attrClass, false);
    }
    
	/**
	 * Create an object from an Element definition. forceIo forces a missing or
	 * illegal io type specification to be an error.
	 */
    public AttributeData(Element attrElem, boolean forceIo) throws InvalidFileException {
        super();
        name = attrElem.getAttribute("name");
        revision = attrElem.getAttribute("revision");
        group = attrElem.getAttribute("group");
        String typeS = attrElem.getAttribute("type");
        try {
            // Matching is exact and case-sensitive on the constant name, so a missing or lowercase
            // type such as "int" ends in InvalidFileException.
            type = Enum.valueOf(Type.class, typeS);
        } catch (IllegalArgumentException e) {
            throw new InvalidFileException("missing or illegal type for attribute " + name);
        }
        String ioTypeS = attrElem.getAttribute("iotype");
        try {
            // A non-empty value that is not a constant name, such as "output", is always rejected;
            // only an empty value can fall back to NEITHER.
            ioType = Enum.valueOf(IOType.class, ioTypeS);
        } catch (IllegalArgumentException e) {
            if ((ioTypeS.length() != 0) || forceIo) { // an empty io type is tolerated unless forceIo
                throw new InvalidFileException("missing or illegal iotype for attribute " + name);
            } else { 
                ioType = IOType.NEITHER;
            }
        }
        String attrClassS = attrElem.getAttribute("attr_class");
        // An absent attr_class means NONE, while a non-empty value that is not a constant name is
        // an error that reports the bad value.
        if(attrClassS.length() == 0) {
            attrClass = AttributeClass.NONE;
        } else {
            try {
                attrClass = Enum.valueOf(AttributeClass.class, attrClassS);
            } catch (IllegalArgumentException e) {
                throw new InvalidFileException("illegal attribute class for attribute " + 
                        name + " : " + attrClassS);
            }
        }
        // A missing "dependencies" attribute reads as false.
        hasDependencies = XmlUtils.readBooleanXmlAttr(attrElem, "dependencies", XmlUtils.MissingAttrBehavior.FALSE);
    }
    
    public Type getType() {
        return type;
    }

    public IOType getIOType() {
        return ioType;
    }

    public AttributeClass getAttrClass() {
        return attrClass;
    }
    
    public void toXML(Element father, Document modelDoc) {
        Element attrElem = modelDoc.createElement("attribute_data");
        attrElem.setAttribute("name", name);
        attrElem.setAttribute("revision", revision);
        attrElem.setAttribute("group", group);
        // Uses name() rather than toString so the element constructor reads it back; "< counter >"
        // would not parse.
        attrElem.setAttribute("type", type.name());
        attrElem.setAttribute("iotype", ioType.name());
        attrElem.setAttribute("attr_class", attrClass.name());
        // Written as "true" or "false".
        attrElem.setAttribute("dependencies", Boolean.toString(hasDependencies));
        father.appendChild(attrElem);
    }
    
    /**
     * Uppercases the first character and lowercases the rest, keeping underscores: PRE_CONDITION
     * becomes "Pre_condition". The assert only documents that enum constant names are never empty.
     */
    static String capitalizeName(Enum<?> e) {
        char[] name = e.name().toCharArray();
        assert name.length > 0;
        name[0] = Character.toUpperCase(name[0]);
        for(int i = 1; i < name.length; i++) { name[i] = Character.toLowerCase(name[i]); }
        return new String(name);
    }
    
    /**
     * Attribute classes for use in models. 
     */
    public enum AttributeClass {
        
        /**
         * Displayed through capitalizeName, so INPUT_PARAMETER shows as "Input_parameter" and NONE
         * as "None".
         */
        INPUT_PARAMETER,
        ENVIRONMENT, 
        STATE,
        PRE_CONDITION, 
        PERSISTENT_DATA, 
        RESULT,
        AUXILIARY,
        NONE;
        
        @Override
        public String toString() {
            return capitalizeName(this);
        }
    }
}
