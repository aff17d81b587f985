package com.belbeno.assessment.policy.scap.xccdf;

import com.belbeno.lang.Pair;

import java.util.List;

/**
 * A check of an XCCDF rule.
 */
public interface IXCCDFCheckProxy {

    /**
     * @return the href of each content that the check refers to, with the name of the definition in it
     */
    List<Pair<String, String>> getCheckContentReferences();

    /**
     * @return the selector of the check, null if it has none
     */
    String getSelector();

    /**
     * @return whether the result of the check is negated
     */
    boolean getNegate();
}
