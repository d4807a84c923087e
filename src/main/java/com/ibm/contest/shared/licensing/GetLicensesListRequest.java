/*
 * Serializable admin request with no fields; its IGetLicensesListRequest type alone carries the
 * meaning.
 */
package com.ibm.contest.shared.licensing;

import java.io.Serializable;

public class GetLicensesListRequest implements IGetLicensesListRequest, Serializable {

	private static final long serialVersionUID = 1;

}
