package com.belbeno.nexpose.datastore;

import com.belbeno.db.postgres.ISchema;
import com.belbeno.db.postgres.Postgres;
import com.belbeno.log.LoggerConstants;
import com.belbeno.nex.system.db.PostgresDB;
import com.belbeno.nex.system.db.schema.Schema;
import com.belbeno.util.TimeUtils;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Class for reindexing a {@link PostgresDB}
 */
public class DBReindexer implements AutoCloseable {
	private PostgresDB m_db;
	private Connection m_conn;
	private Statement  m_stmt;

	/**
	 * The connection is not owned by this class; close() releases only the Statement.
	 */
	public DBReindexer(PostgresDB p_db, Connection p_conn) throws SQLException, IOException {
		m_db    = p_db;
		m_conn  = p_conn;
		m_stmt  = m_conn.createStatement();
	}

    /**
     * Reindexes all the indexes in the provided {@linkplain Schema}, except primary keys and indexes starting with
     * "SQL". A failed reindex is logged and rolled back.
     * @param p_schema {@linkplain Schema} to reindex
     * @throws SQLException If the schema or its tables and indexes cannot be read
     */
	public void reindex(Schema p_schema) throws SQLException {
		long start = System.currentTimeMillis();
        LoggerConstants.DEFAULT_LOGGER.info("Database reindex started for the schema '" + p_schema + "'...");

        // The search path is narrowed to p_schema so unqualified index names in REINDEX resolve
        // there. It is not restored afterwards.
        Postgres.setSearchPath(m_conn, new ISchema[]{p_schema});

		for (String table : m_db.getTableNames(m_conn, p_schema)) {
			for (String index : m_db.getIndexNames(m_conn, table)) {
				if (!index.endsWith("_pkey") && !index.startsWith("SQL")) {
					// Each index gets its own transaction, so a failure is logged and rolled back
					// and the loop moves on. The finally commit runs after a rollback too.
					m_conn.setAutoCommit(false);
					try {
						String reindex = "REINDEX INDEX " + index;
						LoggerConstants.DEFAULT_LOGGER.info("Reindexing " + p_schema + "." + index);
						m_stmt.executeUpdate(reindex);
					} catch (SQLException ex) {
                        LoggerConstants.DEFAULT_LOGGER.error("Error while reindexing " + p_schema + "." + index);
						m_conn.rollback();
					} finally {
						m_conn.commit();
						m_conn.setAutoCommit(true);
					}
				} else {
                    LoggerConstants.DEFAULT_LOGGER.debug("Reindexing of " + p_schema + "." + index + " ignored.");
				}
			}
		}

		// The duration is truncated to whole seconds: 2999 ms reports as 2.
		long duration = (System.currentTimeMillis() - start) / 1000;
        LoggerConstants.DEFAULT_LOGGER.info("Database reindex completed for '" + p_schema + "' schema in "
                + TimeUtils.hms(duration));
	}

	/**
	 * Frees up resources used by the reindexer.
	 */
	@Override
	public void close() {
		if (m_stmt != null) {
			try {
				m_stmt.close();
			} catch (Throwable e) {
                LoggerConstants.DEFAULT_LOGGER.error("Failed to free SQL resources.", e);
			}
			m_stmt = null;
		}
	}
}
