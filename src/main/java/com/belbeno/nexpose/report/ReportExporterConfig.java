/*
 * Holds a report's output format plus a string property map that setters fill under fixed keys;
 * database settings go under prefixed keys, and newInstance later copies every entry into a fresh
 * exporter of the format's class. The database setters skip null or empty input. setDBType stores
 * a driver class name and connect template, and getDBName and getDBType read that driver name back
 * to decide which stored key or type to report. Equality and hashing look only at the format.
 */
package com.belbeno.nexpose.report;

import com.google.common.base.Objects;
import com.belbeno.nexpose.datastore.EncryptedUserCredentials;

import java.security.cert.Certificate;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Stores the exporter type for a report and keeps pairs of property,value which
 * not all report exporters use. Exporters usually know what value they need and
 * ignore the rest.
 */
public class ReportExporterConfig
{
	/**
	 * Defaults to PDF with no properties.
	 */
	public ReportExporterConfig()
	{
		m_format = ReportFormat.PDF;
		m_properties = new HashMap<String, String>();
	}

	public ReportExporterConfig( ReportFormat format )
	{
		m_format = format;
		m_properties = new HashMap<String, String>();
	}

	/**
	 * Returns null until setDBServer has stored a non-empty value.
	 */
	public String getDBServer()
	{
		return m_properties.get( getJDBCParamName( SERVER ) );
	}

	/**
	 * Null or empty input is ignored, leaving any earlier value in place rather than clearing it.
	 */
	public void setDBServer( String server )
	{
		if( server != null && ( !server.isEmpty() ) )
		{
			m_properties.put( getJDBCParamName( SERVER ), server );
		}
	}

	public String getDBPort()
	{
		return m_properties.get( getJDBCParamName( PORT ) );
	}

	public void setDBPort( String port )
	{
		if( port != null && ( !port.isEmpty() ) )
		{
			m_properties.put( getJDBCParamName( PORT ), port );
		}
	}

	/**
	 * Without a driver name from setDBType there is no way to choose the key, so null comes back;
	 * the driver equal to ORACLE_JDBC_DRIVER reads the sid key and every other driver reads the
	 * database key.
	 */
	public String getDBName()
	{
		final String jdbcClassName = m_properties.get( "jdbcClassName" );
		if( jdbcClassName == null )
		{
			return null;
		}

		if( jdbcClassName.equals( ORACLE_JDBC_DRIVER ) )
		{
			return m_properties.get( getJDBCParamName( SID ) );
		}
		else
		{
			return m_properties.get( getJDBCParamName( DATABASE ) );
		}
	}

	/**
	 * Writes the name under both the sid and database keys, so getDBName finds it whether
	 * setDBType is called before or after this.
	 */
	public void setDBName( String dbName )
	{
		if( dbName != null && ( !dbName.isEmpty() ) )
		{
			m_properties.put( getJDBCParamName( SID ), dbName );
			m_properties.put( getJDBCParamName( DATABASE ), dbName );
		}
	}

	/**
	 * With no driver stored, reports the MICROSOFT_SQL_SERVER value; a driver name outside the
	 * three constants, for example one put in through setProperty, raises a RuntimeException.
	 */
	public String getDBType()
	{
		final String jdbcClassName = m_properties.get( "jdbcClassName" );
		if( jdbcClassName == null )
		{
			return DatabaseType.MICROSOFT_SQL_SERVER.getValue();
		}

		switch( jdbcClassName )
		{
			case MSSQL_JDBC_DRIVER:
				return DatabaseType.MICROSOFT_SQL_SERVER.getValue();
			case ORACLE_JDBC_DRIVER:
				return DatabaseType.ORACLE.getValue();
			case MYSQL_JDBC_DRIVER:
				return DatabaseType.MYSQL.getValue();
			default:
				throw new RuntimeException( "Unexpected database type: " + jdbcClassName );
		}
	}

	/**
	 * Stores the driver class name and a connect-string template whose $(...) placeholders name
	 * the server, port, and sid or database values; a null or empty type is a no-op, and any other
	 * unknown value throws.
	 */
	public void setDBType( String type )
	{
		if( type != null && ( !type.isEmpty() ) )
		{
			if( DatabaseType.ORACLE.getValue().equals( type ) )
			{
				m_properties.put( "jdbcClassName", ORACLE_JDBC_DRIVER );
				m_properties.put( "jdbcConnectString", "jdbc:oracle:thin:@$(server):$(port):$(sid)" );
			}
			else if( DatabaseType.MICROSOFT_SQL_SERVER.getValue().equals( type ) )
			{
				m_properties.put( "jdbcClassName", MSSQL_JDBC_DRIVER );
				m_properties.put( "jdbcConnectString", "jdbc:jtds:sqlserver://$(server):$(port)/$(database)" );
			}
			else if( DatabaseType.MYSQL.getValue().equals( type ) )
			{
				m_properties.put( "jdbcClassName", MYSQL_JDBC_DRIVER );
				m_properties.put( "jdbcConnectString", "jdbc:mysql://$(server):$(port)/$(database)" );
			}
			else
			{
				throw new IllegalArgumentException( "Unexpected DB type: " + type );
			}
		}
	}

