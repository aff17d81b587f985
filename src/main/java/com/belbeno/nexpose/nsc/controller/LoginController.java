/*
 * Renders the login page, passing the two-factor authentication setting and the OEM product name
 * to the view as request attributes. Both collaborators arrive through setters that throw
 * NullPointerException on null input, and forwardLoginPage dereferences both without checks, so
 * the two setters must run before any login request is served.
 */
package com.belbeno.nexpose.nsc.controller;

import com.belbeno.nexpose.nsc.NSCConfig;
import com.belbeno.nexpose.nsc.oem.OEMConfigProvider;
import com.belbeno.spring.mvc.mapping.OverrideTypeRequestMapping;

import java.io.IOException;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@PrivateAPI
public class LoginController extends BaseController
{
    private NSCConfig m_nscConfig;
    private OEMConfigProvider m_oemConfigProvider;

    /**
     * Sets the config.
     *
     * @param nscConfig The config.
     */
    public void setNscConfig(final NSCConfig nscConfig)
    {
        m_nscConfig = Objects.requireNonNull(nscConfig, "The NSC configuration parameter cannot be null.");
    }

    public void setOemConfigProvider(OEMConfigProvider provider)
    {
        m_oemConfigProvider = Objects.requireNonNull(provider, "The OEM configuration provider parameter cannot be null");
    }

    @OverrideTypeRequestMapping
    @RequestMapping(value = {"/login.jsp", "/login.html"}, method = {RequestMethod.GET, RequestMethod.HEAD})
    public String forwardLoginPage(final HttpServletRequest request) throws IOException
    {
        // The two-factor setting and product name are read on every request, so configuration
        // changes show up on the next page load.
        request.setAttribute("twoFactorAuth", m_nscConfig.getTwoFactorAuthentication());
        request.setAttribute("productName", m_oemConfigProvider.getOEMConfig().getProductName());
        return "/login";
    }
}
