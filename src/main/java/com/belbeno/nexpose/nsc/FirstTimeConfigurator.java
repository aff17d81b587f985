/*
 * Performs the first-run setup of a security console: it reads install settings, optionally
 * installs PostgreSQL, and on a first run creates the console keystore and certificate and writes
 * and secures conf/nsc.xml. configure is the entry point. It calls loadInstallProperties and
 * installDB, then the first-run steps only when nsc.xml is absent, then loadConfig and configureDB
 * on every call. configureDB builds the admin and global schemas and the default silo in one
 * transaction, then registers a local scan engine through createScanEngine. The methods share
 * state through the instance fields, so the public database methods rely on configure, or at least
 * loadInstallProperties and loadConfig, having filled those fields first.
 */
package com.belbeno.nexpose.nsc;

import static com.belbeno.log.LoggerConstants.DEFAULT_LOGGER;

import com.google.common.collect.Iterators;
import com.belbeno.credential.CryptoModes;
import com.belbeno.credential.FIPSMode;
import com.belbeno.credential.cert.KeyStoreManager;
import com.belbeno.crypt.SecretDecryptor;
import com.belbeno.crypt.SecretEncryptor;
import com.belbeno.db.postgres.AuthMethod;
import com.belbeno.db.postgres.ISchema;
import com.belbeno.db.postgres.Postgres;
import com.belbeno.io.AccessibleByteArrayOutputStream;
import com.belbeno.io.BufferedFormattedWriter;
import com.belbeno.io.IOTools;
import com.belbeno.logging.LogContext;
import com.belbeno.logging.handlers.ContextLogHandler;
import com.belbeno.net.DNSName;
import com.belbeno.net.IAddress;
import com.belbeno.net.NetworkNode;
import com.belbeno.net.SessionEndpoint;
import com.belbeno.nex.system.db.DBConfig;
import com.belbeno.nex.system.db.PostgresDB;
import com.belbeno.nex.system.db.command.DBVersionedCommandRunner;
import com.belbeno.nex.system.db.schema.FileSystemSchemaLocator;
import com.belbeno.nex.system.db.schema.Schema;
import com.belbeno.nex.system.db.schema.SchemaCreator;
import com.belbeno.nex.system.db.schema.SchemaProvider;
import com.belbeno.nex.system.db.schema.SchemaType;
import com.belbeno.nex.system.db.schema.silo.SiloGenerator;
import com.belbeno.nex.system.db.schema.upgrade.DBUpgradeVersion;
import com.belbeno.nexpose.datastore.DBManager;
import com.belbeno.nexpose.datastore.DataStoreAuthConfig;
import com.belbeno.nexpose.nsc.license.NSCLicenseManager;
import com.belbeno.nexpose.scan.ScanDecryptor;
import com.belbeno.nexpose.usermanage.UserManager;
import com.belbeno.nexpose.util.IFirstTimeConfigurator;
import com.belbeno.nexpose.util.PostgresInstaller;
import com.belbeno.os.OSException;
import com.belbeno.updater.HttpProxyUpdateTransportConfig;
import com.belbeno.updater.InternetUpdateTransportConfig;
import com.belbeno.updater.UpdateConfig;
import com.belbeno.updater.UpdateException;
import com.belbeno.updater.UpdatePackageProcessor;
import com.belbeno.usermanage.XMLAuthConfig;
import com.belbeno.usermanage.XMLLoginEntry;
import com.belbeno.usermanage.XMLLoginExporter;
import com.belbeno.util.BufferUtils;
import com.belbeno.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.Properties;

import org.springframework.jdbc.datasource.SingleConnectionDataSource;
import org.xml.sax.SAXException;

/**
 * A class used to do first-time configuration of the security console.
 */
public class FirstTimeConfigurator implements IFirstTimeConfigurator
{
    /**
     * Keystore password used both when createNSCCert creates nsc.ks and when loadConfig reopens
     * it, so the two calls must pass the same value for an existing keystore to open.
     */
    private static final char[] DPW = "KEYSTORE_PASSWORD_PLACEHOLDER".toCharArray();

    protected File               m_nscDir;
    protected File               m_nseDir;

    protected File               m_nscCfgFile;
    /**
     * Built by createConfig on a first run and replaced by loadConfig from nsc.xml; initDB,
     * activateProduct and saveConfig dereference it, so they need one of those to have run.
     */
    protected NSCConfig          m_nscCfg;
    protected UpdateConfig       m_updCfg;
    /**
     * Null until loadInstallProperties runs, and getInstallProperty dereferences it directly, so
     * every install-property lookup depends on that call coming first.
     */
    protected Properties         m_installProperties;
    /**
     * Fallback table behind m_installProperties: keys loaded from install.properties win, and keys
     * present only here, such as the copied com.belbeno.* system properties, are returned on
     * lookup.
     */
    protected Properties         m_defaultInstallProperties = new Properties();
    protected SchemaProvider     m_schemaProvider;
    protected NSCLicenseManager  m_licMgr;

