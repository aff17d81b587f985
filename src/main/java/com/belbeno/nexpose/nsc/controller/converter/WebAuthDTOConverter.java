/*
 * Turns web-application authentication DTOs into domain objects: convert yields a WebAppAuthInfo
 * for a site, while convertToWebApplicationCredentials yields bare, unencrypted credentials. Both
 * choose a form or header path by comparing the DTO's service name with "WebFormAuthDTO", then
 * cast the DTO to the matching subtype. When the DTO carries fresh credentials (a form, or a
 * non-empty header list), they are built, encrypted through the SecretEncryptor and wrapped in a
 * new WebAppAuthInfo. Otherwise the stored config with the same ID is fetched through the
 * SiteService. Both setters must be called before convert, since the fields are only filled there.
 */
package com.belbeno.nexpose.nsc.controller.converter;

import com.belbeno.auth.EncryptedCredentials;
import com.belbeno.crypt.SecretEncryptor;
import com.belbeno.net.http.HTMLForm;
import com.belbeno.net.http.HTMLFormCredentials;
import com.belbeno.net.http.HTTPHeaderCredentials;
import com.belbeno.net.http.WebApplicationCredentials;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nexpose.credentials.ScanCredentialsException;
import com.belbeno.nexpose.nsc.controller.dto.credentials.WebAuthDTO;
import com.belbeno.nexpose.nsc.controller.dto.credentials.WebFormAuthDTO;
import com.belbeno.nexpose.nsc.controller.dto.credentials.WebHeaderAuthDTO;
import com.belbeno.nexpose.site.SiteService;
import com.belbeno.nexpose.site.repo.SiteRepositoryException;
import com.belbeno.nexpose.webapp.WebAppAuthInfo;
import com.belbeno.nexpose.webapp.WebAppAuthInfoID;
import com.belbeno.nexpose.webapp.WebAppAuthType;

import java.security.GeneralSecurityException;
import java.util.List;
import java.util.Objects;

public class WebAuthDTOConverter {

	/**
	 * Site service used only to load a site's stored web-app configs when a DTO brings no new
	 * credentials; it stays null until setSiteService is called.
	 */
	private SiteService m_siteService;
	/**
	 * Encryptor handed to EncryptedCredentials whenever new credentials are wrapped; it stays null
	 * until setSecretEncryptor is called.
	 */
	private SecretEncryptor m_secretEncryptor;

	public void setSiteService(SiteService siteService) {
		m_siteService = Objects.requireNonNull(siteService, "The site service parameter cannot be null.");
	}

	public void setSecretEncryptor(SecretEncryptor secretEncryptor) {
		m_secretEncryptor = Objects.requireNonNull(secretEncryptor, "The secret encryptor parameter cannot be null");
	}
   
	/**
	 * Any service name other than "WebFormAuthDTO" takes the header path, so the name must be
	 * non-null and the DTO's runtime type must match the path that casts it.
	 */
	public WebAppAuthInfo convert(SiteID siteID, WebAuthDTO webAuthDto) throws ScanCredentialsException {
		WebAppAuthInfo convertedWebAppAuthInfo = null;
		if (webAuthDto.getServiceName().equals("WebFormAuthDTO")) {
			convertedWebAppAuthInfo = convertHtmlFormAuth(siteID, webAuthDto);
		} else {
			convertedWebAppAuthInfo = convertHttpHeaderAuth(siteID,webAuthDto);
		}
		return convertedWebAppAuthInfo;
	}

	/**
	 * Uses the same dispatch as convert but neither encrypts nor consults the site, so it needs no
	 * site ID and declares no ScanCredentialsException.
	 */
	public WebApplicationCredentials convertToWebApplicationCredentials(WebAuthDTO authDTO) {
		WebApplicationCredentials convertedAuthCredentials = null;
		if (authDTO.getServiceName().equals("WebFormAuthDTO")) {
			convertedAuthCredentials = createHTMLFormCredentials((WebFormAuthDTO) authDTO);
		} else {
			convertedAuthCredentials = createHTTPHeaderCredentials((WebHeaderAuthDTO) authDTO);
		}
		return convertedAuthCredentials;
	}
	
	private WebAppAuthInfo convertHttpHeaderAuth(SiteID siteID, WebAuthDTO authDTO) throws ScanCredentialsException {
		WebAppAuthInfo webAppAuthInfo;
		WebHeaderAuthDTO headerDTO = (WebHeaderAuthDTO) authDTO;
		// An empty header list means the existing credentials are kept, so the stored config is
		// returned unchanged, including its stored enabled flag, unlike the form path.
		if (!headerDTO.getHeaders().isEmpty()) {
			try {
				WebApplicationCredentials applicationCredentials = createHTTPHeaderCredentials(headerDTO);
				EncryptedCredentials encryptedCredentials = new EncryptedCredentials(applicationCredentials,
						m_secretEncryptor);
				webAppAuthInfo = new WebAppAuthInfo(new WebAppAuthInfoID(authDTO.getID()), authDTO.getName(),
						authDTO.getLoginURL(), authDTO.getBaseURL(), authDTO.getSoft403Pattern(), authDTO.isEnabled(),
						WebAppAuthType.HTTP_HEADER, encryptedCredentials);
			} catch (GeneralSecurityException e) {
				// A failure while encrypting surfaces as a SERVICE-coded ScanCredentialsException
				// that carries the security exception as its cause.
				throw new ScanCredentialsException(ScanCredentialsException.ErrorCode.SERVICE,
						"Unable to retrieve existing web app authentication.", e);
			}
		} else {
			webAppAuthInfo = getWebAppAuthInfo(siteID, authDTO.getID());
		}
		return webAppAuthInfo;
	}

