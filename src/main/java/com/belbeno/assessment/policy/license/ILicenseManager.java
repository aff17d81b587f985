package com.belbeno.assessment.policy.license;

import com.belbeno.license.LicenseStatus;

/**
 * What the console's licence permits, as the policy engine asks it.
 */
public interface ILicenseManager {

    /**
     * @return whether the licence grants the named option
     */
    boolean isLicensedOption(String optionName);

    /**
     * @return the names of the options that the licence grants
     */
    Iterable<String> getLicensedOptions();

    /**
     * @return the status of the licence, leaving a perpetual grant aside
     */
    LicenseStatus getLicenseStatusWithoutPerpetual();
}
