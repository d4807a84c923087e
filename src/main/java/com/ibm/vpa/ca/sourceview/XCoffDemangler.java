/*
 * Turns mangled C++ symbol names into a FunctionDefinition holding class, function name, parameter
 * types, const flag, template arguments, return type and any prefix or suffix.
 * demangleFunctionName resets the parser state and strips '$' and '@' decorations. It then looks
 * for an operator, constructor, destructor or a plain name before '__', reads the class, qualifier
 * and template section, and finally reads the parameter list. Parsing is recursive descent over
 * funcName, driven by the shared cursor pos; each helper consumes the characters it recognises and
 * leaves pos after them. Types already read are kept in substitutions so later 'T' and 'N' codes
 * can refer back to them, and any exception turns the result into a plain C function carrying the
 * input unchanged.
 */
package com.ibm.vpa.ca.sourceview;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps per-call parser state in instance fields, so one instance demangles one name at a time;
 * main feeds it the lines of a file.
 */
public class XCoffDemangler {
	/**
	 * Cursor into funcName; every helper reads from it and advances it, and the end is reached
	 * once it passes funcName.length().
	 */
	private int pos = 0;
	/**
	 * Working copy of the symbol after the leading '.' and any '$' or '@' prefix and '@' suffix
	 * are removed.
	 */
	private String funcName;
	/**
	 * Names built by parseTemplateParam, newest at index 0, where a 'B' code in getParamName reads
	 * them; cleared after a class name and after each 'H' argument.
	 */
	private final List<String> templateParams = new ArrayList<String>();
	/**
	 * Types seen so far in the current scope, addressed by the 1-based indices of 'T' and 'N'
	 * codes; parseQualifiedName saves and restores it around its own parts.
	 */
	private final List<String> substitutions = new ArrayList<String>();
    /**
     * Depth of nested template argument lists in parseTemplate; at non-zero depth the inner list
     * closes with "> " so the outer close needs no extra space.
     */
    private int nest = 0;

	/**
	 * Maps two- or three-letter operator codes found between double underscores to their C++
	 * spelling; several codes share a spelling, e.g. "as" and "aS" both give "operator =".
	 */
	private static final Hashtable<String, String> operHash  = 
		new Hashtable<String, String>();
	static {
		operHash.put("nw", "operator new");
		operHash.put("na", "operator new[]");
		operHash.put("vn", "operator new[]");
		operHash.put("dl", "operator delete");
		operHash.put("da", "operator delete[]");
		operHash.put("vd", "operator delete[]");
		
		operHash.put("ps", "operator +");       // Unary plus  
		operHash.put("ng", "operator -");       // Unary minus  
		operHash.put("ad", "operator &"); 
		operHash.put("de", "operator *");
		operHash.put("co", "operator ~");
		operHash.put("pl", "operator +");   
		operHash.put("mi", "operator -");   
		operHash.put("ml", "operator *");   
		operHash.put("dv", "operator /");   
		operHash.put("rm", "operator %");   
		operHash.put("an", "operator &");
		operHash.put("or", "operator |");
		operHash.put("eo", "operator ^");
		operHash.put("aS", "operator =");
		operHash.put("as", "operator =");
		operHash.put("pL", "operator +=");  
		operHash.put("apl", "operator +=");
		operHash.put("mI", "operator -=");
		operHash.put("ami", "operator -=");
		operHash.put("mL", "operator *=");  
		operHash.put("amu", "operator *=");
		operHash.put("dV", "operator /=");  
		operHash.put("adv", "operator /=");
		operHash.put("rM", "operator %=");  
		operHash.put("aN", "operator &=");  
		operHash.put("aad", "operator &=");
		operHash.put("oR", "operator |=");  
		operHash.put("aor", "operator |=");
		operHash.put("eO", "operator ^=");  
		operHash.put("ls", "operator <<");  
		operHash.put("rs", "operator >>");  
		operHash.put("lS", "operator <<=");  
		operHash.put("rS", "operator >>=");  
		operHash.put("eq", "operator ==");  
		operHash.put("ne", "operator !=");  
		operHash.put("lt", "operator <");   
		operHash.put("gt", "operator >");   
		operHash.put("le", "operator <=");  
		operHash.put("ge", "operator >=");  
		operHash.put("nt", "operator !");   
		operHash.put("aa", "operator &&");   
		operHash.put("oo", "operator ||");    
		operHash.put("pp", "operator ++");    
		operHash.put("mm", "operator --");    
		operHash.put("cm", "operator ,");     
		operHash.put("pm", "operator ->*");	
		operHash.put("pt", "operator ->"); 
		operHash.put("cl", "operator ()");    
		operHash.put("ix", "operator []");    
		operHash.put("vc", "operator []");	
		operHash.put("qu", "operator ?");	
	}

