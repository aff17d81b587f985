package com.belbeno.nexpose.nsc;

import java.io.File;

/**
 * Common interface for all the 'dual jar' support constants.
 * <p/>
 * DO NOT ADD COMPILE DEPENDENCIES ON THIS INTERFACE... PLEASE!!!
 */
public interface ISupportConstants
{
    /** Value keys in support.properties */
    static final String PRODUCT_NAME_PROP = "productName";
    static final String VERSION_INFO = "versionInfo";

    /** The filename for the support properties stored in Nexpose */
    static final String SUPPORT_PROPS = "support.properties";

    /** All these paths are relative to NSC.getRootDir() */
    static final String NSC_DIR = "nsc";
    static final String SHARED_DIR = "shared";

    static final String LOG_DIR = "logs";
    /**
     * Composite paths are joined with File.separator, so their values depend on the platform; on
     * Unix, NSC_LOG_DIR is "nsc/logs".
     */
    static final String NSC_LOG_DIR = NSC_DIR + File.separator + LOG_DIR;
    static final String NSC_BIN_DIR = NSC_DIR + File.separator + "bin";
    static final String NSC_LIB_DIR = NSC_DIR + File.separator + "lib";
    static final String NSC_ENGINES_DIR = NSC_DIR + File.separator + "engines";
    static final String POSTGRES_DIR = NSC_DIR + File.separator + "nxpgsql";
    /**
     * Each Postgres path nests inside the one before it: the data folder is under nsc/nxpgsql, and
     * the log paths are under the data folder.
     */
    static final String POSTGRES_DATA_DIR = POSTGRES_DIR + File.separator + "nxpdata";
    static final String POSTGRES_LOG_DIR = POSTGRES_DATA_DIR + File.separator + "pg_log";
    static final String POSTGRES_LINUX_LOG = POSTGRES_DATA_DIR + File.separator + "nxpgsql.log";
    /**
     * The custom template and strategy folders sit two levels below SHARED_DIR, not under NSC_DIR.
     */
    static final String REPORT_TEMPLATES_DIR = SHARED_DIR + File.separator + "reportTemplates" + File.separator + "custom";
    static final String SCAN_TEMPLATES_DIR = SHARED_DIR + File.separator + "scanTemplates" + File.separator + "custom";
    static final String RISK_STRATEGIES_DIR = SHARED_DIR + File.separator + "riskStrategies" + File.separator + "custom";

    /** In the NSC_ROOT dir */
    static final String SUPPORT_ZIP = "support.zip";
    static final String SUPPORT_ZIP_PGP = "support.zip.pgp";
}
