/*
 * Exposes the product's directory layout as File beans, derived from the NSC root reported by NSC,
 * the extension directory, and the query directory from DataStoreManager. The product root is the
 * NSC root's parent, and the nse, SQL and user-query paths are resolved under it. The temp
 * directory sits under the NSC root itself. Calls between these bean methods go through Spring's
 * configuration proxy, so each call returns the shared bean. Only File objects are built here, and
 * no directories are created.
 */
package com.belbeno.nexpose.nsc.web.config;

import com.belbeno.nexpose.datastore.DataStoreManager;
import com.belbeno.nexpose.nsc.NSC;

import java.io.File;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;

@Configuration
public class PathConfig {
    // Root directories
    public static final String PRODUCT_ROOT_DIRECTORY_BEAN_NAME = "productRootDirectory";
    public static final String NSC_ROOT_DIRECTORY_BEAN_NAME = "nscRootDirectory";
    public static final String NSE_ROOT_DIRECTORY_BEAN_NAME = "nseRootDirectory";
    public static final String NSC_EXTENSION_DIRECTORY_BEAN_NAME = "nscExtensionDirectory";
    public static final String SQL_ROOT_DIRECTORY_BEAN_NAME = "sqlRootDirectory";

    // Query paths
    public static final String OVERRIDING_QUERY_PATH_BEAN_NAME = "overridingQueryPath";
    public static final String QUERY_DIRECTORY_BEAN_NAME = "queryDirectory";

    // Temp directories
    public static final String TEMP_DIRECTORY_BEAN_NAME = "tempDirectory";

    @Bean(name = PRODUCT_ROOT_DIRECTORY_BEAN_NAME)
    public File productRootDirectory() {
        // For an NSC root of /opt/x/nsc, this gives /opt/x. When the root has no parent,
        // getParentFile returns null, and the paths derived from it then resolve relative to the
        // working directory.
        return NSC.getRootDir().getParentFile();
    }

    @Bean(name = NSC_ROOT_DIRECTORY_BEAN_NAME)
    public File nscRootDirectory() {
        return NSC.getRootDir();
    }

    @Bean(name = NSE_ROOT_DIRECTORY_BEAN_NAME)
    public File nseRootDirectory() {
        return new File(productRootDirectory(), "nse");
    }

    @Lazy
    @Bean(name = NSC_EXTENSION_DIRECTORY_BEAN_NAME)
    public File nscExtensionDirectory() {
        return NSC.getExtensionDir();
    }

    @Bean(name = SQL_ROOT_DIRECTORY_BEAN_NAME)
    public File sqlRootDirectory() {
        return new File(productRootDirectory(), "shared/sql");
    }

    @Bean(name = OVERRIDING_QUERY_PATH_BEAN_NAME)
    public File overridingQueryPath() {
        // Continuing the example above, this resolves to /opt/x/nsc/conf/user-queries.sql. It is a
        // file rather than a directory, and it is built from the product root, not from
        // nscRootDirectory.
        return new File(productRootDirectory(), "nsc/conf/user-queries.sql");
    }

    @Bean(name = QUERY_DIRECTORY_BEAN_NAME)
    public File queryDirectory() {
        return DataStoreManager.getQueryDir();
    }

    @Bean(name = TEMP_DIRECTORY_BEAN_NAME)
    public File tempDirectory() {
        // With the same root, this gives /opt/x/nsc/temp.
        return new File(nscRootDirectory(), "temp");
    }
}
