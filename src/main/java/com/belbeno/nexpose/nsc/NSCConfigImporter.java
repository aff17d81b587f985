/*
 * Builds an NSCConfig from a console configuration XML document during a SAX parse. Handlers named
 * start_ or data_ plus an element name receive that element's attributes or text, and endElement
 * checks authenticator sections once they close. The root NeXposeSecurityConsole handler must run
 * first because it creates m_config, which every other handler reads or writes; reset clears it
 * between documents. Credentials come either as plain attributes or as an encrypted blob in
 * element text; a user id given without a password is held in m_newUserid/m_newRealm and merged
 * into the next credentials stored. getConfig runs a dependency check across all authenticators
 * before returning the result.
 */
package com.belbeno.nexpose.nsc;

import com.google.common.base.Strings;
import com.belbeno.auth.EncryptedCredentials;
import com.belbeno.auth.UserCredentials;
import com.belbeno.credential.FIPSMode;
import com.belbeno.net.DNSName;
import com.belbeno.net.IAddress;
import com.belbeno.net.InvalidAddressException;
import com.belbeno.net.NetUtils;
import com.belbeno.net.NetworkNode;
import com.belbeno.net.SessionEndpoint;
import com.belbeno.nex.system.db.DBConfig;
import com.belbeno.nex.system.db.connection.ConnectionPoolConfig;
import com.belbeno.nexpose.admin.GlobalDistribution;
import com.belbeno.nexpose.datastore.DataStoreAuthConfig;
import com.belbeno.nexpose.nsc.exposure.analytics.ExposureAnalyticsRegion;
import com.belbeno.nexpose.scan.ScanDecryptor;
import com.belbeno.nexpose.util.UpdateType;
import com.belbeno.scheduler.Repeater;
import com.belbeno.scheduler.RepeaterImporter;
import com.belbeno.scheduler.Schedule;
import com.belbeno.support.SupportProxyConfig;
import com.belbeno.updater.HttpProxyUpdateTransportConfig;
import com.belbeno.updater.OfflineUpdateTransportConfig;
import com.belbeno.updater.UpdateConfig;
import com.belbeno.usermanage.AuthConfig;
import com.belbeno.usermanage.ConfigDependencyException;
import com.belbeno.usermanage.KerberosConfig;
import com.belbeno.usermanage.LDAPConfig;
import com.belbeno.usermanage.LDAPLoginModule;
import com.belbeno.usermanage.XMLAuthConfig;
import com.belbeno.util.StringUtils;
import com.belbeno.xml.SAXReflectImporter;

import java.io.File;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * SAX importer of NSC config file elements.
 * <ul>
 * <li>Elements correspond to config properties in {@link NSCConfig}.</li>
 * <li>Required elements and attributes are explicitly checked for.</li>
 * </ul>
 */
public final class NSCConfigImporter extends SAXReflectImporter
{
    /**
     * Stays null until the root element is handled and is cleared by reset; getConfig returns null
     * when no root element was seen.
     */
    private NSCConfig m_config;
    /**
     * Encrypts plaintext proxy credentials and re-encrypted credentials in updateCredentials; when
     * null, a credentials element without a password is ignored.
     */
    private final Certificate m_cert;
    /**
     * May be null; then database and LDAP blobs are not stored, support proxy blobs are skipped,
     * and updateCredentials returns its input unchanged.
     */
    private final ScanDecryptor m_credDecryptor;
    /**
     * Pending user id from a password-less credentials element; the first store*Credentials call
     * that finds it applies it, then clears it together with m_newRealm.
     */
    private String m_newUserid;
    private String m_newRealm;

    /**
     * Constructor.
     * 
     * @param cert Encryption certificate.
     * @param credDecryptor Credential decryptor.
     */
    public NSCConfigImporter(Certificate cert, ScanDecryptor credDecryptor)
    {
        m_cert = cert;
        m_credDecryptor = credDecryptor;
        // Null means no pending user id or realm override.
        m_newUserid = null;
        m_newRealm = null;
    }
    
    /**
     * Reset the importer at the beginning of a new document.
     */
    @Override
    public void reset()
    {
        // The base importer is reset first; afterwards a document with no root element leaves the
        // config null.
        super.reset();
        m_config = null;
    }
    
    /**
     * @return the created <code>NSCConfig</code> instance.
     */
    public NSCConfig getConfig() throws SAXException
    {
        // Validation runs at retrieval time rather than at end of document, so it always sees
        // every authenticator the parse added.
        postValidate();
        
        return m_config;
    }

