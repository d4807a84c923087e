/*
 * Maps an abstract value through an expression stored as XML text rather than through a list of
 * concretes. Reading from XML serializes the "mapping-expr" child back into a string. Writing
 * parses that string into a new document and adopts its root element under the value-mapping
 * element. Concrete lookups do not evaluate the expression: the list form returns null and the
 * single form returns the abstract value.
 */
package model;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.ibm.focus.utils.XmlUtils;

public class ATCValueMappingByExpression extends ATCValueMapping {

    private String expressionXMLString;

    public ATCValueMappingByExpression(String attr, String val, String expression) {
        super(attr, val);
        this.expressionXMLString = expression;
    }

    public ATCValueMappingByExpression(Element valMappingElem) {
        super(valMappingElem);
        Node node = valMappingElem.getFirstChild();
        // Every child is scanned, so when there are several "mapping-expr" children the last one
        // is kept. With none, the expression stays null and isEmpty reports true.
        while (node != null) {
            if (node.getNodeName().equals("mapping-expr")) {
                StringWriter sw = new StringWriter();
                BufferedWriter bw = new BufferedWriter(sw);
                try {
                    XmlUtils.printWithFormat(node, bw, false);
                } catch (IOException e) {
                    throw new AssertionError();
                }
                this.expressionXMLString = sw.toString();
            }
            node = node.getNextSibling();
        }
    }

    public List<String> getConcreteValues(int concreteValuesCount) {
        return null;
    }

    @Override
    public String getConcreteValue() {
        return this.getAbstractValue();
    }

    @Override
    public ATCValueMapping copy(String attr, String val) {
        return new ATCValueMappingByExpression(attr, val, this.expressionXMLString);
    }
    
    public boolean isEmpty(){
        return expressionXMLString == null || expressionXMLString.isEmpty();
    }

    @Override
    protected String getXMLValueMappingElemName() {
        return "ATC-value-mapping-by-expression";
    }

    @Override
    public Element toXML(Document testplanATCDoc) throws IOException {
        Element valMappingElem = super.toXML(testplanATCDoc);
        Document doc = XmlUtils.parseDocument(this.expressionXMLString);
        Element expElement = doc.getDocumentElement();
        // adoptNode moves the parsed element into the target document; a node owned by another
        // document cannot be appended there.
        testplanATCDoc.adoptNode(expElement);
        valMappingElem.appendChild(expElement);
        return valMappingElem;
    }

    public String getExpressionString() {
        return expressionXMLString;
    }

}
