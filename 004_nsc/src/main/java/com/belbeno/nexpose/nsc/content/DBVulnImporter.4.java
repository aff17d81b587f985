package com.belbeno.nexpose.nsc.content;
import static com.belbeno.log.LoggerConstants.DEFAULT_LOGGER;
import static com.belbeno.nexpose.log.LogUtils.format;
import static com.belbeno.nexpose.log.LogUtils.withTime;

import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityNaturalID;
import com.belbeno.nex.nsc.vulnerability.VulnerabilityID;
import com.belbeno.nex.nsc.vulnerability.solution.SolutionID;
import com.belbeno.nex.nsc.vulnerability.solution.SolutionNaturalID;
import com.belbeno.nexpose.plugin.Vulnerability;
import com.belbeno.nexpose.plugin.VulnerabilityManager;
import com.belbeno.nexpose.vuln.solution.VulnerabilitySolution;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class will load the vulnerability descriptors into the database.
 */
public class DBVulnImporter {
  /**
   * The vulnerabilities newly inserted into the database
   */
  private List<Vulnerability> m_newVulns = new ArrayList<>();

  /**
   * The vulnerabilities that were modified
   */
  private Map<Vulnerability, Vulnerability> m_modifiedVulns = new ConcurrentHashMap<>();

  /**
   * Provides the vulnerability descriptors
   */
  private final VulnerabilityManager m_vulnMgr;

