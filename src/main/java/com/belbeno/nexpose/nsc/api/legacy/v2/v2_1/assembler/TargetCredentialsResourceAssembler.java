package com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.assembler;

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
import com.belbeno.nexpose.nsc.api.legacy.v2.LinkBuilder;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.controller.CredentialsResourceController;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.controller.SiteConfigurationResourceController;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.TargetCredentialsResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.credential.AS400Resource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.credential.BasicCredentialsResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.credential.CVSResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.credential.CifsHashResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.credential.CifsResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.credential.DB2Resource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.credential.DomainAuthenticationResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.credential.FTPResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.credential.IDBCredentialsResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.credential.IDomainCredentialsResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.credential.IElevationCredentialsResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.credential.LotusNotesResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.credential.MSSqlResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.credential.MySqlResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.credential.OracleResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.credential.POPResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.credential.PostgresSqlResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.credential.RemoteExecutionResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.credential.SNMPResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.credential.SNMPv3Resource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.credential.SSHPublicKeyResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.credential.SSHResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.credential.SybaseSqlResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.credential.TDSResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.credential.TelnetResource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/**
 * Converts stored scan credentials into the v2.1 API resources of their service. Secrets never
 * reach a resource: passwords, hashes, keys and elevation passwords stay unset.
 */
public class TargetCredentialsResourceAssembler {

    /**
     * @param siteID the site whose view of the credential is wanted (its enabled flag and URL), or
     *        null for the credential itself.
     */
    public TargetCredentialsResource toResource(final SiteID siteID, final Credential credential,
                                                final HttpServletRequest request) {
        // Only the first associated service is used, as in CredentialConverter.
        final Service<?> service = credential.getServices().iterator().next();
        final String serviceName = service.getServiceCategory().getTypeName();
        final IAccount account = credential.getAccount();
        final TargetCredentialsResource resource;
        switch (service.getServiceCategory()) {
            case AS400:
                resource = initializeBasicCreds(new AS400Resource(serviceName), account);
                break;
            case CIFS:
                resource = initializeBasicCreds(new CifsResource(serviceName), account);
                break;
            case CIFSHASH:
                resource = initializeBasicCreds(new CifsHashResource(serviceName), account);
                break;
            case HTTP:
                resource = initializeBasicCreds(new DomainAuthenticationResource(serviceName), account);
                break;
            case CVS:
                resource = initializeBasicCreds(new CVSResource(serviceName), account);
                break;
            case DB2:
                resource = initializeBasicCreds(new DB2Resource(serviceName), account);
                break;
            case FTP:
                resource = initializeBasicCreds(new FTPResource(serviceName), account);
                break;
            case MYSQL:
                resource = initializeBasicCreds(new MySqlResource(serviceName), account);
                break;
            case ORACLE:
                resource = initializeBasicCreds(new OracleResource(serviceName), account);
                break;
            case POP:
                resource = initializeBasicCreds(new POPResource(serviceName), account);
                break;
            case POSTGRESQL:
                resource = initializeBasicCreds(new PostgresSqlResource(serviceName), account);
                break;
            case REMOTE_EXEC:
                resource = initializeBasicCreds(new RemoteExecutionResource(serviceName), account);
                break;
            case SNMPV3:
                final SNMPv3Resource snmpv3Resource = initializeBasicCreds(new SNMPv3Resource(serviceName), account);
                snmpv3Resource.setAuthenticationType(account.getFieldValue(com.belbeno.auth.Credential.SNMPV3AUTHTYPE.name()));
                snmpv3Resource.setPrivacyType(account.getFieldValue(com.belbeno.auth.Credential.SNMPV3PRIVTYPE.name()));
                resource = snmpv3Resource;
                break;
            case SSH:
                resource = initializeBasicCreds(new SSHResource(serviceName), account);
                break;
            case SSH_KEY:
                resource = initializeBasicCreds(new SSHPublicKeyResource(serviceName), account);
                break;
            case SYBASE:
                resource = initializeWindowsAuth(initializeBasicCreds(new SybaseSqlResource(serviceName), account), service);
                break;
            case TDS:
                resource = initializeWindowsAuth(initializeBasicCreds(new MSSqlResource(serviceName), account), service);
                break;
            case TELNET:
                resource = initializeBasicCreds(new TelnetResource(serviceName), account);
                break;
            // Notes and SNMP take no account fields; their only field is the secret.
            case NOTES:
                resource = new LotusNotesResource(serviceName);
                break;
            case SNMP:
                resource = new SNMPResource(serviceName);
                break;
            default:
                throw new IllegalArgumentException("The credential with id:" + credential.getID() + " cannot be mapped to a know credential type.");
        }

        setRestrictions(credential, resource);
        final int credentialID = credential.getID().getID();
        resource.setCredentialID(credentialID);
        resource.setName(credential.getName());
        resource.setDescription(credential.getDescription());
        resource.setEnabled(isCredentialEnabledForSite(siteID, credential));
        resource.setScope(credential.getScope().getCode());

        final Map<String, String> variables = new HashMap<>();
        variables.put("credential_id", String.valueOf(credentialID));
        if (siteID != null) {
            variables.put("site_id", String.valueOf(siteID.getID()));
            resource.setUrl(LinkBuilder.buildURL(SiteConfigurationResourceController.class, "getCredential", variables, request));
        } else {
            resource.setUrl(LinkBuilder.buildURL(CredentialsResourceController.class, "getCredentialResource", variables, request));
        }
        return resource;
    }