    protected File               m_nscKSFile;
    protected String             m_nscDN;
    protected X509Certificate    m_nscCert;
    protected KeyStoreManager    m_nscKSM;
    protected KeyStoreManager    m_pubKSM;
    protected SecretDecryptor    m_secretDecryptor;
    /**
     * Handed to NSCConfigExporter and NSCConfigImporter; loadConfig leaves it null when the
     * keystore has no private-key alias.
     */
    protected ScanDecryptor      m_scanDecryptor;
    protected String             m_user;
    protected String             m_company;
    /**
     * Password reported by the PostgreSQL installer; createConfig prefers it over the dbPassword
     * install property.
     */
    protected String             m_dbPassword;
    protected String             m_productKey;
    protected long[]             m_productIDs;

    /**
     * Makes initDB call DBManager.initialize at most once per instance; it stays true even after
     * DBManager.shutdownDB is called.
     */
    protected boolean            m_dbInited                 = false;

    protected String             m_dbUrl;

    public static void main (String[] args)
    {
        try {
            FirstTimeConfigurator configurator;

            // With no arguments the process exits with status -1 before any configuration is done.
            if (args.length < 1) {
                System.err.println("Syntax error: must include <NSC-dir> and optionally <NSE-dir>");
                System.exit(-1);
            }

            // With a single argument no engine directory is set, so the createScanEngine call
            // below returns immediately.
            if (args.length == 1) {
                configurator = new FirstTimeConfigurator(new File(args[0]));
            } else {
                configurator = new FirstTimeConfigurator(new File(args[0]), new File(args[1]));
            }

            configurator.configure();
            configurator.createScanEngine();
        } catch (Throwable t) {
            // Failures are only printed; main makes no System.exit call afterwards.
            t.printStackTrace();
        }
    }

    /**
     * Creates a new configurator.
     */
    public FirstTimeConfigurator (File nscDir)
    {
        // Passes null for the licence manager, public keystore and product IDs, so activateProduct
        // logs a warning and skips activation whenever a product key is set.
        this(nscDir, null, null, null, null);
    }

    /**
     * Creates a new configurator.
     */
    public FirstTimeConfigurator (File nscDir, File nseDir)
    {
        this(nscDir, null, null, null, nseDir);
    }

    /**
     * Creates a new configurator.
     */
    public FirstTimeConfigurator (File nscDir, NSCLicenseManager licMgr, KeyStoreManager pubKSM, long[] productIDs, File nseDir)
    {
        // A null console directory is rejected because every path in this class is resolved from
        // it.
        if (nscDir == null) {
            throw new IllegalArgumentException("NSC dir cannot be null");
        }

        m_licMgr = licMgr;
        m_pubKSM = pubKSM;
        m_productIDs = productIDs;
        m_nscDir = nscDir;
        m_nseDir = nseDir;
        // Schema files for the default silo are always located under <parent of
        // nscDir>/shared/sql/postgresql, whatever database type is configured.
        m_schemaProvider = new SchemaProvider(new FileSystemSchemaLocator(new File(new File(new File(m_nscDir.getParentFile(), "shared"), "sql"), "postgresql")));
    }

    /**
     * Does first-time configuration.
     */
    public void configure () throws Exception
    {
        File cfgDir = new File(m_nscDir, "conf");

        if (!cfgDir.exists()) {
            cfgDir.mkdirs();
        }

        m_nscCfgFile = new File(cfgDir, "nsc.xml");

        // Get the install properties.
        loadInstallProperties ();

        // installDB runs before the config exists so that createConfig can store the password the
        // installer produced.
        installDB();

        // A missing nsc.xml marks a first run. The certificate comes first because createConfig
        // uses m_nscDN and saveConfig needs m_nscCert and m_scanDecryptor. Activation follows so
        // it can read the config's update settings and serial number. secureConfig runs last,
        // after any serial-number change.
        if (!m_nscCfgFile.exists()) {
            // Create the NSC cert.
            createNSCCert();

            // Create the config.
            createConfig();

            activateProduct();

            // Secure the config.
            secureConfig();
        }

        // Load the config.
        loadConfig();
        // Runs on every configure call, after loadConfig has set m_nscCfg and m_nscCert, which
        // initDB and the silo encryption need.
        configureDB();
    }

