/*
 * Holds a named model built from a test-plan table. Each column becomes an Attribute with its
 * distinct values, and an ATCMapping stores the value mappings; the mapping starts empty or is
 * loaded from a file. Adding or removing a value mapping goes through the model so that every
 * registered ATCModelChangeListener is notified after the change. Reads and saves go straight to
 * the mapping.
 */
package model;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ATCModel {

    private String name;
    private List<Attribute> attributes;
    private ATCMapping mapping;

    private List<ATCModelChangeListener> listeners = new ArrayList<ATCModel.ATCModelChangeListener>();

    public void addListener(ATCModelChangeListener listener) {
        listeners.add(listener);
    }

    public String getATCModelName() {
        return name;
    }

    public void setATCModelName(String name) {
        this.name = name;
    }

    /**
     * testPlan is row-major, with one cell per attribute. For example, rows [a,x] and [b,x] give
     * attribute 0 the values a and b, and attribute 1 just x, since Attribute drops repeats.
     */
    public ATCModel(String modelName, List<String> attributeNames, List<List<String>> testPlan) {
        this.name = modelName;
        mapping = new ATCMapping();
        int attrsNumber = attributeNames.size();
        attributes = new ArrayList<Attribute>();
        for (int j = 0; j < attrsNumber; ++j) {
            List<String> vals = new ArrayList<String>(testPlan.size());
            String attributeName = attributeNames.get(j);
            for (int i = 0; i < testPlan.size(); ++i) {
                vals.add(testPlan.get(i).get(j));
            }
            attributes.add(new Attribute(attributeName, vals));
        }

    }

    public ATCModel(String atcModelName, List<String> attributeNames, List<List<String>> testPlan, File atcFile)
            throws IOException {
        this(atcModelName, attributeNames, testPlan);
        // The empty mapping made by the delegated constructor is replaced by one loaded from
        // atcFile; a load failure propagates as IOException.
        mapping = new ATCMapping(atcFile);
    }

    public List<String> getConcreteValues(String attributeName, String value, int concreteValuesNum) {
        return mapping.getConcreteValues(attributeName, value, concreteValuesNum);
    }

    public void addATCValueMapping(ATCValueMapping valueMapping) {
        mapping.addATCValueMapping(valueMapping);
        // Listeners run synchronously, in registration order, after the mapping has changed, and
        // they are not told which entry changed.
        for (ATCModelChangeListener listener : listeners)
            listener.onATCModelChanged();
    }

    public void removeATCValueMapping(String attribute, String value) {
        mapping.removeATCValueMapping(attribute, value);
        for (ATCModelChangeListener listener : listeners)
            listener.onATCModelChanged();
    }

    public List<Attribute> getAttributes() {
        return attributes;
    }

    public ATCValueMapping getMapping(String attribute, String value) {
        return mapping.getValueMapping(attribute, value);
    }

    public void save(File file) throws IOException {
        mapping.save(file);

    }

    public interface ATCModelChangeListener {
        void onATCModelChanged();
    }

}
