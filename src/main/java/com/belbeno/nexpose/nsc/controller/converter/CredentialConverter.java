/*
 * Turns a stored Credential into the TargetCredentialsDTO subtype that matches the service
 * category of its first service, judged for one site at a time. convert picks the DTO class in a
 * switch and has the private initialize helpers copy account fields such as user name, domain,
 * database and elevation settings into it. It then fills the shared fields, the restrictions and
 * the per-site enabled flag. The helpers build on each other: the domain and database helpers
 * start from initializeBasicCreds, and the TDS helper builds on the combined domain-and-database
 * helper. setSiteID should be called before convert, because the enabled flag is computed against
 * the stored site ID.
 */
package com.belbeno.nexpose.nsc.controller.converter;

import com.google.common.base.Strings;
import com.belbeno.auth.PrivilegeElevationTypes;
import com.belbeno.net.tds.TDSProperties;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nexpose.credentials.Credential;
import com.belbeno.nexpose.credentials.CredentialScope;
import com.belbeno.nexpose.credentials.CredentialSiteAssociations;
import com.belbeno.nexpose.credentials.Service;
import com.belbeno.nexpose.credentials.account.IAccount;
import com.belbeno.nexpose.credentials.restriction.IRestriction;
import com.belbeno.nexpose.credentials.restriction.PortRangeRestriction;
import com.belbeno.nexpose.credentials.restriction.RestrictionType;
import com.belbeno.nexpose.credentials.restriction.WildcardAddressRestriction;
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

import java.util.Collection;
import java.util.Objects;
import java.util.Properties;

import org.springframework.core.convert.converter.Converter;

public class CredentialConverter implements Converter<Credential, TargetCredentialsDTO> {

    /**
     * Site against which convert judges the enabled flag. It holds SiteID.NEW_ID until setSiteID
     * replaces it, and because it is instance state one converter answers for one site at a time.
     */
    private SiteID m_siteID = SiteID.NEW_ID;

    public void setSiteID(final SiteID siteID) {
        // A null site is rejected with a NullPointerException, so the enabled check always has a
        // site to look up.
        m_siteID = Objects.requireNonNull(siteID, "The site ID parameter cannot be null.");
    }

    @Override
    public TargetCredentialsDTO convert(final Credential credential) {
        // If the credential has no services, next() throws NoSuchElementException. If it has
        // several, the iteration order of that collection decides which service picks the DTO
        // type.
        final Service service = credential.getServices().iterator().next();             // only the first associated service is used

        final IAccount account = credential.getAccount();
        final TargetCredentialsDTO credentialDTO;
        // Each category maps to one DTO class and to the helper that fills the account fields that
        // class supports. For example, a TDS service yields an MSSqlDTO with user name, domain,
        // database and the Windows-auth flag.
        switch (service.getServiceCategory()) {
            case AS400:
                credentialDTO = initializeDomainCreds(new AS400DTO(), account);
                break;
            case CIFS:
                credentialDTO = initializeDomainCreds(new CifsDTO(), account);
                break;
            case CIFSHASH:
                credentialDTO = initializeDomainCreds(new CifsHashDTO(), account);
                break;
            case HTTP:
                credentialDTO = initializeDomainCreds(new DomainAuthenticationDTO(), account);
                break;
            case CVS:
                credentialDTO = initializeBasicCreds(new CVSDTO(), account);
                break;
            case DB2:
                credentialDTO = initializeDBCreds(new DB2DTO(), account);
                break;
            case FTP:
                credentialDTO = initializeBasicCreds(new FTPDTO(), account);
                break;
            case MYSQL:
                credentialDTO = initializeDBCreds(new MySqlDTO(), account);
                break;
            case ORACLE:
                credentialDTO = initializeDBCreds(new OracleDTO(), account);
                break;
            case POP:
                credentialDTO = initializeBasicCreds(new POPDTO(), account);
                break;
            case POSTGRESQL:
                credentialDTO = initializeDBCreds(new PostgresSqlDTO(), account);
                break;
            case REMOTE_EXEC:
                credentialDTO = initializeBasicCreds(new RemoteExecutionDTO(), account);
                break;
            case SNMPV3:
                credentialDTO = initializeSNMP3Creds(new SNMPv3DTO(), account);
                break;
            case SSH:
                credentialDTO = initializeSSHCreds(new SSHDTO(), account);
                break;
            case SSH_KEY:
                credentialDTO = initializeSSHCreds(new SSHPublicKeyDTO(), account);
                break;
            case SYBASE:
                credentialDTO = createWindowAuthDBCreds(new SybaseSqlDTO(), account, service);
                break;
            case TDS:
                credentialDTO = createWindowAuthDBCreds(new MSSqlDTO(), account, service);
                break;
            case TELNET:
                credentialDTO = initializeBasicCreds(new TelnetDTO(), account);
                break;
            // Notes and SNMP credentials get a bare DTO with no account field copied, so only the
            // common fields set after the switch are filled in.
            case NOTES:
                credentialDTO = new LotusNotesDTO();
                break;
            case SNMP:
                credentialDTO = new SNMPDTO();
                break;
            default:
                // Any category without a case above fails the whole conversion instead of
                // returning a partly filled DTO.
                throw new IllegalArgumentException("The credential with id:" + credential.getID() + " cannot be mapped to a know credential type.");
        }


        // The common fields are set after the switch so that they apply the same way to every DTO
        // type the switch produced.
        setRestrictions(credential, credentialDTO);
        credentialDTO.setCredentialID(credential.getID().getID());
        credentialDTO.setName(credential.getName());
        // The password is always cleared, so the DTO carries the name and settings of a credential
        // but never its stored secret.
        credentialDTO.setPassword(null);
        credentialDTO.setDescription(credential.getDescription());
        credentialDTO.setEnabled(isCredentialEnabledForSite(m_siteID, credential));
        credentialDTO.setScope(credential.getScope().toString());

        return credentialDTO;
    }