  /**
   * The state of a solution as stored in the database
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
   * Loads the vulnerabilities that are already in the database.
   *
   * @return The records of the stored vulnerabilities that have a descriptor, keyed by natural ID.
   */
  Map<VulnerabilityNaturalID, VulnerabilityRecord> loadVulnerabilities(Connection dbConnection) throws SQLException {
    Map<VulnerabilityNaturalID, VulnerabilityRecord> vulnRecords = new HashMap<>();

    // load vulnerabilities
    try (Statement vulnStmt = dbConnection.createStatement()) {
      // The column order here fixes the indexes read below: 1 is vuln_id, 2 is vuln_nexid, 3 to 5
      // are resource IDs and 6 is dt_modified.
      try (ResultSet vulnRS = vulnStmt.executeQuery("SELECT vuln_id, vuln_nexid, title, description, pci_special_notes, dt_modified FROM vuln_defs")) {
        while (vulnRS.next()) {
          long vulnModDateInDB = -1;
          Date modDate = vulnRS.getDate(6);
          if (!vulnRS.wasNull()) {
            vulnModDateInDB = modDate.getTime();
          }

          VulnerabilityID vulnID = new VulnerabilityID(vulnRS.getInt(1));
          VulnerabilityNaturalID nexID = new VulnerabilityNaturalID(vulnRS.getString(2));
          // getInt returns 0 for SQL NULL, so each resource ID is checked with wasNull and set to
          // -1, keeping 0 apart from "no resource".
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

          // A stored row is kept only if the manager still has a descriptor for it, so rows
          // without one never reach syncVulnerabilities as existing records.
          Vulnerability currentVuln = m_vulnMgr.getVulnerability(nexID);

          // Can not import a vulnerability to the database unless the vulnerability descriptor file is available.
          if (currentVuln != null) {
            // The row is rewritten when the stored modification time differs from the descriptor's
            // in either direction, not only when the descriptor is newer.
            boolean requiresUpdate = (vulnModDateInDB == -1 || currentVuln.getDateModified() != vulnModDateInDB);
            VulnerabilityRecord vulnRecord = new VulnerabilityRecord(vulnID, nexID, currentVuln, titleResourceID, descResourceID, pciSpecialNoteResourceID, requiresUpdate);

            // Keyed by natural ID, so if two rows share a natural ID the later one replaces the
            // earlier one.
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
    long startTime = System.currentTimeMillis();
    int totalUpdates = 0;
    int totalNewVulns = 0;
    int numProcessed = 0;
    int numConsecutiveErrors = 0;

    // The statements nest in try-with-resources, so all are closed in reverse order even if the
    // loop throws. The ::interval and ::solution_type casts let plain string parameters bind to
    // those PostgreSQL column types.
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
                    // The row to change is found through the language map, so this updates nothing
                    // for a language and resource pair that has no mapping row yet.
                    try (PreparedStatement localizedStringUpdateStmt = dbConnection.prepareStatement("UPDATE localized_resource_strings SET localized_string = ? WHERE localized_resource_string_id = (" +
                      "   SELECT localized_resource_string_id" +
                      "    FROM languages_resource_localization_map" +
                      "    WHERE language_id = ? AND resource_string_id = ?" +
                      ");")) {

                      try (PreparedStatement languageMapInserStatement = dbConnection.prepareStatement("INSERT INTO languages_resource_localization_map(language_id, resource_string_id, localized_resource_string_id) VALUES (?, ?, ?)")) {

                        DBImporterPreparedStatements stmtHolder = new DBImporterPreparedStatements(
                          solInsertStmt, solUpdateStmt, vulnInsertStmt, vulnUpdateStmt,
                          vulnSolBrgStmt, resourceStmt, localizedStringStmt, localizedStringUpdateStmt, languageMapInserStatement);

                        // Every vulnerability the manager knows is visited, including ones missing
                        // from the database, which get inserted.
                        for (VulnerabilityNaturalID nexID : m_vulnMgr.getVulnerabilityNaturalIDs()) {
                          // Display the progress of the import
                          if (numProcessed++ % 100 == 0) {
                            incrementProgressIndicator();
                            updateProgress(numProcessed - 1);
                          }

                          // Get the next vulnerability
                          Vulnerability currentVuln = m_vulnMgr.getVulnerability(nexID);
                          // A natural ID with no vulnerability is logged and skipped but still
                          // counts toward progress.
                          if (currentVuln != null) {
                            try {
                              VulnerabilityRecord vulnRecord = null;
                              // These continue paths skip inserting references and leave
                              // numConsecutiveErrors as it is, so only a fully processed
                              // vulnerability resets the error run.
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
                                // insertVulnerability returns null when it did not insert, and
                                // that case is skipped without counting.
                                vulnRecord = insertVulnerability(currentVuln, solutionRecords, languageID,stmtHolder);
                                if (vulnRecord != null) {
                                  // This writes into the caller's map, so the caller sees the new
                                  // record after this method returns.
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

                              // Reached only after the record and its references were written
                              // without throwing.
                              numConsecutiveErrors = 0;
                            } catch (OutOfMemoryError e) {
                              // Running out of memory ends the whole import at once, whatever the
                              // error count.
                              numConsecutiveErrors++;
                              DEFAULT_LOGGER.error("Ran out of memory while loading {}.xml", currentVuln.getID(), e);
                              break;
                            } catch (Throwable e) {
                              numConsecutiveErrors++;
                              DEFAULT_LOGGER.error("Unexpected error while loading {}.xml", currentVuln.getID(), e);
                              // The check is "> 10", so the loop stops on the 11th failure in a
                              // row. Fewer failures are logged and the next vulnerability is
                              // tried.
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

    // The total comes from the instance collections, which this method never clears, so repeated
    // calls on one importer add up. The two per-call counters come after it.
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

    // updateLocalizedField returns the resource ID to use, which may differ from the one passed
    // in, so the record is updated before the IDs are bound at parameters 15 to 17.
    vulnRecord.m_titleResourceID = updateLocalizedField(languageID, vulnRecord.m_titleResourceID, vulnRecord.m_nexID.getID(), "title", vuln.getName(), stmts);
    vulnRecord.m_descResourceID = updateLocalizedField(languageID, vulnRecord.m_descResourceID, vulnRecord.m_nexID.getID(), "description", vuln.getDescriptionAsHTML(), stmts);

    String pciSpecialNote = vuln.getPCIColumnNote();
    // An empty note is not written, and -1 is the same "no resource" marker loadVulnerabilities
    // uses for a NULL column.
    if (!pciSpecialNote.isEmpty()) {
      vulnRecord.m_specialNoteResourceID = updateLocalizedField(languageID, vulnRecord.m_specialNoteResourceID, vulnRecord.m_nexID.getID(), "pci_special_notes", pciSpecialNote, stmts);
    } else {
      vulnRecord.m_specialNoteResourceID = -1;
    }

    // The severities are narrowed to short, so any value outside the short range would wrap.
    stmts.m_updateVulnerabilityStatement.setShort(1, (short) vuln.getVulnerabilitySeverity());
    stmts.m_updateVulnerabilityStatement.setShort(2, (short) vuln.getPCISeverity());

    // -1 from getDatePublished means no publish date and is stored as NULL. The added and modified
    // dates at 364 and 365 have no such check.
    if (vuln.getDatePublished() == -1) {
      stmts.m_updateVulnerabilityStatement.setNull(3, Types.DATE);
    } else {
      stmts.m_updateVulnerabilityStatement.setDate(3, new Date(vuln.getDatePublished()));
    }

    stmts.m_updateVulnerabilityStatement.setDate(4, new Date(vuln.getDateAdded()));
    // This is the value loadVulnerabilities compares with getDateModified on the next run to
    // decide whether an update is needed.
    stmts.m_updateVulnerabilityStatement.setDate(5, new Date(vuln.getDateModified()));

    String[] cvssMatrix = vuln.getCVSSMatrix();
    if (cvssMatrix != null) {
      stmts.m_updateVulnerabilityStatement.setFloat(6, (float) vuln.getCVSSScore());
      stmts.m_updateVulnerabilityStatement.setFloat(7, (float) vuln.getCVSSImpactScore());
      stmts.m_updateVulnerabilityStatement.setFloat(8, (float) vuln.getCVSSExploitScore());
      // Matrix entries fill parameters 9 onward in order. A six-entry matrix sets cvss_av,
      // cvss_ac, cvss_au, cvss_c, cvss_i and cvss_a, which are 9 to 14.
      for (int i = 0; i < cvssMatrix.length; i++) {
        stmts.m_updateVulnerabilityStatement.setString(9 + i, cvssMatrix[i]);
      }
    } else {
      // With no matrix, all three scores and all six vector columns (6 to 14) are set to NULL, so
      // none keeps a value from an earlier binding of this shared statement.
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

    stmts.m_updateVulnerabilityStatement.setFloat(18, (float) vuln.getPCIAdjustedCVSSScore());
    // Parameter 19 is the WHERE vuln_id, taken from the stored database ID rather than the natural
    // ID.
    stmts.m_updateVulnerabilityStatement.setInt(19, vulnID.getID());
    stmts.m_updateVulnerabilityStatement.executeUpdate();

    // now sync solutions
    List<VulnerabilitySolution> solutions = vuln.getSolutions();

    // update or insert the inline solutions, then link every known solution to the vulnerability
    for (VulnerabilitySolution solution : solutions) {
      SolutionNaturalID solutionNexID = solution.getID();
      SolutionRecord solRecord = solutionRecords.get(solutionNexID);

      // Only inline solutions are written here. Other solutions are linked only if solutionRecords
      // already has them.
      if (vuln.isInlineSolution(solutionNexID)) {
        if (solRecord != null) {
          // The ID and resource IDs are copied from the stored record, but the map keeps the old
          // record, so later vulnerabilities see the earlier solution object.
          SolutionRecord modRecord = new SolutionRecord(solRecord.m_solID, solution.getID(), solution, solRecord.m_fixResourceID, solRecord.m_summaryResourceID, solRecord.m_additionalDataResourceID, false);
          updateSolution(modRecord, languageID, stmts);
        } else {
          // The new record is put in the shared map so a later vulnerability with the same
          // solution updates it instead of inserting it again.
          solRecord = insertSolution(solution, languageID,stmts);
          solutionRecords.put(solutionNexID, solRecord);
        }
      }

      if (solRecord != null) { // we are doing vuln updates, so we can't be sure that a solution exists in the db
        insertVulnToSolutionRelations(vulnID, solRecord.m_solID, stmts);
      } else {
        DEFAULT_LOGGER.warn("Failed to find solution {} to associate with vulnerability {}", solutionNexID, vulnRecord.m_nexID);
      }
    }
  }
}
