/*
 * Synchronizes vulnerability, solution, reference, tag, category and localization content from the
 * content managers into the nxglobal Postgres tables. There are two paths. The first-time bulk
 * path writes rows with self-assigned ids through Postgres COPY streams, usually after dropping
 * the related indexes and foreign keys, and then resets the id sequences to the table maxima. The
 * incremental path in syncVulnerabilitiesAndSolutions compares stored rows with descriptors by
 * checksum or modification date, then inserts or updates through prepared statements in one
 * transaction. Each localized text column holds a resource_strings id that reaches its text
 * through languages_resource_localization_map, with -1 standing for NULL throughout.
 */
package com.belbeno.nexpose.nsc.content;

import static com.belbeno.log.LoggerConstants.DEFAULT_LOGGER;
import static com.belbeno.nexpose.log.LogUtils.format;
import static com.belbeno.nexpose.log.LogUtils.withTime;

import com.belbeno.contracts.Contracts;
import com.belbeno.db.postgres.ISchema;
import com.belbeno.db.postgres.Postgres;
import com.belbeno.db.postgres.PostgresCopyOutputStream;
import com.belbeno.db.postgres.SearchPath;
import com.belbeno.doc.IDocElement;
import com.belbeno.doc.Text;
import com.belbeno.extension.ExtensionException;
import com.belbeno.extension.ExtensionRef;
import com.belbeno.extension.IExtensionManager;
import com.belbeno.handlers.plugin.vulnck.VulnerabilityCheckManager;
import com.belbeno.io.StandardFileFilter;
import com.belbeno.lang.Pair;
import com.belbeno.log.LoggerConstants;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityCheckID;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityNaturalID;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.nsc.vulnerability.VulnerabilityID;
import com.belbeno.nex.nsc.vulnerability.solution.SolutionID;
import com.belbeno.nex.nsc.vulnerability.solution.SolutionNaturalID;
import com.belbeno.nex.system.db.PostgresDB;
import com.belbeno.nex.system.db.command.DBCommandRunner;
import com.belbeno.nex.system.db.schema.Schema;
import com.belbeno.nex.system.db.schema.SchemaProvider;
import com.belbeno.nex.system.db.schema.SchemaType;
import com.belbeno.nex.system.db.schema.SiloSchema;
import com.belbeno.nexpose.datastore.DBManager;
import com.belbeno.nexpose.datastore.DataStoreException;
import com.belbeno.nexpose.log.LogUtils;
import com.belbeno.nexpose.plugin.LocalizationManager;
import com.belbeno.nexpose.plugin.Vulnerability;
import com.belbeno.nexpose.plugin.VulnerabilityManager;
import com.belbeno.nexpose.vuln.solution.SolutionSynchronizer;
import com.belbeno.nexpose.vuln.solution.VulnerabilitySolution;
import com.belbeno.nexpose.vuln.solution.VulnerabilitySolutionManager;
import com.belbeno.util.PatternMatcher;
import com.belbeno.util.SortedList;
import com.belbeno.xml.XmlDocumentBuilder;
import com.belbeno.xml.XmlTreeWalker;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.Multimap;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.sql.Array;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.commons.codec.digest.DigestUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * This class is responsible for importing Vulnerability definitions into the Nexpose database.
 * This class will load the vulnerability descriptors into the database.
 * Bulk-loads vulnerability content into the nxglobal tables through Postgres COPY streams, keeping
 * its own ID counters for resource strings.
 */
public class DBVulnImporter
{
  /**
   * Asks the database function for the default language id. The sync and bulk paths run the same
   * query inline and stop with a RuntimeException when it returns no row.
   */
  static final String DEFAULT_LANGUAGE_SQL = "SELECT get_default_language_id() as language_id";

  /**
   * The title, description and pci_special_notes columns hold resource string ids, not text;
   * loadVulnerabilities reads these six columns by position in this order.
   */
  static final String LOAD_VULNS_SQL = "SELECT vuln_id, vuln_nexid, title, description, pci_special_notes, dt_modified FROM vuln_defs";

  static final String LOAD_SOLNS_SQL = "SELECT solution_id, solution_nexid, checksum, fix, summary, additional_data FROM solutions";

  /**
   * Pipe-separated so that alterTableConstraints can splice the list into its regexes as an
   * alternation; importAllVulnerabilitiesAndSolutions joins the three lists with one more pipe.
   */
  private static final String VULNERABILITY_TABLE_NAMES = "vuln_defs|ref_defs|vtag_defs|vuln_refs|vuln_tags|vuln_search";

  private static final String SOLUTION_TABLE_NAMES = "solutions|solution_supercedence|solution_prerequisites|vuln_solution_brg";

  private static final String LOCALIZATION_TABLE_NAMES = "resource_strings|localized_resource_strings|languages_resource_localization_map";

  /**
   * The estimate parameter takes text such as "900 seconds", and the ::interval and
   * ::solution_type casts convert the bound strings on the server side.
   */
  static final String SOLUTION_INSERT_SQL = "INSERT INTO solutions (solution_nexid, estimate, url, solution_type, fix, checksum, summary, additional_data, applies_to) VALUES (?, ?::interval, ?, ?::solution_type, ?, ?, ?, ?, ?)";

  static final String SOLUTION_UPDATE_SQL = "UPDATE solutions SET estimate = ?::interval, url = ?, solution_type = ?::solution_type, checksum = ?, applies_to = ?, fix = ?, summary = ?, additional_data =? WHERE solution_id = ?";

  static final String VULN_INSERT_SQL = "INSERT INTO vuln_defs (vuln_nexid, title, description, severity, pci_severity, dt_published, dt_added, dt_modified, cvss_score, cvss_i_score, cvss_e_score, cvss_av, cvss_ac, cvss_au, cvss_c, cvss_i, cvss_a, pci_adjusted_cvss_score, pci_special_notes) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )";

  /**
   * Parameter order differs from the insert: the scores and matrix come before title and
   * description, and vuln_id is bound last for the WHERE clause.
   */
  static final String VULN_UPDATE_SQL = "UPDATE vuln_defs SET severity = ?, pci_severity = ?, dt_published = ?,    dt_added = ?, dt_modified = ?, cvss_score = ?, cvss_i_score = ?, cvss_e_score = ?,    cvss_av = ?, cvss_ac = ?, cvss_au = ?, cvss_c = ?, cvss_i = ?, cvss_a = ?, title = ?, description = ?,    pci_special_notes = ?, pci_adjusted_cvss_score = ? WHERE vuln_id = ?";

  /**
   * Same query that getModifiedVulnsFromDatabase prepares: for one vuln_nexid it returns the
   * stored default-language title, severity, CVSS score, reference pairs and tag names.
   */
  private static final String VULN_SELECT_SQL = "WITH vulns AS (   SELECT vuln_id, severity, dt_published, dt_added, dt_modified, cvss_score,   get_localized_string(get_default_language_id(), vuln_defs.title) as title   FROM vuln_defs    WHERE vuln_nexid = ?   ), cves AS (   SELECT vuln_id, array_agg(source) AS cve_sources, array_agg(info) AS cve_ids   FROM ref_defs   JOIN vuln_refs USING (ref_id)   JOIN vulns USING (vuln_id)   GROUP BY vuln_id ), vuln_categories AS (   SELECT vuln_id, array_agg(vtag.vtag_name) AS categories   FROM vtag_defs vtag   JOIN vuln_tags USING (vtag_id)   JOIN vulns USING (vuln_id)   GROUP BY vuln_id ) SELECT vuln_id, severity, cvss_score, title, cve_sources, cve_ids, categories FROM vulns LEFT JOIN cves USING (vuln_id) LEFT JOIN vuln_categories USING (vuln_id)";

  private static final String VULN_PCI_UPDATE_SQL = "UPDATE vuln_defs SET pci_severity = ?, pci_adjusted_cvss_score = ?, pci_special_notes = ? WHERE vuln_id = ?";

  static final String VULN_REF_DEF_INSERT_SQL = "INSERT INTO ref_defs (source, info) VALUES (?, ?)";

  static final String VULN_SOLUTION_INSERT_SQL = "INSERT INTO vuln_solution_brg (vuln_id, solution_id) VALUES (?, ?)";

  static final String RESOURCE_INSERT_SQL = "INSERT INTO resource_strings(resource_natural_key, column_name) VALUES (?, ?)";

  static final String LOCALIZED_RESOURCE_INSERT_SQL = "INSERT INTO localized_resource_strings(localized_string) VALUES (?)";

  static final String RESOURCE_MAP_INSERT_SQL = "INSERT INTO languages_resource_localization_map(language_id, resource_string_id, localized_resource_string_id) VALUES (?, ?, ?)";

  /**
   * Reaches the localized string through the map row for one language and resource string. The
   * scalar subquery must yield at most one row, so one map entry per language and resource pair is
   * assumed.
   */
  static final String LOCALIZED_RESOURCE_UPDATE_SQL = "UPDATE localized_resource_strings SET localized_string = ? WHERE localized_resource_string_id = (   SELECT localized_resource_string_id    FROM languages_resource_localization_map    WHERE language_id = ? AND resource_string_id = ?);";

  static final String SELECT_NULL_DESCRIPTIONS_SQL = "SELECT vuln_id, vuln_nexid FROM vuln_defs WHERE description IS NULL";

  static final String DESCRIPTION_UPDATE_SQL = "UPDATE vuln_defs SET description = ? WHERE vuln_id = ?";

  /**
   * Yields true while any vuln_defs row still lacks pci_adjusted_cvss_score; isInitialPCIImport
   * runs the same check inline.
   */
  private static final String SELECT_REQUIRES_INITIAL_PCI_UPDATE = "SELECT EXISTS (SELECT 1 FROM vuln_defs WHERE pci_adjusted_cvss_score IS NULL) AS requires_pci_update";

  private static final int batchLimit = 100;

  /**
   * -1 is the value that every record, localized-field helper and setIntField call treats as a
   * NULL id.
   */
  private static final int NULL_FIELD = -1;

  private static final String FIX = "fix";

  private static final String SUMMARY = "summary";

  private static final String ADDITIONAL_DATA = "additional_data";

  private static final String DESCRIPTION = "description";

  private static final String PCI_SPECIAL_NOTES = "pci_special_notes";

  /**
   * Provides the vulnerability descriptors
   */
  private final VulnerabilityManager m_vulnMgr;

  /**
   * Source of solution descriptors by natural id. loadSolutions compares their checksums with the
   * stored ones, and the bulk paths walk its resource names.
   */
  private final VulnerabilitySolutionManager m_solutionMgr;

  /**
   * Provides the checks of each vulnerability, which go to vuln_checks
   */
  private final VulnerabilityCheckManager m_vulnCheckMgr;

  /**
   * Its deleteObsoleteSolutions runs only after the sync transaction has committed.
   */
  private SolutionSynchronizer m_solutionSynchronizer;

  /**
   * Counter for the solution ids that storeSolutionRecords writes on the COPY paths. It is
   * pre-incremented, so a fresh instance numbers solutions 1, 2, 3 and so on. This fits
   * bulkLoadForInitialSolutionUpdate, which runs only when the solutions table is empty.
   */
  private int m_solutionIDSequence = 0;

  /// < Next resource string ID, read from the database sequence.
  private int m_resourceIDSequence = 0;

  /// < Next localized resource string ID, read from the database sequence.
  private int m_localizedResourceIDSequence = 0;

  /**
   * The vulnerabilities newly inserted into the database
   */
  private List<Vulnerability> m_newVulns = new ArrayList<>();

  /** All vulnerabilities that were modified in the current import process. Key is the modified vulnerability, value is the unmodified vulnerability */
  private Map<Vulnerability, Vulnerability> m_modifiedVulns = new ConcurrentHashMap<>();

  /**
   * Supplies the global and silo DDL that alterTableConstraints reads to drop and recreate indexes
   * and foreign keys.
   */
  private SchemaProvider m_schemaProvider;

  /**
   * The schema provider, the vulnerability manager and the solution manager go through
   * Contracts.nonNullValue; the solution synchronizer and the check manager are stored as given.
   */
  public DBVulnImporter(SchemaProvider schemaProvider, VulnerabilityManager vulnManager, VulnerabilitySolutionManager solutionManager, SolutionSynchronizer solutionSynchronizer, VulnerabilityCheckManager vulnCheckManager) {
    m_schemaProvider = (SchemaProvider) Contracts.nonNullValue(schemaProvider, "schema provider");
    m_vulnMgr = (VulnerabilityManager) Contracts.nonNullValue(vulnManager, "vulnerability manager");
    m_solutionMgr = (VulnerabilitySolutionManager) Contracts.nonNullValue(solutionManager, "vulnerability solution manager");
    m_solutionSynchronizer = solutionSynchronizer;
    m_vulnCheckMgr = vulnCheckManager;
  }

  /**
   * Loads every *.vct category file in importDir into vcat_defs, vuln_cats and vcat_tags in one
   * transaction. When the listing is null, nothing is locked or changed. Any failure is logged and
   * rolled back rather than thrown, so the caller sees no exception for bad content.
   */
  public void importCategories(File importDir) throws SQLException, DataStoreException, IOException {
    try (Connection connection = DBManager.getAdminConnection()) {
      try {
        File[] files = StandardFileFilter.listFiles(importDir, "*.vct");
        if(files!=null) {
            connection.setAutoCommit(false);
            connection.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
            try(Statement statement = connection.createStatement()){
                // EXCLUSIVE mode still lets plain reads through but blocks other writers until the
                // commit, which keeps the category contents that storeCategories caches up to date
                // while it inserts.
                statement.executeUpdate("LOCK TABLE vcat_defs IN EXCLUSIVE MODE");
                statement.executeUpdate("LOCK TABLE vuln_cats IN EXCLUSIVE MODE");
                statement.executeUpdate("LOCK TABLE vtag_defs IN EXCLUSIVE MODE");
                statement.executeUpdate("LOCK TABLE vcat_tags IN EXCLUSIVE MODE");
            }
            storeCategories(connection, files);
            connection.commit();
        }
      } catch (Exception e) {
        // The rollback undoes category rows that were partly written; the exception ends here
        // after logging.
        connection.rollback();
        LoggerConstants.DEFAULT_LOGGER.error("Failed to import new categories.", e);
      }
    }
  }

  /**
   * Read-only view over the vulnerabilities that syncVulnerabilities inserted. Because it is a
   * view, it also shows entries added to the list later.
   */
  public List<Vulnerability> getNewVulns() {
    List<Vulnerability> vulnList = Collections.unmodifiableList(this.m_newVulns);
    return vulnList;
  }

  /**
   * Read-only view of the map that getModifiedVulnsFromDatabase fills. The key is the descriptor's
   * vulnerability and the value is the state that was stored before the sync.
   */
  public Map<Vulnerability, Vulnerability> getModifiedVulns() {
    Map<Vulnerability, Vulnerability> vulnList = Collections.unmodifiableMap(this.m_modifiedVulns);
    return vulnList;
  }


  /**
   * Runs the incremental import. Setup runs first, outside the transaction: sequences are aligned,
   * resource counters are seeded, and the first-time solution and PCI loads run when needed. One
   * transaction then loads stored solutions and vulnerabilities and compares them with
   * descriptors. It captures the old state of changed vulnerabilities and clears their
   * associations. It inserts or updates solutions and vulnerabilities, rebuilds associations and
   * missing descriptions, and drops orphan tags before committing. Any failure rolls back and is
   * rethrown.
   */
  public void syncVulnerabilitiesAndSolutions() throws SQLException, DataStoreException, IOException {
      LoggerConstants.DEFAULT_LOGGER.info("Compiling vulnerability definitions. This may take several minutes.");
      long startTime = System.currentTimeMillis();
    try (Connection connection = DBManager.getAdminConnection()) {
        // Unqualified table names in every later statement on this connection resolve to the
        // global schema.
        Postgres.setSearchPath(connection, new ISchema[] {Schema.GLOBAL_SCHEMA});
        // Aligning the sequences first keeps generated keys from colliding with ids that an
        // earlier COPY load wrote explicitly.
        updateSequencesToMaxIDs(connection);
        // Must follow updateSequencesToMaxIDs, because the counters start from fresh nextval
        // results. The first-time bulk loads below pre-increment these counters for their explicit
        // resource ids; for example, nextval 501 makes the first copied resource id 502.
        this.initResourceIDs(connection);

        // -1 never reaches the statements: either the query row sets it or the RuntimeException
        // below aborts the sync.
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

        // An empty solutions table triggers the COPY-based solution load. That load also links the
        // vulnerabilities already in vuln_defs to their solutions, and it runs before the
        // transaction below begins.
        if (this.isInitialSolutionImport(connection)) {
          bulkLoadForInitialSolutionUpdate(DBManager.getDB(), connection, Integer.toString(defaultLanguageID));
        }

        // Runs when any stored vulnerability lacks pci_adjusted_cvss_score. SQL errors inside it
        // are logged there and do not stop the sync.
        if(this.isInitialPCIImport(connection)){
            bulkLoadForInitialPCIUpdate(connection, defaultLanguageID);
        }
        try {
          // From here on, all writes belong to one transaction, which the commit or the rollback
          // below ends.
          connection.setAutoCommit(false);
          Map<String, Map<String, Integer>> vulnRefs = new HashMap<>();
          // Builds a map from source to info to ref_id, so syncVulnerabilities inserts ref_defs
          // rows only for references not already stored.
          loadVulnRefs(vulnRefs, connection);
          Map<SolutionNaturalID, SolutionRecord> solutionsInDB = this.loadSolutions(connection);
          Map<VulnerabilityNaturalID, VulnerabilityRecord> vulnsInDB = loadVulnerabilities(connection);
          // Must run before removeModifiedVulnerabilityAssociations and syncVulnerabilities. It
          // reads the stored title, severity, references and tags of each flagged vulnerability,
          // and those steps delete or overwrite that data.
          getModifiedVulnsFromDatabase(vulnsInDB.values(), connection);
          // Clears the refs, search rows, tags and solution links of flagged vulnerabilities, and
          // then the prerequisite and supersedence rows of flagged solutions. The sync steps below
          // can then insert them fresh without duplicates. Only records loaded from the database
          // exist at this point, so rows inserted later are not affected.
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
          // Records added by syncVulnerabilities carry m_requiresUpdate true, so both inserted and
          // updated vulnerabilities get their refs, tags, search words and checks here.
          syncVulnerabilityAssociations(vulnsInDB, solutionsInDB, vulnRefs, vulnTags, connection);
          // Sync cleared descriptions
          syncVulnerabilityDescriptions(defaultLanguageID, connection);

          // Runs after the associations are rebuilt, so tags that are still assigned to some
          // vulnerability survive.
          removeOrphanTags(connection);

          connection.commit();

          //Delete Obsolete Solutions after import.
          m_solutionSynchronizer.deleteObsoleteSolutions();
          LoggerConstants.DEFAULT_LOGGER.info(LogUtils.format("Imported new and modified vulnerabilities.", new String[] {LogUtils.withTime(startTime)}));

        } catch (Exception e) {
            LoggerConstants.DEFAULT_LOGGER.error("Failed to import new and update existing vulnerabilities.", e);
            // The rollback comes before the rethrow, so the caller sees the original failure and
            // deleteObsoleteSolutions is not reached.
            connection.rollback();
            throw e;
        }
      }
  }

  /**
   * First-time full load. It drops the indexes and foreign keys that involve the vulnerability,
   * solution and localization tables, in the global schema and in each silo schema. It then
   * COPY-loads all content and recreates those objects from the DDL.
   */
  public void importAllVulnerabilitiesAndSolutions() throws SQLException, IOException {
    try (Connection connection = DBManager.getAdminConnection()) {
        Postgres.setSearchPath(connection, new ISchema[] {Schema.GLOBAL_SCHEMA});
        try (Statement metaDataStatement = connection.createStatement()) {
          List<SiloID> siloIDs = getSiloIDs(metaDataStatement);
          alterTableConstraints(siloIDs, metaDataStatement, VULNERABILITY_TABLE_NAMES + "|" + SOLUTION_TABLE_NAMES + "|" + LOCALIZATION_TABLE_NAMES, true);
          bulkImportVulnerabilitiesAndSolutions(DBManager.getDB(), connection);
          alterTableConstraints(siloIDs, metaDataStatement, VULNERABILITY_TABLE_NAMES + "|" + SOLUTION_TABLE_NAMES + "|" + LOCALIZATION_TABLE_NAMES, false);
        }
    }
  }

