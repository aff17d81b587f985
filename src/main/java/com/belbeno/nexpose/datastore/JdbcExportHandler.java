/*
 * Creates or upgrades a set of nxp_ tables over one JDBC connection, then writes scan data into
 * them through statements prepared once and reused on every call. The constructor reads the
 * database product and its reported column types, builds DDL from a type map keyed by JDBC type
 * code, creates any table that is absent, and prepares every insert, update and lookup statement.
 * Reference data such as vendors, families, services, software, policies and vulnerabilities goes
 * through start, export and finish calls: start loads stored rows by natural value, export inserts
 * only unseen values, and finish maps the caller's IDs to database IDs that later node and
 * endpoint exports translate through. Scan-scoped IDs are merged with a console offset that
 * exportNSC computes, so exportNSC must come first, and the shared key buffer and maps mean calls
 * on one instance must not overlap.
 */
package com.belbeno.nexpose.datastore;

import com.belbeno.log.LoggerConstants;
import com.belbeno.net.IAddress;
import com.belbeno.util.IntValueMap;
import com.belbeno.util.ObjectUtils;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A datastore export handler implementation that produces
 * a relational schema from NeXpose data. This class not
 * only handles the insertion of data, but also verifies part
 * of the schema layout. All required tables are
 * created automatically as and when they are needed.
 * 
 * <p>The conversion from NeXpose data types to JDBC
 * datatypes that this class performs is based on the type
 * information reported by the database, with fall-backs for
 * some known database products.</p>
 * 
 */
public class JdbcExportHandler implements IDataStoreExportHandler
{
        // JDBC connection to use.
        private final Connection m_conn;

        // Identity offset bases
        private int m_iNscID;
        /**
         * The same console number shifted into bits 56 to 63 of a long, where m_iNscID holds it in
         * bits 24 to 31 of an int. Both stay zero until exportNSC runs, so any ID exported before
         * that call carries no console bits and would collide with IDs from the first console.
         */
        private long m_lNscID;

        // Prepared statements for insertion and retrieval
        private PreparedStatement m_getNSC;
        /**
         * Every statement below is prepared once in initExportStatements and reused for each call.
         * JDBC keeps a bound parameter value until it is set again, so each export method binds
         * every placeholder before executing, including explicit setNull calls for absent values.
         */
        private PreparedStatement m_expNSC;
        private PreparedStatement m_expVendor;
        private PreparedStatement m_expFamily;
        private PreparedStatement m_expDevType;
        private PreparedStatement m_expArch;
        private PreparedStatement m_expOS;
        private PreparedStatement m_expSvc;
        private PreparedStatement m_expSvcFp;
        private PreparedStatement m_expSWClass;
        private PreparedStatement m_expSW;
        private PreparedStatement m_expFpSrc;
        private PreparedStatement m_expPol;
        private PreparedStatement m_expPolElem;
        private PreparedStatement m_expVulnDef;
        private PreparedStatement m_expRefDef;
        private PreparedStatement m_expVulnRef;
        /**
         * Sites and site devices use a get query plus an exp (insert) or upd (update) statement,
         * so repeated exports replace values instead of adding rows; the synopsis pairs choose
         * between insert and update through a COUNT query built in the export method.
         */
        private PreparedStatement m_getSite;
        private PreparedStatement m_expSite;
        private PreparedStatement m_updSite;
        private PreparedStatement m_expSiteSyn;
        private PreparedStatement m_updSiteSyn;
        private PreparedStatement m_getSiteDev;
        private PreparedStatement m_expSiteDev;
        private PreparedStatement m_updSiteDev;
        private PreparedStatement m_expDevSyn;
        private PreparedStatement m_updDevSyn;
        private PreparedStatement m_getScanCfg;
        private PreparedStatement m_expScanCfg;
        /**
         * Only hasScan executes this; it reports whether a scan row exists under the
         * console-merged ID.
         */
        private PreparedStatement m_hasScan;
        private PreparedStatement m_expScan;
        private PreparedStatement m_expScanSynopsis;
        private PreparedStatement m_expNode;
        private PreparedStatement m_expDevNode;
        private PreparedStatement m_expNodeSyn;
        private PreparedStatement m_expNodeIP;
        private PreparedStatement m_expNodeMac;
        private PreparedStatement m_expNodeName;
        private PreparedStatement m_expNodeOS;
        private PreparedStatement m_expNodeSW;
        private PreparedStatement m_expNodeUser;
        private PreparedStatement m_expNodeUserAttr;
        private PreparedStatement m_expNodeGroup;
        private PreparedStatement m_expNodeGroupAttr;
        private PreparedStatement m_expNodeGroupMem;
        private PreparedStatement m_expNodeFile;
        private PreparedStatement m_expNodeFileAttr;
        private PreparedStatement m_expNodeDb;
        private PreparedStatement m_expNodePol;
        private PreparedStatement m_expNodeVTest;
        private PreparedStatement m_expNodeEp;
        private PreparedStatement m_expEpFP;
        private PreparedStatement m_expEpCfg;
        private PreparedStatement m_expEpVTest;
        private PreparedStatement m_expEpWeb;
        private PreparedStatement m_expEpUser;
        private PreparedStatement m_expEpUserAttr;
        private PreparedStatement m_expEpGroup;
        private PreparedStatement m_expEpGroupAttr;
        private PreparedStatement m_expEpGroupMem;
        private PreparedStatement m_expEpDb;

        // NeXpose IDs to sequential IDs for the database
        private final IntValueMap m_vendorMap;
        /**
         * Like m_vendorMap above, each of these maps holds two kinds of key side by side: a
         * natural value (name, description or composite key string) loaded by a start call or set
         * by an export call, and, after the matching finish call, the caller's numeric ID pointing
         * at the database-assigned ID. The finish methods treat a lookup result of -1 as absent.
         */
        private final IntValueMap m_familyMap;
        private final IntValueMap m_devClassMap;
        private final IntValueMap m_archMap;
        private final IntValueMap m_svcMap;
        private final IntValueMap m_svcFpMap;
        private final IntValueMap m_swClassMap;
        private final IntValueMap m_swMap;
        private final IntValueMap m_fpSrcMap;
        private final IntValueMap m_polMap;
        private final IntValueMap m_polElemMap;
        private final IntValueMap m_vulnMap;
        private final IntValueMap m_refDefMap;
        /**
         * Local vulnerability ID to the local reference IDs already linked in nxp_vulnrefs;
         * startVulnRefExport fills it from the table and finishVulnRefExport empties it, so it
         * only lives for one reference export pass.
         */
        private final Map<Integer, List<Integer>> m_vulnRefMap;

        // OS-OS relationships as a map of key => primary
        private final Map<String, Integer> m_osMapKeyToLocalID;
        /**
         * Composite OS key to every caller OS ID that exportOS reported for it; several caller IDs
         * can share one key and therefore one stored row. The key-to-local map above holds null
         * for keys inserted during the current pass until finishOSExport reads the generated os_id
         * back.
         */
        private final Map<String, Set<Integer>> m_osMapKeyToNeXposeIDs;
        /**
         * Caller OS ID to stored os_id, filled only by finishOSExport; getLocalOSID reads it, so
         * an OS lookup made before that finish returns -1.
         */
        private final Map<Integer, Integer> m_osMapNeXposeIDToLocalID;

        // Shared temporary buffer
        private final StringBuilder m_tmpBuf;

        // Database variants
        private boolean m_isSybase = false;
        /**
         * At most one of these flags can become true, since each compares the same product name
         * with a different literal; when metadata is unavailable all stay false and the generic
         * code paths apply.
         */
        private boolean m_isMSSql = false;
        private boolean m_isMySQL = false;
        private boolean m_isOracle = false;
        /**
         * Product name as the driver reported it, the empty string when it reported null, and null
         * when metadata could not be read at all.
         */
        private String m_dbmsType;

        // Schema level for this class.
        private static final int SCHEMA_VERSION = 2;

        /**
         * Constructs a datastore export handler.
         * 
         * @param conn the JDBC connection to use.
         * @throws SQLException if the schema cannot be verified or
         *  the creation of the prepared statements fails. 
         */
        public JdbcExportHandler(Connection conn) throws SQLException
        {
                // The connection is kept for the handler's lifetime; no method here commits or
                // closes it, so transaction handling and closing stay with whoever supplied it.
                m_conn = conn;
                m_vendorMap = new IntValueMap();
                m_familyMap = new IntValueMap();
                m_devClassMap = new IntValueMap();
                m_archMap = new IntValueMap();
                m_osMapKeyToLocalID = new HashMap<String, Integer>();
                m_osMapKeyToNeXposeIDs = new HashMap<String, Set<Integer>>();
                m_osMapNeXposeIDToLocalID = new HashMap<Integer, Integer>();
                m_svcMap = new IntValueMap();
                m_svcFpMap = new IntValueMap();
                m_swClassMap = new IntValueMap();
                m_swMap = new IntValueMap();
                m_fpSrcMap = new IntValueMap();
                m_polMap = new IntValueMap();
                m_polElemMap = new IntValueMap();
                m_vulnMap = new IntValueMap();
                m_refDefMap = new IntValueMap();
                m_vulnRefMap = new HashMap<Integer, List<Integer>>();

                // The buffer starts with room for 8192 characters and grows on demand; it is
                // shared by DDL building, key building and reference keys, and every user resets
                // its length first.
                m_tmpBuf = new StringBuilder(8 * 1024);

                // Order matters: the schema step creates the tables that the prepared statements
                // name, and a failure in either call propagates out of the constructor, leaving no
                // usable handler.
                verifyExportLayout();
                initExportStatements();
        }

