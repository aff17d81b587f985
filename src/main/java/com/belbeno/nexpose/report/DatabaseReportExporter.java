package com.belbeno.nexpose.report;

import com.belbeno.auth.UserCredentials;
import com.belbeno.database.JdbcDriverManager;
import com.belbeno.log.LoggerConstants;
import com.belbeno.util.StringUtils;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * Exports the data of the scans of a non-cumulative report into an external database over JDBC,
 * with the connection properties of the report template (those of the cumulative exporter).
 */
public class DatabaseReportExporter extends ReportExporter
{
    @Override
    public synchronized void export(ILegacyReportCreationContext context) throws IOException
    {
        // The credentials are encrypted in the parts jdbcCryptPart_1 to jdbcCryptPart_<jdbcCryptParts>.
        String parts = getProperty("jdbcCryptParts");
        int cryptParts = parts == null || parts.isEmpty() ? 0 : Integer.parseInt(parts);
        Properties props = new Properties();
        props.setProperty("user", "");
        props.setProperty("password", "");
        props.setProperty("prompt", "false");
        if (cryptParts > 0)
        {
            StringBuilder crypted = new StringBuilder();
            for (int i = 1; i <= cryptParts; i++)
                crypted.append(getProperty("jdbcCryptPart_" + i));
            try
            {
                UserCredentials credentials = context.decrypt(crypted.toString(), getProperty("jdbcUsername"),
                    getProperty("jdbcPassword"), getProperty("jdbcRealm"));
                props.setProperty("user", credentials.getUserId());
                props.setProperty("password", credentials.getPassword());
            }
            catch (GeneralSecurityException ex)
            {
                throw new RuntimeException(ex.toString());
            }
        }

        // The jdbcParam_<name> properties expand ${<name>} in the connection string.
        Map<String, Object> params = new HashMap<>();
        for (Iterator<String> names = getPropertyNames(); names.hasNext();)
        {
            String name = names.next();
            if (name.startsWith("jdbcParam_"))
                params.put(name.substring("jdbcParam_".length()), getProperty(name));
        }

        try (Connection connection = JdbcDriverManager.getLatestDriverConnection(getProperty("jdbcClassName"),
            StringUtils.expandVariables(getProperty("jdbcConnectString"), params), (String) params.get("server"),
            (String) params.get("port"), (String) params.get("database"), props))
        {
            context.getDataStoreManager().exporter(connection).export();
        }
        catch (Throwable ex)
        {
            LoggerConstants.DEFAULT_LOGGER.error("Error encountered in exporting database report", ex);
            throw new RuntimeException(ex.toString());
        }
    }
}
