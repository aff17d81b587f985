/*
 * Static helpers that translate between the newer scan credential model (a ScanCredential holding
 * services plus a set of restrictions) and the older ServiceCredentials form, which carries one
 * credential, one service type name, one host address and one port. convert passes the credential
 * through getLegacyService, getLegacyHostRestriction and getLegacyPortRestriction, and each of
 * these rejects shapes the old form cannot hold. buildFrom goes the other way: it encrypts the
 * credential and rebuilds matching restrictions. buildAccount flattens a legacy ICredentials
 * object into an Account of named fields and may also write into the caller's Properties. A second
 * convert builds ServiceCredentials from web application auth info.
 */
package com.belbeno.nexpose.credentials.legacy;

import com.belbeno.auth.ChainableCredentials;
import com.belbeno.auth.Credential;
import com.belbeno.auth.EncryptedCredentials;
import com.belbeno.auth.ICredentials;
import com.belbeno.auth.UserCredentials;
import com.belbeno.jess.credentials.ServiceCategory;
import com.belbeno.log.LoggerConstants;
import com.belbeno.net.IAddress;
import com.belbeno.net.InvalidAddressException;
import com.belbeno.net.NetUtils;
import com.belbeno.net.ParsedURL;
import com.belbeno.net.http.HTTPUtils;
import com.belbeno.net.http.WebApplicationCredentials;
import com.belbeno.net.snmp.SNMPv3UserCredentials;
import com.belbeno.net.ssh.SSHPublicKeyCredentials;
import com.belbeno.net.ssh.SSHUtils;
import com.belbeno.net.tds.TDSProperties;
import com.belbeno.nex.nsc.assessment.credential.CredentialID;
import com.belbeno.nexpose.credentials.ScanCredential;
import com.belbeno.nexpose.credentials.Service;
import com.belbeno.nexpose.credentials.account.Account;
import com.belbeno.nexpose.credentials.account.IAccount;
import com.belbeno.nexpose.credentials.restriction.BooleanAndRestriction;
import com.belbeno.nexpose.credentials.restriction.IRestriction;
import com.belbeno.nexpose.credentials.restriction.PortRangeRestriction;
import com.belbeno.nexpose.credentials.restriction.RestrictionType;
import com.belbeno.nexpose.credentials.restriction.WildcardAddressRestriction;
import com.belbeno.nexpose.scan.ScanEncryptor;
import com.belbeno.nexpose.scan.ServiceCredentials;
import com.belbeno.nexpose.webapp.WebAppAuthInfo;

import java.io.IOException;
import java.io.StringWriter;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

