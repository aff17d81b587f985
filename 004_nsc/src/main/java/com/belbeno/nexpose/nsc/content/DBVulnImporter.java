package com.belbeno.nexpose.nsc.content;

import com.belbeno.contracts.Contracts;
import com.belbeno.db.postgres.ISchema;
import com.belbeno.db.postgres.Postgres;
import com.belbeno.handlers.plugin.vulnck.VulnerabilityCheckManager;
import com.belbeno.io.StandardFileFilter;
import com.belbeno.log.LoggerConstants;
import com.belbeno.nex.system.db.schema.Schema;
import com.belbeno.nex.system.db.schema.SchemaProvider;
import com.belbeno.nexpose.datastore.DBManager;
import com.belbeno.nexpose.datastore.DataStoreException;
import com.belbeno.nexpose.log.LogUtils;
import com.belbeno.nexpose.plugin.Vulnerability;
import com.belbeno.nexpose.plugin.VulnerabilityManager;
import com.belbeno.nexpose.vuln.solution.SolutionSynchronizer;
import com.belbeno.nexpose.vuln.solution.VulnerabilitySolutionManager;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DBVulnImporter
{
  static final String DEFAULT_LANGUAGE_SQL = "SELECT get_default_language_id() as language_id";

  static final String LOAD_VULNS_SQL = "SELECT vuln_id, vuln_nexid, title, description, pci_special_notes, dt_modified FROM vuln_defs";

  static final String LOAD_SOLNS_SQL = "SELECT solution_id, solution_nexid, checksum, fix, summary, additional_data FROM solutions";

  /**
   * Names are separated by "|" so that lists can be joined into one pattern.
   */
  private static final String VULNERABILITY_TABLE_NAMES = "vuln_defs|ref_defs|vtag_defs|vuln_refs|vuln_tags|vuln_search";

  private static final String SOLUTION_TABLE_NAMES = "solutions|solution_supercedence|solution_prerequisites|vuln_solution_brg";

  private static final String LOCALIZATION_TABLE_NAMES = "resource_strings|localized_resource_strings|languages_resource_localization_map";

  /**
   * Estimate and solution type are passed as text and cast to interval and the solution_type enum.
   */
  static final String SOLUTION_INSERT_SQL = "INSERT INTO solutions (solution_nexid, estimate, url, solution_type, fix, checksum, summary, additional_data, applies_to) VALUES (?, ?::interval, ?, ?::solution_type, ?, ?, ?, ?, ?)";

  /**
   * Parameter order differs from SOLUTION_INSERT_SQL, and solution_id binds last.
   */
  static final String SOLUTION_UPDATE_SQL = "UPDATE solutions SET estimate = ?::interval, url = ?, solution_type = ?::solution_type, checksum = ?, applies_to = ?, fix = ?, summary = ?, additional_data =? WHERE solution_id = ?";

  static final String VULN_INSERT_SQL = "INSERT INTO vuln_defs (vuln_nexid, title, description, severity, pci_severity, dt_published, dt_added, dt_modified, cvss_score, cvss_i_score, cvss_e_score, cvss_av, cvss_ac, cvss_au, cvss_c, cvss_i, cvss_a, pci_adjusted_cvss_score, pci_special_notes) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )";

  /**
   * Parameter order differs from VULN_INSERT_SQL: title, description and the PCI fields come after
   * the CVSS columns, and vuln_id is last.
   */
  static final String VULN_UPDATE_SQL = "UPDATE vuln_defs SET severity = ?, pci_severity = ?, dt_published = ?,    dt_added = ?, dt_modified = ?, cvss_score = ?, cvss_i_score = ?, cvss_e_score = ?,    cvss_av = ?, cvss_ac = ?, cvss_au = ?, cvss_c = ?, cvss_i = ?, cvss_a = ?, title = ?, description = ?,    pci_special_notes = ?, pci_adjusted_cvss_score = ? WHERE vuln_id = ?";

  /**
   * The LEFT JOINs keep vulnerabilities that have no references or tags; their array columns come
   * back null.
   */
  private static final String VULN_SELECT_SQL = "WITH vulns AS (   SELECT vuln_id, severity, dt_published, dt_added, dt_modified, cvss_score,   get_localized_string(get_default_language_id(), vuln_defs.title) as title   FROM vuln_defs    WHERE vuln_nexid = ?   ), cves AS (   SELECT vuln_id, array_agg(source) AS cve_sources, array_agg(info) AS cve_ids   FROM ref_defs   JOIN vuln_refs USING (ref_id)   JOIN vulns USING (vuln_id)   GROUP BY vuln_id ), vuln_categories AS (   SELECT vuln_id, array_agg(vtag.vtag_name) AS categories   FROM vtag_defs vtag   JOIN vuln_tags USING (vtag_id)   JOIN vulns USING (vuln_id)   GROUP BY vuln_id ) SELECT vuln_id, severity, cvss_score, title, cve_sources, cve_ids, categories FROM vulns LEFT JOIN cves USING (vuln_id) LEFT JOIN vuln_categories USING (vuln_id)";

  private static final String VULN_PCI_UPDATE_SQL = "UPDATE vuln_defs SET pci_severity = ?, pci_adjusted_cvss_score = ?, pci_special_notes = ? WHERE vuln_id = ?";

  static final String VULN_REF_DEF_INSERT_SQL = "INSERT INTO ref_defs (source, info) VALUES (?, ?)";

  static final String VULN_SOLUTION_INSERT_SQL = "INSERT INTO vuln_solution_brg (vuln_id, solution_id) VALUES (?, ?)";

  static final String RESOURCE_INSERT_SQL = "INSERT INTO resource_strings(resource_natural_key, column_name) VALUES (?, ?)";

  static final String LOCALIZED_RESOURCE_INSERT_SQL = "INSERT INTO localized_resource_strings(localized_string) VALUES (?)";

  static final String RESOURCE_MAP_INSERT_SQL = "INSERT INTO languages_resource_localization_map(language_id, resource_string_id, localized_resource_string_id) VALUES (?, ?, ?)";

  /**
   * The subquery must match at most one map row for each language and resource pair, or the update
   * fails.
   */
  static final String LOCALIZED_RESOURCE_UPDATE_SQL = "UPDATE localized_resource_strings SET localized_string = ? WHERE localized_resource_string_id = (   SELECT localized_resource_string_id    FROM languages_resource_localization_map    WHERE language_id = ? AND resource_string_id = ?);";

  static final String SELECT_NULL_DESCRIPTIONS_SQL = "SELECT vuln_id, vuln_nexid FROM vuln_defs WHERE description IS NULL";

  static final String DESCRIPTION_UPDATE_SQL = "UPDATE vuln_defs SET description = ? WHERE vuln_id = ?";

  private static final String SELECT_REQUIRES_INITIAL_PCI_UPDATE = "SELECT EXISTS (SELECT 1 FROM vuln_defs WHERE pci_adjusted_cvss_score IS NULL) AS requires_pci_update";

  private static final int batchLimit = 100;

  private static final int NULL_FIELD = -1;

  private static final String FIX = "fix";

  private static final String SUMMARY = "summary";

  private static final String ADDITIONAL_DATA = "additional_data";

  private static final String DESCRIPTION = "description";

  private static final String PCI_SPECIAL_NOTES = "pci_special_notes";

  private final VulnerabilityManager m_vulnMgr;

  private final VulnerabilitySolutionManager m_solutionMgr;

  private SolutionSynchronizer m_solutionSynchronizer;

  private int m_solutionIDSequence = 0;

  private int m_resourceIDSequence = 0;

  private int m_localizedResourceIDSequence = 0;

  private List<Vulnerability> m_newVulns = new ArrayList<>();

  private Map<Vulnerability, Vulnerability> m_modifiedVulns = new ConcurrentHashMap<>();

  private SchemaProvider m_schemaProvider;

  public DBVulnImporter(SchemaProvider schemaProvider, VulnerabilityManager vulnManager, VulnerabilitySolutionManager solutionManager, SolutionSynchronizer solutionSynchronizer, VulnerabilityCheckManager vulnCheckManager) {
    m_schemaProvider = (SchemaProvider) Contracts.nonNullValue(schemaProvider, "schema provider");
    m_vulnMgr = (VulnerabilityManager) Contracts.nonNullValue(vulnManager, "vulnerability manager");
    m_solutionMgr = (VulnerabilitySolutionManager) Contracts.nonNullValue(solutionManager, "vulnerability solution manager");
    m_solutionSynchronizer = solutionSynchronizer;
  }

  public void importCategories(File importDir) throws SQLException, DataStoreException, IOException {
    try (Connection connection = DBManager.getAdminConnection()) {
      try {
        File[] files = StandardFileFilter.listFiles(importDir, "*.vct");
        // With no file list, no transaction is opened and nothing is locked or changed.
        if(files!=null) {
            connection.setAutoCommit(false);
            // PostgreSQL runs READ UNCOMMITTED as READ COMMITTED.
            connection.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
            try(Statement statement = connection.createStatement()){
                // EXCLUSIVE mode blocks other writers but still allows plain reads. The locks are
                // held until the commit or rollback below.
                statement.executeUpdate("LOCK TABLE vcat_defs IN EXCLUSIVE MODE");
                statement.executeUpdate("LOCK TABLE vuln_cats IN EXCLUSIVE MODE");
                statement.executeUpdate("LOCK TABLE vtag_defs IN EXCLUSIVE MODE");
                statement.executeUpdate("LOCK TABLE vcat_tags IN EXCLUSIVE MODE");
            }
            storeCategories(connection, files);
            connection.commit();
        }
      } catch (Exception e) {
        // Any failure, including one from the lock statements, rolls back and releases the locks.
        // The error is only logged, so the caller returns normally.
        connection.rollback();
        LoggerConstants.DEFAULT_LOGGER.error("Failed to import new categories.", e);
      }
    }
  }

  public List<Vulnerability> getNewVulns() {
    // A read-only view, not a copy: later changes to the list show through it.
    List<Vulnerability> vulnList = Collections.unmodifiableList(this.m_newVulns);
    return vulnList;
  }

  public Map<Vulnerability, Vulnerability> getModifiedVulns() {
    // A read-only view over the concurrent map; later changes show through it.
    Map<Vulnerability, Vulnerability> vulnList = Collections.unmodifiableMap(this.m_modifiedVulns);
    return vulnList;
  }


  public void syncVulnerabilitiesAndSolutions() throws SQLException, DataStoreException, IOException {
      LoggerConstants.DEFAULT_LOGGER.info("Compiling vulnerability definitions. This may take several minutes.");
      long startTime = System.currentTimeMillis();
    try (Connection connection = DBManager.getAdminConnection()) {
        // Unqualified table names in the SQL constants resolve against the global schema set here.
        Postgres.setSearchPath(connection, new ISchema[] {Schema.GLOBAL_SCHEMA});
        updateSequencesToMaxIDs(connection);
        this.initResourceIDs(connection);

        // Placeholder only; it is either replaced by the queried ID or the method throws before
        // any sync starts.
        int defaultLanguageID = -1;
        try (PreparedStatement statement = connection.prepareStatement(DEFAULT_LANGUAGE_SQL)) {
          try (ResultSet languageRS = statement.executeQuery()) {
            if (languageRS.next()) {
              defaultLanguageID = languageRS.getInt("language_id");
            } else {
              throw new RuntimeException("No default language is defined. Failed to import solutions and vulnerabilities.");
            }
          }
        }

        if (this.isInitialSolutionImport(connection)) {
          bulkLoadForInitialSolutionUpdate(DBManager.getDB(), connection, Integer.toString(defaultLanguageID));
        }

        if(this.isInitialPCIImport(connection)){
            bulkLoadForInitialPCIUpdate(connection, defaultLanguageID);
        }
        try {
          // Turns off autocommit only after the initial bulk loads, so those loads commit on their
          // own, while every later step up to the commit forms one transaction that a failure
          // rolls back as a whole.
          connection.setAutoCommit(false);
          Map<String, Map<String, Integer>> vulnRefs = new HashMap<>();
          loadVulnRefs(vulnRefs, connection);
          Map<SolutionNaturalID, SolutionRecord> solutionsInDB = this.loadSolutions(connection);
          Map<VulnerabilityNaturalID, VulnerabilityRecord> vulnsInDB = loadVulnerabilities(connection);
          // Modified vulnerabilities are read before their associations are removed on the next
          // lines, while the stored rows still hold the prior state.
          getModifiedVulnsFromDatabase(vulnsInDB.values(), connection);
          removeModifiedVulnerabilityAssociations(vulnsInDB, connection);
          removeModifiedSolutionAssociations(solutionsInDB, connection);
          // Sync the solutions
          syncSolutions(solutionsInDB, defaultLanguageID, connection);
          //sync the remaining solution associations
          syncSolutionAssociations(solutionsInDB, connection);
          // Sync the vulnerabilities
          syncVulnerabilities(solutionsInDB, vulnsInDB, vulnRefs, defaultLanguageID, connection);
          // Reload vuln refs because we may have new refs
          loadVulnRefs(vulnRefs, connection);
          // Sync the vuln associations to refs and tags
          Map<String, Integer> vulnTags = loadVulnTags(connection);
          syncVulnerabilityAssociations(vulnsInDB, solutionsInDB, vulnRefs, vulnTags, connection);
          // Sync cleared descriptions
          syncVulnerabilityDescriptions(defaultLanguageID, connection);

          removeOrphanTags(connection);

          connection.commit();

          //Delete Obsolete Solutions after import.
          m_solutionSynchronizer.deleteObsoleteSolutions();
          LoggerConstants.DEFAULT_LOGGER.info(LogUtils.format("Imported new and modified vulnerabilities.", new String[] {LogUtils.withTime(startTime)}));

        } catch (Exception e) {
            LoggerConstants.DEFAULT_LOGGER.error("Failed to import new and update existing vulnerabilities.", e);
            // Rolls back every step since autocommit was turned off, then rethrows so the caller
            // sees the failure.
            connection.rollback();
            throw e;
        }
      }
  }

  public void importAllVulnerabilitiesAndSolutions() throws SQLException, IOException {
    try (Connection connection = DBManager.getAdminConnection()) {
        Postgres.setSearchPath(connection, new ISchema[] {Schema.GLOBAL_SCHEMA});
        try (Statement metaDataStatement = connection.createStatement()) {
          List<SiloID> siloIDs = getSiloIDs(metaDataStatement);
          // Constraints are turned off for the listed tables across all silos before the bulk
          // import. The same joined name list must be passed to both calls.
          alterTableConstraints(siloIDs, metaDataStatement, VULNERABILITY_TABLE_NAMES + "|" + SOLUTION_TABLE_NAMES + "|" + LOCALIZATION_TABLE_NAMES, true);
          bulkImportVulnerabilitiesAndSolutions(DBManager.getDB(), connection);
          // Re-enables the constraints. It runs only when the import completes without throwing.
          alterTableConstraints(siloIDs, metaDataStatement, VULNERABILITY_TABLE_NAMES + "|" + SOLUTION_TABLE_NAMES + "|" + LOCALIZATION_TABLE_NAMES, false);
        }
    }
  }

  public boolean isVulnDefsTableEmpty() throws SQLException {
    try (Connection connection = DBManager.getAdminConnection();
      Statement statement = connection.createStatement();
      ResultSet rs = statement.executeQuery("SELECT * FROM nxglobal.vuln_defs LIMIT 1")) {
      // True when the table has no rows.
      return !rs.next();
    }
  }
}
