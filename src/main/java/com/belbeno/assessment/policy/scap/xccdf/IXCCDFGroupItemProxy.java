package com.belbeno.assessment.policy.scap.xccdf;

/**
 * A group of an XCCDF benchmark.
 */
public interface IXCCDFGroupItemProxy extends IXCCDFItemProxy {

    /**
     * Removes a group or rule that the group holds directly.
     *
     * @return whether the item was removed
     */
    boolean removeItem(IXCCDFItemProxy item);
}
