/*
 * Reads and writes system-wide administration data through named SQL statements fetched with
 * getSQL and run on the inherited m_queryExecutor: the risk model and risk modifiers, global scan
 * exclusions, silo settings, retention periods, shared secrets, global distributions and
 * PostgreSQL diagnostic reports. getGlobalSettings builds one GlobalSettings object from its own
 * queries plus getRiskConfig and getSiloSettings. Risk modifiers live on criticality tags, so
 * getRiskConfig and updateRiskConfig need setTagRepository called first, and the two create
 * methods need setRequestUserProvider called first. The only cached state is the normalised
 * database version, filled on the first successful call to getCurrentDBMSVersion.
 */
package com.belbeno.nexpose.admin;

import static com.belbeno.contracts.Contracts.nonNullValue;

import com.belbeno.lang.Pair;
import com.belbeno.net.AddressRange;
import com.belbeno.net.DNSName;
import com.belbeno.net.IAddress;
import com.belbeno.net.IPAddress;
import com.belbeno.net.InvalidAddressException;
import com.belbeno.nex.domain.tag.IdentifiableTag;
import com.belbeno.nex.domain.tag.TagCriticalityLevel;
import com.belbeno.nex.domain.tag.TagRepository;
import com.belbeno.nex.system.repo.DatabaseRepository;
import com.belbeno.nex.system.silo.SiloSetting;
import com.belbeno.nex.system.silo.dao.SiloSettingDatabaseTranslator;
import com.belbeno.nex.system.user.IRequestUserProvider;
import com.belbeno.nex.system.user.User;
import com.belbeno.nexpose.risk.RiskConfig;
import com.belbeno.nexpose.scan.ScanTargets;
import com.belbeno.spring.jdbc.mapper.StringRowMapper;
import com.belbeno.spring.jdbc.query.parameters.Parameters;
import com.belbeno.util.StringUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.Period;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.stereotype.Repository;

@Repository
public class AdministrationRepository extends DatabaseRepository<AdministrationRepository>
{
	private TagRepository m_tagRepository;
	private IRequestUserProvider m_requestUserProvider;
	/**
	 * Holds a normalised version such as "9.4.26"; it stays null while the version text fails to
	 * match, so the version query runs again on every call until a match is found.
	 */
	private String m_currentPostgresVesion;
	/**
	 * Must match the whole version text and needs two or three numeric parts, so both
	 * "PostgreSQL 9.4.26 on x86_64" and a two-part "PostgreSQL 10.4" match.
	 */
	private static Pattern ms_versionPattern = Pattern.compile("PostgreSQL (\\d+)\\.(\\d+)(?:\\.(\\d+))?.*", Pattern.CASE_INSENSITIVE);

	public void setTagRepository(TagRepository tagRepository)
	{
		m_tagRepository = tagRepository;
	}

	/**
	 * Nothing is cached: each call reruns the risk-model and exclusion queries as well as those in
	 * getRiskConfig and getSiloSettings.
	 */
	public GlobalSettings getGlobalSettings()
	{
		GlobalSettings settings = new GlobalSettings();

		String riskModelID;
		List<String> modelMap =
			m_queryExecutor.queryForList(getSQL("q_getRiskModelID"),
				Parameters.noParams(), String.class);
		// With no row the model falls back to "real_risk"; with several rows only the first is
		// used.
		if (modelMap.isEmpty())
		{
			riskModelID = "real_risk";
		}
		else
		{
			riskModelID = modelMap.get(0);
		}
		settings.setRiskModelID(riskModelID);

		settings.setRiskConfig(getRiskConfig());

		ScanTargets targets = new ScanTargets();

		// A stored host name that DNSName rejects aborts the whole load with a RuntimeException
		// instead of being skipped.
		for (String hostName : m_queryExecutor.queryForList(getSQL("q_globalExclusionHosts"),
			Parameters.noParams(), String.class))
			{
			try
			{
				targets.add(new DNSName(hostName));
			}
			catch (InvalidAddressException e)
			{
				throw new RuntimeException("Failed to load DNS name ", e);
			}
			}

		for (Pair<IPAddress, IPAddress> pair : m_queryExecutor.query(getSQL("q_globalExclusionIPs"),
						Parameters.noParams(), new ResultSetExtractor<List<Pair<IPAddress, IPAddress>>>()
				{
					@Override public List<Pair<IPAddress, IPAddress>> extractData(ResultSet rs) throws SQLException, DataAccessException
					{
						List<Pair<IPAddress, IPAddress>> pairs = new ArrayList<>();

						while(rs.next())
						{
							// fromIP must be read before toIP, because the wasNull check below
							// reports on the last column read; swapping the two reads would test
							// fromIP instead.
							String fromString = rs.getString("fromIP");
							String toString = rs.getString("toIP");

							try
							{
								IPAddress from = new IPAddress(fromString);

								// A null toIP gives a pair with a null second element, which the
								// loop below turns into a one-address range.
								if(rs.wasNull())
								{
									pairs.add(new Pair<>(from, (IPAddress) null));
								}
								else
								{
									pairs.add(new Pair<>(from, new IPAddress(toString)));
								}
							}
							catch(InvalidAddressException e)
							{
								throw new RuntimeException("Invalid IP address in column.", e);
							}
						}
						return pairs;
					}
				}))
		{
			// A range with no end covers just its start address, built as a range from that
			// address to itself.
			if(pair.getB() == null)
			{
				targets.add(new AddressRange<IPAddress>(pair.getA(), pair.getA()));
			}
			else
			{
				targets.add(new AddressRange<IPAddress>(pair.getA(), pair.getB()));
			}
		}

		settings.setExcludedScanTargets(targets);

		settings.setSiloSettings(getSiloSettings());

		return settings;
	}

