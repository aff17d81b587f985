package com.belbeno.nex.nsc.warehouse;

import com.belbeno.auth.EncryptedCredentials;
import com.belbeno.auth.UserCredentials;
import com.belbeno.crypt.SecretDecryptor;
import com.belbeno.nex.system.repo.DatabaseRepository;
import com.belbeno.scheduler.Repeater;
import com.belbeno.scheduler.ScheduleType;
import com.belbeno.spring.jdbc.query.parameters.Parameters;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;

/**
 * Reads and saves the configuration of the data warehouse export, reads the outcome of its last run, and
 * tests the credentials of a warehouse database.
 */
public class WarehouseService extends DatabaseRepository<WarehouseService>
{
	/** The seconds that a credential test waits for the database. */
	private static final int TEST_TIMEOUT_SECONDS = 30;

	private SecretDecryptor m_secretDecryptor;

	@Override
	protected WarehouseService self()
	{
		return this;
	}

	/**
	 * @param secretDecryptor Decrypts the credentials of the warehouse database.
	 */
	public WarehouseService setSecretDecryptor(SecretDecryptor secretDecryptor)
	{
		m_secretDecryptor = secretDecryptor;
		return this;
	}

	/**
	 * @return The stored configuration, or {@code null} when none is saved.
	 */
	public IdentifiableWarehouseConfig getConfig()
	{
		List<IdentifiableWarehouseConfig> configs = m_queryExecutor.query(getSQL("q_getWarehouseConfig"), Parameters.noParams(),
			(ResultSet rs, int rowNum) -> {
				String blob = rs.getString("credentials");
				return new IdentifiableWarehouseConfig(rs.getInt("config_id"), rs.getBoolean("enabled"),
					WarehouseDatabaseType.getType(rs.getString("db_type")), rs.getString("server"), rs.getInt("port"),
					rs.getString("database_name"), rs.getBoolean("encrypt"), rs.getBoolean("validate"),
					blob == null ? null : new EncryptedCredentials<UserCredentials>(blob), readRepeater(rs));
			});
		return configs.isEmpty() ? null : configs.get(0);
	}

	/**
	 * Saves the configuration in place of the stored one. A configuration without credentials keeps those
	 * of the stored one.
	 */
	public void saveConfig(IdentifiableWarehouseConfig config)
	{
		IdentifiableWarehouseConfig stored = getConfig();
		EncryptedCredentials<UserCredentials> credentials = config.getCredentials();
		if (credentials == null && stored != null)
			credentials = stored.getCredentials();
		Repeater repeater = config.getRepeater();
		Parameters parameters = Parameters.params()
			.set("enabled", config.isEnabled())
			.set("dbType", config.getSchemaType().getName())
			.set("server", config.getServer())
			.set("port", config.getPort())
			.set("database", config.getDatabase())
			.set("encrypt", config.isEncrypt())
			.set("validate", config.isValidate())
			.set("credentials", credentials == null ? null : credentials.toSecurityBlob())
			.set("scheduleType", repeater == null ? null : repeater.getScheduleType())
			.set("scheduleInterval", repeater == null ? null : repeater.getInterval())
			.set("scheduleStart", repeater == null ? null : new Timestamp(repeater.getStartTime().getTimeInMillis()))
			.set("scheduleEnd", repeater == null || repeater.getNotValidAfter() == null ? null
				: new Timestamp(repeater.getNotValidAfter().getTimeInMillis()));
		if (stored == null)
			m_queryExecutor.update(getSQL("q_insertWarehouseConfig"), parameters);
		else
			m_queryExecutor.update(getSQL("q_updateWarehouseConfig"), parameters.set("configID", stored.getID()));
	}

	/**
	 * @return The outcome of the last export of the configuration, or {@code null} when it never ran.
	 */
	public WarehouseExportEvent lastEvent(Integer configID)
	{
		List<WarehouseExportEvent> events = m_queryExecutor.query(getSQL("q_getLastWarehouseExportEvent"),
			Parameters.params().set("configID", configID),
			(ResultSet rs, int rowNum) -> new WarehouseExportEvent(rs.getTimestamp("event_time").toInstant(),
				WarehouseExportEvent.WarehouseExportEventStatus.valueOf(rs.getString("status")),
				Duration.ofMillis(rs.getLong("duration_ms"))));
		return events.isEmpty() ? null : events.get(0);
	}

	/**
	 * Connects to the database with the credentials.
	 *
	 * @param encrypt Whether the connection uses SSL.
	 * @param validate Whether the server's certificate must be signed by a trusted authority.
	 * @return Success, or the exception that the connection failed with.
	 */
	public WarehouseCredentialTestResult testCredentials(WarehouseDatabaseType type, String server, int port, String database,
		boolean encrypt, boolean validate, EncryptedCredentials<UserCredentials> credentials)
	{
		try
		{
			UserCredentials user = credentials.decrypt(m_secretDecryptor);
			Properties properties = new Properties();
			properties.setProperty("user", user.getUserId());
			properties.setProperty("password", user.getPassword() == null ? "" : user.getPassword());
			properties.setProperty("connectTimeout", Integer.toString(TEST_TIMEOUT_SECONDS));
			properties.setProperty("loginTimeout", Integer.toString(TEST_TIMEOUT_SECONDS));
			try (Connection connection = DriverManager.getConnection(type.getJdbcURL(server, port, database, encrypt, validate), properties))
			{
				connection.isValid(TEST_TIMEOUT_SECONDS);
			}
			return new WarehouseCredentialTestResult(null);
		}
		catch (Exception e)
		{
			return new WarehouseCredentialTestResult(e);
		}
	}

	private static Repeater readRepeater(ResultSet rs) throws SQLException
	{
		String code = rs.getString("schedule_type");
		if (code == null)
			return null;
		return ScheduleType.parseCode(code).getRepeater(toCalendar(rs.getTimestamp("schedule_start")),
			toCalendar(rs.getTimestamp("schedule_end")), rs.getInt("schedule_interval"));
	}

	private static Calendar toCalendar(Timestamp time)
	{
		if (time == null)
			return null;
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time.getTime());
		return calendar;
	}
}
