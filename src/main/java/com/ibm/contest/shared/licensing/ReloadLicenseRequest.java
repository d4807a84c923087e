/*
 * Serializable admin request with no fields; its IReloadLicenseRequest type alone carries the
 * meaning.
 */
package com.ibm.contest.shared.licensing;

import java.io.Serializable;

public class ReloadLicenseRequest implements IReloadLicenseRequest, Serializable {

	private static final long serialVersionUID = 1;
	
}
