package com.belbeno.nexpose.nsc.controller.converter;

import com.google.common.base.Strings;
import com.belbeno.auth.ChainableCredentials;
import com.belbeno.auth.ConversionException;
import com.belbeno.auth.CredentialConverter;
import com.belbeno.auth.CredentialValidationException;
import com.belbeno.auth.EncryptedCredentials;
import com.belbeno.auth.ICredentials;
import com.belbeno.auth.UserCredentialsConverter;
import com.belbeno.database.DatabaseCredentialsConverter;
import com.belbeno.database.tds.TdsCredentialConverter;
import com.belbeno.jess.credentials.ServiceCategory;
import com.belbeno.net.cifs.NTLMHashCredentialsConverter;
import com.belbeno.net.ssh.SSHPublicKeyCredentials;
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
import com.belbeno.nexpose.credentials.account.NoSuchResolverException;
import com.belbeno.nexpose.credentials.restriction.BooleanAndRestriction;
import com.belbeno.nexpose.credentials.restriction.IRestriction;
import com.belbeno.nexpose.credentials.restriction.PortRangeRestriction;
import com.belbeno.nexpose.credentials.restriction.WildcardAddressRestriction;
import com.belbeno.nexpose.credentials.service.IScanCredentialService;
import com.belbeno.nexpose.credentials.service.ScanCredentialServiceException;
import com.belbeno.nexpose.nsc.controller.dto.credentials.AS400DTO;
import com.belbeno.nexpose.nsc.controller.dto.credentials.BasicCredentialsDTO;
import com.belbeno.nexpose.nsc.controller.dto.credentials.CVSDTO;
import com.belbeno.nexpose.nsc.controller.dto.credentials.CifsDTO;
import com.belbeno.nexpose.nsc.controller.dto.credentials.CifsHashDTO;
import com.belbeno.nexpose.nsc.controller.dto.credentials.DB2DTO;
import com.belbeno.nexpose.nsc.controller.dto.credentials.DomainAuthenticationDTO;
import com.belbeno.nexpose.nsc.controller.dto.credentials.FTPDTO;
import com.belbeno.nexpose.nsc.controller.dto.credentials.IDBCredentialsDTO;
import com.belbeno.nexpose.nsc.controller.dto.credentials.IDomainCredentialsDTO;
import com.belbeno.nexpose.nsc.controller.dto.credentials.IElevationCredentialsDTO;
import com.belbeno.nexpose.nsc.controller.dto.credentials.LotusNotesDTO;
import com.belbeno.nexpose.nsc.controller.dto.credentials.MSSqlDTO;
import com.belbeno.nexpose.nsc.controller.dto.credentials.MySqlDTO;
import com.belbeno.nexpose.nsc.controller.dto.credentials.OracleDTO;
import com.belbeno.nexpose.nsc.controller.dto.credentials.POPDTO;
import com.belbeno.nexpose.nsc.controller.dto.credentials.PostgresSqlDTO;
import com.belbeno.nexpose.nsc.controller.dto.credentials.RemoteExecutionDTO;
import com.belbeno.nexpose.nsc.controller.dto.credentials.SNMPDTO;
import com.belbeno.nexpose.nsc.controller.dto.credentials.SNMPv3DTO;
import com.belbeno.nexpose.nsc.controller.dto.credentials.SSHDTO;
import com.belbeno.nexpose.nsc.controller.dto.credentials.SSHPublicKeyDTO;
import com.belbeno.nexpose.nsc.controller.dto.credentials.SybaseSqlDTO;
import com.belbeno.nexpose.nsc.controller.dto.credentials.TDSDTO;
import com.belbeno.nexpose.nsc.controller.dto.credentials.TargetCredentialsDTO;
import com.belbeno.nexpose.nsc.controller.dto.credentials.TelnetDTO;
import com.belbeno.nexpose.nsc.scan.ScanConfigurationException;
import com.belbeno.nexpose.scan.ScanEncryptor;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