    /**
     * Scope decides the default. With ALL_SITES_ENABLED_DEFAULT the credential is on unless the
     * site has a disabled entry, and a null association object counts as having no entries. With
     * any other scope it is on only when the site has an enabled entry and no disabled entry. A
     * disabled entry therefore wins when both exist, and a null association object means off.
     */
    private boolean isCredentialEnabledForSite(final SiteID siteID, final Credential credential) {
        final CredentialSiteAssociations credentialSiteAssociations = credential.getSites();
        if (credential.getScope() == CredentialScope.ALL_SITES_ENABLED_DEFAULT) {
            if (credentialSiteAssociations == null || !credentialSiteAssociations.hasDisabledEntry(siteID)) {
                return true;
            } else {
                return false;
            }
        } else {
            return (credentialSiteAssociations != null && credentialSiteAssociations.hasEnabledEntry(siteID)) &&
                (!credentialSiteAssociations.hasDisabledEntry(siteID));
        }
    }

    /**
     * Only wildcard-address and port-range restrictions are copied; other types are ignored. The
     * DTO holds one value of each, so when several of the same type exist the last one in
     * iteration order wins. A port range contributes only its start port, so a range of 8000 to
     * 8080 gives 8000.
     */
    private void setRestrictions(final Credential credential, final TargetCredentialsDTO credentialDTO) {
        //Restrictions
        for (final IRestriction restriction : credential.getRestriction().getRestrictions()) {
            if (restriction.getType() == RestrictionType.WILDCARD_ADDRESS)
                credentialDTO.setHostRestriction(((WildcardAddressRestriction) restriction).getAddressPattern());
            if (restriction.getType() == RestrictionType.PORT_RANGE) {
                credentialDTO.setPortRestriction(((PortRangeRestriction) restriction).getStartPort());
            }
        }
    }

    /**
     * Copies the user name, then the privilege elevation user and type from the account. The
     * elevation password is always set to null.
     */
    private <T extends BasicCredentialsDTO & IElevationCredentialsDTO> BasicCredentialsDTO initializeSSHCreds(final T dto, final IAccount account) {
        final BasicCredentialsDTO basicCredentialsDTO = initializeBasicCreds(dto, account);
        final String permissionElevationUser = account.getFieldValue(com.belbeno.auth.Credential.PRIVILEGEELEVATIONUSERNAME.name());
        String permissionElevationType = account.getFieldValue(com.belbeno.auth.Credential.PRIVILEGEELEVATIONTYPE.name());
        // A null or empty stored elevation type becomes NONE, so the DTO always carries a
        // non-empty elevation type.
        if (Strings.isNullOrEmpty(permissionElevationType)) {  //to be sure we have a metadata non null value!
            permissionElevationType = PrivilegeElevationTypes.NONE.toString();
        }
        ((IElevationCredentialsDTO) basicCredentialsDTO).setPermissionElevationUser(permissionElevationUser);
        ((IElevationCredentialsDTO) basicCredentialsDTO).setPermissionElevationPassword(null);
        ((IElevationCredentialsDTO) basicCredentialsDTO).setPermissionElevationType(permissionElevationType);
        return basicCredentialsDTO;
    }

