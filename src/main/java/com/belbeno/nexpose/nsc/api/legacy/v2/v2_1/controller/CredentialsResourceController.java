/*
 * Exposes HTTP endpoints that read one scan credential and update a credential within a site. A
 * read fetches the credential from the scan credential service and passes it to the
 * target-credentials assembler. An update fetches the stored credential to keep its scope,
 * rebuilds the credential from the request body through the credential assembler, and saves it for
 * the site. The body is checked by TargetCredentialsResourceValidator, which initBinder installs
 * so that @Valid runs it before updateCredential is entered. All four collaborators are injected
 * through setters that reject null.
 */
package com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.controller;

import com.belbeno.auth.CredentialValidationException;
import com.belbeno.contracts.Contracts;
import com.belbeno.nex.nsc.assessment.credential.CredentialID;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nexpose.credentials.Credential;
import com.belbeno.nexpose.credentials.ScanCredentialsException;
import com.belbeno.nexpose.credentials.repo.NoSuchCredentialException;
import com.belbeno.nexpose.credentials.service.IScanCredentialService;
import com.belbeno.nexpose.credentials.service.ScanCredentialServiceException;
import com.belbeno.nexpose.nsc.api.legacy.v2.BaseAPIController;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.assembler.CredentialAssembler;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.assembler.TargetCredentialsResourceAssembler;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.TargetCredentialsResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.validator.TargetCredentialsResourceValidator;
import com.belbeno.nexpose.nsc.scan.ScanConfigurationException;

import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Credentials resources.
 */
@APIEndpointController
public class CredentialsResourceController extends BaseAPIController
{
	/**
	 * The credential assembler.
	 */
	private CredentialAssembler							m_credentialAssembler;
	/**
	 * The scan credential service.
	 */
	private IScanCredentialService						m_scanCredentialService;
	/**
	 * Validates a {@link TargetCredentialsResource}.
	 */
	private TargetCredentialsResourceValidator			m_targetCredentialsResourceValidator;
	/**
	 * Builds a {@link TargetCredentialsResource}.
	 */
	private TargetCredentialsResourceAssembler			m_targetCredentialsResourceAssembler;

	/**
	 * Sets the credential assembler.
	 *
	 * @param credentialAssembler The credential assembler.
	 * @throws NullPointerException If parameter is null.
	 */
	public void setCredentialAssembler(final CredentialAssembler credentialAssembler)
	{
		// Null is rejected here, so bad wiring fails at injection rather than on the first
		// request.
		Objects.requireNonNull(credentialAssembler, "The credential assembler parameter cannot be null");

		m_credentialAssembler = credentialAssembler;
	}

	/**
	 * Sets the scan credential service.
	 *
	 * @param scanCredentialService The scan credential service.
	 * @throws NullPointerException If parameter is null.
	 */
	public void setScanCredentialService(final IScanCredentialService scanCredentialService)
	{
		Objects.requireNonNull(scanCredentialService, "The scan credential service parameter cannot be null");

		m_scanCredentialService = scanCredentialService;
	}

	/**
	 * Sets the validator for a {@link TargetCredentialsResource}.
	 *
	 * @param targetCredentialsResourceValidator The validator.
	 */
	public void setTargetCredentialsResourceValidator(TargetCredentialsResourceValidator targetCredentialsResourceValidator)
	{
		Objects.requireNonNull(targetCredentialsResourceValidator, "The target credentials resource validator cannot be null");
		m_targetCredentialsResourceValidator = targetCredentialsResourceValidator;
	}

	/**
	 * Sets the pojo builder for building a {@link TargetCredentialsResource}.
	 *
	 * @param credentialsResourceBuilder The credentials resource builder.
	 */
	public void setTargetCredentialsResourceAssembler(TargetCredentialsResourceAssembler credentialsResourceBuilder)
	{
		m_targetCredentialsResourceAssembler = Contracts.nonNullValue(credentialsResourceBuilder, "credentials assembler");
	}

	/**
	 * Updates a credential for a specific site. Sets a bad request status if the update fails.
	 *
	 * @param siteId The site id.
	 * @param credentialId The credential id.
	 * @param credentialResource The credential resource.
	 */
	@RequestMapping(value="/credentials/{credential_id}/sites/{site_id}", method = RequestMethod.PUT)
	@ResponseBody
	public void updateCredential(@PathVariable("site_id") int siteId,
				@PathVariable("credential_id") Integer credentialId,
				@RequestBody @Valid TargetCredentialsResource credentialResource,
				final HttpServletResponse response)
	{
		SiteID siteID = new SiteID(siteId);

		try
		{
			// The stored credential is fetched only for its scope; all other fields of the rebuilt
			// credential come from the request body.
			Credential credential = m_scanCredentialService.getCredential(new CredentialID(credentialId));
			credential = m_credentialAssembler.toCredential(siteID, credential.getScope(), credentialResource);
			// The rebuilt credential is saved against this site only.
			m_scanCredentialService.updateCredentialForSite(credential, siteID);
		}
		catch (NoSuchCredentialException | CredentialValidationException | ScanCredentialsException | ScanConfigurationException
			| ScanCredentialServiceException e)
		{
			// Each of these five failures, including an unknown credential ID, ends in a 400 with
			// no body and the exception is not logged; other exceptions propagate out of the
			// method.
			response.setStatus(HttpStatus.BAD_REQUEST.value());
		}
	}

	/**
	 * Gets a credential.
	 *
	 * @param credentialId The credential id.
	 * @return The credential.
	 * @throws ScanCredentialServiceException
	 * @throws NoSuchCredentialException
	 */
	@ResponseStatus(HttpStatus.OK)
	@RequestMapping(value="/credentials/{credential_id}", method = { RequestMethod.GET, RequestMethod.HEAD })
	@ResponseBody
	public TargetCredentialsResource getCredentialResource(@PathVariable("credential_id") Integer credentialId,
														   HttpServletRequest request,
														   HttpServletResponse response)
		throws ScanCredentialServiceException, NoSuchCredentialException
	{
		// A missing credential is not caught here, unlike in updateCredential;
		// NoSuchCredentialException propagates out instead of producing a 400 in this method.
		Credential credential = m_scanCredentialService.getCredential(new CredentialID(credentialId));
		// Passes null as the assembler's first argument, together with the fetched credential and
		// the request.
		return m_targetCredentialsResourceAssembler.toResource(null, credential, request);
	}

	/**
	 * Init the binder to apply validation via interface via <i>@Valid</i> annotation.
	 *
	 * @param binder The binder.
	 */
	@InitBinder()
	protected void initBinder(WebDataBinder binder)
	{
		// Runs for every binder this controller creates, so each @Valid argument here is checked
		// by this validator, and a failure stops the request before the handler method runs.
		binder.setValidator(m_targetCredentialsResourceValidator);
	}
}