    /**
     * Greedy matching tries a three-char code first, so "__apl__" yields "apl" while "__pl__"
     * backs off to "pl".
     */
    private final static Pattern operPattern = Pattern.compile("__(.{2,3})__.*");
    /**
     * Captures the text after "__op" and optional digits up to the next "__", e.g. "__op3Foo__"
     * captures "Foo".
     */
    private final static Pattern userOperPattern = Pattern.compile("^__op(?:\\d+)?(.*?)__");
    /**
     * Shortest word before a "__" that is followed by a length, F, Q or H and then one
     * non-underscore char.
     */
    private final static Pattern functionNamePattern = Pattern.compile("^(\\w+?)__(?:\\d+|F|Q|H)[^_]");
    /**
     * Decides whether a name with no operator or ctor/dtor form is C++ at all; a name that fails
     * it is reported as a C function.
     */
    private static final Pattern CPP_FUNCTION = Pattern.compile("^\\.?.*?__(?:\\d+|F|H|Q)[\\w\\d_]+$");
	/**
	 * Returned by currChar past the end, so checks for '_', 'F' or code letters fail there instead
	 * of throwing.
	 */
	private static final char EOS_CHAR = ' ';
	
	/**
	 * Strips one leading '.', resets state and parses; on any exception the result is a fresh
	 * definition naming the original input, dot included, as a C function.
	 */
	public FunctionDefinition demangleFunctionName(String fn, 
			boolean stripUnderscores)
	{
		if (fn.charAt(0) != '.')
            funcName = fn;
		else
			funcName = fn.substring(1);
		FunctionDefinition fd = new FunctionDefinition();
        // Resets pos and the lists left over from the previous call on this instance.
        clearOldData();
		
		try {
			demangleFunctionName_internal(fd);
		} catch (Exception ex) {
			// Behave defensively in case of a mangled function name
			// that our code isn't able to handle
			fd = new FunctionDefinition();
			fd.setFunctionName(fn);
			fd.setCFunction(true);
		}
		return fd;
	}

