package com.belbeno.assessment.policy.scap.xccdf.v12;

import com.belbeno.assessment.policy.scap.xccdf.IXCCDFOverrideTypeProxy;
import com.belbeno.model.scap.jaxb.xccdf12.OverrideType;
import com.belbeno.model.scap.jaxb.xccdf12.TextType;

import java.util.Date;

/**
 * A new override of an XCCDF 1.2 rule result, filled through the proxy interface.
 */
public class XCCDFOverrideType12Proxy implements IXCCDFOverrideTypeProxy<OverrideType> {

    private final OverrideType m_override = new OverrideType();

    @Override
    public OverrideType getProxiedItem() {
        return m_override;
    }

    @Override
    public void setAuthority(String authority) {
        m_override.setAuthority(authority);
    }

    @Override
    public void setOldResult(String result) {
        m_override.setOldResult(result);
    }

    @Override
    public void setNewResult(String result) {
        m_override.setNewResult(result);
    }

    @Override
    public void setRemark(String remark) {
        TextType text = new TextType();
        text.setValue(remark);
        m_override.setRemark(text);
    }

    @Override
    public void setTime(Date time) {
        m_override.setTime(time);
    }
}