        /**
         * Verifies that the datastore schema is correct
         * as per the specification of this class. Any required
         * tables that are missing will be created automatically.
         * 
         * @throws SQLException if a table cannot be checked or created.
         */
        private void verifyExportLayout() throws SQLException
        {
                // Keys are the JDBC type code as decimal text, prefixed with "A" for the
                // auto-increment form; values are SQL type names pasted into DDL. Example:
                // Types.INTEGER is 4, so its plain type sits under "4" and its identity type under
                // "A4".
                Map<String, String> typeMap = new HashMap<String, String>();
                // Used when metadata is unavailable; the value only affects the prefix length of
                // the MySQL file-name index created much further down.
                int iMaxIndexLen = 256;

                // Any SQLException while reading metadata is swallowed, leaving the flags false
                // and the type map with whatever was read so far, so adjustTypeMap and the later
                // steps fall back to defaults instead of failing.
                try
                {
                        // Gather some information about the database
                        DatabaseMetaData mdata = m_conn.getMetaData();
                        if (mdata != null)
                        {
                                // Limit index lengths to the value as reported
                                iMaxIndexLen = mdata.getMaxIndexLength();
                                m_dbmsType = mdata.getDatabaseProductName();
                                // A null product name becomes the empty string so the
                                // equalsIgnoreCase comparisons below cannot throw.
                                if (m_dbmsType == null)
                                        m_dbmsType = "";

                                // Get the subtype (we'll need it)
                                m_isSybase = m_dbmsType.equalsIgnoreCase("sql server");
                                // The full string "microsoft sql server" selects the SQL Server
                                // path, while the shorter "sql server" sets the Sybase flag; both
                                // are compared case-insensitively against the reported name.
                                m_isMSSql = m_dbmsType.equalsIgnoreCase("microsoft sql server");
                                m_isMySQL = m_dbmsType.equalsIgnoreCase("mysql");
                                m_isOracle = m_dbmsType.equalsIgnoreCase("Oracle");

                                // Create a map of all the types supported as reported
                                // by the database metadata (skipped for Microsoft SQL Server).
                                if (!m_isMSSql)
                                {
                                        // Skipped for SQL Server, so its map stays empty and
                                        // adjustTypeMap supplies the whole set. In getTypeInfo
                                        // rows, column 1 is TYPE_NAME, column 2 DATA_TYPE and
                                        // column 12 AUTO_INCREMENT, per the JDBC metadata layout.
                                        ResultSet rs = mdata.getTypeInfo();
                                        if (rs != null)
                                        {
                                                while (rs.next())
                                                {
                                                        String typeName = rs.getString(1);
                                                        // Several rows can report the same JDBC code; each
                                                        // put replaces the previous entry, so the last row
                                                        // returned for a code decides the name used in DDL.
                                                        addTypeToMap(typeMap, rs.getShort(2), rs.getBoolean(12), typeName);
                                                }

                                                rs.close();
                                        }
                                }
                        }
                } catch (SQLException e)
                {
                        // ignore
                }

                // Add some meaningful 'defaults' to any
                // empty typemaps. And any special ones.
                adjustTypeMap(typeMap);

                // One Statement serves every existence probe, DDL command and index below; the
                // finally block closes it whether the method ends normally or by exception.
                Statement s = null;
                try
                {
                        // Create a local statement for use
                        s = m_conn.createStatement();

                        // Do we need to create tables with auto-increment column names?
                        String ai_int = getBestType(typeMap, Types.INTEGER, true);
                        // Identity types for generated keys: ai_int is used for INTEGER keys and
                        // ai_long for BIGINT keys such as os_id, svcfp_id, swclass_id and sw_id.
                        String ai_long = getBestType(typeMap, Types.BIGINT, true);
                        boolean isOracleAutoIncrement = false;
                        // The branch is decided by ai_int alone. On Oracle both key types become
                        // plain NUMBER columns, and createOracleSequence adds a sequence and
                        // trigger after each such table so inserts that omit the key still get
                        // one.
                        if (ai_int == null)
                        {
                                // Oracle only supports auto-increment columns with sequences
                                if (m_isOracle)
                                {
                                        // This flag is what later blocks test before calling
                                        // createOracleSequence, so it is true only when the
                                        // identity types came from this fallback.
                                        isOracleAutoIncrement = true;
                                        ai_int = "NUMBER(10)";
                                        ai_long = "NUMBER(19)";
                                } else
                                {
                                        // Any other database without an INTEGER identity type
                                        // stops construction here; the finally block still closes
                                        // the statement.
                                        throw new SQLException("Identity columns are not supported.");
                                }
                        }

                        // Retrieve the existing schema level, if any
                        int schemaver = SCHEMA_VERSION;
                        // The default of 1 survives when nxp_dbver exists but holds no row, so the
                        // upgrade branches run for tables that already exist and the version row
                        // is inserted at the end.
                        int curschemaver = 1;

                        // A missing version table is taken as a new database: it is created and
                        // stamped with SCHEMA_VERSION, so the read below returns 2 and no upgrade
                        // branch runs for tables created in this pass.
                        if (!tableExists(s, "nxp_dbver"))
                        {
                                m_tmpBuf.setLength(0);
                                m_tmpBuf.append("CREATE TABLE nxp_dbver (ver_no ");
                                m_tmpBuf.append(getBestType(typeMap, Types.INTEGER, false));
                                m_tmpBuf.append(")");
                                logAndExecuteUpdate(s, m_tmpBuf.toString());
                                // The version number is concatenated into the SQL text; it is an
                                // int constant, so only digits are added.
                                logAndExecuteUpdate(s, "INSERT INTO nxp_dbver (ver_no) VALUES (" + schemaver + ")");
                        }

                        // Only the first row is read; curschemaver then decides whether the
                        // upgrade branches after existing tables run.
                        ResultSet rs = s.executeQuery("SELECT ver_no FROM nxp_dbver");
                        if (rs.next())
                        {
                                // We have an existing schema to maybe deal with.
                                curschemaver = rs.getInt(1);
                        }

                        // Prod vendors
                        if (!tableExists(s, "nxp_prodvendor"))
                        {
                                // Each table follows one pattern: build CREATE TABLE in m_tmpBuf,
                                // execute it, add indexes, and on Oracle add the key sequence and
                                // trigger. A table that already exists is left as it is, so column
                                // or index changes made here reach only new databases unless an
                                // upgrade branch applies them.
                                m_tmpBuf.setLength(0);
                                m_tmpBuf.append("CREATE TABLE nxp_prodvendor (vend_id ");
                                m_tmpBuf.append(ai_int);
                                m_tmpBuf.append(", name ");
                                m_tmpBuf.append(getBestType(typeMap, Types.VARCHAR, false));
                                // VARCHAR entries in the map hold only the type name, so each
                                // caller appends its length; with the generic defaults this
                                // produces "CHAR VARYING(512)".
                                m_tmpBuf.append("(512), PRIMARY KEY (vend_id))");

                                logAndExecuteUpdate(s, m_tmpBuf.toString());
                                // Indexes are created only in the same step as their table, so a
                                // table that existed before keeps whatever indexes it already had.
                                logAndExecuteUpdate(s, "CREATE INDEX ix_pvend_nm ON nxp_prodvendor (name)");

                                // Runs after the index so the table exists when the trigger
                                // referencing it is created.
                                if (isOracleAutoIncrement)
                                        createOracleSequence(m_tmpBuf, s, "nxp_prodvendor", "vend_id");
                        }

                        // Prod families
                        if (!tableExists(s, "nxp_prodfamily"))
                        {
                                // Same layout as the vendor table: a generated key and a
                                // 512-character name, indexed for the name lookups the start and
                                // finish calls rely on.
                                m_tmpBuf.setLength(0);
                                m_tmpBuf.append("CREATE TABLE nxp_prodfamily (fam_id ");
                                m_tmpBuf.append(ai_int);
                                m_tmpBuf.append(", name ");
                                m_tmpBuf.append(getBestType(typeMap, Types.VARCHAR, false));
                                m_tmpBuf.append("(512), PRIMARY KEY (fam_id))");

                                logAndExecuteUpdate(s, m_tmpBuf.toString());
                                logAndExecuteUpdate(s, "CREATE INDEX ix_pfam_nm ON nxp_prodfamily (name)");

                                if (isOracleAutoIncrement)
                                        createOracleSequence(m_tmpBuf, s, "nxp_prodfamily", "fam_id");
                        }

                        // Device types
                        if (!tableExists(s, "nxp_dev"))
                        {
                                // The description uses the long text type rather than
                                // VARCHAR(512), and riskfactor holds the value exportDeviceType
                                // writes on the first insert of a description.
                                m_tmpBuf.setLength(0);
                                m_tmpBuf.append("CREATE TABLE nxp_dev (dtype_id ");
                                m_tmpBuf.append(ai_int);
                                m_tmpBuf.append(", description ");
                                m_tmpBuf.append(getTextFieldEquivalent(typeMap, false));
                                m_tmpBuf.append(", riskfactor ");
                                // REAL columns hold the float risk values; exports write NULL for
                                // NaN where they check for it.
                                m_tmpBuf.append(getBestType(typeMap, Types.REAL, false));
                                m_tmpBuf.append(", PRIMARY KEY (dtype_id))");

                                logAndExecuteUpdate(s, m_tmpBuf.toString());
                                logAndExecuteUpdate(s, "CREATE INDEX ix_dev_idrf ON nxp_dev (dtype_id, riskfactor)");

                                if (isOracleAutoIncrement)
                                        createOracleSequence(m_tmpBuf, s, "nxp_dev", "dtype_id");
                        }

                        // System arch
                        if (!tableExists(s, "nxp_sysarch"))
                        {
                                m_tmpBuf.setLength(0);
                                m_tmpBuf.append("CREATE TABLE nxp_sysarch (arch_id ");
                                m_tmpBuf.append(ai_int);
                                m_tmpBuf.append(", description ");
                                m_tmpBuf.append(getBestType(typeMap, Types.VARCHAR, false));
                                m_tmpBuf.append("(512), PRIMARY KEY (arch_id))");

                                logAndExecuteUpdate(s, m_tmpBuf.toString());
                                logAndExecuteUpdate(s, "CREATE INDEX ix_sysarch_desc ON nxp_sysarch (description)");

                                if (isOracleAutoIncrement)
                                        createOracleSequence(m_tmpBuf, s, "nxp_sysarch", "arch_id");
                        }

                        // Operating Systems
                        if (!tableExists(s, "nxp_os"))
                        {
                                m_tmpBuf.setLength(0);
                                // os_id uses the BIGINT identity type while the four reference
                                // columns are plain INTEGER; startOSExport and finishOSExport read
                                // os_id with getLong and narrow it to int for the maps.
                                m_tmpBuf.append("CREATE TABLE nxp_os (os_id ");
                                m_tmpBuf.append(ai_long);
                                m_tmpBuf.append(", vend_id ");
                                m_tmpBuf.append(getBestType(typeMap, Types.INTEGER, false));
                                m_tmpBuf.append(", fam_id ");
                                m_tmpBuf.append(getBestType(typeMap, Types.INTEGER, false));
                                m_tmpBuf.append(", dtype_id ");
                                m_tmpBuf.append(getBestType(typeMap, Types.INTEGER, false));
                                m_tmpBuf.append(", arch_id ");
                                m_tmpBuf.append(getBestType(typeMap, Types.INTEGER, false));
                                m_tmpBuf.append(", product ");
                                m_tmpBuf.append(getBestType(typeMap, Types.VARCHAR, false));
                                m_tmpBuf.append("(512), version ");
                                m_tmpBuf.append(getBestType(typeMap, Types.VARCHAR, false));
                                m_tmpBuf.append("(512), PRIMARY KEY (os_id))");

                                logAndExecuteUpdate(s, m_tmpBuf.toString());
                                // One index per reference column plus product, covering each
                                // column the OS key is built from except version and the IDs'
                                // combined form.
                                logAndExecuteUpdate(s, "CREATE INDEX ix_os_vendor ON nxp_os (vend_id)");
                                logAndExecuteUpdate(s, "CREATE INDEX ix_os_family ON nxp_os (fam_id)");
                                logAndExecuteUpdate(s, "CREATE INDEX ix_os_dtype ON nxp_os (dtype_id)");
                                logAndExecuteUpdate(s, "CREATE INDEX ix_os_arch ON nxp_os (arch_id)");
                                logAndExecuteUpdate(s, "CREATE INDEX ix_os_prod ON nxp_os (product)");

                                if (isOracleAutoIncrement)
                                        createOracleSequence(m_tmpBuf, s, "nxp_os", "os_id");
                        }

                        // Services
                        if (!tableExists(s, "nxp_svc"))
                        {
                                m_tmpBuf.setLength(0);
                                // Service names are limited to 512 characters; a null name is
                                // stored as the placeholder "<unknown>" by exportSvc.
                                m_tmpBuf.append("CREATE TABLE nxp_svc (svc_id ");
                                m_tmpBuf.append(ai_int);
                                m_tmpBuf.append(", svc_name ");
                                m_tmpBuf.append(getBestType(typeMap, Types.VARCHAR, false));
                                m_tmpBuf.append("(512), riskweight ");
                                // riskweight receives NULL when exportSvc is given NaN, otherwise
                                // the float as passed.
                                m_tmpBuf.append(getBestType(typeMap, Types.REAL, false));
                                m_tmpBuf.append(", PRIMARY KEY (svc_id))");

                                logAndExecuteUpdate(s, m_tmpBuf.toString());
                                logAndExecuteUpdate(s, "CREATE INDEX ix_svc_name ON nxp_svc (svc_name)");
                                logAndExecuteUpdate(s, "CREATE INDEX ix_svc_idname ON nxp_svc (svc_id, svc_name)");
                                logAndExecuteUpdate(s, "CREATE INDEX ix_svc_idrw ON nxp_svc (svc_id, riskweight)");

                                if (isOracleAutoIncrement)
                                        createOracleSequence(m_tmpBuf, s, "nxp_svc", "svc_id");
                        }

                        // Service fingerprints
                        if (!tableExists(s, "nxp_svc_fp"))
                        {
                                m_tmpBuf.setLength(0);
                                m_tmpBuf.append("CREATE TABLE nxp_svc_fp (svcfp_id ");
                                // Fingerprint keys are BIGINT identities; nxp_ep_fp.svcfp_id,
                                // written by exportEpFP, refers to these values.
                                m_tmpBuf.append(ai_long);
                                m_tmpBuf.append(", svc_id ");
                                m_tmpBuf.append(getBestType(typeMap, Types.INTEGER, false));
                                m_tmpBuf.append(", vend_id ");
                                m_tmpBuf.append(getBestType(typeMap, Types.INTEGER, false));
                                m_tmpBuf.append(", fam_id ");
                                m_tmpBuf.append(getBestType(typeMap, Types.INTEGER, false));
                                m_tmpBuf.append(", product ");
                                m_tmpBuf.append(getBestType(typeMap, Types.VARCHAR, false));
                                m_tmpBuf.append("(512), version ");
                                m_tmpBuf.append(getBestType(typeMap, Types.VARCHAR, false));
                                m_tmpBuf.append("(512), PRIMARY KEY (svcfp_id))");

                                logAndExecuteUpdate(s, m_tmpBuf.toString());
                                logAndExecuteUpdate(s, "CREATE INDEX ix_sfp_vendor ON nxp_svc_fp (vend_id)");
                                logAndExecuteUpdate(s, "CREATE INDEX ix_sfp_prod ON nxp_svc_fp (product)");
                                logAndExecuteUpdate(s, "CREATE INDEX ix_sfp_svc ON nxp_svc_fp (svc_id)");

                                if (isOracleAutoIncrement)
                                        createOracleSequence(m_tmpBuf, s, "nxp_svc_fp", "svcfp_id");
                        }

                        // Software classes
                        if (!tableExists(s, "nxp_swclass"))
                        {
                                m_tmpBuf.setLength(0);
                                m_tmpBuf.append("CREATE TABLE nxp_swclass (swclass_id ");
                                // swclass_id is generated with the BIGINT identity type, while
                                // nxp_sw.swclass_id is declared INTEGER and the class map reads
                                // the key back with getInt.
                                m_tmpBuf.append(ai_long);
                                m_tmpBuf.append(", description ");
                                m_tmpBuf.append(getBestType(typeMap, Types.VARCHAR, false));
                                m_tmpBuf.append("(512), PRIMARY KEY (swclass_id))");

                                logAndExecuteUpdate(s, m_tmpBuf.toString());
                                logAndExecuteUpdate(s, "CREATE INDEX ix_swc_desc ON nxp_swclass (description)");

                                if (isOracleAutoIncrement)
                                        createOracleSequence(m_tmpBuf, s, "nxp_swclass", "swclass_id");
                        }

                        // Software
                        if (!tableExists(s, "nxp_sw"))
                        {
                                m_tmpBuf.setLength(0);
                                m_tmpBuf.append("CREATE TABLE nxp_sw (sw_id ");
                                m_tmpBuf.append(ai_long);
                                m_tmpBuf.append(", vend_id ");
                                m_tmpBuf.append(getBestType(typeMap, Types.INTEGER, false));
                                m_tmpBuf.append(", fam_id ");
                                m_tmpBuf.append(getBestType(typeMap, Types.INTEGER, false));
                                m_tmpBuf.append(", swclass_id ");
                                m_tmpBuf.append(getBestType(typeMap, Types.INTEGER, false));
                                m_tmpBuf.append(", product ");
                                // Software product and version use the long text type, whereas OS
                                // and service fingerprint rows limit them to VARCHAR(512).
                                m_tmpBuf.append(getTextFieldEquivalent(typeMap, false));
                                m_tmpBuf.append(", version ");
                                m_tmpBuf.append(getTextFieldEquivalent(typeMap, false));
                                m_tmpBuf.append(", PRIMARY KEY (sw_id))");

                                logAndExecuteUpdate(s, m_tmpBuf.toString());
                                logAndExecuteUpdate(s, "CREATE INDEX ix_sw_vendor ON nxp_sw (vend_id)");
                                logAndExecuteUpdate(s, "CREATE INDEX ix_sw_family ON nxp_sw (fam_id)");
                                logAndExecuteUpdate(s, "CREATE INDEX ix_sw_class ON nxp_sw (swclass_id)");

                                // Oracle needs to have this too.
                                if (isOracleAutoIncrement)
                                        createOracleSequence(m_tmpBuf, s, "nxp_sw", "sw_id");
                        }

                        // Fingerprint sources
                        if (!tableExists(s, "nxp_fp_src"))
                        {
                                m_tmpBuf.setLength(0);
                                // fpsrc_id is the local ID that exportNodeOS and exportNodeSW
                                // write after translating the caller's source ID.
                                m_tmpBuf.append("CREATE TABLE nxp_fp_src (fpsrc_id ");
                                m_tmpBuf.append(ai_int);
                                m_tmpBuf.append(", source ");
                                m_tmpBuf.append(getTextFieldEquivalent(typeMap, false));
                                m_tmpBuf.append(", PRIMARY KEY (fpsrc_id))");

                                logAndExecuteUpdate(s, m_tmpBuf.toString());

                                // Oracle needs to have this too.
                                if (isOracleAutoIncrement)
                                        createOracleSequence(m_tmpBuf, s, "nxp_fp_src", "fpsrc_id");
                        }

                        // Policies
                        if (!tableExists(s, "nxp_policy"))
                        {
                                m_tmpBuf.setLength(0);
                                m_tmpBuf.append("CREATE TABLE nxp_policy (pol_id ");
                                m_tmpBuf.append(ai_int);
                                m_tmpBuf.append(", pol_class ");
                                m_tmpBuf.append(getBestType(typeMap, Types.VARCHAR, false));
                                m_tmpBuf.append("(512), pol_name ");
                                m_tmpBuf.append(getBestType(typeMap, Types.VARCHAR, false));
                                m_tmpBuf.append("(512), pol_desc ");
                                m_tmpBuf.append(getBestType(typeMap, Types.VARCHAR, false));
                                m_tmpBuf.append("(512), PRIMARY KEY (pol_id))");

                                logAndExecuteUpdate(s, m_tmpBuf.toString());

                                // MySQL receives two single-column indexes; every other database
                                // gets one unique index on the class and name pair, which makes
                                // the database itself reject a second row with the same pair.
                                if (m_isMySQL)
                                {
                                        logAndExecuteUpdate(s, "CREATE INDEX ix_pol_c ON nxp_policy (pol_class)");
                                        logAndExecuteUpdate(s, "CREATE INDEX ix_pol_n ON nxp_policy (pol_name)");
                                } else
                                {
                                        // The unique index matches the in-memory key class::name
                                        // that exportPolicy checks before inserting.
                                        logAndExecuteUpdate(s, "CREATE UNIQUE INDEX ix_pol_cn ON nxp_policy (pol_class, pol_name)");
                                }

                                // Oracle needs to have this too.
                                if (isOracleAutoIncrement)
                                        createOracleSequence(m_tmpBuf, s, "nxp_policy", "pol_id");
                        }

                        // Policy elements
                        if (!tableExists(s, "nxp_pelement"))
                        {
                                // pe_key and pe_setting use the long text type; uniqueness of
                                // pol_id plus pe_key is kept only by the in-memory key in
                                // exportPolicyElement, not by any constraint.
                                m_tmpBuf.setLength(0);
                                m_tmpBuf.append("CREATE TABLE nxp_pelement (pe_id ");
                                m_tmpBuf.append(ai_int);
                                m_tmpBuf.append(", pol_id ");
                                m_tmpBuf.append(getBestType(typeMap, Types.INTEGER, false));
                                m_tmpBuf.append(", pe_key ");
                                m_tmpBuf.append(getTextFieldEquivalent(typeMap, false));
                                m_tmpBuf.append(", pe_setting ");
                                m_tmpBuf.append(getTextFieldEquivalent(typeMap, false));
                                m_tmpBuf.append(", PRIMARY KEY (pe_id))");

                                logAndExecuteUpdate(s, m_tmpBuf.toString());
                                logAndExecuteUpdate(s, "CREATE INDEX ix_pe_polid ON nxp_pelement (pol_id)");

                                // Oracle needs to have this too.
                                if (isOracleAutoIncrement)
                                        createOracleSequence(m_tmpBuf, s, "nxp_pelement", "pe_id");
                        } else if (curschemaver == 1)
                        {
                                // Upgrade from schema version 1: drop the old constraint
                                // referencing the policy ID and add an index instead.
                                logAndExecuteUpdate(s, "ALTER TABLE nxp_pelement DROP CONSTRAINT fk_pe_pid");
                                // If either upgrade statement fails, the exception propagates and
                                // construction stops; the version row is only rewritten at the
                                // very end, so the next construction runs the same upgrade
                                // statements again.
                                logAndExecuteUpdate(s, "CREATE INDEX ix_pe_polid ON nxp_pelement (pol_id)");
                        }

                        // Vulnerability statuses
                        if (!tableExists(s, "nxp_vstat_codes"))
                        {
                                m_tmpBuf.setLength(0);
                                m_tmpBuf.append("CREATE TABLE nxp_vstat_codes (status ");
                                // status holds the one-letter code produced by getVulnStatusCode,
                                // and the rows inserted below give each code its text.
                                m_tmpBuf.append(getBestType(typeMap, Types.CHAR, false));
                                m_tmpBuf.append("(1) NOT NULL, description ");
                                m_tmpBuf.append(getBestType(typeMap, Types.VARCHAR, false));
                                m_tmpBuf.append("(255), PRIMARY KEY (status))");

                                logAndExecuteUpdate(s, m_tmpBuf.toString());
                                // These nine rows cover exactly the codes getVulnStatusCode
                                // returns, from U for status 0 through T for status 8, so every
                                // stored test status has a description.
                                logAndExecuteUpdate(s, "INSERT INTO nxp_vstat_codes VALUES ('U', 'unknown')");
                                logAndExecuteUpdate(s, "INSERT INTO nxp_vstat_codes VALUES ('N', 'not vulnerable')");
                                logAndExecuteUpdate(s, "INSERT INTO nxp_vstat_codes VALUES ('X', 'vulnerable (exploited)')");
                                logAndExecuteUpdate(s, "INSERT INTO nxp_vstat_codes VALUES ('V', 'vulnerable (version)')");
                                logAndExecuteUpdate(s, "INSERT INTO nxp_vstat_codes VALUES ('S', 'skipped (version)')");
                                logAndExecuteUpdate(s, "INSERT INTO nxp_vstat_codes VALUES ('D', 'skipped (DoS disabled)')");
                                logAndExecuteUpdate(s, "INSERT INTO nxp_vstat_codes VALUES ('E', 'error')");
                                logAndExecuteUpdate(s, "INSERT INTO nxp_vstat_codes VALUES ('P', 'skipped (policy settings)')");
                                logAndExecuteUpdate(s, "INSERT INTO nxp_vstat_codes VALUES ('T', 'not tested')");
                        }

                        // Vulnerability definitions
                        if (!tableExists(s, "nxp_vulndefs"))
                        {
                                m_tmpBuf.setLength(0);
                                m_tmpBuf.append("CREATE TABLE nxp_vulndefs (vuln_id ");
                                m_tmpBuf.append(ai_int);
                                m_tmpBuf.append(", vuln_nexid ");
                                // vuln_nexid is the caller's textual vulnerability identifier;
                                // startVulnDefExport and exportVulnDef match on it rather than on
                                // the generated vuln_id.
                                m_tmpBuf.append(getBestType(typeMap, Types.VARCHAR, false));
                                m_tmpBuf.append("(512), title ");
                                m_tmpBuf.append(getTextFieldEquivalent(typeMap, false));
                                m_tmpBuf.append(", severity ");
                                m_tmpBuf.append(getBestType(typeMap, Types.SMALLINT, false));
                                m_tmpBuf.append(", PRIMARY KEY (vuln_id))");

                                logAndExecuteUpdate(s, m_tmpBuf.toString());
                                logAndExecuteUpdate(s, "CREATE INDEX ix_vd_nid ON nxp_vulndefs (vuln_nexid)");
                                logAndExecuteUpdate(s, "CREATE INDEX ix_vd_idsev ON nxp_vulndefs (vuln_id, severity)");

                                // Oracle needs to have this too.
                                if (isOracleAutoIncrement)
                                        createOracleSequence(m_tmpBuf, s, "nxp_vulndefs", "vuln_id");
                        }

                        // Reference definitions
                        if (!tableExists(s, "nxp_refdefs"))
                        {
                                m_tmpBuf.setLength(0);
                                // source is limited to 16 characters while info uses the long text
                                // type; the pair joined by "::" is the in-memory key for
                                // references.
                                m_tmpBuf.append("CREATE TABLE nxp_refdefs (ref_id ");
                                m_tmpBuf.append(ai_int);
                                m_tmpBuf.append(", source ");
                                m_tmpBuf.append(getBestType(typeMap, Types.VARCHAR, false));
                                m_tmpBuf.append("(16), info ");
                                m_tmpBuf.append(getTextFieldEquivalent(typeMap, false));
                                m_tmpBuf.append(", PRIMARY KEY (ref_id))");

                                logAndExecuteUpdate(s, m_tmpBuf.toString());
                                logAndExecuteUpdate(s, "CREATE INDEX ix_refs_src ON nxp_refdefs (source)");

                                // Oracle needs to have this too.
                                if (isOracleAutoIncrement)
                                        createOracleSequence(m_tmpBuf, s, "nxp_refdefs", "ref_id");
                        }

                        // Vulnerability references
                        if (!tableExists(s, "nxp_vulnrefs"))
                        {
                                m_tmpBuf.setLength(0);
                                // A link table with no primary key; repeated pairs are avoided
                                // only through the in-memory check in exportVulnRef.
                                m_tmpBuf.append("CREATE TABLE nxp_vulnrefs (vuln_id ");
                                m_tmpBuf.append(getBestType(typeMap, Types.INTEGER, false));
                                m_tmpBuf.append(", ref_id ");
                                m_tmpBuf.append(getBestType(typeMap, Types.INTEGER, false));
                                m_tmpBuf.append(")");

                                logAndExecuteUpdate(s, m_tmpBuf.toString());
                                logAndExecuteUpdate(s, "CREATE INDEX ix_vr_vid ON nxp_vulnrefs (vuln_id)");
                                logAndExecuteUpdate(s, "CREATE INDEX ix_vr_rid ON nxp_vulnrefs (ref_id)");
                        } else if (curschemaver == 1)
                        {
                                // Upgrade from schema version 1: drop the old constraints
                                // and add indexes instead.
                                logAndExecuteUpdate(s, "ALTER TABLE nxp_vulnrefs DROP CONSTRAINT fk_vr_vid");
                                // The upgrade swaps both foreign keys for plain indexes, ending up
                                // with the same two indexes a fresh table receives above.
                                logAndExecuteUpdate(s, "ALTER TABLE nxp_vulnrefs DROP CONSTRAINT fk_vr_rid");
                                logAndExecuteUpdate(s, "CREATE INDEX ix_vr_vid ON nxp_vulnrefs (vuln_id)");
                                logAndExecuteUpdate(s, "CREATE INDEX ix_vr_rid ON nxp_vulnrefs (ref_id)");
                        }

                        // Console instances (NSC/NPX)
                        if (!tableExists(s, "nxp_nsc"))
                        {
                                m_tmpBuf.setLength(0);
                                // nsc_id is the generated number exportNSC turns into the ID
                                // offset, so export only proceeds while the stored values stay
                                // between 1 and 255.
                                m_tmpBuf.append("CREATE TABLE nxp_nsc (nsc_id ");
                                m_tmpBuf.append(ai_int);
                                m_tmpBuf.append(", nsc_uuid ");
                                m_tmpBuf.append(getBestType(typeMap, Types.CHAR, false));
                                m_tmpBuf.append("(40), nsc_name ");
                                m_tmpBuf.append(getTextFieldEquivalent(typeMap, false));
                                m_tmpBuf.append(", nsc_addr ");
                                m_tmpBuf.append(getTextFieldEquivalent(typeMap, false));
                                m_tmpBuf.append(", PRIMARY KEY (nsc_id))");

                                logAndExecuteUpdate(s, m_tmpBuf.toString());
                                // The unique index makes the UUID lookup in exportNSC return at
                                // most one row per console.
                                logAndExecuteUpdate(s, "CREATE UNIQUE INDEX ix_nsc_nu ON nxp_nsc (nsc_uuid)");

                                // Oracle needs to have this too.
                                if (isOracleAutoIncrement)
                                        createOracleSequence(m_tmpBuf, s, "nxp_nsc", "nsc_id");
                        }

                        // Sites
                        if (!tableExists(s, "nxp_sites"))
                        {
                                m_tmpBuf.setLength(0);
                                m_tmpBuf.append("CREATE TABLE nxp_sites (site_id ");
                                // site_id comes from the caller with console bits merged in rather
                                // than from an identity column, so no Oracle sequence is created
                                // for this table.
                                m_tmpBuf.append(getBestType(typeMap, Types.INTEGER, false));
                                m_tmpBuf.append(" NOT NULL, site_name ");
                                m_tmpBuf.append(getTextFieldEquivalent(typeMap, false));
                                m_tmpBuf.append(", site_tag ");
                                m_tmpBuf.append(getTextFieldEquivalent(typeMap, false));
                                m_tmpBuf.append(", riskfactor ");
                                m_tmpBuf.append(getBestType(typeMap, Types.REAL, false));
                                m_tmpBuf.append(", PRIMARY KEY (site_id))");

                                logAndExecuteUpdate(s, m_tmpBuf.toString());
                        }

                        // Devices (in sites)
                        if (!tableExists(s, "nxp_sitedevs"))
                        {
                                m_tmpBuf.setLength(0);
                                // dev_id carries the console bits in its top byte and is the
                                // primary key; the prepared statements never write dev_tag and
                                // always set dev_addr to NULL.
                                m_tmpBuf.append("CREATE TABLE nxp_sitedevs (site_id ");
                                m_tmpBuf.append(getBestType(typeMap, Types.INTEGER, false));
                                m_tmpBuf.append(", dev_id ");
                                m_tmpBuf.append(getBestType(typeMap, Types.BIGINT, false));
                                m_tmpBuf.append(" NOT NULL, dev_tag ");
                                m_tmpBuf.append(getBestType(typeMap, Types.VARCHAR, false));
                                m_tmpBuf.append("(255), dev_addr ");
                                m_tmpBuf.append(getBestType(typeMap, Types.VARCHAR, false));
                                m_tmpBuf.append("(255), riskfactor ");
                                m_tmpBuf.append(getBestType(typeMap, Types.REAL, false));
                                m_tmpBuf.append(", PRIMARY KEY (dev_id))");

                                logAndExecuteUpdate(s, m_tmpBuf.toString());
                                logAndExecuteUpdate(s, "CREATE INDEX ix_sd_addr ON nxp_sitedevs (dev_addr)");
                                logAndExecuteUpdate(s, "CREATE INDEX ix_sd_site ON nxp_sitedevs (site_id)");
                        } else if (curschemaver == 1)
                        {
                                // Upgrade from schema version 1: drop the old constraint
                                // and add an index instead.
                                logAndExecuteUpdate(s, "ALTER TABLE nxp_sitedevs DROP CONSTRAINT fk_sd_sid");
                                logAndExecuteUpdate(s, "CREATE INDEX ix_sd_site ON nxp_sitedevs (site_id)");
                        }

                        // Link between sites and scan configs
                        if (!tableExists(s, "nxp_scancfgs"))
                        {
                                // cfg_id is the primary key, which is why exportScanConfig looks
                                // for an existing row before inserting.
                                m_tmpBuf.setLength(0);
                                m_tmpBuf.append("CREATE TABLE nxp_scancfgs (site_id ");
                                m_tmpBuf.append(getBestType(typeMap, Types.INTEGER, false));
                                m_tmpBuf.append(", cfg_id ");
                                m_tmpBuf.append(getBestType(typeMap, Types.INTEGER, false));
                                m_tmpBuf.append(" NOT NULL, PRIMARY KEY (cfg_id))");

                                logAndExecuteUpdate(s, m_tmpBuf.toString());
                                logAndExecuteUpdate(s, "CREATE INDEX ix_scfg_sid ON nxp_scancfgs (site_id)");
                        } else if (curschemaver == 1)
                        {
                                // Upgrade from schema version 1: drop the old constraint
                                // and add an index instead.
                                logAndExecuteUpdate(s, "ALTER TABLE nxp_scancfgs DROP CONSTRAINT fk_scfg_sid");
                                logAndExecuteUpdate(s, "CREATE INDEX ix_scfg_sid ON nxp_scancfgs (site_id)");
                        }

                        // Scans
                        if (!tableExists(s, "nxp_scans"))
                        {
                                m_tmpBuf.setLength(0);
                                m_tmpBuf.append("CREATE TABLE nxp_scans (scan_id ");
                                // scan_id is the caller's scan ID with the console number in its
                                // top byte, so scans from different consoles cannot share a key.
                                m_tmpBuf.append(getBestType(typeMap, Types.BIGINT, false));
                                m_tmpBuf.append(" NOT NULL, cfg_id ");
                                m_tmpBuf.append(getBestType(typeMap, Types.INTEGER, false));
                                m_tmpBuf.append(", start_time ");
                                m_tmpBuf.append(getBestType(typeMap, Types.TIMESTAMP, false));
                                m_tmpBuf.append(", end_time ");
                                m_tmpBuf.append(getBestType(typeMap, Types.TIMESTAMP, false));
                                m_tmpBuf.append(", status ");
                                m_tmpBuf.append(getBestType(typeMap, Types.CHAR, false));
                                m_tmpBuf.append("(1), reason ");
                                m_tmpBuf.append(getTextFieldEquivalent(typeMap, false));
                                m_tmpBuf.append(", PRIMARY KEY (scan_id))");

                                logAndExecuteUpdate(s, m_tmpBuf.toString());
                                logAndExecuteUpdate(s, "CREATE INDEX ix_scan_cfg ON nxp_scans (cfg_id)");
                        } else if (curschemaver == 1)
                        {
                                // Upgrade from schema version 1: drop the old constraint
                                // and add an index instead.
                                logAndExecuteUpdate(s, "ALTER TABLE nxp_scans DROP CONSTRAINT fk_scan_cid");
                                logAndExecuteUpdate(s, "CREATE INDEX ix_scan_cfg ON nxp_scans (cfg_id)");
                        }

                        // Scan synopses
                        if (!tableExists(s, "nxp_scansynopsis"))
                        {
                                m_tmpBuf.setLength(0);
                                m_tmpBuf.append("CREATE TABLE nxp_scansynopsis (scan_id ");
                                // One synopsis per scan: scan_id is the primary key and
                                // exportScanSynopsis inserts without checking first, so a repeated
                                // scan fails.
                                m_tmpBuf.append(getBestType(typeMap, Types.BIGINT, false));
                                m_tmpBuf.append(" NOT NULL, live_hosts ");
                                m_tmpBuf.append(getBestType(typeMap, Types.INTEGER, false));
                                m_tmpBuf.append(", riskscore ");
                                m_tmpBuf.append(getBestType(typeMap, Types.REAL, false));
                                m_tmpBuf.append(", vcnt_mod ");
                                m_tmpBuf.append(getBestType(typeMap, Types.INTEGER, false));
                                m_tmpBuf.append(", vcnt_sev ");
                                m_tmpBuf.append(getBestType(typeMap, Types.INTEGER, false));
                                m_tmpBuf.append(", vcnt_crit ");
                                m_tmpBuf.append(getBestType(typeMap, Types.INTEGER, false));
                                m_tmpBuf.append(", PRIMARY KEY (scan_id))");

                                logAndExecuteUpdate(s, m_tmpBuf.toString());
                        } else if (curschemaver == 1)
                        {
                                // Upgrade from schema version 1: drop the old constraint.
                                logAndExecuteUpdate(s, "ALTER TABLE nxp_scansynopsis DROP CONSTRAINT fk_ssyn_nid");
                        }

                        // Nodes (in scans)
                        if (!tableExists(s, "nxp_nodes"))
                        {
                                m_tmpBuf.setLength(0);
                                m_tmpBuf.append("CREATE TABLE nxp_nodes (scan_id ");
                                // node_id is the primary key, so each console-merged node ID can
                                // be exported once.
                                m_tmpBuf.append(getBestType(typeMap, Types.BIGINT, false));
                                m_tmpBuf.append(", node_id ");
                                m_tmpBuf.append(getBestType(typeMap, Types.BIGINT, false));
                                m_tmpBuf.append(" NOT NULL, node_status ");
                                m_tmpBuf.append(getBestType(typeMap, Types.CHAR, false));
                                m_tmpBuf.append("(1), PRIMARY KEY (node_id))");

                                logAndExecuteUpdate(s, m_tmpBuf.toString());
                                logAndExecuteUpdate(s, "CREATE INDEX ix_n_scan ON nxp_nodes (scan_id)");
                        } else if (curschemaver == 1)
                        {
                                // Upgrade from schema version 1: drop the old constraint
                                // and add an index instead.
                                logAndExecuteUpdate(s, "ALTER TABLE nxp_nodes DROP CONSTRAINT fk_n_sid");
                                logAndExecuteUpdate(s, "CREATE INDEX ix_n_scan ON nxp_nodes (scan_id)");
                        }

                        // Nodes<->Devices
                        if (!tableExists(s, "nxp_devnodes"))
                        {
                                m_tmpBuf.setLength(0);
                                // Neither column is a key; exportDeviceNode adds a row on every
                                // call.
                                m_tmpBuf.append("CREATE TABLE nxp_devnodes (dev_id ");
                                m_tmpBuf.append(getBestType(typeMap, Types.BIGINT, false));
                                m_tmpBuf.append(", node_id ");
                                m_tmpBuf.append(getBestType(typeMap, Types.BIGINT, false));
                                m_tmpBuf.append(")");

                                logAndExecuteUpdate(s, m_tmpBuf.toString());
                                logAndExecuteUpdate(s, "CREATE INDEX ix_dn_did ON nxp_devnodes (dev_id)");
                                logAndExecuteUpdate(s, "CREATE INDEX ix_dn_nid ON nxp_devnodes (node_id)");
                        } else if (curschemaver == 1)
                        {
                                // Upgrade from schema version 1: drop the old constraints
                                // and add indexes instead.
                                logAndExecuteUpdate(s, "ALTER TABLE nxp_devnodes DROP CONSTRAINT fk_dn_did");
                                logAndExecuteUpdate(s, "ALTER TABLE nxp_devnodes DROP CONSTRAINT fk_dn_nid");
                                logAndExecuteUpdate(s, "CREATE INDEX ix_dn_did ON nxp_devnodes (dev_id)");
                                logAndExecuteUpdate(s, "CREATE INDEX ix_dn_nid ON nxp_devnodes (node_id)");
                        }

                        // Node synopses
                        if (!tableExists(s, "nxp_nodesynopsis"))
                        {
                                m_tmpBuf.setLength(0);
                                // No primary key: exportNodeSynopsis inserts a new row on every
                                // call, whereas the site and device synopses are updated in place
                                // through a COUNT check.
                                m_tmpBuf.append("CREATE TABLE nxp_nodesynopsis (node_id ");
                                m_tmpBuf.append(getBestType(typeMap, Types.BIGINT, false));
                                m_tmpBuf.append(", os_id ");
                                m_tmpBuf.append(getBestType(typeMap, Types.BIGINT, false));
                                m_tmpBuf.append(", riskscore ");
                                m_tmpBuf.append(getBestType(typeMap, Types.REAL, false));
                                m_tmpBuf.append(", vcnt_mod ");
                                m_tmpBuf.append(getBestType(typeMap, Types.INTEGER, false));
                                m_tmpBuf.append(", vcnt_sev ");
                                m_tmpBuf.append(getBestType(typeMap, Types.INTEGER, false));
                                m_tmpBuf.append(", vcnt_crit ");
                                m_tmpBuf.append(getBestType(typeMap, Types.INTEGER, false));
                                m_tmpBuf.append(")");

                                logAndExecuteUpdate(s, m_tmpBuf.toString());
                                logAndExecuteUpdate(s, "CREATE INDEX ix_nsyn_nid ON nxp_nodesynopsis (node_id)");
                        } else if (curschemaver == 1)
                        {
                                // Upgrade from schema version 1: drop the old constraints
                                // and add an index instead.
                                logAndExecuteUpdate(s, "ALTER TABLE nxp_nodesynopsis DROP CONSTRAINT fk_nsyn_nid");
                                logAndExecuteUpdate(s, "ALTER TABLE nxp_nodesynopsis DROP CONSTRAINT fk_nsyn_oid");
                                logAndExecuteUpdate(s, "ALTER TABLE nxp_nodesynopsis DROP CONSTRAINT fk_nsyn_hid");
                                logAndExecuteUpdate(s, "CREATE INDEX ix_nsyn_nid ON nxp_nodesynopsis (node_id)");
                        }

                        // Site synopses
                        if (!tableExists(s, "nxp_sitesynopsis"))
                        {
                                m_tmpBuf.setLength(0);
                                // The table declares no key; exportSiteSynopsis keeps one row per
                                // site_id by counting first and then choosing insert or update.
                                m_tmpBuf.append("CREATE TABLE nxp_sitesynopsis (site_id ");
                                m_tmpBuf.append(getBestType(typeMap, Types.INTEGER, false));
                                m_tmpBuf.append(", scan_id ");
                                m_tmpBuf.append(getBestType(typeMap, Types.BIGINT, false));
                                m_tmpBuf.append(", devices ");
                                m_tmpBuf.append(getBestType(typeMap, Types.INTEGER, false));
                                m_tmpBuf.append(", riskscore ");
                                m_tmpBuf.append(getBestType(typeMap, Types.REAL, false));
                                m_tmpBuf.append(", vcnt_mod ");
                                m_tmpBuf.append(getBestType(typeMap, Types.INTEGER, false));
                                m_tmpBuf.append(", vcnt_sev ");
                                m_tmpBuf.append(getBestType(typeMap, Types.INTEGER, false));
                                m_tmpBuf.append(", vcnt_crit ");
                                m_tmpBuf.append(getBestType(typeMap, Types.INTEGER, false));
                                m_tmpBuf.append(")");

                                logAndExecuteUpdate(s, m_tmpBuf.toString());
                                logAndExecuteUpdate(s, "CREATE INDEX ix_ssyn_sid ON nxp_sitesynopsis (site_id)");
                        } else if (curschemaver == 1)
                        {
                                // Upgrade from schema version 1: drop the old constraints
                                // and add an index instead.
                                logAndExecuteUpdate(s, "ALTER TABLE nxp_sitesynopsis DROP CONSTRAINT fk_ssyn_did");
                                logAndExecuteUpdate(s, "ALTER TABLE nxp_sitesynopsis DROP CONSTRAINT fk_ssyn_sid");
                                logAndExecuteUpdate(s, "CREATE INDEX ix_ssyn_sid ON nxp_sitesynopsis (site_id)");
                        }

                        // Device synopses
                        if (!tableExists(s, "nxp_devsynopsis"))
                        {
                                m_tmpBuf.setLength(0);
                                // Same scheme as site synopses, but one row per dev_id, maintained
                                // by exportDeviceSynopsis.
                                m_tmpBuf.append("CREATE TABLE nxp_devsynopsis (dev_id ");
                                m_tmpBuf.append(getBestType(typeMap, Types.BIGINT, false));
                                m_tmpBuf.append(", node_id ");
                                m_tmpBuf.append(getBestType(typeMap, Types.BIGINT, false));
                                m_tmpBuf.append(", os_id ");
                                m_tmpBuf.append(getBestType(typeMap, Types.BIGINT, false));
                                m_tmpBuf.append(", riskscore ");
                                m_tmpBuf.append(getBestType(typeMap, Types.REAL, false));
                                m_tmpBuf.append(", vcnt_mod ");
                                m_tmpBuf.append(getBestType(typeMap, Types.INTEGER, false));
                                m_tmpBuf.append(", vcnt_sev ");
                                m_tmpBuf.append(getBestType(typeMap, Types.INTEGER, false));
                                m_tmpBuf.append(", vcnt_crit ");
                                m_tmpBuf.append(getBestType(typeMap, Types.INTEGER, false));
                                m_tmpBuf.append(")");

                                logAndExecuteUpdate(s, m_tmpBuf.toString());
                                logAndExecuteUpdate(s, "CREATE INDEX ix_dsyn_sid ON nxp_devsynopsis (dev_id)");
                        } else if (curschemaver == 1)
                        {
                                // Upgrade from schema version 1: drop the old constraints
                                // and add an index instead.
                                logAndExecuteUpdate(s, "ALTER TABLE nxp_devsynopsis DROP CONSTRAINT fk_dsyn_oid");
                                logAndExecuteUpdate(s, "ALTER TABLE nxp_devsynopsis DROP CONSTRAINT fk_dsyn_hid");
                                logAndExecuteUpdate(s, "ALTER TABLE nxp_devsynopsis DROP CONSTRAINT fk_dsyn_nid");
                                logAndExecuteUpdate(s, "ALTER TABLE nxp_devsynopsis DROP CONSTRAINT fk_dsyn_did");
                                logAndExecuteUpdate(s, "CREATE INDEX ix_dsyn_sid ON nxp_devsynopsis (dev_id)");
                        }

                        // Node IPs
                        if (!tableExists(s, "nxp_node_ip"))
                        {
                                m_tmpBuf.setLength(0);
                                m_tmpBuf.append("CREATE TABLE nxp_node_ip (node_id ");
                                m_tmpBuf.append(getBestType(typeMap, Types.BIGINT, false));
                                m_tmpBuf.append(", addr_ip ");
                                m_tmpBuf.append(getBestType(typeMap, Types.VARCHAR, false));
                                // Thirty-nine characters fits the longest textual IPv6 form, eight
                                // groups of four hex digits separated by seven colons.
                                m_tmpBuf.append("(39))");

                                logAndExecuteUpdate(s, m_tmpBuf.toString());
                                logAndExecuteUpdate(s, "CREATE INDEX ix_n_ip_nid ON nxp_node_ip (node_id)");
                                logAndExecuteUpdate(s, "CREATE INDEX ix_n_ip_addr ON nxp_node_ip (addr_ip)");
                        }

                        // Node MACs
                        if (!tableExists(s, "nxp_node_mac"))
                        {
                                m_tmpBuf.setLength(0);
                                m_tmpBuf.append("CREATE TABLE nxp_node_mac (node_id ");
                                m_tmpBuf.append(getBestType(typeMap, Types.BIGINT, false));
                                m_tmpBuf.append(", addr_mac ");
                                m_tmpBuf.append(getBestType(typeMap, Types.CHAR, false));
                                // Twelve characters fits six bytes written as hex digits with no
                                // separators.
                                m_tmpBuf.append("(12))");

                                logAndExecuteUpdate(s, m_tmpBuf.toString());
                                logAndExecuteUpdate(s, "CREATE INDEX ix_n_mac_nid ON nxp_node_mac (node_id)");
                                logAndExecuteUpdate(s, "CREATE INDEX ix_n_mac_addr ON nxp_node_mac (addr_mac)");
                        }

                        // Node names
                        if (!tableExists(s, "nxp_node_name"))
                        {
                                m_tmpBuf.setLength(0);
                                m_tmpBuf.append("CREATE TABLE nxp_node_name (node_id ");
                                m_tmpBuf.append(getBestType(typeMap, Types.BIGINT, false));
                                m_tmpBuf.append(", name ");
                                m_tmpBuf.append(getBestType(typeMap, Types.VARCHAR, false));
                                m_tmpBuf.append("(255))");

                                logAndExecuteUpdate(s, m_tmpBuf.toString());
                                logAndExecuteUpdate(s, "CREATE INDEX ix_n_name_nid ON nxp_node_name (node_id)");
                                logAndExecuteUpdate(s, "CREATE INDEX ix_n_name_name ON nxp_node_name (name)");
                        }

                        // Node OSes
                        if (!tableExists(s, "nxp_node_os"))
                        {
                                m_tmpBuf.setLength(0);
                                // os_id and fpsrc_id receive the local IDs exportNodeOS
                                // translates; when no OS mapping exists the value -1 is stored.
                                m_tmpBuf.append("CREATE TABLE nxp_node_os (node_id ");
                                m_tmpBuf.append(getBestType(typeMap, Types.BIGINT, false));
                                m_tmpBuf.append(", os_id ");
                                m_tmpBuf.append(getBestType(typeMap, Types.BIGINT, false));
                                m_tmpBuf.append(", fpsrc_id ");
                                m_tmpBuf.append(getBestType(typeMap, Types.INTEGER, false));
                                m_tmpBuf.append(", certainty ");
                                m_tmpBuf.append(getBestType(typeMap, Types.REAL, false));
                                m_tmpBuf.append(")");

                                logAndExecuteUpdate(s, m_tmpBuf.toString());
                                logAndExecuteUpdate(s, "CREATE INDEX ix_n_os_nid ON nxp_node_os (node_id)");
                                logAndExecuteUpdate(s, "CREATE INDEX ix_n_os_osid ON nxp_node_os (os_id)");
                        }

                        // Node SWs
                        if (!tableExists(s, "nxp_node_sw"))
                        {
                                m_tmpBuf.setLength(0);
                                m_tmpBuf.append("CREATE TABLE nxp_node_sw (node_id ");
                                m_tmpBuf.append(getBestType(typeMap, Types.BIGINT, false));
                                m_tmpBuf.append(", sw_id ");
                                m_tmpBuf.append(getBestType(typeMap, Types.BIGINT, false));
                                m_tmpBuf.append(", fpsrc_id ");
                                m_tmpBuf.append(getBestType(typeMap, Types.INTEGER, false));
                                m_tmpBuf.append(", certainty ");
                                m_tmpBuf.append(getBestType(typeMap, Types.REAL, false));
                                m_tmpBuf.append(")");

                                logAndExecuteUpdate(s, m_tmpBuf.toString());
                                logAndExecuteUpdate(s, "CREATE INDEX ix_n_sw_nid ON nxp_node_sw (node_id)");
                                logAndExecuteUpdate(s, "CREATE INDEX ix_n_sw_swid ON nxp_node_sw (sw_id)");
                        }

                        // Node Users
                        if (!tableExists(s, "nxp_node_user"))
                        {
                                m_tmpBuf.setLength(0);
                                // user_id is the primary key and carries the console bits, so the
                                // same caller user ID can be stored once per console.
                                m_tmpBuf.append("CREATE TABLE nxp_node_user (node_id ");
                                m_tmpBuf.append(getBestType(typeMap, Types.BIGINT, false));
                                m_tmpBuf.append(", user_id ");
                                m_tmpBuf.append(getBestType(typeMap, Types.BIGINT, false));
                                m_tmpBuf.append(" NOT NULL, node_uid ");
                                m_tmpBuf.append(getBestType(typeMap, Types.INTEGER, false));
                                m_tmpBuf.append(", name ");
                                m_tmpBuf.append(getTextFieldEquivalent(typeMap, false));
                                m_tmpBuf.append(", fullname ");
                                m_tmpBuf.append(getTextFieldEquivalent(typeMap, false));
                                m_tmpBuf.append(", PRIMARY KEY (user_id))");

                                logAndExecuteUpdate(s, m_tmpBuf.toString());
                                logAndExecuteUpdate(s, "CREATE INDEX ix_n_u_nid ON nxp_node_user (node_id)");
                        }

                        // Node User Attributes
                        if (!tableExists(s, "nxp_node_userattr"))
                        {
                                m_tmpBuf.setLength(0);
                                // Attribute rows join to nxp_node_user through user_id with the
                                // same console bits applied; there is no key, so every call adds a
                                // row.
                                m_tmpBuf.append("CREATE TABLE nxp_node_userattr (user_id ");
                                m_tmpBuf.append(getBestType(typeMap, Types.BIGINT, false));
                                m_tmpBuf.append(", attr_name ");
                                m_tmpBuf.append(getTextFieldEquivalent(typeMap, false));
                                m_tmpBuf.append(", attr_value ");
                                m_tmpBuf.append(getTextFieldEquivalent(typeMap, false));
                                m_tmpBuf.append(")");

                                logAndExecuteUpdate(s, m_tmpBuf.toString());
                                logAndExecuteUpdate(s, "CREATE INDEX ix_n_ua_uid ON nxp_node_userattr (user_id)");
                        }

                        // Node Groups
                        if (!tableExists(s, "nxp_node_group"))
                        {
                                m_tmpBuf.setLength(0);
                                // group_id is the primary key and carries the console bits,
                                // mirroring the user table.
                                m_tmpBuf.append("CREATE TABLE nxp_node_group (node_id ");
                                m_tmpBuf.append(getBestType(typeMap, Types.BIGINT, false));
                                m_tmpBuf.append(", group_id ");
                                m_tmpBuf.append(getBestType(typeMap, Types.BIGINT, false));
                                m_tmpBuf.append(" NOT NULL, node_gid ");
                                m_tmpBuf.append(getBestType(typeMap, Types.INTEGER, false));
                                m_tmpBuf.append(", name ");
                                m_tmpBuf.append(getTextFieldEquivalent(typeMap, false));
                                m_tmpBuf.append(", PRIMARY KEY (group_id))");

                                logAndExecuteUpdate(s, m_tmpBuf.toString());
                                logAndExecuteUpdate(s, "CREATE INDEX ix_n_g_nid ON nxp_node_group (node_id)");
                        }

                        // Node Group Attributes
                        if (!tableExists(s, "nxp_node_groupattr"))
                        {
                                m_tmpBuf.setLength(0);
                                m_tmpBuf.append("CREATE TABLE nxp_node_groupattr (group_id ");
                                m_tmpBuf.append(getBestType(typeMap, Types.BIGINT, false));
                                m_tmpBuf.append(", attr_name ");
                                m_tmpBuf.append(getTextFieldEquivalent(typeMap, false));
                                m_tmpBuf.append(", attr_value ");
                                m_tmpBuf.append(getTextFieldEquivalent(typeMap, false));
                                m_tmpBuf.append(")");

                                logAndExecuteUpdate(s, m_tmpBuf.toString());
                                logAndExecuteUpdate(s, "CREATE INDEX ix_n_ga_gid ON nxp_node_groupattr (group_id)");
                        }

                        // Node Group Members
                        if (!tableExists(s, "nxp_node_groupmem"))
                        {
                                m_tmpBuf.setLength(0);
                                m_tmpBuf.append("CREATE TABLE nxp_node_groupmem (group_id ");
                                m_tmpBuf.append(getBestType(typeMap, Types.BIGINT, false));
                                m_tmpBuf.append(", name ");
                                m_tmpBuf.append(getTextFieldEquivalent(typeMap, false));
                                m_tmpBuf.append(")");

                                logAndExecuteUpdate(s, m_tmpBuf.toString());
                                logAndExecuteUpdate(s, "CREATE INDEX ix_n_gm_gid ON nxp_node_groupmem (group_id)");
                        }

                        // Node Files
                        if (!tableExists(s, "nxp_node_file"))
                        {
                                m_tmpBuf.setLength(0);
                                // fname uses the long text type, which is why the MySQL index
                                // further down must give a prefix length instead of indexing the
                                // whole column.
                                m_tmpBuf.append("CREATE TABLE nxp_node_file (node_id ");
                                m_tmpBuf.append(getBestType(typeMap, Types.BIGINT, false));
                                m_tmpBuf.append(", file_id ");
                                m_tmpBuf.append(getBestType(typeMap, Types.BIGINT, false));
                                m_tmpBuf.append(" NOT NULL, ftype ");
                                m_tmpBuf.append(getBestType(typeMap, Types.CHAR, false));
                                m_tmpBuf.append("(1), fname ");
                                m_tmpBuf.append(getTextFieldEquivalent(typeMap, false));
                                m_tmpBuf.append(", fsize ");
                                m_tmpBuf.append(getBestType(typeMap, Types.BIGINT, false));
                                m_tmpBuf.append(", fattrs ");
                                m_tmpBuf.append(getBestType(typeMap, Types.INTEGER, false));
                                m_tmpBuf.append(", PRIMARY KEY (file_id))");

                                logAndExecuteUpdate(s, m_tmpBuf.toString());
                                logAndExecuteUpdate(s, "CREATE INDEX ix_n_f_nid ON nxp_node_file (node_id)");

                                // Only MySQL gets this file-name index, built on a prefix of fname
                                // plus node_id.
                                if (m_isMySQL)
                                {
                                        // Create an index on the file name using a reduced length for MySQL
                                        int iMaxReqd = iMaxIndexLen - 1;
                                        // Example: a reported maximum index length of 3072 gives
                                        // min(3071, 1024) = 1024 characters; the default of 256
                                        // gives 255.
                                        int iPathLenInIndex = Math.min(iMaxReqd, 1024);
                                        logAndExecuteUpdate(s, "CREATE INDEX ix_n_f_nm_nid ON nxp_node_file (fname(" + iPathLenInIndex + "), node_id)");
                                }
                        }

                        // Node File Attributes
                        if (!tableExists(s, "nxp_node_fileattr"))
                        {
                                m_tmpBuf.setLength(0);
                                m_tmpBuf.append("CREATE TABLE nxp_node_fileattr (file_id ");
                                m_tmpBuf.append(getBestType(typeMap, Types.BIGINT, false));
                                m_tmpBuf.append(", attr_name ");
                                m_tmpBuf.append(getTextFieldEquivalent(typeMap, false));
                                m_tmpBuf.append(", attr_value ");
                                m_tmpBuf.append(getTextFieldEquivalent(typeMap, false));
                                m_tmpBuf.append(")");

                                logAndExecuteUpdate(s, m_tmpBuf.toString());
                                logAndExecuteUpdate(s, "CREATE INDEX ix_n_fa_fid ON nxp_node_fileattr (file_id)");
                        }

                        // Node Databases
                        if (!tableExists(s, "nxp_node_db"))
                        {
                                m_tmpBuf.setLength(0);
                                m_tmpBuf.append("CREATE TABLE nxp_node_db (node_id ");
                                m_tmpBuf.append(getBestType(typeMap, Types.BIGINT, false));
                                m_tmpBuf.append(", db_id ");
                                m_tmpBuf.append(getBestType(typeMap, Types.BIGINT, false));
                                m_tmpBuf.append(" NOT NULL, node_dbid ");
                                m_tmpBuf.append(getBestType(typeMap, Types.INTEGER, false));
                                m_tmpBuf.append(", name ");
                                m_tmpBuf.append(getTextFieldEquivalent(typeMap, false));
                                m_tmpBuf.append(", db_desc ");
                                m_tmpBuf.append(getTextFieldEquivalent(typeMap, false));
                                m_tmpBuf.append(", PRIMARY KEY (db_id))");

                                logAndExecuteUpdate(s, m_tmpBuf.toString());
                                logAndExecuteUpdate(s, "CREATE INDEX ix_n_db_nid ON nxp_node_db (node_id)");
                        }

                        // Node Policy Evaluations
                        if (!tableExists(s, "nxp_node_poleval"))
                        {
                                m_tmpBuf.setLength(0);
                                // pe_id holds the local policy element ID that exportPolicyEval
                                // translated, or -1 when it had no mapping.
                                m_tmpBuf.append("CREATE TABLE nxp_node_poleval (node_id ");
                                m_tmpBuf.append(getBestType(typeMap, Types.BIGINT, false));
                                m_tmpBuf.append(", pe_id ");
                                m_tmpBuf.append(getBestType(typeMap, Types.INTEGER, false));
                                m_tmpBuf.append(", status ");
                                m_tmpBuf.append(getBestType(typeMap, Types.CHAR, false));
                                m_tmpBuf.append("(1), proof ");
                                m_tmpBuf.append(getTextFieldEquivalent(typeMap, false));
                                m_tmpBuf.append(")");

                                logAndExecuteUpdate(s, m_tmpBuf.toString());
                                logAndExecuteUpdate(s, "CREATE INDEX ix_n_pe_nid ON nxp_node_poleval (node_id)");
                                logAndExecuteUpdate(s, "CREATE INDEX ix_n_pe_pid ON nxp_node_poleval (pe_id)");
                        }

                        // Node Vulnerability Tests
                        if (!tableExists(s, "nxp_node_vtests"))
                        {
                                m_tmpBuf.setLength(0);
                                // vuln_id holds the local ID from the vulnerability map and status
                                // the one-letter code from getVulnStatusCode.
                                m_tmpBuf.append("CREATE TABLE nxp_node_vtests (node_id ");
                                m_tmpBuf.append(getBestType(typeMap, Types.BIGINT, false));
                                m_tmpBuf.append(", vuln_id ");
                                m_tmpBuf.append(getBestType(typeMap, Types.INTEGER, false));
                                m_tmpBuf.append(", status ");
                                m_tmpBuf.append(getBestType(typeMap, Types.CHAR, false));
                                m_tmpBuf.append("(1), vkey ");
                                m_tmpBuf.append(getTextFieldEquivalent(typeMap, false));
                                m_tmpBuf.append(", proof ");
                                m_tmpBuf.append(getTextFieldEquivalent(typeMap, false));
                                m_tmpBuf.append(")");

                                logAndExecuteUpdate(s, m_tmpBuf.toString());
                                // Two indexes over the same three columns in different orders, one
                                // led by node_id and one by status and vuln_id.
                                logAndExecuteUpdate(s, "CREATE INDEX ix_n_vt_nsv ON nxp_node_vtests (node_id, status, vuln_id)");
                                logAndExecuteUpdate(s, "CREATE INDEX ix_n_vt_svn ON nxp_node_vtests (status, vuln_id, node_id)");
                        }

                        // Node Endpoints
                        if (!tableExists(s, "nxp_node_ep"))
                        {
                                m_tmpBuf.setLength(0);
                                // ep_id is the primary key with console bits; ep_proto is SMALLINT
                                // to match the short protocol number and svc_id holds the
                                // translated local service ID or -1.
                                m_tmpBuf.append("CREATE TABLE nxp_node_ep (node_id ");
                                m_tmpBuf.append(getBestType(typeMap, Types.BIGINT, false));
                                m_tmpBuf.append(", ep_id ");
                                m_tmpBuf.append(getBestType(typeMap, Types.BIGINT, false));
                                m_tmpBuf.append(" NOT NULL, ep_proto ");
                                m_tmpBuf.append(getBestType(typeMap, Types.SMALLINT, false));
                                m_tmpBuf.append(", ep_port ");
                                m_tmpBuf.append(getBestType(typeMap, Types.INTEGER, false));
                                m_tmpBuf.append(", ep_status ");
                                m_tmpBuf.append(getBestType(typeMap, Types.CHAR, false));
                                m_tmpBuf.append("(1), svc_id ");
                                m_tmpBuf.append(getBestType(typeMap, Types.INTEGER, false));
                                m_tmpBuf.append(", PRIMARY KEY (ep_id))");

                                logAndExecuteUpdate(s, m_tmpBuf.toString());
                                logAndExecuteUpdate(s, "CREATE INDEX ix_n_ep_nid ON nxp_node_ep (node_id)");
                                logAndExecuteUpdate(s, "CREATE INDEX ix_n_ep_sid ON nxp_node_ep (svc_id)");
                                logAndExecuteUpdate(s, "CREATE INDEX ix_n_ep_eidsid ON nxp_node_ep (ep_id, svc_id)");
                                logAndExecuteUpdate(s, "CREATE INDEX ix_n_ep_ports ON nxp_node_ep (ep_status, ep_proto, ep_port)");
                        }

                        // Endpoint service fingerprints
                        if (!tableExists(s, "nxp_ep_fp"))
                        {
                                m_tmpBuf.setLength(0);
                                // svcfp_id holds the local fingerprint ID that exportEpFP looks
                                // up, or -1 when the lookup found nothing.
                                m_tmpBuf.append("CREATE TABLE nxp_ep_fp (ep_id ");
                                m_tmpBuf.append(getBestType(typeMap, Types.BIGINT, false));
                                m_tmpBuf.append(", svcfp_id ");
                                m_tmpBuf.append(getBestType(typeMap, Types.BIGINT, false));
                                m_tmpBuf.append(", certainty ");
                                m_tmpBuf.append(getBestType(typeMap, Types.REAL, false));
                                m_tmpBuf.append(")");

                                logAndExecuteUpdate(s, m_tmpBuf.toString());
                                logAndExecuteUpdate(s, "CREATE INDEX ix_e_fp_eid ON nxp_ep_fp (ep_id)");
                                logAndExecuteUpdate(s, "CREATE INDEX ix_e_fp_fp ON nxp_ep_fp (svcfp_id)");
                        }

                        // Endpoint service configurations
                        if (!tableExists(s, "nxp_ep_cfg"))
                        {
                                m_tmpBuf.setLength(0);
                                // Endpoint configuration is stored as free name and value text
                                // pairs, one row per exportEpConfig call.
                                m_tmpBuf.append("CREATE TABLE nxp_ep_cfg (ep_id ");
                                m_tmpBuf.append(getBestType(typeMap, Types.BIGINT, false));
                                m_tmpBuf.append(", cfg_name ");
                                m_tmpBuf.append(getTextFieldEquivalent(typeMap, false));
                                m_tmpBuf.append(", cfg_value ");
                                m_tmpBuf.append(getTextFieldEquivalent(typeMap, false));
                                m_tmpBuf.append(")");

                                logAndExecuteUpdate(s, m_tmpBuf.toString());
                                logAndExecuteUpdate(s, "CREATE INDEX ix_e_cfg_eid ON nxp_ep_cfg (ep_id)");
                        }

                        // Endpoint Vulnerability Tests
                        if (!tableExists(s, "nxp_ep_vtests"))
                        {
                                m_tmpBuf.setLength(0);
                                m_tmpBuf.append("CREATE TABLE nxp_ep_vtests (ep_id ");
                                m_tmpBuf.append(getBestType(typeMap, Types.BIGINT, false));
                                m_tmpBuf.append(", vuln_id ");
                                m_tmpBuf.append(getBestType(typeMap, Types.INTEGER, false));
                                m_tmpBuf.append(", status ");
                                m_tmpBuf.append(getBestType(typeMap, Types.CHAR, false));
                                m_tmpBuf.append("(1), vkey ");
                                m_tmpBuf.append(getTextFieldEquivalent(typeMap, false));
                                m_tmpBuf.append(", proof ");
                                m_tmpBuf.append(getTextFieldEquivalent(typeMap, false));
                                m_tmpBuf.append(")");

                                logAndExecuteUpdate(s, m_tmpBuf.toString());
                                logAndExecuteUpdate(s, "CREATE INDEX ix_e_vt_esv ON nxp_ep_vtests (ep_id, status, vuln_id)");
                                logAndExecuteUpdate(s, "CREATE INDEX ix_e_vt_sve ON nxp_ep_vtests (status, vuln_id, ep_id)");
                        }

                        // Endpoint Web Sites
                        if (!tableExists(s, "nxp_ep_website"))
                        {
                                m_tmpBuf.setLength(0);
                                // http_code is SMALLINT, matching the short that exportEpWebsite
                                // binds; flags is stored as the int given.
                                m_tmpBuf.append("CREATE TABLE nxp_ep_website (ep_id ");
                                m_tmpBuf.append(getBestType(typeMap, Types.BIGINT, false));
                                m_tmpBuf.append(", flags ");
                                m_tmpBuf.append(getBestType(typeMap, Types.INTEGER, false));
                                m_tmpBuf.append(", http_code ");
                                m_tmpBuf.append(getBestType(typeMap, Types.SMALLINT, false));
                                m_tmpBuf.append(", url ");
                                m_tmpBuf.append(getTextFieldEquivalent(typeMap, false));
                                m_tmpBuf.append(")");

                                logAndExecuteUpdate(s, m_tmpBuf.toString());
                                logAndExecuteUpdate(s, "CREATE INDEX ix_e_ws_eid ON nxp_ep_website (ep_id)");
                        }

                        // Endpoint Users
                        if (!tableExists(s, "nxp_ep_user"))
                        {
                                m_tmpBuf.setLength(0);
                                // Same layout as node users but linked to an endpoint; user_id is
                                // again the primary key with console bits.
                                m_tmpBuf.append("CREATE TABLE nxp_ep_user (ep_id ");
                                m_tmpBuf.append(getBestType(typeMap, Types.BIGINT, false));
                                m_tmpBuf.append(", user_id ");
                                m_tmpBuf.append(getBestType(typeMap, Types.BIGINT, false));
                                m_tmpBuf.append(" NOT NULL, ep_uid ");
                                m_tmpBuf.append(getBestType(typeMap, Types.INTEGER, false));
                                m_tmpBuf.append(", name ");
                                m_tmpBuf.append(getTextFieldEquivalent(typeMap, false));
                                m_tmpBuf.append(", fullname ");
                                m_tmpBuf.append(getTextFieldEquivalent(typeMap, false));
                                m_tmpBuf.append(", PRIMARY KEY (user_id))");

                                logAndExecuteUpdate(s, m_tmpBuf.toString());
                                logAndExecuteUpdate(s, "CREATE INDEX ix_e_u_eid ON nxp_ep_user (ep_id)");
                        }

                        // Endpoint User Attributes
                        if (!tableExists(s, "nxp_ep_userattr"))
                        {
                                m_tmpBuf.setLength(0);
                                m_tmpBuf.append("CREATE TABLE nxp_ep_userattr (user_id ");
                                m_tmpBuf.append(getBestType(typeMap, Types.BIGINT, false));
                                m_tmpBuf.append(", attr_name ");
                                m_tmpBuf.append(getTextFieldEquivalent(typeMap, false));
                                m_tmpBuf.append(", attr_value ");
                                m_tmpBuf.append(getTextFieldEquivalent(typeMap, false));
                                m_tmpBuf.append(")");

                                logAndExecuteUpdate(s, m_tmpBuf.toString());
                                logAndExecuteUpdate(s, "CREATE INDEX ix_e_ua_uid ON nxp_ep_userattr (user_id)");
                        }

                        // Endpoint Groups
                        if (!tableExists(s, "nxp_ep_group"))
                        {
                                m_tmpBuf.setLength(0);
                                m_tmpBuf.append("CREATE TABLE nxp_ep_group (ep_id ");
                                m_tmpBuf.append(getBestType(typeMap, Types.BIGINT, false));
                                m_tmpBuf.append(", group_id ");
                                m_tmpBuf.append(getBestType(typeMap, Types.BIGINT, false));
                                m_tmpBuf.append(" NOT NULL, ep_gid ");
                                m_tmpBuf.append(getBestType(typeMap, Types.INTEGER, false));
                                m_tmpBuf.append(", name ");
                                m_tmpBuf.append(getTextFieldEquivalent(typeMap, false));
                                m_tmpBuf.append(", PRIMARY KEY (group_id))");

                                logAndExecuteUpdate(s, m_tmpBuf.toString());
                                logAndExecuteUpdate(s, "CREATE INDEX ix_e_g_eid ON nxp_ep_group (ep_id)");
                        }

                        // Endpoint Group Attributes
                        if (!tableExists(s, "nxp_ep_groupattr"))
                        {
                                m_tmpBuf.setLength(0);
                                m_tmpBuf.append("CREATE TABLE nxp_ep_groupattr (group_id ");
                                m_tmpBuf.append(getBestType(typeMap, Types.BIGINT, false));
                                m_tmpBuf.append(", attr_name ");
                                m_tmpBuf.append(getTextFieldEquivalent(typeMap, false));
                                m_tmpBuf.append(", attr_value ");
                                m_tmpBuf.append(getTextFieldEquivalent(typeMap, false));
                                m_tmpBuf.append(")");

                                logAndExecuteUpdate(s, m_tmpBuf.toString());
                                logAndExecuteUpdate(s, "CREATE INDEX ix_e_ga_gid ON nxp_ep_groupattr (group_id)");
                        }

                        // Endpoint Group Members
                        if (!tableExists(s, "nxp_ep_groupmem"))
                        {
                                m_tmpBuf.setLength(0);
                                m_tmpBuf.append("CREATE TABLE nxp_ep_groupmem (group_id ");
                                m_tmpBuf.append(getBestType(typeMap, Types.BIGINT, false));
                                m_tmpBuf.append(", name ");
                                m_tmpBuf.append(getTextFieldEquivalent(typeMap, false));
                                m_tmpBuf.append(")");

                                logAndExecuteUpdate(s, m_tmpBuf.toString());
                                logAndExecuteUpdate(s, "CREATE INDEX ix_e_gm_gid ON nxp_ep_groupmem (group_id)");
                        }

                        // Endpoint Databases
                        if (!tableExists(s, "nxp_ep_db"))
                        {
                                m_tmpBuf.setLength(0);
                                m_tmpBuf.append("CREATE TABLE nxp_ep_db (ep_id ");
                                m_tmpBuf.append(getBestType(typeMap, Types.BIGINT, false));
                                m_tmpBuf.append(", db_id ");
                                m_tmpBuf.append(getBestType(typeMap, Types.BIGINT, false));
                                m_tmpBuf.append(" NOT NULL, ep_dbid ");
                                m_tmpBuf.append(getBestType(typeMap, Types.INTEGER, false));
                                m_tmpBuf.append(", name ");
                                m_tmpBuf.append(getTextFieldEquivalent(typeMap, false));
                                m_tmpBuf.append(", db_desc ");
                                m_tmpBuf.append(getTextFieldEquivalent(typeMap, false));
                                m_tmpBuf.append(", PRIMARY KEY (db_id))");

                                logAndExecuteUpdate(s, m_tmpBuf.toString());
                                logAndExecuteUpdate(s, "CREATE INDEX ix_e_db_eid ON nxp_ep_db (ep_id)");
                                // Clearing the buffer means that a failure in the version update
                                // below leaves nothing in it to log.
                                m_tmpBuf.setLength(0);
                        }

                        // Record the schema level reached so upgrade steps do not run again.
                        if (curschemaver < schemaver)
                        {
                                // Update first and insert only when no row changed, which covers a
                                // version table that exists but is empty.
                                try (PreparedStatement upd = m_conn.prepareStatement("UPDATE nxp_dbver SET ver_no = ?");
                                        PreparedStatement ins = m_conn.prepareStatement("INSERT INTO nxp_dbver (ver_no) VALUES (?)"))
                                {
                                        upd.setInt(1, schemaver);
                                        ins.setInt(1, schemaver);
                                        // executeUpdate returns the number of rows changed, so 0
                                        // means the table had no version row to overwrite.
                                        if (upd.executeUpdate() == 0)
                                                ins.executeUpdate();
                                }
                        }
                } catch (SQLException e)
                {
                        // Log the statement that was being built when the error occurred
                        if (m_tmpBuf.length() > 0)
                        {
                                // The text logged is the last statement built in m_tmpBuf: for a
                                // failing CREATE INDEX or ALTER it is the preceding CREATE TABLE,
                                // and createOracleSequence also builds its statements in this
                                // buffer.
                                LoggerConstants.DEFAULT_LOGGER.error("Error executing: " + m_tmpBuf.toString());
                        }
                        throw e;
                } finally
                {
                        if (s != null)
                        {
                                // Closing the statement also closes any ResultSet still open on
                                // it, such as the one from the version query.
                                s.close();
                        }
                }
        }

