/*
 * Turns a v2.1 API target-credential resource into a scan Credential entity. toCredential drives
 * the work: it works out the site associations, builds an Account plus extra properties from the
 * resource's concrete type, converts that account into typed credentials, encrypts them into one
 * Service, and groups any host and port limits into an AND restriction. The concrete resource
 * subtype decides which account fields are filled and which converter runs. All three setters must
 * be called before toCredential, because the collaborators they store are used without null
 * checks.
 */
package com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.assembler;

import com.google.common.base.Strings;
import com.belbeno.auth.ChainableCredentials;
import com.belbeno.auth.ConversionException;
import com.belbeno.auth.CredentialConverter;
import com.belbeno.auth.CredentialValidationException;
import com.belbeno.auth.EncryptedCredentials;
import com.belbeno.auth.ICredentials;
import com.belbeno.auth.UserCredentialsConverter;
import com.belbeno.crypt.SecretEncryptor;
import com.belbeno.database.DatabaseCredentialsConverter;
import com.belbeno.database.tds.TdsCredentialConverter;
import com.belbeno.jess.credentials.ServiceCategory;
import com.belbeno.lang.Pair;
import com.belbeno.log.LoggerConstants;
import com.belbeno.net.cifs.NTLMHashCredentialsConverter;
import com.belbeno.net.ssh.SSHPublicKeyCredentials;
import com.belbeno.net.ssh.SSHUtils;
import com.belbeno.net.tds.TDSProperties;
import com.belbeno.nex.nsc.assessment.credential.CredentialID;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nexpose.credentials.Credential;
import com.belbeno.nexpose.credentials.CredentialScope;
import com.belbeno.nexpose.credentials.CredentialSiteAssociations;
import com.belbeno.nexpose.credentials.ScanCredentialsException;
import com.belbeno.nexpose.credentials.Service;
import com.belbeno.nexpose.credentials.account.Account;
import com.belbeno.nexpose.credentials.account.AccountResolverFacade;
import com.belbeno.nexpose.credentials.account.IAccount;
import com.belbeno.nexpose.credentials.account.NoSuchResolverException;
import com.belbeno.nexpose.credentials.restriction.BooleanAndRestriction;
import com.belbeno.nexpose.credentials.restriction.IRestriction;
import com.belbeno.nexpose.credentials.restriction.PortRangeRestriction;
import com.belbeno.nexpose.credentials.restriction.WildcardAddressRestriction;
import com.belbeno.nexpose.credentials.service.IScanCredentialService;
import com.belbeno.nexpose.credentials.service.ScanCredentialServiceException;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.TargetCredentialsResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.credential.BasicCredentialsResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.credential.CifsHashResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.credential.IDBCredentialsResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.credential.IDomainCredentialsResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.credential.IElevationCredentialsResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.credential.LotusNotesResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.credential.SNMPResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.credential.SNMPv3Resource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.credential.SSHPublicKeyResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.credential.TDSResource;
import com.belbeno.nexpose.nsc.scan.ScanConfigurationException;
import com.belbeno.nexpose.scan.ScanEncryptor;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

public class CredentialAssembler {
    
    /**
     * Only read for globally scoped credentials, to load the sites the credential is already
     * associated with.
     */
    private IScanCredentialService m_scanCredentialService;
    /**
     * Resolves the Account built here into the form the credential converters read.
     */
    private AccountResolverFacade m_resolverFacade;
    /**
     * Stays null until setSecretEncryptor runs, and createService needs it for every credential.
     */
    private ScanEncryptor m_scanEncryptor;
        
    public void setScanCredentialService(IScanCredentialService scanCredentialService) {
        m_scanCredentialService = Objects.requireNonNull(scanCredentialService, 
                "The scan credential service parameter cannot be null");
    }
    
    public void setAccountResolverFacade(AccountResolverFacade resolverFacade) {
        m_resolverFacade = Objects.requireNonNull(resolverFacade, 
                "The parameter account resolver facade cannot be null.");
    }  
    
