package com.belbeno.nexpose.license;

import java.util.Iterator;

/**
 * A product licence, as read from a licence file.
 */
public interface ILicense
{
    String getLicenseID();

    String getCustomerID();

    String getProductSN();

    String getLicenseDescription();

    /**
     * @return the time the licence expires, in milliseconds since the epoch.
     */
    long getExpiration();

    /**
     * @return the time the licence was generated, in milliseconds since the epoch.
     */
    long getGenerated();

    boolean isRevoked();

    Iterator<String> getLicensedOptions();
}