    /**
     * <NeXposeSecurityConsole> element.
     */
    public final void start_NeXposeSecurityConsole(Attributes attrs) throws SAXException
    {
        // name, sn, installed and lastModified are required; a missing or empty value aborts the
        // parse at the current locator position.
        String name = attrs.getValue("name");
        if (name == null || name.length() == 0) {
            throw new SAXParseException("NSC must have a name", m_locator);
        }
        String sn = attrs.getValue("sn");
        if (sn == null || sn.length() == 0) {
            throw new SAXParseException("NSC must have a serial number", m_locator);
        }
        String installed = attrs.getValue("installed");
        if (installed == null || installed.length() == 0) {
            throw new SAXParseException("NSC must have the install date", m_locator);
        }
        String lastModified = attrs.getValue("lastModified");
        if (lastModified == null || lastModified.length() == 0) {
            throw new SAXParseException("NSC must have the last modified date", m_locator);
        }
        // installed and lastModified are parsed as longs with no handler here, so a non-numeric
        // value surfaces as a NumberFormatException instead of a SAXParseException.
        m_config = new NSCConfig(name, sn, Long.parseLong(installed), Long.parseLong(lastModified));
        
        // The connectionTimeout attribute sets the idle timeout as a long;
        // protocolConnectionTimeout, further down, sets the separate connection timeout.
        String timeout = attrs.getValue("connectionTimeout");
        if (timeout != null && !timeout.isEmpty()) {
            try {
                m_config.setIdleTimeout(Long.parseLong(timeout));
            } 
            catch (NumberFormatException e) {
                throw new SAXParseException("connection time out must be a number", m_locator);
            }
        }
        String uuid = attrs.getValue("consoleUUID");
        if (uuid != null && uuid.length() != 0) {
            // The value is trimmed before parsing; a malformed UUID makes UUID.fromString throw
            // IllegalArgumentException.
            m_config.setConsoleUUID(UUID.fromString(uuid.trim()));
        }
        String selfProtection = attrs.getValue("selfprotection");
        if (selfProtection != null && !selfProtection.isEmpty()) {
            // Only the exact string "1" turns self protection on; any other non-empty value, such
            // as "true", turns it off, and an absent attribute leaves the config's own default.
            boolean selfProtectionValue = "1".equals(attrs.getValue("selfprotection"));
            m_config.setSelfProtection(selfProtectionValue);
        }
        
        // scanStatusKeepAliveTime takes precedence; scanStatusTimeout is consulted only when it is
        // absent or empty, so values "30" and "60" give 30.
        String scanStatusKeepAliveTime = attrs.getValue("scanStatusKeepAliveTime");
        if (scanStatusKeepAliveTime != null && !scanStatusKeepAliveTime.isEmpty()) {
            try {
                m_config.setScanStatusKeepAliveTime(Integer.parseInt(scanStatusKeepAliveTime));
            } 
            catch (NumberFormatException e) {
                throw new SAXParseException("scan status keep alive time must be a number", m_locator);
            }
        }
        else {
            // Fall back to the "scanStatusTimeout" attribute.
            scanStatusKeepAliveTime = attrs.getValue("scanStatusTimeout");
            if (scanStatusKeepAliveTime != null && !scanStatusKeepAliveTime.isEmpty()) {
                try {
                    m_config.setScanStatusKeepAliveTime(Integer.parseInt(scanStatusKeepAliveTime));
                } 
                catch (NumberFormatException e) {
                    throw new SAXParseException("scan status keep alive time must be a number", m_locator);
                }
            }
        }
        
        String coreScanStatusThreadPoolSize = attrs.getValue("coreScanStatusThreadPoolSize");
        if (coreScanStatusThreadPoolSize != null && !coreScanStatusThreadPoolSize.isEmpty()) {
            try {
                m_config.setCoreScanStatusThreadPoolSize(Integer.parseInt(coreScanStatusThreadPoolSize));
            } 
            catch (NumberFormatException e) {
                throw new SAXParseException("core scan status thread pool size must be a number", m_locator);
            }
        }
        // Unlike the optional attributes around it, this is always set, and an absent attribute
        // yields false.
        m_config.setIncrementalScan("1".equals(attrs.getValue("realtimeIntegration")));
        
        String scanThreadsLimit = attrs.getValue("scanThreadsLimit");
        if (scanThreadsLimit != null && !scanThreadsLimit.isEmpty()) {
            try {
                m_config.setScanThreadsLimit(Integer.parseInt(scanThreadsLimit));
            } 
            catch (NumberFormatException e) {
                throw new SAXParseException("Scan threads limit must be a number", m_locator);
            }
        }
        
        String connectionTimeout = attrs.getValue("protocolConnectionTimeout");
        if (connectionTimeout != null && !connectionTimeout.isEmpty()) {
            try {
                m_config.setConnectionTimeout(Integer.parseInt(connectionTimeout));
            } 
            catch (NumberFormatException e) {
                throw new SAXParseException("Protocol connection time out must be a number", m_locator);
            }
        }
        
        String readTimeout = attrs.getValue("protocolReadTimeout");
        if (readTimeout != null && !readTimeout.isEmpty()) {
            try {
                m_config.setReadTimeout(Integer.parseInt(readTimeout));
            } 
            catch (NumberFormatException e) {
                throw new SAXParseException("Protocol read time out must be a number", m_locator);
            }
        }
    }
    
    /**
     * <ExposureAnalytics> element.
     */
    public final void start_ExposureAnalytics(Attributes attrs) throws SAXException
    {
        String attr = attrs.getValue("enabled");
        // Enabled unless the trimmed value is "false" in any case or "0"; an absent attribute
        // means disabled, so "yes" gives true and " FALSE " gives false.
        boolean enabled = attr != null && !attr.trim().equalsIgnoreCase("false") && !attr.trim().equals("0");
        m_config.setExposureAnalyticsEnabled(enabled);
        
        attr = attrs.getValue("tourViewed");
        // Uses the same rule as enabled: absent, "false" or "0" give false.
        boolean tourViewed = attr != null && !attr.trim().equalsIgnoreCase("false") && !attr.trim().equals("0");
        m_config.setDashboardTourViewed(tourViewed);

        // Enum.valueOf matches case-sensitively; an unknown region name is swallowed and leaves
        // the region unchanged.
        try {
            attr = attrs.getValue("region");
            if (attr != null) {
                ExposureAnalyticsRegion region = ExposureAnalyticsRegion.valueOf(attr.trim());
                m_config.setExposureAnalyticsRegion(region);
            }
        }
        catch (IllegalArgumentException e) {}
    }

    

    

    /**
     * <Database> Element
     */
    public final void start_Database(Attributes attrs) throws SAXException {
        String dbms = attrs.getValue("dbms");
        if (dbms == null || dbms.length() == 0) {
            dbms = "postgresql";
        }
        // The catalog name defaults when db is absent or empty and is the only name passed to
        // DBConfig.
        String catalog = attrs.getValue("db");
        if (catalog == null || catalog.length() == 0) {
            catalog = "nexpose";
        }
        String value = attrs.getValue("embedded");
        boolean embedded = true;
        // An absent attribute keeps embedding on; any value except "false" (any case) or "0" also
        // keeps it on.
        if (value != null) {
            // Only "false" or "0" disables embedding.
            value = value.trim();
            embedded = !value.equalsIgnoreCase("false") && !value.equals("0");
        }

        value = attrs.getValue("maintenanceThreadPoolSize");
        // Default of 20 applies only when the attribute is absent; an empty string reaches
        // parseInt and is rejected as not a number.
        int maintenanceThreadPoolSize = 20;
        if (value != null) {
            try {
                maintenanceThreadPoolSize = Integer.parseInt(value);
            } 
            catch (NumberFormatException e) {
                throw new SAXParseException("database maintenance thread pool size must be a number",  m_locator);
            }
        }
        // A new DBConfig replaces any earlier one, so credentials for the database must come after
        // this element; storeDatabaseCredentials requires it.
        DBConfig db = new DBConfig(catalog);
        db.setEmbedded(embedded);
        db.setMaintenanceThreadPoolSize(maintenanceThreadPoolSize);
        m_config.setDBConfig(db);
    }