    public void setSecretEncryptor(SecretEncryptor encryptor)
    {
        Objects.requireNonNull(encryptor, "The secret encryptor parameter cannot be null");
        // Each call replaces the previous wrapper, so the most recent encryptor set is the one
        // used.
        m_scanEncryptor = new ScanEncryptor(encryptor);
    }
    
    /**
     * Maps the credential resource into a credential entity. The scope must be specified by the caller.
     * 
     * @param scopeSiteID The site at which the credential will be contextually limited. 
     * @param sharedScope The scope of the credential. 
     * @param resource    The source resource to be mapped.
     * @return A credential entity.
     * @throws ScanCredentialServiceException
     */
    public Credential toCredential(SiteID scopeSiteID, CredentialScope sharedScope, 
            TargetCredentialsResource resource) 
                throws ScanCredentialsException, ScanConfigurationException, ScanCredentialServiceException 
    {
        // Used only for the site-association lookup; the entity built at the end gets its own
        // CredentialID from the same resource value.
        CredentialID id = new CredentialID(resource.getCredentialID());
        CredentialSiteAssociations siteAssociations = null;
        
        // With no site, the associations stay null and the entity is built without any.
        if (scopeSiteID != null) {
            // sharedScope must be non-null here. A global credential loads its existing site list
            // and toggles only this site, so the other sites keep their state; a non-global one
            // gets fresh associations that hold this site alone.
            if (sharedScope.isGlobalScope()) {                    
                siteAssociations = m_scanCredentialService.getCredentialSites(scopeSiteID, id);
                
            	if (resource.isEnabled()) {
            		siteAssociations.enableSite(scopeSiteID);
            	}
            	else {
            		siteAssociations.disableSite(scopeSiteID);
            	}
            }
            else {
            	if (resource.isEnabled()) {
            		siteAssociations = CredentialSiteAssociations.createWithEnabled(scopeSiteID);
            	}
            	else {
            		siteAssociations = CredentialSiteAssociations.createWithDisabled(scopeSiteID);
            	}
            }                
        }

        // Account info contains partial account info in one part and other fields that the account assembler
        // won't use in another part.
        Pair<IAccount, Properties> accountInfo = createAccountInfo(resource);
        // The list always holds exactly one service here.
        List<Service<?>> services = new ArrayList<>();        
        services.add(createService(resource, accountInfo.getA(), accountInfo.getB()));
        
        // The same account object is passed on both as the encrypted service credentials and on
        // the entity itself; "nexpose" matches the account name used in createAccountInfo.
        return new Credential(new CredentialID(resource.getCredentialID()), 
                getRestrictions(resource), services, sharedScope, resource.getName(), 
                resource.getDescription(), "nexpose", accountInfo.getA(), siteAssociations);  
    }
    
    /**
     * Creates the nexpose style service resource.
     *
     * @param resource the source resource
     * @param account the account to source the credentials from
     * @param extraProperties The properties that do not get processed by the account process. 
     *                        It may be empty/null.
     * 
     * @throws ScanCredentialsException 
     * @throws ScanConfigurationException 
     */
    private Service<?> createService(TargetCredentialsResource resource, IAccount account, 
            Properties extraProperties) throws ScanCredentialsException, ScanConfigurationException {
        
        // Conversion runs before encryption, so a conversion failure surfaces as
        // ScanCredentialsException before the encryptor is touched.
        ICredentials credential = createCredential(resource, account);
        
        //encrypt after the account has been created
        EncryptedCredentials encryptCredential;
        try {
            encryptCredential = m_scanEncryptor.encrypt(credential);
        } catch (GeneralSecurityException ex) {
            // Use the Id if it exists and use the name if it doesn't.
            String credentialIdentifier = (resource.getCredentialID() > 0) ? 
                            Integer.toString(resource.getCredentialID()) : resource.getName();
		    String message = String.format("A security error encrypting scan credentials occured, id: %s", 
                credentialIdentifier);
            throw new ScanConfigurationException(ScanConfigurationException.ErrorCode.SECURITY, message, ex);
        }

        // The category is looked up from the resource's service name string; extraProperties is
        // null for resources that are not domain resources.
        return new Service<>(
                ServiceCategory.fromName(resource.getService()), 
                extraProperties, encryptCredential);      
    }
    
