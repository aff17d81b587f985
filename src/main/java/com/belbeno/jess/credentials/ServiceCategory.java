package com.belbeno.jess.credentials;

import com.belbeno.auth.Credential;
import com.belbeno.auth.CredentialConverter;
import com.belbeno.auth.ICredentials;
import com.belbeno.auth.KeyCredentialsConverter;
import com.belbeno.auth.NoSuchCredentialValueException;
import com.belbeno.auth.PrivilegeElevationTypes;
import com.belbeno.auth.UserCredentialsConverter;
import com.belbeno.database.DatabaseCredentialsConverter;
import com.belbeno.database.tds.TdsCredentialConverter;
import com.belbeno.net.cifs.NTLMHashCredentialsConverter;
import com.belbeno.net.snmp.SNMPv3AuthenticationType;
import com.belbeno.net.snmp.SNMPv3PrivacyType;
import com.belbeno.net.snmp.SNMPv3UserCredentials;
import com.belbeno.net.tds.TDSProperties;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;
import java.util.function.Supplier;

/**
 * The services that scans log on to with credentials: the name under which credentials for them
 * are stored, their default port, the converter that builds their credentials from credential
 * values, the extra properties they take and the privilege elevations they allow.
 */
public enum ServiceCategory
{
   AS400("as400", 449, UserCredentialsConverter::new),
   CIFS("cifs", 445, UserCredentialsConverter::new),
   CIFSHASH("cifshash", 445, NTLMHashCredentialsConverter::new),
   CVS("cvs", 2401, UserCredentialsConverter::new),
   DB2("db2", 50000, DatabaseCredentialsConverter::new),
   FTP("ftp", 21, UserCredentialsConverter::new),
   HTTP("http", 80, UserCredentialsConverter::new),
   MYSQL("mysql", 3306, DatabaseCredentialsConverter::new),
   NOTES("notes", 1352, UserCredentialsConverter::new),
   ORACLE("oracle", 1521, DatabaseCredentialsConverter::new),
   POP("pop", 110, UserCredentialsConverter::new),
   POSTGRESQL("postgresql", 5432, DatabaseCredentialsConverter::new),
   REMOTE_EXEC("remote execution", 512, UserCredentialsConverter::new),
   SNMP("snmp", 161, UserCredentialsConverter::new),
   SNMPV3("snmpv3", 161, () -> ServiceCategory::toSNMPv3Credentials),
   SSH("ssh", 22, UserCredentialsConverter::new),
   SSH_KEY("ssh-key", 22, KeyCredentialsConverter::new),
   SYBASE("sybase", 5000, DatabaseCredentialsConverter::new),
   TDS("tds", 1433, TdsCredentialConverter::new),
   TELNET("telnet", 23, UserCredentialsConverter::new);

   private final String m_typeName;
   private final int m_defaultPort;
   private final Supplier<CredentialConverter<? extends ICredentials>> m_converter;

   ServiceCategory(String typeName, int defaultPort, Supplier<CredentialConverter<? extends ICredentials>> converter)
   {
      m_typeName = typeName;
      m_defaultPort = defaultPort;
      m_converter = converter;
   }

   /**
    * @return the category with the type name or constant name, ignoring case.
    * @throws IllegalArgumentException if there is none.
    */
   public static ServiceCategory fromName(String name)
   {
      for (ServiceCategory category : values())
         if (category.m_typeName.equalsIgnoreCase(name) || category.name().equalsIgnoreCase(name))
            return category;
      throw new IllegalArgumentException("Unknown service category: " + name);
   }

   /**
    * @return the name under which credentials for the service are stored.
    */
   public String getTypeName()
   {
      return m_typeName;
   }

   public String getName()
   {
      return m_typeName;
   }

   public int getDefaultPort()
   {
      return m_defaultPort;
   }

   /**
    * @return a converter that builds credentials for the service.
    */
   public CredentialConverter<? extends ICredentials> getConverter()
   {
      return m_converter.get();
   }

   /**
    * @return the credential values that credentials for the service are made of.
    */
   public Collection<Credential> getCredentialSet()
   {
      switch (this)
      {
         case CIFSHASH:
            return EnumSet.of(Credential.USERNAME, Credential.NTLMHASH, Credential.DOMAIN);
         case DB2:
         case MYSQL:
         case ORACLE:
         case POSTGRESQL:
         case SYBASE:
            return EnumSet.of(Credential.USERNAME, Credential.PASSWORD, Credential.DATABASE);
         case TDS:
            return EnumSet.of(Credential.USERNAME, Credential.PASSWORD, Credential.DOMAIN, Credential.DATABASE);
         case SNMP:
            return EnumSet.of(Credential.PASSWORD);
         case SNMPV3:
            return EnumSet.of(Credential.USERNAME, Credential.PASSWORD, Credential.SNMPV3AUTHTYPE, Credential.SNMPV3PRIVTYPE,
               Credential.SNMPV3PRIVPASSWORD);
         case SSH:
            return EnumSet.of(Credential.USERNAME, Credential.PASSWORD, Credential.PRIVILEGEELEVATIONUSERNAME,
               Credential.PRIVILEGEELEVATIONPASSWORD, Credential.PRIVILEGEELEVATIONTYPE);
         case SSH_KEY:
            return EnumSet.of(Credential.USERNAME, Credential.PEMKEY, Credential.PASSWORD, Credential.PRIVILEGEELEVATIONUSERNAME,
               Credential.PRIVILEGEELEVATIONPASSWORD, Credential.PRIVILEGEELEVATIONTYPE);
         default:
            return EnumSet.of(Credential.USERNAME, Credential.PASSWORD, Credential.DOMAIN);
      }
   }

   /**
    * @return the extra properties the service takes, or null if it takes none.
    */
   public Collection<? extends Enum<?>> getServiceProperties()
   {
      return this == TDS ? Arrays.asList(TDSProperties.values()) : null;
   }

   /**
    * @return the privilege elevations the service allows, or null if it allows none.
    */
   public Collection<PrivilegeElevationTypes> getPrivilegeElevationTypes()
   {
      return this == SSH || this == SSH_KEY ? Collections.unmodifiableList(Arrays.asList(PrivilegeElevationTypes.values())) : null;
   }

   private static SNMPv3UserCredentials toSNMPv3Credentials(Collection<com.belbeno.auth.CredentialValue> values) throws NoSuchCredentialValueException
   {
      Map<Credential, String> map = CredentialConverter.toMap(values);
      return new SNMPv3UserCredentials(CredentialConverter.require(map, Credential.USERNAME), map.get(Credential.PASSWORD),
         map.get(Credential.SNMPV3PRIVPASSWORD),
         SNMPv3AuthenticationType.valueOf(CredentialConverter.require(map, Credential.SNMPV3AUTHTYPE).toUpperCase()),
         SNMPv3PrivacyType.valueOf(CredentialConverter.require(map, Credential.SNMPV3PRIVTYPE).toUpperCase()));
   }
}
