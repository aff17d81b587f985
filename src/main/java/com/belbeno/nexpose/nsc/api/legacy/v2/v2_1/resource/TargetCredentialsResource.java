/*
 * Serves as the common base for every kind of scan credential, holding the shared id, host and
 * port restriction, name, description, enabled flag, scope and service. Jackson picks the concrete
 * subclass from the JSON property service, maps each listed name to one class, and writes that
 * name back when serializing. The class is abstract, so an instance exists only as one of those
 * subclasses, and the constructor requires the service string.
 */
package com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.belbeno.nexpose.nsc.api.legacy.v2.Resource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.credential.AS400Resource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.credential.CVSResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.credential.CifsHashResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.credential.CifsResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.credential.DB2Resource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.credential.DomainAuthenticationResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.credential.FTPResource;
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
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.credential.TelnetResource;

/**
 * Type ids are names carried in the property service. With visible=false, Jackson consumes that
 * property to choose the class and does not pass it to setService, so m_service comes from the
 * constructor. For example, {"service":"tds","name":"db"} yields an MSSqlResource named db, while
 * an unlisted service value makes the read fail under Jackson's default settings.
 */
@JsonTypeInfo(
		use = JsonTypeInfo.Id.NAME,
		include = JsonTypeInfo.As.PROPERTY,
		property = "service",
		visible = false)
@JsonSubTypes
(
		{
			// Names must match exactly, including case and the space in remote execution, and
			// several differ from the class name: http maps to DomainAuthenticationResource, tds
			// to MSSqlResource and notes to LotusNotesResource. A new credential kind needs an
			// entry here to be read from JSON.
			@JsonSubTypes.Type(value = AS400Resource.class, name           = "as400"),
			@JsonSubTypes.Type(value = CifsResource.class, name            = "cifs"),
			@JsonSubTypes.Type(value = CifsHashResource.class, name        = "cifshash"),
			@JsonSubTypes.Type(value = CVSResource.class, name             = "cvs"),
			@JsonSubTypes.Type(value = DB2Resource.class, name             = "db2"),
			@JsonSubTypes.Type(value = FTPResource.class, name             = "ftp"),
			@JsonSubTypes.Type(value = DomainAuthenticationResource.class, name = "http"),
			@JsonSubTypes.Type(value = MySqlResource.class, name           = "mysql"),
			@JsonSubTypes.Type(value = OracleResource.class, name          = "oracle"),
			@JsonSubTypes.Type(value = POPResource.class, name             = "pop"),
			@JsonSubTypes.Type(value = PostgresSqlResource.class, name     = "postgresql"),
			@JsonSubTypes.Type(value = RemoteExecutionResource.class, name = "remote execution"),
			@JsonSubTypes.Type(value = SNMPResource.class, name            = "snmp"),
			@JsonSubTypes.Type(value = SNMPv3Resource.class, name          = "snmpv3"),
			@JsonSubTypes.Type(value = SSHResource.class, name             = "ssh"),
			@JsonSubTypes.Type(value = SSHPublicKeyResource.class, name    = "ssh-key"),
			@JsonSubTypes.Type(value = MSSqlResource.class, name           = "tds"),
			@JsonSubTypes.Type(value = SybaseSqlResource.class, name       = "sybase"),
			@JsonSubTypes.Type(value = TelnetResource.class, name          = "telnet"),
			@JsonSubTypes.Type(value = LotusNotesResource.class, name      = "notes")
		}
)
public abstract class TargetCredentialsResource extends Resource
{
	// m_credentialID and m_enabled are primitives, so they are 0 and false when the JSON omits
	// them. m_portRestriction is an Integer, so a missing port stays null instead of becoming 0.
	private int     m_credentialID;
	private String  m_hostRestriction;
	private Integer m_portRestriction;
	private String  m_name;
	private String  m_description;
	private boolean m_enabled;
	private String  m_scope;
	private String  m_service;

	// Stores the service name passed up by the subclass; nothing checks that it matches the type
	// id in @JsonSubTypes.
	public TargetCredentialsResource(String service)
	{
		m_service = service;
	}

	@JsonProperty(value = "id")
	public int getCredentialID()
	{
		return m_credentialID;
	}

	@JsonProperty(value = "id")
	public void setCredentialID(int credentialID)
	{
		m_credentialID = credentialID;
	}

	@JsonProperty(value = "host_restriction")
	public String getHostRestriction()
	{
		return m_hostRestriction;
	}

	@JsonProperty(value = "host_restriction")
	public void setHostRestriction(String hostRestriction)
	{
		m_hostRestriction = hostRestriction;
	}

	@JsonProperty(value = "port_restriction")
	public Integer getPortRestriction()
	{
		return m_portRestriction;
	}

	@JsonProperty(value = "port_restriction")
	public void setPortRestriction(Integer portRestriction)
	{
		m_portRestriction = portRestriction;
	}

	public String getName()
	{
		return m_name;
	}

	public void setName(String name)
	{
		m_name = name;
	}

	public String getDescription()
	{
		return m_description;
	}

	public void setDescription(String description)
	{
		m_description = description;
	}

	public boolean isEnabled()
	{
		return m_enabled;
	}

	public void setEnabled(boolean enabled)
	{
		m_enabled = enabled;
	}

	// Overwrites the constructor's value without checking it against the concrete subclass.
	public void setService(String service)
	{
		m_service = service;
	}

	public String getScope()
	{
		return m_scope;
	}

	public void setScope(String scope)
	{
		m_scope = scope;
	}

	public String getService()
	{
		return m_service;
	}
}
