package com.belbeno.nexpose.nsc;

import com.belbeno.auth.EncryptedCredentials;
import com.belbeno.auth.UserCredentials;
import com.belbeno.credential.FIPSMode;
import com.belbeno.crypt.SecretEncryptor;
import com.belbeno.net.ISessionEndpoint;
import com.belbeno.nex.system.db.DBConfig;
import com.belbeno.nex.system.db.connection.ConnectionPoolConfig;
import com.belbeno.nexpose.admin.GlobalDistribution;
import com.belbeno.nexpose.datastore.DataStoreAuthConfig;
import com.belbeno.nexpose.scan.ScanDecryptor;
import com.belbeno.nexpose.util.UpdateType;
import com.belbeno.scheduler.Repeater;
import com.belbeno.scheduler.Schedule;
import com.belbeno.scheduler.ScheduleType;
import com.belbeno.support.SupportProxyConfig;
import com.belbeno.updater.HttpProxyUpdateTransportConfig;
import com.belbeno.updater.UpdateConfig;
import com.belbeno.usermanage.AuthConfig;
import com.belbeno.usermanage.KerberosConfig;
import com.belbeno.usermanage.LDAPConfig;
import com.belbeno.usermanage.XMLAuthConfig;
import com.belbeno.util.DateFormatISO8601;
import com.belbeno.util.StringUtils;
import com.belbeno.util.TimeUtils;

import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Writes an {@link NSCConfig} as the XML of the NSC config file, the elements and attributes that
 * {@link NSCConfigImporter} reads. Credentials are written as security blobs encrypted with the
 * console certificate; the proxy credentials also carry their user ID when the decryptor is given.
 */
public final class NSCConfigExporter
{
    private static final String LDAP_MAPPING_PREFIX = "mapping.";

    private final ScanDecryptor m_credDecryptor;
    private final Certificate m_cert;

    /**
     * @param credDecryptor decrypts the stored credentials to write their user IDs; may be null.
     * @param cert the certificate that credentials are encrypted with.
     */
    public NSCConfigExporter(ScanDecryptor credDecryptor, Certificate cert)
    {
        m_credDecryptor = credDecryptor;
        m_cert = cert;
    }

    /**
     * @return the config as it is written to the log: without its secrets.
     */
    public static String getExportString(NSCConfig config, Certificate cert)
    {
        return new NSCConfigExporter(null, cert).export(config, false);
    }

    /**
     * @param config the config.
     * @param forFile true to write the whole file, with the database credentials and the
     *        security blob; false for display, without them.
     * @return the XML of the config.
     */
    public String export(NSCConfig config, boolean forFile)
    {
        return export(config, forFile, null, config.getGlobalSMTPDistribution());
    }

