/*
 * Reads int values in order from a string of numbers separated by single spaces. Each get() parses
 * at the shared ParsePosition, checks the int range, then steps past one space or marks the end;
 * verifyEnd() belongs after the last get().
 */
package torsarel;

import com.ibm.contest.shared.exceptions.BuildException;

import java.text.DecimalFormat;
import java.text.ParsePosition;

/*  Parses space-separated integers with DecimalFormat, throwing BuildExceptions
    instead of ParseExceptions. verifyEnd() fails if the input string has
    not been consumed completely. */
public class IntegerParser {
    private final String str;
    private final DecimalFormat df = new DecimalFormat();
    private final ParsePosition pp = new ParsePosition(0);
    private boolean ended = false;
    
    public IntegerParser(String s) { str = s; }
    
    public int get() {
        // DecimalFormat returns a Double instead of a Long for a fraction such as "2.5", which the
        // next check rejects.
        Number num = df.parse(str, pp);
        if (num == null) throw generateException("not parsable as number");
        if (! (num instanceof Long))
            throw generateException("not parsable as long");
        long l = num.longValue();
        // For example, 3000000000 fits a long but exceeds Integer.MAX_VALUE.
        if (l > Integer.MAX_VALUE)
            throw generateException("too big for int");
        if (l < Integer.MIN_VALUE)
            throw generateException("too small for int");
        int i = (int) l;
        skipSpace();
        return i;
    }
    
    public void verifyEnd() {
        if (! ended) throw generateException("string didn't end when expected");
    }
    
    private void skipSpace() {
        int index = pp.getIndex();
        // For "1 2", the second get() leaves the index at 3, the length, so verifyEnd() passes;
        // with a trailing space it fails.
        if (index == str.length()) { ended = true; return; }
        if (str.charAt(index) != ' ')
            throw generateException("expected space");
        pp.setIndex(index + 1);
    }
    
    private BuildException generateException(String msg) {
        return new BuildException(
                String.format("%s ([%s] %d)", msg, str, pp.getIndex()));
    }
}