	/**
	 * Rows whose key getTypeFromCode maps to null are dropped; if two rows share a key, the later
	 * row's value wins in the map.
	 */
	public Map<SiloSetting, String> getSiloSettings()
	{
		return m_queryExecutor.query(getSQL("q_getSiloSettings"), Parameters.noParams(), new ResultSetExtractor<Map<SiloSetting, String>>()
		{
			@Override
			public Map<SiloSetting, String> extractData(ResultSet rs) throws SQLException, DataAccessException
			{
				Map<SiloSetting, String> settings = new HashMap<>();
				while(rs.next())
				{
					SiloSetting setting = SiloSettingDatabaseTranslator.getTypeFromCode(rs.getString("key"));

					if(setting != null)
					{
						settings.put(setting, rs.getString("value"));
					}
				}
				return settings;
			}
		});
	}

	public void removeGlobalExclusionIPRange(IAddress<?> from, IAddress<?> to)
	{
		nonNullValue(from, "from address");
		nonNullValue(to, "to address");

		String queryName = "q_removeGlobalExclusionIPSingle";

		// Equal endpoints select the single-address statement, otherwise the range statement; both
		// receive ipStart and ipEnd as text from toString.
		if (!from.equals(to))
		{
			queryName = "q_removeGlobalExclusionIPRange";
		}

		m_queryExecutor.update(getSQL(queryName),
			Parameters.params().set("ipStart", from.toString())
				.set("ipEnd", to.toString()));
	}

	public void createGlobalExclusionIPRange(IAddress<?> from, IAddress<?> to)
	{
		nonNullValue(from, "from address");
		nonNullValue(to, "to address");
		// The requesting user's ID and name are stored alongside the new range, so this fails if
		// setRequestUserProvider was never called.
		User requestUser = m_requestUserProvider.getUser();
		m_queryExecutor.update(getSQL("q_newGlobalExclusionIPRange"),
						Parameters.params().set("ipStart", from.toString()).set("ipEnd", to.toString())
								.set("userID", requestUser.getUserID()).set("userName", requestUser.getUserName()));
	}

	public void removeGlobalExclusionHost(String host)
	{
		m_queryExecutor.update(getSQL("q_removeGlobalExclusionHost"),
						Parameters.params().set("hostName", nonNullValue(host, "host")));
	}

	public void createGlobalExclusionHost(String host)
	{
		// As with IP ranges, the requesting user's ID and name are stored with the host exclusion.
		User requestUser = m_requestUserProvider.getUser();
		m_queryExecutor.update(getSQL("q_newGlobalExclusionHost"),
						Parameters.params().set("hostName", nonNullValue(host, "host"))
								.set("userID", requestUser.getUserID())
								.set("userName", requestUser.getUserName()));
	}

