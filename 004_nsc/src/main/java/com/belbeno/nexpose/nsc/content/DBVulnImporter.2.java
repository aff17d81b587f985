package com.belbeno.nexpose.nsc.content;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.Multimap;
import com.belbeno.db.postgres.ISchema;
import com.belbeno.db.postgres.Postgres;
import com.belbeno.db.postgres.PostgresCopyOutputStream;
import com.belbeno.extension.ExtensionException;
import com.belbeno.extension.ExtensionRef;
import com.belbeno.extension.IExtensionManager;
import com.belbeno.lang.Pair;
import com.belbeno.log.LoggerConstants;
import com.belbeno.nex.nsc.vulnerability.solution.SolutionID;
import com.belbeno.nex.nsc.vulnerability.solution.SolutionNaturalID;
import com.belbeno.nex.system.db.schema.Schema;
import com.belbeno.nex.system.db.schema.SchemaType;
import com.belbeno.nexpose.datastore.DBManager;
import com.belbeno.nexpose.log.LogUtils;
import com.belbeno.nexpose.plugin.LocalizationManager;
import com.belbeno.nexpose.vuln.solution.VulnerabilitySolution;
import com.belbeno.nexpose.vuln.solution.VulnerabilitySolutionManager;
import com.belbeno.util.PatternMatcher;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * This class is responsible for importing Vulnerability definitions into the Nexpose database.
 *
 */
public class DBVulnImporter {

    private final VulnerabilitySolutionManager m_solutionMgr;

    /**
     * Holds one row of the solutions table as read by loadSolutions. The resource ids stay
     * mutable, and -1 in any of them means the column was NULL.
     */
    public static class SolutionRecord {
        final SolutionID m_solID;
        final SolutionNaturalID m_solNexID;
        final boolean m_requiresUpdate;
        final VulnerabilitySolution m_solution;
        int m_fixResourceID;
        int m_summaryResourceID;
        int m_additionalDataResourceID;

