/*
 * Manages scan credentials on top of a credential repository. Shared (multi-site) and
 * site-specific credentials are created, read, updated, deleted and linked to sites, and raw form
 * input is turned into connection credentials and endpoints for login tests. Most reads that
 * return a Credential go through sanitizeSecretFields, which drops account fields flagged SECRET.
 * Every credential update goes through synchronizeSecretFields, which puts stored secrets back for
 * fields the caller left out, so a sanitized credential can be edited and saved without losing its
 * passwords. Site memberships are always written after the credential record itself.
 */
package com.belbeno.nexpose.credentials.service;

import com.belbeno.auth.ChainableCredentials;
import com.belbeno.auth.CredentialValidationException;
import com.belbeno.auth.IChainableCredentials;
import com.belbeno.auth.ICredentials;
import com.belbeno.auth.UserCredentials;
import com.belbeno.jess.credentials.ServiceCategory;
import com.belbeno.multitenant.user.UserID;
import com.belbeno.net.IAddress;
import com.belbeno.net.ISessionEndpoint;
import com.belbeno.net.InvalidAddressException;
import com.belbeno.net.NetUtils;
import com.belbeno.net.NetworkNode;
import com.belbeno.net.SessionEndpoint;
import com.belbeno.net.snmp.SNMPv3AuthenticationType;
import com.belbeno.net.snmp.SNMPv3PrivacyType;
import com.belbeno.net.snmp.SNMPv3UserCredentials;
import com.belbeno.net.ssh.SSHPublicKeyCredentials;
import com.belbeno.net.ssh.SSHUtils;
import com.belbeno.nex.domain.privilege.UserPrivilegeRepository;
import com.belbeno.nex.nsc.assessment.credential.CredentialID;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.system.paging.Page;
import com.belbeno.nex.system.paging.PageCriteria;
import com.belbeno.nex.system.rbac.privilege.Privilege;
import com.belbeno.nex.system.rbac.privilege.PrivilegeException;
import com.belbeno.nex.system.rbac.privilege.Privileges;
import com.belbeno.nex.system.rbac.privilege.aop.RequiresPrivilege;
import com.belbeno.nex.system.user.IRequestUserProvider;
import com.belbeno.nexpose.credentials.Credential;
import com.belbeno.nexpose.credentials.CredentialScope;
import com.belbeno.nexpose.credentials.CredentialSiteAssociations;
import com.belbeno.nexpose.credentials.ScanCredentialsException;
import com.belbeno.nexpose.credentials.account.Account;
import com.belbeno.nexpose.credentials.account.AccountField;
import com.belbeno.nexpose.credentials.account.AccountResolverFacade;
import com.belbeno.nexpose.credentials.account.FieldProperty;
import com.belbeno.nexpose.credentials.account.IAccount;
import com.belbeno.nexpose.credentials.account.NoSuchResolverException;
import com.belbeno.nexpose.credentials.repo.NoSuchCredentialException;
import com.belbeno.nexpose.credentials.repo.ScanCredentialRepository;
import com.belbeno.nexpose.credentials.repo.ScanCredentialRepositoryException;
import com.belbeno.nexpose.credentials.reporting.SharedCredentialSynopsis;
import com.belbeno.nexpose.site.SiteService;

