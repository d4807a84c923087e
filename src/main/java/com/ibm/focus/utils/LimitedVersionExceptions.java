/*
 * Defines the checked exceptions raised when a license limits what the program may do, and each
 * concrete one builds its text in getMessage. Most keep an ILicenseHandler and read its limits or
 * edition flag while the message is built, so the text shows the handler's values at that moment,
 * not at the throw. DisabledFeatureException is thrown on its own and is also the parent of four
 * feature-specific exceptions, so callers can catch them together. The expiry, internal-use and
 * login exceptions carry a null handler.
 */
package com.ibm.focus.utils;

public class LimitedVersionExceptions {
	
	/**
	 * The prefixes end in a newline so that the specific reason starts on its own line.
	 */
	public final static String LIMITED_EDUCATION_EXCEPTION_PREFIX = "You are using a limited education version of IBM FOCUS.\n";

	public final static String LIMITED_ACADEMIC_EXCEPTION_PREFIX = "You are using a limited academic version of IBM FOCUS.\n";
	
	public final static String CTD_WIKI_COURSE_URL = "https://wiki.example/wikis/home?lang=en-us#!/wiki/ctd-course";
	
	/**
	 * Appended after the reason, so it begins with a newline of its own.
	 */
	public final static String LIMITED_EXCEPTION_SUFFIX = "\nTo obtain a full version of IBM FOCUS you first need to pass the CTD wiki course at "+CTD_WIKI_COURSE_URL+".";
	
	public final static String LICENSE_APP_URL = "http://license.example:8080/FocusLicenseApplication/licensewizard";
	
	/**
	 * Subclasses that pass null here must not read licenseHandler in getMessage.
	 */
	public abstract static class LimitedVersionException extends Exception {
		protected final ILicenseHandler licenseHandler;
		public LimitedVersionException(ILicenseHandler licenseHandler) {
			this.licenseHandler = licenseHandler;
		}
	}
	
	public static class LimitedModelSizeException extends LimitedVersionException {
		
		public LimitedModelSizeException(ILicenseHandler licenseHandler) {
			super(licenseHandler);
		}

		/**
		 * With getMaxAttributes() returning 5 and getMaxValuesPerAttribute() returning 4, the
		 * second line reads "...at most 5 attributes with at most 4 values each."
		 */
		public String getMessage() {
			return LIMITED_EDUCATION_EXCEPTION_PREFIX+
				   "Cartesian Product models may contain at most "+licenseHandler.getMaxAttributes()+" attributes with at most "+licenseHandler.getMaxValuesPerAttribute()+" values each.";
		}
	}

	public static class LimitedCountersSizeException extends LimitedVersionException {
		
		public LimitedCountersSizeException(ILicenseHandler licenseHandler) {
			super(licenseHandler);
		}

		public String getMessage() {
			return LIMITED_EDUCATION_EXCEPTION_PREFIX+
				   "Cartesian Product models may contain at most "+licenseHandler.getMaxCounters()+" counters";
		}
	}

	public static class LimitedRestrictionsSizeException extends LimitedVersionException {
		
		public LimitedRestrictionsSizeException(ILicenseHandler licenseHandler) {
			super(licenseHandler);
		}

		public String getMessage() {
			return LIMITED_EDUCATION_EXCEPTION_PREFIX+
				   "Cartesian Product models may contain at most "+licenseHandler.getMaxRestrictions()+" restrictions";
		}
	}

	/**
	 * A catch of this type also receives the don't-cares, decoration, save and export exceptions
	 * below.
	 */
	public static class DisabledFeatureException extends LimitedVersionException {
		
		public DisabledFeatureException(ILicenseHandler licenseHandler) {
			super(licenseHandler);
		}

		public String getMessage() {
			return LIMITED_EDUCATION_EXCEPTION_PREFIX+
				   "This feature is disabled in this version.";
		}
	}

	public static class LimitedDontCaresException extends DisabledFeatureException {
		
		public LimitedDontCaresException(ILicenseHandler licenseHandler) {
			super(licenseHandler);
		}

		public String getMessage() {
			return LIMITED_EDUCATION_EXCEPTION_PREFIX+
				   "Models may not contain don't cares.";
		}
	}

	public static class LimitedDecorationException extends DisabledFeatureException {
		
		public LimitedDecorationException(ILicenseHandler licenseHandler) {
			super(licenseHandler);
		}

		public String getMessage() {
			return LIMITED_EDUCATION_EXCEPTION_PREFIX+
				   "Models may not contain test descriptions.";
		}
	}

	public static class LimitedSaveException extends DisabledFeatureException {
		
		public LimitedSaveException(ILicenseHandler licenseHandler) {
			super(licenseHandler);
		}

		public String getMessage() {
			return LIMITED_EDUCATION_EXCEPTION_PREFIX+
				   "Models may not be saved."+LIMITED_EXCEPTION_SUFFIX;
		}
	}

	public static class LimitedExportException extends DisabledFeatureException {
		
		public LimitedExportException(ILicenseHandler licenseHandler) {
			super(licenseHandler);
		}

		public String getMessage() {
			// The flag is read once and used twice. For an education license the text is the
			// education prefix plus the reason plus the course suffix. Otherwise it is the
			// academic prefix and the reason with nothing after it.
			boolean isEducation = licenseHandler.isEducationVersion();
			return (isEducation ? LIMITED_EDUCATION_EXCEPTION_PREFIX:LIMITED_ACADEMIC_EXCEPTION_PREFIX)+
				   "Models and reports may not be exported."+
				   ((isEducation)?LIMITED_EXCEPTION_SUFFIX:"");
		}
	}

	public static class LicenseExpiredException extends LimitedVersionException {
		private final boolean internal;
		
		/**
		 * Package-private, so only code in this package can create it. The flag chooses whether
		 * renewal instructions are appended.
		 */
		LicenseExpiredException(boolean intr) {
			super(null);
			internal = intr;
		}

		public String getMessage() {
			// This text uses HTML line breaks and a link, unlike the newline-separated messages
			// above, so it reads correctly only where HTML is rendered.
			return "IBM FOCUS license expired.<br>" +
				   (internal ? 
				    "To obtain a new license, please download IBM FOCUS from its download site.<br>"+
				    "If you still need a license, please ask your project manager to apply for a license at<br>" +
				    "<a href=\""+LICENSE_APP_URL+"\">IBM FOCUS license application page</a>"
				    : "");

		}
	}

	public static class InternalLicenseException extends LimitedVersionException {
		public InternalLicenseException() {
			super(null);
		}

		public String getMessage() {
			return "This version of IBM FOCUS can only be used inside IBM intranet.\n"+
				   "Please contact support@contact.example for further details.";
		}
	}
	
	/**
	 * The text comes entirely from the caller and is returned unchanged, null included.
	 */
	public static class ClientNetworkLicenseException extends LimitedVersionException{
		
		private String message = null;
		
		public ClientNetworkLicenseException(ILicenseHandler licenseHandler, String message) {
			super(licenseHandler);
			this.message = message;
		}
		@Override
		public String getMessage() {
			return message;
		}
	}
	
	
	/**
	 * Returns an empty message in place of the inherited intranet text.
	 */
	public static class LoginException extends InternalLicenseException {
		public String getMessage() {
			return "";
		}
	}
	
	/**
	 * Reuses the internal-license type but reports the caller's text.
	 */
	public static class SSOLoginException extends InternalLicenseException {
		
		private String message = "";
		
		public SSOLoginException(String message) {
			this.message = message;
		}
		
		@Override
		public String getMessage() {
			return message;
		}
	}


}