        /**
         * Checks to see whether a table exists in the datastore.
         * 
         * @param s the statement to use.
         * @param tablename the table name to check for.
         * @return true if the table exists, false if not.
         */
        private static boolean tableExists(Statement s, String tablename)
        {
                // Any exception at all, not only a missing table, is read as the table being
                // absent, and the caller then tries to create it.
                try
                {
                        // WHERE 1 = 2 matches no row, so the query costs little and only tests
                        // whether the table name resolves.
                        ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM " + tablename + " WHERE 1 = 2");
                        if (rs != null)
                                rs.close();
                        return true;
                } catch (Exception e)
                {
                        // no table
                        return false;
                }
        }

        /**
         * Retrieves the best matching type given the SQL type
         * requested.
         * 
         * @param typeMap the type map to use. 
         * @param jdbcType the SQL (JDBC) type desired.
         * @param identity true if an IDENTITY column type is
         *  required, false if not.
         * @return the best corresponding SQL translation of
         *  the type as a string suitable for use in DDL statements.
         */
        private static String getBestType(Map<String, String> typeMap, int jdbcType, boolean identity)
        {
                // Returns null when the map has no entry; StringBuilder.append turns a null into
                // the text "null", so a missing type would show up inside the DDL string.
                return typeMap.get((identity ? "A" : "") + jdbcType);
        }