	/**
	 * Parses in fixed stages: decorations, special names, name before '__', class section,
	 * parameters, template return type, leftover suffix. Example "foo__3BarFi": the name pattern
	 * gives "foo" with pos 5, readName gives class "Bar" with pos on 'F', 'F' is skipped and 'i'
	 * becomes parameter "int".
	 */
	private void demangleFunctionName_internal(FunctionDefinition fd) {
	    boolean hasClass = true;
	    boolean isCtor   = false;
	    boolean isDtor   = false;
	    boolean foundFunc = false;
	    boolean isTemplFunc = false;
		removePrefixSuffix(fd);
		
		// Operator and conversion checks run before the ctor/dtor checks; each one that matches
		// moves pos past the special name.
		if (isOperator(fd)) {
			foundFunc = true;
		}
		
		if (isUserOperator(fd)) {
		    foundFunc = true;
		}
		
		// getXtorSize steps over the code and its trailing "__"; the constructor's name is filled
		// in once the class name is known.
		if (isConstructor()) {
		    pos += getXtorSize();
		    isCtor = true;
		    foundFunc = true;
		}
		
		if (isDestructor()) {
		    pos += getXtorSize();
            isDtor = true;
            foundFunc = true;
		}
        
		// Nothing special matched and the symbol lacks the "__<len|F|H|Q>" shape, so it passes
		// through as a C name.
		if (!foundFunc && !isCtor && !isDtor && !CPP_FUNCTION.matcher(funcName).matches()) {
			fd.setFunctionName(funcName);
			fd.setCFunction(true);
			return;
		}
		
		if (!foundFunc) {
		    Matcher matcher = functionNamePattern.matcher(funcName);
	        if (matcher.find()) {
	            String name = matcher.group(1);
	            fd.setFunctionName(name);
	            // Skip the name and the "__" after it, leaving pos on the class length or code
	            // letter.
	            pos += name.length() + 2;
	        } else {
	            fd.setFunctionName(funcName);
	            fd.setCFunction(true);
	            return;
	        }
		}
		
		// 'F' right here means a free function with no class section; hasClass false stops later
		// digits from being read as a class.
		if (currChar() == 'F') {
		    hasClass = false;
		    pos++;
		} else {

	        char c = currChar();
	        // Scans the class section up to the parameter list ('F') or a closing '_'; digits
	        // start a length-prefixed class name, while other chars are consumed and acted on by
	        // the switch, and unknown ones are dropped.
	        while(!isEoS() && c != 'F' && c != '_') {
	            if (hasClass && Character.isDigit(currChar())) {
	                String className = readName();
	                String templ = parseTemplate();
	                // Template arguments of the class name must not act as back-references for the
	                // parameters, so both lists are emptied here.
	                substitutions.clear();
	                templateParams.clear();
	                fd.setClassName(templ != null ? className + templ : className);
	                if (isCtor) fd.setFunctionName((isDefaultConstructor() ? "default_" : "") + className);
	                if (isDtor) fd.setFunctionName('~' + (isDefaultDestructor() ? "default_" : "") + className);
	                if (!isEoS()) {
	                    c = currChar();
	                } else {
	                    return;
	                }
	            } else {
	                // Consumes the code letter; c then holds it, so a consumed 'F' ends the scan.
	                c = funcName.charAt(pos++);
	                switch(c) {
    	                case 'Q': {
    	                    String qualClassName = parseQualifiedName();
    	                    fd.setClassName(qualClassName);
    	                    String unTempl;
    	                    do {
    	                        unTempl = qualClassName;
    	                        // Removes innermost "<...>" groups until nothing changes, e.g.
    	                        // "A::B<C<int> >" becomes "A::B<C >" and then "A::B", whose last
    	                        // part "B" names a ctor or dtor.
    	                        qualClassName = unTempl.replaceAll("<[^<>]*>", "");
    	                    } while (!unTempl.equals(qualClassName));
    	                    String fName = qualClassName.substring(qualClassName.lastIndexOf("::") + 2);
    	                    if (isCtor) fd.setFunctionName((isDefaultConstructor() ? "default_" : "") + fName);
    	                    if (isDtor) fd.setFunctionName('~' + (isDefaultDestructor() ? "default_" : "") + fName);
    	                    hasClass = false;
    	                    break;
    	                }
    
    	                // 'H' marks a function template: its arguments up to '_' are appended to
    	                // the name, and a return type is expected after the parameters.
    	                case 'H': {
    	                    List<String> hk = new ArrayList<String>();
    	                    String fTempl = "";
    	                    do {
                                if (fTempl.length() > 0) fTempl += ',';
                                fTempl += parseParameter(hk);
                                templateParams.clear();
                             } while (currChar() != '_');
    	                    // Consume the '_' that closed the argument list.
    	                    if (!isEoS()) {
    	                        c = funcName.charAt(pos++);
    	                    }
    
    	                    // A space keeps two closing brackets apart, e.g. "f<A<int> >".
    	                    fd.setFunctionName(fd.getFunctionName() + '<' + fTempl + (fTempl.endsWith(">") ? " >" : ">"));
    	                    hk.clear();
    	                    hk = null;
    	                    hasClass = false;
    	                    isTemplFunc = true;
    	                    break;
    	                }
    
    	                // 'G' appends one type in angle brackets to the function name.
    	                case 'G': {
    	                    String gPrm = getParamName();
    	                    fd.setFunctionName(fd.getFunctionName() + '<' + gPrm + (gPrm.endsWith(">") ? " >" : ">"));
    	                    break;
    	                }
    
    	                // 'C' in the class section marks a const member function.
    	                case 'C': {
    	                    fd.setConst(true);
    	                    break;
    	                }
	                }
	            }
	        }
		}
		if (isEoS()) return;
		
		// After a class name the 'F' is still unread; skip it so parameter parsing starts on the
		// first type.
		if (currChar() == 'F') {
		    pos++;
		}
		
		String param = null;
		// Each parameter is also recorded in substitutions so later 'T' and 'N' codes can repeat
		// it; the list ends at '_' or at the end.
		while (!isEoS() && currChar() != '_') {
		    // "N<count><index>" adds count copies of an earlier type, e.g. "N21" adds two copies
		    // of substitutions[0].
		    if (currChar() == 'N') {
		        String[] res = handle_N(substitutions);
		        fd.addParams(res);
		        Collections.addAll(substitutions, res);
            } else if (currChar() == 'M') {
                seek(1);
                assert(Character.isDigit(currChar()));
                String className = readName();
                assert currChar() == 'F';
                seek(1);
                String prf = parsePointerToFunction();
                prf = prf.replace("(*)", new StringBuilder("(").append(className).append("::*)").toString());
                fd.addParam(prf);
                substitutions.add(prf);
		    } else {
    			param = parseParameter(substitutions);
    			if (param != null) {
    				fd.addParam(param);
    			} else {
    			    fd.clearParamList();
    			    pos = funcName.length();
    			}
		    }
		}
		
		// The loop consumes the '_' that ended the parameters, plus any spaces before it; the
		// template's return type then follows, with a fresh back-reference list.
		if (isTemplFunc && !isEoS()) {
		    while(funcName.charAt(pos++) == ' ');
		    fd.setReturnValue(parseParameter(new ArrayList<String>()));
		}
		
		// Whatever is left is put in front of any '@' suffix removed earlier.
		if (!isEoS()) {
	        String suffix = fd.getSuffix();
	        fd.setSuffix(funcName.substring(pos) + (suffix != null ? suffix : ""));
		}
	}