    /**
     * <DBConnectionPool> Element
     */
    public final void start_DBConnectionPool(Attributes attrs) throws SAXException {
        String value = attrs.getValue("maximumAdminDBConnectionPoolSize");
        // -1 is passed through unchanged when the attribute is absent; both maximum connection
        // pool sizes use this default.
        int maximumAdminDBConnectionPoolSize = -1;
        if (value != null) {
            try {
                maximumAdminDBConnectionPoolSize = Integer.parseInt(value);
            } 
            catch (NumberFormatException e) {
                throw new SAXParseException("Maximum admin DB connection pool size must be a number",  m_locator);
            }
        }
        
        value = attrs.getValue("maximumSiloDBConnectionPoolSize");
        int maximumSiloDBConnectionPoolSize = -1;
        if (value != null) {
            try {
                maximumSiloDBConnectionPoolSize = Integer.parseInt(value);
            } 
            catch (NumberFormatException e) {
                throw new SAXParseException("Maximum silo DB connection pool size must be a number",  m_locator);
            }
        }
        
        value = attrs.getValue("maximumPreparedStatementPoolSize");
        // Defaults to 256 when absent; as above, an empty value is rejected rather than defaulted.
        int maximumPreparedStatementPoolSize = 256;
        if (value != null) {
            try {
                maximumPreparedStatementPoolSize = Integer.parseInt(value);
            } 
            catch (NumberFormatException e) {
                throw new SAXParseException("Maximum prepared statement pool size must be a number",  m_locator);
            }
        }
        
        ConnectionPoolConfig connectionPoolcfg = new ConnectionPoolConfig();
        connectionPoolcfg.setMaximumAdminDBConnectionPoolSize(maximumAdminDBConnectionPoolSize);
        connectionPoolcfg.setMaximumSiloDBConnectionPoolSize(maximumSiloDBConnectionPoolSize);
        connectionPoolcfg.setMaximumPreparedStatementPoolSize(maximumPreparedStatementPoolSize);
        
        m_config.setDBConnectionPoolConfig(connectionPoolcfg);
    }

    /**
     * <Authentication> element.
     */
    public final void start_Authentication(Attributes attrs) throws SAXException
    {
    }
    
	/**
	 * <TwoFactorAuthentication> element.
	 */
	public final void start_TwoFactorAuthentication(Attributes attrs) throws SAXException {
		String attr = attrs.getValue("value");
		// Boolean.valueOf yields true only for "true" ignoring case; null, "1" or anything else
		// gives false.
		boolean enabled = Boolean.valueOf(attr);		
	    m_config.setTwoFactorAuthentication(enabled);
	}
    	

    /**
     * <XMLAuthenticator> element.
     */
    public final void start_XMLAuthenticator(Attributes attrs) throws SAXException
    {
        // Get and check root attributes.
        String name = attrs.getValue("name");
        // Every authenticator is registered under its name; the name also identifies it for later
        // lookups such as getAuthConfig.
        if (name == null || name.isEmpty()) {
            throw new SAXParseException("XML authenticator name must be specified.", m_locator);
        }

        // Create a config.
        AuthConfig xmlConfig = new XMLAuthConfig(name);

        // Associate with main config.
        m_config.addAuthConfig(xmlConfig);

        // Apply attributes.
        xmlConfig.setEnabled("1".equals(attrs.getValue("enabled")));
    }

    /**
     * <DataStoreAuthenticator> element.
     */
    public final void start_DataStoreAuthenticator(Attributes attrs) throws SAXException
    {
        // Get and check root attributes.
        String name = attrs.getValue("name");
        // Same naming rule as the XML authenticator; endElement for Authentication requires one
        // authenticator of each of these two kinds once any exists.
        if (name == null || name.isEmpty()) {
            throw new SAXParseException("Datastore authenticator name must be specified.", m_locator);
        }

        // Create a config.
        AuthConfig dsConfig = new DataStoreAuthConfig(name);

        // Associate with main config.
        m_config.addAuthConfig(dsConfig);

        // Apply attributes.
        dsConfig.setEnabled("1".equals(attrs.getValue("enabled")));
    }

    /**
     * <LDAPAuthenticator> element.
     */
    public final void start_LDAPAuthenticator(Attributes attrs) throws SAXException
    {
        // Get and verify attributes.
        String name = attrs.getValue("name");
        // The name is required because nested ldapAttribute and credentials elements find this
        // config by their parent's name.
        if (name == null || name.isEmpty()) {
            throw new SAXParseException("LDAP authenticator name must be specified.", m_locator);
        }
        
        String server = attrs.getValue("server");
        if (server == null || server.isEmpty()) {
            throw new SAXParseException("LDAP authentication server must be specified.", m_locator);
        }
        // Both flags follow the "1"-only rule; any other value or absence means false.
        boolean followReferrals = "1".equals(attrs.getValue("followReferrals"));
        boolean ssl = "1".equals(attrs.getValue("ssl"));
        // Default ports are the standard LDAPS port with SSL and the plain LDAP port without it;
        // an explicit port overrides either.
        int port = ssl ? 636 : 389;
        String portStr = attrs.getValue("port");
        if (portStr != null && !portStr.isEmpty()) {
            try {
                port = Integer.parseInt(portStr);
                // Ports outside 1 to 65535 are rejected; this SAXParseException is not caught by
                // the NumberFormatException handler below, so it propagates as is.
                if (port < 1 || port > 65535) {
                    throw new SAXParseException("LDAP authentication server port is invalid.", m_locator);
                }
            }
            catch (NumberFormatException e) {
                throw new SAXParseException("LDAP authentication server port is invalid.", m_locator);
            }
        }
        
        String bindingUsername = attrs.getValue("bindingUsername");
        // The binding user and password are taken raw and may be null; a nested credentials
        // element can later replace them through storeLDAPCredentials.
        String bindingPassword = attrs.getValue("bindingPassword");
        Set authMethods = null;
        String authMethodsStr = attrs.getValue("authMethods");
        // Auth methods are parsed only when present and non-empty; otherwise null goes to the
        // LDAPConfig constructor.
        if (authMethodsStr != null && !authMethodsStr.isEmpty()) {
            authMethods = LDAPLoginModule.parseAuthMethods(attrs.getValue("authMethods"));
        }
        String searchBase = attrs.getValue("searchBase");
        if (searchBase != null && !searchBase.isEmpty()) {
        }
        
        // searchBase is passed as read, which may be null or empty.
        LDAPConfig ldap = new LDAPConfig(name, server, port, bindingUsername, bindingPassword, ssl, authMethods, searchBase, followReferrals);

        // Save the LDAP configuration.
        m_config.addAuthConfig(ldap);
        
        // The enabled flag is applied to the config after it has been registered, on the same
        // object the main config holds.
        ldap.setEnabled("1".equals(attrs.getValue("enabled")));
    }

