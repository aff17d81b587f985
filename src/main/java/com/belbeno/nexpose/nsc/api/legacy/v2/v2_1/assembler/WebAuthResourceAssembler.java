/*
 * Converts between stored web application authentication settings and v2.1 API resources, in both
 * directions. Going out, toResource and toResources wrap each WebAppAuthInfo in a header resource
 * or a form resource, chosen by its auth type. Coming in, toWebAppAuthInfo picks the form or the
 * header conversion by the resource's service name. When the request carries new credentials, they
 * are encrypted with the injected SecretEncryptor. When it does not, the site's saved
 * configuration is looked up through SiteService by ID, so both setters must have run before any
 * inbound conversion.
 */
package com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.assembler;

import com.belbeno.auth.EncryptedCredentials;
import com.belbeno.crypt.SecretEncryptor;
import com.belbeno.net.http.HTMLForm;
import com.belbeno.net.http.HTMLFormCredentials;
import com.belbeno.net.http.HTTPHeaderCredentials;
import com.belbeno.net.http.WebApplicationCredentials;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nexpose.credentials.ScanCredentialsException;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.WebAuthResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.WebFormAuthResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.WebHeaderAuthResource;
import com.belbeno.nexpose.site.SiteService;
import com.belbeno.nexpose.site.repo.SiteRepositoryException;
import com.belbeno.nexpose.webapp.WebAppAuthInfo;
import com.belbeno.nexpose.webapp.WebAppAuthInfoID;
import com.belbeno.nexpose.webapp.WebAppAuthType;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public class WebAuthResourceAssembler {

  /**
   * Source of a site's saved web app configurations, read only when a request brings no new
   * credentials.
   */
  private SiteService m_siteService;
  /**
   * Encrypts the credentials built from a request resource before they are stored in a
   * WebAppAuthInfo.
   */
  private SecretEncryptor m_secretEncryptor;

  public void setSiteService(final SiteService siteService) {
    m_siteService = Objects.requireNonNull(siteService, "The site service parameter cannot be null.");
  }

  public void setSecretEncryptor(final SecretEncryptor secretEncryptor) {
    m_secretEncryptor = Objects.requireNonNull(secretEncryptor, "The secret encryptor parameter cannot be null");
  }

  public WebAuthResource toResource(final WebAppAuthInfo webAppAuthInfo,
                                    final HttpServletRequest request) {

    WebAuthResource webAuthResource = null;

    // A null info yields a null resource rather than an empty one.
    if (webAppAuthInfo != null) {

      // Only HTTP_HEADER maps to a header resource; every other type, HTML_FORM included, becomes
      // a form resource.
      if (webAppAuthInfo.getType() == WebAppAuthType.HTTP_HEADER) {
        webAuthResource = new WebHeaderAuthResource(webAppAuthInfo);
      } else {
        webAuthResource = new WebFormAuthResource(webAppAuthInfo);
      }

    }


    return webAuthResource;
  }

  /**
   * Returns an empty list, not null, when the set is null; the order of the list follows the set's
   * iteration order.
   */
  public List<WebAuthResource> toResources(final Set<WebAppAuthInfo> infos,
                                           final HttpServletRequest request) {
    final List<WebAuthResource> resources = new ArrayList<>();

    if (infos != null) {

      for (final WebAppAuthInfo info : infos) {
        resources.add(toResource(info, request));
      }

    }

    return resources;
  }

  public WebAppAuthInfo toWebAppAuthInfo(SiteID siteId, WebAuthResource webAuthResource) throws ScanCredentialsException {
    WebAppAuthInfo webAppAuthInfo = null;

    // Calling equals on the constant's name keeps a null service from throwing: null or any other
    // name takes the header path.
    final boolean isFormAuth = WebAppAuthType.HTML_FORM.getName().equals(webAuthResource.getService());

    if(isFormAuth) {

      webAppAuthInfo = convertHtmlFormAuth(siteId, webAuthResource);

    } else {

       webAppAuthInfo = convertHttpHeaderAuth(siteId, webAuthResource);
    }

    return webAppAuthInfo;
  }

  private WebAppAuthInfo convertHttpHeaderAuth(SiteID siteId, WebAuthResource webAuthResource) throws ScanCredentialsException {
    final WebHeaderAuthResource httpAuthResource = (WebHeaderAuthResource) webAuthResource;

    WebAppAuthInfo webAppAuthInfo;
    // A non-empty header map means new credentials were sent; an empty map means the site's stored
    // configuration is returned as it is.
    if (!httpAuthResource.getHeaders().isEmpty()) {
      final WebApplicationCredentials credential;
      try {
        credential = createHTTPHeaderCredentials(httpAuthResource);

        // Encryption can throw GeneralSecurityException, which is rethrown below as a SERVICE
        // ScanCredentialsException.
        EncryptedCredentials encryptedCredentials = new EncryptedCredentials(credential, m_secretEncryptor);

        // The ID, name, base URL, soft-403 pattern and enabled flag all come straight from the
        // request resource.
        webAppAuthInfo = new WebAppAuthInfo(
          new WebAppAuthInfoID(webAuthResource.getID()),
          webAuthResource.getName(),
          null,  // The logonURL is only use for Form authentication
          webAuthResource.getBaseURL(),
          webAuthResource.getSoft403Pattern(),
          webAuthResource.isEnabled(),
          WebAppAuthType.HTTP_HEADER,
          encryptedCredentials);

      } catch (GeneralSecurityException e) {
        throw new ScanCredentialsException(ScanCredentialsException.ErrorCode.SERVICE, "Unable to retrieve existing web app authentication.", e);
      }
    } else {
      webAppAuthInfo = getWebAppAuthInfo(siteId, webAuthResource.getID());
    }
    return webAppAuthInfo;
  }

  private WebAppAuthInfo convertHtmlFormAuth(SiteID siteId, WebAuthResource webAuthResource) throws ScanCredentialsException {
    final WebFormAuthResource formAuthResource = (WebFormAuthResource) webAuthResource;

    WebAppAuthInfo webAppAuthInfo = null;
    // A null form means no new credentials were sent, so the stored configuration is reused and
    // only the request's enabled flag can change it.
    if (formAuthResource.getForm() != null) {
      // Built before the try, since only the encryption step declares GeneralSecurityException.
      final WebApplicationCredentials credential = createHTMLFormCredentials(formAuthResource);
      try {
        EncryptedCredentials encryptedCredentials = new EncryptedCredentials(credential, m_secretEncryptor);

        webAppAuthInfo = new WebAppAuthInfo(new WebAppAuthInfoID(formAuthResource.getID()),
          formAuthResource.getName(),
          formAuthResource.getLoginURL(),
          formAuthResource.getBaseURL(),
          formAuthResource.getSoft403Pattern(),
          formAuthResource.isEnabled(),
          WebAppAuthType.HTML_FORM,
          encryptedCredentials);

      } catch (GeneralSecurityException e) {
        throw new ScanCredentialsException(ScanCredentialsException.ErrorCode.SERVICE, "Unable to retrieve existing web app authentication.", e);
      }
    } else {

      WebAppAuthInfo existingWebAppAuthInfo = getWebAppAuthInfo(siteId, formAuthResource.getID());

      // A new object is built only when the enabled flag differs. For example, stored enabled=true
      // and request enabled=false give a copy of every stored field with enabled=false. Equal
      // flags return the stored object itself.
      if (formAuthResource.isEnabled() != existingWebAppAuthInfo.isEnabled()) {
        webAppAuthInfo = new WebAppAuthInfo(existingWebAppAuthInfo.getWebConfigID(),
          existingWebAppAuthInfo.getName(),
          existingWebAppAuthInfo.getLogonURL(),
          existingWebAppAuthInfo.getBaseURL(),
          existingWebAppAuthInfo.getSoft403(),
          formAuthResource.isEnabled(),
          existingWebAppAuthInfo.getType(),
          existingWebAppAuthInfo.getWebCredentials());
      } else {
        webAppAuthInfo = existingWebAppAuthInfo;
      }
    }


    return webAppAuthInfo;
  }

  /**
   * Header credentials carry the base URL, the soft-403 pattern and the header map taken from the
   * request.
   */
  private WebApplicationCredentials createHTTPHeaderCredentials(WebHeaderAuthResource requestResource) {
    return new HTTPHeaderCredentials(requestResource.getBaseURL(),requestResource.getSoft403Pattern(), requestResource.getHeaders());
  }
  /**
   * The resource builds its own HTMLForm, which is then joined with the base URL, login URL and
   * soft-403 pattern.
   */
  private WebApplicationCredentials createHTMLFormCredentials(WebFormAuthResource requestResource) {

    HTMLForm form = requestResource.createHTMLForm();

    return new HTMLFormCredentials(requestResource.getBaseURL(), requestResource.getLoginURL(), requestResource.getSoft403Pattern(), form);
  }

  /**
   * Linear search of the site's configurations by numeric ID. Returns the first match; when the
   * site has none or none matches, a SERVICE ScanCredentialsException is thrown.
   */
  private WebAppAuthInfo getWebAppAuthInfo(final SiteID siteID, final int credentialsID) throws ScanCredentialsException {
    WebAppAuthInfo credentials = null;

    List<WebAppAuthInfo> webAppAuthInfoList = getWebAppAuthInfoList(siteID);

    if(!webAppAuthInfoList.isEmpty()) {
      for (WebAppAuthInfo credential : webAppAuthInfoList) {
        if(credential.getWebConfigID().getID() == credentialsID) {
          credentials = credential;
          break;
        }
      }
    }

    if (credentials == null) {
      throw new ScanCredentialsException(ScanCredentialsException.ErrorCode.SERVICE, "Unable to retrieve existing web app authentication.");
    }
    return credentials;
  }

  /**
   * Rewraps SiteRepositoryException as a SERVICE ScanCredentialsException, so callers handle a
   * single checked exception type.
   */
  private List<WebAppAuthInfo> getWebAppAuthInfoList(final SiteID siteID) throws ScanCredentialsException {
    try {
      return m_siteService.getWebAppConfigs(siteID);
    } catch (SiteRepositoryException e) {
      throw new ScanCredentialsException(ScanCredentialsException.ErrorCode.SERVICE, "Unable to retrieve existing webAppAuth credentials", e);
    }
  }
}