	public RiskConfig getRiskConfig()
	{
		RiskConfig riskConfig = new RiskConfig();

		riskConfig.setIncludeRiskModifier(m_queryExecutor.queryForObject(getSQL("q_getRiskModifierEnabled"), Parameters.noParams(), Boolean.class));

		riskConfig.setModifyRiskScoresOnScan(m_queryExecutor.getBoolean(getSQL("q_getModifyRiskScoresOnScan"), Parameters.noParams()));

		// The five level modifiers come from the criticality tags themselves, one tag per level,
		// and not from a settings table.
		Map<TagCriticalityLevel, IdentifiableTag> tags = m_tagRepository.getCriticalityTags();

		for(Entry<TagCriticalityLevel, IdentifiableTag> tag : tags.entrySet())
		{

			TagCriticalityLevel level = tag.getKey();
			Double riskModifier = tag.getValue().getRiskModifier();

			// A single criticality tag without a modifier aborts the whole read instead of leaving
			// that level unset.
			if(null == riskModifier)
			{
				throw new UnsupportedOperationException("You can only get risk modifiers for criticality tags.");
			}

			switch(level)
			{
				case VERY_HIGH:
				{
					riskConfig.setVeryHighRiskModifier(riskModifier);
					break;
				}
				case HIGH:
				{
					riskConfig.setHighRiskModifier(riskModifier);
					break;
				}
				case MEDIUM:
				{
					riskConfig.setMediumRiskModifier(riskModifier);
					break;
				}
				case LOW:
				{
					riskConfig.setLowRiskModifier(riskModifier);
					break;
				}
				case VERY_LOW:
				{
					riskConfig.setVeryLowRiskModifier(riskModifier);
					break;
				}
				// A level outside the five cases is ignored here, whereas updateRiskConfig throws
				// an Exception for it.
				default:
					break;
			}
		}

		return riskConfig;
	}

	/**
	 * Updates silo settings by comparing new settings to the old settings.  If a setting has been modified its new value is written to the database.
	 * @param newSettings The updated settings
	 * @param oldSettings Silo settings prior to update
	 */
	public void updateSiloSettings(GlobalSettings newSettings, GlobalSettings oldSettings)
	{
		Objects.requireNonNull(newSettings, "The new global settings cannot be null");
		Objects.requireNonNull(oldSettings, "The old global settings cannot be null");

		final List<Parameters> params = new ArrayList<>();

		//Only update settings that have been modified.
		for(SiloSetting setting : SiloSetting.values())
		{
			String newValue = newSettings.getGlobalPreference(setting);

			// A null new value is skipped, so a setting cannot be cleared here; for example, old
			// "30" and new "45" is written, while new null or "30" is not.
			if(null != newValue && !newValue.equals(oldSettings.getGlobalPreference(setting)))
			{
				params.add(Parameters.params().set("value", newValue).set("key", SiloSettingDatabaseTranslator.getCodeFromType(setting)));
			}
		}

		// When nothing changed no statement is sent; otherwise all changed settings go to the
		// database in one batch.
		if(!params.isEmpty())
		{
			m_queryExecutor.batchUpdate(getSQL("q_updateSiloSetting"), params);
		}
	}

	/**
	 * Updates a single Silo Setting.
	 */
	public void updateSiloSetting(SiloSetting setting, String value)
	{
		// Unlike updateSiloSettings, this writes the given value unconditionally, even when it is
		// unchanged or null.
		m_queryExecutor.update(getSQL("q_updateSiloSetting"), Parameters.params().addValue("key", SiloSettingDatabaseTranslator.getCodeFromType(setting)).addValue("value", value));
	}

	public String getSiloSetting(SiloSetting setting)
	{
		return m_queryExecutor.query(getSQL("q_getSiloSetting"), Parameters.params().addValue("key", SiloSettingDatabaseTranslator.getCodeFromType(setting)), new StringRowMapper("value").nullableObject());
	}