        /**
         * Retrieves a suitable type for storing normal text information.
         * 
         * @param typeMap the type map to use.
         * @param identity true if an IDENTITY column is required,
         *  false if not.
         * @return an equivalent type suitable for use in DDL statements
         *  that is capable of storing textual information, potentially
         *  of an unknown length.
         */
        private String getTextFieldEquivalent(Map<String, String> typeMap, boolean identity)
        {
                // The product flags take precedence; only the generic path consults the type map,
                // and every caller in this class passes identity as false.
                String rv = "";

                // On SQL Server and MySQL the text type has no fixed length limit, while Oracle
                // and the generic path cap text at 4000 characters.
                if (m_isMSSql)
                {
                        rv = "NVARCHAR(MAX)";
                } else if (m_isMySQL)
                {
                        // Use MySQL's support for LOBs
                        rv = "LONGTEXT";
                } else if (m_isOracle)
                {
                        rv = "VARCHAR2(4000)";
                } else
                {
                        // Fall back to a long VARCHAR
                        rv = getBestType(typeMap, Types.VARCHAR, identity) + "(4000)";
                }

                return rv;
        }

        /**
         * Creates the sequence and trigger required to allow auto-increment column
         * behavior to emulate an 'IDENTITY' column in Oracle.
         * 
         * @param sb the buffer to use. It is cleared at startup.
         * @param s the statement to use. It should <strong>not</strong> be closed as a result
         *  of calling this function.
         * @param tablename the table to add the auto-increment logic to.
         * @param pkeyname the auto-increment column of the table.
         * @throws SQLException for any errors.
         */
        private static void createOracleSequence(StringBuilder sb, Statement s, String tablename, String pkeyname) throws SQLException
        {
                String str;

                // Create a new sequence for the table specified
                sb.setLength(0);
                // Example for nxp_os with key os_id: sequence nxp_os_seq starting at 1, and
                // trigger nxp_os_insert that puts nxp_os_seq.nextval into :new.os_id before each
                // insert, so inserts that omit os_id still get a key.
                sb.append("CREATE SEQUENCE ");
                sb.append(tablename);
                sb.append("_seq START WITH 1 INCREMENT BY 1");
                str = sb.toString();

                LoggerConstants.DEFAULT_LOGGER.debug("Execute Statement: " + str);
                try
                {
                        // A failure is logged with the exact statement and rethrown, which ends
                        // verifyExportLayout and the constructor.
                        s.executeUpdate(str);
                } catch (SQLException e)
                {
                        LoggerConstants.DEFAULT_LOGGER.error("Failed to create sequence: " + str, e);
                        throw e;
                }

                // Then a trigger to allow auto-increment to work
                sb.setLength(0);
                // CREATE OR REPLACE lets the trigger statement run again for the same table,
                // whereas the CREATE SEQUENCE above has no such form and fails if the sequence
                // already exists.
                sb.append("CREATE OR REPLACE TRIGGER ");
                sb.append(tablename);
                sb.append("_insert BEFORE INSERT ON ");
                sb.append(tablename);
                sb.append(" FOR EACH ROW BEGIN SELECT ");
                sb.append(tablename);
                sb.append("_seq.nextval INTO :new.");
                sb.append(pkeyname);
                sb.append(" FROM DUAL; END;");
                str = sb.toString();

                LoggerConstants.DEFAULT_LOGGER.debug("Execute Statement: " + str);
                try
                {
                        // If this fails, the sequence created above remains without its trigger,
                        // and the exception ends construction.
                        s.executeUpdate(str);
                } catch (SQLException e)
                {
                        LoggerConstants.DEFAULT_LOGGER.error("Failed to create trigger: " + str, e);
                        throw e;
                }
        }

        /**
         * Adjusts a mapping of JDBC types to SQL types such that it contains
         * something sane to work with. It just adds in
         * fall-backs for any missing information that we require.
         * 
         * @param map the type map to adjust.
         */
        private void adjustTypeMap(Map<String, String> map)
        {
                // A non-empty map came from driver metadata and only gets product-specific
                // patches; an empty one, from SQL Server, a null metadata object or a failed read,
                // is filled with a complete default set.
                if (map.size() > 0)
                {
                        // Go through some special cases
                        if (m_isOracle)
                        {
                                // Add a double type if none was reported
                                String dbl_tp = getBestType(map, Types.DOUBLE, false);
                                // FLOAT is added only when the driver listed no DOUBLE type,
                                // keeping a driver-reported name when there is one.
                                if (dbl_tp == null)
                                        addTypeToMap(map, Types.DOUBLE, false, "FLOAT");

                                // INTEGER and BIGINT are always replaced with NUMBER(10) and
                                // NUMBER(19); no identity entry is added, which leads
                                // verifyExportLayout to its sequence-and-trigger fallback when the
                                // driver reported none.
                                addTypeToMap(map, Types.INTEGER, false, "NUMBER(10)");
                                addTypeToMap(map, Types.BIGINT, false, "NUMBER(19)");
                        } else if (m_isMySQL)
                        {
                                // Override the reported MySQL types with explicit mappings.

                                // Strings
                                addTypeToMap(map, Types.VARCHAR, false, "VARCHAR");
                                // Each MySQL entry replaces whatever the driver listed for that
                                // code, including the identity forms written as AUTO_INCREMENT
                                // columns.
                                addTypeToMap(map, Types.TINYINT, false, "SMALLINT");
                                addTypeToMap(map, Types.INTEGER, false, "INTEGER");
                                addTypeToMap(map, Types.DOUBLE, false, "DOUBLE");

                                // Identites
                                addTypeToMap(map, Types.INTEGER, true, "INTEGER AUTO_INCREMENT");
                                // BIGINT AUTO_INCREMENT becomes ai_long, used for os_id, svcfp_id,
                                // swclass_id and sw_id.
                                addTypeToMap(map, Types.BIGINT, true, "BIGINT AUTO_INCREMENT");

                                // For big string types (intrinsic long varchars)
                                addTypeToMap(map, Types.LONGVARCHAR, false, "LONGTEXT");

                                // And a few less 'standardized' numerics
                                addTypeToMap(map, Types.REAL, false, "REAL");
                                // REAL, SMALLINT and BIGINT are pinned to their standard names
                                // instead of the driver's last-listed names for those codes.
                                addTypeToMap(map, Types.SMALLINT, false, "SMALLINT");
                                addTypeToMap(map, Types.BIGINT, false, "BIGINT");
                        } else if (m_isMSSql)
                        {
                                // Map BLOB/CLOB types to the accepted ones
                                addTypeToMap(map, Types.BLOB, false, "IMAGE");
                                // BLOB and CLOB entries are remapped to IMAGE and TEXT; no table
                                // built in this class declares either type.
                                addTypeToMap(map, Types.CLOB, false, "TEXT");
                        }
                } else
                {
                        // SQL Server and Sybase get the second set below, with INT, VARBINARY,
                        // DATETIME and IMAGE/TEXT names; every other product gets standard SQL
                        // spellings.
                        if (!m_isSybase && !m_isMSSql)
                        {
                                // Generic SQL defaults for drivers that supply no type metadata
                                addTypeToMap(map, Types.CHAR, false, "CHAR");
                                // CHAR VARYING is the standard spelling of VARCHAR; the lengths
                                // are appended by the callers.
                                addTypeToMap(map, Types.VARCHAR, false, "CHAR VARYING");

                                addTypeToMap(map, Types.INTEGER, false, "INTEGER");
                                addTypeToMap(map, Types.SMALLINT, false, "SMALLINT");
                                addTypeToMap(map, Types.TINYINT, false, "TINYINT");
                                addTypeToMap(map, Types.BIGINT, false, "BIGINT");
                                addTypeToMap(map, Types.DECIMAL, false, "DECIMAL");
                                addTypeToMap(map, Types.NUMERIC, false, "NUMERIC");

                                // Without identity entries ai_int would be null and construction
                                // would fail on any non-Oracle database, so the defaults include
                                // IDENTITY forms for every integer width.
                                addTypeToMap(map, Types.INTEGER, true, "INT IDENTITY");
                                addTypeToMap(map, Types.SMALLINT, true, "SMALLINT IDENTITY");
                                addTypeToMap(map, Types.TINYINT, true, "TINYINT IDENTITY");
                                addTypeToMap(map, Types.BIGINT, true, "BIGINT IDENTITY");

                                // Binary types are part of the default set although no table here
                                // declares them.
                                addTypeToMap(map, Types.BINARY, false, "BINARY");
                                addTypeToMap(map, Types.VARBINARY, false, "BINARY VARYING");

                                addTypeToMap(map, Types.BIT, false, "BIT");
                                // DOUBLE PRECISION is the standard name; REAL below is what the
                                // risk and certainty columns use.
                                addTypeToMap(map, Types.DOUBLE, false, "DOUBLE PRECISION");
                                addTypeToMap(map, Types.FLOAT, false, "FLOAT");
                                addTypeToMap(map, Types.REAL, false, "REAL");

                                // Date time types
                                addTypeToMap(map, Types.TIMESTAMP, false, "DATETIME");
                                // Only TIMESTAMP columns are created by verifyExportLayout, in
                                // nxp_scans; DATE and TIME entries complete the set.
                                addTypeToMap(map, Types.DATE, false, "DATE");
                                addTypeToMap(map, Types.TIME, false, "TIME");

                                // Large objects
                                addTypeToMap(map, Types.BLOB, false, "BLOB");
                                // LONGVARBINARY and LONGVARCHAR reuse the same large-object names
                                // just below.
                                addTypeToMap(map, Types.CLOB, false, "CLOB");

                                addTypeToMap(map, Types.LONGVARBINARY, false, "BLOB");
                                addTypeToMap(map, Types.LONGVARCHAR, false, "CLOB");
                        } else
                        {
                                // Build a pseudo-map
                                addTypeToMap(map, Types.CHAR, false, "CHAR");
                                // NVARCHAR is added here only; the generic path has no national
                                // character type.
                                addTypeToMap(map, Types.VARCHAR, false, "VARCHAR");
                                addTypeToMap(map, Types.NVARCHAR, false, "NVARCHAR");

                                // INT rather than INTEGER is used on this path, both for plain
                                // columns and for the identity forms below.
                                addTypeToMap(map, Types.INTEGER, false, "INT");
                                addTypeToMap(map, Types.SMALLINT, false, "SMALLINT");
                                addTypeToMap(map, Types.TINYINT, false, "TINYINT");
                                addTypeToMap(map, Types.BIGINT, false, "BIGINT");
                                addTypeToMap(map, Types.DECIMAL, false, "DECIMAL");
                                addTypeToMap(map, Types.NUMERIC, false, "NUMERIC");

                                // Sybase identity columns are NUMERIC and NOT NULL
                                if (m_isSybase)
                                {
                                        // Identity columns are declared as NUMERIC with explicit
                                        // precision and NOT NULL on the Sybase path; the BIGINT
                                        // form leaves precision to the database default.
                                        addTypeToMap(map, Types.INTEGER, true, "NUMERIC(10) IDENTITY NOT NULL");
                                        addTypeToMap(map, Types.SMALLINT, true, "NUMERIC(5) IDENTITY NOT NULL");
                                        addTypeToMap(map, Types.TINYINT, true, "NUMERIC(3) IDENTITY NOT NULL");
                                        addTypeToMap(map, Types.BIGINT, true, "NUMERIC IDENTITY NOT NULL");
                                } else
                                {
                                        // SQL Server and unrecognized empty-map cases that reach
                                        // this branch with the Sybase flag off get the INT
                                        // IDENTITY family.
                                        addTypeToMap(map, Types.INTEGER, true, "INT IDENTITY");
                                        addTypeToMap(map, Types.SMALLINT, true, "SMALLINT IDENTITY");
                                        addTypeToMap(map, Types.TINYINT, true, "TINYINT IDENTITY");
                                        addTypeToMap(map, Types.BIGINT, true, "BIGINT IDENTITY");
                                }

                                addTypeToMap(map, Types.BINARY, false, "BINARY");
                                addTypeToMap(map, Types.VARBINARY, false, "VARBINARY");

                                addTypeToMap(map, Types.BIT, false, "BIT");
                                // DOUBLE and FLOAT share the FLOAT name on this path, while REAL
                                // stays separate.
                                addTypeToMap(map, Types.DOUBLE, false, "FLOAT");
                                addTypeToMap(map, Types.FLOAT, false, "FLOAT");
                                addTypeToMap(map, Types.REAL, false, "REAL");

                                // All date and time types map to DATETIME
                                addTypeToMap(map, Types.TIMESTAMP, false, "DATETIME");
                                // DATE and TIME both map to DATETIME, so any column of those types
                                // would also carry a time part.
                                addTypeToMap(map, Types.DATE, false, "DATETIME");
                                addTypeToMap(map, Types.TIME, false, "DATETIME");

                                // Large objects
                                addTypeToMap(map, Types.LONGVARBINARY, false, "IMAGE");
                                // Large text and binary codes map to TEXT and IMAGE, the same pair
                                // the CLOB and BLOB entries use.
                                addTypeToMap(map, Types.LONGVARCHAR, false, "TEXT");

                                addTypeToMap(map, Types.BLOB, false, "IMAGE");
                                addTypeToMap(map, Types.CLOB, false, "TEXT");
                        }
                }
        }

        /**
         * Adds an entry to a JDBC/SQL type mapping.
         * 
         * @param map the type map to add an entry to.
         * @param jdbcType the JDBC type to add to the map.
         * @param identity true if the IDENTITY type of the JDBC type is to
         *  be added, false if the normal type is to be added.
         * @param sqlType the SQL type corresponding to the JDBC type.
         *  and identity requirement.
         */
        private static void addTypeToMap(Map<String, String> map, int jdbcType, boolean identity, String sqlType)
        {
                // Uses exactly the key form getBestType reads, so the two must change together; a
                // second call for the same code and identity flag replaces the first value.
                map.put((identity ? "A" : "") + jdbcType, sqlType);
        }

