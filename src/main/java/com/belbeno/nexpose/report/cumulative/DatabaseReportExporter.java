/*
 * Exports the cumulative report data into an external database over JDBC. Driver class, connection
 * string and credentials come from the exporter's properties; credentials may be stored encrypted
 * across numbered parts and are decrypted through the report context. The data store manager's
 * exporter then writes through the opened connection, which is closed whether the export succeeds
 * or fails.
 */
package com.belbeno.nexpose.report.cumulative;

import com.belbeno.auth.UserCredentials;
import com.belbeno.database.JdbcDriverManager;
import com.belbeno.log.LoggerConstants;
import com.belbeno.nexpose.report.ILegacyReportCreationContext;
import com.belbeno.nexpose.report.ReportExporter;
import com.belbeno.util.StringUtils;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class DatabaseReportExporter extends ReportExporter
{
	/**
	 * synchronized, so exports through one instance run one at a time.
	 */
	@Override
	public synchronized void export(ILegacyReportCreationContext context) throws IOException
	{
		int                     cryptParts;
		String                  username, password;
		String                  jdbcClassName, jdbcUsername, jdbcPassword, jdbcCryptParts, jdbcRealm;
		String                  jdbcCryptedCredentials, jdbcConnectionString;
      Connection             connection;
      Throwable             primaryError = null;

		//Get the username and password for the database connection
		cryptParts = 0;
		username = "";
		password = "";

		jdbcClassName        = getProperty("jdbcClassName");
		jdbcCryptParts       = getProperty("jdbcCryptParts");
		jdbcConnectionString = getProperty("jdbcConnectString");

		// A missing or empty part count leaves username and password as empty strings; a
		// non-numeric value makes parseInt throw NumberFormatException.
		if (jdbcCryptParts != null && jdbcCryptParts.length() != 0)
		{
			cryptParts = Integer.parseInt(jdbcCryptParts);
		}

		if (cryptParts > 0)
		{
			//Decrypt the JDBC credentials
			if (cryptParts == 1)
			{
				jdbcCryptedCredentials = getProperty("jdbcCryptPart_1");
			}
			else
			{
				StringBuilder        buffer;

				buffer = new StringBuilder(cryptParts * 250);
				// Parts are joined in numeric order, so a count of 3 joins jdbcCryptPart_1,
				// jdbcCryptPart_2 and jdbcCryptPart_3; the capacity of 250 per part only presizes
				// the buffer.
				for (int i = 1; i <= cryptParts; i ++)
				{
					buffer.append(getProperty("jdbcCryptPart_" + Integer.toString(i)));
				}
				jdbcCryptedCredentials = buffer.toString();
			}

			try
			{
				jdbcUsername = getProperty("jdbcUsername");
				jdbcPassword = getProperty("jdbcPassword");
				jdbcRealm    = getProperty("jdbcRealm");

				UserCredentials credentials = context.decrypt(jdbcCryptedCredentials,
					jdbcUsername, jdbcPassword, jdbcRealm);
				username = credentials.getUserId();
				password = credentials.getPassword();
			}
			catch (GeneralSecurityException ex)
			{
				throw new RuntimeException(ex.toString());
			}
		}

		//Construct a paramater set to be used when building up the connection string
		Map<String, Object> params = new HashMap<String, Object>();
		int pLength = "jdbcParam_".length();

		// Each jdbcParam_ property becomes a parameter under its suffix, so jdbcParam_server
		// becomes server; the map both expands variables in the connection string and supplies the
		// separate server, port and database arguments.
		for (Iterator itr = getPropertyNames(); itr.hasNext();)
		{
			String key = (String)itr.next();

			if (key.startsWith("jdbcParam_"))
			{
				params.put(key.substring(pLength), getProperty(key));
			}
		}

		try
		{
			Properties props = new Properties();
			props.setProperty("user", username);
			props.setProperty("password", password);

            // Disable driver prompting
            props.setProperty("prompt", "false");

			connection = JdbcDriverManager.getLatestDriverConnection(
					jdbcClassName,
					StringUtils.expandVariables(jdbcConnectionString, params),
					(String)params.get("server"),
					(String)params.get("port"),
					(String)params.get("database"),
					props);

            try {
                context.getCumulativeReportDataStoreManager().exporter(connection).export();
            } catch (final Throwable t) {
                primaryError = t;
                throw t;
            } finally {
                // When the export failed, a close failure is attached to the export error as
                // suppressed so the original cause is what propagates; after a successful export a
                // close failure propagates itself.
                if (connection != null) {
                    if (primaryError != null) {
                        try {
                            connection.close();
                        } catch (Throwable closeFailure) {
                            primaryError.addSuppressed(closeFailure);
                        }
                    } else {
                        connection.close();
                    }
                }
            }
		}
		catch (SQLException ex)
		{
			// The SQLException chain is walked through getNextException, logging once per linked
			// exception before wrapping.
			for (SQLException ex2 = ex; ex2 != null; ex2 = ex2.getNextException())
			{
				LoggerConstants.DEFAULT_LOGGER.error("Error encountered in exporting database report");
			}
			throw new RuntimeException(ex.toString());
		}
		catch (Throwable ex)
		{
			LoggerConstants.DEFAULT_LOGGER.error("Unhandled error in exporting database report", ex);
			throw new RuntimeException(ex.toString());
		}
	}
}
