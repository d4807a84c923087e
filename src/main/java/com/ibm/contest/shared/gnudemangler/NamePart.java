/*
 * Reads one component of a mangled name: a length-prefixed identifier, a two-letter operator code,
 * an 'S' substitution (a back-reference or a standard-library name) or a 'T' template-argument
 * reference. demangle tries these in that order and reports whether the part came from an
 * abbreviation. Back-references resolve through the Context's abbreviation list. Cast operators
 * re-enter FuncDemangler to read their target type, and read it again once the template arguments
 * that follow are known.
 */
package com.ibm.contest.shared.gnudemangler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

class NamePart {
	final String demangled;
	final boolean isAbbreviation;
	
	private NamePart(String demangled, boolean isAbbreviation) {
		this.demangled = demangled;
		this.isAbbreviation = isAbbreviation;
	}		
		
	/**
	 * The 'St' substitution maps to an empty string, so an empty part is what this check picks
	 * out.
	 */
	boolean isOnlyStdPrefix() {
		if (demangled.length() == 0) {
			return true;
		}
		return false;
	}

	static String demangleUnAbbreviated(Context context, Obligatory obligatory) throws FormatException {
		String namePart = FuncDemangler.demangleFullyGivenName(context, Obligatory.NO);
		if (namePart != null) {
			return namePart;
		}

        namePart = demangleOperator(context);
		return obligatory.returnValueHandleNull(
			namePart, context
		);
	}
		
	/**
	 * Identifiers and operators are tried first and leave isAbbreviation false; an 'S' or 'T'
	 * reference sets it true.
	 */
	static NamePart demangle(Context context, Obligatory obligatory) 
			throws FormatException {
		String namePart;
		boolean isAbbrev;
        namePart = demangleUnAbbreviated(context, Obligatory.NO);
		if (namePart != null) {
			isAbbrev = false;
		} else {
			namePart = demangleSubstitutedName(context);
			if (namePart == null) {
                namePart = demangleAbbreviatedTemplateArg(context);
            }
			isAbbrev = true;
		}
        if (namePart == null) {
            return obligatory.returnNullIfAllowed(context);
        } else {
            return new NamePart(namePart, isAbbrev);
        }
	}
	
	// Returns null if there is no operator to demangle.
	@edu.umd.cs.findbugs.annotations.SuppressWarnings("ES_COMPARING_STRINGS_WITH_EQ")
	private static String demangleOperator(Context context) throws FormatException {
        // Codes are exactly two characters. For example, "pl" gives "operator+", and "nw" gives
        // "operator new" because of the leading space in the table.
        String shortName = context.getMappedValueIfCurTwoCharsAreAKey(
            OPERATOR_CODE_TO_SHORT_NAME
		);
		if (shortName == null) {
			return null;
		} else if (shortName == CAST_OPERATOR) {
			// The cast operator is marked by the CAST_OPERATOR placeholder itself,
			// so it is compared by identity; its name is a type demangled from
			// the rest of the string.
			return demangleCastOperator(context);
		} else {
			return new StringBuilder("operator").append(shortName).toString();
        }
	}
	
	/**
	 * The identity check works only while no other table entry is an empty string literal, since
	 * equal literals are the same interned instance.
	 */
	private static final String CAST_OPERATOR = "";
	private static final Map<Context.CharPair, String> OPERATOR_CODE_TO_SHORT_NAME 
			= new HashMap<Context.CharPair, String>(32);
	static {
		addOperatorCode("aa", "&&");
		addOperatorCode("ad", "&");
		// Several codes share a spelling, such as "ad"/"an" and "mi"/"ng", so the table cannot be
		// inverted.
		addOperatorCode("an", "&");
		addOperatorCode("aN", "&=");
		addOperatorCode("aS", "=");
		addOperatorCode("cl", "()");
		addOperatorCode("cm", ",");
		addOperatorCode("co", "~");
		// This is the code for cast operators (operator type).  It is the only 
		// operator whose name can not be taken from the two letter code alone 
		// (because the target type is variable length in characters).
		addOperatorCode("cv", CAST_OPERATOR);			
		addOperatorCode("da", " delete[]");
		addOperatorCode("de", "*");
		addOperatorCode("dl", " delete");
		addOperatorCode("dv", "/");
		addOperatorCode("dV", "/=");
		addOperatorCode("eo", "^");
		addOperatorCode("eO", "^=");
		addOperatorCode("eq", "==");
		addOperatorCode("ge", ">=");
		addOperatorCode("gt", ">");
		addOperatorCode("ix", "[]");
		addOperatorCode("le", "<=");
		addOperatorCode("ls", "<<");
		addOperatorCode("lS", "<<=");
		addOperatorCode("lt", "<");
		addOperatorCode("mi", "-");
		addOperatorCode("mI", "-=");
		addOperatorCode("ml", "*");
		addOperatorCode("mL", "*=");
		addOperatorCode("mm", "--");
		addOperatorCode("na", " new[]");
		addOperatorCode("ne", "!=");
		addOperatorCode("ng", "-");
		addOperatorCode("nt", "!");
		addOperatorCode("nw", " new");
		addOperatorCode("oo", "||");
		addOperatorCode("or", "|");
		addOperatorCode("oR", "|=");
		addOperatorCode("pl", "+");
		addOperatorCode("ps", "+");
		addOperatorCode("pL", "+=");
		addOperatorCode("pm", "->*");
		addOperatorCode("pp", "++");
		addOperatorCode("pt", "->");
		addOperatorCode("rm", "%");
		addOperatorCode("rM", "%=");
		addOperatorCode("rs", ">>");
		addOperatorCode("rS", ">>=");
		addOperatorCode("st", " sizeof");
		addOperatorCode("sz", " sizeof");
		addOperatorCode("sZ", " sizeof");
	}
	