/**
 * Maps the scan credentials that the site configuration page sends back into credential entities:
 * the reverse of this package's CredentialConverter. The service comes from the DTO type, the scope from
 * the name that CredentialConverter gives it, and the secrets are encrypted for the scan.
 */
public class TargetCredentialsDTOConverter {

    /**
     * The service of each DTO type, as CredentialConverter maps them the other way.
     */
    private static final Map<Class<? extends TargetCredentialsDTO>, ServiceCategory> SERVICES = new LinkedHashMap<>();

    static {
        SERVICES.put(AS400DTO.class, ServiceCategory.AS400);
        SERVICES.put(CifsDTO.class, ServiceCategory.CIFS);
        SERVICES.put(CifsHashDTO.class, ServiceCategory.CIFSHASH);
        SERVICES.put(DomainAuthenticationDTO.class, ServiceCategory.HTTP);
        SERVICES.put(CVSDTO.class, ServiceCategory.CVS);
        SERVICES.put(DB2DTO.class, ServiceCategory.DB2);
        SERVICES.put(FTPDTO.class, ServiceCategory.FTP);
        SERVICES.put(MySqlDTO.class, ServiceCategory.MYSQL);
        SERVICES.put(OracleDTO.class, ServiceCategory.ORACLE);
        SERVICES.put(POPDTO.class, ServiceCategory.POP);
        SERVICES.put(PostgresSqlDTO.class, ServiceCategory.POSTGRESQL);
        SERVICES.put(RemoteExecutionDTO.class, ServiceCategory.REMOTE_EXEC);
        SERVICES.put(SNMPv3DTO.class, ServiceCategory.SNMPV3);
        SERVICES.put(SSHDTO.class, ServiceCategory.SSH);
        SERVICES.put(SSHPublicKeyDTO.class, ServiceCategory.SSH_KEY);
        SERVICES.put(SybaseSqlDTO.class, ServiceCategory.SYBASE);
        SERVICES.put(MSSqlDTO.class, ServiceCategory.TDS);
        SERVICES.put(TelnetDTO.class, ServiceCategory.TELNET);
        SERVICES.put(LotusNotesDTO.class, ServiceCategory.NOTES);
        SERVICES.put(SNMPDTO.class, ServiceCategory.SNMP);
    }

    private IScanCredentialService m_credentialService;
    private AccountResolverFacade m_resolverFacade;
    private ScanEncryptor m_scanEncryptor;

    public void setCredentialService(final IScanCredentialService credentialService) {
        m_credentialService = Objects.requireNonNull(credentialService, "The scan credential service parameter cannot be null");
    }

    public void setResolverFacade(final AccountResolverFacade resolverFacade) {
        m_resolverFacade = Objects.requireNonNull(resolverFacade, "The account resolver facade parameter cannot be null");
    }

    public void setScanEncryptor(final ScanEncryptor scanEncryptor) {
        m_scanEncryptor = Objects.requireNonNull(scanEncryptor, "The scan encryptor parameter cannot be null");
    }