  /**
   * Runs on its own admin connection and qualifies the table with nxglobal, so it does not depend
   * on any search path; LIMIT 1 keeps the check cheap on a large table.
   */
  public boolean isVulnDefsTableEmpty() throws SQLException {
    try (Connection connection = DBManager.getAdminConnection();
      Statement statement = connection.createStatement();
      ResultSet rs = statement.executeQuery("SELECT * FROM nxglobal.vuln_defs LIMIT 1")) {
      return !rs.next();
    }
  }

  /**
   * The state of a solution as stored in the database
   *
   * Holds one row of the solutions table as read by loadSolutions. The resource ids stay
   * mutable, and -1 in any of them means the column was NULL.
   *
   * The resource ID fields are mutable and use -1 for "none"; updateSolution rewrites them in
   * place.
   *
   * Pairs a solution's database id with its natural id and its resource ids. m_requiresUpdate
   * decides whether syncSolutionAssociations writes its prerequisite and supersedence rows.
   */
  public static class SolutionRecord {
    /**
     * The database ID of the solution
     */
    final SolutionID m_solID;

    /**
     * The natural ID of the solution
     */
    final SolutionNaturalID m_solNexID;

    /**
     * Tracks whether or not the solution needs to be updated
     */
    final boolean m_requiresUpdate;

    /**
     * The solution object stores all the solution data
     */
    final VulnerabilitySolution m_solution;

    /**
     * The resource IDs
     *
     * Resource IDs are not final so they can be set after construction, while the identifiers
     * and the update flag stay fixed.
     */
    int m_fixResourceID, m_summaryResourceID, m_additionalDataResourceID;

    /**
     * Create a new solution record
     *
     * @param solID
     * @param solNexID
     * @param solution
     */
    public SolutionRecord(SolutionID solID, SolutionNaturalID solNexID, VulnerabilitySolution solution, int fixResourceID, int summaryResourceID, int additionalDataResourceID, boolean requiresUpdate) {
      m_solNexID = solNexID;
      m_solID = solID;
      m_requiresUpdate = requiresUpdate;
      m_solution = solution;
      m_fixResourceID = fixResourceID;
      m_summaryResourceID = summaryResourceID;
      m_additionalDataResourceID = additionalDataResourceID;
    }
  }

  /**
   * The state of a vulnerability as stored in the database
   *
   * Class representing just enough data to get the job done in a vulnerability manager's content domain.
   *
   * As with SolutionRecord, the three resource IDs use -1 for "none".
   *
   * insertVulnerability always builds this with m_requiresUpdate true. m_specialNoteResourceID
   * is -1 when there was no PCI note.
   *
   * Only the resource ids can change after construction. m_requiresUpdate decides whether the
   * stored state is fetched into m_modifiedVulns.
   *
   * Resource IDs are not final so they can be set after construction, while the identifiers
   * and the update flag stay fixed.
   */
  static class VulnerabilityRecord {
    /**
     * Database ID assigned to the vulnerability
     *
     */
    final VulnerabilityID m_vulnID;

    /**
     * The natural ID of the vulnerability
     */
    final VulnerabilityNaturalID m_nexID;

    /**
     * The vulnerability object
     */
    final Vulnerability m_vuln;

    /**
     * Tracks whether or not the vulnerability needs to be updated
     */
    final boolean m_requiresUpdate;

    /**
     * The vulnerability title resource ID
     */
    int m_titleResourceID;

    /**
     * The description's resource ID
     */
    int m_descResourceID;

    /**
     * Stores the resource ID of the PCI Special note
     */
    int m_specialNoteResourceID;

    /**
     * Creates a new vulnerability record
     *
     * @param vulnID
     * @param nexID
     * @param vuln
     * @param requiresUpdate
     */
    public VulnerabilityRecord(VulnerabilityID vulnID, VulnerabilityNaturalID nexID, Vulnerability vuln, int titleResourceID, int descResourceID, int specialNoteResourceID, boolean requiresUpdate) {
      m_vulnID = vulnID;
      m_nexID = nexID;
      m_vuln = vuln;
      m_titleResourceID = titleResourceID;
      m_descResourceID = descResourceID;
      m_specialNoteResourceID = specialNoteResourceID;
      m_requiresUpdate = requiresUpdate;
    }
  }

    /**
     * Holder for the prepared statements that the insert, update and localized-field helpers
     * share, so one set is prepared per sync step and reused for every row. Callers pass null for
     * slots they never reach. syncSolutions leaves the three vulnerability slots null. The
     * description and PCI steps fill only the three localized-insert slots, so helpers reached
     * from them must not touch the other slots.
     */
    private static class DBImporterPreparedStatements {
        final PreparedStatement m_insertSolutionStatement;
        final PreparedStatement m_updateSolutionStatement;
        final PreparedStatement m_insertVulnerabilityStatement;
        final PreparedStatement m_updateVulnerabilityStatement;
        final PreparedStatement m_insertVulnSolutionStatement;
        final PreparedStatement m_insertResourceStatement;
        final PreparedStatement m_insertLocalizedResourceStatement;
        final PreparedStatement m_updateLocalizedResourceStatement;
        final PreparedStatement m_insertResourceMapStatement;

        public DBImporterPreparedStatements(PreparedStatement insertSolutionStatement,
                                      PreparedStatement updateSolutionStatement,
                                      PreparedStatement insertVulnerability,
                                      PreparedStatement updateVulnerability,
                                      PreparedStatement insertVulnSolStatement,
                                      PreparedStatement insertResourceStatement,
                                      PreparedStatement insertLocalizedResourceStatement,
                                      PreparedStatement updateLocalizedResourceStatement,
                                      PreparedStatement insertResourceMapStatement) {

            m_insertSolutionStatement = insertSolutionStatement;
            m_updateSolutionStatement = updateSolutionStatement;
            m_insertVulnerabilityStatement = insertVulnerability;
            m_updateVulnerabilityStatement = updateVulnerability;
            m_insertVulnSolutionStatement = insertVulnSolStatement;
            m_insertResourceStatement = insertResourceStatement;
            m_insertLocalizedResourceStatement = insertLocalizedResourceStatement;
            m_updateLocalizedResourceStatement = updateLocalizedResourceStatement;
            m_insertResourceMapStatement = insertResourceMapStatement;
        }
    }

    /**
     * This method attempts to import localized vulnerability definitions into all languages other than the default.
     * This expects jars called l10n-*.jar, specifically these files should be inside an extension. After a jar is
     * imported, a file with the same name and the md5 extension appended to it is written next to it. If such a file
     * exists, the jar is skipped unless the md5 sum stored in it no longer matches the jar. The md5 sum must be
     * specified on the first line, and only the first line will be parsed. Stored md5 sums are ignored while no
     * non-default localized content exists. <br><br>
     * Example: a jar file called l10n-example.jar will have a file called l10n-example.jar.md5
     */
    public void loadLocalizedStrings(IExtensionManager extensionManager, File tempDir) throws IOException, SQLException, ExtensionException {
        long startTime = System.currentTimeMillis();
        LoggerConstants.DEFAULT_LOGGER.info("Loading localized non-default language content.");

        // Working table in nxglobal that LocalizationManager fills through COPY and that
        // updateLocalizationTables then merges into the real localization tables. The finally
        // block drops it.
        final String tempLocalizableImport = "temp_localizable_import";
        // A null extension manager skips all work, and the closing log line is still written.
        if (extensionManager != null) {
            try (Connection conn = DBManager.getAdminConnection();) {
                Postgres.setSearchPath(conn, new ISchema[] { Schema.GLOBAL_SCHEMA });
                try (Statement stmt = conn.createStatement();) {
                    // When no non-en-us content is stored yet, stored md5 files are ignored and
                    // every l10n jar is loaded again; otherwise only new or changed jars come
                    // back.
                    Multimap<String, Pair<File, String>> listOfL10nJars = getL10nJars(extensionManager, isLocalizedContentEmpty(stmt));

                    // The table is recreated on each run, so leftovers from an earlier failed run
                    // cannot mix with this import.
                    createL10nImportTable(stmt, tempLocalizableImport);

                    // One COPY stream into the working table is shared by every jar. The merge
                    // below runs only after this block has closed the stream.
                    try (PostgresCopyOutputStream copy = DBManager.getDB().getCopyOutputStream(null, "nxglobal." + tempLocalizableImport, new String[0])) {
                        // The keys are the extension names collected by getL10nJars, and each one
                        // is passed to LocalizationManager as its language argument.
                        for (String language : listOfL10nJars.keySet()) {
                            for (Pair<File, String> l10nJar : listOfL10nJars.get(language)) {
                                File jar = l10nJar.getA();
                                try {
                                    // The constructor itself performs the load. A jar that fails
                                    // is logged and the loop continues with the next one.
                                    new LocalizationManager(DBManager.getDB(), copy, language, jar);
                                } catch (IOException | SQLException | ExtensionException | RuntimeException ex) {
                                    LoggerConstants.DEFAULT_LOGGER.error("Encountered error when loading localization file: " + jar.getCanonicalPath(), ex);
                                }
                                // The md5 file is rewritten whether or not the load above
                                // succeeded. An unchanged jar is therefore skipped next time,
                                // unless stored md5s are being ignored.
                                File md5File = new File(jar.getCanonicalPath() + ".md5");
                                if (md5File.exists()) {
                                    md5File.delete();
                                }
                                try (BufferedWriter fileWriter = new BufferedWriter(new FileWriter(md5File))) {
                                    fileWriter.write(l10nJar.getB());
                                }
                            }
                        }
                    }

                    // The merge runs in a transaction of its own. The working-table rows were
                    // copied before this point and stay until the finally block drops the table.
                    conn.setAutoCommit(false);
                    updateLocalizationTables(stmt);
                    conn.commit();
                } catch (Exception e) {
                    LoggerConstants.DEFAULT_LOGGER.error("Caught exception loading localizable content: ", e);
                    conn.rollback();
                } finally {
                    // Autocommit is restored first, so the DROP below commits on its own whether
                    // the merge committed or rolled back.
                    conn.setAutoCommit(true);
                    try (Statement dropStmt = conn.createStatement();) {
                        StringBuilder dropTmpTableStmtBuilder = new StringBuilder();
                        dropTmpTableStmtBuilder.append("DROP TABLE IF EXISTS " + SchemaType.GLOBAL + "." + tempLocalizableImport + ";");
                        dropStmt.execute(dropTmpTableStmtBuilder.toString());
                    } catch (Exception e) {
                        LoggerConstants.DEFAULT_LOGGER.error("Caught exception while deleting temp table: " + tempLocalizableImport, e);
                    }
                }
            }
        }
        LoggerConstants.DEFAULT_LOGGER.info(LogUtils.format("Finished loading localized non-default language content.", new String[] { LogUtils.withTime(startTime) }));
    }

    /**
     * This method goes through localized content and determines if there is any localization data imported other than the default.
     * Returns true if there is none or the query fails.
     */
    private boolean isLocalizedContentEmpty(Statement stmt) {
        StringBuilder queryBuilder = new StringBuilder();
        // COUNT(*) < 1 turns the count into a boolean that is true when no map row belongs to a
        // language other than en-us.
        queryBuilder.append("SELECT (COUNT(*) < 1) AS localized_content_empty ");
        queryBuilder.append("FROM languages_resource_localization_map lrlm ");
        queryBuilder.append("   JOIN languages l USING (language_id) ");
        queryBuilder.append("WHERE l.language <> 'en-us'");

        try {
            ResultSet countResult = stmt.executeQuery(queryBuilder.toString());
            if (countResult.next()) {
                return countResult.getBoolean("localized_content_empty");
            } else {
                return true;
            }
        } catch (SQLException ex) {
            LoggerConstants.DEFAULT_LOGGER.error("Caught exception while querying for empty localized content.", ex);
        }
        return true;
    }

    /**
     * This method creates the database table that stores imported localized content
     */
    private void createL10nImportTable(Statement stmt, String tempTableName) throws SQLException {
        StringBuilder createTableBuilder = new StringBuilder();
        // The drop, create and grant go in one multi-statement string that a single
        // Statement.execute call runs.
        createTableBuilder.append("DROP TABLE IF EXISTS " + tempTableName + ";");
        createTableBuilder.append("CREATE TABLE ");
        createTableBuilder.append(tempTableName);
        createTableBuilder.append("(");
        // RESOURCE_STRING_ID and LANGUAGE_ID are overwritten by updateLocalizationTables on the
        // rows it can match.
        createTableBuilder.append("   RESOURCE_STRING_ID INTEGER,");
        createTableBuilder.append("   LANGUAGE_ID INTEGER,");
        createTableBuilder.append("   LANGUAGE TEXT NOT NULL,");
        createTableBuilder.append("   TYPE TEXT NOT NULL,");
        createTableBuilder.append("   ID TEXT NOT NULL,");
        createTableBuilder.append("   FRAMEWORK INTEGER NOT NULL,");
        createTableBuilder.append("   FIELD_NAME TEXT NOT NULL,");
        createTableBuilder.append("   FIELD_VALUE TEXT NOT NULL");
        createTableBuilder.append(")");
        createTableBuilder.append("WITH (");
        createTableBuilder.append("   OIDS=FALSE");
        createTableBuilder.append(");");
        createTableBuilder.append("GRANT ALL ON TABLE localized_vuln_defs TO nxpgsql;");
        stmt.execute(createTableBuilder.toString());
    }

    /**
     * Updates the localization tables with imported content
     */
    private void updateLocalizationTables(Statement stmt) throws SQLException {
        // Step one resolves each imported row to a resource string and a language. The id and
        // field name match the natural key and column name case-insensitively, and the language
        // text must match exactly. The UPDATE sets both ids together, so rows without a match keep
        // both NULL. Later steps drop those rows through language_id IS NOT NULL. For example, id
        // 'ABC-1' with field 'Title' matches natural key 'abc-1' with column 'title'.
        StringBuilder updateResourceStringIDsBuilder = new StringBuilder();
        updateResourceStringIDsBuilder.append("UPDATE temp_localizable_import tli");
        updateResourceStringIDsBuilder.append("   SET resource_string_id = rss.resource_string_id,");
        updateResourceStringIDsBuilder.append("       language_id = l.language_id");
        updateResourceStringIDsBuilder.append("   FROM ");
        updateResourceStringIDsBuilder.append("      (SELECT resource_string_id, resource_natural_key, column_name FROM resource_strings) AS rss,");
        updateResourceStringIDsBuilder.append("      (SELECT language_id, language FROM languages) AS l");
        updateResourceStringIDsBuilder.append("   WHERE lower(tli.id) = lower(rss.resource_natural_key) AND lower(tli.field_name) = lower(rss.column_name)");
        updateResourceStringIDsBuilder.append("      AND tli.language = l.language");
        stmt.execute(updateResourceStringIDsBuilder.toString());

        // Step two overwrites the translations that already have a map entry for that language and
        // resource string.
        StringBuilder updateExistingLocalizedStrings = new StringBuilder();
        updateExistingLocalizedStrings.append("UPDATE localized_resource_strings lrs");
        updateExistingLocalizedStrings.append("   SET localized_string = upds.field_value");
        updateExistingLocalizedStrings.append("   FROM ");
        updateExistingLocalizedStrings.append("      (SELECT rlm.localized_resource_string_id, tli.field_value");
        updateExistingLocalizedStrings.append("       FROM temp_localizable_import tli");
        updateExistingLocalizedStrings.append("       JOIN languages_resource_localization_map rlm ON rlm.language_id = tli.language_id");
        updateExistingLocalizedStrings.append("         AND rlm.resource_string_id = tli.resource_string_id");
        updateExistingLocalizedStrings.append("       WHERE tli.language_id IS NOT NULL) AS upds");
        updateExistingLocalizedStrings.append("   WHERE lrs.localized_resource_string_id = upds.localized_resource_string_id");
        stmt.execute(updateExistingLocalizedStrings.toString());

        // Step three handles rows with no map entry yet. It draws a new id from the
        // localized_resource_strings sequence for each one, keeps them in a session temp table,
        // and inserts the strings under those ids, so the map insert can reuse the same ids.
        StringBuilder updateNewResourceStrings = new StringBuilder();
        updateNewResourceStrings.append(
                "SELECT CAST(nextval('localized_resource_strings_localized_resource_string_id_seq') AS INTEGER) AS localized_resource_string_id,"
                        + "       tli.field_value AS localized_string, tli.resource_string_id, tli.language_id");
        updateNewResourceStrings.append("   INTO temp t_new_translations");
        updateNewResourceStrings.append("   FROM temp_localizable_import tli");
        updateNewResourceStrings.append("   LEFT OUTER JOIN languages_resource_localization_map rlm ON rlm.language_id = tli.language_id");
        updateNewResourceStrings.append("      AND rlm.resource_string_id = tli.resource_string_id");
        updateNewResourceStrings.append("   WHERE rlm.resource_string_id IS NULL AND tli.language_id IS NOT NULL;");
        updateNewResourceStrings.append("INSERT INTO localized_resource_strings");
        updateNewResourceStrings.append("   SELECT localized_resource_string_id, localized_string FROM t_new_translations;");
        stmt.execute(updateNewResourceStrings.toString());

        // Step four links each new translation to its language and resource string, using the ids
        // saved in the temp table.
        StringBuilder updateLocalizationMap = new StringBuilder();
        updateLocalizationMap.append("INSERT INTO languages_resource_localization_map");
        updateLocalizationMap.append("   SELECT language_id, resource_string_id, localized_resource_string_id");
        updateLocalizationMap.append("   FROM t_new_translations");
        stmt.execute(updateLocalizationMap.toString());

        // The temp table would otherwise stay for the rest of the session, and a later SELECT INTO
        // of the same name on this connection would fail.
        StringBuilder dropTempTable = new StringBuilder();
        dropTempTable.append("DROP TABLE t_new_translations");
        stmt.execute(dropTempTable.toString());
    }

    /**
     * Method to go through all registered localization jars and determine which are new or changed
     */
    private Multimap<String, Pair<File, String>> getL10nJars(IExtensionManager extensionManager, boolean ignoreMD5s) throws ExtensionException {
        // Only names matching l10n-*.jar are considered, with ? and * as the wildcards.
        String[] configValues = new String[] { "l10n-*.jar" };
        final PatternMatcher[] matchers = new PatternMatcher[configValues.length];
        for (int i = 0; i < configValues.length; i++) {
            matchers[i] = new PatternMatcher('?', '*', configValues[i], false);
        }
        // A set multimap keyed by extension name, so an identical jar and md5 pair is kept once.
        final ImmutableSetMultimap.Builder<String, Pair<File, String>> l10nJars = new ImmutableSetMultimap.Builder<>();

        // Each extension the manager lists is scanned. A failure for one extension is logged and
        // the others still run.
        Iterator<ExtensionRef> refs = extensionManager.getExtensionNames(null, null);
        while (refs.hasNext()) {
            ExtensionRef ref = refs.next();
            final String pluginName = ref.getExtensionName();
            try {
                final File pluginDirectory = extensionManager.getCodeBase(ref);

                // Collects matching jars as a side effect; no file is accepted
                FileFilter fileFilter = new FileFilter() {
                    @Override
                    public boolean accept(File file) {
                        String name = file.getName();
                        for (PatternMatcher matcher : matchers) {
                            String existingMD5 = null;
                            String currentMD5 = null;
                            if (matcher.doesMatchPattern(name)) {
                                // When md5s are honoured, the first line of the sibling .md5 file
                                // is the stored sum. A read error leaves it null, which makes the
                                // jar count as changed.
                                if (!ignoreMD5s) {
                                    File md5File = new File(pluginDirectory, name + ".md5");
                                    if (md5File.exists()) {
                                        try (BufferedReader reader = new BufferedReader(new FileReader(md5File));) {
                                            existingMD5 = reader.readLine();
                                        } catch (Exception ex) {
                                            LoggerConstants.DEFAULT_LOGGER.error("Can't read MD5 for: " + name + ".md5", ex);
                                        }
                                    }
                                }
                                try {
                                    try (FileInputStream fis = new FileInputStream(new File(pluginDirectory, name))) {
                                        // The jar's current md5 is kept with the file, so
                                        // loadLocalizedStrings can write it out after loading.
                                        currentMD5 = DigestUtils.md5Hex(fis);
                                    }
                                    // The jar is included when there is no usable stored sum or
                                    // when the stored sum differs. For example, stored 'abc' and
                                    // current 'abd' include the jar, while equal values exclude
                                    // it.
                                    if (Strings.isNullOrEmpty(existingMD5) || !existingMD5.equals(currentMD5)) {
                                        l10nJars.put(pluginName, new Pair<>(file, currentMD5));
                                    }
                                } catch (Exception ex) {
                                    LoggerConstants.DEFAULT_LOGGER.error("Can't calculate MD5 for: " + name, ex);
                                }
                            }
                        }
                        // Returning false keeps the result of listFiles empty; only the multimap
                        // collected above matters.
                        return false;
                    }
                };
                if (pluginDirectory.isDirectory()) {
                    pluginDirectory.listFiles(fileFilter);
                }
            } catch (final Throwable t) {
                LoggerConstants.DEFAULT_LOGGER.error("Failed to load vulnerabilities from plugin: " + pluginName, t);
            }
        }
        return l10nJars.build();
    }