        /**
         * Logs the SQL to be executed to facilitate debugging, then executes
         * the SQL statement.
         * 
         * @param s the SQL statement on which to call executeUpdate
         * @param sql the SQL string to execute.
         * @return the number of rows modified by the SQL statement.
         * @throws SQLException if the execution suffers an error.
         */
        private int logAndExecuteUpdate(Statement s, String sql) throws SQLException
        {
                // Logged at debug level before execution, so the log shows the statement even when
                // execution then fails.
                LoggerConstants.DEFAULT_LOGGER.debug("Execute Statement: " + sql);
                // Returns the update count, which no caller in this class inspects.
                return s.executeUpdate(sql);
        }

        /**
         * Initializes the set of prepared execution statements
         * created.
         * 
         * @throws SQLException if a statement cannot be prepared.
         */
        private void initExportStatements() throws SQLException
        {
                // sid and pcol are reused as table and column names; each SQL text is fixed when
                // prepareStatement runs, so reassigning them only affects statements prepared
                // afterwards.
                String sid = "nxp_nsc", pcol = "nsc_id";
                // Looks up a console's generated nsc_id by UUID; exportNSC pairs it with the
                // insert below to find or create the console.
                m_getNSC = m_conn.prepareStatement("SELECT " + pcol + " FROM " + sid + " WHERE nsc_uuid = ?");
                m_expNSC = m_conn.prepareStatement("INSERT INTO " + sid + " (nsc_uuid, nsc_name, nsc_addr) VALUES (?, ?, ?)");

                sid = "nxp_prodvendor";
                // The reference-data inserts omit the key column, which the identity type or the
                // Oracle trigger fills in.
                m_expVendor = m_conn.prepareStatement("INSERT INTO " + sid + " (name) VALUES (?)");

                sid = "nxp_prodfamily";
                m_expFamily = m_conn.prepareStatement("INSERT INTO " + sid + " (name) VALUES (?)");

                sid = "nxp_dev";
                m_expDevType = m_conn.prepareStatement("INSERT INTO " + sid + " (description, riskfactor) VALUES (?, ?)");

                sid = "nxp_sysarch";
                m_expArch = m_conn.prepareStatement("INSERT INTO " + sid + " (description) VALUES (?)");

                sid = "nxp_os";
                // Columns are bound by position, so the order here fixes the parameter indexes
                // used in exportOS.
                m_expOS = m_conn.prepareStatement("INSERT INTO " + sid + " (vend_id, fam_id, dtype_id, arch_id, product, version) VALUES (?, ?, ?, ?, ?, ?)");

                sid = "nxp_svc";
                m_expSvc = m_conn.prepareStatement("INSERT INTO " + sid + " (svc_name, riskweight) VALUES (?, ?)");

                sid = "nxp_svc_fp";
                m_expSvcFp = m_conn.prepareStatement("INSERT INTO " + sid + " (svc_id, vend_id, fam_id, product, version) VALUES (?, ?, ?, ?, ?)");

                sid = "nxp_swclass";
                m_expSWClass = m_conn.prepareStatement("INSERT INTO " + sid + " (description) VALUES (?)");

                sid = "nxp_sw";
                m_expSW = m_conn.prepareStatement("INSERT INTO " + sid + " (vend_id, fam_id, swclass_id, product, version) VALUES (?, ?, ?, ?, ?)");

                sid = "nxp_fp_src";
                m_expFpSrc = m_conn.prepareStatement("INSERT INTO " + sid + " (source) VALUES (?)");

                sid = "nxp_policy";
                m_expPol = m_conn.prepareStatement("INSERT INTO " + sid + " (pol_class, pol_name, pol_desc) VALUES (?, ?, ?)");

                sid = "nxp_pelement";
                m_expPolElem = m_conn.prepareStatement("INSERT INTO " + sid + " (pol_id, pe_key, pe_setting) VALUES (?, ?, ?)");

                sid = "nxp_vulndefs";
                m_expVulnDef = m_conn.prepareStatement("INSERT INTO " + sid + " (vuln_nexid, title, severity) VALUES (?, ?, ?)");

                sid = "nxp_refdefs";
                m_expRefDef = m_conn.prepareStatement("INSERT INTO " + sid + " (source, info) VALUES (?, ?)");

                sid = "nxp_vulnrefs";
                m_expVulnRef = m_conn.prepareStatement("INSERT INTO " + sid + " (vuln_id, ref_id) VALUES (?, ?)");

                sid = "nxp_sites";
                pcol = "site_id";
                // Reads the stored values so exportSite can skip the update when nothing changed.
                m_getSite = m_conn.prepareStatement("SELECT site_name, site_tag, riskfactor FROM " + sid + " WHERE " + pcol + " = ?");
                m_expSite = m_conn.prepareStatement("INSERT INTO " + sid + " (" + pcol
                        + ", site_name, site_tag, riskfactor) VALUES (?, ?, ?, ?)");
                // The WHERE parameter comes last, so exportSite binds the site ID at index 4 here
                // but at index 1 in the insert.
                m_updSite = m_conn.prepareStatement("UPDATE " + sid + " SET site_name = ?, site_tag = ?, riskfactor = ? WHERE " + pcol + " = ?");

                sid = "nxp_sitesynopsis";
                pcol = "site_id";
                // Site ID is parameter 1 in the insert but parameter 7 in the matching update, so
                // exportSiteSynopsis binds the two in different orders.
                m_expSiteSyn = m_conn.prepareStatement("INSERT INTO " + sid + " (" + pcol
                        + ", scan_id, devices, riskscore, vcnt_mod, vcnt_sev, vcnt_crit) VALUES (?, ?, ?, ?, ?, ?, ?)");
                // Every synopsis column except site_id is rewritten, so the row always reflects
                // the latest call.
                m_updSiteSyn = m_conn.prepareStatement("UPDATE " + sid + " SET scan_id = ?, devices = ?, riskscore = ?, "
                        + "vcnt_mod = ?, vcnt_sev = ?, vcnt_crit = ? WHERE " + pcol + " = ?");

                sid = "nxp_sitedevs";
                pcol = "dev_id";
                // The constant NULL fills column 1 so riskfactor is column 2; exportDevice reads
                // it by column name, which does not depend on that position.
                m_getSiteDev = m_conn.prepareStatement("SELECT NULL, riskfactor FROM " + sid + " WHERE " + pcol + " = ?");
                // dev_addr is written as a literal NULL and dev_tag is not listed, so both columns
                // stay empty for rows created here.
                m_expSiteDev = m_conn.prepareStatement("INSERT INTO " + sid + " (site_id, " + pcol + ", dev_addr, riskfactor) VALUES (?, ?, NULL, ?)");
                m_updSiteDev = m_conn.prepareStatement("UPDATE " + sid + " SET dev_addr = NULL, riskfactor = ? WHERE "
                        + pcol + " = ?");

                sid = "nxp_devsynopsis";
                pcol = "dev_id";
                m_expDevSyn = m_conn.prepareStatement("INSERT INTO " + sid + " (" + pcol
                        + ", node_id, os_id, riskscore, vcnt_mod, vcnt_sev, vcnt_crit) VALUES (?, ?, ?, ?, ?, ?, ?)");
                m_updDevSyn = m_conn.prepareStatement("UPDATE " + sid + " SET node_id = ?, os_id = ?, riskscore = ?, "
                        + "vcnt_mod = ?, vcnt_sev = ?, vcnt_crit = ? WHERE " + pcol + " = ?");

                sid = "nxp_scancfgs";
                pcol = "cfg_id";
                // Existence check for a scan config; exportScanConfig only tests whether a row
                // comes back.
                m_getScanCfg = m_conn.prepareStatement("SELECT " + pcol + ", site_id FROM " + sid + " WHERE " + pcol + " = ?");
                m_expScanCfg = m_conn.prepareStatement("INSERT INTO " + sid + " (" + pcol + ", site_id) VALUES (?, ?)");

                sid = "nxp_scans";
                pcol = "scan_id";
                // Returns the scan_id when present; hasScan only tests for a row.
                m_hasScan = m_conn.prepareStatement("SELECT " + pcol + " FROM " + sid + " WHERE " + pcol + " = ?");
                m_expScan = m_conn.prepareStatement("INSERT INTO " + sid + " (" + pcol + ", cfg_id, start_time, end_time, status, reason) "
                        + "VALUES (?, ?, ?, ?, ?, ?)");

                sid = "nxp_scansynopsis";
                pcol = "scan_id";
                m_expScanSynopsis = m_conn.prepareStatement("INSERT INTO " + sid + " (" + pcol
                        + ", live_hosts, riskscore, vcnt_mod, vcnt_sev, vcnt_crit) VALUES (?, ?, ?, ?, ?, ?)");

                sid = "nxp_nodes";
                pcol = "node_id";
                // Node ID first, then the scan it belongs to and its one-letter status.
                m_expNode = m_conn.prepareStatement("INSERT INTO " + sid + " (" + pcol + ", scan_id, node_status) VALUES (?, ?, ?)");

                sid = "nxp_devnodes";
                pcol = "node_id";
                // Column list names dev_id explicitly and pcol for node_id.
                m_expDevNode = m_conn.prepareStatement("INSERT INTO " + sid + " (dev_id, " + pcol + ") VALUES (?, ?)");

                sid = "nxp_nodesynopsis";
                pcol = "node_id";
                // Inserts unconditionally; the table has no key, so every call adds a synopsis
                // row.
                m_expNodeSyn = m_conn.prepareStatement("INSERT INTO " + sid + " (" + pcol
                        + ", os_id, riskscore, vcnt_mod, vcnt_sev, vcnt_crit) VALUES (?, ?, ?, ?, ?, ?)");

                // Insert values into the node children subclasses
                sid = "nxp_node_ip";
                // pcol still holds "node_id" from the node synopsis block, and the five node child
                // statements that follow all rely on it.
                m_expNodeIP = m_conn.prepareStatement("INSERT INTO " + sid + " (" + pcol + ", addr_ip) VALUES (?, ?)");
                sid = "nxp_node_mac";
                m_expNodeMac = m_conn.prepareStatement("INSERT INTO " + sid + " (" + pcol + ", addr_mac) VALUES (?, ?)");
                sid = "nxp_node_name";
                m_expNodeName = m_conn.prepareStatement("INSERT INTO " + sid + " (" + pcol + ", name) VALUES (?, ?)");
                sid = "nxp_node_os";
                m_expNodeOS = m_conn.prepareStatement("INSERT INTO " + sid + " (" + pcol + ", os_id, fpsrc_id, certainty) VALUES (?, ?, ?, ?)");
                sid = "nxp_node_sw";
                m_expNodeSW = m_conn.prepareStatement("INSERT INTO " + sid + " (" + pcol + ", sw_id, fpsrc_id, certainty) VALUES (?, ?, ?, ?)");

                sid = "nxp_node_user";
                pcol = "user_id";
                // user_id is listed second, matching the binding order in exportNodeUser where the
                // node ID comes first.
                m_expNodeUser = m_conn.prepareStatement("INSERT INTO " + sid + " (node_id, " + pcol + ", node_uid, name, fullname) "
                        + "VALUES (?, ?, ?, ?, ?)");
                sid = "nxp_node_userattr";
                pcol = "user_id";
                m_expNodeUserAttr = m_conn.prepareStatement("INSERT INTO " + sid + " (" + pcol + ", attr_name, attr_value) VALUES (?, ?, ?)");

                sid = "nxp_node_group";
                pcol = "group_id";
                m_expNodeGroup = m_conn.prepareStatement("INSERT INTO " + sid + " (node_id, " + pcol + ", node_gid, name) "
                        + "VALUES (?, ?, ?, ?)");
                sid = "nxp_node_groupattr";
                pcol = "group_id";
                m_expNodeGroupAttr = m_conn.prepareStatement("INSERT INTO " + sid + " (" + pcol + ", attr_name, attr_value) VALUES (?, ?, ?)");
                sid = "nxp_node_groupmem";
                // Group members reuse pcol "group_id" set for the group attribute statement just
                // above.
                m_expNodeGroupMem = m_conn.prepareStatement("INSERT INTO " + sid + " (" + pcol + ", name) VALUES (?, ?)");

                sid = "nxp_node_file";
                pcol = "file_id";
                m_expNodeFile = m_conn.prepareStatement("INSERT INTO " + sid + " (node_id, " + pcol + ", ftype, fname, fsize, fattrs) "
                        + "VALUES (?, ?, ?, ?, ?, ?)");
                sid = "nxp_node_fileattr";
                pcol = "file_id";
                m_expNodeFileAttr = m_conn.prepareStatement("INSERT INTO " + sid + " (" + pcol + ", attr_name, attr_value) VALUES (?, ?, ?)");

                sid = "nxp_node_db";
                pcol = "db_id";
                m_expNodeDb = m_conn.prepareStatement("INSERT INTO " + sid + " (node_id, " + pcol + ", node_dbid, name, db_desc) "
                        + "VALUES (?, ?, ?, ?, ?)");
                sid = "nxp_node_poleval";
                pcol = "node_id";
                // pcol is set back to "node_id" here because the file and database blocks had
                // changed it.
                m_expNodePol = m_conn.prepareStatement("INSERT INTO " + sid + " (" + pcol + ", pe_id, status, proof) VALUES (?, ?, ?, ?)");

                sid = "nxp_node_vtests";
                pcol = "node_id";
                m_expNodeVTest = m_conn.prepareStatement("INSERT INTO " + sid + " (" + pcol + ", vuln_id, status, vkey, proof) "
                        + "VALUES (?, ?, ?, ?, ?)");

                sid = "nxp_node_ep";
                pcol = "node_id";
                // ep_id is listed after node_id, so exportNodeEp binds the node at index 1 and the
                // endpoint at index 2.
                m_expNodeEp = m_conn.prepareStatement("INSERT INTO " + sid + " (" + pcol + ", ep_id, ep_proto, ep_port, ep_status, svc_id) "
                        + "VALUES (?, ?, ?, ?, ?, ?)");

                sid = "nxp_ep_fp";
                pcol = "ep_id";
                m_expEpFP = m_conn.prepareStatement("INSERT INTO " + sid + " (" + pcol + ", svcfp_id, certainty) VALUES (?, ?, ?)");

                sid = "nxp_ep_cfg";
                pcol = "ep_id";
                m_expEpCfg = m_conn.prepareStatement("INSERT INTO " + sid + " (" + pcol + ", cfg_name, cfg_value) VALUES (?, ?, ?)");

                sid = "nxp_ep_vtests";
                pcol = "ep_id";
                m_expEpVTest = m_conn.prepareStatement("INSERT INTO " + sid + " (" + pcol + ", vuln_id, status, vkey, proof) "
                        + "VALUES (?, ?, ?, ?, ?)");

                sid = "nxp_ep_website";
                pcol = "ep_id";
                m_expEpWeb = m_conn.prepareStatement("INSERT INTO " + sid + " (" + pcol + ", flags, http_code, url) VALUES (?, ?, ?, ?)");

                sid = "nxp_ep_user";
                pcol = "user_id";
                m_expEpUser = m_conn.prepareStatement("INSERT INTO " + sid + " (ep_id, " + pcol + ", ep_uid, name, fullname) "
                        + "VALUES (?, ?, ?, ?, ?)");
                sid = "nxp_ep_userattr";
                pcol = "user_id";
                m_expEpUserAttr = m_conn.prepareStatement("INSERT INTO " + sid + " (" + pcol + ", attr_name, attr_value) VALUES (?, ?, ?)");

                sid = "nxp_ep_group";
                pcol = "group_id";
                m_expEpGroup = m_conn.prepareStatement("INSERT INTO " + sid + " (ep_id, " + pcol + ", ep_gid, name) "
                        + "VALUES (?, ?, ?, ?)");
                sid = "nxp_ep_groupattr";
                pcol = "group_id";
                m_expEpGroupAttr = m_conn.prepareStatement("INSERT INTO " + sid + " (" + pcol + ", attr_name, attr_value) VALUES (?, ?, ?)");
                sid = "nxp_ep_groupmem";
                // Endpoint group members reuse pcol "group_id" from the endpoint group attribute
                // statement.
                m_expEpGroupMem = m_conn.prepareStatement("INSERT INTO " + sid + " (" + pcol + ", name) VALUES (?, ?)");

                sid = "nxp_ep_db";
                pcol = "db_id";
                m_expEpDb = m_conn.prepareStatement("INSERT INTO " + sid + " (ep_id, " + pcol + ", ep_dbid, name, db_desc) "
                        + "VALUES (?, ?, ?, ?, ?)");

        }

        /**
         * Retrieves a key that represents a given OS.
         * 
         * @param vid the vendor ID of the OS.
         * @param fid the family ID of the OS.
         * @param devid the device type ID of the OS.
         * @param aid the architecture ID of the OS.
         * @param p the OS product string.
         * @param v the OS version string.
         * @return the key as a string.
         */
        private String osKey(int vid, int fid, int devid, int aid, String p, String v)
        {
                // Builds vendor_family_device_arch_product_version. Example: 3, 7, 1, 2, "Prod",
                // null gives "3_7_1_2_Prod_"; a null part and an empty part produce the same key.
                m_tmpBuf.setLength(0);
                m_tmpBuf.append(vid);
                m_tmpBuf.append('_');
                m_tmpBuf.append(fid);
                m_tmpBuf.append('_');
                m_tmpBuf.append(devid);
                m_tmpBuf.append('_');
                m_tmpBuf.append(aid);
                m_tmpBuf.append('_');
                if (p != null)
                        m_tmpBuf.append(p);
                m_tmpBuf.append('_');
                if (v != null)
                        m_tmpBuf.append(v);

                // toString copies the characters, so the key stays valid when the shared buffer is
                // reused by the next key.
                return m_tmpBuf.toString();
        }

        /**
         * Retrieves a local OS ID (as assigned by the export handler)
         * given an OS table ID. The mapping is only complete once
         * the OS export has finished.
         * 
         * @param id the OS ID to map.
         * @return the local OS ID that it maps to, or -1 if no
         *  such local OS ID could be found.
         */
        private int getLocalOSID(int id)
        {
                // -1 is returned for any ID finishOSExport did not map, including every ID when
                // called before that finish.
                Integer lid = m_osMapNeXposeIDToLocalID.get(id);
                return (lid == null ? -1 : lid.intValue());
        }

        /**
         * Finds or creates the console row for uuid and derives the ID offsets from its generated
         * number. The loop runs at most twice: the first pass inserts when the lookup misses, the
         * second must find the new row or throws. Example: nsc_id 3 becomes 2, giving m_iNscID
         * 0x02000000 and m_lNscID 0x0200000000000000.
         */
        @Override
        public void exportNSC(String uuid, String name, String address) throws SQLException
        {
                int nscid = 0;
                for (int i = 0; i < 2; i++)
                {
                        m_getNSC.setString(1, uuid);
                        ResultSet rs = m_getNSC.executeQuery();
                        if (rs.next())
                        {
                                nscid = rs.getInt(1);
                                break;
                        }

                        rs.close();
                        // Reached only on the second pass, when the row just inserted still cannot
                        // be found by its UUID.
                        if (i != 0)
                                throw new RuntimeException("Failed to retrieve inserted NSC ID");

                        m_expNSC.setString(1, uuid);
                        m_expNSC.setString(2, name);
                        m_expNSC.setString(3, address);
                        // name and address are written only for a new console; an existing row
                        // keeps the values it was stored with.
                        m_expNSC.executeUpdate();
                }

                // Is our NSC ID reasonable?
                if (nscid <= 0)
                        throw new RuntimeException("Invalid NSC ID: " + nscid);
                // nsc_id 1 to 255 gives 0 to 254 after the decrement, which fits eight bits. For
                // nsc_id 129 and above the int offset sets bit 31, so combined site and config IDs
                // become negative numbers.
                if (nscid >= 256)
                        throw new RuntimeException("NSC limit of 256 exceeded");

                // Start numbering our NSCs at 0
                nscid--;

                // Use bits 24-32 of 32 bit datatypes and 56-64 of 64 bit types
                m_iNscID = (nscid << 24);

                // ...for long integer values, the section offsetting is
                // adjusted to use the uppermost eight bits of the value.
                m_lNscID = nscid;
                // The value is widened to long before shifting; shifting an int by 56 would use a
                // count of 56 mod 32 = 24 and yield the int offset instead.
                m_lNscID = (m_lNscID << 56);
        }

        /**
         * Seeds the vendor map with each stored name pointing at its vend_id, so
         * exportProductVendor inserts only names not yet stored. Must run before this pass's
         * export calls.
         */
        @Override
        public void startProductVendorExport() throws SQLException
        {
                try (final Statement stmt = m_conn.createStatement();
                                final ResultSet rs = stmt.executeQuery("SELECT vend_id, name FROM nxp_prodvendor")) {
                        while (rs.next())
                        {
                                int id = rs.getInt(1);
                                String name = rs.getString(2);
                                // A later row with the same name replaces an earlier one in the
                                // map.
                                m_vendorMap.put(name, id);
                        }
                }
        }

        /**
         * Adds the caller-ID side of the map: for each stored row, the name's current value, which
         * exportProductVendor set to a caller ID, becomes a key pointing at vend_id. Example: row
         * (12, "Acme") with "Acme" set to caller ID 5 adds 5 to 12, which exportOS, exportSvcFP
         * and exportSW then read.
         */
        @Override
        public void finishProductVendorExport() throws SQLException
        {
                try (final Statement stmt = m_conn.createStatement()) {
                        final ResultSet rs = stmt.executeQuery("SELECT vend_id, name FROM nxp_prodvendor");
                        
                        while (rs.next())
                        {
                                int id = rs.getInt(1);
                                String name = rs.getString(2);
        
                                // A name loaded by the start call but not exported again still
                                // holds its vend_id, so that vend_id becomes a key pointing at
                                // itself; a -1 result is skipped.
                                int tmpVal = m_vendorMap.get(name);
                                if (tmpVal != -1)
                                        m_vendorMap.put(new Integer(tmpVal), id);
                        }
        
                        rs.close();
                }
        }

        /**
         * Inserts each distinct name once and records the caller's ID under it, replacing the
         * vend_id the start call stored; the numeric translation only exists after
         * finishProductVendorExport.
         */
        @Override
        public void exportProductVendor(int nexposeVendID, String name) throws SQLException
        {
                // Push the name into the database
                if (!m_vendorMap.containsKey(name))
                {
                        m_expVendor.setString(1, name);

                        // Dump the values into the database
                        try
                        {
                                m_expVendor.executeUpdate();
                        } catch (SQLException e)
                        {
                                // Logs the failing value and rethrows, so the caller still sees
                                // the SQLException; the other export methods follow the same
                                // pattern.
                                LoggerConstants.DEFAULT_LOGGER.error("Failed to export product vendor with values: \"{}\"",
                                                name, e);
                                throw e;
                        }
                                
                }
                // Runs even when no insert happened, so repeating a name with a new caller ID
                // replaces the older caller ID.
                m_vendorMap.put(name, nexposeVendID);
        }

        /**
         * Same load, insert-once and finish-mapping cycle as for vendors, on nxp_prodfamily keyed
         * by name.
         */
        @Override
        public void startProductFamilyExport() throws SQLException
        {
                try (final Statement stmt = m_conn.createStatement();
                                final ResultSet rs = stmt.executeQuery("SELECT fam_id, name FROM nxp_prodfamily")) {
                        while (rs.next())
                        {
                                int id = rs.getInt(1);
                                String name = rs.getString(2);
                                m_familyMap.put(name, id);
                        }
                }
        }

        /**
         * Maps each caller family ID to fam_id by way of the name, as finishProductVendorExport
         * does for vendors.
         */
        @Override
        public void finishProductFamilyExport() throws SQLException
        {
                try (final Statement stmt = m_conn.createStatement()) {
                        final ResultSet rs = stmt.executeQuery("SELECT fam_id, name FROM nxp_prodfamily");
                        
                        while (rs.next())
                        {
                                int id = rs.getInt(1);
                                String name = rs.getString(2);
        
                                // The name's value is the caller ID when exportProductFamily saw
                                // the name in this pass, otherwise the fam_id loaded at start.
                                int tmpVal = m_familyMap.get(name);
                                if (tmpVal != -1)    
                                        m_familyMap.put(new Integer(tmpVal), id);
                        }
        
                        rs.close();
                }
        }

        /**
         * Insert-once by name; the caller ID replaces the name's value whether or not a row was
         * inserted.
         */
        @Override
        public void exportProductFamily(int nexposeFamID, String name) throws SQLException
        {
                // Push data into the database
                if (!m_familyMap.containsKey(name))
                {
                        m_expFamily.setString(1, name);

                        // Dump the values into the database
                        try
                        {
                                m_expFamily.executeUpdate();
                        } catch (SQLException e)
                        {
                                LoggerConstants.DEFAULT_LOGGER.error("Failed to export product family with values: \"{}\"",
                                                name, e);
                                throw e;
                        }
                        
                }
                // Must be followed by finishProductFamilyExport before exportOS, exportSvcFP or
                // exportSW translate this caller ID.
                m_familyMap.put(name, nexposeFamID);
        }

        /**
         * Loads stored device type descriptions to dtype_id, the natural key exportDeviceType
         * checks.
         */
        @Override
        public void startDeviceTypeExport() throws SQLException
        {
                try (Statement stmt = m_conn.createStatement();
                                ResultSet rs = stmt.executeQuery("SELECT dtype_id, description FROM nxp_dev")) {
                        while (rs.next())
                        {
                                int id = rs.getInt(1);
                                String name = rs.getString(2);
                                m_devClassMap.put(name, id);
                        }
                }
        }

