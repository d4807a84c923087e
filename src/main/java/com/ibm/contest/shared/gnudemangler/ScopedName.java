/*
 * Demangles a plain or 'N'…'E'-nested qualified name into its joined text, last template
 * arguments, constructor/destructor kind and cv-qualifiers. demangle reads, in a loop, either a
 * constructor/destructor marker or a name part, then an optional template argument list, and feeds
 * each to a Builder. The Builder joins parts with "::" and, each time a new part starts, adds the
 * finished prefix to the context's shared abbreviated-names table. Builder.done then completes the
 * name: for functions it spells out the constructor or destructor, otherwise it registers the
 * whole name.
 */
package com.ibm.contest.shared.gnudemangler;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a demangled scoped name, which is a function qualified name.
 * 
 * <p>Such a name is mangled according to <cite>&lt;<i>nested-name</i>&gt;</cite>,
 * <cite>&lt;<i>prefix</i>&gt;</cite> and <cite>&lt;<i>unscoped-name</i>&gt;</cite>.
 *
 */
class ScopedName
{
	
	/**
	 * Accumulates the name in reading order, with done called last, since each new part first
	 * flushes the pending template args and registers the finished prefix as an abbreviation.
	 */
	private static class Builder
	{
		final AbbreviatedNames abbreviatedNames;
		
		StringBuilder _curName = null;
		
		ArrayList<String> _lastTemplateArgs = null;

		CtrDtrType ctrDtrType = null;
		
		String lastPart = null; // last part of the name chain target name
		
		/**
		 * True while the current name ends in a part taken from the abbreviation table, so it is
		 * not registered again; a template argument list or a constructor/destructor clears it.
		 */
		boolean isAbbreviation = false;
		
		Builder(AbbreviatedNames abs) {
			abbreviatedNames = abs;
		}
		
		void done(boolean doNotCreateAbbreviations)
				throws DemanglingException
		{
			assert _curName != null;
			
			// A constructor or destructor is accepted only when doNotCreateAbbreviations is set;
			// its name repeats lastPart, so parts "Foo" plus a constructor give "Foo::Foo", and a
			// destructor gives "Foo::~Foo".
			if (ctrDtrType != null) {
				if (doNotCreateAbbreviations) {
					_curName.append("::");
					if (!ctrDtrType.isCtr) {
						_curName.append('~');
					}
					_curName.append(lastPart);
				} else {
					throw new DemanglingException();
				}
			}
			
			if (this._lastTemplateArgs != null) {
				addTemplateArgsTo(_lastTemplateArgs, _curName);
			}
			
			
			if (!doNotCreateAbbreviations) {
				addCurAsNewAbbreviation();
			}
		}
		
		void addCurAsNewAbbreviation() {
			AbbreviatedName curAbbreviatedName = getCurNameAsNewAbbreviation();
			if (curAbbreviatedName != null) {
				abbreviatedNames.add(curAbbreviatedName);
			}
		}
		
		AbbreviatedName getCurNameAsNewAbbreviation() {
			if (isAbbreviation) {
				return null;
			}
			String curNameStr = _curName.toString();
			if (ctrDtrType != null) {
				// The suffix keeps a name that carries a constructor or destructor from matching
				// the same name without one in the table.
				curNameStr = new StringBuilder(curNameStr).append('_')
						.append(ctrDtrType.name()).toString();
			}
			return new AbbreviatedName(curNameStr);
		}
		
		/**
		 * Called before a new name part (or constructor/destructor) is added:
		 * completes the current name with its template args and registers it
		 * as an abbreviation.
		 */
		void newNamePartDetected()
				throws DemanglingException
		{
			if (ctrDtrType != null) {
				// a destructor/constructor must be end of name
				throw new DemanglingException();
			}
			if (_curName != null) {
				if (_lastTemplateArgs != null) {
					addTemplateArgsTo(_lastTemplateArgs, _curName);
				}
				_lastTemplateArgs = null;
				addCurAsNewAbbreviation();
			} else {
				assert _lastTemplateArgs == null;
			}
		}
				