    /**
     * <ldapAttribute> element.
     */
    public final void start_ldapAttribute(Attributes attrs) throws SAXException
    {
        // Get the parent authenticator first. Its name is required.
        String name = getParentAttrs().getValue("name");
        // The enclosing element's name identifies which LDAP authenticator receives the mapping.
        if (name == null || name.isEmpty()) {
            throw new SAXParseException("LDAP authenticator name must be specified.", m_locator);
        }
        
        // Get the LDAP config from the main config. It is expected to exist.
        LDAPConfig ldap = (LDAPConfig)m_config.getAuthConfig(name);
        // The lookup result is cast to LDAPConfig, so the parent name must refer to an LDAP
        // authenticator registered earlier in the document.
        if (ldap == null) {
            throw new SAXParseException("Missing LDAP authenticator.", m_locator);
        }

        // Get and check attributes.
        name = attrs.getValue("name");
        // name now holds the attribute's own name, not the authenticator's; both it and map are
        // required.
        if (name == null || name.isEmpty()) {
            throw new SAXParseException("LDAP attribute name must be specified.", m_locator);
        }
        String value = attrs.getValue("map");
        if (value == null || value.isEmpty()) {
            throw new SAXParseException("LDAP attribute mapping must be specified.", m_locator);
        }

        // Save an LDAP mapping.
        ldap.addMapping(name, value);
    }
    
    /**
     * <KerberosAuthenticator> element.
     */
    public final void start_KerberosAuthenticator(Attributes attrs) throws SAXException {
        String name = attrs.getValue("name");
        // An unnamed Kerberos authenticator gets the default name "Kerberos", the same default
        // start_realm uses to find it.
        if (name == null || name.isEmpty()) {
            name = "Kerberos";
        }

        // Get the Kerberos config from the main config. There should be at most one.
        KerberosConfig kconfig = (KerberosConfig)m_config.getAuthConfig("Kerberos");
        // When nothing is registered under the name "Kerberos", the getAuthConfigs("Kerberos")
        // lookup must also come back empty, otherwise a second authenticator is rejected.
        if (kconfig == null) {
            if (m_config.getAuthConfigs("Kerberos").iterator().hasNext()) {
                throw new SAXParseException("Only one KerberosAuthenticator is permitted.", m_locator);
            }
            // The new config starts disabled; start_realm enables it once an enabled realm is
            // added, and endElement removes it if no realm is added.
            kconfig = new KerberosConfig(name);
            kconfig.setEnabled(false);
            m_config.addAuthConfig(kconfig);
        }

        // -1 marks "not given": only a parsed value of zero or more is applied, so "0" sets 0
        // while "-5" is ignored and the existing timeout stays.
        int timeout = -1;
        String timeoutStr = attrs.getValue("timeout");
        if (timeoutStr != null && !timeoutStr.isEmpty()) {
            try {
                timeout = Integer.parseInt(timeoutStr);
            }
            catch(NumberFormatException ex) {
                throw new SAXParseException("Vaule for KDC timeout is invalid", m_locator, ex);
            }
        }
        if (timeout > -1) {
            kconfig.setKDCTimeout(timeout);
        }
    }

    /**
     * <realm> element.
     */
    public final void start_realm(Attributes attrs) throws SAXException
    {
        // A realm must be a direct child of KerberosAuthenticator, whose attributes supply the
        // authenticator name and defaultRealm.
        if (!"KerberosAuthenticator".equals(getParentName())) {
            throw new SAXParseException("<realm> must be under <KerberosAuthenticator>", m_locator);
        }
        
        // Get and check attributes.
        String name = attrs.getValue("name");
        if (name == null || name.isEmpty()) {
            throw new SAXParseException("Kerberos realm name must be specified.", m_locator);
        }
        String kdc = attrs.getValue("kdc");
        if (kdc == null || kdc.isEmpty()) {
            throw new SAXParseException("KDC for Kerberos realm must be specified.", m_locator);
        }
        Attributes ratts = getParentAttrs();
        // Same "Kerberos" default as start_KerberosAuthenticator, so the lookup below finds the
        // config created there.
        String authName = ratts.getValue("name");
        if (authName == null || authName.isEmpty()) {
            authName = "Kerberos";
        }
        
        // Get the Kerberos config from the main config. It is expected to exist.
        KerberosConfig kerberos = (KerberosConfig)m_config.getAuthConfig(authName);

        // Realms are enabled unless the attribute is exactly "0", so an absent attribute means
        // enabled, unlike authenticators, which need "1".
        boolean enabled = !"0".equals(attrs.getValue("enabled"));

        // Determine if this is the default realm.
        boolean defaultRealm = "1".equals(attrs.getValue("default"));
        // A realm is the default either through its own default="1" or when the parent's
        // defaultRealm names it; for example defaultRealm="A" makes realm A the default.
        if (!defaultRealm) {
            String value = ratts.getValue("defaultRealm");
            if (value != null && !value.isEmpty() && value.equals(name)) {
                defaultRealm = true;
            }
        }

        // Validate default status.
        if (!enabled && defaultRealm) {
            // A default realm must be enabled; this check runs before the realm is added.
            throw new SAXParseException("The default realm cannot be set to a disabled realm", m_locator);
        }

        // Save the Kerberos realm.
        kerberos.addRealm(name, kdc, enabled);
        // The realm has already been added when a second default is detected, but the parse still
        // fails.
        if (defaultRealm) {
            if (kerberos.getDefaultRealm() != null) {
                throw new SAXParseException("Multiple default realms cannot be specified", m_locator);
            }
            kerberos.setDefaultRealm(name);
        }
        // Once any enabled realm is seen the authenticator stays enabled; realms with enabled
        // values "0", absent, "0" leave it enabled.
        kerberos.setEnabled(kerberos.isEnabled() || enabled);
    }

