package com.belbeno.nexpose.nsc.api.web.credentials;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.belbeno.nexpose.nsc.controller.dto.credentials.WebFormDTO;
import com.belbeno.nexpose.webapp.WebAppAuthInfo;
import com.belbeno.nexpose.webapp.WebAppAuthType;
import com.belbeno.validation.Validation;

/**
 * A web application authenticated by an HTML logon form. The form with its field values is taken
 * in, never read back.
 */
public class WebFormAuthResource extends WebCredentialResource
{
    private WebFormDTO m_form;

    public WebFormAuthResource()
    {
    }

    public WebFormAuthResource(WebAppAuthInfo info)
    {
        super(info);
    }

    @Override
    protected WebAppAuthType getType()
    {
        return WebAppAuthType.HTML_FORM;
    }

    /**
     * A form is required besides the name and base URL.
     */
    @Override
    public Validation<WebCredentialResource> validation()
    {
        return super.validation().and().property("form").value(m_form).isNotNull().withDefaultMessage();
    }

    @JsonProperty(value = "form", access = JsonProperty.Access.WRITE_ONLY)
    public WebFormDTO getForm()
    {
        return m_form;
    }

    public void setForm(WebFormDTO form)
    {
        m_form = form;
    }
}