    /**
     * @param dbmsVersion the version of the database server to show, or null.
     * @param globalSMTPDistribution the global SMTP distribution to write, or null for none.
     */
    public String export(NSCConfig config, boolean forFile, String dbmsVersion, GlobalDistribution globalSMTPDistribution)
    {
        StringBuilder xml = new StringBuilder(4096);
        xml.append("<NeXposeSecurityConsole");
        attr(xml, "name", config.getName());
        attr(xml, "sn", config.getSerialNumber());
        attr(xml, "installed", config.getInstallDate());
        attr(xml, "lastModified", config.getLatestRunDate());
        attr(xml, "connectionTimeout", config.getIdleTimeout());
        attr(xml, "consoleUUID", config.getConsoleUuid());
        attr(xml, "selfprotection", config.getSelfProtection() ? "1" : "0");
        attr(xml, "scanStatusKeepAliveTime", config.getScanStatusKeepAliveTime());
        attr(xml, "coreScanStatusThreadPoolSize", config.getCoreScanStatusThreadPoolSize());
        attr(xml, "realtimeIntegration", config.getIncrementalScan() ? "1" : "0");
        attr(xml, "scanThreadsLimit", config.getScanThreadsLimit());
        attr(xml, "protocolConnectionTimeout", config.getConnectionTimeout());
        attr(xml, "protocolReadTimeout", config.getReadTimeout());
        xml.append(">\n");

        xml.append("<ExposureAnalytics");
        attr(xml, "enabled", config.isExposureAnalyticsEnabled());
        attr(xml, "tourViewed", config.hasDashboardTourViewed());
        if (config.getExposureAnalyticsRegion() != null)
            attr(xml, "region", config.getExposureAnalyticsRegion().name());
        xml.append("/>\n");

        xml.append("<Analytics");
        attr(xml, "enabled", config.isAnalyticsEnabled());
        xml.append("/>\n");

        exportDatabase(xml, config, forFile, dbmsVersion);
        exportAuthentication(xml, config);

        xml.append("<WebServer");
        attr(xml, "port", config.getWebServerPort());
        attr(xml, "sessionTimeout", config.getSessionTimeout());
        attr(xml, "minThreads", config.getWebMinThreads());
        attr(xml, "maxThreads", config.getWebMaxThreads());
        attr(xml, "failureLockout", config.getLoginLogoutLimit());
        // The importer sets the flag only for "disabled".
        attr(xml, "httpOnlyFlag", config.getHttpOnlyFlag() ? "disabled" : "enabled");
        xml.append("/>\n");

        exportAutoUpdate(xml, config.getUpdateConfig());
        exportSupportProxy(xml, config.getSupportConfig());

        xml.append("<EngineListener");
        attr(xml, "port", config.getEngineListenerPort());
        xml.append("/>\n");

        if (globalSMTPDistribution != null)
        {
            xml.append("<GlobalSMTPDistribution");
            attr(xml, "email", globalSMTPDistribution.getSender());
            attr(xml, "server", globalSMTPDistribution.getDestinationHost());
            xml.append("/>\n");
        }

        if (forFile && config.getSecurityBlob() != null)
        {
            xml.append("<sanity>").append(StringUtils.toHexString(config.getSecurityBlob())).append("</sanity>\n");
        }
        xml.append("</NeXposeSecurityConsole>\n");
        return xml.toString();
    }

    private void exportDatabase(StringBuilder xml, NSCConfig config, boolean forFile, String dbmsVersion)
    {
        DBConfig db = config.getDBConfig();
        if (db != null)
        {
            xml.append("<Database");
            attr(xml, "db", db.getCatalog());
            attr(xml, "embedded", db.isEmbedded());
            attr(xml, "maintenanceThreadPoolSize", db.getMaintenanceThreadPoolSize());
            attr(xml, "dbmsVersion", dbmsVersion);
            xml.append(">\n");
            if (forFile && db.getUser() != null)
            {
                // The database credentials are held decrypted, so they are encrypted for the file.
                credentials(xml, encrypt(new UserCredentials(db.getUser(), db.getUserPassword(), null)), false);
            }
            xml.append("</Database>\n");
        }

        ConnectionPoolConfig pool = config.getDBConnectionPoolConfig();
        if (pool != null)
        {
            xml.append("<DBConnectionPool");
            attr(xml, "maximumAdminDBConnectionPoolSize", pool.getMaximumAdminDBConnectionPoolSize());
            attr(xml, "maximumSiloDBConnectionPoolSize", pool.getMaximumSiloDBConnectionPoolSize());
            attr(xml, "maximumPreparedStatementPoolSize", pool.getMaximumPreparedStatementPoolSize());
            xml.append("/>\n");
        }
    }

    private void exportAuthentication(StringBuilder xml, NSCConfig config)
    {
        xml.append("<Authentication>\n");
        xml.append("<TwoFactorAuthentication");
        attr(xml, "value", config.getTwoFactorAuthentication());
        xml.append("/>\n");
        for (AuthConfig auth : config.getAuthConfigs())
        {
            if (auth instanceof XMLAuthConfig)
            {
                xml.append("<XMLAuthenticator");
                attr(xml, "name", auth.getAuthName());
                attr(xml, "enabled", auth.isEnabled() ? "1" : "0");
                xml.append("/>\n");
            }
            else if (auth instanceof DataStoreAuthConfig)
            {
                xml.append("<DataStoreAuthenticator");
                attr(xml, "name", auth.getAuthName());
                attr(xml, "enabled", auth.isEnabled() ? "1" : "0");
                xml.append("/>\n");
            }
            else if (auth instanceof LDAPConfig)
            {
                exportLDAP(xml, (LDAPConfig) auth);
            }
            else if (auth instanceof KerberosConfig)
            {
                exportKerberos(xml, (KerberosConfig) auth);
            }
        }
        xml.append("</Authentication>\n");
    }