public class LegacyCredentialsAdapter
{
	/**
	 * Copies the fields of user, SSH public key or SNMPv3 credentials into a new Account keyed by
	 * Credential enum names; any other credential type raises IllegalArgumentException. typeName
	 * only steers where the user id, secret and realm are stored.
	 */
	public static IAccount buildAccount(final String typeName, final ICredentials credentials, final Properties properties)
	{
		final Account account = new Account("nexpose");

		if (credentials instanceof UserCredentials)
		{
			final UserCredentials userCredentials = (UserCredentials)credentials;
			String userId = userCredentials.getUserId();

			// Elevation is read from the next credential in the chain, and the cast below assumes
			// that next credential is itself ChainableCredentials.
			final boolean hasElevation =
				userCredentials instanceof ChainableCredentials &&
				userCredentials.hasNextCredential();

			if (hasElevation)
			{
				final ChainableCredentials elevation = (ChainableCredentials)userCredentials.nextCredential();

				account.setFieldValue(Credential.PRIVILEGEELEVATIONTYPE.name(), elevation.getAuthenticationType());

				account.setFieldValue(Credential.PRIVILEGEELEVATIONUSERNAME.name(), (elevation).getUserId());
				account.setFieldValue(Credential.PRIVILEGEELEVATIONPASSWORD.name(), (elevation).getPassword());
			}

			if (userId != null &&
				(ServiceCategory.SYBASE.getTypeName().equals(typeName) ||
				ServiceCategory.TDS.getTypeName().equals(typeName)))
			{
				int indexOf = userId.indexOf('\\');

				if (indexOf != -1)
				{
					account.setFieldValue(Credential.DOMAIN.name(), userId.substring(0, indexOf));
					account.setFieldValue(Credential.USERNAME.name(), userId.substring(indexOf + 1, userId.length()));
					// The key is the lower-cased enum name, and this is the only write to the
					// caller's properties, so properties are touched only for SYBASE or TDS logins
					// that contain a backslash.
					properties.put(TDSProperties.USEWINDOWSAUTH.name().toLowerCase(), "on");
				}
				else
				{
					account.setFieldValue(Credential.USERNAME.name(), userId);
				}
			}
			else
			{
				account.setFieldValue(Credential.USERNAME.name(), userId);
			}

			// For the CIFS hash type the stored secret is an NTLM hash rather than a password, so
			// it goes under NTLMHASH instead of PASSWORD.
			if (ServiceCategory.CIFSHASH.getTypeName().equals(typeName))
			{
				account.setFieldValue(Credential.NTLMHASH.name(), userCredentials.getPassword());	
			}
			else
			{
				account.setFieldValue(Credential.PASSWORD.name(), userCredentials.getPassword());	
			}

			// database services keep the realm as the database, all others as the domain
			if (ServiceCategory.DB2.getTypeName().equals(typeName) ||
				ServiceCategory.MYSQL.getTypeName().equals(typeName) ||
				ServiceCategory.POSTGRESQL.getTypeName().equals(typeName) ||
				ServiceCategory.ORACLE.getTypeName().equals(typeName) ||
				ServiceCategory.SYBASE.getTypeName().equals(typeName) ||
				ServiceCategory.TDS.getTypeName().equals(typeName))
			{
				account.setFieldValue(Credential.DATABASE.name(), userCredentials.getAuthenticationRealm());
			}
			else
			{
				account.setFieldValue(Credential.DOMAIN.name(), userCredentials.getAuthenticationRealm());
			}
		}
		else if (credentials instanceof SSHPublicKeyCredentials)
		{
			final SSHPublicKeyCredentials keyCredentials = (SSHPublicKeyCredentials)credentials;
			account.setFieldValue(Credential.USERNAME.name(), keyCredentials.getUserId());
			// The key pair is written as PEM text into an in-memory writer. An IOException is
			// logged and rethrown inside a RuntimeException, so callers see no checked exception.
			StringWriter string = new StringWriter();

			try
			{
				SSHUtils.writePEMKeyPair(string, keyCredentials.getKeyPair());
			}
			catch (IOException e)
			{
				LoggerConstants.DEFAULT_LOGGER.warn("Could not parse private/public key pair for credential");
				throw new RuntimeException("Could not parse SSH key pair", e);
			}

			string.flush();

			account.setFieldValue(Credential.PEMKEY.name(), string.toString());

			// Same elevation mapping as for user credentials, except that here hasNextCredential
			// is checked before the instanceof test.
			if (keyCredentials.hasNextCredential() &&
				keyCredentials instanceof ChainableCredentials)
			{
				final ChainableCredentials elevation = (ChainableCredentials)keyCredentials.nextCredential();

				account.setFieldValue(Credential.PRIVILEGEELEVATIONTYPE.name(), elevation.getAuthenticationType());

				account.setFieldValue(Credential.PRIVILEGEELEVATIONUSERNAME.name(), (elevation).getUserId());
				account.setFieldValue(Credential.PRIVILEGEELEVATIONPASSWORD.name(), (elevation).getPassword());
			}
		}
		else if (credentials instanceof SNMPv3UserCredentials)
		{
			final SNMPv3UserCredentials snmpCredentials = (SNMPv3UserCredentials)credentials;
			account.setFieldValue(Credential.USERNAME.name(), snmpCredentials.getUserId());
			account.setFieldValue(Credential.PASSWORD.name(), snmpCredentials.getPassword());
			// Both protocol values are stored as their lower-cased toString form.
			account.setFieldValue(Credential.SNMPV3AUTHTYPE.name(), snmpCredentials.getAuthenticationProtocol().toString().toLowerCase());
			account.setFieldValue(Credential.SNMPV3PRIVTYPE.name(), snmpCredentials.getPrivacyProtocol().toString().toLowerCase());
			account.setFieldValue(Credential.SNMPV3PRIVPASSWORD.name(), snmpCredentials.getPrivacyPassphrase());
		}
		else
		{
			throw new IllegalArgumentException("Invalid credentials type: " + credentials.getClass().getName());
		}

		return account;
	}

	/**
	 * Exactly one service is accepted: an empty collection raises IllegalArgumentException and
	 * more than one raises UnsupportedOperationException, because the legacy form holds a single
	 * service type.
	 */
	public static Service<ICredentials> getLegacyService(final ScanCredential credential)
	{
		final Collection<Service<?>> services = credential.getServices();

		if (!services.isEmpty())
		{
			if (services.size() > 1)
			{
				throw new UnsupportedOperationException("Cannot support multiple services per credential");
			}

			// Service.class.cast yields a raw Service, which is returned as Service<ICredentials>
			// with no runtime check of its credential type.
			return Service.class.cast(services.iterator().next());
		}
		else
		{
			throw new IllegalArgumentException("Credentials with empty service collections are not allowed");
		}
	}

