package com.belbeno.assessment.policy.scap.xccdf;

/**
 * A group or rule of an XCCDF benchmark.
 */
public interface IXCCDFItemProxy {

    String getItemID();

    /**
     * @return "Group" or "Rule"
     */
    String getType();

    boolean isHidden();

    /**
     * @return the group that holds the item, null for an item at the top of the benchmark
     */
    IXCCDFGroupItemProxy getParent();
}