    /**
     * A shared credential keeps its stored site associations, with only this site's state set from
     * the DTO; a site credential gets an association of this site alone.
     *
     * @param siteID the site whose configuration holds the credential.
     * @param dto the credential as the page sent it.
     * @return the credential entity.
     */
    public Credential convert(final SiteID siteID, final TargetCredentialsDTO dto)
        throws ScanCredentialsException, ScanConfigurationException, ScanCredentialServiceException {
        final ServiceCategory category = SERVICES.get(dto.getClass());
        if (category == null) {
            throw new IllegalArgumentException("The credential " + dto.getName() + " cannot be mapped to a known service.");
        }
        // CredentialConverter sends the scope as the enum's name; a credential without one is the site's own.
        final CredentialScope scope = Strings.isNullOrEmpty(dto.getScope()) ? CredentialScope.SITE_SPECIFIC : CredentialScope.valueOf(dto.getScope());
        final CredentialID id = new CredentialID(dto.getCredentialID());

        final CredentialSiteAssociations siteAssociations;
        if (scope.isGlobalScope()) {
            siteAssociations = m_credentialService.getCredentialSites(siteID, id);
            if (dto.isEnabled()) {
                siteAssociations.enableSite(siteID);
            } else {
                siteAssociations.disableSite(siteID);
            }
        } else {
            siteAssociations = dto.isEnabled() ? CredentialSiteAssociations.createWithEnabled(siteID)
                : CredentialSiteAssociations.createWithDisabled(siteID);
        }

        final Account account = createAccount(dto);
        final List<Service<?>> services = new ArrayList<>();
        services.add(new Service<>(category, createProperties(dto), encrypt(dto, createCredentials(dto, account))));
        // The "nexpose" source matches the name given to the account.
        return new Credential(id, getRestrictions(dto), services, scope, dto.getName(), dto.getDescription(), "nexpose",
            account, siteAssociations);
    }

    /**
     * The account fields of the DTO: user name, password (the NTLM hash of a CIFS hash credential,
     * the community of SNMP), domain, database, permission elevation and SNMPv3 settings. An empty
     * password is left out.
     */
    private Account createAccount(final TargetCredentialsDTO dto) {
        final Account account = new Account("nexpose");
        if (dto instanceof BasicCredentialsDTO && ((BasicCredentialsDTO) dto).getUserName() != null) {
            account.setFieldValue(com.belbeno.auth.Credential.USERNAME.name(), ((BasicCredentialsDTO) dto).getUserName());
        }
        if (!Strings.isNullOrEmpty(dto.getPassword())) {
            account.setFieldValue((dto instanceof CifsHashDTO ? com.belbeno.auth.Credential.NTLMHASH : com.belbeno.auth.Credential.PASSWORD).name(),
                dto.getPassword());
        }
        if (dto instanceof IDomainCredentialsDTO && !Strings.isNullOrEmpty(((IDomainCredentialsDTO) dto).getDomain())) {
            account.setFieldValue(com.belbeno.auth.Credential.DOMAIN.name(), ((IDomainCredentialsDTO) dto).getDomain());
        }
        if (dto instanceof IDBCredentialsDTO && ((IDBCredentialsDTO) dto).getDb() != null) {
            account.setFieldValue(com.belbeno.auth.Credential.DATABASE.name(), ((IDBCredentialsDTO) dto).getDb());
        }
        if (dto instanceof IElevationCredentialsDTO) {
            final IElevationCredentialsDTO elevation = (IElevationCredentialsDTO) dto;
            account.setFieldValue(com.belbeno.auth.Credential.PRIVILEGEELEVATIONTYPE.name(), elevation.getPermissionElevationType());
            if (hasElevation(elevation)) {
                account.setFieldValue(com.belbeno.auth.Credential.PRIVILEGEELEVATIONUSERNAME.name(), elevation.getPermissionElevationUser());
                if (!Strings.isNullOrEmpty(elevation.getPermissionElevationPassword())) {
                    account.setFieldValue(com.belbeno.auth.Credential.PRIVILEGEELEVATIONPASSWORD.name(), elevation.getPermissionElevationPassword());
                }
            }
        }
        if (dto instanceof SNMPv3DTO) {
            final SNMPv3DTO snmp = (SNMPv3DTO) dto;
            account.setFieldValue(com.belbeno.auth.Credential.SNMPV3AUTHTYPE.name(), snmp.getAuthenticationType().toLowerCase());
            account.setFieldValue(com.belbeno.auth.Credential.SNMPV3PRIVTYPE.name(), snmp.getPrivacyType().toLowerCase());
            if (!Strings.isNullOrEmpty(snmp.getPrivacyPassword())) {
                account.setFieldValue(com.belbeno.auth.Credential.SNMPV3PRIVPASSWORD.name(), snmp.getPrivacyPassword());
            }
        }
        return account;
    }

