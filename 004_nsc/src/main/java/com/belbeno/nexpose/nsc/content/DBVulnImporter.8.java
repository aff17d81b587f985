package com.belbeno.nexpose.nsc.content;
import com.belbeno.db.postgres.PostgresCopyOutputStream;
import com.belbeno.lang.Pair;
import com.belbeno.log.LoggerConstants;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityNaturalID;
import com.belbeno.nex.nsc.vulnerability.VulnerabilityID;
import com.belbeno.nex.nsc.vulnerability.solution.SolutionID;
import com.belbeno.nex.nsc.vulnerability.solution.SolutionNaturalID;
import com.belbeno.nex.system.db.PostgresDB;
import com.belbeno.nex.system.db.command.DBCommandRunner;
import com.belbeno.nex.system.db.schema.Schema;
import com.belbeno.nexpose.log.LogUtils;
import com.belbeno.nexpose.plugin.Vulnerability;
import com.belbeno.nexpose.plugin.VulnerabilityManager;
import com.belbeno.nexpose.vuln.solution.VulnerabilitySolution;
import com.belbeno.nexpose.vuln.solution.VulnerabilitySolutionManager;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Bulk-loads vulnerability content into the nxglobal tables through Postgres COPY streams, keeping
 * its own ID counters for resource strings.
 */
public class DBVulnImporter
{
    /// < Class representing just enough data to get the job done in a vulnerability manager's content domain.
    static class VulnerabilityRecord
    {
        public VulnerabilityRecord(VulnerabilityID aID, VulnerabilityNaturalID aNexID, Vulnerability aVuln, final int aTitleID, final int aDescID, final int aSpecialNoteID, boolean aRequiresUpdate)
        {
            m_vulnID = aID;
            m_nexID = aNexID;
            m_vuln = aVuln;
            m_titleResourceID = aTitleID;
            m_descResourceID = aDescID;
            m_specialNoteResourceID = aSpecialNoteID;
            m_requiresUpdate = aRequiresUpdate;
        }

        /// < The vulnerability's ID within the vulnerability manager's content-domain.
        final VulnerabilityID m_vulnID;
        /// < Nexpose ID for the vulnerability.
        final VulnerabilityNaturalID m_nexID;
        /// < Details for the vulnerability.
        final Vulnerability m_vuln;
        /// < The ID for its title.
        int m_titleResourceID;
        /// < The ID for its desc.
        int m_descResourceID;
        /// < The ID for its special note.
        int m_specialNoteResourceID;
        /// < A flag indicating whether this is a new/different record, requiring an UPDATE row operation.
        final boolean m_requiresUpdate;
    }

    private final VulnerabilityManager m_vulnMgr;
    private final VulnerabilitySolutionManager m_solutionMgr;
    /// < Next resource string ID, read from the database sequence.
    private int m_resourceIDSequence = 0;
    /// < Next localized resource string ID, read from the database sequence.
    private int m_localizedResourceIDSequence = 0;

    //region Solutions