    /**
     * <WebServer> element.
     */
    public final void start_WebServer(Attributes attrs) throws SAXException
    {
        // port 
        String portStr = attrs.getValue("port");
        // These web server values are parsed without a handler, so a non-numeric value propagates
        // as an unchecked NumberFormatException.
        if (portStr != null && portStr.length() != 0) {
            m_config.setWebServerPort(Integer.parseInt(portStr));
        }
        
        String sessionTimeoutStr = attrs.getValue("sessionTimeout");
        if (sessionTimeoutStr != null && sessionTimeoutStr.length() != 0) {
            m_config.setSessionTimeout(Integer.parseInt(sessionTimeoutStr));
        }
        
        // portStr is reused to read each of the remaining numeric attributes in turn.
        portStr = attrs.getValue("minThreads");
        if (portStr != null && portStr.length() != 0) {
            m_config.setWebMinThreads(Integer.parseInt(portStr));
        }
        
        portStr = attrs.getValue("maxThreads");
        if (portStr != null && portStr.length() != 0) {
            m_config.setWebMaxThreads(Integer.parseInt(portStr));
        }
        
        portStr = attrs.getValue("failureLockout");
        if (portStr != null && portStr.length() != 0) {
            m_config.setLoginLockoutLimit(Integer.parseInt(portStr));
        }
        
        portStr = attrs.getValue("httpOnlyFlag");
        // The flag is set to true only when the trimmed value equals "disabled"; any other value
        // or an absent attribute sets it to false.
        if (portStr != null && portStr.length() != 0 && portStr.trim().equals("disabled")) {
            m_config.setHttpOnlyFlag(true);
        }
        else {
            m_config.setHttpOnlyFlag(false);
        }
    }

    /**
     * <AutoUpdate> element.
     */
    public final void start_AutoUpdate(Attributes attrs) throws SAXException
    {
        // The existing update config on m_config is modified in place, so the proxy and Schedule
        // handlers later add to the same object.
        UpdateConfig update = m_config.getUpdateConfig();
        // Only "1" keeps updates enabled; this call can only disable, never re-enable.
        if (!"1".equals(attrs.getValue("enabled"))) {
        	update.setDisabled();
        }
        update.setGlobalManualApproval("1".equals(attrs.getValue("manual")));
        update.setContentAutoUpdateEnabled("1".equals(attrs.getValue("contentAutoUpdate")));
        String manualApprovalStr = attrs.getValue("manualApproval");
        // Approval IDs are cleared first so the attribute replaces, rather than adds to, any
        // earlier list.
        update.resetManualApprovalIDs();
        if (manualApprovalStr != null && !manualApprovalStr.isEmpty()) {
            // Comma-separated names, each trimmed; JRE alone adds nothing, but PRODUCT also adds
            // the JRE product ID, so "PRODUCT, JRE" yields IDs for PRODUCT and JRE.
            for (String value : manualApprovalStr.split(",")) {
                UpdateType type = UpdateType.fromString(value.trim());
                if (!type.equals(UpdateType.JRE)) {
                    update.setManualApproval(NSC.getProductID(type));
                    if (type.equals(UpdateType.PRODUCT)) {
                        update.setManualApproval(NSC.getProductID(UpdateType.JRE));
                    }
                }
            }
        }
        // Startup updates are turned off only for the exact value "disabled".
        if ("disabled".equals(attrs.getValue("onStartup"))) {
            update.setStartup(false);
        }
        
        // Update method.
        if ("offline".equals(attrs.getValue("method"))) {
            update.setOfflineTransport();
            // The offline directory is updates/offline beside the NSC root directory and is
            // created when missing; the mkdirs result is not checked.
            File parentDir = NSC.getRootDir().getParentFile();
            File offlineDir = new File(new File(parentDir, "updates"), "offline");
            if (!offlineDir.exists()) {
                offlineDir.mkdirs();
            }
            OfflineUpdateTransportConfig config = new OfflineUpdateTransportConfig(parentDir, offlineDir);
            // Transport type 8: offline updates.
            update.setTransportConfig((byte) 8, config);
        }
        else if ("http".equals(attrs.getValue("method"))) {
            // The proxy endpoint itself comes from the nested proxy element, which stores
            // transport type 4 on this update config.
            update.setProxyTransport();
        }
        else {
            // The method attribute is required; any value other than "offline" or "http",
            // including none, aborts the parse.
            throw new SAXParseException("Auto update method must be set to http or offline.", m_locator);
        }
    }

    /**
     * <proxy> element.
     */
    public final void start_proxy(Attributes attrs) throws SAXException
    {
        String hostStr = attrs.getValue("host");
        if (hostStr == null || hostStr.isEmpty()) {
            // A missing or empty host falls back to the built-in default update host.
            hostStr = "updates.vendor.example";
        }
        
        // Port 80 applies unless a port is given; a non-numeric port propagates as
        // NumberFormatException.
        int port = 80;
        String portStr = attrs.getValue("port");
        if (portStr != null && !portStr.isEmpty()) {
            port = Integer.parseInt(portStr);
        }
        
        try {
            // An unparsable host becomes a SAXParseException through the InvalidAddressException
            // handler below.
            NetworkNode proxy = new NetworkNode(NetUtils.parseAddress(1, hostStr));
            IAddress rapid7Server = new DNSName("updates.vendor.example");
            
            // Make the session with the network entry for a proxy.
            SessionEndpoint endpoint = new SessionEndpoint(proxy, port);
            
            HttpProxyUpdateTransportConfig config = new HttpProxyUpdateTransportConfig(endpoint, rapid7Server);
            
            // portStr is reused for the response timeout, which is applied only when present and
            // non-empty.
            portStr = attrs.getValue("responseTimeout");
            if (portStr != null && !portStr.isEmpty()) {
                config.setResponseTimeout(Integer.parseInt(portStr));
            }
            
            // Save proxy config (transport type 4: HTTP via proxy).
            m_config.getUpdateConfig().setTransportConfig((byte) 4, config);
        }
        catch (InvalidAddressException e) {
            throw new SAXParseException("Invalid proxy host: " + e.getMessage(), m_locator);
        }
    }
    