    /**
     * Handles conversion operators: after "__op", a primitive code gives e.g. "operator int",
     * otherwise the captured text is used, e.g. "__op3Foo__" gives "operator Foo". pos then jumps
     * past the closing "__".
     */
    private boolean isUserOperator(FunctionDefinition fd) {
        final Matcher matcher = userOperPattern.matcher(funcName);
        if (matcher.find()) {
            final String fName = matcher.group(1);
            seek(4);
            String primitive = getPrimitiveTypeParam();
            if (primitive != null) {
                fd.setFunctionName("operator " + primitive);
            } else {
                fd.setFunctionName("operator " + fName);
            }
            pos = matcher.end();
            return true; 
        }
        return false;
    }

    /**
     * Only a code present in operHash counts; pos then skips both underscore pairs and the code,
     * e.g. 6 for "__pl__".
     */
    private boolean isOperator(FunctionDefinition fd) {
        Matcher matcher = operPattern.matcher(funcName);
		if (matcher.find()) {
			String fName = operHash.get(matcher.group(1));
			if (fName != null) {
			    pos += 4 + matcher.group(1).length();
				fd.setFunctionName(fName);
				return true;
			}
		}
		return false;
	}

	private void removePrefixSuffix(FunctionDefinition fd) {
		int prefix = funcName.indexOf('$');
		if (prefix != -1) {
			fd.setPrefix(funcName.substring(0, prefix + 1));
			funcName = funcName.substring(prefix + 1);
		}
		
		if (funcName.charAt(0) == '@') {
			prefix = funcName.indexOf('@', 1);
			if (prefix != -1) {
				fd.setPrefix(funcName.substring(0, prefix + 1));
				funcName = funcName.substring(prefix + 1);
			}
		}
		
		int suffix = funcName.indexOf('@');
		if (suffix != -1) {
			fd.setSuffix(funcName.substring(suffix));
			funcName = funcName.substring(0, suffix);
		}

	}
	
	/**
	 * The "dft" forms also count as constructors or destructors and put "default_" in front of the
	 * name.
	 */
	private final boolean isDefaultConstructor() {
		return (funcName.startsWith("__dftct__") || funcName.startsWith("__dftbct__"));
	}
	
	private final boolean isConstructor() {
		return (funcName.startsWith("__ct__") || isDefaultConstructor());
	}
	
	private final boolean isDefaultDestructor() {
		return (funcName.startsWith("__dftdt__") || funcName.startsWith("__dftbdt__"));
	}
	
	private final boolean isDestructor() {
		return (funcName.startsWith("__dt__") || isDefaultDestructor());
	}
	
