/*
 * Turns a GNU-style mangled C++ symbol into a readable signature by recursive descent over one
 * shared Context. That Context holds the read position, the abbreviations that back-references
 * index into, and the template arguments in force. demangle checks the prefix and skips thunks,
 * then demangleFuncOrVar reads a scoped name and its parameter list. Parameters, template
 * arguments and nested types all go through demangleType, which tries function, qualified,
 * member-pointer, array, primitive and finally named types in that order. Composite types are
 * recorded as abbreviations as each is completed, so the order of steps here fixes the indices
 * that later references use.
 */
package com.ibm.contest.shared.gnudemangler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FuncDemangler {
	private final String mangled;

	public FuncDemangler(String mangledFuncName) {
		this.mangled = mangledFuncName;
	}
	
	/**
	 * Input without a recognized prefix is returned unchanged as the signature, and a thunk gives
	 * a result with a null signature. A leading 'L' after the prefix is skipped. Only the global
	 * prefix lets the input end right after the name, and that result is rebuilt through the
	 * DemangledFunc(DemangledFunc) constructor.
	 */
	public DemangledFunc demangle() throws FormatException {
		final ManglingIdentifierByPrefix mangledByPrefix = new 
				ManglingIdentifierByPrefix(mangled);
		if (!mangledByPrefix.isProbablyMangled) {
			return new DemangledFunc(mangled, null);
		}
		
		Context context = new Context(mangled, mangledByPrefix);
		
		if (isVirtualThunk(context)) {
			return new DemangledFunc(null, null);
		}
		
		context.advanceIfCurIs('L');
		DemangledFunc df = demangleFuncOrVar(context, false, 
				mangledByPrefix.isGlobal);
		if (mangledByPrefix.isGlobal) {
			return new DemangledFunc(df);
		} else {
			return df;
		}
	}

	/**
	 * Reads one encoding: either a local name 'Z' enclosing 'E' local, which becomes
	 * "enclosing::local", or a scoped name followed by an optional parameter list.
	 * expectTerminatingChar makes that list stop at a consumed 'E', as the enclosing part of a
	 * local name needs, and allowVar accepts input that ends right after the name.
	 */
	private static DemangledFunc demangleFuncOrVar(Context context, 
			boolean expectTerminatingChar, boolean allowVar) throws FormatException {			
		if (isLocalName(context)) {
			DemangledFunc enclosingFunc = 
					demangleFuncOrVar(context, true, false);
			// Only an enclosing result with inSrc set may contain a local entity; any other
			// enclosing result, or a thunk as the local part, is a format error.
			if (enclosingFunc.inSrc) {
				DemangledFunc localFunc = 
						demangleFuncOrVar(context, false, false);
				if (localFunc.isVirtualThunk) {
					throw context.generateFormatException();
				}
				assert enclosingFunc.basicSignature != null;
				assert localFunc.basicSignature != null;
				return new DemangledFunc(String.format("%s::%s", 
						enclosingFunc.basicSignature, 
						localFunc.basicSignature), localFunc.ctrDtrType);
			}
			else {
				throw context.generateFormatException();
			}
		}
		
		final ScopedName funcName = ScopedName.demangle(context, 
				true, Obligatory.YES);		
		
		// Set for every function name, and null for non-templates, so 'T' references met while
		// reading the return type and parameters resolve against this name's own template
		// arguments.
		context.abbreviatedNames.templateFuncTypeArgs = funcName.templateArgs;
		// A template function that is not a constructor or destructor encodes its return type
		// before the parameters; it is read only to move past it and to record its abbreviations,
		// and its text is dropped.
		if (funcName.templateArgs != null && funcName.ctrDtrType == null) {
			demangleType(context, Obligatory.YES);
		}
		
		StringBuilder signature = new StringBuilder(funcName.name);		
		// A consumed 'E' here ends the name of an enclosing function with no parameter list.
		// Reaching the end of input instead is accepted only with allowVar and yields the bare
		// name.
		if (!context.advanceIfCurIs('E')) {
			if (context.isDone()) {
				if (!allowVar) {
					throw context.generateFormatException();
				}
			} else {
				String paramTypes = 
					demangleFunctionArgListObligatory(context, expectTerminatingChar);
				signature.append(paramTypes);
			}
		}
		if (funcName.cvQualifiers != null) {
			signature.append(funcName.cvQualifiers);
		}
		
		return new DemangledFunc(signature.toString(), funcName.ctrDtrType);
	}
	
	private static boolean isLocalName(Context context) {
		return context.advanceIfCurIs('Z');
	}

	// Only does very simple parsing of a thunk prefix: the thunk kind is
	// skipped and nothing after it is demangled.
	private static boolean isVirtualThunk(Context context) throws FormatException {
		if (context.advanceIfCurIs('T')) {
			context.advancePastOneOf('c', 'h', 'v');
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Wraps the parameter types in parentheses. A lone "void" entry gives "()", while "void"
	 * alongside other entries is a format error; for 'ic' the entries int and char are joined by
	 * Utils.appendArgsTo inside the parentheses.
	 */
	private static String demangleFunctionArgListObligatory(Context context, 
			boolean expectTerminatingChar) throws FormatException {
		ArrayList<String> args = 
				demangleParamTypeList(context, false, expectTerminatingChar);
		
		StringBuilder demangled = new StringBuilder("(");
		final int argNum = args.size();
		assert argNum >= 1;
		if (args.get(0).equals("void")) {
			if (argNum > 1) {
				throw context.generateFormatException();
			}
			// Nothing else to do, void arg is implied.
		} else {
			Utils.appendArgsTo(args, demangled);
		}
		demangled.append(')');
		return demangled.toString();
	}
	
	// expectTerminatingChar == true: To be used when we expect the the list to be 
	// terminated by a 'E'. 
	// expectTerminatingChar == false: To be used when we are not expecting it but we 
	// need to check it anyway to avoid ambiguity in the grammar.
	private static ArrayList<String> demangleParamTypeList(Context context, 
			boolean allowExpressions, boolean expectTerminatingChar) 
					throws FormatException {
		// Although typical use of this function demangles function parameters or 
		// template arguments, we do not want the reader to be distracted by this so
		// this function is sometimes referred to as demangling an 'argument list'.		

		final ArrayList<String> demangled = new ArrayList<String>(4);
		boolean listEnded = false;
		do {
			// A nested argument list (started by 'I') is flattened into this one.
			if (context.advanceIfCurIs('I')) {
				demangled.addAll(demangleParamTypeList(context, 
						allowExpressions, expectTerminatingChar));

				if (listEndedChecks(context, expectTerminatingChar)) {
					return demangled;
				}
			}
			
			String arg = null;			
			// Template argument lists also accept literals 'L'...'E' and expressions 'X'...'E'.
			// Each helper returns null when its lead letter is absent, so a type is read instead.
			if (allowExpressions) {
				arg = demangleConstantExpression(context);
				if (arg == null) {
					arg = demangleGeneralExpression(context);
				}
			}
			if (arg == null) {
				arg = demangleType(context, Obligatory.YES);
			}
			demangled.add(arg);		

			listEnded = listEndedChecks(context, expectTerminatingChar);
		} while (!listEnded);
		return demangled;
	}
	
	/**
	 * With expectTerminatingChar the list ends only at an 'E', which is consumed, and running out
	 * of input first is a format error. Without it, only the end of the input ends the list.
	 */
	private static boolean listEndedChecks(Context context, 
			boolean expectTerminatingChar) throws FormatException {
        boolean stringEnded = context.isDone();
		if (expectTerminatingChar) {
			if (stringEnded) {
				throw context.generateFormatException();
			}
			if (context.advanceIfCurIs('E')) {
				return true;
			}
		}
		return stringEnded;
	}
	
	// Start demangling template arguments if present.
	// Returns null if no template argument list (started by 'I') is present,
	// otherwise the list of the template arguments.
	// If given, the template name is added to the abbreviations before the
	// arguments are demangled.
	static ArrayList<String> demangleTemplateArgs(Context context, 
			AbbreviatedName templateNameToAddAsAbbreviation) throws FormatException {
		if (!context.advanceIfCurIs('I')) {
			return null;
		}

		// The template name is added before the arguments are read, so its abbreviation index is
		// lower than those of any types recorded inside the arguments.
		if (templateNameToAddAsAbbreviation != null) {
            context.abbreviatedNames.add(
                templateNameToAddAsAbbreviation
            );
		}

		return demangleParamTypeList(context, true, true);
	}
	
	// Returns null if there was no type to demangle.
	// Only pass Obligatory.NO if it does not matter whether the type was
	// actually obligatory, otherwise, pass Obligatory.YES.
	static String demangleType(Context context, Obligatory obligatory) throws FormatException {
		if (context.isDone()) {
			return obligatory.returnNullIfAllowed(context);
		}
			
		// We treat a complex scoped type (that is, a scoped type that has 
		// more than one ScopedName in it) as we do a single type but 
		// implementation wise it can not be demangled in this single 
		// function.
		String type = demangleFunctionType(context, null);
		// Function types are tried first, so a leading "PF" becomes a function pointer rather than
		// the '*' qualifier. For example, "PFivE" reads int and then the list ["void"] ended by
		// 'E', giving "int(*)()".
		if (type == null) {
			// A qualifier is appended to the type read recursively after it. For example, "PKc"
			// yields "*" for P, then " const" on char, giving "char const" and then "char const*".
			String qualifier = demangleQualificationUnit(context);
			if (qualifier != null) {
				String qualifedType = demangleType(context, Obligatory.YES);
				type = qualifedType + qualifier;
			} else {
				type = demangleMemberPointerType(context);
				if (type == null) {
					type = demangleArrayType(context);
				}
			}
		}
		
		// Each composite type built in this method is recorded, inner ones first because the
		// recursion finishes them first. Primitive types are never recorded here, and the
		// named-type branch adds nothing in this method.
		if (type != null) {
			context.abbreviatedNames.addRegularName(type);
		} else {
			type = demanglePrimitiveType(context);
			if (type == null) {
				ScopedName namedType = 
						ScopedName.demangle(context, false, obligatory);
				if (namedType != null) {
					type = namedType.name;
				}
			}
		}
		return type;
	}
	
	/**
	 * For example, "A10_i" reads the dimension 10, the '_' separator and the element type, giving
	 * "int[10]".
	 */
	private static String demangleArrayType(Context context) throws FormatException {
		if (!context.advanceIfCurIs('A')) {
			return null;
		}
			
		final Long dimension = 
			NumDemangler.demangleLong(context, Obligatory.YES);
		context.advancePast('_');
		final String elementType = demangleType(context, Obligatory.YES);
		return String.format("%s[%d]", elementType, dimension);		
	}

	/**
	 * A literal is a type, an optional 'n' for minus, a number and then 'E'. For example, "Li5E"
	 * gives "(int)5", "Lb1E" gives "true" and "Lln3E" gives "-3L"; a bool other than 0 or 1, or a
	 * negative bool, becomes a format error.
	 */
	private static String demangleConstantExpression(Context context) 
			throws FormatException {
		if (!context.advanceIfCurIs('L')) {
			return null;
		}
		
		final String type = demangleType(context, Obligatory.YES);
		final boolean isNegative = context.advanceIfCurIs('n');
		final Long num = NumDemangler.demangleLong(context, Obligatory.YES);
		context.advancePast('E');
		
		try {
			return getConstantExpressionRepresentation(type, num, isNegative);
		} catch (DemanglingException e) {
			throw context.generateFormatException(e);
		}
	}

	private static String getConstantExpressionRepresentation(String type, 
			Long numValue, boolean isNegative) throws DemanglingException {
		long num = numValue;
		
		String booleanRepresentation = getRepresentationIfBoolean(type, num, 
				isNegative);
		if (booleanRepresentation != null) {
			return booleanRepresentation;
		}
		
		if (isNegative) {
			num = -num;
		}
		return getRepresentationAsNumeric(type, num);	
	}
	
	private static String getRepresentationIfBoolean(String type, long num, 
			boolean isNegative) throws DemanglingException {
		if (!type.equals("bool")) {
			return null;
		}
		
		if (isNegative) {
			throw new DemanglingException();
		}
		return getBooleanRepresentationFromLong(num);
	}
		
	private static String getBooleanRepresentationFromLong(long booleanAsLong) 
			throws DemanglingException {
		if (booleanAsLong == 1) {
			return "true";
		}
		else if (booleanAsLong == 0) {
			return "false";
		}
		else {
			throw new DemanglingException();
		}
	}
	
	private static String getRepresentationAsNumeric(String type, long num) {		
		// A type named long or ending in " long", such as unsigned long long, takes the L suffix.
		// Others, including long double, get a cast prefix such as "(unsigned int)7".
		if (type.equals("long") || type.endsWith(" long")) {
			return String.format("%dL", num);
		}
			
		return String.format("(%s)%d", type, num);
	}

	/**
	 * The form is 'X', an optional "nt", then either a name part closed by 'E', or "sr" with a
	 * scope type and an unqualified name closed by 'E'. The latter gives "scope::name", with '!'
	 * in front when "nt" was read.
	 */
	private static String demangleGeneralExpression(Context context) 
			throws FormatException {
		if (!context.advanceIfCurIs('X')) {
			return null;
		}
			
		final boolean not = context.advanceIfCurIs("nt");
		final NamePart namePart = NamePart.demangle(context, Obligatory.NO);
		if (namePart != null) {
			context.advancePast('E');
			return namePart.demangled;
		}
		
		context.advancePast("sr");
		final String scope = demangleType(context, Obligatory.YES);
		final String unqualifiedName = 
				NamePart.demangleUnAbbreviated(context, Obligatory.YES);
		context.advancePast('E');
		StringBuilder exp = new StringBuilder();
		if (not) {
			exp.append('!');
		}
		return exp.append(scope).append("::").append(unqualifiedName).toString();
	}
	
	
	// Returns null if there is no function type to demangle.
	private static String demangleFunctionType(Context context, String scope) 
			throws FormatException {
		final boolean isPointer;
		if (context.advanceIfCurIs("PF")) {
			isPointer = true;
		} else {
			// The type is also a member function if scope != null.
			if (!context.advanceIfCurIs('F')) {
				return null;
			}
			isPointer = scope != null;
		}
		
		final String returnType = demangleType(context, Obligatory.YES);
		final String paramTypeList = demangleFunctionArgListObligatory(context, true);
		final StringBuilder type = 
				new StringBuilder(returnType).append('(');
		if (scope != null) {
			type.append(scope).append("::");
		}
		
		final int indexOfAsteriskIfPointer = type.length();
		type.append(')').append(paramTypeList);
		String typeString = type.toString();
		// The form without '*' is recorded here first; the caller in demangleType then records the
		// starred form, so a function pointer adds two abbreviation entries.
		if (isPointer) {
            context.abbreviatedNames.addRegularName(
                typeString
            );
			type.insert(indexOfAsteriskIfPointer, '*');
			typeString = type.toString();
		}
		return typeString;
	}
	
	/**
	 * 'M' is followed by the class scope, optional qualifiers, and then a type. A function type
	 * gives "R(S::*)P" with the qualifiers after it; a data type T gives "T S::*" with the
	 * qualifiers right after T.
	 */
	private static String demangleMemberPointerType(Context context) 
			throws FormatException {
		if (!context.advanceIfCurIs('M')) {
			return null;
		}
		
		final ScopedName scope = ScopedName.demangle(context, false, 
				Obligatory.YES);
		StringBuilder type = new StringBuilder();
		final String cvQualifiers = demangleCvQualifiers(context);
		final String func = demangleFunctionType(context, scope.name);			
		if (func != null) {
			type.append(func);
			if (cvQualifiers != null) {
				type.append(cvQualifiers);
			}
		} else {
			final String valueType = demangleType(context, Obligatory.YES);
			type.append(valueType).append(cvQualifiers != null ? cvQualifiers : "")
					.append(' ').append(scope.name).append("::*");
		}
		return type.toString();
	}
	
	// Returns null if there are no CV qualifiers to demangle.
	static String demangleCvQualifiers(Context context) throws FormatException {
		final StringBuilder qualifiers = new StringBuilder();
		while (true) {
			final String vendors = demangleVendorQualifer(context);
			if (vendors == null) {
				break;
			}
			
			qualifiers.append(' ').append(vendors);
		}
		
		if (context.advanceIfCurIs('r')) {
			qualifiers.append(" restrict");
		}	
		if (context.advanceIfCurIs('V')) {
			qualifiers.append(" volatile");
		}	
		if (context.advanceIfCurIs('K')) {
			qualifiers.append(" const");
		}
		
		if (qualifiers.length() > 0) {
			return qualifiers.toString();
		}
		else {
			return null;
		}
	}
	
	// Returns null if there is not vendor qualifer.
	private static String demangleVendorQualifer(Context context) 
			throws FormatException {
		if (!context.advanceIfCurIs('U')) {
			return null;
		}
			
		return demangleFullyGivenName(context, Obligatory.YES);
	}

	private static String demangleQualificationUnit(Context context) 
			throws FormatException {
		final String cvQualifiers = demangleCvQualifiers(context);
		if (cvQualifiers != null) {
			return cvQualifiers;
		} else {
            return context.getMappedValueIfCurIsAKey(SIMPLE_QUALIFICATION_CODES, 
					Obligatory.NO);
		}
	}
	
	private static final Map<Character, String> SIMPLE_QUALIFICATION_CODES = 
            new HashMap<Character, String>(8);		
    static {
        SIMPLE_QUALIFICATION_CODES.put('P', "*");
        SIMPLE_QUALIFICATION_CODES.put('R', "&");
        SIMPLE_QUALIFICATION_CODES.put('O', "&&");
        SIMPLE_QUALIFICATION_CODES.put('C', " complex");
        SIMPLE_QUALIFICATION_CODES.put('G', " imaginary");
    }

	/**
	 * A fully given name is a length followed by that many characters, so "3foo" gives "foo"; -1
	 * from the number reader means no length was present.
	 */
	static String demangleFullyGivenName(Context context, Obligatory obligatory) 
			throws FormatException {
		final int nameLength = NumDemangler.optionallyDemanglePositiveInt(context);
		if (nameLength == -1) {
			return obligatory.returnNullIfAllowed(context);
		} else {
			return context.getNextSubstring(nameLength);
		}
	}
	
	private static final Map<Character, String> PRIMITIVE_CODE_MAP =
			new HashMap<Character, String>(32);
    static {
        PRIMITIVE_CODE_MAP.put('a', "signed char");
        PRIMITIVE_CODE_MAP.put('b', "bool");
        PRIMITIVE_CODE_MAP.put('c', "char");
        PRIMITIVE_CODE_MAP.put('d', "double");
        PRIMITIVE_CODE_MAP.put('e', "long double");
        PRIMITIVE_CODE_MAP.put('f', "float");
        PRIMITIVE_CODE_MAP.put('g', "__float128");
        PRIMITIVE_CODE_MAP.put('h', "unsigned char");
        PRIMITIVE_CODE_MAP.put('i', "int");
        PRIMITIVE_CODE_MAP.put('j', "unsigned int");
        PRIMITIVE_CODE_MAP.put('l', "long");
        PRIMITIVE_CODE_MAP.put('m', "unsigned long");
        PRIMITIVE_CODE_MAP.put('n', "__int128");
        PRIMITIVE_CODE_MAP.put('o', "unsigned __int128");
        PRIMITIVE_CODE_MAP.put('s', "short");
        PRIMITIVE_CODE_MAP.put('t', "unsigned short");
        PRIMITIVE_CODE_MAP.put('v', "void");
        PRIMITIVE_CODE_MAP.put('w', "wchar_t");
        PRIMITIVE_CODE_MAP.put('x', "long long");
        PRIMITIVE_CODE_MAP.put('y', "unsigned long long");
        PRIMITIVE_CODE_MAP.put('z', "...");
    }

	private static String demanglePrimitiveType(Context context) 
			throws FormatException {
		return context.getMappedValueIfCurIsAKey(PRIMITIVE_CODE_MAP, 
				Obligatory.NO);
	}
}