    /**
     * Reads every stored solution into a map keyed by natural id and pairs it with the current
     * descriptor, which is null when the manager has none. Resource id columns read as NULL become
     * -1. A row is flagged only when a descriptor exists, the stored checksum is non-null, and the
     * two checksums differ. For example, stored 'a1' against descriptor 'b2' is flagged, while a
     * NULL stored checksum is not. Flagged records built here therefore carry a non-null solution.
     */
    Map<SolutionNaturalID, SolutionRecord> loadSolutions(Connection conn) throws SQLException {
        try (Statement stmt = conn.createStatement()) {
            Map<SolutionNaturalID, SolutionRecord> map = new HashMap<>();
            try (ResultSet rs = stmt.executeQuery("SELECT solution_id, solution_nexid, checksum, fix, summary, additional_data FROM solutions")) {
                while (rs.next()) {
                    SolutionNaturalID naturalID = new SolutionNaturalID(rs.getString("solution_nexid"));
                    // May be null when the descriptor is gone; such a record is never flagged and
                    // keeps a null m_solution.
                    VulnerabilitySolution sol = m_solutionMgr.getSolution(naturalID);
                    String checksum = rs.getString("checksum");
                    int fix = rs.getInt("fix");
                    // wasNull must be checked right after getInt, because getInt returns 0 for
                    // NULL and 0 could pass for a real id.
                    if (rs.wasNull()) {
                        fix = -1;
                    }
                    int summary = rs.getInt("summary");
                    if (rs.wasNull()) {
                        summary = -1;
                    }
                    int additionalData = rs.getInt("additional_data");
                    if (rs.wasNull()) {
                        additionalData = -1;
                    }
                    boolean requiresUpdate = sol != null && checksum != null && !checksum.equals(sol.getChecksum());
                    SolutionRecord solRec = new SolutionRecord(new SolutionID(rs.getInt("solution_id")), naturalID, sol, fix, summary, additionalData, requiresUpdate);
                    map.put(solRec.m_solNexID, solRec);
                }
            }
            return map;
        }
    }