        public SolutionRecord(SolutionID id, SolutionNaturalID naturalID, VulnerabilitySolution solution, int fixResourceId, int summaryResourceID, int additionalDataResourceID, boolean requiresUpdate) {
            m_solNexID = naturalID;
            m_solID = id;
            m_requiresUpdate = requiresUpdate;
            m_solution = solution;
            m_fixResourceID = fixResourceId;
            m_summaryResourceID = summaryResourceID;
            m_additionalDataResourceID = additionalDataResourceID;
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

        final String tempLocalizableImport = "temp_localizable_import";
        if (extensionManager != null) {
            try (Connection conn = DBManager.getAdminConnection();) {
                // Unqualified table names used later (the import table, resource_strings,
                // languages and others) resolve through this search path. That matches the
                // schema-qualified name used for the COPY and the final DROP.
                Postgres.setSearchPath(conn, new ISchema[] { Schema.GLOBAL_SCHEMA });
                try (Statement stmt = conn.createStatement();) {
                    // The emptiness check runs before the import table is created. When it returns
                    // true, every matching jar is queued whatever its stored md5 says.
                    Multimap<String, Pair<File, String>> listOfL10nJars = getL10nJars(extensionManager, isLocalizedContentEmpty(stmt));

                    createL10nImportTable(stmt, tempLocalizableImport);

                    // This try ends before the update step, so every jar has been copied into the
                    // import table before its rows are resolved and merged.
                    try (PostgresCopyOutputStream copy = DBManager.getDB().getCopyOutputStream(null, "nxglobal." + tempLocalizableImport, new String[0])) {
                        // The keys are extension names from getL10nJars, and each one is passed on
                        // as the language argument.
                        for (String language : listOfL10nJars.keySet()) {
                            for (Pair<File, String> l10nJar : listOfL10nJars.get(language)) {
                                File jar = l10nJar.getA();
                                try {
                                    // The constructor does the loading into the COPY stream. A
                                    // failure is logged and the loop moves on to the next jar.
                                    new LocalizationManager(DBManager.getDB(), copy, language, jar);
                                } catch (IOException | SQLException | ExtensionException | RuntimeException ex) {
                                    LoggerConstants.DEFAULT_LOGGER.error("Encountered error when loading localization file: " + jar.getCanonicalPath(), ex);
                                }
                                // The sum is written whether or not loading succeeded. A jar that
                                // failed is therefore skipped next time unless its content changes
                                // or no non-default localized content exists.
                                File md5File = new File(jar.getCanonicalPath() + ".md5");
                                if (md5File.exists()) {
                                    md5File.delete();
                                }
                                try (BufferedWriter fileWriter = new BufferedWriter(new FileWriter(md5File))) {
                                    // Only the hash is written, with no line break, because the
                                    // reader takes just the first line. Queued entries always
                                    // carry a computed hash.
                                    fileWriter.write(l10nJar.getB());
                                }
                            }
                        }
                    }

                    // Auto-commit is turned off only for the merge, so the statements in
                    // updateLocalizationTables commit or roll back together.
                    conn.setAutoCommit(false);
                    updateLocalizationTables(stmt);
                    conn.commit();
                } catch (Exception e) {
                    LoggerConstants.DEFAULT_LOGGER.error("Caught exception loading localizable content: ", e);
                    conn.rollback();
                } finally {
                    // Auto-commit is restored so the DROP below runs on its own, on success or
                    // failure.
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
        // An aggregate with no GROUP BY yields exactly one row, so the else branch is not expected
        // to run.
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
        // A failed query counts as empty, which makes the next import ignore stored sums and
        // reload every jar.
        return true;
    }

    /**
     * This method creates the database table that stores imported localized content
     */
    private void createL10nImportTable(Statement stmt, String tempTableName) throws SQLException {
        StringBuilder createTableBuilder = new StringBuilder();
        // Dropping first replaces any table left behind by an interrupted earlier run.
        createTableBuilder.append("DROP TABLE IF EXISTS " + tempTableName + ";");
        createTableBuilder.append("CREATE TABLE ");
        createTableBuilder.append(tempTableName);
        createTableBuilder.append("(");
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
        // This resolves text keys to ids, matching id and field name case-insensitively. Rows with
        // no match keep NULL ids, and the later statements skip them through their language_id IS
        // NOT NULL filters.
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

        // Translations that already exist for the same language and resource string are
        // overwritten in place.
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

        // New ids are drawn from the sequence once into t_new_translations. Both the string insert
        // and the map insert then use the same id for each row.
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

        StringBuilder updateLocalizationMap = new StringBuilder();
        updateLocalizationMap.append("INSERT INTO languages_resource_localization_map");
        updateLocalizationMap.append("   SELECT language_id, resource_string_id, localized_resource_string_id");
        updateLocalizationMap.append("   FROM t_new_translations");
        stmt.execute(updateLocalizationMap.toString());

        StringBuilder dropTempTable = new StringBuilder();
        // SELECT INTO fails if the table already exists. The session table must be dropped so a
        // later run on the same session can create it again.
        dropTempTable.append("DROP TABLE t_new_translations");
        stmt.execute(dropTempTable.toString());
    }

    /**
     * Method to go through all registered localization jars and determine which are new or changed
     */
    private Multimap<String, Pair<File, String>> getL10nJars(IExtensionManager extensionManager, boolean ignoreMD5s) throws ExtensionException {
        String[] configValues = new String[] { "l10n-*.jar" };
        final PatternMatcher[] matchers = new PatternMatcher[configValues.length];
        for (int i = 0; i < configValues.length; i++) {
            matchers[i] = new PatternMatcher('?', '*', configValues[i], false);
        }
        // The set multimap collapses duplicate (file, md5) pairs under one extension name.
        final ImmutableSetMultimap.Builder<String, Pair<File, String>> l10nJars = new ImmutableSetMultimap.Builder<>();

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
                            // These are reset for each matcher, so a sum read for one pattern
                            // never carries over to another.
                            String existingMD5 = null;
                            String currentMD5 = null;
                            if (matcher.doesMatchPattern(name)) {
                                // When ignoreMD5s is true, existingMD5 stays null and the jar is
                                // always queued.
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
                                        currentMD5 = DigestUtils.md5Hex(fis);
                                    }
                                    // A jar is queued when there is no stored sum (missing file,
                                    // unreadable file, or empty first line) or when the stored sum
                                    // differs. The comparison is exact and case-sensitive.
                                    if (Strings.isNullOrEmpty(existingMD5) || !existingMD5.equals(currentMD5)) {
                                        l10nJars.put(pluginName, new Pair<>(file, currentMD5));
                                    }
                                } catch (Exception ex) {
                                    // A jar whose hash cannot be computed is never queued.
                                    LoggerConstants.DEFAULT_LOGGER.error("Can't calculate MD5 for: " + name, ex);
                                }
                            }
                        }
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
     * Returns every stored solution keyed by natural id. If two rows share a natural id, the later
     * row replaces the earlier one.
     */
    Map<SolutionNaturalID, SolutionRecord> loadSolutions(Connection conn) throws SQLException {
        try (Statement stmt = conn.createStatement()) {
            Map<SolutionNaturalID, SolutionRecord> map = new HashMap<>();
            try (ResultSet rs = stmt.executeQuery("SELECT solution_id, solution_nexid, checksum, fix, summary, additional_data FROM solutions")) {
                while (rs.next()) {
                    SolutionNaturalID naturalID = new SolutionNaturalID(rs.getString("solution_nexid"));
                    VulnerabilitySolution sol = m_solutionMgr.getSolution(naturalID);
                    String checksum = rs.getString("checksum");
                    int fix = rs.getInt("fix");
                    // getInt returns 0 for SQL NULL, so wasNull is the only way to tell NULL apart
                    // from a real 0. NULL becomes -1.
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
                    // The flag is set only when the manager knows the solution, a stored checksum
                    // exists, and the two checksums differ. An unknown solution or a NULL checksum
                    // is never marked for update.
                    boolean requiresUpdate = sol != null && checksum != null && !checksum.equals(sol.getChecksum());
                    SolutionRecord solRec = new SolutionRecord(new SolutionID(rs.getInt("solution_id")), naturalID, sol, fix, summary, additionalData, requiresUpdate);
                    map.put(solRec.m_solNexID, solRec);
                }
            }
            return map;
        }
    }

}