	/**
	 * Returns ServiceCredentials.ALL_HOSTS when there is no wildcard-address restriction.
	 * Otherwise it parses each pattern into an address, and when there are several the last one
	 * wins.
	 */
	public static IAddress<?> getLegacyHostRestriction(final ScanCredential credential)
	{
		final Collection<IRestriction> restrictions = credential.getRestriction().getRestrictions();
		IAddress<?> address = ServiceCredentials.ALL_HOSTS;

		for (final IRestriction restriction : restrictions)
		{
			if (restriction.getType() == RestrictionType.WILDCARD_ADDRESS)
			{
				final WildcardAddressRestriction hostRestriction = WildcardAddressRestriction.class.cast(restriction);

				if (hostRestriction != null)
				{
					try
					{
						// A pattern that NetUtils cannot parse is rethrown as
						// UnsupportedOperationException, keeping the parse error as the cause.
						address = NetUtils.parseAddress(hostRestriction.getAddressPattern());
					}
					catch (final InvalidAddressException e)
					{
						throw new UnsupportedOperationException("Cannot support host address restriction with pattern", e);
					}
				}
			}
		}

		return address;
	}

	/**
	 * Returns -1 when there is no port-range restriction. A range is accepted only if it names a
	 * single port: 22-22 gives 22, while 22-23 throws. With several single-port entries the last
	 * one is returned.
	 */
	public static int getLegacyPortRestriction(final ScanCredential credential)
	{
		final Collection<IRestriction> restrictions = credential.getRestriction().getRestrictions();
		int port = -1;

		for (final IRestriction restriction : restrictions)
		{
			if (restriction.getType() == RestrictionType.PORT_RANGE)
			{
				final PortRangeRestriction portRestriction = PortRangeRestriction.class.cast(restriction);

				if (portRestriction != null)
				{
					port = portRestriction.getStartPort();
					if (port != portRestriction.getEndPort()) throw new UnsupportedOperationException("Cannot support port restriction with port range");
				}
			}
		}

		return port;
	}

	/**
	 * Reads the service, then the host, then the port, so any of the three checks can throw before
	 * the credentials are resolved. The resolved credential is cast to EncryptedCredentials.
	 */
	public static ServiceCredentials<ICredentials> convert(final ScanCredential credential)
	{
		final Service<ICredentials> service = LegacyCredentialsAdapter.getLegacyService(credential);
		final IAddress<?> restriction = LegacyCredentialsAdapter.getLegacyHostRestriction(credential);
		final int portRestriction = LegacyCredentialsAdapter.getLegacyPortRestriction(credential);
		final EncryptedCredentials<ICredentials> serviceCredential = (service == null) ? null : (EncryptedCredentials<ICredentials>) service.resolveCredentials();

		return new ServiceCredentials<ICredentials>(serviceCredential, service.getServiceCategory().getTypeName(), restriction, portRestriction);
	}

	/**
	 * Reverses convert: the credentials are encrypted with the given encryptor and placed in a
	 * single service for the named category. The AND restriction gets an entry only for a specific
	 * host (compared by identity with ALL_HOSTS) and for a port other than -1, so ALL_HOSTS with
	 * -1 yields an empty restriction.
	 */
	public static ScanCredential buildFrom(final CredentialID id, String serviceName, IAddress<?> addressRestriction, int portRestriction, ICredentials credentials, ScanEncryptor encryptor) throws GeneralSecurityException
	{
		final List<Service<?>> services = Arrays.<Service<?>>asList(new Service<EncryptedCredentials>(ServiceCategory.fromName(serviceName), null, encryptor.encrypt(credentials)));
		final BooleanAndRestriction restriction = new BooleanAndRestriction();

		if (addressRestriction != ServiceCredentials.ALL_HOSTS)
		{
			// The address is stored through toString as a wildcard pattern, which
			// getLegacyHostRestriction later parses back with NetUtils.
			restriction.addRestriction(new WildcardAddressRestriction(addressRestriction.toString()));
		}

		if (portRestriction != -1)
		{
			// A single port is stored as a one-port range, the only range shape that
			// getLegacyPortRestriction accepts.
			restriction.addRestriction(new PortRangeRestriction(portRestriction, portRestriction));
		}

		return new ScanCredential(id, restriction, services);
	}

	/**
	 * Converts a WebAppAuthInfo instance to a ServiceCredentials<WebApplicationCredentials> instance.
	 * 
	 * @param info An allocated WebAppAuthInfo instance
	 * @return A valid ServiceCredentials<WebApplicationCredentials> instance resolved from the provided WebAppAuthInfo
	 * @throws InvalidAddressException 
	 */
	public static ServiceCredentials<WebApplicationCredentials> convert(final WebAppAuthInfo info) throws InvalidAddressException {
		if (info == null) {
			throw new IllegalArgumentException("The web config object cannot be null");
		}
		// Both the host address and the port come from the base URL. If NetUtils cannot parse the
		// host, the InvalidAddressException passes to the caller.
		final ParsedURL baseURL = new ParsedURL(info.getBaseURL());
		// Required in order to recover a portRestriction for ServiceCredentials below
		int portRestriction = HTTPUtils.getPort(baseURL);
		final EncryptedCredentials webCredentials = info.getWebCredentials();
		return new ServiceCredentials<WebApplicationCredentials>(webCredentials, info.getType().getName(),
				NetUtils.parseAddress(baseURL.getHost()), portRestriction);
	}
}