import java.io.IOException;
import java.io.StringReader;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ScanCredentialService implements IScanCredentialService {
	/**
	 * Current request user, read only by the privilege checks in getCredentialSites and
	 * hasTestSiteCredentialPrivilege.
	 */
	private IRequestUserProvider m_userProvider;
	/**
	 * Source of global and per-site privileges for the request user, consulted by the same two
	 * methods.
	 */
	private UserPrivilegeRepository m_userPrivilegeRepository;
	/**
	 * Used only to list every site ID when a shared credential is created with
	 * ALL_SITES_ENABLED_DEFAULT scope.
	 */
	private SiteService m_siteService;
	/**
	 * Backing store for all credential and site-membership reads and writes; every public
	 * operation here delegates to it.
	 */
	private ScanCredentialRepository m_credentialRepo;
	/**
	 * Maps an account type to a resolver that describes its fields, so the sanitize and
	 * synchronize steps can tell which fields are SECRET.
	 */
	private AccountResolverFacade m_accountResolverFacade;
	
	/**
	 * Unlike the three setters below, this one and the user-provider setter accept null; the
	 * privilege methods would then fail when they dereference the field.
	 */
	public void setUserPrivilegeRepository(final UserPrivilegeRepository userPrivilegeRepository) {
        m_userPrivilegeRepository = userPrivilegeRepository;
    }
	public void setRequestUserProvider(final IRequestUserProvider userProvider) {
        m_userProvider = userProvider;
    }
	
	/**
	 * Fails fast on null, because the service methods use these collaborators without their own
	 * null checks.
	 */
	public void setSiteService(final SiteService service) {
		m_siteService = Objects.requireNonNull(service, "The site service must not be null");
	}
	public void setScanCredentialRepository(final ScanCredentialRepository repository) {
		m_credentialRepo = Objects.requireNonNull(repository, "The credential repository must not be null");
	}
	public void setAccountResolverFacade(final AccountResolverFacade facade) {
		m_accountResolverFacade = Objects.requireNonNull(facade, "The account resolver facade must not be null");
	}
	
	/**
	 * Returns the repository page as is and only converts the repository exception into the
	 * service exception type.
	 */
	@Override
	@RequiresPrivilege(Privilege.GLOBAL_MANAGE_SITES)
	public Page<SharedCredentialSynopsis> getSharedCredentialSynopsis(final PageCriteria criteria) 
			throws ScanCredentialServiceException {
		try {
			return m_credentialRepo.getSharedCredentialSynopsis(criteria);
		}
		catch(ScanCredentialRepositoryException e) {
			throw new ScanCredentialServiceException("Could not retrieve shared credentials", e);
		}
	}

	@Override
	@RequiresPrivilege(Privilege.GLOBAL_MANAGE_SITES)
	public Credential getSharedCredential(CredentialID id) throws ScanCredentialServiceException, NoSuchCredentialException {
		// The null check runs before the repository call, so a null ID is reported as an argument
		// error rather than as a repository failure.
		if( id == null ) {
			throw new IllegalArgumentException("The credential ID must not be null");
		}
		try {
			Credential credential = m_credentialRepo.getCredential(id);
			// The scope check comes after the load, so a site-specific ID yields
			// IllegalArgumentException, while an unknown ID yields the repository's
			// NoSuchCredentialException.
			if( credential.getScope() == CredentialScope.SITE_SPECIFIC ) {
				throw new IllegalArgumentException("The credential with id \""+id+"\" is not multi-site.");
			}
			// Callers receive a new Credential without SECRET field values; the stored record is
			// not changed.
			return sanitizeSecretFields(credential);
		}
		catch(ScanCredentialRepositoryException e) {
			throw new ScanCredentialServiceException("A repository error occurred while attempting to retreive credential ID "+id, e);
		}
	}
	
	/**
	 * Same as getSharedCredential but with no scope restriction and no privilege annotation, so it
	 * returns sanitized site-specific credentials too.
	 */
	@Override
	public Credential getCredential(final CredentialID id) throws ScanCredentialServiceException, NoSuchCredentialException {
		if( id == null ) {
			throw new IllegalArgumentException("The credential ID must not be null");
		}
		try {
			Credential credential = m_credentialRepo.getCredential(id);
			return sanitizeSecretFields(credential);
		}
		catch(ScanCredentialRepositoryException e) {
			throw new ScanCredentialServiceException("A repository error occurred while attempting to retreive credential ID "+id,e); 
		}
	}
	
	/**
	 * Unlike getCredential, this returns the repository's object without passing it through
	 * sanitizeSecretFields and without wrapping repository exceptions.
	 */
	@RequiresPrivilege(Privilege.GLOBAL_MANAGE_SITES)
	public Credential getCredentialFromID(CredentialID id) {
		if( id == null ) {
			throw new IllegalArgumentException("The credential ID must not be null");
		}
		return m_credentialRepo.getCredentialFromID(id);
	}

	@Override
	public Credential getCredential(final SiteID id, final CredentialID credentialId) 
			throws ScanCredentialServiceException {
		Objects.requireNonNull(id, "The site ID parameter cannot be null");
		Objects.requireNonNull(credentialId, "The credential ID must not be null");
		
		try {
			// The repository looks the credential up by both site and credential ID, and the
			// result is sanitized before it is returned.
			return sanitizeSecretFields(m_credentialRepo.getCredential(id, credentialId));
		}
		catch(ScanCredentialRepositoryException e) {
			throw new ScanCredentialServiceException("A repository error occurred while attempting to retreive credential ID "+credentialId,e);
		}
	}

	@Override
	public CredentialSiteAssociations getCredentialSites(final SiteID id, final CredentialID credentialId) 
			throws ScanCredentialServiceException {
		Objects.requireNonNull(id, "The site ID parameter cannot be null");
		
		// An existing site requires the user to have view privilege on it; a site that
		// SiteID.isNew reports as new skips the check, since no privileges can exist for it yet.
		if (!SiteID.isNew(id.getID())) {
			UserID userId = m_userProvider.getUser().getID();
			if (!m_userPrivilegeRepository.getSitePrivileges(userId, id).canViewSite()) {
				throw new PrivilegeException("User " + userId.getID() + " does not have any privileges to site " + id.getID());
			}
		}
		
		try {
			return m_credentialRepo.getCredentialSites(id, credentialId);
		}
		catch(ScanCredentialRepositoryException e) {
			throw new ScanCredentialServiceException("A repository error occurred while attempting to retreive credential ID "+credentialId,e);
		}
	}

	@Override
	@Transactional(rollbackFor = {ScanCredentialServiceException.class, CredentialValidationException.class})
	@RequiresPrivilege(Privilege.GLOBAL_MANAGE_SITES)
	public CredentialID createSharedCredential(final Credential credential) 
			throws ScanCredentialServiceException, 
			CredentialValidationException {
		if( credential == null ) {
			throw new IllegalArgumentException("The credential must not be null");
		}
		// Only SHARED-style scopes are accepted here; site-specific credentials must go through
		// createSiteCredential.
		if( credential.getScope() == CredentialScope.SITE_SPECIFIC ) {
			throw new IllegalArgumentException("The credential with id \""+credential.getID()+"\" is not multi-site.");
		}
		try {
			// The record is created first because updateSiteMembership needs the generated ID; the
			// transaction rolls back the new record if the membership write fails with a service
			// or validation exception.
			CredentialID id = m_credentialRepo.createCredential(credential);
			// With ALL_SITES_ENABLED_DEFAULT, the caller's site list is ignored and every existing
			// site is enabled. For example, if sites 1, 2 and 3 exist, all three become enabled
			// associations; any other scope keeps the caller's associations.
			CredentialSiteAssociations assocs = credential.getScope() == CredentialScope.ALL_SITES_ENABLED_DEFAULT ?
					CredentialSiteAssociations.createWithEnabled(m_siteService.getSiteIDs()) :
						credential.getSites();
			m_credentialRepo.updateSiteMembership(id, assocs);
			return id;
		}
		catch(ScanCredentialRepositoryException e) {
			throw new ScanCredentialServiceException("A repository error occurred while attempting to create a shared credential",e);
		}
	}

	/**
	 * Not transactional, so if updateSiteMembership fails, the credential created just before it
	 * stays in the repository.
	 */
	@Override
	public CredentialID createSiteCredential(final Credential credential, final SiteID id) 
			throws ScanCredentialServiceException,
			CredentialValidationException {
		if( credential == null ) {
			throw new IllegalArgumentException("The credentials must not be null");
		}
		if( credential.getScope() != CredentialScope.SITE_SPECIFIC ) {
			throw new IllegalArgumentException("Only a site-specific credential is allowed");
		}
		// The associations are cloned, so clearing and rewriting them below leaves the caller's
		// credential untouched.
		CredentialSiteAssociations assocs = (CredentialSiteAssociations)credential.getSites().clone();
		SiteID[] enabled = assocs.getEnabledSites();
		SiteID[] disabled = assocs.getDisabledSites();
		// Exactly one association must be present, whether enabled or disabled. For example,
		// enabled={4} with disabled={} passes, while enabled={4,7} or two empty arrays are
		// rejected.
		if( enabled.length + disabled.length != 1 ) {
			throw new IllegalArgumentException("A site credential must be assiged to one and only one site");
		}
		// Only the enabled or disabled state of the single association is kept; the site it named
		// is replaced by the id argument. For example, disabled={4} with id 9 becomes
		// disabled={9}.
		boolean wasDisabled = disabled.length == 1;
		assocs.clearAllAssociations();
		if( wasDisabled ) {
			assocs.disableSite(id);
		}
		else {
			assocs.enableSite(id);
		}
		
		try {
			CredentialID cid = m_credentialRepo.createCredential(credential);
			m_credentialRepo.updateSiteMembership(cid, assocs);
			return cid;
		}
		catch(ScanCredentialRepositoryException e) {
			throw new ScanCredentialServiceException("A repository error occurred while attempting to create a site credential", e);
		}
	}

	/**
	 * Follows the same association rules as createSiteCredential, but the record is written
	 * through the repository's convertPreSchemaVersion90Credential instead of createCredential.
	 */
	public CredentialID convertPreSchemaVersion90SiteCredential(final Credential credential, final SiteID id) 
			throws ScanCredentialServiceException,
			CredentialValidationException {
		if( credential == null ) {
			throw new IllegalArgumentException("The credentials must not be null");
		}
		if( credential.getScope() != CredentialScope.SITE_SPECIFIC ) {
			throw new IllegalArgumentException("Only a site-specific credential is allowed");
		}
		CredentialSiteAssociations assocs = (CredentialSiteAssociations)credential.getSites().clone();
		SiteID[] enabled = assocs.getEnabledSites();
		SiteID[] disabled = assocs.getDisabledSites();
		if( enabled.length + disabled.length != 1 ) {
			throw new IllegalArgumentException("A site credential must be assiged to one and only one site");
		}
		boolean wasDisabled = disabled.length == 1;
		assocs.clearAllAssociations();
		if( wasDisabled ) {
			assocs.disableSite(id);
		}
		else {
			assocs.enableSite(id);
		}
		
		try {
			CredentialID cid = m_credentialRepo.convertPreSchemaVersion90Credential(credential);
			m_credentialRepo.updateSiteMembership(cid, assocs);
			return cid;
		}
		catch(ScanCredentialRepositoryException e) {
			throw new ScanCredentialServiceException("A repository error occurred while attempting to create a site credential", e);
		}
	}
	
	@Override
	public List<Credential> getAllCredentialsForSite(final SiteID id) 
			throws ScanCredentialServiceException {
		if( id == null ) {
			throw new IllegalArgumentException("The site ID must not be null");
		}
		try {
			// Every credential linked to the site, shared or site-specific, is sanitized one by
			// one; a field that cannot be resolved aborts the whole list with a service exception.
			List<Credential> results = m_credentialRepo.getCredentials(id);
			List<Credential> sanitized = new ArrayList<>();
			for(Credential credential : results) {
				sanitized.add(sanitizeSecretFields(credential));
			}
			return sanitized;
		}
		catch(ScanCredentialRepositoryException e) {
			throw new ScanCredentialServiceException("Could not retrieve credentials for site ID "+id, e);
		}
	}
	
	@Override
	public void updateCredentialForSite(final Credential credential, final SiteID id) 
			throws ScanCredentialServiceException,
			NoSuchCredentialException,
			CredentialValidationException {
		if( credential == null ) {
			throw new IllegalArgumentException("The credential must not be null");
		}
		// The credential's own ID selects the stored record; the id argument only chooses which
		// site membership gets rewritten.
		CredentialID credentialId = credential.getID();
		try {
			CredentialSiteAssociations assocs = (CredentialSiteAssociations)credential.getSites().clone();
			SiteID[] enabled = assocs.getEnabledSites();
			SiteID[] disabled = assocs.getDisabledSites();
			// The stored copy is loaded first, so its scope decides the path and its secrets can
			// fill in fields the caller omitted.
			Credential existingCredential = m_credentialRepo.getCredential(credentialId);
			if( existingCredential.getScope() == CredentialScope.SITE_SPECIFIC ) {
				if( enabled.length + disabled.length != 1 ) {
					throw new IllegalArgumentException("A site credential must be assiged to one and only one site");
				}
				if(!assocs.hasDisabledEntry(id) && !assocs.hasEnabledEntry(id)) {
					throw new IllegalArgumentException("The credential configuration is not assigned the requested site ID ("+id+")");
				}
				// Only a site-specific credential has its record updated; for a shared credential,
				// this method changes only its membership for the given site.
				m_credentialRepo.updateCredential(synchronizeSecretFields(existingCredential,credential));
			}
			// When the caller's associations do not mention the site at all, which only a shared
			// credential can reach, the site is treated as enabled.
			boolean wasDisabled = assocs.hasDisabledEntry(id);
			assocs.clearAllAssociations();
			if( wasDisabled ) {
				assocs.disableSite(id);
			}
			else {
				assocs.enableSite(id);
			}
			// The old row for this one site is deleted first, and then the single rebuilt
			// association is written, so memberships of other sites are left alone.
			m_credentialRepo.deleteSiteMembershipForSite(credentialId, id);
			m_credentialRepo.updateSiteMembership(credentialId, assocs);
		}
		catch(ScanCredentialRepositoryException e) {
			throw new ScanCredentialServiceException("Could not update site credential with id "+credentialId,e);
		}
	}
	
	@Override
	@Transactional(rollbackFor = {ScanCredentialServiceException.class, NoSuchCredentialException.class, CredentialValidationException.class})
	@RequiresPrivilege(Privilege.GLOBAL_MANAGE_SITES)
	public CredentialID updateSharedCredential(final Credential credential) 
			throws ScanCredentialServiceException, 
			NoSuchCredentialException,
			CredentialValidationException {
		if( credential == null ) {
			throw new IllegalArgumentException("The credential must not be null");
		}
		CredentialID id = credential.getID();
		try {
			// The stored copy decides the scope check and supplies secret values that are missing
			// from the sanitized input.
			Credential existingCredential = m_credentialRepo.getCredential(id);
			if( existingCredential.getScope() == CredentialScope.SITE_SPECIFIC ) {
				throw new IllegalArgumentException("The scope was specified as site-specific and must be multi-site for credential id "+id);
			}
			m_credentialRepo.updateCredential(synchronizeSecretFields(existingCredential,credential));
			// All existing memberships are removed, and then the caller's association set is
			// written, so the update replaces the full site list rather than merging into it.
			m_credentialRepo.deleteSiteMembership(id);
			m_credentialRepo.updateSiteMembership(id, credential.getSites());
			return id;
		}
		catch(ScanCredentialRepositoryException e) {
			throw new ScanCredentialServiceException("A repository error occurred while attempting to update a shared credential",e);
		}
	}
	
	@Override
	@Transactional(rollbackFor = {ScanCredentialServiceException.class, NoSuchCredentialException.class})
	@RequiresPrivilege(Privilege.GLOBAL_MANAGE_SITES)
	public void deleteSharedCredentials(final CredentialID id) 
			throws ScanCredentialServiceException, 
			NoSuchCredentialException {
		if( id == null ) {
			throw new IllegalArgumentException("The credential ID must not be null");
		}
		try {
			// Deletes by ID only, with no scope check, unlike deleteSiteCredential.
			m_credentialRepo.deleteCredential(id);
		}
		catch(ScanCredentialRepositoryException e) {
			throw new ScanCredentialServiceException("A repository error occurred while attempting to remove credential ID "+id,e);
		}
	}
	
	@Override
	public void deleteSiteCredential(final CredentialID id, final SiteID siteId)
			throws ScanCredentialServiceException,
			NoSuchCredentialException {
		if( id == null ) {
			throw new IllegalArgumentException("The credential ID must not be null");
		}
		try {
			// The credential is loaded so that its scope and membership can be verified before
			// anything is deleted.
			Credential cred = m_credentialRepo.getCredential(id);
			if( cred.getScope() != CredentialScope.SITE_SPECIFIC ) {
				throw new IllegalArgumentException("Cannot delete a multi-site credential");
			}
			CredentialSiteAssociations sites = cred.getSites();
			// The credential must already be associated with siteId, either enabled or disabled;
			// otherwise nothing is deleted.
			if( sites == null || (!sites.hasEnabledEntry(siteId) && !sites.hasDisabledEntry(siteId)) ) {
				throw new IllegalArgumentException("The credential with id \""+id+"\" is not assigned the requested site ID ("+siteId+")");
			}
			// The whole credential record is deleted, not only its site membership, because a
			// site-specific credential belongs to just that one site.
			m_credentialRepo.deleteCredential(id);
		}
		catch(ScanCredentialRepositoryException e) {
			throw new ScanCredentialServiceException("A repository error occurred while attempting to remove credential ID "+id,e);
		}
	}

	@RequiresPrivilege(Privilege.GLOBAL_MANAGE_SITES)
	public List<Credential> getAllCredentials() {
		// Returns the repository list unsanitized.
		return m_credentialRepo.getAllCredentials();
	}
	
	public Credential sanitizeSecretFields(final Credential credential) 
			throws ScanCredentialServiceException {
		IAccount account = credential.getAccount();
		// A credential without an account has no secrets to strip, so the same instance is
		// returned.
		if( account == null ) {
			return credential;
		}
		
		String type = credential.getAccountType();
		Account sanitAccount = new Account(type);
		// Each field name is resolved through the resolver for the credential's account type; a
		// name the resolver does not know aborts with a service exception rather than being
		// skipped.
		for(String fieldName : account.getFieldNames()) {
			final AccountField field;
			try {
				field = m_accountResolverFacade.getResolver(type).getAccountField(fieldName);
			} catch (com.belbeno.nexpose.credentials.account.NoSuchFieldException | NoSuchResolverException e) {
				throw new ScanCredentialServiceException("Could not resolve account field: " + fieldName, e);
			}
			// SECRET fields are left out entirely, not blanked. For example, an account with
			// username and a SECRET password yields an account holding only username.
			if(field.hasProperty(FieldProperty.SECRET)) {
				continue;
			}
			sanitAccount.setFieldValue(field, account.getFieldValue(fieldName));
		}
		// A new Credential is built that keeps every other property and swaps in the reduced
		// account.
		return new Credential(credential.getID(), 
				credential.getRestriction(),
				credential.getServices(),
				credential.getScope(), 
				credential.getName(), 
				credential.getDescription(), 
				credential.getAccountType(), 
				sanitAccount, 
				credential.getSites());
	}
	
	/**
	 * Replaces any secret fields that exist on the updatee credential but do not exist on the synchronizing credential with 
	 * secret values from the updatee.
	 * 
	 * @param updatee The credential that has appropriate secret field values for secret fields that do not exist in the synchronizing credential
	 * @param synchronizing The credential whose non-secret field values will be synchronized with the updatee credential
	 * @returns A credential with the values from synchronizing with new secret field values from updatee if applicable
	 * @throws IllegalArgumentException If any credential is null
	 */
	public Credential synchronizeSecretFields(final Credential updatee, final Credential synchronizing)
			throws ScanCredentialServiceException {
		if( updatee == null ) {
			throw new IllegalArgumentException("The updatee credential must not be null");
		}
		if( synchronizing == null ) {
			throw new IllegalArgumentException("The synchornizing credential must not be null");
		}
		
		IAccount updateeAccount = updatee.getAccount();
		if(updateeAccount == null) {
			// If the stored credential has no account, there are no secrets to restore, and the
			// caller's credential is returned unchanged.
			return synchronizing;
		}
		String type = synchronizing.getAccountType();
		Account acc;
		// The result account starts from the incoming values, or empty if the incoming credential
		// has none, so incoming values always win over stored ones.
		if(synchronizing.getAccount() == null) {
			acc = new Account(type);
		} else {
			acc = new Account(synchronizing.getAccount());
		}
		for(String fieldName : updateeAccount.getFieldNames()) {
			final AccountField field;
			try {
				// Fields are resolved against the stored credential's account type, because the
				// names being iterated come from the stored account.
				field = m_accountResolverFacade.getResolver(updatee.getAccountType()).getAccountField(fieldName);
			} catch (com.belbeno.nexpose.credentials.account.NoSuchFieldException | NoSuchResolverException e) {
				throw new ScanCredentialServiceException("Could not resolve account field: " + fieldName, e);
			}
			// A stored secret is copied only when the incoming account lacks that field. For
			// example, stored {username, password} plus incoming {username} gives {incoming
			// username, stored password}, while an incoming password replaces the stored one.
			if(field.hasProperty(FieldProperty.SECRET) && !acc.hasField(fieldName)) {
				acc.setFieldValue(fieldName, updateeAccount.getFieldValue(fieldName));
			}
		}
		return new Credential(synchronizing.getID(), 
				synchronizing.getRestriction(),
				synchronizing.getServices(),
				synchronizing.getScope(), 
				synchronizing.getName(), 
				synchronizing.getDescription(), 
				synchronizing.getAccountType(), 
				acc,
				synchronizing.getSites());
	}
	
	public enum ResponseType {JSON, XML};
	
	@Override
	public ICredentials getCredentials(CredentialInfo credentialInfo) throws
	ScanCredentialsException, ScanCredentialServiceException, IOException 
	{
		// getService throws ScanCredentialsException for an unknown service name before any other
		// field is read.
		ServiceCategory service = this.getService(credentialInfo.getService());
		int siteID = credentialInfo.getSiteID();
		siteID = siteID == 0 ? -1: siteID;
		ICredentials credential = null;

		// The type name, not the enum constant, selects how the credential object is built;
		// ssh-key and snmpv3 get dedicated types, and everything else becomes user/password
		// credentials.
		String strType = service.getTypeName();
		if (strType == null)
		{
			throw new ScanCredentialServiceException("Missing service.");
		}
		else if (strType.equalsIgnoreCase("ssh-key"))
		{
			String userName = credentialInfo.getUserName();
			String password = credentialInfo.getPassword();
			String pemkey = credentialInfo.getPemkey();

			if (pemkey != null)
			{
				// The key is trimmed first, so input made only of whitespace is rejected as
				// missing, the same as null.
				pemkey = pemkey.trim();
			}
			if (pemkey == null || pemkey.isEmpty())
			{
				throw new ScanCredentialServiceException("credential.sshPubKeyKeyRequired");
			}

			// The password is handed to the PEM reader together with the key text, and the
			// resulting key pair is paired with the user name.
			KeyPair keyPair = SSHUtils.readPEMKeyPair(new StringReader(pemkey), password);
			credential = new SSHPublicKeyCredentials(userName, keyPair);
		}
		else if (strType.equalsIgnoreCase("snmpv3"))
		{
			String userName = credentialInfo.getUserName();
			String password = credentialInfo.getPassword();
			String authType = credentialInfo.getSnmpv3AuthType();
			String privType = credentialInfo.getSnmpv3PrivType();
			String pw = credentialInfo.getSnmpv3PrivPassword();

			// Enum valueOf is case-sensitive, so the input is upper-cased first. A name matching
			// no constant raises IllegalArgumentException, and a null type raises
			// NullPointerException.
			SNMPv3AuthenticationType auth = SNMPv3AuthenticationType.valueOf(authType.toUpperCase());
			SNMPv3PrivacyType priv = SNMPv3PrivacyType.valueOf(privType.toUpperCase());
			credential = new SNMPv3UserCredentials(userName, password, pw, auth, priv);
		}
		else
		{
			String domain = credentialInfo.getDomain();
			String userName = credentialInfo.getUserName();
			String password = credentialInfo.getPassword();
			String database = credentialInfo.getDatabase();

			if (ServiceCategory.SYBASE.getTypeName().equals(strType) || ServiceCategory.TDS.getTypeName().equals(strType)) // SYBASE && MSSQL
			{
				// For these two types, a domain is folded into the login name. For example, domain
				// CORP and user scanner give CORP\scanner, and the database value is used as
				// given.
				if (domain != null && !domain.isEmpty())
					userName = domain+"\\"+userName;
			}
			else
			{
				// For the other types, a missing database falls back to the domain value, so the
				// domain field can carry the database name.
				if (database == null || database.isEmpty())
					database = domain;
			}
			credential = new UserCredentials(userName, password, database);
		}

		// Both SSH variants get a chained credential for privilege elevation, built from the
		// elevation user, password and type, even when those values are empty.
		if (strType.equalsIgnoreCase("ssh-key") || strType.equalsIgnoreCase("ssh"))
		{
			String escalationUserName = credentialInfo.getPrivilegeElevationUserName();
			String escalationPassword = credentialInfo.getPrivilegeElevationPassword();
			String type = credentialInfo.getPrivilegeElevationType();
			ChainableCredentials chainedCredentials = new ChainableCredentials(escalationUserName, escalationPassword, type);
			((IChainableCredentials) credential).chainCredential(chainedCredentials);
		}
		return credential;
	}
	
	@Override
	public CredentialID addGlobalCredentialToSite(final CredentialID credentialId, final SiteID siteId) 
			throws ScanCredentialServiceException {
		try {
			// getCredential returns a sanitized copy; the secrets it lacks are restored by
			// synchronizeSecretFields inside updateSharedCredential, so re-saving it keeps the
			// stored passwords.
			Credential credential = this.getCredential(credentialId);
			CredentialSiteAssociations assocs = (CredentialSiteAssociations)credential.getSites().clone();
			// The clone is modified, so the loaded credential's associations stay as they were
			// until the full set is written back.
			assocs.enableSite(siteId);
			Credential updated = new Credential(
					credentialId, 
					credential.getRestriction(),
					credential.getServices(),
					credential.getScope(), 
					credential.getName(), 
					credential.getDescription(), 
					credential.getAccountType(), 
					credential.getAccount(), 
					assocs);
			this.updateSharedCredential(updated);
			return credentialId;
		}
		catch(NoSuchCredentialException | ScanCredentialServiceException | CredentialValidationException e) {
			throw new ScanCredentialServiceException("Could not enable site credential with id "+credentialId,e);
		}
	}
	
	@Override
	public CredentialID removeGlobalCredentialFromSite(final CredentialID credentialId, final SiteID siteId)
			throws ScanCredentialServiceException {
		try {
			Credential credential = this.getCredential(credentialId);
			CredentialSiteAssociations assocs = (CredentialSiteAssociations)credential.getSites().clone();
			// The site's entry is removed outright rather than disabled, so after the update the
			// credential has no association with that site.
			assocs.removeSite(siteId);
			Credential updated = new Credential(
					credentialId, 
					credential.getRestriction(),
					credential.getServices(),
					credential.getScope(), 
					credential.getName(), 
					credential.getDescription(), 
					credential.getAccountType(), 
					credential.getAccount(), 
					assocs);
			this.updateSharedCredential(updated);
			return credentialId;
		}
		catch(NoSuchCredentialException | ScanCredentialServiceException | CredentialValidationException e) {
			throw new ScanCredentialServiceException("Could not disable site credential with id "+credentialId,e);
		}
	}
	
	@Override
	public ISessionEndpoint getEndpoint(CredentialInfo credentialInfo) throws ScanCredentialsException, ScanCredentialServiceException, InvalidAddressException
	{
		SessionEndpoint endpoint = null;
		String dev = credentialInfo.getDev();

		// A port of 0 means none was given, and it is replaced by the service's default port. For
		// example, port 0 with the ssh service takes SSH's default.
		int port = credentialInfo.getPort();
		ServiceCategory service = this.getService(credentialInfo.getService());
		if (port == 0)
		{
			port = service.getDefaultPort();
		}

		// The service is resolved before this check, so an unknown service is reported ahead of a
		// missing device.
		if (dev == null || dev.length() == 0)
		{
			throw new ScanCredentialServiceException("credential.loginCredTestDeviceRequired");
		}
		else
		{
			// If the device string cannot be parsed into an address, no exception is thrown and
			// the method returns null.
			IAddress address = NetUtils.parseAddress(1, dev);
			if (address != null)
			{
				endpoint = new SessionEndpoint(new NetworkNode(address), port);
			}
		}
		return endpoint;
	}
	
	@Override
	public boolean hasTestSiteCredentialPrivilege(SiteID siteID) 
	{
		// Site ID -1 stands for a credential test outside any site, so the user's global
		// GLOBAL_MANAGE_SITES privilege decides; any other ID checks the user's right to configure
		// scan credentials on that site.
		if (siteID.getID() == -1)
		{
			return ((Privileges) m_userPrivilegeRepository.getGlobalPrivileges(m_userProvider.getUser().getUserID()))
					.hasPrivilege(Privilege.GLOBAL_MANAGE_SITES);
		}
		else
		{
			return m_userPrivilegeRepository.getSitePrivileges(m_userProvider.getUser().getID(), siteID)
					.canConfigureScanCredentials();
		}
	}
	
	@Override
	public ServiceCategory getService(String category) throws ScanCredentialsException
	{
		// Each service accepts two spellings, a DTO-style name and a lowercase key, and matching
		// is exact and case-sensitive, so "SSH" does not match; a null category throws
		// NullPointerException.
		if (category.equals("AS400DTO") || category.equals("as400"))
		{
			return ServiceCategory.AS400;
		}
		else if (category.equals("CifsDTO") || category.equals("cifs"))
		{
			return ServiceCategory.CIFS;
		}

		else if (category.equals("CifsHashDTO") || category.equals("cifshash"))
		{
			return ServiceCategory.CIFSHASH;
		}
		else if (category.equals("DomainAuthenticationDTO") || category.equals("http"))
		{
			return ServiceCategory.HTTP;
		}
		else if (category.equals("CVSDTO") || category.equals("cvs"))
		{
			return ServiceCategory.CVS;
		}
		else if (category.equals("CVSDTO") || category.equals("cvs"))
		{
			return ServiceCategory.CVS;
		}
		else if (category.equals("DB2DTO") || category.equals("db2"))
		{
			return ServiceCategory.DB2;
		}
		else if (category.equals("FTPDTO") || category.equals("ftp"))
		{
			return ServiceCategory.FTP;
		}
		else if (category.equals("MySqlDTO") || category.equals("mysql"))
		{
			return ServiceCategory.MYSQL;
		}
		else if (category.equals("OracleDTO") || category.equals("oracle"))
		{
			return ServiceCategory.ORACLE;
		}
		else if (category.equals("POPDTO") || category.equals("pop"))
		{
			return ServiceCategory.POP;
		}
		else if (category.equals("PostgresSqlDTO") || category.equals("postgresql"))
		{
			return ServiceCategory.POSTGRESQL;
		}
		else if (category.equals("RemoteExecutionDTO") || category.equals("remote execution"))
		{
			return ServiceCategory.REMOTE_EXEC;
		}
		else if (category.equals("SNMPv3DTO") || category.equals("snmpv3"))
		{
			return ServiceCategory.SNMPV3;
		}
		else if (category.equals("SSHDTO") || category.equals("ssh"))
		{
			return ServiceCategory.SSH;
		}
		else if (category.equals("SSHPublicKeyDTO") || category.equals("ssh-key"))
		{
			return ServiceCategory.SSH_KEY;
		}
		else if (category.equals("SybaseSqlDTO") || category.equals("sybase"))
		{
			return ServiceCategory.SYBASE;
		}
		else if (category.equals("MSSqlDTO") || category.equals("tds"))
		{
			return ServiceCategory.TDS;
		}
		else if (category.equals("TelnetDTO") || category.equals("telnet"))
		{
			return ServiceCategory.TELNET;
		}
		else if (category.equals("LotusNotesDTO") || category.equals("notes"))
		{
			return ServiceCategory.NOTES;
		}
		else if (category.equals("SNMPDTO") || category.equals("snmp"))
		{
			return ServiceCategory.SNMP;
		}
		// Any name that matches none of the branches ends here with the UNKNOWN_TYPE error code,
		// which getCredentials and getEndpoint pass on to their callers.
		throw new ScanCredentialsException("No service of type " + category + " found!", ScanCredentialsException.ErrorCode.UNKNOWN_TYPE);
	}

}