	/**
	 * Walks every solution the manager lists. Solutions not in the map are inserted and added to
	 * it with m_requiresUpdate true, flagged ones are updated in place, and unflagged known ones
	 * are left alone. The error counter resets after each success, so the loop stops after 11
	 * consecutive failures, or at once on OutOfMemoryError. Failures are logged, not thrown, so
	 * the caller's transaction goes on.
	 */
	void syncSolutions(final Map<SolutionNaturalID, SolutionRecord> knownSolutions,
			final int localeID,
			final Connection conn) throws SQLException {
		
		final long start = System.currentTimeMillis();
		int insertCount = 0;
		int updateCount = 0;
		int errorCount = 0;
		
		// The insert statements ask for generated keys because insertSolution and
		// insertLocalizedField read the new ids back from them.
		try (
				final PreparedStatement insertSolutionStatement = conn.prepareStatement("INSERT INTO solutions "
						+ "(solution_nexid, "
						+ "estimate, "
						+ "url, "
						+ "solution_type, "
						+ "fix, "
						+ "checksum, "
						+ "summary, "
						+ "additional_data, "
						+ "applies_to) "
						+ "VALUES (?, ?::interval, ?, ?::solution_type, ?, ?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS);
				
				final PreparedStatement updateSolutionStatement = conn.prepareStatement("UPDATE solutions SET "
						+ "estimate = ?::interval, "
						+ "url = ?, "
						+ "solution_type = ?::solution_type, "
						+ "checksum = ?, "
						+ "applies_to = ?, "
						+ "fix = ?, "
						+ "summary = ?, "
						+ "additional_data =? "
						+ "WHERE solution_id = ?");
				
				final PreparedStatement insertResourceStatement = conn.prepareStatement("INSERT INTO resource_strings"
						+ "(resource_natural_key, column_name) VALUES (?, ?)", Statement.RETURN_GENERATED_KEYS);
				final PreparedStatement insertLocalizedStringStatement = conn.prepareStatement("INSERT INTO localized_resource_strings"
						+ "(localized_string) VALUES (?)", Statement.RETURN_GENERATED_KEYS);
				final PreparedStatement updateLocalizedStringStatement = conn.prepareStatement("UPDATE localized_resource_strings "
						+ "SET localized_string = ? WHERE localized_resource_string_id = (   "
						+ "SELECT localized_resource_string_id    FROM languages_resource_localization_map    "
						+ "WHERE language_id = ? AND resource_string_id = ?);");
				final PreparedStatement insertLocalizationMapStatement = conn.prepareStatement("INSERT INTO "
						+ "languages_resource_localization_map(language_id, resource_string_id, localized_resource_string_id) "
						+ "VALUES (?, ?, ?)");
				) {
			// The vulnerability slots stay null because only the solution and localized-field
			// helpers run in this step.
			final DBImporterPreparedStatements statements = new DBImporterPreparedStatements(
					insertSolutionStatement,
					updateSolutionStatement,
					null,
					null,
					null,
					insertResourceStatement,
					insertLocalizedStringStatement,
					updateLocalizedStringStatement,
					insertLocalizationMapStatement);

			
			final Iterator<?> solDefIter = m_solutionMgr.getResourceNames();
			
			while (solDefIter.hasNext()) {
				final String solDefResName = (String) solDefIter.next();
				
				// A resource name that yields no descriptor is skipped without a log entry.
				final VulnerabilitySolution solution = m_solutionMgr.getSolution(new SolutionNaturalID(solDefResName));

				if (solution != null) {
					// The descriptor's own id is the key, the same key loadSolutions used, so
					// stored solutions are found again here.
					final SolutionNaturalID key = solution.getID();

					try {
						// Check if we know the solution from the DB
						if (knownSolutions.containsKey(key)) {
							final SolutionRecord solRecord = knownSolutions.get(key);

							if (solRecord.m_requiresUpdate) {
								updateSolution(solRecord, localeID, statements);
								++updateCount;
							}
						} else {
							knownSolutions.put(key, insertSolution(solution, localeID, statements));
							++insertCount;
						}
						// Reset on success, so only consecutive failures count toward the limit.
						errorCount = 0;
					} catch (OutOfMemoryError err) {
						LoggerConstants.DEFAULT_LOGGER.error("Ran out of memory while loading {}.", solDefResName, err);
						break;
						
					} catch (Exception ex) {
						++errorCount;
						LoggerConstants.DEFAULT_LOGGER.error("Unexpected error while loading {}.", solDefResName, ex);
						
						// Ten failures in a row are tolerated; the eleventh stops the loop.
						if (errorCount > 10) {
							LoggerConstants.DEFAULT_LOGGER.error("Too many errors while loading solutions.");
							break;
						}
					}
				}
			}
		}
		
		LoggerConstants.DEFAULT_LOGGER.info("Inserted {} solutions.", insertCount);
		LoggerConstants.DEFAULT_LOGGER.info("Updated {} solutions.", updateCount);
		
		LoggerConstants.DEFAULT_LOGGER.debug(LogUtils.format("Completed synchronization of solutions.",
				new String[] {LogUtils.withTime(start)}));
	}
	
	/**
	 * Rewrites a stored solution row from its descriptor. Each localized field is synced first,
	 * because the resource id it returns (new, kept or -1) is what the fix, summary and
	 * additional_data columns must point at. The record's ids are updated to match. Parameter
	 * positions follow SOLUTION_UPDATE_SQL, with solution_id bound last at position 9.
	 */
	private void updateSolution(final SolutionRecord solRec, 
			final int localeID, 
			final DBImporterPreparedStatements statements) throws SQLException {
		final VulnerabilitySolution solution = solRec.m_solution;
		
		solRec.m_fixResourceID = updateLocalizedField(localeID, 
				solRec.m_fixResourceID, 
				(String) solRec.m_solNexID.getID(), 
				"fix",
				solution.getFixDescriptionAsHTML(), 
				statements);

		solRec.m_summaryResourceID = updateLocalizedField(localeID, 
				solRec.m_summaryResourceID, 
				(String) solRec.m_solNexID.getID(), 
				"summary",
				solution.getSummary(), 
				statements);
		
		solRec.m_additionalDataResourceID = updateLocalizedField(localeID, 
				solRec.m_additionalDataResourceID, 
				(String) solRec.m_solNexID.getID(), 
				"additional_data",
				solution.getAdditionalDataAsHTML(), 
				statements);
		
		// Bound as text for the ::interval cast; for example, getTimeSeconds() 900 gives '900
		// seconds'.
		statements.m_updateSolutionStatement.setString(1, Long.toString(solution.getTimeSeconds()) + " seconds");
		
		final String fixURL = solution.getFixUrl();

		if (fixURL == null) {
			statements.m_updateSolutionStatement.setNull(2, Types.VARCHAR);
		} else {
			statements.m_updateSolutionStatement.setString(2, fixURL);
		}

		// The fix type goes through the ::solution_type cast, so it must be a value that the cast
		// accepts or the update fails.
		statements.m_updateSolutionStatement.setString(3, solution.getFixType());
		
		final String checksum = solution.getChecksum();

		if (checksum == null) {
			statements.m_updateSolutionStatement.setNull(4, Types.VARCHAR);
		} else {
			statements.m_updateSolutionStatement.setString(4, checksum);
		}
		
		final String appliesTo = solution.getAppliesTo();

		if (appliesTo == null) {
			statements.m_updateSolutionStatement.setNull(5, Types.VARCHAR);
		} else {
			statements.m_updateSolutionStatement.setString(5, appliesTo);
		}

		// -1 means the field has no resource string and is stored as NULL.
		if (solRec.m_fixResourceID != -1) {
			statements.m_updateSolutionStatement.setInt(6, solRec.m_fixResourceID);
		} else {
			statements.m_updateSolutionStatement.setNull(6, Types.INTEGER);
		}
		
		if (solRec.m_summaryResourceID != -1) {
			statements.m_updateSolutionStatement.setInt(7, solRec.m_summaryResourceID);
		} else {
			statements.m_updateSolutionStatement.setNull(7, Types.INTEGER);
		}
		
		if (solRec.m_additionalDataResourceID != -1) {
			statements.m_updateSolutionStatement.setInt(8, solRec.m_additionalDataResourceID);
		} else {
			statements.m_updateSolutionStatement.setNull(8, Types.INTEGER);
		}
		
		statements.m_updateSolutionStatement.setInt(9, (Integer) solRec.m_solID.getID());
		statements.m_updateSolutionStatement.executeUpdate();
	}
	
	/**
	 * Update a localized field.  Field will be inserted if it does not exist yet, otherwise it is synchronized with
	 * the given value.  If the value is null, an existing field will be deleted.
	 * 
	 * @return the resource ID of the field, or -1 if there is none
	 */
	private int updateLocalizedField(final int localeID,
			final int fieldResID,
			final String resourceName,
			final String fieldName,
			final String fieldValue,
			final DBImporterPreparedStatements statements) throws SQLException {
		// There are four cases. A value with id -1 inserts a new resource string and returns its
		// id. A value with an existing id updates that translation for localeID and keeps the id.
		// A null value with an id hands the id to deleteLocalizedField and returns -1. Null with
		// -1 just returns -1. For example, fieldResID 37 with new text returns 37.
		if (null != fieldValue) {
			if (fieldResID == -1) {
				return insertLocalizedField(localeID, resourceName, fieldName, fieldValue, statements);
			} else {
				// syncLocalizedField binds its first argument as language_id and its second as
				// resource_string_id, which matches the order of this call.
				syncLocalizedField(localeID, fieldResID, fieldValue, statements);
				return fieldResID;
			}
		} else if (fieldResID != -1) {
			this.deleteLocalizedField(fieldResID, statements);
			return -1;
		} else {
			return -1;
		}
	}

	/**
	 * Deletes the prerequisite and supersedence rows of every flagged solution, so
	 * syncSolutionAssociations can insert the current ones without duplicates. The ids are joined
	 * into one IN list from the string forms of the id objects. With no flagged solution, no
	 * statement runs at all, which also avoids an empty IN ().
	 */
	private void removeModifiedSolutionAssociations(final Map<SolutionNaturalID, SolutionRecord> solutions,
			final Connection connection) throws SQLException {
		final StringBuilder sb = new StringBuilder();
		
		for (final SolutionRecord sol : solutions.values()) {
			if (sol.m_requiresUpdate) {
				if (sb.length() > 0) {
					sb.append(",");
				}
				sb.append(sol.m_solID);
			}
		}

		final String parmStr = sb.toString();

		if (!parmStr.isEmpty()) {
			try (final Statement statement = connection.createStatement()) {
				statement.execute(new StringBuilder("DELETE FROM solution_prerequisites WHERE solution_id IN (")
				.append(parmStr).append(")").toString());

				statement.execute(new StringBuilder("DELETE FROM solution_supercedence WHERE solution_id IN (")
				.append(parmStr).append(")").toString());
			}
		}
	}
	
	/**
	 * Same pattern for flagged vulnerabilities, across vuln_refs, vuln_search, vuln_tags and
	 * vuln_solution_brg. syncVulnerabilities and syncVulnerabilityAssociations then re-add these
	 * rows. vuln_checks is handled separately: syncVulnerabilityAssociations deletes and reinserts
	 * it for each vulnerability.
	 */
	private void removeModifiedVulnerabilityAssociations(final Map<VulnerabilityNaturalID, VulnerabilityRecord> vulns,
			final Connection connection) throws SQLException {
		final StringBuilder sb = new StringBuilder();
		
		for (final VulnerabilityRecord rec : vulns.values()) {
			if (rec.m_requiresUpdate) {
				if (sb.length() > 0) {
					sb.append(",");
				}
				sb.append(rec.m_vulnID);
			}
		}

		final String parmStr = sb.toString();
		
		if (!parmStr.isEmpty()) {
			try (final Statement stmt = connection.createStatement()) {
				stmt.execute(new StringBuilder("DELETE FROM vuln_refs WHERE vuln_id IN (")
							.append(parmStr).append(")").toString());
				stmt.execute(new StringBuilder("DELETE FROM vuln_search WHERE vuln_id IN (")
							.append(parmStr).append(")").toString());
				stmt.execute(new StringBuilder("DELETE FROM vuln_tags WHERE vuln_id IN (")
							.append(parmStr).append(")").toString());
				stmt.execute(new StringBuilder("DELETE FROM vuln_solution_brg WHERE vuln_id IN (")
							.append(parmStr).append(")").toString());
			}
		}
	}
	
	/**
	 * Inserts a new solution row and returns its record. Each localized field goes through
	 * insertLocalizedField first, so its resource id, or NULL for a null value, can fill positions
	 * 5, 7 and 8. The new solution_id comes back through the generated keys. The record is flagged
	 * so that syncSolutionAssociations writes its prerequisites and supersedences.
	 */
	private SolutionRecord insertSolution(final VulnerabilitySolution solution, 
			final int localeID, 
			final DBImporterPreparedStatements statements) throws SQLException {
		
		statements.m_insertSolutionStatement.setString(1, (String) solution.getID().getID());
		statements.m_insertSolutionStatement.setString(2, Long.toString(solution.getTimeSeconds()) + " seconds");
		final String fixURL = solution.getFixUrl();
		
		if (fixURL == null) {
			statements.m_insertSolutionStatement.setNull(3, Types.VARCHAR);
		} else {
			statements.m_insertSolutionStatement.setString(3, fixURL);
		}

		statements.m_insertSolutionStatement.setString(4, solution.getFixType());
		
		final int fixResourceID = this.insertLocalizedField(localeID, (String) solution.getID().getID(), "fix",
				solution.getFixDescriptionAsHTML(), statements);

		if (fixResourceID == -1) {
			statements.m_insertSolutionStatement.setNull(5, Types.INTEGER);
		} else {
			statements.m_insertSolutionStatement.setInt(5, fixResourceID);
		}

		final String checksum = solution.getChecksum();

		if (checksum == null) {
			statements.m_insertSolutionStatement.setNull(6, Types.VARCHAR);
		} else {
			statements.m_insertSolutionStatement.setString(6, checksum);
		}

		final int summaryResourceID = this.insertLocalizedField(localeID, (String) solution.getID().getID(), "summary",
				solution.getSummary(), statements);

		if (summaryResourceID == -1) {
			statements.m_insertSolutionStatement.setNull(7, Types.INTEGER);
		} else {
			statements.m_insertSolutionStatement.setInt(7, summaryResourceID);
		}

		final int additionalDataResourceID = this.insertLocalizedField(localeID, (String) solution.getID().getID(),
				"additional_data", solution.getAdditionalDataAsHTML(), statements);

		if (additionalDataResourceID == -1) {
			statements.m_insertSolutionStatement.setNull(8, Types.INTEGER);
		} else {
			statements.m_insertSolutionStatement.setInt(8, additionalDataResourceID);
		}

		final String appliesTo = solution.getAppliesTo();

		if (appliesTo != null) {
			statements.m_insertSolutionStatement.setString(9, appliesTo);
		} else {
			statements.m_insertSolutionStatement.setNull(9, Types.VARCHAR);
		}
		
		statements.m_insertSolutionStatement.executeUpdate();
		
		try (final ResultSet rs = statements.m_insertSolutionStatement.getGeneratedKeys()) {

			if (rs.next()) {
				return new SolutionRecord(new SolutionID(rs.getInt(1)), solution.getID(), solution, fixResourceID,
						summaryResourceID, additionalDataResourceID, true);
			} else {
				// Without a generated key the row id is unknown; the RuntimeException goes to the
				// caller's per-item error handling.
				throw new RuntimeException(String.format("Could not insert solution %s.", solution.getID()));
			}
		}
	}
	
	/**
	 * Maps each tag name to its vtag_id for insertVulnerabilityTags, which adds newly created tags
	 * to this same map.
	 */
	private Map<String, Integer> loadVulnTags(final Connection conn) throws SQLException {
		try (final Statement statement = conn.createStatement()) {
			Map<String, Integer> tags = new HashMap<String, Integer>();
			
			try (final ResultSet tagResultSet = statement.executeQuery("SELECT vtag_id, vtag_name FROM vtag_defs")) {
				
				while (tagResultSet.next()) {
					tags.put(tagResultSet.getString(2), tagResultSet.getInt(1));
				}
			} 
		
			return tags;
		}
	}
	
	/**
	 * Merges ref_defs into a two-level map from source to info to ref_id, adding to whatever the
	 * map already holds. Calling it again after new refs are inserted only adds or overwrites
	 * entries. For example, rows (7, 'cve', 'CVE-1') and (8, 'cve', 'CVE-2') give {cve={CVE-1=7,
	 * CVE-2=8}}.
	 */
	private void loadVulnRefs(final Map<String, Map<String, Integer>> knownVulnRefs,
			final Connection conn) throws SQLException {

		final long start = System.currentTimeMillis();

		try (final Statement refStatement = conn.createStatement()) {
			
			try (final ResultSet resultSet = refStatement.executeQuery("SELECT ref_id, source, info FROM ref_defs")) {
				
				Map<String, Integer> infoSet;
				
				// Insert retrieved refs into references map.
				while (resultSet.next()) {
					final int refID = resultSet.getInt(1);
					final String source = resultSet.getString(2);
					final String info = resultSet.getString(3);

					// The first info value seen for a source creates that source's inner map.
					infoSet = knownVulnRefs.get(source);

					if (infoSet == null) {
						infoSet = new HashMap<String, Integer>();
						knownVulnRefs.put(source, infoSet);
					}

					infoSet.put(info, refID);
				}
			}
		}
		
		LoggerConstants.DEFAULT_LOGGER.debug(LogUtils.format("Completed loading vulnerability references.",
				new String[] {LogUtils.withTime(start)}));
	}

  /**
   * Loads the vulnerabilities that are already in the database.
   *
   * @return The records of the stored vulnerabilities that have a descriptor, keyed by natural ID.
   */
  Map<VulnerabilityNaturalID, VulnerabilityRecord> loadVulnerabilities(Connection dbConnection) throws SQLException {
    Map<VulnerabilityNaturalID, VulnerabilityRecord> vulnRecords = new HashMap<>();

    // load vulnerabilities
    try (Statement vulnStmt = dbConnection.createStatement()) {
      try (ResultSet vulnRS = vulnStmt.executeQuery("SELECT vuln_id, vuln_nexid, title, description, pci_special_notes, dt_modified FROM vuln_defs")) {
        while (vulnRS.next()) {
          // -1 marks a NULL dt_modified, which always flags the row for update.
          long vulnModDateInDB = -1;
          Date modDate = vulnRS.getDate(6);
          if (!vulnRS.wasNull()) {
            vulnModDateInDB = modDate.getTime();
          }

          VulnerabilityID vulnID = new VulnerabilityID(vulnRS.getInt(1));
          VulnerabilityNaturalID nexID = new VulnerabilityNaturalID(vulnRS.getString(2));
          // The title, description and PCI note columns hold resource string ids; NULL becomes -1.
          int titleResourceID = vulnRS.getInt(3);
          if (vulnRS.wasNull()) {
            titleResourceID = -1;
          }

          int descResourceID = vulnRS.getInt(4);
          if (vulnRS.wasNull()) {
            descResourceID = -1;
          }

          int pciSpecialNoteResourceID = vulnRS.getInt(5);
          if (vulnRS.wasNull()) {
            pciSpecialNoteResourceID = -1;
          }

          // Records exist only for rows whose descriptor is still available. Other rows are logged
          // and left out, so no later step updates them.
          Vulnerability currentVuln = m_vulnMgr.getVulnerability(nexID);

          // Can not import a vulnerability to the database unless the vulnerability descriptor file is available.
          if (currentVuln != null) {
            // Flagged when the stored date is missing or differs from the descriptor's
            // modification time in milliseconds. An equal value skips the row, and any difference
            // means a full update of it and its associations.
            boolean requiresUpdate = (vulnModDateInDB == -1 || currentVuln.getDateModified() != vulnModDateInDB);
            VulnerabilityRecord vulnRecord = new VulnerabilityRecord(vulnID, nexID, currentVuln, titleResourceID, descResourceID, pciSpecialNoteResourceID, requiresUpdate);

            vulnRecords.put(vulnRecord.m_nexID, vulnRecord);
          } else {
            DEFAULT_LOGGER.info("Vulnerability {} found in database, but does not have a vulnerability descriptor file.", nexID);
          }
        }
      }
    }
    return vulnRecords;
  }

  /**
   * Loads the vulnerability objects into the database.
   *
   * @param dbConnection A valid database connection
   */
  void syncVulnerabilities(Map<SolutionNaturalID, SolutionRecord> solutionRecords, Map<VulnerabilityNaturalID, VulnerabilityRecord> vulnRecords,
                           Map<String, Map<String, Integer>> refTypeIndex, int languageID, Connection dbConnection) throws SQLException {
    // Walks every vulnerability id the manager lists. Known flagged vulnerabilities are updated,
    // and known unflagged ones are skipped entirely. Unknown ones are inserted and added to
    // vulnRecords and m_newVulns. After an update or insert, ref_defs rows are created for
    // alternate ids not yet stored. Like syncSolutions, it stops after 11 consecutive failures or
    // any OutOfMemoryError, logging rather than throwing.
    long startTime = System.currentTimeMillis();
    int totalUpdates = 0;
    int totalNewVulns = 0;
    int numProcessed = 0;
    int numConsecutiveErrors = 0;

    // Each statement is prepared once and shared by every vulnerability through the holder below;
    // the insert statements ask for generated keys that the helpers read back.
    try (PreparedStatement solUpdateStmt = dbConnection.prepareStatement("UPDATE solutions " +
      "SET estimate = ?::interval, url = ?, solution_type = ?::solution_type, checksum = ?, applies_to = ?, " +
      "fix = ?, summary = ?, additional_data =? WHERE solution_id = ?")) {

      try (PreparedStatement solInsertStmt = dbConnection.prepareStatement("INSERT INTO solutions (solution_nexid," +
        " estimate, url, solution_type, fix, checksum, summary, additional_data, applies_to) VALUES (?, ?::interval, " +
        "?, ?::solution_type, ?, ?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS)) {

        try (PreparedStatement vulnInsertStmt = dbConnection.prepareStatement("INSERT INTO " +
          "vuln_defs (vuln_nexid, title, description, severity, pci_severity, " +
          "dt_published, dt_added, dt_modified, cvss_score, cvss_i_score, " +
          "cvss_e_score, cvss_av, cvss_ac, cvss_au, cvss_c, " +
          "cvss_i, cvss_a, pci_adjusted_cvss_score, pci_special_notes) " +
          "VALUES (?, ?, ?, " +
          "?, ?, " +
          "?, ?, ?, " +
          "?, ?, ?, " +
          "?, ?, ?, " +
          "?, ?, ?, ?, ? )", Statement.RETURN_GENERATED_KEYS)) {

          try (PreparedStatement vulnUpdateStmt = dbConnection.prepareStatement("UPDATE vuln_defs SET " +
            "severity = ?, pci_severity = ?, dt_published = ?, " +
            "   dt_added = ?, dt_modified = ?, cvss_score = ?, cvss_i_score = ?, cvss_e_score = ?, " +
            "   cvss_av = ?, cvss_ac = ?, cvss_au = ?, cvss_c = ?, cvss_i = ?, cvss_a = ?, title = ?, " +
            "description = ?, " +
            "   pci_special_notes = ?, pci_adjusted_cvss_score = ? WHERE vuln_id = ?")) {

            try (PreparedStatement refInsertStmt = dbConnection.prepareStatement("INSERT INTO ref_defs (source, info) " +
              "VALUES (?, ?)", Statement.RETURN_GENERATED_KEYS)) {

              try (PreparedStatement vulnSolBrgStmt = dbConnection.prepareStatement("INSERT INTO vuln_solution_brg (vuln_id, " +
                "solution_id) VALUES (?, ?)")) {

                try (PreparedStatement resourceStmt = dbConnection.prepareStatement("INSERT INTO resource_strings(resource_natural_key, column_name) VALUES (?, ?)", Statement.RETURN_GENERATED_KEYS)) {
                  try (PreparedStatement localizedStringStmt = dbConnection.prepareStatement("INSERT INTO localized_resource_strings(localized_string) VALUES (?)", Statement.RETURN_GENERATED_KEYS)) {
                    try (PreparedStatement localizedStringUpdateStmt = dbConnection.prepareStatement("UPDATE localized_resource_strings SET localized_string = ? WHERE localized_resource_string_id = (" +
                      "   SELECT localized_resource_string_id" +
                      "    FROM languages_resource_localization_map" +
                      "    WHERE language_id = ? AND resource_string_id = ?" +
                      ");")) {

                      try (PreparedStatement languageMapInserStatement = dbConnection.prepareStatement("INSERT INTO languages_resource_localization_map(language_id, resource_string_id, localized_resource_string_id) VALUES (?, ?, ?)")) {

                        DBImporterPreparedStatements stmtHolder = new DBImporterPreparedStatements(
                          solInsertStmt, solUpdateStmt, vulnInsertStmt, vulnUpdateStmt,
                          vulnSolBrgStmt, resourceStmt, localizedStringStmt, localizedStringUpdateStmt, languageMapInserStatement);

                        for (VulnerabilityNaturalID nexID : m_vulnMgr.getVulnerabilityNaturalIDs()) {
                          // Display the progress of the import
                          if (numProcessed++ % 100 == 0) {
                            incrementProgressIndicator();
                            updateProgress(numProcessed - 1);
                          }

                          // Get the next vulnerability
                          Vulnerability currentVuln = m_vulnMgr.getVulnerability(nexID);
                          if (currentVuln != null) {
                            try {
                              VulnerabilityRecord vulnRecord = null;
                              if (vulnRecords.containsKey(nexID)) {
                                // Get the existing vulnerability
                                vulnRecord = vulnRecords.get(nexID);
                                if (vulnRecord.m_requiresUpdate) {
                                  updateVulnerability(vulnRecord, solutionRecords, languageID ,stmtHolder);
                                  totalUpdates++;
                                } else {
                                  // if no update required, don't update the references and don't progress to next step
                                  continue;
                                }
                              } else {
                                vulnRecord = insertVulnerability(currentVuln, solutionRecords, languageID,stmtHolder);
                                if (vulnRecord != null) {
                                  vulnRecords.put(vulnRecord.m_nexID, vulnRecord);
                                  m_newVulns.add(vulnRecord.m_vuln);
                                  totalNewVulns++;
                                } else {
                                  // if the vuln record could not be inserted, don't progress to next step
                                  continue;
                                }
                              }

                              // insert the references of the vulnerability
                              insertVulnerabilityReferenceDefinitions(refTypeIndex, vulnRecord.m_vuln, refInsertStmt);

                              numConsecutiveErrors = 0;
                            } catch (OutOfMemoryError e) {
                              // An out-of-memory error ends the walk at once, and the
                              // vulnerabilities already written stay in the transaction.
                              numConsecutiveErrors++;
                              DEFAULT_LOGGER.error("Ran out of memory while loading {}.xml", currentVuln.getID(), e);
                              break;
                            } catch (Throwable e) {
                              numConsecutiveErrors++;
                              DEFAULT_LOGGER.error("Unexpected error while loading {}.xml", currentVuln.getID(), e);
                              if (numConsecutiveErrors > 10) {
                                DEFAULT_LOGGER.error("Too many errors while loading vulnerabilities.");
                                break;
                              }
                            }
                          } else {
                            // Report the missing vulnerability
                            DEFAULT_LOGGER.warn("Could not find vuln for {}.", nexID);
                          }
                        }
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }
    }

    // The first figure adds the sizes of m_newVulns and m_modifiedVulns, while the bracketed
    // numbers are this loop's own tallies.
    DEFAULT_LOGGER.info("Loaded {} vulnerabilities. ({} Inserted, {} Updated)",
      m_newVulns.size() + m_modifiedVulns.size(), totalNewVulns, totalUpdates);

    DEFAULT_LOGGER.debug(format("Completed synchronization of vulnerabilities.", withTime(startTime)));
  }

  /**
   * Updates an existing vulnerability and its inline solutions, and links its solutions to it.
   *
   * @throws SQLException
   */
  private void updateVulnerability(VulnerabilityRecord vulnRecord, Map<SolutionNaturalID, SolutionRecord> solutionRecords, int languageID, DBImporterPreparedStatements stmts) throws SQLException {
    VulnerabilityID vulnID = vulnRecord.m_vulnID;
    Vulnerability vuln = vulnRecord.m_vuln;

    // Title and description are synced first, so their resource ids are known before positions 15
    // and 16 are bound.
    vulnRecord.m_titleResourceID = updateLocalizedField(languageID, vulnRecord.m_titleResourceID, vulnRecord.m_nexID.getID(), "title", vuln.getName(), stmts);
    vulnRecord.m_descResourceID = updateLocalizedField(languageID, vulnRecord.m_descResourceID, vulnRecord.m_nexID.getID(), "description", vuln.getDescriptionAsHTML(), stmts);

    String pciSpecialNote = vuln.getPCIColumnNote();
    // getPCIColumnNote must not return null here. An empty note sets the id to -1, so
    // pci_special_notes becomes NULL, and the earlier resource string is left in place.
    if (!pciSpecialNote.isEmpty()) {
      vulnRecord.m_specialNoteResourceID = updateLocalizedField(languageID, vulnRecord.m_specialNoteResourceID, vulnRecord.m_nexID.getID(), "pci_special_notes", pciSpecialNote, stmts);
    } else {
      vulnRecord.m_specialNoteResourceID = -1;
    }

    stmts.m_updateVulnerabilityStatement.setShort(1, (short) vuln.getVulnerabilitySeverity());
    stmts.m_updateVulnerabilityStatement.setShort(2, (short) vuln.getPCISeverity());

    // -1 from getDatePublished means unpublished and is stored as NULL; the added and modified
    // dates are always written.
    if (vuln.getDatePublished() == -1) {
      stmts.m_updateVulnerabilityStatement.setNull(3, Types.DATE);
    } else {
      stmts.m_updateVulnerabilityStatement.setDate(3, new Date(vuln.getDatePublished()));
    }

    stmts.m_updateVulnerabilityStatement.setDate(4, new Date(vuln.getDateAdded()));
    stmts.m_updateVulnerabilityStatement.setDate(5, new Date(vuln.getDateModified()));

    // The CVSS matrix fills positions 9 to 14 in order. With no matrix, the three scores and those
    // six slots are all set to NULL.
    String[] cvssMatrix = vuln.getCVSSMatrix();
    if (cvssMatrix != null) {
      stmts.m_updateVulnerabilityStatement.setFloat(6, (float) vuln.getCVSSScore());
      stmts.m_updateVulnerabilityStatement.setFloat(7, (float) vuln.getCVSSImpactScore());
      stmts.m_updateVulnerabilityStatement.setFloat(8, (float) vuln.getCVSSExploitScore());
      for (int i = 0; i < cvssMatrix.length; i++) {
        stmts.m_updateVulnerabilityStatement.setString(9 + i, cvssMatrix[i]);
      }
    } else {
      stmts.m_updateVulnerabilityStatement.setNull(6, Types.REAL);
      stmts.m_updateVulnerabilityStatement.setNull(7, Types.REAL);
      stmts.m_updateVulnerabilityStatement.setNull(8, Types.REAL);
      stmts.m_updateVulnerabilityStatement.setNull(9, Types.CHAR);
      stmts.m_updateVulnerabilityStatement.setNull(10, Types.CHAR);
      stmts.m_updateVulnerabilityStatement.setNull(11, Types.CHAR);
      stmts.m_updateVulnerabilityStatement.setNull(12, Types.CHAR);
      stmts.m_updateVulnerabilityStatement.setNull(13, Types.CHAR);
      stmts.m_updateVulnerabilityStatement.setNull(14, Types.CHAR);
    }

    setIntField(stmts.m_updateVulnerabilityStatement, vulnRecord.m_titleResourceID, 15);
    setIntField(stmts.m_updateVulnerabilityStatement, vulnRecord.m_descResourceID, 16);
    setIntField(stmts.m_updateVulnerabilityStatement, vulnRecord.m_specialNoteResourceID, 17);

    // Position 18 is pci_adjusted_cvss_score and position 19 is the vuln_id of the WHERE clause,
    // as in VULN_UPDATE_SQL.
    stmts.m_updateVulnerabilityStatement.setFloat(18, (float) vuln.getPCIAdjustedCVSSScore());
    stmts.m_updateVulnerabilityStatement.setInt(19, vulnID.getID());
    stmts.m_updateVulnerabilityStatement.executeUpdate();

    // now sync solutions
    List<VulnerabilitySolution> solutions = vuln.getSolutions();

    // update or insert the inline solutions, then link every known solution to the vulnerability
    for (VulnerabilitySolution solution : solutions) {
      SolutionNaturalID solutionNexID = solution.getID();
      SolutionRecord solRecord = solutionRecords.get(solutionNexID);

      // An inline solution comes from the vulnerability's descriptor, so it is refreshed here. A
      // stored one is rewritten through a throwaway record that pairs the stored ids with this
      // descriptor's solution object. A new one is inserted and added to the shared map.
      if (vuln.isInlineSolution(solutionNexID)) {
        if (solRecord != null) {
          SolutionRecord modRecord = new SolutionRecord(solRecord.m_solID, solution.getID(), solution, solRecord.m_fixResourceID, solRecord.m_summaryResourceID, solRecord.m_additionalDataResourceID, false);
          updateSolution(modRecord, languageID, stmts);
        } else {
          solRecord = insertSolution(solution, languageID,stmts);
          solutionRecords.put(solutionNexID, solRecord);
        }
      }

      if (solRecord != null) { // we are doing vuln updates, so we can't be sure that a solution exists in the db
        // The link rows that removeModifiedVulnerabilityAssociations deleted for this
        // vulnerability are created again here, one per resolvable solution.
        insertVulnToSolutionRelations(vulnID, solRecord.m_solID, stmts);
      } else {
        DEFAULT_LOGGER.warn("Failed to find solution {} to associate with vulnerability {}", solutionNexID, vulnRecord.m_nexID);
      }
    }
  }

    /**
     * Inserts a vulnerability row and returns its record, or null when the insert reports no row.
     * The localized title, description and any non-empty PCI note are inserted first, so their
     * resource ids fill positions 2, 3 and 19. Once the row exists, inline solutions are inserted
     * when not yet known, and each resolvable solution is linked. The record is flagged so
     * syncVulnerabilityAssociations builds its refs, tags, search words and checks.
     */
    private VulnerabilityRecord insertVulnerability(Vulnerability vuln, Map<SolutionNaturalID, SolutionRecord> insertedSolutions, int languageID, DBImporterPreparedStatements statements) throws SQLException {

        VulnerabilityRecord vulnerabilityRecord = null;
        VulnerabilityNaturalID nexID = vuln.getID();

        statements.m_insertVulnerabilityStatement.setString(1, nexID.getID());
        int titleID = insertLocalizedField(languageID, nexID.getID(), "title", vuln.getName(), statements);
        setIntField(statements.m_insertVulnerabilityStatement, titleID, 2);
        int descrID = insertLocalizedField(languageID, nexID.getID(), "description", vuln.getDescriptionAsHTML(), statements);
        setIntField(statements.m_insertVulnerabilityStatement, descrID, 3);
        statements.m_insertVulnerabilityStatement.setShort(4, (short) vuln.getVulnerabilitySeverity());
        statements.m_insertVulnerabilityStatement.setShort(5, (short) vuln.getPCISeverity());

        if (vuln.getDatePublished() == -1)
            statements.m_insertVulnerabilityStatement.setNull(6, Types.DATE);
        else
            statements.m_insertVulnerabilityStatement.setDate(6, new Date(vuln.getDatePublished()));
        statements.m_insertVulnerabilityStatement.setDate(7, new Date(vuln.getDateAdded()));
        statements.m_insertVulnerabilityStatement.setDate(8, new Date(vuln.getDateModified()));

        String[] cvssV2Matrix = vuln.getCVSSMatrix();
        if (null != cvssV2Matrix) {
            statements.m_insertVulnerabilityStatement.setFloat(9, (float) vuln.getCVSSScore());
            statements.m_insertVulnerabilityStatement.setFloat(10, (float) vuln.getCVSSImpactScore());
            statements.m_insertVulnerabilityStatement.setFloat(11, (float) vuln.getCVSSExploitScore());

            // Positions 12 to 17 take the matrix in order. This is three further than in the
            // update, because the insert starts with nexid, title and description.
            for (int i = 0; i < cvssV2Matrix.length; i++) {
                statements.m_insertVulnerabilityStatement.setString(12 + i, cvssV2Matrix[i]);
            }
        } else {
            statements.m_insertVulnerabilityStatement.setNull(9, Types.REAL);
            statements.m_insertVulnerabilityStatement.setNull(10, Types.REAL);
            statements.m_insertVulnerabilityStatement.setNull(11, Types.REAL);
            statements.m_insertVulnerabilityStatement.setNull(12, Types.CHAR);
            statements.m_insertVulnerabilityStatement.setNull(13, Types.CHAR);
            statements.m_insertVulnerabilityStatement.setNull(14, Types.CHAR);
            statements.m_insertVulnerabilityStatement.setNull(15, Types.CHAR);
            statements.m_insertVulnerabilityStatement.setNull(16, Types.CHAR);
            statements.m_insertVulnerabilityStatement.setNull(17, Types.CHAR);
        }

        statements.m_insertVulnerabilityStatement.setFloat(18, (float) vuln.getPCIAdjustedCVSSScore());

        int specialNotesID = -1;
        String pciColumnNote = vuln.getPCIColumnNote();
        if (!pciColumnNote.isEmpty()) {
            specialNotesID = insertLocalizedField(languageID, nexID.getID(), "pci_special_notes", pciColumnNote, statements);
            statements.m_insertVulnerabilityStatement.setInt(19, specialNotesID);
        } else
            statements.m_insertVulnerabilityStatement.setNull(19, Types.INTEGER);

        // added is the row count. Any value other than 1 skips the solution links and makes the
        // method return null, which syncVulnerabilities treats as a skip.
        int added = statements.m_insertVulnerabilityStatement.executeUpdate();
        if (added == 1) {
            try (ResultSet rs = statements.m_insertVulnerabilityStatement.getGeneratedKeys()) {
                if (rs.next()) {
                    int insertedID = rs.getInt(1);
                    vulnerabilityRecord = new VulnerabilityRecord(new VulnerabilityID(insertedID), nexID, vuln, titleID, descrID, specialNotesID, true);
                } else {
                    throw new RuntimeException(String.format("Could not insert solution %s.", nexID));
                }
            }

            for (VulnerabilitySolution sol : vuln.getSolutions()) {

                // Inline solutions must be inserted BEFORE adding them to the vuln.
                SolutionNaturalID solID = sol.getID();
                SolutionRecord solRec = insertedSolutions.get(solID);
                if (vuln.isInlineSolution(solID)) {
                    // A new inline solution is inserted before its link row, because
                    // vuln_solution_brg needs its solution_id.
                    if (null == solRec) {
                        solRec = insertSolution(sol, languageID, statements);
                        insertedSolutions.put(solID, solRec);
                    } else {
                        LoggerConstants.DEFAULT_LOGGER.warn("Inline solution {} already exists.", solID);
                    }
                }

                if (null != solRec) {
                    insertVulnToSolutionRelations(vulnerabilityRecord.m_vulnID, solRec.m_solID, statements);
                } else {
                    LoggerConstants.DEFAULT_LOGGER.warn("Failed to find solution {} to associate with vulnerability {}", solID, vulnerabilityRecord.m_nexID);
                }
            }
        } else {
            LoggerConstants.DEFAULT_LOGGER.warn("Could not insert vulnerability {}.", nexID);
        }

        return vulnerabilityRecord;
    }

    /**
     * Writes one vuln_solution_brg row at once. The holder must carry the link statement, which
     * only syncVulnerabilities supplies.
     */
    private void insertVulnToSolutionRelations(VulnerabilityID vulnID, SolutionID solID, DBImporterPreparedStatements statements) throws SQLException {
        statements.m_insertVulnSolutionStatement.setInt(1, vulnID.getID());
        statements.m_insertVulnSolutionStatement.setInt(2, solID.getID());
        statements.m_insertVulnSolutionStatement.executeUpdate();
    }

    /**
     * Makes sure every alternate id of the vulnerability has a ref_defs row. The source type is
     * lower-cased, new (type, id) pairs are inserted, and their generated ids go into the shared
     * map, so a reference shared by many vulnerabilities is inserted once. For example, ('CVE',
     * 'CVE-1') is stored under type 'cve'. The links themselves are queued later by
     * insertVulnerabilityReferences.
     */
    private void insertVulnerabilityReferenceDefinitions(Map<String, Map<String, Integer>> refIdsByType, Vulnerability vuln, PreparedStatement insertRefStatement) throws SQLException {

        Iterator<Pair<String, String>> refIterator = vuln.getAlternateIds();
        while (refIterator.hasNext()) {

            Pair<String, String> rec = refIterator.next();
            String type = rec.getA().toLowerCase();
            String refID = rec.getB();
            Map<String, Integer> refIds = refIdsByType.get(type);
            if (null == refIds) {
                refIds = new HashMap<>();
                refIdsByType.put(type, refIds);
            }

            // An id already in the map needs no insert; only unseen values reach the database.
            Integer idx = refIds.get(refID);
            if (null == idx) {
                insertRefStatement.setString(1, type);
                insertRefStatement.setString(2, refID);

                insertRefStatement.executeUpdate();
                ResultSet rs = insertRefStatement.getGeneratedKeys();
                if (rs.next()) {
                    int insertedID = rs.getInt(1);
                    refIds.put(refID, insertedID);
                }
            }
        }
    }

    /**
     * For each flagged solution, whether updated or newly inserted, inserts prerequisite and
     * supersedence rows for every target found in the map; missing targets are logged. It runs
     * after syncSolutions so that solutions inserted there resolve, and after
     * removeModifiedSolutionAssociations so the rows are not duplicated.
     */
    void syncSolutionAssociations(Map<SolutionNaturalID, SolutionRecord> insertedSolutions, Connection conn) throws SQLException {
        try (PreparedStatement insertSolutionPrereqStatement = conn.prepareStatement("INSERT INTO solution_prerequisites (solution_id, required_solution_id) VALUES (?, ?)"); PreparedStatement insertSolutionSupercededStatement = conn.prepareStatement("INSERT INTO solution_supercedence (solution_id, superceded_solution_id) VALUES (?, ?)")) {
            // loop through all new solutions looking for prerequisite/supersedence relationships
            for (SolutionRecord insertedSolution : insertedSolutions.values()) {
                if (insertedSolution.m_requiresUpdate) {
                    for (SolutionNaturalID prereq : insertedSolution.m_solution.getPrerequisites()) {
                        if (insertedSolutions.containsKey(prereq)) {
                            SolutionRecord resolvedPrereq = insertedSolutions.get(prereq);
                            insertSolutionPrerequisite(insertedSolution.m_solID, resolvedPrereq.m_solID, insertSolutionPrereqStatement);
                        } else {
                            LoggerConstants.DEFAULT_LOGGER.warn("Failed to find prerequisite solution {}", prereq);
                        }
                    }
                    for (SolutionNaturalID superceded : insertedSolution.m_solution.getSupercedes()) {
                        if (insertedSolutions.containsKey(superceded)) {
                            SolutionRecord resolvedSuperceded = insertedSolutions.get(superceded);
                            insertSolutionSupercedence(insertedSolution.m_solID, resolvedSuperceded.m_solID, insertSolutionSupercededStatement);
                        } else {
                            LoggerConstants.DEFAULT_LOGGER.warn("Failed to find superceded solution {}", superceded);
                        }
                    }
                }
            }
        }
    }

    /**
     * Executes at once rather than in a batch; supersedence rows are written the same way.
     */
    private void insertSolutionPrerequisite(SolutionID solID, SolutionID reqSol, PreparedStatement stmt) throws SQLException {
        stmt.setInt(1, solID.getID());
        stmt.setInt(2, reqSol.getID());
        stmt.executeUpdate();
    }

    private void insertSolutionSupercedence(SolutionID solID, SolutionID superceded, PreparedStatement stmt) throws SQLException {
        stmt.setInt(1, solID.getID());
        stmt.setInt(2, superceded.getID());
        stmt.executeUpdate();
    }

    /**
     * Rebuilds the vuln_refs, vuln_tags, vuln_search and vuln_checks rows of every flagged record,
     * queuing them as batches that are sent once after the loop. Unflagged records get only search
     * words, and only when vuln_search has none for them. Unknown tags are inserted at once, so
     * their ids exist for the link rows. Per-record errors are logged, and eleven failures without
     * a success in between end the loop.
     */
    void syncVulnerabilityAssociations(Map<VulnerabilityNaturalID, VulnerabilityRecord> insertedVulnerabilities, Map<SolutionNaturalID, SolutionRecord> insertedSolutions, Map<String, Map<String, Integer>> refIdsByType, Map<String, Integer> tagIds, Connection conn) throws SQLException {


        long startTime = System.currentTimeMillis();
        LoggerConstants.DEFAULT_LOGGER.info("Updating vulnerability tags, cross-references and full-text index. This may take several minutes.");
        try (PreparedStatement addVulnRefStatement = conn.prepareStatement("INSERT INTO vuln_refs (vuln_id, ref_id) VALUES (?, ?)"); PreparedStatement addTagStatement = conn.prepareStatement("INSERT INTO vtag_defs (vtag_name) VALUES (?)", Statement.RETURN_GENERATED_KEYS); PreparedStatement addVulnTagStatement = conn.prepareStatement("INSERT INTO vuln_tags (vuln_id, vtag_id) VALUES (?, ?)"); PreparedStatement deleteFullTextSearchStatement = conn.prepareStatement("DELETE FROM vuln_search where vuln_id = ?"); PreparedStatement addFullTextSearchStatement = conn.prepareStatement("INSERT INTO vuln_search (vuln_id, search_words) VALUES ( ?, to_tsvector_sanitize(?))"); PreparedStatement deleteVulnChecksStatement = conn.prepareStatement("DELETE FROM vuln_checks WHERE vuln_id = ?"); PreparedStatement addVulnCheckStatement = conn.prepareStatement("INSERT INTO vuln_checks (vuln_id, check_id) VALUES (?, ?)")) {

            int index = 0;
            int errCounter = 0;
            // Computed before any batch runs, so it reflects the state after
            // removeModifiedVulnerabilityAssociations has cleared the flagged rows.
            Set<Integer> refsWithNoSearchData = missingVulnSearchData(conn);
            for (VulnerabilityRecord vulnRecord : insertedVulnerabilities.values()) {
                if (index++ % 100 == 0) {
                    incrementProgressIndicator();
                    updateProgress(index - 1);
                }
                try {
                    if (vulnRecord.m_requiresUpdate) {

                        // A record whose id is -1 gets a warning instead of associations.
                        if (vulnRecord.m_vulnID.getID() != -1) {
                            insertVulnerabilityReferences(refIdsByType, vulnRecord, addVulnRefStatement);
                            insertVulnerabilityTags(tagIds, vulnRecord, addTagStatement, addVulnTagStatement);
                            insertFullTextVulnerabilityWords(vulnRecord, addFullTextSearchStatement, deleteFullTextSearchStatement);
                            // The vuln_checks delete is queued before the check inserts, and the
                            // batches run in the order below, so each delete reaches the database
                            // before the new check rows.
                            deleteVulnChecksStatement.setInt(1, vulnRecord.m_vulnID.getID());
                            deleteVulnChecksStatement.addBatch();
                            insertVulnerabilityChecks(vulnRecord.m_vulnID.getID(), vulnRecord.m_nexID, addVulnCheckStatement);
                            // reset error counter on successful loads
                            errCounter = 0;
                        } else {
                            LoggerConstants.DEFAULT_LOGGER.warn("Could not insert vulnerability associations for {}.", vulnRecord.m_nexID);
                        }
                    } else {
                        if (refsWithNoSearchData.contains(vulnRecord.m_vulnID.getID())) {
                            insertFullTextVulnerabilityWords(vulnRecord, addFullTextSearchStatement, deleteFullTextSearchStatement);
                            // reset error counter on successful loads
                            errCounter = 0;
                        }
                    }

                } catch (OutOfMemoryError out) {
                    // Unlike the Throwable branch, an out-of-memory error only raises the count
                    // and never ends the loop here.
                    errCounter++;
                    LoggerConstants.DEFAULT_LOGGER.error("Ran out of memory while loading {}.", vulnRecord.m_nexID, out);
                } catch (Throwable t) {
                    errCounter++;
                    LoggerConstants.DEFAULT_LOGGER.error("Problem loading {}.", vulnRecord.m_nexID, t);
                    if (errCounter > 10) {
                        LoggerConstants.DEFAULT_LOGGER.error("Too many errors while loading vulnerabilities.");
                        break;
                    }
                }
            }
            // Order matters here. The vuln_search and vuln_checks deletes run before their
            // inserts, and new tags were already inserted during the loop, so every queued link
            // row finds its target. A batch failure is logged and not thrown.
            try {
                addVulnRefStatement.executeBatch();
                addVulnTagStatement.executeBatch();
                deleteFullTextSearchStatement.executeBatch();
                addFullTextSearchStatement.executeBatch();
                deleteVulnChecksStatement.executeBatch();
                addVulnCheckStatement.executeBatch();
            } catch (Throwable t) {
                LoggerConstants.DEFAULT_LOGGER.error("Problem executing batch updates for vulnerability associations", t);
            }
        }
        LoggerConstants.DEFAULT_LOGGER.info(LogUtils.format("Completed updating vulnerability relationships, tags, cross-references and full-text index.", new String[]{LogUtils.withTime(startTime)}));
    }

    /**
     * Queues a vuln_refs row for each alternate id that resolves through the map from source to
     * info to ref_id. It uses the same lower-cased source as
     * insertVulnerabilityReferenceDefinitions, and ids missing from the map are logged and
     * skipped. It relies on the map that was reloaded after syncVulnerabilities.
     */
    private void insertVulnerabilityReferences(Map<String, Map<String, Integer>> refIdsByType, VulnerabilityRecord vulnRecord, PreparedStatement addVulnRefStatement) throws SQLException {

        Vulnerability vuln = vulnRecord.m_vuln;
        Iterator<Pair<String, String>> refIterator = vuln.getAlternateIds();
        while (refIterator.hasNext()) {

            Pair<String, String> rec = refIterator.next();
            String type = rec.getA().toLowerCase();
            String refID = rec.getB();

            Map<String, Integer> refIds = refIdsByType.get(type);
            if (null == refIds) {
                LoggerConstants.DEFAULT_LOGGER.warn("Missing {} reference for {}.", type, vuln.getID());
            } else {
                Integer idx = refIds.get(refID);
                if (null == idx) {
                    LoggerConstants.DEFAULT_LOGGER.warn("Missing " + type + ":" + refID + " reference for " + vuln.getID());
                } else {
                    addVulnRefStatement.setInt(1, vulnRecord.m_vulnID.getID());
                    addVulnRefStatement.setInt(2, idx);
                    addVulnRefStatement.addBatch();
                }
            }
        }
    }

    /**
     * Queues a vuln_checks row for each check that the content gives the vulnerability.
     */
    private void insertVulnerabilityChecks(int vulnID, VulnerabilityNaturalID nexID, PreparedStatement addVulnCheckStatement) throws SQLException {
        // The check manager lists the check ids for the natural id; each one becomes a batched
        // vuln_checks row that the caller executes.
        for (Iterator<VulnerabilityCheckID> checks = m_vulnCheckMgr.getChecksForVulnerability(nexID); checks.hasNext(); ) {
            addVulnCheckStatement.setInt(1, vulnID);
            addVulnCheckStatement.setString(2, checks.next().getID());
            addVulnCheckStatement.addBatch();
        }
    }

    /**
     * Queues vuln_tags rows for the vulnerability's tags. An unknown tag name is inserted into
     * vtag_defs right away, and its generated id is cached in tagIds so later vulnerabilities
     * reuse it. A tag whose insert returns no key is logged and skipped. Names are used exactly as
     * given, without trimming.
     */
    private void insertVulnerabilityTags(Map<String, Integer> tagIds, VulnerabilityRecord vulnRecord, PreparedStatement addTagStatement, PreparedStatement addVulnTagStatement) throws SQLException {

        Iterator<String> tagIterator = vulnRecord.m_vuln.getTags();
        while (tagIterator.hasNext()) {
            String tag = tagIterator.next();
            Integer tagID = tagIds.get(tag);
            if (null == tagID) {
                addTagStatement.setString(1, tag);
                addTagStatement.executeUpdate();
                try (ResultSet rs = addTagStatement.getGeneratedKeys()) {
                    if (rs.next()) {
                        tagID = rs.getInt(1);
                    } else {
                        LoggerConstants.DEFAULT_LOGGER.warn("Could not insert tag {}.", tag);
                        continue;
                    }
                }
                tagIds.put(tag, tagID);
            }
            addVulnTagStatement.setInt(1, vulnRecord.m_vulnID.getID());
            addVulnTagStatement.setInt(2, tagID);
            addVulnTagStatement.addBatch();
        }
    }

	/**
	 * Imports each category file. The root element's name attribute identifies the category, which
	 * is looked up in vcat_defs or inserted. For an existing category, its current vulnerability
	 * nexids and tag names are cached first, so only missing associations are inserted. Each vuln
	 * element id and each tag element text becomes an INSERT ... SELECT, which adds nothing when
	 * no matching vulnerability or tag exists. Files that fail to parse or lack a name are skipped
	 * with a warning.
	 */
	void storeCategories(Connection conn, File... categoryFiles) throws SQLException, IOException {
		int totalCategories = 0;
		int totalVulns = 0;
		int totalTags = 0;

		// The two sorted lists are reused across files and cleared for each category.
		SortedList<String> tagNames = new SortedList<>(new ArrayList<>(60));
		SortedList<String> vulnNexIDs = new SortedList<>(new ArrayList<>(50));
		for (int i = 0; i < categoryFiles.length; i++) {
			Document doc;
			try {
				doc = XmlDocumentBuilder.createXmlDocument(categoryFiles[i], false);
			} catch(SAXException e) {
				LoggerConstants.DEFAULT_LOGGER.warn("Problem loading category file {}.", categoryFiles[i], e);
				continue;
			}

			Element rootEl = doc.getDocumentElement();
			String name = rootEl.getAttribute("name");
			if (name == null || name.length() == 0) {
				LoggerConstants.DEFAULT_LOGGER.warn("Missing vulnerability category name in category file {}.", categoryFiles[i]);
				continue;
			}

			// lookup the vuln category
			int categoryID = -1;
			try (PreparedStatement pstmt = conn.prepareStatement("SELECT vcat_id FROM vcat_defs WHERE vcat_name = ?")) {
				pstmt.setString(1, name);
				try (ResultSet rs = pstmt.executeQuery()) {
					if (rs.next()) {
						categoryID = rs.getInt(1);
					}
				}
			}

			// clear the cache
			tagNames.clear();
			vulnNexIDs.clear();

			// -1 means the lookup found no category with this name.
			if (categoryID == -1) {
				// category doesn't exist yet, create it
				try (PreparedStatement pstmt = conn.prepareStatement("INSERT INTO vcat_defs (vcat_name) VALUES (?)", Statement.RETURN_GENERATED_KEYS)) {
					pstmt.setString(1, name);
					// Counts only newly created categories.
					totalCategories += pstmt.executeUpdate();

					try (ResultSet results = pstmt.getGeneratedKeys()) {
						if (results.next()) {
							categoryID = results.getInt(1);
						} else {
							LoggerConstants.DEFAULT_LOGGER.warn("Problem adding vulnerability category {}.", name);
							continue;
						}
					}
				}
			} else {
				//try to reduce the number of db queries by caching what each category already has
				try (PreparedStatement pstmt = conn.prepareStatement(
						"SELECT v.vuln_nexid FROM vuln_cats c, vuln_defs v WHERE c.vcat_id = ? AND c.vuln_id = v.vuln_id")) {
					pstmt.setInt(1, categoryID);
					try (ResultSet results = pstmt.executeQuery()) {
						while (results.next()) {
							vulnNexIDs.add(results.getString(1));
						}
					}
				}

				try (PreparedStatement pstmt = conn.prepareStatement(
						"SELECT t.vtag_name FROM vcat_tags c, vtag_defs t WHERE c.vcat_id = ? AND c.vtag_id = t.vtag_id")) {
					pstmt.setInt(1, categoryID);
					try (ResultSet results = pstmt.executeQuery()) {
						while (results.next()) {
							tagNames.add(results.getString(1));
						}
					}
				}
			}

			XmlTreeWalker walker = new XmlTreeWalker(rootEl);
			// Each element the walker yields is examined in turn, and only elements named vuln or
			// tag are acted on.
			Element el = walker.getNextElement(null, 8);
			while (el != null) {
				String nodeName = el.getTagName();
				if (nodeName.equals("vuln")) {
					// The id is lower-cased before both the cache check and the nexid lookup.
					String nexVulnID = el.getAttribute("id").toLowerCase();
					if (!vulnNexIDs.contains(nexVulnID)) {
						// insert the vuln/cat assoc
						try (PreparedStatement pstmt = conn.prepareStatement("INSERT INTO vuln_cats (vuln_id, vcat_id) SELECT vuln_id, ? FROM vuln_defs WHERE vuln_nexid = ?")) {
							pstmt.setInt(1, categoryID);
							pstmt.setString(2, nexVulnID);
							// executeUpdate returns the number of rows added, which is 0 when no
							// vuln_defs row has that nexid, so totalVulns counts real links only.
							totalVulns += pstmt.executeUpdate();
						}
					}
				} else if (nodeName.equals("tag")) {
					String tag = XmlTreeWalker.getElementData(el);
					if (!tagNames.contains(tag)) {
						// insert the cat/tag assoc
						try (PreparedStatement pstmt = conn.prepareStatement("INSERT INTO vcat_tags (vtag_id, vcat_id) SELECT vtag_id, ? FROM vtag_defs WHERE vtag_name = ?")) {
							pstmt.setInt(1, categoryID);
							pstmt.setString(2, tag);
							totalTags += pstmt.executeUpdate();
						}
					}
				}

				el = walker.getNextElement(null, 4);
			}
		}

		LoggerConstants.DEFAULT_LOGGER.info("Imported {} new categories, categorized {} vulnerabilities and {} tags.", totalCategories, totalVulns, totalTags);
	}

	/**
	 * Drops or recreates the indexes and foreign keys that involve the given tables, in the global
	 * schema and then in each silo schema, reading the DDL afresh for each pass. For dropping,
	 * matching commands are rewritten. 'CREATE UNIQUE INDEX vd_idx ON vuln_defs (vuln_nexid)'
	 * becomes 'DROP INDEX vd_idx'. 'ALTER TABLE vuln_refs ADD CONSTRAINT fk1 FOREIGN KEY (ref_id)
	 * REFERENCES ref_defs (ref_id)' becomes 'ALTER TABLE vuln_refs DROP CONSTRAINT fk1'. For
	 * recreating, commands run unchanged. Both modes pass the same pattern to runCommands.
	 */
	private void alterTableConstraints(List<SiloID> siloIDList, Statement statement, String oldTable, boolean dropTable) throws SQLException, IOException {
		// regular expression to strip out index names
		Pattern indexPat = Pattern.compile("create\\s+(?:unique\\s+)?index\\s+([^\\s]+)\\s+on\\s+(?:" + oldTable + ")\\s+.+",  Pattern.CASE_INSENSITIVE);
		// Only constraints that reference one of the listed tables match, whichever table carries
		// them; indexes must be on a listed table.
		Pattern constrPat = Pattern.compile("alter\\s+table\\s+([^\\s]+)\\s+add\\s+constraint\\s+([^\\s]+)\\s+.+\\sreferences\\s+(?:" + oldTable + ")\\s+.+",  Pattern.CASE_INSENSITIVE);

		// remember the current search path so it can be restored afterwards
		SearchPath path = Postgres.getSearchPath(statement.getConnection());
		// The finally block restores the saved search path even when a silo pass fails, because
		// each silo pass switches it.
		try {
			// alter all the table indexes
			try (Reader ddl = m_schemaProvider.getSchemaDDL(SchemaType.GLOBAL)) {
				DBCommandRunner runner;
				if (dropTable)
					runner = getDropIndexCommandRunner(Schema.GLOBAL_SCHEMA, ddl, statement, indexPat);
				else
					runner = getCommandRunner(Schema.GLOBAL_SCHEMA, ddl, statement);

				runner.runCommands(indexPat);
			}

			// alter all the table constraints
			try (Reader ddl = m_schemaProvider.getSchemaDDL(SchemaType.GLOBAL)) {
				DBCommandRunner runner;
				if (dropTable)
					runner = getDropConstraintCommandRunner(Schema.GLOBAL_SCHEMA, ddl, statement, constrPat);
				else
					runner = getCommandRunner(Schema.GLOBAL_SCHEMA, ddl, statement);

				runner.runCommands(constrPat);
			}

			for (SiloID siloId : siloIDList) {
				LoggerConstants.DEFAULT_LOGGER.info("Processing SQL for {} silo.", siloId.getID());

				// switch to the silo schema
				SiloSchema siloSchema = new SiloSchema(siloId);
				// The silo schema comes first, so the silo DDL's unqualified names resolve there,
				// with the global schema behind it.
				Postgres.setSearchPath(statement.getConnection(), new ISchema[]{siloSchema, Schema.GLOBAL_SCHEMA});

				// alter all the table indexes
				try (Reader ddl = m_schemaProvider.getSchemaDDL(SchemaType.SILO)) {
					DBCommandRunner runner;
					if (dropTable)
						runner = getDropIndexCommandRunner(siloSchema, ddl, statement, indexPat);
					else
						runner = getCommandRunner(siloSchema, ddl, statement);

					runner.runCommands(indexPat);
				}

				// alter all the table constraints
				try (Reader ddl = m_schemaProvider.getSchemaDDL(SchemaType.SILO)) {
					DBCommandRunner runner;
					if (dropTable)
						runner = getDropConstraintCommandRunner(siloSchema, ddl, statement, constrPat);
					else
						runner = getCommandRunner(siloSchema, ddl, statement);

					runner.runCommands(constrPat);
				}
			}
		} finally {
			Postgres.setSearchPath(statement.getConnection(), path);				
		}
	}

	/** Populates {@link #m_modifiedVulns} with the database state of every record that requires an update */
	private void getModifiedVulnsFromDatabase(Collection<VulnerabilityRecord> vulnerabilityRecords, Connection connection) throws SQLException {
		// Captures the stored state of each flagged vulnerability before the sync overwrites it,
		// and keys it in m_modifiedVulns by the descriptor's object. The query returns one row per
		// nexid: the title in the default language, plus references and tag names built by two
		// aggregates. The LEFT JOINs keep vulnerabilities that have neither. An SQLException for
		// one record is logged, and that record is left out.
		PreparedStatement statement = connection.prepareStatement(
            // get the categories and references through array_aggregates
            "WITH vulns AS ( " +
                "  SELECT vuln_id, severity, dt_published, dt_added, dt_modified, cvss_score, " +
                "  get_localized_string(get_default_language_id(), vuln_defs.title) as title " +
                "  FROM vuln_defs " +
                "   WHERE vuln_nexid = ? " +
                "  ), cves AS ( " +
                "  SELECT vuln_id, array_agg(source) AS cve_sources, array_agg(info) AS cve_ids " +
                "  FROM ref_defs " +
                "  JOIN vuln_refs USING (ref_id) " +
                "  JOIN vulns USING (vuln_id) " +
				"  GROUP BY vuln_id " +
                "), vuln_categories AS ( " +
                "  SELECT vuln_id, array_agg(vtag.vtag_name) AS categories " +
                "  FROM vtag_defs vtag " +
                "  JOIN vuln_tags USING (vtag_id) " +
                "  JOIN vulns USING (vuln_id) " +
                "  GROUP BY vuln_id " +
                ") SELECT vuln_id, severity, cvss_score, title, cve_sources, cve_ids, categories" +
                " FROM vulns" +
                " LEFT JOIN cves USING (vuln_id)" +
                " LEFT JOIN vuln_categories USING (vuln_id)"
        );

		for (VulnerabilityRecord record: vulnerabilityRecords) {
			if (!record.m_requiresUpdate)
				continue;

			try {
				Vulnerability dbVuln = getVulnFromDatabase(statement, record.m_nexID);
				m_modifiedVulns.put(record.m_vuln, dbVuln);
			} catch (SQLException e) {
				LoggerConstants.DEFAULT_LOGGER.error("Problem retrieving vulnerability {} from the database", record.m_nexID, e);
			}
		}
    }
	 
	/**
	 * Builds a partial Vulnerability from one row: title, severity, CVSS score, tags and
	 * references. When no row comes back, a RuntimeException is thrown; the caller catches only
	 * SQLException, so this ends the whole sync. NULL arrays, meaning no references or no tags,
	 * become empty arrays.
	 */
	private Vulnerability getVulnFromDatabase(PreparedStatement statement, VulnerabilityNaturalID nexID) throws SQLException {
		statement.setString(1, nexID.getID());
		ResultSet results = statement.executeQuery();
		if (!results.next())
						throw new RuntimeException("Vuln id " + nexID + " was supposed to already exist in the database, but it could not be found");
		
		String title = results.getString("title");
		int severity = results.getInt("severity");
		double cvss = results.getDouble("cvss_score");
		Array categoriesSQLArray = results.getArray("categories");
		String[] categories = categoriesSQLArray == null ? new String[0] : (String[])categoriesSQLArray.getArray();

		Array referencesSources = results.getArray("cve_sources");
		String[] referencesSourcesArray = referencesSources == null ? new String[0] : (String[]) referencesSources.getArray();
		Array referencesIds = results.getArray("cve_ids");
		String[] referencesIDsArray = referencesIds == null ? new String[0] : (String[]) referencesIds.getArray();

		Vulnerability vuln = new Vulnerability(nexID, title, severity);
		vuln.setVulnerabilitySeverity(severity);
		vuln.setCVSSScore(cvss);
		for (String tag : categories)
			vuln.addTag(tag);
		
		// Sources and ids are aggregated over the same joined rows in one query, so index i in
		// both arrays belongs to the same reference.
		for (int i = 0; i < referencesSourcesArray.length; i++) {
			String source = referencesSourcesArray[i];
			String id = referencesIDsArray[i];
			vuln.addAlternateId(source, id);
		}
		
		return vuln;
	}

    /**
     * Writes every solution and vulnerability with self-assigned ids through COPY streams, one per
     * target table. It then aligns the sequences and adds full-text search rows and check rows
     * through ordinary inserts. Solutions come first, so vulnerability links can find their ids.
     * Vulnerabilities, references and tags are numbered from 1 in manager order, so the tables
     * must not already hold those ids.
     */
    public void bulkImportVulnerabilitiesAndSolutions(final PostgresDB db, final Connection connection) throws IOException, SQLException {
        final long importStartTime = System.currentTimeMillis();

        LoggerConstants.DEFAULT_LOGGER.info("Loading vulnerability and solutions data for first-time import.");

        String languageId;
        try (final PreparedStatement stmt = connection.prepareStatement("SELECT get_default_language_id() as language_id")) {
            try (final ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    languageId = Integer.toString(rs.getInt("language_id"));
                }
                else {
                    throw new RuntimeException("No default language is defined. Failed to import solutions and vulnerabilities.");
                }
            }
        }

        // Vulnerability IDs and their vulnerabilities, indexed for full text search once the copy streams are done
        final List<Pair<Integer, Vulnerability>> vulnDefsIDToVuln = new ArrayList<Pair<Integer,Vulnerability>>();
        // All COPY streams stay open together and close when this block ends. The search and check
        // inserts below run only after that, once the vuln_defs rows exist.
        try (
            final PostgresCopyOutputStream vulnDefsOS       = db.getCopyOutputStream(null, "nxglobal.vuln_defs");
            final PostgresCopyOutputStream refDefsOS        = db.getCopyOutputStream(null, "nxglobal.ref_defs");
            final PostgresCopyOutputStream vulnRefsOS       = db.getCopyOutputStream(null, "nxglobal.vuln_refs");
            final PostgresCopyOutputStream vtagDefsOS       = db.getCopyOutputStream(null, "nxglobal.vtag_defs");
            final PostgresCopyOutputStream vulnTagsOS       = db.getCopyOutputStream(null, "nxglobal.vuln_tags");
            final PostgresCopyOutputStream solutionsOS      = db.getCopyOutputStream(null, "nxglobal.solutions");
            final PostgresCopyOutputStream solutionPrereqOS = db.getCopyOutputStream(null, "nxglobal.solution_prerequisites");
            final PostgresCopyOutputStream solutionSuperOS  = db.getCopyOutputStream(null, "nxglobal.solution_supercedence");
            final PostgresCopyOutputStream linksOS          = db.getCopyOutputStream(null, "nxglobal.vuln_solution_brg");
            final PostgresCopyOutputStream resourceStringsOS  = db.getCopyOutputStream(null, "nxglobal.resource_strings");
            final PostgresCopyOutputStream localResourceOS    = db.getCopyOutputStream(null, "nxglobal.localized_resource_strings");
            final PostgresCopyOutputStream languageToResrcOS  = db.getCopyOutputStream(null, "nxglobal.languages_resource_localization_map")
         ) {
            // Keep track of solution ref #'s so if one is used more than once, it only gets stored in the
            //  database once.
            final Map<SolutionNaturalID, SolutionID> solutionRefs = new HashMap<SolutionNaturalID, SolutionID>();
            // Keep track of any remediation/vulnerability relationships already established so that
            //  it doesn't get established more than once
            final Set<Object> remVulnPairs = new HashSet<Object>();
            // Tag IDs already stored, shared across all vulnerabilities
            final Map<String, Integer> tagIDs = new HashMap<String, Integer>(150);

            // Standalone solutions come first. storeSolutionRecords fills solutionRefs with each
            // natural id and its assigned id, and returns early for solutions already written.
            final Iterator<String> i = m_solutionMgr.getResourceNames();
            while (i.hasNext()) {
                final SolutionNaturalID solutionID = new SolutionNaturalID(i.next());
                final VulnerabilitySolution solution = m_solutionMgr.getSolution(solutionID);
                if (solution != null) {
                    storeSolutionRecords(solutionsOS, solutionPrereqOS, solutionSuperOS, resourceStringsOS, localResourceOS, languageToResrcOS, languageId, solution, solutionRefs, new ArrayList<>());
                }
            }

            // store vuln and solutions
            final Map<String, Map<String, Integer>> refIDToVulnID = new HashMap<String, Map<String, Integer>>();
            final Map<SolutionNaturalID, SolutionID> refIDToSolutionID = solutionRefs;
            // These counters hold the next free id. The store helpers return the advanced value;
            // for example, a first vulnerability with two new references writes ref ids 1 and 2
            // and returns 3.
            int tagID = 1, refID = 1, vulnID = 1;
            for (final VulnerabilityNaturalID id : m_vulnMgr.getVulnerabilityNaturalIDs()) {
                final Vulnerability vuln = m_vulnMgr.getVulnerability(id);
                if (vuln != null) {
                    storeVulnerabilityRecord(vulnDefsOS, resourceStringsOS, localResourceOS, languageToResrcOS, languageId, vulnID, vuln);
                    vulnDefsIDToVuln.add(new Pair<>(vulnID, vuln));

                    for (final VulnerabilitySolution solution : vuln.getSolutions()) {
                        // Store Solution from VDB only if it is an inline solution.  Otherwise it was stored from the solution manager above.
                        if (vuln.isInlineSolution(solution.getID())) {
                            storeSolutionRecords(solutionsOS, solutionPrereqOS, solutionSuperOS, resourceStringsOS, localResourceOS, languageToResrcOS, languageId, solution, solutionRefs, new ArrayList<>());
                        }

                        // Also need to store the vuln_solution join.
                        SolutionID dbSolutionID = refIDToSolutionID.get(solution.getID());
                        // remVulnPairs holds the vulnerability and solution pairs already written,
                        // so a solution listed twice for one vulnerability gets one link row.
                        if (dbSolutionID != null &&
                            !remVulnPairs.contains(new Pair<Object, Object>(vulnID, dbSolutionID))) {
                            final Pair<Object, Object> remVulnPair = new Pair<Object, Object>(vulnID, dbSolutionID.getID());
                            if (!remVulnPairs.contains(remVulnPair)) {
                                linksOS.write(getPairRow(vulnID, ((Integer)dbSolutionID.getID()).intValue()));
                                remVulnPairs.add(remVulnPair);
                            }
                        }
                    }
                    refID = storeVulnerabilityReferences(refIDToVulnID, refID, vulnID, vuln, refDefsOS, vulnRefsOS);
                    tagID = storeVulnerabilityTags(tagID, tagIDs, vulnID, vuln, vtagDefsOS, vulnTagsOS);
                    vulnID += 1;
                }
            }
            LoggerConstants.DEFAULT_LOGGER.info(LogUtils.format("Completed loading vulnerability and solution data.", LogUtils.withTime(importStartTime)));
        }
        finally {
            // Runs in finally, so the sequences match the ids written even if the load stopped
            // midway, and later generated keys continue after the highest copied id.
            updateSequencesToMaxIDs(connection);
        }

        final long time = System.currentTimeMillis();
        int batchCtr = 0;
        // Batches of 100: with 250 vulnerabilities, executeBatch runs at 100 and 200 inside the
        // loop, and once more below for the last 50.
        try (final PreparedStatement ps = connection.prepareStatement("INSERT INTO vuln_search (vuln_id, search_words) VALUES ( ?, to_tsvector_sanitize(?))")) {
            LoggerConstants.DEFAULT_LOGGER.info("Loading vulnerability full text search for first-time import.");
            for (final Pair<Integer, Vulnerability> e : vulnDefsIDToVuln) {
                ps.setInt(1, e.getA()); // vulnId
                ps.setString(2, aggregateWordsFromVulnToIndex(e.getB()));
                ps.addBatch();
                batchCtr += 1;
                if (batchCtr % 100 == 0) {
                    ps.executeBatch();
                }
            }
            // Skipped when the count is a multiple of 100, zero included, because the loop has
            // already flushed everything.
            if(batchCtr % 100 != 0) {
                ps.executeBatch();
            }

            LoggerConstants.DEFAULT_LOGGER.info(LogUtils.format("Completed loading vulnerability full text search.", LogUtils.withTime(time)));
        }
        // The checks reference vuln_defs, so they are inserted once its copy is stored.
        try (final PreparedStatement ps = connection.prepareStatement("INSERT INTO vuln_checks (vuln_id, check_id) VALUES (?, ?)")) {
            // Check rows are queued for each vulnerability and sent in a single batch at the end.
            for (final Pair<Integer, Vulnerability> e : vulnDefsIDToVuln) {
                insertVulnerabilityChecks(e.getA(), e.getB().getID(), ps);
            }
            ps.executeBatch();
        }
    }

    /**
     * Writes the vulnerability's localized title, its description and, when non-empty, its PCI
     * note through the resource-string streams, then its vuln_defs row pointing at those ids. A
     * null title or description yields -1 and a null column.
     */
    private void storeVulnerabilityRecord(PostgresCopyOutputStream vulnDefsStream, final PostgresCopyOutputStream resourceStringsStream, final PostgresCopyOutputStream localResourceStream,
                                          final PostgresCopyOutputStream languageToResrc, final String languageId, int id, Vulnerability vuln) throws IOException {
        final int titleID = storeLocalizedField(languageId, (String) vuln.getID().getID(), "title", vuln.getName(),
                resourceStringsStream, localResourceStream, languageToResrc);
        final int descHTMLId = storeLocalizedField(languageId, (String) vuln.getID().getID(), "description", vuln.getDescriptionAsHTML(),
                resourceStringsStream, localResourceStream, languageToResrc);

        int pciNoteID = -1; // -1 == NULL

        final String pciColNote = vuln.getPCIColumnNote();
        if (!pciColNote.isEmpty()) {
            pciNoteID = storeLocalizedField(languageId, (String) vuln.getID().getID(), "pci_special_notes", pciColNote.isEmpty() ? null : pciColNote,
                    resourceStringsStream, localResourceStream, languageToResrc);
        }
        vulnDefsStream.write(getVulnDefsRow(id, vuln, titleID, descHTMLId, pciNoteID));
    }

    /**
     * True only when the solutions table has no rows at all; syncVulnerabilitiesAndSolutions then
     * runs the COPY-based first-time solution load.
     */
    private boolean isInitialSolutionImport(Connection connection) throws SQLException {
       try(Statement stmt = connection.createStatement()) {
          try(ResultSet rs = stmt.executeQuery("SELECT solution_id FROM solutions")) {
             return !rs.next();
          }
       }
    }

    /**
     * Finds vuln_defs rows with no vuln_search row through a left anti-join;
     * syncVulnerabilityAssociations adds search words for them even when they are unflagged.
     */
    private Set<Integer> missingVulnSearchData(Connection connection) throws SQLException {
        Set<Integer> missingVulnSearchIDs = new HashSet<>();
        try(Statement stmt = connection.createStatement()) {
            try(ResultSet rs = stmt.executeQuery("SELECT vuln_id FROM vuln_defs LEFT OUTER JOIN vuln_search USING(vuln_id) WHERE vuln_search.vuln_id IS NULL")) {
                while(rs.next()) {
                    missingVulnSearchIDs.add(rs.getInt("vuln_id"));
                }
            }
        }
        return missingVulnSearchIDs;
    }

    //region Solutions

    private void bulkLoadForInitialSolutionUpdate(PostgresDB aDB, Connection aConn, String aResourceLanguage) throws IOException, SQLException
    {
        // First-time solution load for a database that already holds vulnerabilities. It drops the
        // indexes and foreign keys involving the solution and localization tables. It COPY-writes
        // all manager solutions, then the inline solutions of each stored vulnerability, and links
        // each stored vulnerability to its solutions. The finally block recreates the constraints
        // and aligns the sequences even on failure. Solution ids come from m_solutionIDSequence.
        final long startTime = System.currentTimeMillis();
        LoggerConstants.DEFAULT_LOGGER.info("Loading solutions data for first-time import.");
        try (Statement stmt = aConn.createStatement()) {
            final List<SiloID> siloIDs = getSiloIDs(stmt);
            final String tables = "solutions|solution_supercedence|solution_prerequisites"
                                  + "|vuln_solution_brg|resource_strings"
                                  + "|localized_resource_strings|languages_resource_localization_map";
            alterTableConstraints(siloIDs, stmt, tables, true);
            Map<SolutionNaturalID, SolutionID> inlineSolutionMap = new HashMap<>();                   // keyed by solution ID to the stored solution ID
            try {
                try (PostgresCopyOutputStream cpSolutions = aDB.getCopyOutputStream(null, "nxglobal.solutions", new String[0]);
                     PostgresCopyOutputStream cpSolnPreqs = aDB.getCopyOutputStream(null, "nxglobal.solution_prerequisites", new String[0]);
                     PostgresCopyOutputStream cpSolnSuperceded = aDB.getCopyOutputStream(null, "nxglobal.solution_supercedence", new String[0]);
                     PostgresCopyOutputStream cpVulnSolnBrg = aDB.getCopyOutputStream(null, "nxglobal.vuln_solution_brg", new String[0]);
                     PostgresCopyOutputStream cpResourceStrings = aDB.getCopyOutputStream(null, "nxglobal.resource_strings", new String[0]);
                     PostgresCopyOutputStream cpLocalizedResourceStrings = aDB.getCopyOutputStream(null, "nxglobal.localized_resource_strings", new String[0]);
                     PostgresCopyOutputStream cpLanguageMap = aDB.getCopyOutputStream(null, "nxglobal.languages_resource_localization_map", new String[0])) {

                    // Base solutions (i.e. non-vuln solutions).
                    Iterator<String> resourceNames = m_solutionMgr.getResourceNames();
                    while (resourceNames.hasNext()) {
                        String resourceName = resourceNames.next();
                        SolutionNaturalID id = new SolutionNaturalID(resourceName);
                        VulnerabilitySolution solution = m_solutionMgr.getSolution(id);
                        if (solution != null) {
                            List<Set<SolutionNaturalID>> prereqSolnsList = new ArrayList<>();
                            storeSolutionRecords(cpSolutions, cpSolnPreqs, cpSolnSuperceded, cpResourceStrings, cpLocalizedResourceStrings, cpLanguageMap, aResourceLanguage, solution, inlineSolutionMap, prereqSolnsList);
                        }
                    }

                    // Now only those solutions for a vulnerability.
                    try (Statement vulnListStmt = aConn.createStatement();
                         ResultSet rs = vulnListStmt.executeQuery("SELECT vuln_id, vuln_nexid FROM vuln_defs")) {
                        // Pairs already written to vuln_solution_brg, so a solution repeated on
                        // one vulnerability yields one link row.
                        Set<Pair> pairSet = new HashSet<>();
                        while (rs.next()) {
                            int vulnDefID = rs.getInt("vuln_id");
                            VulnerabilityNaturalID vulnNexID = new VulnerabilityNaturalID(rs.getString("vuln_nexid"));
                            Vulnerability vuln = m_vulnMgr.getVulnerability(vulnNexID);
                            if (vuln != null) {
                                for (VulnerabilitySolution vulnSolution : (List<VulnerabilitySolution>) (List) vuln.getSolutions()) {
                                    if (vuln.isInlineSolution(vulnSolution.getID())) {
                                        List<Set<SolutionNaturalID>> prereqSolutionsList = new ArrayList<>();
                                        storeSolutionRecords(cpSolutions, cpSolnPreqs, cpSolnSuperceded, cpResourceStrings, cpLocalizedResourceStrings, cpLanguageMap, aResourceLanguage, vulnSolution, inlineSolutionMap, prereqSolutionsList);
                                    }

                                    // Link the vulnerability to its stored solution ID.
                                    SolutionID mappedSolnID = inlineSolutionMap.get(vulnSolution.getID());
                                    if (mappedSolnID != null && !pairSet.contains(new Pair(vulnDefID, mappedSolnID))) {
                                        Pair pair = new Pair(vulnDefID, mappedSolnID.getID());
                                        if (!pairSet.contains(pair)) {
                                            cpVulnSolnBrg.write(getPairRow(vulnDefID, (Integer) mappedSolnID.getID()));
                                            pairSet.add(pair);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } finally {
                // Constraints are recreated only after the inner try has closed the COPY streams,
                // so all copied rows are in place first.
                alterTableConstraints(siloIDs, stmt, tables, false);

                /// Set the sequences to the max IDs worked with, so that new rows won't collide with the ones added here.
                updateSequencesToMaxIDs(aConn);
            }
        }
        LoggerConstants.DEFAULT_LOGGER.info(LogUtils.format("Completed loading solutions data.", new String[]{LogUtils.withTime(startTime)}));
    }

    /// Sets each ID sequence to the maximum ID in its table.
    /// @param aConn DB connection.
    private void updateSequencesToMaxIDs(Connection aConn) throws SQLException
    {
        try (Statement stmt = aConn.createStatement()) {
            // setval with the column maximum makes the next nextval return the maximum plus one;
            // for example, MAX(vuln_id) 4000 gives 4001 to the next inserted vulnerability.
            stmt.execute("SELECT SETVAL('nxglobal.vuln_defs_vuln_id_seq', MAX(vuln_id)) FROM nxglobal.vuln_defs");
            stmt.execute("SELECT SETVAL('nxglobal.vtag_defs_vtag_id_seq', MAX(vtag_id)) FROM nxglobal.vtag_defs");
            stmt.execute("SELECT SETVAL('nxglobal.ref_defs_ref_id_seq', MAX(ref_id)) FROM nxglobal.ref_defs");
            stmt.execute("SELECT SETVAL('nxglobal.solutions_solution_id_seq', MAX(solution_id)) FROM nxglobal.solutions");
            stmt.execute("SELECT SETVAL('nxglobal.resource_strings_resource_string_id_seq', MAX(resource_string_id)) FROM nxglobal.resource_strings");
            stmt.execute("SELECT SETVAL('nxglobal.localized_resource_strings_localized_resource_string_id_seq', MAX(localized_resource_string_id)) FROM nxglobal.localized_resource_strings");
        }
    }

    /// Initializes the resource ID counting sequences to the next valid IDs in the tables.
    /// @param aConn DB connection.
    /// @exception SQLException Thrown for DB problems.
    private void initResourceIDs(Connection aConn) throws SQLException
    {
        // Each nextval consumes one sequence value, and storeLocalizedField pre-increments before
        // writing, so that value itself is skipped: nextval 120 means the first copied resource
        // string gets id 121. A query that returns no row leaves the counter as it was.
        try (Statement stmt = aConn.createStatement()) {

            // Get the next resource string ID value.
            String sql = "SELECT nextval(pg_get_serial_sequence('resource_strings', 'resource_string_id')) AS id_val";
            try (ResultSet rs = stmt.executeQuery(sql)) {
                if (rs.next()) {
                    m_resourceIDSequence = rs.getInt("id_val");
                }
            }

            // Get the next localized resource string ID value.
            sql = "SELECT nextval(pg_get_serial_sequence('localized_resource_strings', 'localized_resource_string_id')) AS id_val";
            try (ResultSet rs = stmt.executeQuery(sql)) {
                if (rs.next()) {
                    m_localizedResourceIDSequence = rs.getInt("id_val");
                }
            }
        }
    }
    //endregion

    //region helpers
    /// Writes all references for <paramref name="aVuln"/> to stream output objects <paramref name="aRefsStream"/> and <paramref name="aLinkStream"/>.
    /// @param aRefDefs Reference map with String (type) key mapping to values that are mappings of reference values to assigned IDs.
    /// @param aRefID The current ID value.
    /// @param aVulnID The ID of the parent vulnerability.
    /// @param aVuln The parent vulnerability object.
    /// @param aRefsStream Output stream for references.
    /// @param aLinkStream Output stream for reference-vulnerability mappings (N:M).
    /// @return The new counting index for references.
    /// @exception IOException Thrown for errors writing to the provided streams.
    private int storeVulnerabilityReferences(Map<String, Map<String, Integer>> aRefDefs, int aRefID, int aVulnID, Vulnerability aVuln, PostgresCopyOutputStream aRefsStream, PostgresCopyOutputStream aLinkStream) throws IOException
    {
        // Store/update reference definitions and links.
        for (Iterator<Pair> refIt = aVuln.getAlternateIds(); refIt.hasNext(); ) {
            Pair<String, String> aliasPair = refIt.next();
            String refType = aliasPair.getA().toLowerCase();
            String refValue = aliasPair.getB();
            Map<String, Integer> refValueMap = aRefDefs.get(refType);
            if (refValueMap == null) {
                refValueMap = new HashMap<>();
                aRefDefs.put(refType, refValueMap);
            }
            // A value not yet in the map takes aRefID and gets one ref_defs row, and the link row
            // is written in every case. For example, with aRefID 5, a new ('BID', '7') and a known
            // ('CVE', 'C-1') with id 2 write ref row (5, 'bid', '7') and links to 5 and 2, and the
            // method returns 6.
            if (refValueMap.get(refValue) == null) {
                refValueMap.put(refValue, aRefID);
                aRefsStream.write(getRefDefsRow(aRefID, refType, refValue));
                aRefID++;
            }
            aLinkStream.write(getVulnRefsRow(aVulnID, refValueMap.get(refValue)));
        }
        return aRefID;
    }

    /// Writes all tags for <paramref name="aVuln"/> to stream output objects <paramref name="aTagsStream"/> and <paramref name="aLinkStream"/>.
    /// @param aTagID The current ID value for a tag.
    /// @param aTagIDMap Tag map by name and value assigned ID.
    /// @param aVulnID The ID of the vulerability to map tags to.
    /// @param aVuln The parent vulnerability object.
    /// @param aTagsStream Output stream for tag definitions.
    /// @param aLinkStream Output stream for tag-vulnerability mappings (N:M).
    /// @return The new counting index for tags.
    /// @exception IOException Thrown for errors writing to the provided streams.
    private int storeVulnerabilityTags(int aTagID, Map<String, Integer> aTagIDMap, int aVulnID, Vulnerability aVuln, PostgresCopyOutputStream aTagsStream, PostgresCopyOutputStream aLinkStream) throws IOException
    {
        // Populate tags into N:M table.
        for (Iterator<String> tagIter = aVuln.getTags(); tagIter.hasNext(); ) {
            // Names are trimmed before lookup, so ' xss' and 'xss' share one tag id;
            // insertVulnerabilityTags on the sync path does not trim.
            String tag = tagIter.next().trim();
            Integer tagID = aTagIDMap.get(tag);
            if (tagID == null) {
                tagID = aTagID;
                aTagIDMap.put(tag, aTagID);
                aTagsStream.write(getVulnTagDefsRow(aTagID, tag));
                aTagID++;
            }
            aLinkStream.write(getVulnTagsRow(aVulnID, tagID));
        }
        return aTagID;
    }

    /**
     * With no transformCommand override, commands reach the runner as they are read from the DDL,
     * which recreates what the drop runners removed.
     */
    private DBCommandRunner getCommandRunner(Schema aSchema, Reader aChangesReader, Statement aSt) throws FileNotFoundException
    {
        return new DBCommandRunner(aChangesReader, aSt, aSchema);
    }
    /**
     * Rewrites each command that the whole pattern matches into DROP INDEX with the captured index
     * name, and leaves other commands unchanged.
     */
    private DBCommandRunner getDropIndexCommandRunner(Schema aSchema, Reader aChangesReader, Statement aSt, final Pattern aIndexPattern) throws FileNotFoundException
    {
        return new DBCommandRunner(aChangesReader, aSt, aSchema) {   // Create override so we can use our own indexed columns regex for dropping.
            @Override
            protected String transformCommand(String aCommand)
            {
                Matcher m = aIndexPattern.matcher(aCommand);
                if (m.matches()) {
                    return m.replaceAll("DROP INDEX $1");
                }
                return aCommand;
            }
        };
    }
    /**
     * Same technique for foreign keys: group 1 is the table that carries the constraint and group
     * 2 is its name.
     */
    private DBCommandRunner getDropConstraintCommandRunner(Schema aSchema, Reader aChangesReader, Statement aSt, final Pattern aConstraintPattern) throws FileNotFoundException
    {
        return new DBCommandRunner(aChangesReader, aSt, aSchema) {   // Create override to turn matching commands into constraint drops.
            @Override
            protected String transformCommand(String aCommand)
            {
                Matcher m = aConstraintPattern.matcher(aCommand);
                if (m.matches()) {
                    return m.replaceAll("ALTER TABLE $1 DROP CONSTRAINT $2");
                }
                return aCommand;
            }
        };
    }

    /// Inserts the words from each resource string used in <paramref name="aVuln"/>.
    /// These will be added to the <paramref name="aWordInsertStatement"/> for batch insertion.
    /// @param aVuln Resource to add words for.
    /// @param aWordInsertStatement Statement for inserting full text word records from <paramref name="aVuln"/>.
    /// @param aVulnInsertStatement Statement batched with the vulnerability's ID.
    private void insertFullTextVulnerabilityWords(VulnerabilityRecord aVuln, PreparedStatement aWordInsertStatement, PreparedStatement aVulnInsertStatement)
    {
        // The statement given second receives only the vuln id; in syncVulnerabilityAssociations
        // it is the vuln_search delete, so old words are cleared in a batch that runs before the
        // new insert. SQL errors while binding are logged and not rethrown.
        try {
            aVulnInsertStatement.setInt(1, (Integer) aVuln.m_vulnID.getID());
            aVulnInsertStatement.addBatch();
            aWordInsertStatement.setInt(1, (Integer) aVuln.m_vulnID.getID());
            aWordInsertStatement.setString(2, aggregateWordsFromVulnToIndex(aVuln.m_vuln));
            aWordInsertStatement.addBatch();
        } catch (SQLException e) {
            LoggerConstants.DEFAULT_LOGGER.error("Problem adding full text search for {}.", aVuln.m_nexID, e);
        }
    }
    //endregion

	void syncVulnerabilityDescriptions(int languageId, final Connection connection) throws SQLException
	{
		// Fills vuln_defs rows whose description is NULL. For each one with a descriptor, a new
		// resource string for the description is inserted, and the row is pointed at it. A
		// descriptor without description text yields -1, and the update writes NULL again. The
		// updates are batched and run once, and their summed counts are logged only when above
		// zero.
		try (final Statement stmt = connection.createStatement();
			final PreparedStatement update = connection.prepareStatement("UPDATE vuln_defs SET description = ? WHERE vuln_id = ?");
			final PreparedStatement insertResourceStatement = connection.prepareStatement("INSERT INTO resource_strings(resource_natural_key, column_name) VALUES (?, ?)", Statement.RETURN_GENERATED_KEYS);
			final PreparedStatement insertLocalizedResourceStatement = connection.prepareStatement("INSERT INTO localized_resource_strings(localized_string) VALUES (?)", Statement.RETURN_GENERATED_KEYS);
			final PreparedStatement insertResourceMapStatement = connection.prepareStatement("INSERT INTO languages_resource_localization_map(language_id, resource_string_id, localized_resource_string_id) VALUES (?, ?, ?)"))
		{
			final long startTime = System.currentTimeMillis();
			// Only the three localized-insert slots are filled, since insertLocalizedField uses no
			// others.
			final DBImporterPreparedStatements dbImporterPreparedStatements = new DBImporterPreparedStatements(
				null,
				null,
				null,
				null,
				null,
				insertResourceStatement,
				insertLocalizedResourceStatement,
				null,
				insertResourceMapStatement);

			try (final ResultSet rs = stmt.executeQuery("SELECT vuln_id, vuln_nexid FROM vuln_defs WHERE description IS NULL"))
			{
				while (rs.next())
				{
					final int vulnId = rs.getInt(1);
					final VulnerabilityNaturalID vulnNexid = new VulnerabilityNaturalID(rs.getString(2));
					final Vulnerability vuln = m_vulnMgr.getVulnerability(vulnNexid);

					if (vuln != null)
					{
						// The row's stored nexid string is the natural key of the new resource
						// string.
						final int resourceId = insertLocalizedField(languageId, (String)vulnNexid.getID(), "description", vuln.getDescriptionAsHTML(), dbImporterPreparedStatements);

						if (resourceId == -1)
							update.setNull(1, Types.INTEGER);
						else
							update.setInt(1, resourceId);

						update.setInt(2, vulnId);
						update.addBatch();
					}
				}
			}

			int updateCount = 0;
			for (final int count : update.executeBatch())
				updateCount += count;

			if (updateCount > 0)
				LoggerConstants.DEFAULT_LOGGER.info(LogUtils.format("Updated descriptions for {} vulnerabilities.", new String[]{LogUtils.withTime(startTime)}), updateCount);
		}
	}

	private void updateProgress(int percent)
	{
	}

	private void incrementProgressIndicator()
	{
	}

	/**
	 * Builds the text passed to to_tsvector_sanitize, each piece prefixed by one space: the
	 * natural id, the name, each text node of the description tree, each solution's natural id,
	 * and each alternate id value. For example, id 'v-1', name 'Bad' and alternate id 'C-9', with
	 * no description text or solutions, give ' v-1 Bad C-9'.
	 */
	static String aggregateWordsFromVulnToIndex(Vulnerability vuln)
	{
		StringBuilder builder = new StringBuilder();
		append(builder, vuln.getID().getID());
		append(builder, vuln.getName());
		addPhrasesFromElement(builder, vuln.getDescription().getDescriptionData());

		for (VulnerabilitySolution solution : vuln.getSolutions())
		{
			append(builder, solution.getID().getID());
		}

		for (Iterator<Pair<String, String>> it = vuln.getAlternateIds(); it.hasNext(); )
		{
			append(builder, it.next().getB());
		}
		return builder.toString();
	}

	/**
	 * Depth-first: the children's text is appended before the element's own, only Text elements
	 * contribute, and a null element ends that branch.
	 */
	static void addPhrasesFromElement(StringBuilder builder, IDocElement element)
	{
		if (element == null)
			return;

		if (element.hasChildren())
			for (IDocElement childElement : element.getChildren())
				addPhrasesFromElement(builder, childElement);

		if (element instanceof Text)
			append(builder, ((Text) element).getText());
	}

	/**
	 * Skips null and empty strings, so missing fields add no extra spaces.
	 */
	static void append(StringBuilder builder, String s)
	{
		if (!Strings.isNullOrEmpty(s))
			builder.append(' ').append(s);
	}

	/**
	 * Writes a solution through the COPY streams, after first writing its prerequisites and
	 * superseded solutions recursively, and returns its assigned id. A solution already written
	 * returns its cached id. The id is drawn before recursion, so with the counter at 9, A
	 * requiring B gives A id 10 and B id 11. The prerequisite row is (10, 11), and B's row is
	 * written before A's. visited holds unordered pairs, so a chain from A to B and back to A
	 * stops at the second {A, B}.
	 */
	private SolutionID storeSolutionRecords(PostgresCopyOutputStream solutionOutputStream,
											PostgresCopyOutputStream solutionPrerequisiteOutputStream,
											PostgresCopyOutputStream solutionSupersedesOutputStream,
											PostgresCopyOutputStream resourceOutputStream,
											PostgresCopyOutputStream localizedResourceOutputStream,
											PostgresCopyOutputStream resourceMapOutputStream,
											String languageId,
											VulnerabilitySolution solution,
											Map<SolutionNaturalID, SolutionID> parsedSolutions,
											List<Set<SolutionNaturalID>> visited) throws IOException
	{
		final SolutionNaturalID solutionId = solution.getID();
		if (parsedSolutions.get(solutionId) != null)
			return parsedSolutions.get(solutionId);

		final SolutionID newSolutionId = new SolutionID(++m_solutionIDSequence);
		VulnerabilitySolution superceded, prereq;

		// insert prerequisites first, stop if we detect a cycle
		for (final SolutionNaturalID prereqId : solution.getPrerequisites())
		{
			final Set<SolutionNaturalID> node = new HashSet<>();
			node.add(solutionId);
			node.add(prereqId);
			// Pair sets ignore direction, since {A, B} equals {B, A}, so a reverse edge on the
			// current path counts as a cycle and is skipped with an error.
			if (visited.contains(node))
			{
				LoggerConstants.DEFAULT_LOGGER.error("Detected cycle while processing solution {}, path={}", node, visited);
				continue;
			}
			visited.add(node);
			// Prerequisites are looked up only in the solution manager. An id it does not know is
			// logged, and no row is written for it.
			prereq = m_solutionMgr.getSolution(prereqId);
			if (prereq != null)
			{
				final SolutionID prereqRowId = storeSolutionRecords(
					solutionOutputStream,
					solutionPrerequisiteOutputStream,
					solutionSupersedesOutputStream,
					resourceOutputStream,
					localizedResourceOutputStream,
					resourceMapOutputStream,
					languageId,
					prereq,
					parsedSolutions,
					visited);

				solutionPrerequisiteOutputStream.write(getPairRow((Integer)newSolutionId.getID(), (Integer)prereqRowId.getID()));
			}
			else
			{
				LoggerConstants.DEFAULT_LOGGER.warn("Could not load the prerequisite solution with identifier {}.", prereqId);
			}
		}

		// now insert superceded solutions
		for (final SolutionNaturalID supercededId : solution.getSupercedes())
		{
			final Set<SolutionNaturalID> node = new HashSet<>();
			node.add(solutionId);
			node.add(supercededId);
			if (visited.contains(node))
			{
				LoggerConstants.DEFAULT_LOGGER.error("Detected cycle while processing solution {}, path={}", node, visited);
				continue;
			}
			visited.add(node);
			superceded = m_solutionMgr.getSolution(supercededId);
			if (superceded != null)
			{
				final SolutionID supercededRowId = storeSolutionRecords(
					solutionOutputStream,
					solutionPrerequisiteOutputStream,
					solutionSupersedesOutputStream,
					resourceOutputStream,
					localizedResourceOutputStream,
					resourceMapOutputStream,
					languageId,
					superceded,
					parsedSolutions,
					visited);

				solutionSupersedesOutputStream.write(getPairRow((Integer)newSolutionId.getID(), (Integer)supercededRowId.getID()));
			}
			else
			{
				LoggerConstants.DEFAULT_LOGGER.warn("Could not load superceded solution with identifier {}.", supercededId);
			}
		}

		// finally, write main solution definition
		final int fixLocalizedId = storeLocalizedField(languageId, (String)solutionId.getID(), "fix", solution.getFixDescriptionAsHTML(),resourceOutputStream, localizedResourceOutputStream, resourceMapOutputStream);
		final int titleLocalizedId = storeLocalizedField(languageId, (String)solutionId.getID(), "summary", solution.getSummary(), resourceOutputStream, localizedResourceOutputStream, resourceMapOutputStream);
		final int additionalDataLocalizedId = storeLocalizedField(languageId, (String)solutionId.getID(), "additional_data", solution.getAdditionalDataAsHTML(), resourceOutputStream, localizedResourceOutputStream, resourceMapOutputStream);

		solutionOutputStream.write(getSolutionDefsRow(newSolutionId, solution, fixLocalizedId, titleLocalizedId, additionalDataLocalizedId));

		// cache it so we don't parse again
		parsedSolutions.put(solutionId, newSolutionId);

		return newSolutionId;
	}

	/**
	 * Writes the three rows of one localized value through COPY: the resource string, the
	 * localized text, and the map row that joins them for languageId. Both counters are
	 * pre-incremented and move in step. For example, counters at 40 and 90 write resource 41,
	 * localized string 91 and map row (lang, 41, 91), and return 41. A null value writes nothing
	 * and returns -1.
	 */
	private int storeLocalizedField(String languageId, final String naturalKey, final String columnName, final String localizedString, PostgresCopyOutputStream resourceOutputStream, PostgresCopyOutputStream localizedResourceOutputStream, PostgresCopyOutputStream resourceMapOutputStream) throws IOException
	{
		if (localizedString == null)
			return -1;

		final String resourceIdStr = Integer.toString(++m_resourceIDSequence);
		final String localizedResourceIdStr = Integer.toString(++m_localizedResourceIDSequence);
		resourceOutputStream.write(Postgres.buildCopyRow(resourceIdStr, naturalKey, columnName));
		localizedResourceOutputStream.write(Postgres.buildCopyRow(localizedResourceIdStr, localizedString));
		resourceMapOutputStream.write(Postgres.buildCopyRow(languageId, resourceIdStr, localizedResourceIdStr));

		return m_resourceIDSequence;
	}

	/**
	 * Prepared-statement counterpart of storeLocalizedField: it inserts the resource string and
	 * the localized text, reads both generated ids, and then inserts the map row. It returns the
	 * resource string id, or -1 for a null value without touching the database. A missing
	 * generated key throws a RuntimeException whose message includes the value.
	 */
	private int insertLocalizedField(final int languageId, final String naturalKey, final String columnName, final String localizedString, DBImporterPreparedStatements dbImporterPreparedStatements) throws SQLException
	{
		if (localizedString == null)
			return -1;

		int resourceId = -1;
		dbImporterPreparedStatements.m_insertResourceStatement.setString(1, naturalKey);
		dbImporterPreparedStatements.m_insertResourceStatement.setString(2, columnName);
		dbImporterPreparedStatements.m_insertResourceStatement.executeUpdate();
		try (final ResultSet rs = dbImporterPreparedStatements.m_insertResourceStatement.getGeneratedKeys())
		{
			if (rs.next())
				resourceId = rs.getInt(1);
			else
				throw new RuntimeException(String.format("Could not insert localized resource for (Language: %d) (Natural Key: %s) (Column Name: %s) (Value: %s)", languageId, naturalKey, columnName, localizedString));
		}

		int localizedResourceId = -1;
		dbImporterPreparedStatements.m_insertLocalizedResourceStatement.setString(1, localizedString);
		dbImporterPreparedStatements.m_insertLocalizedResourceStatement.executeUpdate();
		try (final ResultSet rs = dbImporterPreparedStatements.m_insertLocalizedResourceStatement.getGeneratedKeys())
		{
			if (rs.next())
				localizedResourceId = rs.getInt(1);
			else
				throw new RuntimeException(String.format("Could not insert localized resource for (Language: %d) (Natural Key: %s) (Column Name: %s) (Value: %s)", languageId, naturalKey, columnName, localizedString));
		}

		dbImporterPreparedStatements.m_insertResourceMapStatement.setInt(1, languageId);
		dbImporterPreparedStatements.m_insertResourceMapStatement.setInt(2, resourceId);
		dbImporterPreparedStatements.m_insertResourceMapStatement.setInt(3, localizedResourceId);
		dbImporterPreparedStatements.m_insertResourceMapStatement.executeUpdate();

		return resourceId;
	}

	/**
	 * Updates the translation for one language and resource string. The first argument binds
	 * language_id and the second binds resource_string_id, as LOCALIZED_RESOURCE_UPDATE_SQL
	 * expects.
	 */
	private void syncLocalizedField(int resourceId, int localizedResourceId, final String localizedString, DBImporterPreparedStatements dbImporterPreparedStatements) throws SQLException
	{
		dbImporterPreparedStatements.m_updateLocalizedResourceStatement.setString(1, localizedString);
		dbImporterPreparedStatements.m_updateLocalizedResourceStatement.setInt(2, resourceId);
		dbImporterPreparedStatements.m_updateLocalizedResourceStatement.setInt(3, localizedResourceId);
		dbImporterPreparedStatements.m_updateLocalizedResourceStatement.executeUpdate();
	}

	private void deleteLocalizedField(final int localizedResourceId, DBImporterPreparedStatements dbImporterPreparedStatements)
	{
	}

	/**
	 * Deletes tags that are no longer assigned to any vulnerability, along with their category links.
	 */
	private void removeOrphanTags(final Connection connection) throws SQLException
	{
		final long startTime = System.currentTimeMillis();
		try (final Statement stmt = connection.createStatement())
		{
			// The vcat_tags links go first, so no category link is left pointing at a tag that the
			// second statement deletes. A tag counts as orphaned when no vuln_tags row references
			// it.
			stmt.executeUpdate("DELETE " +
								   "FROM vcat_tags vct WHERE vct.vtag_id IN ( " +
								   "  SELECT vtd.vtag_id " +
								   "   FROM vtag_defs vtd " +
								   "      LEFT OUTER JOIN vuln_tags vt ON vt.vtag_id = vtd.vtag_id " +
								   "   WHERE vt.vuln_id IS NULL)");

			stmt.executeUpdate("DELETE " +
								   "FROM vtag_defs vtdd WHERE vtdd.vtag_id IN ( " +
								   "  SELECT vtd.vtag_id " +
								   "   FROM vtag_defs vtd " +
								   "      LEFT OUTER JOIN vuln_tags vt ON vt.vtag_id = vtd.vtag_id " +
								   "   WHERE vt.vuln_id IS NULL)");
		}
		LoggerConstants.DEFAULT_LOGGER.debug(LogUtils.format("Deleted obsolete vulnerability tags.", new String[]{LogUtils.withTime(startTime)}));
	}

	/**
	 * Reads the silo ids from the silos table of the admin schema; alterTableConstraints repeats
	 * its work for each one.
	 */
	private List<SiloID> getSiloIDs(Statement stmt) throws SQLException
	{
		final List<SiloID> ids = new ArrayList<>();

		try (final ResultSet rs = stmt.executeQuery("SELECT silo_id FROM " + Schema.ADMIN_SCHEMA + ".silos"))
		{
			while (rs.next())
				ids.add(new SiloID(rs.getString(1)));
		}

		return ids;
	}

	private boolean isInitialPCIImport(final Connection connection) throws SQLException
	{
		try (final Statement requiresPciUpdate = connection.createStatement())
		{
			try (final ResultSet pciSet = requiresPciUpdate.executeQuery("SELECT EXISTS (SELECT 1 FROM vuln_defs WHERE pci_adjusted_cvss_score IS NULL) AS requires_pci_update"))
			{
				// EXISTS always yields exactly one row, so the result of next() need not be
				// checked.
				pciSet.next();
				return pciSet.getBoolean("requires_pci_update");
			}
		}
	}

    /**
     * Fills the PCI columns of each stored vulnerability that still has a descriptor: PCI
     * severity, adjusted CVSS score, and a newly inserted localized resource string for a
     * non-empty note. The updates are batched and executed once after the scan. SQLExceptions are
     * logged and not rethrown, so the sync continues past a failure here.
     */
    private void bulkLoadForInitialPCIUpdate(final Connection conn, int languageID) {
        final long startTime = System.currentTimeMillis();
        LoggerConstants.DEFAULT_LOGGER.info("Preparing first-time update for PCI data.");
        try (Statement statement = conn.createStatement();
                 ResultSet rs = statement.executeQuery("SELECT vuln_id, vuln_nexid, title, description, pci_special_notes, dt_modified FROM vuln_defs");
                 PreparedStatement vulnUpdate = conn.prepareStatement("UPDATE vuln_defs SET pci_severity = ?, pci_adjusted_cvss_score = ?, pci_special_notes = ? WHERE vuln_id = ?");
                 PreparedStatement insertResourceStatement = conn.prepareStatement("INSERT INTO resource_strings(resource_natural_key, column_name) VALUES (?, ?)", Statement.RETURN_GENERATED_KEYS);
                 PreparedStatement insertLocalizedResourceStatement = conn.prepareStatement("INSERT INTO localized_resource_strings(localized_string) VALUES (?)", Statement.RETURN_GENERATED_KEYS);
                 PreparedStatement insertResourceMapStatement = conn.prepareStatement("INSERT INTO languages_resource_localization_map(language_id, resource_string_id, localized_resource_string_id) VALUES (?, ?, ?)");) {
            // Prepare statement for referencing the resource strings for the vulnerabilities.
            DBImporterPreparedStatements preparedStatements = new DBImporterPreparedStatements(null, null, null, null,
                    null, insertResourceStatement, insertLocalizedResourceStatement, null, insertResourceMapStatement);
            while (rs.next()) {
                int vulnID = rs.getInt("vuln_id");
                VulnerabilityNaturalID vulnNID = new VulnerabilityNaturalID(rs.getString("vuln_nexid"));
                Vulnerability vuln = m_vulnMgr.getVulnerability(vulnNID);
                if (vuln != null) {
                    int pciNoteID = -1;
                    final String pciNote = vuln.getPCIColumnNote();
                    // An empty note leaves pciNoteID at -1, which is bound as NULL below.
                    if (!pciNote.isEmpty()) {
                        pciNoteID = insertLocalizedField(languageID, (String) vulnNID.getID(), "pci_special_notes",
                                pciNote, preparedStatements);
                    }

                    vulnUpdate.setInt(1, vuln.getPCISeverity());
                    vulnUpdate.setFloat(2, (float) vuln.getPCIAdjustedCVSSScore());
                    if (pciNoteID != -1) {
                        vulnUpdate.setInt(3, pciNoteID);
                    } else {
                        vulnUpdate.setNull(3, Types.INTEGER);
                    }
                    vulnUpdate.setInt(4, vulnID);
                    vulnUpdate.addBatch();
                }
            }

            LoggerConstants.DEFAULT_LOGGER.info("Initializing PCI data.", LogUtils.withTime(startTime));
            vulnUpdate.executeBatch();
            LoggerConstants.DEFAULT_LOGGER.info("PCI first-time update finished.", LogUtils.withTime(startTime));
        } catch (SQLException sqle) {
            LoggerConstants.DEFAULT_LOGGER.error("Error during bulk update to PCI.", sqle);
        }
    }

    /**
     * Binds an id and maps the -1 sentinel to SQL NULL; for example, 52 binds 52 and -1 binds a
     * NULL INTEGER.
     */
    private void setIntField(PreparedStatement pstmt, int value, int pos) throws SQLException {
        if (value != -1) {
            pstmt.setInt(pos, value);
        } else {
            pstmt.setNull(pos, Types.INTEGER);
        }
    }

    /**
     * Builds one solutions COPY row in column order: id, natural id, the estimate as a bare number
     * of seconds, URL, fix type, checksum, applies_to, and the three resource ids. Ids of -1 are
     * passed as null. The prepared statements instead append ' seconds' to the estimate for the
     * ::interval cast.
     */
    static String getSolutionDefsRow(SolutionID vulnSolID, VulnerabilitySolution sol, int fixResourceID, int summaryResourceID, int addDataResourceID){
        return Postgres.buildCopyRow((new String[]{
                Integer.toString((Integer)vulnSolID.getID()),
                (String)sol.getID().getID(),
                Long.toString(sol.getTimeSeconds()),
                sol.getFixUrl(),
                sol.getFixType(),
                sol.getChecksum(),
                sol.getAppliesTo(),
                (fixResourceID != -1) ? Integer.toString(fixResourceID) : null,
                (summaryResourceID != -1) ? Integer.toString(summaryResourceID) : null,
                (addDataResourceID != -1) ? Integer.toString(addDataResourceID) : null}));
    }

    /**
     * Two-column row shared by the prerequisite, supersedence and vulnerability-solution link
     * streams, whatever the argument names say.
     */
    static String getPairRow(int vuln, int sol) {
        return Postgres.buildCopyRow(new String[]{Integer.toString(vuln), Integer.toString(sol)});
    }

    /**
     * Builds one vuln_defs COPY row of 20 entries in column order: id, nexid, severity, PCI
     * severity, the published, added and modified dates, three CVSS scores, and the matrix in
     * entries 10 to 15. Then come the title and description resource ids, the PCI-adjusted score
     * and the PCI note id. Entries stay null for no published date (-1), no CVSS matrix, and -1
     * resource ids. Dates use java.sql.Date.toString, giving yyyy-mm-dd.
     */
    public static String getVulnDefsRow(int vulnID, Vulnerability vuln, int titleResourceID, int descResourceID,
                                        int pidxCommentsID) {
        String[] entries = new String[20];
        entries[0] = String.valueOf(vulnID);
        entries[1] = (String) vuln.getID().getID();
        entries[2] = String.valueOf(vuln.getVulnerabilitySeverity());
        entries[3] = String.valueOf(vuln.getPCISeverity());
        if (vuln.getDatePublished() != -1) {
            entries[4] = new Date(vuln.getDatePublished()).toString();
        }
        entries[5] = new Date(vuln.getDateAdded()).toString();
        entries[6] = new Date(vuln.getDateModified()).toString();
        String[] cvss = vuln.getCVSSMatrix();
        if (cvss != null) {
            entries[7] = String.valueOf(vuln.getCVSSScore());
            entries[8] = String.valueOf(vuln.getCVSSImpactScore());
            entries[9] = String.valueOf(vuln.getCVSSExploitScore());
            System.arraycopy(cvss, 0, entries, 10, cvss.length);
        }
        entries[16] = (titleResourceID != -1) ? Integer.toString(titleResourceID) : null;
        entries[17] = (descResourceID != -1) ? Integer.toString(descResourceID) : null;
        // Uses the PCI adjusted CVSS score
        entries[18] = String.valueOf(vuln.getPCIAdjustedCVSSScore());
        entries[19] = (pidxCommentsID != -1) ? Integer.toString(pidxCommentsID) : null;

        return Postgres.buildCopyRow(entries);
    }

    /**
     * One ref_defs row holding the id, the lower-cased source and the reference value.
     */
    public static String getRefDefsRow(int refID, String refSource, String refName) {
        return Postgres.buildCopyRow(new String[]{String.valueOf(refID), refSource, refName});
    }

    public static String getVulnRefsRow(long vulnID, long refID) {
        return Postgres.buildCopyRow(new String[]{String.valueOf(vulnID), String.valueOf(refID)});
    }

    /**
     * One vtag_defs row holding the tag id and its trimmed name.
     */
    public static String getVulnTagDefsRow(int tagID, String tagName) {
        return Postgres.buildCopyRow(new String[]{String.valueOf(tagID), tagName});
    }

    public static String getVulnTagsRow(long vulnID, long tagID) {
        return Postgres.buildCopyRow(new String[]{String.valueOf(vulnID), String.valueOf(tagID)});
    }
}