	public void updateRiskConfig(RiskConfig config) throws Exception
	{
		// Each statement runs separately in order, so an exception on a later tag leaves the two
		// flags and any earlier tag modifiers already sent.
		m_queryExecutor.update(getSQL("q_updateRiskModifierEnabled"), Parameters.params()
				.set("includeRiskModifiers", nonNullValue(config, "risk config").isIncludeRiskModifier()));

		m_queryExecutor.update(getSQL("q_updateModifyRiskScoresOnScan"), Parameters.params()
				.set("modifyRiskScoresOnScan", nonNullValue(config, "risk config").isModifyRiskScoresOnScan()));

		Map<TagCriticalityLevel, IdentifiableTag> tags = m_tagRepository.getCriticalityTags();

		for(Entry<TagCriticalityLevel, IdentifiableTag> tagEntry : tags.entrySet())
		{
			TagCriticalityLevel level = tagEntry.getKey();

			double riskModifier;

			// The config's modifier for the tag's level is chosen here; the double local is
			// definitely assigned only because the default branch throws.
			switch(level)
			{
				case VERY_HIGH:
				{
					riskModifier = config.getVeryHighRiskModifier();
					break;
				}
				case HIGH:
				{
					riskModifier = config.getHighRiskModifier();
					break;
				}
				case MEDIUM:
				{
					riskModifier = config.getMediumRiskModifier();
					break;
				}
				case LOW:
				{
					riskModifier = config.getLowRiskModifier();
					break;
				}
				case VERY_LOW:
				{
					riskModifier = config.getVeryLowRiskModifier();
					break;
				}
				default:
					throw new Exception("Encountered unknown criticality tag level.");
			}

			IdentifiableTag tag = tagEntry.getValue();
			// The tag object returned by getCriticalityTags is changed in place before
			// updateRiskModifier persists it.
			tag.setRiskModifier(riskModifier);

			m_tagRepository.updateRiskModifier(tag);
		}
	}

	/**
	 * Supplies the concrete instance for DatabaseRepository's self-typed generic parameter.
	 */
	@Override
	protected AdministrationRepository self()
	{
		return this;
	}

	public void setRequestUserProvider(IRequestUserProvider requestUserProvider)
	{
		m_requestUserProvider = nonNullValue(requestUserProvider, "request user provider");
	}

	/**
	 * Sets the system-wide asset retention period to the given value.
	 */
	public void setAssetRetentionPeriod(Period retentionPeriod)
	{
		setRetentionPeriod(retentionPeriod, getSQL("q_setAssetRetentionPolicy"));
	}

	/**
	 * Retrieve the system-wide asset retention period.
	 */
	public Period getAssetRetentionPeriod()
	{
		return getRetentionPeriod(getSQL("q_getAssetRetentionPolicy"));
	}

	/**
	 * Sets the system-wide report retention period to the given value.
	 */
	public void setReportRetentionPeriod(Period retentionPeriod)
	{
		setRetentionPeriod(retentionPeriod, getSQL("q_setReportRetentionPolicy"));
	}

	/**
	 * Retrieve the system-wide report retention period.
	 */
	public Period getReportRetentionPeriod()
	{
		return getRetentionPeriod(getSQL("q_getReportRetentionPolicy"));
	}

	/**
	 * Sets the system-wide scan retention period to the given value.
	 */
	public void setScanRetentionPeriod(Period retentionPeriod)
	{
		setRetentionPeriod(retentionPeriod, getSQL("q_setScanRetentionPolicy"));
	}

	/**
	 * Retrieve the system-wide scan retention period.
	 */
	public Period getScanRetentionPeriod()
	{
		return getRetentionPeriod(getSQL("q_getScanRetentionPolicy"));
	}

	/**
	 * Only the 9.4 and 9.0 variants of the two queries exist here, so any version text not
	 * containing "9.4" uses the 9.0 statements.
	 */
	public String getDatabaseActivity() throws SQLException
	{
		boolean is94 = getCurrentDBMSVersion().contains("9.4");
		String pgStatActivityQuery = is94 ? "q_getPGStatActivity9.4" : "q_getPGStatActivity9.0";

		String databaseActivity = m_queryExecutor.query(getSQL(pgStatActivityQuery), Parameters.noParams(), new ResultSetExtractor<String>()
		{
			@Override
			public String extractData(ResultSet rs) throws SQLException, DataAccessException
			{
				List<String[]> table = new ArrayList<>();
				// The header row goes in first, so the table shows column titles even when no rows
				// come back; each data row must keep the same column order as the header.
				table.add(new String[] {"Database", "Process PID", "Username", "Client Address", "Transaction Start", "Query Start", "Waiting", "Current Query", "Duration"});
				while (rs.next())
				{
					table.add(new String[] {
			rs.getString("datname"),
			rs.getString("pid"),
			rs.getString("usename"),
			rs.getString("client_addr"),
			rs.getString("xact_start"),
			rs.getString("query_start"),
			rs.getString("waiting"),
			rs.getString("query"),
			rs.getString("query_duration")
		});
				}
				return StringUtils.formatAsTable(table);
			}
		});

		String blockedQueryQuery = is94 ? "q_getBlockedQueries9.4" : "q_getBlockedQueries9.0";

		String blockedQueries = m_queryExecutor.query(getSQL(blockedQueryQuery), Parameters.noParams(), new ResultSetExtractor<String>()
		{
			@Override
			public String extractData(ResultSet rs) throws SQLException, DataAccessException
			{
				List<String[]> table = new ArrayList<>();
				// Eight columns per row, pairing each blocked process with the process blocking
				// it.
				table.add(new String[] {"Blocked PID", "Blocked User", "Blocked Statement", "Blocked Duration", "Blocking PID", "Blocking User", "Blocking Statement", "Blocking Duration"});
				while (rs.next())
				{
					String[] row = new String[] {
			rs.getString("blocked_pid"),
			rs.getString("blocked_user"),
			rs.getString("blocked_statement"),
			rs.getString("blocked_duration"),
			rs.getString("blocking_pid"),
			rs.getString("blocking_user"),
			rs.getString("blocking_statement"),
			rs.getString("blocking_duration")
		};

					table.add(row.clone());
				}
				return StringUtils.formatAsTable(table);
			}
		});

		// The report is two titled text tables; %n inserts the platform line separator before and
		// after each title.
		StringBuilder builder = new StringBuilder();
		builder.append(String.format("%n%s%n", "Current database activity:"));
		builder.append(databaseActivity);
		builder.append(String.format("%n%s%n", "Blocked database queries:"));
		builder.append(blockedQueries);
		return builder.toString();
	}