	/**
	 * Length of the ctor/dtor code including both underscore pairs, e.g. 6 for "__ct__" and 9 for
	 * "__dftct__".
	 */
	private int getXtorSize() {
		return funcName.indexOf("__", 2) + 2;
	}
	/**
	 * Return the character that pos is referring at.
	 * @return the character that pos is referring at
	 */
	private final char currChar() {
	    return isEoS() ? EOS_CHAR : funcName.charAt(pos);
	}
	/**
	 * Advances the position by pos + 1 and returns the character there.
	 * @return the character at the new position.
	 */
	private final char nextChar() {
		return seek(pos + 1);
	}
	
	/**
	 * Seeks the current stream position.
	 * @param positionOffset the offset to move the position by
	 * @return the character at the new position
	 */
	private final char seek(int positionOffset) {
		pos += positionOffset; 
		return currChar();
	}
	
	private final char setPosition(int position)
	{
		pos = position;
		return currChar();
	}

	/**
	 * For testing if current char was final in function name string.
	 * @return <code>true</code> if at end of stream, <code>false</code> otherwise.
	 */
	private final boolean isEoS() {
		if (pos >= funcName.length())
		    return true;
		else
		    return false;
	}

	/**
	 *  0x4D 'M' in funcName is followed by an name length
	 *  indicating a pointer 2 member function.
	 */
	/*  M<length><name><method><return type><args>
     *  [indicates member of a class]
     *          <class>     plus we're a friend
     *          <method>    assume member of us
     *          Q<class><class>..<method> nested class
     *          C<method>   const member method
     *          V<method>   volatile member
     *  <name>          name of member
     *  F                   method
     *          <return type><args>-type list terminated by _
	 */
	
	/**
	 * Reads the name of a class that started with the parsed size.
	 */
	private final String readName() {
        // Reads a decimal length and then exactly that many characters, e.g. "3Barx" gives "Bar"
        // with pos on 'x'; a length past the end throws and sends the name to the fallback.
        int classNameLen = getDigits();
		String className = funcName.substring(pos, pos+classNameLen);
		seek(classNameLen);
		return className;
	}
	
    /**
     * Parses a template argument list, starting at the 'X' or 'Y'.
     * 
     * _X<tp><link><def><args>_

     * 'X' <templ-parm>+ '_' 
         <prefix> | <type-name> | <function-def> 

     * <templ-parm>:
         'T'  <type> | 'N' <nctb> '_' <ival> | 
         'U' <type> '_' <type> | 
         'M' <type> '_' <name> 

      * <prefix>  : 'T' <type> '_' <ival> '_' 

      * <nctb>        :            <ival> '_' <htype>+ 

      * <link> is the kind of link spec

      * <htype> is a string, exc<htype> is a string exceptions.

      * <classT_name>       : ('Q' | <numbr> <type> ) '_' <qual-class>+ '_' <type' 

      * <funcT_name>        : 'F' <type>+ '_' <func-type> 

      * <vfunc>     : <type> '_' <class>+ '_' 'F' <type>+ '_' <name>
      */
	private String parseTemplate() {
		// Builds "<...>" from 'T'-prefixed types and "SP<n>" numbers, e.g. "XTiSP5_" gives "<int,
		// 5>"; 'Y' discards the parsed arguments and gives "<const >". A list not closed by '_'
		// continues with a nested list, which ends in "> ".
		if (isEoS())
		    return null;
		char c = currChar();
		if (c != 'X' && c != 'Y') return null;
		pos++;
		String prm = "";
		while (currChar() == 'T') {
			if (prm.length() != 0)
				prm += ", ";
			seek(1);
			// Each argument gets its own back-reference list, so it cannot refer to function
			// parameters.
			prm += parseParameter(new ArrayList<String>());
		}
		while (currChar() == 'S')
		{
			if (prm.length() != 0)
				prm += ", ";
			pos++;
			if (currChar() == 'P')
			{
				pos++;
				int paramLen = getDigits();
				prm += Integer.toString(paramLen);
			}
		}
		String templ = c == 'Y' ? "const " : prm;
		if (templ != null) templ = '<' + templ;
		if (currChar() != '_') {
		    nest++;
			templ += parseTemplate();
		}
		pos++; // step over '_'
		if (nest != 0) {
			nest--;
			return templ + "> ";
		}
		
		return templ + (templ.endsWith(">") ? " >" : ">");
	}

    private void clearOldData() {
        pos = 0;
        templateParams.clear();
        substitutions.clear();
        nest = 0;
    }
	
