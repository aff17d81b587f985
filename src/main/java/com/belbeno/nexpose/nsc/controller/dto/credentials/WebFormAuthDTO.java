/*
 * Extends the web credential with an optional form description that can be turned into an
 * HTMLForm.
 */
package com.belbeno.nexpose.nsc.controller.dto.credentials;

import com.belbeno.net.http.HTMLForm;
import com.belbeno.nexpose.webapp.WebAppAuthInfo;

@ServiceType
public class WebFormAuthDTO extends WebAuthDTO{
    private WebFormDTO m_form;

    public WebFormAuthDTO(){}

    public WebFormAuthDTO(WebAppAuthInfo info) {
        super(info);
    }

    public WebFormDTO getForm() {
        return m_form;
    }

    public void setForm(WebFormDTO form) {
        m_form = form;
    }

    /**
     * Yields null while no form is set, which is the case right after either constructor.
     */
    public HTMLForm createHTMLForm() {
        return (m_form != null ? m_form.createHTMLForm() : null);
    }
}