    private void exportLDAP(StringBuilder xml, LDAPConfig ldap)
    {
        Map<String, String> settings = ldap.getOptions(null);
        xml.append("<LDAPAuthenticator");
        attr(xml, "name", ldap.getAuthName());
        attr(xml, "enabled", ldap.isEnabled() ? "1" : "0");
        attr(xml, "server", settings.get("server"));
        attr(xml, "port", settings.get("port"));
        attr(xml, "ssl", Boolean.parseBoolean(settings.get("ssl")) ? "1" : "0");
        attr(xml, "followReferrals", Boolean.parseBoolean(settings.get("followReferrals")) ? "1" : "0");
        attr(xml, "authMethods", settings.get("authMethods"));
        attr(xml, "searchBase", settings.get("searchBase"));
        xml.append(">\n");
        for (Map.Entry<String, String> setting : settings.entrySet())
        {
            if (setting.getKey().startsWith(LDAP_MAPPING_PREFIX))
            {
                xml.append("<ldapAttribute");
                attr(xml, "name", setting.getKey().substring(LDAP_MAPPING_PREFIX.length()));
                attr(xml, "map", setting.getValue());
                xml.append("/>\n");
            }
        }
        String bindingUsername = settings.get("bindingUsername");
        if (bindingUsername != null)
        {
            credentials(xml, encrypt(new UserCredentials(bindingUsername, settings.get("bindingPassword"), null)), false);
        }
        xml.append("</LDAPAuthenticator>\n");
    }

    private void exportKerberos(StringBuilder xml, KerberosConfig kerberos)
    {
        xml.append("<KerberosAuthenticator");
        attr(xml, "name", kerberos.getAuthName());
        if (kerberos.getKDCTimeout() > -1)
            attr(xml, "timeout", kerberos.getKDCTimeout());
        xml.append(">\n");
        for (String realm : kerberos.getRealms())
            exportRealm(xml, kerberos, realm, true);
        for (String realm : kerberos.getDisabledRealms())
            exportRealm(xml, kerberos, realm, false);
        xml.append("</KerberosAuthenticator>\n");
    }

    private void exportRealm(StringBuilder xml, KerberosConfig kerberos, String realm, boolean enabled)
    {
        xml.append("<realm");
        attr(xml, "name", realm);
        attr(xml, "kdc", kerberos.getKDC(realm));
        attr(xml, "enabled", enabled ? "1" : "0");
        if (realm.equals(kerberos.getDefaultRealm()))
            attr(xml, "default", "1");
        xml.append("/>\n");
    }

    private void exportAutoUpdate(StringBuilder xml, UpdateConfig update)
    {
        if (update == null)
            return;
        xml.append("<AutoUpdate");
        attr(xml, "enabled", update.isDisabled() ? "0" : "1");
        attr(xml, "manual", update.isGlobalManualApproval() ? "1" : "0");
        attr(xml, "contentAutoUpdate", update.isContentAutoUpdateEnabled() ? "1" : "0");
        // The importer takes the product type for the JRE too, so the JRE is never listed.
        List<String> manualApproval = new ArrayList<String>();
        for (UpdateType type : UpdateType.values())
        {
            if (type != UpdateType.JRE && update.getManualApprovalIDs().contains(NSC.getProductID(type)))
                manualApproval.add(type.toString());
        }
        if (!manualApproval.isEmpty())
            attr(xml, "manualApproval", String.join(",", manualApproval));
        if (!update.isStartup())
            attr(xml, "onStartup", "disabled");
        attr(xml, "method", update.getTransport() == UpdateConfig.OFFLINE_TRANSPORT ? "offline" : "http");
        xml.append(">\n");

        HttpProxyUpdateTransportConfig proxy =
            (HttpProxyUpdateTransportConfig) update.getTransportConfig(UpdateConfig.PROXY_TRANSPORT);
        if (proxy != null && proxy.getProxyServer() != null)
        {
            xml.append("<proxy");
            endpoint(xml, proxy.getProxyServer());
            attr(xml, "responseTimeout", proxy.getResponseTimeout());
            xml.append(">\n");
            if (proxy.getCredentials() != null)
                credentials(xml, proxy.getCredentials(), true);
            xml.append("</proxy>\n");
        }

        Schedule schedule = update.getSchedule();
        if (schedule != null)
        {
            xml.append("<Schedules>\n");
            for (Iterator<Repeater> it = schedule.getRepeaters(); it.hasNext();)
                exportRepeater(xml, it.next());
            xml.append("</Schedules>\n");
        }
        xml.append("</AutoUpdate>\n");
    }

