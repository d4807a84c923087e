/*
 * Contract for querying a license: which functionality it enables, whether and when it expires,
 * and its text. Any query may fail with LimitationException.
 */
package com.ibm.contest.shared.applicationLimitation;

import java.util.Date;

public interface IApplicationLimitation {

    public static final String NO_LIMIT = "No limitation";
    
    public static enum ExpirationStatus {
        NOT_EXPIRED,
        EXPIRED
    }
    
    public String getFunctionalityEnablement() throws LimitationException;
    
    public ExpirationStatus checkExpiry() throws LimitationException;
    
    public Date getExpirationDateOrNull() throws LimitationException;

    public String getLicenseTextOrNull() throws LimitationException;
}
