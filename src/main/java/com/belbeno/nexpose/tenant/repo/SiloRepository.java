/*
 * Reads one summary row per silo from the data store through a named query and turns each row into
 * a SiloSummary. The public constructor binds the repository to a DataStoreManager and the query
 * resource file given to the base class. siloSummaries then runs the query while holding the
 * manager's lock and closes the result set before the lock is released.
 */
package com.belbeno.nexpose.tenant.repo;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.nsc.silo.SiloProfileID;
import com.belbeno.nex.nsc.silo.SiloRepositoryException;
import com.belbeno.nex.nsc.silo.SiloSummary;
import com.belbeno.nexpose.datastore.DataStoreException;
import com.belbeno.nexpose.datastore.DataStoreManager;
import com.belbeno.nexpose.repositories.BaseRepository;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@Deprecated
public class SiloRepository extends BaseRepository {
    /**
     * Package-private no-argument constructor that skips the DataStoreManager and query file setup
     * done by the other constructor.
     */
    SiloRepository() {
    }

    public SiloRepository(DataStoreManager dsm) throws DataStoreException {
        super(dsm, "silos.xml");
    }

    public Collection<SiloSummary> siloSummaries() throws SiloRepositoryException {
        List<SiloSummary> summaries = new ArrayList<>();

        try {
            // Locking the manager keeps other code that synchronizes on the same manager from
            // using it while the rows are read.
            synchronized (m_dsm) {
                ResultSet rs = getStatementFactory("q_siloSummaries").executeQuery(getConnection());
                try {
                    while (rs.next()) {
                        // Columns are read by position: silo id, a string, profile id, a string,
                        // then five integers in columns 5 to 9, so the query's column order must
                        // match this constructor call.
                        summaries.add(new SiloSummary(new SiloID(rs.getString(1)),
                                rs.getString(2),
                                new SiloProfileID(rs.getString(3)),
                                rs.getString(4),
                                rs.getInt(5),
                                rs.getInt(6),
                                rs.getInt(7),
                                rs.getInt(8),
                                rs.getInt(9)
                        ));
                    }
                } finally {
                    closeResultSet(rs, true);
                }
            }
        } catch (SQLException e) {
            // SQL failures, including those raised while reading or closing rows, reach callers
            // only as SiloRepositoryException.
            throw new SiloRepositoryException(e);
        }

        return summaries;
    }

}