    /**
     * <SupportProxy> element.
     */
    public final void start_SupportProxy(Attributes attrs) throws SAXException {
        // Find explicit host.
        String hostStr = attrs.getValue("host");
        // Without a host no support config is created, and credentials under SupportProxy are then
        // silently skipped because getSupportConfig returns null.
        if (hostStr == null || hostStr.isEmpty()) {
            return;
        }
        
        // Find port with default.
        int port = 3128;
        // The port defaults to 3128 when absent or empty; a non-numeric value propagates as
        // NumberFormatException.
        String portStr = attrs.getValue("port");
        if (portStr != null && !portStr.isEmpty()) {
            port = Integer.parseInt(portStr);
        }

        try {
            // Make the proxy entry.
            NetworkNode proxy = new NetworkNode(NetUtils.parseAddress(1, hostStr));
            
            // Make a support server entry for later lookup.
            IAddress rapid7Server = new DNSName("support.vendor.example");
            
            // Make the session with the network entry for a proxy.
            SessionEndpoint endpoint = new SessionEndpoint(proxy, port, 6);
  
            // Make the config.
            SupportProxyConfig config = new SupportProxyConfig(endpoint, rapid7Server);
            
            // Save in main config.
            m_config.setSupportConfig(config);
        }
        catch (InvalidAddressException e) {
            throw new SAXParseException("Invalid proxy host: " + e.getMessage(), m_locator);
        }
    }

    /**
     * <credentials> element.
     */
    public final void start_credentials(Attributes attrs) throws SAXException
    {
        // userid, password and realm are all trimmed, so values of spaces only count as empty.
        String userid = attrs.getValue("userid");
        if (userid != null) {
            userid = userid.trim();
        }
        String password = attrs.getValue("password");
        if (password != null) {
            password = password.trim();
        }
        String realm = attrs.getValue("realm");
        if (realm != null) {
            realm = realm.trim();
        }
        // Without a user id the whole element is ignored, even when a password is given.
        if (userid == null || userid.length() == 0) {
            return;
        }
        
        if (password == null || password.length() == 0) {
            // if we have null certificate, return (to avoid setting password to null)
            if (m_cert == null) {
                return;
            }
            
            //store new userid until data is available
            m_newUserid = userid;
            // A later password-less credentials element overwrites these pending values before
            // they are used.
            m_newRealm = realm;
            
            return;
        }
        
        // Make the credentials.
        UserCredentials creds = new UserCredentials(userid, password, realm);
        
        // Save in the appropriate config.
        String container = getParentName();
        // The direct parent element decides where plaintext credentials go; data_credentials uses
        // the level-2 ancestor for the blob form.
        if ("proxy".equals(container)) {
            try {
                // Create the encrypted credentials.
                EncryptedCredentials<UserCredentials> enCreds = new EncryptedCredentials<UserCredentials>(creds,
                        m_cert,
                        FIPSMode.getCryptoMode());
                
                // The proxy stores credentials encrypted with m_cert under the current FIPS crypto
                // mode, unlike the database and LDAP paths, which store plaintext values.
                storeProxyCredentials(enCreds);
            }
            catch (Exception e) {
                // Both exceptions and errors become SAXParseException; only the exception path
                // keeps the cause.
                throw new SAXParseException("There was an exception creating proxy credentials.", m_locator, e);
            }
            catch (Error e) {
                throw new SAXParseException("There was an error creating proxy credentials.", m_locator);
            }
        }
        else if ("Database".equals(container)) {
            try {
                storeDatabaseCredentials(creds);
            }
            catch (Exception e) {
                throw new SAXParseException("There was an exception creating database credentials.", m_locator, e);
            }
            catch (Error e) {
                throw new SAXParseException("There was an error creating database credentials.", m_locator);
            }
        }
        else if ("LDAPAuthenticator".equals(container)) {
            try {
                // The attributes at ancestor level 1 supply the authenticator name;
                // storeLDAPCredentials rejects a null name.
                Attributes ancestorAttrs = getAncestorAttrs(1);
                String name = ancestorAttrs.getValue("name");
                storeLDAPCredentials(creds, name);
            }
            catch (Exception e) {
                throw new SAXParseException("There was an exception creating LDAP credentials.", m_locator, e);
            }
            catch (Error e) {
                throw new SAXParseException("There was an error creating LDAP credentials.", m_locator);
            }
        }
        else if ("SupportProxy".equals(container)) {
            // Skipped silently when the SupportProxy element had no host and so created no config.
            if (m_config.getSupportConfig() == null) {
                return;
            }
            try {
                // Create the encrypted credentials.
                EncryptedCredentials<UserCredentials> enCreds = 
                    new EncryptedCredentials<UserCredentials>(creds, NSC.getSecretEncryptor());
                // Support proxy credentials are encrypted with NSC.getSecretEncryptor rather than
                // m_cert.
                storeSupportProxyCredentials(enCreds);
            }
            catch (Exception e) {
                throw new SAXParseException("Could not create support proxy credentials.", m_locator, e);
            }
            catch (Error e) {
                throw new SAXParseException("Could not create support proxy credentials.", m_locator);
            }
        }
        else {
            // Any other parent element aborts the parse and names that element in the message.
            throw new SAXParseException("Unsupported container for credentials: " + container + '.', m_locator);
        }
    }

