/*
 * Contract for checking an object against limited-version limits, reporting breaches by exception.
 */
package com.ibm.focus.utils;

public interface ILimitedVersionValidator {

	public void validateLimits (Object obj) throws LimitedVersionExceptions.LimitedVersionException;
}