		void addNamePart(NamePart namePart) throws DemanglingException
		{
			// A part taken from the abbreviation table may only start a name, never follow another
			// part.
			if (namePart.isAbbreviation && _curName != null) {
				throw new DemanglingException();
			}
			
			newNamePartDetected();
			this.lastPart = namePart.demangled;
			if (_curName == null) {
				_curName = new StringBuilder();	
			} else {
				_curName.append("::");
			}
			isAbbreviation = namePart.isAbbreviation;
			_curName.append(namePart.demangled);
		}
		
		void addTemplateArgList(ArrayList<String> templateArgs)
		{
			assert _lastTemplateArgs == null;
			assert _curName != null;
			
			this._lastTemplateArgs = templateArgs;
			this.isAbbreviation = false;
		}
		
		void setCtrDtrType(CtrDtrType ctrDtrType)
				throws DemanglingException
		{
			if (_curName == null) {
				throw new DemanglingException();
			}
			
			isAbbreviation = false;
			newNamePartDetected();
			
			this.ctrDtrType = ctrDtrType;
		}
		
		static void addTemplateArgsTo(ArrayList<String> templateArgs,
				StringBuilder demangled) {
			if (templateArgs != null) {
				demangled.append('<');
				Utils.appendArgsTo(templateArgs, demangled);
				demangled.append('>');
				}
		}
	}
	
	private ScopedName(Builder bldr, String cvQualifiers)
	{
		this.name = bldr._curName.toString();
		// Kept separately although done has already appended these args to name; may be null.
		this.templateArgs = bldr._lastTemplateArgs;
		this.ctrDtrType = bldr.ctrDtrType;
		this.cvQualifiers = cvQualifiers;
	}
	
	static ScopedName demangle(Context context, boolean isFunction,
			Obligatory throwIfNull)
			throws FormatException
	{
		/*
		 * A nested name list starts with 'N' and ends with 'E'
		 */
		boolean isList = context.advanceIfCurIs('N');
		String cvQualifiers;
		if (isList) {
			cvQualifiers = FuncDemangler.demangleCvQualifiers(context);
		} else {
			cvQualifiers = null;
		}
		Builder bldr = new Builder(context.abbreviatedNames);
		try {
		while (true) {
			{
				CtrDtrType ctrDtrType = CtrDtrType.demangleIfCurIsOne(context);
				if (ctrDtrType != null) {
					bldr.setCtrDtrType(ctrDtrType);
					
				} else {

					// Inside 'N'…'E' a missing part is a format error; outside, a missing part
					// ends the loop and leads to a null or error result below.
					Obligatory forbidNull
							= (isList)
									? Obligatory.YES : Obligatory.NO;
					
					NamePart namePart = NamePart.demangle(context, forbidNull);
					if (namePart == null) {
						break;
					}
					if (namePart.isOnlyStdPrefix()) {
						continue; // result in not creating an abbreviation for the std prefix
					}
					
					bldr.addNamePart(namePart);
				}
			}
			ArrayList<String> templateArgs
					= FuncDemangler.demangleTemplateArgs(context, 
							bldr.getCurNameAsNewAbbreviation());
			if (templateArgs != null) {
				bldr.addTemplateArgList(templateArgs);
			}
			
			// Without 'N', only one part and its template args are read.
			if (!isList) {
				break;
			} else if (context.advanceIfCurIs('E')) {	//in case of list
				break;
			}
		}
		
		if (bldr._curName == null) {
			if (isList) {
				throw context.generateFormatException();
			} else {
				return throwIfNull.returnNullIfAllowed(context);
			}
		}

		// isFunction decides both whether a constructor/destructor is allowed and that the final
		// name is not registered as an abbreviation.
		bldr.done(isFunction);
		} catch (DemanglingException ex) {
			throw context.generateFormatException(ex);	
		}
		return new ScopedName(bldr, cvQualifiers);
		
	}
	
	final String name;
	final List<String> templateArgs;
	final CtrDtrType ctrDtrType;
	final String cvQualifiers;
}