        /**
         * Maps caller device type IDs to dtype_id through the description, the translation
         * exportOS needs.
         */
        @Override
        public void finishDeviceTypeExport() throws SQLException
        {
                try (Statement stmt = m_conn.createStatement();
                                ResultSet rs = stmt.executeQuery("SELECT dtype_id, description FROM nxp_dev")) {
                        while (rs.next())
                        {
                                int id = rs.getInt(1);
                                String name = rs.getString(2);
        
                                int tmpVal = m_devClassMap.get(name);
                                if (tmpVal != -1)
                                        m_devClassMap.put(new Integer(tmpVal), id);
                        }
                }
        }

        /**
         * Inserts a description once; for a description already stored, the riskFactor passed here
         * is not written, only the caller ID is recorded.
         */
        @Override
        public void exportDeviceType(int nexposeDevID, String description, float riskFactor) throws SQLException
        {
                // Push data into the database
                if (!m_devClassMap.containsKey(description))
                {
                        m_expDevType.setString(1, description);
                        m_expDevType.setFloat(2, riskFactor);

                        // Dump the values into the database
                        try
                        {
                                m_expDevType.executeUpdate();
                        } catch (SQLException e)
                        {
                                LoggerConstants.DEFAULT_LOGGER.error("Failed to export device type with values: \"{}\", \"{}\"",
                                                description, riskFactor, e);
                                throw e;
                        }
                        
                }
                // The description's value becomes the caller ID that finishDeviceTypeExport turns
                // into a numeric key.
                m_devClassMap.put(description, nexposeDevID);
        }

        /**
         * Loads stored architecture descriptions to arch_id for the insert-once check.
         */
        @Override
        public void startSystemArchExport() throws SQLException
        {
                try (Statement stmt = m_conn.createStatement();
                                ResultSet rs = stmt.executeQuery("SELECT arch_id, description FROM nxp_sysarch")) {
                        while (rs.next())
                        {
                                int id = rs.getInt(1);
                                String name = rs.getString(2);
                                m_archMap.put(name, id);
                        }
                }
        }

        /**
         * Maps caller architecture IDs to arch_id through the description.
         */
        @Override
        public void finishSystemArchExport() throws SQLException
        {
                try (Statement stmt = m_conn.createStatement();
                                ResultSet rs = stmt.executeQuery("SELECT arch_id, description FROM nxp_sysarch")) {
                        while (rs.next())
                        {
                                int id = rs.getInt(1);
                                String name = rs.getString(2);
        
                                int tmpVal = m_archMap.get(name);
                                if (tmpVal != -1)
                                        m_archMap.put(new Integer(tmpVal), id);
                        }
                }
        }

        /**
         * Inserts a description once and records the caller ID under it for the finish call.
         */
        @Override
        public void exportSystemArch(int nexposeArchID, String description) throws SQLException
        {
                // Push data into the database
                if (!m_archMap.containsKey(description))
                {
                        m_expArch.setString(1, description);

                        // Dump the values into the database
                        try
                        {
                                m_expArch.executeUpdate();
                        } catch (SQLException e)
                        {
                                // Both the caller ID and the description are logged, although only
                                // the description is inserted.
                                LoggerConstants.DEFAULT_LOGGER.error("Failed to export system arch with values: \"{}\", \"{}\"",
                                                nexposeArchID, description, e);
                                throw e;
                        }
                        
                }
                m_archMap.put(description, nexposeArchID);
        }

        /**
         * Loads every stored OS row under a key built from its local reference IDs, the same form
         * exportOS builds after translating caller IDs, so a matching key means the OS is already
         * stored.
         */
        @Override
        public void startOSExport() throws SQLException
        {
                Statement s = m_conn.createStatement();
                try
                {
                        ResultSet rs = s.executeQuery("SELECT os_id, vend_id, fam_id, dtype_id, arch_id, "
                                + "product, version FROM nxp_os");
                        while (rs.next())
                        {
                                // os_id is read as long, as the BIGINT column may require, and
                                // narrowed to int for the maps.
                                int nexposeOSID = (int) rs.getLong(1);
                                int nexposeVendID = rs.getInt(2);
                                int nexposeFamID = rs.getInt(3);
                                int nexposeDevID = rs.getInt(4);
                                int nexposeArchID = rs.getInt(5);
                                String prod = rs.getString(6);
                                // getString already returns null for SQL NULL; osKey then writes
                                // nothing for that part.
                                if (rs.wasNull())
                                        prod = null;
                                String ver = rs.getString(7);
                                if (rs.wasNull())
                                        ver = null;

                                // The value is the stored os_id, so these keys never trigger an
                                // insert in exportOS.
                                String key = osKey(nexposeVendID, nexposeFamID, nexposeDevID, nexposeArchID, prod, ver);
                                m_osMapKeyToLocalID.put(key, nexposeOSID);
                        }

                        rs.close();
                } finally
                {
                        s.close();
                }
        }

        /**
         * Turns the per-key sets exportOS collected into a direct map from caller OS ID to os_id.
         * Re-reading the table replaces the null markers exportOS left with the generated IDs.
         */
        @Override
        public void finishOSExport() throws SQLException
        {
                final Statement statement = m_conn.createStatement();
                try
                {
                        final ResultSet rs = statement.executeQuery("SELECT os_id, vend_id, fam_id, dtype_id, arch_id, "
                                + "product, version FROM nxp_os");

                        // Retrieve all the 'local' OS IDs as given to us.
                        while (rs.next())
                        {
                                int nexposeOSID = (int) rs.getLong(1);
                                int nexposeVendID = rs.getInt(2);
                                int nexposeFamID = rs.getInt(3);
                                int nexposeDevID = rs.getInt(4);
                                int nexposeArchID = rs.getInt(5);
                                String prod = rs.getString(6);
                                
                                if (rs.wasNull())
                                        prod = null;
                                
                                String ver = rs.getString(7);
                                if (rs.wasNull())
                                        ver = null;

                                String key = osKey(nexposeVendID, nexposeFamID, nexposeDevID, nexposeArchID, prod, ver);
                                // Overwrites both the start-time entries and the null markers with
                                // the current os_id for each key.
                                m_osMapKeyToLocalID.put(key, nexposeOSID);
                        }

                        rs.close();

                        // Update the actual OS IDs
                        for (Map.Entry<String, Integer> entry : m_osMapKeyToLocalID.entrySet())
                        {
                                // Keys loaded from the table but not exported in this pass have no
                                // caller ID set and are skipped.
                                Set<Integer> pNxposeIDs = m_osMapKeyToNeXposeIDs.get(entry.getKey());
                                if (pNxposeIDs == null)
                                        continue;

                                for (int id : pNxposeIDs)
                                {
                                        // An ID of -1 is never mapped, so getLocalOSID keeps
                                        // returning -1 for it.
                                        if (id != -1)
                                                m_osMapNeXposeIDToLocalID.put(id, entry.getValue());
                                }
                        }
                } finally
                {
                        statement.close();
                }
        }

        /**
         * Requires the vendor, family, device type and architecture finish calls first, because
         * both the key and the inserted row use their translated local IDs. Example: caller vendor
         * 5 mapped to 12 contributes 12 to the key. The caller OS ID is narrowed to int when
         * recorded.
         */
        @Override
        public void exportOS(long nexposeID, int nexposeVendID, int nexposeFamID, int nexposeDevID,
                int nexposeArchID, String prod, String ver) throws SQLException
        {
                // First check if we have the information so far.
                int localVendID = m_vendorMap.get(new Integer(nexposeVendID));
                int localFamID = m_familyMap.get(new Integer(nexposeFamID));
                int localDevID = m_devClassMap.get(new Integer(nexposeDevID));
                int localArchID = m_archMap.get(new Integer(nexposeArchID));

                // Built from local IDs so it matches the keys startOSExport built from stored
                // rows.
                String key = osKey(localVendID, localFamID, localDevID, localArchID, prod, ver);
                // A key inserted in this pass is then stored with null, which keeps later calls
                // with the same key from inserting again until finishOSExport fills in the
                // generated os_id.
                if (!m_osMapKeyToLocalID.containsKey(key))
                {
                        m_expOS.setInt(1, localVendID);
                        m_expOS.setInt(2, localFamID);
                        m_expOS.setInt(3, localDevID);
                        m_expOS.setInt(4, localArchID);
                        m_expOS.setString(5, prod);
                        
                        // A null version is bound with an explicit VARCHAR null type.
                        if (ver != null)
                                m_expOS.setString(6, ver);
                        else
                                m_expOS.setNull(6, Types.VARCHAR);

                        // Dump the values into the database
                        try
                        {
                                m_expOS.executeUpdate();
                        } catch (SQLException e)
                        {
                                LoggerConstants.DEFAULT_LOGGER.error("Failed to export os with values: \"{}\", \"{}\", \"{}\", \"{}\", \"{}\", \"{}\"",
                                                localVendID, localFamID, localDevID, localArchID, prod, ver, e);
                                throw e;
                        }

                        // Mark that we wrote it out to the database
                        m_osMapKeyToLocalID.put(key, null);
                }

                // Then mark that we have inserted the information into the database.
                if (!m_osMapKeyToNeXposeIDs.containsKey(key))
                        m_osMapKeyToNeXposeIDs.put(key, new HashSet<Integer>());

                // Mark that the ID is for this particular OS.
                m_osMapKeyToNeXposeIDs.get(key).add((int) nexposeID);
        }

        /**
         * Loads service names to svc_id; a NULL name is keyed as "<unknown>", the same placeholder
         * exportSvc uses for a null name, so both sides match.
         */
        @Override
        public void startSvcExport() throws SQLException
        {
                Statement s = m_conn.createStatement();
                try
                {
                        ResultSet rs = s.executeQuery("SELECT svc_id, svc_name FROM nxp_svc");
                        while (rs.next())
                        {
                                int id = rs.getInt(1);
                                String name = rs.getString(2);
                                // wasNull refers to the column just read, the name.
                                if (rs.wasNull())
                                        name = "<unknown>";

                                m_svcMap.put(name, id);
                        }

                        rs.close();
                } finally
                {
                        s.close();
                }
        }

        /**
         * Maps each caller service ID to svc_id through the service name, as the vendor finish
         * does.
         */
        @Override
        public void finishSvcExport() throws SQLException
        {
                Statement s = m_conn.createStatement();
                try
                {
                        ResultSet rs = s.executeQuery("SELECT svc_id, svc_name FROM nxp_svc");
                        while (rs.next())
                        {
                                int id = rs.getInt(1);
                                String name = rs.getString(2);
                                if (rs.wasNull())
                                        name = "<unknown>";

                                int a = m_svcMap.get(name);
                                if (a != -1)
                                        m_svcMap.put(new Integer(a), id);
                        }

                        rs.close();
                } finally
                {
                        s.close();
                }
        }

        /**
         * Insert-once by name; riskWeight is only written for the first insert of a name, with NaN
         * stored as NULL.
         */
        @Override
        public void exportSvc(int nexposeSvcID, String name, float riskWeight) throws SQLException
        {
                if (name == null)
                        name = "<unknown>";

                // See if we've already exported the service
                if (!m_svcMap.containsKey(name))
                {
                        m_expSvc.setString(1, name);
                        // NaN never equals itself, so isNaN is the test for it.
                        if (Float.isNaN(riskWeight))
                                m_expSvc.setNull(2, Types.REAL);
                        else
                                m_expSvc.setFloat(2, riskWeight);

                        // Dump the values into the database
                        try
                        {
                                m_expSvc.executeUpdate();
                        } catch (SQLException e)
                        {
                                LoggerConstants.DEFAULT_LOGGER.error("Failed to export service with values: \"{}\", \"{}\"", name,
                                                riskWeight, e);
                                throw e;
                        }
                        
                }
                m_svcMap.put(name, nexposeSvcID);
        }

        /**
         * Keys are built from stored local service, vendor and family IDs plus product and
         * version, the same form exportSvcFP builds after translation.
         */
        @Override
        public void startSvcFPExport() throws SQLException
        {
                Statement s = m_conn.createStatement();
                try
                {
                        ResultSet rs = s.executeQuery("SELECT svcfp_id, svc_id, vend_id, fam_id, product, version FROM nxp_svc_fp");
                        while (rs.next())
                        {
                                // svcfp_id is read as long and narrowed to int before it becomes a
                                // map value.
                                int nexposeSvcFPID = (int) rs.getLong(1);
                                int nexposeSvcID = rs.getInt(2);
                                int nexposeVendID = rs.getInt(3);
                                int nexposeFamID = rs.getInt(4);
                                String prod = rs.getString(5);
                                if (rs.wasNull())
                                        prod = null;
                                String ver = rs.getString(6);
                                if (rs.wasNull())
                                        ver = null;

                                String key = svcFPKey(nexposeSvcID, nexposeVendID, nexposeFamID, prod, ver);
                                m_svcFpMap.put(key, nexposeSvcFPID);
                        }

                        rs.close();
                } finally
                {
                        s.close();
                }
        }

        /**
         * Maps caller fingerprint IDs to svcfp_id; the new keys are Long objects, and exportEpFP
         * looks them up with a Long of the same value.
         */
        @Override
        public void finishSvcFPExport() throws SQLException
        {
                Statement s = m_conn.createStatement();
                try
                {
                        ResultSet rs = s.executeQuery("SELECT svcfp_id, svc_id, vend_id, fam_id, product, version FROM nxp_svc_fp");
                        while (rs.next())
                        {
                                int nexposeSvcFPID = rs.getInt(1);
                                int nexposeSvcID = rs.getInt(2);
                                int nexposeVendID = rs.getInt(3);
                                int nexposeFamID = rs.getInt(4);
                                String prod = rs.getString(5);
                                if (rs.wasNull())
                                        prod = null;
                                String ver = rs.getString(6);
                                if (rs.wasNull())
                                        ver = null;

                                String key = svcFPKey(nexposeSvcID, nexposeVendID, nexposeFamID, prod, ver);
                                // The key's value is the caller ID set by exportSvcFP, or the
                                // svcfp_id loaded at start when this pass did not export that
                                // fingerprint.
                                int a = m_svcFpMap.get(key);
                                if (a != -1)
                                        m_svcFpMap.put(new Long(a), nexposeSvcFPID);
                        }

                        rs.close();
                } finally
                {
                        s.close();
                }
        }

        /**
         * Needs finishSvcExport, finishProductVendorExport and finishProductFamilyExport first,
         * since the key and the row use their local IDs. The caller fingerprint ID is narrowed to
         * int when recorded.
         */
        @Override
        public void exportSvcFP(long nexposeSvcFPID, int nexposeSvcID, int nexposeVendID, int nexposeFamID,
                String prod, String ver) throws SQLException
        {
                // Translate the NeXpose IDs to local IDs
                int localSvcID = m_svcMap.get(new Integer(nexposeSvcID));
                int localVendID = m_vendorMap.get(new Integer(nexposeVendID));
                int localFamID = m_familyMap.get(new Integer(nexposeFamID));

                // The key is built from the local IDs.
                String key = svcFPKey(localSvcID, localVendID, localFamID, prod, ver);
                // A key loaded at start or inserted earlier in this pass skips the insert.
                if (!m_svcFpMap.containsKey(key))
                {
                        m_expSvcFp.setInt(1, localSvcID);
                        m_expSvcFp.setInt(2, localVendID);
                        m_expSvcFp.setInt(3, localFamID);
                        m_expSvcFp.setString(4, prod);

                        if (ver != null)
                                m_expSvcFp.setString(5, ver);
                        else
                                m_expSvcFp.setNull(5, Types.VARCHAR);

                        try
                        {
                                m_expSvcFp.executeUpdate();
                        } catch (SQLException e)
                        {
                                LoggerConstants.DEFAULT_LOGGER.error("Failed to export service fingerprint with values: \"{}\", \"{}\", \"{}\", \"{}\"",
                                                localSvcID, localVendID, localFamID, prod, e);
                                throw e;
                        }
                }
                // Recorded even without an insert, so the finish call can map this caller ID to
                // the stored row.
                m_svcFpMap.put(key, (int) nexposeSvcFPID);
        }

        /**
         * Builds service_vendor_family_product_version in the shared buffer; example 4, 12, 9,
         * "P", "1.0" gives "4_12_9_P_1.0". Null parts add nothing, so null and empty match.
         */
        private String svcFPKey(int svcid, int vid, int fid, String prod, String ver)
        {
                m_tmpBuf.setLength(0);
                m_tmpBuf.append(svcid);
                m_tmpBuf.append('_');
                m_tmpBuf.append(vid);
                m_tmpBuf.append('_');
                m_tmpBuf.append(fid);
                m_tmpBuf.append('_');
                if (prod != null)
                        m_tmpBuf.append(prod);
                m_tmpBuf.append('_');
                if (ver != null)
                        m_tmpBuf.append(ver);

                return m_tmpBuf.toString();
        }

        /**
         * Loads class descriptions to swclass_id, read with getInt although the key column is
         * generated as BIGINT.
         */
        @Override
        public void startSWClassExport() throws SQLException
        {
                Statement s = m_conn.createStatement();
                try
                {
                        ResultSet rs = s.executeQuery("SELECT swclass_id, description FROM nxp_swclass");
                        while (rs.next())
                        {
                                int id = rs.getInt(1);
                                String name = rs.getString(2);
                                m_swClassMap.put(name, id);
                        }

                        rs.close();
                } finally
                {
                        s.close();
                }
        }

        /**
         * Maps caller software class IDs to swclass_id through the description.
         */
        @Override
        public void finishSWClassExport() throws SQLException
        {
                Statement s = m_conn.createStatement();
                try
                {
                        ResultSet rs = s.executeQuery("SELECT swclass_id, description FROM nxp_swclass");
                        while (rs.next())
                        {
                                int id = rs.getInt(1);
                                String name = rs.getString(2);

                                int a = m_swClassMap.get(name);
                                if (a != -1)
                                        m_swClassMap.put(new Integer(a), id);
                        }

                        rs.close();
                } finally
                {
                        s.close();
                }
        }

        /**
         * Inserts a class description once and records the caller ID under it.
         */
        @Override
        public void exportSWClass(int nexposeSWClass, String classDesc) throws SQLException
        {
                // Test for presence prior to insertion.
                if (!m_swClassMap.containsKey(classDesc))
                {
                        m_expSWClass.setString(1, classDesc);

                        // Insert the values into the database
                        try
                        {
                                m_expSWClass.executeUpdate();
                        } catch (SQLException e)
                        {
                                LoggerConstants.DEFAULT_LOGGER.error("Failed to export software class with values: \"{}\"", classDesc, e);
                                throw e;
                        }
                }
                m_swClassMap.put(classDesc, nexposeSWClass);
        }

        /**
         * Keys come from stored local vendor, family and class IDs plus product and version,
         * matching the swKey call in exportSW.
         */
        @Override
        public void startSWExport() throws SQLException
        {
                Statement s = m_conn.createStatement();
                try
                {
                        ResultSet rs = s.executeQuery("SELECT sw_id, vend_id, fam_id, swclass_id, product, version FROM nxp_sw");
                        while (rs.next())
                        {
                                int nexposeSWID = (int) rs.getLong(1);
                                int nexposeVendID = rs.getInt(2);
                                int nexposeFamID = rs.getInt(3);
                                int nexposeSWClassID = rs.getInt(4);
                                String prod = rs.getString(5);
                                if (rs.wasNull())
                                        prod = null;
                                String ver = rs.getString(6);
                                if (rs.wasNull())
                                        ver = null;

                                String key = swKey(nexposeVendID, nexposeFamID, nexposeSWClassID, prod, ver);
                                m_swMap.put(key, nexposeSWID);
                        }

                        rs.close();
                } finally
                {
                        s.close();
                }
        }

        /**
         * Stores Long keys from caller software IDs to sw_id narrowed to int; exportNodeSW looks
         * them up with a Long.
         */
        @Override
        public void finishSWExport() throws SQLException
        {
                Statement s = m_conn.createStatement();
                try
                {
                        ResultSet rs = s.executeQuery("SELECT sw_id, vend_id, fam_id, swclass_id, product, version FROM nxp_sw");
                        while (rs.next())
                        {
                                int nexposeSWID = (int) rs.getLong(1);
                                int nexposeVendID = rs.getInt(2);
                                int nexposeFamID = rs.getInt(3);
                                int nexposeSWClassID = rs.getInt(4);
                                String prod = rs.getString(5);
                                if (rs.wasNull())
                                        prod = null;
                                String ver = rs.getString(6);
                                if (rs.wasNull())
                                        ver = null;

                                String key = swKey(nexposeVendID, nexposeFamID, nexposeSWClassID, prod, ver);
                                // The key's value is the caller software ID when this pass
                                // exported it, otherwise the sw_id from the start call.
                                int a = m_swMap.get(key);
                                if (a != -1)
                                        m_swMap.put(new Long(a), nexposeSWID);
                        }

                        rs.close();
                } finally
                {
                        s.close();
                }
        }

        /**
         * Depends on the vendor, family and software class finish calls. Example: vendor 5 to 12,
         * family 8 to 3, class 2 to 1, product "P" and version null give the key "12_3_1_P_".
         */
        @Override
        public void exportSW(long nexposeSWID, int nexposeVendID, int nexposeFamID, int nexposeSWClassID,
                String prod, String ver) throws SQLException
        {
                // Translated IDs
                int localVendID = m_vendorMap.get(new Integer(nexposeVendID));
                int localFamID = m_familyMap.get(new Integer(nexposeFamID));
                int localSWClassID = m_swClassMap.get(new Integer(nexposeSWClassID));

                // The key uses local IDs so it lines up with stored rows read by startSWExport.
                String key = swKey(localVendID, localFamID, localSWClassID, prod, ver);
                if (!m_swMap.containsKey(key))
                {
                        m_expSW.setInt(1, localVendID);
                        m_expSW.setInt(2, localFamID);
                        m_expSW.setInt(3, localSWClassID);
                        m_expSW.setString(4, prod);
                        
                        if (ver != null)
                                m_expSW.setString(5, ver);
                        else
                                m_expSW.setNull(5, Types.VARCHAR);

                        // Push the data to the database
                        try
                        {
                                m_expSW.executeUpdate();
                        } catch (SQLException e)
                        {
                                LoggerConstants.DEFAULT_LOGGER.error("Failed to export software with values: \"{}\", \"{}\", \"{}\", \"{}\"",
                                                localVendID, localFamID, localSWClassID, prod, e);
                                throw e;
                        }
                }
                // The caller software ID is narrowed to int, so only its low 32 bits are kept.
                m_swMap.put(key, (int) nexposeSWID);
        }

        /**
         * Same layout as osKey with the class ID in place of device type and architecture:
         * vendor_family_class_product_version.
         */
        private String swKey(int vid, int fid, int swclassid, String p, String v)
        {
                m_tmpBuf.setLength(0);
                m_tmpBuf.append(vid);
                m_tmpBuf.append('_');
                m_tmpBuf.append(fid);
                m_tmpBuf.append('_');
                m_tmpBuf.append(swclassid);
                m_tmpBuf.append('_');
                if (p != null)
                        m_tmpBuf.append(p);
                m_tmpBuf.append('_');
                if (v != null)
                        m_tmpBuf.append(v);

                return m_tmpBuf.toString();
        }

        /**
         * Sources are keyed by lower-cased, trimmed text, so " Banner " and "banner" share one
         * stored row.
         */
        @Override
        public void startFpSrcExport() throws SQLException
        {
                Statement s = m_conn.createStatement();
                try
                {
                        ResultSet rs = s.executeQuery("SELECT fpsrc_id, source FROM nxp_fp_src");
                        while (rs.next())
                        {
                                int id = rs.getInt(1);
                                String src = rs.getString(2);
                                // A NULL stored source would throw here, because toLowerCase is
                                // called on the value directly.
                                m_fpSrcMap.put(src.toLowerCase().trim(), id);
                        }

                        rs.close();
                } finally
                {
                        s.close();
                }
        }

        /**
         * Maps caller source IDs to fpsrc_id using the same lower-case, trimmed key.
         */
        @Override
        public void finishFpSrcExport() throws SQLException
        {
                Statement s = m_conn.createStatement();
                try
                {
                        ResultSet rs = s.executeQuery("SELECT fpsrc_id, source FROM nxp_fp_src");
                        while (rs.next())
                        {
                                int id = rs.getInt(1);
                                String src = rs.getString(2);
                                int a = m_fpSrcMap.get(src.toLowerCase().trim());
                                if (a != -1)
                                        m_fpSrcMap.put(new Integer(a), id);
                        }

                        rs.close();
                } finally
                {
                        s.close();
                }
        }

        /**
         * A null source throws NullPointerException at the first toLowerCase; only the lookup key
         * is normalized.
         */
        @Override
        public void exportFpSrc(int nexposeFpSrcID, String source) throws SQLException
        {
                // Write this if it isn't already in the system.
                if (!m_fpSrcMap.containsKey(source.toLowerCase().trim()))
                {
                        // The stored text keeps the caller's original case and spacing.
                        m_expFpSrc.setString(1, source);

                        // Dump to db if we haven't already.
                        try
                        {
                                m_expFpSrc.executeUpdate();
                        } catch (SQLException e)
                        {
                                LoggerConstants.DEFAULT_LOGGER.error("Failed to export fp source with values: \"{}\"", source, e);
                                throw e;
                        }
                }
                // Recorded under the normalized key so the finish call, which normalizes stored
                // text the same way, finds it.
                m_fpSrcMap.put(source.toLowerCase().trim(), nexposeFpSrcID);
        }