    /**
     * Activates a licence from the install product key and stores the returned serial number in
     * nsc.xml. Every failure, including exceptions, only logs, so configure continues with an
     * unactivated config.
     */
    private void activateProduct()
            throws IOException, UpdateException
    {
        try {
            UpdateConfig updateConfig = m_nscCfg.getUpdateConfig();

            // A missing or empty product key skips activation without any log message.
            if ((m_productKey == null) || (m_productKey.isEmpty()))  {
                return;
            }

            // The key is upper-cased before use, so "abcd-1234" is sent as "ABCD-1234".
            m_productKey = m_productKey.toUpperCase();

            DEFAULT_LOGGER.info("Activating product for the first time.");

            if (m_pubKSM == null) {
                DEFAULT_LOGGER.warn("Cannot activate product: unable to find public keystore.");

                return;

            }

            if (m_productIDs == null) {
                DEFAULT_LOGGER.warn("Cannot activate product: unable to determine product type.");

                return;
            }

            if (m_licMgr == null) {
                DEFAULT_LOGGER.warn("Cannot activate product. Licensing not initialized.");

                return;
            }

            UpdatePackageProcessor pkgProcessor = new UpdatePackageProcessor(m_nscKSM, m_pubKSM, m_productIDs, System.getProperty("java.vm.version"), m_nscCfg.getSerialNumber(), null, m_nscCert, null, null, m_nscDir.getParentFile(), null, (byte) 2, new ContextLogHandler(new LogContext[] {
                    new LogContext("Updater", "Initial Activation")
            }));

            // The processor is built with the console keystore, the public keystore and the
            // console certificate, and then used only to fetch the activation package.
            pkgProcessor.disableUpdateProcessing();

            // The package file is written under the licence manager's temp directory; activate
            // then returns the serial number that replaces the one createConfig generated.
            File pkgFile = pkgProcessor.activateLicense(updateConfig, m_productKey, m_licMgr.getTempDir());
            String sn = m_licMgr.activate(pkgFile);

            m_nscCfg.setSerialNumber(sn);

            saveConfig();
        } catch (Exception e) {
            DEFAULT_LOGGER.error("Failed to activate product.", e);
        }
    }

    /**
     * Installs and configures the bundled PostgreSQL only when the dbType install property is
     * exactly "postgresql"; any other value, or a missing one, returns without action.
     */
    private void installDB ()
            throws IOException, SQLException, OSException, InterruptedException
    {
        // Determine if we are installing local dB (postgres)
        if (!"postgresql".equals(getInstallProperty("com.belbeno.nexpose.ftc.dbType"))) {
            return;
        }

        // The data directory lives under the console directory, while the zip package and the
        // template directory come from the shared packages folder beside it.
        File dbDir = new File(m_nscDir, "nxpgsql");
        File dbPkg = new File(new File(new File(m_nscDir.getParentFile(), "shared"), "packages"), "postgres.zip");
        File instTemplateDir = new File(new File(new File(m_nscDir.getParentFile(), "shared"), "packages"), "nxpgsql");

        DEFAULT_LOGGER.info("Configuring PostgreSQL installation in {}.", dbDir);
        PostgresInstaller pgI = PostgresInstaller.createInstaller(dbDir.getCanonicalFile(), dbPkg, instTemplateDir, "nxpgsql", null, null);
        pgI.setInstallFiles(false);
        pgI.setDBUrl(getDbUrl());
        pgI.run();
        // Remember the password we installed with.
        m_dbPassword = PostgresInstaller.getInstalledPassword();

        // A SQLException while switching local auth to trust is logged and ignored, so development
        // setups still proceed.
        if (EnvironmentConfig.developmentMode()) {
            // In development mode, set PostgreSQL local auth to trust.
            try {
                DEFAULT_LOGGER.info("Development mode enabled: Setting PostgreSQL local auth to trust.");
                PostgresDB pgDB = new PostgresDB(dbDir.getCanonicalFile(), new DBConfig(m_dbUrl));
                pgDB.changeLocalAuthMethod(AuthMethod.TRUST);
            } catch (SQLException e) {
                DEFAULT_LOGGER.warn("Could not set PostgreSQL local auth to trust for development mode.", e);
            }
        }
    }

    /**
     * Initializes DBManager from the dbDir install property and the loaded DB config, using
     * m_secretDecryptor for any stored secrets.
     */
    private void initDB ()
            throws IOException, SQLException
    {
        if (!m_dbInited) {
            DBManager.initialize(new File(m_nscDir, getInstallProperty("com.belbeno.nexpose.ftc.dbDir")), m_nscCfg.getDBConfig(), m_nscCfg.getDBConnectionPoolConfig(),
                    m_secretDecryptor);
        }

        m_dbInited = true;
    }

