/*
 * Integer range from "from" to "to" stepping by "gaps", with a weight. It converts to and from the
 * text form "F to T by G 's" and a "ranged-value" XML element, lists its members, and tests
 * membership or overlap against a value or another range.
 */
package model;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RangeValue {

    public final int from;
    public final int to;
    public final int gaps;
    public final int count;

    /**
     * Unlike the bounds, the weight is mutable and boxed; toXML calls toString on it.
     */
    public Integer weight;

    /**
     * The pattern must match the whole text; only the bounds may be negative, and the step is
     * unsigned.
     */
    private static final Pattern pattern = Pattern.compile("(-?\\d++) to (-?\\d++) by (\\d++) 's");

    public RangeValue(int from, int to, int gaps, int weight){
        this.from = from;
        this.to = to;
        this.gaps = gaps;
        // Integer division gives the member count: 1 to 10 by 4 gives 9/4+1 = 3, which are 1, 5
        // and 9.
        this.count = (to -from)/gaps + 1;
        this.weight = weight;
    }

    /**
     * Uses ATCExplicitValueMapping's default weight; parse goes through this path, so a parsed
     * range carries that weight.
     */
    public RangeValue(int from, int to, int gaps){
        this(from, to, gaps, ATCExplicitValueMapping.WeightedValue.DEFUALT_WEIGHT);
    }

    public RangeValue(String fromValue, String toValue, String gapsValue, String weightValue) {
        this(Integer.parseInt(fromValue), Integer.parseInt(toValue), Integer.parseInt(gapsValue), Integer.parseInt(weightValue));
    }

    public RangeValue(String fromValue, String toValue, String gapsValue){
        this(Integer.parseInt(fromValue), Integer.parseInt(toValue), Integer.parseInt(gapsValue));
    }

    public RangeValue(Element rangedValElement) {
        from = Integer.valueOf(rangedValElement.getAttribute("from"));
        to = Integer.valueOf(rangedValElement.getAttribute("to"));
        gaps = Integer.valueOf(rangedValElement.getAttribute("gaps"));
        count = (to -from)/gaps + 1;
        this.weight = Integer.valueOf(rangedValElement.getAttribute("valueWeight"));
    }

    public List<String> getValues(){
        List<String> result = new ArrayList<String>();
        // "to" is included only when the step lands on it exactly; 1 to 10 by 4 yields 1, 5, 9.
        for (int i = from; i<=to; i+=gaps){
            result.add(String.valueOf(i));
        }
        return result;
    }

    private boolean contains(int num){
        if (num <= this.to && num >= this.from && (num-this.from) % this.gaps == 0){
            return true;
        }
        return false;
    }

    /**
     * Walks each member of rv and returns true at the first one this range contains; a null
     * argument counts as no overlap.
     */
    public boolean overlaps(RangeValue rv) {
        if (rv != null) {
            for (int i=rv.from; i<=rv.to; i+=rv.gaps) {
                if (contains(i)) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Plain integer text is checked for membership. Any other text is parsed as a range, and text
     * that is neither parses to null, which gives false.
     */
    public boolean overlaps(String value) {
        try {
            int intVal = Integer.parseInt(value);
            return contains(intVal);
        } catch (NumberFormatException e)  {
            RangeValue rv = parse(value);
            return overlaps(rv);
        }
    }

    /**
     * Checks run in order, so the first failure's message is the one thrown. For example, 5 to 5
     * by 1 fails the first check, while 0 to 10 by 5 passes all four.
     */
    public void validate() throws InvalidRangeException {
        if (from >= to){
            throw new InvalidRangeException("Initial number must be smaller than final number");
        }
        if (gaps > to-from){
            throw new InvalidRangeException("Gap is too big");
        }
        if (gaps < 1){
            throw new InvalidRangeException("Gap must be positive");
        }
        if ((to-from)%gaps != 0){
            throw new InvalidRangeException("Gap doesn't fit in range!");
        }
    }

    public static RangeValue parse(String str){
        Matcher m = pattern.matcher(str);
        if (m.matches()){
            return new RangeValue(m.group(1),m.group(2),m.group(3));
        }
        return null;
    }

    @Override
    public String toString(){
        return String.format("%d to %d by %d 's",from,to,gaps);
    }

    public static class InvalidRangeException extends Exception{
        public InvalidRangeException(String msg) {
            super(msg);
        }
    }

    public void toXML(Element valMappingElem, Document testplanATCDoc) {
        Element rangedValElement = testplanATCDoc.createElement("ranged-value");
        rangedValElement.setAttribute("from", String.valueOf(from));
        rangedValElement.setAttribute("to", String.valueOf(to));
        rangedValElement.setAttribute("gaps", String.valueOf(gaps));
        rangedValElement.setAttribute("valueWeight", weight.toString());
        valMappingElem.appendChild(rangedValElement);
    }

}
