package com.belbeno.nexpose.credentials.service;

import com.belbeno.auth.CredentialValidationException;
import com.belbeno.auth.ICredentials;
import com.belbeno.jess.credentials.ServiceCategory;
import com.belbeno.net.ISessionEndpoint;
import com.belbeno.net.InvalidAddressException;
import com.belbeno.nex.nsc.assessment.credential.CredentialID;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.system.paging.Page;
import com.belbeno.nex.system.paging.PageCriteria;
import com.belbeno.nexpose.credentials.Credential;
import com.belbeno.nexpose.credentials.CredentialSiteAssociations;
import com.belbeno.nexpose.credentials.ScanCredentialsException;
import com.belbeno.nexpose.credentials.repo.NoSuchCredentialException;
import com.belbeno.nexpose.credentials.reporting.SharedCredentialSynopsis;

import java.io.IOException;
import java.util.List;

/**
 * This interface describes the service for managing scan credentials.
 */
public interface IScanCredentialService
{
	/**
	 * Obtain a page of shared credential synopsis records. The synopsis records are simplified records
	 * with minimal information to allow obtaining the summary information for a page of credentials.
	 * @param pageCriteria The criteria of the page to obtain.
	 * @return The requested {@code Page} of synopsis records.
	 * @throws com.belbeno.nexpose.credentials.service.ScanCredentialServiceException
	 */
	public Page<SharedCredentialSynopsis> getSharedCredentialSynopsis(PageCriteria pageCriteria)
		throws ScanCredentialServiceException;
	/**
	 * 
	 * Obtain the full data object for the specified
	 * shared credential.
	 * @param credID The id of the shared credential.
	 * @return the shared credential {@code Credential} as a credential object.
	 * @throws com.belbeno.nexpose.credentials.repo.NoSuchCredentialException if the credentials were not found in the repository
	 * @throws com.belbeno.nexpose.credentials.service.ScanCredentialServiceException an unexpected exception occurred while obtaining the credential.
	 */
	public Credential getSharedCredential( CredentialID credID )
		throws ScanCredentialServiceException, NoSuchCredentialException;

	/** 
	 * Obtain the data for the specified credential id
	 * and site id.<br/>
	 * @param siteID The id of the site where the credential will be obtained.
	 * @param credID The id of the credential.
	 * @return The {@code Credential}.
	 * @throws com.belbeno.nexpose.credentials.service.ScanCredentialServiceException an unexpected exception occurred while obtaining the credential.
	 */
	public Credential getCredential( SiteID siteID, CredentialID credID )
		throws ScanCredentialServiceException;

	/**
	 * Obtain the sites associated with a credential.
	 * @param siteID The id of the site.
	 * @param credID The id of the credential.
	 * @return The credential site associations {@code CredentialSiteAssociations}
	 * @throws com.belbeno.nexpose.credentials.service.ScanCredentialServiceException
	 * an unexpected exception occurred while obtaining the data.
	 */
	public CredentialSiteAssociations getCredentialSites( SiteID siteID, CredentialID credID )
		throws ScanCredentialServiceException;

	/**
	 * Creates a new shared credential.
	 * @param newShareCredData The data of the credential that needs to be saved.
	 * @return The assigned credential identifier.
	 * @throws com.belbeno.nexpose.credentials.service.ScanCredentialServiceException
	 *             Indicates that an error occurred while attempting to save the
	 *             data.
	 * @throws com.belbeno.auth.CredentialValidationException The credential information is not valid.
	 */
	public CredentialID createSharedCredential( Credential newShareCredData )
		throws ScanCredentialServiceException, CredentialValidationException;

	/**
	 * Creates a new site-specific credential.
	 * @param newSiteCredData The data of the new credential.
	 * @param siteID The id of the site for which the credential will be created.
	 * @return The assigned credential identifier.
	 * @throws com.belbeno.nexpose.credentials.service.ScanCredentialServiceException
	 *             Indicates that an error occurred while attempting to save the
	 *             data.
	 * @throws com.belbeno.auth.CredentialValidationException The credential information is not valid.
	 */
	public CredentialID createSiteCredential( Credential newSiteCredData, SiteID siteID )
		throws ScanCredentialServiceException, CredentialValidationException;

	/**
	 * Obtain the credentials for a site
	 * @param siteID the site identifier for which credentials must be obtained.
	 * @return The credentials.
	 * @throws com.belbeno.nexpose.credentials.service.ScanCredentialServiceException an unexpected exception occurred while obtaining the data.
	 */
	public List<Credential> getAllCredentialsForSite( SiteID siteID )
		throws ScanCredentialServiceException;

