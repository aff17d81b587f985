/*
 * Maps scan credentials to and from JSON. For output, the resource wraps an existing `Credential`,
 * and the getters read its account fields, restrictions, services and scope. For input, Jackson
 * uses the "service" property to pick a subclass and fills the package fields through setters.
 * `validation()` then runs, and `assemble()` builds a new `Credential`. Assembly calls the
 * `account()` hook first, then encrypts that account into a service with the server certificate.
 * Finally it adds the host and port restrictions and the site association. The certificate
 * therefore has to be supplied through the constructor or `withCertificate` before assembly.
 */
package com.belbeno.nexpose.nsc.api.credentials;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.belbeno.jess.credentials.ServiceCategory;
import com.belbeno.nex.nsc.assessment.credential.CredentialID;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nexpose.credentials.Credential;
import com.belbeno.nexpose.credentials.CredentialScope;
import com.belbeno.nexpose.credentials.CredentialSiteAssociations;
import com.belbeno.nexpose.credentials.Service;
import com.belbeno.nexpose.credentials.account.Account;
import com.belbeno.nexpose.credentials.restriction.BooleanAndRestriction;
import com.belbeno.nexpose.credentials.restriction.IRestriction;
import com.belbeno.nexpose.credentials.restriction.PortRangeRestriction;
import com.belbeno.nexpose.credentials.restriction.RestrictionType;
import com.belbeno.nexpose.credentials.restriction.WildcardAddressRestriction;
import com.belbeno.nexpose.nsc.api.APIComposedResource;
import com.belbeno.spring.hateoas.resource.IAssembler;
import com.belbeno.validation.IValidatable;
import com.belbeno.validation.Validation;

import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

/**
 * The "service" value chooses the subclass, and several values share one, for example ORACLE,
 * MYSQL, DB2 and POSTGRESQL all map to `DatabaseAccountResource`. With `visible=true` the value
 * also reaches `setService`. Unlisted values fall back to this base class, whose `account()`
 * throws.
 */
@JsonTypeInfo(use=JsonTypeInfo.Id.NAME, include=JsonTypeInfo.As.PROPERTY, property="service", visible=true,defaultImpl=CredentialResource.class )
@JsonSubTypes({
	@JsonSubTypes.Type(value=CIFSHASHAccountResource.class,name="CIFSHASH"),
	@JsonSubTypes.Type(value=SYBASEAccountResource.class,name="SYBASE"),
	@JsonSubTypes.Type(value=SystemAccountResource.class,name="AS400"),
	@JsonSubTypes.Type(value=SystemAccountResource.class,name="CIFS"),
	@JsonSubTypes.Type(value=SSHAccountResource.class,name="SSH"),
	@JsonSubTypes.Type(value=SSHKEYAccountResource.class,name="SSH_KEY"),
	@JsonSubTypes.Type(value=NOTESAccountResource.class,name="NOTES"),
	@JsonSubTypes.Type(value=SNMPV3AccountResource.class,name="SNMPV3"),
	@JsonSubTypes.Type(value=SNMPAccountResource.class,name="SNMP"),
	@JsonSubTypes.Type(value=DatabaseAccountResource.class,name="ORACLE"),
	@JsonSubTypes.Type(value=DatabaseAccountResource.class,name="MYSQL"),
	@JsonSubTypes.Type(value=DatabaseAccountResource.class,name="DB2"),
	@JsonSubTypes.Type(value=DatabaseAccountResource.class,name="POSTGRESQL"),
	@JsonSubTypes.Type(value=HTTPAccountResource.class,name="HTTP"),
	@JsonSubTypes.Type(value=ProtocolAccountResource.class,name="TELNET"),
	@JsonSubTypes.Type(value=ProtocolAccountResource.class,name="POP"),
	@JsonSubTypes.Type(value=ProtocolAccountResource.class,name="CVS"),
	@JsonSubTypes.Type(value=ProtocolAccountResource.class,name="REMOTE_EXEC"),
	@JsonSubTypes.Type(value=ProtocolAccountResource.class,name="FTP")
})
public class CredentialResource extends APIComposedResource<Credential> implements IAssembler<Credential>, IValidatable<CredentialResource>
{
	public CredentialResource() { }