    /**
     * @return the Windows authentication setting of a TDS credential ("on" or "0"), else null.
     */
    private Properties createProperties(final TargetCredentialsDTO dto) {
        if (!(dto instanceof TDSDTO)) {
            return null;
        }
        final Properties properties = new Properties();
        properties.put(TDSProperties.USEWINDOWSAUTH.name().toLowerCase(), ((TDSDTO) dto).getUseWindowsAuth() ? "on" : "0");
        return properties;
    }

    private ICredentials createCredentials(final TargetCredentialsDTO dto, final Account account) throws ScanCredentialsException {
        if (dto instanceof SSHPublicKeyDTO) {
            final SSHPublicKeyDTO ssh = (SSHPublicKeyDTO) dto;
            final SSHPublicKeyCredentials credentials = new SSHPublicKeyCredentials(ssh.getUserName());
            if (hasElevation(ssh)) {
                credentials.chainCredential(new ChainableCredentials(ssh.getPermissionElevationUser(), ssh.getPermissionElevationPassword(),
                    ssh.getPermissionElevationType()));
            }
            return credentials;
        }
        try {
            final CredentialConverter converter;
            if (dto instanceof SNMPv3DTO) {
                converter = ServiceCategory.SNMPV3.getConverter();
            } else if (dto instanceof TDSDTO) {
                converter = new TdsCredentialConverter();
            } else if (dto instanceof CifsHashDTO) {
                converter = new NTLMHashCredentialsConverter();
            } else if (dto instanceof IDBCredentialsDTO) {
                converter = new DatabaseCredentialsConverter();
            } else {
                converter = new UserCredentialsConverter();
            }
            return converter.convert(m_resolverFacade.convertAccount(account));
        } catch (CredentialValidationException | ConversionException | NoSuchResolverException e) {
            throw new ScanCredentialsException(ScanCredentialsException.ErrorCode.UNKNOWN_TYPE,
                String.format("Error setting credentials, id: %d", dto.getCredentialID()), e);
        }
    }

    private EncryptedCredentials encrypt(final TargetCredentialsDTO dto, final ICredentials credentials) throws ScanConfigurationException {
        try {
            return m_scanEncryptor.encrypt(credentials);
        } catch (GeneralSecurityException e) {
            final String identifier = (dto.getCredentialID() > 0) ? Integer.toString(dto.getCredentialID()) : dto.getName();
            throw new ScanConfigurationException(ScanConfigurationException.ErrorCode.SECURITY,
                String.format("A security error encrypting scan credentials occured, id: %s", identifier), e);
        }
    }

    /**
     * @return false when the elevation type is null, empty or "NONE".
     */
    private static boolean hasElevation(final IElevationCredentialsDTO dto) {
        return !Strings.isNullOrEmpty(dto.getPermissionElevationType()) && !"NONE".equals(dto.getPermissionElevationType());
    }

    /**
     * A host restriction must be a plain host, not a wildcard pattern; a port restriction of one
     * port becomes a range of that port.
     */
    private static BooleanAndRestriction getRestrictions(final TargetCredentialsDTO dto) {
        final BooleanAndRestriction restrictions = new BooleanAndRestriction(new IRestriction[0]);
        if (!Strings.isNullOrEmpty(dto.getHostRestriction())) {
            final WildcardAddressRestriction addressRestriction = new WildcardAddressRestriction(dto.getHostRestriction());
            if (addressRestriction.hasPattern()) {
                throw new IllegalArgumentException("Wildcard patterns are not supported for host restrictions.");
            }
            restrictions.addRestriction(addressRestriction);
        }
        if (dto.getPortRestriction() != null && dto.getPortRestriction() > 0) {
            restrictions.addRestriction(new PortRangeRestriction(dto.getPortRestriction(), dto.getPortRestriction()));
        }
        return restrictions;
    }
}
