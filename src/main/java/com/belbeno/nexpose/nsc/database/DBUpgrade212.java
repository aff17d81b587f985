/*
 * Silo upgrade 212 checks information_schema to see whether the given silo's schema has the
 * benchmark_uid column on silo_cp_benchmark. If the column is missing, it runs silo upgrades 209,
 * 210 and 211 again on the same connection. For each version, the shared DBUpgrader first applies
 * the schema change. The SchemaProvider is then asked for that version's silo alter script, and
 * privileges are set from it when a script exists. Every failure, checked or unchecked, reaches
 * the caller as a DBUpgradeException.
 */
package com.belbeno.nexpose.nsc.database;

import com.belbeno.contracts.Contracts;
import com.belbeno.db.postgres.ISchema;
import com.belbeno.db.postgres.SearchPath;
import com.belbeno.logging.LogContext;
import com.belbeno.nex.system.db.schema.Schema;
import com.belbeno.nex.system.db.schema.SchemaProvider;
import com.belbeno.nex.system.db.schema.SchemaType;
import com.belbeno.nex.system.db.schema.SiloSchema;
import com.belbeno.nex.system.db.schema.upgrade.DBUpgradeException;
import com.belbeno.nex.system.db.schema.upgrade.DBUpgradeVersion;
import com.belbeno.nex.system.db.schema.upgrade.DBUpgrader;
import com.belbeno.nex.system.db.schema.upgrade.IDBSiloUpgrade;

import java.io.Reader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Attempts to apply previously unapplied DB upgrades if necessary.
 *
 * What will this upgrade do?
 * --------------------------
 * 1. Check whether the benchmark_uid column of the silo_cp_benchmark table exists in the silo schema
 * 2. In the event the column is not found, the upgrades 209, 210 and 211 will be applied
 *
 * Safety
 * ------
 * The above logic will apply upgrades only on silos where the column is missing.
 */
public class DBUpgrade212 implements IDBSiloUpgrade
{

    private static final Logger LOGGER = LoggerFactory.getLogger(DBUpgrade212.class);
    /**
     * Set once in the constructor after a non-null check, and used for both the schema step and
     * the privilege step of each re-run version.
     */
    private DBUpgrader m_upgrader;
    private SchemaProvider m_schemaProvider;
        
    public DBUpgrade212(DBUpgrader upgrader, SchemaProvider provider)
    {
        this.m_upgrader = Contracts.nonNullValue(upgrader, "upgrader");
        this.m_schemaProvider = Contracts.nonNullValue(provider, "schema provider");
    }
    
    @Override
    public DBUpgradeVersion getVersion()
    {
        return new DBUpgradeVersion(212);
    }
    
    @Override
    public void upgrade(Connection con, SiloSchema silo) throws DBUpgradeException
    {
        try(Statement statement = con.createStatement()){
            // Built once with the silo schema first, then global and admin, and shared by every
            // re-run upgrade and privilege call below.
            SearchPath searchPath = new SearchPath((ISchema)silo, Schema.GLOBAL_SCHEMA, Schema.ADMIN_SCHEMA);
            // Despite the name, true means the column is absent. It starts true, so if the query
            // returns no row the upgrades are re-run.
            boolean siloTableDidNotExist = true;
            
            try(PreparedStatement query = con.prepareStatement("SELECT EXISTS ("+
                    "    SELECT *" + 
                    "    FROM information_schema.columns" + 
                    "     WHERE table_schema = ? AND table_name = 'silo_cp_benchmark' AND column_name = 'benchmark_uid'" +
                    " ) AS exists"))
            {
                // The silo name binds table_schema, so the check only looks at this silo's own
                // schema.
                query.setString(1, silo.getName());
                try(ResultSet rs = query.executeQuery()) {
                    if(rs.next()){
                        // EXISTS yields true when the column is present, which sets the flag to
                        // false and skips all re-applied upgrades.
                        siloTableDidNotExist = !rs.getBoolean("exists");
                    }
                }
            }
            
            if(siloTableDidNotExist){
                LOGGER.info("Detected previously unapplied DB upgrade for silo {}. Attempting to apply DB upgrades 209 to 211.", silo.getID());
                // Inclusive bounds, so exactly three versions run in ascending order: 209, 210,
                // 211.
                for(int upgradeV = 209; upgradeV <= 211; upgradeV++) {
                    m_upgrader.upgradeSchema(con, statement, upgradeV, silo, searchPath, LogContext.context("Schema", silo));
                    
                    // A null reader means that version has no silo alter script;
                    // try-with-resources accepts null and closes a non-null reader after the
                    // privilege step.
                    try(Reader schemaUpgradeSpecific = m_schemaProvider.getSchemaAlter(SchemaType.SILO, upgradeV)) {
                        if (schemaUpgradeSpecific != null) {
                            m_upgrader.setSiloSchemaPrivilege(silo, schemaUpgradeSpecific, con, searchPath);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Also catches exceptions from closing the reader or statement, so callers only ever
            // see DBUpgradeException.
            throw new DBUpgradeException(e);
        }
    }

}