	/**
	 * Runs three queries in a fixed order and joins their tables under titles; an exception from
	 * any query aborts the whole report.
	 */
	public String getDatabaseStatistics() throws SQLException
	{
		String indexStatistics = m_queryExecutor.query(getSQL("q_getIndexStats"), Parameters.noParams(), new ResultSetExtractor<String>()
		{
			@Override
			public String extractData(ResultSet rs) throws SQLException, DataAccessException
			{
				List<String[]> table = new ArrayList<String[]>();
				table.add(new String[] {"schemaname", "relname", "indexrelname", "idx_scan"});
				while (rs.next())
				{
					String[] row = new String[] {rs.getString("schemaname"), rs.getString("relname"), rs.getString("indexrelname"), rs.getString("idx_scan")};
					table.add(row.clone());
				}
				return StringUtils.formatAsTable(table);
			}
		});

		String additionalIndexStatitics = m_queryExecutor.query(getSQL("q_getIndexStatsAdditional"), Parameters.noParams(), new ResultSetExtractor<String>()
		{
			@Override
			public String extractData(ResultSet rs) throws SQLException, DataAccessException
			{
				List<String[]> table = new ArrayList<String[]>();
				table.add(new String[] {"schemaname", "relname", "total_scan", "seq_scan", "idx_scan"});
				while (rs.next())
				{
					String[] row = new String[] {rs.getString("schemaname"), rs.getString("relname"), rs.getString("total_scan"), rs.getString("seq_scan"), rs.getString("idx_scan")};
					table.add(row.clone());
				}
				return StringUtils.formatAsTable(table);
			}
		});

		String tableSizes = m_queryExecutor.query(getSQL("q_getRelationSizes"), Parameters.noParams(), new ResultSetExtractor<String>()
		{
			@Override
			public String extractData(ResultSet rs) throws SQLException, DataAccessException
			{
				List<String[]> table = new ArrayList<String[]>();
				table.add(new String[] {"nspname", "relation", "size"});
				while (rs.next())
				{
					String[] row = new String[] {rs.getString("nspname"), rs.getString("relation"), rs.getString("size")};
					table.add(row.clone());
				}
				return StringUtils.formatAsTable(table);
			}
		});

		StringBuilder builder = new StringBuilder();
		builder.append(String.format("%n%s%n", "Database index statistics:"));
		builder.append(indexStatistics);
		builder.append(String.format("%n%s%n", "Additional database index statistics:"));
		builder.append(additionalIndexStatitics);
		builder.append(String.format("%n%s%n", "Database relation sizes:"));
		builder.append(tableSizes);

		return builder.toString();
	}

	/**
	 * Adds the shared secret into the database.
	 * No validation is performed on this; it's up to the caller to use the correct password.
	 */
	public void addSharedSecret(SharedSecret sharedSecret)
	{
		// The secret is stored as two key columns, from getUpperBytes and getLowerBytes, with its
		// expiry converted from epoch milliseconds to a Timestamp.
		m_queryExecutor.update(getSQL("q_addSharedSecret"),
			Parameters.params()
				.set("keyData1", sharedSecret.getUpperBytes())
				.set("keyData2", sharedSecret.getLowerBytes())
				.set("timestamp", new Timestamp(sharedSecret.getExpirationTimeInMilliseconds())));
	}