    /**
     * Adds the SNMPv3 authentication type and the value of the SNMPV3PRIVTYPE field as the privacy
     * type on top of the user name. The privacy password is always null.
     */
    private BasicCredentialsDTO initializeSNMP3Creds(final SNMPv3DTO dto, final IAccount account) {
        SNMPv3DTO snmpv3DTO = initializeBasicCreds(dto, account);
        final String authenticationType = account.getFieldValue(com.belbeno.auth.Credential.SNMPV3AUTHTYPE.name());
        final String privacyPassword = account.getFieldValue(com.belbeno.auth.Credential.SNMPV3PRIVTYPE.name());
        snmpv3DTO.setAuthenticationType(authenticationType);
        snmpv3DTO.setPrivacyType(privacyPassword);
        snmpv3DTO.setPrivacyPassword(null);
        return snmpv3DTO;
    }

    /**
     * This method fills the basic account username information and let privilege elevation creds out.
     */
    private <T extends BasicCredentialsDTO> T initializeBasicCreds(final T dto, final IAccount account) {
        // The user name comes from the account field keyed by the USERNAME enum name. The same
        // instance is returned, so the other helpers can keep setting fields on it.
        dto.setUserName(account.getFieldValue(com.belbeno.auth.Credential.USERNAME.name()));
        return dto;
    }

    /**
     * Sets the user name and the DOMAIN field on the object passed in and returns that same
     * object, which is why the cast back to T holds.
     */
    private <T extends BasicCredentialsDTO & IDomainCredentialsDTO> T initializeDomainCreds(final T domainDto, final IAccount account) {
        final BasicCredentialsDTO domainDTO = initializeBasicCreds(domainDto, account);
        final String domainName = account.getFieldValue(com.belbeno.auth.Credential.DOMAIN.name());
        ((IDomainCredentialsDTO) domainDTO).setDomain(domainName);
        return (T) domainDTO;
    }

    /**
     * Follows the same pattern as the domain helper but adds the DATABASE field as the database
     * name.
     */
    private <T extends BasicCredentialsDTO & IDBCredentialsDTO> T initializeDBCreds(final T dbDto, final IAccount account) {
        final BasicCredentialsDTO basicCredentialDTO = initializeBasicCreds(dbDto, account);
        final String dbName = account.getFieldValue(com.belbeno.auth.Credential.DATABASE.name());
        ((IDBCredentialsDTO) basicCredentialDTO).setDb(dbName);
        return (T) basicCredentialDTO;
    }

    /**
     * Fills the user name and domain through initializeDomainCreds, then the database name, for
     * DTOs that accept all three.
     */
    private <T extends BasicCredentialsDTO & IDomainCredentialsDTO & IDBCredentialsDTO> T initializeDomainDBCreds(final T dbDTO, final IAccount account) {
        final BasicCredentialsDTO basicCredentialDTO = initializeDomainCreds(dbDTO, account);
        final String dbName = account.getFieldValue(com.belbeno.auth.Credential.DATABASE.name());
        ((IDBCredentialsDTO) basicCredentialDTO).setDb(dbName);
        return (T) basicCredentialDTO;
    }

    /**
     * Used for Sybase and TDS services. It fills the user name, domain and database, then reads
     * the Windows-auth switch from the service properties rather than from the account.
     */
    private <T extends TDSDTO & IDomainCredentialsDTO & IDBCredentialsDTO> T createWindowAuthDBCreds(final T tdsDTO, final IAccount account, final Service<?> service) {
        final TDSDTO tdsCredentialDTO = initializeDomainDBCreds(tdsDTO, account);
        //TDS additional properties
        Properties properties = service.getProperties();
        // The property key is the lowercased enum name, so a property stored under a different
        // case is not found.
        String windowAuthProperty = TDSProperties.USEWINDOWSAUTH.name().toLowerCase();
        if (properties.containsKey(windowAuthProperty)) {
            String windowAuthValue = (String) properties.get(windowAuthProperty);
            // Only the exact strings true or on switch the flag on. Any other value, such as TRUE
            // or yes, or a missing key, leaves the DTO's own default in place.
            if ("true".equals(windowAuthValue) || "on".equals(windowAuthValue)) {
                tdsCredentialDTO.setUseWindowsAuth(true);
            }
        }
        return (T) tdsCredentialDTO;
    }

}