    /**
     * Creates the admin and global schemas, runs their init scripts, creates the default silo,
     * records the DB version and resets the role sequence, all in one transaction. It then creates
     * the local engine and shuts the DB down. Errors are logged and rethrown wrapped in an
     * Exception.
     */
    public void configureDB ()
            throws Exception
    {
        initDB();

        String dbType = getInstallProperty("com.belbeno.nexpose.ftc.dbType");

        DEFAULT_LOGGER.info("Configuring {} database for the first time.", dbType);

        Connection conn = null;
        Statement stmt = null;
        boolean success = false;

        try {
            conn = DBManager.getAdminConnection();
            // Auto-commit is off so the schemas, the silo, the version row and the sequence change
            // are committed together, or all rolled back by the finally block.
            conn.setAutoCommit(false);

            stmt = conn.createStatement();

            try {
                // Populate the new schema.
                SchemaProvider sp = new SchemaProvider(new FileSystemSchemaLocator(new File(m_nscDir, "../shared/sql/" + dbType)));

                DEFAULT_LOGGER.debug("Creating schema: {}.", Schema.ADMIN_SCHEMA);
                try (Reader reader = sp.getSchemaDDL(SchemaType.ADMIN)) {
                    // The schema must exist before the search path points at it, so that the
                    // unqualified DDL from the reader lands inside it.
                    stmt.executeUpdate("CREATE SCHEMA " + Schema.ADMIN_SCHEMA);

                    Postgres.setSearchPath(conn, new ISchema[] { Schema.ADMIN_SCHEMA });
                    new SchemaCreator(Schema.ADMIN_SCHEMA, reader, stmt, true, true, true, null).runCommands();
                }

                DEFAULT_LOGGER.debug("Populating schema: {}.", Schema.ADMIN_SCHEMA);

                try (Reader reader = sp.getSchemaInit(SchemaType.ADMIN)) {
                    new DBVersionedCommandRunner(Schema.ADMIN_SCHEMA, reader, stmt).runCommands();
                }

                DEFAULT_LOGGER.debug("Creating schema: {}.", Schema.GLOBAL_SCHEMA);

                try (Reader reader = sp.getSchemaDDL(SchemaType.GLOBAL)) {
                    stmt.executeUpdate("CREATE SCHEMA " + Schema.GLOBAL_SCHEMA);

                    // The global search path also lists the admin schema, so global DDL and init
                    // scripts can name admin objects without qualifying them.
                    Postgres.setSearchPath(conn, new ISchema[] { Schema.GLOBAL_SCHEMA, Schema.ADMIN_SCHEMA });
                    new SchemaCreator(Schema.GLOBAL_SCHEMA, reader, stmt, true, true, true, null).runCommands();
                }

                DEFAULT_LOGGER.debug("Populating schema: {}.", Schema.GLOBAL_SCHEMA);

                try (Reader reader = sp.getSchemaInit(SchemaType.GLOBAL)) {
                    new DBVersionedCommandRunner(Schema.GLOBAL_SCHEMA, reader, stmt).runCommands();
                }

                // Encrypts secrets for the default silo to the console certificate, in the current
                // FIPS crypto mode.
                SecretEncryptor se = new SecretEncryptor(new Certificate[] { m_nscCert }, FIPSMode.getCryptoMode());

                // The second argument tells Spring's SingleConnectionDataSource to suppress close,
                // so the silo generator works on this same transaction without closing the
                // connection.
                SiloGenerator siloGen = new SiloGenerator(m_schemaProvider, new SingleConnectionDataSource(conn, true));
                siloGen.createDefaultSilo(m_nscCfg.getDBConfig(), se);

                // The version ID is read from conf/db.properties and written as the only nxp_dbver
                // row this method inserts.
                DBUpgradeVersion dbVer = new DBUpgradeVersion(new File(new File(m_nscDir, "conf"), "db.properties"));

                DEFAULT_LOGGER.info("DB_VERSION = {}", dbVer);
                stmt.executeUpdate("INSERT INTO nxp_dbver (ver_no) VALUES (" + dbVer.getID() + ")");

                setGlobalRoleSequenceStartValue(conn);

                conn.commit();

                DEFAULT_LOGGER.debug("Creating local scan engine.");
                // Runs after the commit and on its own admin connection, so it sees the committed
                // tables; if it fails, the rollback below has nothing to undo and the schemas
                // stay.
                createScanEngine();
                success = true;

            } catch (Throwable t) {
                DEFAULT_LOGGER.error("Failed to configure database for the first time.", t);
                throw new Exception("Failed to configure database for the first time.", t);
            } finally {
                // Any failure before success is set rolls back both schemas and the silo. The
                // error is logged and passed on to the caller.
                if (!success) {
                    conn.rollback();
                }
            }
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Throwable t) {
                    DEFAULT_LOGGER.warn("Problem closing the statement.", t);
                }
            }

