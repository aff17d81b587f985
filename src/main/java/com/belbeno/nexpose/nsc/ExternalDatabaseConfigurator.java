package com.belbeno.nexpose.nsc;

import com.belbeno.multitenant.locale.ILocaleProvider;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.system.localization.LocalizationUtils;
import com.belbeno.nexpose.datastore.DBManager;
import com.belbeno.usermanage.XMLLoginModule;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * The first-time configuration of a console whose database is a PostgreSQL server of its own (the
 * install properties give its URL, user and password), not the bundled one: it installs no database,
 * and its administrator, from the install properties, goes to the users table too, where the user
 * manager looks each user up before its login module checks the password. bin/setup-console.sh runs it.
 */
public class ExternalDatabaseConfigurator extends FirstTimeConfigurator
{
    public static void main (String[] args)
    {
        try {
            if (args.length < 1) {
                System.err.println("Syntax error: must include <NSC-dir> and optionally <NSE-dir>");
                System.exit(-1);
            }

            ExternalDatabaseConfigurator configurator = new ExternalDatabaseConfigurator(new File(args[0]), args.length == 1 ? null : new File(args[1]));

            configurator.configure();
            configurator.createScanEngine();

            String admin = configurator.getInstallProperty("com.belbeno.nexpose.ftc.adminUser");

            if (admin != null) {
                configurator.createAdminUser(admin, configurator.getInstallProperty("com.belbeno.nexpose.ftc.adminEmail"),
                        configurator.getInstallProperty("com.belbeno.nexpose.ftc.adminPassword"), true);
            }
        } catch (Throwable t) {
            t.printStackTrace();
            System.exit(1);
        }
    }

    public ExternalDatabaseConfigurator (File nscDir, File nseDir)
    {
        super(nscDir, nseDir);
    }

    /**
     * Does first-time configuration as {@link FirstTimeConfigurator#configure()} does, without
     * installing a database; the install properties' database password is stored.
     */
    @Override
    public void configure () throws Exception
    {
        File cfgDir = new File(m_nscDir, "conf");

        cfgDir.mkdirs();
        m_nscCfgFile = new File(cfgDir, "nsc.xml");
        loadInstallProperties();

        if (!m_nscCfgFile.exists()) {
            createNSCCert();
            createConfig();
            secureConfig();
        }

        loadConfig();
        configureDB();
    }

    /**
     * Writes the administrator to userdb.xml, then to the users table as a global administrator
     * (role 1) of the default silo, with the built-in store as its authentication source and the
     * default report locale.
     */
    @Override
    public void createAdminUser (String loginName, String emailAddr, String password, boolean enabled)
            throws Exception
    {
        super.createAdminUser(loginName, emailAddr, password, enabled);

        try (Connection conn = DBManager.getAdminConnection();
                PreparedStatement user = conn.prepareStatement("INSERT INTO users (login_name, full_name, email, disabled, super_user, auth_name, auth_type, default_silo_id)"
                        + " VALUES (?, ?, ?, ?, TRUE, ?, ?, ?) RETURNING user_id");
                PreparedStatement access = conn.prepareStatement("INSERT INTO user_silo_access (user_id, silo_id, role_id) VALUES (?, ?, 1)");
                PreparedStatement locale = conn.prepareStatement("INSERT INTO user_preferences (user_id, pref_name, pref_value) VALUES (?, ?, ?)")) {
            user.setString(1, loginName);
            user.setString(2, loginName);
            user.setString(3, emailAddr);
            user.setBoolean(4, !enabled);
            user.setString(5, m_nscCfg.getAuthConfigs(XMLLoginModule.LOGIN_SOURCE).iterator().next().getAuthName());
            user.setString(6, XMLLoginModule.LOGIN_SOURCE);
            user.setString(7, SiloID.DEFAULT_SILO_ID.getID());

            try (ResultSet rs = user.executeQuery()) {
                rs.next();
                access.setInt(1, rs.getInt(1));
                locale.setInt(1, rs.getInt(1));
            }

            access.setString(2, SiloID.DEFAULT_SILO_ID.getID());
            access.executeUpdate();
            locale.setString(2, "locale.reports-default");
            locale.setString(3, LocalizationUtils.toLanguageTag(ILocaleProvider.DEFAULT_LOCALE));
            locale.executeUpdate();
        } finally {
            DBManager.shutdownDB();
        }
    }
}