	/**
	 * Resolves one type and appends it to log, the caller's back-reference list. getParamName runs
	 * first, so primitives, qualified names, function pointers, arrays and length-prefixed names
	 * are handled there; the switch covers the codes it yields nothing for, and an unknown code
	 * returns null.
	 */
	final private String parseParameter(List<String> log) {
        String prmname = getParamName();
		if (prmname != null && prmname.length() > 0) {
		    log.add(prmname);
			return prmname;
		}
		
	    if (Character.isDigit(currChar())) {
            String retVal = readName();
            log.add(retVal);
            return retVal;
        }
		
	    switch (currChar()) {
		    case 'T': { // back-reference to an earlier type
        		pos++;
        		// 1-based index where more than one digit needs a trailing '_', e.g. "T1" repeats
        		// log[0] and "T12_" repeats log[11].
        		int index = getDigits(Integer.MAX_VALUE, true) - 1;
        		log.add(log.get(index));
                return log.get(index);
		    }
		    case 'N': { // repeat token
                // The copies are joined into one string and, unlike in the caller's parameter
                // loop, are not added to log.
                String[] res = handle_N(log);
                StringBuffer sb = new StringBuffer(res[0]);
                for (int i=1; i < res.length; i++) {
                	sb.append(", ").append(res[i]);
                }
                return sb.toString();
		    }
		    case 'F': // skip
		    case 'G': // skip
		    case 'H': // skip
            case 'M': // skip
		    case 'O': // skip
		    case 'p': // skip
		        pos++;
		        return parseParameter(log);
		    case 't': // template parameter 
                pos++;
		        return parseTemplateParam();
		        
		    case 'S':
                pos++;
                char c = currChar();
                // Digits after 'S' give that number as text; otherwise a primitive code after it
                // is returned.
                while (true) {
                	if (Character.isDigit(c)) {
        				int paramLen = getDigits();
        				return Integer.toString(paramLen);
        			}
                	
                	String primitive = getPrimitiveTypeParam();
                    if (primitive != null) return primitive; 
                    
                    pos++;
                }
            
            case 'Q': { // qualified name
                pos++;
                String qn = parseQualifiedName();
                log.add(qn);
                return qn;
            }
            
            case 'P':
            case 'R':
                String mod = "";
                // Each 'P' or 'R' is put in front as '*' or '&'. A qualifier counts only when
                // another P or R follows, e.g. "PCPc" gives "char* const*". For "PCc", pos steps
                // back onto 'C', so getParamName reads "const char" and the result is "const
                // char*".
                while (currChar() == 'P' || currChar() == 'R') {
                	mod = (funcName.charAt(pos++) == 'P' ? '*' : '&') + mod;
                	String qual = getQualifier();
                	if (qual.length() <= 0) continue;
                	if(currChar() != 'P' && currChar() != 'R') {
						pos--;
						continue;
					}
                	mod = ' ' + qual.trim() + mod;
                }
                
                String prm = getParamName();

                // Function pointers take the modifiers in their "(*)" slot, e.g. "PPFv_i" gives
                // "int (**)(void)".
                if (mod.length() != 0 && prm.contains("(*)")) {
                    prm = prm.replace("(*)", new StringBuilder("(").append(mod).append(")").toString());
                    log.add(prm);
                    return prm;
                }
                
                // Arrays get the modifiers in parentheses, e.g. "int[4]" with "*" becomes
                // "int(*)[4]".
                final int bracketIndex = prm.indexOf('[');
                if (bracketIndex != -1) {
                    log.add(new StringBuilder(prm.substring(0, bracketIndex)).append('(').append(mod).append(')').append(prm.substring(bracketIndex)).toString());
                    return log.get(log.size() -1);
                }
                
                log.add(prm + mod);
                return prm + mod;
        }
		
        String prm = getPrimitiveTypeParam();
        log.add(prm);
		return prm;
	}
	