        /**
         * Policies are keyed by class and name joined with "::"; string concatenation turns a null
         * part into the text "null".
         */
        @Override
        public void startPolicyExport() throws SQLException
        {
                Statement s = m_conn.createStatement();
                try
                {
                        ResultSet rs = s.executeQuery("SELECT pol_id, pol_class, pol_name FROM nxp_policy");
                        while (rs.next())
                        {
                                int id = rs.getInt(1);
                                String cls = rs.getString(2);
                                String name = rs.getString(3);

                                // Example: class "C" and name "N" give "C::N".
                                String key = cls + "::" + name;
                                m_polMap.put(key, id);
                        }

                        rs.close();
                } finally
                {
                        s.close();
                }
        }

        /**
         * Maps caller policy IDs to pol_id through the class::name key.
         */
        @Override
        public void finishPolicyExport() throws SQLException
        {
                Statement s = m_conn.createStatement();
                try
                {
                        ResultSet rs = s.executeQuery("SELECT pol_id, pol_class, pol_name FROM nxp_policy");
                        while (rs.next())
                        {
                                int id = rs.getInt(1);
                                String cls = rs.getString(2);
                                String name = rs.getString(3);

                                String key = cls + "::" + name;
                                int a = m_polMap.get(key);
                                if (a != -1)
                                        m_polMap.put(new Integer(a), id);
                        }

                        rs.close();
                } finally
                {
                        s.close();
                }
        }

        /**
         * Inserts each class and name pair once; desc is written only then, with null stored as
         * NULL.
         */
        @Override
        public void exportPolicy(int nexposePolID, String clazz, String name, String desc) throws SQLException
        {
                // Built the same way as in the start and finish calls so all three agree on the
                // key.
                String key = clazz + "::" + name;
                if (!m_polMap.containsKey(key))
                {
                        m_expPol.setString(1, clazz);
                        m_expPol.setString(2, name);
                        
                        if (desc == null)
                                m_expPol.setNull(3, Types.VARCHAR);
                        else
                                m_expPol.setString(3, desc);

                        // Insert into the database
                        try
                        {
                                m_expPol.executeUpdate();
                        } catch (SQLException e)
                        {
                                LoggerConstants.DEFAULT_LOGGER.error("Failed to export policy with values: \"{}\", \"{}\", \"{}\"",
                                                clazz, name, desc, e);
                                throw e;
                        }
                }
                m_polMap.put(key, nexposePolID);
        }

        /**
         * Elements are keyed by the stored local pol_id and pe_key, for example "4::MinLength".
         */
        @Override
        public void startPolicyElementExport() throws SQLException
        {
                Statement s = m_conn.createStatement();
                try
                {
                        ResultSet rs = s.executeQuery("SELECT pe_id, pol_id, pe_key FROM nxp_pelement");
                        while (rs.next())
                        {
                                int id = rs.getInt(1);
                                int polID = rs.getInt(2);
                                String key = rs.getString(3);

                                // pol_id is the local ID here, matching what exportPolicyElement
                                // builds after translating the caller's policy ID.
                                String mapKey = polID + "::" + key;
                                m_polElemMap.put(mapKey, id);
                        }

                        rs.close();
                } finally
                {
                        s.close();
                }
        }

        /**
         * Maps caller element IDs to pe_id through the pol_id::pe_key key.
         */
        @Override
        public void finishPolicyElementExport() throws SQLException
        {
                Statement s = m_conn.createStatement();
                try
                {
                        ResultSet rs = s.executeQuery("SELECT pe_id, pol_id, pe_key FROM nxp_pelement");
                        while (rs.next())
                        {
                                int id = rs.getInt(1);
                                int polID = rs.getInt(2);
                                String key = rs.getString(3);

                                String mapKey = polID + "::" + key;
                                int a = m_polElemMap.get(mapKey);
                                if (a != -1)
                                        m_polElemMap.put(new Integer(a), id);
                        }

                        rs.close();
                } finally
                {
                        s.close();
                }
        }

        /**
         * Requires finishPolicyExport so the caller policy ID translates to the local pol_id used
         * in both the key and the row.
         */
        @Override
        public void exportPolicyElement(int nexposePolElemID, int nexposePolID, String key, String setting)
                throws SQLException
        {
                // Translated ID
                int lnk = m_polMap.get(new Integer(nexposePolID));

                // And again, keyed by the local ID
                String mapKey = lnk + "::" + key;
                if (!m_polElemMap.containsKey(mapKey))
                {
                        m_expPolElem.setInt(1, lnk);
                        m_expPolElem.setString(2, key);
                        if (setting != null)
                                m_expPolElem.setString(3, setting);
                        else
                                m_expPolElem.setNull(3, Types.VARCHAR);

                        // Insert into the database
                        try
                        {
                                m_expPolElem.executeUpdate();
                        } catch (SQLException e)
                        {
                                LoggerConstants.DEFAULT_LOGGER.error("Failed to export policy element with values: \"{}\", \"{}\", \"{}\"",
                                                lnk, key, setting, e);
                                throw e;
                        }
                }
                m_polElemMap.put(mapKey, nexposePolElemID);
        }

        /**
         * Loads each stored textual vulnerability identifier to its vuln_id.
         */
        @Override
        public void startVulnDefExport() throws SQLException
        {
                Statement s = m_conn.createStatement();
                try
                {
                        ResultSet rs = s.executeQuery("SELECT vuln_id, vuln_nexid FROM nxp_vulndefs");
                        while (rs.next())
                        {
                                int id = rs.getInt(1);
                                String nxid = rs.getString(2);
                                m_vulnMap.put(nxid, id);
                        }

                        rs.close();
                } finally
                {
                        s.close();
                }
        }

        /**
         * Maps numeric caller vulnerability IDs to vuln_id through the textual identifier.
         */
        @Override
        public void finishVulnDefExport() throws SQLException
        {
                Statement s = m_conn.createStatement();
                try
                {
                        ResultSet rs = s.executeQuery("SELECT vuln_id, vuln_nexid FROM nxp_vulndefs");
                        while (rs.next())
                        {
                                int id = rs.getInt(1);
                                String nxid = rs.getString(2);

                                int a = m_vulnMap.get(nxid);
                                if (a != -1)
                                        m_vulnMap.put(new Integer(a), id);
                        }

                        rs.close();
                } finally
                {
                        s.close();
                }
        }

        /**
         * Keyed by the textual identifier; title and severity are written only on first insert.
         */
        @Override
        public void exportVulnDef(int nexposeVulnID, String nexposeID, String title, short severity) throws SQLException
        {
                if (!m_vulnMap.containsKey(nexposeID))
                {
                        m_expVulnDef.setString(1, nexposeID);
                        m_expVulnDef.setString(2, title);
                        m_expVulnDef.setShort(3, severity);

                        // Dump to the database
                        try
                        {
                                m_expVulnDef.executeUpdate();
                        } catch (SQLException e)
                        {
                                LoggerConstants.DEFAULT_LOGGER.error("Failed to export vulnerability definition with values: \"{}\", \"{}\", \"{}\"",
                                                nexposeID, title, severity, e);
                                throw e;
                        }
                }
                m_vulnMap.put(nexposeID, nexposeVulnID);
        }

        /**
         * Keys are source::info with SQL NULL read as empty text, the same form exportRefDef
         * builds from null arguments, so "::x" matches a row whose source is NULL.
         */
        @Override
        public void startRefDefExport() throws SQLException
        {
                Statement s = m_conn.createStatement();
                try
                {
                        ResultSet rs = s.executeQuery("SELECT ref_id, source, info FROM nxp_refdefs");
                        while (rs.next())
                        {
                                int id = rs.getInt(1);
                                String src = rs.getString(2);
                                if (rs.wasNull())
                                        src = "";

                                String info = rs.getString(3);
                                if (rs.wasNull())
                                        info = "";

                                // The shared buffer is rebuilt for each row and copied by toString
                                // before the next iteration reuses it.
                                m_tmpBuf.setLength(0);
                                m_tmpBuf.append(src);
                                m_tmpBuf.append("::");
                                m_tmpBuf.append(info);

                                m_refDefMap.put(m_tmpBuf.toString(), id);
                        }

                        rs.close();
                } finally
                {
                        s.close();
                }
        }

        /**
         * Maps caller reference IDs to ref_id through the source::info key.
         */
        @Override
        public void finishRefDefExport() throws SQLException
        {
                Statement s = m_conn.createStatement();
                try
                {
                        ResultSet rs = s.executeQuery("SELECT ref_id, source, info FROM nxp_refdefs");
                        while (rs.next())
                        {
                                int id = rs.getInt(1);
                                String src = rs.getString(2);
                                if (rs.wasNull())
                                        src = "";

                                String info = rs.getString(3);
                                if (rs.wasNull())
                                        info = "";

                                m_tmpBuf.setLength(0);
                                m_tmpBuf.append(src);
                                m_tmpBuf.append("::");
                                m_tmpBuf.append(info);

                                String key = m_tmpBuf.toString();

                                int a = m_refDefMap.get(key);
                                if (a != -1)
                                        m_refDefMap.put(new Integer(a), id);
                        }

                        rs.close();
                } finally
                {
                        s.close();
                }
        }

        /**
         * Example: source "src" and info "42" give "src::42", and a null source gives "::42".
         */
        @Override
        public void exportRefDef(int nexposeRefDefID, String source, String info) throws SQLException
        {
                // source::info as a key.
                m_tmpBuf.setLength(0);
                if (source != null)
                        m_tmpBuf.append(source);

                m_tmpBuf.append("::");
                if (info != null)
                        m_tmpBuf.append(info);

                // The copy is taken before any other method could reuse m_tmpBuf.
                String key = m_tmpBuf.toString();

                if (!m_refDefMap.containsKey(key))
                {
                        m_expRefDef.setString(1, source);
                        m_expRefDef.setString(2, info);

                        // Write in the information to the database
                        try
                        {
                                m_expRefDef.executeUpdate();
                        } catch (SQLException e)
                        {
                                LoggerConstants.DEFAULT_LOGGER.error("Failed to export reference definition with values: \"{}\", \"{}\"",
                                                source, info, e);
                                throw e;
                        }
                }
                m_refDefMap.put(key, nexposeRefDefID);
        }

        /**
         * Builds local vuln_id to the list of ref_id values already linked in the table, so
         * exportVulnRef can skip pairs already stored.
         */
        @Override
        public void startVulnRefExport() throws SQLException
        {
                Statement s = m_conn.createStatement();
                try
                {
                        ResultSet rs = s.executeQuery("SELECT vuln_id, ref_id FROM nxp_vulnrefs");
                        while (rs.next())
                        {
                                int id = rs.getInt(1);
                                int rid = rs.getInt(2);

                                // A vulnerability seen for the first time gets a new list, which
                                // is then registered in the map.
                                List<Integer> links = m_vulnRefMap.get(id);
                                if (links == null)
                                {
                                        links = new ArrayList<Integer>();
                                        m_vulnRefMap.put(id, links);
                                }

                                links.add(new Integer(rid));
                        }

                        rs.close();
                } finally
                {
                        s.close();
                }
        }

        /**
         * Empties the link cache only; nothing is written to the database.
         */
        @Override
        public void finishVulnRefExport()
        {
                // All written to the database by this point.
                // Not requiring these any more.
                m_vulnRefMap.clear();
        }

        /**
         * Requires finishVulnDefExport and finishRefDefExport so both caller IDs translate to
         * local IDs.
         */
        @Override
        public void exportVulnRef(int nexposeVulnID, int nexposeRefID) throws SQLException
        {
                int vulnID = m_vulnMap.get(new Integer(nexposeVulnID));
                int refID = m_refDefMap.get(new Integer(nexposeRefID));

                // Pairs inserted in this method are not added to the map; the list only reflects
                // the table as startVulnRefExport read it.
                List<Integer> links = m_vulnRefMap.get(vulnID);
                // Containment is checked by value through Integer equality.
                if (links == null || !links.contains(new Integer(refID)))
                {
                        m_expVulnRef.setInt(1, vulnID);
                        m_expVulnRef.setInt(2, refID);

                        // Dump the data to the database
                        m_expVulnRef.executeUpdate();
                }
        }

        /**
         * Upserts a site keyed by siteID with the console number in bits 24 to 31. Example: site 5
         * with offset 0x02000000 becomes 33554437. A site ID already using those high bits would
         * have them merged with the console number.
         */
        @Override
        public void exportSite(int siteID, String name, String tag, float riskfactor) throws SQLException
        {
                // Computed once and used for the lookup, the update and the insert.
                int xsiteId = siteID | m_iNscID;

                m_getSite.setInt(1, xsiteId);
                ResultSet rs = m_getSite.executeQuery();
                try
                {
                        if (rs.next())
                        {
                                // Has anything changed?
                                String dbName = rs.getString(1);
                                String dbTag = rs.getString(2);
                                if (rs.wasNull())
                                        dbTag = null;

                                float factor = rs.getFloat(3);
                                // Updates when the risk factor or, as ObjectUtils.equalsOrNull
                                // judges, the name or tag differs. A NaN risk factor never
                                // compares equal, so it always updates, and a stored NULL reads
                                // back through getFloat as 0.0.
                                if (factor != riskfactor
                                        || !ObjectUtils.equalsOrNull(dbName, name)
                                        || !ObjectUtils.equalsOrNull(dbTag, tag))
                                {
                                        // Update the data
                                        m_updSite.setString(1, name);
                                        if (tag != null)
                                                m_updSite.setString(2, tag);
                                        else
                                                m_updSite.setNull(2, Types.VARCHAR);
                                        // NaN is stored as NULL, the same rule the insert path
                                        // applies.
                                        if (Float.isNaN(riskfactor))
                                                m_updSite.setNull(3, Types.REAL);
                                        else
                                                m_updSite.setFloat(3, riskfactor);

                                        // The ID binds last because it sits in the WHERE clause.
                                        m_updSite.setInt(4, xsiteId);

                                        // Write out to the database
                                        try
                                        {
                                                m_updSite.executeUpdate();
                                        } catch (SQLException e)
                                        {
                                                LoggerConstants.DEFAULT_LOGGER.error("Failed to export site with values: \"{}\", \"{}\", \"{}\", \"{}\"",
                                                                name, tag, riskfactor, xsiteId, e);
                                                throw e;
                                        }
                                }

                                // OK to return now.
                                return;
                        }
                } finally
                {
                        // The return inside the try still closes the result set through this
                        // finally block.
                        rs.close();
                }

                // Write out the whole detail
                m_expSite.setInt(1, xsiteId);
                // Reached only when no row exists for the combined site ID.
                m_expSite.setString(2, name);
                if (tag != null)
                        m_expSite.setString(3, tag);
                else
                        m_expSite.setNull(3, Types.VARCHAR);

                if (Float.isNaN(riskfactor))
                        m_expSite.setNull(4, Types.REAL);
                else
                        m_expSite.setFloat(4, riskfactor);
                try
                {
                        m_expSite.executeUpdate();
                } catch (SQLException e)
                {
                        LoggerConstants.DEFAULT_LOGGER.error("Failed to export site with values: \"{}\", \"{}\", \"{}\", \"{}\"",
                                        xsiteId, name, tag, riskfactor, e);
                        throw e;
                }
        }

        /**
         * Keeps one synopsis per site: a COUNT query decides between insert and update. The site
         * ID gets the int offset and the scan ID the long offset, so both match rows exported for
         * the same console.
         */
        @Override
        public void exportSiteSynopsis(int siteID, long nexposeScanID, int devices, float riskScore,
                int vcntMod, int vcntSev, int vcntCrit) throws SQLException
        {
                int xsiteID = siteID | m_iNscID;
                long xscanID = nexposeScanID | m_lNscID;

                // Insert a new synopsis or update the existing one
                Statement s = m_conn.createStatement();
                try
                {
                        // The combined ID is an int, so concatenating it into the SQL text adds
                        // only digits and at most a minus sign.
                        ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM nxp_sitesynopsis WHERE site_id = " + xsiteID);
                        boolean has = false;
                        try
                        {
                                // An aggregate without GROUP BY returns exactly one row, so the
                                // result of next() is not checked.
                                rs.next();
                                has = (rs.getInt(1) > 0);
                        } finally
                        {
                                rs.close();
                        }

                        // With no row the insert is used; otherwise every value column is
                        // overwritten.
                        if (!has)
                        {
                                m_expSiteSyn.setInt(1, xsiteID);
                                m_expSiteSyn.setLong(2, xscanID);
                                m_expSiteSyn.setInt(3, devices);
                                m_expSiteSyn.setFloat(4, riskScore);
                                m_expSiteSyn.setInt(5, vcntMod);
                                m_expSiteSyn.setInt(6, vcntSev);
                                m_expSiteSyn.setInt(7, vcntCrit);
                                m_expSiteSyn.executeUpdate();
                        } else
                        {
                                m_updSiteSyn.setLong(1, xscanID);
                                m_updSiteSyn.setInt(2, devices);
                                m_updSiteSyn.setFloat(3, riskScore);
                                m_updSiteSyn.setInt(4, vcntMod);
                                m_updSiteSyn.setInt(5, vcntSev);
                                m_updSiteSyn.setInt(6, vcntCrit);
                                m_updSiteSyn.setInt(7, xsiteID);
                                m_updSiteSyn.executeUpdate();
                        }
                } finally
                {
                        s.close();
                }

        }

        /**
         * Upserts a device keyed by devID with the console number in its top byte; only the risk
         * factor is compared and updated, so a device keeps the site it was first stored with.
         */
        @Override
        public void exportDevice(int siteID, long devID, float riskFactor) throws SQLException
        {
                long xdev = devID | m_lNscID;

                // Write out if we don't have it, otherwise update.
                m_getSiteDev.setLong(1, xdev);
                ResultSet rs = m_getSiteDev.executeQuery();
                try
                {
                        if (rs.next())
                        {
                                // Device exists, check the riskfactor
                                float xrf = rs.getFloat("riskfactor");
                                // NaN compares unequal to everything, so a NaN risk factor always
                                // rewrites the row with NULL; a stored NULL reads as 0.0.
                                if (riskFactor != xrf)
                                {
                                        if (Float.isNaN(riskFactor))
                                                m_updSiteDev.setNull(1, Types.REAL);
                                        else
                                                m_updSiteDev.setFloat(1, riskFactor);

                                        m_updSiteDev.setLong(2, xdev);
                                        m_updSiteDev.executeUpdate();
                                }
                                // Returning here skips the insert; the finally block still closes
                                // the result set.
                                return;
                        }
                } finally
                {
                        rs.close();
                }

                // Write it in if it hasn't already been.
                m_expSiteDev.setInt(1, (siteID | m_iNscID));
                // The site ID above gets the int offset, the device ID the long offset.
                m_expSiteDev.setLong(2, xdev);
                if (Float.isNaN(riskFactor))
                        m_expSiteDev.setNull(3, Types.REAL);
                else
                        m_expSiteDev.setFloat(3, riskFactor);

                m_expSiteDev.executeUpdate();

        }

        /**
         * Keeps one synopsis per device via a COUNT check. The OS ID is narrowed to int and
         * translated by getLocalOSID, so finishOSExport must have run; an unmapped OS is stored as
         * -1, not NULL.
         */
        @Override
        public void exportDeviceSynopsis(long devID, long nodeID, long osID, float riskScore, int vcntMod, int vcntSev,
                int vcntCrit) throws SQLException
        {
                // Adjust the IDs
                long xdev = devID | m_lNscID;
                // Device and node IDs both get the console bits; the OS ID is translated to the
                // local one, as for a node synopsis.
                long xnode = nodeID | m_lNscID;
                // Narrowing keeps the low 32 bits of the caller's OS ID, matching how exportOS
                // recorded it.
                osID = getLocalOSID((int) osID);

                // Insert a new synopsis or update the existing one.
                Statement s = m_conn.createStatement();
                try
                {
                        // xdev is a long, so the SQL text gains only its digits and sign.
                        ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM nxp_devsynopsis WHERE dev_id = " + xdev);
                        boolean has = false;
                        try
                        {
                                rs.next();
                                has = (rs.getInt(1) > 0);
                        } finally
                        {
                                rs.close();
                        }

                        if (!has)
                        {
                                m_expDevSyn.setLong(1, xdev);
                                m_expDevSyn.setLong(2, xnode);
                                // The OS ID is stored without the NSC offset.
                                m_expDevSyn.setLong(3, osID);
                                m_expDevSyn.setFloat(4, riskScore);
                                m_expDevSyn.setInt(5, vcntMod);
                                m_expDevSyn.setInt(6, vcntSev);
                                m_expDevSyn.setInt(7, vcntCrit);
                                m_expDevSyn.executeUpdate();
                        } else
                        {
                                // The update binds the device ID last because it is in the WHERE
                                // clause.
                                m_updDevSyn.setLong(1, xnode);
                                m_updDevSyn.setLong(2, osID);
                                m_updDevSyn.setFloat(3, riskScore);
                                m_updDevSyn.setInt(4, vcntMod);
                                m_updDevSyn.setInt(5, vcntSev);
                                m_updDevSyn.setInt(6, vcntCrit);
                                m_updDevSyn.setLong(7, xdev);
                                m_updDevSyn.executeUpdate();
                        }
                } finally
                {
                        s.close();
                }
        }

        /**
         * Stores a config-to-site link once per combined config ID; a later call for a stored
         * config changes nothing, even if the site differs.
         */
        @Override
        public void exportScanConfig(int siteID, int cfgID, String cfgName, int cfgSev) throws SQLException
        {
                // The config name and severity are not stored in the schema.
                int xdev = cfgID | m_iNscID;

                m_getScanCfg.setInt(1, xdev);
                ResultSet rs = m_getScanCfg.executeQuery();
                try
                {
                        // An existing config row ends the call; the finally block closes the
                        // result set.
                        if (rs.next())
                        {
                                // Nothing to do
                                return;
                        }
                } finally
                {
                        rs.close();
                }

                // Write out the data if we didn't
                m_expScanCfg.setInt(1, xdev);
                // The site ID gets the same int offset exportSite applies, so the link matches
                // nxp_sites.site_id.
                m_expScanCfg.setInt(2, siteID | m_iNscID);
                m_expScanCfg.executeUpdate();
        }

        /**
         * Tests for the scan under the combined ID, so the answer only covers scans exported after
         * exportNSC set the offset for the same console.
         */
        @Override
        public boolean hasScan(long scanID) throws SQLException
        {
                long xdev = scanID | m_lNscID;

                // A simple boolean test
                m_hasScan.setLong(1, xdev);
                ResultSet rs = m_hasScan.executeQuery();
                try
                {
                        // Any returned row means the scan exists; the finally block closes the
                        // result set after the value is computed.
                        return rs.next();
                } finally
                {
                        rs.close();
                }
        }

        /**
         * Inserts one scan row; a second call for the same combined scan ID fails on the primary
         * key. An endTime of -1 is stored as NULL, while startTime is always stored.
         */
        @Override
        public void exportScan(long scanID, int cfgID, long startTime, long endTime, String status,
                String abortReason) throws SQLException
        {
                // Adjust...
                long xdev = scanID | m_lNscID;
                // Times are milliseconds since the epoch, the unit the Timestamp constructor
                // takes; ets is also built for -1 and only used in the failure log then.
                Timestamp sts = new Timestamp(startTime);
                Timestamp ets = new Timestamp(endTime);

                // Insert a new scan
                m_expScan.setLong(1, xdev);
                // The config ID gets the int offset so it matches nxp_scancfgs.cfg_id.
                m_expScan.setInt(2, cfgID | m_iNscID);
                m_expScan.setTimestamp(3, sts);
                // -1 is the marker for an end time that is absent.
                if (endTime == -1)
                        m_expScan.setNull(4, Types.TIMESTAMP);
                else
                        m_expScan.setTimestamp(4, ets);
                // status goes into a CHAR(1) column.
                m_expScan.setString(5, status);
                if (abortReason == null)
                        m_expScan.setNull(6, Types.VARCHAR);
                else
                        m_expScan.setString(6, abortReason);

                // Log the values on failure before rethrowing
                try
                {
                        m_expScan.executeUpdate();
                } catch (SQLException e)
                {
                        LoggerConstants.DEFAULT_LOGGER.error("Failed to export scan with values: \"{}\", \"{}\", \"{}\", "
                                        + "\"{}\", \"{}\", \"{}\"",
                                        xdev, cfgID, sts, ets, status, abortReason, e);
                        throw e;
                }
        }

        /**
         * Inserts without checking; scan_id is the primary key of nxp_scansynopsis, so a repeated
         * scan fails with SQLException.
         */
        @Override
        public void exportScanSynopsis(long scanID, int liveHosts, float riskScore, int vcntMod, int vcntSev,
                int vcntCrit) throws SQLException
        {
                long xdev = scanID | m_lNscID;

                // Insert a new synopsis
                m_expScanSynopsis.setLong(1, xdev);
                m_expScanSynopsis.setInt(2, liveHosts);
                m_expScanSynopsis.setFloat(3, riskScore);
                m_expScanSynopsis.setInt(4, vcntMod);
                m_expScanSynopsis.setInt(5, vcntSev);
                m_expScanSynopsis.setInt(6, vcntCrit);
                m_expScanSynopsis.executeUpdate();
        }