	/**
	 * <Analytics> element.
	 */
	public final void start_Analytics(Attributes attrs) {
		String attr = attrs.getValue("enabled");
		// Enabled when the attribute is absent, empty or anything but the exact string "false", so
		// "FALSE" still enables.
		boolean enabled = Strings.isNullOrEmpty(attr) || !attr.equals("false");
		m_config.setAnalyticsEnabled(enabled);
	}

    /** 
     * Collect data from the <credentials> element.
     */
    public final void data_credentials(String data) throws SAXException
    {
        // Save in the appropriate config.
        String container = getAncestorName(2);
        // The credentials text is an encrypted blob; its target is chosen by the element two
        // levels up.
        if ("proxy".equals(container)) {
            // Create and save the encrypted credentials.
            try {
                // The proxy blob is stored still encrypted, re-encrypted first if a pending user
                // id exists.
                EncryptedCredentials<UserCredentials> enCreds = new EncryptedCredentials<UserCredentials>(data);
                storeProxyCredentials(enCreds);
            }
            catch (Exception e) {
                throw new SAXParseException("There was an error generating proxy credentials from the security blob.", m_locator, e);
            }
        }
        else if ("Database".equals(container)) {
            try {
                // Create and decrypt the encrypted credentials.
                EncryptedCredentials<UserCredentials> enCreds = new EncryptedCredentials<UserCredentials>(data);
                // Without a decryptor the database blob is dropped with no error.
                if (m_credDecryptor != null) {
                    UserCredentials creds = (UserCredentials) m_credDecryptor.decrypt(enCreds);
                    storeDatabaseCredentials(creds);
                }
            }
            catch (Exception e) {
                throw new SAXParseException("There was an error generating database credentials from the security blob.", m_locator, e);
            }
        }
        else if ("SupportProxy".equals(container)) {
            if (m_config.getSupportConfig() == null) {
                return;
            }
            
            // Create and store the encrypted credentials.
            try {
                EncryptedCredentials<UserCredentials> enCreds = new EncryptedCredentials<UserCredentials>(data);
                // The support proxy blob is stored encrypted, and only when a decryptor is
                // present.
                if (m_credDecryptor != null) {
                    storeSupportProxyCredentials(enCreds);
                }
            }
            catch (Exception e) {
                throw new SAXParseException("Could not generate support proxy credentials from the security blob.", m_locator, e);
            }
        }
        else if ("LDAPAuthenticator".equals(container)) {
            // Create and decrypt the encrypted credentials.
            try {
                EncryptedCredentials<UserCredentials> enCreds = new EncryptedCredentials<UserCredentials>(data);
                if (m_credDecryptor != null) {
                    UserCredentials creds = (UserCredentials) m_credDecryptor.decrypt(enCreds);
                    // The authenticator name comes from the ancestor at level 2, matching the
                    // container check above.
                    Attributes attrs = getAncestorAttrs(2);
                    storeLDAPCredentials(creds, attrs.getValue("name"));
                }
            }
            catch (Exception e) {
                throw new SAXParseException("There was an error generating ldap credentials from the security blob.", m_locator, e);
            }
        }
        else {
            throw new SAXParseException("Unsupported container for credentials: " + container + '.', m_locator);
        }
    }

    /**
     * <Schedules> element.
     */
    public final void start_Schedules(Attributes attrs) throws SAXException
    {
    }
    
    /**
     * <Schedule> element.
     */
    public final void start_Schedule(Attributes attrs) throws SAXException
    {
        // RepeaterImporter reads the timing attributes; only enabled="0" disables the resulting
        // repeater.
        Repeater repeater = RepeaterImporter.parseRepeater(attrs, m_locator);
        if ("0".equals(attrs.getValue("enabled"))) {
            repeater.setEnabled(false);
        }
        // Only schedules whose level-2 ancestor is AutoUpdate are kept; any others are parsed and
        // then discarded.
        if ("AutoUpdate".equals(getAncestorName(2))) {
            Schedule sched = new Schedule(repeater);
            m_config.getUpdateConfig().setSchedule(sched);
        }

    }
    
    /**
     * <EngineListener> element.
     */
    public final void start_EngineListener(Attributes attrs) {
        // The port attribute is required; when absent, Integer.valueOf(null) throws
        // NumberFormatException.
        m_config.setEngineListenerPort(Integer.valueOf(attrs.getValue("port")));
    }

    /**
     *<GlobalSMTPDistribution> element.
     * 
     * Note: email addr and smtp server attributes may be missing;
     * they default to empty strings.
     */
    public final void start_GlobalSMTPDistribution(Attributes attrs) throws SAXParseException {
        String emailAttr = attrs.getValue("email");
        String email = "";
        if (null != emailAttr) {
        	email = emailAttr;
        }
        String smtpAttr = attrs.getValue("server");
        String smtpServer = "";
        if (null != smtpAttr) {
        	smtpServer = smtpAttr;
        }
        // The port is always 25.
        m_config.setGlobalSMTPDistribution(new GlobalDistribution(GlobalDistribution.GLOBAL_SMTP_ID, smtpServer, 25, email));
    }
    
    
    /**
     * Collect the hex-encoded security blob from the <sanity> element.
     */
    public final void data_sanity(String data) throws SAXException
    {
        // The element text is converted from hex into the byte array stored as the security blob.
        m_config.setSecurityBlob(StringUtils.toHexBytes(data));
    }

    /**
     * Handle the end tag of elements.
     */
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException
    {
        // The base class processes the end tag before the section checks below.
        super.endElement(namespaceURI, localName, qName);

        if ("Authentication".equals(qName)) {
            // Should have an XMLAuthenticator and a DataStoreAuthenticator.
            if (m_config.getAuthConfigs().iterator().hasNext()) {
                if (!m_config.getAuthConfigs("XML").iterator().hasNext()) {
                    throw new SAXParseException("XMLAuthenticator must be specified.", m_locator);
                }
                if (!m_config.getAuthConfigs("DataStore").iterator().hasNext()) {
                    throw new SAXParseException("DataStoreAuthenticator must be specified.", m_locator);
                }
                
            }
        }
        else if ("KerberosAuthenticator".equals(qName)) {
            // Each Kerberos config without any enabled or disabled realm is removed; one that has
            // realms must also have a default realm.
            Iterator<? extends AuthConfig> it = m_config.getAuthConfigs("Kerberos").iterator();
            while (it.hasNext()) {
                KerberosConfig kConfig = (KerberosConfig)it.next();
                boolean hasContent = kConfig.getRealms().iterator().hasNext() || 
                        kConfig.getDisabledRealms().iterator().hasNext();

                if (!hasContent) {
                    m_config.removeAuthConfig(kConfig);
                }
                else {
                    if (kConfig.getDefaultRealm() == null) {
                        throw new SAXParseException("The default Kerberos realm must be specified.", m_locator);
                    }
                }
            }
        }
    }
    
