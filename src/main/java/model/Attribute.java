/*
 * A named attribute holding its distinct values in first-seen order. The list constructor drops
 * repeats with a linear contains check, so a, b, a keeps a, b.
 */
package model;

import java.util.ArrayList;
import java.util.List;

public class Attribute {

    private String name;

    private List<String> valuesSet;

    public Attribute(String attrName){
        name = attrName;
        valuesSet = new ArrayList<String>();
    }

    public Attribute(String attrName, List<String> vals){
        this(attrName);
        for (String val : vals){
            if (!valuesSet.contains(val)) {
                valuesSet.add(val);
            }
        }
    }

    public String getName() {
        return name;
    }

    public List<String> getValues(){
        return valuesSet;
    }

}