    /**
     * Reads "Q<count>[_]<part>..." into "A::B", where "K<d>" reuses the d-th part read so far
     * (0-based, single digit). Parts go into a temporary substitutions list that is restored
     * afterwards, so they do not shift the caller's indices. Example: "Q2_3Foo3Bar" gives
     * "Foo::Bar".
     */
    private String parseQualifiedName()
    {
    	// start parsing qualified name: nested, !static or static
    	List<String> savedParams = new ArrayList<String>(substitutions);
    	substitutions.clear();

    	int		qualifierNumber = getDigits() - 1;
    	StringBuffer	qualName	= new StringBuffer();
    	
    	if (currChar() == '_') pos++;
    	while (qualifierNumber >= 0) {
    		if (currChar() == 'K') {
    			pos++;
    			int index = Integer.parseInt("" + funcName.charAt(pos++));
    			qualName.append(substitutions.get(index));
    		} else {
    			String part = getParamName();
    			substitutions.add(part);
    			qualName.append(part);
    		}
    		if (qualifierNumber != 0) {
    			qualName.append("::");
    		}
    		qualifierNumber--;
    	}
	
    	substitutions.clear();
    	substitutions.addAll(savedParams);
    	return qualName.toString();
    }
    
    /**
     * Maps one-letter codes to built-in types and consumes them, with 'U' and 'S' prefixing the
     * following type. An 'S' not followed by a primitive restores pos and returns null, so
     * parseParameter can still read it as a number; other chars return null without consuming.
     */
    private String getPrimitiveTypeParam() {
    	char c = currChar();
        switch (c) {
        case 'v':
        	pos++;
        	return "void";
        case 'w':
        	pos++;
        	return "wchar_t";
        case 'l':
        	pos++;
        	return "long";
        case 'i':
        	pos++;
        	return "int";
        case 't':
        	pos++;
        	return "int";
        case 's':
        	pos++;
        	return "short";
        case 'c':
        	pos++;
        	return "char";
        case 'b':
        	pos++;
        	return "bool";
        case 'x':
        	pos++;
        	return "long long";
        case 'd':
        	pos++;
        	return "double";
        case 'f':
        	pos++;
        	return "float";
        case 'r':
        	pos++;
        	return "long double";
        case 'U':
        	pos++;
        	return "unsigned " + getPrimitiveTypeParam();
        case 'S':
        	pos++;
        	String signedType = getPrimitiveTypeParam();
        	if (signedType == null) {
        	    pos--;
        	    return null;
        	}
        	return "signed " + signedType;
        default:
        	return null;
        }
    }
    
	/**
	 * Tries a primitive, then qualifiers plus a primitive, then 'B', 'Q', 'F' or "A<size>_<type>"
	 * (e.g. "A4_i" gives "int[4]"), and otherwise a length-prefixed name, which is empty when no
	 * digits follow. Qualifiers stay as a prefix, and trailing 'X' or 'Y' template arguments are
	 * appended.
	 */
	final private String getParamName() {
	    String retParam = getPrimitiveTypeParam();
	    if (retParam != null) return retParam;
	    
		retParam = "";
		if (!Character.isDigit(currChar())) {
            retParam += getQualifier();
            String primitive = getPrimitiveTypeParam();
            if (primitive != null) return retParam + primitive;
		}
		
		int paramLen = 0;
		boolean tempParam = false;
		char	c = currChar();
		switch (c) {
		case 'B':
			pos++;
			tempParam = true;
			break;
		case 'Q':
			pos++;
			retParam += parseQualifiedName();
			break;
		case 'F':
			pos++;
			retParam += parsePointerToFunction();
			break;
		case 'A':
			pos++;
			int size = getDigits();
			// An array size must be followed by '_'; otherwise the exception sends the symbol to
			// the C-name fallback.
			if (currChar() != '_') {
			    throw new RuntimeException("Unexpected char: "+currChar()+" instead of '_'");
			}
			pos++;
			retParam += getParamName()+'['+size+']';
			break;
            default:
                paramLen = getDigits();
                break;
		}
		// 'B' leaves paramLen at 0, so it reads templateParams[0], the parameter added last.
		if (tempParam)
			retParam += templateParams.get(paramLen);
		else
			retParam += funcName.substring(pos, pos += paramLen);
		if (!isEoS() && (currChar() == 'Y' || currChar() == 'X'))
		    retParam += parseTemplate();
		
		return retParam;
	}
	    