    /**
     * Re-encrypt the credentials with a new user id and realm, keeping the old password.
     */
    private EncryptedCredentials<UserCredentials> updateCredentials(EncryptedCredentials<UserCredentials> enCreds, 
            String userid, 
            String realm)
    {
        // Decrypt old and encrypt new UserCredentials. If we have no decryptor,
        // give up and just return the original credentials.
        if (m_credDecryptor != null) {
            // Only the old password is kept from the decrypted credentials; user id and realm come
            // from the arguments.
            try {
                // Make the credentials.
                UserCredentials old = (UserCredentials) m_credDecryptor.decrypt(enCreds);
                UserCredentials creds = new UserCredentials(userid, old.getPassword(), realm);
                // The new credentials are encrypted with m_cert under the current FIPS crypto
                // mode, as in start_credentials.
                EncryptedCredentials<UserCredentials> result = new EncryptedCredentials<UserCredentials>(creds, m_cert, FIPSMode.getCryptoMode());
                return result;
            }
            catch (GeneralSecurityException e) {
                // Wrapped as unchecked; the handlers that call this through the store methods turn
                // it into SAXParseException in their catch of Exception.
                throw new RuntimeException(e);
            }
        }
        
        return enCreds;
    }

    /**
     * Store the credentials in the database config.
     */
    private void storeDatabaseCredentials(UserCredentials creds) throws SAXParseException
    {
        // The Database element must come before its credentials, since start_Database creates this
        // config.
        DBConfig ds = m_config.getDBConfig();
        if (ds == null) {
            throw new SAXParseException("Database configuration is missing for credentials.", m_locator);
        }
        
        // A pending user id and realm replace those in the credentials while keeping the password,
        // then are cleared so they apply to one store only.
        if (m_newUserid != null) {
            creds = new UserCredentials(m_newUserid, creds.getPassword(), m_newRealm);
            m_newUserid = null;
            m_newRealm = null;
        }
        
        // Only the user id and password reach the database config; the realm is dropped.
        ds.setCredentials(creds.getUserId(), creds.getPassword());
    }

    /**
     * Store the credentials in the update proxy config.
     */
    private void storeProxyCredentials(EncryptedCredentials<UserCredentials> creds) throws SAXParseException
    {
        // Looks up the transport config stored by start_proxy as type 4; credentials appearing
        // before the proxy element find null and fail.
        HttpProxyUpdateTransportConfig config = 
            (HttpProxyUpdateTransportConfig) m_config.getUpdateConfig().getTransportConfig((byte) 4);
        if (config == null) {
            throw new SAXParseException("Credentials must be specified within the proxy element.", m_locator);
        }
        
        if (m_newUserid != null) {
            // Pending values are merged by decrypting and re-encrypting, since these credentials
            // are held in encrypted form.
            creds = updateCredentials(creds, m_newUserid, m_newRealm);
            m_newUserid = null;
            m_newRealm = null;
        }
        
        config.setCredentials(creds);
    }
    
    /**
     * Store the credentials in the named LDAP config.
     */
    private void storeLDAPCredentials(UserCredentials creds, String name) throws SAXParseException
    {
        // A null name means the enclosing LDAPAuthenticator had no name attribute.
        if (name == null) {
            throw new SAXParseException("Unable to retrieve parent LDAP authentication attribute 'name'.", m_locator);
        }

        // The name must match an authenticator registered earlier; the result is cast to
        // LDAPConfig.
        LDAPConfig ldap = (LDAPConfig)m_config.getAuthConfig(name);
        if (ldap == null) {
            throw new SAXParseException("Credentials must be specified within the LDAP authentication element.", m_locator);
        }
        
        // Same pending override as for the database: new user id and realm, old password, then
        // cleared.
        if (m_newUserid != null) {
            creds = new UserCredentials(m_newUserid, creds.getPassword(), m_newRealm);
            m_newUserid = null;
            m_newRealm = null;
        }
        
        // As for the database, the realm is not passed on to the LDAP config.
        ldap.setCredentials(creds.getUserId(), creds.getPassword());
    }
    
    /**
     * Store the credentials in the support proxy config.
     */
    private void storeSupportProxyCredentials(EncryptedCredentials<UserCredentials> creds) throws SAXParseException
    {
        // Normally non-null here because both callers return early when no support config exists.
        SupportProxyConfig supportConfig = m_config.getSupportConfig();
        if (supportConfig == null) {
            throw new SAXParseException("Credentials must be specified within the support proxy element.", m_locator);
        }
        
        if (m_newUserid != null) {
            // Re-encryption keeps the password while applying the pending user id and realm.
            creds = updateCredentials(creds, m_newUserid, m_newRealm);
            m_newUserid = null;
            m_newRealm = null;
        }
        
        supportConfig.setProxyCredentials(creds);
    }

    /**
     * @throws SAXException If there are any problems in the post-processing.
     */
    private void postValidate() throws SAXException
    {
        // Bail if we're not creating anything.
        if (m_config == null) {
            // A document with no root element produces no config and nothing to validate.
            return;
        }

        // Ensure that dependencies have been resolved.
        Iterable<? extends AuthConfig> authConfigs = m_config.getAuthConfigs();
        // Each authenticator resolves against the full set, itself included; a
        // ConfigDependencyException becomes a SAXException for the caller of getConfig.
        try {
            for (AuthConfig config : authConfigs) {
                config.resolveDependencies(authConfigs);
            }
        }
        catch (ConfigDependencyException e) {
            throw new SAXException(e);
        }
    }
}
