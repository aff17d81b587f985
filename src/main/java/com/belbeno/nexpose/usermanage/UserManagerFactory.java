package com.belbeno.nexpose.usermanage;

import com.belbeno.usermanage.IUserManager;

import java.util.Properties;

/**
 * Singleton factory for the user manager.
 * 
 * 
 */
public final class UserManagerFactory {
    /**
     * The Singleton.
     */
    private static UserManagerFactory ms_factory = null;

    /**
     * The factory artifact.
     */
    private static IUserManager ms_manager = null;

    /**
     * Get hold of this singleton instance.
     * 
     * @return this class singleton reference.
     */
    public static synchronized UserManagerFactory getInstance() {
        if (null == ms_factory) {
            ms_factory = new UserManagerFactory();
        }
        return ms_factory;
    }

    /**
     * Returns the IUserManager instance, configured with the given properties on first use.
     * 
     * @param p
     *            Properties object.
     * @return the IUserManager instance.
     */
    public static synchronized IUserManager produce(final Properties p) {

        // The properties are used only on the first call; later calls return the same manager and
        // ignore p. The manager is not initialized here, so init must be called before
        // authentication.
        if (null == ms_manager) {
            final UserManager manager = new UserManager();
            manager.configure(p);
            ms_manager = manager;
        }
        return ms_manager;
    }

    

    /**
     * Private constructor for the Singleton pattern.
     * 
     */
    private UserManagerFactory() {
        super();
    }

}