	private static void addOperatorCode(String twoCharCode, String shortName) {
		assert twoCharCode.length() == 2; 		
		final Context.CharPair charPair = 
				new Context.CharPair(
					twoCharCode.charAt(0), 
					twoCharCode.charAt(1)
				);
		OPERATOR_CODE_TO_SHORT_NAME.put(charPair, shortName);
	}

	/**
	 * The target type is first read with 'T' expansion switched off, followed by any template
	 * arguments, and the input must then continue with "Ev". When template arguments are present,
	 * they are installed as the current arguments and the current position is saved. The parser
	 * then rewinds to the target type and reads it again so its 'T' references resolve, and
	 * finally jumps back past the arguments.
	 */
	private static String demangleCastOperator(Context context) throws FormatException {
		final Context.SavedCopy contextOfTargetType = context.new SavedCopy();
		context.expandTemplateArguments = false;
		String targetType = FuncDemangler.demangleType(context, Obligatory.YES);
		ArrayList<String> templateArgList = 
			FuncDemangler.demangleTemplateArgs(context, AbbreviatedNames.UNREFERRABLE);			
		context.verifyCur("Ev");
		context.expandTemplateArguments = true;
		if (templateArgList != null) { 
			context.abbreviatedNames.templateFuncTypeArgs = templateArgList;
			final Context.SavedCopy contextAfterTemplateArgs = 
					context.new SavedCopy();
			contextOfTargetType.revertToIt();
			targetType = FuncDemangler.demangleType(context, Obligatory.YES);
			contextAfterTemplateArgs.revertToIt();
		}
		return new StringBuilder("operator ").append(targetType).toString();
	}
	
	private static final int NO_SUBSTITUION = -1;

	private static String demangleSubstitutedName(Context context) throws FormatException {
		if (context.advanceIfCurIs('S')) {
			String name = demangleSubstitutionForPreviousIfCurIs(context);
			if (name != null) {
				return name;
			}
			return demangleSubstitutionForStandard(context);
		} else {
			return null;
		}
	}
	
	/**
	 * "S_" gives index 0 and "S0_" index 1. When there is no such index, null is returned so that
	 * a standard-library letter is read instead.
	 */
	private static String demangleSubstitutionForPreviousIfCurIs(Context context) 
			throws FormatException {
		int order = demangleSubstitutionOrderIfCurIs(context, true);
		if (order != NO_SUBSTITUION) {
			assert order >= 0;
			try {
				return context.abbreviatedNames.getAbbreviatedName(order);
			} catch (DemanglingException e) {
				throw context.generateFormatException(e);
			}
		} else {
			return null;
		}
	}
	
	// If there is no substitution, this functions returns -1;
	// otherwise, it returns the substitution order.
	private static int demangleSubstitutionOrderIfCurIs(Context context, 
			boolean base36Num) throws FormatException {
		// -1 from the number reader means no digits were present. A bare '_' gives 0, a number n
		// followed by '_' gives n + 1, and a number without '_' is a format error.
		final int numberSeen = NumDemangler.optionallyDemangleNonnegativeInt(context, base36Num);
		if (context.advanceIfCurIs('_')) {
			if (numberSeen == -1) {
				return 0;
			}
			else {
				return numberSeen + 1;
			}
		}
		else if (numberSeen == -1) {
			return -1;
		}
		else {
			throw context.generateFormatException();
		}
	}
	
	/**
	 * After 'S', these letters name standard-library entities, and 't' gives an empty name.
	 * demangleSubstitutionForStandard requires one of them to be present.
	 */
	private static final Map<Character, String> STANDARD_SUBSTIUTION_SECOND_LETTERS =
			new HashMap<Character, String>(8);
	static {
		STANDARD_SUBSTIUTION_SECOND_LETTERS.put('a', "allocator");
		STANDARD_SUBSTIUTION_SECOND_LETTERS.put('b', "basic_string");
		STANDARD_SUBSTIUTION_SECOND_LETTERS.put('d', "iostream");
		STANDARD_SUBSTIUTION_SECOND_LETTERS.put('i', "istream");
		STANDARD_SUBSTIUTION_SECOND_LETTERS.put('o', "ostream");
		STANDARD_SUBSTIUTION_SECOND_LETTERS.put('s', "string");
		STANDARD_SUBSTIUTION_SECOND_LETTERS.put('t', "");
	}

	private static String demangleSubstitutionForStandard(Context context) 
			throws FormatException {
		return context.getMappedValueIfCurIsAKey(STANDARD_SUBSTIUTION_SECOND_LETTERS, 
				Obligatory.YES);
	}
	
	/**
	 * "T_" is the first template argument and "T0_" the second, numbered in decimal. While
	 * expandTemplateArguments is false, the fixed string "don't-use-this" is returned without any
	 * lookup; demangleCastOperator switches this off during its first read of the target type.
	 */
	private static String demangleAbbreviatedTemplateArg(Context context) 
			throws FormatException {
		if (context.advanceIfCurIs('T')) {
			int order = demangleSubstitutionOrderIfCurIs(context, false);
			if (order != NO_SUBSTITUION) {
				assert order >= 0;
				if (!context.expandTemplateArguments) {
					return "don't-use-this";
				}
					
				try {
					return context.abbreviatedNames.getAbbreviatedTemplateArg(order);
				} catch (DemanglingException e) {
					throw context.generateFormatException(e);
				}
			} else {
				return null;
			}
		} else {
			return null;
		}
	}
}