	private WebAppAuthInfo convertHtmlFormAuth(SiteID siteID, WebAuthDTO authDTO) throws ScanCredentialsException {
		WebAppAuthInfo webAppAuthInfo = null;
		WebFormAuthDTO formAuthDTO = (WebFormAuthDTO) authDTO;
			// A null form means only settings were sent, so the stored encrypted credentials are
			// reused rather than rebuilt.
			if (formAuthDTO.getForm() != null) {
				WebApplicationCredentials applicationCredentials = createHTMLFormCredentials(formAuthDTO);
				try {
					EncryptedCredentials encryptedCredentials = new EncryptedCredentials(applicationCredentials,
							m_secretEncryptor);
					webAppAuthInfo = new WebAppAuthInfo(new WebAppAuthInfoID(authDTO.getID()), authDTO.getName(),
							authDTO.getLoginURL(), authDTO.getBaseURL(), authDTO.getSoft403Pattern(),
							authDTO.isEnabled(), WebAppAuthType.HTML_FORM, encryptedCredentials);
				} catch (GeneralSecurityException e) {
					throw new ScanCredentialsException(ScanCredentialsException.ErrorCode.SERVICE,
							"Unable to retrieve existing web app authentication.", e);
				}
			} else {
				webAppAuthInfo = getWebAppAuthInfo(siteID, authDTO.getID());
				// If only the enabled flag differs, a copy is built with every stored field and
				// the same encrypted credentials but the DTO's flag. For example, stored true and
				// DTO false gives a copy with false, while equal flags return the stored object
				// itself. Other DTO fields such as name or URLs are ignored on this path.
				if (formAuthDTO.isEnabled() != webAppAuthInfo.isEnabled()) {
					webAppAuthInfo = new WebAppAuthInfo(webAppAuthInfo.getWebConfigID(),webAppAuthInfo.getName(), webAppAuthInfo.getLogonURL(), webAppAuthInfo.getBaseURL(),
							webAppAuthInfo.getSoft403(), formAuthDTO.isEnabled(), webAppAuthInfo.getType(), webAppAuthInfo.getWebCredentials());
				}
			}
		return webAppAuthInfo;
	}

	private WebApplicationCredentials createHTTPHeaderCredentials(WebHeaderAuthDTO headerDTO) {
		return new HTTPHeaderCredentials(headerDTO.getBaseURL(), headerDTO.getSoft403Pattern(), headerDTO.getHeaders());
	}

	/**
	 * Unlike header credentials, form credentials also take the login URL, and the DTO builds the
	 * form itself.
	 */
	private WebApplicationCredentials createHTMLFormCredentials(WebFormAuthDTO formAuthDTO) {
		HTMLForm htmlForm = formAuthDTO.createHTMLForm();
		return new HTMLFormCredentials(formAuthDTO.getBaseURL(), formAuthDTO.getLoginURL(),
				formAuthDTO.getSoft403Pattern(), htmlForm);
	}

	/**
	 * Scans the site's configs in order and returns the first one whose ID matches; when none
	 * matches or the list is empty, a SERVICE ScanCredentialsException is thrown.
	 */
	private WebAppAuthInfo getWebAppAuthInfo(SiteID siteID, int webConfigID) throws ScanCredentialsException {
		WebAppAuthInfo webAppAuthInfo = null;
		List<WebAppAuthInfo> webAppAuthList = getWebAppAuthInfoList(siteID);
		if (!webAppAuthList.isEmpty()) {
			for (WebAppAuthInfo authInfo : webAppAuthList) {
				// Matches on the int value of the config ID, so the comparison is by number rather
				// than by object identity.
				if (authInfo.getWebConfigID().getID().intValue() == webConfigID) {
					webAppAuthInfo = authInfo;
					break;
				}
			}
		}
		if (webAppAuthInfo == null) {
			throw new ScanCredentialsException(ScanCredentialsException.ErrorCode.SERVICE,
					"Unable to retrieve existing web app authentication.");
		}
		return webAppAuthInfo;
	}

	private List<WebAppAuthInfo> getWebAppAuthInfoList(SiteID siteID) throws ScanCredentialsException {
		try {
			// A SiteRepositoryException is rethrown as a SERVICE-coded ScanCredentialsException,
			// so callers handle a single exception type.
			return m_siteService.getWebAppConfigs(siteID);
		} catch (SiteRepositoryException e) {
			throw new ScanCredentialsException(ScanCredentialsException.ErrorCode.SERVICE,
					"Unable to retrieve existing webAppAuth credentials", e);
		}
	}
}
