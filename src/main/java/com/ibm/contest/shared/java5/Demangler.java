package com.ibm.contest.shared.java5;

import com.ibm.contest.shared.gnudemangler.DemangledFunc;
import com.ibm.contest.shared.gnudemangler.FormatException;
import com.ibm.contest.shared.gnudemangler.FuncDemangler;
import com.ibm.contest.shared.gnudemangler.ManglingIdentifierByPrefix;
import com.ibm.vpa.ca.sourceview.XCoffDemangler;

/**
 * Wrapper for static common demangle functions
 */
public class Demangler {

    private static enum Demaglers {
        GNU_DEMANGLER,
        XCOFF_DEMANGLER
    };
    
    /**
     * Static, so a single setting applies to every caller in the process.
     */
    private static boolean demangleEnabled = true;
    private static final XCoffDemangler xcoffDemangler = new XCoffDemangler();

    /**
     * @return the demangleEnabled
     */
    public static boolean isDemangleEnabled() {
        return demangleEnabled;
    }

    /**
     * @param demangleEnabled e.g. for quick mode set to {@code false} 
     */
    public static void setDemangleEnabled(boolean demangleEnabled) {
        Demangler.demangleEnabled = demangleEnabled;
    }

    /**
     * Check if a value is possibly mangled for the given demangler.
     *
     * @param value
     * @return {@code false} if {@code demangleEnabled} is {@code false};
     * for the GNU demangler, whether {@code value} has a mangled prefix;
     * otherwise {@code true}.
     */
    private static boolean isMangled(String value, Demaglers demaglers) {
        // if it's for the xcoff demangler we allow demangle of names "add_" and "add".
        if (!demangleEnabled) {
            return false;
        }

        // Only the GNU demangler checks for a mangled prefix. Any value counts as mangled for the
        // XCOFF demangler.
        if (demaglers == Demaglers.GNU_DEMANGLER) {
            return new ManglingIdentifierByPrefix(value).isProbablyMangled;
        } else {
            return true;
        }
    }

    /**
     * Demangle function name.
     *
     * @return Function name - the full demangled name if demangling is
     * enabled, otherwise the original name.
     * @throws FormatException Failed to parse function prototype
     */
    public static DemangledFunc demangleFunctionName(String mangled) throws FormatException {
        // GNU is tried first. Because the XCOFF check is true whenever demangling is enabled,
        // every other value goes to the XCOFF demangler.
        if (isMangled(mangled, Demaglers.GNU_DEMANGLER)) {
            return new FuncDemangler(mangled).demangle();
        } else if (isMangled(mangled, Demaglers.XCOFF_DEMANGLER)) {
            String demangledFunction = xcoffDemangler.demangleFunctionName(mangled, false).toString();
            return new DemangledFunc(demangledFunction);
        }

        // Reached only when demangling is disabled. The name is returned unchanged.
        return new DemangledFunc(mangled);
    }
}