	public boolean isSharedSecretValid(SharedSecret secret)
	{
		// Validity is equality with whatever getCurrentSharedSecret returns, so when there is no
		// current secret the result follows from SharedSecret.equals with a null argument.
		return secret.equals(getCurrentSharedSecret());
	}

	/**
	 * Removes a shared secret from the database.
	 */
	public void removeSharedSecret(SharedSecret sharedSecret)
	{
		// The row is matched on both key columns; the expiry plays no part in the match.
		m_queryExecutor.update(getSQL("q_removeSharedSecret"),
			Parameters.params()
				.set("keyData1", sharedSecret.getUpperBytes())
				.set("keyData2", sharedSecret.getLowerBytes()));
	}

	/**
	 * Gets the current shared secret.
	 */
	public SharedSecret getCurrentSharedSecret()
	{
		return m_queryExecutor.query(getSQL("q_getCurrentSharedSecrets"),
			Parameters.noParams(),
			new SharedSecretRowMapper().nullableObject());
	}

	public String getCurrentDBMSVersion()
	{
		// Each part goes through Integer.parseInt, which drops leading zeros: "PostgreSQL 9.04.3
		// on x86_64" gives "9.4.3", and "PostgreSQL 10.4" gives "10.4" with no third part.
		if (m_currentPostgresVesion == null)
		{
			String dbVersion = m_queryExecutor.queryForObject(getSQL("q_getPostgresVersion"),
				Parameters.noParams(),
				String.class);
			Matcher matcher = ms_versionPattern.matcher(dbVersion);
			if (matcher.matches())
			{
				m_currentPostgresVesion = Integer.parseInt(matcher.group(1)) + "." + Integer.parseInt(matcher.group(2))
					+ (matcher.group(3) == null ? "" : "." + Integer.parseInt(matcher.group(3)));
			}
		}
		return m_currentPostgresVesion;
	}

	public int getDBSchemaVersion()
	{
		return m_queryExecutor.getInteger(getSQL("q_getDBSchemaVersion"), Parameters.noParams());
	}

	/**
	 * Count scheduled backups
	 */
	public Integer countScheduledBackups()
	{
		return m_queryExecutor.getInteger(getSQL("q_countBackupDetails"),
			Parameters.noParams());
	}

	/**
	 * Count scheduled maintenance
	 */
	public Integer countScheduledMaintenance()
	{
		return m_queryExecutor.getInteger(getSQL("q_countMaintenanceDetails"),
			Parameters.noParams());
	}

	public GlobalDistribution getGlobalDistribution(GlobalDistributionID distributionID)
	{
		return m_queryExecutor.query(getSQL("q_getGlobalDistribution"), Parameters.params().set("distributionID", distributionID.getID()), new GlobalDistributionRowMapper().nullableObject());
	}

	public void saveGlobalDistribution(GlobalDistribution globalDistribution)
	{
		m_queryExecutor.update(getSQL("q_insertGlobalDistribution"), Parameters.params()
				.set("distributionID", globalDistribution.getDistributionID().getID())
				.set("destinationHost", globalDistribution.getDestinationHost())
				.set("destinationPort", globalDistribution.getDestinationPort())
				.set("sender", globalDistribution.getSender()));
	}

	public void removeGlobalDistribution(GlobalDistributionID distributionID)
	{
		m_queryExecutor.update(getSQL("q_removeGlobalDistribution"), Parameters.params().set("distributionID", distributionID.getID()));
	}

	/**
	 * A null period is stored as a null interval; otherwise the ISO-8601 text from Joda
	 * Period.toString is stored, for example "P6M" for six months.
	 */
	private void setRetentionPeriod(Period retentionPeriod, String query)
	{
		String interval = null;

		if (retentionPeriod != null)
		{
			interval = retentionPeriod.toString();
		}

		m_queryExecutor.update(query, Parameters.params().set("interval", interval));
	}

	private Period getRetentionPeriod(String query)
	{
		// Reverses setRetentionPeriod: a null interval stays null, and stored text such as "P30D"
		// is parsed back by the Period constructor into thirty days.
		String interval = m_queryExecutor.queryForObject(query,
			Parameters.noParams(),
			String.class);
		Period retentionPeriod = null;

		if (interval != null)
		{
			retentionPeriod = new Period(interval);
		}

		return retentionPeriod;
	}
}
