/*
 * Plugs the datastore login module into JAAS: stored options pass through unchanged, the source
 * needs no setup on disk, and the entry names the module by its canonical class name.
 */
package com.belbeno.nexpose.datastore;

import com.belbeno.usermanage.AuthConfig;
import com.belbeno.usermanage.SourceInitializationException;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.security.auth.login.AppConfigurationEntry;

/**
 * Configure a {@link DataStoreLoginModule} instance.
 */
public class DataStoreAuthConfig extends AuthConfig {
    /**
     * @param p_id ID of the login module.
     */
    public DataStoreAuthConfig(String p_id) {
        // The login source passed to the base class is the same constant the login module returns
        // as its type.
        super(p_id, DataStoreLoginModule.LOGIN_SOURCE);
    }

    @Override
    public Map<String, String> getOptions(Map<String, String> p_storedOptions) {
        return p_storedOptions;
    }

    @Override
    public void initializeSource(File p_dir, Map<String, String> p_options) throws SourceInitializationException {
    }

    @Override
    public AppConfigurationEntry getAppConfigEntry(File p_dir, Map<String, String> p_options) throws IOException {
        // SUFFICIENT lets a success here end the login without consulting later modules.
        return new AppConfigurationEntry(DataStoreLoginModule.class.getCanonicalName(), AppConfigurationEntry
                                                                                                .LoginModuleControlFlag.SUFFICIENT,
                                         p_options);
    }
}
