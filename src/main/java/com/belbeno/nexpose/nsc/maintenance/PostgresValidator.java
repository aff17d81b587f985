package com.belbeno.nexpose.nsc.maintenance;

import com.belbeno.db.postgres.Postgres;
import com.belbeno.nex.system.db.schema.upgrade.DBUpgradeVersion;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import static com.belbeno.log.LoggerConstants.DEFAULT_LOGGER;

/**
 * Ensures that a migrated Postgres database matches the original one.
 */
public class PostgresValidator {

    private final Connection m_connOld;
    private final Connection m_connNew;
    private final File m_root;
    private int m_schemaVersion;

    public PostgresValidator(Connection oldDB, Connection newDB, File root) {
        // root is not checked, but compareDBVersion resolves conf/db.properties under it.
        if (oldDB == null) {
            throw new IllegalArgumentException("Old Database connection cannot be null.");
        }
        if (newDB == null) {
            throw new IllegalArgumentException("New Database connection cannot be null.");
        }
        this.m_connOld = oldDB;
        this.m_connNew = newDB;
        this.m_root = root;
    }

    /**
     * Compares the schema version, the existence of each table and the table row counts
     * between the old and the new database.
     *
     * @return true, if the data is in good state.
     * @throws SQLException
     * @throws IOException
     */
    public boolean compareDB() throws SQLException, IOException {

        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            // Compare schema version
            if (!compareDBVersion()) {
                DEFAULT_LOGGER
                        .warn("Database schema does not have expected version: " + m_schemaVersion);
                return false;
            }

            rs = executeQuery("SELECT m.relname FROM pg_stat_user_tables m ORDER BY m.relname", m_connOld);
            // Matching is case-insensitive: both the new name and the old name are upper-cased.
            ps = m_connNew.prepareStatement("SELECT m.relname FROM pg_stat_user_tables m WHERE UPPER(m.relname) = ?");

            while (rs.next()) {
                String tableName = rs.getString("relname");
                // Check table existence in new database.
                ps.setString(1, tableName.toUpperCase());

                // Each lookup's result set is closed before the next table is checked.
                ResultSet entity = ps.executeQuery();
                try {
                    if (!entity.next()) {
                        DEFAULT_LOGGER.warn("Table " + tableName + " is missing in new database.");
                        // The comparison stops at the first missing table or count mismatch.
                        return false;
                    }
                } finally {
                    entity.close();
                }

                // Compare the table data count with the old database and new database.
                if (!compareTableCount(tableName)) {
                    DEFAULT_LOGGER.warn("Table data count comparison failed for: " + tableName);
                    return false;
                }
            }
            return true;
        } finally {
            close(rs);
        }
    }

    /**
     * Close the specified {@link ResultSet} and its associated statement.
     *
     * @param rs
     *          the resultset to be closed.
     */
    protected void close(ResultSet rs) {
        if (rs != null) {
            Statement stmt = null;
            try {
                // The statement is fetched only while the result set is still open, and before it
                // is closed, so the statement can still be released afterwards.
                if (!rs.isClosed()) {
                    stmt = rs.getStatement();
                }
                rs.close();
            } catch (SQLException e) {
                DEFAULT_LOGGER.error("Error closing the result set.", e);
            } finally {
                // Close the related associated statement as some of JDBC driver may not auto release
                // the statements.
                if (stmt != null) {
                    try {
                        stmt.close();
                    } catch (SQLException e) {
                        DEFAULT_LOGGER.error("Error closing the statement.", e);
                    }
                }
            }
        }
    }

    private ResultSet executeQuery(String query, Connection conn) throws SQLException {
        Statement statement = conn.createStatement();
        return statement.executeQuery(query);
    }

    private long getTableDataCount(String tableName, Connection conn) throws SQLException {

        // The table name comes from pg_stat_user_tables in the old database and is quoted as an identifier.
        String query = "SELECT COUNT(1) FROM " + Postgres.escapeName(tableName);
        // Stays -1 if COUNT returns no row. Two such results compare equal.
        long count = -1;
        ResultSet rs = null;
        try {
            rs = executeQuery(query, conn);
            if (rs.next()) {
                count = rs.getLong(1);
            }
        } finally {
            close(rs);
        }
        return count;
    }

    private boolean compareTableCount(String tableName) throws SQLException {
        long dataCount1 = getTableDataCount(tableName, m_connOld);
        long dataCount2 = getTableDataCount(tableName, m_connNew);
        if (dataCount1 == dataCount2) {
            return true;
        }
        return false;
    }

    private boolean compareDBVersion() throws SQLException, IOException {
        final File propsFile = new File(new File(m_root, "conf"), "db.properties");
        final DBUpgradeVersion dbVersion = new DBUpgradeVersion(propsFile);
        // The cast requires the ID in db.properties to be an Integer.
        this.m_schemaVersion = (Integer) dbVersion.getID();

        boolean result = false;
        final String query = "SELECT ver_no FROM nxp_dbver";
        ResultSet rs1 = null;
        ResultSet rs2 = null;
        boolean row1 = false;
        boolean row2 = false;
        try {
            rs1 = executeQuery(query, m_connOld);
            rs2 = executeQuery(query, m_connNew);
            // Short-circuit: when the old database has no version row, rs2.next() is never called
            // and row2 stays false, so the result is false.
            if ((row1 = rs1.next()) && (row2 = rs2.next())) {
                // Both databases must carry the schema version from db.properties.
                if (m_schemaVersion == rs1.getInt(1) && m_schemaVersion == rs2.getInt(1)) {
                    result = true;
                }
            }
        } finally {
            close(rs1);
            close(rs2);
        }
        return row1 && row2 && result;
    }

}
