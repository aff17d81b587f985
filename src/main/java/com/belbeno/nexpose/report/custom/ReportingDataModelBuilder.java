/*
 * Builds a per-report PostgreSQL schema of tables and views from versioned DDL files, optionally
 * fills it with solution and PCI data, and later drops it. A caller constructs the builder with
 * the report's queries, which set the loading flags by substring matching. The caller then calls
 * prepareReportingDataModel, which picks a build path by version, runs the report on the returned
 * connection, and closes the builder to drop the schema and its user. From version 1.1.0 on, a
 * generated login user gets SELECT on the model's fact_ and dim_ views, and a new connection is
 * returned for it. Schema and user creation and grants are synchronized on the class, and a static
 * cleanup removes leftovers from every builder.
 */
package com.belbeno.nexpose.report.custom;

import com.belbeno.db.postgres.Postgres;
import com.belbeno.db.postgres.SearchPath;
import com.belbeno.io.IOTools;
import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.system.db.PostgresDB;
import com.belbeno.nex.system.db.command.DBCommandRunner;
import com.belbeno.nex.system.db.schema.Schema;
import com.belbeno.nex.system.db.schema.SiloSchema;
import com.belbeno.nex.system.db.schema.rdm.RDMSchema;
import com.belbeno.nex.system.db.schema.rdm.ReportingDataModelVersion;
import com.belbeno.nex.system.localization.LocalizationUtils;
import com.belbeno.nexpose.content.service.IContentServiceRegistry;
import com.belbeno.nexpose.datastore.DBManager;
import com.belbeno.nexpose.datastore.DataStoreManager;
import com.belbeno.nexpose.log.LogUtils;
import com.belbeno.nexpose.report.ReportConfig;
import com.belbeno.nexpose.report.ReportInterruptException;
import com.belbeno.util.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReportingDataModelBuilder implements AutoCloseable {
	
	/**
	 * If any report query contains one of these names (case-insensitive substring), solution
	 * matches are loaded; for example, "SELECT * FROM Dim_Solution" switches it on.
	 */
	private static final String[] SOLUTION_TABLE_NAMES = { "dim_solution", "dim_asset_vulnerability_solution", "dim_asset_vulnerability_best_solution", "fact_remediation" };
	private static final String[] PCI_TABLE_NAMES = { "fact_pci_asset_special_note" };
	private static final String[] POLICY_TABLE_NAMES = { "policyScanAsOfDate", 
		"fact_asset_policy_date", "fact_asset_group_policy_date", "fact_tag_policy_date", "fact_site_policy_date", "fact_policy", 
		"fact_asset_policy", "fact_asset_scan_policy", "fact_policy_rule", "fact_asset_policy_rule", "dim_scope_policy" };
	
	/*
	 * Represents schema objects to be replaced in DDL in cases where scope is not evaluated.
	 * Each CREATE statement for the named object is rewritten to use the given unscoped definition.
	 */
	private static final String[][] ms_replacements = new String[][] {
		{"TABLE report_timezone", "SELECT current_setting('TIMEZONE') AS timezone"},
		{"TABLE report_owner", "SELECT 1 AS id, false AS manage_scan_engines"},
		{"TABLE report_scope_asset", "SELECT dev_id AS asset_id FROM device_synopsis WHERE false"},
		{"TABLE report_scope_asset_group", "SELECT group_id AS group_id FROM dgroup_synopsis WHERE false"},
		{"TABLE report_scope_scan", "SELECT scan_id AS scan_id FROM scans WHERE false"},
		{"TABLE report_scope_site", "SELECT site_id AS site_id FROM sites WHERE false"},
		{"TABLE report_scope_tag", "SELECT tag_id AS tag_id FROM tag WHERE false"},
		{"TABLE report_scope_policy", "SELECT policy_uid FROM cp_policies WHERE false"},
		{"TABLE report_assets", "SELECT dev_id AS asset_id FROM site_devices WHERE false"},
		{"VIEW applied_vulnerability_status_filters", "SELECT status::character(1) FROM (VALUES ('2'), ('3'), ('9')) AS filters(status)"},
		{"VIEW applied_vulnerability_severity_filter", "SELECT 0::numeric(2) AS min_severity"},
		{"VIEW applied_vulnerability_tag_include_filters", "SELECT null::text AS tag WHERE FALSE"},
		{"VIEW applied_vulnerability_tag_exclude_filters", "SELECT null::text AS tag WHERE FALSE"},
		{"TABLE localized_vulnerability_text", "SELECT 0 AS vuln_id, null::text AS vuln_nexid, null::text AS title, null::text AS description, null::text AS pci_special_notes, 0 AS severity, 0 AS pci_severity, null::date AS dt_published, null::date AS dt_added, null::date AS dt_modified, 0 AS cvss_score, 0 AS pci_adjusted_cvss_score, 0 AS cvss_i_score, 0 AS cvss_e_score, null::text AS cvss_av, null::text AS cvss_ac, null::text AS cvss_au, null::text AS cvss_c, null::text AS cvss_i, null::text AS cvss_a"},
		{"TABLE localized_solution_text", "SELECT 0 AS solution_id, null::text AS solution_nexid, null::text AS fix, null::text AS summary, null::text AS additional_data, null::text AS estimate, null::text AS url, null::text AS solution_type, null::text AS checksum, null::text AS applies_to"},
	};
	
		
	/**
	 * The three load flags are set only by the query-scanning constructor and otherwise keep
	 * Java's default of false; m_loadSolutions and m_loadPolicy are also substituted into the DDL
	 * as :include_solutions and :use_policy.
	 */
	private boolean m_loadSolutions;
	private boolean m_loadPCINotes;
	private boolean m_loadPolicy;
	/**
	 * When false, transformCommand rewrites each matching CREATE statement to the unscoped SELECT
	 * given in ms_replacements.
	 */
	private boolean m_evaluateScope;
	private ReportConfig m_reportConfig;
	private String m_instanceID;
	/**
	 * Left null by the two-argument constructor; it is only read when m_loadSolutions is true,
	 * which that constructor never sets.
	 */
	private IContentServiceRegistry m_contentServiceRegistry;
	
	/**
	 * Creates a builder that loads no solution, PCI or policy data and evaluates scope.
	 */
	public ReportingDataModelBuilder(final ReportConfig reportConfig, final String instanceID) {
		m_reportConfig = Objects.requireNonNull(reportConfig, "The report config must not be null.");
		m_instanceID = Objects.requireNonNull(instanceID, "The instance identifier must not be null.");
		m_loadSolutions = false;
		m_loadPCINotes = false;
		m_loadPolicy = false;
		m_evaluateScope = true;
	}
	
	/**
	 * The flags are OR-accumulated, so one matching query among many is enough to turn a flag on,
	 * and later queries can never turn it off. Null entries are skipped by queryContainsText, but
	 * a null collection throws in the loop.
	 */
	public ReportingDataModelBuilder(final ReportConfig reportConfig, final String instanceID, final IContentServiceRegistry contentServiceRegistry, final Collection<String> reportQueries) {
		m_reportConfig = Objects.requireNonNull(reportConfig, "The report config must not be null.");
		m_instanceID = Objects.requireNonNull(instanceID, "The instance identifier must not be null.");
		m_contentServiceRegistry = Objects.requireNonNull(contentServiceRegistry, "The vulnerability manager must not be null.");
		m_evaluateScope = true;
		for (final String query : reportQueries) {
			m_loadSolutions |= queryContainsText(query, SOLUTION_TABLE_NAMES);
			m_loadPCINotes |= queryContainsText(query, PCI_TABLE_NAMES);
			m_loadPolicy |= queryContainsText(query, POLICY_TABLE_NAMES);
		}
	}
	
	/*
	 * Adds the ability to set whether host scopes are applied
	 */
	public ReportingDataModelBuilder(final ReportConfig reportConfig, final String instanceID, final IContentServiceRegistry contentServiceRegistry, 
			final Collection<String> reportQueries, final boolean evaluateScope) {
		// Delegates first, then replaces the default scope setting of true with the caller's
		// value.
		this(reportConfig, instanceID, contentServiceRegistry, reportQueries);
		m_evaluateScope = evaluateScope;
	}
	
	/**
	 * Each call builds a new RDMSchema from the same silo ID and instance ID. close and
	 * getPublicViews use this to address the schema that prepare created.
	 */
	public RDMSchema getReportingDataModelSchema() {
		return new RDMSchema(m_reportConfig.getID().getSiloID(), m_instanceID);
	}
	
	/**
	 * Dispatches on version: exactly V1_0_0 reuses the given connection. Versions declared before
	 * V2_0_0 use their own private DDL. Every later version uses the V2_0_0 private DDL with its
	 * own public DDL. The ordinal test depends on the enum's declaration order.
	 */
	public Connection prepareReportingDataModel(final Connection reportDBConnection, final ReportingDataModelVersion reportingDataModelVersion) throws SQLException, IOException, ReportInterruptException {
		if (ReportingDataModelVersion.V1_0_0 == reportingDataModelVersion) {
			return prepareReportingDataModelPreV1_1_0(reportDBConnection, reportingDataModelVersion);
		} else if (reportingDataModelVersion.ordinal() < ReportingDataModelVersion.V2_0_0.ordinal()) {
			return prepareReportingDataModelPostV1_1_0(reportDBConnection, reportingDataModelVersion);
		} else {
			return prepareReportingDataModelPostV2_0_0(reportDBConnection, reportingDataModelVersion);
		}
	}
	
	/**
	 * Locate and delete all reporting data model schemas and roles.
	 */
	public static void cleanUpTemporaryReportSchemas() {
		// With no database available, nothing is terminated or dropped; only a warning is logged.
		final PostgresDB db = DBManager.getDB();
		if (db == null) {
			LoggerConstants.DEFAULT_LOGGER.warn("Could not get database connection to clean up reporting data model schemas.");
			return;
		}
		
		final long loggedTime = System.currentTimeMillis();
		// Ends backends holding locks on model relations before the drops, so DROP SCHEMA is not
		// left waiting on running report queries.
		terminateAllReportingDataModelQueries();
		
		LoggerConstants.DEFAULT_LOGGER.info("Cleaning up temporary reporting data model schemas.");
		try (
				final Connection adminConnection = DBManager.getAdminConnection();
				final Statement adminStmt = adminConnection.createStatement();
		) {
			// In LIKE, '_' matches any single character, so this selects names of "rdm" followed
			// by at least one character. Each drop is attempted separately, so one failure is
			// logged and the loop moves on.
			try (final ResultSet schemaSet = adminStmt.executeQuery("SELECT nspname AS schema_name FROM pg_namespace WHERE nspname like 'rdm_%'")) {
				while (!schemaSet.isClosed() && schemaSet.next()) {
					final RDMSchema rdmSchema = new RDMSchema(schemaSet.getString("schema_name"));
					try {
						LoggerConstants.DEFAULT_LOGGER.info("Dropping schema {} for reporting data model cleanup.", rdmSchema);
						dropReportingDataModel(rdmSchema);
					} catch (final Exception e) {
						LoggerConstants.DEFAULT_LOGGER.warn("Error dropping schema {} during reporting data model cleanup.", rdmSchema, e);
					}
				}
				LoggerConstants.DEFAULT_LOGGER.info(LogUtils.format("Finished cleanup of temporary reporting data model schemas.", LogUtils.withTime(loggedTime)));
			}
			
			// dropReportingDataModel drops both the schema and the user of the same name, so this
			// pass catches roles whose schema was already gone. For roles already removed above,
			// IF EXISTS makes the drops harmless.
			try (final ResultSet roleSet = adminStmt.executeQuery("SELECT rolname FROM pg_roles WHERE rolname LIKE 'rdm_%'")) {
				while (!roleSet.isClosed() && roleSet.next()) {
					final RDMSchema rdmSchema = new RDMSchema(roleSet.getString("rolname"));
					try {
						LoggerConstants.DEFAULT_LOGGER.info("Dropping role {} for reporting data model cleanup.", rdmSchema);
						dropReportingDataModel(rdmSchema);
					} catch (final Exception e) {
						LoggerConstants.DEFAULT_LOGGER.warn("Error dropping role {} during reporting data model cleanup.", rdmSchema, e);
					}
				}
			}
		} catch (final Exception e) {
			LoggerConstants.DEFAULT_LOGGER.warn("Could not clean up temporary reporting data model schemas.", e);
		}
	}
	
	/**
	 * Clean up all cached resources
	 * 
	 */
	@Override
	public void close() {
		// Drops this builder's schema and user. SQLException is logged, not thrown, so closing
		// never fails the caller. On the 1.0.0 path no user exists, which DROP USER IF EXISTS
		// tolerates.
		try {
			dropReportingDataModel(getReportingDataModelSchema());
			LoggerConstants.DEFAULT_LOGGER.info(LogUtils.format("Cleaned up temporary resources used in reporting data model.", LogUtils.forReport(m_reportConfig)));
		} catch (final SQLException e) {
			LoggerConstants.DEFAULT_LOGGER.error(LogUtils.format("Failed to drop configuration for the report connection.", LogUtils.forReport(m_reportConfig)), e);
		}
	}
	
	private Connection prepareReportingDataModelPostV1_1_0(
			final Connection reportDBConnection,
			final ReportingDataModelVersion reportingDataModelVersion) throws SQLException, IOException, ReportInterruptException {
		// Versions below V2_0_0 read the private and public DDL of the same version.
		return prepareReportingDataModelPostV1_1_0(reportDBConnection, reportingDataModelVersion, reportingDataModelVersion);
	}
	
	private Connection prepareReportingDataModelPostV2_0_0(
			final Connection reportDBConnection,
			final ReportingDataModelVersion reportingDataModelVersion) throws SQLException, IOException, ReportInterruptException {
		//any version from V2_0_0 on uses the V2_0_0 private DDL
		return prepareReportingDataModelPostV1_1_0(reportDBConnection, reportingDataModelVersion, ReportingDataModelVersion.V2_0_0);
	}
	
	/*
	 * Builds the model and returns a new connection under a dedicated, generated user
	 */
	private Connection prepareReportingDataModelPostV1_1_0(
			final Connection reportDBConnection,
			final ReportingDataModelVersion reportingDataModelVersion,
			final ReportingDataModelVersion ddlVersion) throws SQLException, IOException, ReportInterruptException {
				
		// Saved before any change so the finally block can restore the caller's connection, even
		// if the build fails part way.
		final SearchPath searchPath = Postgres.getSearchPath(reportDBConnection);
		// Saved so the finally block resets autocommit to its entry value, whatever the solution
		// and PCI builders did to it.
		final boolean autoCommit = reportDBConnection.getAutoCommit(); 
		try {
			final long loggedTime = System.currentTimeMillis();		
			final PostgresDB db = DBManager.getDB();			
			final SearchPath originalSearchPath = Postgres.getSearchPath(reportDBConnection);

			// name/create the schema and grant privileges
			final RDMSchema rdmSchema = getReportingDataModelSchema();
			final SiloID siloID = m_reportConfig.getID().getSiloID();
			final String adminUserName = new SiloSchema(siloID).getAdminUser();
			// The login user has the schema's unescaped name. The random password exists only in
			// memory, is used once in CREATE USER, and then goes into the new connection's
			// properties.
			final String userName = Postgres.unescapeName(rdmSchema.getName());
			final String password = StringUtils.randomASCIIPassword();
			try (
					final Connection adminConnection = DBManager.getAdminConnection();
					final Statement adminStmt = adminConnection.createStatement();
					final Statement reportStmt = reportDBConnection.createStatement();
				) {
				final File queryFileDir = new File(DataStoreManager.getQueryDir().getAbsolutePath() + File.separator + "postgresql");
				final File privateDDLFile = new File(queryFileDir, "reporting_data_model_" + ddlVersion + "_private.sql");
				// The private file is named from ddlVersion and the public file from the requested
				// version. For example, a version after V2_0_0 reads the V2_0_0 private file but
				// its own public file.
				final File publicDDLFile = new File(queryFileDir, "reporting_data_model_" + reportingDataModelVersion + "_public.sql");
				
				// Attempt to read these files here, before making any changes to the DB.
				try {
					// A missing or unreadable file surfaces as IllegalArgumentException. It is
					// turned into UnsupportedOperationException before any schema or user exists,
					// so a bad version leaves nothing to clean up.
					IOTools.checkReadableFile(privateDDLFile, "Reporting data model private DDL");
					IOTools.checkReadableFile(publicDDLFile, "Reporting data model public DDL");
				} catch (final IllegalArgumentException e) {
					LoggerConstants.DEFAULT_LOGGER.warn(
							LogUtils.format("A reporting data model for version " + reportingDataModelVersion + " does not exist and cannot be configured.", LogUtils.forReport(m_reportConfig)),
							e);
					throw new UnsupportedOperationException("The reporting data model does not support version " + reportingDataModelVersion + ".");
				}
				
				// Schema and user creation is serialized across all builders.
				synchronized (ReportingDataModelBuilder.class) {
					// Neither statement uses IF NOT EXISTS, so preparing twice for the same silo
					// and instance fails with SQLException. CONNECTION LIMIT 1 lets the generated
					// user hold only the single session returned below.
					adminStmt.executeUpdate("CREATE SCHEMA " + rdmSchema.getName() + " AUTHORIZATION " + Postgres.escapeName(adminUserName));
					adminStmt.executeUpdate("CREATE USER " + Postgres.escapeName(userName) + " WITH NOINHERIT LOGIN ENCRYPTED PASSWORD '" + Postgres.escapeSQLString(password) + "' CONNECTION LIMIT 1");
					// Revoke the admin user's privileges on the public schema
					adminStmt.executeUpdate("REVOKE ALL PRIVILEGES ON SCHEMA PUBLIC FROM " + Postgres.escapeName(adminUserName));
				}
				// Prepending the model schema makes unqualified names in the DDL resolve to, and
				// be created in, the model schema first.
				Postgres.setSearchPath(reportDBConnection, originalSearchPath.prepend(rdmSchema));
											
				try {
					try (final Reader privateReportDDLReader = new FileReader(privateDDLFile)) {
						// Order matters here: the private DDL runs first, then the optional
						// solution and PCI loads on the same connection, then the public DDL.
						new ReportDBCommandRunner(rdmSchema, privateReportDDLReader, reportStmt).runCommands();
					}
					// Load remediation data
					if (m_loadSolutions) {
						LoggerConstants.DEFAULT_LOGGER.info(LogUtils.format("Detected solution data is required, loading solution matches.", LogUtils.forReport(m_reportConfig)));
						// The solution builder is given ddlVersion, not the requested version, so
						// every version from V2_0_0 on loads solutions in the V2_0_0 form.
						new ReportingDataModelSolutionBuilder(db, m_reportConfig, rdmSchema.getName(), m_contentServiceRegistry).matchAndStoreSolutions(reportDBConnection, ddlVersion);
					}
					// Load PCI data
					if (m_loadPCINotes) {
						LoggerConstants.DEFAULT_LOGGER.info(LogUtils.format("Detected pci note data is required, loading pci notes.", LogUtils.forReport(m_reportConfig)));
						new ReportingDataModelPCIBuilder(db, m_reportConfig, rdmSchema.getName()).storePCINotes(reportDBConnection);
					}
					
					try (final Reader publicReportDDLReader = new FileReader(publicDDLFile)) {
						new ReportDBCommandRunner(rdmSchema, publicReportDDLReader, reportStmt).runCommands();
					}
				} catch (final IOException e) {
					LoggerConstants.DEFAULT_LOGGER.info(LogUtils.format("Unable to process SQL/DDL commands for reporting data model.", LogUtils.forReport(m_reportConfig), LogUtils.withTime(loggedTime)));
					throw e;
				}
			
				synchronized (ReportingDataModelBuilder.class) {
					// Grants come after all DDL has run so the views exist. Only views named like
					// fact_% or dim_% are granted, so other objects in the schema stay unreadable
					// to the generated user.
					adminStmt.executeUpdate("GRANT USAGE ON SCHEMA " + rdmSchema.getName() + " TO " + Postgres.escapeName(userName));
					for (final String viewName : getPublicViews(adminStmt)) {
						adminStmt.executeUpdate("GRANT SELECT ON " + rdmSchema.getName() + "." + viewName + " TO " + Postgres.escapeName(userName));
					}
				}

				// return the connection that will be used to execute the report
				final Properties props = new Properties();
				props.put("user", userName);
				props.put("password", password);
				// The report runs on this new connection as the generated user. Its search path is
				// the caller's original path with the catalog schema appended.
				final Connection cumulativeReportConnection = db.getConnectionFactory(props).createConnection();
				Postgres.setSearchPath(cumulativeReportConnection, originalSearchPath.append(Schema.CATALOG_SCHEMA));
				return cumulativeReportConnection;
			}
		} finally { // restore the original search path
			try { // no concerns around SQLInjection, the values are internally generated
				Postgres.setSearchPath(reportDBConnection, searchPath);
			} finally {
				// The nested finally resets autocommit even when restoring the search path throws.
				reportDBConnection.setAutoCommit(autoCommit);
			}
		}
	}
	
	/*
	 * Builds the model on the given connection and returns it.
	 */
	private Connection prepareReportingDataModelPreV1_1_0(final Connection reportDBConnection, final ReportingDataModelVersion reportingDataModelVersion) throws SQLException, IOException, ReportInterruptException {
		
		// Pre-1.1.0 path: no user or grants are created, and the model is built on, and returned
		// through, the caller's own connection.
		final long loggedTime = System.currentTimeMillis();		
		final SearchPath originalSearchPath = Postgres.getSearchPath(reportDBConnection);
		final RDMSchema rdmSchema = getReportingDataModelSchema();
		final SiloID siloID = m_reportConfig.getID().getSiloID();
		final File queryFileDir = new File(DataStoreManager.getQueryDir().getAbsolutePath() + File.separator + "postgresql");
		final File privateDDLFile = new File(queryFileDir, "reporting_data_model_" + reportingDataModelVersion + "_private.sql");
		final File publicDDLFile = new File(queryFileDir, "reporting_data_model_" + reportingDataModelVersion + "_public.sql");
	
		// Attempt to read these files here, before making any changes to the DB.
		try {
			IOTools.checkReadableFile(privateDDLFile, "Reporting data model private DDL");
			IOTools.checkReadableFile(publicDDLFile, "Reporting data model public DDL");
		} catch (final IllegalArgumentException e) {
			LoggerConstants.DEFAULT_LOGGER.warn(
					LogUtils.format("A reporting data model for version " + reportingDataModelVersion + " does not exist and cannot be configured.", LogUtils.forReport(m_reportConfig)),
					e);
			throw new UnsupportedOperationException("The reporting data model does not support version " + reportingDataModelVersion + ".");
		}
		
		// Schema creation is serialized across all builders.
		synchronized (ReportingDataModelBuilder.class) {
			try (
					final Connection adminConnection = DBManager.getAdminConnection();
					final Statement adminStmt = adminConnection.createStatement();	
			) {								
				// The owner role is built as "admin_" plus the silo ID rather than taken from
				// SiloSchema, as on the newer path.
				adminStmt.executeUpdate("CREATE SCHEMA " + rdmSchema.getName() + " AUTHORIZATION \"admin_" + siloID.toString() + "\"");
			}
		}

		try (final Statement stmt = reportDBConnection.createStatement()) {
			// This search path is not restored, so the returned connection keeps resolving model
			// objects first.
			Postgres.setSearchPath(reportDBConnection, originalSearchPath.prepend(rdmSchema));
		}

		try (final Statement reportStmt = reportDBConnection.createStatement()) {
			try (final Reader privateReportDDLReader = new FileReader(privateDDLFile)) {
				// PCI notes are never loaded on this path, whatever m_loadPCINotes holds.
				new ReportDBCommandRunner(rdmSchema, privateReportDDLReader, reportStmt).runCommands();
			}
			// Load remediation data
			if (m_loadSolutions) {
				LoggerConstants.DEFAULT_LOGGER.info(LogUtils.format("Detected solution data is required, loading solution matches.", LogUtils.forReport(m_reportConfig)));
				new ReportingDataModelSolutionBuilder(DBManager.getDB(), m_reportConfig, rdmSchema.getName(), m_contentServiceRegistry).matchAndStoreSolutions(reportDBConnection, ReportingDataModelVersion.V1_0_0);
			}
			try (final Reader publicReportDDLReader = new FileReader(publicDDLFile)) {
				new ReportDBCommandRunner(rdmSchema, publicReportDDLReader, reportStmt).runCommands();
			}
		} catch (final IOException e) {
			LoggerConstants.DEFAULT_LOGGER.info(LogUtils.format("Unable to process SQL/DDL commands for reporting data model.", LogUtils.forReport(m_reportConfig), LogUtils.withTime(loggedTime)));
			throw e;
		}
	
		return reportDBConnection;
	}
	
	/**
	 * Delete the reporting data model schema and user.
	 * 
	 * @param rdmSchema The RDM schema to delete.
	 * @throws SQLException Thrown on SQL errors.
	 */
	private static void dropReportingDataModel(final RDMSchema rdmSchema) throws SQLException {
		// CASCADE drops every object in the schema. IF EXISTS on both statements makes repeated or
		// partial cleanup harmless.
		try (
				final Connection adminConnection = DBManager.getAdminConnection();
				final Statement adminStmt = adminConnection.createStatement();				
		) {
			adminStmt.executeUpdate("DROP SCHEMA IF EXISTS " + rdmSchema.getName() + " CASCADE");
			adminStmt.executeUpdate("DROP USER IF EXISTS " + rdmSchema.getName());
		}
	}
	
	/**
	 * Terminate all queries on any report data model schema
	 * A SQLException during this method should be absorbed and logged but not interrupt report processing
	 */	
	private static void terminateAllReportingDataModelQueries() {
		
		// Uses its own admin connection, so a failure here is logged and does not stop the schema
		// cleanup that follows.
		try (
				final Connection adminConnection = DBManager.getAdminConnection();
				final Statement adminStmt = adminConnection.createStatement();	
		) {								
			//Select all rdm schemas, join locks, kill each of them by pid
			String sql = "SELECT pg_terminate_backend(pid) as terminated "
					+ "FROM pg_locks pl "
					+ "JOIN pg_class pc ON pc.oid = pl.relation "
					+ "JOIN pg_namespace pn ON pc.relnamespace = pn.oid "
					+ "WHERE nspname ILIKE '%rdm%' GROUP BY pid;";
		
			final ResultSet terminations = adminStmt.executeQuery(sql);
			int terminated = 0;
			int failed = 0;
			while (terminations.next()) {
				// pg_terminate_backend returns false when a backend could not be signalled; those
				// are counted separately for the log line.
				if(terminations.getBoolean("terminated")) {
					terminated++;
				}
				else {
					failed++;
				}
			}
			if(terminated + failed > 0) {
				LoggerConstants.DEFAULT_LOGGER.info(" {} Reporting Data Model queries terminated. {} could not be terminated", terminated, failed);
			}
		} catch (final SQLException e) {
			LoggerConstants.DEFAULT_LOGGER.warn("Could not terminate unwanted reporting data model queries.", e);
		}
	}
	
	/**
	 * Case-insensitive substring test that returns true on the first hit; null SQL yields false.
	 * Because it matches substrings, a name inside a longer identifier or an SQL comment also
	 * counts.
	 */
	private boolean queryContainsText(final String sql, final String[] tableNames) {
		if (sql == null) {
			return false;
		}
		final String lowercaseSql = sql.toLowerCase();
		for (final String tableName : tableNames) {
			if (lowercaseSql.contains(tableName.toLowerCase())) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * The schema name is unescaped because pg_views.schemaname holds raw names. Views are
	 * collected in a set, so each is granted once; '_' in the LIKE patterns matches any single
	 * character.
	 */
	private Set<String> getPublicViews(final Statement stmt) throws SQLException {
		final RDMSchema rdmSchema = getReportingDataModelSchema();
		final Set<String> viewNames = new HashSet<>();
		try (
				final ResultSet rs = stmt.executeQuery("SELECT viewname AS view_name FROM pg_views WHERE schemaname = '" + Postgres.unescapeName(rdmSchema.getName()) + "' AND (viewname LIKE 'fact_%' OR viewname LIKE 'dim_%')")
		) {
			while (rs.next()) {
				viewNames.add(rs.getString("view_name"));
			}
		}
		return viewNames;
	}
	
	/**
	 * An inner class, so its overrides read the builder's report config and flags directly. Its
	 * constructor reorders its arguments for the superclass.
	 */
	private class ReportDBCommandRunner extends DBCommandRunner {

		public ReportDBCommandRunner(final Schema schema, final Reader sqlIn, final Statement stmt) throws FileNotFoundException {
			super(sqlIn, stmt, schema);
		}
		
		@Override
		protected void executeCommand(final String cmd) throws SQLException {
			final long loggedTime = System.currentTimeMillis();
			LoggerConstants.DEFAULT_LOGGER.debug(LogUtils.format("Executing: {}", LogUtils.forReport(m_reportConfig)), cmd);
			try {
				if (cmd != null) {
					m_statement.execute(cmd);
				}
				LoggerConstants.DEFAULT_LOGGER.debug(LogUtils.format("Executed: {}", LogUtils.forReport(m_reportConfig), LogUtils.withTime(loggedTime)), cmd);
			} catch (final SQLException e) {
				LoggerConstants.DEFAULT_LOGGER.warn(LogUtils.format("Caught SQL exception while running report: {}"), m_reportConfig.getName(), e);
			}
		}
		
		@Override
		protected String transformCommand(final String cmd) {
			// Placeholders are replaced as regular expressions. For example, with config ID 42,
			// :report_id becomes 42. :use_cumulative_scan_results becomes true only when the
			// report selects no scans.
			String replaced = 
					cmd.replaceAll(":report_id", Integer.toString(m_reportConfig.getID().getConfigID()))
						.replaceAll(":locale_code", LocalizationUtils.toLanguageTag(m_reportConfig.getLanguage()))
						.replaceAll(":include_solutions", Boolean.toString(m_loadSolutions))
						.replaceAll(":use_cumulative_scan_results", String.valueOf(m_reportConfig.getScans().isEmpty()))
						.replaceAll(":use_policy", String.valueOf(m_loadPolicy))
				;
			
			if (m_evaluateScope == false) {
				for (int i = 0; i < ms_replacements.length; i++) {
					// The pattern keeps "CREATE <kind> <name> AS" as group 1 and, with DOTALL, the
					// rest of the command is replaced by the unscoped SELECT. The \s+ after the
					// name stops "TABLE report_scope_asset" from matching
					// report_scope_asset_group. For example, "CREATE TABLE report_scope_site AS
					// SELECT ..." becomes "CREATE TABLE report_scope_site AS SELECT site_id AS
					// site_id FROM sites WHERE false".
					Pattern pattern = Pattern.compile("(CREATE\\s+" + ms_replacements[i][0] + "\\s+AS).*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
					Matcher matcher = pattern.matcher(replaced);
					if (matcher.find()) {
						String head = matcher.group(1);
						String tail = ms_replacements[i][1];
						replaced = head + " " + tail;
					}
				}
			}
			
			return replaced;  
		}
	}
}