	// Used for output: wraps a stored credential together with the certificate.
	public CredentialResource(Credential credential, Certificate serverCertificate) {
		super(credential);
		m_serverCertificate = serverCertificate;
	}

// Properties.

	@JsonProperty("id")
	public CredentialID getID() {  return m_object.getID(); }

	@JsonProperty("name")
	public String getName() { return m_object.getName(); }

	@JsonProperty("description")
	public String getDescription() { return m_object.getDescription(); }

	@JsonProperty("hostRestriction")
	public String getHostRestriction() {
		String hostRestriction = null;
		// The restrictions are cast through a raw `Collection` so they can be iterated as
		// `IRestriction`. If there are several wildcard restrictions, the last one wins. The
		// result is null when there are none.
		for(IRestriction restriction: (Collection<IRestriction>) (Collection) m_object.getRestriction().getRestrictions()) {
			if (restriction.getType() == RestrictionType.WILDCARD_ADDRESS)
				hostRestriction = ((WildcardAddressRestriction)restriction).getAddressPattern();
		}
		return hostRestriction;
	}

	@JsonProperty("portRestriction")
	public Integer getPortRestriction() {
		Integer portRestriction = null;
		// Reports only the start port. `restriction()` writes the same value as both start and
		// end, so a single port survives a round trip.
		for(IRestriction restriction: (Collection<IRestriction>) (Collection) m_object.getRestriction().getRestrictions()) {
			if(restriction.getType() == RestrictionType.PORT_RANGE)
				portRestriction = ((PortRangeRestriction)restriction).getStartPort();
		}
		return portRestriction;
	}

	@JsonProperty("service")
	public ServiceCategory getService() { return m_object.getServices().iterator().next().getServiceCategory(); }

	@JsonProperty("scope")
	public String getScope() { return m_object.getScope().getCode(); }

	@JsonProperty("username")
	public String getUsername()  { return m_object.getAccount().getFieldValue(com.belbeno.auth.Credential.USERNAME.name()); }

	@JsonProperty("domain")
	public String getDomain() {
		return m_object.getAccount().getFieldValue(com.belbeno.auth.Credential.DOMAIN.name());
	}

	@JsonProperty("database")
	public String getDatabase()  { return m_object.getAccount().getFieldValue(com.belbeno.auth.Credential.DATABASE.name());}

	// Reads the same DATABASE account field as `getDatabase()`.
	@JsonProperty("sid")
	public String getSid()  {return m_object.getAccount().getFieldValue(com.belbeno.auth.Credential.DATABASE.name()); }

	@JsonProperty("permissionElevationType")
	public String getPermissionElevationType() {
		return m_object.getAccount().getFieldValue(com.belbeno.auth.Credential.PRIVILEGEELEVATIONTYPE.name());
	}

	@JsonProperty("permissionElevationUser")
	public String getPermissionElevationUser() {
		return m_object.getAccount().getFieldValue(com.belbeno.auth.Credential.PRIVILEGEELEVATIONUSERNAME.name());
	}

	@JsonProperty("privacyType")
	public String getPrivacyType() {
		return m_object.getAccount().getFieldValue(com.belbeno.auth.Credential.SNMPV3PRIVTYPE.name());
	}
	
	@JsonProperty("authenticationType")
	public String getAuthenticationType() {
		return m_object.getAccount().getFieldValue(com.belbeno.auth.Credential.SNMPV3AUTHTYPE.name());
	}

	// The setters fill the package fields that assembly and validation read. The final ones cannot
	// be overridden, but `setDomain` and `setPassword` can, as `CIFSHASHAccountResource` does for
	// the hash.
	@JsonProperty("description")
	public final void setDescription(String description) { m_description = description; }

	@JsonProperty("domain")
	public void setDomain(String domain) { m_domain = domain; }

	@JsonProperty("hostRestriction")
	public final void setHostRestriction(String hostRestriction) { m_hostRestriction = hostRestriction; }

	@JsonProperty("password")
	public void setPassword(String password) { m_password = password; }

	@JsonProperty("portRestriction")
	public final void setPortRestriction(Integer portRestriction) { m_portRestriction = portRestriction; }

	@JsonProperty("enabled")
	public final void setEnabled(Boolean enabled) { m_enabled = enabled; }