    /**
     * Create a {@link ICredentials} object from account with the proper type.
     */
    private ICredentials createCredential(TargetCredentialsResource resource, IAccount account)
            throws ScanCredentialsException {
        
        // SSH public-key resources skip the account resolver and converter; the result holds only
        // the user name and any elevation, while the PEM key goes into the account through
        // createAccountInfo.
        if (resource instanceof SSHPublicKeyResource) {
            return createSSHPublicKeyCreds(resource);            
        }

        try {
            CredentialConverter converter = null;
            // The first matching type wins, so a resource implementing several of these types gets
            // the earliest converter; any other type falls through to the user credentials
            // converter.
            if (resource instanceof SNMPv3Resource) {
                converter = ServiceCategory.SNMPV3.getConverter();
            } else if (resource instanceof TDSResource) {
                converter = new TdsCredentialConverter();
            } else if (resource instanceof CifsHashResource) {
                converter = new NTLMHashCredentialsConverter();
            } else if (resource instanceof IDBCredentialsResource) {
                converter = new DatabaseCredentialsConverter();
            } else {
                converter = new UserCredentialsConverter();
            }

            // A missing resolver or a rejected conversion is rethrown as ScanCredentialsException
            // with UNKNOWN_TYPE, and the original exception is kept as the cause.
            return converter.convert(m_resolverFacade.convertAccount(account));
        }
        catch (CredentialValidationException | ConversionException | NoSuchResolverException e) {
            String errorMessage = String.format("Error setting credentials, id: %d", resource.getCredentialID());            
            throw new ScanCredentialsException(ScanCredentialsException.ErrorCode.UNKNOWN_TYPE, 
                    errorMessage, e);
        }
    }
    
    /**
     * Creates the SSH public key credential along with any permission elevation.
     * 
     * @param resource - the credential resource
     * 
     * @return a SSHPublicKeyCredentials instance.
     */
    private SSHPublicKeyCredentials createSSHPublicKeyCreds(TargetCredentialsResource resource)
    {
        final SSHPublicKeyResource sshRes = (SSHPublicKeyResource)resource;
        
        SSHPublicKeyCredentials creds = new SSHPublicKeyCredentials(sshRes.getUserName());
        
        // Elevation is chained only when the resource reports an elevation type other than none.
        if(!sshRes.hasNone()) {
            creds.chainCredential(new ChainableCredentials(sshRes.getPermissionElevationUser(), 
            		sshRes.getPermissionElevationPassword(), sshRes.getPermissionElevationType()));
        }
        
        return creds;
    } 