    private void bulkLoadForInitialSolutionUpdate(PostgresDB aDB, Connection aConn, String aResourceLanguage) throws IOException, SQLException
    {
        final long startTime = System.currentTimeMillis();
        LoggerConstants.DEFAULT_LOGGER.info("Loading solutions data for first-time import.");
        try (Statement stmt = aConn.createStatement()) {
            final List<SiloID> siloIDs = getSiloIDs(stmt);
            final String tables = "solutions|solution_supercedence|solution_prerequisites"
                                  + "|vuln_solution_brg|resource_strings"
                                  + "|localized_resource_strings|languages_resource_localization_map";
            // The listed tables go through alterTableConstraints with true before any COPY. The
            // finally block runs the false call even if a stream or query throws.
            alterTableConstraints(siloIDs, stmt, tables, true);
            Map<Integer, SolutionID> inlineSolutionMap = new HashMap<>();                   // keyed by solution ID to the stored solution ID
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
                    // Base solutions are stored before the vulnerability pass. That pass only
                    // links a non-inline solution if the shared map already holds its stored ID,
                    // so this order must be kept.
                    while (resourceNames.hasNext()) {
                        String resourceName = resourceNames.next();
                        SolutionNaturalID id = new SolutionNaturalID(resourceName);
                        VulnerabilitySolution solution = m_solutionMgr.getSolution(id);
                        // Resource names with no solution in the manager are skipped without a
                        // row.
                        if (solution != null) {
                            List<VulnerabilitySolution> prereqSolnsList = new ArrayList<>();
                            storeSolutionRecords(cpSolutions, cpSolnPreqs, cpSolnSuperceded, cpResourceStrings, cpLocalizedResourceStrings, cpLanguageMap, aResourceLanguage, solution, inlineSolutionMap, prereqSolnsList);
                        }
                    }

                    // Now only those solutions for a vulnerability.
                    try (Statement vulnListStmt = aConn.createStatement();
                         ResultSet rs = vulnListStmt.executeQuery("SELECT vuln_id, vuln_nexid FROM vuln_defs")) {
                        // The set is scoped to the whole result set, so duplicates are suppressed
                        // across all vulnerabilities, not per vulnerability.
                        Set<Pair> pairSet = new HashSet<>();
                        while (rs.next()) {
                            int vulnDefID = rs.getInt("vuln_id");
                            VulnerabilityNaturalID vulnNexID = new VulnerabilityNaturalID(rs.getString("vuln_nexid"));
                            Vulnerability vuln = m_vulnMgr.getVulnerability(vulnNexID);
                            // A vuln_defs row whose natural ID the manager does not know gets no
                            // bridge rows.
                            if (vuln != null) {
                                // getSolutions() is cast through a raw List because its declared
                                // element type is not VulnerabilitySolution.
                                for (VulnerabilitySolution vulnSolution : (List<VulnerabilitySolution>) (List) vuln.getSolutions()) {
                                    // Only inline solutions are stored here. Other solutions are
                                    // expected to be in the map from the base pass.
                                    if (vuln.isInlineSolution(vulnSolution.getID())) {
                                        List<VulnerabilitySolution> prereqSolutionsList = new ArrayList<>();
                                        storeSolutionRecords(cpSolutions, cpSolnPreqs, cpSolnSuperceded, cpResourceStrings, cpLocalizedResourceStrings, cpLanguageMap, aResourceLanguage, vulnSolution, inlineSolutionMap, prereqSolutionsList);
                                    }

                                    // Link the vulnerability to its stored solution ID.
                                    SolutionID mappedSolnID = inlineSolutionMap.get(vulnSolution.getID());
                                    // A bridge row is written only when this vulnerability and
                                    // stored solution ID pair is not already in the set, so each
                                    // link reaches the COPY stream at most once. The set is keyed
                                    // by the integer ID from getID().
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
                // This runs in finally, so the restore step and the sequence reset happen on
                // failure as well. A failure here hides any exception thrown by the copy block.
                alterTableConstraints(siloIDs, stmt, tables, false);

                /// Set the sequences to the max IDs worked with, so that new rows won't collide with the ones added here.
                updateSequencesToMaxIDs(aConn);
            }
        }
        // This runs only when the load and the finally block both complete without throwing.
        LoggerConstants.DEFAULT_LOGGER.info(LogUtils.format("Completed loading solutions data.", new String[]{LogUtils.withTime(startTime)}));
    }

    /// Sets each ID sequence to the maximum ID in its table.
    /// @param aConn DB connection.
    private void updateSequencesToMaxIDs(Connection aConn) throws SQLException
    {
        try (Statement stmt = aConn.createStatement()) {
            // SETVAL to the current MAX marks that value as used, so the next nextval returns MAX
            // + 1. For example, MAX(vuln_id) 500 makes the next ID 501. On an empty table MAX is
            // NULL, and SETVAL, being strict, leaves the sequence unchanged.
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
        // The table names here are unqualified, so they resolve through the connection's
        // search_path, unlike the nxglobal-qualified names elsewhere.
        try (Statement stmt = aConn.createStatement()) {

            // Get the next resource string ID value.
            String sql = "SELECT nextval(pg_get_serial_sequence('resource_strings', 'resource_string_id')) AS id_val";
            try (ResultSet rs = stmt.executeQuery(sql)) {
                if (rs.next()) {
                    // nextval consumes the value, so this field holds an ID that no other caller
                    // of the sequence will receive. If no row comes back, the field keeps its
                    // previous value.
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
            // Only the reference type is lowercased, so "CVE" and "cve" share one inner map.
            // Values are still compared with their case intact.
            String refType = aliasPair.getA().toLowerCase();
            String refValue = aliasPair.getB();
            Map<String, Integer> refValueMap = aRefDefs.get(refType);
            if (refValueMap == null) {
                refValueMap = new HashMap<>();
                aRefDefs.put(refType, refValueMap);
            }
            // A new reference value gets the current ID and a definition row. For example, aRefID
            // 10 with two unseen values writes IDs 10 and 11 and returns 12.
            if (refValueMap.get(refValue) == null) {
                refValueMap.put(refValue, aRefID);
                aRefsStream.write(getRefDefsRow(aRefID, refType, refValue));
                aRefID++;
            }
            // A link row is written for every alias, including values defined by an earlier
            // vulnerability.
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
            // Tags are trimmed before lookup, so " ssl" and "ssl" share one ID. Matching is
            // otherwise case-sensitive, and an all-blank tag becomes the empty-string key.
            String tag = tagIter.next().trim();
            Integer tagID = aTagIDMap.get(tag);
            if (tagID == null) {
                tagID = aTagID;
                aTagIDMap.put(tag, aTagID);
                aTagsStream.write(getVulnTagDefsRow(aTagID, tag));
                aTagID++;
            }
            // tagID is either the existing mapped ID or the ID just assigned. The returned counter
            // advances only for new tags.
            aLinkStream.write(getVulnTagsRow(aVulnID, tagID));
        }
        return aTagID;
    }

    /**
     * Commands from aChangesReader run untransformed through the base runner.
     */
    private DBCommandRunner getCommandRunner(Schema aSchema, Reader aChangesReader, Statement aSt) throws FileNotFoundException
    {
        return new DBCommandRunner(aChangesReader, aSt, aSchema);
    }
    private DBCommandRunner getDropIndexCommandRunner(Schema aSchema, Reader aChangesReader, Statement aSt, final Pattern aIndexPattern) throws FileNotFoundException
    {
        return new DBCommandRunner(aChangesReader, aSt, aSchema) {   // Create override so we can use our own indexed columns regex for dropping.
            @Override
            protected String transformCommand(String aCommand)
            {
                // matches() requires the whole command to fit the pattern. Group 1 must capture
                // the index name, and any command that does not match runs unchanged.
                Matcher m = aIndexPattern.matcher(aCommand);
                if (m.matches()) {
                    return m.replaceAll("DROP INDEX $1");
                }
                return aCommand;
            }
        };
    }
    private DBCommandRunner getDropConstraintCommandRunner(Schema aSchema, Reader aChangesReader, Statement aSt, final Pattern aConstraintPattern) throws FileNotFoundException
    {
        return new DBCommandRunner(aChangesReader, aSt, aSchema) {   // Create override to turn matching commands into constraint drops.
            @Override
            protected String transformCommand(String aCommand)
            {
                // Group 1 must capture the table and group 2 the constraint name for the rewritten
                // ALTER TABLE. Non-matching commands run as given.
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
}