	/**
	 * Both arguments must be non-null; only the key blob is derived from the certificate, while
	 * the realm, username and password blobs are stored whole.
	 */
	public void setDBCredentials( EncryptedUserCredentials encryptedUserCredentials,
			Certificate certificate )
	{
		if( encryptedUserCredentials == null )
		{
			throw new IllegalArgumentException( "The encryptedUserCredentials cannot be null." );
		}
		else if( certificate == null )
		{
			throw new IllegalArgumentException( "The certificate cannot be null." );
		}

		String keyBlob = encryptedUserCredentials.toKeyBlob( certificate );
		final String realmBlob = encryptedUserCredentials.toRealmBlob();
		final String usernameBlob = encryptedUserCredentials.toUsernameBlob();
		final String passwordBlob = encryptedUserCredentials.toPasswordBlob();

		// The key blob is stored in numbered parts of at most 250 characters each.
		int parts = ( ( keyBlob.length() - 1 ) / 250 ) + 1;
		// Example: a 600-character key blob gives (599 / 250) + 1 = 3 parts of 250, 250 and 100
		// characters; an empty blob still gives one part, holding the empty string.
		m_properties.put( "jdbcCryptParts", String.valueOf( parts ) );
		int i = 1;
		String portion;
		while( i <= parts )
		{
			// The last part is whatever remains once each earlier pass has trimmed 250 characters
			// off the front.
			if( keyBlob.length() <= 250 )
			{
				portion = keyBlob;
			}
			else
			{
				portion = keyBlob.substring( 0, 250 );
				keyBlob = keyBlob.substring( 250 );
			}

			m_properties.put( "jdbcCryptPart_" + String.valueOf( i++ ), portion );
		}

		m_properties.put( "jdbcUsername", usernameBlob );
		m_properties.put( "jdbcPassword", passwordBlob );
		m_properties.put( "jdbcRealm", realmBlob );
	}

	public ReportFormat getFormat()
	{
		return m_format;
	}

	/**
	 * Null is rejected so getFormat, formatName, hashCode and newInstance can use the format
	 * without checks.
	 */
	public void setFormat( ReportFormat format )
	{
		if( format == null )
		{
			throw new IllegalArgumentException( "The reportFormat parameter cannot be null." );
		}

		m_format = format;
	}

	public String getReportCopyLocation()
	{
		return m_properties.get( "reportCopyLocation" );
	}

	/**
	 * Null removes the key, so getReportCopyLocation returns null again and newInstance passes no
	 * such property.
	 */
	public void setReportCopyLocation( String location )
	{
		if( location == null )
		{
			m_properties.remove( "reportCopyLocation" );
		}
		else
		{
			m_properties.put( "reportCopyLocation", location );
		}
	}

	public String formatName()
	{
		return m_format.getExporterName();
	}

	/**
	 * Iterates the live key set rather than a copy; properties returns a snapshot copy instead.
	 */
	public Iterator<String> propertyNames()
	{
		return m_properties.keySet().iterator();
	}

	public Map<String, String> properties()
	{
		return new HashMap<String, String>( m_properties );
	}

	/**
	 * A null key returns null instead of being looked up; setProperty may store null values.
	 */
	public String getProperty( String key )
	{
		return ( key == null ) ? null : m_properties.get( key );
	}

	public void setProperty( String key, String value )
	{
		if( key == null )
		{
			throw new IllegalArgumentException( "The property name cannot be null" );
		}

		m_properties.put( key, value );
	}

	/**
	 * Creates the exporter reflectively from the format's class, then passes each stored property
	 * through setProperty; reflection failures propagate to the caller.
	 */
	public ReportExporter newInstance() throws InstantiationException, IllegalAccessException
	{
		final ReportExporter instance = (ReportExporter) m_format.getExporterClass().newInstance();
		Iterator<String> propNames = propertyNames();
		while( propNames.hasNext() )
		{
			String propName = propNames.next();
			instance.setProperty( propName, m_properties.get( propName ) );
		}

		return instance;
	}

	/**
	 * Hashes only the exporter name, in step with equals, which compares only the format.
	 */
	@Override
	public int hashCode()
	{
		return m_format.getExporterName().hashCode();
	}

	/**
	 * Two configs with the same format but different properties are equal; null is never equal
	 * because the instanceof check fails.
	 */
	@Override
	public boolean equals( Object obj )
	{
		if( !( obj instanceof ReportExporterConfig ) )
		{
			return false;
		}

		final ReportExporterConfig that = (ReportExporterConfig) obj;
		if( !this.m_format.equals( that.m_format ) )
		{
			return false;
		}

		return true;
	}

	@Override
	public String toString()
	{
		return Objects.toStringHelper( this ).add( "format", m_format ).add( "properties", m_properties ).toString();
	}

	private ReportFormat m_format;
	private final Map<String /* key */, String /* value */> m_properties;

	/** JDBC connection parameter */
	private static final String SID = "sid";
	/** Jdbc driver */
	private static final String MSSQL_JDBC_DRIVER = "net.sourceforge.jtds.jdbc.Driver";
	/** Jdbc driver */
	private static final String ORACLE_JDBC_DRIVER = "oracle.jdbc.OracleDriver";
	/** Jdbc driver */
	private static final String MYSQL_JDBC_DRIVER = "com.mysql.jdbc.Driver";
	/** JDBC connection parameter */
	private static final String SERVER = "server";
	/** JDBC connection parameter */
	private static final String PORT = "port";
	/** JDBC connection parameter */
	private static final String DATABASE = "database";

	/**
	 * Prefixes a connection parameter name, so SERVER becomes jdbcParam_server.
	 */
	private static String getJDBCParamName( String paramName )
	{
		return "jdbcParam_" + paramName;
	}
}