    /**
     * Creates an account.
     * 
     * @param resource the scan credential resource
     * 
     * @return An account representing the credential. *DOES NOT CONTAIN* all credential information
     *         necessary, but all information meant to be processed by the account process.
     */
    private Pair<IAccount, Properties> createAccountInfo(TargetCredentialsResource resource) 
    {
        // Fields are keyed by enum names from com.belbeno.auth.Credential. Most values are skipped
        // when null or empty, but the user name is only checked for null, so an empty user name is
        // still stored.
        Account account = new Account("nexpose");
        Properties extraProperties = null;
        
        // The checks inside this branch are independent, so one resource can add several groups of
        // fields. SNMP and Lotus Notes resources each supply a single secret stored as PASSWORD;
        // any other type yields an account with no fields.
        if (resource instanceof BasicCredentialsResource) {
            
            BasicCredentialsResource basicResource = (BasicCredentialsResource)resource;
            
            if (basicResource.getUserName() != null) 
            {
                account.setFieldValue(com.belbeno.auth.Credential.USERNAME.name(), basicResource.getUserName());
            }
            
            if (resource instanceof IDomainCredentialsResource) 
            {
                // Only domain resources produce extra properties; for every other resource they
                // stay null.
                extraProperties = setDomainCredentials((IDomainCredentialsResource)basicResource, account);                       
            }
            
            if (!Strings.isNullOrEmpty(basicResource.getPassword())) 
            {
            	// For CIFS hash resources the password value is stored as the NTLM hash rather
            	// than as a password.
            	if (resource instanceof CifsHashResource)
            	{
            		account.setFieldValue(com.belbeno.auth.Credential.NTLMHASH.name(), basicResource.getPassword());
            	}
            	else
            	{
            		account.setFieldValue(com.belbeno.auth.Credential.PASSWORD.name(), basicResource.getPassword());
            	}
            }

            if (resource instanceof IElevationCredentialsResource) 
            { 
                setElevationCredentials((IElevationCredentialsResource)resource, account);
            }

            if (resource instanceof IDBCredentialsResource) 
            {
            	IDBCredentialsResource dbResource = (IDBCredentialsResource)resource;
                if (dbResource.getDb() != null) 
                {
                    account.setFieldValue(com.belbeno.auth.Credential.DATABASE.name(), dbResource.getDb());
                }
            }

            if (resource instanceof SSHPublicKeyResource) 
            {
                // The PEM key is decrypted with the same resource password that was stored just
                // above.
                setSshKey((SSHPublicKeyResource)resource, account);
            }
            
            if (resource instanceof SNMPv3Resource)
            {
                setSNMPv3Credentials((SNMPv3Resource)resource, account);
            }
        } else if (resource instanceof SNMPResource) {
            SNMPResource snmpResource = (SNMPResource) resource;
            if (!Strings.isNullOrEmpty(snmpResource.getCommunityName())) {
                account.setFieldValue(com.belbeno.auth.Credential.PASSWORD.name(), snmpResource.getCommunityName());
            }
        } else if (resource instanceof LotusNotesResource) {
            LotusNotesResource notesResource = (LotusNotesResource) resource;
            if (!Strings.isNullOrEmpty(notesResource.getNotesIDPassword())) {
                account.setFieldValue(com.belbeno.auth.Credential.PASSWORD.name(), notesResource.getNotesIDPassword());
            }
        }

        return new Pair<>(account, extraProperties);
    }
    
    /**
     * Only a non-empty PEM key is processed; otherwise PEMKEY stays unset.
     */
    private void setSshKey(SSHPublicKeyResource resource, Account account) {
    	
        String pemKey = resource.getPemPrivateKey();
        if (!Strings.isNullOrEmpty(pemKey)) {
            setPemKey(account, resource);
        }
    }
    
    /**
     * Both type names are lowercased before storing, so they must be non-null; for example "SHA"
     * is stored as "sha". The privacy password is added only when it is non-empty.
     */
    private void setSNMPv3Credentials(SNMPv3Resource resource, Account account)
    {
        account.setFieldValue(com.belbeno.auth.Credential.SNMPV3AUTHTYPE.name(), 
                resource.getAuthenticationType().toLowerCase());
        account.setFieldValue(com.belbeno.auth.Credential.SNMPV3PRIVTYPE.name(), 
                resource.getPrivacyType().toLowerCase());
        if (!Strings.isNullOrEmpty(resource.getPrivacyPassword()))
        {
            account.setFieldValue(com.belbeno.auth.Credential.SNMPV3PRIVPASSWORD.name(), resource.getPrivacyPassword());
        }
    }
    
