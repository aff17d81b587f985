package com.belbeno.assessment.policy.scap.xccdf;

import java.util.List;

/**
 * A profile of an XCCDF benchmark.
 */
public interface IXCCDFProfileProxy {

    /**
     * @return the selections, set values and refinements of the profile, of the schema's types
     */
    List<Object> getSelectsAndSetValuesAndRefineValues();
}