	/**
	 * Updates an existing site-specific credential.
	 *
	 * @param siteCredential The updated data.
	 * @param siteID The id of the site.
	 * @throws com.belbeno.nexpose.credentials.service.ScanCredentialServiceException
	 * Indicates that an error occurred while attempting to save the data.
	 * @throws com.belbeno.nexpose.credentials.repo.NoSuchCredentialException   The
	 *             specified credential record does not exist.
	 * @throws com.belbeno.auth.CredentialValidationException The credential information is not valid.
	 */
	public void updateCredentialForSite( Credential siteCredential, SiteID siteID )
		throws ScanCredentialServiceException,NoSuchCredentialException,CredentialValidationException;
	/**
	 * Updates the shared credential
	 * @param sharedCredData The updated data.
	 * @return The id of the shared credential.
	 * @throws com.belbeno.nexpose.credentials.service.ScanCredentialServiceException an unexpected exception occurred while saving the new data.
	 * @throws com.belbeno.nexpose.credentials.repo.NoSuchCredentialException cannot find the shared credential in the repository
	 * @throws com.belbeno.auth.CredentialValidationException The credential information is not valid.
	 */
	public CredentialID updateSharedCredential( Credential sharedCredData )
		throws ScanCredentialServiceException, NoSuchCredentialException,CredentialValidationException;

	/**
	 * Deletes the specified shared credential. This action will remove the shared credential
	 * from all the sites. 
	 * @param credID the id of the shared credential to be deleted.
	 * @throws com.belbeno.nexpose.credentials.service.ScanCredentialServiceException error while deleting the shared credential.
	 * @throws com.belbeno.nexpose.credentials.repo.NoSuchCredentialException cannot find the credentials in the repository
	 */
	public void deleteSharedCredentials( CredentialID credID )
		throws ScanCredentialServiceException, NoSuchCredentialException;

	/**
	 * deletes the site-specific credential
	 * @param credID The id of the credential to be deleted.
	 * @param siteID The id of the site for which the credential is associated.
	 * @throws com.belbeno.nexpose.credentials.repo.NoSuchCredentialException cannot find the credentials in the repository
	 * @throws com.belbeno.nexpose.credentials.service.ScanCredentialServiceException unexpected exception while deleting the credential.
	 */
	public void deleteSiteCredential( CredentialID credID, SiteID siteID )
		throws ScanCredentialServiceException, NoSuchCredentialException;

	/**
	 * Obtain the credential data.
	 * @param credID The id of the credential.
	 * @return The corresponding credential object.
	 * @throws com.belbeno.nexpose.credentials.repo.NoSuchCredentialException cannot find the credentials in the repository
	 * @throws com.belbeno.nexpose.credentials.service.ScanCredentialServiceException an unexpected exception occurred while obtaining the data.
	 */
	public Credential getCredential(CredentialID credID)
		throws ScanCredentialServiceException, NoSuchCredentialException;

	/**
	 * Obtain ICredentials for the specified service
	 * @param credInfo Information about the credentials
	 * @return the ICredentials object
	 * @throws com.belbeno.nexpose.credentials.ScanCredentialsException
	 * @throws com.belbeno.nexpose.credentials.service.ScanCredentialServiceException
	 * @throws java.io.IOException
	 */
	public ICredentials getCredentials( CredentialInfo credInfo )
			throws ScanCredentialsException, ScanCredentialServiceException, IOException;


	/**
	 * Obtain a session endpoint for the specified service,
	 * for example SSH.
	 * @param credInfo Information about the credentials
	 * @return the session endpoint
	 * @throws ScanCredentialsException
	 * @throws com.belbeno.nexpose.credentials.service.ScanCredentialServiceException
	 * @throws InvalidAddressException
	 */
	public ISessionEndpoint getEndpoint( CredentialInfo credInfo )
			throws ScanCredentialsException, ScanCredentialServiceException, InvalidAddressException;


	/**
	 * Validates user has Site: Test Site Credentials
	 * @param id The id of the site.
	 * @return true if Site: Test site credentials User Right is found.
	 */
	public boolean hasTestSiteCredentialPrivilege( SiteID id );

	/**
	 * Obtain the ServiceCategory
	 * @param service The name of the service.
	 * @return the service category object.
	 * @throws ScanCredentialsException
	 */
	public ServiceCategory getService( String service ) throws ScanCredentialsException;
	
	/**
	 * Adds the specified global credential to a site.
	 * @param credID The id of the shared credential to add to the site.
	 * @param siteID The id of the site where the credential will be added.
	 * @return The id of the credential on the site.
	 * @throws com.belbeno.nexpose.credentials.service.ScanCredentialServiceException
	 * error adding the shared credential into the site.
	 */
	public CredentialID addGlobalCredentialToSite(CredentialID credID, SiteID siteID)
                  throws ScanCredentialServiceException;
    
    /**
     * Removes the specified global credential from the site's list of credentials.
     * @param credID The id of the shared credential to remove from the site.
     * @param siteID The id of the site from which the credential will be removed.
     * @return The id of the credential in the site.
     * @throws com.belbeno.nexpose.credentials.service.ScanCredentialServiceException
     * error removing the shared credential from the site.
     */
    public CredentialID removeGlobalCredentialFromSite(CredentialID credID, SiteID siteID)
      throws ScanCredentialServiceException;
}