	/**
	 * Reads argument types up to '_' and then the return type, with a private back-reference list,
	 * formatting "ret (*)(args)", e.g. "ic_v" gives "void (*)(int, char)". Callers replace the
	 * "(*)" slot for member pointers or extra indirection.
	 */
	private String parsePointerToFunction() {
		List<String> fk = new ArrayList<String>();
		StringBuffer funcPtr = new StringBuffer();
		while (currChar() != '_') {
		    if (funcPtr.length() != 0)
		        funcPtr.append(", ");
			String arg = parseParameter(fk);
			if (arg == null)
			    throw new RuntimeException("Unexpected char: "+currChar());
			funcPtr.append(arg);
		}
		pos++;	// skip the closing '_'
		String retVal = parseParameter(fk);
		fk.clear();
		fk = null;
		
		funcPtr.insert(0, retVal + " (*)(");
		funcPtr.append(')');
		return funcPtr.toString();
	}
	
	/**
	 * Collects consecutive 'V', 'u' and 'C' codes as "volatile ", "restrict " and "const " in
	 * order, stopping on any other char. Reaching the end throws, which is how loops that run off
	 * the end land in the fallback of demangleFunctionName.
	 */
	private final String getQualifier() {
		String qual = "";
		
		while(!isEoS()) {
			switch(currChar()) {
			case 'V':
				qual += "volatile ";
				break;
            case 'u':
                qual += "restrict ";
                break;
			case 'C':
				qual += "const ";
				break;
			default:
			    return qual;
			}
			pos++;
		}
		throw new RuntimeException("Internal error in getQualifier");
	}

	/**
	 * Reads a name and a count of nested arguments; before each argument one char is skipped, plus
	 * a 't' if present, and the argument is parsed recursively and appended in angle brackets. The
	 * result goes to index 0 of templateParams, where the 'B' code finds it.
	 */
	private final String parseTemplateParam() {
		String tName = getParamName();
		int tPrms = getDigits();
		if (tPrms  != 0) {
			for (int i=0;i<tPrms;i++) {
				if (funcName.charAt(++pos) == 't') {
    				pos++;
				}
				String tArg = parseTemplateParam();
				tName += '<' + tArg + (tArg.endsWith(">") ? " " : "") + '>';
				if (i < tPrms - 1)
					tName += ',';
			}
		}
		templateParams.add(0, tName);
		return tName;
	}
	
	private final int getDigits() {
		return getDigits(Integer.MAX_VALUE, false); 
	}
	
	/**
	 * Reads up to maxDigits digits. With lookForLimit, a multi-digit number counts only if '_'
	 * follows, and the '_' is consumed; otherwise only the first digit is used, e.g. "12_" gives
	 * 12 with pos past '_', "12x" gives 1 with pos on '2'. No digits give 0 and leave pos
	 * unchanged.
	 */
	private final int getDigits(int maxDigits, boolean lookForLimit) {
		int startPos = pos;
		int endPos = pos;
		while(endPos < funcName.length() &&
	          Character.isDigit(funcName.charAt(endPos)) &&
	          endPos-startPos < maxDigits) 
		{
	        endPos++;
		}
		pos = endPos;
		if (lookForLimit && endPos > startPos+1) {
			if (endPos < funcName.length() &&
			    funcName.charAt(endPos) == '_') {
				pos = endPos+1;
			} else {
				endPos = startPos + 1;
				pos = endPos;
			}
		}
		return startPos == pos ? 0 : Integer.parseInt(funcName.substring(startPos, endPos));
	}
	
    /**
     * Skips 'N', then reads a one-digit repeat count and a 1-based index under the '_' rule, e.g.
     * "N213_" gives two copies of log[12].
     */
    private final String[] handle_N(List<String> log)
    {
        pos++;
        int repeat = getDigits(1, false);
        int typeIndex = getDigits(Integer.MAX_VALUE, true) - 1;
        String[] res = new String[repeat];
        Arrays.fill(res, log.get(typeIndex));
        return res;
    }
    
    /**
     * Demangles each non-empty line of the file named by args[0] and prints it, numbered from 0,
     * in FunctionDefinition's string form; a missing file ends the run silently.
     */
    public static void main(String[] args)
    {
        XCoffDemangler dem = new XCoffDemangler();
        String line = null;
        
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(new File(args[0])));
        } catch (FileNotFoundException e) {}
        if (br == null) return;
        
        int count = 0;
        try {
            while ((line = br.readLine()) != null) {
                if (line.length() != 0) 
                    System.out.println(count++ + " - " + dem.demangleFunctionName(line, false));
            }
        } catch (IOException e) {}
    }
}