            if (conn != null) {
                try {
                    conn.close();
                } catch (Throwable t) {
                    DEFAULT_LOGGER.warn("Problem while closing the database connection.", t);
                }
                // Called only when a connection was opened; createScanEngine has already called
                // shutdownDB in its own finally block, so this is a second call.
                DBManager.shutdownDB();
            }
        }
    }

    /**
     * Sets the global role id sequence to the highest existing role id, or 1 if there are no roles.
     *
     * @param conn the connection to use
     * @throws SQLException if an unexpected database error occurs
     */
    private void setGlobalRoleSequenceStartValue (Connection conn)
            throws SQLException
    {
        // setval leaves the sequence marked as called. With role IDs 1, 2 and 5 the next nextval
        // returns 6, and with no roles it returns 2. The query's single result row is never read.
        try (Statement stmt = conn.createStatement()) {
            stmt.executeQuery("SELECT setval('global_roles_role_id_seq', CASE WHEN MAX(role_id) IS NULL THEN 1 ELSE MAX(role_id) END) FROM global_roles");
        }
    }

    /**
     * Returns <code>true</code> if the DB already has users assigned to role 1.
     */
    public boolean isDbConfigured ()
            throws SQLException, IOException, ClassNotFoundException
    {
        // Needs m_nscCfg loaded unless initDB has already run on this instance.
        initDB();

        try (Connection conn = DBManager.getAdminConnection()) {
            int count = 0;

            try (Statement stmt = conn.createStatement()) {
                String sql;

                sql = "SELECT COUNT(*) FROM user_role_brg WHERE role_id = " + "1";

                try (ResultSet rs = stmt.executeQuery(sql)) {
                    if (rs.next()) {
                        count = rs.getInt (1);
                    }
                }
            }

            // An empty result set leaves count at 0, so the method returns false.
            return count != 0;
        } finally {
            // The DB is shut down even when it returns true, so a later call relies on initDB,
            // which does not reinitialize once m_dbInited is set.
            DBManager.shutdownDB();
        }
    }

    public void createAdminUser (String loginName, String emailAddr, String password, boolean enabled)
            throws Exception
    {
        // A fresh random salt comes from a secure random source in the current crypto mode, so two
        // calls with the same password store different hashes.
        long salt = CryptoModes.createSecureRandom(FIPSMode.getCryptoMode()).nextLong();
        byte[] hash = UserManager.phash(salt, loginName, password);

        // The login name is passed as both of the first two entry values.
        XMLLoginEntry entry = new XMLLoginEntry(loginName, loginName, emailAddr, salt, hash, false, enabled, null);

        entry.addRole("nexposeadmin");

        File file = new File(new File(m_nscDir, "conf"), "userdb.xml");

        // FileOutputStream truncates any existing userdb.xml, so the file ends up holding only
        // this one login.
        FileOutputStream fos = new FileOutputStream(file);

        try {
            new XMLLoginExporter().export(Iterators.singletonIterator(entry), new BufferedFormattedWriter(fos));
        } finally {
            IOTools.quietClose(fos);
        }
    }

    public void createScanEngine ()
            throws Exception
    {
        if (m_nseDir == null) {
            return;
        }

        com.belbeno.nexpose.nse.FirstTimeConfigurator nseConf = new com.belbeno.nexpose.nse.FirstTimeConfigurator(m_nseDir);

        // Create the local engine certs if needed.
        nseConf.configure();

        X509Certificate nseCert = nseConf.getNSECert();

        // initDB needs m_nscCfg, so this method depends on configure or loadConfig having run
        // first.
        initDB();

        // Create the local scan engine.
        try {
            try (Connection conn = DBManager.getAdminConnection()) {
                // Does the scan engine exist?
                boolean exists = false;

                try (PreparedStatement ps = conn.prepareStatement("SELECT seng_name FROM global_scan_engines WHERE seng_addr = '127.0.0.1'")) {
                    try (ResultSet rs = ps.executeQuery()) {
                        exists = rs.next();
                    }
                }

                if (exists) {
                    DEFAULT_LOGGER.debug("Local scan engine already present, not creating.");
                } else {
                    DEFAULT_LOGGER.info("Local scan engine not present. Creating.");
                    boolean saveIt = false;

                    // Auto-commit is off so the engine row and its history row are committed or
                    // rolled back as one unit.
                    conn.setAutoCommit(false);

                    try {
                        // Encoded as: type length, type, cert length, cert.
                        byte[] type = nseCert.getType().getBytes();
                        byte[] cert = nseCert.getEncoded();
                        // For a type of "X.509" (5 bytes) and a 900-byte certificate, data is 909
                        // bytes: the type length at offset 0, the type at 2–6, the certificate
                        // length at 7, and the certificate from 9 onward.
                        byte[] data = new byte[4 + type.length + cert.length];

                        BufferUtils.setShort(data, 0, (short) type.length);
                        System.arraycopy(type, 0, data, 2, type.length);
                        BufferUtils.setShort(data, 2 + type.length, (short) cert.length);
                        System.arraycopy(cert, 0, data, 4 + type.length, cert.length);

                        String sql;

                        sql = "INSERT INTO global_scan_engines(seng_name, seng_addr, seng_port, seng_cert, seng_type) VALUES (?, '127.0.0.1', 40814, ?, 'S')";

                        try (PreparedStatement ps = conn.prepareStatement(sql)) {
                            ps.setString(1, "Local scan engine");
                            // Stored as hex text, so the 909 bytes become 1818 characters.
                            ps.setString(2, StringUtils.toHexString(data));

                            ps.executeUpdate();

                            DEFAULT_LOGGER.info("Successfully created local scan engine.");
                        }

                        // Reads back the generated seng_id; if no row comes back, the history
                        // insert is skipped and the engine row is still committed.
                        try (PreparedStatement ps = conn.prepareStatement("SELECT seng_id FROM global_scan_engines WHERE seng_addr = '127.0.0.1'"); ResultSet rs = ps.executeQuery();) {
                            if (rs.next()) {
                                int engineId = rs.getInt("seng_id");

                                // Writes to nxsilo_default, the silo that configureDB creates, so
                                // this step assumes that silo already exists.
                                try (PreparedStatement psh = conn.prepareStatement("INSERT INTO nxsilo_default.engine_history (seng_id, engine_name, address, port, cert, type) VALUES (?, ?, '127.0.0.1', 40814, ?, 'S')");) {
                                    psh.setInt(1, engineId);
                                    psh.setString(2, "Local scan engine");
                                    psh.setString(3, StringUtils.toHexString(data));

                                    psh.executeUpdate();

                                    DEFAULT_LOGGER.info("Successfully added local scan engine to historical engine table.");
                                }
                            }
                        }

                        saveIt = true;
                    } finally {
                        // saveIt is set only after both inserts succeed; any exception leaves it
                        // false and rolls back.
                        if (saveIt) {
                            conn.commit();
                        } else {
                            conn.rollback();
                        }
                    }
                }
            }
        } finally {
            DBManager.shutdownDB();
        }
    }

    /**
     * Creates the certificate and key-pair for the NSC.
     */
    protected void createNSCCert ()
            throws Exception
    {
        // Generate a DN.
        m_nscDN = makeDN("Rapid7 Security Console", null, m_company);

        // Create the directory.
        File ksDir = new File(m_nscDir, "keystores");

        // mkdirs also creates a missing console directory.
        ksDir.mkdirs();

        // Create the NSC cert.
        m_nscKSFile = new File(ksDir, "nsc.ks");

        m_nscKSM = KeyStoreManager.getInstance(false, m_nscKSFile, DPW);

        DEFAULT_LOGGER.info("Generating certificate for {}.", m_nscDN);

        // Creates a 4096-bit key pair with a certificate valid for ten years, in the current
        // crypto mode.
        m_nscCert = (X509Certificate) m_nscKSM.createCertificate(null, m_nscDN, null, 4096, KeyStoreManager.getDateYearsHence(10), null, FIPSMode.getCryptoMode());
        // The DN is re-read from the issued certificate, so later private-key lookups and the
        // config use the keystore's form of the name.
        m_nscDN = KeyStoreManager.getFixedUpCertName(m_nscCert.getSubjectDN());
        // Flushing writes nsc.ks to disk before the config that depends on it is saved.
        m_nscKSM.flush();

        // The secret decryptor is needed later by initDB, and the scan decryptor by saveConfig's
        // exporter.
        m_secretDecryptor = new SecretDecryptor(m_nscCert, (RSAPrivateKey) m_nscKSM.getPrivateKey(m_nscDN));
        m_scanDecryptor = new ScanDecryptor(m_secretDecryptor);
    }

    /**
     * Creates the NSC configuration.
     */
    protected void createConfig () throws IOException, GeneralSecurityException
    {
        String dbType = getInstallProperty("com.belbeno.nexpose.ftc.dbType");

        DEFAULT_LOGGER.info("Creating NSC config for database type {}.", dbType);
        // The creation and modification times are both set to the current time, and the DB URL
        // comes from getDbUrl's cached lookup.
        m_nscCfg = new NSCConfig(m_nscDN, NSCConfig.initSerialNumber (), System.currentTimeMillis(), System.currentTimeMillis(), dbType, getDbUrl());

        // Create the default auth configs.
        m_nscCfg.addAuthConfig(new XMLAuthConfig("Builtin Administrators"));
        m_nscCfg.addAuthConfig(new DataStoreAuthConfig("Builtin Users"));

        String dbUser = getInstallProperty("com.belbeno.nexpose.ftc.dbUser");
        // The installer's password takes priority; the dbPassword install property is only the
        // fallback.
        String dbPass = m_dbPassword;

        if (dbPass == null) {
            dbPass = getInstallProperty("com.belbeno.nexpose.ftc.dbPassword");
        }

        // Credentials are set only when a dbUser property exists; otherwise the password is not
        // stored.
        if (dbUser != null) {
            m_nscCfg.getDBConfig().setCredentials(dbUser, dbPass);
        }

        // m_updCfg exists only when loadInstallProperties found a proxy host and a valid numeric
        // port.
        if (m_updCfg != null) {
            m_nscCfg.setUpdateConfig(m_updCfg);
        }

        m_nscCfg.setIncrementalScan(true);

        saveConfig();
    }

    /**
     * Saves the configuration.
     */
    protected void saveConfig () throws IOException
    {
        AccessibleByteArrayOutputStream baos = new AccessibleByteArrayOutputStream(8192);
        // The XML declaration and a comment header are prepended to the exporter's output.
        String xml = "<?xml version='1.0' encoding='utf-8'?>" +
                "<!-- The NeXpose Security Console configuration file -->";
        NSCConfigExporter exporter = new NSCConfigExporter(m_scanDecryptor, m_nscCert);

        xml += exporter.export(m_nscCfg, true);
        // The capacity is sized from the string's default-charset byte length.
        baos.ensureCapacity(xml.getBytes().length);
        baos.writeString(xml);

        // The parent directory is created only when the file does not exist yet; configure has
        // normally created it already.
        if (!m_nscCfgFile.exists()) {
            m_nscCfgFile.getParentFile().mkdirs();
        }

        FileOutputStream fos = new FileOutputStream(m_nscCfgFile);

        try {
            // Only the bytes actually written are copied out of the buffer, not its whole
            // capacity.
            fos.write(baos.getBuffer(), 0, baos.size());
        } finally {
            IOTools.quietClose(fos);
            baos.close();
        }
    }

    /**
     * Secures the configuration.
     */
    protected void secureConfig () throws IOException, GeneralSecurityException
    {
        // Computes the security blob with the certificate's public key and then saves again so the
        // file includes it.
        NSC.computeConfigSecurityBlob(m_nscCfg, m_nscCert.getPublicKey());
        saveConfig();
    }

    /**
     * Loads the configuration.
     */
    protected void loadConfig () throws IOException, GeneralSecurityException, SAXException
    {
        File ksDir = new File(m_nscDir, "keystores");

        // Open the NSC keystore.
        m_nscKSFile = new File(ksDir, "nsc.ks");

        // Reopens nsc.ks on every run, so existing installs regain their certificate and decryptor
        // without createNSCCert.
        m_nscKSM = KeyStoreManager.getInstance(false, m_nscKSFile, DPW);
        m_scanDecryptor = null;

        // Only the first private-key alias returned is used; the break stops the loop after it,
        // and an empty keystore leaves m_scanDecryptor null.
        for (Iterator i = m_nscKSM.getPrivateKeyAliases(); i.hasNext();) {
            String alias = (String) i.next();

            m_nscCert = (X509Certificate) m_nscKSM.getCertificate(alias);
            m_nscDN = KeyStoreManager.getFixedUpCertName(m_nscCert.getSubjectDN());
            m_scanDecryptor = new ScanDecryptor(m_nscCert, (RSAPrivateKey) m_nscKSM.getPrivateKey(alias));

            break;
        }

        FileInputStream fis = null;

        try {
            fis = new FileInputStream(m_nscCfgFile);

            // The importer receives the certificate and decryptor chosen above, so they must be
            // set before nsc.xml is parsed.
            NSCConfigImporter importer = new NSCConfigImporter(m_nscCert, m_scanDecryptor);

            importer.parse(fis);

            m_nscCfg = importer.getConfig();

            DBConfig dbCfg = m_nscCfg.getDBConfig();

            // Copy the stored credentials into the connection properties.
            if (dbCfg.getUser() != null) {
                // The stored credentials are copied into the "user" and "password" connection
                // properties, and each copy is skipped when its value is null.
                String user = dbCfg.getUser();
                String pass = dbCfg.getUserPassword();

                if (user != null) {
                    dbCfg.setProperty("user", user);
                }

                if (pass != null) {
                    dbCfg.setProperty("password", pass);
                }
            }
        } finally {
            IOTools.quietClose(fis);
        }
    }

    protected String getInstallProperty (String key)
    {
        return m_installProperties.getProperty(key);
    }

    /**
     * Joins the non-null parts in the order CN, OU, O with a separator chosen by getBestNameToken.
     * For example, cn "Console" and o "Example, Ltd" give "CN=Console;O=Example, Ltd" before
     * KeyStoreManager tidies the name.
     */
    protected static String makeDN (String cn, String ou, String o)
    {
        // Null parts become the text "null" in this probe string; that is harmless because "null"
        // contains none of the separator characters.
        char sep = getBestNameToken(cn + " " + ou + " " + o);
        StringBuffer nameBuf = new StringBuffer();

        if (cn != null) {
            if (nameBuf.length() > 0) {
                nameBuf.append(sep);
            }

            nameBuf.append("CN=");
            nameBuf.append(cn);
        }

        if (ou != null) {
            if (nameBuf.length() > 0) {
                nameBuf.append(sep);
            }

            nameBuf.append("OU=");
            nameBuf.append(ou);
        }

        if (o != null) {
            if (nameBuf.length() > 0) {
                nameBuf.append(sep);
            }

            nameBuf.append("O=");
            nameBuf.append(o);
        }

        return KeyStoreManager.getFixedUpCertName(nameBuf.toString());
    }

    /**
     * Picks ',' unless the text contains a comma, then ';' unless it also contains a semicolon,
     * then '/'. If all three appear it throws. A character at index 0 is not detected, because
     * each test requires indexOf to be greater than 0.
     */
    protected static char getBestNameToken (String str)
    {
        if (str.indexOf(',') > 0) {
            if (str.indexOf(';') > 0) {
                if (str.indexOf('/') > 0) {
                    throw new IllegalArgumentException("Invalid DN component: " + str);
                }

                return '/';
            }

            return ';';
        }

        return ',';
    }

    protected void loadInstallProperties () throws IOException
    {
        // New Properties that fall back to m_defaultInstallProperties on lookup, so keys added to
        // the defaults later are still visible.
        m_installProperties = new Properties(m_defaultInstallProperties);

        FileInputStream fis = null;

        try {
            // The path ../shared/install.properties is resolved against the console directory and
            // made canonical before it is checked.
            File instPropFile = new File(m_nscDir, "../shared/install.properties").getCanonicalFile();

            // A missing or unreadable file is skipped, and then only the com.belbeno.* system
            // properties and the built-in defaults apply.
            if (instPropFile.exists() && instPropFile.canRead()) {
                fis = new FileInputStream(instPropFile);

                m_installProperties.load(fis);
            }
        } finally {
            IOTools.quietClose(fis);
        }

        // Add system properties that look like NSC props.
        for (Iterator i = System.getProperties().keySet().iterator(); i.hasNext();) {
            String str = (String) i.next();

            // Matching system properties go into the defaults, not the loaded table, so
            // install.properties overrides a system property that has the same key.
            if (str.startsWith("com.belbeno.")) {
                m_defaultInstallProperties.setProperty(str, System.getProperty(str));
            }
        }

        // When the user or company property is missing, a fixed fallback name is used.
        m_user = getInstallProperty("user");

        if (m_user == null) {
            m_user = "NeXpose User";
        }

        m_company = getInstallProperty("company");

        if (m_company == null) {
            m_company = "Eval Site";
        }

        // Left null when the property is missing; activateProduct then skips activation.
        m_productKey = getInstallProperty("productkey");
        // Determine Proxy settings.
        String hostStr = getInstallProperty("proxyHost");
        String portStr = getInstallProperty("proxyPort");

        // Both proxy host and port must be non-empty; a non-numeric port is dropped silently and
        // no update config is created.
        if (hostStr != null && hostStr.length() > 0 && portStr != null && portStr.length() > 0) {
            try {
                int port = Integer.parseInt(portStr);
                DNSName dnsName = new DNSName(hostStr);
                NetworkNode proxyNode = new NetworkNode(dnsName);
                SessionEndpoint proxyEP = new SessionEndpoint(proxyNode, port);
                IAddress updateNode = InternetUpdateTransportConfig.getDefaultUpdateServer();
                HttpProxyUpdateTransportConfig proxyTC = new HttpProxyUpdateTransportConfig(proxyEP, updateNode);

                m_updCfg = new UpdateConfig();
                // The proxy transport is registered under transport type 4 and targets the default
                // update server.
                m_updCfg.setTransportConfig((byte) 4, proxyTC);
            } catch (NumberFormatException e) {
                // Bad port, ignore proxy
            }
        }
    }

    private String getDbUrl ()
    {
        // The URL is cached once it is found; a missing property leaves it null, and the lookup is
        // repeated on the next call.
        if (m_dbUrl == null) {
            m_dbUrl = getInstallProperty("com.belbeno.nexpose.ftc.dbURL");
        }

        return m_dbUrl;
    }
}