	@JsonProperty("name")
	public final void setName(String name) { m_name = name; }

	@JsonProperty("scope")
	public final void setScope(String scope) { m_scope = scope; }

	@JsonProperty("username")
	public final void setUsername(String username) { m_username = username; }

	@JsonProperty("service")
	public final void setService(String service) { m_service = service; }


// Other transactional exchange with service layer.

	@Override
	public Credential assemble() {
		// The account is built first because `services` encrypts it into the service entry.
		Account account = account();
		return credentialFor(account,services(account));
	}

	public Validation<CredentialResource> validation() {

		// The name must not be empty. The service must be present and must parse through
		// `ServiceCategoryTypeResource.fromString`, otherwise the
		// "credentials.service.type.invalid" message is reported.
		return new Validation<>( this )

			.property( "name" ).value( m_name ).isNotEmpty().withDefaultMessage()

			.property( "service" )
				.value( m_service ).isNotNull()
				.withDefaultMessage().and()
				.when(m_service != null).then(m_service).isEnum(ServiceCategoryTypeResource.class, ServiceCategoryTypeResource::fromString).withMessage("credentials.service.type.invalid");

	}

	// Returns the same instance so it can be chained. Set the certificate before `assemble()`.
	public CredentialResource withCertificate(Certificate serverCertificate) {
		m_serverCertificate = serverCertificate;
		return this;
	}

// Implementation hooks.

	Account account() { throw new UnsupportedOperationException(); }

	protected Credential credentialFor(Account account, List<Service<?>> services) {

		// A new credential gets `CredentialID(0)` and the source "nexpose", the same source name
		// the account uses.
		return new Credential( new CredentialID(0)
				             , restriction()
				             , services
				             , CredentialScope.fromCode( m_scope )
				             , m_name
				             , m_description
				             , "nexpose"
				             , account
				             , siteAssociations() );

	}
	
	// Combines the optional restrictions with AND, so a port of 22 becomes the range 22 to 22.
	// When neither a host nor a port is set, the result is an empty restriction.
	protected BooleanAndRestriction restriction() {
		BooleanAndRestriction restriction = new BooleanAndRestriction();
		if (m_portRestriction != null)
			restriction.addRestriction( new PortRangeRestriction(m_portRestriction, m_portRestriction));
		if (m_hostRestriction != null)
			restriction.addRestriction( new WildcardAddressRestriction(m_hostRestriction));
		return restriction;
	}

	protected List<Service<?>> services(Account account) {
		List<Service<?>> services = new ArrayList<>();
		// `valueOf` needs `m_service` to be the exact name of a `ServiceCategory` constant and
		// throws `IllegalArgumentException` otherwise. No service properties are passed here.
		services.add( new Service<>(ServiceCategory.valueOf(m_service),null,ScanEncryptorProvider.getEncryptedCredentials(account,m_serverCertificate)) );
		return services;
	}

    // Does the same as the single-argument version but passes subclass-supplied service properties
    // instead of null.
    protected List<Service<?>> services(Account account, Properties properties) {
        List<Service<?>> services = new ArrayList<>();
        services.add( new Service<>(ServiceCategory.valueOf(m_service),properties,ScanEncryptorProvider.getEncryptedCredentials(account,m_serverCertificate)) );
        return services;
    }
	
	protected CredentialSiteAssociations siteAssociations() {
		//globally disabled by default
		CredentialSiteAssociations siteAssociations = CredentialSiteAssociations.createWithDisabled(new SiteID(0));
		if (m_enabled != null && m_enabled)
			siteAssociations = CredentialSiteAssociations.createWithEnabled(new SiteID(0));
		return siteAssociations;
	}

	String                 m_name;
	String                 m_description;
	String                 m_hostRestriction;
	Integer                m_portRestriction;
	String                 m_scope;
	String                 m_username;
	String                 m_domain;
	String                 m_password;
	String                 m_service;
	// Defaults to true, so a request without "enabled" produces an enabled association, while an
	// explicit null or false disables it.
	Boolean                m_enabled                = true;

	// Not bound to JSON. It is set through the constructor or `withCertificate` and is used to
	// encrypt the account in `services`.
	Certificate            m_serverCertificate;

}  // end class:  CredentialResource
