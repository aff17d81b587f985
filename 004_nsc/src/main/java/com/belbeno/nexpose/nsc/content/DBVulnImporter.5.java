package com.belbeno.nexpose.nsc.content;

import com.belbeno.lang.Pair;
import com.belbeno.log.LoggerConstants;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityNaturalID;
import com.belbeno.nex.nsc.vulnerability.VulnerabilityID;
import com.belbeno.nex.nsc.vulnerability.solution.SolutionID;
import com.belbeno.nex.nsc.vulnerability.solution.SolutionNaturalID;
import com.belbeno.nexpose.log.LogUtils;
import com.belbeno.nexpose.plugin.Vulnerability;
import com.belbeno.nexpose.vuln.solution.VulnerabilitySolution;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class DBVulnImporter {

    /**
     * Pairs a solution's database id with its natural id and its resource ids. m_requiresUpdate
     * decides whether syncSolutionAssociations writes its prerequisite and supersedence rows.
     */
    public static class SolutionRecord {
        final SolutionID m_solID;
        final SolutionNaturalID m_solNexID;
        final boolean m_requiresUpdate;
        final VulnerabilitySolution m_solution;

        int m_summaryResourceID;
        int m_fixResourceID;
        int m_additionalDataResourceID;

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
     * insertVulnerability always builds this with m_requiresUpdate true. m_specialNoteResourceID
     * is -1 when there was no PCI note.
     */
    static class VulnerabilityRecord {

        final Vulnerability m_vuln;
        final VulnerabilityID m_vulnID;
        final VulnerabilityNaturalID m_nexID;
        final boolean m_requiresUpdate;
        int m_titleResourceID;
        int m_descResourceID;
        int m_specialNoteResourceID;

        public VulnerabilityRecord(VulnerabilityID vulnID, VulnerabilityNaturalID nexID, Vulnerability vuln, int titleResourceID, int descriptionResourceID, int specialNoteResourceID, boolean requiresUpdate) {
            super();
            m_vulnID = vulnID;
            m_nexID = nexID;
            m_vuln = vuln;
            m_titleResourceID = titleResourceID;
            m_descResourceID = descriptionResourceID;
            m_specialNoteResourceID = specialNoteResourceID;
            m_requiresUpdate = requiresUpdate;
        }
    }

    /**
     * Binds all 19 insert parameters and then links the vulnerability to its solutions. Returns
     * null when the row was not inserted.
     */
    private VulnerabilityRecord insertVulnerability(Vulnerability vuln, Map<SolutionNaturalID, SolutionRecord> insertedSolutions, int languageID, DBImporterPreparedStatements statements) throws SQLException {

        VulnerabilityRecord vulnerabilityRecord = null;
        VulnerabilityNaturalID nexID = vuln.getID();

        statements.m_insertVulnerabilityStatement.setString(1, nexID.getID());
        int titleID = insertLocalizedField(languageID, nexID.getID(), "title", vuln.getName(), statements);
        setIntField(statements.m_insertVulnerabilityStatement, titleID, 2);
        int descrID = insertLocalizedField(languageID, nexID.getID(), "description", vuln.getDescriptionAsHTML(), statements);
        setIntField(statements.m_insertVulnerabilityStatement, descrID, 3);
        // Severities are narrowed to short, so values outside the short range wrap.
        statements.m_insertVulnerabilityStatement.setShort(4, (short) vuln.getVulnerabilitySeverity());
        statements.m_insertVulnerabilityStatement.setShort(5, (short) vuln.getPCISeverity());

        // A publish date of -1 means none and is stored as SQL NULL. The added and modified dates
        // have no such check.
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

            // Matrix entries take parameters 12 onward. A six-entry matrix fills 12–17, the same
            // slots the else branch sets to NULL. Parameter 18 is bound after this.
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
        // getPCIColumnNote must not return null. An empty note stores NULL and leaves
        // specialNotesID at -1 in the record.
        if (!pciColumnNote.isEmpty()) {
            specialNotesID = insertLocalizedField(languageID, nexID.getID(), "pci_special_notes", pciColumnNote, statements);
            statements.m_insertVulnerabilityStatement.setInt(19, specialNotesID);
        } else
            statements.m_insertVulnerabilityStatement.setNull(19, Types.INTEGER);

        int added = statements.m_insertVulnerabilityStatement.executeUpdate();
        // Generated keys and solution links are only handled when exactly one row was inserted.
        // Otherwise the method returns null.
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
                // Look up the solution before the inline check. Non-inline solutions must already
                // be in insertedSolutions, or they are logged and left unlinked. An inline
                // solution is inserted once and shared, and later vulnerabilities that repeat it
                // link to the same row.
                SolutionRecord solRec = insertedSolutions.get(solID);
                if (vuln.isInlineSolution(solID)) {
                    if (null == solRec) {
                        solRec = insertSolution(sol, languageID, statements);
                        insertedSolutions.put(solID, solRec);
                    } else {
                        LoggerConstants.DEFAULT_LOGGER.warn("Inline solution {} already exists.", solID);
                    }
                }

                if (null != solRec) {
                    // The link is written immediately, not batched.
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

    private void insertVulnToSolutionRelations(VulnerabilityID vulnID, SolutionID solID, DBImporterPreparedStatements statements) throws SQLException {
        statements.m_insertVulnSolutionStatement.setInt(1, vulnID.getID());
        statements.m_insertVulnSolutionStatement.setInt(2, solID.getID());
        statements.m_insertVulnSolutionStatement.executeUpdate();
    }

    /**
     * Fills refIdsByType so each reference is inserted once. The cache is keyed by lower-cased
     * type and then by the id as given. If no key comes back, nothing is cached, and the next
     * occurrence inserts again.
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
     * Run after all solutions are inserted so targets resolve to database ids. Only solutions
     * flagged for update get prerequisite or supersedence rows. Targets may be any entry in the
     * map, and unknown ones are logged and skipped.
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
     * refIdsByType must already hold the reference ids, as filled by
     * insertVulnerabilityReferenceDefinitions. Otherwise references are logged as missing and not
     * linked.
     */
    void syncVulnerabilityAssociations(Map<VulnerabilityNaturalID, VulnerabilityRecord> insertedVulnerabilities, Map<SolutionNaturalID, SolutionRecord> insertedSolutions, Map<String, Map<String, Integer>> refIdsByType, Map<String, Integer> tagIds, Connection conn) throws SQLException {


        long startTime = System.currentTimeMillis();
        LoggerConstants.DEFAULT_LOGGER.info("Updating vulnerability tags, cross-references and full-text index. This may take several minutes.");
        try (PreparedStatement addVulnRefStatement = conn.prepareStatement("INSERT INTO vuln_refs (vuln_id, ref_id) VALUES (?, ?)"); PreparedStatement addTagStatement = conn.prepareStatement("INSERT INTO vtag_defs (vtag_name) VALUES (?)", Statement.RETURN_GENERATED_KEYS); PreparedStatement addVulnTagStatement = conn.prepareStatement("INSERT INTO vuln_tags (vuln_id, vtag_id) VALUES (?, ?)"); PreparedStatement deleteFullTextSearchStatement = conn.prepareStatement("DELETE FROM vuln_search where vuln_id = ?"); PreparedStatement addFullTextSearchStatement = conn.prepareStatement("INSERT INTO vuln_search (vuln_id, search_words) VALUES ( ?, to_tsvector_sanitize(?))")) {

            int index = 0;
            int errCounter = 0;
            Set<Integer> refsWithNoSearchData = missingVulnSearchData(conn);
            for (VulnerabilityRecord vulnRecord : insertedVulnerabilities.values()) {
                // index is post-incremented, so this fires for the 1st, 101st, 201st record and so
                // on, and index - 1 reports how many were done before it: 0, 100, 200.
                if (index++ % 100 == 0) {
                    incrementProgressIndicator();
                    updateProgress(index - 1);
                }
                try {
                    if (vulnRecord.m_requiresUpdate) {

                        // An id of -1 marks a vulnerability with no usable database key, so no
                        // link rows are written for it.
                        if (vulnRecord.m_vulnID.getID() != -1) {
                            insertVulnerabilityReferences(refIdsByType, vulnRecord, addVulnRefStatement);
                            insertVulnerabilityTags(tagIds, vulnRecord, addTagStatement, addVulnTagStatement);
                            insertFullTextVulnerabilityWords(vulnRecord, addFullTextSearchStatement, deleteFullTextSearchStatement);
                            // reset error counter on successful loads
                            errCounter = 0;
                        } else {
                            LoggerConstants.DEFAULT_LOGGER.warn("Could not insert vulnerability associations for {}.", vulnRecord.m_nexID);
                        }
                    } else {
                        // Records not re-imported get no reference or tag rows. They only get
                        // full-text rows when their id is in the set from missingVulnSearchData.
                        if (refsWithNoSearchData.contains(vulnRecord.m_vulnID.getID())) {
                            insertFullTextVulnerabilityWords(vulnRecord, addFullTextSearchStatement, deleteFullTextSearchStatement);
                            // reset error counter on successful loads
                            errCounter = 0;
                        }
                    }

                } catch (OutOfMemoryError out) {
                    errCounter++;
                    LoggerConstants.DEFAULT_LOGGER.error("Ran out of memory while loading {}.", vulnRecord.m_nexID, out);
                } catch (Throwable t) {
                    errCounter++;
                    LoggerConstants.DEFAULT_LOGGER.error("Problem loading {}.", vulnRecord.m_nexID, t);
                    // Each successful load resets errCounter, so this counts failures in a row.
                    // The loop stops only from this branch, once a failure other than running out
                    // of memory pushes the run above ten.
                    if (errCounter > 10) {
                        LoggerConstants.DEFAULT_LOGGER.error("Too many errors while loading vulnerabilities.");
                        break;
                    }
                }
            }
            // Reference and tag links were only queued with addBatch, so nothing reaches vuln_refs
            // or vuln_tags before this. The vuln_search delete batch runs before the insert batch;
            // the reverse order would remove rows just added for the same vuln_id. A failure here
            // is logged and not rethrown.
            try {
                addVulnRefStatement.executeBatch();
                addVulnTagStatement.executeBatch();
                deleteFullTextSearchStatement.executeBatch();
                addFullTextSearchStatement.executeBatch();
            } catch (Throwable t) {
                LoggerConstants.DEFAULT_LOGGER.error("Problem executing batch updates for vulnerability associations", t);
            }
        }
        LoggerConstants.DEFAULT_LOGGER.info(LogUtils.format("Completed updating vulnerability relationships, tags, cross-references and full-text index.", new String[]{LogUtils.withTime(startTime)}));
    }

    private void insertVulnerabilityReferences(Map<String, Map<String, Integer>> refIdsByType, VulnerabilityRecord vulnRecord, PreparedStatement addVulnRefStatement) throws SQLException {

        Vulnerability vuln = vulnRecord.m_vuln;
        Iterator<Pair<String, String>> refIterator = vuln.getAlternateIds();
        while (refIterator.hasNext()) {

            Pair<String, String> rec = refIterator.next();
            // The type is lower-cased here exactly as when the definitions were cached, so the
            // lookup keys match.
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
     * Tag names are matched case-sensitively. An unknown tag is inserted at once, not batched,
     * because its generated id is needed for the link row. It is then cached so it is inserted
     * once per tagIds map. A tag with no returned key is skipped for this vulnerability.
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
}
