package com.belbeno.nexpose.nsc.content;
import com.belbeno.db.postgres.Postgres;
import com.belbeno.log.LoggerConstants;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityNaturalID;
import com.belbeno.nex.nsc.vulnerability.VulnerabilityID;
import com.belbeno.nex.nsc.vulnerability.solution.SolutionID;
import com.belbeno.nex.nsc.vulnerability.solution.SolutionNaturalID;
import com.belbeno.nexpose.log.LogUtils;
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

public class DBVulnImporter {

    private final VulnerabilityManager m_vulnMgr;

    static class VulnerabilityRecord {
        final VulnerabilityID m_vulnID;
        final VulnerabilityNaturalID m_nexID;
        final Vulnerability m_vuln;
        final boolean m_requiresUpdate;
        /**
         * Resource IDs are not final so they can be set after construction, while the identifiers
         * and the update flag stay fixed.
         */
        int m_titleResourceID, m_descResourceID, m_specialNoteResourceID;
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

    public static class SolutionRecord {
        final SolutionID m_solID;
        final SolutionNaturalID m_solNexID;
        final boolean m_requiresUpdate;
        final VulnerabilitySolution m_solution;
        /**
         * Resource IDs are not final so they can be set after construction, while the identifiers
         * and the update flag stay fixed.
         */
        int m_fixResourceID;
        int m_summaryResourceID;
        int m_additionalDataResourceID;

        public SolutionRecord(SolutionID id, SolutionNaturalID NID, VulnerabilitySolution sol, int fixResourceID, int summaryResourceID, int additionalDataResourceID, boolean requiresUpdate){
            m_solNexID = NID;
            m_solID = id;
            m_requiresUpdate = requiresUpdate;
            m_solution = sol;
            m_fixResourceID = fixResourceID;
            m_summaryResourceID = summaryResourceID;
            m_additionalDataResourceID = additionalDataResourceID;
        }

    }

    /**
     * Fills PCI severity, adjusted score and notes for every existing vuln_defs row in one batch.
     * Rows whose natural ID the manager does not know are skipped and keep their current values. A
     * SQLException anywhere is logged and not rethrown, so the caller cannot tell whether the
     * batch ran, and updates queued before a failure are never executed.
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
            // Resource string inserts run while this result set is still open on the same
            // connection, once for each vulnerability that has a note.
            while (rs.next()) {
                int vulnID = rs.getInt("vuln_id");
                VulnerabilityNaturalID vulnNID = new VulnerabilityNaturalID(rs.getString("vuln_nexid"));
                Vulnerability vuln = m_vulnMgr.getVulnerability(vulnNID);
                if (vuln != null) {
                    // -1 marks "no note" and is written as SQL NULL below rather than as an ID.
                    int pciNoteID = -1;
                    final String pciNote = vuln.getPCIColumnNote();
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
            // Nothing reaches vuln_defs until this single executeBatch, after the whole table has
            // been read.
            vulnUpdate.executeBatch();
            LoggerConstants.DEFAULT_LOGGER.info("PCI first-time update finished.", LogUtils.withTime(startTime));
        } catch (SQLException sqle) {
            LoggerConstants.DEFAULT_LOGGER.error("Error during bulk update to PCI.", sqle);
        }
    }

    /**
     * Shared convention: -1 means absent and becomes a typed INTEGER NULL, so a real value of -1
     * can never be stored.
     */
    private void setIntField(PreparedStatement pstmt, int value, int pos) throws SQLException {
        if (value != -1) {
            pstmt.setInt(pos, value);
        } else {
            pstmt.setNull(pos, Types.INTEGER);
        }
    }

    /**
     * Builds one COPY row for solution definitions, so the field order must match the column list
     * of the COPY that consumes it. Resource IDs of -1 become null fields. The casts assume the
     * solution ID wraps an Integer and the natural ID a String; anything else throws
     * ClassCastException.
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

    static String getPairRow(int vuln, int sol) {
        return Postgres.buildCopyRow(new String[]{Integer.toString(vuln), Integer.toString(sol)});
    }

    /**
     * Builds a fixed 20-field COPY row for vuln_defs, and slots that are not set stay null. Dates
     * use java.sql.Date.toString, which gives yyyy-mm-dd in the JVM default time zone, e.g. 0
     * millis gives 1970-01-01 under UTC.
     */
    public static String getVulnDefsRow(int vulnID, Vulnerability vuln, int titleResourceID, int descResourceID,
                                        int pidxCommentsID) {
        String[] entries = new String[20];
        entries[0] = String.valueOf(vulnID);
        entries[1] = (String) vuln.getID().getID();
        entries[2] = String.valueOf(vuln.getVulnerabilitySeverity());
        entries[3] = String.valueOf(vuln.getPCISeverity());
        // -1 means no publication date, so the field is left null.
        if (vuln.getDatePublished() != -1) {
            entries[4] = new Date(vuln.getDatePublished()).toString();
        }
        entries[5] = new Date(vuln.getDateAdded()).toString();
        entries[6] = new Date(vuln.getDateModified()).toString();
        String[] cvss = vuln.getCVSSMatrix();
        // Without a CVSS matrix the three scores and matrix slots 10 to 15 all stay null.
        if (cvss != null) {
            entries[7] = String.valueOf(vuln.getCVSSScore());
            entries[8] = String.valueOf(vuln.getCVSSImpactScore());
            entries[9] = String.valueOf(vuln.getCVSSExploitScore());
            // The matrix fills slots from 10 on and must have at most six entries. A seventh to
            // tenth entry lands in slots 16 to 19 and is overwritten below, and more than ten
            // throws ArrayIndexOutOfBoundsException.
            System.arraycopy(cvss, 0, entries, 10, cvss.length);
        }
        entries[16] = (titleResourceID != -1) ? Integer.toString(titleResourceID) : null;
        entries[17] = (descResourceID != -1) ? Integer.toString(descResourceID) : null;
        // Uses the PCI adjusted CVSS score
        entries[18] = String.valueOf(vuln.getPCIAdjustedCVSSScore());
        entries[19] = (pidxCommentsID != -1) ? Integer.toString(pidxCommentsID) : null;

        return Postgres.buildCopyRow(entries);
    }

    public static String getRefDefsRow(int refID, String refSource, String refName) {
        return Postgres.buildCopyRow(new String[]{String.valueOf(refID), refSource, refName});
    }

    public static String getVulnRefsRow(long vulnID, long refID) {
        return Postgres.buildCopyRow(new String[]{String.valueOf(vulnID), String.valueOf(refID)});
    }

    public static String getVulnTagDefsRow(int tagID, String tagName) {
        return Postgres.buildCopyRow(new String[]{String.valueOf(tagID), tagName});
    }

    public static String getVulnTagsRow(long vulnID, long tagID) {
        return Postgres.buildCopyRow(new String[]{String.valueOf(vulnID), String.valueOf(tagID)});
    }

    /**
     * Holder for the statements handed to helpers. Callers pass null for any statement they don't
     * use, as the PCI update does for all but the three resource inserts.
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

}