    /**
     * Always returns a Properties object, which stays empty unless the resource is a TDS resource.
     */
    private Properties setDomainCredentials(IDomainCredentialsResource domainResource, Account account) 
    {
    	Properties extraProperties = new Properties();
        if (!Strings.isNullOrEmpty(domainResource.getDomain())) 
        {
             account.setFieldValue(com.belbeno.auth.Credential.DOMAIN.name(), domainResource.getDomain());
        }
        
        if (domainResource instanceof TDSResource) 
        {
        	TDSResource tdsResource = (TDSResource)domainResource;
            if( tdsResource.getUseWindowsAuth() ) {
            	// The key is the lowercased enum name "usewindowsauth", with "on" for Windows
            	// authentication and "0" otherwise.
            	extraProperties.put(TDSProperties.USEWINDOWSAUTH.name().toLowerCase(), "on");
            }
            else
            {
            	extraProperties.put(TDSProperties.USEWINDOWSAUTH.name().toLowerCase(), "0");
            }
        }
    	
    	return extraProperties;
    }

    /**
     * Parses the PEM pair using the resource password as passphrase and writes it back out as PEM,
     * so PEMKEY holds the re-encoded pair rather than the raw input text. A parse failure is
     * logged and rethrown unchecked, so callers of toCredential see a RuntimeException rather than
     * one of its declared exceptions.
     */
    private void setPemKey(Account account, SSHPublicKeyResource resource)
    {
        StringWriter sw = new StringWriter();
        try {
            SSHUtils.writePEMKeyPair(sw, SSHUtils.readPEMKeyPair(new StringReader(resource.getPemPrivateKey()), 
                    resource.getPassword()));
        }
        catch(IOException e) {
        	LoggerConstants.DEFAULT_LOGGER.warn("Could not parse private/public key pair for credential");
            throw new RuntimeException("Could not parse SSH key pair", e);
        }
        // Flushed before toString so that all written output is included in the stored value.
        sw.flush();
        
        account.setFieldValue(com.belbeno.auth.Credential.PEMKEY.name(), sw.toString());
    }

    /**
     * The elevation type is always stored, even when it is none; the elevation user is added only
     * when a type is set, and the password only when it is also non-empty.
     */
    private <T extends IElevationCredentialsResource> void setElevationCredentials(T resource, Account account)
    {
        account.setFieldValue(com.belbeno.auth.Credential.PRIVILEGEELEVATIONTYPE.name(), 
                resource.getPermissionElevationType());

        if (!resource.hasNone()) {
            account.setFieldValue(com.belbeno.auth.Credential.PRIVILEGEELEVATIONUSERNAME.name(), 
                    resource.getPermissionElevationUser());
            if (!Strings.isNullOrEmpty(resource.getPermissionElevationPassword())) {
                account.setFieldValue(com.belbeno.auth.Credential.PRIVILEGEELEVATIONPASSWORD.name(), 
                        resource.getPermissionElevationPassword());
            }
        }
    }
    
    /**
     * @param resource the resource
     * @return a {@link BooleanAndRestriction} instance that groups together the various restrictions
     * for the resource passed
     */
    private BooleanAndRestriction getRestrictions(TargetCredentialsResource resource)
    {
        // Starts with no members; if neither restriction applies, the returned group stays empty.
        final BooleanAndRestriction restrictions = new BooleanAndRestriction(new IRestriction[0]);

        if(!Strings.isNullOrEmpty(resource.getHostRestriction())) {
            // only plain host restrictions are accepted, wildcard patterns are rejected
            WildcardAddressRestriction addressRestriction = 
                    new WildcardAddressRestriction(resource.getHostRestriction());
            
            // Only a literal host is accepted. A wildcard pattern raises an unchecked
            // IllegalArgumentException that escapes toCredential.
            if (addressRestriction.hasPattern()) {
                throw new IllegalArgumentException(
                    "Wildcard patterns are not supported for host restrictions.");
            }
            restrictions.addRestriction(addressRestriction);
        }
        if (resource.getPortRestriction() != null && resource.getPortRestriction() > 0)
        {
            // A single port becomes a one-port range, so 22 gives 22..22; a null, zero or negative
            // port adds no restriction.
            restrictions.addRestriction(new PortRangeRestriction(resource.getPortRestriction(), resource.getPortRestriction()));
        }
        
        return restrictions;
    }
}