    /**
     * A null collection gives an empty list. Otherwise the list keeps the iteration order.
     */
    public List<TargetCredentialsResource> toResources(final SiteID siteID, final Collection<Credential> credentials,
                                                       final HttpServletRequest request) {
        final List<TargetCredentialsResource> resources = new ArrayList<>();
        if (credentials != null) {
            for (final Credential credential : credentials) {
                resources.add(toResource(siteID, credential, request));
            }
        }
        return resources;
    }

    /**
     * The rule of CredentialConverter. Without a site, a credential is enabled when its scope
     * enables it for all sites by default.
     */
    private boolean isCredentialEnabledForSite(final SiteID siteID, final Credential credential) {
        if (siteID == null) {
            return credential.getScope() == CredentialScope.ALL_SITES_ENABLED_DEFAULT;
        }
        final CredentialSiteAssociations associations = credential.getSites();
        if (credential.getScope() == CredentialScope.ALL_SITES_ENABLED_DEFAULT) {
            return associations == null || !associations.hasDisabledEntry(siteID);
        }
        return associations != null && associations.hasEnabledEntry(siteID) && !associations.hasDisabledEntry(siteID);
    }

    /**
     * The last restriction of each type wins; only the start port of a range is kept.
     */
    private void setRestrictions(final Credential credential, final TargetCredentialsResource resource) {
        for (final IRestriction restriction : credential.getRestriction().getRestrictions()) {
            if (restriction.getType() == RestrictionType.WILDCARD_ADDRESS) {
                resource.setHostRestriction(((WildcardAddressRestriction) restriction).getAddressPattern());
            }
            if (restriction.getType() == RestrictionType.PORT_RANGE) {
                resource.setPortRestriction(((PortRangeRestriction) restriction).getStartPort());
            }
        }
    }

    /**
     * Fills the user name, and the domain, database and elevation user and type that the resource
     * carries.
     */
    private <T extends BasicCredentialsResource> T initializeBasicCreds(final T resource, final IAccount account) {
        resource.setUserName(account.getFieldValue(com.belbeno.auth.Credential.USERNAME.name()));
        if (resource instanceof IDomainCredentialsResource) {
            ((IDomainCredentialsResource) resource).setDomain(account.getFieldValue(com.belbeno.auth.Credential.DOMAIN.name()));
        }
        if (resource instanceof IDBCredentialsResource) {
            ((IDBCredentialsResource) resource).setDb(account.getFieldValue(com.belbeno.auth.Credential.DATABASE.name()));
        }
        if (resource instanceof IElevationCredentialsResource) {
            final IElevationCredentialsResource elevation = (IElevationCredentialsResource) resource;
            String elevationType = account.getFieldValue(com.belbeno.auth.Credential.PRIVILEGEELEVATIONTYPE.name());
            if (Strings.isNullOrEmpty(elevationType)) {
                elevationType = PrivilegeElevationTypes.NONE.toString();
            }
            elevation.setPermissionElevationUser(account.getFieldValue(com.belbeno.auth.Credential.PRIVILEGEELEVATIONUSERNAME.name()));
            elevation.setPermissionElevationType(elevationType);
        }
        return resource;
    }

    /**
     * Windows authentication is on when the service's lower-cased USEWINDOWSAUTH property is
     * "true" or "on", as in CredentialConverter.
     */
    private <T extends TDSResource> T initializeWindowsAuth(final T resource, final Service<?> service) {
        final Properties properties = service.getProperties();
        final String windowAuthProperty = TDSProperties.USEWINDOWSAUTH.name().toLowerCase();
        if (properties.containsKey(windowAuthProperty)) {
            final String windowAuthValue = (String) properties.get(windowAuthProperty);
            if ("true".equals(windowAuthValue) || "on".equals(windowAuthValue)) {
                resource.setUseWindowsAuth(true);
            }
        }
        return resource;
    }
}
