package com.ibm.focus.utils;

/**
 * A simple Registry that enables registering "global" variables.
 */

public class Registry
{
	private static ILicenseHandler licenseHandler = null;

	/**
	 * Sets the license handler.
	 * Once a handler is set, calling it again will result in a RuntimeException 
	 */
	public static void setLicenseHandler(ILicenseHandler handler) {
		// Passing null leaves the slot empty, so a later call can still register a handler.
		if (licenseHandler == null)
			licenseHandler = handler;
		else
			throw new RuntimeException("Trying to register a second license handler");
	}
	
	/**
	 * Returns the registered license handler.
	 */
	public static ILicenseHandler getLicenseHandler() {
		return licenseHandler;
	}
}
