package com.belbeno.assessment.policy.scap.xccdf;

import java.util.Date;

/**
 * An override of a rule result of an XCCDF test result.
 *
 * @param <T> the type of the override of the schema
 */
public interface IXCCDFOverrideTypeProxy<T> {

    T getProxiedItem();

    void setAuthority(String authority);

    void setOldResult(String result);

    void setNewResult(String result);

    void setRemark(String remark);

    void setTime(Date time);
}