    /**
     * Writes a repeater as RepeaterImporter reads it: its type, interval, and its times in ISO
     * 8601 and GMT.
     */
    private void exportRepeater(StringBuilder xml, Repeater repeater)
    {
        DateFormatISO8601 format = new DateFormatISO8601();
        format.setTimeZone(TimeUtils.GMT);
        xml.append("<Schedule");
        attr(xml, "type", ScheduleType.parseCode(repeater.getScheduleType()).getParseString());
        attr(xml, "interval", repeater.getInterval());
        attr(xml, "start", format.format(repeater.getStartTime().getTime()));
        Calendar notValidAfter = repeater.getNotValidAfter();
        if (notValidAfter != null)
            attr(xml, "notValidAfter", format.format(notValidAfter.getTime()));
        attr(xml, "enabled", repeater.isEnabled() ? "1" : "0");
        xml.append("/>\n");
    }

    private void exportSupportProxy(StringBuilder xml, SupportProxyConfig support)
    {
        if (support == null || support.getProxyServer() == null)
            return;
        xml.append("<SupportProxy");
        endpoint(xml, support.getProxyServer());
        xml.append(">\n");
        if (support.getCredentials() != null)
            credentials(xml, support.getCredentials(), true);
        xml.append("</SupportProxy>\n");
    }

    private static void endpoint(StringBuilder xml, ISessionEndpoint endpoint)
    {
        attr(xml, "host", String.valueOf(endpoint.getNetworkNode().getAddress()));
        attr(xml, "port", endpoint.getPort());
    }

    /**
     * Writes a credentials element holding the security blob. With the decryptor, the user ID and
     * realm are written too, so that a new user ID given for them keeps the stored password.
     */
    private void credentials(StringBuilder xml, EncryptedCredentials<UserCredentials> credentials, boolean withUserID)
    {
        xml.append("<credentials");
        if (withUserID && m_credDecryptor != null)
        {
            try
            {
                UserCredentials decrypted = (UserCredentials) m_credDecryptor.decrypt(credentials);
                attr(xml, "userid", decrypted.getUserId());
                attr(xml, "realm", decrypted.getAuthenticationRealm());
            }
            catch (GeneralSecurityException e)
            {
                throw new IllegalStateException("Cannot decrypt the stored credentials.", e);
            }
        }
        xml.append(">").append(credentials.toSecurityBlob()).append("</credentials>\n");
    }

    private EncryptedCredentials<UserCredentials> encrypt(UserCredentials credentials)
    {
        try
        {
            return new EncryptedCredentials<UserCredentials>(credentials, new SecretEncryptor(new Certificate[] { m_cert }, FIPSMode.getCryptoMode()));
        }
        catch (GeneralSecurityException e)
        {
            throw new IllegalStateException("Cannot encrypt the credentials.", e);
        }
    }

    /**
     * Appends an attribute, its value XML-escaped. A null value writes nothing.
     */
    private static void attr(StringBuilder xml, String name, Object value)
    {
        if (value == null)
            return;
        xml.append(' ').append(name).append("=\"").append(StringEscapeUtils.escapeXml(value.toString())).append('"');
    }
}
