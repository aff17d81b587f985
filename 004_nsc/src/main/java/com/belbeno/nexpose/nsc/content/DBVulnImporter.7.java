package com.belbeno.nexpose.nsc.content;
import com.belbeno.db.postgres.PostgresCopyOutputStream;
import com.belbeno.lang.Pair;
import com.belbeno.log.LoggerConstants;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityNaturalID;
import com.belbeno.nex.nsc.vulnerability.solution.SolutionID;
import com.belbeno.nex.nsc.vulnerability.solution.SolutionNaturalID;
import com.belbeno.nex.system.db.PostgresDB;
import com.belbeno.nexpose.log.LogUtils;
import com.belbeno.nexpose.plugin.Vulnerability;
import com.belbeno.nexpose.plugin.VulnerabilityManager;
import com.belbeno.nexpose.vuln.solution.VulnerabilitySolution;
import com.belbeno.nexpose.vuln.solution.VulnerabilitySolutionManager;
import java.io.IOException;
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

public class DBVulnImporter {

    private final VulnerabilityManager m_vulnMgr;
    private final VulnerabilitySolutionManager m_solutionMgr;

    public void bulkImportVulnerabilitiesAndSolutions(final PostgresDB db, final Connection connection) throws IOException, SQLException {
        final long importStartTime = System.currentTimeMillis();

        LoggerConstants.DEFAULT_LOGGER.info("Loading vulnerability and solutions data for first-time import.");

        String languageId;
        // The default language is read once, and every localized string written below is tied to
        // it. If there is no row, this throws before any copy stream is opened.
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
        final List<Pair<Integer, Vulnerability>> vulnDefsIDToProduct = new ArrayList<Pair<Integer,Vulnerability>>();
        // All streams are closed in reverse order of opening when this block exits, before the
        // full text search rows are inserted.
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
            final Map<Object, SolutionID> solutionRefs = new HashMap<Object, SolutionID>();
            // Keep track of any remediation/vulnerability relationships already established so that
            //  it doesn't get established more than once
            final Set<Object> remVulnPairs = new HashSet<Object>();
            // Tag IDs already stored, shared across all vulnerabilities
            final Map<String, Integer> tagIDs = new HashMap<String, Integer>(150);

            // Solutions from the solution manager are stored before any vulnerability, so
            // solutionRefs already holds their database IDs when the vulnerability loop looks up
            // its links.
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
            // This is the same map as solutionRefs, not a copy, so lookups also see inline
            // solutions stored inside the loop below.
            final Map<Object, SolutionID> refIDToSolutionID = solutionRefs;
            // IDs start at 1. vulnID advances only for non-null vulnerabilities, so stored IDs
            // have no gaps; vulnerabilities A, null, B get 1 and 2. The reference and tag helpers
            // return the next free ID.
            int tagID = 1, refID = 1, vulnID = 1;
            for (final VulnerabilityNaturalID id : m_vulnMgr.getVulnerabilityNaturalIDs()) {
                final Vulnerability vuln = m_vulnMgr.getVulnerability(id);
                if (vuln != null) {
                    storeVulnerabilityRecord(vulnDefsOS, resourceStringsOS, localResourceOS, languageToResrcOS, languageId, vulnID, vuln);
                    vulnDefsIDToProduct.add(new Pair<>(vulnID, vuln));

                    for (final VulnerabilitySolution solution : vuln.getSolutions()) {
                        // Store Solution from VDB only if it is an inline solution.  Otherwise it was stored from the solution manager above.
                        if (vuln.isInlineSolution(solution.getID())) {
                            storeSolutionRecords(solutionsOS, solutionPrereqOS, solutionSuperOS, resourceStringsOS, localResourceOS, languageToResrcOS, languageId, solution, solutionRefs, new ArrayList<>());
                        }

                        // Also need to store the vuln_solution join.
                        SolutionID dbSolutionID = refIDToSolutionID.get(solution.getID());
                        if (dbSolutionID != null &&
                            !remVulnPairs.contains(new Pair<Object, Object>(vulnID, dbSolutionID))) {
                            final Pair<Object, Object> remVulnPair = new Pair<Object, Object>(vulnID, dbSolutionID.getID());
                            if (!remVulnPairs.contains(remVulnPair)) {
                                // Writes at most one link row per vulnerability and solution pair.
                                // The cast throws ClassCastException if a solution ID is not an
                                // Integer.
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
            // Runs even when a copy stream fails. IDs here are assigned by this method rather than
            // by the database, so sequences are brought up to the stored maximums whether or not
            // the copy finished.
            updateSequencesToMaxIDs(connection);
        }

        final long time = System.currentTimeMillis();
        int batchCtr = 0;
        // Rows are sent in batches of 100. With 250 vulnerabilities, the loop sends two full
        // batches and the check after it sends the last 50. With none, nothing is executed.
        try (final PreparedStatement ps = connection.prepareStatement("INSERT INTO vuln_search (vuln_id, search_words) VALUES ( ?, to_tsvector_sanitize(?))")) {
            LoggerConstants.DEFAULT_LOGGER.info("Loading vulnerability full text search for first-time import.");
            for (final Pair<Integer, Vulnerability> e : vulnDefsIDToProduct) {
                ps.setInt(1, e.getA()); // vulnId
                ps.setString(2, aggregateWordsFromVulnToIndex(e.getB()));
                ps.addBatch();
                batchCtr += 1;
                if (batchCtr % 100 == 0) {
                    ps.executeBatch();
                }
            }
            if(batchCtr % 100 != 0) {
                ps.executeBatch();
            }

            LoggerConstants.DEFAULT_LOGGER.info(LogUtils.format("Completed loading vulnerability full text search.", LogUtils.withTime(time)));
        }
    }

    private void storeVulnerabilityRecord(PostgresCopyOutputStream vulnDefsStream, final PostgresCopyOutputStream resourceStringsStream, final PostgresCopyOutputStream localResourceStream,
                                          final PostgresCopyOutputStream languageToResrc, final String languageId, int id, Vulnerability vuln) throws IOException {
        // Localized fields are keyed by the vulnerability's natural ID, which this cast requires
        // to be a String.
        final int titleID = storeLocalizedField(languageId, (String) vuln.getID().getID(), "title", vuln.getName(),
                resourceStringsStream, localResourceStream, languageToResrc);
        final int descHTMLId = storeLocalizedField(languageId, (String) vuln.getID().getID(), "description", vuln.getDescriptionAsHTML(),
                resourceStringsStream, localResourceStream, languageToResrc);

        // -1 is written as NULL in the vuln_defs row, and is used only when the PCI note is empty.
        // getPCIColumnNote must not return null, because isEmpty is called on it.
        int pciNoteID = -1; // -1 == NULL

        final String pciColNote = vuln.getPCIColumnNote();
        if (!pciColNote.isEmpty()) {
            pciNoteID = storeLocalizedField(languageId, (String) vuln.getID().getID(), "pci_special_notes", pciColNote.isEmpty() ? null : pciColNote,
                    resourceStringsStream, localResourceStream, languageToResrc);
        }
        vulnDefsStream.write(getVulnDefsRow(id, vuln, titleID, descHTMLId, pciNoteID));
    }

    /**
     * True only when the solutions table has no rows at all.
     */
    private boolean isInitialSolutionImport(Connection connection) throws SQLException {
       try(Statement stmt = connection.createStatement()) {
          try(ResultSet rs = stmt.executeQuery("SELECT solution_id FROM solutions")) {
             return !rs.next();
          }
       }
    }

    /**
     * Returns IDs of vulnerabilities that have no full text search row. The set is empty when
     * every vuln_defs row is indexed.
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
}