        /**
         * Node and scan IDs both get the long offset so nodes link to scans of the same console;
         * node_id is the primary key.
         */
        @Override
        public void exportNode(long nodeID, long scanID, String nodeStatus) throws SQLException
        {
                long xnode = nodeID | m_lNscID;
                long xscan = scanID | m_lNscID;

                // Write out the node
                m_expNode.setLong(1, xnode);
                m_expNode.setLong(2, xscan);
                m_expNode.setString(3, nodeStatus);
                m_expNode.executeUpdate();
        }

        /**
         * Adds a link row on every call; nxp_devnodes has no key, so repeated calls add repeated
         * rows.
         */
        @Override
        public void exportDeviceNode(long devID, long nodeID) throws SQLException
        {
                long xdev = devID | m_lNscID;
                long xnode = nodeID | m_lNscID;

                // Write out a dev->node link
                m_expDevNode.setLong(1, xdev);
                m_expDevNode.setLong(2, xnode);
                m_expDevNode.executeUpdate();
        }

        /**
         * Needs finishOSExport; an unmapped OS is written as NULL here, unlike exportNodeOS and
         * exportDeviceSynopsis, which write -1.
         */
        @Override
        public void exportNodeSynopsis(long nodeID, long osID, float riskScore, int vcntMod, int vcntSev,
                int vcntCrit) throws SQLException
        {
                // Translate the OS ID
                osID = getLocalOSID((int) osID);

                long xnode = nodeID | m_lNscID;
                m_expNodeSyn.setLong(1, xnode);
                // -1 is the value getLocalOSID returns when no mapping exists.
                if (osID == -1)
                        m_expNodeSyn.setNull(2, Types.BIGINT);
                else
                        m_expNodeSyn.setLong(2, osID);
                m_expNodeSyn.setFloat(3, riskScore);
                m_expNodeSyn.setInt(4, vcntMod);
                m_expNodeSyn.setInt(5, vcntSev);
                m_expNodeSyn.setInt(6, vcntCrit);
                m_expNodeSyn.executeUpdate();
        }

        /**
         * Stores the address object's toString text in a 39-character column; a null address
         * throws NullPointerException before anything is written.
         */
        @Override
        public void exportNodeIPAddr(long nodeID, IAddress<?> addr) throws SQLException
        {
                long xnode = nodeID | m_lNscID;
                m_expNodeIP.setLong(1, xnode);
                m_expNodeIP.setString(2, addr.toString());
                m_expNodeIP.executeUpdate();
        }

        /**
         * Stores the MAC text as given into a 12-character column, under the console-merged node
         * ID.
         */
        @Override
        public void exportNodeMAC(long nodeID, String macAddress) throws SQLException
        {
                long xnode = nodeID | m_lNscID;
                m_expNodeMac.setLong(1, xnode);
                m_expNodeMac.setString(2, macAddress);
                m_expNodeMac.executeUpdate();
        }

        /**
         * Adds one name row per call for the console-merged node ID; the table has no key, so a
         * node can carry several names.
         */
        @Override
        public void exportNodeName(long nodeID, String nodeName) throws SQLException
        {
                long xnode = nodeID | m_lNscID;
                m_expNodeName.setLong(1, xnode);
                m_expNodeName.setString(2, nodeName);
                try
                {
                        m_expNodeName.executeUpdate();
                } catch (SQLException e)
                {
                        LoggerConstants.DEFAULT_LOGGER.error("Failed to export node name with values: \"{}\", \"{}\"",
                                        xnode, nodeName, e);
                        throw e;
                }
        }

        /**
         * Translates the OS ID through getLocalOSID and the source ID through the map
         * finishFpSrcExport filled, so both finish calls must come first.
         */
        @Override
        public void exportNodeOS(long nodeID, long osID, int fpSrcID, float certainty) throws SQLException
        {
                // Translate the OS ID
                osID = getLocalOSID((int) osID);

                // ...and the FP source ID
                fpSrcID = m_fpSrcMap.get(new Integer(fpSrcID));

                long xnode = nodeID | m_lNscID;
                m_expNodeOS.setLong(1, xnode);
                m_expNodeOS.setLong(2, osID);
                // fpSrcID is an int bound with setLong into an INTEGER column.
                m_expNodeOS.setLong(3, fpSrcID);
                m_expNodeOS.setFloat(4, certainty);
                m_expNodeOS.executeUpdate();
        }

        /**
         * The software lookup uses a Long key, matching the Long keys finishSWExport stores; a -1
         * result is written as it is.
         */
        @Override
        public void exportNodeSW(long nodeID, long swID, int fpSrcID, float certainty) throws SQLException
        {
                // Translate the SW ID
                swID = m_swMap.get(new Long(swID));
                if (swID == -1)
                        swID = -1;

                // ...and the FP source ID
                fpSrcID = m_fpSrcMap.get(new Integer(fpSrcID));

                long xnode = nodeID | m_lNscID;
                m_expNodeSW.setLong(1, xnode);
                m_expNodeSW.setLong(2, swID);
                m_expNodeSW.setLong(3, fpSrcID);
                m_expNodeSW.setFloat(4, certainty);
                m_expNodeSW.executeUpdate();
        }

        /**
         * Node and user IDs both get the long offset; user_id is the primary key, so a repeated
         * user ID fails.
         */
        @Override
        public void exportNodeUser(long userID, long nodeID, int nodeUID, String userName,
                String fullName) throws SQLException
        {
                long xnode = nodeID | m_lNscID;
                long xuser = userID | m_lNscID;

                // Write out the node user
                m_expNodeUser.setLong(1, xnode);
                m_expNodeUser.setLong(2, xuser);
                m_expNodeUser.setInt(3, nodeUID);
                m_expNodeUser.setString(4, userName);
                if (fullName != null)
                        m_expNodeUser.setString(5, fullName);
                else
                        m_expNodeUser.setNull(5, Types.VARCHAR);

                try
                {
                        m_expNodeUser.executeUpdate();
                } catch (SQLException e)
                {
                        LoggerConstants.DEFAULT_LOGGER.error("Failed to export node user with values: \"{}\", \"{}\", "
                                        + "\"{}\", \"{}\", \"{}\"",
                                        xnode, xuser, nodeUID, userName, fullName, e);
                        throw e;
                }
        }

        /**
         * The user ID gets the same offset as in exportNodeUser, so attributes join to their user
         * row.
         */
        @Override
        public void exportNodeUserAttr(long userID, String attrName, String attrValue) throws SQLException
        {
                long xuser = userID | m_lNscID;
                m_expNodeUserAttr.setLong(1, xuser);
                m_expNodeUserAttr.setString(2, attrName);
                if (attrValue != null)
                        m_expNodeUserAttr.setString(3, attrValue);
                else
                        m_expNodeUserAttr.setNull(3, Types.VARCHAR);

                try
                {
                        m_expNodeUserAttr.executeUpdate();
                } catch (SQLException e)
                {
                        LoggerConstants.DEFAULT_LOGGER.error("Failed to export node user attr with values: \"{}\", \"{}\", \"{}\"",
                                        xuser, attrName, attrValue, e);
                        throw e;
                }
        }

        /**
         * group_id is the primary key with console bits; name is bound as given.
         */
        @Override
        public void exportNodeGroup(long groupID, long nodeID, int nodeGID, String name) throws SQLException
        {
                long xnode = nodeID | m_lNscID;
                long xgroup = groupID | m_lNscID;

                m_expNodeGroup.setLong(1, xnode);
                m_expNodeGroup.setLong(2, xgroup);
                m_expNodeGroup.setInt(3, nodeGID);
                m_expNodeGroup.setString(4, name);

                try
                {
                        m_expNodeGroup.executeUpdate();
                } catch (SQLException e)
                {
                        LoggerConstants.DEFAULT_LOGGER.error("Failed to export node group with values: \"{}\", \"{}\", \"{}\", \"{}\"",
                                        xnode, xgroup, nodeGID, name, e);
                        throw e;
                }
        }

        /**
         * Attributes join to the group row through the same console-merged group ID.
         */
        @Override
        public void exportNodeGroupAttr(long groupID, String attrName, String attrValue) throws SQLException
        {
                long xgroup = groupID | m_lNscID;
                m_expNodeGroupAttr.setLong(1, xgroup);
                m_expNodeGroupAttr.setString(2, attrName);
                if (attrValue != null)
                        m_expNodeGroupAttr.setString(3, attrValue);
                else
                        m_expNodeGroupAttr.setNull(3, Types.VARCHAR);

                try
                {
                        m_expNodeGroupAttr.executeUpdate();
                } catch (SQLException e)
                {
                        LoggerConstants.DEFAULT_LOGGER.error("Failed to export node group attr with values: \"{}\", \"{}\", \"{}\"",
                                        xgroup, attrName, attrValue, e);
                        throw e;
                }
        }

        /**
         * One row per member name; the table has no key, so a repeated member adds another row.
         */
        @Override
        public void exportNodeGroupMember(long groupID, String member) throws SQLException
        {
                long xgroup = groupID | m_lNscID;
                m_expNodeGroupMem.setLong(1, xgroup);
                m_expNodeGroupMem.setString(2, member);
                try
                {
                        m_expNodeGroupMem.executeUpdate();
                } catch (SQLException e)
                {
                        LoggerConstants.DEFAULT_LOGGER.error("Failed to export node group member with values: \"{}\", \"{}\"",
                                        xgroup, member, e);
                        throw e;
                }
        }

        /**
         * file_id is the primary key with console bits; fsize and fattrs are bound unchanged.
         */
        @Override
        public void exportNodeFile(long fileID, long nodeID, String fileType, String fileName, long fileSize,
                int fileAttr) throws SQLException
        {
                long xnode = nodeID | m_lNscID;
                long xfile = fileID | m_lNscID;

                // Write out the node file
                m_expNodeFile.setLong(1, xnode);
                m_expNodeFile.setLong(2, xfile);
                m_expNodeFile.setString(3, fileType);
                m_expNodeFile.setString(4, fileName);
                m_expNodeFile.setLong(5, fileSize);
                m_expNodeFile.setInt(6, fileAttr);

                try
                {
                        m_expNodeFile.executeUpdate();
                } catch (SQLException e)
                {
                        LoggerConstants.DEFAULT_LOGGER.error("Failed to export node file with values: \"{}\", \"{}\", "
                                        + "\"{}\", \"{}\", \"{}\", \"{}\"",
                                        xnode, xfile, fileType, fileName, fileSize, fileAttr, e);
                        throw e;
                }
        }

        /**
         * Attribute rows join to the file row through the console-merged file ID.
         */
        @Override
        public void exportNodeFileAttr(long fileID, String attrName, String attrValue) throws SQLException
        {
                long xfile = fileID | m_lNscID;
                m_expNodeFileAttr.setLong(1, xfile);
                m_expNodeFileAttr.setString(2, attrName);
                if (attrValue != null)
                        m_expNodeFileAttr.setString(3, attrValue);
                else
                        m_expNodeFileAttr.setNull(3, Types.VARCHAR);

                try
                {
                        m_expNodeFileAttr.executeUpdate();
                } catch (SQLException e)
                {
                        LoggerConstants.DEFAULT_LOGGER.error("Failed to export node file attr with values: \"{}\", \"{}\", \"{}\"",
                                        xfile, attrName, attrValue, e);
                        throw e;
                }
        }

        /**
         * db_id is the primary key with console bits; a null description is stored as NULL.
         */
        @Override
        public void exportNodeDB(long dbID, long nodeID, int nodeDBID, String name, String desc) throws SQLException
        {
                long xnode = nodeID | m_lNscID;
                long xdb = dbID | m_lNscID;

                // Write out the node database
                m_expNodeDb.setLong(1, xnode);
                m_expNodeDb.setLong(2, xdb);
                m_expNodeDb.setInt(3, nodeDBID);
                m_expNodeDb.setString(4, name);
                if (desc != null)
                        m_expNodeDb.setString(5, desc);
                else
                        m_expNodeDb.setNull(5, Types.VARCHAR);

                try
                {
                        m_expNodeDb.executeUpdate();
                } catch (SQLException e)
                {
                        LoggerConstants.DEFAULT_LOGGER.error("Failed to export node db with values: \"{}\", \"{}\", \"{}\", \"{}\", \"{}\"",
                                        xnode, xdb, nodeDBID, name, desc, e);
                        throw e;
                }
        }

        /**
         * Needs finishPolicyElementExport; the caller element ID is replaced by the local pe_id,
         * and -1 is written when no mapping exists.
         */
        @Override
        public void exportPolicyEval(long nodeID, int polElementID, String status, String proof) throws SQLException
        {
                // Look up the corresponding exported policy element ID
                polElementID = m_polElemMap.get(new Integer(polElementID));
                if (polElementID == -1)
                        polElementID = -1;

                long xnode = nodeID | m_lNscID;
                m_expNodePol.setLong(1, xnode);
                m_expNodePol.setInt(2, polElementID);
                m_expNodePol.setString(3, status);
                if (proof != null)
                        m_expNodePol.setString(4, proof);
                else
                        m_expNodePol.setNull(4, Types.VARCHAR);

                try
                {
                        m_expNodePol.executeUpdate();
                } catch (SQLException e)
                {
                        LoggerConstants.DEFAULT_LOGGER.error("Failed to export policy eval with values: \"{}\", \"{}\", \"{}\", \"{}\"",
                                        xnode, polElementID, status, proof, e);
                        throw e;
                }
        }

        /**
         * Needs finishVulnDefExport for the ID translation; the byte status becomes a one-letter
         * code, for example status 2 becomes "X".
         */
        @Override
        public void exportNodeVulnTest(long nodeID, int vulnDefID, byte vulnStatus, String vulnKey, String proof)
                throws SQLException
        {
                // Translate the status code and definition ID
                vulnDefID = m_vulnMap.get(new Integer(vulnDefID));
                if (vulnDefID == -1)
                        vulnDefID = -1;

                // The code is one of the nine rows stored in nxp_vstat_codes.
                String vulnStatusCode = getVulnStatusCode(vulnStatus);

                // Write out the node vulnerability test
                long xnode = nodeID | m_lNscID;
                m_expNodeVTest.setLong(1, xnode);
                m_expNodeVTest.setInt(2, vulnDefID);
                m_expNodeVTest.setString(3, vulnStatusCode);
                if (vulnKey != null)
                        m_expNodeVTest.setString(4, vulnKey);
                else
                        m_expNodeVTest.setNull(4, Types.VARCHAR);
                if (proof != null)
                        m_expNodeVTest.setString(5, proof);
                else
                        m_expNodeVTest.setNull(5, Types.VARCHAR);

                try
                {
                        m_expNodeVTest.executeUpdate();
                } catch (SQLException e)
                {
                        LoggerConstants.DEFAULT_LOGGER.error("Failed to export node vuln test with values: \"{}\", \"{}\", "
                                        + "\"{}\", \"{}\", \"{}\"",
                                        xnode, vulnDefID, vulnStatusCode, vulnKey, proof, e);
                        throw e;
                }
        }

        /**
         * Needs finishSvcExport; the local service ID, or -1, goes into svc_id, and ep_id is the
         * primary key of nxp_node_ep.
         */
        @Override
        public void exportNodeEp(long epID, long nodeID, short protocol, int port,
                String epStatus, int svcID) throws SQLException
        {
                // Translate the service ID
                svcID = m_svcMap.get(new Integer(svcID));
                if (svcID == -1)
                        svcID = -1;

                // Write out the endpoint entry
                long xep = epID | m_lNscID;
                long xnode = nodeID | m_lNscID;
                m_expNodeEp.setLong(1, xnode);
                m_expNodeEp.setLong(2, xep);
                m_expNodeEp.setShort(3, protocol);
                m_expNodeEp.setInt(4, port);
                m_expNodeEp.setString(5, epStatus);
                m_expNodeEp.setInt(6, svcID);
                m_expNodeEp.executeUpdate();
        }

        /**
         * The caller fingerprint ID is narrowed to int and boxed as Long to match the keys
         * finishSvcFPExport stored.
         */
        @Override
        public void exportEpFP(long epID, long svcFPID, float certainty) throws SQLException
        {
                // Translate the service FP ID allowing us to reference the FP table
                svcFPID = m_svcFpMap.get(new Long((int) svcFPID));
                if (svcFPID == -1)
                        svcFPID = -1;

                // Write out the endpoint service fingerprint
                long xep = epID | m_lNscID;
                m_expEpFP.setLong(1, xep);
                m_expEpFP.setLong(2, svcFPID);
                m_expEpFP.setFloat(3, certainty);
                m_expEpFP.executeUpdate();
        }

        /**
         * Adds one name and value row per call for the console-merged endpoint ID.
         */
        @Override
        public void exportEpConfig(long epID, String cfgName, String cfgValue) throws SQLException
        {
                long xep = epID | m_lNscID;
                m_expEpCfg.setLong(1, xep);
                m_expEpCfg.setString(2, cfgName);
                if (cfgValue != null)
                        m_expEpCfg.setString(3, cfgValue);
                else
                        m_expEpCfg.setNull(3, Types.VARCHAR);

                try
                {
                        m_expEpCfg.executeUpdate();
                } catch (SQLException e)
                {
                        LoggerConstants.DEFAULT_LOGGER.error("Failed to export ep config with values: \"{}\", \"{}\", \"{}\"",
                                        xep, cfgName, cfgValue, e);
                        throw e;
                }
        }

        /**
         * Same translation as exportNodeVulnTest, but the row links to an endpoint instead of a
         * node.
         */
        @Override
        public void exportEpVulnTest(long epID, int vulnDefID, byte vulnStatus, String vulnKey, String proof) throws SQLException
        {
                // Adjust the ID and status code
                vulnDefID = m_vulnMap.get(new Integer(vulnDefID));
                if (vulnDefID == -1)
                        vulnDefID = -1;
                String vulnStatusCode = getVulnStatusCode(vulnStatus);

                // Write out the ep vuln test
                long xep = epID | m_lNscID;
                m_expEpVTest.setLong(1, xep);
                m_expEpVTest.setInt(2, vulnDefID);
                m_expEpVTest.setString(3, vulnStatusCode);
                if (vulnKey != null)
                        m_expEpVTest.setString(4, vulnKey);
                else
                        m_expEpVTest.setNull(4, Types.VARCHAR);
                if (proof != null)
                        m_expEpVTest.setString(5, proof);
                else
                        m_expEpVTest.setNull(5, Types.VARCHAR);

                try
                {
                        m_expEpVTest.executeUpdate();
                } catch (SQLException e)
                {
                        LoggerConstants.DEFAULT_LOGGER.error("Failed to export ep vuln test with values: \"{}\", \"{}\", "
                                        + "\"{}\", \"{}\", \"{}\"",
                                        xep, vulnDefID, vulnStatusCode, vulnKey, proof, e);
                        throw e;
                }
        }

        /**
         * Endpoint and user IDs both get the long offset; user_id is the primary key of
         * nxp_ep_user.
         */
        @Override
        public void exportEpUser(long userID, long epID, int epUID, String userName,
                String fullName) throws SQLException
        {
                long xep = epID | m_lNscID;
                long xuser = userID | m_lNscID;

                // Store the user information for the endpoint
                m_expEpUser.setLong(1, xep);
                m_expEpUser.setLong(2, xuser);
                m_expEpUser.setInt(3, epUID);
                m_expEpUser.setString(4, userName);
                if (fullName != null)
                        m_expEpUser.setString(5, fullName);
                else
                        m_expEpUser.setNull(5, Types.VARCHAR);

                try
                {
                        m_expEpUser.executeUpdate();
                } catch (SQLException e)
                {
                        LoggerConstants.DEFAULT_LOGGER.error("Failed to export ep user with values: \"{}\", \"{}\", \"{}\", "
                                        + "\"{}\", \"{}\"",
                                        xep, xuser, epUID, userName, fullName, e);
                        throw e;
                }
        }

        /**
         * The user ID gets the same offset as in exportEpUser so attributes join to that user.
         */
        @Override
        public void exportEpUserAttr(long userID, String attrName, String attrValue) throws SQLException
        {
                long xuser = userID | m_lNscID;
                m_expEpUserAttr.setLong(1, xuser);
                m_expEpUserAttr.setString(2, attrName);
                if (attrValue != null)
                        m_expEpUserAttr.setString(3, attrValue);
                else
                        m_expEpUserAttr.setNull(3, Types.VARCHAR);

                try
                {
                        m_expEpUserAttr.executeUpdate();
                } catch (SQLException e)
                {
                        LoggerConstants.DEFAULT_LOGGER.error("Failed to export ep user attr with values: \"{}\", \"{}\", \"{}\"",
                                        xuser, attrName, attrValue, e);
                        throw e;
                }
        }

        /**
         * group_id is the primary key of nxp_ep_group and carries the console bits.
         */
        @Override
        public void exportEpGroup(long groupID, long epID, int epGID, String name) throws SQLException
        {
                long xep = epID | m_lNscID;
                long xgroup = groupID | m_lNscID;
                m_expEpGroup.setLong(1, xep);
                m_expEpGroup.setLong(2, xgroup);
                m_expEpGroup.setInt(3, epGID);
                m_expEpGroup.setString(4, name);
                try
                {
                        m_expEpGroup.executeUpdate();
                } catch (SQLException e)
                {
                        LoggerConstants.DEFAULT_LOGGER.error("Failed to export ep group with values: \"{}\", \"{}\", \"{}\", \"{}\"",
                                        xep, xgroup, epGID, name, e);
                        throw e;
                }
        }

        /**
         * Attributes join to the endpoint group through the console-merged group ID.
         */
        @Override
        public void exportEpGroupAttr(long groupID, String attrName, String attrValue) throws SQLException
        {
                long xgroup = groupID | m_lNscID;
                m_expEpGroupAttr.setLong(1, xgroup);
                m_expEpGroupAttr.setString(2, attrName);
                if (attrValue != null)
                        m_expEpGroupAttr.setString(3, attrValue);
                else
                        m_expEpGroupAttr.setNull(3, Types.VARCHAR);

                try
                {
                        m_expEpGroupAttr.executeUpdate();
                } catch (SQLException e)
                {
                        LoggerConstants.DEFAULT_LOGGER.error("Failed to export ep group attr with values: \"{}\", \"{}\", \"{}\"",
                                        xgroup, attrName, attrValue, e);
                        throw e;
                }
        }

        /**
         * One row per member name; repeated members add repeated rows.
         */
        @Override
        public void exportEpGroupMember(long groupID, String member) throws SQLException
        {
                long xgroup = groupID | m_lNscID;
                m_expEpGroupMem.setLong(1, xgroup);
                m_expEpGroupMem.setString(2, member);
                try
                {
                        m_expEpGroupMem.executeUpdate();
                } catch (SQLException e)
                {
                        LoggerConstants.DEFAULT_LOGGER.error("Failed to export ep group member with values: \"{}\", \"{}\"",
                                        xgroup, member, e);
                        throw e;
                }
        }

        /**
         * db_id is the primary key with console bits; a null description is stored as NULL.
         */
        @Override
        public void exportEpDB(long dbID, long epID, int epDbID, String name, String desc) throws SQLException
        {
                long xep = epID | m_lNscID;
                long xdb = dbID | m_lNscID;
                m_expEpDb.setLong(1, xep);
                m_expEpDb.setLong(2, xdb);
                m_expEpDb.setInt(3, epDbID);
                m_expEpDb.setString(4, name);
                if (desc != null)
                        m_expEpDb.setString(5, desc);
                else
                        m_expEpDb.setNull(5, Types.VARCHAR);

                try
                {
                        m_expEpDb.executeUpdate();
                } catch (SQLException e)
                {
                        LoggerConstants.DEFAULT_LOGGER.error("Failed to export ep db with values: \"{}\", \"{}\", \"{}\", \"{}\", \"{}\"",
                                        xep, xdb, epDbID, name, desc, e);
                        throw e;
                }
        }

        /**
         * Adds one row per call; flags and the short HTTP code are stored as given and the URL
         * goes into the long text column.
         */
        @Override
        public void exportEpWebsite(long epID, int flags, short httpCode, String url) throws SQLException
        {
                long xep = epID | m_lNscID;

                m_expEpWeb.setLong(1, xep);
                m_expEpWeb.setInt(2, flags);
                m_expEpWeb.setShort(3, httpCode);
                m_expEpWeb.setString(4, url);
                try
                {
                        m_expEpWeb.executeUpdate();
                } catch (SQLException e)
                {
                        LoggerConstants.DEFAULT_LOGGER.error("Failed to export ep website with values: \"{}\", \"{}\", \"{}\", \"{}\"",
                                        xep, flags, httpCode, url, e);
                        throw e;
                }
        }

        // Maps a vulnerability status to its code in nxp_vstat_codes.
        private String getVulnStatusCode(byte vulnStatus)
        {
                // Starts at "U" so any status outside 0 to 8 is stored as unknown.
                String vulnStatusCode = "U";

                // The nine cases match the rows verifyExportLayout inserts into nxp_vstat_codes.
                switch (vulnStatus)
                {
                        case 0:
                                vulnStatusCode = "U";
                                break;
                        case 1:
                                vulnStatusCode = "N";
                                break;
                        case 2:
                                vulnStatusCode = "X";
                                break;
                        case 3:
                                vulnStatusCode = "V";
                                break;
                        case 4:
                                vulnStatusCode = "S";
                                break;
                        case 5:
                                vulnStatusCode = "D";
                                break;
                        case 6:
                                vulnStatusCode = "E";
                                break;
                        case 7:
                                vulnStatusCode = "P";
                                break;
                        case 8:
                                vulnStatusCode = "T";
                                break;
                }

                // The result is always a single letter, fitting the CHAR(1) status columns.
                return vulnStatusCode;
        }
}
